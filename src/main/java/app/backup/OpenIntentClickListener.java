/*
 * Holds one schedule's id, dates, name, power condition and finish action. On click it builds a
 * ScheduleChannel from them and starts the intent from ScheduledActionActivity.createActionIntent.
 * The activity used to start it is reached through the owning adapter's tabFactory.
 */
package app.backup;

import android.view.View;

final class OpenIntentClickListener implements View.OnClickListener {
    private Long startDate;
    private SyncItemAdapter owner;
    private long id;
    private Long endDate;
    private String name;
    private SyncConditions.PowerCondition powerCondition;
    private ScheduleDbHelper.OnFinishedAction onFinishedAction;

    /**
     * The two dates come before the name here, unlike in ShowDetailsClickListener.
     */
    OpenIntentClickListener(SyncItemAdapter syncItemAdapter, long j, Long l, Long l2, String str, SyncConditions.PowerCondition powerCondition, ScheduleDbHelper.OnFinishedAction onFinishedAction) {
        this.owner = syncItemAdapter;
        this.id = j;
        this.startDate = l;
        this.endDate = l2;
        this.name = str;
        this.powerCondition = powerCondition;
        this.onFinishedAction = onFinishedAction;
    }

    @Override
    public final void onClick(View view) {
        this.owner.tabFactory.activity.startActivity(ScheduledActionActivity.createActionIntent(this.owner.getContext(), new ScheduleChannel(this.id, this.startDate, this.endDate, this.name, this.powerCondition, this.onFinishedAction)));
    }
}
