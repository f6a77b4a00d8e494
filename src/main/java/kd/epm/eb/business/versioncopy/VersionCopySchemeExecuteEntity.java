/*
 * Carries the inputs of one version copy run between the steps of VersionCopyService. copyData
 * reads the source and target version numbers and the paired trail lists. buildExecuteLog writes
 * the model and version ids into the run record. The names and trail ids are read only by
 * toString. Each list starts empty, and each setter keeps the list it is given rather than a copy,
 * so later changes by the caller show through the getters.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * A version copy to run: the model, the business model and its datasets, the source (_1) and target (_2) version
 * and audit trails (the i-th source trail copies to the i-th target trail), and the member conditions of the range.
 */
public class VersionCopySchemeExecuteEntity {
    /**
     * This model's data locks are checked by checkDimemsionLock, and buildExecuteLog stores its id
     * in the run record.
     */
    private Long modelId;
    /**
     * Holds the business model ids of the copy; it is a list, though the name is singular.
     */
    private List<Long> businessModelId = new ArrayList<>();
    private List<Dataset> dateSetList = new ArrayList<>();
    /**
     * Source version number; copyData logs it as the left side of "source -> target".
     */
    private String version_1;
    private String versionName_1;
    /**
     * buildExecuteLog stores this id as the run record's srcversion; version_2_id goes to
     * tarversion in the same way.
     */
    private Long version_1_id;
    private String version_2;
    private String versionName_2;
    private Long version_2_id;
    /**
     * Paired by index with trial_2: copyData maps trial_1.get(i) to trial_2.get(i), so trial_2
     * needs at least as many entries. With trial_1 = [T1, T2] and trial_2 = [U1, U2], a cell read
     * under T2 is saved under U2.
     */
    private List<String> trial_1 = new ArrayList<>();
    /**
     * Display names kept in step with trial_1; only toString reads them.
     */
    private List<String> trialName_1 = new ArrayList<>();
    private List<Long> trial_1_ids = new ArrayList<>();
    private List<String> trial_2 = new ArrayList<>();
    private List<String> trialName_2 = new ArrayList<>();
    private List<Long> trial_2_ids = new ArrayList<>();
    /**
     * Member conditions that bound the copied range.
     */
    private List<VersionCopyConditionDto> versionCopyConditionDtoList = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(List<Long> businessModelId) {
        this.businessModelId = businessModelId;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }

    public String getVersion_1() {
        return version_1;
    }

    public void setVersion_1(String version_1) {
        this.version_1 = version_1;
    }

    public void setVersionName_1(String versionName_1) {
        this.versionName_1 = versionName_1;
    }

    public Long getVersion_1_id() {
        return version_1_id;
    }

    public void setVersion_1_id(Long version_1_id) {
        this.version_1_id = version_1_id;
    }

    public String getVersion_2() {
        return version_2;
    }

    public void setVersion_2(String version_2) {
        this.version_2 = version_2;
    }

    public void setVersionName_2(String versionName_2) {
        this.versionName_2 = versionName_2;
    }

    public Long getVersion_2_id() {
        return version_2_id;
    }

    public void setVersion_2_id(Long version_2_id) {
        this.version_2_id = version_2_id;
    }

    public List<String> getTrial_1() {
        return trial_1;
    }

    public void setTrial_1(List<String> trial_1) {
        this.trial_1 = trial_1;
    }

    public void setTrialName_1(List<String> trialName_1) {
        this.trialName_1 = trialName_1;
    }

    public void setTrial_1_ids(List<Long> trial_1_ids) {
        this.trial_1_ids = trial_1_ids;
    }

    public List<String> getTrial_2() {
        return trial_2;
    }

    public void setTrial_2(List<String> trial_2) {
        this.trial_2 = trial_2;
    }

    public void setTrialName_2(List<String> trialName_2) {
        this.trialName_2 = trialName_2;
    }

    public void setTrial_2_ids(List<Long> trial_2_ids) {
        this.trial_2_ids = trial_2_ids;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public void setVersionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    @Override
    public String toString() {
        // Builds a one-line trace, printing unset fields as "null". dateSetList is read for its
        // size, so it must not be set to null before this is called.
        return "model " + modelId + ", business model " + businessModelId + ", datasets " + dateSetList.size()
                + ", version " + version_1 + "(" + versionName_1 + ") -> " + version_2 + "(" + versionName_2 + ")"
                + ", trails " + trial_1 + trialName_1 + trial_1_ids + " -> " + trial_2 + trialName_2 + trial_2_ids
                + ", conditions " + versionCopyConditionDtoList;
    }
}
