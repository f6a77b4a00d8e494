package kd.epm.eb.common.olapdao;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the current thread's OLAP save has written so far: the cubes saved to, until the save is over.
 */
public class OlapContext {
    private static final ThreadLocal<Set<String>> SAVED_CUBES = ThreadLocal.withInitial(LinkedHashSet::new);

    public static void addSavedCube(String cubeNumber) {
        SAVED_CUBES.get().add(cubeNumber);
    }

    public static Set<String> getSavedCubes() {
        return SAVED_CUBES.get();
    }

    public static void clearSaveDataContext() {
        SAVED_CUBES.remove();
    }
}
