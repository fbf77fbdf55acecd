/*
 * Receives upgrade log messages at three levels, each tied to one upgrade record id.
 */
package kd.bos.mc.core.upgrade;

/**
 * 升级日志
 */
public interface UpgradeLogger {

    /**
     * 升级记录ID
     */
    long getUpdateId();

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}
