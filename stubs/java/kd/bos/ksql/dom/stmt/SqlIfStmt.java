/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlIfStmt: IF block; trueStmtList holds the statements
 * run when the condition holds (the single statement or the BEGIN ... END block after it).
 */
package kd.bos.ksql.dom.stmt;

import java.util.List;

public class SqlIfStmt extends SqlStmt {

    public List<SqlStmt> trueStmtList;

    public SqlIfStmt(String text, List<SqlStmt> trueStmtList) {
        super(text);
        this.trueStmtList = trueStmtList;
    }
}
