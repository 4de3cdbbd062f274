/*
 * Runs BannerAdView against the stub server for picture, icon, text and HTML ads, for failed
 * loads, for the close button with the network permission denied, and for loads that are put off.
 * Each test finds the banner's parts by fixed view ids and checks three things: the requests the
 * server logged, the listener calls recorded in order, and the activity the banner started.
 * Loading is asynchronous, so every check that depends on a view or a request first polls for it.
 */
package com.jalnotra.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnotra.AdTestBase;
import com.jalnotra.utils.AdUtils;
import com.jalnotra.view.GifView;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BannerAdViewTest extends AdTestBase {
	/**
	 * Attaches a banner with the shared listener and returns once the first listener call has
	 * arrived, either onReceivedAd or onConnectFailed. The ad's views may still be missing at that
	 * point.
	 */
	private BannerAdView show(String appId) throws Exception {
		BannerAdView banner = new BannerAdView(activity, appId, 998, 0, false);
		banner.setOnAdViewListener(listener);
		screen.addView(banner);
		waitFor(() -> !calls.isEmpty());
		return banner;
	}

	@Test
	public void pictureBannerShowsReportsAndOpensItsLinkOnTouch() throws Exception {
		BannerAdView banner = show("demo");
		assertEquals("[onReceivedAd]", calls.toString());
		// The picture view is added after onReceivedAd, so the test polls for it before touching
		// it.
		waitFor(() -> banner.findViewById(10001) != null);
		waitForRequests("/report/impression", 1);
		assertEquals("banner-picture", server.received("/report/impression").get(0).get("adid"));

		GifView gif = banner.findViewById(10001);
		// The touch point travels into the click report, where x is 10.
		gif.dispatchTouchEvent(up(10, 20));
		waitForRequests("/report/click", 1);
		assertEquals("10", server.received("/report/click").get(0).get("x"));
		assertLandingOpened(server.address() + "/landing/banner-picture");
		assertEquals("[onReceivedAd, onAdClicked]", calls.toString());
		// The click must not send a second impression report.
		assertEquals(1, server.received("/report/impression").size());
	}

	@Test
	public void iconAdShowsItsTitleThenFlipsToItsSubtitle() throws Exception {
		BannerAdView banner = show("demo-icon");
		waitFor(() -> banner.findViewById(10002) != null);
		TextView title = banner.findViewById(10002);
		assertEquals("Jalnotra Weather", title.getText().toString());
		Animation flip = title.getAnimation();
		// The flip is driven by hand: a transformation at time 0 starts it, and one at 4000 ms
		// moves it past the point where the title text is swapped, without waiting in real time.
		flip.getTransformation(0, new Transformation());
		flip.getTransformation(4000, new Transformation());
		assertEquals("Seven days ahead", title.getText().toString());
	}

	@Test
	public void textAdHighlightsItsKeywords() throws Exception {
		BannerAdView banner = show("demo-text");
		waitFor(() -> banner.findViewById(10002) != null);
		Spanned text = (Spanned) ((TextView) banner.findViewById(10002)).getText();
		assertEquals("Fresh coffee beans, free shipping", text.toString());
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// Two keywords are coloured, and the first span returned covers "coffee".
		assertEquals(2, spans.length);
		assertEquals("coffee", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
	}

	@Test
	public void htmlAdLoadsIntoItsWebView() throws Exception {
		BannerAdView banner = show("demo-html");
		waitFor(() -> banner.findViewById(20003) != null);
		WebView web = banner.findViewById(20003);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Jalnotra"));
	}

	/**
	 * Three failures in a row: an app id with no ad, an answer address that points at a picture
	 * instead of an answer, and a server that is gone.
	 */
	@Test
	public void unknownAppBadAnswerAndMissingServerEndInConnectFailed() throws Exception {
		show("nobody");
		assertEquals("[onConnectFailed NO_FILL]", calls.toString());
		// The calls are cleared before each show, because show waits only until calls is
		// non-empty.
		calls.clear();
		AdUtils.BANNER_URL = server.address() + "/img/banner.png";
		show("demo");
		assertEquals("[onConnectFailed NO_FILL]", calls.toString());
		server.stop();
		calls.clear();
		show("demo");
		// Without a server the error text is not fixed, so only the prefix is checked, and the
		// full list is printed if the check fails.
		assertTrue(calls.toString(), calls.get(0).startsWith("onConnectFailed"));
	}

	@Test
	public void closeButtonAndDeniedPermissionReportNoClick() throws Exception {
		BannerAdView banner = show("demo");
		waitFor(() -> banner.findViewById(10006) != null);
		// The close button is touched first. The permission is denied before the picture is
		// touched, so that touch must produce no click report, no onAdClicked and no started
		// activity.
		banner.findViewById(10006).dispatchTouchEvent(up(1, 1));
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		banner.findViewById(10001).dispatchTouchEvent(up(1, 1));
		waitForRequests("/report/impression", 1);
		// Waiting for the impression, then letting in-flight requests finish, makes the zero click
		// count meaningful and not just early.
		settle();
		assertEquals(0, server.received("/report/click").size());
		assertEquals("[onReceivedAd]", calls.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Runs now the try that the banner has put off for later. */
	private void runPutOff(BannerAdView banner) throws Exception {
		BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) banner.scheduler).getQueue();
		waitFor(() -> queue.peek() != null && ((Delayed) queue.peek()).getDelay(TimeUnit.SECONDS) > 0);
		Runnable later = queue.peek();
		queue.remove(later);
		later.run();
	}

	@Test
	public void firstLoadWithoutNetworkOrWhileLockedTriesAgainLater() throws Exception {
		// The active network is saved so it can be restored after the first try.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		BannerAdView banner = new BannerAdView(activity, "demo", 998, 0, true);
		banner.setOnAdViewListener(listener);
		screen.addView(banner);
		// With no network, the first try is put off without asking the server.
		runPutOff(banner);
		shadowOf(cm).setActiveNetworkInfo(network);
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setKeyguardLocked(true);
		// With the network back but the keyguard locked, the try is put off again, and the server
		// still has no /banner request.
		runPutOff(banner);
		assertEquals(0, server.received("/banner").size());
		shadowOf(keyguard).setKeyguardLocked(false);
		// The third try runs unlocked and online, and it loads the ad.
		runPutOff(banner);
		waitFor(() -> !calls.isEmpty());
		assertEquals("[onReceivedAd]", calls.toString());
		assertEquals("1", server.received("/banner").get(0).get("tm"));
	}
}
