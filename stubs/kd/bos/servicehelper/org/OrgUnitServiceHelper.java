// Stand-in for the platform's organisation service: the organisations (bos_org) in the platform's table.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The company an org belongs to (the org itself when it names none), as a map with its id; null for no org. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,company", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getLong("company") == 0L ? org.getLong("id") : org.getLong("company"));
        return company;
    }
}
