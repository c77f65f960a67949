package com.fenvedex.enhancer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Simple filter that can be used to filter class names. The filter includes
 * a collection of package and/or class name specifications. A package spec
 * matches the classes directly in that package, and a class spec is a fully
 * qualified class name that matches only that class.
 */
public final class ClassFilter {
  
  /**
   * A list of package names in "/" format, for example: "com/test".  
   */
  private ArrayList packageSpecs = new ArrayList(4);

  /**
   * A list of class files in "/" format, for example: "com/test/A.class". 
   */
  private ArrayList classSpecs = new ArrayList(4);;

  /** A set used to find out quickly if a class is mentioned in the filter. */
  private HashSet classSpecSet = new HashSet(11, 0.5f);
  
  /**
   * Create an empty filter for classes and packages filtering.
   */
  public ClassFilter() {
  }
  
  /**
   * Create a filter based on comma separated class(s) and/or package(s) names.
   * All package names must appear with ".*" to specify an entire package.
   */
  public ClassFilter(String specs) {
    // Commas, semicolons and spaces all separate specs, and empty tokens are skipped. On the first
    // bad token the whole input is reported, and specs added before it stay in the filter.
    StringTokenizer st = new StringTokenizer(specs, ",; ");
    while (st.hasMoreTokens()) {
      if (!addClassSpec(st.nextToken())) {
        throw new IllegalArgumentException("Bad class specification (" + specs + ")");
      }
    }
  }

  /**
   * Adds a class or a package specification to the filter. The method returns
   * true if the spec is added, false if the spec is invalid. A valid class
   * name is a qualified Java class name. A valid package spec is similar to a
   * qualified name, but ends with the ".*" sequence for specifying an entire
   * package.
   */
  public boolean addClassSpec(String spec) {
    if (spec.endsWith(".*")) {
      // Strips the ".*" suffix, so "com.test.*" is stored as "com/test". A bare ".*" leaves an
      // empty name and is rejected.
      String packageSpec = spec.substring(0, spec.length() - 2);
      if (isValidQualifiedName(packageSpec)) {
        spec = packageSpec.replace('.', '/');
        packageSpecs.add(spec);
        return true;
      } else {
        return false;
      }
    } else {
      if (isValidQualifiedName(spec)) {
        // Use a ".class" file format.
        spec = spec.replace('.', '/') + ".class";
        // com.test.A is stored as com/test/A.class, the form matchesClass receives. A duplicate
        // spec is listed twice but held once in the set.
        classSpecs.add(spec);
        classSpecSet.add(spec);
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * A qualified name contains a non-empty sequence of Java identifiers
   * separated by dots. This recursive method checks the first identifier and
   * then the rest of the name. An empty string is not a valid qualified name.
   */
  private static boolean isValidQualifiedName(String qualifiedName) {
    // Check if there is a dot separating the string.
    int dotPos = qualifiedName.indexOf('.');
    
    // The name is valid if it has one term.
    if (dotPos < 0) {
      // Recursion depth equals the number of dots; a leading, trailing or doubled dot yields an
      // empty identifier and fails.
      return isValidIdentifier(qualifiedName);
    } else {
      // The name is valid if both parts are valid.
      return isValidIdentifier(qualifiedName.substring(0, dotPos)) &&
             isValidQualifiedName(qualifiedName.substring(dotPos + 1));
    }
  }
  
  /**
   * Returns true if the string is a valid Java identifier, as checked by the
   * Character.isJavaIdentifierStart() / isJavaIdentifierPart() methods.
   * An empty string is not a valid identifier.
   */
  private static boolean isValidIdentifier(String identifier) {
    // An empty string is not an identifier.
    int length = identifier.length();
    if (length == 0) {
      return false;
    }

    // The first char must be a valid Java letter.
    if (!Character.isJavaIdentifierStart(identifier.charAt(0))) {
      return false;
    }

    // The rest of the chars must be a mix of letters and digits.
    for (int i = 1; i < length; i++) {
      if (!Character.isJavaIdentifierPart(identifier.charAt(i))) {
        return false;
      }
    }

    // All tests passed => must be a valid identifier.
    return true;
  }  
  
  /**
   * Returns true if the filter includes no specifications.
   */
  boolean isEmptySpec() {
    return packageSpecs.isEmpty() && classSpecs.isEmpty();
  }
  
  /**
   * Returns true if a class file path matches the current filter.
   */
  boolean matchesClass(String classFilePath) {
    // The fastest check is matching against classes.
    if (classSpecSet.contains(classFilePath)) {
      return true;
    }

    // Match the package of the class path.
    int lastSlashPos = classFilePath.lastIndexOf('/');
    // A class in the default package has no slash, so only an exact class spec can match it.
    if (lastSlashPos < 0) {
      return false;
    }
    // Only the direct package is compared: com/test/sub/B.class gives com/test/sub, which a
    // com/test spec does not match.
    classFilePath = classFilePath.substring(0, lastSlashPos);
    return packageSpecs.contains(classFilePath);
  }
  
  /**
   * Returns a list of all package names defined in the filter.
   */
  List getPackagePrefixes() {
    // The internal list itself is returned, so changes made by the caller alter the filter.
    return packageSpecs;
  }
  
  /**
   * Returns a list of all specific class files in the filter.
   */
  List getClassFiles() {
    return classSpecs;
  }  
}
