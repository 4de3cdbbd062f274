/*
 * Checks that the ad landing page loads the address it is given, and that the download service
 * saves an app file and posts a notification. The notification ends by offering an install, or by
 * saying the download failed. The helper download() starts the service and waits until
 * notification 1 is no longer ongoing. It then checks the app name as title and returns the
 * notification so each test can check its text and intent.
 */
package com.kyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalnotra.AdTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class LandingAndDownloadTest extends AdTestBase {
	@Test
	public void landingPageShowsItsAddress() {
		Intent intent = new Intent(activity, AdviewWebView.class).putExtra("adviewurl", "http://shop.example/");
		AdviewWebView page = Robolectric.buildActivity(AdviewWebView.class, intent).setup().get();
		// The page's WebView is taken as the first child of its content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://shop.example/", shadowOf(web).getLastLoadedUrl());
	}

	private Notification download(String url) throws Exception {
		Intent intent = new Intent(activity, DownloadService.class).putExtra("adview_url", url)
				.putExtra("package", "com.example.weather").putExtra("appname", "Weather");
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 dropping FLAG_ONGOING_EVENT marks the end of the download, whether it
		// succeeded or failed.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& (shadowOf(nm).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		Notification done = shadowOf(nm).getNotification(1);
		assertEquals("Weather", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		return done;
	}

	@Test
	public void downloadKeepsTheFileAndOffersToInstallIt() throws Exception {
		Notification done = download(server.address() + "/img/icon.png");
		assertEquals("下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(done.contentIntent);
		// The file is named after the package extra plus ".apk", whatever the name of the
		// downloaded resource.
		File file = new File(activity.getFilesDir(), "com.example.weather.apk");
		assertEquals(new File("stubs/img/icon.png").length(), file.length());
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The Files provider must be registered under the package name plus ".downloads" before
		// the install intent's content URI can be opened.
		Robolectric.setupContentProvider(DownloadService.Files.class, activity.getPackageName() + ".downloads");
		assertEquals(file.length(), activity.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
	}

	@Test
	public void badAddressEndsTheDownloadSayingSo() throws Exception {
		Notification done = download(server.address() + "/img/missing.apk");
		assertEquals("下载失败", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Exactly one request for the missing file is recorded, so the service makes no retry
		// after the failure.
		assertTrue(server.received("/img/missing.apk").size() == 1);
	}
}
