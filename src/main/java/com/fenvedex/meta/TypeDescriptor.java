package com.fenvedex.meta;

/**
 * Marks a type description of the schema.
 */
public interface TypeDescriptor
  {
  }
