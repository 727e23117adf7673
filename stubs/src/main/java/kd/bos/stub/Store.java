/*
 * Stand-in for the host platform's database, not its code: one in-memory store per JVM, entity
 * name -> rows by primary key, with the seed-file reader, the query engine and the JSON printer
 * that the stand-in services and the runner share.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** A nested {"id": ...} of a seed row, until every row is read. */
    private static final class Ref {
        private final Object id;

        private Ref(Object id) {
            this.id = id;
        }
    }

    private Store() {
    }

    public static void clear() {
        ENTITIES.clear();
    }

    /** Reads a seed file's JSON, {"entity": [row, ...], ...}, into the store. */
    public static void loadSeed(String json) {
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        List<DynamicObject> added = new ArrayList<>();
        for (String entity : seed.keySet()) {
            for (Object row : seed.getJSONArray(entity)) {
                DynamicObject object = fromJson(entity, (JSONObject) row);
                table(entity).put(key(object.getPkValue()), object);
                added.add(object);
            }
        }
        for (DynamicObject object : added) {
            link(object);
        }
    }

    /** Turns one row's JSON into a new row of the entity, as the seed file does. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        return fromJson(new MainEntityType(entity), json);
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)) {
                DynamicObjectCollection lines = new DynamicObjectCollection(new DynamicObjectType(field.getKey()));
                for (Object line : (JSONArray) value) {
                    lines.add(fromJson(lines.getDynamicObjectType(), (JSONObject) line));
                }
                value = lines;
            } else if (value instanceof JSONObject && ((JSONObject) value).size() == 1 && ((JSONObject) value).containsKey("id")) {
                value = new Ref(integral(((JSONObject) value).get("id")));
            } else {
                value = integral(value);
            }
            object.set(field.getKey(), value);
        }
        return object;
    }

    private static Object integral(Object value) {
        boolean integral = value instanceof Integer || value instanceof Short || value instanceof BigInteger;
        return integral ? Long.valueOf(((Number) value).longValue()) : value;
    }

    /** Points references, seed ones and rows handed in, at the stored rows with their keys. */
    public static DynamicObject link(DynamicObject object) {
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof Ref) {
                DynamicObject stored = find(((Ref) value).id);
                field.setValue(stored == null ? ((Ref) value).id : stored);
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::link);
            } else if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject stored = ENTITIES.getOrDefault(reference.getDataEntityType().getName(), Collections.emptyMap())
                        .get(key(reference.getPkValue()));
                field.setValue(stored == null ? value : stored);
            }
        }
        return object;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static String key(Object pk) {
        return String.valueOf(pk);
    }

    public static Collection<String> entityNames() {
        return ENTITIES.keySet();
    }

    public static Collection<DynamicObject> rows(String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyMap()).values();
    }

    /** The stored row with that primary key, of whatever entity, or null. */
    public static DynamicObject find(Object pk) {
        if (pk == null) {
            return null;
        }
        for (Map<String, DynamicObject> rows : ENTITIES.values()) {
            DynamicObject row = rows.get(key(pk));
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** A raw id gives the stored row with that key; anything else is given back. */
    public static Object resolve(Object value) {
        if (value instanceof Number || value instanceof String) {
            return find(value);
        }
        return value;
    }

    /** Stores a copy of the row, giving a row without key a new one; a stored row is updated in place. */
    public static void save(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0) {
            row.set("id", nextId());
        }
        String entity = row.getDataEntityType().getName();
        DynamicObject copy = link(copy(row, true));
        DynamicObject stored = table(entity).get(key(row.getPkValue()));
        if (stored == null) {
            table(entity).put(key(row.getPkValue()), copy);
        } else {
            stored.getValues().clear();
            stored.getValues().putAll(copy.getValues());
        }
    }

    public static void remove(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /**
     * An id here is one more than the largest numeric key in any entity, so it follows the seed
     * rows and starts at 1 in an empty store, unlike the platform, which takes ids from its own id
     * generator whatever rows are stored.
     */
    private static Long nextId() {
        long max = 0;
        for (Map<String, DynamicObject> rows : ENTITIES.values()) {
            for (DynamicObject row : rows.values()) {
                Number pk = toNumber(row.getPkValue());
                max = pk == null ? max : Math.max(max, pk.longValue());
            }
        }
        return max + 1;
    }

    /** A copy of the row with its own entry lines; references stay the stored rows. */
    public static DynamicObject copy(DynamicObject source, boolean fromDatabase) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection lines = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject line : (DynamicObjectCollection) value) {
                    lines.add(copy(line, fromDatabase));
                }
                value = lines;
            }
            copy.set(field.getKey(), value);
        }
        copy.getDataEntityState().setFromDatabase(fromDatabase);
        return copy;
    }

    /** Copies of the entity's rows for which every filter holds, in the order given ("version desc"). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(filters, row, null, null)) {
                result.add(copy(row, true));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word names the sort field, and only a second word equal to "desc"
            // reverses the order: "version desc" sorts by version with the largest first. A list
            // such as "version desc, id" is not split at the comma, unlike the platform's order
            // clause, which takes several comma-separated fields.
            String[] order = orderBy.trim().split("\\s+");
            int sign = order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -1 : 1;
            result.sort((a, b) -> sign * compare(a.get(order[0]), b.get(order[0])));
        }
        return result;
    }

    /**
     * Rows of "path [as alias], ..." for which every filter holds; one row per entry line when a
     * selected or filtered path names an entry, whose filters then test the line.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            columns.add(new String[] {parts[0].trim(), parts[parts.length - 1].trim()});
            paths.add(parts[0].trim());
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject row : rows(entity)) {
            String entry = paths.stream().map(path -> path.split("\\.")[0])
                    .filter(name -> row.getValues().get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> lines = entry == null || row.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : row.getDynamicObjectCollection(entry);
            for (DynamicObject line : lines) {
                if (matches(filters, row, line, entry)) {
                    DynamicObject out = new DynamicObject(row.getDataEntityType());
                    for (String[] column : columns) {
                        List<Object> values = valuesAt(row, line, entry, column[0]);
                        Object value = values.isEmpty() ? null : values.get(0);
                        out.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    out.getDataEntityState().setFromDatabase(true);
                    result.add(out);
                }
            }
        }
        return result;
    }

    private static boolean matches(QFilter[] filters, DynamicObject row, DynamicObject line, String entry) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(row, line, entry)) {
                return false;
            }
        }
        return true;
    }

    /** The values at a path: those of the entry line when the path names its entry, else every line's. */
    public static List<Object> valuesAt(DynamicObject row, DynamicObject line, String entry, String path) {
        if (line != null && path.startsWith(entry + ".")) {
            return values(line, path.substring(entry.length() + 1));
        }
        return values(row, path);
    }

    private static List<Object> values(Object object, String path) {
        List<Object> current = Collections.singletonList(object);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                Object field = field(resolve(value), segment);
                if (field instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) field);
                } else {
                    next.add(field);
                }
            }
            current = next;
        }
        return current;
    }

    /** Navigation through references and nested objects; null where the path breaks. */
    public static Object navigate(Object object, String path) {
        Object current = object;
        for (String segment : path.split("\\.")) {
            current = field(resolve(current), segment);
        }
        return current;
    }

    private static Object field(Object object, String name) {
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getValues().get(name);
        }
        return object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
    }

    public static Number toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value instanceof String ? new BigDecimal(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(String.valueOf(value));
            } catch (ParseException e) {
                // the next format
            }
        }
        return null;
    }

    /** Whether two values are the same by compare; null is the same only as null. */
    public static boolean same(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    /**
     * References by primary key, numbers by value whatever their type, booleans as "1"/"0", a date
     * against a string by parsing the string, strings with compareTo.
     */
    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        Number x = toNumber(a);
        Number y = toNumber(b);
        if ((a instanceof Number || b instanceof Number) && x != null && y != null) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character ? String.valueOf(value) : value;
    }

    /** The row as JSON-ready maps: a reference as its id, entry lines in full, dates as text. */
    public static Map<String, Object> toPrintable(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        object.getValues().forEach((name, value) -> map.put(name, printable(value)));
        return map;
    }

    private static Object printable(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> lines = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(line -> lines.add(toPrintable(line)));
            return lines;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk != null ? pk : toPrintable((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
        }
        return value instanceof Character ? String.valueOf(value) : value;
    }

    public static String toJson(Object printable) {
        return JSON.toJSONString(printable, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The whole store as JSON. */
    public static String toJson() {
        Map<String, Object> store = new LinkedHashMap<>();
        ENTITIES.forEach((entity, rows) -> {
            List<Object> printed = new ArrayList<>();
            rows.values().forEach(row -> printed.add(toPrintable(row)));
            store.put(entity, printed);
        });
        return toJson(store);
    }
}
