package com.fenvedex.jdo;

import javax.jdo.JDOUserException;

/**
 * Thrown when a query string cannot be parsed.
 * Carries the query section ("filter", "parameters", ...) and the position of the error in it.
 */
public class QueryParsingException extends JDOUserException
  {

  /** the message without section and position */
  private String shortMessage;

  /** the query section that contains the error */
  private String section;

  /** the position of the error in the section (-1 for the end) */
  private int position;

  public QueryParsingException(String msg, int position, String section)
    {
    super(msg + " in query " + section + (position >= 0 ? " at position " + position : " at end"));
    this.shortMessage = msg;
    this.position = position;
    this.section = section;
    }

  public String getShortMessage()
    {
    return shortMessage;
    }

  public String getSection()
    {
    return section;
    }

  public int getPosition()
    {
    return position;
    }

  }
