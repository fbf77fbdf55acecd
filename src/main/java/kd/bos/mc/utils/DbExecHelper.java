/*
 * Declares the callback type that runs statements on a Statement passed in by the caller; handle
 * may throw any exception.
 */
package kd.bos.mc.utils;

import java.sql.Statement;

/**
 * 数据库执行辅助：SqlHelper 在打开的连接上执行的语句回调
 */
public class DbExecHelper {

    @FunctionalInterface
    public interface DbExecSqlHandler {

        void handle(Statement st) throws Exception;
    }
}
