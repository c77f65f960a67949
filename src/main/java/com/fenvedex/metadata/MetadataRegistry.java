/*
 * Finds ClassMetadata for a class by loading JDO metadata files on demand, keeping one registry
 * per class loader. getMetadata picks or creates the registry for the class's loader and calls
 * findMetadata, which returns an entry already parsed or tries candidate file names, from most
 * general to most specific, until a parse yields the class. Each file name is tried at most once
 * per registry, whether or not it was found, and every parsed file adds all of its classes to the
 * shared name map. Files come from an explicit search list when one is set, otherwise from class
 * loader resources.
 */
package com.fenvedex.metadata;

import com.fenvedex.jdo.ErrorMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.SAXParseException;

public final class MetadataRegistry {
    /**
     * Holds one registry per class loader. WeakHashMap accepts the null key that classes from the
     * bootstrap loader produce; each registry holds its loader weakly, so the key can be collected.
     */
    private static WeakHashMap parsedCache = new WeakHashMap(23, 0.5f);
    
    /**
     * Synchronized on the class, which guards the static cache and the lookups made through this
     * entry point.
     */
    public static synchronized ClassMetadata getMetadata(Class cls, boolean jdoFile) {
        ClassLoader classLoader = cls.getClassLoader();
        MetadataRegistry registry = (MetadataRegistry)parsedCache.get(classLoader);
        if (registry == null) {
            registry = new MetadataRegistry(classLoader);
            parsedCache.put(classLoader, registry);
        }
        return registry.findMetadata(cls.getName(), jdoFile);
    }
    
    private HashMap metadataByName = new HashMap(41, 0.5f);
    /**
     * Held weakly so the registry does not keep its loader alive; once the loader is gone, tryLoad
     * falls back to the system class loader.
     */
    private WeakReference classLoader;
    /**
     * File names already tried, found or not, so each one is looked up at most once.
     */
    private HashSet searchedNames = new HashSet(23);
    
    /**
     * When set, metadata files are read only from these directories and archives instead of from
     * class loader resources.
     */
    private ArrayList searchFiles;

    public MetadataRegistry(ClassLoader classLoader) {
        this.classLoader = new WeakReference(classLoader);

    // Check for a jdo metadata statically specified by a system property

    try {
        // A file named by the jdo.metadata property is parsed up front. A missing file, or a
        // security manager refusing to let the property be read, is ignored, but a parse error
        // still throws.
        String filename = System.getProperty("jdo.metadata");
        if (filename != null) {
            File file = new File(filename);
            try {
                parseStream(new FileInputStream(file), file.getAbsolutePath());
            } catch (IOException e) {
            }
        }
    } catch (AccessControlException e) {
    }
    
    }
    
    public ClassMetadata findMetadata(String name, boolean jdoFile) {
        name = name.replace('$', '.');
        ClassMetadata metadata = (ClassMetadata)metadataByName.get(name);
        
        // Without jdoFile, only entries that are already loaded are returned.
        if (metadata == null && jdoFile) {
            String[] names = candidateNames(name);

            for (int i = 0; i < names.length; i++) {
                String filename = names[i];
                // A file can load without defining this class, so the map is checked after each
                // successful load and the search goes on.
                if (tryLoad(filename, (ClassLoader)classLoader.get())) {
                    metadata = (ClassMetadata)metadataByName.get(name);
                    if (metadata != null) {
                        return metadata;
                    }
                }
            }
            
            return null;
        }
        
        return metadata;
    }

    private boolean tryLoad(String filename, ClassLoader classLoader) {
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        
        if (searchedNames.contains(filename)) {
            return false;
        }
        
        searchedNames.add(filename);
        
        // A configured search list replaces the class loader lookup entirely.
        if (searchFiles != null) {
            return loadFromFiles(filename);
        }

        URL url = classLoader.getResource(filename);
        // Falls back to the loader that loaded this registry when the given loader lacks the
        // resource.
        if (url == null && classLoader != getClass().getClassLoader()) {
            url = getClass().getClassLoader().getResource(filename);
        }
        
        if (url == null) {
            return false;
        }
        
        try {
            parseStream(url.openConnection().getInputStream(), url.getFile());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void parseStream(InputStream is, String filename) {
        try {
            MetadataParser parser = new MetadataParser();
            parser.parse(is, metadataByName);

        } catch (Exception e) {
            StringBuffer error = new StringBuffer(256);
            error.append(e.getMessage());

            // Backslashes are turned into slashes first, so C:\dir\a.jdo also reduces to a.jdo.
            String fn = filename.replace('\\', '/');
            int idx = fn.lastIndexOf('/');
            if (idx > 0) {
                fn = fn.substring(idx + 1);
            }
            error.append(" in file '");
            error.append(fn);
            error.append("'");
            
            if (e instanceof SAXParseException) {
                error.append(" line ");
                error.append(((SAXParseException)e).getLineNumber());
            }
            
            throw ErrorMgr.newFatalUserException(error.toString());
           
        } finally {
            try { is.close(); } catch (IOException e) {}
        }
    }
    
    private String[] candidateNames(String className) {
        // Fills the array back to front, so index 0 is tried first. For a.b.C the order is
        // META-INF/package.jdo, WEB-INF/package.jdo, package.jdo, a/package.jdo, a/b/package.jdo,
        // a/b/C.jdo, a/b.jdo: seven entries.
        className = className.replace('.', '/');
        String parent = parentPath(className);
        
        // Four entries always exist: the class's own .jdo, the root package.jdo and the two
        // archive locations. Each slash adds one package.jdo for an enclosing package.
        int size = 4; // default ones
        for (int i = className.length(); i-- > 0; ) {
            if (className.charAt(i) == '/') {
                size++;
            }
        }
        if (parent != null) {
            size++; // add the parent's ".jdo" name
        }
        
        String[] names = new String[size];
        int i = names.length;
        
        if (parent != null) { // parent path with ".jdo" suffix
            names[--i] = parent+".jdo";
        }
        names[--i] = className+".jdo";
        
        // package.jdo in each enclosing package
        for (String path=parent; path != null; path=parentPath(path)) {
            names[--i] = path+"/package.jdo";
        }
        names[--i] = "package.jdo"; // default package name

        // standard archive locations
        names[--i] = "WEB-INF/package.jdo";
        names[--i] = "META-INF/package.jdo";

        return names;
    }

    private static String parentPath(String className) {
        int idx = className.lastIndexOf('/');
        if (idx < 0) {
            return null;
        } else {
            return className.substring(0, idx);
        }
    }
    
    public void setSearchFiles(ArrayList searchFiles) {
        this.searchFiles = searchFiles;
    }

    public Set getLoadedNames() {
        // Returns the map's live key set, which grows as more files are parsed.
        return metadataByName.keySet();
    }
    
    private boolean loadFromFiles(String filename) {
        
        int size = searchFiles.size();
        
        for (int i = 0; i < size; i++) {
            File file = (File)searchFiles.get(i);

            try {
                
                // A directory is probed for the relative name; any other entry is opened as a zip
                // archive, and one that cannot be read is skipped by the IOException handler.
                if (file.isDirectory()) {
                    file = new File(file, filename);
                    
                    if (file.exists()) {
                        parseStream(new FileInputStream(file), file.getAbsolutePath());
                        // The first hit stops the search; later entries are not consulted for this
                        // name.
                        return true;
                    }
                } else {
                    ZipFile zipFile = new ZipFile(file);
                    try {
                        ZipEntry entry = zipFile.getEntry(filename);
                        if (entry != null) {
                            parseStream(zipFile.getInputStream(entry), entry.getName());
                            return true;
                        }
                    } finally {
                        try { zipFile.close(); } catch (IOException e) {}
                    }
                }
                
            } catch (IOException e) {
                // try next file
            }
        }
        
        return false;
    }
}
