package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.crypto.AskPassphraseActivity;
import com.pridatia.TitaniumBackup.crypto.Toolbox;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;

import java.security.KeyPair;
import java.util.Properties;
import java.util.regex.Matcher;

/*
 * This preference type can be used to allow users to generate a new RSA key pair, used for asymmetric encryption of
 * data.
 *
 * The generated key pair is saved using one of the formats used by SharedPreferences, so that all preference
 * listeners work in a natural way.
 *
 * The saved format is: <public key><KEY_SEPARATOR><private key encrypted with user passphrase><KEY_SEPARATOR>
 * <HMAC key used for passphrase validation><KEY_SEPARATOR><HMAC value of the passphrase used to encrypt the
 * private key>
 */

public final class CryptoKeysChooser_Pref extends DialogPreference {
	// ////////////////////////////////////////////////////////
	// constants
	// ////////////////////////////////////////////////////////
	private static final String KEY_SEPARATOR = ":";

	// ////////////////////////////////////////////////////////
	// public constructors
	// ////////////////////////////////////////////////////////
	public CryptoKeysChooser_Pref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ////////////////////////////////////////////////////////
	// control form nodes
	// ////////////////////////////////////////////////////////
	private EditText editText_passPhrase_1;
	private EditText editText_passPhrase_2;

	private RadioButton radio_1024bits;
	private RadioButton radio_2048bits;
	private RadioButton radio_4096bits;

	// ////////////////////////////////////////////////////////
	// create layout from parent method
	// ////////////////////////////////////////////////////////
	@Override
	protected View onCreateView(ViewGroup parent) {
		setPositiveButtonText(R.string.generate_new_key);
		return super.onCreateView(parent);
	}

	// ////////////////////////////////////////////////////////
	// load properties utility
	// ////////////////////////////////////////////////////////
	public static Properties loadKeyPair(Context context) {
		String currentKeys = SettingsActivity.getPref_backupsCryptoKeyPair(
				PreferenceManager.getDefaultSharedPreferences(context));
		Properties props;
		if(currentKeys == null)
			props = null;
		else {
			String[] keyParts = currentKeys.split(Matcher.quoteReplacement(KEY_SEPARATOR));
			if(keyParts.length != 4) // invalid key format
				props = null;
			else {
				String publicKey = keyParts[0];
				String encryptedPrivateKey = keyParts[1];
				String passphraseHmacKey = keyParts[2];
				String passphraseHmacResult = keyParts[3];

				// convert to a properties object
				props = new Properties();
				props.setProperty("publicKey", publicKey);
				props.setProperty("privateKey", encryptedPrivateKey);
				props.setProperty("passphraseHmacKey", passphraseHmacKey);
				props.setProperty("passphraseHmacResult", passphraseHmacResult);
			}
		}
		return props;
	}

	// ////////////////////////////////////////////////////////
	// create dialog layout method
	// ////////////////////////////////////////////////////////
	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		// existing key used to perform self-test
		final Properties props = loadKeyPair(getContext());

		// test current key button
		Button button_test_current_key = (Button) view.findViewById(R.id.button_test_current_key);
		button_test_current_key.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Handler mHandler = new Handler();

				// run test and display result
				new Thread() {
					@Override
					public void run() {
						// ask user to enter the passphrase
						String passphrase = AskPassphraseActivity.askAndWait(CryptoKeysChooser_Pref.this.getContext()
								.getString(R.string.key_self_test), CryptoKeysChooser_Pref.this.getContext());
						// try to do decryption (this can be very long)
						boolean success = false;
						try {
							KeyPair keyPair = Toolbox.loadKeyPair(props, passphrase);
							success = Toolbox.testKeyPair(keyPair);
						} catch(Throwable e) {
							e.printStackTrace();
						}
						final boolean success_f = success;

						// send final result back to main thread
						mHandler.post(new SafeRunnable() {
							@Override
							public void safeRun() {
								if(success_f)
									Toast.makeText(CryptoKeysChooser_Pref.this.getContext(), R.string.key_test_succeeded,
											Toast.LENGTH_LONG).show();
								else
									Toast.makeText(CryptoKeysChooser_Pref.this.getContext(), R.string.key_test_failed,
											Toast.LENGTH_LONG).show();
							}
						});
					}
				}.start();
			}
		});

		// collect form nodes
		editText_passPhrase_1 = (EditText) view.findViewById(R.id.enter_passphrase);
		editText_passPhrase_2 = (EditText) view.findViewById(R.id.confirm_passphrase);

		radio_1024bits = (RadioButton) view.findViewById(R.id.rsa_key_strength_1024);
		radio_2048bits = (RadioButton) view.findViewById(R.id.rsa_key_strength_2048);
		radio_4096bits = (RadioButton) view.findViewById(R.id.rsa_key_strength_4096);

		// hide test button if there's no existing key
		if(props == null)
			button_test_current_key.setVisibility(View.GONE);
		else button_test_current_key.setVisibility(View.VISIBLE);

		return view;
	}

	// ////////////////////////////////////////////////////////
	// validate form method
	// ////////////////////////////////////////////////////////
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// do something only if the OK button was selected
		if(positiveResult) {
			final Handler mHandler = new Handler();
			final NotifChannel notifChannel = new NotifChannel_inApp(getContext());

			// check passphrases
			final String passPhrase = editText_passPhrase_1.getText().toString().trim();
			String passPhrase_verif = editText_passPhrase_2.getText().toString().trim();
			if(!passPhrase_verif.equals(passPhrase)) {
				Toast.makeText(getContext(), R.string.error_passphrases_dont_match, Toast.LENGTH_LONG).show();
				return;
			}
			if(passPhrase.equals("")) {
				Toast.makeText(getContext(), R.string.error_cannot_use_empty_passphrase, Toast.LENGTH_LONG).show();
				return;
			}

			// determine the chosen key size
			int nbrBits;
			if(radio_1024bits.isChecked())
				nbrBits = 1024;
			else if(radio_2048bits.isChecked())
				nbrBits = 2048;
			else if(radio_4096bits.isChecked())
				nbrBits = 4096;
			else throw new RuntimeException();
			final int i = nbrBits;
			boolean started = new TestService(mHandler).runTask(new TaskRunnable() {
				// ///////////////////////////////////////////////////////////////////////////////////////////////////////
				// ///////////////////////////////////////////////////////////////////////////////////////////////////////
				// ///////////////// RUN
				// ///////////////////////////////////////////////////////////////////////////////////////////////////////
				// ///////////////////////////////////////////////////////////////////////////////////////////////////////
				@Override
				public void run() {
					// generate keys
					this.notifChannel.notify_startProgress(CryptoKeysChooser_Pref.this.getContext()
							.getString(R.string.generating_X_bit_key, i), -1, null,
							CryptoKeysChooser_Pref.this.getContext());
					KeyPair keyPair = Toolbox.generateKeyPair(i);
					// encrypt and save them
					Properties keyPair_asProps = null;
					try {
						keyPair_asProps = Toolbox.saveKeyPair(keyPair, passPhrase);
					} catch(Throwable e) {
						e.printStackTrace();
					}
					if(keyPair_asProps != null) {
						// convert key pair to a string
						String keyPair_asString = keyPair_asProps.getProperty("publicKey") + KEY_SEPARATOR
								+ keyPair_asProps.getProperty("privateKey") + KEY_SEPARATOR
								+ keyPair_asProps.getProperty("passphraseHmacKey") + KEY_SEPARATOR
								+ keyPair_asProps.getProperty("passphraseHmacResult");
						// save the key pair in our preference
						CryptoKeysChooser_Pref.this.getPreferenceManager().getSharedPreferences().edit()
								.putString(CryptoKeysChooser_Pref.this.getKey(), keyPair_asString).commit();
					}

					// task completed
					this.notifChannel.notify_closeProgress();
					this.notifChannel.notify_finish(
							CryptoKeysChooser_Pref.this.getContext().getString(keyPair_asProps != null
									? R.string.key_generation_complete : R.string.key_generation_failed),
							null);
				}
			});
			if(!started)
				notifChannel.notify_message(getContext().getString(R.string.an_operation_is_already_in_progress));
		}
	}
}
