package kd.epm.eb.service.openapi.adjust.dto;

/**
 * A base data (a model, a business model or a member) given by its number.
 */
public class BaseDataDto {
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
