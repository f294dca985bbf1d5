/*
 * Binds rows of a list that mixes group headers and runnable actions, each an ActionKey. bindView
 * checks the item's type: an ActionGroup becomes a bold, centred header with its button and
 * counter hidden, while an Action shows its title, a count of the apps it covers, and a button
 * coloured by kind of operation and wired to an ActionClickListener4. The app lists and the
 * context for titles both come from postLoadAction's listActivity, whose actionMap must hold an
 * entry for every Action shown.
 */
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

final class BackupListAdapter extends InflatingArrayAdapter<ActionKey> {
    /**
     * Source of listActivity, whose actionMap supplies each action row's app list and which also
     * serves as the context for action titles.
     */
    final PostLoadAction postLoadAction;

    BackupListAdapter(PostLoadAction postLoadAction, Context context,
                      int layout,
                      List<ActionKey> items) {

        super(context, R.layout.backup_item_view, items);
        this.postLoadAction = postLoadAction;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup parent, boolean isDropDown) {
        final ActionKey action = getItem(position);
        final TextView topView = (TextView) view.findViewById(R.id.top);
        final TextView counterView = (TextView) view.findViewById(R.id.item_counter);
        final Button bottomButton = (Button) view.findViewById(R.id.bottom);

        if (action instanceof ActionGroup) {
            final ActionGroup group = (ActionGroup) action;
            final int title;
            // Each group maps to one header string; a group constant without a case here reaches
            // the default and throws, so new groups need an entry.
            switch (group) {
                case BACKUP: title = R.string.backup_hdr_apps; break;
                case DELETE_BACKUPS: title = R.string.backup_hdr_others; break;
                case MOVE_INTEGRATE: title = R.string.backup_hdr_canned_lists; break;
                case FREEZE_DEFROST: title = R.string.backup_hdr_google_paidapps; break;
                case ANDROID_MARKET: title = R.string.backup_hdr_operations; break;
                case MANIPULATE_DATA: title = R.string.backup_hdr_separator; break;
                case RECOVERY_MODE: title = R.string.backup_hdr_torrents; break;
                case RESTORE: title = R.string.backup_hdr_uninstall; break;
                case UNINSTALL: title = R.string.backup_hdr_updatecheck; break;
                case VERIFY_BACKUPS: title = R.string.backup_hdr_updated; break;
                default: throw new RuntimeException();
            }

            topView.setTypeface(Typeface.DEFAULT_BOLD);
            topView.setBackgroundColor(0xFF383838);
            topView.setGravity(Gravity.CENTER);

            // Headers carry no action, so the button and counter are removed from the layout with
            // GONE rather than left as empty space.
            bottomButton.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);

            topView.setText(title);
            topView.setTextColor(Color.GREEN);
        } else if (action instanceof Action) {
            // Undo any header styling left on the view: plain typeface, transparent background (0)
            // and vertically centred text.
            topView.setTypeface(Typeface.DEFAULT);
            topView.setBackgroundColor(0);
            topView.setGravity(Gravity.CENTER_VERTICAL);

            bottomButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);

            final Action actionAction = (Action) action;
            // The counter and the click listener both use this list; with no entry, backupLines is
            // null and size() below throws, and the assert reports it only when assertions are
            // enabled.
            final List<AppEntry> backupLines = postLoadAction.listActivity.actionMap.get(actionAction);
            assert(backupLines != null);

            topView.setText(ActivityNavigator.getActionTitle(actionAction, postLoadAction.listActivity));
            topView.setTextColor(Color.WHITE);
            // Shows how many apps the action covers, e.g. a list of 12 entries displays "12".
            counterView.setText(Integer.toString(backupLines.size()));
            counterView.setTextColor(Color.WHITE);

            // Button text colour marks the kind of action: restores, verifications, backup and
            // refresh runs, moves, freeze and defrost, and uninstalls each share one colour. An
            // Action without a case throws at the default.
            switch (actionAction) {
                case ACTION_RESTORE_MISSING:
                case ACTION_RESTORE_ALL_SYSTEM:
                case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
                case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
                case ACTION_RESTORE_BACKED_UP:
                    bottomButton.setTextColor(Color.BLUE); break;
                case ACTION_VERIFY_ALL_BACKUPS:
                case ACTION_VERIFY_LATEST_BACKUPS:
                    bottomButton.setTextColor(0xFF00FF00); break;
                case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
                case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
                case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
                case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
                case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                case ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED:
                case ACTION_REFRESH_MODIFIED_DATA:
                    bottomButton.setTextColor(Color.BLACK); break;
                case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                    bottomButton.setTextColor(Color.BLACK); break;
                case ACTION_MOVE_USER_APPS_TO_SD_CARD:
                case ACTION_MOVE_USER_APPS_TO_INTERNAL:
                case ACTION_INTEGRATE_SYSTEM_APP_UPDATES:
                    bottomButton.setTextColor(0xFF00A0A0); break;
                case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
                case ACTION_DEFROST_ALL_USER_AND_SYSTEM:
                case ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM:
                    bottomButton.setTextColor(0xFF000080); break;
                case ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS:
                    bottomButton.setTextColor(0xFFA800FF); break;
                case ACTION_DETACH_ALL_USER_AND_SYSTEM:
                    bottomButton.setTextColor(0xFFFF69B4); break;
                case ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM:
                case ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM:
                case ACTION_REMOVE_ORPHAN_DATA:
                case ACTION_MOVE_APP_DATA_TO_SD_CARD:
                case ACTION_MOVE_APP_DATA_TO_INTERNAL:
                case ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE:
                case ACTION_CONVERT_DATABASES_TO_WAL_MODE:
                    bottomButton.setTextColor(0xFFFFA000); break;
                case ACTION_UNINSTALL_BACKED_UP_USER:
                case ACTION_UNINSTALL_NON_BACKED_UP_USER:
                case ACTION_UNINSTALL_ALL_USER:
                case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM:
                    bottomButton.setTextColor(Color.YELLOW); break;
                case ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH:
                    bottomButton.setTextColor(Color.RED); break;
                case ACTION_DELETE_UNINSTALLED:
                case ACTION_DELETE_ALL:
                    bottomButton.setTextColor(Color.RED); break;
                default: throw new RuntimeException();
            }

            // The listener gets the same list object that was counted above.
            bottomButton.setOnClickListener(new ActionClickListener4(this, actionAction, backupLines));
        }
    }
}
