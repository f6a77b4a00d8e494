// Stand-in for the platform's read-only ORM queries: flat rows of an entity's table, filtered by QFilters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.load(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.loadReference(entityName, pk) != null;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.query(entityName, selectFields, filters, orderBy, top);
    }

    /** The query's rows as a data set, its columns named by field path or alias. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // algoKey is ignored in this stub, and every matching row is read into memory before the
        // data set is built; the platform's helper reads rows from the database as the data set is
        // iterated.
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, orderBy, -1);
        List<String> names = new ArrayList<>();
        ORM.selectFields(selectFields).forEach(f -> names.add(f[1].toLowerCase()));
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            index.put(names.get(i), i);
        }
        List<Row> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(new Row(names, index, names.stream().map(row::get).toArray()));
        }
        return new DataSet(list);
    }
}
