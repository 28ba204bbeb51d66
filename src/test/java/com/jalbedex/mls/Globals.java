package com.jalbedex.mls;

import java.lang.reflect.Field;

/** Starts each test with a fresh MLSGlobals, since the process-wide holder outlives a test. */
final class Globals {
    static void reset() throws ReflectiveOperationException {
        Field instance = MLSGlobals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
