package com.garderen.hpd.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

/**
 * The SQL dialect of the database. This base carries the standard forms; a subclass overrides what
 * its database writes otherwise.
 */
public abstract class SQLMaker
{
    /**
     * Chooses the dialect by the database's product name. A database other than Oracle, SQL Server
     * and DB2 gets the DB2 derived-query form, which is standard SQL.
     */
    public static SQLMaker getSQLMaker(DataSource dataSource) throws SQLException
    {
        Connection conn = dataSource.getConnection();
        try {
            String product = conn.getMetaData().getDatabaseProductName();
            if (product.startsWith("Oracle")) return new OracleSQLMaker();
            if (product.startsWith("Microsoft SQL Server")) return new SQLServerSQLMaker();
            return new DB2SQLMaker();
        } finally {
            conn.close();
        }
    }

    public String buildSelectForUpdate(String colsToSelect, String whereClause, String tableName)
    {
        return "SELECT " + colsToSelect + " FROM " + tableName + " WHERE " + whereClause + " FOR UPDATE";
    }

    public int getTransactionIsolationLevel()
    {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public String getConcatenationOperator()
    {
        return "||";
    }

    public abstract String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName);

    public abstract String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName, String grouping);

    public abstract String createSelectStatementFromDerivedQuery(String[] fields, String derivedQuery, String derivedQueryName, String grouping, int rowLimit, String orderBy);

    /**
     * Replaces the token in sql with one bind placeholder per value, comma-separated.
     */
    public static String prepareQuery(Collection values, String sql, String token)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sql.replace(token, sb.toString());
    }

    /**
     * Binds the values in iteration order from firstIndex on; returns the next free index.
     */
    public static int bindParameterList(PreparedStatement ps, int firstIndex, Collection values) throws SQLException
    {
        int index = firstIndex;
        for (Object value : values) {
            ps.setObject(index++, value);
        }
        return index;
    }
}
