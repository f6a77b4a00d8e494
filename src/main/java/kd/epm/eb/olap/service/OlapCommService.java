/*
 * Reads cube cells for a QueryRequest as a list of BGCell through one shared instance. An EB model
 * reads its own cube, while any other model reads its dataset's cube through AlgoCalcUtils. A
 * select built from the request's dimension members is capped by the option's top and run on a new
 * connection.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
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
        SelectCommandInfo command = ShrekOlapServiceHelper.selectCommand(request.getDimMembers());
        command.setTop(option.getTop());
        // Opens a new connection on each call and closes it in finally, so it is released even if
        // the select or the BGCell conversion throws.
        OlapConnection connection = new OlapConnection(cube);
        try {
            List<BGCell> cells = new ArrayList<>();
            for (Object[] row : connection.select(command)) {
                // Each row is paired with the command's dimensions, so the row's values are read
                // in that dimension order.
                cells.add(BGCell.of(command.getDims(), row));
            }
            return cells;
        } finally {
            connection.close();
        }
    }
}
