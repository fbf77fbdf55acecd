/*
 * Wraps a parsed CREATE INDEX statement: it reports the indexed table's upper-cased name, and its
 * time estimate always comes from the CREATEINDEXSQL model.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.sql.enums.SqlEstimateEnum;

public class CreateIndexSql extends SqlObject {

    private SqlCreateIndexStmt sqlStmt;

    public CreateIndexSql(SqlCreateIndexStmt sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    @Override
    public SqlStmt getSource() {
        return this.sqlStmt;
    }

    @Override
    public List<String> getManipulationTable() {
        List<String> tableNames = new ArrayList<>();
        tableNames.add(this.sqlStmt.tableName.toUpperCase());
        return tableNames;
    }

    @Override
    public BigInteger estimator() {
        // No fallback case: every create-index statement uses this model, which depends on rows on
        // both databases.
        return estimator(SqlEstimateEnum.CREATEINDEXSQL);
    }
}
