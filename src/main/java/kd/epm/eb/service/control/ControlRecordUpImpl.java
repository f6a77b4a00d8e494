/*
 * Copies each budget model's control records into a new table keyed by model and business model,
 * before the upgrade SQL runs. beforeExecuteSqlWithResult reads the ids of models whose
 * freporttype is '7'. It then gives each model its single business model from
 * t_eb_bgmcontroldimension. For each pair it creates the new table and its three indexes if the
 * table is absent. If the old table t_eb_cr<modelId> exists, it empties the new table and copies
 * every row across. The old and new table names are collected during the loop and applied in one
 * batch to FTABLE in t_eb_bgcontrolindex after all copies are done.
 */
package kd.epm.eb.service.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ControlRecordUpImpl implements IUpgradeService {

    private static final DBRoute epm = BgBaseConstant.epm;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // Either early return hands back the result unchanged, apart from any error info that
        // getBussnessModel wrote into it.
        List<String> allBgmdModel = getAllBgmdModel();
        if (CollectionUtils.isEmpty(allBgmdModel)) {
            return result;
        }
        // getBussnessModel can record an error for some models and still return the mappings of
        // the others, so the migration goes ahead for those.
        Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);
        if (MapUtils.isEmpty(bussnessModel)) {
            return result;
        }
        creatNewRecordTable(bussnessModel);
        return result;
    }


    /**
     * 获取全量的预算模型
     * @return
     */
    public static List<String> getAllBgmdModel() {

        List<String> list = new ArrayList<>(16);
        // Only fid is read, and the ids are kept as strings; getBussnessModel turns them into
        // longs for its IN clause.
        try (DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '7'", null)) {

            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                list.add(row.getString("fid"));
            }
        }
        return list;
    }
    /**
     * 获取模型关系
     * @return
     */
    public static Map<Long,Long> getBussnessModel(List<String> modelList,UpgradeResult result) {

        Map<Long,Long> modelAndBuss = new HashMap<>(modelList.size());
        // Models dropped for a second business model stay dropped whatever rows follow.
        Set<Long> repeatedModels = new HashSet<>(16);

        // The caller has already returned on an empty model list, so the IN list here always has
        // at least one id.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension where ");
        sqlBuilder.appendIn("fmodel",IDUtils.toLongs(modelList).toArray());

        try (DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, sqlBuilder)) {
            while (ds != null && ds.hasNext()) {

                Row row = ds.next();
                //fbasedatafield 为空或为0时跳过
                if (row.getString("fbasedatafield") != null && !row.getString("fbasedatafield").equals("0")) {
                    //判断有没有存在
                    if (!modelAndBuss.containsKey(row.getLong("fmodel")) && !repeatedModels.contains(row.getLong("fmodel"))) {
                        // The first row with a usable business model for a model is the one that
                        // is kept.
                        modelAndBuss.put(row.getLong("fmodel"), row.getLong("fbasedatafield"));
                    }else{
                        // Any second usable row for the same model counts as a conflict, even one
                        // with the same business model. For rows (1,100), (1,100), (1,200): the
                        // first stores 1→100, the second removes model 1 and marks it repeated,
                        // and the third only sets the error again. Model 1 is absent from the
                        // result.
                        result.setErrorInfo(ResManager.loadKDString("预算控制维度存在两个业务模型，请先删除一个再进行手动升级。","bussnessMoldeUpImpl_0", "epm-eb-mservice"));
                        modelAndBuss.remove(row.getLong("fmodel"));
                        repeatedModels.add(row.getLong("fmodel"));
                    }
                }

            }
        }
        return modelAndBuss;
    }
    /**
     * 获取table filed
     * @param columnNames
     * @return
     */
    public static String getFiledSql(List<String> columnNames) {
        // A null return flows into the insert column list in creatNewRecordTable.
        if (columnNames == null || columnNames.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String columnName : columnNames) {

            stringBuilder.append(columnName).append(",");
        }
        // Drops the trailing comma, so ["fid","famount"] becomes "fid,famount".
        stringBuilder.deleteCharAt(stringBuilder.length()-1);
        return stringBuilder.toString();
    }

    /**
     * 获取全量的字段名
     * @param tableName
     * @return
     */
    public static List<String> getAllFile(String tableName) {

        // Names are lowercased so they match the lowercase fixed column list in getNotExitList.
        List<String> columnNames = DB.getColumnNames(epm,tableName);
        List<String> columnName_new = new ArrayList<>(columnNames.size());
        for (String columnName : columnNames) {

            columnName_new.add(columnName.toLowerCase());
        }
        return columnName_new;
    }

    /**
     * 创建新的记录表
     * @param table_new
     * @param bussnessModleId
     * @param filed
     */
    private static void creatTable(String table_new,Long bussnessModleId, List<String> filed) {
        // The table is built only when missing. An existing table keeps its columns on a rerun,
        // and no extra fields or indexes are added to it.
        if (!DB.exitsTable(epm, table_new)) {
            StringBuilder sql = new StringBuilder();
            // These fixed columns are the same names as the list in creatNewRecordTable, which is
            // what lets the extra-column calculation work.
            sql.append("create table ")
                    .append(table_new).append(" (")

                    .append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
                    .append("fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")//实体编码，业务编码
                    .append("fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")//单据编码，操作
                    .append("freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")//成员组织，主体组织
                    .append("freqaccountid bigint not null default 0, faccountid bigint not null default 0,")//科目，报表科目
                    .append("fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")//预算期间，币别，版本
                    .append("fatid bigint not null default 0, fctid bigint not null default 0, ")//项目，费用类型，
                    .append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ")//费用科目，指标
                    .append("famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")//申请金额，创建时间id，创建人id
                    .append("fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ', fentryid bigint not null default 0,");//规则表id，关联单据号，申请单id
            if(!filed.isEmpty()) {
                for (String field : filed) {

                    // Every extra column from the old table is declared bigint not null default 0,
                    // whatever its type was in the old table.
                    sql.append(field).append(" bigint not null default 0,");
                }
            }

            // Removes the comma after the last column definition before closing the parenthesis.
            sql.deleteCharAt(sql.length()-1).append(")");
            DB.execute(epm, sql.toString());


            // Index names are derived from the business model id, and all three indexes are
            // created only together with a new table.
            String index = BgControlUtils.getBgControlRecordIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(index).append(" ON ").append(table_new).append(" (fbizid)");
            DB.execute(epm, sql.toString());

            String entityIndex = BgControlUtils.getBgControlRecordEntityIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(entityIndex).append(" ON ").append(table_new).append(" (fentitynumber, fbiznumber)");
            DB.execute(epm, sql.toString());

            String oaIndex = BgControlUtils.getBgControlRecordOrgAccIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ").append(oaIndex).append(" ON ").append(table_new).append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
            DB.execute(epm, sql.toString());

        }
    }

    public static void creatNewRecordTable(Map<Long,Long> modelAndBuss) {
        StringBuilder updataSql = new StringBuilder();
        List<Object[]> updateList = new ArrayList<>(16);
        // The fixed column set of the new table. Old-table columns outside it are added as extra
        // columns.
        List<String> list = Lists.newArrayList("fid", "fmodelid", "fentitynumber", "fbizid",
                "fbiznumber", "foperation", "freqorgunitid", "forgunitid",
                "freqaccountid", "faccountid", "fbgperiodid", "fcurrencyid",
                "fversionid", "fatid", "fctid", "fdtid",
                "fmetricid", "famount", "fcreatetime", "fcreatorid",
                "fruleid", "frefbizid", "fentryid");
        for (Map.Entry<Long, Long> mapEntry : modelAndBuss.entrySet()) {
            Long modelId = mapEntry.getKey();
            Long bussmodelId = mapEntry.getValue();
            //记录表
            String table_old = "t_eb_cr" + modelId;
            // The name of the new table comes from both the model id and the business model id.
            String table_new = BgControlUtils.getBgControlRecordTable(modelId, bussmodelId);
            //填充分录字段
            List<String> allFile = getAllFile(table_old);
            // For example, old columns fid…fentryid plus fdim5 give notExitList [fdim5].
            List<String> notExitList = getNotExitList(list, allFile);
            String alltableFiled = getFiledSql(allFile);
            // The table is created before the old table's existence is checked, so a model without
            // old records still gets an empty new table.
            creatTable(table_new, bussmodelId, notExitList);
            if (DB.exitsTable(epm, table_old)) {
                StringBuilder sql = new StringBuilder();
                //更新t_eb_bgcontrolindex  表FTABLE
                updateList.add(new Object[]{table_new,table_old});
                //先清空新表，失败重新执行时不受影响
                sql.append( "TRUNCATE TABLE ").append(table_new);
                // Truncating first means a rerun after a failure does not insert the rows twice.
                DB.execute(epm, sql.toString());
                //把数据全部迁移过去
                sql.setLength(0);
                // The same column list is used on both sides. This works because the new table
                // holds every old column: the fixed ones plus the extras added in creatTable.
                sql.append("insert into ").append(table_new).append("(").append(alltableFiled).append(")")
                .append(" select  ").append(alltableFiled).append("  from ").append(table_old);
                DB.execute(epm, sql.toString());

            }
        }
        updataSql.append("update ").append("t_eb_bgcontrolindex")
                .append(" set FTABLE = ?")
                .append(" where FTABLE = ?");
        //更新索引表
        if(updateList != null && !updateList.isEmpty()){
            // Runs one update row per migrated model, and only when at least one old table was
            // found.
            DB.executeBatch(DBRoute.of("epm"), updataSql.toString(), updateList);
        }

    }

    /**
     * 筛选出新表里面原本不存在的字段，加入
     * @param list
     * @param allFile
     * @return
     */
    private static List<String> getNotExitList(List<String> list, List<String> allFile) {
        // Returns a copy of the old column names, in their old order, minus the fixed names.
        List<String> list_new = new ArrayList<>(16);
        list_new.addAll(allFile);
        list_new.removeAll(list);
        return list_new;

    }
}
