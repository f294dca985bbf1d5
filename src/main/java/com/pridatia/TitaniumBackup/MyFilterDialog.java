/*
 * Shows the app-list filter dialog and turns the user's choices into a FilterParameters value. It
 * also builds a Runnable that recomputes the main activity's visible app list and title from those
 * choices. onCreate fills the controls from MainActivity.currentFilterParams, reads labels from an
 * organizer app's database through MyDataViewer.execSQL and the app's own labels through TBLabels,
 * and on request collects platform property values from every backup archive into PropValues
 * checkbox groups. OK reads every control into a fresh FilterParameters and runs
 * createAndPrepareFilter on a worker thread, which resolves the selected labels to package names
 * and hands the applier to mainActivity; MainActivity.currentFilterApplier then runs on the UI
 * thread and the parameters are serialized to a file that loadFilter_orDefault reads back. A
 * nested editor dialog creates, renames, recolors, reassigns and deletes the app's own labels in
 * CustomDB.
 */
package com.pridatia.TitaniumBackup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.schedules.SchedulerDB;
import com.pridatia.TitaniumBackup.settings.BackupRestore;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.Processes;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.view.ColoredRectView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public final class MyFilterDialog extends Dialog {
    /**
     * Name of the file that holds the serialized FilterParameters; saveFilter and
     * loadFilter_orDefault both append it to SystemInfo.getSharedPrefsDir(context).
     */
    private static final String      FILTER_FILENAME = "filter_default.bin";
    /**
     * One PropValues per platform property; the constructor fixes the set and its order, which is
     * also the order the platform checkbox groups are filled and the platformFilters keys are
     * collected.
     */
    private final ArrayList<PropValues> allPropValues;
    private final MainActivity       mainActivity;

    /*************************************************************************/
    public enum        LabelType { TITANIUM_BACKUP, APPS_FOLDER_ORGANIZER }
    /**
     * A selectable label, either an organizer category or one of the app's own labels, identified
     * by the pair (type, id). It is serialized inside FilterParameters.listElems_selected. color
     * and isChecked are transient, so after loadFilter_orDefault they come back as 0 and false;
     * showFilterParameters therefore re-derives the checked state by matching type and id against
     * the freshly built list instead of trusting these objects. label is not final because the
     * editor dialog renames labels in place.
     */
    public static final class id_label implements Serializable {
        public final LabelType     type;
        public final long          id;
        public       String        label;
        public transient int       color;
        public transient boolean   isChecked;
        
        public id_label(LabelType type, long id, String label, int color) {
            this.type           = type;
            this.id             = id;
            this.label          = label;
            this.color          = color;
            this.isChecked      = false;
        }
        
        @Override
        public String toString() {
            // The adapter and any default list rendering show the label text.
            return this.label;
        }
    }

    /*************************************************************************/
    private static final class PropValues extends TreeMap<String, CheckBox>
    {
        /**
         * Properties are keyed with this prefix both in archive properties and in
         * MainActivity.MACHINE_INFO, while propName and the platformFilters keys carry the bare
         * name; every lookup prepends it.
         */
        public static final String        PREFIX = "sys_";
        /**
         * Bare property name, used with PREFIX for lookups and as the key in
         * FilterParameters.platformFilters.
         */
        private final String              propName;
        /**
         * Resource id of the header view in the filter layout; the checkboxes for this property
         * are inserted directly after it.
         */
        private final int                 headerViewId;
        /**
         * Values the user has ticked, kept apart from the map so the state exists before any
         * checkbox is built and survives while the map still holds null checkboxes.
         */
        private final HashSet<String>     checkedValues;

        public PropValues(String propName, int headerViewId)
        {
            // The TreeMap maps each known raw value to its checkbox, or null until the checkbox
            // exists; sorted keys make the checkboxes appear in ascending value order.
            super();
            this.propName      = propName;
            this.headerViewId  = headerViewId;
            this.checkedValues = new HashSet<String>();
        }

        public void grabFromProps(Properties props)
        {
            // An archive without this property adds nothing.
            final String value = props.getProperty(PREFIX + this.propName);
            // Storing null replaces any checkbox already mapped for that value, so this must run
            // before setCheckbox; the Filter-by-OS flow calls it only in the background pass that
            // precedes building the checkboxes.
            if (value != null)
                put(value, null);
        }

        public String getUserFriendlyText(String text)
        {
            // The build-date property holds seconds since the epoch, so it is scaled to
            // milliseconds and formatted with SimpleDateFormat's default locale pattern; e.g. a
            // value of 1000 becomes 1000000 ms. Other properties are shown as they are. Only the
            // label changes; the raw value stays the key.
            if (this.propName.equals("ro.build.date.utc"))
            {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(  Long.parseLong(text)  *  1000L  );
                final DateFormat df = new SimpleDateFormat();
                text = df.format(calendar.getTime());
            }
            return text;
        }

        public void setCheckbox(String text, CheckBox checkBox)
        {
            // The checkbox is mapped first, then given the remembered state. If that state
            // differs, its listener fires and calls setChecked with the same value, which finds
            // the same box already in that state, so no loop follows.
            put(text, checkBox);
            checkBox.setChecked(isChecked(text));
        }

        public boolean isSameAsSystem(String text)
        {
            // Compared against the running device's own value so the matching checkbox can be
            // drawn bold.
            final String sysPropVal = MainActivity.MACHINE_INFO.get(PREFIX + this.propName);
            return text.equals(sysPropVal);
        }

        public String getPropName()
        {
            return this.propName;
        }

        public void setChecked(String text, boolean isChecked)
        {
            // The set is updated before the map so a value ticked from a saved filter is
            // remembered even when no checkbox exists for it yet.
            if (isChecked)
                this.checkedValues.add(text);
            else
                this.checkedValues.remove(text);
            
            // A value not yet in the map is added with a null checkbox, so a value that came only
            // from a saved filter still gets a checkbox when the platform groups are built. A
            // value already present has its existing checkbox, if any, synced.
            if ( ! containsKey(text))
                put(text, null);
            else
            {
                final CheckBox cb = get(text);
                if (cb != null)
                    cb.setChecked(isChecked);
            }
        }

        public boolean isChecked(String text)
        {
            return  this.checkedValues.contains(text);
        }

        /**
         * Returns the live set, not a copy; the OK handler stores this same object in
         * FilterParameters.platformFilters.
         */
        public HashSet<String> getCheckedValues()
        {
            return this.checkedValues;
        }

        public void uncheckAll()
        {
            // Each pass goes through setChecked, which removes one element and unticks its
            // checkbox, so the set shrinks until empty. Removing through the set's own iterator
            // while looping over it directly is avoided this way.
            while ( ! this.checkedValues.isEmpty())
                setChecked(this.checkedValues.iterator().next(), false);
        }
    }
    
    /*************************************************************************/
    public static final class FilterParameters implements Serializable {
        /**
         * Each group of booleans mirrors one radio group in the layout: exactly one per group is
         * expected to be true, and the _all member is true by default. filter_appName is matched
         * as a lowercase substring, empty meaning no name filter. listElems_selected holds the
         * ticked labels. platformFilters maps a bare property name to the accepted values; a
         * property with no entry is not filtered. The class is serialized whole by saveFilter.
         */
        boolean appType_all;
        boolean appType_uninstAppsOnly;
        boolean appType_userAppsOnly;
        boolean appType_systemAppsOnly;
        boolean appStatus_all;
        boolean appStatus_backedUp;
        boolean appStatus_notBackedUp;
        boolean appTemperature_all;
        boolean appTemperature_notFrozen;
        boolean appTemperature_frozen;
        boolean appLocation_all;
        boolean appLocation_internal;
        boolean appLocation_external;
        String  filter_appName;
        Vector<id_label> listElems_selected;
        HashMap<String, HashSet<String>> platformFilters;

        public FilterParameters() {
            // A new instance is always the cleared, show-everything state; the Clear button and
            // loadFilter_orDefault rely on this.
            clear();
        }

        private void clear() {
            appType_all           = true;
            appType_uninstAppsOnly = false;
            appType_userAppsOnly   = false;
            appType_systemAppsOnly = false;
            appStatus_all         = true;
            appStatus_backedUp    = false;
            appStatus_notBackedUp = false;
            appTemperature_all      = true;
            appTemperature_notFrozen = false;
            appTemperature_frozen    = false;
            appLocation_all       = true;
            appLocation_internal   = false;
            appLocation_external   = false;
            filter_appName        = "";
            listElems_selected    = new Vector<id_label>();
            // An empty platformFilters map means archiveEntryMatchesPlatform accepts every
            // archive.
            platformFilters       = new HashMap<String, HashSet<String>>();
        }
    }


    /*************************************************************************/
    public MyFilterDialog(MainActivity mainActivity) {
        // Creates the dialog without a title bar through the Dialog_NoTitle style. The views are
        // not available until onCreate runs.
        super(mainActivity, R.style.Dialog_NoTitle);
        
        this.mainActivity = mainActivity;
        
        
        this.allPropValues = new ArrayList<PropValues>();
        // Five platform properties are offered: product model, release version, serial number,
        // build description and build date.
        this.allPropValues.add(new PropValues("ro.product.model",             R.id.textView_filter_by_product_model ));
        this.allPropValues.add(new PropValues("ro.build.version.release",     R.id.textView_filter_by_version_release));
        this.allPropValues.add(new PropValues("ro.serialno",                  R.id.textView_filter_by_serial_number ));
        this.allPropValues.add(new PropValues("ro.build.description",         R.id.textView_filter_by_build_description ));
        this.allPropValues.add(new PropValues("ro.build.date.utc",            R.id.textView_filter_by_build_date    ));
    }
    
    /**
     * Builds the label list, fills every control from the current filter, and wires the list rows
     * and the Create label, Filter by OS, Clear and OK buttons. listElems is captured by the
     * adapter and by the Clear and OK handlers, so all three act on the same label objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_filter);
        setContentView(R.layout.filter_dialog);

        // Organizer categories are added first and the app's own labels after them, so the list
        // starts with organizer entries until new labels are inserted at the top.
        final Vector<id_label> listElems = new Vector<id_label>();
        
        /*** Read Apps-Folder Organizer's categories ***/
        if (MainActivity.HAS_APPS_ORGANIZER | MainActivity.HAS_FOLDER_ORGANIZER) {
        // Any failure while querying the organizer database, including a non-numeric id, is
        // printed and stops the reading; whatever labels were read before that stay in the list.
        try {
            String SQL;
            // With the folder organizer only labels that have at least one app and a toolbar value
            // of 0 are listed, one row per label through GROUP BY; the other organizer lists every
            // label. Both sort by label text.
            if (MainActivity.HAS_FOLDER_ORGANIZER)
                SQL = "SELECT labels._id, labels.label FROM labels INNER JOIN apps_labels ON labels._id = apps_labels.id_label" +
                " WHERE apps_labels.id_app IS NOT NULL AND labels.toolbar = 0 GROUP BY labels._id ORDER BY labels.label;";
            else
                SQL = "SELECT _id, label FROM labels ORDER BY label;";

            // The query runs through MyDataViewer.execSQL and its result rows are read as text
            // lines from stdout.
            final RootInvoker rooter = MyDataViewer.execSQL(getDBName(), SQL);
            while (true) {
                // A null line means stdout has ended.
                String theLine = rooter.getStdout().readLine();
                if (theLine == null)
                    break;
                // Rows come back as "id|label", e.g. "12|Games" splits into id 12 and label Games.
                // A line that does not split into exactly two fields, such as a label that itself
                // contains '|', is skipped.
                final ArrayList<String> myArray = Misc.split(theLine, '|');
                if (myArray.size() == 2) {
                    final long   id    =  Long.parseLong(myArray.get(0));
                    final String label = myArray.get(1);
                    listElems.add(new id_label(LabelType.APPS_FOLDER_ORGANIZER, id, label, 0));
                }
            }
            // Waits for the query process only after stdout is fully read.
            rooter.waitFor();
        } catch (Throwable e) { e.printStackTrace(); }
        }
        
        // Checked before the app's own labels are appended, so it reflects only whether organizer
        // categories were found; if none, the header text is replaced with a prompt to install an
        // organizer.
        final boolean noAppsOrganizerCategories = listElems.isEmpty();
        if (noAppsOrganizerCategories)
            ((TextView)(findViewById(R.id.filter_appOrganizer_header))).setText(R.string.install_apps_organizer_for_full_filtering_functionality);
        
        
        /*** Add "Titanium-Backup-Labels" ***/
        TBLabels.getAll(listElems, getContext());
        
        
        /*** Create listview with all labels ***/
        final Button                     button_createLabel = (Button  ) (findViewById(R.id.button_label_create        ));
        final ListView_NoScroll          list               = (ListView_NoScroll) (findViewById(R.id.filter_list                   ));
        // The filter in force when the dialog opened; OK later compares its platformFilters
        // against the new ones to decide whether the app list must be re-sorted.
        final FilterParameters old_fp = MainActivity.currentFilterParams;
        // Must run before the adapter is built so each label's isChecked is set when the rows are
        // first drawn; it also pre-ticks platform values taken from the saved filter.
        showFilterParameters(old_fp, listElems);
        final MyArrayAdapter<id_label> theAdapter = new MyArrayAdapter<id_label>(getContext(), R.layout.filterdialog_row, listElems) {
            @Override
            public View myGetView(int position, View v, ViewGroup parent) {
                // Row views are recycled by the adapter, so every row field and listener is set
                // again on each call.
                final id_label item     =   this.getItem(position);
                
                // Colors are stored as 24-bit RGB without alpha, so full alpha is OR-ed in before
                // drawing; e.g. a stored 0x00123456 is drawn as 0xFF123456.
                final ColoredRectView  coloredRectView = (ColoredRectView ) (v.findViewById(R.id.customCategoryColorView));
                final int transparentDummyAlpha = 0xff000000;
                coloredRectView.setColor(transparentDummyAlpha | item.color);
                
                final Button button_editLabel = (Button) (v.findViewById(R.id.button_label_edit));
                final MyArrayAdapter adapter = this;
                button_editLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The editor gets this adapter so its save and delete can refresh or
                        // remove the row.
                        showFilterEditorDialog(adapter, item, getContext());
                    }
                });
                final boolean iAmTitaniumBackupLabel = (item.type == LabelType.TITANIUM_BACKUP); 
                // Only the app's own labels can be edited; INVISIBLE rather than GONE keeps the
                // row layout the same for both label types.
                button_editLabel.setVisibility( iAmTitaniumBackupLabel  ?  View.VISIBLE  :  View.INVISIBLE );
                
                final CheckBox labelCheckBox = (CheckBox) (v.findViewById(R.id.filter_label));
                labelCheckBox.setTypeface( Typeface.defaultFromStyle( iAmTitaniumBackupLabel  ?  Typeface.BOLD  :  Typeface.NORMAL ));
                // The listener is cleared first because a recycled checkbox still carries the
                // previous row's listener, and setChecked would otherwise write this row's state
                // into the previous row's item.
                labelCheckBox.setOnCheckedChangeListener(null);
                labelCheckBox.setChecked(item.isChecked);
                labelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The state lives in the id_label object, which the OK handler reads back
                        // through listElems.
                        item.isChecked = isChecked;
                    }
                });
                labelCheckBox.setText(item.label);
                
                return v;
            }
        };
        list.setAdapter(theAdapter);
        
        
        /*** Define functionality of "Create Label" button ***/
        button_createLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /************** create label and add it to Titanium-Backup's Database ************/
                final String newLabelName = getContext().getString(R.string.new_label);
                // Colors are stored without an alpha byte, like every color kept in the labels
                // table.
                final int    newColor     = 0x0000FFFF;
                
                // The new label row is written straight to CustomDB; insert returns the new row
                // id, which becomes the label's id.
                final SQLiteDatabase DB = (new CustomDB(getContext())).getWritableDatabase();
                final ContentValues values = new ContentValues();   values.put("labelName",  newLabelName);
                                                                    values.put("labelColor", newColor     );
                final long rowID = DB.insert("labels", null, values);
                DB.close();
                
                // Each write path here, for create, save and delete, calls TBLabels.invalidate and
                // then BackupRestore.backupOrDeleteMySettings_ifNeeded after the database is
                // closed.
                TBLabels.invalidate();
                BackupRestore.backupOrDeleteMySettings_ifNeeded(getContext());
                
                /************** update GUI with new label **************/
                final id_label newItem = new id_label(LabelType.TITANIUM_BACKUP, rowID, newLabelName, newColor);
                // Inserted at position 0 so the new label shows at the top of the list before the
                // editor opens on it.
                theAdapter.insert(newItem, 0);
                
                /************** immediately popup label editor **************/
                showFilterEditorDialog(theAdapter, newItem, getContext());
            }
        });
        
        
        /*** Define functionality of "Filter by OS" button ***/
        final Button button_filter_by_platform = (Button   ) (findViewById(R.id.button_filter_by_platform));
        button_filter_by_platform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A progress dialog stays up while every archive's properties are read on a worker
                // thread; the UI is built afterwards on the thread that owns mHandler.
                final ProgressDialog myProgressDialog = new MyProgressDialog(MyFilterDialog.this.getContext());
                myProgressDialog.setMessage(getContext().getString(R.string.please_wait));
                myProgressDialog.show();
                // The Handler is created on the UI thread inside the click handler, so runnables
                // posted to it later run on that thread.
                final Handler mHandler = new Handler();
                (new Thread() {
                    @Override
                    public void run() {
                        /*** Read properties of all archives and collect data ***/
                        for (String packageName : BackupArchives.getArchivedPackagesList())
                        for (BackupArchives.ArchiveEntry archiveEntry : BackupArchives.getArchiveFilesForPackage(packageName).values())
                        {
                            // Archives with no readable properties are skipped. Every property
                            // value found in any archive becomes a key in its PropValues.
                            final Properties props = BackupArchives.getPropertiesForArchive(archiveEntry);
                            if (props != null)
                                for (PropValues myPropValue : MyFilterDialog.this.allPropValues)
                                    myPropValue.grabFromProps(props);
                        }
                        
                        /*** Create GUI ***/
                        mHandler.post(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                myProgressDialog.dismiss();

                                // Checkbox groups are inserted into this parent layout right after
                                // each property's header.
                                final ViewGroup  parent_layout = (ViewGroup) (findViewById(R.id.filters_parent_layout));
                                final LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                for (PropValues myPropValues : MyFilterDialog.this.allPropValues)
                                {
                                    // Headers are shown only for properties that have at least one
                                    // value; a property with no values keeps its header as the
                                    // layout defines it.
                                    final View theHeaderView = parent_layout.findViewById(myPropValues.headerViewId);

                                    if (myPropValues.size() > 0)
                                    {
                                        theHeaderView.setVisibility(View.VISIBLE);
                                        // The index is incremented before each insert, so with the
                                        // header at child index 5 the checkboxes go to 6, 7, 8 and
                                        // so on, in sorted value order and directly under the
                                        // header.
                                        int insertViewAtIdx = parent_layout.indexOfChild(theHeaderView);


                                        // The keys include values read from archives and values
                                        // added from the saved filter by showFilterParameters.
                                        for (final String valueAsString : myPropValues.keySet())
                                        {
                                            // Inflated without a parent; addView below attaches
                                            // it.
                                            final CheckBox checkBox = (CheckBox) vi.inflate(R.layout.my_checkbox, null);
                                            checkBox.setText( myPropValues.getUserFriendlyText(valueAsString) );
                                            // A value equal to this device's own value is drawn
                                            // bold.
                                            if (myPropValues.isSameAsSystem(valueAsString))
                                                checkBox.setTypeface(Typeface.create(checkBox.getTypeface(), Typeface.BOLD));

                                            // The listener is set before setCheckbox so applying
                                            // the remembered state also goes through
                                            // PropValues.setChecked.
                                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    myPropValues.setChecked(valueAsString, isChecked);
                                                }
                                            });

                                            // Maps the value to this checkbox and ticks it if the
                                            // value is already in checkedValues.
                                            myPropValues.setCheckbox(valueAsString, checkBox);

                                            insertViewAtIdx++;
                                            parent_layout.addView(checkBox, insertViewAtIdx);
                                        }
                                    }
                                }
                                // The button is hidden after one run so the groups are never
                                // inserted twice.
                                button_filter_by_platform.setVisibility( View.GONE );
                            }
                        });
                    }
                }).start();
            }
        });
        
        
        /*** Define functionality of "Clear" button ***/
        final Button button_clear = (Button  ) (findViewById(R.id.filter_clear));
        // Resets every control to a default FilterParameters; labels and platform values are
        // unticked, but nothing is applied or saved until OK.
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterParameters(new FilterParameters(), listElems);
                // Needed because the labels' isChecked fields changed without the adapter's
                // knowledge.
                theAdapter.notifyDataSetChanged();
            }
        });
        
        /*** Define functionality of "OK" button ***/
        final Button button_ok = (Button  ) (findViewById(R.id.filter_apply));
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is taken from the controls; the defaults from the constructor are
                // all overwritten.
                final FilterParameters fp = new FilterParameters();
                fp.appType_all               = ((RadioButton)(findViewById(R.id.filter_appType_all           ))).isChecked();
                fp.appType_uninstAppsOnly    = ((RadioButton)(findViewById(R.id.filter_appType_notInstalled  ))).isChecked();
                fp.appType_userAppsOnly      = ((RadioButton)(findViewById(R.id.filter_appType_user          ))).isChecked();
                fp.appType_systemAppsOnly    = ((RadioButton)(findViewById(R.id.filter_appType_system        ))).isChecked();
                fp.appStatus_all             = ((RadioButton)(findViewById(R.id.filter_appStatus_all         ))).isChecked();
                fp.appStatus_backedUp        = ((RadioButton)(findViewById(R.id.filter_appStatus_backedUp    ))).isChecked();
                fp.appStatus_notBackedUp     = ((RadioButton)(findViewById(R.id.filter_appStatus_notBackedUp ))).isChecked();
                fp.appTemperature_all         = ((RadioButton)(findViewById(R.id.filter_appTemperature_all        ))).isChecked();
                fp.appTemperature_notFrozen   = ((RadioButton)(findViewById(R.id.filter_appTemperature_not_frozen))).isChecked();
                fp.appTemperature_frozen      = ((RadioButton)(findViewById(R.id.filter_appTemperature_frozen     ))).isChecked();
                fp.appLocation_all            = ((RadioButton)(findViewById(R.id.filter_appLocation_all           ))).isChecked();
                fp.appLocation_internal        = ((RadioButton)(findViewById(R.id.filter_appLocation_internal       ))).isChecked();
                fp.appLocation_external        = ((RadioButton)(findViewById(R.id.filter_appLocation_external       ))).isChecked();
                // Lowercased here so the applier can match it against lowercased app labels.
                fp.filter_appName             = ((EditText   )(findViewById(R.id.filter_appName                   ))).getText().toString().toLowerCase();
                // Holds references to the label objects themselves, so they carry their current
                // label text, which the applier joins into the title.
                fp.listElems_selected         = new Vector<id_label>();
                for (id_label listElem: listElems)
                    if (listElem.isChecked)
                        fp.listElems_selected.add(listElem);
                
                // Only properties with at least one ticked value are added, so an empty map means
                // no platform filter at all.
                fp.platformFilters = new HashMap<String, HashSet<String>>();
                for (PropValues propValues : MyFilterDialog.this.allPropValues) {
                    // The map receives this PropValues' own set object.
                    final HashSet<String> checked = propValues.getCheckedValues();
                    if ( ! checked.isEmpty())
                        fp.platformFilters.put(propValues.getPropName(), checked);
                }

                // The filter is prepared on a worker thread behind a progress dialog, because
                // resolving labels can query a database through a separate process.
                final ProgressDialog myProgressDialog = new MyProgressDialog(MyFilterDialog.this.getContext());
                myProgressDialog.setMessage(getContext().getString(R.string.please_wait));
                myProgressDialog.show();
                final Handler mHandler = new Handler();
                (new Thread() {
                    @Override
                    public void run() {
                        // Resolves the labels to packages and hands the applier to mainActivity;
                        // this must finish before currentFilterApplier runs.
                        createAndPrepareFilter(fp, MyFilterDialog.this.mainActivity);
                        
                        // HashMap equality compares contents, e.g. an old empty map against a new
                        // {model: {X}} differs, so the list is re-sorted with
                        // MainActivity.currentFilterParams as read at that point, after
                        // createAndPrepareFilter has run. When the platform choice is unchanged
                        // the sort is skipped.
                        if ( ! fp.platformFilters.equals(old_fp.platformFilters))
                            MyAppInfo.sortDataElements(MainActivity.getListElems_all(),
                                                                    MainActivity.currentFilterParams,
                                                                    MyFilterDialog.this.mainActivity);
                        // List and title updates and dialog dismissal happen on the UI thread.
                        mHandler.post(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                // The applier rebuilds the visible list and title.
                                MainActivity.currentFilterApplier.run();
                                // Saved only after the filter has been applied, so the file holds
                                // the last applied filter.
                                MyFilterDialog.saveFilter(fp, MyFilterDialog.this.mainActivity);
                                
                                // The filter dialog is dismissed before the progress dialog.
                                MyFilterDialog.this.dismiss();
                                myProgressDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
        
        // Optionally keeps the soft keyboard hidden when the dialog opens, so the name field does
        // not pull it up.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (SettingsActivity.getPref_hideKeyboardInFiltersScreen(prefs))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Copies a FilterParameters into the controls: radio buttons and name field directly, label
     * ticks by matching identity, and platform ticks through each PropValues. Used both to show
     * the current filter and, with a fresh instance, to clear.
     */
    private void showFilterParameters(FilterParameters old_fp, Vector<id_label> listElems) {
        ((RadioButton) (findViewById(R.id.filter_appStatus_all        ))).setChecked(      old_fp.appStatus_all        );
        ((RadioButton) (findViewById(R.id.filter_appStatus_backedUp   ))).setChecked(      old_fp.appStatus_backedUp   );
        ((RadioButton) (findViewById(R.id.filter_appStatus_notBackedUp))).setChecked(      old_fp.appStatus_notBackedUp);
        
        ((RadioButton) (findViewById(R.id.filter_appType_all          ))).setChecked(      old_fp.appType_all          );
        ((RadioButton) (findViewById(R.id.filter_appType_notInstalled ))).setChecked(      old_fp.appType_uninstAppsOnly);
        ((RadioButton) (findViewById(R.id.filter_appType_user         ))).setChecked(      old_fp.appType_userAppsOnly );
        ((RadioButton) (findViewById(R.id.filter_appType_system       ))).setChecked(      old_fp.appType_systemAppsOnly);
        
        ((RadioButton) (findViewById(R.id.filter_appTemperature_all         ))).setChecked( old_fp.appTemperature_all         );
        ((RadioButton) (findViewById(R.id.filter_appTemperature_not_frozen  ))).setChecked( old_fp.appTemperature_notFrozen   );
        ((RadioButton) (findViewById(R.id.filter_appTemperature_frozen      ))).setChecked( old_fp.appTemperature_frozen      );
        
        ((RadioButton) (findViewById(R.id.filter_appLocation_all            ))).setChecked( old_fp.appLocation_all            );
        ((RadioButton) (findViewById(R.id.filter_appLocation_internal       ))).setChecked( old_fp.appLocation_internal       );
        ((RadioButton) (findViewById(R.id.filter_appLocation_external       ))).setChecked( old_fp.appLocation_external       );
        
        ((EditText   ) (findViewById(R.id.filter_appName                    ))).setText(    old_fp.filter_appName            );

        // Keys combine enum name and id, e.g. "TITANIUM_BACKUP:12", so an organizer label and one
        // of the app's own labels with the same numeric id stay distinct.
        final Set<String> selectedIDs = new HashSet<String>();
        for (id_label tmp : old_fp.listElems_selected) selectedIDs.add(  tmp.type + ":" + tmp.id  );        
        // Labels are matched by type and id. The saved entries may carry old label text, but the
        // displayed label and color come from the current list.
        for (id_label tmp : listElems                ) tmp.isChecked = (selectedIDs.contains(tmp.type + ":" + tmp.id));

        // All ticks are removed first so values ticked earlier in this dialog do not survive a
        // Clear.
        for (PropValues myPropValues : this.allPropValues) {
            myPropValues.uncheckAll();
            
            // A property absent from the map keeps no ticked values; each saved value is re-ticked
            // and, if new, added to the map with a null checkbox.
            final Set<String> checked = old_fp.platformFilters.get(myPropValues.getPropName());
            if (checked != null) {
                for (String text : checked) {
                    myPropValues.setChecked(text, true);
                }
            }
        }
    }

    /**
     * Builds the path of the organizer app's database under the data directory, preferring the
     * folder organizer when both flags are set. Callers reach it only when one of the organizer
     * flags is set; otherwise it throws.
     */
    private static String getDBName() {
        final String packageName = MainActivity.HAS_FOLDER_ORGANIZER  ?  "com.abcOrganizer"  :
                                             MainActivity.HAS_APPS_ORGANIZER   ?  "com.google.code.appsorganizer" : null;
        if (packageName == null)
            throw new RuntimeException();
        return SystemInfo.getDataDir() + packageName + "/databases/data";
    }
    
    /**
     * Runs off the UI thread. It resolves the selected labels to a set of package names once, then
     * builds a Runnable that filters MainActivity.getListElems_all() by label, type, backup
     * status, frozen state, location and name, builds the title, and calls
     * mainActivity.setListElems. Both the Runnable and fp go to mainActivity.setFilterApplier. IO
     * and interrupt failures while querying are printed and the applier is not handed over.
     */
    public static void createAndPrepareFilter(FilterParameters fp, MainActivity mainActivity) {
        // elems collects organizer label ids for the SQL IN list; elems_text collects every
        // selected label's text for the title.
        String elems      = "";
        String elems_text = "";
        for (id_label listElem: fp.listElems_selected) {
            if (listElem.type == LabelType.APPS_FOLDER_ORGANIZER)
                elems += ("," + listElem.id);
            elems_text += (", " + listElem.label);
        }
        final boolean noCheckboxWasSelected = fp.listElems_selected.isEmpty();
        // The leading separators are cut off: ",3,7" becomes "3,7" and ", Work, Games" becomes
        // "Work, Games".
        if (!elems.equals(""))
            elems = elems.substring(1);
        // elems_text is non-empty whenever any label was selected, since every selected label adds
        // ", " plus its text.
        if (!noCheckboxWasSelected)
            elems_text = elems_text.substring(2);
        
        // The package set is filled once here and then captured by the applier, so running the
        // applier again does not query any database.
        try {
            /*** Generate appropriate list of packages associated with specified filters ***/
            final Set<String> filteredPackages = new HashSet<String>();
            {
                /**** Access "Apps-organizer" database ****/
                if (!noCheckboxWasSelected) {
                    // Both queries return package names of apps assigned to any selected organizer
                    // label; the folder organizer needs a join from apps to apps_labels.
                    String SQL = null;
                    if (MainActivity.HAS_FOLDER_ORGANIZER)
                             SQL = "SELECT apps.package FROM apps INNER JOIN apps_labels ON apps._id = apps_labels.id_app WHERE apps_labels.id_label IN (" + elems + ");";
                    else if (MainActivity.HAS_APPS_ORGANIZER )
                             SQL = "SELECT package FROM apps_labels WHERE id_label IN (" + elems + ");";
                    if (SQL != null) {
                        // Only the first pipe-separated field of each row is used as the package
                        // name.
                        final RootInvoker rooter = MyDataViewer.execSQL(getDBName(), SQL);
                        try {
                            while (true) {
                                String theLine = rooter.getStdout().readLine();
                                if (theLine == null)
                                    break;
                                final ArrayList<String> myArray = Misc.split(theLine, '|');
                                filteredPackages.add(myArray.get(0));
                            }
                        } finally {
                            // Waits for the query process even when reading fails.
                            rooter.waitFor();
                        }
                    }
                

                    /**** Access "Titanium-Backup labels" table ****/
                    for (id_label listElem: fp.listElems_selected) {
                        // The app's own labels are resolved through TBLabels and merged into the
                        // same set, so selecting several labels of either type keeps any app
                        // matching at least one of them.
                        if (listElem.type == LabelType.TITANIUM_BACKUP)
                            filteredPackages.addAll( TBLabels.getPackagesForLabel(listElem, mainActivity) );
                    }
                }
            }


            // A final copy of the title text for capture by the Runnable.
            final String finalElems_text = elems_text;
            // Each test below must pass for an app to be kept, checked in order: label, app type,
            // backup status, frozen state, location, name.
            final Runnable filterApplier = new Runnable() {
                @Override
                public void run() {
                    /*** Generate new filtered elements list ***/
                    ArrayList<MyAppInfo> new_listElems = new ArrayList<MyAppInfo>();
                    // Works over the full app list each time it runs, so apps added to that list
                    // later are also tested.
                    for (MyAppInfo elem: MainActivity.getListElems_all()) {

                        /** Check: filtering by category **/
                        if (filteredPackages.contains(elem.packageName) || noCheckboxWasSelected) {

                        /** Check: filtering by User-app / System-app / Uninstalled **/
                        if (fp.appType_all || (fp.appType_uninstAppsOnly && !elem.appExistsOrIsVirtual()) || (fp.appType_userAppsOnly && elem.appExists() && elem.isUserApp()) || (fp.appType_systemAppsOnly && elem.appExistsOrIsVirtual() && elem.isSystemApp()))
                        {
                            /** Check: filtering by BackedUp / Not-backedUp **/
                            boolean archiveExistsForApp = ! BackupArchives.getArchiveFilesForPackage(elem.packageName).isEmpty();
                            // The backed-up test is true when the package has at least one archive
                            // file.
                            if (fp.appStatus_all || (fp.appStatus_backedUp && archiveExistsForApp) || (fp.appStatus_notBackedUp && !archiveExistsForApp))
                            {
                                /** Check: filtering by Frozen / Not-frozen **/
                                final boolean appIsFrozen = elem.isAppDisabled();
                                // Frozen means elem.isAppDisabled(); the all option keeps both.
                                if (fp.appTemperature_all  ||  ((fp.appTemperature_notFrozen  && !appIsFrozen)
                                                              || (fp.appTemperature_frozen     &&  appIsFrozen) ))
                                {
                                    /** Check: filtering by Internal / External **/
                                    if (fp.appLocation_all  || (elem.appExists() && (fp.appLocation_external == elem.isAppStoredExternally())) )
                                    {
                                        /** Check: filtering by string **/
                                        if ( fp.filter_appName.length() == 0  || elem.appGuiLabel.toLowerCase().contains(fp.filter_appName))
                                        {
                                            /** Actual adding of element **/
                                            new_listElems.add(elem);
                                        }
                                    }
                                }
                            }
                        }
                        }
                    }

                    /*** Change title ***/
                    String new_title = "";
                    if (fp.filter_appName.length() != 0)
                        new_title += ("\"" + fp.filter_appName + "\" " + mainActivity.getString(R.string.in) + " ");
                    // The title starts with the quoted name filter and the localized word from
                    // R.string.in when a name is set, then either R.string.ALL or the joined label
                    // names, then suffixes in a fixed order: platform, frozen state, location, app
                    // type, backup status. E.g. name "cam" with no labels gives the quoted name,
                    // the R.string.in text, then the R.string.ALL text.
                    new_title += noCheckboxWasSelected ? mainActivity.getString(R.string.ALL) : finalElems_text;
                    if ( ! fp.platformFilters.isEmpty())
                        new_title += (" " + mainActivity.getString(R.string.by_platform));
                    /** if notFrozen, frozen or none of them **/
                    if (fp.appTemperature_notFrozen)
                        new_title += (" " + mainActivity.getString(R.string.not_frozen));
                    else
                    if (fp.appTemperature_frozen)
                        new_title += (" " + mainActivity.getString(R.string.frozen));
                    /** if internal, external or none of them **/
                    if (fp.appLocation_internal)
                        new_title += (" " + mainActivity.getString(R.string.location_internal));
                    else
                    if (fp.appLocation_external)
                        new_title += (" " + mainActivity.getString(R.string.location_external));
                    /** if notInstalled, userApps, systemApps or none of them **/
                    if (fp.appType_uninstAppsOnly)
                        new_title += (" " + mainActivity.getString(R.string.uninstalled));
                    else
                    if (fp.appType_userAppsOnly)
                        new_title += (" " + mainActivity.getString(R.string.user));
                    else
                    if (fp.appType_systemAppsOnly)
                        new_title += (" " + mainActivity.getString(R.string.system));
                    /** if backedUp, notBackedUp or none of them **/
                    if (fp.appStatus_backedUp)
                        new_title += (" " + mainActivity.getString(R.string.backed_up));
                    else
                    if (fp.appStatus_notBackedUp)
                        new_title += (" " + mainActivity.getString(R.string.not_backed_up));

                    /*** Update GUI ***/
                    mainActivity.setListElems(new_listElems, new_title);
                } //run()
            }; //Runnable
            // The applier is handed over together with the parameters it was built from.
            mainActivity.setFilterApplier(fp, filterApplier);

        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) { e.printStackTrace();
        }
    }
    
    /**
     * Walks the map's keys from the last backwards and returns the first date whose archive passes
     * the current platform filter, or null if none passes or the map is empty. With an empty
     * platform filter the last key is returned.
     */
    public static Calendar getLatestDateForPlatform(SortedMap<Calendar, BackupArchives.ArchiveEntry> existingArchives, FilterParameters currentFilterParams) {
        final ArrayList<Calendar> tmpArray = new ArrayList<Calendar>(existingArchives.keySet());
        // Keys are copied to a list so they can be indexed from the end; the pre-decrement makes
        // the first index read size minus one.
        int idx = tmpArray.size(); 
        
        while (--idx >= 0) {
            final Calendar thisDate = tmpArray.get(idx); 
            if ( archiveEntryMatchesPlatform(existingArchives.get(thisDate), currentFilterParams) )
                 return thisDate;
        }
        
        return null;
    }
    
    /**
     * An archive passes when, for every filtered property, its own value is one of the accepted
     * values: values within one property are alternatives, and all filtered properties must match.
     * E.g. with filters {model: {A, B}, release: {X}}, an archive with model B and release X
     * passes, one with model B and release Y fails.
     */
    public static boolean archiveEntryMatchesPlatform(BackupArchives.ArchiveEntry archiveEntry, FilterParameters currentFilterParams) {
        final HashMap<String, HashSet<String>> platformFilters = currentFilterParams.platformFilters;
        if (platformFilters.isEmpty())
            return true;
        // With any platform filter active, an archive whose properties cannot be read fails.
        final Properties props = BackupArchives.getPropertiesForArchive(archiveEntry);
        if (props == null)
            return false;
        
        for (String filtered_prop : platformFilters.keySet()) {
            final HashSet<String> filtered_values = platformFilters.get(filtered_prop);
            // A property missing from the archive gives null, which is not in the accepted set, so
            // the archive fails.
            final String backup_value = props.getProperty(PropValues.PREFIX + filtered_prop);
            if ( ! filtered_values.contains(backup_value))
                return false;
        }
        return true;
    }
    
    /**
     * Serializes the whole FilterParameters, labels and platform sets included, to the fixed file;
     * a write failure is only printed and the previous file content may remain.
     */
    private static void saveFilter(FilterParameters fp, Context context) {
        try {
            final ObjectOutput out = new ObjectOutputStream( new FileOutputStream(SystemInfo.getSharedPrefsDir(context) + FILTER_FILENAME) );
            out.writeObject(fp);
            out.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * Reads back what saveFilter wrote. If the file is missing, unreadable or of an unknown class,
     * a default FilterParameters is returned instead. Loaded labels have color 0 and isChecked
     * false, since those fields are transient.
     */
    public static FilterParameters loadFilter_orDefault(Context context) {
        try {
            final ObjectInput in = new ObjectInputStream( new FileInputStream(SystemInfo.getSharedPrefsDir(context) + FILTER_FILENAME) );
            try {
                final FilterParameters ret = (FilterParameters) in.readObject();
                return ret;
            } finally {
                in.close();
            }
        }
        catch (IOException e) { e.printStackTrace(); }
        catch (ClassNotFoundException e) { e.printStackTrace(); }
            
        return new FilterParameters(); //if an Exception occured
    }



    /*************************************************************************/
    private static void showFilterEditorDialog(final MyArrayAdapter<id_label> theAdapter, final id_label item, Context context) {
        (new Dialog(context) {
            // Working color for this editor; it changes only the local copy until Save writes it
            // to the item and the database.
            private int theColor;
            {
                // An instance initializer copies the label's current color when the dialog object
                // is created.
                this.theColor = item.color;
            }
            
            // Sets up the editor for one of the app's own labels: name field, app assignment,
            // color choice, save and delete. The name, color and app set edited here are written
            // only when Save is pressed; dismissing without saving discards them.
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setTitle(R.string.edit_label);
                setContentView(R.layout.edit_label);

                final EditText editText_labelName = (EditText) (findViewById(R.id.editText_label_name));
                final Button   button_chooseLabelColor  = (Button  ) (findViewById(R.id.button_label_choose_color  ));
                final Button   button_addRemoveApps     = (Button  ) (findViewById(R.id.button_label_add_remove_apps    ));
                final Button   button_saveLabel   = (Button  ) (findViewById(R.id.button_label_save    ));
                final Button   button_deleteLabel = (Button  ) (findViewById(R.id.button_label_delete  ));

                editText_labelName.setText(item.label);

                // Loaded once when the editor opens; the add/remove step edits this set and Save
                // writes it back.
                final Set<String> packagesForLabel = new HashSet<String>( TBLabels.getPackagesForLabel(item, getContext()) );
                // Opens a batch selection dialog listing every known app with the label's current
                // apps pre-selected.
                button_addRemoveApps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A copy, so inserting placeholder entries below does not change the main
                        // activity's list.
                        final ArrayList<MyAppInfo> availableApps = new ArrayList<MyAppInfo>(MainActivity.getListElems_all());
                        final Map<String, MyAppInfo> packageName_to_availableApp = new HashMap<String, MyAppInfo>();
                        for (MyAppInfo app : availableApps)
                            packageName_to_availableApp.put(app.packageName, app);


                        // Packages assigned to the label but missing from the app list get a
                        // placeholder MyAppInfo labelled with the package name and placed at the
                        // top, so they can still be shown and deselected.
                        final Set<MyAppInfo> selectedApps = new HashSet<MyAppInfo>();
                        for (String packageName : packagesForLabel) {
                            MyAppInfo app = packageName_to_availableApp.get(packageName);
                            if (app == null) {
                                app = new MyAppInfo(packageName, false, getContext().getPackageManager());
                                app.appGuiLabel = packageName;
                                availableApps.add(0, app);
                            }
                            selectedApps.add(app);
                        }

                        // The confirm callback replaces the whole package set with the apps left
                        // selected; nothing reaches the database until Save.
                        final Dialog dialog = new MyBatchConfirmDialog(availableApps, selectedApps, getContext().getString(R.string.editing_label_x, item.label), getContext().getString(R.string.ok),
                            false, false, true, getContext(),
                            new MyBatchConfirmDialog.RunnableForApps() {
                                @Override
                                public void run(ArrayList<MyAppInfo> items, boolean shouldBackupApp, boolean shouldBackupData, Processes.MyMode backupMode) {
                                    packagesForLabel.clear();
                                    for (MyAppInfo elem : items)
                                        packagesForLabel.add(elem.packageName);
                                }
                            });
                        dialog.show();
                    }
                });

                // Opens a color picker seeded with the current color made opaque.
                button_chooseLabelColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ColorPickerDialog.OnColorChangedListener gagaListener = new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // The alpha byte is masked off so stored colors stay 24-bit RGB,
                                // matching what the row drawing and the picker seed expect.
                                theColor = 0xFFFFFF & color;
                            }
                        };
                        final int transparentDummyAlpha = 0xFF000000;
                        (new ColorPickerDialog(getContext(), gagaListener, theColor | transparentDummyAlpha)).show();
                    }
                });

                // Writes the trimmed name, the color and the app assignments, then refreshes the
                // list row and closes the editor.
                button_saveLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The in-memory item changes first, so the list row reflects the new name
                        // and color after notifyDataSetChanged.
                        item.label = editText_labelName.getText().toString().trim();
                        item.color = theColor;
                        
                        /************** update database ************/
                        final SQLiteDatabase DB = (new CustomDB(getContext())).getWritableDatabase();
                        final ContentValues values = new ContentValues();
                        values.put("labelName",  item.label);
                        values.put("labelColor", item.color);
                        // The row is matched by the label's numeric id.
                        DB.update("labels", values, "_id = " + item.id, null);
                        // App assignments are written through the same open database before it is
                        // closed.
                        TBLabels.saveLabelAssignments_byLabel(DB, item, packagesForLabel);
                        DB.close();
                        // Called after closing the database, as in the create and delete paths.
                        TBLabels.invalidate();
                        BackupRestore.backupOrDeleteMySettings_ifNeeded(getContext());
                        
                        
                        /************** update GUI ************/
                        theAdapter.notifyDataSetChanged();
                        
                        // Closes only the editor; the filter dialog stays open with the updated
                        // row.
                        dismiss();
                    }
                });
                
                // A label still used by a schedule or by the online-sync label setting is not
                // deleted and a toast tells the user why. Otherwise the row leaves the list first,
                // then the database row is deleted.
                button_deleteLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*********** check that label is not used in Scheduler *************/
                        final SQLiteDatabase DB1 = (new SchedulerDB(getContext())).getReadableDatabase();
                        // Any row in the scheduler's channels table whose filterByLabelId equals
                        // this label's id blocks the delete.
                        final Cursor cursor = DB1.query("channels", new String[] { "_id" }, "filterByLabelId = " + item.id, null, null, null, null);
                        final boolean schedulesAreUsingThisLabel = cursor.moveToNext();
                        cursor.close();
                        DB1.close();
                        
                        if (schedulesAreUsingThisLabel)
                            Toast.makeText(getContext(), R.string.cannot_delete_label_because_in_use_by_schedules, Toast.LENGTH_SHORT).show();
                        else {
                            /*********** check that label is not used in Online Syncing *************/
                            final Set<Long> chosenLabelsForDropboxSync = LabelsChooser_Pref.getChosenLabels(  SettingsActivity.getPref_dropboxBackupLabels( PreferenceManager.getDefaultSharedPreferences(getContext()) )  );
                            // The chosen labels come from the sync preference as a set of ids; the
                            // long id is boxed to Long for the lookup.
                            final boolean dropboxSyncIsUsingThisLabel = chosenLabelsForDropboxSync.contains(item.id);
                            
                            if (dropboxSyncIsUsingThisLabel)
                                Toast.makeText(getContext(), R.string.cannot_delete_label_because_in_use_by_dropbox_sync, Toast.LENGTH_SHORT).show();
                            else {
                        
                                /************** update GUI ************/
                                theAdapter.remove(item);


                                /************** update database ************/
                                final SQLiteDatabase DB2 = (new CustomDB(getContext())).getWritableDatabase();
                                // Only the labels row is deleted here.
                                DB2.delete("labels", "_id = " + item.id, null);
                                DB2.close();
                                TBLabels.invalidate();
                                BackupRestore.backupOrDeleteMySettings_ifNeeded(getContext());

                                // Refreshes the list after the removal; closing the editor
                                // follows.
                                theAdapter.notifyDataSetChanged();

                                dismiss();
                            }
                        }
                    }
                });
            }
        }).show();
    }
}
