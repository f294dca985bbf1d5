package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Screen that asks for a passphrase. A worker thread calls promptPassphrase, which starts this
 * screen and waits until the user answers; null means cancelled.
 */
public final class PassphraseActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private static final Object lock = new Object();
	private static String answer;
	private static boolean answered;
	/** The number of the latest prompt; a screen answers only the prompt that started it. */
	private static int request;
	/** Passphrases already accepted in this process, by the key pair's public key. */
	private static final HashMap<String, String> known = new HashMap<String, String>();
	private EditText input;

	static String promptPassphrase(int titleRes, String appName, String prompt, int attempt, Context context) {
		synchronized (lock) {
			answered = false;
			request++;
			context.startActivity(new Intent(context, PassphraseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("request", request)
					.putExtra("title", context.getString(titleRes)).putExtra("message", appName + "\n\n" + prompt + (attempt > 1 ? " (" + attempt + ")" : "")));
			while (!answered) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return answer;
		}
	}

	/** The passphrase of the header's key pair, asked until correct; null if the user cancels. */
	static String findPassphrase(ArmorHeader header, String appName, String prompt, Context context) {
		String passphrase = known.get(header.lines[2]);
		for (int attempt = 1; passphrase == null || !header.isCorrectPassphrase(passphrase); attempt++) {
			passphrase = promptPassphrase(R.string.app_name, appName, prompt, attempt, context);
			if (passphrase == null) return null;
		}
		known.put(header.lines[2], passphrase);
		return passphrase;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("title")).setMessage(getIntent().getStringExtra("message"))
				.setView(input).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, null).setOnCancelListener(this).show()
				.setOnDismissListener(d -> finish());
	}

	private void reply(String value) {
		synchronized (lock) {
			if (answered || getIntent().getIntExtra("request", 0) != request) return;
			answer = value;
			answered = true;
			lock.notifyAll();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		reply(input.getText().toString());
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		reply(null);
	}

	@Override
	protected final void onDestroy() {
		reply(null);
		super.onDestroy();
	}
}
