/*
 * Runs SpreadAdView, the splash, against the stub server in a host layout. It covers the picture
 * with its text, reuse of a recent answer, the two ways of closing, failed loads, and HTML and
 * mixed ads. Every show first stores the host's close-text choice. It then waits until either a
 * new impression report arrives or the splash's root layout has left its parent, which is how a
 * failed load ends.
 */
package com.jalnotra.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotra.AdTestBase;
import com.kyview.DownloadService;

import org.junit.Test;

public class SpreadAdViewTest extends AdTestBase {
	private SpreadAdView show(String key, RelativeLayout content) throws Exception {
		// the host's choice of close text: 1 shows it
		activity.getSharedPreferences("sp_spread_info", 0).edit().putInt("notify_type", 1).commit();
		// The impression count is taken before the splash is made, so the wait also works for a
		// second splash in the same test.
		int shown = server.received("/report/impression").size();
		SpreadAdView view = new SpreadAdView(activity, key, content, 998, false);
		waitFor(() -> server.received("/report/impression").size() > shown || view.rootLayout.getParent() == null);
		return view;
	}

	/**
	 * The picture counts as shown only when view 70001 holds a decoded bitmap, not just an empty
	 * ImageView.
	 */
	private static boolean showsPicture(RelativeLayout content) {
		ImageView image = content.findViewById(70001);
		return image != null && image.getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void splashShowsItsPictureAndTextAndOpensItsLinkOnTouch() throws Exception {
		show("demo", screen);
		assertTrue(showsPicture(screen));
		// The two text lines are joined by a newline. The close text 70008 is present because
		// notify_type is 1.
		assertEquals("Jalnotra\nAds that fit", ((TextView) screen.findViewById(70005)).getText().toString());
		assertEquals("关闭", ((TextView) screen.findViewById(70008)).getText().toString());
		assertEquals("spread-picture", server.received("/report/impression").get(0).get("adid"));

		screen.findViewById(70001).dispatchTouchEvent(up(20, 30));
		waitForRequests("/report/click", 1);
		// The touch at (20, 30) reaches the click report as y = 30.
		assertEquals("30", server.received("/report/click").get(0).get("y"));
		assertLandingOpened(server.address() + "/landing/spread-picture");
	}

	@Test
	public void answerCachedWithin5sIsUsedWithoutAskingTheServer() throws Exception {
		show("demo", screen);
		// The second splash goes into its own layout inside the first, so both can be checked.
		RelativeLayout second = new RelativeLayout(activity);
		screen.addView(second);
		show("demo", second);
		// The picture can be set after the impression report, so the test polls for it.
		waitFor(() -> showsPicture(second));
		// One /spread request for two splashes shows that the cached answer was used.
		assertEquals(1, server.received("/spread").size());
	}

	@Test
	public void closeAdAndTheCloseTextCloseTheSplash() throws Exception {
		SpreadAdView view = show("demo", screen);
		view.closeAd();
		// closeAd removes the root layout asynchronously, so the test waits for it to leave its
		// parent.
		waitFor(() -> view.rootLayout.getParent() == null);

		RelativeLayout second = new RelativeLayout(activity);
		screen.addView(second);
		show("demo", second);
		// Touching the close text empties the host layout.
		second.findViewById(70008).dispatchTouchEvent(up(1, 1));
		waitFor(() -> second.getChildCount() == 0);
	}

	@Test
	public void noAdAndNoServerCloseTheSplash() throws Exception {
		show("nobody", screen);
		// With no ad, the splash removes itself and leaves the host layout empty.
		assertEquals(0, screen.getChildCount());
		server.stop();
		RelativeLayout second = new RelativeLayout(activity);
		screen.addView(second);
		// The same holds once the server is stopped.
		show("demo", second);
		assertEquals(0, second.getChildCount());
	}

	@Test
	public void htmlAdShowsInItsWebView() throws Exception {
		show("demo-html", screen);
		assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(70007)).getLastLoadData().data.contains("Jalnotra"));
	}

	@Test
	public void mixedAdShowsItsTitleAndStartsItsDownloadOnTouch() throws Exception {
		show("demo-mixed", screen);
		assertNotNull(screen.findViewById(20001));
		// On a mixed ad, the touch starts DownloadService with the app name from the answer and
		// opens no landing page.
		screen.findViewById(20005).dispatchTouchEvent(up(1, 1));
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("Weather", download.getStringExtra("appname"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
