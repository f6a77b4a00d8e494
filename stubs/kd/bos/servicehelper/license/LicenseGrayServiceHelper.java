// Stand-in for the platform's licence server: there is none here, so every licence call is refused.
package kd.bos.servicehelper.license;

import kd.bos.exception.KDBizException;

public class LicenseGrayServiceHelper {

    public static void parseLicenseGrayControlFile(String classpathFile) {
        throw new KDBizException("licence server refused: no licence is available to this host (" + classpathFile + ")");
    }
}
