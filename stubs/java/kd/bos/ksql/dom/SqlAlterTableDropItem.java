/*
 * Stand-in for the host's kd.bos.ksql.dom.SqlAlterTableDropItem: marks an ALTER TABLE ... DROP
 * (column, constraint or primary key).
 */
package kd.bos.ksql.dom;

public class SqlAlterTableDropItem {
}
