// Stand-in for the platform's organisation service: the organisations (bos_org) in the platform's table.
package kd.bos.servicehelper.org;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * The names, by id, of the enabled organisations among those ids that serve the function: the bos_org field
     * adminorg (administrative), businessorg or costcenter.
     */
    public static Map<Long, String> getOrgNames(Collection<Long> orgIds, String function) {
        Map<Long, String> names = new HashMap<>();
        QFilter filter = new QFilter("id", "in", orgIds).and("enable", "=", "1").and(function, "=", "1");
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", filter.toArray())) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        return names;
    }

    /** The company the org belongs to (the org itself when it names none): its id, number and name; null for no org. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,company", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        long companyId = org.getLong("company") == 0L ? org.getLong("id") : org.getLong("company");
        DynamicObject company = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter("id", "=", companyId).toArray());
        Map<String, Object> map = new HashMap<>();
        map.put("id", company.getLong("id"));
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }
}
