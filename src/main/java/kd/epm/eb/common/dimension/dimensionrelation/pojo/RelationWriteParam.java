package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

/**
 * What a relation write takes: the scheme, the head (the dimension number of each column), the rows of member
 * numbers (property value numbers in a column whose dimension is bound to a property: dimension number to property
 * number) and whether the first row is a head to check.
 */
public class RelationWriteParam {
    private Long modelId;
    private DimRelation dimRelation;
    private List<String[]> dataList;
    private List<String> head;
    private Map<String, String> propertyMap;
    private boolean checkHeadOnDataList;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public DimRelation getDimRelation() {
        return dimRelation;
    }

    public void setDimRelation(DimRelation dimRelation) {
        this.dimRelation = dimRelation;
    }

    public List<String[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }

    public List<String> getHead() {
        return head;
    }

    public void setHead(List<String> head) {
        this.head = head;
    }

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public boolean isCheckHeadOnDataList() {
        return checkHeadOnDataList;
    }

    public void setCheckHeadOnDataList(boolean checkHeadOnDataList) {
        this.checkHeadOnDataList = checkHeadOnDataList;
    }
}
