package com.fenvedex.jdo;

import com.fenvedex.meta.ObjectType;

/**
 * Thrown when a query identifier cannot be resolved.
 * The identifier and the type it was looked up in feed the query code assist.
 */
public class QueryUnresolvedException extends QueryParsingException
  {

  /** the unresolved identifier */
  private String identifier;

  /** the type in which the identifier was looked up (or null) */
  private transient ObjectType typeInfo;

  public QueryUnresolvedException(String msg, int position, String section, String identifier, ObjectType type)
    {
    super(msg, position, section);
    this.identifier = identifier;
    this.typeInfo = type;
    }

  public String getIdentifier()
    {
    return identifier;
    }

  public ObjectType getTypeInfo()
    {
    return typeInfo;
    }

  }
