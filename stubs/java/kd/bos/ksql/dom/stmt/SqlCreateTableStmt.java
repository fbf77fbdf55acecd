/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlCreateTableStmt: CREATE TABLE with the new table's name.
 */
package kd.bos.ksql.dom.stmt;

public class SqlCreateTableStmt extends SqlStmt {

    public String name;

    public SqlCreateTableStmt(String text, String name) {
        super(text);
        this.name = name;
    }
}
