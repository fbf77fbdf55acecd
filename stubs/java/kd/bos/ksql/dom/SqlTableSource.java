/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlTableSource: a table named in a statement.
 */
package kd.bos.ksql.dom;

public class SqlTableSource {

    public String name;

    public SqlTableSource(String name) {
        this.name = name;
    }
}
