/*
 * Checks AdWebView inside an HTML banner. A link the page tries to open is taken over only after a
 * real tap on the ad. The tap sends a click report, and the taken link opens the landing page with
 * its nested address form-encoded. A drag across the ad counts as no tap.
 */
package com.jalnotra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.jalnotra.AdTestBase;
import com.jalnotra.banner.BannerAdView;

import org.junit.Test;

public class AdWebViewTest extends AdTestBase {
	@Test
	public void tapReportsAClickAndALinkAfterATouchOpensTheAd() throws Exception {
		BannerAdView banner = new BannerAdView(activity, "demo-html", 998, 0, false);
		screen.addView(banner);
		waitFor(() -> banner.findViewById(20003) != null);
		AdWebView web = banner.findViewById(20003);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String link = server.address() + "/landing/banner-html?url=http://shop.example/a b";
		// Before any touch the link is not taken over, so the page would load it itself.
		assertFalse(client.shouldOverrideUrlLoading(web, link));

		// The page start is fed to the client first, as when the ad page loads.
		client.onPageStarted(web, "about:blank", null);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap.
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 7, 8, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 7, 8, 0));
		waitForRequests("/report/click", 1);
		assertEquals("banner-html", server.received("/report/click").get(0).get("adid"));

		// After the tap the same link is taken over and opens the landing activity.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		// The nested address is form-encoded: each ":" becomes %3A, each "/" becomes %2F and the
		// space becomes "+".
		assertLandingOpened(server.address() + "/landing/banner-html?url=http%3A%2F%2Fshop.example%2Fa+b");

		// a drag across the ad is no tap; the tap after it is
		now = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 8, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 8, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 8, 0));
		// Any report the drag might have sent is given time to arrive before the next tap.
		settle();
		now = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 7, 8, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 7, 8, 0));
		waitForRequests("/report/click", 2);
		// The second report has x = 7, the tap's point, and not the drag's 30 or 200. This shows
		// the drag sent no report.
		assertEquals("7", server.received("/report/click").get(1).get("x"));
	}
}
