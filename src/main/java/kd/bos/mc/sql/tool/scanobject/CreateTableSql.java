/*
 * Wraps a parsed CREATE TABLE statement and reports the new table's upper-cased name; it has no
 * estimator override, so the superclass decides its estimate.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;

public class CreateTableSql extends SqlObject {

    private SqlCreateTableStmt sqlStmt;

    public CreateTableSql(SqlCreateTableStmt sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    @Override
    public SqlStmt getSource() {
        return this.sqlStmt;
    }

    @Override
    public List<String> getManipulationTable() {
        List<String> tableNames = new ArrayList<>();
        // The name comes from the statement's name field, not from a tableName field as in the
        // other wrappers.
        tableNames.add(sqlStmt.name.toUpperCase());
        return tableNames;
    }

}
