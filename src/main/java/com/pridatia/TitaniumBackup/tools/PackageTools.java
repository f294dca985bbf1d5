/*
 * Scans the system package list line by line as plain text, not as parsed XML, to find APK code
 * paths. A MyProcessor subclass supplies begin, processLine, getResult and getError, and
 * processPackagesXmlFile drives them. It resolves the file once through getPackagesXmlFile,
 * returns getError when root can't see the file, and rereads from the start after a
 * FileNotFoundException. locate returns one package's APK path only when it lies under
 * /system/app, and getListOfUpdatedSystemApps gathers the code path of each updated-package line.
 */
package com.pridatia.TitaniumBackup.tools;

import android.util.Log;

import com.pridatia.TitaniumBackup.data.MyAppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public final class PackageTools {
	
	private static final File packages_xml_file_normal = new File("/data/system/packages.xml");
	private static final File packages_xml_file_samsung2_2 = new File("/dbdata/system/packages.xml");
	/**
	 * Cached result of getPackagesXmlFile; stays null until its first call.
	 */
	private static File packages_xml_file = null;
	
	/**
	 * Delay passed to Misc.wait_ms before retrying a failed open.
	 */
	private static final int PACKAGES_XML_RETRY_INTERVAL = 250;
	
	/**
	 * Both headers demand that the line begin exactly with the tag, then name, then codePath, so
	 * indented lines or other attribute orders never match.
	 */
	public static String locate(final MyAppInfo appInfo) {

		final String header = 
				"<package" + " name=\"" + appInfo.packageName + "\" codePath=\"";
		
		final String header2 = 
				"<updated-package" + " name=\"" + appInfo.packageName + "\" codePath=\"";
		
		return new MyProcessor<String>() {
			private String foundApkPath;

			@Override
			public void begin() {
				foundApkPath = null;
			}

			@Override
			public boolean processLine(String theLine) {
                if (theLine.startsWith(header)) {
                	// Example: for com.a, the line `<package name="com.a"
                	// codePath="/system/app/A.apk" ...` leaves `/system/app/A.apk" ...`, which
                	// yields "/system/app/A.apk".
                	foundApkPath = extractSystemApkPath(theLine.substring(header.length()));
                } else if (theLine.startsWith(header2)) {
                	foundApkPath = extractSystemApkPath(theLine.substring(header2.length()));
                }
				// Stops reading once a path is found; a matching line whose path fails the
				// /system/app check leaves null and scanning continues.
				return foundApkPath == null;
			}

			@Override
			public String getResult() {
				return foundApkPath;
			}

			@Override
			public String getError() {
				// Null is returned when the package file is not visible to root.
				return null;
			}
			
		}.processPackagesXmlFile();
	}
	
	/**
	 * Unlike locate, paths are not filtered, so every codePath on an updated-package line is
	 * collected; a missing file gives an empty set.
	 */
	public static Set<String> getListOfUpdatedSystemApps() {
		return
		new MyProcessor<Set<String>>() {
			private Set<String> updatedSystemApps;

			@Override
			public void begin() {
				updatedSystemApps = new HashSet<String>();
			}
			
			@Override
			public boolean processLine(String theLine) {
                if (theLine.startsWith("<updated-package name=\"")) {
                	int idx1 = theLine.indexOf("codePath=\"");
                	if (idx1 != -1) {
                		idx1 += "codePath=\"".length();
                		int idx2 = theLine.indexOf('\"', idx1);
                		if (idx2 != -1) {
                			String theApkPath = theLine.substring(idx1, idx2);
                			updatedSystemApps.add(theApkPath);
                		}
                	}
                }
				// Never stops early, so the whole file is read.
				return true;
			}
			
			@Override
			public Set<String> getResult() {
				return updatedSystemApps;
			}

			@Override
			public Set<String> getError() {
				return new HashSet<String>();
			}
			
		}.processPackagesXmlFile();
	}

	private static abstract class MyProcessor<T> {
		public abstract void begin();
		/**
		 * @param theLine
		 * @return true if activity should continue
		 */
		public abstract boolean processLine(String theLine);
		public abstract T getResult();
		public abstract T getError();
		/**
		 * Template run: begin, then processLine for each line until it returns false, then
		 * getResult.
		 */
		public T processPackagesXmlFile() {

			File packages_xml = getPackagesXmlFile();
			if (!Misc.existsForRoot(packages_xml)) {
				Log.e(PackageTools.class.getName(), packages_xml.getAbsolutePath() + " does not exist even for root !");
				return getError();
			}
			while (true) {
				// Called at the start of every attempt so a retry discards partial results from
				// the failed one.
				begin();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(packages_xml)));
					String theLine;
					while ((theLine = br.readLine()) != null) {
						if (!processLine(theLine)) {
							break;
						}
					}
				} catch (FileNotFoundException e) {
					/* Wait a little and retry ! */
					e.printStackTrace();
					// There is no retry limit: this loops for as long as opening keeps throwing
					// FileNotFoundException.
					Misc.wait_ms(PACKAGES_XML_RETRY_INTERVAL);
					continue;
				} catch (IOException e) {
					// Other read errors end the attempt, and whatever was gathered so far is still
					// returned.
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Reached after one completed or aborted read, ending the retry loop.
				break;
			}
			return getResult();
		}
	}
	
	/**
	 * The first call picks the alternate path if root can see it and caches the choice; later
	 * calls skip the check.
	 */
	private static File getPackagesXmlFile() {
		if (packages_xml_file == null) {
			if (Misc.existsForRoot(packages_xml_file_samsung2_2)) {
				packages_xml_file = packages_xml_file_samsung2_2;
			} else {
				packages_xml_file = packages_xml_file_normal;
			}
		}
		return packages_xml_file;
	}

	/**
	 * Takes the text before the first double quote and keeps it only if it starts with
	 * "/system/app" and ends with ".apk"; with no quote it returns null.
	 */
	private static String extractSystemApkPath(String foundLine) {
		int theIndex = foundLine.indexOf('\"');
		if (theIndex == -1) {
			return null;
		}
		String gotApkPath = foundLine.substring(0, theIndex);
		return gotApkPath.startsWith("/system/app") && gotApkPath.endsWith(".apk")
				? gotApkPath : null;
	}

}
