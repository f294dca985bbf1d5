/*
 * Binds each AppEntry2 to a two-line row: a bold title, and a description that is hidden when
 * null. Entries of type 6 get red text and all others get white text.
 */
package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

final class ItemRowAdapter extends InflatingArrayAdapter<AppEntry2> {
    private ItemListActivity activity;

    ItemRowAdapter(ItemListActivity itemListActivity, Context context, int i, List list) {
        super(context, R.layout.row_item, list);
        this.activity = itemListActivity;
    }

    @Override
    public final void bindView(int i, View view, ViewGroup viewGroup, boolean z) {
        TextView textView = (TextView) view.findViewById(R.id.row_1_title);
        TextView textView2 = (TextView) view.findViewById(R.id.row_2_description);
        AppEntry2 appEntry2 = getItem(i);
        textView.setTypeface(Typeface.defaultFromStyle(1));
        // Both branches set both text views, so a reused view never keeps the other color. -65536
        // is opaque red and -1 is opaque white.
        if (appEntry2.type == 6) {
            textView.setTextColor(-65536);
            textView2.setTextColor(-65536);
        } else {
            textView.setTextColor(-1);
            textView2.setTextColor(-1);
        }
        textView.setText(appEntry2.title);
        String description = appEntry2.description;
        // INVISIBLE, unlike GONE, keeps the second line's layout space when there is no
        // description.
        textView2.setVisibility(description != null ? View.VISIBLE : View.INVISIBLE);
        textView2.setText(description);
    }
}
