package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The report to cross-check: its template, dataset and business model, where it stands (reporting process,
 * approval bill, current period), and the cells in range. Each range names member numbers by dimension number;
 * its cells are every combination of them when cartesian, else the i-th member of each dimension together.
 * Dimension relations keep the cells they allow: by dimension, the allowed members (dimRelMap); the allowed
 * combinations of members (dimRelList). The page dimensions' members are listed apart in the report.
 */
public class ReportCheckRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long datasetId;
    private List<Map<String, List<String>>> checkRangeList;
    private Long templateId;
    private Long reportProcessId;
    private Boolean cartesian;
    private Long approveBillId;
    private Long bizModelId;
    private Long currPeriodId;
    private Map<String, Set<String>> dimRelMap;
    private List<Map<String, String>> dimRelList;
    private Set<String> pageDims;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<Map<String, List<String>>> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<Map<String, List<String>>> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Boolean getCartesian() {
        return cartesian;
    }

    public void setCartesian(Boolean cartesian) {
        this.cartesian = cartesian;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Map<String, Set<String>> getDimRelMap() {
        return dimRelMap;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public List<Map<String, String>> getDimRelList() {
        return dimRelList;
    }

    public void setDimRelList(List<Map<String, String>> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public Set<String> getPageDims() {
        return pageDims;
    }

    public void setPageDims(Set<String> pageDims) {
        this.pageDims = pageDims;
    }
}
