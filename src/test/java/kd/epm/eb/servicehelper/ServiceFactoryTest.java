/*
 * Tests service lookup through ServiceFactory and a run of the licence upgrade service through
 * HostRunner with the sample data.
 */
package kd.epm.eb.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.TestPlatform;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.UpdateRecordHelper;

class ServiceFactoryTest {

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void serviceLookupGivesOneSharedInstanceAndNamesWhatIsMissing() {
        // Two lookups of one name must return the same object, not a new instance per call.
        assertSame(ServiceFactory.getService("GrayLicenseUpgradeService"), ServiceFactory.getService("GrayLicenseUpgradeService"));
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The message of an unregistered name is that name followed by the not-found text.
        assertEquals("NoSuchService对应的服务实现未找到。", unknown.getMessage());
        // registered, but its class belongs to a module that is not in this repository
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("SyncMember"));
    }

    @Test
    void licenceUpgradeReportsTheRefusalAndIsTriedAgain() throws Exception {
        // The arguments load the sample SQL, then ask for the upgrade of GrayLicenseUpgradeService
        // with the "before" argument.
        String[] args = {"--data", "stubs/data/sample.sql", "upgrade", "GrayLicenseUpgradeService", "before"};
        UpgradeResult result = (UpgradeResult) HostRunner.run(args);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("licence server refused"));
        // A refused upgrade must not be marked done in UpdateRecordHelper, so the next run tries
        // it again and, refused again, fails again.
        assertFalse(UpdateRecordHelper.isUpdated("LicenseUpgrade"));
        assertFalse(((UpgradeResult) HostRunner.run(args)).isSuccess());
    }
}
