/*
 * Client view of the server file system over a session opened with header 2. Each operation sends
 * one request, reads the response and then patches the local RemoteFile tree instead of reloading
 * it. Created entries are attached to their parent, and moved or deleted entries are detached
 * through their parent links. Copy and move targets have their children rebuilt from tree data in
 * the response, and renames replace the node with a renamed copy. getRoot downloads the whole
 * tree, and buildTree turns the flat list of paths into nodes, creating any missing parent
 * directories.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.files.FileSystem;
import com.fenvedex.protocol.SslConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The RemoteFileSystem provides access to the file system of the server.
 * Paths always use "/" as separator, and after changes the affected part of
 * the tree is rebuilt from {@link RemoteFile}s.
 */
public final class RemoteFileSystem extends RemoteConnection implements FileSystem {
	
	/* Constructors */
	public RemoteFileSystem(final String host, final String port, final String user, final String password, final SslConfig ssl) {
		super(user, password);
		connect(2, host, port, ssl); // file system session
	}
	
	/* Trees */
	@Override
	public File[] getRoots() {
		// Each call downloads the whole tree again.
		return new File[] { getRoot() };
	}
	
	@Override
	public boolean isCaseSensitive() {
		return true;
	}
	
	/* Folder */
	@Override
	public File createFolder(final File parent) throws IOException {
		// The server creates the folder and returns its entry, which is attached to the given
		// parent.
		return fetchFileInfo(53, parent);
	}
	
    /* Database */
	@Override
	public File createDatabaseFile(final File parent) throws IOException {
		return fetchFileInfo(54, parent);
	}
	
	private RemoteFile fetchFileInfo(final int header, final File parent) {
		// The parent must be a RemoteFile, because the entry is attached to it by a cast after the
		// response is read.
		sendStringRequest(header, parent.getAbsolutePath());
		readResponse();
		// parse response and attach the result to parent
		PackedBuffer buffer = receiveBuffer;
		String name = buffer.readString();
		long length = buffer.readLong();
		long lastModified = buffer.readLong();     
		RemoteFile file = new RemoteFile(name, length, lastModified);
		((RemoteFile)parent).addChild(file);
		return file;
	}
	
	/* Files and Directories */
	@Override
	public void copyFiles(final File[] sources, final File target) throws IOException {
		transferFiles(sources, target, 55);
	}
	
	@Override
	public void moveFiles(final File[] sources, final File target) throws IOException {
		transferFiles(sources, target, 56);
	}
	
	private void transferFiles(final File[] sources, final File target, final int header) throws IOException {
		PackedBuffer buffer = beginMessage(header);
		buffer.writeObjects(sources);
		buffer.writeString(target.getAbsolutePath());
		send();
		readResponse();
		// Only a move detaches the sources; a copy leaves them in place.
		if (header == 56) { // move
			removeFromParents(sources);
		}
		
		// re-create target subtree
		RemoteFile remoteTarget = (RemoteFile)target;
		// The target's children are discarded and rebuilt from the tree data that the response
		// holds for the target subtree.
		remoteTarget.clearChildren();
		buildTree(remoteTarget);
	}
	
	@Override
	public void deleteFiles(final File[] files) throws IOException {
		PackedBuffer buffer = beginMessage(57);
		buffer.writeObjects(files);
		send();
		readResponse();
		removeFromParents(files);
	}
	
	private void removeFromParents(final File[] files) {
		int index = files.length;
		while (index-- > 0) {
			RemoteFile remoteFile = (RemoteFile)files[index];
			RemoteFile parent = remoteFile.getParentNode();
			if (parent != null) {
				parent.removeChild(remoteFile);
			}
		}
	}
	
	/* Rename */
	@Override
	public File renameFile(final File fileToRename, final String newName) throws IOException {
		PackedBuffer buffer = beginMessage(58);
		buffer.writeString(fileToRename.getAbsolutePath());
		buffer.writeString(newName);
		send();
		readResponse();	
		// update tree
		RemoteFile remoteFile = (RemoteFile)fileToRename;
		// The replacement node keeps the old node's size, time and children under the new name.
		RemoteFile newFile = remoteFile.createChild(newName);
		RemoteFile parent = remoteFile.getParentNode();
		if (parent != null) {
			parent.removeChild(remoteFile);
			parent.addChild(newFile);
			// The parent's lists are sorted again after the swap, since the new name may order
			// differently.
			parent.sortChildren();
		}
		return newFile;
	}
	
	/* Trees */
	/**
     * Download the complete file system tree of the server.
     */
	public RemoteFile getRoot() {
		sendOperation(52);
        readResponse();
        
	    // The root is the directory "/" with length -1; the response to request 52 holds the tree
	    // data that buildTree reads next.
	    RemoteFile root = new RemoteFile("/", -1, 0);
	    buildTree(root);
	    return root;
    }
	
	/**
	 * Receive file system data and build a corresponding RemoteFiles tree.
     * WARNING: receiveBuffer must point to the tree data. 
     */
	private void buildTree(final RemoteFile root) {
		PackedBuffer buffer = receiveBuffer;
		// Names, lengths and times are parallel arrays of the same length.
		String[] names = buffer.readStrings();
		int size = names.length;
		long[] lengths = buffer.readPackedLongsBuffer(null, size);
		long[] modifTimes = buffer.readCompactLongsBuffer(null, size);
		// The map from path to node is seeded with the root, so each parent chain stops when it
		// reaches the root.
		HashMap map = new HashMap(101, 0.5f);
		map.put(root.getAbsolutePath(), root);
		for (int i = 0; i < size; i++) {
			String name = names[i];
			RemoteFile filesTree = (RemoteFile)map.get(name);
			// If a name appears twice, the first occurrence wins and later ones are skipped.
			if (filesTree == null) {	// ignore duplications
				filesTree = new RemoteFile(name, lengths[i], modifTimes[i]);
				map.put(name, filesTree);
				String parentName;
				// The loop climbs toward the root; for example, /a/b/c under root "/" creates c,
				// then directory /a/b holding c, then /a holding /a/b, and finally attaches /a to
				// "/".
				while ((parentName = filesTree.getParent()) != null) {
					RemoteFile remoteParent = (RemoteFile)map.get(parentName);
					if (remoteParent != null) {
						remoteParent.addChild(filesTree);
						break;
					} else {
						remoteParent = new RemoteFile(parentName, -1, 0);
						map.put(parentName, remoteParent);
						remoteParent.addChild(filesTree);
						filesTree = remoteParent;
					}
				}
			}
		}
	}
	
	/* Separator */
	public String getSeparator() {
		return "/";
	}
	
    /* Client */
	@Override
	public void release() {
		// Releasing ends the session through commit, which closes the connection.
		commit();
	}

}
