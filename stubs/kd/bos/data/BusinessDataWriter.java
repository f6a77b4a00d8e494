// Stand-in for the platform's direct data writer: saves the objects through the ORM stand-in.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        SaveServiceHelper.save(Arrays.stream(dataEntities).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
    }
}
