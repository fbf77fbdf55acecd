/*
 * Wraps a parsed INSERT statement. getManipulationTable returns a new one-element list with the
 * target table name in upper case, so insert into t_a yields [T_A].
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;

public class InsertSql extends SqlObject {
	private SqlInsertStmt sqlStmt;

	public InsertSql(SqlInsertStmt sqlStmt) {
		this.sqlStmt = sqlStmt;
	}

	@Override
	public SqlStmt getSource() {
		return sqlStmt;
	}

	@Override
	public List<String> getManipulationTable() {
		List<String> tableNames = new ArrayList<>();
		tableNames.add(sqlStmt.insert.tableName.toUpperCase());
		return tableNames;
	}
}
