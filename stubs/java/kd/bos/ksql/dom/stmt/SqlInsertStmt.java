/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlInsertStmt: INSERT, holding its SqlInsert.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;

public class SqlInsertStmt extends SqlStmt {

    public SqlInsert insert;

    public SqlInsertStmt(String text, SqlInsert insert) {
        super(text);
        this.insert = insert;
    }
}
