// Stand-in for the platform's database access: runs the code's SQL, as given, on one embedded H2 database for every route.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    private static volatile String url = "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1";

    public static String getUrl() {
        return url;
    }
    /** Outside a transaction each thread runs in auto-commit on a connection of its own. */
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();
    /** The database each thread's auto-commit connection is on: a thread of a pool may outlive a database. */
    private static final ThreadLocal<String> AUTO_URL = new ThreadLocal<>();

    /** Points the stand-in at a database: in memory, or a file that keeps its state between runs. */
    public static void init(String jdbcUrl) {
        url = jdbcUrl;
        AUTO.remove();
    }

    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    /** The connection of the current transaction, or this thread's auto-commit one. */
    public static Connection connection() {
        Connection tx = TX.current();
        if (tx != null) {
            return tx;
        }
        try {
            Connection c = AUTO.get();
            if (c == null || c.isClosed() || !url.equals(AUTO_URL.get())) {
                c = newConnection();
                AUTO.set(c);
                AUTO_URL.set(url);
            }
            return c;
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    /**
     * The algoKey and route arguments go unused here, unlike the platform, where the route picks
     * the database; read copies every row into memory before the statement closes.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return read(rs);
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    /**
     * The route is ignored here too, and the batch runs on the current transaction's connection or
     * on this thread's auto-commit one.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return !getColumnNames(route, tableName).isEmpty();
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        List<String> names = new ArrayList<>();
        String sql = "select column_name from information_schema.columns where lower(table_name) = ?"
                + " and table_schema = schema() order by ordinal_position";
        for (Row row : queryDataSet("columns", route, sql, new Object[]{tableName.toLowerCase()})) {
            names.add(row.getString("column_name").toLowerCase());
        }
        return names;
    }

    /** Runs a script (DDL and data) from the class path ("classpath:/...") or a file. */
    public static void runScript(String location) {
        try (Statement st = connection().createStatement()) {
            st.execute("runscript from '" + location.replace("'", "''") + "' charset 'UTF-8'");
        } catch (SQLException e) {
            throw new KDSqlException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            // the platform keeps a boolean as '1' or '0'
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
    }

    private static DataSet read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> names = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnLabel(i).toLowerCase();
            names.add(name);
            index.putIfAbsent(name, i - 1);
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                Object v = rs.getObject(i + 1);
                values[i] = v instanceof Clob ? rs.getString(i + 1) : v;
            }
            rows.add(new Row(names, index, values));
        }
        return new DataSet(rows);
    }

    /** An SQL failure, unchecked as the platform's is. */
    public static class KDSqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        KDSqlException(SQLException e) {
            super(e.getMessage(), e);
        }
    }
}
