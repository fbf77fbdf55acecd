/*
 * Base for wrappers of parsed SQL statements. Each subclass exposes its source statement and the
 * table names it manipulates, and can point to an enclosing SqlObject.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.List;

import kd.bos.ksql.dom.stmt.SqlStmt;

public abstract class SqlObject extends ScanObject {
	protected SqlObject parent;

	public SqlObject getParent() {
		return parent;
	}

	public void setParent(SqlObject parent) {
		this.parent = parent;
	}

	public abstract SqlStmt getSource();

	public abstract List<String> getManipulationTable();
}
