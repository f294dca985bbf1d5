/*
 * Handles a pick from a dialog list of ExtraInfo data types by exporting the chosen type to an XML
 * file or by sharing it. In file mode LicenseChecker must be initialized, otherwise the device
 * vibrates and a toast is shown. The file is then named from a per-type prefix and the formatted
 * time, placed in the download directory and opened, and the stream goes to ExtraInfo.runTransfer
 * with a RenameOwner callback. In share mode the type maps to a request code, and
 * MainActivity.shareFile is called with text/xml.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class ExportClickListener2 implements android.content.DialogInterface.OnClickListener
{

    public ExportClickListener2(MainActivity activity, boolean boolean1, InflatingArrayAdapter inflatingArrayAdapter)
    {
        this.activity = activity;
        exportToFile = boolean1;
        adapter = inflatingArrayAdapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i)
    {
        // The license check applies only to export to a file; share mode skips it.
        if(exportToFile && !LicenseChecker.isInitialized())
        {
            Vibrator vibrator = (Vibrator)activity.getSystemService("vibrator");
            vibrator.vibrate(50L);
            String showLicenseReqMsg = ToastHelper.appContext.getString(2131165600);
            ToastHelper.showToast(showLicenseReqMsg, 0);
            return;
        }
        // The dialog index i is used as the adapter position, so the adapter order must match the
        // dialog items.
        ExtraInfo.DataType dataType = (ExtraInfo.DataType)adapter.getItem(i);
        if(exportToFile)
        {
            File downloadURL = BackupActionDialog.getDownloadDir();
            long timestamp = System.currentTimeMillis();
            String fileNamePrefix;
            switch(dataType) 
            {
                default:
                    throw new RuntimeException();

                case WIFI_NETWORKS:
                    fileNamePrefix = "wifi-networks";
                    break;
                case MESSAGES:
                    fileNamePrefix = "messages";
                    break;
                case BOOKMARKS:
                    fileNamePrefix = "bookmarks";
                    break;
                case CALL_LOG:
                    fileNamePrefix = "calls";
                    break;
            }

            String timestampText = Utils.formatDate(timestamp);
            // For example a BOOKMARKS export gives bookmarks-<formatted time>.xml; the same
            // timestamp and name are passed on to RenameOwner.
            StringBuilder fileNameBuilder = (new StringBuilder()).append(fileNamePrefix).append("-").append(timestampText).append(".xml");
            String fileName = fileNameBuilder.toString();
            final File exportFile = new File(downloadURL, fileName);
            FileOutputStream fileoutputstream;
            try
            {
                // If the file can't be opened, the error is logged, a toast with the absolute path
                // is shown, and the method returns without a transfer.
                fileoutputstream = new FileOutputStream(exportFile);
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                String logTag = MainActivity.getLogTag();
                Log.e(logTag, "Cannot write to file.", filenotfoundexception);
                int showToastMsg = 2131165573;
                Object absolutePath = exportFile.getAbsolutePath();
                Object parms[] = new Object[] {
                    absolutePath
                };
                String msg = activity.getString(showToastMsg, parms);
                byte duration = 1;
                ToastHelper.showToast(msg, duration);
                return;
            }
            RenameOwner exportCallback = new RenameOwner(this, exportFile, dataType, timestamp, fileName);
            // The open stream goes to runTransfer together with the callback; this method doesn't
            // close it.
            ExtraInfo.runTransfer(dataType, true, fileoutputstream, null, activity, exportCallback);
            return;
        }
        int shareMsg = 2131166322;
        String msg = activity.getString(shareMsg);
        int shareRequestId;
        // Each type maps to its own request code from 9 to 12, which is passed to shareFile.
        switch(dataType) 
        {
            default:
                throw new RuntimeException();

            case MESSAGES:
                shareRequestId = 11;
                break;

            case BOOKMARKS:
                shareRequestId = 9;
                break;

            case CALL_LOG:
            	shareRequestId = 10;
                break;

            case WIFI_NETWORKS:                  
            	shareRequestId = 12;               
                break;
        }
        String mimeType = "text/xml";
        MainActivity.shareFile(activity, msg, mimeType, shareRequestId);       
    }

    private InflatingArrayAdapter adapter;
    final MainActivity activity;
    private boolean exportToFile;

}
