package app.backup;

import android.content.Context;

/**
 * Stands in for the app's native library, whose init reported the CPU architecture the process
 * runs on; here it is read from the JVM.
 */
final class NativeBridge {
    /** Returns the code AppContext.onCreate maps to an AppContext.CpuArch. */
    final int init(Context context) {
        String arch = System.getProperty("os.arch").toLowerCase();
        if (arch.contains("mips")) return -2047712541;
        if (arch.contains("86") || arch.contains("amd64")) return arch.contains("64") ? -2088399489 : 1107728442;
        return arch.contains("64") ? 2087745583 : -499962499;
    }
}
