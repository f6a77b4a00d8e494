package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Dimensions of a model (epm_dimension) and the members made under them.
 */
public class DimensionServiceHelper {

    /** The model's user-defined dimensions, number to name; with sorted, in the dimensions' order. */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean sorted) {
        return getUserDefineDimensionNumAndName(modelId, sorted, new HashMap<>());
    }

    /** As getUserDefineDimensionNumAndNameByModel; idToNumber gets each of those dimensions' id to its number. */
    public static Map<String, String> getUserDefineDimensionNumAndName(Long modelId, boolean sorted, Map<Long, String> idToNumber) {
        Map<String, String> numAndName = sorted ? new LinkedHashMap<>() : new HashMap<>();
        for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (!dim.isPreset()) {
                numAndName.put(dim.getNumber(), dim.getName());
                idToNumber.put(dim.getId(), dim.getNumber());
            }
        }
        return numAndName;
    }

    /** The sequence of a new member under the parent: one past its children's last. */
    public static int getDSeq(long parentId, String memberEntity, String caller) {
        try (DataSet ds = QueryServiceHelper.queryDataSet(caller, memberEntity, "dseq",
                new QFilter("parent", "=", parentId).toArray(), "dseq desc")) {
            Integer last = ds.hasNext() ? ds.next().getInteger("dseq") : null;
            return last == null ? 1 : last + 1;
        }
    }

    /** The defaults of a new member of a dimension's tree: made and changed now by the current user, saved and enabled. */
    public static void initDimensionDyObject(DynamicObject member) {
        String userId = RequestContext.get().getUserId();
        member.set("creator", userId);
        member.set("createtime", TimeServiceHelper.now());
        member.set("modifier", userId);
        member.set("modifytime", member.get("createtime"));
        member.set("status", "C");
        member.set("enable", "1");
    }

    /** The defaults of a new member base data: as a tree member's (its organisation fields are the platform's). */
    public static void initDimensionDyObjectWithOrg(DynamicObject member) {
        initDimensionDyObject(member);
    }
}
