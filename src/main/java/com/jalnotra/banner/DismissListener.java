package com.jalnotra.banner;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Releases the interstitial's ad container when its dialog goes.
 */
final class DismissListener implements DialogInterface.OnDismissListener {
	private InstlAdView view = null;

	DismissListener(InstlAdView view, Context context) {
		this.view = view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		view.releaseView(null);
	}
}
