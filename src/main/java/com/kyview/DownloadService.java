/*
 * Downloads an app package on a background thread for each start request, writing it into the
 * app's files directory while a notification keyed by the start id shows the percent done. When
 * the copy ends, the same notification becomes a tap-to-install entry that holds an ACTION_VIEW
 * intent for the package; on any failure it shows an error icon instead. Before Android 7 the
 * intent points at the file itself, made readable to all. From Android 7 it points at a content
 * address whose last segment is the file name, which the nested Files provider turns back into
 * that file, read only.
 */
package com.kyview;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Downloads an ad's app (extras "adview_url", "package", "appicon", "appname") into the app's files,
 * shows its progress as a notification, then offers the file to install from it through {@link Files}.
 */
public class DownloadService extends Service {
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// The network copy runs off the main thread. stopSelf(startId) stops the service only if
		// no later start has come in, so a second download that is still running keeps it alive.
		new Thread() {
			public void run() {
				download(intent.getStringExtra("adview_url"), intent.getStringExtra("package"),
						intent.getStringExtra("appname"), startId);
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the system does not restart the service to deliver this
		// request again.
		return START_NOT_STICKY;
	}

	private void download(String url, String packageName, String appName, int id) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(appName)
				.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true);
		nm.notify(id, builder.getNotification());
		try {
			// Without a package extra the name falls back to the start id, so start id 3 gives
			// download3.apk.
			File file = new File(getFilesDir(), (packageName != null ? packageName : "download" + id) + ".apk");
			URLConnection conn = new URL(url).openConnection();
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int done = 0;
			// -1 matches no percentage, so the first chunk always posts an update.
			int shown = -1;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				// The long multiply keeps done * 100 from overflowing an int once done passes
				// about 21 MB. An unknown length (-1) skips progress. For example, 8192 of 200000
				// bytes gives 4%, and the notification is posted again only when that number
				// changes.
				if (length > 0 && done * 100L / length != shown) {
					shown = (int) (done * 100L / length);
					nm.notify(id, builder.setContentText(shown + "%").getNotification());
				}
			}
			in.close();
			out.close();
			// the installer reads a content address from Android 7, before it a file that all may read
			Uri data = Uri.fromFile(file);
			if (Build.VERSION.SDK_INT < 24) {
				file.setReadable(true, false);
			} else {
				data = Uri.parse("content://" + getPackageName() + ".downloads/" + file.getName());
			}
			// The read grant lets the installer open the content address without access of its
			// own.
			Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(data, APK_TYPE)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			builder.setContentText("下载完成，点击安装").setContentIntent(
					PendingIntent.getActivity(this, id, install, PendingIntent.FLAG_IMMUTABLE));
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		} catch (Exception e) {
			e.printStackTrace();
			builder.setContentText("下载失败").setSmallIcon(android.R.drawable.stat_notify_error);
		}
		// Clearing ongoing lets the user dismiss the entry, and auto-cancel removes it once it is
		// tapped.
		nm.notify(id, builder.setOngoing(false).setAutoCancel(true).getNotification());
	}

	/** Lends a downloaded file, by its name, read only, to the installer that the install offer grants it to. */
	public static class Files extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only the address's last segment is used, so the file is always taken straight from
			// the files directory: an address ending in /x.apk opens files/x.apk.
			File file = new File(getContext().getFilesDir(), new File(uri.getPath()).getName());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return APK_TYPE;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
