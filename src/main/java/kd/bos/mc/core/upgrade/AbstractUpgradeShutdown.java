/*
 * Base for an upgrade step that first triggers a shutdown and then blocks until check reports it
 * is done. execute calls shutdown once and then polls check. It sleeps between polls so that each
 * round, including the time check itself takes, lasts about interval() milliseconds.
 */
package kd.bos.mc.core.upgrade;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 关闭更新，特征：关闭到执行发布之后不能继续操作来影响发布更新
 */
public abstract class AbstractUpgradeShutdown implements UpgradeSchedule {

    protected static final Logger LOGGER = LoggerBuilder.getLogger(AbstractUpgradeShutdown.class);

    /**
     * This field is public and static, so changing it changes the poll period of every subclass
     * that does not override interval().
     */
    public static int interval = 500;

    /**
     * 检查间隔，默认500ms
     */
    @Override
    public int interval() {
        return interval;
    }

    @Override
    public boolean check(long updateId) {
        return true;
    }

    public abstract void shutdown(long updateId);

    @Override
    public void execute(long updateId) {
        shutdown(updateId);
        // The only way out of this loop is check returning true; the default check returns true at
        // once. An interrupted sleep is logged and polling continues.
        do {
            long stime = System.currentTimeMillis();
            if (check(updateId)) {
                break;
            }
            long execTime = System.currentTimeMillis() - stime;
            if (interval() > execTime) {
                try {
                    Thread.sleep(interval() - execTime);
                } catch (InterruptedException e) {
                    LOGGER.error(String.format("upgrade %d shutdown error.", updateId), e);
                }
            }
        } while (true);
    }
}
