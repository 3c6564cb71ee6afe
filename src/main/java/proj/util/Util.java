package proj.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import proj.entry.Constant;

/**
 * Device, storage and file helpers used by the update states and the activities.
 */
public class Util implements Constant {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

	/** The full stack trace of e as text. */
	public static String expandException(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** Human readable size, e.g. "512B", "1.50KB", "3.20MB", "1.05GB". */
	public static String getFormatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + SIZE_UNITS[0];
		}
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", size, SIZE_UNITS[unit]);
	}

	/** True when the volume of the sd card path has at least bytes free for this app. */
	public static boolean hasEnoughStore(long bytes) {
		return new StatFs(getSdCardPath()).getAvailableBytes() >= bytes;
	}

	/**
	 * Texture folder for the texture_compress_mask: bit 0 "pvr", bit 1 "dxt", bit 2 "atc" (the lowest
	 * set bit wins), none of them "pkm".
	 */
	public static String getCompress(long mask) {
		for (int i = 1; i < TEXTURE_COMPRESS_SUFFIX_ARRAY.length; i++) {
			if ((mask & (1L << (i - 1))) != 0) {
				return TEXTURE_COMPRESS_SUFFIX_ARRAY[i];
			}
		}
		return TEXTURE_COMPRESS_SUFFIX_ARRAY[0];
	}

	/** Names in dir, or null when dir is not a folder. */
	public static String[] fileList(String dir) {
		File file = new File(dir);
		return file.isDirectory() ? file.list() : null;
	}

	/** Deletes file, recursively for a folder. True when nothing of it is left. */
	public static boolean deleteDir(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		return file.delete() || !file.exists();
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** versionCode of this package, -1 when the package manager does not know it. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The telephony device id when READ_PHONE_STATE allows it (refused to ordinary apps since
	 * Android 10), else Settings.Secure.ANDROID_ID; "" when neither is known.
	 */
	public static String getIMEI(Context context) {
		String id = null;
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					id = tm.getDeviceId();
				}
			} catch (SecurityException e) {
				id = null;
			}
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	/** Bytes of memory the system reports available. */
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	public static boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info != null && info.reqGlEsVersion >= 0x20000;
	}

	/** Copies from over to (replaced when present), creating the target's folders. */
	public static void copyFile(File from, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create dir:" + parent);
		}
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
