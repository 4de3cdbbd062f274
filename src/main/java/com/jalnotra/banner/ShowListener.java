package com.jalnotra.banner;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Reports the interstitial's impression when its dialog shows.
 */
final class ShowListener implements DialogInterface.OnShowListener {
	private InstlAdView view = null;

	ShowListener(InstlAdView view, Context context) {
		this.view = view;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		view.reportImpression();
	}
}
