/*
 * Reports total and free space in megabytes for the data or external storage volume through
 * StatFs, and returns the app's files directory or the public Documents directory as path strings.
 */
package com.dradavex.VFSTools;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class VFSTools
{
	public static long totalDiskSpace(boolean internal) {
		StatFs statFs = getStats(internal);
		// Both factors are widened to long before multiplying so large volumes do not overflow
		// int; dividing bytes by 1048576 truncates to whole megabytes, e.g. 1000 blocks of 4096
		// bytes is 4096000 bytes, giving 3.
		long total = ((long)statFs.getBlockCount() * (long)statFs.getBlockSize()) / 1048576;
		return total;
	}
	
	public static long freeDiskSpace(boolean internal) {
		StatFs statFs = getStats(internal);
		long available = ((long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576;
		return available;
	}
	
	// true selects the data directory, false external storage
	private static StatFs getStats(boolean internal) {
		return new StatFs(internal ? Environment.getDataDirectory().getPath() : Environment.getExternalStorageDirectory().getPath());
	}
	
	// the flag is ignored; the app's files directory is always used
	public static String getSaveDir(Activity activity, boolean internal) {
		Context context = activity.getApplicationContext();
		String saveDir = context.getFilesDir().toString();
		return saveDir;
	}
	
	public static String getPublicDir() {
		File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		return publicDir.getAbsolutePath();
	}
}
