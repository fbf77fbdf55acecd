/*
 * Stand-in for the host's kd.bos.db.SqlBuilder: gathers SQL text and its parameters piece by piece
 * (append, appendIn) for DB.queryDataSet.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            params.addAll(Arrays.asList(args));
        }
        return this;
    }

    /** Appends "column IN (?, ...)" with the values as parameters; no values match no row. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (")
                .append(String.join(",", Collections.nCopies(values.length, "?"))).append(") ");
        params.addAll(Arrays.asList(values));
        return this;
    }

    String getSQL() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
