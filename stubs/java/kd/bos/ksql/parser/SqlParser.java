/*
 * Stand-in for the host's kd.bos.ksql.parser.SqlParser: splits a KSQL script at ';' into statements,
 * reads IF blocks and EXEC calls itself and hands every other statement to JSqlParser, filling the KSQL DOM.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.expr.SqlCharExpr;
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
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.Lexer.Kind;
import kd.bos.ksql.parser.Lexer.Token;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.alter.AlterOperation;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

public class SqlParser {

    /** words that end an IF condition: the statement run when it holds begins there */
    private static final Set<String> BODY_START = new HashSet<>(Arrays.asList("BEGIN", "IF", "EXEC", "EXECUTE",
            "ALTER", "CREATE", "DROP", "INSERT", "UPDATE", "DELETE", "TRUNCATE", "SELECT"));

    private final Lexer lexer;
    private String source;
    private List<Token> tokens;
    private int pos;

    public SqlParser(Lexer lexer) {
        this.lexer = lexer;
    }

    public List<SqlStmt> parseStmtList() throws ParserException {
        source = lexer.getSource();
        tokens = lexer.tokenize();
        pos = 0;
        List<SqlStmt> stmts = new ArrayList<>();
        while (true) {
            skipSemicolons();
            if (eof()) {
                return stmts;
            }
            stmts.add(parseStmt());
        }
    }

    private SqlStmt parseStmt() throws ParserException {
        Token first = tokens.get(pos);
        if (first.isWord("IF")) {
            return parseIf();
        }
        if (first.isWord("EXEC") || first.isWord("EXECUTE")) {
            return parseExec();
        }
        int from = pos;
        int depth = 0;
        int caseDepth = 0;
        while (!eof()) {
            Token t = tokens.get(pos);
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            } else if (depth == 0) {
                if (t.is(";")) {
                    break;
                } else if (t.isWord("CASE")) {
                    caseDepth++;
                } else if (t.isWord("END") || t.isWord("ELSE")) {
                    if (caseDepth == 0) {
                        break;
                    }
                    if (t.isWord("END")) {
                        caseDepth--;
                    }
                }
            }
            pos++;
        }
        if (pos == from) {
            throw new ParserException("unexpected '" + first.text + "' at " + first.start);
        }
        return toStmt(text(from));
    }

    /** IF cond stmt | IF cond BEGIN stmts END [ELSE ...]; the ELSE branch is read but not kept */
    private SqlStmt parseIf() throws ParserException {
        int from = pos++;
        int condFrom = pos;
        int depth = 0;
        while (!eof()) {
            Token t = tokens.get(pos);
            if (depth == 0 && pos > condFrom && t.kind == Kind.WORD
                    && BODY_START.contains(t.text.toUpperCase(Locale.ROOT))) {
                break;
            }
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            } else if (depth == 0 && t.is(";")) {
                break;
            }
            pos++;
        }
        if (eof() || pos == condFrom || tokens.get(pos).is(";")) {
            throw new ParserException("IF without statement at " + tokens.get(from).start);
        }
        List<SqlStmt> trueStmts = parseBody();
        int save = pos;
        skipSemicolons();
        if (!eof() && tokens.get(pos).isWord("ELSE")) {
            pos++;
            parseBody();
        } else {
            pos = save;
        }
        return new SqlIfStmt(text(from), trueStmts);
    }

    private List<SqlStmt> parseBody() throws ParserException {
        List<SqlStmt> stmts = new ArrayList<>();
        if (eof()) {
            throw new ParserException("statement expected at end of script");
        }
        if (!tokens.get(pos).isWord("BEGIN")) {
            stmts.add(parseStmt());
            return stmts;
        }
        int begin = tokens.get(pos++).start;
        while (true) {
            skipSemicolons();
            if (eof()) {
                throw new ParserException("END expected for BEGIN at " + begin);
            }
            if (tokens.get(pos).isWord("END")) {
                pos++;
                return stmts;
            }
            stmts.add(parseStmt());
        }
    }

    /** EXEC name p1, p2, ... or EXEC name(p1, p2, ...); quoted parameters become SqlCharExpr */
    private SqlStmt parseExec() throws ParserException {
        int from = pos++;
        if (eof() || tokens.get(pos).kind != Kind.WORD) {
            throw new ParserException("procedure name expected at " + tokens.get(from).end);
        }
        String name = tokens.get(pos++).text;
        List<Object> params = new ArrayList<>();
        boolean paren = !eof() && tokens.get(pos).is("(");
        if (paren) {
            pos++;
        }
        while (!eof() && !isStmtEnd(tokens.get(pos)) && !(paren && tokens.get(pos).is(")"))) {
            int paramFrom = pos;
            int depth = 0;
            while (!eof()) {
                Token t = tokens.get(pos);
                if (depth == 0 && (t.is(",") || t.is(")") || isStmtEnd(t))) {
                    break;
                }
                if (t.is("(")) {
                    depth++;
                } else if (t.is(")")) {
                    depth--;
                }
                pos++;
            }
            if (pos == paramFrom) {
                throw new ParserException("parameter expected at " + tokens.get(pos).start);
            }
            Token only = tokens.get(paramFrom);
            params.add(pos - paramFrom == 1 && only.kind == Kind.STRING ? new SqlCharExpr(only.text) : text(paramFrom));
            if (!eof() && tokens.get(pos).is(",")) {
                pos++;
            } else {
                break;
            }
        }
        if (paren) {
            if (eof() || !tokens.get(pos).is(")")) {
                throw new ParserException("')' expected in EXEC at " + tokens.get(from).start);
            }
            pos++;
        }
        if (!eof() && !isStmtEnd(tokens.get(pos))) {
            throw new ParserException("unexpected '" + tokens.get(pos).text + "' at " + tokens.get(pos).start);
        }
        return new SqlExecStmt(text(from), name, params);
    }

    private SqlStmt toStmt(String text) throws ParserException {
        Statement st;
        try {
            st = CCJSqlParserUtil.parse(text);
        } catch (JSQLParserException e) {
            throw new ParserException("cannot parse: " + text, e);
        }
        if (st instanceof Alter) {
            Alter alter = (Alter) st;
            Object item = null;
            List<AlterExpression> exprs = alter.getAlterExpressions();
            if (exprs != null && !exprs.isEmpty()) {
                AlterOperation op = exprs.get(0).getOperation();
                if (op == AlterOperation.ADD) {
                    item = new SqlAlterTableAddItem();
                } else if (op.name().startsWith("DROP")) {
                    item = new SqlAlterTableDropItem();
                }
            }
            return new SqlAlterTableStmt(text, name(alter.getTable()), item);
        }
        if (st instanceof CreateIndex) {
            return new SqlCreateIndexStmt(text, name(((CreateIndex) st).getTable()));
        }
        if (st instanceof CreateTable) {
            return new SqlCreateTableStmt(text, name(((CreateTable) st).getTable()));
        }
        if (st instanceof Drop) {
            Drop drop = (Drop) st;
            if ("TABLE".equalsIgnoreCase(drop.getType())) {
                return new SqlDropTableStmt(text, name(drop.getName()));
            }
            if ("INDEX".equalsIgnoreCase(drop.getType())) {
                String table = dropIndexTable(drop);
                if (table == null) {
                    throw new ParserException("DROP INDEX without table: " + text);
                }
                return new SqlDropIndexStmt(text, table);
            }
        }
        if (st instanceof Insert) {
            return new SqlInsertStmt(text, new SqlInsert(name(((Insert) st).getTable())));
        }
        if (st instanceof Update) {
            return new SqlUpdateStmt(text, new SqlUpdate(new SqlTableSource(name(((Update) st).getTable()))));
        }
        if (st instanceof Delete) {
            Delete delete = (Delete) st;
            String table = name(delete.getTable());
            boolean targets = delete.getTables() != null && !delete.getTables().isEmpty();
            return new SqlDeleteStmt(text, new SqlDelete(targets ? null : table, new SqlTableSource(table)));
        }
        return new SqlStmt(text);
    }

    /** DROP INDEX idx ON t gives t; DROP INDEX t.idx gives t */
    private static String dropIndexTable(Drop drop) {
        List<String> params = drop.getParameters();
        if (params != null) {
            for (int i = 0; i + 1 < params.size(); i++) {
                if ("ON".equalsIgnoreCase(params.get(i))) {
                    return unquote(params.get(i + 1));
                }
            }
        }
        String schema = drop.getName().getSchemaName();
        return schema == null ? null : unquote(schema);
    }

    private static String name(Table table) {
        return table == null ? null : unquote(table.getName());
    }

    private static String unquote(String name) {
        if (name != null && name.length() > 1) {
            char c = name.charAt(0);
            char e = name.charAt(name.length() - 1);
            if ((c == '"' && e == '"') || (c == '`' && e == '`') || (c == '[' && e == ']')) {
                return name.substring(1, name.length() - 1);
            }
        }
        return name;
    }

    private static boolean isStmtEnd(Token t) {
        return t.is(";") || t.isWord("END") || t.isWord("ELSE");
    }

    private void skipSemicolons() {
        while (!eof() && tokens.get(pos).is(";")) {
            pos++;
        }
    }

    private boolean eof() {
        return pos >= tokens.size();
    }

    /** the source text from token {@code from} up to the last token read */
    private String text(int from) {
        return source.substring(tokens.get(from).start, tokens.get(pos - 1).end);
    }
}
