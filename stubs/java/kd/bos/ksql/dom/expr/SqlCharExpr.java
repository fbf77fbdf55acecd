/*
 * Stand-in for the host's kd.bos.ksql.dom.expr.SqlCharExpr: a quoted string literal; text is its
 * content without the quotes, which toString gives too.
 */
package kd.bos.ksql.dom.expr;

public class SqlCharExpr {

    public String text;

    public SqlCharExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
