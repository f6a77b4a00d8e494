package kd.epm.eb.formplugin.bgadjust.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fields of adjustment bills filled before they are saved.
 */
public class AdjustUtil {

    /** Each row's business-unit org: the org numbered as the row's Entity member (none when there is no such org). */
    public static void fillEntityBailOrg(Long modelId, DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("adjdetailentity")) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter("number", "=", entry.getString("entity.number")).toArray());
            entry.set("bailorg", org == null ? null : org.getLong("id"));
        }
    }
}
