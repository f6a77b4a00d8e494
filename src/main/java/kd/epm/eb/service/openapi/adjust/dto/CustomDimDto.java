/*
 * Names one user-defined dimension by number and name, together with the member number chosen for
 * it on a bill row.
 */
package kd.epm.eb.service.openapi.adjust.dto;

/**
 * A user-defined dimension of a bill row and its member.
 */
public class CustomDimDto {
    private String dimNumber;
    /**
     * Carried along with dimNumber, and nothing here keeps the two consistent.
     */
    private String dimName;
    private String memberNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}
