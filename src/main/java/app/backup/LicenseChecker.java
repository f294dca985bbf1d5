package app.backup;

import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The licence gate. A licence counts only once the vendor's licence server has confirmed it; that
 * server cannot be reached from this build, so every licence is refused and the app runs as the
 * free version.
 */
public final class LicenseChecker {
    private static final String TAG = LicenseChecker.class.getName();
    private static boolean initialized;
    /** The licence's key id matched a known key. */
    public static boolean keyIdMatched;
    /** The licence server confirmed the licence. */
    public static boolean checkedOnline;
    /** Properties of an accepted licence (customerName, customerEmail...). */
    public static final Map<String, String> policy = new HashMap<String, String>();

    public static boolean isInitialized() {
        return initialized;
    }

    /** Runs the check, tells the start-up screen no user step is needed, then runs next. */
    public static synchronized void checkLicense(MainActivity.MessageHandler handler, Runnable next) {
        File file = LicenseLoader.ensureLicenseFile(AppContext.appContext);
        checkedOnline = keyIdMatched = initialized = false;
        policy.clear();
        if (file.isFile()) Log.w(TAG, "The licence could not be confirmed by the licence server; running as the free version.");
        MainActivity.licensed = true;
        MainActivity.isPro = initialized;
        if (handler != null) handler.post(null);
        if (next != null) next.run();
    }

    /** Drops the batch actions of a licence the server did not confirm. */
    public static void clearIfUnverified(Map<?, ?> actions) {
        if (!checkedOnline) actions.clear();
    }
}
