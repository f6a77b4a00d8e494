/*
 * Reads the control rules of one model, or of all models when modelId is null, and collects the
 * numbers each model already uses. It then gives each rule with a blank number a generated one
 * that skips those, and writes them all in one batch update.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The control rules of the models (t_eb_controlrule).
 */
public class ControlRuleHelper {

    /**
     * Gives each rule without a number the next free number of its model (CR001, CR002 ...), in the order the
     * rules were made; a null model means every model.
     */
    public static void ruleNumberUpgrade(Long modelId) {
        SqlBuilder sql = new SqlBuilder().append("select fid, fmodel, fnumber from t_eb_controlrule");
        if (modelId != null) {
            sql.append(" where fmodel = ?", modelId);
        }
        // Ordering by fid within each model makes the unnumbered rules take numbers in the order
        // of their ids.
        sql.append(" order by fmodel, fid");
        Map<Long, Set<String>> used = new HashMap<>();
        List<Row> unnumbered = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("ruleNumberUpgrade", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // The set is made before the blank check, so every model with an unnumbered rule
                // has one; the get at the end of the loop below relies on this.
                Set<String> numbers = used.computeIfAbsent(row.getLong("fmodel"), k -> new HashSet<>());
                if (StringUtils.isBlank(row.getString("fnumber"))) {
                    unnumbered.add(row);
                } else {
                    numbers.add(row.getString("fnumber"));
                }
            }
        }
        Map<Long, Integer> seqs = new HashMap<>();
        List<Object[]> params = new ArrayList<>();
        for (Row row : unnumbered) {
            Long model = row.getLong("fmodel");
            String number;
            // The counter per model starts at 1, and add both tests and reserves a number. For
            // example, with CR001 and CR003 taken, the first unnumbered rule tries CR001 and gets
            // CR002; the next tries CR003 and gets CR004.
            do {
                number = String.format("CR%03d", seqs.merge(model, 1, Integer::sum));
            } while (!used.get(model).add(number));
            params.add(new Object[]{number, row.getLong("fid")});
        }
        // No update is issued when every rule already has a number.
        if (!params.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_controlrule set fnumber = ? where fid = ?", params);
        }
    }
}
