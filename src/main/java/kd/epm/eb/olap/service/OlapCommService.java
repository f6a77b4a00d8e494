package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Reads of cube cells by member lists: the money measure of each cell, by its members of the requested dimensions.
 */
public class OlapCommService {
    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> queryList(QueryRequest request) {
        return queryList(request, new OlapReadOption());
    }

    public List<BGCell> queryList(QueryRequest request, OlapReadOption option) {
        Model model = ModelCacheContext.getOrCreate(request.getModelId()).getModelobj();
        String cube = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model)
                : AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        SelectCommandInfo command = new SelectCommandInfo();
        List<String> dims = new ArrayList<>(request.getDimMembers().keySet());
        command.addDims(dims.toArray(new String[0]));
        for (Map.Entry<String, Set<String>> entry : request.getDimMembers().entrySet()) {
            command.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        command.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        command.setTop(option.getTop());
        OlapConnection connection = new OlapConnection(cube);
        try {
            List<BGCell> cells = new ArrayList<>();
            for (Object[] row : connection.select(command)) {
                cells.add(BGCell.of(dims, row));
            }
            return cells;
        } finally {
            connection.close();
        }
    }
}
