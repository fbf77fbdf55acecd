/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlDropIndexStmt: the parsed statement with the table it touches.
 */
package kd.bos.ksql.dom.stmt;

public class SqlDropIndexStmt extends SqlStmt {

    public String tableName;

    public SqlDropIndexStmt(String text, String tableName) {
        super(text);
        this.tableName = tableName;
    }
}
