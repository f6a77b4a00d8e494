// Stand-in for the platform's entity loading: whole entity rows with their entries, from the stand-in database.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(ORM.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.loadReference(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored in this stub: the whole row with all its entries comes back,
        // while the platform's helper loads only the listed properties.
        List<DynamicObject> rows = ORM.load(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return ORM.load(entityName, filters).stream().limit(top < 0 ? Long.MAX_VALUE : top).toArray(DynamicObject[]::new);
        }
        return ORM.query(entityName, "id", filters, orderBy, top).stream()
                .map(r -> ORM.loadReference(entityName, r.get("id"))).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        ORM.load(entityName, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return ORM.loadReference(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return ORM.loadReference(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
