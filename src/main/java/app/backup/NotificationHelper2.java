/*
 * Builds notifications on a channel chosen from user preferences and keeps the app's channel set
 * in line with them. Both createNotif overloads first call getNotifChannelId_STANDARD. That method
 * describes a standard channel from the batch vibrate, lights and sound preferences and an all-off
 * high channel, and picks the one matching the requested mode. It then deletes any app channel
 * whose id is neither of the two and creates the picked channel if it is absent. A channel id
 * encodes its three flags, so changing a preference yields a new channel rather than editing the
 * old one.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;

public final class NotificationHelper2 extends BaseMaintenance {
	public static Notification createNotif(int icon, String tickerText, long when, Context context, String contentTitle, String contentText, PendingIntent pendingIntent, boolean isHigh) {
		final String channel = getNotifChannelId_STANDARD(isHigh);
		final Notification.Builder notifB = new Notification.Builder(context, channel)
				.setSmallIcon(icon)
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pendingIntent);
		final Notification notif = notifB.build();

		// The timestamp is set on the built notification rather than through the builder.
		notif.when = when;

		return notif;
	}

	public static Notification createNotif(int icon, String tickerText, long when, boolean isHigh) {
		final String channel = getNotifChannelId_STANDARD(isHigh);
		final Notification.Builder notifB = new Notification.Builder(AppContext.appContext, channel)
				.setSmallIcon(icon)
				.setTicker(tickerText);
		final Notification notif = notifB.build();

		notif.when = when;

		return notif;
	}

	private static String getNotifChannelId_STANDARD(boolean isHigh) {
		final NotificationManager nm = (NotificationManager) AppContext.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.appContext);
		NotificationChannel standard = null;
		// addSpec records every id and keeps the spec whose mode equals this one as defaultSpec.
		// After the two adds, selected is the standard spec when isHigh is false and the high spec
		// otherwise.
		final int mode = isHigh ? ChannelMode.MODE_HIGH : ChannelMode.MODE_STANDARD;
		final ChannelList list = new ChannelList(mode);

		list.addSpec(new ChannelSpec(ChannelMode.MODE_STANDARD, PrefUtils.getNotifBatchVibrate(preferences),
				PrefUtils.getNotifBatchLights(preferences), PrefUtils.getNotifBatchSound(preferences)));
		list.addSpec(new ChannelSpec(ChannelMode.MODE_HIGH, false, false, false));

		final ChannelSpec selected = list.defaultSpec;

		// The picked channel is kept. Channels whose id matches neither spec are deleted, which
		// removes channels left from earlier preference settings.
		for (NotificationChannel channel : new ArrayList<NotificationChannel>(nm.getNotificationChannels())) {
			final String id = channel.getId();

			if (selected.channelId.equals(id)) {
				standard = channel;
			} else if (!list.ids.contains(id)) {
				nm.deleteNotificationChannel(id);
			}
		}

		if (standard == null) {
			final int labelId;
			switch (selected.mode) {
				case ChannelMode.MODE_STANDARD: {
					labelId = R.string.notif_channel_standard_title;
					break;
				}
				case ChannelMode.MODE_HIGH: {
					labelId = R.string.notif_channel_high_priority_title;
					break;
				}
				default: throw new RuntimeException();
			}

			standard = new NotificationChannel(selected.channelId,
					AppContext.appContext.getString(labelId),
					NotificationManager.IMPORTANCE_DEFAULT);
			standard.enableVibration(selected.vibrate);
			standard.enableLights(selected.lights);
			// Lights get a red color only when enabled. Without sound, the channel's sound is
			// cleared, because a new channel otherwise plays the default sound.
			if (selected.lights) {
				standard.setLightColor(Color.RED);
			}
			if (!selected.sound) {
				standard.setSound(null, null);
			}

			nm.createNotificationChannel(standard);
		}

		return selected.channelId;
	}

	public static void startForegroundService(Intent intent, Context appContext) {
		appContext.startForegroundService(intent);
	}

	static final class ChannelMode {
		public static final int MODE_STANDARD = 1,
				MODE_HIGH = 2;

		private static final int[] MODES = {
				MODE_STANDARD, MODE_HIGH
		};

		public static int[] values() {
			return MODES.clone();
		}

		protected ChannelMode() {/**/}
	}

	static final class ChannelSpec {
		public final String channelId;
		final int mode;
		final boolean vibrate, lights, sound;

		public ChannelSpec(int mode, boolean vibrate, boolean lights, boolean sound) {
			super();
			this.mode = mode;
			this.vibrate = vibrate;
			this.lights = lights;
			this.sound = sound;
			// Example: vibrate on, lights off and sound on give <package>.v1.true.false.true. The
			// all-off high spec gives <package>.v1.false.false.false, which is also the standard
			// id when all three preferences are off.
			this.channelId = AppContext.packageName + ".v1." + vibrate + "." + lights + "." + sound;
		}
	}

	static final class ChannelList extends ArrayList<ChannelSpec> {
		public final HashSet<String> ids;
		public ChannelSpec defaultSpec;
		private final int mode;

		public ChannelList(int mode) {
			this.mode = mode;
			this.ids = new HashSet<String>();
			this.defaultSpec = null;
		}

		/**
		 * Plain add goes through addSpec, so ids and defaultSpec stay in step with the list.
		 */
		@Override
		public boolean add(ChannelSpec object) {
			return addSpec(object);
		}

		public boolean addSpec(ChannelSpec spec) {
			ids.add(spec.channelId);

			if (spec.mode == mode) {
				this.defaultSpec = spec;
			}

			return super.add(spec);
		}
	}
}
