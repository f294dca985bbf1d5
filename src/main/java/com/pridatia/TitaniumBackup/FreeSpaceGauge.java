/*
 * Shows total and free space of one storage location in a view holding a progress bar and two text
 * fields. The constructor resolves the directory from the Type and looks up the child views once.
 * refresh reads StatFs for that directory, fills the texts and the bar, and hides the whole view
 * when the location is unusable or reports zero blocks.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.tools.Numbers;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

public final class FreeSpaceGauge {
	
	public static enum Type {
		INTERNAL,
		SAMSUNG_DBDATA,
		SD_CARD,
		SD_CARD_EXT234,
		SAMSUNG_EXT_SD_CARD,
	}
	
	private final String directory;
	private final Type type;
	private final View theView;
	private final ProgressBar progressBar;
	private final TextView textView1, textView2;
	private final Context context;
	
	public FreeSpaceGauge(Type type, View theView, Context context) {
		// Each Type maps to one directory; the SD card variants are resolved through SystemInfo at
		// construction time, not on refresh.
		switch(type) {
			case INTERNAL:
				directory = Environment.getDataDirectory().getAbsolutePath();
				break;
				
			case SAMSUNG_DBDATA:
				directory = "/dbdata";
				break;
				
			case SD_CARD:
				directory = SystemInfo.getExtStorageDir_notNull().getAbsolutePath();
				break;
				
			case SD_CARD_EXT234:
				directory = SystemInfo.getApps2SDDir();
				break;
				
			case SAMSUNG_EXT_SD_CARD:
				directory = SystemInfo.getSamsungExtStorageDir().getAbsolutePath();
				break;
				
			default:
				throw new RuntimeException();
		}
		
		this.type = type;
		this.theView = theView;
		progressBar = (ProgressBar) theView.findViewById(R.id.freeSpaceGauge_bar);
		textView1 = (TextView) theView.findViewById(R.id.freeSpaceGauge_text1);
		textView2 = (TextView) theView.findViewById(R.id.freeSpaceGauge_text2);
		this.context = context;
	}
	
	public void refresh() {
		final String description;
		switch(type) {
			case INTERNAL:
				description = context.getString(R.string.internal_memory);
				break;
				
			case SAMSUNG_DBDATA:
				description = context.getString(R.string.internal_dbdata);
				break;
				
			case SD_CARD:
				description = context.getString(R.string.sd_card);
				break;
				
			case SD_CARD_EXT234:
				description = context.getString(R.string.sd_card_ext234);
				break;
				
			case SAMSUNG_EXT_SD_CARD:
				description = context.getString(R.string.external_sd_card);
				break;
				
			default:
				throw new RuntimeException();
		}
		
		final StatFs statfs_data;
		final int freeBlocks;
		final int usedBlocks;
		final int totalBlocks;
		try {
			// StatFs rejects an unusable path with IllegalArgumentException; a zero block count is
			// turned into the same exception so both cases reach the hiding branch.
			statfs_data = new StatFs(directory);
			freeBlocks = statfs_data.getFreeBlocks();
			// The bar works in blocks rather than bytes, so its int maximum stays within range.
			usedBlocks = statfs_data.getBlockCount() - freeBlocks;
			totalBlocks = statfs_data.getBlockCount();
			if (totalBlocks==0)
				throw new IllegalArgumentException();
		} catch(IllegalArgumentException e) {
			// no such directory
			theView.setVisibility(View.GONE);
			return;
		}
		textView1.setText(description + ":");
		textView2.setText(context.getString(R.string.total_space_X_free_Y,
				Numbers.getUserFriendlySize(
						statfs_data.getBlockSize() * (long)totalBlocks, false),
				Numbers.getUserFriendlySize(
						statfs_data.getBlockSize() * (long)freeBlocks, false)
				));
		progressBar.setMax(totalBlocks);
		progressBar.setProgress(usedBlocks);
		// Made visible again because an earlier refresh may have hidden the view.
		theView.setVisibility(View.VISIBLE);
	}
}
