package com.jalnotra.banner;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.jalnotra.bean.AdsBean;

/**
 * The splash's message handler: 1 picture loaded and 4 HTML size known show the ad, 5 passes a
 * notification on, 6 closes the splash and -1 (no ad, no picture) closes it too. 0, sent at start,
 * needs nothing.
 */
final class SpreadHandler extends Handler {
	private SpreadAdView view = null;

	SpreadHandler(SpreadAdView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
		case 4:
			showAd(view.adsBean);
			break;
		case 5:
			view.spreadAdListener.onAdNotifyCustomCallback(view.rootLayout, msg.arg1, msg.arg2);
			break;
		case 6:
		case -1:
			if (view.rootLayout.getParent() != null) {
				((ViewGroup) view.rootLayout.getParent()).removeView(view.rootLayout);
			}
			view.spreadAdListener.onAdClose(view);
			break;
		}
	}

	/** Lays the ad out for its size, fills it in and reports its impression. */
	private void showAd(AdsBean ad) {
		String text = view.getTitleText(ad);
		int layoutType = view.fitLayoutType(1, view.adHeight, text.length() > 0 ? 1 : 0);
		view.buildView(view.context, layoutType, view.adWidth, view.adHeight, true, ad.getAdType());
		Bitmap bitmap = (Bitmap) view.imageCache.get(ad.getAdId());
		switch (ad.getAdType()) {
		case 2:
			view.appIcon.setImageBitmap(bitmap);
			break;
		case 4:
			view.adContentView.loadData(ad.getAdHtml(), "text/html; charset=UTF-8", null);
			break;
		default:
			view.adImage.setImageBitmap(bitmap);
			break;
		}
		view.updateAdText(text);
		view.updateIconView();
		view.closeText.setText("关闭");
		view.setCloseBackground();
		view.closeText.setOnTouchListener(view);
		view.reportImpression(ad, view.retAdBean, view.applyAdBean, view.scheduler);
	}
}
