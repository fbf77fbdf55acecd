/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlDeleteStmt: DELETE, holding its SqlDelete.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;

public class SqlDeleteStmt extends SqlStmt {

    public SqlDelete delete;

    public SqlDeleteStmt(String text, SqlDelete delete) {
        super(text);
        this.delete = delete;
    }
}
