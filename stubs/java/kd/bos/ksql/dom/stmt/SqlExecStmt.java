/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlExecStmt: EXEC of a stored procedure with its
 * parameters (quoted ones as SqlCharExpr, others as their source text).
 */
package kd.bos.ksql.dom.stmt;

import java.util.List;

public class SqlExecStmt extends SqlStmt {

    public List<Object> paramList;
    private final String processName;

    public SqlExecStmt(String text, String processName, List<Object> paramList) {
        super(text);
        this.processName = processName;
        this.paramList = paramList;
    }

    /** the procedure name as written in the script */
    public String getOrgProcessName() {
        return processName;
    }
}
