// Stand-in for the platform's server time: this machine's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    /** The current time in milliseconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
