/*
 * Wraps a parsed ALTER TABLE statement, reports its upper-cased target table, and picks an
 * execution-time model by whether the alter item is an add item or a drop item.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.sql.enums.SqlEstimateEnum;

public class AlterTableSql extends SqlObject {

    private SqlAlterTableStmt sqlStmt;

    public AlterTableSql(SqlAlterTableStmt sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    @Override
    public SqlStmt getSource() {
        return this.sqlStmt;
    }

    @Override
    public List<String> getManipulationTable() {
        List<String> tableNames = new ArrayList<>();
        tableNames.add(sqlStmt.tableName.toUpperCase());
        return tableNames;
    }

    @Override
    public BigInteger estimator() {
        final SqlAlterTableStmt stmt = sqlStmt;
        if (stmt.item instanceof SqlAlterTableAddItem) {
            return estimator(SqlEstimateEnum.ALTERTABLEADDITEM);
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            return estimator(SqlEstimateEnum.ALTERTABLEDROPITEM);
        }
        // Any other alter item, including a null one since instanceof is false for null, falls
        // back to the superclass estimate.
        return super.estimator();
    }
}
