// Stand-in for the platform's entity metadata: entity types read from the stand-in database's schema.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One convention: entity X is table t_X, field Y is column fY, the key is fid. A comment departs from it:
 * on a table, "entity" names the entity it holds, "entity.entry" (or "entity.entry.subentry") makes it the
 * rows of an entry collection (key fentryid, parent row in fid, order in fseq); on a column, "field",
 * "field->entity" or "->entity" names the field and, for a reference, the entity it refers to.
 */
public class EntityMetadataCache {
    private static String loadedUrl;
    private static Map<String, DynamicObjectType> types = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        if (!DB.getUrl().equals(loadedUrl)) {
            types = load();
            loadedUrl = DB.getUrl();
        }
        DynamicObjectType type = types.get(entity.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("entity " + entity + " has no table in the schema");
        }
        return type;
    }

    /** Forgets the types, after the schema changed. */
    public static synchronized void clear() {
        loadedUrl = null;
    }

    private static Map<String, DynamicObjectType> load() {
        DBRoute route = DBRoute.of("meta");
        // a table comment may name several entities (or entries), joined by ','
        List<String[]> tables = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("meta", route, "select lower(table_name) t, remarks r from information_schema.tables"
                + " where table_schema = schema() and table_type = 'BASE TABLE' order by table_name", null)) {
            for (Row row : ds) {
                String remark = row.getString("r");
                String t = row.getString("t");
                String paths = remark == null || remark.isEmpty() ? (t.startsWith("t_") ? t.substring(2) : null) : remark.toLowerCase();
                for (String path : paths == null ? new String[0] : paths.split(",")) {
                    tables.add(new String[]{t, path.trim()});
                }
            }
        }
        // entities first, then entries, shallow before deep, so that each parent exists
        Map<String, DynamicObjectType> byPath = new HashMap<>();
        tables.stream().sorted((a, b) -> a[1].split("\\.").length - b[1].split("\\.").length)
                .forEach(e -> {
                    String path = e[1];
                    int dot = path.lastIndexOf('.');
                    DynamicObjectType parent = dot < 0 ? null : byPath.get(path.substring(0, dot));
                    if (dot >= 0 && parent == null) {
                        return;
                    }
                    DynamicObjectType type = new DynamicObjectType(path.substring(dot + 1), e[0], parent);
                    if (parent != null) {
                        parent.addProperty(new DynamicProperty(type.getName(), null, null, null, type));
                    }
                    byPath.put(path, type);
                });
        Map<String, List<DynamicObjectType>> byTable = new HashMap<>();
        byPath.values().forEach(t -> byTable.computeIfAbsent(t.getTable(), k -> new ArrayList<>()).add(t));
        try (DataSet ds = DB.queryDataSet("meta", route, "select lower(table_name) t, lower(column_name) c, remarks r,"
                + " data_type d, column_default v from information_schema.columns where table_schema = schema() order by table_name, ordinal_position", null)) {
            for (Row row : ds) {
                String column = row.getString("c");
                for (DynamicObjectType type : byTable.getOrDefault(row.getString("t"), new ArrayList<>())) {
                    if (type.getParent() != null && "fid".equals(column)) {
                        continue;
                    }
                    String remark = row.getString("r") == null ? "" : row.getString("r").toLowerCase();
                    int arrow = remark.indexOf("->");
                    String name = arrow < 0 ? remark : remark.substring(0, arrow);
                    if (name.isEmpty()) {
                        name = "fentryid".equals(column) ? "id" : column.startsWith("f") ? column.substring(1) : column;
                    }
                    DynamicProperty property = new DynamicProperty(name, column, row.getString("d"), arrow < 0 ? null : remark.substring(arrow + 2), null);
                    String def = row.getString("v");
                    // the column's default is the field's: a boolean, or a text without its quotes
                    if (def != null) {
                        property.setDefValue("BOOLEAN".equals(row.getString("d")) ? Boolean.valueOf(def) : def.replaceAll("^'|'$", ""));
                    }
                    type.addProperty(property);
                }
            }
        }
        Map<String, DynamicObjectType> entities = new HashMap<>();
        byPath.forEach((path, type) -> {
            if (type.getParent() == null) {
                entities.put(path, type);
            }
        });
        return entities;
    }
}
