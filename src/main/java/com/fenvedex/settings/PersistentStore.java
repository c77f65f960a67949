/*
 * Serializes a settings object to a file, reads it back, and decides when a cached copy must be
 * reloaded. load and save use Java object streams, isFresh combines a ten-second grace period with
 * the file's modification time, and the keyed map is saved with the subclass.
 */
package com.fenvedex.settings;

import com.fenvedex.client.ExplorerWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Base class for classes that hold application settings.
 */
public abstract class PersistentStore implements Serializable {
	
	private HashMap values = new HashMap();
	
	/**
	 * Transient, so both are zero after deserialization until load sets them; a lastModifiedTime
	 * of zero marks an object not read from a file.
	 */
	private transient long expiryTime, lastModifiedTime;

	
	/**
	 * Any failure, including a missing file or a stored object of another class, deletes the file
	 * and returns null.
	 */
	protected static Object load(File file) {
		try {
			InputStream in = new FileInputStream(file);
			
			Object obj;
			try {
				obj = new ObjectInputStream(in).readObject();
			} finally {
				in.close();
			}
			
			((PersistentStore) obj).lastModifiedTime = file.lastModified();
			((PersistentStore) obj).refreshExpiry();
			
			return obj;
			
		} catch (Throwable e) {
			file.delete();
			return null;
		}
	}
	
	protected static File getSettingsDirectory() {
		File dir = new File(System.getProperty("user.home"), ".objectdb");
		
		if (!dir.exists())
			dir.mkdir();
		
		return dir;
	}
	
	
	protected PersistentStore() {
		refreshExpiry();
	}
	
	
	void refreshExpiry() {
		this.expiryTime = System.currentTimeMillis() + 10000;
	}
	
	/**
	 * Fresh for ten seconds after loading; after that, a default object stays fresh while no file
	 * exists and a loaded one while the file is no newer than when read. save leaves
	 * lastModifiedTime unchanged, so a saved object goes stale after the window.
	 */
	public boolean isFresh() {
		if (System.currentTimeMillis() < expiryTime)
			return true;
		
		if (lastModifiedTime == 0)
			return !getFile().exists();
		else
			return getFile().lastModified() <= lastModifiedTime;
	}
	
	public void save() {
		try {
			OutputStream out = new FileOutputStream(getFile());
			
			try {
				new ObjectOutputStream(out).writeObject(this);
			} finally {
				out.close();
			}
		} catch (Throwable e) {
			ExplorerWindow.logError(e);
		}
	}
	
	
	protected abstract File getFile();
	
	
	public HashMap getValues() {
		return values;
	}

	public Object getValue(Object key) {
		return values.get(key);
	}
	
	public void putValue(Object key, Object value) {
		values.put(key, value);
	}
	
	public void removeValue(Object key) {
		values.remove(key);
	}
	
}
