// Stand-in for the EPM basic services' data types of member values in the integration.
package kd.epm.epbs.common.enums;

public enum MemberDataTypeEnum {
    CURRENCY,
    NUMBER,
    TXT,
    DATETP,
    PROPORTION,
    ENUMTP,
    DEFAULT
}
