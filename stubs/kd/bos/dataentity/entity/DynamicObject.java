// Stand-in for the platform's entity row: field values by name; references load the referred row when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    /** Values by lower-case name: fields, entry collections, or the dotted paths of a query row. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A row of the type, or of a query when type is null. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A field's value; "field_id" sets a reference field by the id of the row it refers to. */
    public void set(String property, Object value) {
        String key = property.toLowerCase();
        if (type != null && type.getProperty(key) == null && key.endsWith("_id")) {
            key = key.substring(0, key.length() - 3);
        }
        values.put(key, value);
    }

    /** A field, an entry collection, a referred row (loaded), or a dotted path through references. */
    public Object get(String property) {
        String key = property.toLowerCase();
        DynamicProperty p = type == null ? null : type.getProperty(key);
        Object v = values.get(key);
        if (p != null && p.getEntryType() != null && v == null) {
            v = new DynamicObjectCollection(p.getEntryType());
            values.put(key, v);
        } else if (p != null && p.getRefEntity() != null && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = ORM.loadReference(p.getRefEntity(), v);
            if (ref == null) {
                return null;
            }
            v = ref;
            values.put(key, v);
        }
        if (v != null || values.containsKey(key)) {
            return v;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        return null;
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    public String getString(String property) {
        Object v = plain(get(property));
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String property) {
        Object v = plain(get(property));
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object v = plain(get(property));
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = plain(get(property));
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    /** A referred row stands for its id when read as a simple value. */
    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
