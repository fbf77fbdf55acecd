/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlUpdateStmt: UPDATE, holding its SqlUpdate.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlUpdate;

public class SqlUpdateStmt extends SqlStmt {

    public SqlUpdate update;

    public SqlUpdateStmt(String text, SqlUpdate update) {
        super(text);
        this.update = update;
    }
}
