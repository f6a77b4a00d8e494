package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model (epm_model): its report type tells the application it belongs to.
 */
public class Model extends BaseCache {
    private String showNumber;
    private String reportType;
    private String[] dimensionNums = new String[0];

    /** A model from an epm_model row. */
    public static Model of(DynamicObject model) {
        Model m = new Model();
        m.setId(model.getLong("id"));
        m.setNumber(model.getString("number"));
        m.setName(model.getString("name"));
        m.showNumber = model.getString("shownumber");
        m.reportType = model.getString("reporttype");
        return m;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getReportType() {
        return reportType;
    }

    /** A budget (EB) model: the model itself is the cube, it has no datasets. */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** A model of the newer budget kind, with business models and datasets. */
    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /** The numbers of the model's dimensions, in their order. */
    public String[] getDimensionNums() {
        return dimensionNums.clone();
    }

    void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }
}
