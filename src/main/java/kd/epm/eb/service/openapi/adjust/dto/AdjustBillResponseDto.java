package kd.epm.eb.service.openapi.adjust.dto;

/**
 * The bill an operation acted on and the status it left the bill in.
 */
public class AdjustBillResponseDto {
    private Long id;
    private String billNumber;
    private String billStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
