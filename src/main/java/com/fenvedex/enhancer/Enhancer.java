/*
 * Runs one enhancement pass. enhance builds fresh metadata and class registries, loads the
 * sources, and calls validateSuperclass on every cached ClassEnhancer. Only if at least one class
 * needs enhancing does it go on to call loadSerialVersion, collectFields and enhance, each across
 * all entries in turn. The classes that ClassEnhancer.enhance registers through addClass are then
 * either defined in the context class loader through reflection, or written to files or URL
 * connections, followed by an optional console summary. The field-access rewriter and the
 * dirty-field enhancer are created lazily and share one CodeRewriter.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.metadata.MetadataRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUserException;

/**
 * Enhances the classes loaded from the given sources and either writes
 * them back or defines them in memory.
 * 
 * @see ClassEnhancer
 */
public final class Enhancer {
	//<editor-fold defaultstate="collapsed" desc="Fields">
	static boolean verbose;
	// Input fields - can be set by external clients.
	private ClassLoader classLoader;
	private String classPath;
	private boolean strictMode;
	/**
	 * Cleared at the start of each enhance call and filled by ClassEnhancer.enhance through
	 * addClass; writeClassFiles and loadClassesInMemory iterate it.
	 */
	private List/* <ClassEnhancer> */enhancedClasses = new ArrayList(32);
	private String outputDirectory;
	/**
	 * Passed to EnhancerFilter as its legacy flag, which becomes skipUtilTypes, so by default
	 * java.util types and general mutator names are ignored.
	 */
	private boolean preferCache = true;
	/**
	 * Passed inverted to CodeRewriter2 when it is first created.
	 */
	private boolean noStore;
	private boolean quiet;
	private boolean skipWrite;
	private boolean suppressNames;
	private boolean skipOutputChecks;
	// Working fields.
	private MetadataRegistry persistenceFactory;
	private ClassPathLoader classRegistry;
	private EnhancerFilter enhanceContext;
	// These fields are initialized lazily on demand.
	private CodeRewriter enhanceOptions;
	private DirtyFieldEnhancer serialFactory;
	private CodeRewriter2 fieldAccessor;
	// This field is used by in-memory loading.
	private ReflectionClassDefiner classDefiner;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Constructors">
	public Enhancer() {
		// Construction fails with JDOUserException unless SupportUtils.isLegacyJvm reports a
		// supported runtime.
		if (!SupportUtils.isLegacyJvm()) {
			throw new JDOUserException(
					"J2SDK version 1.3 - 1.5.0-beta is required");
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Setters">
	public void setPreferCache(boolean value) {
		this.preferCache = value;
	}

	public void setClassLoader(ClassLoader value) {
		// Null selects the current thread's context class loader.
		if (value != null) {
			classLoader = value;
		} else {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
	}

	public void setClassPath(String value) {
		// Clears any loader set earlier, so the registries get a null loader unless setClassLoader
		// is called afterwards.
		classLoader = null;
		classPath = value;
	}

	public void setStrictMode(boolean value) {
		this.strictMode = value;
	}

	public void setOutputDirectory(String value) {
		outputDirectory = value;
	}

	public void setSkipWrite(boolean value) {
		this.skipWrite = value;
	}

	public void setSuppressNames(boolean value) {
		this.suppressNames = value;
	}

	public void setNoStore(boolean value) {
		this.noStore = value;
	}

	public void setQuiet(boolean value) {
		this.quiet = value;
	}

	public void setSkipOutputChecks(boolean value) {
		this.skipOutputChecks = value;
	}
	
	static void setVerbose(boolean value) {
		verbose = value;
	}
	//</editor-fold>

	public void enhance(ClassFilter classFilter, List/* <String|File> */sources,
            boolean useMemory) {
		// Registries are rebuilt on every call, so each enhance call reloads its sources from
		// scratch.
		persistenceFactory = new MetadataRegistry(classLoader);
		classRegistry = new ClassPathLoader(this, classLoader, classPath, strictMode);
		classRegistry.loadSources(classFilter, sources);
		enhancedClasses.clear();

		// Link the collected classes and enhance them.
		ClassEnhancer[] entries;
		boolean hasLinked = false;
		entries = classRegistry.getCachedEntries();
		// Every stage completes across all entries before the next begins, because one class's
		// later stages read state that another class's earlier stage produced, such as
		// superEnhancer and field lists.
		for (int i = entries.length; i-- > 0;) {
			entries[i].validateSuperclass();
			if (entries[i].isNeedsEnhance()) {
				hasLinked = true;
			}
		}

		/*
		 * Linking only if there are classes which need to be enhanced.
		 */
		if (hasLinked) {
			for (int i = entries.length; i-- > 0;) {
				entries[i].loadSerialVersion();
			}
			// Must exist before collectFields, which hands it to FieldInfo.parseField, and before
			// enhance, which resolves the constant pool with it.
			enhanceContext = new EnhancerFilter(this, preferCache);
			for (int i = entries.length; i-- > 0;) {
				entries[i].collectFields();
			}
			for (int i = entries.length; i-- > 0;) {
				entries[i].enhance();
			}
		}

		if (useMemory) {
			loadClassesInMemory();
		} else {
			if (!skipWrite) {
				writeClassFiles();
			}
			// Entries needing enhancement are counted as "capable" when they have metadata and as
			// "aware" otherwise. Entries not needing enhancement only increment the x counters,
			// which are not printed. Example: two capable and one aware class print the title, "2
			// persistence capable classes have been enhanced:" with two names, then "1 persistence
			// aware class has been enhanced:".
			if (!skipOutputChecks) {
				int classCount = 0;
				int xclassCount = 0;
				int iclassCount = 0;
				int xiclassCount = 0;
				ArrayList cnames = new ArrayList();
				ArrayList inames = new ArrayList();
				String title = "[ObjectDB Enhancer]";
				for (int i = entries.length; i-- > 0;) {
					ClassEnhancer entry = entries[i];
					String cname = null;
					// With suppressNames set, cname stays null and no names are collected, so
					// printSummary ends the line without a list.
					if (!suppressNames && entry.isNeedsEnhance()) {
						cname = entry.getClassModel().getName().toString();
					}
					if (entry.isPersistenceCapable()) {
						if (entry.isNeedsEnhance()) {
							++classCount;
							if (!suppressNames) {
								cnames.add(cname);
							}
						} else {
							++xclassCount;
						}
					} else {
						if (entry.isNeedsEnhance()) {
							++iclassCount;
							if (!suppressNames) {
								inames.add(cname);
							}
						} else {
							++xiclassCount;
						}
					}
				}
				if (classCount > 0 || iclassCount > 0) {
					System.out.println(title);
				}
				if (classCount > 0) {
					printSummary("capable", classCount, cnames);
				}
				if (iclassCount > 0) {
					printSummary("aware", iclassCount, inames);
				}
				if (classCount > 0 || iclassCount > 0) {
					System.out.println();
				}
			}
		}
	}

	/**
	 * Picks singular or plural wording from count and prints the names sorted case-insensitively,
	 * one indented per line.
	 */
	private static void printSummary(String type, int count, ArrayList names) {
		System.out.print(count + " persistence " + type + " "
				+ (count == 1 ? "class has" : "classes have") + " been enhanced");
		if (!names.isEmpty()) {
			System.out.println(":");
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (Iterator itr = names.iterator(); itr.hasNext();) {
				String cname = (String)itr.next();
				System.out.println("    " + cname);
			}
		} else {
			System.out.println();
		}
	}

	//<editor-fold defaultstate="collapsed" desc="Class Files IO">
	private void writeClassFiles() {
		// Each class goes to an output-directory file, else its original class file, else its URL
		// connection's output stream. When there is none of these, an IllegalArgumentException
		// reports a jar source, and an IOException is wrapped as a user exception.
		for (Iterator i = enhancedClasses.iterator(); i.hasNext();) {
			ClassEnhancer ce = (ClassEnhancer)i.next();
			try {
				OutputStream os = null;
				File file = getOutputFile(ce);
				if (file != null) {
					os = new FileOutputStream(file);
				} else {
					URLConnection conn = ce.getUrlConnection();
					if (conn != null) {
						os = conn.getOutputStream();
					}
				}
				if (os == null) {
					throw new IllegalArgumentException(
							"Cannot enhance class in a jar file ("
							+ ce.getClassModel().getName() + ").");
				}
				try {
					ce.getClassModel().write(os);
				} finally {
					// Closed even when write throws.
					os.close();
				}
			} catch (IOException ioe) {
				throw ErrorMgr.newUserException("Error writing class file of"
						+ " class '" + ce.getClassModel().getName(), ioe);
			}
		}
	}

	/**
	 * Example: outputDirectory "out" and internal name pkg/Item give out/pkg/Item.class, with '/'
	 * replaced by the platform separator and missing parent directories created. Without an output
	 * directory, the original file is returned, which may be null.
	 */
	private File getOutputFile(ClassEnhancer ce) {
		if (outputDirectory != null) {
			Utf8Value internalName = ce.getClassModel().getInternalName();
			if (File.separatorChar != '/') {
				internalName = internalName.replaceChar('/',
						File.separatorChar);
			}
			File file = new File(outputDirectory, internalName + ".class");
			File parentDir = new File(file.getParent());
			if (!parentDir.exists() && !parentDir.mkdirs()) {
				throw new IllegalArgumentException("Cannot make directory '"
						+ parentDir + "'.");
			}
			return file;
		}
		return ce.getClassFile();
	}

	/**
	 * Each class model is serialized to bytes and defined in the context class loader. The
	 * reflective definer is created on the first class, and any exception is wrapped in a user
	 * exception naming the class.
	 */
	private void loadClassesInMemory() {
		for (Iterator i = enhancedClasses.iterator(); i.hasNext();) {
			ClassEnhancer ce = (ClassEnhancer)i.next();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					ce.getClassModel().write(baos);
					if (classDefiner == null) {
						classDefiner = new ReflectionClassDefiner();
					}
					classDefiner.defineClass(baos.toByteArray());
				} finally {
					baos.close();
				}
			} catch (Exception e) {
				throw ErrorMgr.newUserException("Error loading class '"
						+ ce.getClassModel().getName() + "'", e);
			}
		}
	}
	//</editor-fold>

	public ClassPathLoader getClassRegistry() {
		return this.classRegistry;
	}

	MetadataRegistry getPersistenceFactory() {
		return this.persistenceFactory;
	}

	EnhancerFilter getEnhanceContext() {
		return this.enhanceContext;
	}

	public DirtyFieldEnhancer getSerialFactory() {
		if (this.serialFactory == null) {
			// Shares the single lazily created CodeRewriter with the field accessor.
			this.serialFactory = new DirtyFieldEnhancer(getEnhanceOptions());
		}
		return this.serialFactory;
	}

	CodeRewriter2 getFieldAccessor() {
		if (this.fieldAccessor == null) {
			this.fieldAccessor = new CodeRewriter2(getEnhanceOptions(), !this.noStore);
		}
		return this.fieldAccessor;
	}

	private CodeRewriter getEnhanceOptions() {
		if (this.enhanceOptions == null) {
			this.enhanceOptions = new CodeRewriter();
		}
		return this.enhanceOptions;
	}

	void addClass(ClassEnhancer ce) {
		this.enhancedClasses.add(ce);
	}

	/**
	 * Suppressed entirely when quiet is set.
	 */
	void logError(String message) {
		if (!this.quiet) {
			System.err.println(message);
		}
	}

	//<editor-fold defaultstate="collapsed" desc="JVM Reflection Utilities">
	static Class stringClass;

	static Class byteArrayClass;

	static Class classClass;

	static Class classLoaderClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	//</editor-fold>

	private final class ReflectionClassDefiner {

		/**
		 * Used as the offset argument of defineClass(String, byte[], int, int), so the whole array
		 * from index 0 is defined.
		 */
		private Integer flags = new Integer(0);
		private Method defineClassMethod;
		private Method resolveClassMethod;
		private Class[] defineClassParams = new Class[]{
			(stringClass == null)
			? stringClass = classForName("java.lang.String")
			: stringClass,
			(byteArrayClass == null)
			? byteArrayClass = classForName("[B")
			: byteArrayClass,
			int.class,
			int.class,
		};
		private Class[] resolveClassParams = new Class[]{
			(classClass == null)
			? classClass = classForName("java.lang.Class")
			: classClass,
		};

		/**
		 * Looks up ClassLoader.defineClass and resolveClass by parameter types and calls
		 * setAccessible on both, so they can be invoked on any loader instance.
		 */
		ReflectionClassDefiner() throws Exception {
			Class clazz = (classLoaderClass == null)
					? classLoaderClass = classForName("java.lang.ClassLoader")
					: classLoaderClass;
			defineClassMethod = clazz.getDeclaredMethod("defineClass",
					defineClassParams);
			resolveClassMethod = clazz.getDeclaredMethod("resolveClass",
					resolveClassParams);
			defineClassMethod.setAccessible(true);
			resolveClassMethod.setAccessible(true);
		}

		void defineClass(byte[] data) throws Exception {
			ClassLoader clazzLoader = Thread.currentThread()
					.getContextClassLoader();
			// The null name lets the class name come from the bytes; the class is then linked
			// through resolveClass in the same loader.
			Class clazz = (Class)defineClassMethod.invoke(clazzLoader,
					new Object[]{null, data, flags, new Integer(data.length)});
			resolveClassMethod.invoke(clazzLoader, new Object[]{clazz});
		}
	}
}
