/*
 * Records whether su can switch SELinux context; setSupported sets this and getContexts reads it.
 * getContexts returns every context when switching is supported and only DEFAULT otherwise.
 * SelinuxContext builds the su argument list when the enum is first used, so ShellCommand.suPath
 * must already be set by then. SelinuxAppType chooses a context for each kind of app.
 */
package app.backup;

import android.util.Log;

public final class SelinuxSupport {
    private static final String TAG = SelinuxSupport.class.getName();

    /**
     * Null until setSupported runs; getContexts throws while it is null.
     */
    static Boolean contextSwitchSupported = null;

    public enum SelinuxAppType {
        /**
         * PM uses DEFAULT on Nougat or later and SYSTEM_APP before it.
         */
        PM((AppEntry.isNougatOrLater()) ? SelinuxContext.DEFAULT : SelinuxContext.SYSTEM_APP), AM(SelinuxContext.SYSTEM_APP),
        OTHER(SelinuxContext.DEFAULT);

        final SelinuxContext context;
        SelinuxAppType(SelinuxContext c) {
            context = c;
        }
    }

    public enum SelinuxContext {
        SYSTEM_APP("u:r:system_app:s0"), DEFAULT(null);

        final String[] commandArgs;
        SelinuxContext(String commandContext) {
            // Enum constants are built on first use, so a null suPath then fails the enum's
            // initialisation and leaves it unusable for the rest of the process.
            if (ShellCommand.suPath == null) {
                throw new RuntimeException();
            }
            // DEFAULT yields [su], and SYSTEM_APP yields [su, --context, u:r:system_app:s0].
            commandArgs = (commandContext == null) ? new String[] { ShellCommand.suPath } : new String[] { ShellCommand.suPath, "--context", commandContext };
        }
    }

    public static boolean isSelinuxSupported() {
        return AppEntry.isLollipopOrLater();
    }

    public static void setSupported(boolean value) {
        // This should always be the same between reloads !
        if (contextSwitchSupported != null && value != contextSwitchSupported) {
            Log.e(TAG, "The su binary's SELinux context switch capability has changed across a Titanium Backup reload, which is not supported !");
        }
        // The new value is stored even after the mismatch is logged.
        contextSwitchSupported = value;
    }

    public static SelinuxContext[] getContexts() {
        if (contextSwitchSupported == null) {
            throw new RuntimeException("SELinux support code hasn't been initialized properly !");
        }
        // values() lists SYSTEM_APP then DEFAULT, in declaration order.
        return contextSwitchSupported ? SelinuxContext.values() : new SelinuxContext[] { SelinuxContext.DEFAULT };
    }
}
