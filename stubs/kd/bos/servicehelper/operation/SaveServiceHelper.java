// Stand-in for the platform's save operation: writes entity rows and their entries to their tables.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Saves each object (a new id for a new one); the result is the saved objects, as a DynamicObject[]. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            ORM.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }
}
