package kd.epm.eb.business.servicehelper;

/**
 * Writers of cube cells.
 */
public class EbOlapServiceHelper {

    public static EbBatchSave getBatchSave() {
        return new EbBatchSave();
    }
}
