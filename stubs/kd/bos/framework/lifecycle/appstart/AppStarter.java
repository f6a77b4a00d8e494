// Stand-in for the platform's app start hook: the host runner (Platform.start) calls start() once an app is loaded.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
