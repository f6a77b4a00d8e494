package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * The current user, and users (bos_user) by id or number.
 */
public class UserUtils {

    /** The id of the user of the current request. */
    public static Long getUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** The user of that id, or null. */
    public static UserInfo getUserInfo(Long userId) {
        Map<String, UserInfo> users = readUsers(new SqlBuilder().append(" fid = ?", userId));
        return users.isEmpty() ? null : users.values().iterator().next();
    }

    /** The user of that number, or null. */
    public static UserInfo getUserInfo(String userNumber) {
        return readUsers(new SqlBuilder().append(" fnumber = ?", userNumber)).get(userNumber);
    }

    /** The users of those numbers, by number; unknown numbers are left out. */
    public static Map<String, UserInfo> getUserInfoBat(Collection<String> userNumbers) {
        return readUsers(new SqlBuilder().appendIn(" fnumber", userNumbers.toArray()));
    }

    private static Map<String, UserInfo> readUsers(SqlBuilder where) {
        Map<String, UserInfo> users = new HashMap<>(16);
        try (DataSet rows = DB.queryDataSet("readUsers", DBRoute.of("sys"),
                "select fid, fnumber from t_bos_user where" + where.getSql(), where.getParams())) {
            for (Row row : rows) {
                users.put(row.getString("fnumber"), new UserInfo(row.getLong("fid"), row.getString("fnumber")));
            }
        }
        return users;
    }
}
