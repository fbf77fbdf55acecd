/*
 * Wraps a parsed conditional SQL statement and reports the tables changed by the statements in its
 * true branch. getManipulationTable turns each of those statements into the matching SqlObject
 * subclass through a private factory. It then joins their table lists in statement order.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

public class IfSql extends SqlObject {
	private SqlIfStmt ifStmt;

	public IfSql(SqlIfStmt ifStmt) {
		this.ifStmt = ifStmt;
	}

	@Override
	public SqlStmt getSource() {
		return ifStmt;
	}

	@Override
	public List<String> getManipulationTable() {
		// Only trueStmtList is walked. Duplicates are kept, so two inserts into t_a give [T_A,
		// T_A].
		List<SqlStmt> list = ifStmt.trueStmtList;
		List<String> tableNames = new ArrayList<>();
		for (SqlStmt sqlStmt : list) {
			SqlObject sqlObject = createSqlObject(sqlStmt);
			tableNames.addAll(sqlObject.getManipulationTable());
		}
		return tableNames;
	}

	/**
	 * Unlike SqlObjectCreator, this factory also wraps insert, delete, update, create table and
	 * drop table. Any other type, including a nested if or an exec statement, throws KDException
	 * with bOSNotImplemented. That aborts the whole table listing.
	 */
	private SqlObject createSqlObject(SqlStmt sqlStmt) {
		if (sqlStmt instanceof SqlCreateTableStmt) {
			return new CreateTableSql((SqlCreateTableStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlAlterTableStmt) {
			return new AlterTableSql((SqlAlterTableStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlInsertStmt) {
			return new InsertSql((SqlInsertStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlDeleteStmt) {
			return new DeleteSql((SqlDeleteStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlUpdateStmt) {
			return new UpdateSql((SqlUpdateStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlCreateIndexStmt) {
			return new CreateIndexSql((SqlCreateIndexStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlDropTableStmt) {
			return new DropTableSql((SqlDropTableStmt) sqlStmt);
		} else if (sqlStmt instanceof SqlDropIndexStmt) {
			return new DropIndexSql((SqlDropIndexStmt) sqlStmt);
		}
		throw new KDException(BosErrorCode.bOSNotImplemented, "sql : " + sqlStmt.toString());
	}
}
