package kd.epm.eb.common.permission.pojo;

/**
 * The parameters of the member permission import.
 */
public class PermImportServiceParam extends PermServiceParam {
}
