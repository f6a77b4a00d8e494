package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Tables and columns of the product's database.
 */
public class SqlBatchUtils {

    public static boolean hasTable(String tableName) {
        return DB.exitsTable(BgBaseConstant.epm, tableName);
    }

    /** The table's column names, in lower case. */
    public static Set<String> getColumns(String tableName) {
        return new HashSet<>(DB.getColumnNames(BgBaseConstant.epm, tableName));
    }
}
