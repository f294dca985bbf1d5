package app.backup;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * The backup encryption key pair. OK generates a new RSA pair whose private key is encrypted with
 * the passphrase typed twice; the button tests the stored pair. The value is the pair exported by
 * CryptoUtils, in Properties text form.
 */
public final class BackupHost extends DialogPreference {
    private EditText passphrase1, passphrase2;

    public BackupHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stored key pair, or null. */
    static Properties loadKeyPair(String value) {
        if (value == null) return null;
        Properties props = new Properties();
        try {
            props.load(new StringReader(value));
        } catch (IOException e) {
            return null;
        }
        return props;
    }

    @Override
    protected final View onCreateDialogView() {
        Context c = getContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        passphrase1 = new EditText(c);
        passphrase2 = new EditText(c);
        for (EditText e : new EditText[] { passphrase1, passphrase2 }) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setHint(R.string.please_enter_keypair_password);
            layout.addView(e);
        }
        Properties keyPair = loadKeyPair(getPersistedString(null));
        if (keyPair != null) {
            Button test = new Button(c);
            test.setText(R.string.key_pair_test);
            test.setOnClickListener(new ExportClickListener(this, keyPair));
            layout.addView(test);
        }
        return layout;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) return;
        final String passphrase = passphrase1.getText().toString().trim();
        if (passphrase.length() == 0 || !passphrase.equals(passphrase2.getText().toString().trim())) {
            ToastHelper.showToast(getContext().getString(R.string.passphrases_differ), 1);
            return;
        }
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                String value = null;
                try {
                    StringWriter w = new StringWriter();
                    CryptoUtils.exportKeyPair(CryptoUtils.generateKeyPair(2048), passphrase).store(w, null);
                    value = w.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && callChangeListener(result)) persistString(result);
                        ToastHelper.showToast(getContext().getString(result != null ? R.string.key_pair_generated : R.string.an_error_has_occurred), 1);
                    }
                });
            }
        }.start();
    }
}
