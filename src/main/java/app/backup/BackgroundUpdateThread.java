/*
 * Worker thread that recomputes the sizes of every entry in MainActivity's app list, passing the
 * same flag to each entry, and then hands control back through the handler.
 */
package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.Vector;

public final class BackgroundUpdateThread extends Thread
{
    public BackgroundUpdateThread(MainActivity activity, boolean flag, Handler h, ProgressDialog dialog_)
    {
        this.activity = activity;
        this.flag = flag;
        this.handler = h;
        this.dialog = dialog_;
    }
    
    public final void run()
    {
        for (AppEntry entry : (Vector<AppEntry>) MainActivity.getAppList())
        {
            entry.computeSizes(this.flag);
        }
        
        // This is posted only after every entry is done, so the follow-up sees all the new sizes
        // and runs on the handler's thread rather than this one.
        this.handler.post(new ShowDialogAction(this));
    }
    
    private boolean flag;
    private Handler handler;
    final MainActivity activity;
    final ProgressDialog dialog;
}
