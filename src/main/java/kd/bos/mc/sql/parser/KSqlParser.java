/*
 * Parses KSQL text with the kd.bos.ksql lexer and parser, then wraps each resulting statement
 * through SqlObjectCreator, keeping only non-null wrappers in parse order.
 */
package kd.bos.mc.sql.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.mc.sql.tool.scanobject.SqlObject;
import kd.bos.mc.sql.tool.scanobject.SqlObjectCreator;

class KSqlParser implements ISqlParser {

    @Override
    public List<SqlObject> parser(String ksql) {
        Lexer lexer = new Lexer(ksql);
        SqlParser parser = null;
        Collection<SqlStmt> stmtCol = null;
        try {
            parser = new kd.bos.ksql.parser.SqlParser(lexer);
            stmtCol = parser.parseStmtList();
        } catch (ParserException e) {
            // Parse errors are rethrown unchecked, so callers get a RuntimeException wrapping the
            // ParserException instead of a partial list.
            throw new RuntimeException(e);
        }
        List<SqlObject> sqlObjectList = new ArrayList<>(1);
        for (SqlStmt sqlStmt : stmtCol) {
            SqlObject sqlObject = SqlObjectCreator.createSqlObject(sqlStmt);
            // Statements for which the creator yields null are skipped, so the list can be shorter
            // than the statement count, or empty.
            if (sqlObject != null) {
                sqlObjectList.add(sqlObject);
            }
        }
        return sqlObjectList;
    }
}
