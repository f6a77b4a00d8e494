/*
 * Serves the budget side of the external integration interface. It answers lookups of dimensions,
 * members, metric data types, model info and dataset info from the per-model cache, and it
 * validates one incoming data row before it is written. Every public method except
 * getBusModelInfoById validates the model id through EbEpbsUtils before calling
 * ModelCacheContext.getOrCreate, so a bad id surfaces as a KDBizException. checkData runs the
 * checks the caller chose in the caller's order and stops at the first failure. It hands member
 * write permission to checkMemberPerm and data locks to CommonCheckUtil.
 */
package kd.epm.eb.service.epbs;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.di.spi.IDISpiService;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 预算集成外部系统扩展接口实现类
 */
public class DIEbSpiServiceImpl implements IDISpiService {

    private Log log = LogFactory.getLog(DIEbSpiServiceImpl.class);

    /**
     * @Description 获取某个体系下所有维度信息
     */
    @Override
    public Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long datasetId) {
        // The null/zero checks run before the query-based checks. checkDataSetIdLong also rejects
        // a dataset that exists but belongs to a model other than modelId.
        EbEpbsUtils.checkNullOrZero(modelId);
        EbEpbsUtils.checkNullOrZero(datasetId);
        EbEpbsUtils.checkModelIdLong(modelId);
        EbEpbsUtils.checkDataSetIdLong(modelId, datasetId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // The result is keyed by dimension id, and each value is a two-entry map, e.g. {id ->
        // {"number": dimension number, "name": dimension name}}. Collectors.toMap throws
        // IllegalStateException if two dimensions share an id.
        return dimensionList.stream().collect(Collectors.toMap(BaseCache::getId, dimension -> {
            HashMap<String, Object> valueResultMap = Maps.newHashMapWithExpectedSize(2);
            valueResultMap.put("number", dimension.getNumber());
            valueResultMap.put("name", dimension.getName());
            return valueResultMap;
        }));
    }

    /**
     * @Description 根据维度number和成员number获取成员信息
     */
    @Override
    public Map<String, Object> findMemberByNumber(Long modelId, Long datasetId, String dimensionNumberString, String memberNumberString) {
        EbEpbsUtils.checkNullOrZero(modelId);
        // Only the model id is checked here. The member is searched across any view of the
        // dimension given by its number.
        EbEpbsUtils.checkModelIdLong(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCacheHelper.getMemberByAnyView(dimensionNumberString, memberNumberString);

        // A missing member yields null rather than an exception, so callers must null-check the
        // result.
        if (member == null) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("number", member.getNumber());
        resultMap.put("name", member.getName());
        return resultMap;
    }

    /**
     * Converts the data type of the row's metric member into the integration's data type enum. The
     * metric member number is read from dim2Members under the metric dimension's number and
     * resolved through the model cache.
     */
    public MemberDataTypeEnum getMemberDataType(Long modelId, Long datasetId,
                                                Map<String, String> dim2Members) {
        EbEpbsUtils.checkNullOrZero(modelId);
        EbEpbsUtils.checkNullOrZero(datasetId);
        EbEpbsUtils.checkModelIdLong(modelId);
        EbEpbsUtils.checkDataSetIdLong(modelId, datasetId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String metric = dim2Members.get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = modelCacheHelper
                .getMember(SysDimensionEnum.Metric.getNumber(), null, metric);
        // The datatype is compared against each metric type's index in turn, and the first match
        // wins. For example, a datatype equal to RATE's index returns PROPORTION. Any type not
        // listed falls through to DEFAULT.
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.CURRENCY;
        }
        if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.NUMBER;
        }
        if (MetricDataTypeEnum.TEXT.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.TXT;
        }
        if (MetricDataTypeEnum.DATE.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.DATETP;
        }
        if (MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.PROPORTION;
        }
        if (MetricDataTypeEnum.ENUM.getIndex().equals(metricMember.getDatatype())) {
            return MemberDataTypeEnum.ENUMTP;
        }
        return MemberDataTypeEnum.DEFAULT;
    }

    /**
     * Returns both the model's internal number and its show number. The show number is the
     * external code that getModelIdLong resolves back to an id.
     */
    public Map<String, Object> getModelInfoById(Long modelId) {
        EbEpbsUtils.checkNullOrZero(modelId);
        EbEpbsUtils.checkModelIdLong(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("number", modelCacheHelper.getModelobj().getNumber());
        resultMap.put("showNumber", modelCacheHelper.getModelobj().getShowNumber());
        return resultMap;
    }

    /**
     * Only null/zero is checked, and the dataset is read from the business data cache by id. An
     * unknown id returns null instead of throwing.
     */
    public Map<String, Object> getBusModelInfoById(Long datasetId) {
        EbEpbsUtils.checkNullOrZero(datasetId);
        DynamicObject datasetDynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
        if (datasetDynamicObject == null) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(3);
        resultMap.put("id", datasetDynamicObject.getLong("id"));
        resultMap.put("name", datasetDynamicObject.getString("name"));
        // The "number" entry is the OLAP cube number that ShrekOlapUtils derives from the
        // dataset's number and id, not the raw dataset number.
        resultMap.put("number", ShrekOlapUtils.getCubeNumber(datasetDynamicObject.getString("number"),
                datasetDynamicObject.getLong("id")));
        return resultMap;
    }

    /**
     * 返回二元组
     * 1、成功，返回true；失败，返回false；
     * 2、成功后，或者失败后，返回一些描述；
     */
    public Pair<Boolean, String> checkData(Long modelId,
                                           Long datasetId, String extModelNumber,
                                           Map<String, Object> dataMap, CheckListEnum[] checkListAfterMatch) {

        EbEpbsUtils.checkNullOrZero(modelId);
        EbEpbsUtils.checkNullOrZero(datasetId);
        EbEpbsUtils.checkModelIdLong(modelId);
        EbEpbsUtils.checkDataSetIdLong(modelId, datasetId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Both checks work against the business model that the dataset maps to, not against the
        // dataset itself.
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetId);
        // Checks run in array order and the first failing check returns at once, so later checks
        // are skipped. Enum values other than the two handled here pass without effect.
        for (CheckListEnum checkListEnum : checkListAfterMatch) {
            if (checkListEnum == CheckListEnum.OrgWritePermission) {
                String msg = checkMemberPerm(modelCacheHelper, busModelByDataSet, dataMap);
                // checkMemberPerm signals success with null, so only a non-empty message means a
                // failure.
                if (StringUtils.isNotEmpty(msg)) {
                    return Pair.onePair(false, msg);
                }
            } else if (checkListEnum == CheckListEnum.DataLock) {
                // Values are turned into strings, and null becomes an empty string, because
                // Collectors.toMap throws NullPointerException on null values.
                Map<String, String> memberMap = dataMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        e -> e.getValue() == null ? "" : e.getValue().toString()));
                // 数据锁校验
                if (CommonCheckUtil.checkDataLock(modelId, busModelByDataSet, memberMap)) {
                    return new Pair<>(false, ResManager.loadKDString("数据已锁定，不允许写入", "DIEbSpiServiceImpl_2", "epm-eb-mservice"));
                }
            }
        }
        // When every requested check passes, the result is true with an empty message.
        return Pair.onePair(true, StringUtils.getEmpty());
    }

    /**
     * Returns null when the user may write the row's member combination; otherwise it returns a
     * localized message. The permission checker covers every dimension of the business model for
     * WRITE permission. If the user holds full permission, the method returns without resolving
     * any members.
     */
    private String checkMemberPerm(IModelCacheHelper modelCache, Long busModelId, Map<String, Object> dataMap) {
        List<Dimension> permDims = modelCache.getDimensionListByBusModel(busModelId);
        DimMemberPermChecker dimMemberPermChecker = EpmThreadLocalUtils.getDimPermChecker(modelCache.getModelobj().getId(), busModelId, permDims.stream().map(BaseCache::getNumber).collect(Collectors.toList()), null, DimMembPermType.WRITE);
        if (dimMemberPermChecker.hasAllPerm()) {
            return null;
        }

        dimMemberPermChecker.setFixDimGroup(true);
        Map<String, PermMemberItem> memberGroup = Maps.newHashMapWithExpectedSize(permDims.size());
        for (Dimension dimension : permDims) {
            // Each permission dimension must appear in dataMap under its dimension number. A
            // missing or blank value fails the whole row, naming the dimension.
            String memberNumberString = ObjUtils.getString(dataMap.get(dimension.getNumber()));
            if (org.apache.commons.lang3.StringUtils.isBlank(memberNumberString)) {
                return ResManager.loadKDString("%1$s维度下%2$s成员不存在", "DIEbSpiServiceImpl_1", "epm-eb-mservice", dimension.getNumber(), memberNumberString);
            }

            // The member is resolved within the business model, so a number that exists only under
            // another business model is reported as not existing.
            Member member = modelCache.getMemberByAnyView(busModelId, dimension.getNumber(), memberNumberString);
            if (member == null) {
                return ResManager.loadKDString("%1$s维度下%2$s成员不存在", "DIEbSpiServiceImpl_1", "epm-eb-mservice", dimension.getNumber(), memberNumberString);
            }
            PermMemberItem permMemberItem = new PermMemberItem(true, member);
            memberGroup.put(dimension.getNumber(), permMemberItem);
        }

        // Permission is checked on the combination of all resolved members at once, not one member
        // at a time.
        if (!dimMemberPermChecker.checkPerm(memberGroup)) {
            return ResManager.loadKDString("用户无成员组合的数据写入权限", "DIEbSpiServiceImpl_0", "epm-eb-mservice","checkMemberPerm");
        }
        return null;
    }

}
