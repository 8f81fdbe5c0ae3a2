/*
 * Builds DB2 SELECT statements over a derived table, with optional GROUP BY, ORDER BY and FETCH
 * FIRST clauses; the shorter overloads pass no grouping, no row limit and no ordering.
 */
package com.garderen.hpd.util;

public class DB2SQLMaker extends SQLMaker
{
  public String createSelectStatementFromDerivedQuery (String [] fields, String derivedQuery, String derivedQueryName)
  {
    return createSelectStatementFromDerivedQuery (fields, derivedQuery, derivedQueryName, null);
  }
  
  
  public String createSelectStatementFromDerivedQuery (String [] fields, String derivedQuery, String derivedQueryName, String grouping)
  {
    return createSelectStatementFromDerivedQuery (fields, derivedQuery, derivedQueryName, grouping, 0, null);
  }

  
  public String createSelectStatementFromDerivedQuery (String [] fields, String derivedQuery, String derivedQueryName, String grouping, int rowLimit, String orderBy)
  {
    // A grouping together with a positive row limit is rejected before any SQL is built.
    if (grouping != null && rowLimit > 0)
      throw new IllegalArgumentException ("Not valid to apply both GROUP BY and FETCH FIRST to a single select statement in DB2.  Nest one within the other.");
    
    StringBuilder sb = new StringBuilder (256);
    sb.append ("SELECT ");
    
    boolean first = true;
    // Fields are joined with ", " and inserted verbatim, so each may be an expression or alias.
    for (String field : fields)
    {
      if (first)
        first = false;
      else
        sb.append (", ");
      
      sb.append (field);
    }
    
    sb.append (" FROM ");
    sb.append ("(").append (derivedQuery).append (") AS ");
    sb.append (derivedQueryName);
    
    if (grouping != null)
      sb.append (" GROUP BY ").append (grouping);
    
    if (orderBy != null)
      sb.append (" ORDER BY ").append (orderBy);

    // A limit of 0 or less means no FETCH FIRST clause; e.g. rowLimit 10 appends " FETCH FIRST 10
    // ROWS ONLY" after any ORDER BY.
    if (rowLimit > 0)
      sb.append (" FETCH FIRST ").append (rowLimit + "").append (" ROWS ONLY");
    
    return sb.toString();
  }
}
