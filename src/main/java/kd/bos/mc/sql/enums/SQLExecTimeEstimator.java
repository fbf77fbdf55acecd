/*
 * Contract for turning a table's row count into an estimated SQL execution time, using
 * per-database tables of sample points for MySQL and PostgreSQL.
 */
package kd.bos.mc.sql.enums;

import java.math.BigInteger;
import java.util.List;

import kd.bos.mc.MCDBType;

public interface SQLExecTimeEstimator {


    /**
     * mysql empiricalModel
     */
    List<EstimatorModel> mysqlEstimateModel();

    /**
     * pg empiricalModel
     */
    List<EstimatorModel> pgEstimateModel();

    BigInteger estimate(MCDBType mcdbType, BigInteger rows);

}
