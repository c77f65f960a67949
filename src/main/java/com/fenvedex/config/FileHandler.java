/*
 * Serves the client's file-management requests (operations 52 to 58) against the per-user data
 * directory: listing, creating folders or database files, copying, moving, deleting and renaming.
 * Each request reads its arguments from receiveBuffer and refuses any path with a ".." segment. It
 * then checks the caller's Permission for the affected paths and acts through the shared static
 * fileOperations object or plain java.io.File calls. Disk quotas from userStore are adjusted
 * around each change and committed with checkpoint. The reply is one message holding a file
 * listing, one file's attributes or a bare success.
 */
package com.fenvedex.config;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.jdo.ErrorMgr;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

public final class FileHandler extends CommandHandler {

    /**
     * Static, so one instance and its monitor are shared by every handler; handleRequest locks it
     * around each file operation, so the requests handled here run one at a time across all
     * connections, except while transferFile briefly waits on it.
     */
    public static LocalFileSystem fileOperations = new LocalFileSystem();

    @Override
    protected void handleRequest(int op) throws IOException {
        try {
            switch (op) {
                case 52:
                    synchronized (fileOperations) {
                        listRootFiles();
                    }
                    return;
                case 53:
                    synchronized (fileOperations) {
                        createFile(false);
                    }
                    return;
                case 54:
                    synchronized (fileOperations) {
                        createFile(true);
                    }
                    return;
                case 55:
                    synchronized (fileOperations) {
                        transferFiles(false);
                    }
                    return;
                case 56:
                    synchronized (fileOperations) {
                        transferFiles(true);
                    }
                    return;
                case 57:
                    synchronized (fileOperations) {
                        deleteFiles();
                    }
                    return;
                case 58:
                    synchronized (fileOperations) {
                        renameFile();
                    }
                    return;
            }
            // Codes outside 52 to 58 go to the base handler while still inside the try, so its
            // IOExceptions are converted the same way.
            super.handleRequest(op);
        }
        catch (EOFException e) {
            // EOFException is itself an IOException, so it has to be caught ahead of the general
            // clause to pass through unchanged; every other IOException becomes a RuntimeException
            // that carries only its message.
            throw e;
        }
        catch (IOException e) {
            // Wrap IOException as a runtime error
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Uses no narrower root, so the listing covers everything reachable from any of the user's
     * permission paths.
     */
    private void listRootFiles() throws IOException {
        sendFileList(listFiles(currentUser, null));
    }

    /**
     * Needs create permission, found on the path or on its nearest ancestor that has an entry. The
     * quota is charged before the file system call, using the (directories, files, bytes) argument
     * order that transferFile also uses: a folder counts one directory, a database counts one file
     * plus 10240 bytes.
     */
    private void createFile(boolean database) throws IOException {
        String name = receiveBuffer.readString();
        checkPathSegments(name);
        Permission p = currentUser.findPermission(name);
        if (p == null || !p.isCreate())
            ErrorMgr.onPermissionError();

        FileLease lease = userStore.getQuota(name);
        if (lease != null) {
            if (database)
                lease.add(0, 1, 10240);
            else
                lease.add(1, 0, 0);
        }

        File dataDir = userStore.getDataDir();
        File file = new File(dataDir, name);
        if (database)
            file = fileOperations.createDatabaseFile(file);
        else
            file = fileOperations.createFolder(file);

        // Quota changes are committed only after the creation call has returned.
        if (lease != null)
            lease.checkpoint();
        sendFileAttributes(new FileItem(dataDir, ServerConfig.joinPath(name, file.getName())));
    }

    /**
     * Copies (move false) or moves several sources into one target folder; the request holds the
     * source names first, then the target path. Every path is checked for ".." and every
     * permission verified before any file changes, so a refused entry leaves nothing half done:
     * create on the target, read on each source, and also remove on each source when moving.
     */
    private void transferFiles(boolean move) throws IOException {
        PackedBuffer buf = receiveBuffer;
        String[] names = buf.readStrings();
        String path = buf.readString();

        checkPathSegments(path);
        for (int i = names.length; i-- > 0;)
            checkPathSegments(names[i]);

        Permission p = currentUser.findPermission(path);
        if (p == null || !p.isCreate())
            ErrorMgr.onPermissionError();

        for (int i = names.length; i-- > 0;) {
            String name = names[i];
            p = currentUser.findPermission(name);
            if (p == null || !p.isRead())
                ErrorMgr.onPermissionError();
            if (move && !p.isRemove())
                ErrorMgr.onPermissionError();
        }

        // transferFile is called with mergeDir true, so each source lands under the target by its
        // last name, e.g. source /a/f.txt with target /b becomes /b/f.txt.
        for (int i = names.length; i-- > 0;) {
            String name = names[i];
            transferFile(name, path, move, true);
        }
        // The reply lists the tree under the target folder, not the sources.
        sendFileList(listFiles(currentUser, path));
    }

    /**
     * Every entry needs remove permission before any deletion starts. A deletion is a move with no
     * destination, so transferFile takes directories apart recursively and credits the quotas on
     * the way.
     */
    private void deleteFiles() throws IOException {
        String[] names = receiveBuffer.readStrings();

        for (int i = names.length; i-- > 0;) {
            String name = names[i];
            checkPathSegments(name);
            Permission p = currentUser.findPermission(name);
            if (p == null || !p.isRemove())
                ErrorMgr.onPermissionError();
        }

        for (int i = names.length; i-- > 0;) {
            String name = names[i];
            transferFile(name, null, true, false);
        }
        sendSuccess();
    }

    /**
     * Copies, moves, or with dst null and move true deletes one path relative to the data
     * directory, recursing into directories. With mergeDir set, dst names a folder and the
     * source's last name is appended; recursive calls pass false because they already build the
     * full child path. Quotas are looked up for source and destination on every call, so each
     * nested entry charges or credits the quota that covers it.
     */
    private void transferFile(String src, String dst, boolean move, boolean mergeDir) throws IOException {
        File srcFile = new File(userStore.getDataDir(), src);
        File dstFile = null;
        if (dst != null) {
            if (mergeDir)
                dst = ServerConfig.joinPath(dst, srcFile.getName());
            dstFile = new File(userStore.getDataDir(), dst);
        }

        // Ignore transferring a file onto itself
        if (src.equals(dst))
            return;

        // Find disk quotas of the source and the target folders
        FileLease srcLease = userStore.getQuota(src);
        // Without a destination only the source quota changes.
        FileLease dstLease = null;
        if (dst != null)
            dstLease = userStore.getQuota(dst);

        if (srcFile.isDirectory()) {
            // Update the directory counts of the quotas
            if (move && srcLease != null)
                srcLease.add(-1, 0, 0);
            if (dstLease != null)
                dstLease.add(1, 0, 0);

            // Move the entire directory at once if possible
            boolean folderRenamed = false;
            // A move first tries one renameTo of the whole directory; when that fails, or when
            // copying, the contents are handled entry by entry.
            if (dstFile != null && move) {
                folderRenamed = srcFile.renameTo(dstFile);
            }
            if (!folderRenamed) {
                // Copy each directory element recursively
                if (dstFile != null)
                    dstFile.mkdirs();
                // Child paths are built from the relative src and dst strings, so each recursive
                // call can look up its quota from those same relative names.
                String[] list = srcFile.list();
                for (int i = 0; i < list.length; i++) {
                    String s = list[i];
                    String nested = ServerConfig.joinPath(src, s);
                    String into = null;
                    if (dst != null)
                        into = ServerConfig.joinPath(dst, s);
                    transferFile(nested, into, move, false);
                }
                // Runs after every child was moved; File.delete only removes a directory that is
                // empty.
                if (move)
                    srcFile.delete();
            }
        } else {
            // The length is read while the source still exists; the same byte count is taken from
            // the source quota and given to the destination.
            long oldLength = srcFile.length();
            // Apply changes in the source and the target folders quotas
            if (move && srcLease != null)
                srcLease.add(0, -1, -oldLength);
            if (dstLease != null)
                dstLease.add(0, 1, oldLength);

            if (!move)
                SupportUtils.copyFile(srcFile, dstFile);
            else {
                // In the shown code dst is null only for deleteFiles, where a move means deleting
                // the source.
                if (dstFile == null)
                    srcFile.delete();
                else if (!srcFile.renameTo(dstFile)) {
                    // Fall back to copying and deleting the source
                    SupportUtils.copyFile(srcFile, dstFile);
                    srcFile.delete();
                }
            }
        }

        if (srcLease != null)
            srcLease.checkpoint();
        if (dstLease != null)
            dstLease.checkpoint();

        try {
            // Object.wait needs the caller to hold this monitor, which handleRequest acquired; the
            // tiny timeout releases the lock for a moment after each entry, so threads waiting on
            // fileOperations can get in during long recursive transfers.
            fileOperations.wait(0, 1);
        }
        catch (InterruptedException e) {
        }
    }

    private void renameFile() throws IOException {
        PackedBuffer buf = receiveBuffer;
        String name = buf.readString();
        String newName = buf.readString();

        checkPathSegments(name);
        checkPathSegments(newName);
        Permission p = currentUser.findPermission(name);
        if (p == null || !p.isCreate() || !p.isRemove())
            ErrorMgr.onPermissionError();

        File dataDir = userStore.getDataDir();
        File file = new File(dataDir, name);
        fileOperations.renameFile(file, newName);
        sendSuccess();
    }

    /**
     * Splits on either slash or backslash and refuses a ".." segment, so "a/../b" and "a\..\b" are
     * rejected while "a..b" passes; a null path is accepted.
     */
    private static void checkPathSegments(String name) {
        if (name == null)
            return;
        String[] segments = name.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals(".."))
                ErrorMgr.onPermissionError();
        }
    }

    /**
     * Builds the sorted set of files and folders the account can see, starting from its permission
     * paths and walking down with an explicit stack instead of recursion. With rootName set, only
     * permissions at or below the root are kept, and a permission above it is narrowed to the
     * root: with permissions /a and /b/c, root /a/x keeps /a/x and drops /b/c, while root /b keeps
     * /b/c.
     */
    public FileItem[] listFiles(UserAccount account, String rootName) {
        File dataDir = userStore.getDataDir();

        // First add the top root directories according to the permissions
        TreeSet files = new TreeSet(); // keep files sorted as defined in FileItem
        // Holds the roots and directories still to visit; it doubles when full, 16 to 32 to 64.
        FileItem[] fileStack = new FileItem[16];
        int top = 0;

        ArrayList permissionNames = new ArrayList(account.getPermissions().keySet());
        for (int i = permissionNames.size(); i-- > 0;) {
            String name = (String) permissionNames.get(i);
            if (rootName != null)
                if (rootName.startsWith(name))
                    name = rootName;
                else if (!name.startsWith(rootName))
                    continue;
            FileItem file = new FileItem(dataDir, name, true);
            if (file.exists()) {
                if (top >= fileStack.length) {
                    final FileItem[] enlarged = new FileItem[top << 1];
                    System.arraycopy(fileStack, 0, enlarged, 0, top);
                    fileStack = enlarged;
                }
                fileStack[top++] = file;
            }
            files.add(file); // added even if it does not exist
        }

        // Recursively add inner directories
        while (top > 0) {
            // Pops the most recently pushed directory, so the walk is depth first; the TreeSet
            // sorts the result anyway.
            FileItem dir = fileStack[--top];
            String[] nested = dir.list();
            // A null list is treated as a plain file, which has nothing to push.
            if (nested == null)
                continue; // ignore files
            String prefixName = dir.getChildName();
            if (prefixName.equals("/"))
                prefixName = "";
            prefixName += '/'; // avoid slash duplication for the root
            for (int i = nested.length; i-- > 0;) {
                String name = prefixName + nested[i];
                FileItem file = new FileItem(dataDir, name);
                files.add(file);
                if (file.isDirectory()) {
                    if (top >= fileStack.length) {
                        final FileItem[] enlarged = new FileItem[top << 1];
                        System.arraycopy(fileStack, 0, enlarged, 0, top);
                        fileStack = enlarged;
                    }
                    fileStack[top++] = file;
                }
            }
        }
        return (FileItem[]) files.toArray(new FileItem[files.size()]);
    }

    /**
     * Sends three parallel arrays indexed alike: child names, sizes with -1 for directories, and
     * last-modified times.
     */
    private void sendFileList(FileItem[] files) throws IOException {
        int count = files.length;
        String[] names = new String[count];
        long[] lengths = new long[count];
        long[] timestamps = new long[count];
        for (int i = count; i-- > 0;) {
            FileItem file = files[i];
            names[i] = file.getChildName();
            lengths[i] = file.isDirectory() ? -1 : file.length(); // directories are marked as '-1'
            timestamps[i] = file.lastModified();
        }

        PackedBuffer buf = beginMessage(0);
        buf.writeObjects(names);
        buf.writePackedLongs(lengths, count);
        buf.writeCompactLongs(timestamps, count);
        send();
    }

    /**
     * Sends the same three fields as one entry of sendFileList, each written on its own.
     */
    private void sendFileAttributes(FileItem file) throws IOException {
        PackedBuffer buf = beginMessage(0);
        buf.writeString(file.getChildName());
        buf.writeLong(file.isDirectory() ? -1 : file.length());
        buf.writeLong(file.lastModified());
        send();
    }
}
