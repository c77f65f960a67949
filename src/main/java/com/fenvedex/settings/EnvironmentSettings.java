/*
 * Keeps a second shared, disk-backed settings object with window bounds, recent local paths,
 * connection lists, a user-to-password map and keyed values from PersistentStore. getInstance
 * reloads it from its own file when stale; the getters return the live collections, so callers
 * edit them in place and persist with saveInstance.
 */
package com.fenvedex.settings;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application settings that control the environment.
 */
public final class EnvironmentSettings extends PersistentStore {

	private static EnvironmentSettings instance;
	private static final File settingsFile = new File(getSettingsDirectory(), "env.dat");
	
	public static final String CURRENT_DIRECTORY_KEY = "CurrentDirectory";
	public static final String LAST_LOCAL_PATH_KEY 	 = "LastLocalPath";
	public static final String LAST_REMOTE_PATH_KEY = "LastRemotePath";
	public static final String SAVE_PASSWORD_KEY	 = "SAVE_PASSWORD";
	public static final String USE_SSL_KEY 	 = "UseSSL";
	
	
	public static EnvironmentSettings getInstance() {
		if (instance == null || !instance.isFresh()) {
			instance = (EnvironmentSettings) load(settingsFile);
			
			if (instance == null)
				instance = new EnvironmentSettings();
		}
		
		return instance;
	}
	
	public static void saveInstance() {
		if (instance != null)
			instance.save();
	}
	
	
	private Rectangle windowBounds;
	
	private ArrayList recentLocalPaths = new ArrayList();
	private ArrayList hosts = new ArrayList();
	private ArrayList ports = new ArrayList();
	private ArrayList users = new ArrayList();
	private HashMap   passwords = new HashMap();
	
	/**
	 * Runs only when no saved file could be loaded; it seeds one host, port and user and one
	 * password entry.
	 */
	private EnvironmentSettings() {
		hosts.add("localhost");
		ports.add("6136");
		users.add("admin");
		passwords.put("admin", "admin");
	}

	
	/**
	 * Lazily defaults to a 50-pixel inset from the top left, e.g. a 1920x1080 screen gives
	 * 1820x930; the result is stored and saved with the object.
	 */
	public Rectangle getWindowBounds() {
		if (windowBounds == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			
			windowBounds = new Rectangle(50, 50,
										 screenSize.width - 100, screenSize.height - 150);
		}
		
		return windowBounds;
	}
	
	public ArrayList getRecentLocalPaths() {
		return recentLocalPaths;
	}
	
	public ArrayList getHosts() {
		return hosts;
	}
	
	public ArrayList getPorts() {
		return ports;
	}
	
	public ArrayList getUsers() {
		return users;
	}
	
	public HashMap getPasswords() {
		return passwords;
	}
	
	
	/**
	 * With history, an unchanged absolute path returns without saving; otherwise the key and
	 * recent list are updated and the file written. Without history the key is removed, then
	 * saved.
	 */
	public void updateLastLocalPath(String path, boolean history) {
		if (history) {
			// Get absolute path
			path = new File(path).getAbsolutePath();

			// Check that path is changed
			Object pathToTest = getValue(LAST_LOCAL_PATH_KEY);
			
			if (path.equals(pathToTest))
				return;
			
			putValue(LAST_LOCAL_PATH_KEY, path);
			
			// Update recent paths
			addToHistory(recentLocalPaths, path);
			
		} else
			removeValue(LAST_LOCAL_PATH_KEY);
		
		
		saveInstance();		// update file
	}
	
	/**
	 * Moves an existing entry to the front; a new entry goes to the front after dropping the last
	 * item once the list holds more than five, so six entries stay six.
	 */
	public static void addToHistory(ArrayList history, Object obj) {
		if (!history.remove(obj)) {
			if (history.size() > 5)
				// Remove last item
				history.remove(history.size() - 1);
		}
		
		history.add(0, obj);
	}
	
	
	protected File getFile() {
		return settingsFile;
	}
	
}
