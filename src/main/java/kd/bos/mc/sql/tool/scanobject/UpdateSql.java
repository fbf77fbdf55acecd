/*
 * Wraps a parsed UPDATE statement. getManipulationTable returns a new one-element list with the
 * updated table's name in upper case, so update t_b yields [T_B].
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class UpdateSql extends SqlObject {
	private SqlUpdateStmt sqlStmt;

	public UpdateSql(SqlUpdateStmt sqlStmt) {
		this.sqlStmt = sqlStmt;
	}

	@Override
	public SqlStmt getSource() {
		return sqlStmt;
	}

	@Override
	public List<String> getManipulationTable() {
		List<String> tableNames = new ArrayList<>();
		tableNames.add(this.sqlStmt.update.updateTable.name.toUpperCase());
		return tableNames;
	}
}
