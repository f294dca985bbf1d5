/*
 * Pairs a fixed package name with a GUI label that stays settable.
 */
package com.pridatia.TitaniumBackup.data;

public class MyAppBasicInfo {
	
	final public String packageName;
	public String appGuiLabel;
	
	public MyAppBasicInfo(final String _package) {
		packageName = _package;
	}
	
}
