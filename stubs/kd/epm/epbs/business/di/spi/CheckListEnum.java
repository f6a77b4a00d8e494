// Stand-in for the EPM basic services' data-integration SPI: the checks run on a data row after its members are matched.
package kd.epm.epbs.business.di.spi;

public enum CheckListEnum {
    OrgWritePermission,
    DataLock
}
