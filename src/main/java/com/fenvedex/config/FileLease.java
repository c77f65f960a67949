package com.fenvedex.config;

import com.fenvedex.jdo.ErrorMgr;

import java.io.File;

/**
 * Define limitations of data/file size and updates, and checking each of them for update
 */
public final class FileLease {
	
	/** Directory whose content is counted on first use */
	private String dirPath;

	/** Maximal number of sub directories */
	private long maxDirs;
	
	/** Maximal number of files */
	private long maxFiles;
	
	/** Maximal number of bytes */
	private long maxBytes;
	
	/** Number of sub directories at last checkpoint */
	private long snapDirs;
	
	/** Number of files at last checkpoint */
	private long snapFiles;
	
	/** Number of bytes at last checkpoint */
	private long snapBytes;
	
	/** Number of sub directories currently */
	private long dirs;
	
	/** Number of files currently */
	private long files;
	
	/** Number of bytes currently */
	private long bytes;

	/**
	 * Create a new limit with given data  
	 */
	public FileLease(String dirPath, long maxDirs, long maxFiles, long maxBytes) {
		this.dirPath = dirPath;
		this.maxDirs = maxDirs;
		this.maxFiles = maxFiles;
		this.maxBytes = maxBytes;
	}
	
	/**
	 * Create a copy of this lease with different base path
	 */
	public FileLease withPath(String dirPath) {
		// Limits are copied but counts are not, so the copy recounts its own directory on its
		// first add.
		return new FileLease(dirPath, maxDirs, maxFiles, maxBytes);
	}
	
	/**
	 * Adds updates, counts limits and throws an exception in case a limit violation
	 * @param dirs added or deleted sub directories count (delta, can be negative)
	 * @param files added or deleted files count (delta, can be negative)
	 * @param bytes added or deleted byte count (delta, can be negative)
	 */
	public void add(long dirs, long files, long bytes) {
		// if a path was defined, at the first time it reached, count all
		if(dirPath != null) {
			// count all existing files under path
			File dir = new File(dirPath);
			// Only the first call walks the directory tree. Later calls only apply deltas.
			count(dir);
			// exclude the base directory from count
			snapDirs--;
			// Clearing the path makes the scan happen only once.
			dirPath = null;
			// set current count as a starting point
			this.dirs = snapDirs;
			this.files = snapFiles;
			this.bytes = snapBytes;
		}
		// add diff to the current count
		this.dirs += dirs;
		this.files += files;
		this.bytes += bytes;
		// check limits
		String msg = null;
		// When several limits are exceeded, the last check wins: bytes over files, and files over
		// directories.
		if(this.dirs > this.maxDirs) msg = "Subdirectories quota exceeded";
		if(this.files > this.maxFiles) msg = "Files quota exceeded";
		if(this.bytes > this.maxBytes) msg = "Disk space quota exceeded";
		// if one of the limits exceeded then rollback and tell about it
		if(msg != null) {
			// Rolls back to the last checkpoint, so earlier adds that were never checkpointed are
			// discarded too.
			this.dirs = snapDirs;
			this.files = snapFiles;
			this.bytes = snapBytes;
			throw ErrorMgr.newFatalDataStoreException(msg);
		}
	}
	
	/**
	 * Recursively counts file system items (files and sub directories)
	 * @param node a file or directory to count
	 */
	private void count(File node) {
		if(node.isDirectory()) {
			snapDirs++;
			// list() returns null on an I/O error, and such a directory is counted as empty.
			String[] list = node.list();
			if(list != null && list.length > 0) {
				for(int index = list.length; index-- > 0; ) {
					count(new File(node, list[index]));
				}
			}
		} else {
			snapFiles++;
			snapBytes += node.length();
		}
	}
	
	/**
	 * Copies current count values to last point
	 */
	public void checkpoint() {
		// Makes all adds since the previous checkpoint the new rollback point.
		snapDirs = dirs;
		snapFiles = files;
		snapBytes = bytes;
	}
}
