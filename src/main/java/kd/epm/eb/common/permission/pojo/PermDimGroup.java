package kd.epm.eb.common.permission.pojo;

import java.util.List;

/**
 * A combined-control group: dimensions whose members are granted together, in the model's dimension order.
 */
public class PermDimGroup {
    private final List<String> dimNums;

    public PermDimGroup(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public List<String> getDimNums() {
        return dimNums;
    }
}
