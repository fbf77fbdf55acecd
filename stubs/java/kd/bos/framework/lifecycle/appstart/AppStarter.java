/*
 * Stand-in for the host's kd.bos.framework.lifecycle.appstart.AppStarter: what the host calls when an
 * application starts.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
