/*
 * Implements the OLAP calls over OlapConnection. existData turns member ids into numbers and
 * probes each cube of the model with a one-row select. saveByAdd turns the request's cells into
 * rows and saves them as increments. Each connection is opened for one cube and closed in a
 * finally block.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;

public class OlapServiceCaller implements IOlapServiceCaller {

    @Override
    public boolean existData(Long modelId, String dimNumber, Set<Long> memberIds) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // Ids not found in view 0 are dropped; when none remains, no cube is queried.
        String[] numbers = memberIds.stream().map(id -> cache.getMember(dimNumber, 0L, id)).filter(Objects::nonNull)
                .map(BaseCache::getNumber).toArray(String[]::new);
        if (numbers.length == 0) {
            return false;
        }
        Model model = cache.getModelobj();
        List<Dataset> cubes = new ArrayList<>();
        // An EB model is probed once through the null dataset. Other models probe each dataset
        // returned for the dimension.
        if (model.isModelByEB()) {
            cubes.add(null);
        } else {
            cubes.addAll(DatasetServiceHelper.getAllDatasets(modelId, dimNumber));
        }
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dimNumber);
        command.addFilter(dimNumber, numbers);
        command.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // One row is enough to prove data exists, and the loop returns at the first cube that has
        // one.
        command.setTop(1);
        for (Dataset dataset : cubes) {
            OlapConnection connection = ShrekOlapServiceHelper.getConnection(model, dataset);
            try {
                if (!connection.select(command).isEmpty()) {
                    return true;
                }
            } finally {
                connection.close();
            }
        }
        return false;
    }

    @Override
    public void saveByAdd(IKDOlapRequest request) {
        IKDOlapRequest.OlapData data = request.getOlapData();
        String[] dims = data.getUseDimension();
        // When the request names no dimensions, all of the dataset's dimensions are used in cache
        // order, taking the request's cache when it has one.
        if (dims == null) {
            IModelCacheHelper cache = data.getModelCacheHelper() != null ? data.getModelCacheHelper()
                    : ModelCacheContext.getOrCreate(request.getModelId());
            dims = cache.getDimensionList(request.getDatasetId()).stream().map(BaseCache::getNumber).toArray(String[]::new);
        }
        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(dims);
        command.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // Increment mode adds the values to those already stored instead of replacing them.
        command.setIncrement(true);
        List<Object[]> rows = new ArrayList<>(request.getCells().size());
        for (IKDCell cell : request.getCells()) {
            // A row holds the member numbers in dims order, then the value. For example, dims
            // [Entity, Account] and a cell with [E1, A1] and value 5 give [E1, A1, 5]. A cell with
            // fewer than dims.length member numbers makes arraycopy throw.
            Object[] row = new Object[dims.length + 1];
            System.arraycopy(cell.getMemberNumbers(), 0, row, 0, dims.length);
            row[dims.length] = cell.getValue();
            rows.add(row);
        }
        String cube = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        OlapConnection connection = new OlapConnection(cube);
        try {
            connection.save(command, rows);
            // The cube is recorded as saved only after the save returns. A failing save skips this
            // but still closes the connection.
            OlapContext.addSavedCube(cube);
        } finally {
            connection.close();
        }
    }
}
