/*
 * Runs the SQL that SQLMaker builds against an in-memory HSQLDB table of five rows in three
 * groups. The tests cover row locking through an updatable cursor, derived-table queries with
 * grouping, a row limit and ordering, the string concatenation operator, and expanding and binding
 * an ID list. The table is created once before all tests and dropped after them, so every test
 * shares it. Only the locking test writes to it, and it changes only locked_by, which no other
 * test reads. One test builds SQL Server text without touching a database and only compares
 * strings.
 */
package com.garderen.hpd.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs the SQL of the dialect chosen for an HSQLDB data source against a table of its own.
 */
public class SQLMakerTest
{
    /**
     * Set once in createTable; each helper opens its own connection from it and closes that
     * connection before returning.
     */
    private static DriverManagerDataSource dataSource;
    /**
     * The dialect that getSQLMaker picked for this data source; the tests build their SQL with it.
     */
    private static SQLMaker maker;

    @BeforeClass
    public static void createTable() throws Exception
    {
        // Every connection opened on this named in-memory URL within the JVM reaches the same
        // database, so the table made here is seen by later connections.
        dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:sqlmaker", "sa", "");
        dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
        maker = SQLMaker.getSQLMaker(dataSource);
        // Group a holds ids 1 and 2 (scores 10 and 20), group b holds ids 3 and 4 (30 and 40), and
        // group c holds id 5 (50); locked_by starts as NULL everywhere.
        execute("CREATE TABLE item (id INT PRIMARY KEY, grp VARCHAR(10), name VARCHAR(20), score INT, locked_by VARCHAR(20))",
                "INSERT INTO item VALUES (1, 'a', 'one', 10, NULL)",
                "INSERT INTO item VALUES (2, 'a', 'two', 20, NULL)",
                "INSERT INTO item VALUES (3, 'b', 'three', 30, NULL)",
                "INSERT INTO item VALUES (4, 'b', 'four', 40, NULL)",
                "INSERT INTO item VALUES (5, 'c', 'five', 50, NULL)");
    }

    @AfterClass
    public static void dropTable() throws Exception
    {
        // Dropping the table lets a later run in the same JVM create it again, because CREATE
        // TABLE fails if the table already exists.
        execute("DROP TABLE item");
    }

    @Test
    public void selectForUpdateLocksAndUpdatesTheWantedRows() throws Exception
    {
        Connection conn = dataSource.getConnection();
        try {
            // With autocommit off, the row locks and the cursor updates belong to one transaction
            // that ends at commit.
            conn.setAutoCommit(false);
            conn.setTransactionIsolation(maker.getTransactionIsolationLevel());
            // the way DbEventTopic claims its rows: an updatable cursor over the locked rows
            PreparedStatement ps = conn.prepareStatement(maker.buildSelectForUpdate("id, locked_by", "grp = ?", "item"),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            // Binding group a selects ids 1 and 2.
            ps.setString(1, "a");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // updateString changes only the cursor's current row; updateRow writes that change
                // to the table.
                rs.updateString("locked_by", "me");
                rs.updateRow();
            }
            rs.close();
            ps.close();
            // Committing makes the updates visible to the separate connection that column() opens.
            conn.commit();
        } finally {
            conn.close();
        }
        // Only ids 1 and 2 should be marked; ids come back as strings because column() reads them
        // with getString.
        assertEquals(Arrays.asList("1", "2"), column("SELECT id FROM item WHERE locked_by = 'me' ORDER BY id"));
    }

    @Test
    public void derivedQueriesGroupLimitAndOrder() throws Exception
    {
        // The inner SELECT is wrapped as a derived table named scored and grouped by grp; this
        // form sets no limit and no order.
        String grouped = maker.createSelectStatementFromDerivedQuery(new String[] { "grp", "SUM(score) AS total" },
                "SELECT grp, score FROM item", "scored", "grp");
        Map<String, String> totals = new HashMap<String, String>();
        // With two columns, the list holds grp and total alternately, and the loop pairs them up.
        // The query has no ORDER BY, so the totals are compared as a map: a = 10+20 = 30, b =
        // 30+40 = 70, c = 50.
        List<String> rows = column(grouped, 2);
        for (int i = 0; i < rows.size(); i += 2) {
            totals.put(rows.get(i), rows.get(i + 1));
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "30");
        expected.put("b", "70");
        expected.put("c", "50");
        assertEquals(expected, totals);

        // Here there is no grouping (null), a limit of 2 and ordering by score DESC. The highest
        // scores are 50 and 40, so only ids 5 and 4 come back, in that order.
        String limited = maker.createSelectStatementFromDerivedQuery(new String[] { "id" },
                "SELECT id, score FROM item", "ranked", null, 2, "score DESC");
        assertEquals(Arrays.asList("5", "4"), column(limited));
    }

    @Test
    public void concatenationOperatorJoinsStrings() throws Exception
    {
        // as SetBasedDBStore builds its prefix match
        String op = maker.getConcatenationOperator();
        // 't' joined to '%' gives the pattern 't%', which matches two and three; ordering by name
        // puts three first.
        assertEquals(Arrays.asList("three", "two"),
                column("SELECT name FROM item WHERE name LIKE 't' " + op + " '%' ORDER BY name"));
        // Chaining the operator twice joins 'a', '-' and 'one' into a-one.
        assertEquals(Arrays.asList("a-one"),
                column("SELECT grp " + op + " '-' " + op + " name FROM item WHERE id = 1"));
    }

    @Test
    public void preparedIdListSelectsExactlyTheGivenRows() throws Exception
    {
        List<Integer> ids = Arrays.asList(2, 5, 4);
        // prepareQuery swaps the _IDS_ marker for the ID list. The next free index of 4 shows that
        // the three IDs take parameters 1 to 3, leaving score as parameter 4.
        String sql = SQLMaker.prepareQuery(ids, "SELECT id FROM item WHERE id IN (_IDS_) AND score < ? ORDER BY id",
                "_IDS_");
        Connection conn = dataSource.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            // Binding starts at index 1 and returns the index after the last ID bound: 1 + 3 = 4.
            int next = SQLMaker.bindParameterList(ps, 1, ids);
            assertEquals(4, next);
            // With score < 45, id 5 (score 50) drops out, and ids 2 (20) and 4 (40) remain in id
            // order.
            ps.setInt(next, 45);
            ResultSet rs = ps.executeQuery();
            List<Integer> found = new ArrayList<Integer>();
            while (rs.next()) {
                found.add(rs.getInt(1));
            }
            assertEquals(Arrays.asList(2, 4), found);
        } finally {
            conn.close();
        }
    }

    @Test
    public void sqlServerDerivedQueryNamesTheDerivedTable()
    {
        // The SQL Server dialect is built directly, so no connection or database is involved.
        String sql = new SQLServerSQLMaker().createSelectStatementFromDerivedQuery(new String[] { "grp", "MAX(score)" },
                "SELECT grp, score FROM item", "scored", "grp", 2, "grp");
        // Runs of whitespace are collapsed to single spaces before comparing, so only the word
        // order matters: TOP 2 right after SELECT, and the derived table aliased with AS.
        assertEquals("SELECT TOP 2 grp, MAX(score) FROM (SELECT grp, score FROM item) AS scored GROUP BY grp ORDER BY grp",
                sql.replaceAll("\\s+", " "));
    }

    /**
     * Runs the statements in order on one new connection, which is in autocommit mode by JDBC
     * default, so each statement takes effect at once.
     */
    private static void execute(String... statements) throws SQLException
    {
        Connection conn = dataSource.getConnection();
        try {
            Statement st = conn.createStatement();
            for (String sql : statements) {
                st.execute(sql);
            }
        } finally {
            conn.close();
        }
    }

    private static List<String> column(String sql) throws SQLException
    {
        return column(sql, 1);
    }

    /** All values of the first columnCount columns, row by row, as strings. */
    private static List<String> column(String sql, int columnCount) throws SQLException
    {
        Connection conn = dataSource.getConnection();
        try {
            // getString turns the INT columns into strings, and a NULL column into null.
            ResultSet rs = conn.createStatement().executeQuery(sql);
            List<String> values = new ArrayList<String>();
            while (rs.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    values.add(rs.getString(i));
                }
            }
            return values;
        } finally {
            conn.close();
        }
    }
}
