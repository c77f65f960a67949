package com.fenvedex.jdo;

import com.fenvedex.cache.CacheEntry;

/**
 * Instances of system classes that can
 * be stored in the database implement this interface.
 */
public interface ManagedSysClass
  {
  void setOwner(CacheEntry owner);

  CacheEntry getOwner();

  void setFieldIx(int fieldIx);

  void makeReady();

  void makeDirty();

  /**
   * When an implementing class is serializable, Java serialization writes the object returned here
   * instead.
   */
  Object writeReplace();

  }
