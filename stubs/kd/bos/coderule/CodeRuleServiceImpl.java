// Stand-in for the platform's code-rule service: a counter per bill entity in the stand-in database (t_bas_coderule).
package kd.bos.coderule;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The number is the rule's prefix and its next count, padded to the rule's digits; an entity without a rule gets one. */
public class CodeRuleServiceImpl implements ICodeRuleService {

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        DBRoute route = DBRoute.of("sys");
        DB.execute(route, "insert into t_bas_coderule (fentity) select ? where not exists"
                + " (select 1 from t_bas_coderule where fentity = ?)", entityNumber, entityNumber);
        DB.execute(route, "update t_bas_coderule set flastno = flastno + 1 where fentity = ?", entityNumber);
        try (DataSet ds = DB.queryDataSet("coderule", route,
                "select fprefix, fdigits, flastno from t_bas_coderule where fentity = ?", new Object[]{entityNumber})) {
            Row row = ds.next();
            String count = String.valueOf(row.getLong("flastno"));
            StringBuilder number = new StringBuilder(row.getString("fprefix") == null ? "" : row.getString("fprefix"));
            for (int i = count.length(); i < row.getInteger("fdigits"); i++) {
                number.append('0');
            }
            return number.append(count).toString();
        }
    }
}
