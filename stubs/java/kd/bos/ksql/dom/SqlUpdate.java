/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlUpdate: the target table of an UPDATE.
 */
package kd.bos.ksql.dom;

public class SqlUpdate {

    public SqlTableSource updateTable;

    public SqlUpdate(SqlTableSource updateTable) {
        this.updateTable = updateTable;
    }
}
