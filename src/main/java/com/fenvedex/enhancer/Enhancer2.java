package com.fenvedex.enhancer;

import com.fenvedex.io.SupportUtils;
import com.fenvedex.jdo.ErrorMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOException;

/**
 * Command line front end of the ObjectDB JDO Enhancer.
 * <p>The Enhancer usage is written to the command line when executed without parameters.</p>
 */
public final class Enhancer2 implements EnhancerConstants {
  private static final String USAGE_TEXT =
"ObjectDB JDO Enhancer - Version 1.00\n" +
"Copyright (C) 2004, Example Corp. All rights reserved.\n\n" +
"Usage: java com.fenvedex.Enhancer [ <options> | <class> | <filename> ] ...\n\n" +
"<class> - class name (without .class suffix) found in the CLASSPATH\n" +
"<filename> - absolute or relative file specification (including *? wildcards)\n\n" +
"<options> include:\n" +
"  -cp <dir>  :  path to input user classes\n" +
"  -d <dir>   :  output path for enhanced classes\n" +
"  -s         :  include sub directories in search\n" +
"  -noopt     :  disable enhancement optimization\n" +
"  -nowrite   :  disable enhancer output writing\n" +
"  -noverbose :  disable verbose enhancer output writing\n";

  /**
   * The enhancer configured by the command line options.
   */
  private Enhancer options;

  /**
   * The files to enhance.
   */
  private List inputFiles;

  /** When the <code>-s</code> flag is set to recursive wildcards. */
  private boolean recursive;

  /** The class and package names given on the command line. */
  private ClassFilter classFilter;

  /**
   * Application main.
   */
  public static void main(String[] args) {
    // With no arguments only the usage text is printed and nothing is enhanced.
    if (args.length == 0) {
      System.out.println(USAGE_TEXT);
      return;
    }

    // Create and initialize internal objects.
    Enhancer2 me = new Enhancer2();

    // Now can run the enhancer.
    me.runEnhancer(args);
  }

  /**
   * Construct and initialize a runnable JDO enhancer.
   */
  public Enhancer2() {
    options = new Enhancer();
    inputFiles = new ArrayList(16);
    classFilter = new ClassFilter();
  }

  /**
   * Processes the arguments and runs the enhancer on the specified files and
   * classes.
   */
  private void runEnhancer(String[] args) {
    // Perform all Enhancement operations.
    try {
      processArgs(args);
      options.setClassLoader(null);
      // Enhancement starts only after all arguments are parsed, so one bad argument stops the run
      // before any file is processed.
      options.enhance(classFilter, inputFiles, false);
    } catch (IllegalArgumentException ex) {
      System.out.println("[ObjectDB Enhancer Error] " + ex.getMessage());
    } catch (JDOException ex) {
      System.out.println("[ObjectDB Enhancer Error] " + ex.getMessage());
    } catch (Throwable ex) {
      System.out.println("[ObjectDB Enhancer Error] " + ex.getMessage());
      // Only unexpected errors are written to the log file; argument and JDO errors are just
      // printed.
      ErrorMgr.writeToLog(ex, "objectdb-enhancer.err");
    }
  }

  /**
   * Read and validate all program's arguments.
   */
  private void processArgs(String[] args) throws IOException {
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.charAt(0) == '-') {
        // Options are case-insensitive. -nowarn, -jdotck and -x are accepted though the usage text
        // does not list them.
        String option = arg.toLowerCase();
        if (option.equals("-cp")) {
          // ++i consumes the next argument as the option value, so it is not read as a file or
          // class.
          options.setClassPath(requireArgument(args, option, ++i));
        } else if (option.equals("-d")) {
          options.setOutputDirectory(requireArgument(args, option, ++i));
        } else if (option.equals("-s")) {
          // Read by addFiles at call time, so -s only affects file arguments that follow it.
          recursive = true;
        } else if (option.equals("-noopt")) {
          options.setNoStore(true);
        } else if (option.equals("-nowarn")) {
          options.setQuiet(true);
        } else if (option.equals("-nowrite")) {
          options.setSkipWrite(true);
        } else if (option.equals("-noverbose")) {
          options.setSuppressNames(true);
        } else if (option.equals("-jdotck")) {
          Enhancer.setVerbose(true);
        } else if (option.equals("-x")) {
          options.setPreferCache(false);
        } else {
          // Unrecognised option by the enhancer.
          throw new IllegalArgumentException("Unknown option - '" + option + "'.");
        }
      } else {
        // Add a file specification.
        if ((addFiles(arg) == 0) && !classFilter.addClassSpec(arg)) {
          throw new IllegalArgumentException("File '" + arg + "' has not been found.");
        }
      }
    }
  }

  /**
   * Returns the option's argument at the given index, or throws an exception
   * if it is missing.
   */
  private String requireArgument(String[] args, String option, int i) {
    // The index was already advanced, so reaching the length means the option was the last
    // argument.
    if (i >= args.length) {
      throw new IllegalArgumentException("Argument is missing for the '" + option + "' option.");
    }
    return args[i];
  }

  /**
   * Adds the matching files to the list of files to enhance and returns their
   * number. The file name may contain '*' and '?' wildcards.
   */
  private int addFiles(String fileName) {
    File file = new File(fileName);

    // Check for wildcards sub call and root.
    if ((fileName.indexOf("?") >= 0) || (fileName.indexOf("*") >= 0)) {
      // Wildcards are only expanded in the last name component; the parent path is used as is,
      // with the current directory when there is none.
      String parentPath = file.getParent();
      File parentDir = (parentPath != null) ? new File(parentPath) : new File(".");

      String[] files = parentDir.list();
      // list() gives null for a parent that is not a readable directory, which is treated as no
      // files.
      int numFiles = (files != null) ? files.length : 0;
      String wildcard = file.getName();

      int extraCount = 0; // Number of files in current directory.
      // This pattern is tested by suffix alone, without the wildcard matcher.
      if (wildcard.equals("*.class")) {
        // Can use an optimized wildcard iteration method in this case.
        for (int i = 0; i < numFiles; i++) {
          if (files[i].endsWith(".class")) {
            addFile(new File(parentDir, files[i]));
            extraCount++;
          }
        }
      } else {
        // Compare some names.
        char[] wildcardChars = wildcard.toCharArray();
        for (int i = 0; i < numFiles; i++) {
          // Every matching file goes to addFile, so a match without a supported suffix aborts the
          // whole run. Directories are left to the recursive search below.
          if (SupportUtils.matchWildcardAt(wildcardChars, 0, files[i].toCharArray(), 0) &&
              !new File(parentDir, files[i]).isDirectory()) {
            addFile(new File(parentDir, files[i]));
            extraCount++;
          }
        }
      }

      // Now, call all sub-folders if recursive is switched on.
      if (recursive) {
        for (int i = 0; i < numFiles; i++) {
          String subDirPath = parentDir + File.separator + files[i];
          if (new File(subDirPath).isDirectory()) {
            // The same wildcard is applied inside each subdirectory, to any depth.
            extraCount += addFiles(subDirPath + File.separator + wildcard);
          }
        }
      }

      // Return the number of files mentionned.
      return extraCount;
    } else {
      // Require the file / dir to exist.
      if (file.exists()) {
        // An existing path is added as one entry; a directory is rejected by addFile unless its
        // name has a supported suffix.
        addFile(file);
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Add a single file to enhance list. Only class, jdo, zip and jar files are
   * supported.
   */
  private void addFile(File file) {
    // Only accept packages or class files.
    String fileName = file.getName();
    // Suffix checks are case-sensitive, so A.CLASS or x.JAR are rejected.
    if (fileName.endsWith(".class") || fileName.endsWith(".jdo") ||
        fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
      inputFiles.add(file);
    } else {
      throw new IllegalArgumentException("File type of '" + 
          file.getAbsolutePath() + "' is not supported.");
    }
  }
}
