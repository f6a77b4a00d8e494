/*
 * Upgrade step, run after the SQL script, that removes duplicate dimension-member permission main
 * records. It reads every main record and groups them by model, dimension numbers, user, business
 * control range and permission group. One record per group is kept, as chosen by
 * MembPermRecordUtil.getNewRecord, and the others are queued. The queued records get their details
 * loaded, go through the main and detail save calls, and are deleted by id, all in one transaction
 * that rolls back on any exception.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * 数据权限 - 维度成员权限 - 去除主表重复记录
 *
 * 通过搜索主表并基于条件判断，剔除重复记录，同时删除明细重复记录
 */
public class DelRepMemberPermService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,  String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Success is set first so the early returns for no records or no duplicates still report
        // success.
        result.setSuccess(true);

        //读取旧数据
        Map<Long, DimMembPermRecord> allMainRecord = MembPermRecordUtil.readAllMainRecord();

        if(allMainRecord.isEmpty()){
            return result;
        }

        //重复记录
        Map<String, DimMembPermRecord> mainRecordMap = new HashMap<String, DimMembPermRecord>(16);
        Map<Long, DimMembPermRecord> toDelRecords = new HashMap<>(16);
        allMainRecord.forEach((id, record) -> {
            String key = record.getModelId()
                    + "!" + record.getDimNumsStr()
                    + "!" + record.getUid()
                    + "!" + record.getBizCtrlRangeId()
                    +"!" + record.getPermGrop().getValue();
            DimMembPermRecord _record = mainRecordMap.get(key);
            if( _record != null){
                DimMembPermRecord newRecord = MembPermRecordUtil.getNewRecord(_record,record);
                // getNewRecord picks the survivor of the pair: if it is the kept record the
                // current one is dropped, otherwise the kept one is dropped and replaced, so a
                // third clash is compared with the winner.
                if(newRecord.getId().equals(_record.getId())){
                    //主表的重复数据
                    toDelRecords.put(record.getId(), record);
                } else {
                    toDelRecords.put(_record.getId(), _record);
                    mainRecordMap.put(key, record);
                }
            } else {
                mainRecordMap.put(key, record);
            }
        });

        if(toDelRecords.isEmpty()){
            return result;
        }

        // 需要更新的主表
        List<DimMembPermRecord> backRecordList = new ArrayList<DimMembPermRecord>(toDelRecords.values());
        //读取明细详细数据
        MembPermRecordUtil.fillDetailRecord(toDelRecords);

        //开启事务
        //处理详情数据
        try(TXHandle tx = TX.required("DelRepMemberPermService")){

            try {
                //保存 删除
                MembPermRecordUtil.batchSaveMainRecord(backRecordList, true);
                MembPermRecordUtil.saveDetailRecord(backRecordList, false, true);

                //删除主表重复数据 删除明细重复数据
                MembPermRecordUtil.delPermRecord(null, toDelRecords.keySet());

            } catch (Exception e) {
                // Failure is reported through the result with the exception message rather than
                // rethrown.
                tx.markRollback();
                result.setSuccess(false);
                result.setLog(e.getMessage());
            }
        }

        return result;
    }

}
