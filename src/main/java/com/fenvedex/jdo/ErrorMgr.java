/*
 * Creates exceptions of the standard javax.jdo types, rethrows caught JDO exceptions as fresh
 * instances of their exact standard class, and writes throwables to a log file or standard error.
 * Factories that take a cause or a context object wrap it in a one-element array through
 * wrapException or wrapObject, because the JDO constructors used here accept arrays of nested
 * exceptions and failed objects. onError loads each standard exception class the first time it is
 * compared and caches it in a static field, so later calls compare by identity without loading it
 * again.
 */
package com.fenvedex.jdo;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;

/**
 * Used to create and handle JDO exceptions. 
 */
public final class ErrorMgr
  {

  /** default file to write error description to */
  private static final String LOG_FILE_NAME = "objectdb.err";

  /** classes of JDO exceptions */
  static Class canRetryExceptionClass, dataStoreExceptionClass, jdoExceptionClass, fatalDataStoreExceptionClass;
  /**
   * The eight class fields stay null until onError reaches their comparison; the chain stops at
   * the first match, so matching JDOCanRetryException loads only the first field, while matching
   * JDOUserException loads all eight.
   */
  static Class fatalExceptionClass, fatalUserExceptionClass, unsupportedOptionExceptionClass, userExceptionClass;

  //
  // creation of JDO exceptions
  //

  public static JDOException newInternalException()
    {
    return new JDOFatalInternalException();
    }

  public static JDOException newInternalException(String msg)
    {
    return new JDOFatalInternalException(msg);
    }

  public static JDOException newInternalException(Exception exc)
    {
    // The new exception's message is taken from the cause, so a cause with a null message gives a
    // message-less internal exception; the cause becomes its only nested exception.
    return new JDOFatalInternalException(exc.getMessage(), wrapException(exc));
    }

  public static JDOException newUserException(String msg)
    {
    return new JDOUserException(msg);
    }

  public static JDOException newUserException(String msg, Object context)
    {
    // The context object becomes the single entry of the failed-object array.
    return new JDOUserException(msg, wrapObject(context));
    }

  public static JDOException newUserException(String msg, Exception exc)
    {
    return new JDOUserException(msg, wrapException(exc));
    }

  public static JDOException newFatalUserException(String msg)
    {
    return new JDOFatalUserException(msg);
    }

  public static JDOException newDataStoreException(String msg)
    {
    return new JDODataStoreException(msg);
    }
  
  public static JDOException newTempIOException(Exception exc)  
    {
    // Passes the cause directly to the single-Throwable constructor instead of going through
    // wrapException.
    return new JDODataStoreException("Temp file IO error", exc);
    }

  public static JDOException newDataStoreException(String msg, Exception exc)
    {
    return new JDODataStoreException(msg, exc);
    }

  public static JDOException newFatalDataStoreException(String msg)
    {
    return new JDOFatalDataStoreException(msg);
    }

  public static JDOException newFatalDataStoreException(String msg, Exception exc)
    {
    return new JDOFatalDataStoreException(msg, wrapException(exc));
    }

  public static JDOException newUnsupportedOptionException()
    {
    return new JDOUnsupportedOptionException();
    }

  public static JDOException newUnsupportedOptionException(String msg)
    {
    return new JDOUnsupportedOptionException(msg);
    }

  /**
   * Throws an exception when a user has insufficient permissions to perform the requested operation.
   */
  public static void onPermissionError()
    {
    // Always throws, so callers never get control back from this method.
    throw new JDOUserException("User has no permission for this operation");
    }

  /** wraps a single object in an object array */
  private static Object[] wrapObject(Object obj)
    {
    return new Object[] { obj };
    }
  
  /** wraps a single exception in an exception array */
  private static Exception[] wrapException(Exception exc)
    {
    return new Exception[] { exc };
    }
  
  /**
   * Handles an exception.
   * A JDO exception of one of the standard JDO types is thrown again as a new instance of the same type.
   * 
   * @param exc the caught exception
   * @return the exception to throw back
   */
  public static RuntimeException onError(RuntimeException exc)
    {
    // The message is read before the type tests so that every rebuilt exception keeps it.
    String msg = exc.getMessage();
    if (exc instanceof JDOException)
      {
      JDOException jdoExc = (JDOException)exc;
      // Classes are compared with ==, so a subclass matches none of the eight; for example, a
      // JDOFatalInternalException from newInternalException falls through to the final return
      // unchanged.
      Class cls = exc.getClass();
      Throwable[] nested = jdoExc.getNestedExceptions();
      Object obj = jdoExc.getFailedObject();
      // Each matching branch throws a new exception carrying the same message and nested
      // exceptions, and also the failed object except in the fatal data store and unsupported
      // option branches, which pass none.
      if (cls == (canRetryExceptionClass == null ? (canRetryExceptionClass = loadClass("javax.jdo.JDOCanRetryException")) : canRetryExceptionClass))
        throw new JDOCanRetryException(msg, nested, obj);
      else if (cls == (dataStoreExceptionClass == null ? (dataStoreExceptionClass = loadClass("javax.jdo.JDODataStoreException")) : dataStoreExceptionClass))
        throw new JDODataStoreException(msg, nested, obj);
      else if (cls == (jdoExceptionClass == null ? (jdoExceptionClass = loadClass("javax.jdo.JDOException")) : jdoExceptionClass))
        throw new JDOException(msg, nested, obj);
      else if (cls == (fatalDataStoreExceptionClass == null ? (fatalDataStoreExceptionClass = loadClass("javax.jdo.JDOFatalDataStoreException")) : fatalDataStoreExceptionClass))
        throw new JDOFatalDataStoreException(msg, nested);
      else if (cls == (fatalExceptionClass == null ? (fatalExceptionClass = loadClass("javax.jdo.JDOFatalException")) : fatalExceptionClass))
        throw new JDOFatalException(msg, nested, obj);
      else if (cls == (fatalUserExceptionClass == null ? (fatalUserExceptionClass = loadClass("javax.jdo.JDOFatalUserException")) : fatalUserExceptionClass))
        throw new JDOFatalUserException(msg, nested, obj);
      else if (cls == (unsupportedOptionExceptionClass == null ? (unsupportedOptionExceptionClass = loadClass("javax.jdo.JDOUnsupportedOptionException")) : unsupportedOptionExceptionClass))
        throw new JDOUnsupportedOptionException(msg, nested);
      else if (cls == (userExceptionClass == null ? (userExceptionClass = loadClass("javax.jdo.JDOUserException")) : userExceptionClass))
        throw new JDOUserException(msg, nested, obj);
      }
    // Reached for non-JDO exceptions and for JDO exceptions of other classes; callers write "throw
    // ErrorMgr.onError(exc)", so the result is thrown either here or by the caller.
    return exc;
    }

  /**
   * Appends the exception and its stack trace to the log file.
   */
  public static void writeToLog(Throwable exc, String fileName)
    {
    // If the log file cannot be opened, the IOException is caught and nothing is written.
    try
      {
      // Opens in append mode, so earlier entries are kept; a null name falls back to objectdb.err,
      // resolved against the working directory.
      PrintWriter pw = new PrintWriter(new FileWriter(fileName != null ? fileName : LOG_FILE_NAME, true));
      try
        {
        pw.println();
        // The blank line and timestamp separate successive entries in the shared file.
        pw.println("On " + new Date() + ":");
        exc.printStackTrace(pw);
        }
      finally
        {
        // Closing in finally releases the file even if writing the stack trace throws.
        pw.close();
        }
      }
    catch (IOException exc2)
      {
      }
    }
  
  /**
   * Prints the stack trace to the standard error stream.
   */
  public static void printStackTrace(Throwable exc)
    {
    exc.printStackTrace();
    }

  /**
   * Loads a class by its full name.
   */
  static Class loadClass(String name)
    {
    try
      {
      return Class.forName(name);
      }
    catch (ClassNotFoundException exc)
      {
      // Turns the checked exception into an Error, so callers such as onError's comparisons need
      // no throws clause.
      throw new NoClassDefFoundError(exc.getMessage());
      }
    }
    
  }
