// Stand-in for the platform's ORM engine: entities stored in their tables of the one stand-in database.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Reads load an entity's rows (with their entries) and test the filters on them; writes replace a row and its
 * entries. Every statement runs on DB's connection, so the ORM takes part in the current transaction.
 */
public class ORM {

    public static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** The rows of the entity that pass every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        // Reads every row of the entity's table, with all its entries, and tests the filters in
        // memory, whereas the platform's ORM puts the filters into the SQL it runs; each call
        // reads the whole table.
        return load(type(entity), null).stream().filter(o -> test(o, filters, Collections.emptyMap()))
                .collect(Collectors.toList());
    }

    /** The row of that id, or null (no row, or an empty id). */
    public static DynamicObject loadReference(String entity, Object id) {
        if (id == null || id.toString().trim().isEmpty() || "0".equals(id.toString().trim())) {
            return null;
        }
        List<DynamicObject> rows = load(type(entity), id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Flat rows, one per row of the entity (or of the deepest entry the fields name), keyed by field path or alias. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = type(entity);
        List<String[]> fields = selectFields(selectFields);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.add(parts);
                paths.add(parts[0]);
            }
        }
        List<String> chain = entryChain(type, paths);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : load(type, null)) {
            for (Map<String, DynamicObject> pinned : expand(obj, chain, 0, new HashMap<>())) {
                if (test(obj, filters, pinned)) {
                    DynamicObject row = new DynamicObject(null);
                    for (String[] f : fields) {
                        List<Object> v = values(obj, f[0], pinned);
                        row.set(f[1], v.isEmpty() ? null : v.get(0));
                    }
                    Object[] keys = new Object[order.size()];
                    for (int i = 0; i < keys.length; i++) {
                        List<Object> v = values(obj, order.get(i)[0], pinned);
                        keys[i] = v.isEmpty() ? null : v.get(0);
                    }
                    rows.add(new Object[]{row, keys});
                }
            }
        }
        if (!order.isEmpty()) {
            rows.sort(orderComparator(order));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        rows.stream().limit(top < 0 ? Long.MAX_VALUE : top).forEach(r -> result.add((DynamicObject) r[0]));
        return result;
    }

    /** The selected fields: each a path and its alias ("path", "path alias" or "path as alias"). */
    public static List<String[]> selectFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?:as\\s+)?", 2);
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        return fields;
    }

    private static Comparator<Object[]> orderComparator(List<String[]> order) {
        return (a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                Object x = ((Object[]) a[1])[i];
                Object y = ((Object[]) b[1])[i];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.compare(x, y);
                if (c != 0) {
                    return order.get(i).length > 1 && "desc".equalsIgnoreCase(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** The entries, outermost first, along the deepest entry path that the fields name. */
    private static List<String> entryChain(DynamicObjectType type, List<String> paths) {
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType t = type;
            for (String seg : path.toLowerCase().split("\\.")) {
                DynamicProperty p = t.getProperty(seg);
                if (p == null || p.getEntryType() == null) {
                    break;
                }
                chain.add(seg);
                t = p.getEntryType();
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    /** One map per combination of entry rows along the chain; an empty entry gives one row with no entry row. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> chain, int depth,
                                                          Map<String, DynamicObject> pinned) {
        if (depth == chain.size()) {
            return Collections.singletonList(new HashMap<>(pinned));
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        DynamicObjectCollection rows = obj == null ? new DynamicObjectCollection(null)
                : obj.getDynamicObjectCollection(chain.get(depth));
        for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
            pinned.put(chain.get(depth), row);
            result.addAll(expand(row, chain, depth + 1, pinned));
        }
        pinned.remove(chain.get(depth));
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> pinned) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> values(obj, path, pinned))) {
                return false;
            }
        }
        return true;
    }

    /** The values of a field path on a row: through references, and through every row of an entry not pinned. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        List<Object> current = Collections.singletonList(obj);
        String[] segs = path.toLowerCase().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicProperty p = d.getDynamicObjectType() == null ? null : d.getDynamicObjectType().getProperty(segs[i]);
                if (p != null && p.getEntryType() != null) {
                    if (pinned.containsKey(segs[i])) {
                        next.add(pinned.get(segs[i]));
                    } else {
                        next.addAll(d.getDynamicObjectCollection(segs[i]));
                    }
                } else {
                    Object v = d.get(segs[i]);
                    next.add(i == segs.length - 1 && v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
            current = next;
        }
        return current;
    }

    /** Rows of a type (all, or the one of that id) with their entries. */
    private static List<DynamicObject> load(DynamicObjectType type, Object id) {
        String sql = "select * from " + type.getTable() + (id == null ? "" : " where fid = ?");
        List<DynamicObject> rows = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Row r : DB.queryDataSet("orm", null, sql, id == null ? null : new Object[]{id})) {
            DynamicObject obj = read(type, r);
            rows.add(obj);
            byId.put(obj.getPkValue(), obj);
        }
        loadEntries(type, byId);
        return rows;
    }

    private static void loadEntries(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (DynamicProperty p : entries(type)) {
            DynamicObjectType entry = p.getEntryType();
            Map<Object, DynamicObject> byId = new LinkedHashMap<>();
            parents.values().forEach(o -> o.set(p.getName(), new DynamicObjectCollection(entry)));
            String sql = "select * from " + entry.getTable() + " where fid in ("
                    + String.join(",", Collections.nCopies(parents.size(), "?")) + ") order by fid, fseq";
            for (Row r : DB.queryDataSet("orm", null, sql, parents.keySet().toArray())) {
                DynamicObject row = read(entry, r);
                ((DynamicObjectCollection) parents.get(r.get("fid")).get(p.getName())).add(row);
                byId.put(row.getPkValue(), row);
            }
            loadEntries(entry, byId);
        }
    }

    private static List<DynamicProperty> entries(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        type.getProperties().forEach(p -> {
            if (((DynamicProperty) p).getEntryType() != null) {
                list.add((DynamicProperty) p);
            }
        });
        return list;
    }

    private static DynamicObject read(DynamicObjectType type, Row r) {
        DynamicObject obj = new DynamicObject(type);
        type.getProperties().forEach(p -> {
            String column = ((DynamicProperty) p).getColumn();
            if (column != null) {
                obj.set(p.getName(), r.get(column));
            }
        });
        return obj;
    }

    /** Inserts or updates the row (a new id when it has none) and replaces the entries it holds. */
    public static DynamicObject save(DynamicObject obj) {
        save(obj, null);
        return obj;
    }

    private static void save(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (obj.getLong("id") == 0) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        Object id = obj.getPkValue();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<DynamicProperty> entries = new ArrayList<>();
        type.getProperties().forEach(ip -> {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getEntryType() != null) {
                entries.add(p);
            } else if (obj.getValues().containsKey(p.getName().toLowerCase())) {
                columns.add(p.getColumn());
                values.add(toColumn(p, obj.getValues().get(p.getName().toLowerCase())));
            }
        });
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        String key = type.getKeyColumn();
        boolean exists = parentId == null && !DB.queryDataSet("orm", null, "select " + key + " from " + type.getTable()
                + " where " + key + " = ?", new Object[]{id}).isEmpty();
        String sql;
        if (exists) {
            sql = "update " + type.getTable() + " set " + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
                    + " where " + key + " = ?";
            values.add(id);
        } else {
            sql = "insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        }
        DB.execute(null, sql, values.toArray());
        for (DynamicProperty p : entries) {
            if (obj.getValues().containsKey(p.getName().toLowerCase())) {
                deleteEntry(p, Collections.singletonList(id));
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    save(row, id);
                }
            }
        }
    }

    private static Object toColumn(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean && p.getSqlType() != null && p.getSqlType().startsWith("CHAR")) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** Deletes the rows that pass the filters, with their entries; gives their count. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = type(entity);
        List<Object> ids = load(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            deleteEntries(type, ids);
            DB.execute(null, "delete from " + type.getTable() + " where fid in ("
                    + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
        }
        return ids.size();
    }

    /** Deletes the entry rows (and theirs) of the given parent rows. */
    private static void deleteEntries(DynamicObjectType type, List<Object> parentIds) {
        for (DynamicProperty p : entries(type)) {
            deleteEntry(p, parentIds);
        }
    }

    /** Deletes the rows (and theirs) of one entry of the given parent rows. */
    private static void deleteEntry(DynamicProperty p, List<Object> parentIds) {
        DynamicObjectType entry = p.getEntryType();
        String in = " where fid in (" + String.join(",", Collections.nCopies(parentIds.size(), "?")) + ")";
        List<Object> ids = new ArrayList<>();
        DB.queryDataSet("orm", null, "select fentryid from " + entry.getTable() + in, parentIds.toArray())
                .forEach(r -> ids.add(r.get("fentryid")));
        if (!ids.isEmpty()) {
            deleteEntries(entry, ids);
        }
        DB.execute(null, "delete from " + entry.getTable() + in, parentIds.toArray());
    }
}
