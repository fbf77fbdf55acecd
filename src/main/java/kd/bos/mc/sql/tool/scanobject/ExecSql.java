/*
 * Wraps a parsed stored-procedure EXEC statement. For two procedure names, matched without regard
 * to case, it reads the target table from a parameter by position and picks an execution-time
 * model. Other procedures report no table and fall back to the superclass estimate.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.sql.enums.SqlEstimateEnum;

public class ExecSql extends SqlObject {

    private SqlExecStmt sqlStmt;

    public ExecSql(SqlExecStmt sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    @Override
    public SqlStmt getSource() {
        return this.sqlStmt;
    }

    @Override
    public List<String> getManipulationTable() {
        List<String> tableNames = new ArrayList<>();

        String processName = sqlStmt.getOrgProcessName();
        if (processName.equalsIgnoreCase("P_ALTERPK")) {
            // For P_ALTERPK the table is the second parameter; for p_AlterColumn it is the first.
            tableNames.add(sqlStmt.paramList.get(1).toString().toUpperCase());
        } else if (processName.equalsIgnoreCase("p_AlterColumn")) {
            tableNames.add(sqlStmt.paramList.get(0).toString().toUpperCase());
        }

        return tableNames;
    }

    @Override
    public BigInteger estimator() {
        String processName = sqlStmt.getOrgProcessName();
        if (processName.equalsIgnoreCase("P_ALTERPK")) {
            return estimator(SqlEstimateEnum.ALTERTABLEADDPRIMARYKEY);
        } else if (processName.equalsIgnoreCase("p_AlterColumn")) {
            // The fifth parameter must be a SqlCharExpr; its text is a flag string tested in this
            // order, so the exact 1110 match is checked before the broader test of the second
            // character.
            final String flag = ((SqlCharExpr) sqlStmt.paramList.get(4)).text;
            if ("1110".equals(flag)) {
                return estimator(SqlEstimateEnum.EXEC_MODIFY_TYPE_AND_PRECISION_AND_NONNULL);
            } else if (flag.charAt(1) == '1') {
                return estimator(SqlEstimateEnum.EXEC_MODIFY_PRECISION);
            } else if ("0011".equals(flag)) {
                return estimator(SqlEstimateEnum.EXEC_MODIFY_NOTNULL_AND_DEFAULT);
            }
        }

        // Reached for other procedure names and for p_AlterColumn flags that match none of the
        // three cases, such as 1000 or 0001.
        return super.estimator();
    }
}
