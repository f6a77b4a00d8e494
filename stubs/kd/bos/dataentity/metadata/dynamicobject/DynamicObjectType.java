// Stand-in for the platform's entity type: the entity (or entry) with its table, key and fields, read from the schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    /** An entity's type, or an entry's when parent is given (its rows keyed by fentryid, fid naming the parent row). */
    public DynamicObjectType(String name, String table, DynamicObjectType parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKeyColumn() {
        return parent == null ? "fid" : "fentryid";
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(), property);
    }

    /** The field of that name (any case), or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
