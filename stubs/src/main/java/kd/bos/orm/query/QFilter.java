/*
 * Stand-in for the host platform's query filter, not its code: one condition with the conditions
 * joined to it, tested against the rows of the in-memory store.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class QFilter {
    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(.+?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** The forms the project writes, such as "number=? and enable='1'". */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = null;
        int param = 0;
        for (String condition : expression.split("(?i)\\s+and\\s+")) {
            Matcher matcher = CONDITION.matcher(condition);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Unsupported filter: " + condition);
            }
            String text = matcher.group(3);
            Object value = "?".equals(text) ? params[param++] : text.replaceAll("^'(.*)'$", "$1");
            QFilter next = new QFilter(matcher.group(1), matcher.group(2), value);
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        ors.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every path this filter names, for the stand-in query. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>(Collections.singletonList(property));
        ands.forEach(filter -> properties.addAll(filter.getProperties()));
        ors.forEach(filter -> properties.addAll(filter.getProperties()));
        return properties;
    }

    /** Whether the row (or, for paths of its entry, the entry line) meets the filter. */
    public boolean test(DynamicObject row, DynamicObject line, String entry) {
        List<Object> values = Store.valuesAt(row, line, entry, property);
        boolean holds = values.isEmpty() ? holds(null) : values.stream().anyMatch(this::holds);
        for (QFilter filter : ands) {
            holds = holds && filter.test(row, line, entry);
        }
        return holds || ors.stream().anyMatch(filter -> filter.test(row, line, entry));
    }

    private boolean holds(Object actual) {
        switch (cp) {
            case "=":
                return Store.same(actual, value);
            case "<>":
            case "!=":
                return !Store.same(actual, value);
            case "in":
                return items().stream().anyMatch(item -> Store.same(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> Store.same(actual, item));
            default:
                return actual != null && value != null && ordered(Store.compare(actual, value));
        }
    }

    private boolean ordered(int comparison) {
        switch (cp) {
            case ">=":
                return comparison >= 0;
            case ">":
                return comparison > 0;
            case "<=":
                return comparison <= 0;
            case "<":
                return comparison < 0;
            default:
                throw new IllegalArgumentException("Unsupported compare: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }
}
