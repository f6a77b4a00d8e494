/*
 * Holds the body of a save for an adjustment or transfer bill, with the header members as
 * BaseDataDto numbers and the rows in detailList. Fields default to null and the setters store
 * values as given, so this class checks neither presence nor the range of billType.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.util.List;

/**
 * A request to save an adjustment bill (billType 1) or a transfer bill (2); billId names the bill to edit.
 */
public class AdjustBillSaveRequestDto {
    /**
     * The model and each header member are given by number, not by id.
     */
    private BaseDataDto model;
    /**
     * A boxed Long, so an absent id reads as null rather than zero.
     */
    private Long billId;
    /**
     * A boxed Integer that is null when absent, so compare it with equals or unbox it only after a
     * null check.
     */
    private Integer billType;
    private BaseDataDto year;
    private BaseDataDto bizModel;
    private BaseDataDto dataType;
    private BaseDataDto changeType;
    private BaseDataDto version;
    private BaseDataDto currency;
    /**
     * Free text, with no length limit applied here.
     */
    private String adjustReason;
    /**
     * The rows of the bill, kept as set and not copied.
     */
    private List<AdjustBillDetailRequestDto> detailList;

    public BaseDataDto getModel() {
        return model;
    }

    public void setModel(BaseDataDto model) {
        this.model = model;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Integer getBillType() {
        return billType;
    }

    public void setBillType(Integer billType) {
        this.billType = billType;
    }

    public BaseDataDto getYear() {
        return year;
    }

    public void setYear(BaseDataDto year) {
        this.year = year;
    }

    public BaseDataDto getBizModel() {
        return bizModel;
    }

    public void setBizModel(BaseDataDto bizModel) {
        this.bizModel = bizModel;
    }

    public BaseDataDto getDataType() {
        return dataType;
    }

    public void setDataType(BaseDataDto dataType) {
        this.dataType = dataType;
    }

    public BaseDataDto getChangeType() {
        return changeType;
    }

    public void setChangeType(BaseDataDto changeType) {
        this.changeType = changeType;
    }

    public BaseDataDto getVersion() {
        return version;
    }

    public void setVersion(BaseDataDto version) {
        this.version = version;
    }

    public BaseDataDto getCurrency() {
        return currency;
    }

    public void setCurrency(BaseDataDto currency) {
        this.currency = currency;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public List<AdjustBillDetailRequestDto> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<AdjustBillDetailRequestDto> detailList) {
        this.detailList = detailList;
    }
}
