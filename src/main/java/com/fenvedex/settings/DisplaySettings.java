/*
 * Keeps one shared, disk-backed set of display options: boolean flags, class and source paths, a
 * text encoding, two path/name pairs for SSL stores, three ViewSet tabs and eleven ViewStyle
 * objects. getInstance reads the serialized object from the settings file, or builds defaults
 * through the private constructor, and reads it again whenever the inherited freshness check says
 * the file changed. Callers change the live instance, and saveInstance writes it back. The
 * encoding drives encode and decode, the path pairs feed createStorage, and the styles feed
 * getRowHeight and the view accessors.
 */
package com.fenvedex.settings;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.settings.views.ViewSet;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.protocol.SslConfig;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Application settings that control the look of the window, the class path,
 * the encoding and the SSL storage.
 */
public final class DisplaySettings extends PersistentStore {

	/**
	 * Static, so these names are not part of the serialized settings; createTabs names the tabs
	 * with them and the get...Name methods return them.
	 */
	private static String TABLE_VIEW_NAME 	= "Table View"; 
	private static String BROWSER_VIEW_NAME = "Browser View"; 
	private static String SUMMARY_VIEW_NAME = "Summary"; 
	
	
	private static DisplaySettings instance;
	private static final File settingsFile = new File(getSettingsDirectory(), "cfg.dat");
	
	public static DisplaySettings getInstance() {
		// Reloads when there is no instance yet or when isFresh reports a newer file after its
		// ten-second window; a failed load yields null and falls back to defaults.
		if (instance == null || !instance.isFresh()) {
			instance = (DisplaySettings) load(settingsFile);
			if (instance == null)
				instance = new DisplaySettings();
		}
		
		return instance;
	}
	
	public static void saveInstance() {
		if (instance != null)
			instance.save();
	}
	
	/**
	 * Drops the cached object so the next getInstance reads the file again, or builds defaults if
	 * that read fails.
	 */
	public static void clearInstance() {
		instance = null;
	}

	
	private boolean showSummary,
				    showTooltips,
				    autoResize,	// Enable/disable auto resize
				    autoSave,	// Auto save settings
				    wrapText,	// Wrap long texts
				    confirmDelete; // Require delete confirmation
	
	/**
	 * All null until set; a null encoding makes encode and decode return their input unchanged.
	 */
	private String encoding,  // Encoding (by default is null)
				   classPath,
				   sourcePath,
				   firstPath, firstName,    // SSL Specific storage
				   secondPath, secondName; // SSL Specific storage
				
	/**
	 * Holds the table, browser and summary tabs in that order; the three fields below point at the
	 * same objects.
	 */
	private ArrayList tabs;
	private ViewSet tableViewTab;
	private ViewSet browserViewTab;
	private ViewSet summaryTab;
	
	private ViewStyle generalStyle;
	private ViewStyle leftTabbedWindowsStyle;
	
	private ViewStyle browserSimpleFieldsStyle;
	private ViewStyle browserUserObjectsStyle;
	private ViewStyle browserCollectionsStyle;
	private ViewStyle browserMapEntriesStyle;
	
	private ViewStyle tableSimpleFieldsStyle;
	private ViewStyle tableUserObjectsStyle;
	private ViewStyle tableCollectionsStyle;
	private ViewStyle tableMapEntriesStyle;
	private ViewStyle tableHeaderStyle;
	

	/**
	 * Runs only for a new default object; deserialization restores the fields from the file
	 * without calling it.
	 */
	private DisplaySettings() {
		resetFlags();
		createTabs();
		createStyles();		
	}
	
	
	private void resetFlags() {
		showSummary  = true;
		showTooltips = true;
		autoResize = true;
		autoSave = true;
		wrapText = false;
		confirmDelete = false;		
	}
	
	
	/**
	 * Browser and table styles for the same kind of item share colors and are bold, while the
	 * general, left-side and header styles are plain; each uses the default font name at size 12.
	 */
	private void createStyles() {
		Color white  = Color.white;
		Color black  = Color.black;
		Color cyan   = Color.cyan;
		Color yellow = Color.yellow;
		Color green  = Color.green;
		Color gray   = Color.lightGray;
		Color pink   = Color.pink;
		Color orange = Color.orange;
		
		generalStyle = 				  new ViewStyle("General", white, black, false);
		leftTabbedWindowsStyle = 	  new ViewStyle("Left Side Tabbed Windows", white, black, false);
		
		browserSimpleFieldsStyle =    new ViewStyle("Browser > Simple Fields", 	    cyan, black, true);
		browserUserObjectsStyle =     new ViewStyle("Browser > User Objects", 	  yellow, black, true);
		browserCollectionsStyle =     new ViewStyle("Browser > Collections & Arrays",  green, black, true);
		browserMapEntriesStyle = 	  new ViewStyle("Browser > Map Entries", 	  orange, black, true);
		
		tableSimpleFieldsStyle =	  new ViewStyle("Table > Simple Fields", 	    cyan, black, true);
		tableUserObjectsStyle =       new ViewStyle("Table > User Objects", 	  yellow, black, true);
		tableCollectionsStyle =       new ViewStyle("Table > Collections & Arrays",    green, black, true);
		tableMapEntriesStyle = 		  new ViewStyle("Table > Map Entries", 		  orange, black, true);
		tableHeaderStyle =            new ViewStyle("Tables Header",    	           gray, black, false);
	}
	
	private void createTabs() {
		tabs = new ArrayList();
		
		tableViewTab = new ViewSet(TABLE_VIEW_NAME, true);
		browserViewTab = new ViewSet(BROWSER_VIEW_NAME, true);		
		summaryTab = new ViewSet(SUMMARY_VIEW_NAME, false);		

		tabs.add(tableViewTab);
		tabs.add(browserViewTab);
		tabs.add(summaryTab);
	}
	
	public void refreshTabs() {
		for (Iterator i = tabs.iterator(); i.hasNext();) {
			((ViewSet) i.next()).resetViews();
		}
	}
	
	
	protected File getFile() {
		return settingsFile;
	}

	public boolean getShowSummary() {
		return showSummary;
	}
	
	public boolean getShowTooltips() {
		return showTooltips;
	}
	
	public boolean getAutoResize() {
		return autoResize;
	}
	
	public boolean getAutoSave() {
		return autoSave;
	}	
	
	public boolean getWrapText() {
		return wrapText;
	}
	
	public boolean getConfirmDelete() {
		return confirmDelete;
	}
	
	
	public void setShowSummary(boolean b) {
		showSummary = b;
	}
	
	public void setShowTooltips(boolean b) {
		showTooltips = b;
	}

	public void setAutoResize(boolean b) {
		autoResize = b;
	}
	
	public void setAutoSave(boolean b) {
		autoSave = b;
	}

	public void setWrapText(boolean b) {
		wrapText = b;
	}
	
	public void setConfirmDelete(boolean b) {
		confirmDelete = b;
	}
			
	
	public String getClassPath() {
		return classPath;
	}
	
	/**
	 * Splits classPath on the platform separator into file URLs, e.g. on Unix "lib/a.jar:classes"
	 * gives two; empty entries are skipped, an entry whose conversion throws is left out, and a
	 * null classPath gives an empty list.
	 */
	public List getClassPathUrls() {
		ArrayList urls = new ArrayList();
		
		if (classPath != null) {
			for (StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator); st.hasMoreTokens();) {				
				try {
					urls.add(new File(st.nextToken()).toURL());
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		
		return urls;
	}
	
	public void setClassPath(String classPath) {
		this.classPath = classPath;		
	}
	
	/**
	 * Rebuilds classPath from scratch: each URL's file part is percent-decoded as UTF-8 and made
	 * canonical, e.g. file:/home/u/my%20lib.jar becomes /home/u/my lib.jar, and entries are joined
	 * with the platform separator; an empty list leaves classPath null.
	 */
	public void setClassPathUrls(List urls) {
		classPath = null;
		for (Iterator i = urls.iterator(); i.hasNext();) {
			URL url = (URL) i.next();
			String path = url.getFile();
			// If decoding or canonicalization throws an IOException, the path keeps whatever form
			// it had reached, raw or decoded.
			try {
				path = URLDecoder.decode(path, "UTF8");
				path = new File(path).getCanonicalPath();
			} catch (IOException e) {
				// Ignore, keep the path as is
			}
			
			if (classPath == null)
				classPath = path;
			else
				classPath += File.pathSeparatorChar + path;
		}
	}
	
	
	public String getSourcePath() {
		return sourcePath;
	}	
	
	public void setSourcePath(String path) {
		sourcePath = path;
	}	
	
	
	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	
	/**
	 * Turns str into bytes in the chosen encoding, then maps each byte to one char through
	 * ISO-8859-1, which covers 0 to 255 one to one; with UTF-8, "é" becomes a two-char string. An
	 * unknown encoding name returns str unchanged.
	 */
	public String encode(String str) {
		String encoding = this.encoding;
		if (encoding == null)
			return str;
		
		try {			
			// Encode as ISO8859_1 to use original string bytes
			return new String(str.getBytes(encoding), "ISO8859_1");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
	
	/**
	 * Reverses encode: each char is taken back as one byte and the bytes are read in the chosen
	 * encoding, so the two-char form of "é" returns to "é".
	 */
	public String decode(String str) {
		if (str == null)
			return null;
		
		String encoding = this.encoding;
		if (encoding == null)
			return str;
				
		try {
			// Decode as ISO8859_1 to use original string bytes
			return new String(str.getBytes("ISO8859_1"), encoding);
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}	

	
	/**
	 * Keeps only the first char of the result, so for a character that encodes to several bytes,
	 * as 'é' does in UTF-8, only the char for its first byte is returned.
	 */
	public Character encodeChar(Character c) {		
		return new Character(encode(c.toString()).charAt(0));
	}
	
	public Character decodeChar(Character c) {		
		return new Character(decode(c.toString()).charAt(0));
	}
	
	
	public void setFirstPath(String firstPath) {
		this.firstPath = firstPath;
	}
	
	public String getFirstPath() {
		return firstPath;
	}		
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	
	public void setSecondPath(String  secondPath) {
		this.secondPath = secondPath;
	}
	
	public String getSecondPath() {
		return secondPath;
	}
	
	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}
	
	public String getSecondName() {
		return secondName;
	}
	
	
	/**
	 * Builds a new SslConfig on each call: the first pair becomes the key store and the second the
	 * trust store, each set only when SupportUtils.resolveFile returns a file for its path.
	 */
	public SslConfig createStorage() {
		SslConfig storage = new SslConfig();
		
		File firstDir = SupportUtils.resolveFile(firstPath, false);
		if (firstDir != null)
			storage.setKeyStore(firstDir, firstName);
		
		File secondDir = SupportUtils.resolveFile(secondPath, false);
		if (secondDir != null)
			storage.setTrustStore(secondDir, secondName);
		
		return storage;
	}
	
	
	/**
	 * Returns a new array of ten styles on each call, the left-side style, then four browser and
	 * five table styles, leaving out generalStyle; the array holds the live ViewStyle objects, so
	 * editing one changes these settings.
	 */
	public ViewStyle[] getStyles() {
		return new ViewStyle[] {
				leftTabbedWindowsStyle,

				browserSimpleFieldsStyle,
				browserUserObjectsStyle,
				browserCollectionsStyle,
				browserMapEntriesStyle,

				tableSimpleFieldsStyle,
				tableUserObjectsStyle,
				tableCollectionsStyle,
				tableMapEntriesStyle,
				tableHeaderStyle
		};
	}
	
	public ViewStyle getGeneralStyle() {
		return generalStyle;
	}
	
	public ViewStyle getLeftTabbedWindowsStyle() {
		return leftTabbedWindowsStyle;
	}
	
	
	/**
	 * true selects the table style and false the browser style; the next three methods follow the
	 * same rule.
	 */
	public ViewStyle getSimpleFieldsStyle(boolean isTableView) {
		return isTableView? tableSimpleFieldsStyle: browserSimpleFieldsStyle;
	}
	
	public ViewStyle getUserObjectsStyle(boolean isTableView) {
		return isTableView? tableUserObjectsStyle: browserUserObjectsStyle;
	}
	
	public ViewStyle getCollectionsStyle(boolean isTableView) {
		return isTableView? tableCollectionsStyle: browserCollectionsStyle;
	}
	
	public ViewStyle getMapEntriesStyle(boolean isTableView) {
		return isTableView? tableMapEntriesStyle: browserMapEntriesStyle;
	}
	
	public ViewStyle getTableHeaderStyle() {
		return tableHeaderStyle;
	}

	
	/**
	 * Takes the tallest line height of the table's (or browser's) simple-field, user-object and
	 * collection fonts; for example, heights 15, 17 and 16 give 17. This needs the explorer frame
	 * to have graphics, which AWT provides only once the frame is displayable.
	 */
	public int getRowHeight(boolean table) {

		int maxFontHeight = 0;
		
		DisplaySettings cfg = getInstance();

		Graphics gx = ExplorerWindow.getFrame().getGraphics();
		
		int fontHeightSimpleFields = gx.getFontMetrics(cfg.getSimpleFieldsStyle(table).getFont()).getHeight();
		int fontHeightUserObjects = gx.getFontMetrics(cfg.getUserObjectsStyle(table).getFont()).getHeight();
		int fontHeightCollections = gx.getFontMetrics(cfg.getCollectionsStyle(table).getFont()).getHeight();
		// Releases the graphics context obtained from getGraphics once the three measurements are
		// taken.
		gx.dispose();

		maxFontHeight =		
			Math.max(fontHeightSimpleFields,
					Math.max(fontHeightUserObjects,
							fontHeightCollections));
		
		return maxFontHeight;
	}
	
	
	public ViewSet[] getTabs() {
		return (ViewSet[]) tabs.toArray(new ViewSet[tabs.size()]);
	}
	
	/**
	 * Scans from the last tab to the first, so with duplicate names the later tab wins; no match
	 * gives null.
	 */
	public ViewSet findTab(String name) {
		for (int i = tabs.size(); i-- > 0;)
			if (((ViewSet) tabs.get(i)).getName().equals(name))
				return (ViewSet) tabs.get(i);
			
		return null;
	}
	

	public String getTableViewName() {
		return TABLE_VIEW_NAME;
	}
	
	public ViewSet getTableViewTab() {
		return tableViewTab;
	}

	/**
	 * Replaces only this field; the tabs list keeps the ViewSet it already holds, so getTabs,
	 * findTab and refreshTabs do not see the new one.
	 */
	public void setTableViewTab(ViewSet viewSet) {
		this.tableViewTab = viewSet;
	}	

	
	public String getBrowserViewName() {
		return BROWSER_VIEW_NAME;
	}
	
	public ViewSet getBrowserViewTab() {
		return browserViewTab;
	}

	public void setBrowserViewTab(ViewSet viewSet) {
		this.browserViewTab = viewSet;
	}	

	
	public String getSummaryName() {
		return SUMMARY_VIEW_NAME;
	}
	
	public ViewSet getSummaryTab() {
		return summaryTab;
	}

	public void setSummaryTab(ViewSet viewSet) {
		this.summaryTab = viewSet;
	}	
	
	
}
