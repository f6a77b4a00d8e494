/*
 * Carries one compared row to the code that reads it. The constructor fixes the amounts, the
 * over-limit flag, the organization and account numbers and the row index. Setters add the other
 * dimension members, the model and business-model ids, the bill number and the submitted value
 * afterwards. No method computes anything; each getter returns its stored field unchanged.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A row of an adjustment bill set beside the balances: its members, its amounts and its 0-based position in the bill.
 */
public class CompareDataPojo {
    /**
     * Fixed at construction: these eight fields have no setters, so a row's period name, amounts,
     * over-limit flag, organization, account and position cannot change once it is built.
     */
    private final String periodName;
    private final BigDecimal finalData;
    private final BigDecimal adjustData;
    private final BigDecimal limitBalance;
    private final boolean isBeyond;
    private final String orgNumber;
    private final String accountNumber;
    private final int row;
    /**
     * Each of these stays null until its setter runs, so a caller that reads one before filling it
     * gets null, not an empty string.
     */
    private String preiod;
    private String currencyNumber;
    private String yearNumber;
    private String versionNumber;
    private String datatypeNumber;
    private String changetypeNumber;
    private String metricNumber;
    private String internalCompanyNumber;
    private Long model;
    private Long bizmodel;
    private String billNumber;
    private BigDecimal submitValue;
    /**
     * Held by reference: the setter stores the caller's map as it is and the getter hands back
     * that same instance, so a change made through either is seen by both.
     */
    private Map<String, String> customdimMemberMap;

    /**
     * Stores every argument as given, with no checks: null amounts or numbers are kept as null,
     * and row is not range-checked.
     */
    public CompareDataPojo(String periodName, BigDecimal finalData, BigDecimal adjustData, BigDecimal limitBalance,
                           boolean isBeyond, String orgNumber, String accountNumber, int row) {
        this.periodName = periodName;
        this.finalData = finalData;
        this.adjustData = adjustData;
        this.limitBalance = limitBalance;
        this.isBeyond = isBeyond;
        this.orgNumber = orgNumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }

    public BigDecimal getAdjustdata() {
        return adjustData;
    }

    public String getOrgnumber() {
        return orgNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public int getRow() {
        return row;
    }

    /** The period member's number (Period of EB models, BudgetPeriod of the others). */
    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getInternalCompanyNumber() {
        return internalCompanyNumber;
    }

    public void setInternalCompanyNumber(String internalCompanyNumber) {
        this.internalCompanyNumber = internalCompanyNumber;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setBizmodel(Long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * Null until setSubmitValue is called; it is set apart from the final and adjusted amounts,
     * which the constructor fixes.
     */
    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    /** Dimension number to member number of the row's user-defined dimensions. */
    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }
}
