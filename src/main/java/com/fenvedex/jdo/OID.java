package com.fenvedex.jdo;

import java.io.Serializable;

/**
 * Datastore identity of a persistent object.
 * <p>A new object gets a temporary negative id, which is replaced by the
 * real one when the transaction commits.
 */
public final class OID implements Serializable
  {

  /** the object id (negative while temporary) */
  public long id;

  public OID(long id)
    {
    this.id = id;
    }

  /**
   * Parses the string form of an object id (as returned by toString()).
   * 
   * @param s the id as a string of digits
   * @return the new OID
   */
  public static Object valueOf(String s)
    {
    try
      {
      return new OID(Long.parseLong(s.trim()));
      }
    catch (NumberFormatException exc)
      {
      throw ErrorMgr.newUserException("Invalid object ID: '" + s + "'");
      }
    }

  public boolean equals(Object obj)
    {
    return obj instanceof OID && ((OID)obj).id == id;
    }

  public int hashCode()
    {
    return (int)(id ^ (id >>> 32));
    }

  public String toString()
    {
    return Long.toString(id);
    }

  }
