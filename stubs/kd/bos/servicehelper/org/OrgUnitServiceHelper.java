// Stand-in for the platform's organisation service: the company of an org from the org table (bos_org).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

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
