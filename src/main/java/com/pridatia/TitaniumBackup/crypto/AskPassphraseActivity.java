package com.pridatia.TitaniumBackup.crypto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.util.ColorTheme;
import com.pridatia.TitaniumBackup.util.NotificationStyler;
import com.pridatia.TitaniumBackup.util.NotificationType;

import java.util.Iterator;

/**
 * Prompts for a passphrase. The static lock and passphrase fields pass the result back to a thread
 * blocked in showPassphraseNotification. Only one pending request can be represented at a time.
 */
public final class AskPassphraseActivity extends Activity {
	final static Object lock = new Object();
	static String passphrase = null;

	/**
	 * Hands the entered passphrase (null when skipped) to the waiting caller and closes the activity.
	 */
	static void onPassphraseEntered(AskPassphraseActivity activity, String enteredPassphrase) {
		// Set before the waiter is woken, because the waiter returns this field.
		passphrase = enteredPassphrase;
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		synchronized (lock) {
			lock.notifyAll();
		}
		activity.finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ask_passphrase_activity);
		
		final EditText passphraseView = (EditText) findViewById(R.id.editText_password);
		final Button okButton = (Button) findViewById(R.id.button_ok);
		final Button skipButton = (Button) findViewById(R.id.button_skip);
		
		final TextView armoredInfoTextView = (TextView) this.findViewById(R.id.armored_info_text);
		final TextView attemptInfoTextView = (TextView) this.findViewById(R.id.attempt_info_text);
		
		armoredInfoTextView.setText(getIntent().getStringExtra("com.pridatia.intent.extra.ARMOR_DESCRIPTION"));
		
		// The attempt number defaults to 1. The first attempt hides the "incorrect passphrase"
		// text, and later attempts show it with the number.
		final int attemptNumber = getIntent().getIntExtra("com.pridatia.intent.extra.ATTEMPT_NUMBER", 1);
		if (attemptNumber == 1) {
			attemptInfoTextView.setVisibility(View.GONE);
		} else {
			attemptInfoTextView.setVisibility(View.VISIBLE);
			attemptInfoTextView.setText(
					getString(R.string.incorrect_passphrase) + " - " + getString(R.string.attempt_number_X, attemptNumber));
		}
		
		okButton.setOnClickListener(new OkClickListener(this, passphraseView));
		
		final String skipButtonText = getIntent().getStringExtra("com.pridatia.intent.extra.ARMOR_SKIP_BUTTON_TEXT");
		// The skip button appears only when the caller supplied text for it. Otherwise the user
		// can only confirm an entry.
		skipButton.setVisibility(skipButtonText != null ? View.VISIBLE : View.GONE);
		if (skipButtonText != null) {
			skipButton.setText(skipButtonText);
			skipButton.setOnClickListener(new SkipClickListener(this));
		}
		
		passphraseView.setOnEditorActionListener(new EditorActionListener(this, okButton));
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back button pressed.
			//
			// Don't do anything and effectively ignore it, otherwise this activity would
			// get cancelled, which we don't want. We will do all the cancellation of this
			// activity ourselves.
			return true;
		} else {
			// Some other key was pressed.
			// Pass this to the default implementaion so it can run with it.
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Shows a notification in the notification bar asking for the passphrase.
	 * 
	 * Blocks until passphrase is entered or cancelled and returns the passphrase string, or null if cancelled.
	 */
	public static String showPassphraseNotification(
			final int notificationTextResourceId,
			final String armoredFilename,
			final String skipButtonText,
			final int attemptNumber,
			Context context) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final String notificationTitle = context.getString(R.string.passphrase_entry_required);
		final String notificationText = context.getString(R.string.passphrase_entry_required);
		
		final ColorTheme theme = SettingsActivity.getNotifIconTheme(PreferenceManager.getDefaultSharedPreferences(context));
		int icon;
		switch (theme) {
		case BLACK:
			icon = R.drawable.notif_lock_1;
			break;
		case WHITE:
			icon = R.drawable.notif_lock_2;
			break;
		case COLORS:
			icon = R.drawable.notif_lock_3;
			break;
		case ANDROID_ICS:
			icon = R.drawable.notif_lock_4;
			break;
			
		default:
			throw new RuntimeException();
		}
		
		// This is the description that will be displayed inside the activity -- not in the notification shade.
		final String armoredDescription = context.getString(notificationTextResourceId, armoredFilename);
		
		final Notification notification = new Notification(icon, notificationText, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR; // Do not let this notification be cleared from the notification tray.
		NotificationStyler.apply(notification,
				NotificationType.PASSPHRASE_REQUIRED,
				PreferenceManager.getDefaultSharedPreferences(context));
		
		final Intent threadIntent = new Intent(context, AskPassphraseActivity.class);
		threadIntent.putExtra("com.pridatia.intent.extra.ARMOR_DESCRIPTION", armoredDescription);
		threadIntent.putExtra("com.pridatia.intent.extra.ARMOR_SKIP_BUTTON_TEXT", skipButtonText);
		threadIntent.putExtra("com.pridatia.intent.extra.ATTEMPT_NUMBER", attemptNumber);
		
		// The notification opens this activity with the same extras, so the prompt can be reopened
		// after leaving it.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context.getApplicationContext(), armoredFilename, notificationTitle, contentIntent);
		
		// Cleared before prompting, so a value left over from an earlier prompt is never returned.
		passphrase = null; // Clear previous passphrase.
		// The notification can't be cleared, and it stays until onPassphraseEntered cancels id 2.
		notificationManager.notify(2, notification);
		
		final Intent activityIntent = new Intent(context, AskPassphraseActivity.class);
		activityIntent.putExtra("com.pridatia.intent.extra.ARMOR_DESCRIPTION", armoredDescription);
		activityIntent.putExtra("com.pridatia.intent.extra.ARMOR_SKIP_BUTTON_TEXT", skipButtonText);
		activityIntent.putExtra("com.pridatia.intent.extra.ATTEMPT_NUMBER", attemptNumber);
		// The prompt is also opened directly, so the user doesn't have to tap the notification
		// first.
		context.startActivity(activityIntent);
		
		try {
			// This blocks the calling thread, while the activity's buttons run on the main thread.
			// Calling this from the main thread would stall the prompt.
			synchronized(lock) {
				// Wait for the user to enter the passphrase or skip.
				lock.wait();
			}
		} catch (final InterruptedException e) {
			// After an interrupt the method returns whatever passphrase holds, which is null if
			// nothing was entered.
			e.printStackTrace();
		}
		
		return passphrase;
	}
	
	/**
	 * Tries remembered passphrases first, then prompts until the checker accepts an entry or the
	 * user skips. Without a skip button it returns only a correct passphrase, and it may loop
	 * indefinitely.
	 */
	public static String askPassphrase(
			final PassphraseChecker passphraseChecker,
			final String filenameToShow,
			final String skipButtonText,
			final Context context) {
		// First try passphrases that we already know.
		for (Iterator i = PassphraseStore.getKnownPassphrases(context).iterator(); i.hasNext();) {
			final String possibleKnownPassphrase = (String) i.next();
			if (passphraseChecker.isCorrect(possibleKnownPassphrase)) {
				// Got it.
				return possibleKnownPassphrase;
			}
		}

		// None of the passphrases we knew work.
		int attemptNumber = 1;
		while (true) {
			// attemptNumber goes to the prompt before it is incremented, so the first prompt gets
			// 1 and the next gets 2.
			final String enteredPassphrase = AskPassphraseActivity.showPassphraseNotification(
					R.string.X_is_titanium_armored, filenameToShow, skipButtonText, attemptNumber++, context);
			
			// Null means "skip" only when a skip button was offered. Otherwise null goes to the
			// checker like any other entry.
			if (skipButtonText != null) {
				if (enteredPassphrase == null) {
					// Skip button was clicked. Stop asking for passphrases.
					return null;
				}
			}
			
			// Try passphrase.
			if (passphraseChecker.isCorrect(enteredPassphrase) == true) {
				// Passphrase was correct. Remember tha passphrase.
				PassphraseStore.remember(enteredPassphrase);
				return enteredPassphrase;
			}
			
			// Loop around, give user another chance.
		}
	}
}
