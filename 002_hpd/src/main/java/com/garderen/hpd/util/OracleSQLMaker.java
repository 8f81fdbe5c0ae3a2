/*
 * Builds Oracle SELECT text over a derived query given as a string. The shorter overloads fill in
 * defaults and pass down to the full one, which lists the fields, wraps the derived query in
 * parentheses, and adds optional ordering, a rownum cap and a GROUP BY clause.
 */
package com.garderen.hpd.util;

public class OracleSQLMaker extends SQLMaker {

    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName) {
        // Passing a null grouping means no GROUP BY clause is added.
        return createSelectStatementFromDerivedQuery(fields, derivedQuery, derivedQueryName, null);
    }

    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields,
                                                        String derivedQuery,
                                                        String derivedQueryName,
                                                        String grouping) {
        // A rowLimit of 0 and a null orderBy leave out the rownum cap and the ORDER BY.
        return createSelectStatementFromDerivedQuery(fields, derivedQuery, derivedQueryName, grouping, 0, null);
    }

    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields,
                                                        String derivedQuery,
                                                        String derivedQueryName,
                                                        String grouping,
                                                        int rowLimit,
                                                        String orderBy) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("SELECT ");
        boolean first = true;
        for (String field : fields) {
            if (first) {
                first = false;
            }
            else {
                sb.append(", ");
            }
            sb.append(field);
        }
        sb.append(" FROM ");
        // ORDER BY goes inside the parentheses, so the rownum cap applies to rows already sorted.
        // For example, fields {"a","b"}, query "q", rowLimit 10 and orderBy "a" give "SELECT a, b
        // FROM (q ORDER BY a) WHERE rownum <= 10".
        sb.append("(").append(derivedQuery);
        if (orderBy != null) {
            sb.append(" ORDER BY ").append(orderBy);
        }
        sb.append(")");
        // Any rowLimit of zero or below adds no cap; GROUP BY is appended after this WHERE clause.
        if (rowLimit > 0) {
            sb.append(" WHERE rownum <= ").append(rowLimit + "");
        }
        if (grouping != null) {
            sb.append(" GROUP BY ").append(grouping);
        }
        return sb.toString();
    }
}
