package com.jalnotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.stubs.AdServer;
import com.jalnotra.utils.AdUtils;
import com.kyview.AdviewWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stand-in server and an app screen for each test, as a host app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
	protected AdServer server;
	protected Activity activity;
	protected RelativeLayout screen;
	/** The app listener's calls, such as "onReceivedAd" or "onConnectFailed NO_FILL". */
	protected final List<String> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Robolectric's stand-in animations end at once, and the banner's title flip would run without end
		ShadowView.setUseRealViewAnimations(true);
		server = AdServer.start(0, Paths.get("stubs/ads.json"));
		AdUtils.setServer(server.address());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		screen = new RelativeLayout(activity);
		activity.setContentView(screen);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main thread's messages until the condition holds, for at most 10 s. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets what is under way end: the request threads, then the main thread's messages. */
	protected void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Waits until the path has got n requests. */
	protected void waitForRequests(String path, int n) throws Exception {
		waitFor(() -> server.received(path).size() >= n);
	}

	/** The ad's page was opened in AdviewWebView at the address. */
	protected void assertLandingOpened(String address) {
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdviewWebView.class.getName(), opened.getComponent().getClassName());
		assertEquals(address, opened.getStringExtra("adviewurl"));
	}

	protected static MotionEvent up(float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
	}

	protected final OnAdListener listener = new OnAdListener() {
		public void onReceivedAd(KyAdBaseView adview) {
			calls.add("onReceivedAd");
		}

		public void onConnectFailed(KyAdBaseView adview, String errorMsg) {
			calls.add("onConnectFailed " + errorMsg);
		}

		public void onAdClicked(KyAdBaseView adview) {
			calls.add("onAdClicked");
		}

		public void onDisplayed(KyAdBaseView adview) {
			calls.add("onDisplayed");
		}

		public void onAdClose(KyAdBaseView adview) {
			calls.add("onAdClose");
		}

		public void onAdClosedByUser(KyAdBaseView adview) {
			calls.add("onAdClosedByUser");
		}

		public void onAdNotifyCustomCallback(ViewGroup container, int event, int value) {
			calls.add("onAdNotifyCustomCallback");
		}
	};
}
