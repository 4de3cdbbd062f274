/*
 * Drives the example app end to end on the JVM. It starts AdServer from stubs/ads.json and
 * launches ExampleActivity with the server's address as its extra. It then steps the main looper
 * until three impressions have been reported or the wait runs out. Afterwards it prints what the
 * SDK put in the banner and the body, whether the interstitial dialog is showing, and the requests
 * the server recorded, then stops the server.
 */
package com.jalnotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotra.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * Runs the example app under Robolectric, its host here, against the stand-in ad server started from
 * stubs/ads.json, and prints what each ad view shows and what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		AdServer server = AdServer.start(0, Paths.get("stubs/ads.json"));
		// as a device would: the app holds its permissions, and view animations take their time
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ShadowView.setUseRealViewAnimations(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("server", server.address());
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// Waits at most 500 rounds of 20 ms, about 10 s of both real and looper time. The real
		// sleep lets the request threads get their answers, and idleFor runs the handler messages
		// those threads posted to the main looper.
		for (int i = 0; i < 500 && server.received("/report/impression").size() < 3; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// One more second of looper time lets animations and work posted after the last impression
		// finish before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// findViewById returns null when no view with that id was built, which is printed as
		// nothing.
		TextView bannerText = app.banner.findViewById(10002);
		System.out.println("banner shows: " + (bannerText == null ? "nothing" : bannerText.getText()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("interstitial dialog showing: " + (dialog != null && dialog.isShowing()));
		ImageView splash = app.body.findViewById(70001);
		System.out.println("splash picture: " + (splash != null && splash.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth() + "x"
						+ ((BitmapDrawable) splash.getDrawable()).getBitmap().getHeight() : "none"));
		TextView splashText = app.body.findViewById(70005);
		System.out.println("splash text: " + (splashText == null ? "none" : splashText.getText().toString().replace("\n", " / ")));
		System.out.println("server: ad requests banner " + server.received("/banner").size() + ", interstitial "
				+ server.received("/instl").size() + ", splash " + server.received("/spread").size());
		System.out.println("server: impressions " + server.received("/report/impression"));
		server.stop();
	}
}
