/*
 * Holds the data of one row of an adjustment bill request, as an element of
 * AdjustBillSaveRequestDto's detailList. Each fixed dimension is a BaseDataDto carrying only a
 * number, while user-defined dimensions go in customDimList. The setters store what they get
 * without any check.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * A row of an adjustment bill request: its members, its group (transfer bills) and the amount adjusted.
 */
public class AdjustBillDetailRequestDto {
    /**
     * Each fixed dimension is named by number only, and the field stays null when the caller sends
     * none.
     */
    private BaseDataDto entity;
    private BaseDataDto account;
    private BaseDataDto period;
    private BaseDataDto metric;
    private BaseDataDto budgetPeriod;
    private BaseDataDto internalcompany;
    /**
     * On a transfer bill, rows with an equal value here form one group.
     */
    private String groupNum;
    /**
     * A BigDecimal, so the caller's scale and sign pass through unchanged.
     */
    private BigDecimal adjustData;
    /**
     * Holds the dimensions beyond the fixed ones above, one CustomDimDto for each dimension.
     */
    private List<CustomDimDto> customDimList;

    public BaseDataDto getEntity() {
        return entity;
    }

    public void setEntity(BaseDataDto entity) {
        this.entity = entity;
    }

    public BaseDataDto getAccount() {
        return account;
    }

    public void setAccount(BaseDataDto account) {
        this.account = account;
    }

    public BaseDataDto getPeriod() {
        return period;
    }

    public void setPeriod(BaseDataDto period) {
        this.period = period;
    }

    public BaseDataDto getMetric() {
        return metric;
    }

    public void setMetric(BaseDataDto metric) {
        this.metric = metric;
    }

    public BaseDataDto getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(BaseDataDto budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public BaseDataDto getInternalcompany() {
        return internalcompany;
    }

    public void setInternalcompany(BaseDataDto internalcompany) {
        this.internalcompany = internalcompany;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public List<CustomDimDto> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDimDto> customDimList) {
        this.customDimList = customDimList;
    }
}
