package com.elverel.tdfs.filestore.status;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessUtils {

    private static Logger s_logger = LoggerFactory.getLogger(ProcessUtils.class);

    private ProcessUtils() {
    }

    // The name of the current JVM might be formatted like this:
    // '5708@somehost', where '5708' is the PID of the current JVM.
    // This method will try to extract the PID (5708) of the current JVM.
    // If it fails, it will return -1.
    public static int getJvmPid() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String jvmName = runtime.getName();
        // Reading the pid relies on the RuntimeMXBean name format, which the JVM does not
        // guarantee.
        int index = jvmName.indexOf('@');
        // Requiring index > 0 means a name with no '@', or one starting with '@', gives -1 without
        // attempting a parse.
        if (index > 0) {
            try {
                return Integer.parseInt(jvmName.substring(0, index));
            } catch (NumberFormatException e) {
                s_logger.warn("Unable to parse pid from jvm name: " + jvmName);
                return -1;
            }
        }
        return -1;
    }
}
