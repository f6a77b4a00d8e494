package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * Null-safe tests on collections.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
