/*
 * Parses class files and JDO metadata from loose files, zip or jar archives, directories,
 * parent-loader resources or a scanned class path. Each parsed class is wrapped in a ClassEnhancer
 * and cached under its internal name. loadSources drives the initial load: explicit sources first,
 * then a filter resolved through the parent loader or by scanning the class path, then queued
 * superclasses. As a ClassLoader it defines classes from the cached class models, child-first
 * except for platform packages. The class path list is handed to the metadata registry each time
 * it changes.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.metadata.ClassMetadata;
import com.fenvedex.metadata.MetadataRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ClassPathLoader extends ClassLoader implements
  EnhancerConstants
{
  private Enhancer config;
  private MetadataRegistry storage;
  private ClassLoader parentLoader;
  private ArrayList classPath;
  private boolean addSourcesToPath;

  /**
   * Keyed by the Utf8Value internal name in slash form, such as com/x/A, with ClassEnhancer
   * values; the first class stored under a key is kept.
   */
  private HashMap classCache = new HashMap(101, 0.5f);
  /**
   * Stays false until loadSources finishes; its negation is passed to each new ClassEnhancer, so
   * classes loaded during loadSources get true and later ones get false.
   */
  private boolean loadingDone;
  /**
   * Superclass names queued by defineFromStream and resolved at the end of loadSources.
   */
  private ArrayList pendingClassNames;
  
  ClassPathLoader(Enhancer config, ClassLoader parentLoader, 
    String classPath, boolean addSourcesToPath)
  {
    // The context loader becomes the delegation parent that loadClass uses for platform packages;
    // it is separate from the parentLoader field, which is only used for resource lookups.
    super(Thread.currentThread().getContextClassLoader());

    this.config = config;
    storage = config.getPersistenceFactory();
    // When a class path is given, parentLoader stays null, so later lookups scan the class path
    // instead of asking a loader.
    if (classPath != null) setClassPath(classPath);
    else if (parentLoader != null) this.parentLoader = parentLoader;
    else this.parentLoader = Thread.currentThread().getContextClassLoader();
    this.addSourcesToPath = addSourcesToPath;
  }

  void setClassPath(String classPath)
  {
    this.classPath = new ArrayList(16);
    if (classPath != null)
    {
      // Both the platform path separator and a space split entries, so "a.jar:lib/b.jar" on Unix
      // gives two entries; entries that do not exist are dropped.
      StringTokenizer st = new StringTokenizer(classPath, "" + File.pathSeparatorChar + " ");
    
      while (st.hasMoreTokens())
      {
        File s = new File(st.nextToken());
        if (s.exists()) this.classPath.add(s); // Filter invalid entries.
      }
    }
    
    // The registry receives this same list object.
    storage.setSearchFiles(this.classPath);
  }

  public URL[] getURLs()
  {
    // With no class path this returns an empty array; one malformed entry also yields an empty
    // array rather than a partial one.
    if (classPath != null)
      try
      {
        URL[] urls = new URL[classPath.size()];
        for (int i = 0; i < urls.length; i++)
        {
          File f = (File) classPath.get(i);
          urls[i] = f.toURL();
        }
        return urls;
      }
      catch (MalformedURLException e)
      {
        return new URL[0];
      }
    return new URL[0];
  }

  public String[] getClassNames()
  {
    ClassEnhancer[] ci = getCachedEntries();
    String[] cn = new String[ci.length];
    // Filled from the back; the order follows the HashMap's iteration order, not the load order.
    for (int i = cn.length; i-- > 0;)
      cn[i] = ci[i].getClassModel().getName().toString();
    return cn;
  }

  ClassMetadata resolveClassInfo(Utf8Value key, boolean loadMissing)
  {
    // The cache is consulted only when loadMissing is true; otherwise the lookup goes straight to
    // the registry, using the dotted form of the slash-separated key.
    if (loadMissing)
    {
      Object ce = classCache.get(key);
      if (ce != null) return ((ClassEnhancer) ce).getPersistenceInfo();
    }
    return storage.findMetadata(key.toString().replace('/', '.'), true);
  }

  ClassEnhancer[] getCachedEntries()
  {
    Collection c = classCache.values();
    ClassEnhancer[] ce = new ClassEnhancer[c.size()];
    return (ClassEnhancer[]) c.toArray(ce);
  }

  ClassEnhancer getCachedEntry(Utf8Value key)
  {
    return (ClassEnhancer) classCache.get(key);
  }

  void loadSources(ClassFilter filter, List sourceFiles)
  {
    // Load the given class, jdo and archive files first.
    if (sourceFiles != null && !sourceFiles.isEmpty()) 
      addFiles(sourceFiles);

    // Names whose metadata the registry already holds are added as class specs, so their classes
    // are loaded as well.
    if (filter != null)
    {
      // Include the classes whose metadata is already loaded.
      for (Object name : storage.getLoadedNames())
        filter.addClassSpec(name.toString());
    }

    if (filter != null && !filter.isEmptySpec())
    {
      // A non-null parentLoader means no class path was given at construction.
      if (parentLoader != null) resolveNames(filter);
      else scanClassPath(filter);
    }

    // The size is re-read on each pass, so superclasses queued while earlier names are resolved
    // are also handled, walking up whole hierarchies; names already cached are skipped by
    // findClassInfo.
    if (pendingClassNames != null)
      for (int i = 0; i < pendingClassNames.size(); i++)
        findClassInfo((String) pendingClassNames.get(i));

    loadingDone = true;
  }

  void addFiles(java.util.List sourceFiles)
  {
    Iterator i = sourceFiles.iterator();
    while (i.hasNext())
    {
      File fi = (File) i.next();
      loadFile(fi);
    }
  }

  private void loadFile(File fi)
  {
    try
    {
      String fileName = fi.getName();
      // The dispatch is by file name suffix; any other suffix ends in a user exception.
      if (fileName.endsWith(".class"))
      {
        // defineFromStream closes this stream in its finally block.
        InputStream is = new FileInputStream(fi);
        // Class enhancers are stored in the class cache for later resolution.
        defineFromStream(is, fi.length(), fi, null, null);
      }
      else if (fileName.endsWith(".jdo"))
      {
        InputStream is = new FileInputStream(fi);
        storage.parseStream(is, fi.getAbsolutePath());
      }
      else if (fileName.endsWith(".zip") || fileName.endsWith(".jar"))
      {
        // Every entry is visited, and the archive is closed even if an entry fails.
        ZipFile zi = new ZipFile(fi);
        try
        {
          Enumeration ei = zi.entries();
          while (ei.hasMoreElements())
          {
            ZipEntry ze = (ZipEntry) ei.nextElement();
            loadZipEntry(zi, ze);
          }
        }
        finally
        {
          zi.close();
        }
      }
      else throw ErrorMgr.newUserException("Unknown file type '" + fi.getCanonicalPath() + "'");
    }
    catch (IOException e)
    {
      throw ErrorMgr.newUserException("Error reading file '" + fi.getPath() + "'", e);
    }
  }

  private void loadZipEntry(ZipFile zi, ZipEntry ze)
  {
    try
    {
      String entryName = ze.getName();
      // Entries other than .class and .jdo are ignored.
      if (entryName.endsWith(".class"))
      {
        InputStream is = zi.getInputStream(ze);
        // getSize returns -1 when the size is unknown; the value is passed on unchanged.
        long size = ze.getSize();
        defineFromStream(is, size, null, entryName, null);
      }
      else if (entryName.endsWith(".jdo"))
      {
        InputStream is = zi.getInputStream(ze);
        storage.parseStream(is, entryName);
      }
    }
    catch (IOException e)
    {
      throw ErrorMgr.newUserException("Error reading zip entry '" + ze.getName() + "'", e);
    }
  }

  private void defineFromStream(InputStream is, long size, File cFile, String cName, URLConnection connect) throws IOException
  {
    try
    {
      ClassFile clazz = new ClassFile(is, (int) size);
      // A given cName is the entry path, such as com/x/A.class; endIndex 7 compares its first 7
      // characters, com/x/A, with the class's internal name and rejects a mismatch.
      if (cName != null)
      {
        int endIndex = cName.length() - ".class".length();
        String internalName = clazz.getInternalName().toString();
        if (!internalName.regionMatches(0, cName, 0, endIndex))
        {
          String name = cName.substring(0, endIndex).replace('/', '.');
          throw ErrorMgr.newUserException("Class '"
          + clazz.getName() + "' found instead of '" + name + "'.");
        }
      }
      Utf8Value key = clazz.getInternalName();
      // A class already cached is parsed again but then discarded, so duplicates on the path keep
      // the first definition.
      if (classCache.get(key) == null)
      {
        // Derives the root that holds the class from its file: /src/com/x/A.class loses .class,
        // and because its slash form ends with com/x/A that suffix is cut too, leaving /src/.
        if (addSourcesToPath && cFile != null)
        {
          String path = cFile.getAbsolutePath();
          if (path.endsWith(".class"))
            path = path.substring(0, path.length() - ".class".length());
          if (path.replace('\\', '/').endsWith(key.toString()))
            path = path.substring(0, path.length() - key.size());
          // A loader built with a parent loader has no list yet; one is created here, while
          // lookups still go through parentLoader.
          if (classPath == null) classPath = new ArrayList();
          File newFile = new File(path);
          // File.equals prevents duplicate roots, and the registry is told only when a root is
          // added.
          if (!classPath.contains(newFile))
          {
            classPath.add(newFile);
            storage.setSearchFiles(classPath);
          }
        }

        ClassEnhancer ce = new ClassEnhancer(config, clazz, cFile, connect, !loadingDone);
        classCache.put(key, ce);
        String superName = ce.getClassModel().getSuperName().toString();
        // Superclasses outside the platform prefixes are queued so that their models get cached
        // too.
        if (!isSystemClass(superName))
        {
          if (pendingClassNames == null)
            pendingClassNames = new ArrayList();
          pendingClassNames.add(superName); // Load parent classes.
        }
      }
    }
    finally
    {
      // A failure on close is swallowed so it cannot replace an exception from parsing.
      try
      {
        is.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  private static boolean isSystemClass(String superName)
  {
    // Any name beginning with java, which includes javax, counts as a platform class.
    return superName.startsWith("java") || superName.startsWith("javax");
  }

  private void resolveNames(ClassFilter filter)
  {
    // Prefixes:
    List pf = filter.getPackagePrefixes();
    // Package prefixes are loaded before single class files, and both are looked up through the
    // parent loader.
    Iterator i = pf.iterator();
    while (i.hasNext()) loadPackage((String) i.next());

    // Classes:
    List cf = filter.getClassFiles();
    i = cf.iterator();
    while (i.hasNext()) loadClassResource((String) i.next());
  }

  private void loadPackage(String packageName)
  {
    URL f = parentLoader.getResource(packageName);
    // Falls back to the loader of this class when the parent loader does not see the resource.
    if (f == null && parentLoader != getClass().getClassLoader())
      f = getClass().getClassLoader().getResource(packageName);
    if (f != null)
    {
      String proto = f.getProtocol();
      if ("file".equals(proto))
      {
        File dir = toFile(f);
        // A file URL that is not a directory falls through to the exception below.
        if (loadDirectory(dir)) return;
      }
      else if ("nbfs".equals(proto))
      {
        File dir = new File(decodeName(f.getFile()));
        if (loadDirectory(dir)) return;
      }
      else if ("jar".equals(proto))
      {
        try
        {
          JarURLConnection connection = (JarURLConnection) f.openConnection();
          JarFile jar = connection.getJarFile();
          Enumeration ei = jar.entries();
          int nameLen = packageName.length();
          while (ei.hasMoreElements())
          {
            JarEntry ze = (JarEntry) ei.nextElement();
            String entryName = ze.getName();
            // Only entries directly in the package match: with packageName com/x (length 5),
            // com/x/A.class has its last slash at 5 and loads, while com/x/y/B.class has it at 7
            // and does not; .jdo entries there are loaded too.
            if (entryName.startsWith(packageName)
            && entryName.lastIndexOf("/") == nameLen)
              loadZipEntry(jar, ze);
          }
          // An IOException while opening the jar is swallowed and reaches the exception below.
          return;
        }
        catch (IOException e)
        {
        }
      }
    }
    throw ErrorMgr.newUserException("Package '" + packageName.replace('/', '.')
    + "' cannot be found by the class loader");
  }

  private boolean loadDirectory(File dir)
  {
    // Only .class files directly in the directory are loaded, without descending into
    // subdirectories; false means the path is not a directory.
    if (dir.isDirectory())
    {
      String[] entries = dir.list();
      for (int j = entries.length; j-- > 0;)
      {
        String s = entries[j];
        if (s.endsWith(".class"))
        {
          File fi = new File(dir, s);
          loadFile(fi);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * classResource is a slash path ending in .class, such as com/x/A.class.
   */
  private void loadClassResource(String classResource)
  {
    // Also reached from findClassInfo() and findClass().
    URL f = parentLoader.getResource(classResource);
    if (f == null && parentLoader != getClass().getClassLoader())
      f = getClass().getClassLoader().getResource(classResource);
    if (f != null)
    {
      String proto = f.getProtocol();
      if ("file".equals(proto))
      {
        File fi = toFile(f);
        if (fi.isFile())
        {
          loadFile(fi);
          return;
        }
      }
      else if ("nbfs".equals(proto))
      {
        File fi = new File(decodeName(f.getFile()));
        loadFile(fi);
        return;
      }
      else if ("jar".equals(proto))
      {
        try
        {
          JarURLConnection connection = (JarURLConnection) f.openConnection();
          JarFile jar = connection.getJarFile();
          JarEntry ze = connection.getJarEntry();
          loadZipEntry(jar, ze);
          return;
        }
        catch (IOException e)
        {
        }
      }
      else
      {
        try
        {
          // Other protocols are read through a plain URLConnection, which is also passed on to the
          // ClassEnhancer; getContentLength returns -1 when the length is unknown.
          URLConnection connection = f.openConnection();
          defineFromStream(connection.getInputStream(),
          connection.getContentLength(), null, null, connection);
          return;
        }
        catch (IOException e)
        {
        }
      }
    }
    // When no protocol branch returned, com/x/A.class becomes com.x.A; with a class path it is
    // scanned, and scanClassPath throws if the class is still missing.
    String baseName = classResource.substring(0, classResource.length()
    - ".class".length()).replace('/', '.');
    if (classPath != null)
      scanClassPath(new ClassFilter(baseName));
    else
      throw ErrorMgr.newUserException("'" + baseName + "' cannot be found by the class loader");
  }

  private File toFile(URL f)
  {
    String fileName = f.getFile();
    try
    {
      try
      {
        // Decodes percent escapes such as %20 into a space; if the decode fails with an
        // unsupported encoding, the raw name is kept.
        fileName = URLDecoder.decode(fileName, "UTF8");
      }
      catch (NoSuchMethodError e)
      {
        // Falls back to the one-argument decode when the two-argument overload is missing at run
        // time.
        fileName = URLDecoder.decode(fileName);
      }
    }
    catch (UnsupportedEncodingException e)
    {
    }
    return new File(fileName);
  }

  /**
   * Decode a filename in the Netbeans file system.
   */
  public static String decodeName (String name)
  {
    StringBuffer os = new StringBuffer();
    int i = 0;
  
    for (int l = name.length(); i < l;)
    {
      char c = name.charAt(i++);

      if (c == 'Q')
      {
        if (i < l)
        {
          int cc = name.charAt(i++);
          switch (cc)
          {
            case 'B' : c = '/'; break;
            case 'C' : c = ':'; break;
            case 'D' : c = '\\'; break;
            case 'E' : c = '#'; break;
            default: os.append('Q'); continue;
          }
        }
      }

      os.append(c);
    }

    return os.toString ();
  }

  private void scanClassPath(ClassFilter filter)
  {
    // Entries that are not directories are opened as zip or jar archives.
    for (int i = 0, len = classPath.size(); i < len; i++)
    {
      File sf = (File) classPath.get(i);
      if (sf.isDirectory()) scanDirectory(sf, filter);
      else scanJarFile(sf, filter);
    }
    // scanDirectory and scanJarFile remove each class they find from the filter's list, so any
    // names left over were not found anywhere.
    if (!filter.getClassFiles().isEmpty())
      throw ErrorMgr.newUserException("Classes cannot be found "
      + filter.getClassFiles());
  }

  private void scanDirectory(File root, ClassFilter filter)
  {
    List dirNames = filter.getPackagePrefixes();
    // Counting down lets the second loop remove found names by index without skipping any.
    for (int i = dirNames.size(); i-- > 0;)
    {
      String dirName = (String) dirNames.get(i);
      File dir = new File(root, dirName);
      if (dir.exists())
      {
        String[] names = dir.list();
        for (int j = 0; j < names.length; j++)
        {
          String s = names[j];
          if (s.endsWith(".class"))
          {
            File fi = new File(dir, s);
            // The name passed on includes the package path, so defineFromStream checks that the
            // file holds the expected class.
            loadClassFile(fi, dirName + '/' + s);
          }
        }
      }
    }
    List fileNames = filter.getClassFiles();
    for (int i = fileNames.size(); i-- > 0;)
    {
      String fileName = (String) fileNames.get(i);
      File fi = new File(root, fileName);
      if (fi.exists())
      {
        loadClassFile(fi, fileName);
        fileNames.remove(i); // Mark as found.
      }
    }
  }

  private void loadClassFile(File fi, String fileName)
  {
    try
    {
      InputStream is = new FileInputStream(fi);
      defineFromStream(is, fi.length(), fi, fileName, null);
    }
    catch (IOException e)
    {
      throw ErrorMgr.newUserException("Error reading file '" + fi.getPath() + "'", e);
    }
  }

  private void scanJarFile(File sf, ClassFilter filter)
  {
    try
    {
      ZipFile zi = new ZipFile(sf);
      try
      {
        // When any package prefix has a directory entry in the jar, every entry the filter matches
        // is loaded; otherwise only the exact class file names are looked up, as in jars built
        // without directory entries.
        boolean found = false;
        List dirNames = filter.getPackagePrefixes();
        for (int i = dirNames.size(); i-- > 0;)
        {
          String dirPath = (String) dirNames.get(i);
          ZipEntry zeDir = zi.getEntry(dirPath);
          if (zeDir != null) { found = true; break; }
        }
        if (found)
        {
          Enumeration ei = zi.entries();
          while (ei.hasMoreElements())
          {
            ZipEntry ze = (ZipEntry) ei.nextElement();
            String name = ze.getName();
            if (filter.matchesClass(name))
            {
              loadZipEntry(zi, ze);
              // List.remove(Object) removes the name if it is present and leaves the list
              // unchanged otherwise.
              filter.getClassFiles().remove(name); // Mark as found.
            }
          }
        }
        else
        {
          List classNames = filter.getClassFiles();
          for (int i = classNames.size(); i-- > 0;)
          {
            String fileName = (String) classNames.get(i);
            ZipEntry ze = zi.getEntry(fileName);
            if (ze != null)
            {
              loadZipEntry(zi, ze);
              classNames.remove(i); // Mark as found.
            }
          }
        }
      }
      finally
      {
        zi.close();
      }
    }
    catch (IOException e)
    {
      throw ErrorMgr.newUserException("Error reading jar file '"
      + sf.getPath() + "'", e);
    }
  }

  ObjectStreamClass lookupStreamClass(ClassFile pe)
  {
    try
    {
      String baseName = pe.getName().toString();

      Class clazz = findLoadedClass(baseName);
      // The superclass is defined first, recursively, from its cached model when neither it nor
      // the class is loaded yet, and the result feeds ObjectStreamClass.lookup.
      if (clazz == null)
      {
        String parentName = pe.getSuperName().toString();
        if (!isSystemClass(parentName) && findLoadedClass(parentName) == null)
        {
          Utf8Value parentNameV = new Utf8Value(parentName.replace('.', '/'));
          ClassEnhancer parentCe = (ClassEnhancer) classCache.get(parentNameV);
          if (parentCe != null) lookupStreamClass(parentCe.getClassModel());
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        pe.write(os);
        byte[] b = os.toByteArray();
        os.close();
        // Checked again right before defining, because defining the same name twice in one loader
        // raises a LinkageError.
        clazz = findLoadedClass(baseName);
        if (clazz == null) clazz = defineClass(baseName, b, 0, b.length);
      }
      return ObjectStreamClass.lookup(clazz);
    }
    catch (Exception e)
    {
      // Any checked or runtime exception in this path is wrapped as an internal exception.
      throw ErrorMgr.newInternalException(e);
    }
  }

  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    // Only these platform prefixes go to the parent; every other class is defined by this loader
    // from its cached model, even when the parent could load it.
    if (name.startsWith("java.") ||
        name.startsWith("javax.") || 
        name.startsWith("com.sun.") || 
        name.startsWith("sun.") ||
        name.startsWith("jdk."))
      return super.loadClass(name, resolve);
    
    Class clazz = findLoadedClass(name);
    if (clazz == null) clazz = findClass(name);
    if (resolve) resolveClass(clazz);
    return clazz;
  }
  
  protected Class findClass(String name) throws ClassNotFoundException
  {
    // Turns the cached class model into bytes and defines it; a ClassNotFoundException results
    // only when findClassInfo returns null.
    ClassEnhancer ce = findClassInfo(name);
    if (ce == null) throw new ClassNotFoundException(name);
    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      ce.getClassModel().write(os);
      byte[] b = os.toByteArray();
      os.close();
      return defineClass(name, b, 0, b.length);
    }
    catch (Exception e)
    {
      throw ErrorMgr.newInternalException(e);
    }
  }

  ClassEnhancer findClassInfo(String name)
  {
    // The cache key is the slash form, such as com/x/A for com.x.A.
    String baseName = name.replace('.', '/');
    Utf8Value baseNameV = new Utf8Value(baseName);
    ClassEnhancer ce = (ClassEnhancer) classCache.get(baseNameV);
    if (ce == null)
    {
      // On a cache miss the class is loaded through the parent loader's resource or by a class
      // path scan, and either of these may throw a user exception instead of leaving the result
      // null.
      if (parentLoader != null)
        loadClassResource(baseName + ".class");
      else
        scanClassPath(new ClassFilter(name));
      ce = (ClassEnhancer) classCache.get(baseNameV);
    }
    return ce;
  }

}
