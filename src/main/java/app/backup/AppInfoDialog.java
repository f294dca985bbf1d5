/*
 * Shows a read-only dialog of details for one app, filled from a MarketProto.AppDetails and the
 * local AppEntry. Each row view holds the same two child ids, one set to a label string and one to
 * the value, so onCreate looks up every row first and then fills them in order. The id, price,
 * rating, installed version, recent changes and contact rows reformat the data or substitute a
 * fallback string. The two buttons at the end are wired to DismissClickListener and
 * ActionClickListener, which read this dialog's activity and entry fields.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

final class AppInfoDialog extends Dialog
{
    private MarketProto.AppDetails backupCallback;
    /**
     * Read by ActionClickListener together with backupHelper, and used here to resolve the
     * fallback strings.
     */
    final Activity activity;
    final AppEntry backupHelper;

    AppInfoDialog(Context context, MarketProto.AppDetails backupCallback, Activity activity, AppEntry backupHelper)
    {
        super(context);
        this.backupCallback = backupCallback;
        this.activity = activity;
        this.backupHelper = backupHelper;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setContentView must come first, because every findViewById below searches this layout
        // and would return null before it is set.
        this.setContentView(2130903044);
        this.setTitle(2131165963);
        View idRow = this.findViewById(2131296270);
        View typeRow = this.findViewById(2131296271);
        View packageRow = this.findViewById(2131296272);
        View titleRow = this.findViewById(2131296285);
        View creatorRow = this.findViewById(2131296286);
        View priceRow = this.findViewById(2131296287);
        View downloadsRow = this.findViewById(2131296288);
        View ratingRow = this.findViewById(2131296289);
        View installedVersionRow = this.findViewById(2131296290);
        View marketVersionRow = this.findViewById(2131296291);
        View changesRow = this.findViewById(2131296292);
        View contactRow = this.findViewById(2131296293);
        ((TextView)idRow.findViewById(2131296490)).setText(2131165975);
        String id = this.backupCallback.getId();

        try
        {
            // A decimal id is shown as uppercase hex, so "1234567890" becomes "499602D2". A
            // negative value prints its 64-bit two's complement, so "-1" becomes
            // "FFFFFFFFFFFFFFFF". Text that is not a decimal long, including values past
            // Long.MAX_VALUE, throws and keeps its original form.
            id = Long.toHexString(Long.parseLong(id)).toUpperCase();
        }
        catch (NumberFormatException e)
        {
            // a non-numeric id is shown as it is
        }

        ((TextView)idRow.findViewById(2131296491)).setText(id);
        ((TextView)typeRow.findViewById(2131296490)).setText(2131165966);
        ((TextView)typeRow.findViewById(2131296491)).setText(this.backupCallback.getAppType().getValueDescriptor().ˋ.getName());
        ((TextView)packageRow.findViewById(2131296490)).setText(2131165442);
        ((TextView)packageRow.findViewById(2131296491)).setText(this.backupCallback.getPackageName());
        ((TextView)titleRow.findViewById(2131296490)).setText(2131165974);
        ((TextView)titleRow.findViewById(2131296491)).setText(this.backupCallback.getTitle());
        ((TextView)creatorRow.findViewById(2131296490)).setText(2131165964);
        ((TextView)creatorRow.findViewById(2131296491)).setText(this.backupCallback.getCreator());
        boolean hasPrice;

        // An empty price string selects the fallback string resource instead of showing a blank
        // value.
        if (!this.backupCallback.getPrice().equals(""))
        {
            hasPrice = true;
        }
        else
        {
            hasPrice = false;
        }

        ((TextView)priceRow.findViewById(2131296490)).setText(2131165967);
        ((TextView)priceRow.findViewById(2131296491)).setText(hasPrice ? this.backupCallback.getPrice() : this.activity.getString(2131165968));
        ((TextView)downloadsRow.findViewById(2131296490)).setText(2131165969);
        ((TextView)downloadsRow.findViewById(2131296491)).setText(this.backupCallback.getExtendedInfo().getDownloadsCountText());
        // The rating text is cut to at most six characters before " / 5" and the count are
        // appended, so "4.4563218" with 1200 ratings shows "4.4563 / 5 (1200)". Shorter text is
        // kept whole.
        String rating = this.backupCallback.getRating();
        ((TextView)ratingRow.findViewById(2131296490)).setText(2131165965);
        ((TextView)ratingRow.findViewById(2131296491)).setText(rating.substring(0, Math.min(6, rating.length())) + " / 5" + " (" + this.backupCallback.getRatingsCount() + ")");
        ((TextView)installedVersionRow.findViewById(2131296490)).setText(2131165971);
        TextView installedVersionView = (TextView)installedVersionRow.findViewById(2131296491);

        boolean installed;
        // A null packageInfo means no local install and shows a fallback string. Otherwise the
        // value is "versionName (versionCode)", for example "2.1 (21)".
        if (this.backupHelper.packageInfo != null)
        {
            installed = true;
        }
        else
        {
            installed = false;
        }

        Object installedVersion;

        if (installed)
        {
            installedVersion = this.backupHelper.packageInfo.versionName + " (" + this.backupHelper.packageInfo.versionCode + ")";
        }
        else
        {
            installedVersion = this.activity.getString(2131165387);
        }

        installedVersionView.setText((CharSequence)installedVersion);
        ((TextView)marketVersionRow.findViewById(2131296490)).setText(2131165972);
        ((TextView)marketVersionRow.findViewById(2131296491)).setText(this.backupCallback.getVersion() + " (" + this.backupCallback.getVersionCode() + ")");
        ((TextView)changesRow.findViewById(2131296490)).setText(2131165973);
        TextView changesView = (TextView)changesRow.findViewById(2131296491);
        String changes;

        // Recent changes fall back to a fixed string when the extended info has none.
        if (this.backupCallback.getExtendedInfo().hasRecentChanges())
        {
            changes = this.backupCallback.getExtendedInfo().getRecentChanges();
        }
        else
        {
            changes = this.activity.getString(2131165976);
        }

        changesView.setText(changes);
        // Each contact field that is present is appended with a trailing newline, in the order
        // email, website, phone. When none is present, the row's value is empty text.
        StringBuilder contacts = new StringBuilder();

        if (this.backupCallback.getExtendedInfo().hasContactEmail())
        {
            contacts.append(this.backupCallback.getExtendedInfo().getContactEmail()).append("\n");
        }

        if (this.backupCallback.getExtendedInfo().hasContactWebsite())
        {
            contacts.append(this.backupCallback.getExtendedInfo().getContactWebsite()).append("\n");
        }

        if (this.backupCallback.getExtendedInfo().hasContactPhone())
        {
            contacts.append(this.backupCallback.getExtendedInfo().getContactPhone()).append("\n");
        }

        ((TextView)contactRow.findViewById(2131296490)).setText(2131165970);
        ((TextView)contactRow.findViewById(2131296491)).setText(contacts.toString());
        ((TextView)contactRow.findViewById(2131296491)).setAutoLinkMask(15);
        ((TextView)contactRow.findViewById(2131296491)).setMovementMethod(LinkMovementMethod.getInstance());
        // Both buttons are looked up in the dialog's own layout. DismissClickListener closes the
        // dialog, while ActionClickListener hands the entry to MarketCheckin.openMarketSearch and
        // does not close it.
        this.findViewById(2131296279).setOnClickListener(new DismissClickListener(this));
        this.findViewById(2131296294).setOnClickListener(new ActionClickListener(this));
    }
}
