package kd.epm.eb.business.versioncopy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;

/**
 * The steps of a version copy: the data lock check, the metric groups, the cube filter of a range, the copy of
 * one page of cells from the source to the target members, and the run's records.
 */
public class VersionCopyService {
    private static final Log log = LogFactory.getLog(VersionCopyService.class);
    private static final String METRIC = SysDimensionEnum.Metric.getNumber();

    /**
     * True when a data lock of the model (eb_datalock: "Dimension=Member" pairs joined by ';') lies in the cells a
     * dataset's copy writes: each locked member is in that dimension's range, taken at the target side.
     */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity entity,
            Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        for (Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap : datasetDimAndMem.values()) {
            Map<String, Set<Member>> target = new HashMap<>(allMap.get(CopyConditionTypeEnum.NORMAL));
            target.putAll(allMap.get(CopyConditionTypeEnum.TAR));
            if (CommonCheckUtil.isLocked(entity.getModelId(), (dim, member) -> target.containsKey(dim)
                    && target.get(dim).stream().anyMatch(m -> m.getNumber().equals(member)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The range's metrics in groups copied apart: "noAgg" the metrics not aggregated up their parents (their
     * cells may lie at any level), "hasAgg" the aggregated ones (stored at leaves only). Empty when the range has
     * no metric.
     */
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper cache, Set<String> metricNumbersHasAgg,
            Map<String, Set<Member>> memberMap) {
        Map<String, Set<Member>> groups = new LinkedHashMap<>();
        for (Member metric : CollectionUtils.isEmpty(memberMap.get(METRIC)) ? new HashSet<Member>() : memberMap.get(METRIC)) {
            groups.computeIfAbsent(metricNumbersHasAgg.contains(metric.getNumber()) ? "hasAgg" : "noAgg",
                    k -> new LinkedHashSet<>()).add(metric);
        }
        return groups;
    }

    /** Fills filterMap, dimension to member numbers, with the range, the metric group (when given) and the source side. */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList,
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<String>> filterMap) {
        memberMap.forEach((dim, members) -> filterMap.put(dim, numbers(members)));
        if (metricList != null) {
            filterMap.put(METRIC, numbers(metricList));
        }
        allMap.get(CopyConditionTypeEnum.SRC).forEach((dim, members) -> filterMap.put(dim, numbers(members)));
    }

    /** Records the page a run copies next (eb_copyrecord_entity), where a failure's trace is written. */
    public static void saveExecuteLogDetail(long recordId, Long businessModelId, Dataset dataset, String pageDim,
            List<String> pageMembers, Map<String, Set<Member>> memberMap, Log log, Long modelId) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord_entity");
        detail.set("recordid", recordId);
        detail.set("model", modelId);
        detail.set("businessmodel", businessModelId);
        detail.set("dataset", dataset.getId());
        detail.set("pagedim", pageDim);
        detail.set("pagemembers", String.join(",", pageMembers));
        detail.set("createdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{detail});
        log.info("version copy {}: dataset {}, {} {} over {}", recordId, dataset.getNumber(), pageDim, pageMembers,
                memberMap.keySet());
    }

    /**
     * Copies the cells of one page of the range: reads them at the source side (source version, trails and
     * variation members) and sets them at the target side, the i-th source trail onto the i-th target trail.
     */
    public static void copyData(VersionCopySchemeExecuteEntity entity, String pageDim, List<String> pageMembers,
            Map<String, Set<Member>> memberMap, Set<Member> metricList,
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, OlapConnection connection, boolean openLog) {
        Map<String, Set<String>> filterMap = new LinkedHashMap<>();
        buildFilterMap(memberMap, metricList, allMap, filterMap);
        filterMap.put(pageDim, new LinkedHashSet<>(pageMembers));
        SelectCommandInfo select = ShrekOlapServiceHelper.selectCommand(filterMap);
        List<String> dims = select.getDims();
        List<Object[]> cells = connection.select(select);

        Map<String, Map<String, String>> targets = new HashMap<>();
        Map<String, Set<Member>> tar = allMap.get(CopyConditionTypeEnum.TAR);
        allMap.get(CopyConditionTypeEnum.SRC).forEach((dim, src) -> {
            Map<String, String> target = targets.computeIfAbsent(dim, k -> new HashMap<>());
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                for (int i = 0; i < entity.getTrial_1().size(); i++) {
                    target.put(entity.getTrial_1().get(i), entity.getTrial_2().get(i));
                }
            } else {
                target.put(src.iterator().next().getNumber(), tar.get(dim).iterator().next().getNumber());
            }
        });
        for (Object[] cell : cells) {
            for (int i = 0; i < dims.size(); i++) {
                Map<String, String> target = targets.get(dims.get(i));
                if (target != null) {
                    cell[i] = target.get((String) cell[i]);
                }
            }
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDimensions(dims.toArray(new String[0]));
        save.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        connection.save(save, cells);
        if (openLog) {
            log.info("version copy: {} cells of cube {}, {} {}, {} -> {}", cells.size(), connection.getCubeNumber(),
                    pageDim, pageMembers, entity.getVersion_1(), entity.getVersion_2());
        }
    }

    /**
     * Fills a new run record (eb_versioncopyrecord) from the copy: model, versions, creator and time. scheme is
     * the saved copy scheme the run belongs to; an API run has none, and its caller names the run itself.
     */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity entity, DynamicObject record, DynamicObject scheme) {
        record.set("model", entity.getModelId());
        record.set("srcversion", entity.getVersion_1_id());
        record.set("tarversion", entity.getVersion_2_id());
        record.set("creator", UserUtils.getUserId());
        record.set("createtime", TimeServiceHelper.now());
    }

    private static Set<String> numbers(Collection<Member> members) {
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
