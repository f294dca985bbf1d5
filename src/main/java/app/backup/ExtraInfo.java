package app.backup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pridatia.TitaniumBackup.ImportBackupActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Backup and restore of data that does not belong to an app. Each type is read or written as a
 * stream by its own DataHandler.
 */
public final class ExtraInfo {
    private static final String TAG = ExtraInfo.class.getName();

    public interface DataHandler {
        void readFrom(InputStream stream, Utils.Listener listener, Context context) throws IOException, XmlPullParserException;
        void writeTo(OutputStream stream, Utils.Listener listener, Context context) throws IOException;
    }

    public enum DataType {
        BOOKMARKS, MESSAGES, CALL_LOG, WIFI_NETWORKS;

        /**
         * Packages whose data each type covers. Bookmarks map to two browser packages and Wi-Fi
         * maps to a virtual package name.
         */
        public final String[] getPackages() {
            switch (this) {
                case BOOKMARKS:
                    return new String[]{"com.android.browser", "com.google.android.browser" };
                case MESSAGES:
                    return new String[]{"com.android.providers.telephony" };
                case CALL_LOG:
                    return new String[]{"com.android.providers.contacts" };
                case WIFI_NETWORKS:
                    return new String[]{VirtualBackupItem.getVirtualPackageName(VirtualBackupItem.VirtualItemType.WIFI_AP_LIST) };
            }
            // Reached only for a constant that has no case above.
            throw new RuntimeException();
        }

        public final String getLabel(Context context) {
            switch (this) {
                case BOOKMARKS:
                    return context.getString(2131166363);
                case MESSAGES:
                    return context.getString(2131166365);
                case CALL_LOG:
                    return context.getString(2131166364);
                case WIFI_NETWORKS:
                    return context.getString(2131165454);
            }
            throw new RuntimeException();
        }

        /**
         * Any exception while probing counts as unavailable and is logged, so callers never see
         * it.
         */
        public final boolean isAvailable(Context context) {
            boolean result = false;
            try {
                switch (this) {
                    case BOOKMARKS: {
                        XbelBookmarkHandler xbelBookmarkHandler = new XbelBookmarkHandler();
                        // Bookmarks count as available only if the URI resolved and the resolver
                        // reports a MIME type for it.
                        result = xbelBookmarkHandler.bookmarksUri != null
                                && xbelBookmarkHandler.resolver.getType(xbelBookmarkHandler.bookmarksUri) != null;
                        break;
                    }
                    case MESSAGES: {
                        // Below SDK 7, messages are assumed to exist without checking for
                        // telephony.
                        result = (AppContext.sdkVersion < 7) || TelephonyChecker.deviceHasTelephony(context.getPackageManager());
                        break;
                    }
                    case WIFI_NETWORKS: {
                        // Below SDK 8, Wi-Fi is assumed to exist.
                        result = (AppContext.sdkVersion < 8)
                                || DeviceHelper.deviceHasWiFi(context.getPackageManager());
                        break;
                    }
                    // CALL_LOG takes this branch, so it is always reported as available.
                    default:
                        result = true;
                        break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Got an exception while trying to determine whether data type \"" + name() +
                        "\" exists on this platform.", e);
            }
            return result;
        }
    }

    /**
     * Returns true only when the read finishes and the stream closes without an IOException or a
     * parse error. Other exceptions propagate.
     */
    static boolean importFrom(DataType type, Uri uri, Utils.Listener listener,
            Context context) {
        boolean success = false;
        DataHandler handler = createHandler(type);

        try {
            InputStream stream = ImportBackupActivity.openInputStream(uri, context);
            try {
                handler.readFrom(stream, listener, context);
            } finally {
                stream.close();
            }
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "XML import failed.", e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XML import failed.", e);
        }

        return success;
    }

    /**
     * On success, the caller's stream is closed here. Only an IOException is turned into false.
     */
    static boolean exportTo(DataType type, OutputStream stream,
            Utils.Listener listener, Context context) {
        boolean success = false;
        DataHandler handler = createHandler(type);

        try {
            handler.writeTo(stream, listener, context);
            stream.close();
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "XML export failed.", e);
        }

        return success;
    }

    /**
     * Every DataType has a handler. The default branch fires only for a constant that has none.
     */
    public static DataHandler createHandler(DataType type) {
        Object handler;
        switch (type) {
            case BOOKMARKS:
                handler = new XbelBookmarkHandler();
                break;
            case MESSAGES:
                handler = new SmsXmlHandler();
                break;
            case CALL_LOG:
                handler = new CallLogBackupHandler();
                break;
            case WIFI_NETWORKS:
                handler = new WifiConfigBackup();
                break;
            default:
                throw new RuntimeException();
        }

        return (DataHandler) handler;
    }

    /**
     * Runs the transfer as a background task. If the runner refuses to start it, a toast is posted
     * instead and onComplete never runs.
     */
    public static void runTransfer(DataType type, boolean export, OutputStream stream,
            Uri uri, Activity activity, Runnable onComplete) {
        Handler handler = new Handler();
        DialogProgressDisplay display = new DialogProgressDisplay(activity);
        ProgressController controller = new ProgressController(handler, activity.getApplicationContext());
        DeferredTask task = new TransferTask(activity, export, type, stream, uri, onComplete);
        boolean started = BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable);
        if (!started) {
            String message = activity.getString(2131165318);
            display.handler.post(new ShowToastTask(display, message));
        }

    }
}
