package app.backup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.backup.ActivityNavigator.Action;
import app.backup.ActivityNavigator.ActionGroup;
import app.backup.ActivityNavigator.ActionKey;

import java.util.List;

/**
 * Group entries show as centered bold headers with no button or counter; action entries show a
 * title, their line count and a colored button.
 */
final class BackupListAdapter extends InflatingArrayAdapter<ActionKey> {
    final PostLoadAction postLoadAction;

    BackupListAdapter(PostLoadAction postLoadAction, Context context,
                      int layout,
                      List<ActionKey> items) {

        super(context, R.layout.backup_item_view, items);
        this.postLoadAction = postLoadAction;
    }

    /**
     * Row views are reused, so each branch resets every property the other one sets: typeface,
     * background, gravity, visibility and text color.
     */
    @Override
    public final void bindView(int position, View view, ViewGroup parent, boolean isDropDown) {
        final ActionKey action = getItem(position);
        final TextView topView = (TextView) view.findViewById(R.id.top);
        final TextView counterView = (TextView) view.findViewById(R.id.item_counter);
        final Button bottomButton = (Button) view.findViewById(R.id.bottom);

        if (action instanceof ActionGroup) {
            final ActionGroup group = (ActionGroup) action;
            final int title;
            switch (group) {
                case GROUP_APPS: title = R.string.backup_hdr_apps; break;
                case GROUP_OTHERS: title = R.string.backup_hdr_others; break;
                case GROUP_CANNED_LISTS: title = R.string.backup_hdr_canned_lists; break;
                case GROUP_GOOGLE_PAIDAPPS: title = R.string.backup_hdr_google_paidapps; break;
                case GROUP_OPERATIONS: title = R.string.backup_hdr_operations; break;
                case GROUP_SEPARATOR: title = R.string.backup_hdr_separator; break;
                case GROUP_TORRENTS: title = R.string.backup_hdr_torrents; break;
                case GROUP_UNINSTALL: title = R.string.backup_hdr_uninstall; break;
                case GROUP_UPDATECHECK: title = R.string.backup_hdr_updatecheck; break;
                case GROUP_UPDATED: title = R.string.backup_hdr_updated; break;
                // Every ActionGroup shown needs a case here, or binding the row throws.
                default: throw new RuntimeException();
            }

            topView.setTypeface(Typeface.DEFAULT_BOLD);
            // Opaque dark grey header background.
            topView.setBackgroundColor(0xFF383838);
            topView.setGravity(Gravity.CENTER);

            bottomButton.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);

            topView.setText(title);
            topView.setTextColor(Color.GREEN);
        } else if (action instanceof Action) {
            topView.setTypeface(Typeface.DEFAULT);
            // Fully transparent, clearing a header's grey on a reused row.
            topView.setBackgroundColor(0);
            topView.setGravity(Gravity.CENTER_VERTICAL);

            bottomButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);

            final Action actionAction = (Action) action;
            // Every Action shown must have an entry in actionMap, since its list size and the
            // click listener both use it.
            final List<BackupLine> backupLines = postLoadAction.listActivity.actionMap.get(actionAction);
            assert(backupLines != null);

            topView.setText(ActivityNavigator.getActionTitle(actionAction, postLoadAction.listActivity));
            topView.setTextColor(Color.WHITE);
            counterView.setText(Integer.toString(backupLines.size()));
            counterView.setTextColor(Color.WHITE);

            // Button text color by action kind; any Action not listed throws, so a new value needs
            // a case.
            switch (actionAction) {
                case ACTION_ACTIVITY:
                case ACTION_ACTIVITY_ADV_TO_SDL:
                case ACTION_ACTIVITY_ADV_TO_SDM:
                case ACTION_ACTIVITY_ADV_TO_SDD:
                case ACTION_ACTIVITY_ADV_TO_SDC:
                    bottomButton.setTextColor(Color.BLUE); break;
                case ACTION_ACTIVITY_ADV_FROM_SDL:
                case ACTION_ACTIVITY_ADV_FROM_SDM:
                    bottomButton.setTextColor(0xFF00FF00); break;
                case ACTION_DELETE:
                case ACTION_DELETE_SELECT:
                case ACTION_DELETE_INTERACT:
                case ACTION_DELETE_BATCH:
                case ACTION_DELETE_BATCH_SELECT:
                case ACTION_DELETE_BATCH_INTERACT:
                case ACTION_DELETE_QUICK:
                case ACTION_DELETE_QUICK_SELECT:
                    bottomButton.setTextColor(Color.BLACK); break;
                case ACTION_DELETE_QUICK_INTERACT:
                    bottomButton.setTextColor(Color.BLACK); break;
                case ACTION_DELETE_CLEAR_CACHE:
                case ACTION_SDM_UINSTALL:
                case ACTION_SDM_MOVE:
                    bottomButton.setTextColor(0xFF00A0A0); break;
                case ACTION_SDM_BACKUP:
                case ACTION_SDM_DATA_BACKUP:
                case ACTION_SDD_MOVE:
                    bottomButton.setTextColor(0xFF000080); break;
                case ACTION_SDD_GERMAN:
                    bottomButton.setTextColor(0xFFA800FF); break;
                case ACTION_SDD_EN_GR:
                    bottomButton.setTextColor(0xFFFF69B4); break;
                case ACTION_SDD_GR_EN:
                case ACTION_SDC_BACKUP:
                case ACTION_SDC_RESTORE:
                case ACTION_TO_APK:
                case ACTION_EXPORT_APK:
                case ACTION_EXPORT_LAUNCHER:
                case ACTION_EXPORTP_APK:
                    bottomButton.setTextColor(0xFFFFA000); break;
                case ACTION_EXPORTP_LAUNCHER:
                case ACTION_EXPORT_CONTACTS:
                case ACTION_EXPORT_CALLS:
                case ACTION_RESTORE_GROUP:
                    bottomButton.setTextColor(Color.YELLOW); break;
                case ACTION_RESTORE_SELECT:
                    bottomButton.setTextColor(Color.RED); break;
                case ACTION_RESTORE_BATCH:
                case ACTION_RESTORE_INTERACT:
                    bottomButton.setTextColor(Color.RED); break;
                default: throw new RuntimeException();
            }

            // The listener receives the same list whose size the counter shows.
            bottomButton.setOnClickListener(new ActionClickListener(this, actionAction, backupLines));
        }
    }
}
