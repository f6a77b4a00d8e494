// Stand-in for the platform's app metadata: an app's id, read from the stand-in database's app table.
package kd.bos.entity;

public class AppInfo {
    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
