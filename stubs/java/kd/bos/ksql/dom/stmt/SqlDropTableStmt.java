/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlDropTableStmt: the parsed statement with the table it touches.
 */
package kd.bos.ksql.dom.stmt;

public class SqlDropTableStmt extends SqlStmt {

    public String tableName;

    public SqlDropTableStmt(String text, String tableName) {
        super(text);
        this.tableName = tableName;
    }
}
