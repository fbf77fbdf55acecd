/*
 * Runs an action up to three times, logging each failed attempt at warn level and pausing 500 ms
 * before the next try.
 */
package kd.bos.mc.common.utils;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 失败重试：执行失败时按次数重试，最后一次的异常原样抛出
 */
public class RetryHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(RetryHelper.class);

    private static final int DEFAULT_TIMES = 3;

    private static final long DEFAULT_INTERVAL_MILLIS = 500L;

    private RetryHelper() {
    }

    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    /**
     * 最多执行 3 次，间隔 500 毫秒
     */
    public static void apply(Action action) throws Exception {
        for (int i = 1; ; i++) {
            try {
                action.run();
                return;
            } catch (Exception e) {
                // On the third failure the exception is rethrown unchanged, so a caller sees at
                // most two warnings and about one second of pauses first.
                if (i >= DEFAULT_TIMES) {
                    throw e;
                }
                LOGGER.warn("Attempt {}/{} failed: {}", i, DEFAULT_TIMES, e.getMessage());
                Thread.sleep(DEFAULT_INTERVAL_MILLIS);
            }
        }
    }
}
