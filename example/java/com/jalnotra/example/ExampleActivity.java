/*
 * Builds the screen and its three ad views, and logs what they report. onCreate first points the
 * SDK at the server named in the launching intent. It then stacks the banner and a full-size body
 * layout in one RelativeLayout, hands that body to the splash as its container, and registers the
 * activity as listener of each view. Every callback except onAdNotifyCustomCallback prints the
 * sending view's class name and the event; that one does nothing.
 */
package com.jalnotra.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.banner.BannerAdView;
import com.jalnotra.banner.InstlAdView;
import com.jalnotra.banner.SpreadAdView;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.utils.AdUtils;

/**
 * An app's screen with the SDK's three ads: a banner at its top, a splash over its body and an
 * interstitial that pops up. The ad server's address comes in the extra "server".
 */
public class ExampleActivity extends Activity implements OnAdListener {
	static final String APP_ID = "example";
	/**
	 * Package-private so that ExampleRun can search the banner and the body for the views the SDK
	 * built in them.
	 */
	BannerAdView banner;
	InstlAdView instl;
	SpreadAdView spread;
	RelativeLayout body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view is made, since the views' request addresses are built from it.
		AdUtils.setServer(getIntent().getStringExtra("server"));
		RelativeLayout screen = new RelativeLayout(this);
		banner = new BannerAdView(this, APP_ID, 998, 0, false);
		banner.setOnAdViewListener(this);
		screen.addView(banner);
		body = new RelativeLayout(this);
		screen.addView(body, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(screen);
		spread = new SpreadAdView(this, APP_ID, body, 998, false);
		spread.setOnAdViewListener(this);
		instl = new InstlAdView(this, APP_ID, 998, 0, true, false);
		instl.setOnAdViewListener(this);
	}

	private static void log(KyAdBaseView view, String event) {
		System.out.println("listener: " + view.getClass().getSimpleName() + " " + event);
	}

	public void onReceivedAd(KyAdBaseView view) {
		log(view, "onReceivedAd");
	}

	public void onConnectFailed(KyAdBaseView view, String reason) {
		log(view, "onConnectFailed " + reason);
	}

	public void onAdClicked(KyAdBaseView view) {
		log(view, "onAdClicked");
	}

	public void onDisplayed(KyAdBaseView view) {
		log(view, "onDisplayed");
	}

	public void onAdClose(KyAdBaseView view) {
		log(view, "onAdClose");
	}

	public void onAdClosedByUser(KyAdBaseView view) {
		log(view, "onAdClosedByUser");
	}

	public void onAdNotifyCustomCallback(ViewGroup container, int event, int value) {
	}
}
