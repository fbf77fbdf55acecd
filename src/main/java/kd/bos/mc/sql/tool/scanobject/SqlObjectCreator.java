/*
 * Maps one parsed statement to the SqlObject wrapper used for scanning, or to null when no wrapper
 * applies.
 */
package kd.bos.mc.sql.tool.scanobject;

import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class SqlObjectCreator {
	public static SqlObject createSqlObject(SqlStmt sqlStmt) {
		SqlObject sqlObject = null;
		// Insert, delete, update, create table, drop table, any unlisted type and a null argument
		// all return null, so callers must check the result. An if statement becomes IfSql, and
		// IfSql's own factory does wrap the DML and table statements inside its true branch.
		if (sqlStmt instanceof SqlInsertStmt || sqlStmt instanceof SqlDeleteStmt
				|| sqlStmt instanceof SqlUpdateStmt) {
			// no scan object for these statements
		} else if (sqlStmt instanceof SqlIfStmt) {
			sqlObject = new IfSql((SqlIfStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlCreateTableStmt) {
			// no scan object for create table
		} else if (sqlStmt instanceof SqlAlterTableStmt) {
			sqlObject = new AlterTableSql((SqlAlterTableStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlDropTableStmt) {
			// no scan object for drop table
		} else if (sqlStmt instanceof SqlCreateIndexStmt) {
			sqlObject = new CreateIndexSql((SqlCreateIndexStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlDropIndexStmt) {
			sqlObject = new DropIndexSql((SqlDropIndexStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlExecStmt) {
			// Exec statements get a wrapper here, yet the same statement inside an if branch makes
			// IfSql throw.
			sqlObject = new ExecSql((SqlExecStmt) sqlStmt);
		}
		return sqlObject;
	}
}
