/*
 * Clears the search field when a press-down lands on its right-hand compound drawable. It then
 * fires the done action so SearchEditorActionListener applies the empty search.
 */
package app.backup;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ClearButtonTouchListener implements View.OnTouchListener {
    private MainActivity activity;

    public ClearButtonTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Drawable drawable = MainActivity.getSearchEditText(activity).getCompoundDrawables()[2];
        // Action 0 is ACTION_DOWN, and index 2 is the right drawable. Any down event is consumed
        // once that drawable exists, even when it falls outside the icon.
        if (event.getAction() != 0 || drawable == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The hit zone is the drawable's width ending at the right padding. With a width of 500,
        // right padding of 10 and a 40-pixel icon, x must be in [450, 490); y is not checked.
        int width = MainActivity.getSearchEditText(activity).getMeasuredWidth() - MainActivity.getSearchEditText(activity).getPaddingRight();
        int left = width - drawable.getIntrinsicWidth();
        if (x >= left && x < width) {
            MainActivity.getSearchEditText(activity).setText("");
            MainActivity.getSearchEditText(activity).onEditorAction(6);
        }
        return true;
    }
}
