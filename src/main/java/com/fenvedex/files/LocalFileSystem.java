package com.fenvedex.files;

import com.fenvedex.storage.PageFile;
import com.fenvedex.io.SupportUtils;

import java.io.File;
import java.io.IOException;

public final class LocalFileSystem implements FileSystem {

    // Roots (such as "C:\"...)
    public File[] getRoots() {
        return File.listRoots();
    }

    /**
     * Check if file names are case sensitive.
     */
    public boolean isCaseSensitive() {
        return false;
    }

    // Create a new folder. Name may have a numeric postfix margin.
    public File createFolder(File dir) throws IOException {
        // Tries "new-folder", then "new-folder$1", "new-folder$2" and so on until a name is free.
        File result = new File(dir, "new-folder");
        int i = 1;
        while (result.exists()) {
            result = new File(dir, "new-folder$" + i);
            i++;
        }
        result.mkdir();
        return result;
    }

    /**
     * Create a new ObjectDB database file in the specified directory (folder).
     *
     * @return the database file
     */
    public File createDatabaseFile(File dir) throws IOException {
        // Numbering starts at 2: "new-db.odb", then "new-db$2.odb", "new-db$3.odb".
        File result = new File(dir, "new-db.odb");
        int i = 2;
        while (result.exists()) {
            result = new File(dir, "new-db$" + i + ".odb");
            i++;
        }
        // The PageFile is closed at once, so the returned file is not held open.
        PageFile pf = new PageFile(result.getAbsolutePath(), true);
        pf.close();
        return result;
    }

    // Copy files and folders into the destination folder
    public void copyFiles(File[] files, File dest) throws IOException {
        // Files are handled from last to first; a name clash in dest gets a $ counter instead of
        // being overwritten.
        for (int i = files.length; i-- != 0;) {
            File file = files[i];
            copyRecursive(file, new File(dest, file.getName()));
        }
    }

    // Move the actual files through the file system
    public void moveFiles(File[] files, File dest) throws IOException {

        for (int i = files.length; i-- != 0;) {
            File f = files[i];
            final File tf = new File(dest, f.getName());
            if (!f.renameTo(tf)) {
                copyRecursive(f, tf); // rename failed - try copy and delete
                deleteRecursive(f);
            }
        }
    }

    public void deleteFiles(final File[] files) throws IOException {
        for (int i = files.length; i-- != 0;) {
            deleteRecursive(files[i]);
        }
    }

    public File renameFile(File file, String newName) throws IOException {
        // The new file stays in the same parent folder.
        File newFile = new File(file.getParent(), newName);
        if (file.renameTo(newFile)) {
            return newFile;
        }
        throw new IOException("Error renaming '" + file.getName() + "'" + " to '" + newName + "'");
    }

    /*
     * Return a non-existing file, based on the specified file and possibly adding a counter postfix.
     */
    public static File uniqueFile(File f) {
        // Example: if "/d/a.odb" exists, tries "/d/a$2.odb", then "/d/a$3.odb"; with no dot, "$2"
        // goes at the end.
        if (!f.exists()) {
            return f;
        }
        String path = f.getAbsolutePath();
        int i = path.lastIndexOf('.') > path.lastIndexOf(File.separatorChar) ? path.lastIndexOf('.') : -1;
        String pre = i < 0 ? path + "$" : path.substring(0, i) + "$";
        String post = i < 0 ? "" : path.substring(i);
        int c = 2;
        while (true) {
            f = new File(pre + c + post);
            if (!f.exists()) {
                return f;
            }
            c++;
        }
    }

    // Copy recursively, return unique name if necessary
    private File copyRecursive(final File src, final File tgt) throws IOException {
        // If "a.txt" already exists in the target folder, the copy becomes "a$2.txt" and that file
        // is returned.
        File target = uniqueFile(tgt);
        // Copy folders
        if (src.isDirectory()) {
            target.mkdirs();
            String[] files = src.list();
            if (files != null && files.length > 0) {
                for (int i = files.length; i-- != 0;) {
                    copyRecursive(new File(src, files[i]), new File(target, files[i]));
                }
            }
        } else {
            // Parent folders are created as needed before a file is copied.
            File dir = new File(target.getParent());
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            SupportUtils.copyFile(src, target);
        }
        return target;
    }

    // Delete recursively
    private void deleteRecursive(final File file) throws IOException {
        // Children go first, since File.delete fails on a non-empty folder.
        if (file.isDirectory()) {
            String[] files = file.list();
            if (files != null) {
                for (int i = files.length; i-- != 0;) {
                    deleteRecursive(new File(file, files[i]));
                }
            }
        }
        // Any file that cannot be deleted stops the whole operation with an IOException; earlier
        // deletions stay done.
        if (!file.delete()) {
            throw new IOException("Error deleting '" + file.getName() + "'");
        }
    }

    // Return the current local separator (file system dependent)
    public String getSeparator() {
        return File.separator;
    }

    // Nothing to release
    public void release() {
    }

}
