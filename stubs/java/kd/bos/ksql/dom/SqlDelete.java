/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlDelete: the target of a DELETE. tableName is set for
 * DELETE FROM t; for DELETE a FROM t a it is null and tableSource names the table.
 */
package kd.bos.ksql.dom;

public class SqlDelete {

    public String tableName;
    public Object tableSource;

    public SqlDelete(String tableName, SqlTableSource tableSource) {
        this.tableName = tableName;
        this.tableSource = tableSource;
    }
}
