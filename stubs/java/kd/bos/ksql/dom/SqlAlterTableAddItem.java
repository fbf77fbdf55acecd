/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlAlterTableAddItem: marks an ALTER TABLE ... ADD
 * (column, constraint or primary key).
 */
package kd.bos.ksql.dom;

public class SqlAlterTableAddItem {
}
