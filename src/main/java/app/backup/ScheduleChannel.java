/*
 * Immutable settings for one schedule channel, meant to travel in Intent extras. writeToIntent
 * stores each field under a fixed key. The Intent constructor reads the same keys back, so an
 * intent written by one instance rebuilds an equal set of fields.
 */
package app.backup;

import android.content.Intent;

public final class ScheduleChannel {

    public final long channelId;
    /**
     * Both filters are nullable Longs; they are written and read only through the ShellUtils
     * optional-long helpers.
     */
    public final Long filterByLabel;
    public final Long filterByFilter;
    public final String channelType;
    public final SyncConditions.PowerCondition runOnPowerTypes;
    public final ScheduleDbHelper.OnFinishedAction onFinished;

    public ScheduleChannel(final long channelId, final Long filterByLabel, final Long filterByFilter,
            final String channelType, final SyncConditions.PowerCondition runOnPowerTypes,
            final ScheduleDbHelper.OnFinishedAction onFinished) {
        this.channelId = channelId;
        this.filterByLabel = filterByLabel;
        this.filterByFilter = filterByFilter;
        this.channelType = channelType;
        this.runOnPowerTypes = runOnPowerTypes;
        this.onFinished = onFinished;
    }

    /**
     * A missing channel id reads as 0. A missing power or on-finished extra makes Enum.valueOf
     * throw NullPointerException, and a name that matches no constant makes it throw
     * IllegalArgumentException.
     */
    public ScheduleChannel(final Intent intent) {
        this(
                intent.getLongExtra("com.example.intent.extra.SCHEDULE_CHANNEL_ID", 0L),
                ShellUtils.readLongExtra(intent, "com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL"),
                ShellUtils.readLongExtra(intent, "com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_FILTER"),
                intent.getStringExtra("com.example.intent.extra.SCHEDULE_CHANNEL_TYPE"),
                SyncConditions.PowerCondition.valueOf(intent.getStringExtra("com.example.intent.extra.SCHEDULE_RUN_ON_POWER_TYPES")),
                ScheduleDbHelper.OnFinishedAction.valueOf(intent.getStringExtra("com.example.intent.extra.SCHEDULE_ON_FINISHED")));
    }


    /**
     * Enums are stored by name() so the Intent constructor can restore them with valueOf; this
     * means both enum fields must be non-null here.
     */
    public final void writeToIntent(final Intent intent) {
        intent.putExtra("com.example.intent.extra.SCHEDULE_CHANNEL_ID", this.channelId);
        ShellUtils.putOptionalLongExtra(intent, "com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL", this.filterByLabel);
        ShellUtils.putOptionalLongExtra(intent, "com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_FILTER", this.filterByFilter);
        intent.putExtra("com.example.intent.extra.SCHEDULE_CHANNEL_TYPE", this.channelType);
        intent.putExtra("com.example.intent.extra.SCHEDULE_RUN_ON_POWER_TYPES", this.runOnPowerTypes.name());
        intent.putExtra("com.example.intent.extra.SCHEDULE_ON_FINISHED", this.onFinished.name());
    }
}
