/*
 * Wraps a parsed DELETE statement and reports the upper-cased name of the table rows are deleted
 * from.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;

public class DeleteSql extends SqlObject {

	private SqlDeleteStmt sqlStmt;

	public DeleteSql(SqlDeleteStmt sqlStmt) {
		this.sqlStmt = sqlStmt;
	}

	@Override
	public SqlStmt getSource() {
		return this.sqlStmt;
	}

	@Override
	public List<String> getManipulationTable() {
		List<String> tableNames = new ArrayList<>();
		SqlDelete sqlDelete = sqlStmt.delete;
		// When the delete has no table name (null or empty), the name is taken from its table
		// source, which must then be a SqlTableSource, or the cast throws ClassCastException.
		if (sqlDelete.tableName == null || sqlDelete.tableName.length() == 0) {
			tableNames.add(((SqlTableSource) sqlDelete.tableSource).name.toUpperCase());
		} else {
			tableNames.add(sqlDelete.tableName.toUpperCase());
		}
		return tableNames;
	}
}
