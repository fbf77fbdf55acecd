/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlAlterTableStmt: ALTER TABLE with its table and its
 * (first) item, a SqlAlterTableAddItem or SqlAlterTableDropItem (null for other alterations).
 */
package kd.bos.ksql.dom.stmt;

public class SqlAlterTableStmt extends SqlStmt {

    public String tableName;
    public Object item;

    public SqlAlterTableStmt(String text, String tableName, Object item) {
        super(text);
        this.tableName = tableName;
        this.item = item;
    }
}
