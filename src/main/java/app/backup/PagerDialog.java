/*
 * Shows a two-page dialog for one app: a view pager holds an action page and a backup page, and
 * each page is inflated with its placeholder showing. A page's real content is built once, either
 * when it is instantiated as the initial page or when PageChangeListener reports it selected. The
 * PageHolder in the views map records whether that build has happened. The constructor sets every
 * field and then calls show(), which runs onCreate to install the adapter. When the pager destroys
 * a page its holder is dropped, so a recreated page is built again.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

/**
 * A dialog that lets the user switch between pages. Each page is built lazily
 * when it is first shown.
 * 
 * Page 0 is built by AppActionDialog.populateView, page 1 by BackupActionDialog.setupActions.
 */
public final class PagerDialog extends Dialog {

    static final String tag = PagerDialog.class.getName();

    final AppEntry item;
    private final int initialPage;
    private final String title;
    final Runnable onDismiss;
    final Activity activity;
    /**
     * Maps the page position, boxed as an Integer, to its PageHolder; instantiateItem fills it and
     * destroyItem removes the entry.
     */
    final HashMap views = new HashMap();

    public PagerDialog(AppEntry item, int initialPage, Runnable onDismiss, Activity activity) {
        super(activity);
        this.item = item;
        this.initialPage = initialPage;
        this.onDismiss = onDismiss;
        this.activity = activity;
        // For example, label "Mail" with versionCode 42 gives "Mail (42)"; without packageInfo the
        // title is the label alone.
        title = item.packageInfo == null ? item.label :
                (new StringBuilder()).append(item.label).append(" (")
                        .append(item.packageInfo.versionCode).append(")").toString();
        show();

    }

    /**
     * Builds the content of the given page once, then shows it in place of its placeholder.
     */
    static void ensurePageConstructed(PagerDialog dialog, int position) {
        // Requires that instantiateItem has already stored a holder for this position; otherwise
        // the lookup returns null.
        PageHolder holder = (PageHolder) dialog.views.get(position);
        if (!holder.created) {
            Log.d(tag, (new StringBuilder()).append("Constructing view: ").append(position).toString());
            // Both page builders receive the same runnable, bound to this dialog.
            DismissRunnable2 runnable = new DismissRunnable2(dialog);
            View view1 = holder.view;
            if (view1 == null) {
                throw new RuntimeException();
            }
            switch (position) {
                case 0:
                    AppActionDialog.populateView(dialog.item, runnable, dialog.onDismiss, view1, dialog.activity);
                    break;

                case 1:
                    BackupActionDialog.setupActions(dialog.item, runnable, view1, dialog.activity);
                    break;

                default:
                    throw new RuntimeException();
            }
            // 8 is View.GONE and 0 is View.VISIBLE: the placeholder is hidden and the built
            // content shown, reversing what instantiateItem set.
            view1.findViewById(R.id.app_info_view_place_holder).setVisibility(8);
            view1.findViewById(R.id.app_info_view_ready).setVisibility(0);
            // The page is marked only after building returns, so a build that throws is retried on
            // the next selection.
            holder.created = true;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        setContentView(R.layout.pager_dialog);
        ViewPager pager1 = (ViewPager) findViewById(R.id.pager_dialog_pager);
        PageChangeListener listener = new PageChangeListener(this);
        pager1.setAdapter(new PagesAdapter());
        // The current item is set before the listener is attached, so the initial page is not
        // reported through onPageSelected; instantiateItem builds it instead.
        pager1.setCurrentItem(initialPage);
        pager1.setOnPageChangeListener(listener);
    }

    static final class PageHolder {
        public final View view;
        public boolean created;

        public PageHolder(View view1) {
            view = view1;
            created = false;
        }
    }

    final class PagesAdapter extends PagerAdapter {

        private PagerDialog dialog;

        @Override
        public final View instantiateItem(ViewGroup container, int position) {
            Log.d(tag, (new StringBuilder()).append("Instantiating view: ").append(position).toString());
            // Pages are inflated without a parent and added to the container here, as PagerAdapter
            // expects instantiateItem to do.
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService("layout_inflater");
            View view;
            switch (position) {
                case 0: // '\0'
                    view = inflater.inflate(R.layout.app_info_item_context_menu, null);
                    break;

                case 1: // '\001'
                    view = inflater.inflate(R.layout.app_info_item_backup_panel, null);
                    break;

                default:
                    throw new RuntimeException();
            }
            // Every page starts with the placeholder visible; ensurePageConstructed swaps the two
            // later.
            view.findViewById(R.id.app_info_view_ready).setVisibility(8);
            view.findViewById(R.id.app_info_view_place_holder).setVisibility(0);
            container.addView(view);
            dialog.views.put(position, new PageHolder(view));
            // Only the initial page is built on instantiation; neighbouring pages that the pager
            // creates in advance stay as placeholders until selected.
            if (position == dialog.initialPage) {
                PagerDialog.ensurePageConstructed(dialog, position);
            }
            return view;
        }

        @Override
        public final String getPageTitle(int position) {
            switch (position) {
                case 0: // '\0'
                    return AppContext.appContext.getString(R.string.menu_secondary_cap);

                case 1: // '\001'
                    return AppContext.appContext.getString(R.string.backup_caption);
            }
            throw new RuntimeException();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(PagerDialog.tag, (new StringBuilder()).append("Destroying view: ").append(position).toString());
            container.removeView((View) object);
            dialog.views.remove(Integer.valueOf(position));
        }

        @Override
        public final int getCount() {
            return 2;
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // matches a view to its page.
            return arg0 == arg1;
        }

        private PagesAdapter() {
            super();
            dialog = PagerDialog.this;
        }

    }

}
