package kd.epm.eb.common.permission;

import java.util.Collection;

import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * The query of member permission main records (t_eb_membpermmain): one per user, model, business model,
 * permission group and dimension set. Business model null stands for none (0).
 */
public class MainRecordSqlBuilder {
    private final SqlBuilder sql = new SqlBuilder().append("select fid, fuid from t_eb_membpermmain where 1 = 1");

    public void setModelFilter(Long modelId) {
        sql.append(" and fmodelid = ?", modelId);
    }

    public void setBCRFilter(Long bizModelId) {
        sql.append(" and fbizctrlrangeid = ?", bizModelId == null ? 0L : bizModelId);
    }

    public void setUsersFilter(Collection<Long> userIds) {
        sql.appendIn(" and fuid", userIds.toArray());
    }

    public void setPermGroupFilter(PermGroupEnum group) {
        sql.append(" and fpermgroup = ?", group.getValue());
    }

    /** The dimension set, as DimMembPermUtil.getDimShortNumsStr gives it. */
    public void setDimShortNumFilter(String dimShortNumsStr) {
        sql.append(" and fdimnums = ?", dimShortNumsStr);
    }

    public void setDimNumFilter(String dimShortNumsStr) {
        setDimShortNumFilter(dimShortNumsStr);
    }

    SqlBuilder getSql() {
        return sql;
    }
}
