/*
 * Converts stored member condition JSON for central relations and their snapshots from one
 * condition per key to a list of conditions per key. Snapshot rows are grouped by their stored
 * hash code, and a new code is computed for each group from the converted relations. The
 * old-to-new code pairs are then applied to both the link table and the snapshot table. Both
 * conversions run once, inside a single new transaction, and a flag is recorded only on success.
 */
package kd.epm.eb.service.centralrelation;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CentralRelationUpgradeServiceImpl implements IUpgradeService {

    /**
     * Key under which completion is recorded; a recorded flag makes later calls return
     * immediately.
     */
    private static final String FLAG = "CentralRelationUpgrade";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        if (UpdateRecordHelper.isUpdated(FLAG)) {
            return result;
        }
        // Both conversions share one new transaction, so if the snapshot step fails, the relation
        // rows converted just before are rolled back too.
        try (TXHandle txHandle = TX.requiresNew(FLAG)) {
            try {
                upgradeCentralRelation();
                upgradeCentralRelationShot();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setLog(e.getMessage());
                result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
                // Returning here skips addRecord, so the flag stays unset and the next run retries
                // both conversions.
                txHandle.markRollback();
                return result;
            }
        }
        UpdateRecordHelper.addRecord(FLAG, null, null, true);
        return result;
    }

    /**
     * Converts every row of the relation table in memory and writes all changed rows back in one
     * batch keyed by fid.
     */
    private void upgradeCentralRelation() {
        List<Object[]> paramList = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmeminfojson from t_eb_centralrelation");
        try (DataSet dataSet = DB.queryDataSet("queryCentralRelation", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("fid");
                String memberInfoJson = row.getString("fmeminfojson");
                // Rows with null or empty JSON are skipped and keep their stored value.
                if (StringUtils.isEmpty(memberInfoJson)) {
                    continue;
                }
                // Stored JSON is read as a map from key to one MemberCondition, iterated in the
                // parsed key order.
                Map<String, MemberCondition> memberConditionMap = ObjectSerialUtil.parseObject(memberInfoJson, new TypeReference<LinkedHashMap<String, MemberCondition>>() {
                });
                // Wrap each single member condition into a list
                Map<String, List<MemberCondition>> memberConditionsMap = new HashMap<>(1);
                for (Map.Entry<String, MemberCondition> entry : memberConditionMap.entrySet()) {
                    List<MemberCondition> conditionList = new ArrayList<>(1);
                    conditionList.add(entry.getValue());
                    memberConditionsMap.put(entry.getKey(), conditionList);
                }
                // Example: a stored object mapping key A to condition c is written back as A
                // mapped to the one-element list [c].
                String newJson = SerializationUtils.toJsonString(memberConditionsMap);
                paramList.add(new Object[]{newJson, id});
            }
        }
        if (CollectionUtils.isNotEmpty(paramList)) {
            String updateSql = "update t_eb_centralrelation set fmeminfojson = ? where fid = ?";
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramList);
        }
    }

    /**
     * Converts snapshot JSON like the method above, collecting a CentralRelation for each
     * converted row under its old hash code, and then remaps those codes.
     */
    private void upgradeCentralRelationShot() {
        List<Object[]> jsonParamList = new ArrayList<>(16);
        Map<Integer, List<CentralRelation>> centralRelationShotMap = new LinkedHashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fshothashcode,fmeminfojson,fschemeid,fentityid,fentryseq from t_eb_centralrelation_shot");
        try (DataSet dataSet = DB.queryDataSet("queryCentralRelationShot", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows sharing an old hash code form one group, and one new code is computed per
                // group.
                int shotHashCode = row.getInteger("fshothashcode");
                String memberInfoJson = row.getString("fmeminfojson");
                if (StringUtils.isEmpty(memberInfoJson)) {
                    continue;
                }
                Map<String, MemberCondition> memberConditionMap = ObjectSerialUtil.parseObject(memberInfoJson, new TypeReference<LinkedHashMap<String, MemberCondition>>() {
                });
                // Wrap each single member condition into a list
                Map<String, List<MemberCondition>> memberConditionsMap = new HashMap<>(1);
                for (Map.Entry<String, MemberCondition> entry : memberConditionMap.entrySet()) {
                    List<MemberCondition> conditionList = new ArrayList<>(1);
                    conditionList.add(entry.getValue());
                    memberConditionsMap.put(entry.getKey(), conditionList);
                }
                // Each converted row is rebuilt as a CentralRelation, so the new hash reflects the
                // list-shaped member info.
                CentralRelation relation = new CentralRelation();
                relation.setSchemeId(row.getLong("fschemeid"));
                relation.setEntityId(row.getLong("fentityid"));
                relation.setSeq(row.getInteger("fentryseq"));
                relation.setCentralDimMemberInfo(memberConditionsMap);
                List<CentralRelation> relations = centralRelationShotMap.computeIfAbsent(shotHashCode, key -> new ArrayList<>(16));
                relations.add(relation);
                String newJson = SerializationUtils.toJsonString(memberConditionsMap);
                jsonParamList.add(new Object[]{newJson, row.getLong("fid")});
            }
        }
        // With no convertible snapshot rows there are no groups, so neither JSON nor hash codes
        // change.
        if (jsonParamList.isEmpty()) {
            return;
        }
        // Recompute the snapshot hash codes from the converted relations
        Set<Integer> hashCodeSet = new HashSet<>(16);
        List<Object[]> hashCodeParamList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<CentralRelation>> entry : centralRelationShotMap.entrySet()) {
            int oldHashCode = entry.getKey();
            List<CentralRelation> relations = entry.getValue();
            // Map.hashCode sums the hash of each entry, so the result does not depend on scheme
            // order. It does depend on the order of relations inside each scheme's list, which
            // follows the order the rows were read.
            Map<Long, List<CentralRelation>> centralRelationMap = relations.stream().collect(Collectors.groupingBy(CentralRelation::getSchemeId));
            int newHashCode = centralRelationMap.hashCode();
            // While a new code equals one already given to an earlier group, 1 is added. Example:
            // three groups all hashing to 500 become 500, 501 and 502.
            while (!hashCodeSet.add(newHashCode)) {
                newHashCode += 1;
            }
            hashCodeParamList.add(new Object[]{newHashCode, oldHashCode});
        }
        String updateSql = "update t_eb_centralrelation_shot set fmeminfojson = ? where fid = ?";
        // JSON is written by fid, but the remap below matches on fshothashcode, so it also reaches
        // rows with empty JSON that share a remapped old code.
        DB.executeBatch(DBRoute.of("epm"), updateSql, jsonParamList);
        if (CollectionUtils.isNotEmpty(hashCodeParamList)) {
            // The link table gets the same old-to-new pairs as the snapshot table, so its
            // references keep matching the snapshots. One statement per table maps every old code
            // at once, so a row given a new code equal to a later group's old code keeps it.
            StringBuilder cases = new StringBuilder();
            List<Object> caseParams = new ArrayList<>(hashCodeParamList.size() * 2);
            for (Object[] hashCodeParam : hashCodeParamList) {
                // Each pair adds its old code and then its new code, keeping placeholders and
                // parameters in step. Example: pairs old 10 to new 20 and old 20 to new 30 give
                // "when 10 then 20 when 20 then 30", so a row at 10 ends at 20, not 30.
                cases.append(" when ? then ?");
                caseParams.add(hashCodeParam[1]);
                caseParams.add(hashCodeParam[0]);
            }
            // The else branch leaves codes outside every remapped group unchanged.
            String updateSql2 = "update t_eb_centralrelshotrel set fshothashcode = case fshothashcode" + cases + " else fshothashcode end";
            // Both statements have the same placeholders, so the same parameter array serves the
            // link table and then the snapshot table.
            DB.execute(DBRoute.of("epm"), updateSql2, caseParams.toArray());
            String updateSql3 = "update t_eb_centralrelation_shot set fshothashcode = case fshothashcode" + cases + " else fshothashcode end";
            DB.execute(DBRoute.of("epm"), updateSql3, caseParams.toArray());
        }
    }
}
