/*
 * One sample point for an execution-time estimate, pairing a row count with a time in
 * milliseconds; both are held as immutable BigIntegers.
 */
package kd.bos.mc.sql.enums;

import java.math.BigInteger;

/**
 * 执行耗时经验模型的一个采样点：表行数及对应耗时（毫秒）
 */
public class EstimatorModel {

    private final BigInteger rows;
    private final BigInteger time;

    /**
     * @param rows 表行数
     * @param ms   耗时（毫秒）
     */
    public EstimatorModel(String rows, String ms) {
        // Both strings must be decimal integers; anything else throws NumberFormatException.
        this.rows = new BigInteger(rows);
        this.time = new BigInteger(ms);
    }

    public BigInteger getRows() {
        return rows;
    }

    public BigInteger getTime() {
        return time;
    }
}
