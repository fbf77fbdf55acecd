/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlInsert: the target table of an INSERT.
 */
package kd.bos.ksql.dom;

public class SqlInsert {

    public String tableName;

    public SqlInsert(String tableName) {
        this.tableName = tableName;
    }
}
