package kd.bos.host;

import java.util.Collections;

/** Starts the host on a new in-memory database with the schemas and the sample data, as the runner does. */
public final class TestPlatform {

    private TestPlatform() {
    }

    public static void start() {
        Platform.start(null, Collections.singletonList("stubs/data/sample.sql"), null);
    }
}
