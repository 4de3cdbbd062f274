package com.jalnotra.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device and app facts the views send, the server's addresses, the requests and the image cache.
 */
public class AdUtils {
	public static final int SDK_VERSION = 100;

	/** The request addresses of the three views, by environment (997 test, 998 production, 996 dev-test). */
	public static String BANNER_TEST_URL = null;
	public static String BANNER_URL = null;
	public static String BANNER_DEVTEST_URL = null;
	public static String INSTL_TEST_URL = null;
	public static String INSTL_URL = null;
	public static String INSTL_DEVTEST_URL = null;
	public static String SPREAD_TEST_URL = null;
	public static String SPREAD_URL = null;
	public static String SPREAD_DEVTEST_URL = null;
	/** Impressions go to REPORT_URL + "/impression", clicks to REPORT_URL + "/click". */
	public static String REPORT_URL = null;

	/**
	 * Points the SDK at its ad server; the host app calls it before it creates a view.
	 * @param server the server's address, such as http://host:port
	 */
	public static void setServer(String server) {
		BANNER_TEST_URL = server + "/test/banner";
		BANNER_URL = server + "/banner";
		BANNER_DEVTEST_URL = server + "/dev/banner";
		INSTL_TEST_URL = server + "/test/instl";
		INSTL_URL = server + "/instl";
		INSTL_DEVTEST_URL = server + "/dev/instl";
		SPREAD_TEST_URL = server + "/test/spread";
		SPREAD_URL = server + "/spread";
		SPREAD_DEVTEST_URL = server + "/dev/spread";
		REPORT_URL = server + "/report";
	}

	/** Posts the query to the address and returns the answer's text. */
	public static String httpPost(String url, String params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(params.getBytes("UTF-8"));
		out.close();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		copy(conn.getInputStream(), answer);
		return answer.toString("UTF-8");
	}

	/** Copies the stream to the end and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}

	/**
	 * Downloads the image into the app's cache folder.
	 * @return the file's path, or null when it can't be had
	 */
	public static String downloadImage(Context context, String url) {
		try {
			File file = new File(context.getCacheDir(), md5(url));
			copy(new URL(url).openStream(), new FileOutputStream(file));
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The image as a stream, downloaded first; null when it can't be had. */
	public static InputStream getImageStream(Context context, String url) {
		String path = url == null ? null : downloadImage(context, url);
		try {
			return path == null ? null : new FileInputStream(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** Shows each keyword that the pattern's first group picks out (such as {word}) in the colour, without its braces. */
	public static CharSequence highlightKeywords(String text, String regex, int color) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		int last = 0;
		while (matcher.find()) {
			builder.append(text, last, matcher.start());
			int start = builder.length();
			builder.append(matcher.group(1));
			builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = matcher.end();
		}
		return builder.append(text, last, text.length());
	}

	public static Rect toRect(int left, int top, int right, int bottom) {
		return new Rect(left, top, right, bottom);
	}

	/** A rounded button background of the colour, such as #2c91a6. */
	public static Drawable createButtonDrawable(Context context, String color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(android.graphics.Color.parseColor(color));
		drawable.setCornerRadius(6 * context.getResources().getDisplayMetrics().density);
		return drawable;
	}

	/**
	 * @param portrait true: width and height as in portrait; false: as in landscape
	 */
	public static int[] getScreenSize(Context context, boolean portrait) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int small = Math.min(dm.widthPixels, dm.heightPixels);
		int large = Math.max(dm.widthPixels, dm.heightPixels);
		return portrait ? new int[] { small, large } : new int[] { large, small };
	}

	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	/** The last known position as { longitude, latitude }, or null. */
	public static String[] getLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return l == null ? null : new String[] { String.valueOf(l.getLongitude()), String.valueOf(l.getLatitude()) };
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppSignature(Context context) {
		try {
			return md5(context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceId(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		try {
			return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The advertising id needs Google Play services, which the SDK doesn't use: it sends none. */
	public static String getGoogleAdId(Context context) {
		return "";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static String getNetType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? null : info.getTypeName();
	}

	public static boolean isConnectInternet(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/** 1 while the screen is locked, else 0. */
	public static int getDeviceStatus(Context context) {
		return isScreenLocked(context) ? 1 : 0;
	}

	public static boolean isScreenLocked(Context context) {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	public static void logInfo(String msg) {
		Log.i("AdUtils", msg);
	}

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
