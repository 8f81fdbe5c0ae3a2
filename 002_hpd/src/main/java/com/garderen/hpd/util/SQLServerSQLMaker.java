/*
 * Builds SQL Server dialect SQL text for the base SQLMaker: a locking select, a select over a
 * named derived table, plus the isolation level and concatenation operator. The two shorter
 * derived-query overloads pass null grouping, zero row limit and null ordering to the six-argument
 * form, so all derived-query text is built there.
 */
package com.garderen.hpd.util;

import java.sql.Connection;

public class SQLServerSQLMaker extends SQLMaker
{
    @Override
    public String buildSelectForUpdate(final String colsToSelect, final String whereClause, final String tableName)
    {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(colsToSelect);
        sb.append(" FROM ").append(tableName);
        // SQL Server takes table hints right after the table name, so UPDLOCK must come before
        // WHERE.
        sb.append(" WITH (UPDLOCK) ");
        sb.append(" WHERE ").append(whereClause);
        return sb.toString();
    }

    @Override
    public int getTransactionIsolationLevel()
    {
        return Connection.TRANSACTION_REPEATABLE_READ;
    }


    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName)
    {
        return createSelectStatementFromDerivedQuery(fields, derivedQuery, derivedQueryName, null);
    }

    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName, String grouping)
    {
        return createSelectStatementFromDerivedQuery(fields, derivedQuery, derivedQueryName, grouping, 0, null);
    }

    @Override
    public String createSelectStatementFromDerivedQuery(String[] fields,
                                                        String derivedQuery,
                                                        String derivedQueryName,
                                                        String grouping,
                                                        int rowLimit,
                                                        String orderBy)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("SELECT ");
        // A zero or negative limit adds no TOP; rowLimit 5 with fields {"a","b"} yields "SELECT
        // TOP 5 a, b FROM (...) AS q".
        if(rowLimit>0)
            sb.append(" TOP ").append(rowLimit).append(" ");
        // Puts ", " only between fields, so an empty array leaves no column list.
        boolean first = true;
        for (String field : fields)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(", ");
            }
            sb.append(field);
        }
        sb.append(" FROM ");
        // SQL Server needs an alias for a derived table, hence the AS name.
        sb.append("(").append(derivedQuery).append(") AS ");
        sb.append(derivedQueryName);
        if (grouping != null)
            sb.append(" GROUP BY ").append(grouping);
        if (orderBy != null)
            sb.append(" ORDER BY ").append(orderBy);
        return sb.toString();

    }


    @Override
    public String getConcatenationOperator()
    {
        // SQL Server joins strings with + rather than ||.
        return "+";
    }
}
