/*
 * Copies the update-binary asset for the current CPU architecture into a zip being built, at the
 * path recovery update zips use for their installer. If the asset is missing, a warning is logged
 * and nothing is written. notifyResult needs notification to be set first. It dismisses that
 * display, shows a success or failure toast naming the file, then releases it.
 */
package app.backup;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateBinaryWriter
{

	static final String tag = app.backup.UpdateBinaryWriter.class.getName();
    ProgressDisplay notification;

    public UpdateBinaryWriter()
    {
    }

	/**
	 * The asset stream is closed in finally, and the zip entry is closed only after a copy that
	 * succeeded.
	 */
	public static void writeUpdateBinary(ZipOutputStream zipoutputstream, Context context)
        throws IOException
    {
        AssetManager assetmanager = context.getAssets();
        
        try
        {
            InputStream inputstream = assetmanager.open(MainActivity.assetName("update-binary", MainActivity.ArchKind.CURRENT));
            try
            {
                zipoutputstream.putNextEntry(new ZipEntry("META-INF/com/google/android/update-binary"));
                ShellUtils.copyStream(inputstream, zipoutputstream);
            }
            finally
            {
                inputstream.close();
            }
            zipoutputstream.closeEntry();
            
        }
        catch(FileNotFoundException filenotfoundexception)
        {
        	// Only a missing asset is tolerated. The warning names AppContext.cpuArch, and the zip
        	// gets no update-binary entry.
        	Log.w(UpdateBinaryWriter.tag, (new StringBuilder()).append("update-binary not found in assets for architecture: ").append(AppContext.cpuArch.name()).toString());
        }                        
    }

    /**
     * flag selects the success or the failure message; both are formatted with the file's absolute
     * path.
     */
    public final void notifyResult(boolean flag, File file, Context context)
    {
        notification.dismiss();
        ProgressDisplay progressdisplay = notification;
        String s;
        if(flag)
            s = context.getString(2131165572, new Object[] {file.getAbsolutePath()});
        else
            	s = context.getString(2131165573, new Object[] {file.getAbsolutePath()});
        progressdisplay.showToast(s, 8, null);
        progressdisplay.release();
    }
}
