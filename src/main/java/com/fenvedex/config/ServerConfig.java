/*
 * Loads server settings, user accounts, permissions and directory quotas from an XML file by
 * streaming it through a SAX handler, the inner ConfigParser, which writes into the enclosing
 * object's fields and maps as each element opens. The parser keeps an element stack to check
 * nesting, a list of elements that must appear, and the user and directory currently open.
 * endDocument then checks that the document is complete and that no quota paths overlap. A parse
 * or validation failure surfaces as a ConfigException naming the file and the line. The static
 * path helpers normalize, split and join the slash-separated relative paths used as permission and
 * quota keys.
 */
package com.fenvedex.config;

import com.fenvedex.protocol.SslConfig;
import com.fenvedex.io.SupportUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Stack;

import com.fenvedex.xml.XmlReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Fields start at zero or null and are filled only by the parser, so optional elements missing
 * from the file leave those defaults, e.g. reload 0 and ssl null.
 */
public final class ServerConfig {

	/**
	 * Kept so that reset, readFile and writeFile can reach the same file again.
	 */
	private File configFile;

	private int port;
	private int reload;
	private File dataDir;
	private File logDir;
	private int maxConnections;
	private int userMaxConnections;
	private int timeout;
	private SslConfig ssl;

    // User accounts by user name:
    private HashMap users = new HashMap();

    // Quotas by relative directory path:
    private HashMap quotas = new HashMap();

	// Initialize the configuration according to the configuration file:
	public ServerConfig(File configFile) throws IOException {
		// The parser writes into this instance's fields as a side effect, and a parse failure
		// throws ConfigException out of the constructor.
		ConfigParser p = new ConfigParser();
		p.parse(configFile);
		this.configFile = configFile;
	}

	// Reset the configuration according to the configuration file:
	public void reset() throws IOException {
		// Everything is cleared first because the parser only adds. Old users would otherwise trip
		// the duplicate-user check, and an <ssl> removed from the file would linger.
		reload = 0;
		port = 0;
		logDir = null;
		dataDir = null;
		timeout = 0;
		userMaxConnections = 0;
		maxConnections = 0;
		ssl = null;
		users.clear();
		quotas.clear();
		ConfigParser p = new ConfigParser();
		p.parse(configFile);
	}

	// Get the configuration file:
	public File getConfigFile() { return configFile; }
	
	// Get port for incoming client connections:
	public int getPort() { return port; }

	// Get auto reload period:
	public int getReload() { return reload; }

	// Get data folder:
	public File getDataDir() { return dataDir;	}

	// Get log folder:
	public File getLogDir() { return logDir; }

	// Get max simultaneous client connections:
	public int getMaxConnections() { return maxConnections; }

	// Get max simultaneous connections per user:
	public int getUserMaxConnections() { return userMaxConnections; }

	// Get timeout in milliseconds:
	public int getTimeout() { return timeout; }

	// Get SSL configuration:
	public SslConfig getSsl() { return ssl; }

	// Get user account:
	public UserAccount getUser(String userName) {
		// Null when no <user> with exactly this name was parsed, since the map lookup is
		// case-sensitive.
		return (UserAccount) users.get(userName);
	}

	// Get the quota of a directory path or of its nearest ancestor, null if none is defined.
	public FileLease getQuota(
			String path	// relative path starting with '/'
			) {
		// Walks up one level at a time until a quota is found or the root has been tried, e.g.
		// '/a/b' tries '/a/b', then '/a', then '/'. Because endDocument rejects nested quota
		// paths, the first match is the only one on that chain.
		FileLease q;
		while ((q = (FileLease) quotas.get(path)) == null) {
			if (path.equals("/")) { return null; }
			path = parentPath(path);
		}
		return q;
	}
	
	// Read bytes from the configuration file: 
	public byte[] readFile() throws IOException {
		// The buffer is sized from the file length at this moment; readFully throws EOFException
		// if the file ends before the buffer is filled.
		byte[] b = new byte[(int) configFile.length()];
		DataInputStream i = new DataInputStream(new FileInputStream(configFile));
		try { i.readFully(b); }
		finally { i.close(); }
		return b;
	}
	
	// Write bytes to the configuration file:
	public void writeFile(byte[] b) throws IOException {
		// Does not reparse: the fields keep their current values until reset is called.
		FileOutputStream o = new FileOutputStream(configFile);
		try {
			o.write(b);
			o.flush();
		}
		finally { o.close(); }
	}
	
	// Convert a relative path to a standard form: 
	public static String normalizePath(String path) {
		// Adds a leading slash and drops one trailing slash unless the path is just the root, so
		// 'a/b/' becomes '/a/b' and '' becomes '/'.
		if (path.length() == 0 || path.charAt(0) != '/')
			path = "/" + path;
		if (path.endsWith("/") && path.length() > 1)
			path = path.substring(0, path.length() - 1);
		return path;
	}

	// Get relative parent path of a relative directory path:
	public static String parentPath(String path) {
		// Cuts at the last slash and maps an empty result or a slash-free path to the root: '/a/b'
		// gives '/a', '/a' gives '/', and '/' stays '/'.
		if (path.equals("/")) { return "/"; }
		int i = path.lastIndexOf("/");
		if (i < 0) { return "/"; }
		String r = path.substring(0, i);
		if (r.length() == 0) { return "/"; }
		return r;
	}
	
	// Join two paths, adding a separator if neither side has one:
	public static String joinPath(String path1, String path2) {
		// 'data' and 'x' give 'data/x'; when either side already has a slash, the two strings are
		// concatenated unchanged.
		if (!path1.endsWith("/") && !path2.startsWith("/"))
			return path1 + "/" + path2;
		return path1 + path2;
	}

	// Parse object database configuration file:
	private class ConfigParser implements ContentHandler, ErrorHandler {
		
		/**
		 * Each name is removed on its first appearance, and whatever remains at endDocument is
		 * reported as missing; <ssl> is not listed, so it is optional.
		 */
		private ArrayList requiredElements = new ArrayList(Arrays.asList(new String[] { "fenvedex.com", "server", "data", "log", "connections", "users" }));
		private Locator locator;
		/**
		 * Holds the names of open elements as written in the file, above the 'root' sentinel
		 * pushed by startDocument; its top is the parent used for placement checks.
		 */
		private Stack elementStack = new Stack();
		private UserAccount currentUser;	// non-null value inside <user/>
		private String currentDir;			// non-null value inside <dir/>

		/**
		 * This object handles both content and errors, so an exception from any callback ends the
		 * parse. parse wraps it in ConfigException, with a line number when one is known, and
		 * closes the stream whatever happens.
		 */
		void parse(File configFile) throws IOException {
			
			XMLReader parser = new XmlReader();
			parser.setContentHandler(this);
			parser.setErrorHandler(this);
			FileInputStream in = new FileInputStream(configFile);
			try { parser.parse(new InputSource(in)); }
			catch (SAXParseException x) {
				// line number is available in the exception object:
				throwConfigError(x, configFile.getAbsolutePath(), String.valueOf(x.getLineNumber()));
			}
			catch (Throwable x) {
				// line number is potentially available from the locator object:
				throwConfigError(x, configFile.getAbsolutePath(), getLineInfo());
			}
			finally { try { in.close(); } catch (IOException x2) { } }
		}
		
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}
		
		public void startDocument() throws SAXException {
			// The "root" sentinel gives the <objectdb.com> check a parent to peek. It is removed
			// only when </fenvedex.com> clears the stack.
			elementStack.add("root");
		}

		public void endDocument() throws SAXException {
			
			// verify that we finished reading a complete document:
			if (!elementStack.isEmpty())
				throw new RuntimeException("Unexpected configuration file end");
			
			// make sure all required elements were used:
			if (!requiredElements.isEmpty())
				throw new RuntimeException("Missing required element(s) " + requiredElements);
			
			// make sure there are no parent-children inclusions:
			for (Iterator i = quotas.keySet().iterator(); i.hasNext(); ) {
				// Each non-root quota path is compared with every ancestor up to '/', so '/a'
				// together with '/a/b', or any path together with '/', is rejected. Sibling paths
				// such as '/a' and '/b' may coexist.
				String p1 = (String) i.next();
				if ("/".equals(p1))
					continue;
				String p2 = parentPath(p1);
				while (true) {
					if (quotas.get(p2) != null)
						throw new RuntimeException("Conflicting quota path '" + p1 + "' and '" + p2 + "'");
					if ("/".equals(p2) || p2.length() == 0)
						break;
					p2 = parentPath(p2);
				}
			}			
		}
		
		public void processingInstruction(String target, String data) throws SAXException { }
		public void startPrefixMapping(String prefix, String uri) throws SAXException { }
		public void endPrefixMapping(String prefix) throws SAXException { }
		public void skippedEntity(String name) throws SAXException { }
		public void characters(char[] ch, int start, int length) throws SAXException { }
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }

		/**
		 * Describes one allowed attribute: its name, the type parseAttributes converts its text
		 * into, and whether omitting it is an error.
		 */
		private class AttributeSpec {
			String name;
			Class type;
			boolean required;
			AttributeSpec(String name, Class type, boolean required) {
				this.name = name;
				this.type = type;
				this.required = required;
			}
		}
		
		/**
		 * Each branch checks the parent on top of the stack, reads typed attributes and updates
		 * the configuration. Only elements that pass are pushed at the end, so the stack mirrors
		 * the valid open elements.
		 */
		public void startElement(String namespaceURI, String localName, String elementName, Attributes attributes) throws SAXException {
			
			HashMap attributeValues;

			// the name of the first element must match the root element:
			if (elementStack.isEmpty()) unexpectedElement(elementName);

			// The empty-stack check above also rejects anything after </fenvedex.com>, since that
			// tag clears the sentinel. A name leaves the required list before its placement is
			// checked, but a misplaced element aborts the parse anyway.
			requiredElements.remove(elementName);
			if (elementName.equalsIgnoreCase("user")) {
				if (!"users".equalsIgnoreCase((String) elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("name", String.class, true),
					new AttributeSpec("password", String.class, false),
					new AttributeSpec("address", String.class, false),
					new AttributeSpec("super", String.class, false) });
				String name = (String) attributeValues.get("name");
				String password = (String)attributeValues.get("password");
				// Kept as Object because it is either the raw attribute text or whatever the
				// parent account returns; the UserAccount constructor resolves it and may throw
				// UnknownHostException.
				Object hostAddresses = attributeValues.get("address");
				if (getUser(name) != null)
					throw new RuntimeException("Duplicate definition of user '" + name + "'");
				UserAccount parent = null;
				String parentName = (String)attributeValues.get("super");
				// A super account must be defined earlier in the file and be a pseudo user. Its
				// password and addresses fill in whichever of the two this user omits.
				if (parentName != null) {
					parent = (UserAccount) users.get(parentName);
					if (parent == null)
						throw new RuntimeException("Invalid super '" + parentName+ "' (not defined yet)");
					if (!parent.isPseudoUser())
						throw new RuntimeException("Invalid super '" + parentName + "' (has to be abstract)");
					if (password == null)
						password = parent.getPassword();
					if (hostAddresses == null)
						hostAddresses = parent.getHostAddresses();
				}
				try {
					currentUser = new UserAccount(name, password, hostAddresses);
					users.put(name, currentUser);
				} catch (UnknownHostException x) {
					throw new RuntimeException("Invalid address '" + attributeValues.get("address") + "'");
				}
				if (parent != null) {
					// The active flag is inherited only when the parent reports isVerified;
					// otherwise the new account keeps its own default.
					if (parent.isVerified())
						currentUser.setActive(parent.isActive());
					HashMap parentPermissions = parent.getPermissions();
					HashMap permissions = currentUser.getPermissions();
					// Each inherited permission is copied, so later <permissions> on this user
					// leave the parent's unchanged. For a real user, '$user' in the key becomes
					// its name, while a pseudo child keeps the placeholder for its own children.
					for (Iterator i = parentPermissions.entrySet().iterator(); i.hasNext(); ) {
						Entry e = (Entry) i.next();
						String p = (String) e.getKey();
						Permission perm = ((Permission) e.getValue()).copy();
						if (!currentUser.isPseudoUser())
							p = expandUserPath(p, currentUser);
						permissions.put(p, perm);
					}
					// accessCache holds a pseudo user's '$user' quota templates. A pseudo child
					// takes a shallow clone, while a real child expands each path, rebases the
					// lease under dataDir and registers it in the shared map, so <data> must
					// already have been read.
					HashMap q = parent.accessCache;
					if (q != null) {
						if (currentUser.isPseudoUser()) {
							currentUser.accessCache = (HashMap) q.clone();
						}
						else {
							for (Iterator i = q.entrySet().iterator(); i.hasNext(); ) {
								Entry e = (Entry) i.next();
								String p = (String) e.getKey();
								p = expandUserPath(p, currentUser);
								FileLease u = ((FileLease) e.getValue()).withPath(joinPath(dataDir.getPath(), p));
								if (quotas.get(p) != null)
									throw new RuntimeException("Duplicate quota definition for path '" + p + "'");
								quotas.put(p, u);
							}
						}
					}
				}
			}
			else if (elementName.equalsIgnoreCase("dir")) {
				// Allowed anywhere inside a <user> but not inside another <dir>; the normalized
				// path becomes the key for the nested <permissions> and <quota>.
				if (currentUser == null || currentDir != null) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("path", String.class, true) });
				currentDir = (String)attributeValues.get("path");
				currentDir = normalizePath(currentDir);
				if (!currentUser.isPseudoUser())
					currentDir = expandUserPath(currentDir, currentUser);
			}
			else if (elementName.equalsIgnoreCase("permissions")) {
				// Repeated <permissions> in one <dir>, and any entry inherited from super, share
				// one Permission. Only the attributes present are applied, so later elements
				// override earlier ones attribute by attribute.
				if (!"dir".equals(elementStack.peek())) unexpectedElement(elementName);
				HashMap permissions = currentUser.getPermissions();
				Permission p = (Permission) permissions.get(currentDir);
				if (p == null) {
					p = new Permission();
					permissions.put(currentDir, p);
				}
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("access", Boolean.class, false),
					new AttributeSpec("modify", Boolean.class, false),
					new AttributeSpec("create", Boolean.class, false),
					new AttributeSpec("delete", Boolean.class, false) });
				Boolean access = (Boolean) attributeValues.get("access");
				if (access != null) p.setRead(access.booleanValue());
				Boolean modify = (Boolean) attributeValues.get("modify");
				if (modify != null) p.setWrite(modify.booleanValue());
				Boolean create = (Boolean) attributeValues.get("create");
				if (create != null) p.setCreate(create.booleanValue());
				Boolean delete = (Boolean) attributeValues.get("delete");
				if (delete != null) p.setRemove(delete.booleanValue());
			}
			else if (elementName.equalsIgnoreCase("quota")) {
				// Duplicates are checked here only for real users. Pseudo-user paths containing
				// '$user' go to the template cache and are checked when a real user expands them;
				// other pseudo-user paths go straight into the shared map.
				if (!"dir".equals(elementStack.peek())) unexpectedElement(elementName);
				if (!currentUser.isPseudoUser() && quotas.get(currentDir) != null)
					throw new RuntimeException("Duplicate quota definition for path '" + currentDir + "'");
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("subdirs", Long.class, true),
					new AttributeSpec("files", Long.class, true),
					new AttributeSpec("diskspace", Long.class, true) });
				// Sizes accept k and m suffixes, e.g. files='2k' gives 2000; the lease path is
				// currentDir appended to the data directory path.
				FileLease u = new FileLease(joinPath(dataDir.getPath(), currentDir),
					(Long) attributeValues.get("subdirs"), (Long) attributeValues.get("files"),
					(Long) attributeValues.get("diskspace"));
				HashMap uu = quotas;
				if (currentUser.isPseudoUser() && currentDir.indexOf("$user") >= 0) {
					uu = currentUser.accessCache;
					if (uu == null) {
						uu = currentUser.accessCache = new HashMap(11);
					}
				}
				uu.put(currentDir, u);
			}
			else if (elementName.equalsIgnoreCase("admin")) {
				if (!"user".equals(elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("modify", Boolean.class, false) });
				Boolean b = (Boolean) attributeValues.get("modify");
				// A missing or false modify attribute clears the flag, so a bare <admin/> sets it
				// to false.
				currentUser.setActive(b != null && b.booleanValue());
			}
			else if (elementName.equalsIgnoreCase("fenvedex.com")) {
				// The sentinel is on top only before any other element, so <fenvedex.com> must be
				// the document's outermost element.
				if (!"root".equalsIgnoreCase((String) elementStack.peek())) unexpectedElement(elementName);
			}
			else if (elementName.equalsIgnoreCase("server")) {
				if (!"fenvedex.com".equalsIgnoreCase((String) elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("port", Integer.class, true),
					new AttributeSpec("reload", Integer.class, false) });
				// port is required, and reload defaults to 0 when absent.
				port = ((Integer) attributeValues.get("port")).intValue();
				Integer reloadValue = (Integer) attributeValues.get("reload");
				reload = reloadValue != null ? reloadValue.intValue() : 0;
			}
			else if (elementName.equalsIgnoreCase("data")) {
				// <data> and <log> must sit directly in <server> and are resolved as directories;
				// an unresolvable path aborts the parse with the element named.
				dataDir = parsePathElement(elementName, attributes);
			}
			else if (elementName.equalsIgnoreCase("log")) {
				logDir = parsePathElement(elementName, attributes);
			}
			else if (elementName.equalsIgnoreCase("connections")) {
				if (!"server".equals(elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("max", Integer.class, true),
					new AttributeSpec("user-max", Integer.class, true),
					new AttributeSpec("timeout", Integer.class, true) });
				maxConnections = ((Integer) attributeValues.get("max")).intValue();
				userMaxConnections = ((Integer) attributeValues.get("user-max")).intValue();
				// For example, timeout='30' is stored as 30000.
				timeout = ((Integer) attributeValues.get("timeout")).intValue() * 1000;	// convert seconds to milliseconds
			}
			else if (elementName.equalsIgnoreCase("ssl")) {
				if (!"server".equals(elementStack.peek())) unexpectedElement(elementName);
				// Created empty here. <keystore> and <truststore> are accepted only inside <ssl>,
				// so ssl is non-null when they fill it in.
				ssl = new SslConfig();
			}
			else if (elementName.equalsIgnoreCase("keystore")) {
				if (!"ssl".equals(elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("path", String.class, true),
					new AttributeSpec("password", String.class, true) });
				String keyStorePath = (String) attributeValues.get("path");
				String keyStorePassword = (String) attributeValues.get("password");
				// Store paths are resolved as files rather than directories.
				ssl.setKeyStore(resolvePath(keyStorePath, elementName, false), keyStorePassword);
			}
			else if (elementName.equalsIgnoreCase("truststore")) {
				if (!"ssl".equals(elementStack.peek())) unexpectedElement(elementName);
				attributeValues = parseAttributes(elementName, attributes, new AttributeSpec[] {
					new AttributeSpec("path", String.class, true),
					new AttributeSpec("password", String.class, true) });
				String trustStorePath = (String) attributeValues.get("path");
				String trustStorePassword = (String) attributeValues.get("password");
				ssl.setTrustStore(resolvePath(trustStorePath, elementName, false), trustStorePassword);
			}
			else if (elementName.equalsIgnoreCase("users")) {
				if (!"fenvedex.com".equalsIgnoreCase((String) elementStack.peek())) unexpectedElement(elementName);
			}
			else {
				throw new RuntimeException("Unknown element <" + elementName + ">");
			}
			elementStack.push(elementName);
		}

		// Replace every "$user" in the path with the name of the user:
		private String expandUserPath(String path, UserAccount user) {
			// Searches again from the start after each replacement, so '/home/$user/$user' for
			// user 'u1' becomes '/home/u1/u1'.
			while (true) {
				int i = path.indexOf("$user");
				if (i < 0) break;
				path = path.substring(0, i) + user.getName() + path.substring(i + "$user".length());				
			}
			return path;
		}

		/**
		 * Shared by <data> and <log>.
		 */
		private File parsePathElement(String elementName, Attributes attributes) {
			if (!"server".equals(elementStack.peek())) unexpectedElement(elementName);
			HashMap attributesMap = parseAttributes(elementName, attributes, new AttributeSpec[] {
				new AttributeSpec("path", String.class, true) });
			String pathValue = (String) attributesMap.get("path");
			return resolvePath(pathValue, elementName, true);
		}

		/**
		 * SupportUtils.resolveFile signals failure with null, which is turned here into an error
		 * naming the element.
		 */
		private File resolvePath(String pathValue,  String elementName, boolean isDir) {
			File f = SupportUtils.resolveFile(pathValue, isDir);
			if (f == null)
				throw new RuntimeException("Invalid path '" + pathValue + "' in <" + elementName + ">");
			return f;
		}

		/**
		 * Closing names are matched to the popped opening name ignoring case. </fenvedex.com> also
		 * drops the sentinel, which endDocument's empty-stack check needs. Leaving <user> or <dir>
		 * clears the matching current value, so stray nested elements are caught.
		 */
		public void endElement(String namespaceURI, String localName, String elementName) throws SAXException {
			if (elementStack.isEmpty() || !elementName.equalsIgnoreCase((String) elementStack.pop()))
				throw new RuntimeException("Unexpected closing tag </" + elementName + ">");
			if ("fenvedex.com".equalsIgnoreCase(elementName)) {
				elementStack.clear();
			}
			else if ("user".equalsIgnoreCase(elementName)) {
				currentUser = null;
			}
			else if ("dir".equalsIgnoreCase(elementName)) {
				currentDir = null;
			}
		}

		/**
		 * Matched spec entries are consumed by nulling them, so a spec array must not be reused,
		 * and any required entry still left is reported as missing. Results are keyed by the
		 * attribute name as written in the file.
		 */
		HashMap parseAttributes(String elementName, Attributes attributes, AttributeSpec[] spec) {
			HashMap result = new HashMap(11);
			for (int i = attributes.getLength(); i --> 0; ) {
				String name = attributes.getLocalName(i);
				String value = attributes.getValue(i);
				AttributeSpec s = null;
				for (int j = spec.length; j --> 0; ) {
					if ((spec[j] != null) && spec[j].name.equalsIgnoreCase(name)) {
						s = spec[j];
						spec[j] = null;
						break;
					}
				}
				if (s == null)
					throw new RuntimeException("Unexpected attribute '" + name + "' in element <" + elementName + ">");
				Object typedValue;
				try {
					if (Integer.class.equals(s.type)) {
						typedValue = new Integer(value);
					}
					else if (Long.class.equals(s.type)) {
						long scale = 1;
						// Suffix m multiplies by 1000000 and k by 1000, so '5m' gives 5000000 and
						// '5k' gives 5000.
						if (value.endsWith("m") || value.endsWith("M")) scale = 1000000;
						else if (value.endsWith("k") || value.endsWith("K")) scale = 1000;
						if (scale != 1) value = value.substring(0, value.length() - 1);
						typedValue = new Long(Long.parseLong(value) * scale);
					}
					else if (Boolean.class.equals(s.type)) {
						// Accepts '+', '-', or 'true' and 'false' in any case; anything else falls
						// into the shared handler below.
						if (value.equals("+") || value.equalsIgnoreCase("true"))
							typedValue = Boolean.TRUE;
						else if (value.equals("-") || value.equalsIgnoreCase("false"))
							typedValue = Boolean.FALSE;
						else
							throw new RuntimeException();
					}
					else {
						typedValue = value;
					}
				}
				catch (RuntimeException x) {
					// Any conversion failure, such as a NumberFormatException, is reported with
					// the offending text instead.
					throw new RuntimeException("Invalid value '" + value + "' for attribute '" + name + "'");
				}
				result.put(name, typedValue);
			}
			for (int i = spec.length; i --> 0; ) {
				if (spec[i] != null && spec[i].required)
					throw new RuntimeException("Missing attribute '" + spec[i].name + "' in element <" + elementName + ">");
			}
			return result;
		}

		private void unexpectedElement(String elementName) {
			throw new RuntimeException("Unexpected element <" + elementName + ">");
		}

		/**
		 * Always throws, and callers rely on it never returning.
		 */
		private void throwConfigError(Throwable x, String fileName, String lineInfo) {
			throw new ConfigException("Error reading server configuration file:\n  "
				+ x.getMessage() + " (file: '" + fileName + "', line: " + lineInfo + ")\n");
		}

		/**
		 * SAX uses -1 when the line number is not available.
		 */
		private String getLineInfo() {
			if (locator != null && locator.getLineNumber() != -1)
				return Integer.toString(locator.getLineNumber());
			return "unknown";
		}

		/**
		 * Warnings are rethrown like errors, so they also abort the parse and reach parse's
		 * SAXParseException handler, which reports the line number.
		 */
		public void error(SAXParseException exception) throws SAXException { throw exception; }
		public void fatalError(SAXParseException exception) throws SAXException { throw exception; }
		public void warning(SAXParseException exception) throws SAXException { throw exception; }
	} // end ConfigParser
}
