/*
 * Stand-in for the host's kd.bos.ksql.dom.stmt.SqlStmt: one parsed statement of a KSQL script;
 * statements without a DOM class of their own (e.g. SELECT) are plain SqlStmt. toString gives the source text.
 */
package kd.bos.ksql.dom.stmt;

public class SqlStmt {

    private final String text;

    public SqlStmt(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
