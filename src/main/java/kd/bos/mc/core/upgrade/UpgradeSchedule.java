/*
 * Contract for a task run during an upgrade, keyed by upgrade id; AbstractUpgradeShutdown shows
 * execute polling check every interval() milliseconds.
 */
package kd.bos.mc.core.upgrade;

/**
 * 升级时的处理任务
 */
public interface UpgradeSchedule {

    /**
     * 升级任务相关的缓存key前缀
     */
    String KEY_PERFIX = "MC:UPGRADE:";

    void init();

    int interval();

    boolean check(long upgradeId);

    void execute(long upgradeId);

    boolean exits(long upgradeId);
}
