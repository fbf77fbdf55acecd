/*
 * Stand-in for the host's kd.bos.orm.query.QFilter: a condition "property cp value" with and/or
 * conditions chained onto it (evaluated left to right), or a join between two entities (QFilter.join).
 * The in-memory entity store (kd.bos.orm.EntityStore) evaluates it. A null filter chained on is ignored.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean join;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean join) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.join = join;
    }

    /** A join condition: property of the queried entity equals "entity.field" of another entity. */
    public static QFilter join(String property, String joinProperty) {
        return new QFilter(property, "=", joinProperty, true);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isJoin() {
        return join;
    }

    /** The chained conditions: each {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return Collections.unmodifiableList(nests);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
