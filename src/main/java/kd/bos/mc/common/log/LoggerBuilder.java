/*
 * Hands out SLF4J loggers named after the given class by delegating straight to LoggerFactory.
 */
package kd.bos.mc.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理中心日志对象构建
 */
public class LoggerBuilder {

    private LoggerBuilder() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
