package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A batch grant of member permissions: in a model (and business model), on a dimension or combined-control group,
 * one permission type ("1" read, "2" write, "3" manager, "4" give) to users on member combinations (user number to
 * rows of member numbers, one per dimension in dimNumbers order).
 */
public class DimPermBatchRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private String businessModelNumber;
    private List<String> dimNumbers;
    private String permType;
    private Map<String, List<List<String>>> permMembers;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBusinessModelNumber() {
        return businessModelNumber;
    }

    public void setBusinessModelNumber(String businessModelNumber) {
        this.businessModelNumber = businessModelNumber;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(List<String> dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public String getPermType() {
        return permType;
    }

    public void setPermType(String permType) {
        this.permType = permType;
    }

    public Map<String, List<List<String>>> getPermMembers() {
        return permMembers;
    }

    public void setPermMembers(Map<String, List<List<String>>> permMembers) {
        this.permMembers = permMembers;
    }
}
