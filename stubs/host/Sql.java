// Host stand-in: the embedded SQL database (H2 in memory, through JDBC only). At the first use in
// a run it is emptied and the tables of the schema that ships with the main code (schema.sql) are
// created again. Statements run are shown with the rows they changed.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public final class Sql {
    private static Connection connection;
    private static boolean stale = true;

    private Sql() {
    }

    public interface Reader<T> {
        T read(ResultSet rs) throws Exception;
    }

    /** A new run: the database is made again before its next use. */
    public static synchronized void reset() {
        stale = true;
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
        }
        if (stale) {
            try (Statement s = connection.createStatement()) {
                s.execute("DROP ALL OBJECTS");
                s.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            }
            stale = false;
        }
        return connection;
    }

    /** Seeds the database from a script; not shown. */
    public static synchronized void seed(String sql) {
        run(sql);
    }

    public static synchronized int update(String sql) {
        int rows = run(sql);
        Host.emit("sql", sql, "rows", rows);
        return rows;
    }

    private static int run(String sql) {
        try (Statement s = connection().createStatement()) {
            s.execute(sql);
            return s.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized <T> T query(String sql, Reader<T> reader) {
        return query(sql, new Object[0], reader);
    }

    /** A query with its values as parameters (a date as a timestamp), shown with them. */
    public static synchronized <T> T query(String sql, Object[] params, Reader<T> reader) {
        Host.emit("sqlQuery", sql, params.length == 0 ? new Object[0] : new Object[] {"params", Arrays.asList(params)});
        try (PreparedStatement s = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date)params[i]).getTime()) : params[i]);
            }
            ResultSet rs = s.executeQuery();
            return reader.read(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
