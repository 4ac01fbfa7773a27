package kd.taxc.tcvvt.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 税务云数据库 SQL 执行工具
 */
public class DBUtils {

    private static final DBRoute TAXC = new DBRoute("taxc");

    /**
     * Runs one statement on the tax cloud database.
     */
    public static boolean execute(String sql) {
        return DB.execute(TAXC, sql);
    }
}
