/*
 * Wraps a parsed DROP TABLE statement, reporting its upper-cased table name and a fixed-cost time
 * estimate.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.sql.enums.SqlEstimateEnum;

public class DropTableSql extends SqlObject {

    private SqlDropTableStmt sqlStmt;

    public DropTableSql(SqlDropTableStmt sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    @Override
    public SqlStmt getSource() {
        return this.sqlStmt;
    }

    @Override
    public List<String> getManipulationTable() {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add(sqlStmt.tableName.toUpperCase());
        return tableNames;
    }

    @Override
    public BigInteger estimator() {
        // DROPINDEXSTMTL holds one zero-row entry per database, so the result is 18 on MySQL and
        // 540 on PostgreSQL whatever the row count.
        return estimator(SqlEstimateEnum.DROPINDEXSTMTL);
    }
}
