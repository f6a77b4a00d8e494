package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Connections to the cubes of a model and the members they are given.
 */
public class ShrekOlapServiceHelper {

    /** A connection to the dataset's cube, or to the model's own when the dataset is null; the caller closes it. */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return new OlapConnection(dataset == null ? ShrekOlapUtils.getCubeNumber(model)
                : ShrekOlapUtils.getCubeNumber(dataset.getNumber(), dataset.getId()));
    }

    /** The sum of the measure at the leaves below the members (by dimension number) in the cube getConnection names. */
    public static BigDecimal sumAtLeaves(Model model, Dataset dataset, Map<String, Member> members, String measure) {
        SelectCommandInfo command = new SelectCommandInfo();
        command.addMeasures(measure);
        members.forEach((dim, m) -> command.addFilter(dim, m.getRange(RangeEnum.ALL_DETAIL).stream().map(BaseCache::getNumber).toArray(String[]::new)));
        BigDecimal total = BigDecimal.ZERO;
        OlapConnection connection = getConnection(model, dataset);
        try {
            for (Object[] row : connection.select(command)) {
                total = row[0] == null ? total : total.add((BigDecimal) row[0]);
            }
        } finally {
            connection.close();
        }
        return total;
    }

    /** The select of the money measure at these member numbers of each dimension, a row's members in the map's order. */
    public static SelectCommandInfo selectCommand(Map<String, Set<String>> dimMembers) {
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dimMembers.keySet().toArray(new String[0]));
        dimMembers.forEach((dim, members) -> command.addFilter(dim, members.toArray(new String[0])));
        command.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        return command;
    }

    /** Gives the datasets' cubes (an EB model's own cube) the dimension's member tree as the model cache holds it. */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        Map<String, String> parents = new LinkedHashMap<>();
        for (Member member : ModelCacheContext.getOrCreate(model.getId()).getMembers(null, dimNumber)) {
            parents.put(member.getNumber(), member.getParentNumber());
        }
        if (model.isModelByEB()) {
            update(getConnection(model, null), dimNumber, parents);
        }
        for (Dataset dataset : datasets) {
            update(getConnection(model, dataset), dimNumber, parents);
        }
    }

    private static void update(OlapConnection connection, String dimNumber, Map<String, String> parents) {
        try {
            connection.updateDimension(dimNumber, parents);
        } finally {
            connection.close();
        }
    }
}
