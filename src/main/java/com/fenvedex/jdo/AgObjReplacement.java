package com.fenvedex.jdo;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * A serializable replacement for an object.
 * 
 * <p>This class extracts the field data and the object ID of the object and stores them in a serializable way.
 * When the object is resolved, it is either looked up by its object ID or recreated from the stored field data.
 */
public class AgObjReplacement implements Serializable
  {

  /** field modifiers that should not be recorded and restored*/
  private static final int EXCLUDED_MODIFIERS = Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT;

  /** the name of the class of the original object */
  private String className;

  /** the data of the original object - pairs of field names and values */
  private ArrayList fieldValues;
  
  /** the Object ID of the original object in its database */
  private Object objectId;

  /**
   * Creates the replacement.
   * @param obj the original object
   * @throws IOException in case of error
   */
  public AgObjReplacement(Object obj) throws IOException
    {
    // Names and values alternate in one list: each field name at an even index, its value at the
    // next odd index. resolve() reads them in steps of two.
    fieldValues = new ArrayList();
    try
      {
      Class cls = obj.getClass();
      className = cls.getName();
      objectId = JDOHelper.getObjectId(obj);
      // Only fields declared by this exact class are recorded. Fields inherited from superclasses
      // are not captured.
      Field[] fields = cls.getDeclaredFields();
      for (int i = fields.length; i-- > 0;)
        {
        Field fld = fields[i];
        // Static, final and transient fields are skipped. On resolve they keep whatever the no-arg
        // constructor gives them.
        if ((fld.getModifiers() & EXCLUDED_MODIFIERS) != 0)
          continue;
        fld.setAccessible(true);
        fieldValues.add(fld.getName());
        fieldValues.add(fld.get(obj));
        }
      }
    catch (Exception exc)
      {
      // Any reflection failure becomes an IOException with no message and no cause.
      throw new IOException();
      }
    }

  /**
   * Returns the original object, looked up by its object ID if a persistence manager is given,
   * otherwise recreated from the stored field values.
   * @param pm the persistence manager to look the object up in, or null
   * @return the recreated object
   * @throws IOException in case of error  
   */
  public Object resolve(PersistenceManager pm) throws IOException
    {
    Object obj;
    try
      {
      // Lookup by ID needs both a persistence manager and a recorded object ID. Otherwise a new
      // instance is built from the stored fields.
      if (pm != null && objectId != null)
        {
        return pm.getObjectById(objectId, true);
        }
      Class cls = Class.forName(className);
      // The class must declare a no-arg constructor. It may be private, because access is forced
      // on the next line.
      Constructor constructor = cls.getDeclaredConstructor();
      constructor.setAccessible(true);
      obj = constructor.newInstance();
      for (int i = 0, n = fieldValues.size(); i < n; i += 2)
        {
        String fName = (String)fieldValues.get(i);
        Field field = cls.getDeclaredField(fName);
        field.setAccessible(true);
        field.set(obj, fieldValues.get(i + 1));
        }
      }
    catch (Exception exc)
      {
      throw new IOException();
      }
    return obj;
    }

  }
