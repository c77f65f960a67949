package com.fenvedex.io;

/**
 * Parameter type arrays for reflective lookups.
 */
public interface ReflectTypes
  {
  Class[] STRING_PARAMETER_TYPES = { String.class };
  }
