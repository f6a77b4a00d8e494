package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.olapdao.OlapContext;

/**
 * A batch of cells written into one cube: added rows are saved on flush, set or added as the command says.
 */
public class EbBatchSave {
    private OlapConnection connection;
    private SaveCommandInfo info;
    private final List<Object[]> rows = new ArrayList<>();

    public void open(String cubeNumber, SaveCommandInfo info) {
        this.connection = new OlapConnection(cubeNumber);
        this.info = info;
    }

    /** A cell: the data's members of the command's dimensions (those listed in dimensionNumbers), and its value. */
    public void add(List<String> dimensionNumbers, BgData data, Object value) {
        List<String> dims = info.getDimensions();
        Object[] row = new Object[dims.size() + info.getMeasures().length];
        for (int i = 0; i < dims.size(); i++) {
            row[i] = dimensionNumbers.contains(dims.get(i)) ? data.getMemberMap().get(dims.get(i)) : null;
            if (row[i] == null) {
                throw new KDBizException(ResManager.loadKDString("数据缺少维度“%s”的成员。", "EbBatchSave_0", "epm-eb-business", dims.get(i)));
            }
        }
        row[dims.size()] = value;
        rows.add(row);
    }

    public void flush() {
        connection.save(info, rows);
        rows.clear();
        OlapContext.addSavedCube(connection.getCubeNumber());
    }

    public void close() {
        if (connection != null) {
            connection.close();
        }
    }
}
