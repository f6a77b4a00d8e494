/*
 * Runs one time during upgrade and gives every user who holds the source permission item on four
 * integration list entities a matching grant of the execute item. It finds the matching entries in
 * perm_userperm, builds one insert row per entry and batch-inserts them into
 * t_perm_userpermdetail, then clears the permission cache. A record under updateKey marks the step
 * done; it is written only after a successful copy, so a failed run is tried again on the next
 * upgrade.
 */
package kd.epm.eb.service.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class DataIntegrationExcutePermService implements IUpgradeService {

    //升级标识
    private static final String updateKey = "integration_excute_perm";
    //被复制的原权限项
    private static final String modify_perm_code = "4715a0df000000ac";
    //新增的执行权限项
    private static final String excute_perm_code = "4730fc9f000019ae";
    /**
     * The four entity types whose grants are copied; each is queried separately and stored as the
     * new row's entity type.
     */
    private static final List<String> entitys = Arrays.asList(
            "eb_integrationlist",
            "eb_integrationoutlist",
            "eb_integrationlist_nbg",
            "eb_integrationoutlist_nbg");


    /**
     * The upgrade arguments are not used; the result starts as successful and turns to failed only
     * if the copy throws.
     */
    public UpgradeResult beforeExecuteSqlWithResult( @SuppressWarnings("unused") String ver,
                                                     @SuppressWarnings("unused") String iteration,
                                                    @SuppressWarnings("unused")  String dbKey,
                                                    @SuppressWarnings("unused")  String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // Once recorded, later upgrades return success without querying or inserting again.
        if(UpdateRecordHelper.isUpdated(updateKey)){
            return result;
        }

        // A new transaction keeps the insert separate from any caller transaction, so marking
        // rollback on failure undoes just this copy.
        try(TXHandle tx = TX.requiresNew(updateKey)){
            //按原权限项的授权复制出执行权限
            try {
                upgradeExcutePerm();
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setLog(e.getMessage());
                result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
            }
        }

        if(result.isSuccess()){
            // The completion record is committed in its own transaction, separate from the copy's.
            try(TXHandle tx = TX.requiresNew("addRecord-upgrade-perm")){
                UpdateRecordHelper.addRecord(updateKey, null, null, true);
            }
        }
        return result;
    }

    public  void upgradeExcutePerm(){
       List<Object[]> params = new ArrayList<>(16);
        for(String entity : entitys){
            // Matches permission entries for this entity whose item is the source permission,
            // across all users.
            QFilter qFilter = new QFilter("entryentity.entitytype.number", "=", entity);
            qFilter.and("entryentity.permitem.id","=",modify_perm_code);
            DynamicObjectCollection perms  = QueryServiceHelper.query("perm_userperm",
                    "id,entryentity.id,entryentity.bizapp,entryentity.controlmode,entryentity.source,entryentity.bizroleid,entryentity.userfield,entryentity.dim_id,entryentity.dim_type,entryentity.includesub",
                    new QFilter[]{qFilter});
            for(DynamicObject perm : perms){
                // The twelve values follow the twelve columns of the insert statement in order.
                Object[] objParam = new Object[12];
                // Reusing the source header id attaches the new detail row to the same user
                // permission record.
                objParam[0] = perm.getString("id");
                // Each new row gets a fresh global id as its entry id, stored as a string.
                objParam[1] = DBServiceHelper.genGlobalLongId() + "";
                objParam[2] = perm.getString("entryentity.bizapp");
                objParam[3] = perm.getString("entryentity.controlmode");
                objParam[4] = perm.getString("entryentity.source");
                objParam[5] = perm.getLong("entryentity.bizroleid");
                objParam[6] = perm.getLong("entryentity.userfield");

                objParam[7] = perm.getLong("entryentity.dim_id");
                objParam[8] = perm.getString("entryentity.dim_type");
                objParam[9] = perm.getBoolean("entryentity.includesub");
                objParam[10] = entity;
                // Only the permission item differs from the copied entry; app, control mode,
                // source, role, user and dimension scope are kept.
                objParam[11] = excute_perm_code;
                params.add(objParam);
            }
        }
        // When no grant matched, both the insert and the cache clear are skipped.
        if(!params.isEmpty()){
            String excuteSql = "insert into t_perm_userpermdetail(fid,fentryid,fbizappid,fcontrolmode,fsource,fbizroleid,fuserid,fdimid," +
                    "fdimtype,fisincludesub,fentitytypeid,fpermitemid) " +
                    "values(?,?,?,?,?,?,?,?,?,?,?,?)";
            batchExcutePerm(excuteSql,params);
            //清除权限缓存
            PermissionServiceHelper.clearAllCache();
        }
    }

    private void batchExcutePerm(String sql,List<Object[]> params){
        // The batch runs against the sys database route, where the permission tables live.
        DB.executeBatch(DBRoute.of("sys"), sql, params);
    }




}
