package com.fenvedex.jdo;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.query.QueryCompiler;
import com.fenvedex.result.ResultCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A JDOQL query. Holds the query settings; the session compiles them with a QueryCompiler
 * (kept as the query handler until a setting changes) and executes it.
 */
public class QueryImpl implements Query
  {

  /** the persistence manager of this query */
  private transient PMImpl pm;

  /** the session used for execution */
  private transient ObjectSession session;

  /** the candidate class (null if not set) */
  private Class candidateClass;

  /** the name of the candidate class (the extent name) */
  private String candidateClassName;

  /** the candidate collection (null for the extent of the candidate class) */
  private Collection candidates;

  /** does the extent include subclasses */
  private boolean subclasses = true;

  /** query strings */
  private String filter, imports, parameters, variables, ordering;

  /** should the changes in the cache be ignored */
  private boolean ignoreCache;

  /** the compiled query (null until compiled or after a setting changes) */
  private transient QueryCompiler queryHandler;

  /** the results that are still open */
  private transient ArrayList results;

  public QueryImpl(PMImpl pm)
    {
    this.pm = pm;
    this.session = pm.getObjectManager();
    this.ignoreCache = pm.getIgnoreCache();
    }

  /**
   * Creates a query with the settings of another query, except its candidate collection.
   */
  public QueryImpl(PMImpl pm, QueryImpl other)
    {
    this(pm);
    candidateClass = other.candidateClass;
    candidateClassName = other.candidateClassName;
    subclasses = other.subclasses;
    filter = other.filter;
    imports = other.imports;
    parameters = other.parameters;
    variables = other.variables;
    ordering = other.ordering;
    ignoreCache = other.ignoreCache;
    }

  //
  // compiled query
  //

  public QueryCompiler getQueryHandler()
    {
    return queryHandler;
    }

  public void setQueryHandler(QueryCompiler queryHandler)
    {
    this.queryHandler = queryHandler;
    }

  //
  // settings
  //

  /**
   * Returns the candidate class. With a candidate collection and no class it is Object.
   */
  public Class getCandidateClass()
    {
    if (candidateClass == null && candidates != null)
      return Object.class;
    return candidateClass;
    }

  public String getCandidateClassName()
    {
    return candidateClassName;
    }

  /**
   * Returns the candidate collection, or the class name when the candidates are an extent.
   */
  public Object getCandidates()
    {
    return candidates != null ? candidates : candidateClassName;
    }

  public boolean hasSubclasses()
    {
    return subclasses;
    }

  public String getImports()
    {
    return imports;
    }

  public String getParameters()
    {
    return parameters;
    }

  public String getVariables()
    {
    return variables;
    }

  public String getFilter()
    {
    return filter;
    }

  public String getOrdering()
    {
    return ordering;
    }

  public void setClass(Class cls)
    {
    candidateClass = cls;
    candidateClassName = cls != null ? cls.getName() : null;
    queryHandler = null;
    }

  /**
   * Uses the extent (class name, class and subclasses flag) as candidates.
   */
  public void setCandidates(Extent pcs)
    {
    ExtentImpl extent = (ExtentImpl)pcs;
    candidateClass = extent.getCandidateClass();
    candidateClassName = extent.getCandidateClassName();
    subclasses = extent.hasSubclasses();
    candidates = null;
    queryHandler = null;
    }

  public void setCandidates(Collection pcs)
    {
    candidates = pcs;
    queryHandler = null;
    }

  public void setFilter(String filter)
    {
    this.filter = filter;
    queryHandler = null;
    }

  public void declareImports(String imports)
    {
    this.imports = imports;
    queryHandler = null;
    }

  public void declareParameters(String parameters)
    {
    this.parameters = parameters;
    queryHandler = null;
    }

  public void declareVariables(String variables)
    {
    this.variables = variables;
    queryHandler = null;
    }

  public void setOrdering(String ordering)
    {
    this.ordering = ordering;
    queryHandler = null;
    }

  public void setIgnoreCache(boolean ignoreCache)
    {
    this.ignoreCache = ignoreCache;
    }

  public boolean getIgnoreCache()
    {
    return ignoreCache;
    }

  public PersistenceManager getPersistenceManager()
    {
    return pm;
    }

  //
  // compilation and execution
  //

  /**
   * Compiles the query, so errors in it are reported before execution.
   */
  public void compile()
    {
    try
      {
      synchronized (pm)
        {
        pm.assertOpen();
        session.prepareQuery(this);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public Object execute()
    {
    return executeQuery(null);
    }

  public Object execute(Object p1)
    {
    return executeQuery(new Object[] { p1 });
    }

  public Object execute(Object p1, Object p2)
    {
    return executeQuery(new Object[] { p1, p2 });
    }

  public Object execute(Object p1, Object p2, Object p3)
    {
    return executeQuery(new Object[] { p1, p2, p3 });
    }

  public Object executeWithArray(Object[] parameters)
    {
    return executeQuery(parameters);
    }

  public Object executeWithMap(Map parameters)
    {
    return executeQuery(parameters);
    }

  /**
   * Executes the query with parameter values given as an Object[] or a Map.
   */
  private Object executeQuery(Object parameterValues)
    {
    try
      {
      synchronized (pm)
        {
        pm.assertOpen();
        ((TransactionImpl)pm.currentTransaction()).assertReadEnabled();
        Collection result = session.executeQuery(this, parameterValues);
        if (results == null)
          {
          results = new ArrayList();
          }
        results.add(result);
        return result;
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  /**
   * Closes a result of this query.
   */
  public void close(Object queryResult)
    {
    if (results != null)
      {
      synchronized (pm)
        {
        if (results.remove(queryResult) && queryResult instanceof ResultCollection)
          {
          ((ResultCollection)queryResult).close();
          }
        }
      }
    }

  /**
   * Closes all the results of this query.
   */
  public void closeAll()
    {
    if (results != null)
      {
      synchronized (pm)
        {
        for (int i = results.size(); --i >= 0;)
          {
          close(results.get(i));
          }
        }
      }
    }

  //
  // JDO 2+ members, not supported by this implementation
  //

  public void setGrouping(String group) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setUnique(boolean unique) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setResult(String data) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setResultClass(Class cls) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setRange(long fromIncl, long toExcl) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setRange(String fromInclToExcl) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addExtension(String key, Object value) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setExtensions(Map extensions) { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.FetchPlan getFetchPlan() { throw ErrorMgr.newUnsupportedOptionException(); }
  public long deletePersistentAll(Object... parameters) { throw ErrorMgr.newUnsupportedOptionException(); }
  public long deletePersistentAll(Map parameters) { throw ErrorMgr.newUnsupportedOptionException(); }
  public long deletePersistentAll() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setUnmodifiable() { throw ErrorMgr.newUnsupportedOptionException(); }
  public boolean isUnmodifiable() { return false; }
  public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, String parameter) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, String... parameters) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, Map parameters) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setDatastoreReadTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreReadTimeoutMillis() { return null; }
  public void setDatastoreWriteTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreWriteTimeoutMillis() { return null; }
  public void cancelAll() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void cancel(Thread thread) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setSerializeRead(Boolean serialize) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Boolean getSerializeRead() { return null; }

  }
