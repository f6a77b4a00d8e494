/*
 * Handles external calls into the budget system. It checks caller maps, logs raw requests to
 * eb_adjustimpllog, creates dimension members, and turns business-bill entries into adjustment
 * bills whose amounts are added into the OLAP cube. Both adjust and adjustAudio start from the
 * control params that BgControlCallerImpl returns for the bill, reduce them to per-cell String
 * maps of dimension number to member number plus working amount keys, check balances, save the
 * bill and then save the amounts. adjustAudio, through AddOlapDimension_new, moves quota from
 * existing project members to the member named by new_dimmemNumber, creating that member first
 * when it is absent. Distributed locks and requiresNew transactions wrap member creation, bill
 * saving and the cube write, while parentMem, exitDimension and exitDimmemId are instance state
 * written by one helper and read by another during a call.
 */
package kd.epm.eb.service.adjuest;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.ProjectOperationEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * 外部调用预算系统服务类
 */
public class AdjustExternalInvokeServiceImpl implements IAdjustExternalInvokeService {

    public static final String CONTROL_VERSION_CACHE = "CONTROL_VERSION_CACHE";
    /**
     * Working keys put into each per-cell String map next to the dimension entries: KEY_BUDGET
     * holds the budget read from the balance query, KEY_ADJUST the signed change and FINALBUDGET
     * their sum. removeMapOtherDataAndGetList and removeOtherData strip these keys before a map is
     * written to the cube.
     */
    public static final String KEY_BUDGET = "budget";
    public static final String KEY_ADJUST = "adjust";
    public static final String FINALBUDGET = "finaladjust";
    /**
     * Key in the caller's dimmember map that holds the operation code. It is compared against
     * ProjectOperationEnum indexes to choose between the query-only, submit and bill-writing
     * paths, and to pick the sign and reason text of a transfer.
     */
    public static final String RESTOREDATA = "restoreData";
    /**
     * Set by getParentMessage and read by getParentDyn, so creatMem must call them in that order
     * on the same instance.
     */
    private Member parentMem;
    /**
     * Both are written by queryDimAndDimmenberByModel while it scans the dimension whose number
     * equals dimmember dimNum; exitDimmemId is set only when a member with the requested new
     * number is found there.
     */
    private Dimension exitDimension;
    private Long exitDimmemId;
    private static final Log log = LogFactory.getLog(AdjustExternalInvokeServiceImpl.class);

    //验证，并且保存到新表。
    @Override
    public String adjustAudio(DynamicObject dynamicObject, Map<String, Object> dimmember) {

        //校验参数
        verify(dimmember);

        //保留原始数据，用于日志分析。
        saveDataToLogTable(dynamicObject,dimmember);
        
        // The request is logged only after verify and saveDataToLogTable have succeeded; a failed
        // check throws before any log line is written.
        log.info("adjustAudio : dynamicobect"+dynamicObject.toString());
        log.info("adjustAudio : dimmember"+dimmember);

       // saveDataToLogTable commits in its own requiresNew transaction, so the raw request row
       // stays even when the adjustment below fails and its exception reaches the caller.
       return AddOlapDimension_new(dynamicObject,dimmember);

    }

    /**
     * 实行预算调整
     *
     * @param dynamicObject
     * @param dimmember
     * @return
     */
    @Override
    public String adjust(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // dimmember must carry filed, the property of the bill whose value becomes each cell's
        // adjust amount. Amounts are signed: a negative value takes budget away and is checked
        // against the balance, and a positive one adds budget without a balance check.
        log.info("dynamicobect" + dynamicObject.toString());
        log.info("dimmember" + dimmember);
        try {
            //校验dimmember参数
            chenckAdjustfiled(dimmember);
            //根据dimMember的filed中设置的查询olap返回dimenber信息
            Collection<IControlParam> iControlParams = queryOlapData(dynamicObject,dimmember);
            // The model is taken from the first control param. An empty result throws here and
            // ends as KDBizException in the outer catch.
            BizModel model = ((IBudgetBalance) iControlParams.toArray()[0]).getBizModel();
            //封装为adjustMap<数据对象,<预算，调整值>>
            Map<String, Map<String, Member>> numberAndDimemberId = new HashMap<>(16);
            // Filled by getDimension inside getAdjustMap with the model's non-preset dimensions in
            // dseq order; list index j later becomes bill column customdim j+1.
            LinkedList<Dimension> defDimension=new LinkedList<>();
            // numberAndDimemberId is filled inside getAdjustMap with only the leaf members of each
            // dimension, keyed by number, and is what the bill builder uses to turn member numbers
            // back into ids.
            Map<String, Map<String, String>> adjustMap = getAdjustMap(iControlParams,model,dimmember,numberAndDimemberId,defDimension);
            // 加分布式锁+事务，防止并发调整。
            DLock lock = DLock.create("eb/AdjustIAdjustExternal");
            // The lock name is fixed, so every adjust call in the cluster runs its balance read,
            // check and save one at a time; without it two calls could both pass checkBalance
            // against the same balance.
            try {
                // Waits up to 30 * 1000 = 30000 for the lock; on timeout the else branch throws
                // and the outer catch rewraps the message.
                boolean locked = lock.tryLock(30 * 1000);
                if (locked) {

                    //获得预算余额
                    Collection<IBudgetBalance> newBalances= getNewBalances(adjustMap,model);

                    // Balances must be merged into adjustMap before checkBalance, which parses the
                    // budget and balance strings that this step adds to each entry.
                    putBudgetToAdjustList(adjustMap, newBalances);

                    //校验预算是否足够进行调整。
                    checkBalance(adjustMap);

                    //剔除调整值为0的数据
                    removeAdjustIdZeroValue(adjustMap);

                    //保存电子表单
                    createAdjustBillByAdjustMap(adjustMap, dynamicObject, numberAndDimemberId, model,defDimension);

                    // After this call each map holds only dimension numbers plus the money field,
                    // the form that saveOlapData and getReturnData expect; the maps inside
                    // adjustMap are changed in place and the list holds those same objects.
                    List<Map<String, String>> adjustList = removeMapOtherDataAndGetList(adjustMap, false);
                    // saveOlapData opens its batch with increment on, so each amount is added to
                    // the cell's current value rather than replacing it.
                    saveOlapData(adjustList,model.getId(),model.getCubeNumber());

                    //返回调整值
                    return getReturnData(adjustList);
                } else {
                    // getLockErrorMessage picks its second text only for the exact argument
                    // audit/control, so this call gets the general lock-failure message.
                    throw new KDBizException(getLockErrorMessage("AdjustExternalInvokeServiceImpl/control"));
                }
            } catch (Exception ex) {
                // Rethrown unchanged so the finally block still releases the lock and the outer
                // catch does the wrapping.
                throw ex;
            } finally {
                lock.unlock();
            }
        } catch (Exception ex) {
            // Every failure, including validation, lock timeout and OLAP errors, reaches the
            // caller as a KDBizException carrying only the original message; the stack trace is
            // kept only in the log.
            log.error("adjust-error", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public String creatMem(Map<String, Object> MemberMessage) {
       // Unlike adjust, this method reports failures through its return value: the caller receives
       // the exception message text, or success when member creation completed.
       try{
           //检验参数是否为空
           checkMemberMessage(MemberMessage);
           //获得体系
           BizModel bizModel=CommonUtils.getModel(MemberMessage.get("modelNumber").toString());

           //验证维度编码
           checkDim(MemberMessage,bizModel);

           //获得父节点
           DynamicObject parentMessage=getParentMessage(MemberMessage,bizModel);

           //将Map的内容整理到dimmember中
           Map<String,Object> dimmemberMap=putMessageToDimmemberMap(MemberMessage,bizModel);

           //根据传入的参数创建维度
           createMemByAdjust(MemberMessage,dimmemberMap,bizModel,parentMessage);

       }catch (Exception ex){
          return ex.getMessage();
       }
       return "success";
    }

    /**
     * Builds the small dimmember shape that createMemberToEb and createMemberToBcm read, with
     * dimId and dimNum taken from the model's dimension; checkDim has already confirmed that the
     * number exists in the model.
     */
    private Map<String, Object>  putMessageToDimmemberMap(Map<String, Object> memberMessage, BizModel bizModel) {
       Map<String, Object> dimmember=new HashMap<>(16);
       String  dimNumber= memberMessage.get("dimNumber").toString();
       kd.epm.eb.common.model.Dimension dimension= bizModel.getDimension(dimNumber);
        dimmember.put("dimId",dimension.getId());
        dimmember.put("dimNum",dimension.getNumber());
        return dimmember;
    }

    /**
     * The consolidation member is created first, under a lock and in its own transaction, and only
     * when a bcm_model row shares the EB model's id; its tree row id is then reused for the EB
     * member so both stores carry the same id.
     */
    private void createMemByAdjust(Map<String, Object> memberMessage,Map<String, Object> dimmemberMap, BizModel bizModel,DynamicObject parentMessage)
    {
        DynamicObject object=null;
        String dimMemNumber=memberMessage.get("dimMemNumber").toString();
        String dimMemName= memberMessage.get("dimMemName").toString();
        DLock lock = DLock.create("eb/AdjustcreateMemByAdjust");
        // requiresNew isolates the consolidation writes; markRollback in the catch undoes them
        // when the lock times out or any save fails.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                boolean locked = lock.tryLock(30 * 1000);
                if (locked) {
                    if(isExitModel(bizModel))
                         object= createMemberToBcm(dimMemNumber, dimMemName,dimmemberMap,parentMessage,bizModel);
                } else {
                    throw new KDBizException(getLockErrorMessage("AdjustExternalInvokeServiceImpl/control"));
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            } finally {
                lock.unlock();
            }
        }

        // When no consolidation member was made, because the model has no bcm_model row or
        // createMemberToBcm returned null for a non-EB model, a fresh global id is used instead.
        Long id=(object==null ? DBServiceHelper.genGlobalLongId() : object.getLong("id"));
        String dimNumber= dimmemberMap.get("dimNum").toString();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(bizModel.getId());

        // The EB member and its view member are written after the consolidation transaction has
        // closed, so a failure here leaves the consolidation member in place.
        createMemberToEb(id,dimMemNumber,dimMemName,dimmemberMap,parentMessage,bizModel,modelCache);

        // Called for the member's dimension once the tree row and its view member have been saved.
        ViewMemberManager.getInstance().syncOlapData(bizModel.getId(), dimNumber);

    }


    /**
     * True when a bcm_model row has the same id as the EB model, which is what makes
     * createMemByAdjust also write the consolidation member.
     */
    private boolean isExitModel(BizModel bizModel) {
        if (QueryServiceHelper.exists("bcm_model",new QFilter[]{new QFilter("id", "=",bizModel.getId())}))
            return true;
        return false;
    }


    // 查询父节点是否存在，根据基础资料查询父节点
    private DynamicObject getParentMessage(Map<String, Object> memberMessage, BizModel bizModel) {

        // Without parentNumber the parent is the member whose number equals the dimension number.
        // With one, that member must exist, and a leaf that already holds cube data is refused,
        // because createMemberToEb would turn it into a non-leaf parent.
        Object parentNumber=memberMessage.get("parentNumber");
        String dimNumber=memberMessage.get("dimNumber").toString();
        kd.epm.eb.common.model.Dimension dimension= bizModel.getDimension(dimNumber);
        //未传入父节点，使用默认父节点
        if(parentNumber==null)
        {
            parentMem=CommonUtils.getMemberByNumber(dimension,bizModel.getId(),dimNumber);
            if(parentMem==null)
                throw new KDBizException(ResManager.loadKDString("相应的维度成员不存在。","AdjustExternalInvokeServiceImpl_0", "epm-eb-mservice"));
        }else {
            parentMem=CommonUtils.getMemberByNumber(dimension,bizModel.getId(),parentNumber.toString());
            if(parentMem==null)
                throw new KDBizException(ResManager.loadKDString("传入的父节点在维度成员中不存在。","AdjustExternalInvokeServiceImpl_1", "epm-eb-mservice"));
            // existData is asked only about this single member id in the given dimension.
            Set<Long> memberIds=new HashSet<>(16);
            memberIds.add(parentMem.getId());
            IOlapServiceCaller olapServiceCaller=new OlapServiceCaller();
            if(parentMem.isLeaf()
                     &&olapServiceCaller.existData(bizModel.getId(),dimNumber,memberIds))
                throw new KDBizException(ResManager.loadKDString("父节点存在数据，不能创建下级。","AdjustExternalInvokeServiceImpl_2", "epm-eb-mservice"));
        }
            // getParentDyn reads the parentMem field set just above rather than receiving it as a
            // parameter.
            return getParentDyn(bizModel,dimension);
    }

    //根据维度编码，查询父节点
    private DynamicObject getParentDyn(BizModel bizModel,kd.epm.eb.common.model.Dimension dimension) {

        // Looks the parent up in epm_userdefinedmembertree by model and parentMem id, loading the
        // fields createMemberToEb needs: id, number, longnumber, isleaf and level.
        QFBuilder qf=new QFBuilder("model","=",bizModel.getId());

        qf.add("id", "=", parentMem.getId());
        return BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,number,longnumber,isleaf,level", qf.toArray());
    }

    //验证维度编码是否存在
    private void checkDim(Map<String, Object> memberMessage,BizModel bizModel) {
        // The dimension number must be one of the numbers that CommonUtils lists for the model;
        // the comparison is exact and case-sensitive.
        List<String> allDimNumber= CommonUtils.getAllDimNumber(bizModel.getId());
        String  dimNumber=memberMessage.get("dimNumber").toString();
        if(!allDimNumber.contains(dimNumber))
            throw new KDBizException(ResManager.loadKDString("传入的维度编码在体系中不存在，请检查。","AdjustExternalInvokeServiceImpl_3", "epm-eb-mservice"));
        }

    //验证不为Null
    private void checkMemberMessage(Map<String, Object> memberMessage) {
        // Checks run in a fixed order, map first, then modelNumber, dimNumber, dimMemNumber and
        // dimMemName; the first missing or empty value decides the message. parentNumber is
        // optional and is not checked here.
        if(memberMessage==null)
            throw new KDBizException(ResManager.loadKDString("传入的map为空,请检查。","AdjustExternalInvokeServiceImpl_4","epm-eb-mservice"));

        if(memberMessage.get("modelNumber")==null||StringUtils.isEmpty(memberMessage.get("modelNumber").toString()))
            throw new KDBizException(ResManager.loadKDString("传入的体系编码为空,请检查。","AdjustExternalInvokeServiceImpl_5", "epm-eb-mservice"));

        if(memberMessage.get("dimNumber")==null||StringUtils.isEmpty(memberMessage.get("dimNumber").toString()))
            throw new KDBizException(ResManager.loadKDString("传入的维度编码为空,请检查。","AdjustExternalInvokeServiceImpl_6", "epm-eb-mservice"));

        if(memberMessage.get("dimMemNumber")==null||StringUtils.isEmpty(memberMessage.get("dimMemNumber").toString()))
            throw new KDBizException(ResManager.loadKDString("传入的维度成员编码为空,请检查。","AdjustExternalInvokeServiceImpl_7","epm-eb-mservice"));

        if(memberMessage.get("dimMemName")==null||StringUtils.isEmpty(memberMessage.get("dimMemName").toString()))
            throw new KDBizException(ResManager.loadKDString("传入的维度成员名称为空,请检查。","AdjustExternalInvokeServiceImpl_8", "epm-eb-mservice"));


    }

    /**
     * Serialises the per-cell maps to a JSON array; an IOException is rewrapped as KDBizException.
     */
    private String getReturnData(List<Map<String, String>> adjustList) {
        try {
           return JSONUtils.toString(adjustList);
        } catch (IOException e) {
          throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Example: a map holding Account A1, budget 100, adjust -20, balance 80 and finaladjust 80
     * leaves as Account A1 plus the money field -20. The maps inside adjustMap are changed in
     * place.
     */
    private List<Map<String, String>> removeMapOtherDataAndGetList(Map<String, Map<String, String>> adjustMap,boolean b) {

        List<Map<String, String>> adjustList = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
            mapEntry.getValue().remove(KEY_BUDGET);
            String removeValue = mapEntry.getValue().remove(KEY_ADJUST);
            mapEntry.getValue().remove("balance");
            mapEntry.getValue().remove(FINALBUDGET);
            mapEntry.getValue().put(FacTabFieldDefEnum.FIELD_MONEY.getField(), removeValue);
            adjustList.add(mapEntry.getValue());
        }
        return  adjustList;
    }

    //生成调整单
    private void createAdjustBillByAdjustMap(Map<String, Map<String, String>> adjustMap,DynamicObject dynamicObject,Map<String, Map<String, Member>> numberAndDimemberIdMap,BizModel model,LinkedList<Dimension> defDimension) {
        // Builds one eb_adjustbill for the whole adjustMap inside its own transaction. Header
        // dimensions come from the first map in HashMap iteration order, so the header reflects
        // only that map's DataType, Version, Year, ChangeType and Currency.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The bill number comes from the code rule of eb_adjustbill, with no property
                // stamped on the template object.
                String codeRuleNumber=getCodeRuleNumber("eb_adjustbill",null);
                Long userId = UserUtils.getUserId();
                DynamicObject adjpstbillDoc= BusinessDataServiceHelper.newDynamicObject("eb_adjustbill");
                long  adjpstId=GlobalIdUtil.genGlobalLongId();
                adjpstbillDoc.set("billno", codeRuleNumber);
                adjpstbillDoc.set("billstatus", "E");
                adjpstbillDoc.set("applier", userId);
                adjpstbillDoc.set("applydate", TimeServiceHelper.now());
                adjpstbillDoc.set("billtype", "1");
                String entityName=getEntityName(dynamicObject);
                String number=getbillNumber(dynamicObject);
                // The reason text names the source bill's form display name and its number or
                // billno; either may be an empty string when not found.
                adjpstbillDoc.set("adjustreason",ResManager.loadResFormat("“%1”调整单,编码为“%2”。","AdjustExternalInvokeServiceImpl_9", "epm-eb-mservice",entityName,number));
                setUserMessage(adjpstbillDoc,userId);

                DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
                Map<String, String> entryHand = adjustMap.get(adjustMap.keySet().toArray()[0]);
                adjpstbillDoc.set("model", model.getId());
                adjpstbillDoc.set("datatype", numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber()).get(entryHand.get(SysDimensionEnum.DataType.getNumber())).getId());
                adjpstbillDoc.set("version", numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber()).get(entryHand.get(SysDimensionEnum.Version.getNumber())).getId());
                adjpstbillDoc.set("year", numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber()).get(entryHand.get(SysDimensionEnum.Year.getNumber())).getId());
                adjpstbillDoc.set("changetype", numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber()).get(entryHand.get(SysDimensionEnum.ChangeType.getNumber())).getId());
                adjpstbillDoc.set("currency", numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber()).get(entryHand.get(SysDimensionEnum.Currency.getNumber())).getId());
                adjpstbillDoc.set("id",adjpstId);
                // isExitNumber lists distinct period ids in the order they were added to
                // multperiod; isExitkey maps each entity!account!custom-members text to the index
                // of the first row that had it.
                List<String> isExitNumber =new ArrayList<>(16);
                Map<String, String> isExitkey =new HashMap<>(16);
                DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
                int i=0;
                // Trace with rows 0 (E1!A1!, P1), 1 (E1!A1!, P2) and 2 (E2!A1!, P1): row 0 gets
                // ordersign 0:1 and adds P1; row 1 reuses index 0 from isExitkey and gets 0:2 for
                // the new P2; row 2 gets no ordersign because P1 is already listed.
                for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
                    StringBuilder stringBuilder=new StringBuilder();
                    DynamicObject doc = adjdetailentity.addNew();
                    Map<String, String> entry = mapEntry.getValue();
                    doc.set("seq", i + 1);

                    Member member_entity = numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber()).get(entry.get(SysDimensionEnum.Entity.getNumber()));
                    Member member_account = numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber()).get(entry.get(SysDimensionEnum.Account.getNumber()));

                    doc.set("entity",member_entity.getId());
                    stringBuilder.append(member_entity.getNumber()).append("!");
                    doc.set("account",member_account.getId());
                  stringBuilder.append(member_account.getNumber()).append("!");
                    // Each non-preset dimension j fills customdim j+1, with no upper bound here;
                    // the member number is resolved among leaf members only, as loaded by
                    // queryAllDimmems.
                    for (int j=0;j<defDimension.size();j++){
                     Member member_def= numberAndDimemberIdMap.get(defDimension.get(j).getNumber()).get(entry.get(defDimension.get(j).getNumber()));
                        doc.set("customdim"+(j+1), member_def.getId());
                        stringBuilder.append(member_def.getNumber()).append("!");
                    }
                    Member member_period= numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entry.get(SysDimensionEnum.Period.getNumber()));
                    // value is the index of the first row that had this key, or this row's own
                    // index when the key is new.
                    String value = isExitkey.get(stringBuilder.toString());
                    if(value==null)
                    {
                        value=i+"";
                    }
                    if(!isExitNumber.contains(member_period.getId().toString())) {
                            DynamicObject periodDoc = multperiod.addNew();
                            periodDoc.set("fbasedataid", member_period.getId());
                            doc.set("ordersign", value + ":" + (isExitNumber.size() + 1));
                            isExitNumber.add(member_period.getId().toString());
                    }
                        if(!isExitkey.containsKey(stringBuilder.toString())){
                            isExitkey.put(stringBuilder.toString(),i+"");
                        }
                    doc.set("period", numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entry.get(SysDimensionEnum.Period.getNumber())).getId());
                    // budgetdata is parsed from the KEY_BUDGET string that putBudgetToAdjustList
                    // put into the entry.
                    doc.set("budgetdata", new BigDecimal(entry.get(KEY_BUDGET)));
                    doc.set("adjustdata", entry.get(KEY_ADJUST));
                    // removeAdjustIdZeroValue has already dropped numerically zero rows; this
                    // check compares text, so only the exact string 0 would trigger it.
                    if(entry.get(KEY_ADJUST).equals("0"))
                        throw new KDBizException(ResManager.loadKDString("调整数为零，请确认。","AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice"));
                    doc.set("finaldata", entry.get(FINALBUDGET));
                    i++;
                }
                // Written directly through BusinessDataWriter within the transaction opened above.
                BusinessDataWriter.save(adjpstbillDoc.getDynamicObjectType(), new Object[]{adjpstbillDoc});
            } catch (Exception e) {
                // Any failure rolls back the bill and is rethrown with its message only.
                tx.markRollback();
                log.error("createAdjustBill_new", e);
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Returns number when the bill type has that property, otherwise billno, otherwise an empty
     * string.
     */
    private String getbillNumber(DynamicObject dynamicObject) {
        IDataEntityProperty number_p =dynamicObject.getDynamicObjectType().getProperties().get("number");
        IDataEntityProperty billno_p =dynamicObject.getDynamicObjectType().getProperties().get("billno");
        if(number_p!=null)
        {
            return dynamicObject.getString("number");
        }else if(billno_p!=null)
        {
            return dynamicObject.getString("billno");
        }else {
            return "";
        }
    }

    /**
     * Finds the form in bos_formmeta whose number equals the entity's extend name and returns its
     * name, or an empty string when no form matches.
     */
    private String getEntityName(DynamicObject dynamicObject) {
        DynamicObject entitys = QueryServiceHelper.queryOne("bos_formmeta", "number,name", new QFilter[]{new QFilter("number", "=", dynamicObject.getDataEntityType().getExtendName())});
        String name="";
        if(entitys!=null)
        {
            name=entitys.getString("name");
            if(name==null||name.isEmpty())
               return name;
        }
        return name;
    }

    /**
     * Keys are gathered first and removed after the loop, because removing from a HashMap while
     * iterating its entrySet raises ConcurrentModificationException. The comparison is numeric, so
     * 0.00 also counts as zero.
     */
    private void removeAdjustIdZeroValue(Map<String, Map<String, String>> adjustMap) {
        List<String> removeKey=new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
            Map<String, String> value = mapEntry.getValue();
            String adjust=value.get(KEY_ADJUST);
            BigDecimal bigDecimal_adjust=new BigDecimal(adjust);
            if(bigDecimal_adjust.compareTo(BigDecimal.ZERO)==0)
                removeKey.add(mapEntry.getKey());
        }

        for (String key: removeKey) {
            adjustMap.remove(key);
        }
    }

    //校验预算余额是否充足
    private void checkBalance(Map<String, Map<String, String>> adjustMap) {
        // Only decreases are checked: balance plus adjust must stay at or above zero. Example:
        // balance 50 with adjust -80 gives -30 and throws, while adjust +80 always passes.
        // finaladjust is budget plus adjust, e.g. budget 100 with adjust -80 gives 20.
        for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
            Map<String, String> value = mapEntry.getValue();
            String adjust=value.get(KEY_ADJUST);
            String balance=value.get("balance");
            String budget=value.get(KEY_BUDGET);
            BigDecimal bigDecimal_adjust=new BigDecimal(adjust);
            BigDecimal bigDecimal_balance=new BigDecimal(balance);
            BigDecimal bigDecimal_budget=new BigDecimal(budget);

            if(bigDecimal_adjust.compareTo(BigDecimal.ZERO)<0) {
                if (bigDecimal_balance.add(bigDecimal_adjust).compareTo(BigDecimal.ZERO) < 0)
                    throw new KDBizException(ResManager.loadResFormat("%1的预算余额不足。", "AdjustExternalInvokeServiceImpl_11","epm-eb-mservice",mapEntry.getKey()));
            }
            value.put(FINALBUDGET,bigDecimal_budget.add(bigDecimal_adjust).toPlainString());
        }
    }

    //将olp预算信息塞入到调整Map中
    private void putBudgetToAdjustList(Map<String, Map<String, String>> adjustMap, Collection<IBudgetBalance> newBalances) {
        // A balance is matched to an entry when the number of every member in its BUDGET_MEMBER
        // map occurs inside the entry's key text; a null member rules the balance out for every
        // entry. When several balances match one entry, the last one processed wins.
        for (IBudgetBalance iBudgetBalance : newBalances) {
            Map<String, Member> budget_member = (Map) ((ControlParam) iBudgetBalance).get(ControlParam.BUDGET_MEMBER);
            for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
                boolean isExit=true;
                String key= mapEntry.getKey();
                for (Map.Entry<String, Member> memberEntry : budget_member.entrySet()) {
                    Member member = memberEntry.getValue();
                   if(member==null)
                   {
                       isExit=false;
                       break;
                   }
                    // Plain substring test on the key text, e.g. member number A1 is found inside
                    // a key containing Account_A10 as well as one containing Account_A1.
                    if(!key.contains(member.getNumber())) {
                        isExit=false;
                        break;
                    }
                }
                  // A missing budget or balance is stored as 0, so checkBalance always has a
                  // number to parse for matched entries.
                  if (isExit){ BigDecimal budget=iBudgetBalance.getBudget();
                      if(budget==null)
                       mapEntry.getValue().put(KEY_BUDGET,BigDecimal.ZERO.toPlainString());
                      else
                          mapEntry.getValue().put(KEY_BUDGET,budget.toPlainString());
                      BigDecimal balance=iBudgetBalance.getBalance();
                      if(balance==null)
                       mapEntry.getValue().put("balance",BigDecimal.ZERO.toPlainString());
                      else
                          mapEntry.getValue().put("balance",balance.toPlainString());
                  }
            }

        }
        log.info("adjust"+ adjustMap.toString());
    }

    //获取预算余额
    protected Collection<IBudgetBalance> getNewBalances(Map<String, Map<String, String>> dimMap,BizModel model){
        // Each entry is copied and its adjust key removed, so the balance query receives only
        // dimension-to-member numbers and adjustMap itself stays unchanged. The MONTH setting type
        // and the false flag are passed through to queryBalance.
        Collection<String> types=new ArrayList<>();
        List<Map<String, String>> adjustList=new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : dimMap.entrySet()) {
            Map<String, String> map=new HashMap<>(16);
            map.putAll(mapEntry.getValue());
            map.remove(KEY_ADJUST);
            adjustList.add(map);
        }
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        return  bgControlCaller.queryBalance(model.getId(),adjustList,types,false);
    }

    private Map<String, Map<String, String>> getAdjustMap(Collection<IControlParam> iControlParams,BizModel model,Map<String, Object> dimmember,Map<String, Map<String, Member>> numberAndDimemberId,LinkedList<Dimension> defDimension) {

        // Any failure inside, including a missing filed value or a non-leaf member, is rewrapped
        // as KDBizException with only its message.
        try {
            Map<String, Map<String, String>> dimMap = new HashMap<>(16);
            List<Dimension> dimensions = getDimension(model,defDimension);
            Map<String, String> defNumber=getDefNumber(defDimension);
            // Loads leaf members only (isleaf true), so the containsKey checks below treat any
            // non-leaf member as not found.
            queryAllDimmems(dimensions,true,numberAndDimemberId);
            // Default audit-trail number, used when the BG004 parameter adjust_show gives no
            // member id for the model.
            String auditTrail="ATTotal";
            //查询调整显示的审计线索成员
            Long auditTrailId = ParamQueryServiceHelper.getChildLong(model.getId(), ParamEnum.BG004, "adjust_show");
            if (IDUtils.isNotNull(auditTrailId)) {
                 auditTrail=ModelCacheContext.getOrCreate(model.getId()).getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, auditTrailId).getNumber();
            }

            for (IControlParam iControlParam : iControlParams) {
                // The key starts with the model id and gains !dim_member for each budget member in
                // map iteration order, e.g. 123!Account_A1!Entity_E1.
                StringBuilder budgetKey=new StringBuilder(model.getId().toString());
                Map<String, Member> budget_member = (Map) ((BudgetBalance) iControlParam).get(ControlParam.BUDGET_MEMBER);
                Map<String, String> memberMap = new HashMap<>(16);
                // The adjust amount is read from the property named by dimmember "filed". A
                // missing value throws at toString, which becomes KDBizException in the catch below.
                memberMap.put(KEY_ADJUST, iControlParam.getPropValueMap().get(dimmember.get("filed")).toString());
                // For each budget dimension the member number is recorded and then possibly
                // replaced: custom dimensions fall back to their None member, and other dimensions
                // must be leaves.
                for (Map.Entry<String, Member> mapEntry : budget_member.entrySet()) {
                        String dimNumber=mapEntry.getKey();
                        String memNumber=mapEntry.getValue().getNumber();
                        Map<String, Member> leafMem = numberAndDimemberId.get(dimNumber);
                        memberMap.put(dimNumber,memNumber);
                        // For a custom dimension whose member is not a leaf, the row uses the
                        // number from defNumber instead, e.g. short number CD1 gives CD1None, so
                        // the amount lands on that member.
                        if(defNumber.containsKey(dimNumber)){
                        if(!leafMem.containsKey(memNumber)) {
                            Member member = leafMem.get(memNumber);
                            if (member != null) {
                                memNumber = member.getDimension().getShortNumber() + "None";
                                memberMap.put(dimNumber,memNumber);
                            }
                            else
                            {
                                memNumber=defNumber.get(dimNumber);
                                memberMap.put(dimNumber,memNumber);
                            }
                        }
                        }
                    else {
                        // A non-leaf member in a preset dimension throws, except for AuditTrail,
                        // which is exempt from the leaf check.
                        if(!leafMem.containsKey(memNumber))
                            if(!dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber()))
                                throw new KDBizException(ResManager.loadResFormat("维度%1不存在或者该维度成员不是明细节点%2。","AdjustExternalInvokeServiceImpl_12","epm-eb-mservice",dimNumber,memNumber));
                                // AuditTrail is always replaced with the number chosen above,
                                // whether or not its original member was a leaf.
                                if(mapEntry.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                                memNumber=auditTrail;
                                    memberMap.put(mapEntry.getKey(),memNumber);
                                }
                    }
                    // The key uses the member number after any replacement, so params that differ
                    // only in a replaced member collapse into one key.
                    budgetKey.append("!").append(dimNumber).append("_").append(memNumber);
                }
                 String budget=budgetKey.toString();
                // Params with the same key are merged by summing their adjust amounts, e.g. 30 and
                // 20 give 50; the newer memberMap then replaces the older one.
                if (dimMap.containsKey(budget)) {
                     Map<String,String> map = dimMap.get(budget);
                    String adjust_old=map.get(KEY_ADJUST);
                    String adjust=memberMap.get(KEY_ADJUST);
                    BigDecimal bigDecimal=new BigDecimal(adjust);
                    BigDecimal bigDecimal_old=new BigDecimal(adjust_old);
                    bigDecimal=bigDecimal.add(bigDecimal_old);
                    memberMap.put(KEY_ADJUST,bigDecimal.toPlainString());
                }
                dimMap.put(budget, memberMap);
            }
            return dimMap;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * Maps each custom dimension number to its short number plus None, e.g. a dimension with short
     * number CD1 maps to CD1None.
     */
    private Map<String, String> getDefNumber( LinkedList<Dimension> defDimension) {
        Map<String, String> map=new HashMap<>(16);
        for (Dimension dimension : defDimension) {
            map.put(dimension.getNumber(), dimension.getShortNumber()+"None");
        }
        return map;
    }

    //查询所有成员
    private  Map<String, Map<String, Member>> queryAllDimmems(List<Dimension> dimensions,boolean isleaf,Map<String, Map<String, Member>> numberAndDimemberId) {


            // Each dimension gets its own number-to-Member map, queried from the dimension's
            // member entity in level order; a later row with an already seen number replaces the
            // earlier one.
            for (Dimension dimension : dimensions) {
                String selectFiled = "id,name,number,parent.number,parent.id,parent.name,isleaf";
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("dimension", "=", dimension.getId());

                if (isleaf)
                    qfBuilder.add("isleaf", "=", isleaf);

                DataSet result = QueryServiceHelper.queryDataSet("epm", dimension.getMemberModel(), selectFiled, qfBuilder.toArrays(), "level");
                Iterator<Row> rows = result.iterator();
                Map<String, Member> map = new HashMap<>(16);
                while (rows.hasNext()) {
                    Row memberRow = rows.next();
                    Member member = new Member(memberRow.getLong("id"), memberRow.getString("name"), memberRow.getString("number"));
                    member.setLeaf(memberRow.getBoolean("isleaf"));
                    map.put(memberRow.getString("number"), member);

                }
                result.close();
                // Stored under the dimension number; the map passed in is both filled and
                // returned.
                numberAndDimemberId.put(dimension.getNumber(), map);
            }
        return numberAndDimemberId;
    }

    //查询Olap数据进行数据清洗。
   private Collection<IControlParam> queryOlapData(DynamicObject dynamicObject, Map<String, Object> dimmember) {

       // The filed property name is passed as the only field in the set, so the returned params
       // carry adjust values under that name; the toMap copies exist only for the begin log line.
       try {
           Collection<Map<String, Object>> tmpColls = new ArrayList<>(16);
          BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
          Set<String> appilyValue=getAppilyValue(dimmember);
          Collection<IControlParam> iBudgetBalances = bgControlCaller.queryDimensionMemberBySetFiled(dynamicObject,appilyValue);
          for (IBudgetBalance balance:(Collection<IBudgetBalance>) (Collection) iBudgetBalances)
              tmpColls.add(balance.toMap());

          log.info("begin" +JSONUtils.toString(tmpColls));
          return iBudgetBalances;
       } catch (IOException e) {
           log.error("queryOlapData", e);
           throw new KDBizException(e.getMessage());
       }

    }

    /**
     * Wraps the single filed value in a set, because queryDimensionMemberBySetFiled takes a set of
     * field names.
     */
    private Set<String> getAppilyValue(Map<String, Object> dimmember) {

        Set<String> appilyFiled=new HashSet<>(16);
          appilyFiled.add(dimmember.get("filed").toString());
        return appilyFiled;

    }

    /**
     * Rejects a null or empty map and a map without filed, both with the same message.
     */
    private void chenckAdjustfiled(Map<String, Object> dimmember) {
        if (dimmember == null || dimmember.size() == 0)
        {
            throw new KDBizException(ResManager.loadKDString("传入的map参数为空。","AdjustExternalInvokeServiceImpl_14", "epm-eb-mservice"));
        }
        else {
            if(dimmember.get("filed")==null)
            {
                throw new KDBizException(ResManager.loadKDString("传入的map参数为空。","AdjustExternalInvokeServiceImpl_14", "epm-eb-mservice"));
            }
        }
    }

    //保留原始数据，用于日志分析。
    private void saveDataToLogTable(DynamicObject dynamicObject, Map<String, Object> dimmember)
    {
        // Runs in its own requiresNew transaction so the log row commits or rolls back
        // independently of the adjustment that follows.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Field values are copied straight from dimmember; verify has already required
                // every value read here except proRootKind.
                DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("eb_adjustimpllog");
                DynamicObject kind = (DynamicObject) dimmember.get("proRootKind");
                doc.set("dyn", dynamicObject.toString());
                doc.set("userfield", dimmember.get("userId"));
                doc.set("newdimmemnumber", dimmember.get("new_dimmemNumber"));
                doc.set("newdimmemname", dimmember.get("new_dimmemName"));
                doc.set("entrytityname", dimmember.get("entrytityName"));
                doc.set("budgetmoney", dimmember.get("budgetMoney"));
                doc.set("budgetitem", dimmember.get("budgetitem"));
                doc.set("restoredata", dimmember.get(RESTOREDATA));
                doc.set("usetime", TimeServiceHelper.now());

                // New number and name are each limited to 50 characters; the check runs before
                // save, so an over-long value saves no log row and stops the whole call.
                if(doc.getString("newdimmemnumber").length()>50||doc.getString("newdimmemname").length()>50)
                {
                    throw new KDBizException(ResManager.loadKDString("编码或名称最大长度为50。","AdjustExternalInvokeServiceImpl_73", "epm-eb-mservice"));
                }
                // proRootKind is optional; its number and name are stored as parent only when both
                // are non-empty, under the same 50-character limit.
                if(kind!=null&&!kind.getString("number").isEmpty()&&!kind.getString("name").isEmpty()){
                    if(kind.getString("number").length()>50||kind.getString("name").length()>50)
                    {
                        throw new KDBizException(ResManager.loadKDString("编码或名称最大长度为50。","AdjustExternalInvokeServiceImpl_73", "epm-eb-mservice"));
                    }
                    doc.set("parentnumber", kind.get("number"));
                    doc.set("parentname", kind.get("name"));
                }
                // The source bill's billno is stored as olddimmemberid, linking the log row to the
                // bill that caused it.
                doc.set("olddimmemberid", dynamicObject.getString("billno"));
                SaveServiceHelper.save(new DynamicObject[]{doc});
            } catch (Exception ex) {
                tx.markRollback();
                log.error("AdjustExternalInvokeServiceImpl", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    //校验各个参数是否为空
    private void verify(Map<String, Object> dimmember) {

        // Checks run in a fixed order and the first missing or empty value decides the message;
        // only presence is checked, not format or length.
        if (dimmember == null)
            throw new KDBizException(ResManager.loadKDString("传入的map为null。","AdjustExternalInvokeServiceImpl_18", "epm-eb-mservice"));

        if (dimmember.get("new_dimmemNumber") == null || dimmember.get("new_dimmemNumber").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的新的维度成员编码为空。","AdjustExternalInvokeServiceImpl_19", "epm-eb-mservice"));

        if (dimmember.get("new_dimmemName") == null || dimmember.get("new_dimmemName").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的新的维度成员名字为空。","AdjustExternalInvokeServiceImpl_20", "epm-eb-mservice"));

        if (dimmember.get("userId") == null || dimmember.get("userId").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的用户id为空。","AdjustExternalInvokeServiceImpl_21", "epm-eb-mservice"));
        if (dimmember.get("entrytityName") == null || dimmember.get("entrytityName").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的单据体标识为空。","AdjustExternalInvokeServiceImpl_22", "epm-eb-mservice"));

        if (dimmember.get("budgetMoney") == null || dimmember.get("budgetMoney").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的调剂金额标识为空。","AdjustExternalInvokeServiceImpl_23", "epm-eb-mservice"));

        if (dimmember.get("budgetitem") == null || dimmember.get("budgetitem").toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的标准预算专项为空。","AdjustExternalInvokeServiceImpl_24", "epm-eb-mservice"));

        if (dimmember.get(RESTOREDATA) == null || dimmember.get(RESTOREDATA).toString().isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的调剂指令为空。","AdjustExternalInvokeServiceImpl_25", "epm-eb-mservice"));

    }

    @Override
    public ApiResult deleteAdjust(String billNumber) {

        // Only null is rejected here; an empty number simply matches no bill and ends in the fail
        // result.
        if (billNumber == null)
            throw new KDBizException(ResManager.loadKDString("传入的调剂单的单据编号为空。","AdjustExternalInvokeServiceImpl_31", "epm-eb-mservice"));
        try {
            // Deletes the eb_adjpstbill rows whose billno equals the given number and returns how
            // many were removed.
            int deleted = DeleteServiceHelper.delete("eb_adjpstbill", new QFilter[]{new QFilter("billno", "=", billNumber)});
            // Exactly one deleted row counts as success; zero, or more than one, returns fail with
            // the not-found message.
            if (deleted == 1) {
                Object msg = ResManager.loadKDString("删除成功","AdjustExternalInvokeServiceImpl_32", "epm-eb-mservice");
                return ApiResult.success(msg);
            } else {
                return ApiResult.fail(ResManager.loadKDString("删除失败，调剂单的单据编码不存在或者已经被删除，请检查。","AdjustExternalInvokeServiceImpl_33", "epm-eb-mservice"));
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * audio 增加预算调整Dimension 创建预算调整单返回预算数据
     *
     * @param dynamicObject
     * @param dimmember
     * @return
     */
    private String AddOlapDimension_new(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // Order of work: query control params, fill dimension info into dimmember, lock the
        // org/account pair unless the operation is QueryBalance, re-query balances with the shown
        // audit trail, return JSON for QueryBalance, make sure the new member exists, group
        // entries into bills, stop after logging for Submit, otherwise create or update the
        // member, save the bills and add the amounts to the cube.
        DLock entityAccountLock = null;
        // hasLocked lets the finally block release only a lock that was actually acquired.
        Boolean hasLocked = Boolean.FALSE;
        boolean isExit = false;
        try {
            if (dynamicObject == null) {
                throw new KDBizException(
                        ResManager.loadKDString("传入的对象为空。", "AdjustExternalInvokeServiceImpl_39", "epm-eb-mservice"));
            }
            // Unlike adjust, no field restriction is passed, and an empty or null result stops the
            // call.
            Collection<IControlParam> iBudgetBalances = new BgControlCallerImpl().queryDimensionMember(dynamicObject);
            if (iBudgetBalances == null || iBudgetBalances.size() == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("查询的预算不存在。", "AdjustExternalInvokeServiceImpl_40", "epm-eb-mservice"));
            }
            List<Map<String, Object>> tmpColls = iBudgetBalances.stream().map(b -> b.toMap())
                    .collect(Collectors.toList());
            log.info("adjustAudio : begin" + JSONUtils.toString(tmpColls));
            // Every param is taken to belong to one model, which is read from the first.
            BizModel model = ((IBudgetBalance) iBudgetBalances.toArray()[0]).getBizModel();

            if (model == null) {
                throw new KDBizException(
                        ResManager.loadKDString("体系不存在", "AdjustExternalInvokeServiceImpl_41", "epm-eb-mservice"));
            }

            //查询预算维度
            queryDimensionInfo(dynamicObject, dimmember);


            List<Map<String, String>> adjustList = new ArrayList<>(10);

            //查询维度
            List<Dimension> defDimension = new ArrayList<>(6);
            // Fills defDimension with the model's non-preset dimensions; the full list is used for
            // the member lookups below.
            List<Dimension> dimensions = getDimension(model, defDimension);

            // Account number to dataset id, filled for non-EB models by isExitNotLeafdim and read
            // when completing dimensions, building bills and grouping cube cells.
            Map<String, String> accountNumAndBusModel = new HashMap<>();


            // QueryBalance only reads, so it takes no lock. Other operations lock on the first
            // param's org and account, e.g. adjustbudget/ORG01/A100, so calls for different pairs
            // run in parallel while calls for the same pair run one at a time.
            if (!ProjectOperationEnum.QueryBalance.getIndex().equals(dimmember.get(RESTOREDATA))) {
                IControlParam controlParam = new ArrayList<>(iBudgetBalances).get(0);
                //按组织和科目加锁
                String lockKey = "adjustbudget/" + controlParam.getOrgUnit(true).getNumber() + "/"
                        + controlParam.getAccount(true).getNumber();
                entityAccountLock = DLock.create(lockKey);
                if (!entityAccountLock.tryLock(30 * 1000)) {
                    throw new KDBizException(AdjustExternalInvokeServiceImpl.getLockErrorMessage(lockKey));
                }
                hasLocked = Boolean.TRUE;
            }
            // Also fills adjustList with one member map per param and, for non-EB models,
            // accountNumAndBusModel; balances come back for the same members with AuditTrail
            // replaced.
            Collection<IBudgetBalance> iBudgetBalances_new = isExitNotLeafdim(iBudgetBalances, defDimension, adjustList,
                    dimmember, model, accountNumAndBusModel);

            tmpColls.clear();
            for (IBudgetBalance balance : iBudgetBalances_new) {
                tmpColls.add(balance.toMap());
            }

            log.info("adjustAudio : end" + JSONUtils.toString(tmpColls));


            // Query-only path: copies the business Account and Entity members onto the new
            // balances, appends the project dimension's number, name, short number and id as the
            // last element, and returns everything as JSON without writing.
            if (ProjectOperationEnum.QueryBalance.getIndex().equals(dimmember.get(RESTOREDATA))) {
                addDimmappingMessage(iBudgetBalances_new, iBudgetBalances, dimmember,model.isEBByModel());
                tmpColls.clear();

                for (IBudgetBalance balance : iBudgetBalances_new) {
                    tmpColls.add(balance.toMap());
                }
                Map<String, Object> defDimInfo = new HashMap<>(8);
                defDimInfo.put("number", dimmember.get("dimNum"));
                defDimInfo.put("name", dimmember.get("dimName"));
                defDimInfo.put("shortnumber", dimmember.get("dimeShortNum"));
                defDimInfo.put("id", dimmember.get("dimId"));
                tmpColls.add(defDimInfo);
                // Caches are cleared before the early return; the finally block clears
                // ModelCacheContext again.
                ModelCacheContext.remove();
                MemberPropCacheService.remove();
                return JSONUtils.toString(tmpColls);
            }
            Map<String, List<Member>> dimMember = new HashMap<>(dimensions.size());
            Map<String, Map<String, String>> numberAndDimemberIdMap = new HashMap<>(16);
            //查询是否之前预算中存在，不存在则增加，存在无需新增
            isExit = queryDimAndDimmenberByModel(dimensions, numberAndDimemberIdMap, dimMember, dimmember);
            if (!isExit) {
                //成员不存在时加锁后重新查询
                DLock lock = DLock.create("eb/AdjustExternalIAdjustExternal");
                try {
                    boolean locked = lock.tryLock(30 * 1000);
                    if (locked) {
                        isExit = queryDimAndDimmenberByModel(dimensions, numberAndDimemberIdMap, dimMember,
                                dimmember);
                    } else {
                        throw new KDBizException(AdjustExternalInvokeServiceImpl.getLockErrorMessage(
                                "AdjustExternalInvokeServiceImpl/control"));
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    lock.unlock();
                }
            }
            // adjustList is emptied here and refilled later with the saved bill rows.
            adjustList.clear();
            // Each inner list is one bill: rows for existing project members followed by one row
            // for the new member.
            List<List<Map<String, String>>> billLists =
                    compareMemberMap(iBudgetBalances_new, iBudgetBalances, dynamicObject, dimmember, adjustList,model);
            log.info("adjustAudio : after-dimmember" + dimmember);
            // Submit writes only the log row and returns; no member, bill or cube data is written.
            if (ProjectOperationEnum.Submit.getIndex().equals(dimmember.get(RESTOREDATA))) {
                ModelCacheContext.remove();
                writeLog(dynamicObject,billLists,dimmember.get(RESTOREDATA).toString());
                return ResManager.loadKDString("提交成功", "AdjustExternalInvokeServiceImpl_42", "epm-eb-mservice");
            }
            // When every group nets to zero there is nothing to transfer; null is returned and no
            // member is created.
            if (billLists.size() == 0) {
                log.info("adjustAudio : 无可调剂数据，直接返回。");
                return null;
            }
            log.info("adjustAudio : after compare info" + SerializationUtils.toJsonString(billLists));
            // Member work runs in its own transaction, committed before the bills are saved.
            try (TXHandle tx = TX.requiresNew()) {
                try {

                    // The parent is loaded by parentNum, or created under the dimension's root
                    // member when missing.
                    DynamicObject parentNode = changeParentOrCreatParentNode(isExit, dimmember, model);

                    // An existing member keeps its id and setNewDimBudget fills the last row of
                    // each bill with its current budget after a balance check. A missing member is
                    // created and its number and id are recorded so createAdjusstBill can resolve
                    // the new number.
                    if (isExit) {
                        setNewDimBudget(billLists, dimmember, model);
                        log.info("adjustAudio : final info" + SerializationUtils.toJsonString(billLists));
                    } else {
                        DynamicObject member = createMember(dimmember.get("new_dimmemNumber").toString(),
                                dimmember.get("new_dimmemName").toString(), dimmember, model, parentNode);
                        numberAndDimemberIdMap.get(dimmember.get("dimNum").toString()).put(member.getString("number"),
                                member.getString("id"));
                        log.info("adjustAudio : create member success " + member.toString());
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("adjustAudio : error :", ex);
                    throw new KDBizException(ex.getMessage());
                }
            } finally {
                // Runs in finally, so view data for the dimension is synced even when member
                // creation was rolled back.
                ViewMemberManager.getInstance().syncOlapData(model.getId(), dimmember.get("dimNum").toString());
            }

            // The cache is fetched again with the second argument true, and the new member must be
            // found in it; a miss stops the call before any bill is saved.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId(), true);
            String dimNum = dimmember.get("dimNum").toString();
            String memNumber = dimmember.get("new_dimmemNumber").toString();
            Long bizModelId = model.getControlBusModelId();
            kd.epm.eb.common.cache.impl.Member newMember = modelCache.getMemberByAnyView(bizModelId, dimNum, memNumber);
            if (newMember == null) {
                throw new KDBizException(String.format("%s.%s cannot be found from cache", dimNum, memNumber));
            }
            
            // The log row is saved before and outside the bill transaction below, so rolling that
            // transaction back does not remove it.
            writeLog(dynamicObject,billLists,dimmember.get(RESTOREDATA).toString());

            // Bills and cube data share one transaction; any exception marks it for rollback and
            // is rethrown with its message.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // Non-EB rows are completed with a None member for each dataset dimension they
                    // do not already name.
                    if (!model.isEBByModel()) {
                        // 为缺少的维度补默认成员
                        addDimensionInfo(billLists, accountNumAndBusModel, modelCache);
                    }

                    List<DynamicObject> saveDatas = new ArrayList<>(billLists.size());
                    for (List<Map<String, String>> billList : billLists) {
                        saveDatas.add(createAdjusstBill(billList, numberAndDimemberIdMap, defDimension, dimmember, model,
                                accountNumAndBusModel, modelCache));
                    }
                    // 批量保存调剂单
                    SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                    // All bill rows are gathered into one list; removeOtherData keeps the money
                    // field and drops the budget, adjust and final keys before the cube write.
                    for (List<Map<String, String>> billList : billLists)
                        adjustList.addAll(billList);
                    removeOtherData(adjustList, false);
                    if (model.isEBByModel()) {
                        saveOlapData(adjustList, model.getId(), model.getCubeNumber());
                    } else {
                        // For non-EB models the cells are grouped by dataset id and each group is
                        // saved through its own request.
                        Map<String, List<IKDCell>> iKdCells = getIKdCells(adjustList, model, accountNumAndBusModel);
                        for (Map.Entry<String, List<IKDCell>> entry : iKdCells.entrySet()) {
                            saveOlapDataToBgmd(modelCache, model, entry.getValue(), Long.parseLong(entry.getKey()));
                        }
                    }
                    // The result carries the saved bill numbers as a JSON array, the written cells
                    // and the model number.
                    Map<String, String> returnMessage = new HashMap<>(8);
                    returnMessage.put("billNumbers", SerializationUtils.toJsonString(
                            saveDatas.stream().map(d -> d.getString("billno")).collect(Collectors.toList())));
                    returnMessage.put("dimMessage", SerializationUtils.toJsonString(adjustList));
                    returnMessage.put("model", model.getNumber());
                    log.info("adjustAudio : " + SerializationUtils.toJsonString(returnMessage));
                    return SerializationUtils.toJsonString(returnMessage);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("adjustAudio : error : ", ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error("adjustAudio : error : ", ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Clears the thread's model cache and releases the org/account lock on every exit,
            // including the QueryBalance return.
            ModelCacheContext.remove();
            if (entityAccountLock != null && hasLocked) {
                entityAccountLock.unlock();
                entityAccountLock.close();
            }
        }
    }

    // 查询立项维度
    private void queryDimensionInfo(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // The project dimension is found from the first entry only: its member id under
        // proMemberIdKey is looked up in epm_userdefinedmembertree, then that member's dimension
        // row in epm_dimension.
        DynamicObjectCollection entrytityName =
                dynamicObject.getDynamicObjectCollection(dimmember.get("entrytityName").toString());
        if (entrytityName.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未检测到调用预算分录单据体内容。",
                    "AdjustExternalInvokeServiceImpl_43", "epm-eb-mservice"));
        }
        String oldMemberId = entrytityName.get(0).getString(dimmember.get("proMemberIdKey").toString());
        QFBuilder qfBuilder = new QFBuilder("id", "=", IDUtils.toLong(oldMemberId));
        DynamicObject member = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "dimension",
                qfBuilder.toArray());

        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("预算项目id对应的成员不存在。",
                    "AdjustExternalInvokeServiceImpl_44", "epm-eb-mservice"));
        }

        qfBuilder.clear();
        String dimId=member.getString("dimension");
        qfBuilder.add("id", "=", IDUtils.toLong(member.getString("dimension")));
        DynamicObject dimension =
                QueryServiceHelper.queryOne("epm_dimension", "number,name,shortnumber", qfBuilder.toArray());

        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("预算维度不存在。",
                    "AdjustExternalInvokeServiceImpl_45", "epm-eb-mservice"));
        }
        // dimId is put as the raw string from the member row; the other keys carry the dimension's
        // number, name and short number for later lookups and the QueryBalance output.
        dimmember.put("dimId", dimId);
        dimmember.put("dimNum",dimension.getString("number"));
        dimmember.put("dimName", dimension.getString("name"));
        dimmember.put("dimeShortNum", dimension.getString("shortnumber"));

        // The new member's parent is proRootKind when its number and name are both non-empty,
        // otherwise the dimension root, whose number equals the dimension number.
        DynamicObject proRootKind = (DynamicObject) dimmember.get("proRootKind");
        if (proRootKind != null && !proRootKind.getString("number").isEmpty()
                && !proRootKind.getString("name").isEmpty()) {
            dimmember.put("parentNum",proRootKind.getString("number"));
            dimmember.put("parentName",proRootKind.getString("name"));
        } else {
            dimmember.put("parentNum",dimmember.get("dimNum"));
            dimmember.put("parentName",dimmember.get("dimName"));
        }
    }

    /**
     * Returns one list per account, org and period group. Each list holds a row per existing
     * project member, whose adjust is minus that member's summed entry amounts, and a last row for
     * the new member whose adjust is the negative of those rows' total, so each bill nets to zero.
     */
    private List<List<Map<String, String>>> compareMemberMap(Collection<IBudgetBalance> iBudgetBalances_new,
            Collection<IControlParam> iBudgetBalances, DynamicObject dynamicObject, Map<String, Object> dimmember,
            List<Map<String, String>> adjustList,BizModel model) {
        boolean isEb=model.isEBByModel();
        Map<String, String> accountMapper = new HashMap<>(16);
        Map<String, String> entityMappper = new HashMap<>(16);
        Map<String, String> bizNumAndName = new HashMap<>(16);
        BigDecimal zero = BigDecimal.ZERO;
        String account = "Account";
        String entity = "Entity";
        // Maps the business member numbers requested by the bill to the budget numbers that
        // control chose, for Account and Entity, and keeps the Account member names for the
        // shortage message.
        for (IControlParam ic : iBudgetBalances) {
            // 通过标准预算项目查找对应的科目
            Member reqMember = ic.getReqMember(account);
            String reqNum = reqMember.getNumber();
            accountMapper.put(reqNum, ic.getAccount(true).getNumber());
            entityMappper.put(ic.getReqMember(entity).getNumber(), ic.getOrgUnit(true).getNumber());
            bizNumAndName.put(reqNum, reqMember.getName());
        }
        String proDimNum = dimmember.get("dimNum").toString();

        // Dimensions common to every row come from the first new balance, minus those set per row:
        // the project dimension, Account, Entity and Year with Period or BudgetPeriod.
        Map<String, String> commonDimData = getCommonDimMap(iBudgetBalances_new.iterator().next(), proDimNum,isEb);

        // Non-EB rows also need a Metric; when the balance did not supply one, the default from
        // the dimension-mapping rule is used.
        if(!isEb) {
            commonDimData.computeIfAbsent("Metric", v -> getDefauteMetric(dynamicObject,model));
        }

        String newMemberNum = dimmember.get("new_dimmemNumber").toString();


        // The bill fields for org and budget item are read through their .number sub-property;
        // ebMemberNumKey names the entry field holding the project member number.
        String proEntityKey = dimmember.get("costOrgKey").toString() + ".number";
        String proAccountKey = dimmember.get("budgetitem").toString() + ".number";
        String proDimkey = dimmember.get("ebMemberNumKey").toString();

        //Map<科目+实体+期间,Map<EB立项维度成员,List<单据体>>>
        Map<String, Map<String, List<DynamicObject>>> groupObject = new HashMap<>(16);
        DynamicObjectCollection entrytityName =
                dynamicObject.getDynamicObjectCollection(dimmember.get("entrytityName").toString());
        // Entries whose amount is zero or empty are dropped before grouping.
        List<DynamicObject> nonZeroEntries = entrytityName.stream()
                .filter(d -> zero.compareTo(getBudgetMoney(d, dimmember)) != 0)
                .collect(Collectors.toList());

        for (DynamicObject object : nonZeroEntries) {
            // An entry whose business account or org has no mapped budget member stops the whole
            // call.
            String accountNum = accountMapper.get(object.getString(proAccountKey));
            String entityNum = entityMappper.get(object.getString(proEntityKey));
            if (accountNum == null || entityNum == null) {
                throw new KDBizException(ResManager.loadKDString("业务字段与预算维度成员不匹配，请检查预算控制配置。", "AdjustExternalInvokeServiceImpl_46",
                        "epm-eb-mservice"));
            }
            // The group key concatenates the budget account number, the org number and the period
            // text from prasePeriods with no separator. It has to equal the prefix that getKey
            // builds for a balance, otherwise no balance is found for the group.
            String key = accountNum + entityNum + prasePeriods(isEb,object, dimmember);
            Map<String, List<DynamicObject>> listMap = groupObject.get(key);
            if (listMap == null) {
                listMap = new HashMap<>(16);
                groupObject.put(key, listMap);
            }

            // Within a group, entries are split again by their project member number.
            String ebProKey = object.getString(proDimkey);

            List<DynamicObject> objects = listMap.get(ebProKey);
            if (objects == null) {
                objects = new ArrayList<>(10);
                listMap.put(ebProKey, objects);
            }
            objects.add(object);
        }

        // getKey for a balance concatenates account, org, period and project member, matching
        // group key plus project member, e.g. A100 + ORG01 + FY2024M_M03 + P001.
        Map<String, IBudgetBalance> groupBudget = new HashMap<>(16);
        for (IBudgetBalance iBudgetBalance : iBudgetBalances_new) {
            String key = getKey(iBudgetBalance, dimmember, isEb);
            groupBudget.put(key, iBudgetBalance);
        }
        //List<调整单中单据体>
        List<List<Map<String, String>>> adjustDataList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entry : groupObject.entrySet()) {
            List<Map<String, String>> billList = new ArrayList<>(entry.getValue().size());
            for (Map.Entry<String, List<DynamicObject>> listEntry : entry.getValue().entrySet()) {
                // 调剂单单据体
                IBudgetBalance iBudgetBalance = groupBudget.get(entry.getKey() + listEntry.getKey());
                // Every project member in the group must have a balance at that exact key; one
                // missing key stops the call.
                if (iBudgetBalance == null) {
                    throw new KDBizException(ResManager.loadKDString("未找到预算维度匹配值，请检查控制配置。",
                            "AdjustExternalInvokeServiceImpl_47", "epm-eb-mservice"));
                }
                // Each row starts from the common dimensions and gets its own project member,
                // Account, Entity and period.
                Map<String, String> mapRow = new HashMap<>(commonDimData);

                mapRow.put(proDimNum, listEntry.getKey());
                mapRow.put("Account", iBudgetBalance.getAccount(true).getNumber());
                mapRow.put("Entity", iBudgetBalance.getOrgUnit(true).getNumber());

                if(isEb) {
                    mapRow.put("Year", iBudgetBalance.getMember(true,"Year").getNumber());
                    mapRow.put("Period", iBudgetBalance.getMember(true,"Period").getNumber());
                } else {
                    mapRow.put("BudgetPeriod", iBudgetBalance.getMember(true,"BudgetPeriod").getNumber());
                }

                // Adds up the amounts of all entries for this project member.
                BigDecimal adjustMoney = BigDecimal.ZERO;
                List<DynamicObject> value = listEntry.getValue();
                for (DynamicObject object : value) {
                    adjustMoney = adjustMoney.add(getBudgetMoney(object, dimmember));
                }
                // Entries under one member that net to zero are skipped, so the group can end up
                // with no rows and is dropped below.
                if(zero.compareTo(adjustMoney) == 0){
                    continue;
                }
                // For Auditee and Close the summed amount is negated, so the transfer runs back
                // from the new member to the original one.
                Object operate = dimmember.get(RESTOREDATA);
                if (ProjectOperationEnum.Auditee.getIndex().equals(operate)
                        || ProjectOperationEnum.Close.getIndex().equals(operate)) {
                    // 反审核，关闭。预算还回到对应的维度上。调剂为负
                    adjustMoney = BigDecimal.ZERO.subtract(adjustMoney);
                }
                // 预算余额为空时按0处理
                BigDecimal balane = iBudgetBalance.getBalance() == null ? BigDecimal.ZERO : iBudgetBalance.getBalance();
                // 余额不足时抛出提示
                if (balane.subtract(adjustMoney).compareTo(BigDecimal.ZERO)<0) {
                    // Example: balance 100 and entries 60 and 50 give 100 - 110 = -10 and throw;
                    // after negation for Auditee, 100 - (-110) = 210 passes.
                    log.info("余额不足：" + SerializationUtils.toJsonString(mapRow));
                    String number = value.get(0).getString(proAccountKey);
                    String defaultMessage = ResManager.loadResFormat("标准预算项%1(%2)的预算余额不足。", "AdjustExternalInvokeServiceImpl_48","epm-eb-mservice", bizNumAndName.get(number),
                            number);
                    throwBeyondBalance(iBudgetBalance, defaultMessage);
                }
                // 预算可以不填，默认为0
                BigDecimal budget = iBudgetBalance.getBudget() == null ? BigDecimal.ZERO : iBudgetBalance.getBudget();
                // Example: budget 500 with a summed amount of 110 gives adjust -110 and final 390.
                mapRow.put(KEY_BUDGET, budget.toPlainString());
                mapRow.put(KEY_ADJUST, BigDecimal.ZERO.subtract(adjustMoney).toPlainString());// 配额转让，调剂为负值
                // 转让后预算为原预算-调剂金额
                budget = budget.subtract(adjustMoney);
                mapRow.put(FINALBUDGET, budget.toPlainString());
                // 存储调剂金额 == adjust
                mapRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), mapRow.get(KEY_ADJUST));
                billList.add(mapRow);
            }
            if (billList.size() == 0) {
                continue;
            }
            //新预算维度成员行
            Map<String, String> mapNew = new HashMap<>(billList.get(0));
            // The new-member row copies the first row's dimensions and starts from budget 0.
            mapNew.put(proDimNum, newMemberNum);
            BigDecimal budget = BigDecimal.ZERO;
            mapNew.put(KEY_BUDGET, budget.toPlainString());
            BigDecimal adjustNew = BigDecimal.ZERO;
            for (Map<String, String> map : billList) {
                adjustNew = adjustNew.add(new BigDecimal(map.get(KEY_ADJUST)));
            }
            // Example: rows with adjust -110 and -40 total -150, so the new row gets +150 as
            // adjust, money and final.
            adjustNew = BigDecimal.ZERO.subtract(adjustNew);
            // When the existing rows cancel out, no new row is added and the group yields no bill.
            if (adjustNew.compareTo(zero) == 0) {
                continue;
            }

            mapNew.put(KEY_ADJUST, adjustNew.toPlainString());
            // 存储调剂金额 == adjust
            mapNew.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), adjustNew.toPlainString());
            mapNew.put(FINALBUDGET, adjustNew.toPlainString());
            billList.add(mapNew);

            adjustDataList.add(billList);
        }
        return adjustDataList;
    }

    /**
     * 获取默认度量
     * 
     * @param dynamicObject
     * @param model
     * @return
     */
    private String getDefauteMetric(DynamicObject dynamicObject,BizModel model) {
        // The bill's registered biz unit properties give the date field at index 1; fewer than
        // three properties goes to ControlException.notDefaultBizProp.
        String entityNumber = EntityUtils.getEntityNumber(dynamicObject);
        String[] props = BgRegisterUtils.queryRegisterBizUnit(entityNumber);
        if (props.length < 3) {
            ControlException.notDefaultBizProp(entityNumber);
        }
        String bizTimeProperty = props[1];
        Date date = dynamicObject.getDate(bizTimeProperty);
        QFBuilder qfBuilder = new QFBuilder("model", "=", model.getId());
        qfBuilder.add("entryentity.subentryentity.bill.number", "=", entityNumber);
        // Picks a rule for this bill that is in force on the bill date: effective on or before it,
        // with invalid time empty or after it.
        qfBuilder.add("entryentity.subentryentity.effectivetime", "<=", date);
        QFilter qFilter = new QFilter("entryentity.subentryentity.invalidtime", "is null", null);
        qFilter.or(new QFilter("entryentity.subentryentity.invalidtime", ">", date));
        qfBuilder.add(qFilter);
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimmaterule",
                "entryentity.subentryentity.metricfield.number", qfBuilder.toArray());
        // A missing rule or an empty metric stops the call, since every non-EB row needs a Metric
        // member.
        if (object == null
                || StringUtils.isEmpty(object.getString("entryentity.subentryentity.metricfield.number"))) {
            throw new KDBizException(ResManager.loadKDString("未找到维度匹配规则默认度量。", "AdjustExternalInvokeServiceImpl_50",
                    "epm-eb-mservice"));
        }
        return object.getString("entryentity.subentryentity.metricfield.number");
    }

    /**
     * 为缺少的维度补默认成员
     * 
     * @param billLists
     */
    private void addDimensionInfo(List<List<Map<String, String>>> billLists,
            Map<String, String> accountNumAndBusModel, IModelCacheHelper modelContext) {
        // Each row's account picks its dataset; every dimension of that dataset not already in the
        // row is filled with short number plus None, while values already present stay.
        for (List<Map<String, String>> billList : billLists) {
            for (Map<String, String> map : billList) {
                List<Dimension> dimensionList =
                        modelContext.getDimensionList(Long.parseLong(accountNumAndBusModel.get(map.get("Account"))));
                for (Dimension d : dimensionList) {
                    map.computeIfAbsent(d.getNumber(), v -> d.getShortNumber() + "None");
                }
            }
        }
    }

    /**
     * 获取公共的维度
     * 
     * @param balanceObject
     * @param proDimNum
     * @return
     */
    private  Map<String, String> getCommonDimMap(IBudgetBalance balanceObject, String proDimNum,boolean isEb) {

        // Dimension number to member number from the balance's BUDGET_MEMBER map, minus the
        // dimensions that vary per row.
        Map<String, Member> map = (Map) ((BudgetBalance) balanceObject).get(ControlParam.BUDGET_MEMBER);
        Map<String, String> commonMap = map.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getNumber()));
        commonMap.remove(proDimNum);
        commonMap.remove("Account");
        commonMap.remove("Entity");
        if(isEb){
            commonMap.remove("Year");
            commonMap.remove("Period");
        }else{
            commonMap.remove("BudgetPeriod");
        }

        return commonMap;
    }

    /**
     * 根据传入的参数，生成对应的单据
     * 
     * @param billList
     * @param numberAndDimemberIdMap
     * @param defDimension
     * @param dimmember
     * @param model
     * @return
     */
    private DynamicObject createAdjusstBill(List<Map<String, String>> billList,
            Map<String, Map<String, String>> numberAndDimemberIdMap, List<Dimension> defDimension,
            Map<String, Object> dimmember, BizModel model, Map<String, String> accountNumAndBusModel,
            IModelCacheHelper modelContext) {
        // Builds one unsaved bill per billList; the caller saves them in one batch. EB models use
        // eb_adjpstbill with Year and Period, others bgm_adjpstbill with dataset, bizmodel and
        // BudgetPeriod.
        String codeRuleNumber = getCodeRuleNumber("eb_adjpstbill", null);
        String userId = dimmember.get("userId").toString();
        DynamicObject adjpstbillDoc = null;
        if (model.isEBByModel()) {
            adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjpstbill");
        } else {
            adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("bgm_adjpstbill");
        }

        long adjpstId = GlobalIdUtil.genGlobalLongId();
        adjpstbillDoc.set("billno", codeRuleNumber);
        adjpstbillDoc.set("billstatus", "E");
        adjpstbillDoc.set("applier", userId);
        adjpstbillDoc.set("applydate", TimeServiceHelper.now());
        adjpstbillDoc.set("billtype", "2");
        String dimnumber = dimmember.get("new_dimmemNumber").toString();
        // Only Auditee, Close, Audit and Closeable set a reason text; any other operation leaves
        // the reason unset.
        if (ProjectOperationEnum.Auditee.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("立项单反审核调剂%1。", "AdjustExternalInvokeServiceImpl_51", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Close.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("立项单关闭调剂%1。", "AdjustExternalInvokeServiceImpl_52", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Audit.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("立项单审核调剂%1。", "AdjustExternalInvokeServiceImpl_53", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Closeable.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("立项单反关闭调剂%1。", "AdjustExternalInvokeServiceImpl_54", "epm-eb-mservice", dimnumber));
        }
        setUserMessage(adjpstbillDoc, Long.parseLong(userId));
        // Header dimensions, Entity and Account come from the first row; compareMemberMap groups
        // rows so those within one bill share account, org and period.
        Map<String, String> adjpstDataMap = billList.get(0);
        if (model.isEBByModel()) {
            DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
            DynamicObject periodDoc = multperiod.addNew();
            periodDoc.set("fbasedataid",
                    numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                            .get(adjpstDataMap.get(SysDimensionEnum.Period.getNumber())));
            adjpstbillDoc.set("year", numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber())
                    .get(adjpstDataMap.get(SysDimensionEnum.Year.getNumber())));

        }else{
            adjpstbillDoc.set("dataset", accountNumAndBusModel.get(adjpstDataMap.get("Account")));
            adjpstbillDoc.set("bizmodel", model.getControlBusModelId());
            DynamicObjectCollection multiBudgetPeriod = adjpstbillDoc.getDynamicObjectCollection("budgetperiods");
            DynamicObject budgetPeriodDoc = multiBudgetPeriod.addNew();
            budgetPeriodDoc.set("fbasedataid",
                    numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                            .get(adjpstDataMap.get(SysDimensionEnum.BudgetPeriod.getNumber())));
        }

        adjpstbillDoc.set("model", model.getId());
        adjpstbillDoc.set("datatype", numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.DataType.getNumber())));
        adjpstbillDoc.set("version", numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.Version.getNumber())));
        adjpstbillDoc.set("changetype", numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.ChangeType.getNumber())));
        adjpstbillDoc.set("currency", numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.Currency.getNumber())));
        adjpstbillDoc.set("id", adjpstId);

        String entityId = numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.Entity.getNumber()));
        String accountNum = adjpstDataMap.get(SysDimensionEnum.Account.getNumber());
        String accountId = numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber()).get(accountNum);
        DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");

        // Each row becomes one detail entry with the same entity and account; ordersign is the row
        // index with group 1, e.g. 0:1 then 1:1.
        for (int i = 0; i < billList.size(); i++) {
            Map<String, String> map = billList.get(i);
            DynamicObject doc = adjdetailentity.addNew();
            doc.set("seq", 1);
            doc.set("entity", entityId);
            doc.set("account", accountId);
            if (model.isEBByModel()) {
                doc.set("period", numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                        .get(map.get(SysDimensionEnum.Period.getNumber())));
            }else{
                doc.set("metric", numberAndDimemberIdMap.get(SysDimensionEnum.Metric.getNumber())
                        .get(map.get(SysDimensionEnum.Metric.getNumber())));
                doc.set("budgetperiod", numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                        .get(map.get(SysDimensionEnum.BudgetPeriod.getNumber())));
                // For non-EB models the custom dimensions are taken from the account's dataset,
                // keeping only non-preset ones.
                defDimension = modelContext.getDimensionList(Long.parseLong(accountNumAndBusModel.get(accountNum))).stream()
                        .filter(d -> !d.isPreset()).collect(Collectors.toList());
            }
            // Sorting by seq fixes which dimension lands in which customdim column; in the EB case
            // the caller's list is sorted in place.
            defDimension.sort(this.getComparator());
            doc.set("groupnum", 1);

            // At most six custom dimensions are written, as customdim1 to customdim6.
            for (int j = 0; j < defDimension.size() && j < 6; j++) {
                 String defDimNum = defDimension.get(j).getNumber();
                doc.set("customdim" + (j + 1),
                        numberAndDimemberIdMap.get(defDimNum).get(map.get(defDimNum)));
            }

            doc.set("budgetdata", map.get(KEY_BUDGET));
            doc.set("adjustdata", map.get(KEY_ADJUST));
            doc.set("finaldata", map.get(FINALBUDGET));
            // Zero is checked numerically here, so 0.00 also stops the build.
            if(BigDecimal.ZERO.compareTo(new BigDecimal(map.get(KEY_ADJUST)))==0)
            {
                throw new KDBizException(ResManager.loadKDString("调整数为零，请确认。","AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice"));
            }
            doc.set("ordersign", i + ":" + 1);
        }
        return adjpstbillDoc;

    }

    /**
     * Orders dimensions by ascending seq, e.g. seq 3 before seq 5; equal seqs keep their relative
     * order because List.sort is stable.
     */
    private Comparator getComparator() {
        Comparator<Dimension> comparator = new Comparator<Dimension>() {

            @Override
            public int compare(Dimension o1, Dimension o2) {
                int seq = o1.getSeq() - o2.getSeq();
                if (seq > 0) {
                    return 1;
                }

                if (seq < 0) {
                    return -1;
                }
                return 0;
            }
        };
        return comparator;
    }

    private DynamicObject changeParentOrCreatParentNode(boolean isExit, Map<String, Object> dimmember,
            BizModel model) {
        // The parent is found by model, dimension id and parentNum; when missing it is created
        // through createMember with no parent, which places it under the dimension's root member.
        QFBuilder qf = new QFBuilder("model", "=", model.getId());
        qf.add("dimension", "=", IDUtils.toLong(dimmember.get("dimId")));
        qf.add("number", "=", dimmember.get("parentNum"));
        DynamicObject parentDynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree",
                "id,number,longnumber,isleaf,level", qf.toArrays());
        if (parentDynamicObject == null) {
            parentDynamicObject = createMember(dimmember.get("parentNum").toString(),
                    dimmember.get("parentName").toString(), dimmember, model, null);
        }
        return parentDynamicObject;
    }

    /**
     * 创建维度，以及视图
     * 
     * @param dimmemNumber
     * @param dimmemName
     * @param dimmember
     * @param model
     * @return
     */
    private DynamicObject createMember(String dimmemNumber, String dimmemName, Map<String, Object> dimmember,
            BizModel model, DynamicObject parent) {

        // With no parent given, the dimension's root member, whose number equals dimNum, is loaded
        // as parent.
        String dimId = dimmember.get("dimId").toString();
        String dimNumber = dimmember.get("dimNum").toString();
        if (parent == null) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.getId());
            qf.add("dimension", "=", IDUtils.toLong(dimId));
            qf.add("number", "=", dimNumber);
            parent = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree",
                    "id,number,longnumber,isleaf,level", qf.toArray());
        }
        // A fresh global id is passed; createMemberToEb switches to the existing id when a member
        // with the same number already exists.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
           return createMemberToEb(DBServiceHelper.genGlobalLongId(), dimmemNumber, dimmemName,
                    dimmember, parent, model, modelCache);
    }

    /**
     * 新增维度到eb个情况
     * 
     * @param memberid
     * @param memNum
     * @param memName
     * @param dimmember
     * @param parent
     * @param model
     * @param modelCache
     */
    private DynamicObject createMemberToEb(Long memberid,String memNum, String memName, Map<String, Object> dimmember,
            DynamicObject parent, BizModel model, IModelCacheHelper modelCache) {

        // Builds a full tree row, then inserts it or, when model, dimension and number already
        // match a row, updates that row's name, number and modifier instead; the view member and
        // the parent's leaf flag follow in both cases.
        DynamicObject object =
                BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Long dimensionId= IDUtils.toLong(dimmember.get("dimId"));

        object.set("modifier", userId);
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        object.set("storagetype", "2");
        object.set("isleaf", "1");
        object.set("aggoprt", "1");

        object.set("id", memberid);
        object.set("number", memNum);
        object.set("shownumber", memNum);
        object.set("name", memName);

        object.set("parent", parent.getString("id"));
        object.set("model", model.getId());
        object.set("dimension", dimensionId);
        // The long number is the parent's long number plus !number, e.g. Proj!P100 under a parent
        // whose long number is Proj.
        object.set("longnumber", parent.getString("longnumber") + "!" + memNum);
        object.set("datatype", "0");
        // Level is one deeper than the parent; dseq is taken from DimensionServiceHelper for the
        // parent id.
        object.set("level", parent.getInt("level") + 1);
        object.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"),
                "epm_userdefinedmembertree", "AdjustExternalInvokeServiceImpl"));

        QFBuilder builder=new QFBuilder();
        builder.add("model", "=", model.getId());
        builder.add("dimension", "=", IDUtils.toLong(dimensionId));
        builder.add("number", "=", memNum);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree",
                "id,name,number,modifier,modifytime,creator,createtime", builder.toArray());
        Boolean isAdd = Boolean.FALSE;
        if(dynamicObject==null) {

            isAdd = Boolean.TRUE;
            SaveServiceHelper.save(new DynamicObject[] { object });
        }else
        {
            isAdd=Boolean.FALSE;
           // From here memberid points at the existing row, so the reload and the view member
           // below use it.
           memberid=dynamicObject.getLong("id");
            dynamicObject.set("name",memName);
            dynamicObject.set("number",memNum);
            dynamicObject.set("shownumber", memNum);

            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);

            SaveServiceHelper.update(dynamicObject);
        }

        // The dimension must be in the model cache; its number picks the view tied to the model's
        // control bus model.
        Dimension dimension = modelCache.getDimension(dimensionId);
        if (dimension == null) {
            throw new KDBizException("error dimId");
        }
            Long viewId= dimension != null ? modelCache.getViewByBusModelAndDimNumber(model.getControlBusModelId(),
                    dimension.getNumber()) : 0L;
            log.info("adjustAudio : saveMember"+memNum + "," + dimension.getNumber() + "parentId="
                    + parent.getString("id") + "parentNumber=" + parent.getString("number") + "," + isAdd + ",viewId="
                    + viewId);

        // Reloads the row just inserted or updated so the view member is built from stored values.
        DynamicObject dyna=BusinessDataServiceHelper.loadSingle(memberid, "epm_userdefinedmembertree");

        log.info("number="+dyna.getString("number")+",shownumber="+dyna.getString("shownumber"));

            builder.clear();
            builder.add("model", "=", model.getId());
            builder.add("dimension", "=", IDUtils.toLong(dimensionId));
            builder.add("view", "=", viewId);
            builder.add("number", "=", parent.getString("number"));
            DynamicObject memDys =
                    QueryServiceHelper.queryOne("eb_viewmember", "id,number,name", builder.toArray());
            Long vid =
                    memDys != null ? memDys.getLong("id") : null;

            // When the parent has no eb_viewmember row in this view, its view id comes from the
            // cache: the root when the parent is the dimension root, otherwise the member by
            // number, and 0 when neither is found.
            if (IDUtils.isNull(vid)) {
                kd.epm.eb.common.cache.impl.Member parentMember = parent.getString("number").equals(dimmember.get("dimNum"))
                        ? modelCache.getRootMember(dimension.getNumber(), viewId)
                        : modelCache.getMember(dimmember.get("dimNum").toString(), viewId, parent.getString("number"));
                vid = parentMember != null ? ((ViewMember) parentMember).getVid() : 0L;
            }
            // If vid is still empty the view's root member id is used as parent; isAdd tells the
            // builder whether the member was inserted or updated.
            DimensionViewMember dimensionViewMember =
                    ViewMemberManager.getInstance().buildViewMemberByOldMember(dyna, viewId, IDUtils.isNotEmptyLong(vid)?
                            vid :modelCache.getRootMember(dimension.getNumber(),viewId).getId(), isAdd);

        ViewMemberManager.getInstance().saveViewMemberOnlyDb(dimensionViewMember.getModel(),
                    dimension.getNumber(), viewId,dimensionViewMember);

        log.info("load from epm_userdefinedmembertree where id=" + parent.get("id"));
        DynamicObject parentObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,isleaf",
                new QFilter("id", "=", parent.get("id")).toArray());
        // A parent still marked leaf is switched to non-leaf now that it has a child.
        if (parentObject != null&& parentObject.getBoolean("isleaf")) {
            parentObject.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[] { parentObject });
        }

       // Returns the object built at the start, whose id is the value memberid had when it was
       // set.
       return object;
    }

    /**
     * 新增维度到合并中
     * 
     * @param number
     * @param name
     * @param dimmember
     * @param parent
     * @param model
     */
    private DynamicObject createMemberToBcm(String number, String name, Map<String, Object> dimmember,
            DynamicObject parent, BizModel model) {
        // Only EB models get a consolidation member; for others null is returned and
        // createMemByAdjust falls back to a fresh id.
        if (!model.isEBByModel()) {
            return null;
        }

        String dimId = dimmember.get("dimId").toString();
        String dimNumber = dimmember.get("dimNum").toString();
        // memberId becomes the tree row's id, which createMemByAdjust reuses for the EB member.
        Long memberId = DBServiceHelper.genGlobalLongId();
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
        none.set("number", number);
        none.set("name", name);
        none.set("model", model.getId());
        none.set("dimension", dimId);

        // The member is saved before the tree row because the tree row references the saved member
        // in its member field.
        Object[] savedMembers = SaveServiceHelper.save(new DynamicObject[] {none});

        DynamicObject noneTree =
                BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
        DimensionServiceHelper.initDimensionDyObject(noneTree);
        noneTree.set("model", model.getId());
        noneTree.set("dimension", dimId);
        // The tree row hangs under the parent one level deeper, with long number parent!number.
        noneTree.set("level", parent.getInt("level") + 1);
        noneTree.set("parent", parent.getString("id"));
        noneTree.set("datatype", "0");
        noneTree.set("storagetype", "4");
        noneTree.set("aggoprt", "1");
        noneTree.set("isleaf", true);
        noneTree.set("longnumber", parent.getString("longnumber") + "!" + number);
        noneTree.set("number", number);
        noneTree.set("name", name);
        noneTree.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"),
                "bcm_userdefinedmembertree", "AdjustExternalInvokeServiceImpl"));
        noneTree.set("id", memberId);
        noneTree.set("member", savedMembers[0]);

        // The tree row, the parent's leaf flag and the cube member are written only when no tree
        // row with this id exists yet.
        if (!QueryServiceHelper.exists("bcm_userdefinedmembertree", noneTree.getLong("id"))) {
            SaveServiceHelper.save(new DynamicObject[] {noneTree});
            DynamicObject object =
                    BusinessDataServiceHelper.loadSingle(parent.get("id"), "bcm_userdefinedmembertree");
            if (object != null && object.getBoolean("isleaf")) {
                object.set("isleaf", "0");
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
            // Adds the member to the model's cube under the dimension number.
            OlapServiceHelper.createMember(model.getCubeNumber(), dimNumber, number);
        }
        return noneTree;
    }

    /**
     * 保留维度信息
     * 
     * @param iBudgetBalances_new
     * @param iBudgetBalances
     */
    private void addDimmappingMessage(Collection<IBudgetBalance> iBudgetBalances_new,
            Collection<IControlParam> iBudgetBalances, Map<String, Object> dimmember, boolean isEb) {
        // Groups the original params by getKey, then gives each new balance the first unused param
        // with the same key; removing it from the list pairs each param with at most one balance.
        // The balance receives the param's requested Account and Entity members.
        Map<String, List<IControlParam>> paramsByKey =
                iBudgetBalances.stream().collect(Collectors.groupingBy(b -> getKey(b, dimmember,isEb)));
        for (IBudgetBalance ib : iBudgetBalances_new) {
            List<IControlParam> ic = paramsByKey.get(getKey(ib, dimmember,isEb));
            if (ic != null && ic.size() > 0) {
                IControlParam param = ic.remove(0);
                ib.setReqMember(param.getReqMember("Account"));
                ib.setReqMember(param.getReqMember("Entity"));
            }
        }
    }


    /**
     * Concatenates without separators: account, org, period and project member. EB uses Year plus
     * Period, e.g. A100ORG01FY2024M_M03P001, while others use BudgetPeriod; a row map gives the
     * same text from its entries.
     */
    private String getKey(Object object, Map<String, Object> dimmember, boolean isEb) {
        if (object instanceof IBudgetBalance) {
            IBudgetBalance ib = (IBudgetBalance) object;
            String data = isEb?ib.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()
                    + ib.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber() :
                    ib.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();

            return ib.getAccount(true).getNumber() + ib.getOrgUnit(true).getNumber() + data
                    + ib.getMember(true, dimmember.get("dimNum").toString()).getNumber();
        } else {
            Map<String, String> map = (HashMap) object;

            String period= isEb?map.get("Year")
                    + map.get("Period"):map.get("BudgetPeriod");
            return map.get("Account") + map.get("Entity")
                    + period + map.get(dimmember.get("dimNum").toString());
        }
    }

    /**
     * 将单据体期间转化为eb期间
     * 
     * @param ob
     * @param dimmember
     * @return
     */
    private String prasePeriods(boolean isEb, DynamicObject ob, Map<String, Object> dimmember) {
        // The date under costPeriodKey is formatted as yyyy-MM, e.g. 2024-03, and split; EB yields
        // FY2024M_M03 and others FY2024.M03, the period text that getKey builds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String costPeriodKey = format.format(ob.getDate(dimmember.get("costPeriodKey").toString()));
        String[] split = costPeriodKey.split("-");
        if(isEb) {
            return "FY" + split[0] + "M_M" + split[1];
        } else {
            return "FY" + split[0] + ".M" + split[1];
        }
    }

    /**
     * 获取标准预算金额
     */
    private BigDecimal getBudgetMoney(Object object, Map<String, Object> dimmember) {
        // An empty amount counts as zero; a value that is not numeric throws NumberFormatException
        // from the BigDecimal constructor.
        String bdoutamount = ((DynamicObject) object).getString(dimmember.get("budgetMoney").toString());
        BigDecimal adjbigDecimal = null;
        if (StringUtils.isEmpty(bdoutamount)) {
            adjbigDecimal = BigDecimal.ZERO;
        } else {
            adjbigDecimal = new BigDecimal(bdoutamount);
        }
        return adjbigDecimal;
    }

    /**
     * 判断非明细节点是不是存在，调用公共条件
     * @param iBudgetBalances
     * @param defDimension
     * @param adjustList
     * @param dimmember
     * @param model
     * @param accountNumAndBusModel
     */
    protected Collection<IBudgetBalance> isExitNotLeafdim(Collection<IControlParam> iBudgetBalances,
                                                          List<Dimension> defDimension, List<Map<String, String>> adjustList, Map<String, Object> dimmember, BizModel model,Map<String, String> accountNumAndBusModel) {
        // Builds one member map per param from its BUDGET_MEMBER numbers, with AuditTrail swapped
        // for the shown audit trail, then queries balances for those maps.
        Map<String, Dimension> defDimMap = defDimension.stream().collect(Collectors.toMap(d -> d.getNumber(), d -> d));
        // Model id to the AuditTrail number to show, so the parameter and cache are read once per
        // call.
        Map<Long,String> showAuditTrail=new HashMap<>(16);
        for (IBudgetBalance iBudgetBalance : (Collection<IBudgetBalance>) (Collection) iBudgetBalances) {
            Map<String, String> memberMap = new HashMap<>(16);
            String account = iBudgetBalance.getAccount(true).getNumber();
            // Non-EB models also record the dataset of each account, queried only the first time
            // an account is seen.
            if(!model.isEBByModel()){
                accountNumAndBusModel.computeIfAbsent(account, v -> queryBusModel(model.getId(), account));
            }

            Map<String, Member> budget_member = (Map) ((BudgetBalance) iBudgetBalance).get(ControlParam.BUDGET_MEMBER);
            for (Map.Entry<String, Member> mapEntry : budget_member.entrySet()) {
                String dimNum = mapEntry.getKey();
                Member value = mapEntry.getValue();
                memberMap.put(dimNum, value.getNumber());
                // AuditTrail becomes the member named by BG004 adjust_show, or ATTotal when unset;
                // EB reads it with getMember and 0L, others with getMemberByAnyView for the
                // control bus model.
                if (dimNum.equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    if (!showAuditTrail.containsKey(model.getId())) {
                        Long auditTriail = ParamQueryServiceHelper.getChildLong(model.getId(), ParamEnum.BG004, "adjust_show");
                        if (IDUtils.isNull(auditTriail)) {
                            showAuditTrail.put(model.getId(), "ATTotal");
                        } else {
                            if (model.isEBByModel()) {
                                showAuditTrail.put(model.getId(), ModelCacheContext.getOrCreate(model.getId()).getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, auditTriail).getNumber());
                            } else {
                                showAuditTrail.put(model.getId(), ModelCacheContext.getOrCreate(model.getId()).getMemberByAnyView(model.getControlBusModelId(),SysDimensionEnum.AuditTrail.getNumber(), auditTriail).getNumber());
                            }
                        }
                    }
                    memberMap.put(dimNum, showAuditTrail.get(model.getId()));
                }
            }
            adjustList.add(memberMap);
        }
        log.info("adjustAudio : queryParam " + SerializationUtils.toJsonString(adjustList));
        // The query uses the MONTH setting type, the true flag and the control bus model id.
        return new BgControlCallerImpl().queryBalance(model.getId(), adjustList,
                Collections.singletonList(BgControlSettingTypeEnum.MONTH.getNumber()), true,model.getControlBusModelId());
    }

    /**
     * 通过编码查询科目对应的业务体系
     *
     * @param modelId
     * @return
     */
    private String queryBusModel(Long modelId, String accountNum) {
        // Finds the account row by model and number in epm_accountmembertree through the cache and
        // returns its dataset id; a missing account stops the call.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", accountNum);

        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache( "epm_accountmembertree",
                "dataset.id", qf.toArrays());

        if (object == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到科目%1对应的数据集。", "AdjustExternalInvokeServiceImpl_58","epm-eb-mservice", accountNum));
        }
        return object.getString("dataset.id");
    }


    /**
     * 设置调剂后的新维度预算
     *
     * @param billLists
     * @param dimmember
     * @param model
     */
    private void setNewDimBudget(List<List<Map<String, String>>> billLists, Map<String, Object> dimmember,
            BizModel model) {
        // Updates the last row of each bill, the new-member row, with the new member's current
        // budget and final amount; the existing rows keep what compareMemberMap set.
        try {
            List<Map<String, String>> adjustList = new ArrayList<>(10);
            for (List<Map<String, String>> billList : billLists) {
                adjustList.add(billList.get(billList.size() - 1));
            }

            // The query uses copies with amounts and money removed, so the rows in billLists keep
            // their adjust values.
            List<Map<String, String>> newAdjustList = getNewAdjustList(adjustList);

            removeOtherData(newAdjustList, true);

            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            Collection<String> type = new ArrayList<>();
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> iBudgetBalances =
                    bgControlCaller.queryBalance(model.getId(), newAdjustList, type, false,model.getControlBusModelId());
            // Each balance is matched to its row by getKey; the first matching row is updated and
            // the search moves on to the next balance.
            for (IBudgetBalance iBudgetBalance : iBudgetBalances) {
                String key = getKey(iBudgetBalance, dimmember, model.isEBByModel());
                for (Map<String, String> map : adjustList) {
                    String rowKey = getKey(map, dimmember, model.isEBByModel());
                    if (key.equals(rowKey)) {
                        BigDecimal budget = iBudgetBalance.getBudget();
                        if (budget == null) {
                            budget = BigDecimal.ZERO;
                        }
                        map.put(KEY_BUDGET, budget.toPlainString());
                        String adjust = map.get(KEY_ADJUST);
                        BigDecimal adjustMoney = null;
                        if (adjust == null) {
                            adjustMoney = BigDecimal.ZERO;
                        } else {
                            adjustMoney = new BigDecimal(adjust);
                        }
                        BigDecimal balance = iBudgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        // A negative adjust is checked against the balance, e.g. balance 30 with
                        // adjust -50 gives -20 and throws; a positive adjust always passes.
                        if (balance.add(adjustMoney).compareTo(BigDecimal.ZERO) < 0) {
                            String defaultMessage = ResManager.loadResFormat("%1下的%2预算余额不足。", "AdjustExternalInvokeServiceImpl_60","epm-eb-mservice", dimmember.get("dimName"),
                                    dimmember.get("new_dimmemName"));
                            throwBeyondBalance(iBudgetBalance, defaultMessage);
                        }
                        // Final is budget plus adjust, e.g. budget 200 with adjust 150 gives 350;
                        // money is set to the adjust amount.
                        map.put(FINALBUDGET, budget.add(adjustMoney).toPlainString());
                        map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), adjustMoney.toPlainString());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("setNewDimBudget: end", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Shallow copies of each map: the strings are shared, but removing keys from a copy leaves the
     * original intact.
     */
    private List<Map<String, String>> getNewAdjustList(List<Map<String, String>> adjustList) {
        List<Map<String, String>> adjustList_new = new ArrayList<>(adjustList.size());
        for (Map<String, String> map : adjustList) {
            Map<String, String> copy = new HashMap<>(16);
            copy.putAll(map);
            adjustList_new.add(copy);
        }
        return adjustList_new;
    }

    /**
     * Removes the working amount keys in place; the money field is removed too only when
     * isRemoveMoney is true.
     */
    private void removeOtherData(List<Map<String, String>> adjustList, boolean isRemoveMoney) {
        for (Map<String, String> map : adjustList) {
            map.remove(KEY_BUDGET);
            map.remove(KEY_ADJUST);
            map.remove(FINALBUDGET);
            if (isRemoveMoney) {
                map.remove(FacTabFieldDefEnum.FIELD_MONEY.getField());
            }
        }
    }

    /**
     * An empty or null list, model id 0 or a null model number returns without writing anything.
     */
    public void saveOlapData(List<Map<String, String>> dimlist, long modelId, String modelNumber) {
        if (dimlist == null || dimlist.isEmpty() || modelId == 0 || modelNumber == null) {
            return;
        }
        EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo saveCommandInfo = null;
        BgData bgData = null;
        String value = null;
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList();
        List<String> dimesnionNums = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimesnionNums.add(dimension.getNumber());
        }
        // Every written cell goes to the AuditTrail member named by BG004 adjust_small, or to
        // EntityInput when that parameter is unset or its member is not in the cache.
        String auditTrail = "EntityInput";
        Long auditTrailId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG004, "adjust_small");
        if (IDUtils.isNotNull(auditTrailId)) {
            kd.epm.eb.common.cache.impl.Member member =
                    cacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, auditTrailId);
            if (member != null) {
                auditTrail = member.getNumber();
            }
        }
        try {
            saveCommandInfo = new SaveCommandInfo();
            saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            saveCommandInfo.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Increment mode adds each value to the cell instead of replacing it.
            saveCommandInfo.setIncrement(true);
            batchSave.open(modelNumber, saveCommandInfo);
            // 添加需要保存的数据
            for (Map<String, String> map : dimlist) {
                // Rows without a money value are skipped.
                value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if (value == null) {
                    continue;
                }
                bgData = new BgData(modelId, map);
                // AuditTrail is replaced only when the row names that dimension.
                if (bgData.getMemberMap().containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                    bgData.getMemberMap().put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
                // Tries the value as a number first; if parsing or that add throws, the raw string
                // is passed instead.
                try {
                    batchSave.add(dimesnionNums, bgData, new BigDecimal(value));
                } catch (Exception ex) {
                    batchSave.add(dimesnionNums, bgData, value);
                }
            }
            // One flush sends all rows; any failure becomes an OLAP save error carrying the
            // original message.
            batchSave.flush();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("OLAP保存失败“%1”。", "AdjustExternalInvokeServiceImpl_64","epm-eb-mservice", e.getMessage()));
        } finally {
            // The save context is cleared and the batch closed whether or not the save succeeded.
            OlapContext.clearSaveDataContext();
            batchSave.close();
        }
    }

    /**
     * Builds one cell per row in the order of its dataset's dimensions, with AuditTrail set to the
     * adjust_small member or EntityInput, and groups the cells by dataset id.
     */
    private Map<String, List<IKDCell>> getIKdCells(List<Map<String, String>> adjustList, BizModel model,
            Map<String, String> accountNumAndBusModel) {
        IModelCacheHelper modelContext = ModelCacheContext.getOrCreate(model.getId());
        Map<String, List<IKDCell>> ikdCells = new HashMap<>(16);
        List<Dimension> dimensionList = null;
        String[] dimensionArr = null;
        List<IKDCell> cells = null;
        BigDecimal FMoney = null;
        String busModelId = null;
        String auditTrail = "EntityInput";
        Long auditTrailId = ParamQueryServiceHelper.getChildLong(model.getId(), ParamEnum.BG004, "adjust_small");
        if (IDUtils.isNotNull(auditTrailId)) {
            kd.epm.eb.common.cache.impl.Member member = modelContext
                    .getMemberByAnyView(model.getControlBusModelId(), SysDimensionEnum.AuditTrail.getNumber(), auditTrailId);
            if (member != null) {
                auditTrail = member.getNumber();
            }
        }
        for (Map<String, String> adjust : adjustList) {
            busModelId = accountNumAndBusModel.get(adjust.get("Account"));
            // The dataset id string is the group key; the caller parses it back with
            // Long.parseLong.
            cells = ikdCells.computeIfAbsent(busModelId, v -> new LinkedList<IKDCell>());
            dimensionList = modelContext.getDimensionList(Long.parseLong(busModelId));
            dimensionArr = new String[dimensionList.size()];
            for (int i = 0; i < dimensionList.size(); i++) {
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionList.get(i).getNumber())) {
                    dimensionArr[i] = auditTrail;
                } else {
                    dimensionArr[i] = adjust.get(dimensionList.get(i).getNumber());
                }

            }
            // The money field must be numeric here; a missing or non-numeric value fails the
            // BigDecimal parse.
            FMoney = new BigDecimal(adjust.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            cells.add(KDCell.of(dimensionArr, FMoney));
        }
        return ikdCells;
    }

    /**
     * Saves one dataset's cells in add mode, with dimensions listed in the dataset's order.
     */
    private void saveOlapDataToBgmd(IModelCacheHelper modelCache, BizModel model, List<IKDCell> cells, Long busModelId) {
        List<Dimension> dimensionList = modelCache.getDimensionList(busModelId);
        String[] useDimension = new String[dimensionList.size()];
        for (int i = 0; i < dimensionList.size(); i++) {
            useDimension[i] = dimensionList.get(i).getNumber();
        }
        IKDOlapRequest request =
                KDOlapRequestUtils.of(model.getId(), model.getControlBusModelId(), busModelId, cells);
        request.getOlapData().setUseDimension(useDimension);
        request.getOlapData().setDimensionMap(modelCache.getDimensionMap(busModelId));
        request.getOlapData().setModelCacheHelper(modelCache);
        request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(BgConstant.TRUE_STR));
        IOlapServiceCaller caller = new OlapServiceCaller();
        caller.saveByAdd(request);
    }

    /**
     * 获取编码规则的编码
     * 
     * @param entityNumber
     * @param property
     * @return
     */
    public String getCodeRuleNumber(String entityNumber, String property) {
        // When property is given, it is stamped with the current timestamp before the rule service
        // builds the number.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getTimeStamp());
        }
        return service.getNumber(entityNumber, dy, null);
    }
    /**
     * Builds and saves one bill for all rows of adjustList, using the first row for the header,
     * and returns its billno, the rows as JSON and the model number.
     */
    private Map<String, String> createAdjustBill_new(List<Map<String, String>> adjustList,
                                                     Map<String, Map<String, String>> numberAndDimemberIdMap, List<Dimension> defDimension,
                                                     Map<String, Object> dimmember, BizModel model) {
        try {
            String codeRuleNumber = getCodeRuleNumber("eb_adjpstbill", null);
            String userId = dimmember.get("userId").toString();
            DynamicObject adjpstbillDoc = null;
            if (model.isEBByModel()) {
                adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjpstbill");
            } else {
                adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("bgm_adjpstbill");
            }

            long adjpstId = GlobalIdUtil.genGlobalLongId();
            adjpstbillDoc.set("billno", codeRuleNumber);
            adjpstbillDoc.set("billstatus", "E");
            adjpstbillDoc.set("applier", userId);
            adjpstbillDoc.set("applydate", TimeServiceHelper.now());
            adjpstbillDoc.set("billtype", "2");
            String dimnumber = dimmember.get("new_dimmemNumber").toString();
            if (ProjectOperationEnum.Auditee.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("立项单反审核调剂%1。", "AdjustExternalInvokeServiceImpl_51", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Close.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("立项单关闭调剂%1。", "AdjustExternalInvokeServiceImpl_52", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Audit.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("立项单审核调剂%1。", "AdjustExternalInvokeServiceImpl_53", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Closeable.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("立项单反关闭调剂%1。", "AdjustExternalInvokeServiceImpl_54", "epm-eb-mservice", dimnumber));
            }
            setUserMessage(adjpstbillDoc, Long.parseLong(userId));
            Map<String, String> entryHand = adjustList.get(0);
            if (model.isEBByModel()) {
                DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
                DynamicObject periodDoc = multperiod.addNew();
                periodDoc.set("fbasedataid", numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entryHand.get(SysDimensionEnum.Period.getNumber())));
                adjpstbillDoc.set("year",numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber()).get(entryHand.get(SysDimensionEnum.Year.getNumber())));
            } else {
                DynamicObjectCollection multiBudgetPeriod = adjpstbillDoc.getDynamicObjectCollection("budgetperiods");
                DynamicObject budgetPeriodDoc = multiBudgetPeriod.addNew();
                budgetPeriodDoc.set("fbasedataid",numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).get(entryHand.get(SysDimensionEnum.BudgetPeriod.getNumber())));
            }

            adjpstbillDoc.set("model", model.getId());
            adjpstbillDoc.set("datatype", numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber()).get(entryHand.get(SysDimensionEnum.DataType.getNumber())));
            adjpstbillDoc.set("version", numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber()).get(entryHand.get(SysDimensionEnum.Version.getNumber())));
            adjpstbillDoc.set("changetype", numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber()).get(entryHand.get(SysDimensionEnum.ChangeType.getNumber())));
            adjpstbillDoc.set("currency", numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber()).get(entryHand.get(SysDimensionEnum.Currency.getNumber())));
            adjpstbillDoc.set("id", adjpstId);
            DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
            // Unlike createAdjusstBill, each row takes its own entity and account, seq counts from
            // 1, and custom dimensions follow defDimension as given, capped at six.
            for (int i = 0; i < adjustList.size(); i++) {
                DynamicObject doc = adjdetailentity.addNew();

                Map<String, String> entry = adjustList.get(i);
                doc.set("seq", i + 1);
                doc.set("entity", numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber()).get(entry.get(SysDimensionEnum.Entity.getNumber())));
                doc.set("account", numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber()).get(entry.get(SysDimensionEnum.Account.getNumber())));
                doc.set("groupnum", 1);
                for (int j = 0; j < defDimension.size() && j < 6; j++) {
                    doc.set("customdim" + (j + 1),
                            numberAndDimemberIdMap.get(defDimension.get(j).getNumber()).get(entry.get(defDimension.get(j).getNumber())));
                }
                doc.set("ordersign", i + ":" + 1);
                if (model.isEBByModel())
                {
                    doc.set("period", numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entry.get(SysDimensionEnum.Period.getNumber())));
                }
                doc.set("budgetdata", entry.get(KEY_BUDGET));
                doc.set("adjustdata", entry.get(KEY_ADJUST));
                // Zero is detected only by the exact text 0.
                if (entry.get(KEY_ADJUST).equals("0"))
                    throw new KDBizException(ResManager.loadKDString("调整数为零，请确认。", "AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice"));
                doc.set("finaldata", entry.get(FINALBUDGET));
            }
            Object[] nones = new Object[]{adjpstbillDoc};
            // Saved inside this method, unlike createAdjusstBill, whose bills are saved by the
            // caller.
            BusinessDataWriter.save(adjpstbillDoc.getDynamicObjectType(), nones);
            return setReturnMessage(nones, adjustList, model);
        } catch (Exception e) {
            log.error("createAdjustBill_new", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Reads billno from the first saved object.
     */
    private Map<String, String> setReturnMessage(Object[] nones, List<Map<String, String>> adjustList, BizModel model) {
        DynamicObject doc = (DynamicObject) nones[0];
        Map<String, String> returnMessage = new HashMap<>(8);
        returnMessage.put("billNumber", doc.getString("billno"));
        returnMessage.put("dimMessage", SerializationUtils.toJsonString(adjustList));
        returnMessage.put("model", model.getNumber());
        return returnMessage;
    }

    /**
     * Department and position come from the user's first job entry; company is derived from the
     * department and set only when one is found.
     */
    private void setUserMessage(DynamicObject adjpstbillDoc, Long userId) {
        //设置公司、部门、岗位信息
        DynamicObject user = getUserMessage(userId);
        if (user == null) {
            throw new KDBizException(ResManager.loadKDString("获取用户信息失败。", "AdjustExternalInvokeServiceImpl_65", "epm-eb-mservice"));
        }
        DynamicObjectCollection companyInfos = user.getDynamicObjectCollection("entryentity");
        if (companyInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("获取申请人的组织信息失败。", "AdjustExternalInvokeServiceImpl_66", "epm-eb-mservice"));
        }
        DynamicObject department = companyInfos.get(0).getDynamicObject("dpt");
        if (department == null) {
            throw new KDBizException(ResManager.loadKDString("获取申请人部门信息失败。", "AdjustExternalInvokeServiceImpl_67", "epm-eb-mservice"));
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        adjpstbillDoc.set("department", department.getString("id"));
        if (company != null) {
            adjpstbillDoc.set("company", company.get("id"));
        }
        String position = companyInfos.get(0).getString("position");
        if (position != null) {
            adjpstbillDoc.set("position", position);
        }
    }

    /**
     * Loads the user together with the job entries that setUserMessage reads.
     */
    private DynamicObject getUserMessage(Long userId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", userId);
        return BusinessDataServiceHelper.loadSingle("bos_user", "entryentity,entryentity.dpt,entryentity.position",
                qfBuilder.toArrays());
    }
    /**
     * Loads every member of each dimension, leaves and non-leaves, as number-to-id strings, and
     * returns true when the dimension named dimNum holds the new member number. Each call replaces
     * the per-dimension maps, so the second call under the lock refreshes the first.
     */
    private boolean queryDimAndDimmenberByModel(List<Dimension> dimensions, Map<String, Map<String, String>> numberAndDimemberIdMap, Map<String, List<Member>> dimMember, Map<String, Object> dimmember) {

        boolean isExit = false;
        String inputMemNum = dimmember.get("new_dimmemNumber").toString();
        String inputDimNum=dimmember.get("dimNum").toString();
        for (Dimension dimension : dimensions) {
            String dimNumber = dimension.getNumber();
            Map<String, String> numberAndDimemberId = new HashMap<>(100);
            String selectFiled = "id,name,number,parent.number,parent.id,parent.name";
            List<Member> memberList = new ArrayList<>(10);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension", "=", dimension.getId());
            DynamicObjectCollection memberRows = QueryServiceHelper.query(dimension.getMemberModel(), selectFiled, qfBuilder.toArray());

            for (DynamicObject memberRow : memberRows) {
                String memId = memberRow.getString("id");
                String memName = memberRow.getString("name");
                String memNumber = memberRow.getString("number");
                Member member = new Member(Long.parseLong(memId), memName, memNumber);
                memberList.add(member);
                numberAndDimemberId.put(memNumber, memId);
                // exitDimension is set for every row of the project dimension, exitDimmemId only
                // for the row with the matching number.
                if (dimNumber.equals(inputDimNum)) {
                    exitDimension = dimension;
                    if (memNumber.equals(inputMemNum)) {
                        exitDimmemId = Long.parseLong(memId);
                        isExit = true;
                    }
                }
            }
            numberAndDimemberIdMap.put(dimNumber, numberAndDimemberId);
            dimMember.put(dimNumber, memberList);
        }
        return isExit;
    }



    /**
     * Reads all dimensions of the model in dseq order; non-preset ones are also appended to
     * defDimension, which is not cleared first.
     */
    private List<Dimension> getDimension(BizModel model,List<Dimension> defDimension) {
        List<Dimension> dimensionList=new ArrayList<>();
        String selectFiled = "id,name,number,shortnumber,membermodel,fieldmapped,issysdimension,dseq";
        QFBuilder qfBuilder=new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", model.getId()));
        DataSet result = QueryServiceHelper.queryDataSet("EPM","epm_dimension", selectFiled, qfBuilder.toArrays(), "dseq");
        if(!result.isEmpty()) {
            for (Row row:result){
                Dimension dimension=new Dimension();
                dimension.setId(row.getLong("id"));
                dimension.setNumber(row.getString("number"));
                dimension.setName(row.getString("name"));
                dimension.setShortNumber(row.getString("shortnumber"));
                dimension.setSeq(row.getInteger("dseq"));
                dimension.setPreset(row.getBoolean("issysdimension"));
                dimension.setMemberModel(row.getString("membermodel"));
                if (!dimension.isPreset()) {
                    defDimension.add(dimension);
                }
                dimensionList.add(dimension);
            }

        }
        result.close();
        return dimensionList;
    }

    public static String getLockErrorMessage(String lockType) {
        String message = ResManager.loadKDString("项目云调剂申请锁失败。", "AdjustExternalInvokeServiceImpl_71",
                "epm-eb-mservice");
        // Only audit/control selects the retry text; every other argument gets the general
        // lock-failure text.
        if ("audit/control".equals(lockType)) {
            message = ResManager.loadKDString("项目云调剂失败，请稍后再试。", "AdjustExternalInvokeServiceImpl_72","epm-eb-mservice");
        }
        return message;
    }

    /**
     * Stores the bill lists as JSON together with the source billno and the operation code, so
     * each transfer can be traced to its bill.
     */
    private void writeLog(DynamicObject dynamicObject, List<List<Map<String, String>>> billLists,String op){
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("eb_adjustimpllog");
        doc.set("dyn",SerializationUtils.toJsonString(billLists));
        doc.set("usetime", TimeServiceHelper.now());
        doc.set("olddimmemberid",dynamicObject.getString("billno"));
        doc.set("restoredata",op);
        DynamicObject[] docs={doc};
        SaveServiceHelper.save(docs);

    }

    /**
     * 超出预算提醒信息
     *
     * @param iBudgetBalance
     * @param defaultMessage
     */
    private void throwBeyondBalance(IBudgetBalance iBudgetBalance, String defaultMessage) {
        // Builds the shortage message from a control cause for the balance and falls back to the
        // default message when that fails; the method always ends by throwing.
        String message = defaultMessage;
        try {
            // 生成控制原因
            List<IResultCause> causeList = new ArrayList<>(10);
            // The cause is created from the balance with the true flag, and the message is built
            // for form pmas_pro_approval with type BUDGET_NOT_ENOUGH.
            causeList.add(ResultCause.createFromControlParam(iBudgetBalance, true));
            message = BgControlUtils.getControlMessage(causeList, "pmas_pro_approval", true,
                    ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
        } catch (Exception e) {
            // 转换失败以default为准
            message = defaultMessage;
            log.error(e);
        }
        throw new KDBizException(message);
    }




}
