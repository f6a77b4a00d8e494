package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;

/**
 * The query of member permission detail rows (t_eb_membpermdetail) of main records; with a member filter, only
 * the rows naming one of those members.
 */
public class DetailPermSqlBuilder {
    private Collection<Long> mainIds;
    private Collection<Long> membIds;

    public void setMainIdsFilter(Collection<Long> mainIds) {
        this.mainIds = mainIds;
    }

    public void setMembIdsFilter(Collection<Long> membIds) {
        this.membIds = membIds;
    }

    SqlBuilder getSql() {
        return new SqlBuilder().append("select fentryid, fid, fmemberids, fpermtype from t_eb_membpermdetail where ")
                .appendIn("fid", mainIds.toArray());
    }

    boolean accept(Row row) {
        return membIds == null || Arrays.stream(row.getString("fmemberids").split(","))
                .anyMatch(id -> membIds.contains(Long.valueOf(id)));
    }
}
