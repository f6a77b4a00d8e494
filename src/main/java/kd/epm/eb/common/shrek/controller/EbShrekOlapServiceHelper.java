package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.LogStats;

/**
 * Reads of an EB model's cube.
 */
public class EbShrekOlapServiceHelper {

    /** Runs the select on the model's cube; the caller closes the reader. */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo command, LogStats stats) {
        OlapConnection connection = ShrekOlapServiceHelper.getConnection(model, null);
        try {
            stats.addInfo("olap-select:" + connection.getCubeNumber());
            return new ShrekOlapReader(connection, connection.select(command));
        } catch (RuntimeException e) {
            connection.close();
            throw e;
        }
    }
}
