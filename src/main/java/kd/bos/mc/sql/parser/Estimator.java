/*
 * Two default hooks for a statement's time estimate, both returning zero unless an implementer
 * overrides them.
 */
package kd.bos.mc.sql.parser;

import java.math.BigInteger;

import kd.bos.mc.sql.enums.SqlEstimateEnum;

/**
 * 预测器
 */
public interface Estimator {

     default BigInteger estimator() {
        return new BigInteger("0");
    }

     default BigInteger estimator(SqlEstimateEnum sqlEstimateEnum) {
        return new BigInteger("0");
    }

}
