/*
 * Runs an OLAP data query from an API parameter map and returns rows as object arrays, where the
 * first row is the dimension header. query checks the required keys through verify and then picks
 * one of two read paths. When the resolved model has an EB model, a SelectCommandInfo is sent to a
 * Shrek reader. Otherwise, missing dimension filters are filled from the model cache and a
 * QueryRequest is sent to OlapCommService. Both paths cap the number of rows at queryDataSize.
 */
package kd.epm.eb.service.openapi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * olap查询.
 */
public class ShrekQueryImpl extends AbstractImpl {

    public static ShrekQueryImpl get(@NotNull LogStats stats) {
        return new ShrekQueryImpl(stats);
    }

    protected ShrekQueryImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * destory is called in finally, so it runs even when $query throws; the exception still
     * reaches the caller.
     */
    public List<Object[]> query(Map<String, Object> params) {
        List<Object[]> result;
        try {
            result = $query(params);
        } finally {
            destory();
        }
        return result;
    }

    /**
     * verify requires each of these keys in params before the query goes ahead.
     */
    private static final String[] compelKeys = new String[]{"modelNumber", "datasetNumber", "shrekQueryData"};

    private List<Object[]> $query(Map<String, Object> params) {
        ApiObject apiObject = verify(params, compelKeys, Type.QUERY, true);
        List<Object[]> values = new LinkedList<>();
        // If verify resolved no model or no filters, the result is an empty list with no header
        // row.
        if (apiObject.model != null && apiObject.filters != null) {
            getStats().addInfo("begin-reader-data.");
            if (apiObject.hasEbModel()) {
                values.addAll(queryEbData(apiObject));
            } else {
                values.addAll(queryData(apiObject));
            }
            getStats().addInfo("end-reader-data.");
        }
        return values;
    }

    private List<Object[]> queryData(@NotNull ApiObject apiObject) {
        List<Object[]> values = new LinkedList<>();
        // The dimension-number array itself is the first row and acts as the header for the cell
        // rows that follow.
        values.add(apiObject.dimensions);
        Long modelId = apiObject.model.getLong("id");
        Long datasetId = apiObject.datasetMap.get(apiObject.datasetNumber).getLong("id");

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Long>> views = modelCacheHelper.getViewGroupViewsByDataSet(datasetId);

        List<String> dims = Arrays.asList(apiObject.dimensions);
        for (String dim : dims) {
            Set<String> memberNumbers = apiObject.filters.get(dim);
            // Only dimensions missing from filters are widened here; a dimension that was given an
            // empty set keeps that empty set.
            if(memberNumbers == null){
                // Account members are taken from the whole model and kept only when their dataset
                // id equals the queried dataset's id.
                if(SysDimensionEnum.Account.getNumber().equals(dim)){
                    List<Member> members = modelCacheHelper.getMembers(null, dim);
                    memberNumbers = members.stream()
                            .filter(e -> IDUtils.equals(e.getDatasetId(), datasetId))
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                }else {
                    List<Member> members = new ArrayList<>(16);
                    // Other dimensions collect members from every view that the dataset's view
                    // group maps to the dimension. With no views map, or no views for that
                    // dimension, every member of the dimension is used. Members repeated across
                    // views collapse into one entry in the set.
                    if (views != null){
                        List<Long> viewIds = views.get(dim);
                        if(CollectionUtils.isNotEmpty(viewIds)){
                            for(Long viewId : viewIds){
                                members.addAll(modelCacheHelper.getMembers(viewId, dim));
                            }
                        }else{
                            members.addAll(modelCacheHelper.getMembers(null, dim));
                        }
                    }else{
                        members.addAll(modelCacheHelper.getMembers(null, dim));
                    }
                    memberNumbers = members.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                }
                // This writes back into apiObject.filters, so the request below filters every
                // dimension explicitly.
                apiObject.filters.put(dim, memberNumbers);
            }
        }

        QueryRequest request = new QueryRequest(modelId, datasetId, apiObject.filters);
        OlapReadOption option = new OlapReadOption();
        option.setTop(apiObject.queryDataSize);
        List<BGCell> cells = OlapCommService.getInstance().queryList(request, option);

        // Each cell becomes an array in dims order, which matches the header row.
        cells.forEach(c -> values.add(BGCells.toArray(c, dims)));
        return values;
    }

    private List<Object[]> queryEbData(@NotNull ApiObject apiObject) {
        List<Object[]> values = new LinkedList<>();
        values.add(apiObject.dimensions);

        SelectCommandInfo command = new SelectCommandInfo();
        command.setTop(apiObject.queryDataSize);
        command.addDims(apiObject.dimensions);
        // Filters are passed on as given; unlike queryData, dimensions without a filter are not
        // filled in here.
        for (Map.Entry<String, Set<String>> filter : apiObject.filters.entrySet()) {
            command.addFilter(filter.getKey(), filter.getValue().toArray(new String[0]));
        }
        // The money field is the only measure requested.
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // query
        ShrekOlapReader reader = null;
        try {
            reader = EbShrekOlapServiceHelper.queryReader(Model.of(apiObject.model), command, getStats());
            while (reader.hasNext()) {
                values.add(reader.next());
            }
        } finally {
            // reader stays null if queryReader throws, so close is skipped in that case; otherwise
            // the reader is closed even when reading fails.
            if(reader != null){
                reader.close();
            }
        }

        return values;
    }

}
