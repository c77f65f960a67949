/*
 * In-memory node of the server file tree, built on java.io.File but answering path, size, time and
 * listings from its own fields. A negative length marks a directory. Children are kept in separate
 * directory and file lists, each created on first add, and addChild sets the child's parent link.
 * createChild and adoptChildren build a renamed copy of a node with its whole subtree under new
 * paths.
 */
package com.fenvedex.protocol.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The RemoteFile represents a file on the remote server file system.
 */
public class RemoteFile extends File {
	
	/* Fields */
	private String name;
	private long fileLength;
	private long lastModifiedTime;
	private RemoteFile parent;
	private ArrayList files;
	private ArrayList directories;

	/* Constructors */
	public RemoteFile(final String name, final long fileLength, final long lastModifiedTime) {
		// resolve the name against the root
		super("/", name); 
		this.name = name;
		this.fileLength = fileLength;
		this.lastModifiedTime = lastModifiedTime;
	}
	
	/* Child Nodes */
	public RemoteFile createChild(final String name) {
		// the new file takes over the children of this file
		String parentPath = getParent();
		// The new node sits under this node's parent path with the given name and keeps the length
		// and time; for example, /a/b.txt with "c.txt" gives /a/c.txt.
		RemoteFile child = new RemoteFile((parentPath.endsWith("/") ? parentPath : parentPath + "/") + name, fileLength, lastModifiedTime);
		// The subtree is copied recursively so that every descendant's path uses the new name.
		child.adoptChildren(this);
		return child; 
	}
	
	private void adoptChildren(RemoteFile source) {
		File[] children = source.listFiles();
		for (int i = 0; i < children.length; i++) {
			RemoteFile old = (RemoteFile)children[i];
			// Paths are rebuilt from this node's full name; for example, /a/old/x copied under
			// /a/new becomes /a/new/x.
			RemoteFile moved = new RemoteFile(name + "/" + old.getName(), old.fileLength, old.lastModifiedTime);
			moved.adoptChildren(old);
			addChild(moved);
		}
	}
	
	/* Parent Node */
	public RemoteFile getParentNode() {
		return parent;
	}
    
    /* Files and Directories Lists */
	public void addChild(RemoteFile child) {
		if (child.isDirectory()) {
			if (directories == null) {
				directories = new ArrayList(4);
			}	
			// Duplicates are not checked; adding the same node twice lists it twice.
			directories.add(child);
		} else {
			if (files == null) {
				files = new ArrayList(4);
			}
			files.add(child);
		}
		// The parent link is what detaching and renaming use to find the list that holds a node.
		child.parent = this;
	}
	
	public void removeChild(RemoteFile child) {
		if (child.isDirectory()) {
			// The list is chosen by isDirectory, as in addChild, so a node's length must not
			// change sign while it is listed.
			directories.remove(child);
		} else {
			files.remove(child);
		}
	}
	
	public void sortChildren() {
		if (files != null) {
			// Sorting uses File ordering, which compares the path names.
			Collections.sort(files);
		}
		if (directories != null) {
			Collections.sort(directories);
		}
	}
	
	public void clearChildren() {
		if (directories != null) {
			directories.clear();
		}
		if (files != null) {
			files.clear();
		}
	}
	
	/* Paths */
	public String getAbsolutePath() {
		return name;
	}
	
	public String getCanonicalPath() {
		return name;
	}
	
	/* Attributes */
	public long length() {
		return fileLength;
	}
    
    public long lastModified() {
        return lastModifiedTime;
    }
	
	public boolean isDirectory() {
		// The root and made-up parent directories use -1 as their length.
		return fileLength < 0;
	}
	
	public boolean isFile() {
		return !isDirectory();
	}
	
	/* Parent File */
	public String getParent() {
		if (name.equals("/")) {
			return null;
		}
		// For example, /a/b gives /a, and /a gives an empty string, which becomes "/".
		String parent = name.substring(0, name.lastIndexOf("/"));
		if (parent.length() == 0) {
			parent = "/";
		}
		return parent;
	}
	
    /* Children */
    public File[] listFiles() {
    	// Directories come first, then files, each in list order.
    	ArrayList a = new ArrayList();
    	if (directories != null) {
    		a.addAll(directories);
    	}
    	if (files != null) {
    		a.addAll(files);
    	}
    	return (File[])a.toArray(new File[a.size()]);
    }
	
    public File[] getFiles() {
    	if (files == null) {
    		return new File[0];
    	}
    	return (File[])files.toArray(new File[files.size()]);
    }
    
    public File[] getDirectories() {
    	if (directories == null) {
    		return new File[0];
    	}
    	return (File[])directories.toArray(new File[directories.size()]);
    }
    
    public RemoteFile findFile(String fileName) {
    	if (files != null) {
        	// Only plain files are searched, not directories, from the end of the list.
        	for (int i = files.size(); i-- > 0;) {
        		RemoteFile file = (RemoteFile)files.get(i);
        		if (fileName.equals(file.getName())) {
        			return file;
        		}
        	}
    	}
    	return null;
    }

    /* String */
    public String toString() {
    	return name;
    }

}
