/*
 * ArrayAdapter whose getView inflates the given layout only when no recycled view is passed in. It
 * then hands that view to the subclass's bindView, which fills it for the position.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class InflatingArrayAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater inflater;
    private final int layoutResId;

    /**
     * The last argument is true when the view was just inflated and false when a recycled view is
     * reused.
     */
    public abstract void bindView(int i, View view, ViewGroup viewGroup, boolean z);

    public InflatingArrayAdapter(Context context, int layout, List<T> objects) {
        // Passes -1 in place of a resource id, since getView is overridden and ArrayAdapter never
        // inflates its own view.
        super(context, -1, objects);
        this.layoutResId = layout;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        boolean isNew = convertView == null;
        View view = isNew ? this.inflater.inflate(this.layoutResId, null) : convertView;
        bindView(position, view, parent, isNew);
        return view;
    }
}
