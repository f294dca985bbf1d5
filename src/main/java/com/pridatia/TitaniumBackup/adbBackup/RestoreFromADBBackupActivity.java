/*
 * Lets the user pick an Android backup file, analyse it and restore chosen apps from it. onCreate
 * opens a file picker with request code 1, and onActivityResult shows a wait dialog and starts
 * AnalyzeAdbBackupThread with the chosen URI. setupAppList builds the selectable app list and
 * startRestore hands the choice to WorkerService as an AdbRestoreTask; both are static and take
 * the activity explicitly, as do clearMasterKey and extractBackupFor. extractBackup checks the
 * text header, gets the AES master key from a password when the file is encrypted, and streams the
 * payload through optional decryption and inflation into a BackupTempFile, with a
 * CollectOutputThread started before the copy and joined after it. The masterKey field persists
 * across extractions until cleared.
 */
package com.pridatia.TitaniumBackup.adbBackup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pridatia.TitaniumBackup.BatchActivity;
import com.pridatia.TitaniumBackup.ImportBackupActivity;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MainApplication;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.RestoreFromCWMActivity;
import com.pridatia.TitaniumBackup.crypto.AskPassphraseActivity;
import com.pridatia.TitaniumBackup.service.WorkerService;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ActionBarCompat;
import unnamed.AdbRestoreTask;
import unnamed.AnalyzeAdbBackupThread;
import unnamed.AppEntry;
import unnamed.BackupTempFile;
import unnamed.CollectOutputThread;
import unnamed.DeselectAllListener;
import unnamed.HexCodec;
import unnamed.HomeNavigation;
import unnamed.Notifications;
import unnamed.RestorableAppsAdapter;
import unnamed.RestoreSelectedListener;
import unnamed.SelectAllListener;
import unnamed.SelectNonInstalledListener;
import unnamed.ShowErrorRunnable;
import unnamed.StreamUtils;
import unnamed.UiPublisher;
import unnamed.WaitDialog;
import unnamed.WorkerCallbacks;

public final class RestoreFromADBBackupActivity extends Activity {

    private static final String TAG = RestoreFromADBBackupActivity.class.getName();

    /**
     * restoreButton: stored here so that the options menu can trigger it.
     */
    private Button restoreButton;


 // -------------------------------------------------------------------------------------------------------------------
 // accessors
 // -------------------------------------------------------------------------------------------------------------------

    public static MasterKey clearMasterKey(final RestoreFromADBBackupActivity activity, final MasterKey unused) {
        // Resets the cached key so the next encrypted extraction prompts for a password again; it
        // always returns null.
        activity.masterKey = null;
        return null;
    }

    public static Object extractBackupFor(final RestoreFromADBBackupActivity activity, final Uri imageFile, final Callback onReadyToRestore) {
        // Static entry to the private extractBackup; the result is that method's rv[0], which is
        // null when extraction stopped early.
        return activity.extractBackup(imageFile, onReadyToRestore);
    }

    public static String getTag() {
        return TAG;
    }


 // -------------------------------------------------------------------------------------------------------------------
 // lifecycle methods
 // -------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If MainActivity is not ready the activity closes at once, before any picker is launched.
        if (!MainActivity.isReady()) {
            finish();
            return;
        }

        final String activityLabel = getString(R.string.restore_from_adb_backup);
        // Request code 1 ties the picker result to the case handled in onActivityResult; the type
        // string is passed to the picker unchanged.
        final Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");

        try {
            startActivityForResult(pickerIntent, 1);
        } catch (final ActivityNotFoundException e) {
            // Unlike a cancelled pick, a missing picker does not call finish here;
            // reportNoFilePicker receives the activity label and this activity.
            Log.e(MainActivity.class.getName(), "Failed to launch file picker.", e);
            MainActivity.reportNoFilePicker(activityLabel, this);
        }
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {

        switch (requestCode) {
            case 1: {
                // A null result intent is taken as cancellation and closes the screen; resultCode
                // is not consulted, so only the intent decides.
                if (resultIntent == null) { // the user cancelled
                    Notifications.ToastHelper.show(Notifications.ToastHelper.appContext.getString(R.string.operation_cancelled), 1);
                    finish();
                    return;
                }

                final Uri imageFile = resultIntent.getData();

                // Analysis runs on AnalyzeAdbBackupThread, off the UI thread, and that thread
                // receives the dialog along with the activity and URI.
                final WaitDialog d = new WaitDialog(RestoreFromADBBackupActivity.this);
                d.setTitle(getString(R.string.please_wait));
                d.setMessage(getString(R.string.analyzing_adb_backup));
                d.show();

                new AnalyzeAdbBackupThread(this, imageFile, d).start();
            }
            break;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // HomeNavigation is set up even without an action bar; returning false in that case means
        // no options menu is shown.
        HomeNavigation.setUp(this);

        if (!AppEntry.useActionBar()) {
            return false;
        }

        ActionBarCompat.setDisplayHomeAsUpEnabled(false, this);

        // Item id 0 is matched in onOptionsItemSelected and turned into a click on restoreButton.
        final MenuItem mi = menu.add(0, 0, 0, R.string.restore_selected_apps).setIcon(R.drawable.ic_bullet_key_permission_75_percent);
        mi.setVisible(true);
        ActionBarCompat.MenuItem_setShowAsAction_always(mi);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                // restoreButton is assigned only in setupAppList, so this path requires that
                // method to have run first; setupAppList also invalidates the options menu when
                // the action bar is in use.
                restoreButton.performClick();
                return true;
            }

            default: {
                // The home item closes this screen and then opens BatchActivity.
                if (item.getItemId() == HomeNavigation.homeItemId) {
                    finish();
                    BatchActivity.start(RestoreFromADBBackupActivity.this);
                    return true;
                }
            }
            break;
        }
        return false;
    }


 // -------------------------------------------------------------------------------------------------------------------
 // UI
 // -------------------------------------------------------------------------------------------------------------------

    public static void setupAppList
        (
            final RestoreFromADBBackupActivity activity,
            final HashSet<String> restorableAppPackages,
            final HashMap inFilesystem,
            final Uri imageFile
        )
    {
        // Swaps in the restore list layout and wires its buttons. One selectedApps set, initially
        // empty, is handed to the adapter and to every button listener, so each sees the same
        // selection; inFilesystem goes to the adapter and all listeners, imageFile only to the
        // restore listener.
        activity.setContentView(R.layout.cwm_restorable_apps_list_view);
        final ListView listView = (ListView) activity.findViewById(R.id.cwm_restorable_apps_list_view);
        final Button selectNonInstalledButton = (Button) activity.findViewById(R.id.button_select_non_installed);
        final Button selectAllButton = (Button) activity.findViewById(R.id.button_select_all);
        final Button deselectAllButton = (Button) activity.findViewById(R.id.button_deselect_all);
        activity.restoreButton = (Button) activity.findViewById(R.id.button_restore_selected_apps);
        final RadioButton batchDialogRadio_appAndData = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_appAndData);
        final RadioButton batchDialogRadio_appOnly = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_app);
        final RadioButton batchDialogRadio_dataOnly = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_data);

        // With an action bar the on-screen button is hidden and the menu item clicks it instead;
        // invalidateOptionsMenu makes the menu rebuild so that item is created.
        activity.restoreButton.setVisibility((AppEntry.useActionBar()) ? View.GONE : View.VISIBLE);
        if (AppEntry.useActionBar()) {
            ActionBarCompat.invalidateOptionsMenu(activity);
        }

        final ArrayList<AppEntry> restorableApps = new ArrayList<AppEntry>();
        for (final String pkg : restorableAppPackages) {
            // One entry per package name in the set, built and then ordered by
            // RestoreFromCWMActivity's helpers, so this list uses the same entry format and order
            // as that screen.
            final AppEntry data = RestoreFromCWMActivity.createAppEntry(pkg, activity);

            restorableApps.add(data);
        }

        RestoreFromCWMActivity.sortApps(restorableApps);

        final HashSet<String> selectedApps = new HashSet<String>();
        final RestorableAppsAdapter adapter = new RestorableAppsAdapter(activity, activity, R.layout.cwm_restorable_apps_list_row, restorableApps, inFilesystem, selectedApps);

        listView.setAdapter(adapter);

        selectNonInstalledButton.setOnClickListener(new SelectNonInstalledListener(activity, selectedApps, restorableApps, inFilesystem, adapter));

        selectAllButton.setOnClickListener(new SelectAllListener(activity, restorableApps, selectedApps, adapter));

        deselectAllButton.setOnClickListener(new DeselectAllListener(activity, selectedApps, adapter));

        activity.restoreButton.setOnClickListener(new RestoreSelectedListener(activity, batchDialogRadio_appAndData, batchDialogRadio_appOnly, batchDialogRadio_dataOnly, restorableApps, selectedApps, inFilesystem, imageFile));
    }

    public static void startRestore
        (
            final RestoreFromADBBackupActivity activity,
            final ArrayList<AppEntry> chosenApps,
            final Map inFilesystem,
            final boolean restoreApps, final boolean restoreData,
            final Uri imageFile
        )
    {
        // The no-argument Handler binds to the calling thread's Looper, so call this from the UI
        // thread for the worker callbacks to be delivered there.
        final Handler uiThreadCallbackHandler = new Handler();
        final UiPublisher publisher = new UiPublisher(activity);
        final WorkerCallbacks workerCallbacks = new WorkerCallbacks(uiThreadCallbackHandler, activity.getApplication());

        // A false result means the task was not started, taken as another operation running; the
        // error message is then posted through the publisher's handler.
        final boolean operationStarted = WorkerService.startOperation(new AdbRestoreTask(activity, chosenApps, restoreApps, restoreData, imageFile, inFilesystem), workerCallbacks, workerCallbacks.startListener, workerCallbacks.progressListener, workerCallbacks.finishListener);
        if (!operationStarted) {
            final String errMsg = activity.getString(R.string.an_operation_is_already_in_progress);
            publisher.handler.post(new ShowErrorRunnable(publisher, errMsg));
        }
    }


 // -------------------------------------------------------------------------------------------------------------------
 // backup processing (decrypting + decompressing)
 // -------------------------------------------------------------------------------------------------------------------

    /**
     * Master key of the backup being imported. Once set, later extractions reuse it
     * without asking for the password again until it is cleared.
     */
    private MasterKey masterKey = null;

    /**
     * Single-method callback; the private constructor leaves the one taking an
     * AnalyzeAdbBackupThread as the only constructor usable outside this activity.
     */
    public static abstract class Callback<ArgT, ResultT> {

        private Callback() {}

        public Callback(final AnalyzeAdbBackupThread owner) {
            this();
        }

        public abstract ResultT invoke(ArgT arg);
    }

    /**
     * Runs synchronously on the calling thread and can block on the password prompt and on join.
     * rv is a one-element slot whose only other holder is CollectOutputThread, so the returned
     * rv[0] is whatever that thread stored, or null; I/O errors and interruption are printed,
     * while crypto setup failures are rethrown unchecked.
     */
    private Object extractBackup(final Uri imageFile, final Callback<BackupTempFile, Object> onReadyToRestore) {
        final Object[] rv = new Object[] {null};
        InputStream rawIS = null;

        try {
            // The header is read line by line with StreamUtils.readLine in a fixed order: magic
            // text, version, compression flag, encryption method, then five more lines for
            // AES-256.
            final byte[] expectedHeader = "ANDROID BACKUP".getBytes("UTF-8");
            rawIS = ImportBackupActivity.openInputStream(imageFile, MainApplication.instance);
            // Header and payload are read through this one buffered stream, so the payload starts
            // right after the last header line; rawIS itself is never read directly.
            final BufferedInputStream bufIS = new BufferedInputStream(rawIS);
            FilterInputStream fileIS = bufIS;

            boolean hasExpectedHeader = false;
            try {
                // An EOFException leaves hasExpectedHeader false, so an empty or truncated file
                // fails with the same not-a-backup IOException as a wrong header.
                hasExpectedHeader = Arrays.equals(StreamUtils.readLine(bufIS), expectedHeader);
            } catch (final EOFException eofe) {
                // gracefully don't set hasExpectedHeader = true, we're handling it below
            }
            if (!hasExpectedHeader) {
                throw new IOException("Not an Android backup file");
            }

            int fileVersion;
            boolean compressPayload;
            try {
                // Non-numeric text in either line becomes an IOException; any nonzero flag, such
                // as 2, means the payload is compressed.
                fileVersion = Integer.parseInt(new String(StreamUtils.readLine(bufIS), "UTF-8"));
                compressPayload = (Integer.parseInt(new String(StreamUtils.readLine(bufIS), "UTF-8")) != 0);
            } catch (final NumberFormatException nfe) {
                throw new IOException("Malformed file header");
            }
            final String encryptionMethod = new String(StreamUtils.readLine(bufIS), "UTF-8");

            // Only version 1 proceeds; the encryption line has already been consumed by this
            // point.
            if (fileVersion != 1) {
                throw new IOException("Unsupported Android backup file version: " + fileVersion);
            }

            // Clearing any cached key matters here: a non-null masterKey later wraps the payload
            // in a cipher, which would garble a plain stream.
            if (encryptionMethod.equals("none")) {
                Log.i(TAG, "Backup is not encrypted.");
                masterKey = null;
            } else if (encryptionMethod.equals("AES-256")) {
                Log.i(TAG, "Backup is encrypted.");

                // These five lines are read even when masterKey is already cached, because the
                // payload begins only after them. By their use below, aes256usk salts the password
                // derivation, aes256mkchk salts the checksum derivation, and aes256umk_iv and
                // aes256umk are the IV and ciphertext of the key blob.
                final byte[] aes256usk = HexCodec.fromHex(new String(StreamUtils.readLine(bufIS), "UTF-8"));
                final byte[] aes256mkchk = HexCodec.fromHex(new String(StreamUtils.readLine(bufIS), "UTF-8"));
                final int pbkdf2rounds;
                try {
                    pbkdf2rounds = Integer.parseInt(new String(StreamUtils.readLine(bufIS), "UTF-8"));
                } catch (final NumberFormatException nfe) {
                    throw new IOException("Malformed file header");
                }
                final byte[] aes256umk_iv = HexCodec.fromHex(new String(StreamUtils.readLine(bufIS), "UTF-8"));
                final byte[] aes256umk = HexCodec.fromHex(new String(StreamUtils.readLine(bufIS), "UTF-8"));

                // enter password (skipped if a master key is already known)
                int ensureKeyIsCorrectAttempts = 0;
                // Repeats until a password yields a blob whose checksum matches; a wrong password
                // either throws an exception caught at the end of the loop body or fails the
                // checksum, and the prompt appears again with the attempt count raised by one. A
                // cached masterKey skips the prompt entirely.
                while (masterKey == null) {
                    final String dialogTitle = getString(R.string.restore_from_adb_backup);
                    final String cancelLabel = getString(R.string.cancel);
                    final String password = AskPassphraseActivity.askPassphrase(R.string.adb_backup_is_encrypted_please_provide_password, dialogTitle, cancelLabel, ++ensureKeyIsCorrectAttempts, this);

                    // Null is the cancel answer; the IOException lands in the outer handler, so
                    // extractBackup returns null without reading the payload.
                    if (password == null) {
                        throw new IOException("Decryption cancelled by user.");
                    }

                    final char[] passwordChars = new char[password.length()];
                    password.getChars(0, password.length(), passwordChars, 0);

                    try {
                        final SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                        // PBKDF2 with HMAC-SHA1, aes256usk as salt and the header's round count
                        // yields 8 * 32 = 256 bits, an AES-256 key that decrypts aes256umk in CBC
                        // mode with aes256umk_iv.
                        final KeySpec ks = new PBEKeySpec(passwordChars, aes256usk, pbkdf2rounds, 8 * 32);
                        final SecretKey sk = kf.generateSecret(ks);

                        final AlgorithmParameterSpec aps = new IvParameterSpec(aes256umk_iv);
                        final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sk.getEncoded(), "AES"), aps);
                        final byte[] plain = c.doFinal(aes256umk);

                        // The decrypted blob holds three fields, each an unsigned length byte (0
                        // to 255) followed by that many bytes: master key IV, master key,
                        // checksum. With lengths 16, 32 and 32, off moves from 0 to 17, then 50,
                        // then 83, and plain must be exactly 83 bytes long.
                        int off = 0, len;

                        // read IV of the master key
                        len = plain[off++] & 0xff;
                        final byte[] masterKeyIv = Arrays.copyOfRange(plain, off, off + len); off += len;

                        // read uncrypted master key
                        len = plain[off++] & 0xff;
                        final byte[] uncryptedMasterKey = Arrays.copyOfRange(plain, off, off + len); off += len;

                        // read checksum of master key
                        len = plain[off++] & 0xff;
                        final byte[] mkChecksum = Arrays.copyOfRange(plain, off, off + len); off += len;

                        // If a length byte overshoots, copyOfRange pads with zeros and off ends
                        // past plain.length, so this check also fires. The exception is caught by
                        // the BadPaddingException handler, so the loop asks again.
                        if (off != plain.length) {
                            throw new BadPaddingException("Inconsistent master key blob"); // sanity cross-check
                        }

                        // Each key byte becomes a char from 0 to 255 instead of being decoded as
                        // text, so byte -1 (0xff) turns into char 255 and PBEKeySpec sees the raw
                        // values.
                        final char[] uncryptedMasterKeyChars = new char[uncryptedMasterKey.length];
                        for (int i = 0; i < uncryptedMasterKey.length; i++) {
                            uncryptedMasterKeyChars[i] = (char) (uncryptedMasterKey[i] & 0xff);
                        }
                        // The checksum is a second PBKDF2 run over those chars with aes256mkchk as
                        // salt and the same rounds; if it differs from mkChecksum nothing is set
                        // and the loop prompts again.
                        final KeySpec checkKs = new PBEKeySpec(uncryptedMasterKeyChars, aes256mkchk, pbkdf2rounds, 8 * 32);
                        final SecretKey checkSk = kf.generateSecret(checkKs);

                        if (Arrays.equals(checkSk.getEncoded(), mkChecksum)) {
                            Log.i(TAG, "OK, the master key looks correct.");
                            masterKey = new MasterKey(uncryptedMasterKey, masterKeyIv);
                        }
                    } catch (final BadPaddingException e) {
                        Log.e(TAG, "Padding exception => the user-supplied password is most likely incorrect.");
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        // Thrown when a length byte points past the end of plain and the next
                        // length read goes out of bounds; handled like a wrong password.
                        Log.e(TAG, "Inconsistent master key blob => the user-supplied password is most likely incorrect.");
                    }
                }
            } else {
                // Any other method name ends extraction through the IOException handler before any
                // temp file is created.
                throw new IOException("Backup encryption method \"" + encryptionMethod + "\" is not supported.");
            }

            // stream backup file through decryption/decompression chain

            final BackupTempFile insert = new BackupTempFile(MainApplication.instance);
            // The collector starts before any payload is written and gets the temp file, the
            // callback and the result slot; it is joined in the finally below once both streams
            // are closed.
            final Thread collectOutput = new CollectOutputThread(this, rv, onReadyToRestore, insert);

            collectOutput.start();

            // Payload decryption uses the master key and IV from the blob, not the
            // password-derived key; the cipher wraps the buffered stream, so data is decrypted
            // first and inflated after.
            if (masterKey != null) {
                final AlgorithmParameterSpec aps = new IvParameterSpec(masterKey.iv);
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey.key, "AES"), aps);
                fileIS = new CipherInputStream(fileIS, c);
            }

            // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data.
            final InputStream backupOutputIS =  ((compressPayload) ? new InflaterInputStream(fileIS) : fileIS);
            final OutputStream backupOutputOS = insert.openOutputStream();

            try {
                final byte[] buffer = new byte[1024 * 4];
                // Copies in 4096-byte chunks until read returns a non-positive count, which is -1
                // at end of stream.
                for (int bytesRead = 0; (bytesRead = backupOutputIS.read(buffer)) > 0;) {
                    backupOutputOS.write(buffer, 0, bytesRead);
                }
            } finally {
                // The order is fixed: close both streams, wait for the collector, then delete the
                // temp file and clear its reference, so the file goes only after the collector has
                // ended; this also runs when the copy throws.
                backupOutputOS.close();
                backupOutputIS.close();

                collectOutput.join();

                insert.file.delete();
                insert.file = null;
            }
        } catch (final NoSuchAlgorithmException nsae) {
            // Algorithm and key setup failures reach the caller as RuntimeException, unlike I/O
            // failures; IllegalBlockSizeException arises when aes256umk is not a whole number of
            // AES blocks.
            throw new RuntimeException(nsae);
        } catch (final NoSuchPaddingException nspe) {
            throw new RuntimeException(nspe);
        } catch (final InvalidAlgorithmParameterException iape) {
            throw new RuntimeException(iape);
        } catch (final InvalidKeyException ike) {
            throw new RuntimeException(ike);
        } catch (final InvalidKeySpecException ikse) {
            throw new RuntimeException(ikse);
        } catch (final IllegalBlockSizeException ibse) {
            throw new RuntimeException(ibse);
        } catch (final IOException ioe) {
            // Header errors, cancellation and unsupported methods all arrive here as IOException;
            // they are printed and rv[0] is returned as it stands.
            ioe.printStackTrace();
        } catch (final InterruptedException ie) {
            // Raised by collectOutput.join if the calling thread is interrupted while waiting.
            ie.printStackTrace();
        } finally {
            // rawIS is closed whatever happened, covering exits before the wrapping streams were
            // built or closed.
            if (rawIS != null) {
                try {
                    rawIS.close();
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return rv[0];
    }

    /**
     * Payload AES key and CBC IV taken from the decrypted blob; the arrays are kept as passed, not
     * copied.
     */
    public static final class MasterKey {

        public final byte[] key;
        public final byte[] iv;

        public MasterKey(final byte[] key, final byte[] iv) {
            this.key = key;
            this.iv = iv;
        }
    }
}
