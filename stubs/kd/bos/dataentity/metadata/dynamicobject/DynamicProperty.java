// Stand-in for the platform's entity field: a column of the entity's table, a reference to another entity, or an entry collection.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String column;
    private final String sqlType;
    private final String refEntity;
    private final DynamicObjectType entryType;
    private Object defValue;

    public DynamicProperty(String name, String column, String sqlType, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.column = column;
        this.sqlType = sqlType;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column, null for an entry collection. */
    public String getColumn() {
        return column;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The entity a reference field refers to, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The field's default value (a form's default), else null. */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** The rows' type of an entry collection, else null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }
}
