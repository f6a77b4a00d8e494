/*
 * Upgrade step, run before the SQL script, that grants import and export permission wherever query
 * permission was already granted on certain forms. For both user and role grants it reads the
 * detail rows holding the query permission item for two import forms and nine export forms. Each
 * row is encoded as a '!'-joined string tagged with the new permission item, and one new detail
 * row is batch-inserted per string. Both inserts run in one transaction, the permission cache is
 * then cleared, and an update record named by FLAG makes the step run only once.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class ImportExportPermUpServiceImpl implements IUpgradeService {

    /**
     * Key of the one-time update record; also names the transaction.
     */
    private static final String FLAG = "ImportExportPermUpServiceImpl";
    /**
     * Permission item of the existing query grants that are copied; the two ids below are the
     * items written into the copies.
     */
    private static final String QUERY_PERM_ID = "47150e89000000ac";
    private static final String IMPORT_PERM_ID = "4730fc9f000003ae";
    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";


    /**
     * 根据已有的查询权限，生成导入权限和导出权限两项
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // A recorded flag skips the whole migration, so re-running the upgrade does not duplicate
        // the inserted grants.
        if (!UpdateRecordHelper.isUpdated(FLAG)){

            try(TXHandle tx = TX.required(FLAG)){
                try {
                    // User and role inserts share this transaction, so a failure in either leaves
                    // neither committed.
                    upgradeUserPerm();;
                    upgradeRolePerm();
                    // Cleared after both inserts so later permission lookups are not served from
                    // caches built before the new rows existed.
                    PermissionServiceHelper.clearAllCache();
                    result.setSuccess(true);
                } catch (Exception e) {
                    tx.markRollback();
                    result.setSuccess(false);
                    result.setLog(e.getMessage());
                }
            }

            if (result.isSuccess()) {
                // The record is written only after the transaction has closed successfully; a
                // failed run leaves no flag, so a later run tries again.
                UpdateRecordHelper.addRecord(FLAG,null,null, true);
            }
        }
        return result;
    }


    /**
     * 用户赋权数据迁移
     * 1、导入权限：按相关表单的查询权限生成导入权限
     * 2、导出权限：按相关表单的查询权限生成导出权限
     */
    private void upgradeUserPerm() {
        Set<String> permDatas = getUserPermDatas();
        insertUserPermDatas(permDatas);
    }


    /**
     * 角色赋权数据迁移，规则同用户赋权
     */
    private void upgradeRolePerm() {
        Set<String> permDatas = getRolePermDatas();
        insertRolePermDatas(permDatas);
    }

    /**
     * Each string from getRolePermDatas is split back into id, role, form, app and permission item
     * in that order, so the index mapping must follow the concatenation there.
     */
    private void insertRolePermDatas(Set<String> permDatas) {
        DBRoute dbRoute = new DBRoute("sys");
        List<Object[]> newPermRowData = new ArrayList<>(16);
        for (String permData : permDatas) {
            String[] permDataArr = permData.split("!");
            String id = permDataArr[0];
            String roleId = permDataArr[1];
            String entityId = permDataArr[2];
            String bizAppId = permDataArr[3];
            String permId = permDataArr[4];

            //fid、fentryid、fseq、fcontrolmode、fpermitemid、finheritmode、fentitytypeid、fbizappid、froleid
            Object[] newRowData = new Object[9];
            // The new entry keeps the source row's fid, so it is attached to the same parent as
            // the query grant; fentryid is filled in below once ids are generated.
            newRowData[0] = id;
            newRowData[1] = null;
            newRowData[2] = 0;
            newRowData[3] = "";
            newRowData[4] = permId;
            newRowData[5] = "";
            newRowData[6] = entityId;
            newRowData[7] = bizAppId;
            newRowData[8] = roleId;
            newPermRowData.add(newRowData);
        }
        // Nothing is inserted and no ids are generated when no query grants were found.
        if (newPermRowData.size() > 0){
            // One generated id per row, assigned by position into the fentryid slot.
            String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
            for (int seq = 0; seq < newPermRowData.size(); seq++) {
                newPermRowData.get(seq)[1] = stringIds[seq];
            }
            String insertSql = "insert into t_perm_rolepermdetial(fid,fentryid,fseq,fcontrolmode,fpermitemid," +
                    "finheritmode,fentitytypeid,fbizappid,froleid)" +
                    " values(?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(dbRoute, insertSql, newPermRowData);
        }

    }

    /**
     * Returns a set of strings id!role!form!app!permItem. A row for a form in both lists, such as
     * eb_mydecompose_task, yields two strings differing only in the last part, so it gets both an
     * import and an export entry; the set removes exact repeats.
     */
    private Set<String> getRolePermDatas() {

        Set<String> permDatas = new HashSet<>(16);
        DBRoute dbRoute = new DBRoute("sys");
        List<String> importFormIds = Arrays.asList("eb_analyserpttemplatelist", "eb_mydecompose_task");
        // 查询导入权限角色赋权
        {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fbizappid,froleid,fentitytypeid from t_perm_rolepermdetial where ");
            sqlBuilder.appendIn("fentitytypeid", importFormIds.toArray());
            // Only rows granting the query permission item are read, so grants that already name
            // another item are never copied.
            sqlBuilder.append(" and fpermitemid = ?", new Object[]{QUERY_PERM_ID});
            DataSet dataSet = DB.queryDataSet("queryroleperm", dbRoute, sqlBuilder);
            try (dataSet) {
                for (Row row : dataSet) {
                    String id = row.getString("fid");
                    String roleId = row.getString("froleid");
                    String entityId = row.getString("fentitytypeid");
                    String appId = row.getString("fbizappid");
                    permDatas.add(id + "!" + roleId + "!" + entityId + "!" + appId + "!" + IMPORT_PERM_ID);
                }
            }
        }

        // Export is derived for nine forms, which include both import forms.
        List<String> exportFormIds = Arrays.asList("eb_analyserpttemplatelist", "eb_rpa_scheme", "eb_mydecompose_task",
                "eb_reportquery_new", "eb_approvebill_manage", "eb_approvebill", "eb_olapdataauditlog", "eb_executeanalyze",
                "eb_report_search");
        // 查询导出权限
        {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fbizappid,froleid,fentitytypeid from t_perm_rolepermdetial where ");
            sqlBuilder.appendIn("fentitytypeid", exportFormIds.toArray());
            sqlBuilder.append(" and fpermitemid = ?", new Object[]{QUERY_PERM_ID});
            DataSet dataSet = DB.queryDataSet("queryroleperm", dbRoute, sqlBuilder);
            try (dataSet) {
                for (Row row : dataSet) {
                    String id = row.getString("fid");
                    String roleId = row.getString("froleid");
                    String entityId = row.getString("fentitytypeid");
                    String appId = row.getString("fbizappid");
                    permDatas.add(id + "!" + roleId + "!" + entityId + "!" + appId + "!" + EXPORT_PERM_ID);
                }
            }
        }
        return permDatas;
    }

    /**
     * Parses strings from getUserPermDatas in the order id, user, model, app, form, permission
     * item, which differs from the role layout; user and model ids are parsed as longs, so a value
     * that is not a number throws and rolls back the whole migration.
     */
    private void insertUserPermDatas(Set<String> permDatas) {
        DBRoute dbRoute = new DBRoute("sys");

        List<Object[]> newPermRowData = new ArrayList<>(16);
        for (String permData : permDatas) {
            String[] permDataArr = permData.split("!");
            String id = permDataArr[0];
            Long userId = Long.parseLong(permDataArr[1]);
            Long dimId = Long.parseLong(permDataArr[2]);
            String bizAppId = permDataArr[3];
            String entityId = permDataArr[4];
            String permId = permDataArr[5];

            //fid、fentryid、fseq、fcontrolmode、fpermitemid、fentitytypeid、fbizappid、fsource、fbizroleid、fuserid、fdimtype、fdimid、fisincludesub
            Object[]  newRowData = new Object[13];
            newRowData[0] = id;
            newRowData[1] = null;
            newRowData[2] = 0;
            // Control mode, source, business role, dimension type and include-sub columns get
            // fixed values, unlike role rows where control and inherit mode are empty; only the
            // permission item, form, app, user and model come from the source row.
            newRowData[3] = "10";
            newRowData[4] = permId;
            newRowData[5] = entityId;
            newRowData[6] = bizAppId;
            newRowData[7] = "1";
            newRowData[8] = 0;
            newRowData[9] = userId;
            // The dimension type matches the filter in getUserPermDatas, so fdimid keeps holding a
            // model id.
            newRowData[10] = "epm_model";
            newRowData[11] = dimId;
            newRowData[12] = "0";
            newPermRowData.add(newRowData);
        }

        if (newPermRowData.size() > 0){
            String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
            for (int seq = 0; seq < newPermRowData.size(); seq++) {
                newPermRowData.get(seq)[1] = stringIds[seq];
            }
            String insertSql = "insert into t_perm_userpermdetail(fid,fentryid,fseq,fcontrolmode,fpermitemid," +
                    "fentitytypeid,fbizappid,fsource,fbizroleid,fuserid,fdimtype,fdimid,fisincludesub)" +
                    " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(dbRoute, insertSql, newPermRowData);
        }

    }

    /**
     * Same two-query shape as getRolePermDatas, but strings are id!user!model!app!form!permItem.
     * Example: a user row on eb_analyserpttemplatelist with query permission becomes one string
     * ending in IMPORT_PERM_ID and another ending in EXPORT_PERM_ID.
     */
    private Set<String> getUserPermDatas() {

        Set<String> permDatas = new HashSet<>(16);
        List<String> importFormIds = Arrays.asList("eb_analyserpttemplatelist", "eb_mydecompose_task");
        DBRoute dbRoute = new DBRoute("sys");
        // 查询导入权限用户赋权
        {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fbizappid,fuserid,fdimid,fentitytypeid from t_perm_userpermdetail where ");
            sqlBuilder.appendIn("fentitytypeid", importFormIds.toArray());
            sqlBuilder.append(" and fpermitemid = ?", new Object[]{QUERY_PERM_ID});
            // Only grants scoped to a model are copied; grants with any other dimension type get
            // no import or export entry here.
            sqlBuilder.append(" and fdimtype = ?", new Object[]{"epm_model"});
            DataSet dataSet = DB.queryDataSet("queryuserperm", dbRoute, sqlBuilder);
            try (dataSet) {
                for (Row row : dataSet) {
                    String id = row.getString("fid");
                    String userId = row.getString("fuserid");
                    String modelId = row.getString("fdimid");
                    String bizAppId = row.getString("fbizappid");
                    String entityId = row.getString("fentitytypeid");
                    permDatas.add(id + "!" + userId + "!" + modelId + "!" + bizAppId + "!" + entityId +"!" + IMPORT_PERM_ID);
                }
            }
        }

        List<String> exportFormIds = Arrays.asList("eb_analyserpttemplatelist", "eb_rpa_scheme", "eb_mydecompose_task",
                "eb_reportquery_new", "eb_approvebill_manage", "eb_approvebill", "eb_olapdataauditlog", "eb_executeanalyze",
                "eb_report_search");
        // 查询导出权限
        {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fbizappid,fuserid,fdimid,fentitytypeid from t_perm_userpermdetail where ");
            sqlBuilder.appendIn("fentitytypeid", exportFormIds.toArray());
            sqlBuilder.append(" and fpermitemid = ?", new Object[]{QUERY_PERM_ID});
            sqlBuilder.append(" and fdimtype = ?", new Object[]{"epm_model"});
            DataSet dataSet = DB.queryDataSet("queryuserperm", dbRoute, sqlBuilder);
            try (dataSet) {
                for (Row row : dataSet) {
                    String id = row.getString("fid");
                    String userId = row.getString("fuserid");
                    String modelId = row.getString("fdimid");
                    String bizAppId = row.getString("fbizappid");
                    String entityId = row.getString("fentitytypeid");
                    permDatas.add(id + "!" + userId + "!" + modelId + "!" + bizAppId + "!" + entityId +"!" + EXPORT_PERM_ID);
                }
            }
        }
        return permDatas;
    }
}
