package com.fenvedex.jdo;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.result.ResultIterator;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

/**
 * Used to obtain instances of a specified class and, optionally, its subclasses.
 */
public class ExtentImpl implements Extent
  {

  /** the connection this extent belongs to */
  PMImpl persistenceManager;

  /** the session used to iterate the extent */
  private ObjectSession session;
  
  /** the class */
  Class cls;

  /** the name of the class */
  String clsName;

  /** does this extent include subclasses */
  boolean hasSubclasses;

  /** all currently open iterators */
  private WeakHashMap openIterators;

  /**
   * Creates an extent.
   */
  public ExtentImpl(PMImpl pm, ObjectSession session, Class cls, String clsName, boolean hasSubclasses)
    {
    this.persistenceManager = pm;
    this.session = session;
    this.cls = cls;
    this.clsName = clsName;
    this.hasSubclasses = hasSubclasses;
    }

  /**
   * @return PersistenceManager the PersistenceManager associated with this Extent instance
   */
  public PersistenceManager getPersistenceManager()
    {
    return persistenceManager;
    }

  /**
   * @return Class the Class of the candidate instances of this Extent
   */
  public Class getCandidateClass()
    {
    return cls;
    }
  
  /**
   * Returns the name of the candidate class of this extent.
   * 
   * @return name of the candidate class
   */
  public String getCandidateClassName()
    {
    return clsName;
    }

  /**
   * Returns true if the subclasses of this extent are included in the iteration, false otherwise.
   * 
   * @return whether or not the subclasses are included
   */
  public boolean hasSubclasses()
    {
    return hasSubclasses;
    }

  /** 
   * @return Iterator an Iterator providing access to the candidate instances of this Extent
   */
  public Iterator iterator()
    {
    try
      {
      // The open check and the iterator registration both run under the persistence manager's
      // lock.
      synchronized (persistenceManager)
        {
        persistenceManager.assertOpen();
        ResultIterator res = session.getExtent(clsName, hasSubclasses);
        // Result objects are loaded through the candidate class's loader.
        res.setClassLoader(cls.getClassLoader());
        if (openIterators == null)
          {
          // The map is created on the first iterator() call. It has weak keys, so an iterator the
          // caller drops without closing can still be garbage collected.
          openIterators = new WeakHashMap();
          }
        openIterators.put(res, this);
        return res;
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  /**
   * Releases an Iterator obtained from this Extent.
   * 
   * @param it the Iterator to close
   */
  public void close(Iterator it)
    {
    // Iterators that are not ResultIterator instances are silently ignored.
    if (it instanceof ResultIterator)
      {
      try
        {
        synchronized (persistenceManager)
          {
          if (openIterators != null)
            {
            // The iterator stops being tracked before it is closed, so a failing close() does not
            // leave it registered.
            openIterators.remove(it);
            }
          }
        ((ResultIterator)it).close();
        }
      catch (RuntimeException exc)
        {
        throw ErrorMgr.onError(exc);
        }
      }
    }

  /**
   * Releases all iterators associated with this extent.
   */
  public void closeAll()
    {
    try
      {
      synchronized (persistenceManager)
        {
        if (openIterators != null)
          {
          // Iterators are closed while the map is walked, and the map is cleared only afterwards. If
          // any close() throws, the remaining iterators stay open and stay registered.
          Iterator keys = openIterators.keySet().iterator();
          while (keys.hasNext())
            {
            ((ResultIterator)keys.next()).close();
            }
          openIterators.clear();
          }
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public javax.jdo.FetchPlan getFetchPlan()
    {
    throw ErrorMgr.newUnsupportedOptionException();
    }

  }
