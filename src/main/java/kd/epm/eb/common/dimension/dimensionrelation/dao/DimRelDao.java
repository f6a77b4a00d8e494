package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

/**
 * The relation schemes (epm_dimensionrelation) and their relation rows (t_eb_dimmemberrelation).
 */
public class DimRelDao {
    private static final DimRelDao INSTANCE = new DimRelDao();

    public static DimRelDao getInstance() {
        return INSTANCE;
    }

    /** The scheme of that number in the model, with its entries; null when there is none. */
    public DynamicObject getRelationByNumber(Long modelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        return BusinessDataServiceHelper.loadSingle("epm_dimensionrelation", "id,number,name,model,enable,entryentity",
                filter.toArray());
    }

    /** The scheme of that id, or null. */
    public DimRelation getRelation(Long relationId) {
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle(relationId, "epm_dimensionrelation");
        return relationObj == null ? null : new DimRelation(relationObj.getLong("model"), relationObj);
    }

    /** The scheme's relation rows, each the ids of its columns in entry order. */
    public List<List<Long>> getRows(DimRelation relation) {
        List<DimRelation.Entry> entries = relation.getEntries();
        String sql = "select " + columns(relation) + " from t_eb_dimmemberrelation where fmodel = ? and frelationid = ?";
        List<List<Long>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("getDimRelRows", BgFormConstant.DBROUTE, sql,
                new Object[]{relation.getModelId(), relation.getId()})) {
            for (Row row : ds) {
                rows.add(entries.stream().map(e -> row.getLong(e.getColumn())).collect(Collectors.toList()));
            }
        }
        return rows;
    }

    /** Adds relation rows, each the ids of the scheme's columns in entry order. */
    public void addRows(DimRelation relation, List<List<Long>> rows) {
        String sql = "insert into t_eb_dimmemberrelation (fmodel, frelationid, " + columns(relation) + ") values (?, ?, "
                + String.join(", ", Collections.nCopies(relation.getEntries().size(), "?")) + ")";
        List<Object[]> params = new ArrayList<>(rows.size());
        for (List<Long> row : rows) {
            List<Object> values = new ArrayList<>(Arrays.asList(relation.getModelId(), relation.getId()));
            values.addAll(row);
            params.add(values.toArray());
        }
        DB.executeBatch(BgFormConstant.DBROUTE, sql, params);
    }

    private static String columns(DimRelation relation) {
        return relation.getEntries().stream().map(DimRelation.Entry::getColumn).collect(Collectors.joining(", "));
    }
}
