/*
 * Carries a version copy request as a serializable bean of plain properties, with a getter and a
 * setter for each field. The range is given either as member conditions and variations keyed by
 * dimension number, or as the older entity, data type and period number lists. toString renders
 * the bean as JSON through fastjson, which reads the getters and by default leaves out null
 * properties.
 */
package kd.epm.eb.service.versioncopy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * A version copy request: the model and business model, the source and target versions, and the range, either
 * as member conditions and variations by dimension number or as the older entity, period and data type lists.
 */
public class VersionCopyExecuteRequestEntry implements Serializable {
    /**
     * A fixed serial version keeps serialized forms readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The model, business model and both versions are given by number, not by id.
     */
    private String modelNumber;
    private String businessModelNumber;
    private String srcVersion;
    private String targetVersion;
    /** Dimension number to member items: "number", "viewId", "range" (a RangeEnum index). */
    private Map<String, List<Map<String, String>>> conditionMap;
    /** Condition type code (target, source) to dimension number to a member item: "number", "viewId". */
    private Map<String, Map<String, Map<String, String>>> variationInfoMap;
    /**
     * The older form of the range: plain number lists with no view or range per member.
     */
    private List<String> entityNumbers;
    private List<String> datatypeNumbers;
    private List<String> priodNumbers;
    private List<String> srcTrial;
    private List<String> tarTrial;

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

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public Map<String, List<Map<String, String>>> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<String, List<Map<String, String>>> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<String, Map<String, Map<String, String>>> getVariationInfoMap() {
        return variationInfoMap;
    }

    public void setVariationInfoMap(Map<String, Map<String, Map<String, String>>> variationInfoMap) {
        this.variationInfoMap = variationInfoMap;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    public List<String> getDatatypeNumbers() {
        return datatypeNumbers;
    }

    public void setDatatypeNumbers(List<String> datatypeNumbers) {
        this.datatypeNumbers = datatypeNumbers;
    }

    public List<String> getPriodNumbers() {
        return priodNumbers;
    }

    public void setPriodNumbers(List<String> priodNumbers) {
        this.priodNumbers = priodNumbers;
    }

    public List<String> getSrcTrial() {
        return srcTrial;
    }

    public void setSrcTrial(List<String> srcTrial) {
        this.srcTrial = srcTrial;
    }

    public List<String> getTarTrial() {
        return tarTrial;
    }

    public void setTarTrial(List<String> tarTrial) {
        this.tarTrial = tarTrial;
    }

    @Override
    public String toString() {
        // Gives a readable JSON of the request for messages and logs; a property left null does
        // not appear in it.
        return JSON.toJSONString(this);
    }
}
