/*
 * Holds one schedule's settings. On click it opens a ChannelDialog for them, passing false as the
 * first argument along with the owning adapter's refresher and context.
 */
package app.backup;

import android.view.View;

final class ShowDetailsClickListener implements View.OnClickListener {
    private Long startDate;
    private SyncItemAdapter owner;
    private long id;
    private String name;
    private Long endDate;
    private SyncConditions.PowerCondition powerCondition;
    private ScheduleDbHelper.OnFinishedAction onFinishedAction;
    private int firstOption;
    private int secondOption;
    private int thirdOption;

    /**
     * The name comes before the two dates here. The three int options are passed to ChannelDialog
     * in the same order.
     */
    ShowDetailsClickListener(SyncItemAdapter syncItemAdapter, long j, String str, Long l, Long l2, SyncConditions.PowerCondition powerCondition, ScheduleDbHelper.OnFinishedAction onFinishedAction, int i, int i2, int i3) {
        this.owner = syncItemAdapter;
        this.id = j;
        this.name = str;
        this.startDate = l;
        this.endDate = l2;
        this.powerCondition = powerCondition;
        this.onFinishedAction = onFinishedAction;
        this.firstOption = i;
        this.secondOption = i2;
        this.thirdOption = i3;
    }

    @Override
    public final void onClick(View view) {
        new ChannelDialog(false, this.id, this.name, this.startDate, this.endDate, this.powerCondition, this.onFinishedAction, this.firstOption, this.secondOption, this.thirdOption, this.owner.refresher, this.owner.getContext()).show();
    }
}
