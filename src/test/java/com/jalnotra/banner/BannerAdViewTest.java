package com.jalnotra.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalnotra.AdTestBase;
import com.jalnotra.view.GifView;
import com.kyview.AdviewWebView;

import org.junit.Test;

public class BannerAdViewTest extends AdTestBase {
	private BannerAdView show(String appId) throws Exception {
		BannerAdView banner = new BannerAdView(activity, appId, 998, 0, false);
		banner.setOnAdViewListener(listener);
		screen.addView(banner);
		waitFor(() -> !calls.isEmpty());
		return banner;
	}

	private static MotionEvent up(float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
	}

	@Test
	public void pictureBannerShowsReportsAndOpensItsLinkOnTouch() throws Exception {
		BannerAdView banner = show("demo");
		assertEquals("[onReceivedAd]", calls.toString());
		waitFor(() -> banner.findViewById(10001) != null);
		waitForRequests("/report/impression", 1);
		assertEquals("banner-picture", server.received("/report/impression").get(0).get("adid"));

		GifView gif = banner.findViewById(10001);
		gif.dispatchTouchEvent(up(10, 20));
		waitForRequests("/report/click", 1);
		assertEquals("10", server.received("/report/click").get(0).get("x"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdviewWebView.class.getName(), opened.getComponent().getClassName());
		assertEquals(server.address() + "/landing/banner-picture", opened.getStringExtra("adviewurl"));
		assertEquals("[onReceivedAd, onAdClicked]", calls.toString());
		assertEquals(1, server.received("/report/impression").size());
	}
}
