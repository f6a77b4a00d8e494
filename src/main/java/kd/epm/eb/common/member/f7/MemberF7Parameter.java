package kd.epm.eb.common.member.f7;

import java.util.Map;
import java.util.Set;

/**
 * The launch parameters of a member selector (F7) on one dimension of a model, handed to the form as JSON.
 */
public class MemberF7Parameter {
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String memberModel;
    private boolean multiSelect;
    private boolean canSelectRoot = true;
    private boolean enableView;
    private boolean showCustomProperty;
    private String returnClassName;
    /** The preselected members: ids, or ids with their range scope (RangeEnum index) when multi-select. */
    private Object selectIds;

    public MemberF7Parameter(Long modelId, Long dimensionId, String dimensionNumber, String memberModel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.memberModel = memberModel;
    }

    /** The order of the member list: level by level, by display order within a level. */
    public String orderBy() {
        return "level,dseq";
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Object getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public void setSelectIds(Map<Long, Integer> selectIds) {
        this.selectIds = selectIds;
    }
}
