/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlCreateIndexStmt: the parsed statement with the table it touches.
 */
package kd.bos.ksql.dom.stmt;

public class SqlCreateIndexStmt extends SqlStmt {

    public String tableName;

    public SqlCreateIndexStmt(String text, String tableName) {
        super(text);
        this.tableName = tableName;
    }
}
