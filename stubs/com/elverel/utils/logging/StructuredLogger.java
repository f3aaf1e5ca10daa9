// Stand-in for the maker's structured logging: attaches key/value pairs to the current thread's
// logging context (slf4j MDC).
package com.elverel.utils.logging;

import org.slf4j.MDC;

public final class StructuredLogger {
    private StructuredLogger() {
    }

    public static void addData(Object... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            MDC.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
    }
}
