// Host stand-in: raw SQL, run on the embedded database (host.Sql) that holds the tables of the
// schema shipped with the main code.
package kd.bos.db;

import host.Sql;

public class DB {
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Sql.query(sql, handler::handle);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler::handle);
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.update(sql);
        return true;
    }
}
