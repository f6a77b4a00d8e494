// Stand-in for the EPM basic services' query of dimensions: a model's external number and a dataset number.
package kd.epm.epbs.business.openapi;

public class DimQueryParamApi {
    private String modelShowNumber;
    private String bizModelNumber;

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }
}
