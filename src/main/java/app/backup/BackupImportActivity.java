/*
 * Imports an Android backup file in several steps. onCreate asks the system for a file, and
 * onActivityResult starts a PackageListLoader thread on the chosen URI. That thread calls
 * readBackup, which parses the header, prompts for a password when the backup is encrypted, and
 * streams the decrypted, inflated payload into a FifoPipe that a DecryptionThread reads.
 * showPackageList lays out the package list with its selection buttons, and startRestore hands a
 * package list to a RestoreTask in the background service. For encrypted backups the masterKeys
 * field carries the unlocked key from one readBackup call to the next, until resetMasterKeys
 * clears it.
 */
package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pridatia.TitaniumBackup.ImportBackupActivity;
import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

public final class BackupImportActivity extends Activity
{
    /**
     * Set by showPackageList; onOptionsItemSelected clicks it for menu item 0, so the menu item
     * and the button trigger the same listener.
     */
    Button actionButton;
    static final String TAG;
    /**
     * Null for an unencrypted backup or before a password has been checked. readBackup skips the
     * prompt when this is already set, so keys from an earlier call are reused until
     * resetMasterKeys clears them.
     */
    MasterKeys masterKeys;
    /**
     * Request code whose next result onActivityResult drops once; it is set only when no file
     * picker could be launched.
     */
    private Integer pendingRequestCode;
    
    static {
        TAG = BackupImportActivity.class.getName();
    }
    
    public BackupImportActivity() {
        this.masterKeys = null;
        this.pendingRequestCode = null;
    }
    
    /**
     * Copies the payload through decryption and inflation into a FifoPipe while a DecryptionThread
     * reads it and applies callback. Returns null when the header is refused or the user cancels,
     * because the reader thread has not started by then. Crypto setup failures are rethrown
     * unchecked.
     */
    final Object readBackup(final Uri uri, final ResultCallback<FifoPipe, Object> callback) {
        // filled in by the reader thread
        final Object[] result = new Object[1];
        InputStream rawStream = null;
        try {
            final byte[] magic = "ANDROID BACKUP".getBytes("UTF-8");
            rawStream = ImportBackupActivity.openInputStream(uri, AppContext.appContext);
            InputStream in = new BufferedInputStream(rawStream);
            boolean isBackup = false;
            try {
                isBackup = Arrays.equals(StreamUtils.readHeaderLine(in), magic);
            }
            catch (EOFException ex) {
                // a file shorter than the header is not an Android backup
            }
            if (!isBackup) {
                throw new IOException("Not an Android backup file");
            }
            // Header lines come in this order: magic, format version, compression flag and
            // encryption name. For AES-256, five more follow: user salt, checksum salt, round
            // count, user IV and the encrypted master key blob, with the hex fields decoded by
            // hexToBytes.
            int version;
            boolean compressed;
            try {
                version = Integer.parseInt(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                // Any nonzero value, not just 1, marks the payload as compressed.
                compressed = Integer.parseInt(new String(StreamUtils.readHeaderLine(in), "UTF-8")) != 0;
            }
            catch (NumberFormatException ex) {
                throw new IOException("Malformed file header");
            }
            final String encryption = new String(StreamUtils.readHeaderLine(in), "UTF-8");
            // Only versions above 4 are refused, so any lower number passes. The check runs after
            // the encryption line has already been read.
            if (version > 4) {
                throw new IOException("Unsupported Android backup file version: " + version);
            }
            if (encryption.equals("none")) {
                Log.i(BackupImportActivity.TAG, "Backup is not encrypted.");
                // Cleared so that a key left from an earlier encrypted backup is not applied to
                // this plain payload.
                this.masterKeys = null;
            }
            else {
                if (!encryption.equals("AES-256")) {
                    throw new IOException("Backup encryption method \"" + encryption + "\" is not supported.");
                }
                Log.i(BackupImportActivity.TAG, "Backup is encrypted.");
                final byte[] userSalt = ShellUtils.hexToBytes(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                final byte[] checksumSalt = ShellUtils.hexToBytes(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                final int rounds;
                try {
                    rounds = Integer.parseInt(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                }
                catch (NumberFormatException ex) {
                    throw new IOException("Malformed file header");
                }
                final byte[] userIv = ShellUtils.hexToBytes(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                final byte[] encryptedMasterBlob = ShellUtils.hexToBytes(new String(StreamUtils.readHeaderLine(in), "UTF-8"));
                // Passed to promptPassphrase; it is 1 on the first prompt and grows by one for
                // each retry.
                int attempt = 0;
                // ask for the password until the master key checks out
                while (this.masterKeys == null) {
                    final String title = this.getString(2131166391);
                    final String okLabel = this.getString(2131165229);
                    attempt++;
                    // A null return means the user cancelled, which ends the import through the
                    // IOException handler with a null result.
                    final String password = PassphraseActivity.promptPassphrase(2131166394, title, okLabel, attempt, this);
                    if (password == null) {
                        throw new IOException("Decryption cancelled by user.");
                    }
                    // Copied to a char array because PBEKeySpec takes the password as chars.
                    final char[] passwordChars = new char[password.length()];
                    password.getChars(0, password.length(), passwordChars, 0);
                    String[] algorithms;
                    // From API 19 a second factory is tried when the first one does not match, and
                    // the first factory whose checksum matches is kept.
                    if (AppEntry.isApiAtLeast(19)) {
                        algorithms = new String[] { "PBKDF2WithHmacSHA1", "PBKDF2WithHmacSHA1And8bit" };
                    }
                    else {
                        algorithms = new String[] { "PBKDF2WithHmacSHA1" };
                    }
                    // Each factory derives a 256-bit key from the header's salt and round count,
                    // then decrypts the blob with AES-CBC and the header IV. A wrong password
                    // usually fails the padding or the blob layout and falls through to the next
                    // factory or to a new prompt.
                    for (final String algorithm : algorithms) {
                        try {
                            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
                            final SecretKey userKey = keyFactory.generateSecret(new PBEKeySpec(passwordChars, userSalt, rounds, 256));
                            final IvParameterSpec ivSpec = new IvParameterSpec(userIv);
                            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"), ivSpec);
                            final byte[] masterBlob = cipher.doFinal(encryptedMasterBlob);
                            // the blob holds three length-prefixed fields: IV, key and checksum
                            int offset = 0;
                            // Each length byte is masked to 0..255. Example: lengths 16, 32 and 32
                            // give an offset of 1+16+1+32+1+32 = 83, so the blob must be exactly
                            // 83 bytes. A length byte read past the end throws
                            // ArrayIndexOutOfBoundsException, which the RuntimeException handler
                            // treats like a wrong password.
                            final int ivLength = masterBlob[offset++] & 0xff;
                            final byte[] masterIv = Arrays.copyOfRange(masterBlob, offset, offset + ivLength);
                            offset += ivLength;
                            final int keyLength = masterBlob[offset++] & 0xff;
                            final byte[] masterKey = Arrays.copyOfRange(masterBlob, offset, offset + keyLength);
                            offset += keyLength;
                            final int checksumLength = masterBlob[offset++] & 0xff;
                            final byte[] checksum = Arrays.copyOfRange(masterBlob, offset, offset + checksumLength);
                            offset += checksumLength;
                            // A leftover or overrun offset means the layout did not parse. It is
                            // thrown as a RuntimeException so the handler below logs it and the
                            // loop moves on.
                            if (offset != masterBlob.length) {
                                throw new RuntimeException();
                            }
                            // The cast sign-extends each byte, so bytes 0x80 to 0xFF become chars
                            // 0xFF80 to 0xFFFF. The two factories may turn such chars back into
                            // bytes differently, so the checksum can match under only one of them.
                            final char[] masterKeyChars = new char[masterKey.length];
                            for (int i = 0; i < masterKey.length; i++) {
                                masterKeyChars[i] = (char) masterKey[i];
                            }
                            // The checksum is the master key run through the same factory with the
                            // checksum salt. A match is taken as confirmation of both the password
                            // and the factory.
                            if (Arrays.equals(keyFactory.generateSecret(new PBEKeySpec(masterKeyChars, checksumSalt, rounds, 256))
                                    .getEncoded(), checksum)) {
                                Log.i(BackupImportActivity.TAG, "OK, the master key looks correct.");
                                this.masterKeys = new MasterKeys(masterKey, masterIv);
                                // Leaves only the factory loop; the while condition, now false,
                                // then ends the prompting.
                                break;
                            }
                        }
                        catch (BadPaddingException ex) {
                            Log.e(BackupImportActivity.TAG,
                                    "Padding exception => the user-supplied password and/or the secret key factory is incorrect.");
                        }
                        catch (RuntimeException ex) {
                            Log.e(BackupImportActivity.TAG,
                                    "Decrypted master key blob is malformed => the user-supplied password and/or the secret key factory is incorrect.");
                        }
                    }
                }
            }
            // The pipe and the reader thread are set up for encrypted and plain backups alike. The
            // reader gets the callback and the shared result array.
            final FifoPipe pipe = new FifoPipe(AppContext.appContext);
            final Thread reader = new DecryptionThread(this, result, callback, pipe);
            reader.start();
            // The payload is decrypted with the master key and IV, not with the password-derived
            // key.
            if (this.masterKeys != null) {
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.masterKeys.key, "AES"), new IvParameterSpec(this.masterKeys.iv));
                in = new CipherInputStream(in, cipher);
            }
            // Wrapped after the cipher, so the data is decrypted first and inflated second.
            if (compressed) {
                in = new InflaterInputStream(in);
            }
            final OutputStream out = pipe.openOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int read;
                // Copies until read returns -1 at end of stream; with a non-empty buffer, read
                // does not return 0.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            finally {
                // Order matters: the pipe output is closed before join waits for the reader, and
                // the pipe file is removed only once the reader has finished.
                out.close();
                in.close();
                reader.join();
                pipe.file.delete();
                pipe.file = null;
            }
        }
        catch (NoSuchAlgorithmException ex) {
            // Algorithm, padding, key, key-spec and block-size problems leave readBackup by
            // throwing, not by returning null.
            throw new RuntimeException(ex);
        }
        catch (NoSuchPaddingException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvalidKeyException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvalidKeySpecException ex) {
            throw new RuntimeException(ex);
        }
        catch (IllegalBlockSizeException ex) {
            throw new RuntimeException(ex);
        }
        catch (IOException ex) {
            // Header errors, cancellation and copy failures are only printed, so the caller gets
            // whatever result[0] holds: null if the reader thread never set it.
            ex.printStackTrace();
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        finally {
            // Also closes the file where the header is refused, before anything wraps it.
            if (rawStream != null) {
                try {
                    rawStream.close();
                }
                catch (IOException ex) {
                }
            }
        }
        return result[0];
    }
    
    /**
     * Clears the activity's stored keys so the next readBackup on an encrypted file prompts again.
     * The keys argument is not used, and null is always returned.
     */
    static MasterKeys resetMasterKeys(final BackupImportActivity activity, final MasterKeys keys) {
        activity.masterKeys = null;
        return null;
    }
    
    /**
     * Starts a RestoreTask for list, with the withApk and withData flags, the backup uri and map,
     * in the background service. If start returns false, a message is posted through the progress
     * display's handler.
     */
    static void startRestore(final BackupImportActivity activity, final ArrayList list, final Map map, final boolean withApk, final boolean withData, final Uri uri) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        final Handler handler = new Handler();
        final DialogProgressDisplay messenger = new DialogProgressDisplay(activity);
        final ProgressController context = new ProgressController(handler, activity.getApplication());
        if (!BackgroundTaskService.start(new RestoreTask(activity, list, withApk, withData, uri, map), context, context.handler, context.context, context.cancelable)) {
            final String message = activity.getString(2131165318);
            messenger.handler.post(new ShowMessageTask(messenger, message));
        }
    }
    
    /**
     * Replaces the content view with the package list. Package names from set become AppEntry
     * objects sorted by name, while map, uri and the three radio buttons go to the start listener.
     */
    static void showPackageList(final BackupImportActivity activity, final Set set, final Map map, final Uri uri) {
        activity.setContentView(2130903067);
        final ListView listView = (ListView) activity.findViewById(2131296381);
        final Button selectWithApkButton = (Button) activity.findViewById(2131296378);
        final Button selectAllButton = (Button) activity.findViewById(2131296379);
        final Button selectNoneButton = (Button) activity.findViewById(2131296380);
        activity.actionButton = (Button) activity.findViewById(2131296377);
        final RadioButton firstModeButton = (RadioButton) activity.findViewById(2131296319);
        final RadioButton secondModeButton = (RadioButton) activity.findViewById(2131296320);
        final RadioButton thirdModeButton = (RadioButton) activity.findViewById(2131296321);
        // the action bar item replaces the button where available
        activity.actionButton.setVisibility(AppEntry.isHoneycombOrLater() ? 8 : 0);
        if (AppEntry.isHoneycombOrLater()) {
            ActionBarCompat.invalidateOptionsMenu(activity);
        }
        final ArrayList<AppEntry> entries = new ArrayList<>();
        for (final String packageName : (Set<String>) set) {
            entries.add(AppLabelResolver.getOrCreateAppInfo(packageName, activity));
        }
        AppLabelResolver.sortByName(entries);
        // One selection set shared by the adapter and all four listeners, so a change made by any
        // button is seen by the list and by the start action.
        final HashSet selected = new HashSet<>();
        final PackageListAdapter adapter = new PackageListAdapter(activity, activity, 2130903066, entries, map, selected);
        listView.setAdapter(adapter);
        selectWithApkButton.setOnClickListener(new SelectWithApkListener(activity, selected, entries, map, adapter));
        selectAllButton.setOnClickListener(new SelectAllListener(activity, entries, selected, adapter));
        selectNoneButton.setOnClickListener(new DeselectAllListener(activity, selected, adapter));
        activity.actionButton.setOnClickListener(new StartImportListener(activity, firstModeButton, secondModeButton, thirdModeButton, entries, selected, map, uri));
    }
    
    @Override
    protected final void onActivityResult(final int n, final int n2, final Intent intent) {
        // Unboxes pendingRequestCode; a result with the matching code is dropped once and the code
        // is cleared.
        if (this.pendingRequestCode != null && n == this.pendingRequestCode) {
            this.pendingRequestCode = null;
            return;
        }
        // Code 1 is the file picker launched in onCreate; only the returned intent is checked, not
        // the result code.
        switch (n) {
            case 1: {
                // No intent means nothing was picked, so the user is told and the activity closes.
                if (intent == null) {
                    ToastHelper.showToast(ToastHelper.appContext.getString(2131165325), 1);
                    this.finish();
                    return;
                }
                final Uri data = intent.getData();
                // The dialog stays up while PackageListLoader reads the backup; ErrorDialogTask
                // dismisses it if that read fails.
                final NonCancelableProgressDialog progressDialog = new NonCancelableProgressDialog(this);
                progressDialog.setTitle((CharSequence)this.getString(2131165265));
                progressDialog.setMessage((CharSequence)this.getString(2131166392));
                progressDialog.show();
                new PackageListLoader(this, data, progressDialog).start();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // If the main activity is not ready, the import closes at once.
        if (!MainActivity.isReady()) {
            this.finish();
            return;
        }
        final String string = this.getString(2131166391);
        // Request code 1 ties this picker to case 1 in onActivityResult.
        final Intent type = new Intent("android.intent.action.GET_CONTENT").setType("file/*");
        try {
            this.startActivityForResult(type, 1);
        }
        catch (ActivityNotFoundException ex) {
            Log.e(BackupImportActivity.TAG, "Failed to launch file picker.", (Throwable)ex);
            // Marks code 1 so that a later result with that code is ignored; the dialog's
            // FinishActivityTask closes this activity.
            this.pendingRequestCode = 1;
            MainActivity.showMissingFilePickerDialog(string, new FinishActivityTask(this), this);
        }
    }
    
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        ThemeUtils.enableHomeButton(this);
        // Before Honeycomb no action bar item is added, and the on-screen action button is used
        // instead.
        if (!AppEntry.isHoneycombOrLater()) {
            return false;
        }
        ActionBarCompat.setDisplayHomeAsUpEnabled(false, this);
        // Item id 0 is the one onOptionsItemSelected forwards to actionButton.
        final MenuItem item = menu.add(0, 0, 0, 2131166083).setIcon(2130837527);
        item.setVisible(true);
        ActionBarCompat.MenuItem_setShowAsAction_always(item);
        return true;
    }
    
    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0: {
                // Runs the start-import listener that showPackageList set on actionButton.
                this.actionButton.performClick();
                return true;
            }
            default: {
                // The home button finishes this screen and restarts the main activity.
                if (menuItem.getItemId() == ThemeUtils.homeButtonId) {
                    this.finish();
                    ActivityNavigator.restartMainActivity(this);
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Master key and IV recovered from an encrypted backup's header and used to decrypt its
     * payload.
     */
    static final class MasterKeys
    {
        public final byte[] iv;
        public final byte[] key;
        
        /**
         * Takes the key first and the IV second, the reverse of the field order.
         */
        public MasterKeys(final byte[] key, final byte[] iv) {
            this.key = key;
            this.iv = iv;
        }
    }
    
    /**
     * One-method function type; readBackup passes its instance to the DecryptionThread.
     */
    abstract static class ResultCallback<T, R>
    {
        public abstract R apply(final T p0);
    }
}
