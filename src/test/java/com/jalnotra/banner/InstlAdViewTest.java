/*
 * Runs InstlAdView's dialog against the stub server: a picture ad, reuse of the cached answer, a
 * mixed ad that starts a download, an HTML ad, the close button next to performAdClick, and
 * answers that must show no dialog. Constructing the view alone starts the load, and the dialog is
 * found through Robolectric's record of the latest dialog.
 */
package com.jalnotra.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnotra.AdTestBase;
import com.kyview.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InstlAdViewTest extends AdTestBase {
	/**
	 * Waits until the latest dialog exists and is showing, since the dialog appears only after the
	 * answer and the picture have loaded.
	 */
	private Dialog popUp(String key) throws Exception {
		new InstlAdView(activity, key, 998, 0, true, false);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void interstitialPopsUpReportsAndOpensItsLinkOnTouch() throws Exception {
		Dialog dialog = popUp("demo");
		waitForRequests("/report/impression", 1);
		assertEquals("instl-picture", server.received("/report/impression").get(0).get("adid"));

		// Touching the picture reports the touch point (x is 5), opens the landing page and closes
		// the dialog.
		dialog.findViewById(20001).dispatchTouchEvent(up(5, 6));
		waitForRequests("/report/click", 1);
		assertEquals("5", server.received("/report/click").get(0).get("x"));
		assertLandingOpened(server.address() + "/landing/instl-picture");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void secondInterstitialWithin3sUsesTheCachedAnswerAndPicture() throws Exception {
		// The first dialog is dismissed so that popUp's wait for a showing dialog can only be met
		// by the second one.
		popUp("demo").dismiss();
		Dialog second = popUp("demo");
		assertTrue(second.findViewById(20001) != null);
		// A single answer request and a single picture fetch mean the second dialog used the
		// cached copies.
		assertEquals(1, server.received("/instl").size());
		assertEquals(1, server.received("/img/instl.png").size());
	}

	@Test
	public void mixedAdShowsItsTextAndStartsItsDownloadOnTouch() throws Exception {
		Dialog dialog = popUp("demo-mixed");
		assertEquals("免费下载", ((TextView) dialog.findViewById(20005)).getText().toString());
		// Touching the mixed ad's button starts DownloadService, with the download address and
		// package taken from the stub answer, and it also sends a click report.
		dialog.findViewById(20006).dispatchTouchEvent(up(1, 1));
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(server.address() + "/img/instl.png", download.getStringExtra("adview_url"));
		assertEquals("com.example.weather", download.getStringExtra("package"));
		waitForRequests("/report/click", 1);
	}

	@Test
	public void htmlAdShowsInItsWebView() throws Exception {
		Dialog dialog = popUp("demo-html");
		WebView web = dialog.findViewById(20004);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Jalnotra"));
	}

	@Test
	public void closeButtonDismissesWithoutClickAndPerformAdClickReportsOne() throws Exception {
		InstlAdView view = new InstlAdView(activity, "demo", 998, 0, true, false);
		// The dialog field is read directly, because the view is kept here for performAdClick.
		waitFor(() -> view.dialog != null && view.dialog.isShowing());
		// The close button dismisses the dialog without any click report.
		view.dialog.findViewById(20002).performClick();
		assertFalse(view.dialog.isShowing());
		// A click made in code has no touch point, so its report carries x as -1.
		view.performAdClick();
		waitForRequests("/report/click", 1);
		// After letting other requests finish, exactly one click report shows that the close
		// button added none.
		settle();
		assertEquals(1, server.received("/report/click").size());
		assertEquals("-1", server.received("/report/click").get(0).get("x"));
		assertLandingOpened(server.address() + "/landing/instl-picture");
	}

	@Test
	public void noAdOrAMixedAdWithoutItsIconShowsNoDialog() throws Exception {
		// One key has no ad. The other is a mixed ad whose icon address is missing on the server.
		new InstlAdView(activity, "nobody", 998, 0, true, false);
		new InstlAdView(activity, "demo-noicon", 998, 0, true, false);
		// The test waits until the icon fetch has been tried and has settled, so that the missing
		// dialog is not just late.
		waitForRequests("/img/missing.png", 1);
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
