package com.jalnotra.banner;

import android.view.View;

/**
 * The interstitial's close button: the view hears onAdClose and the dialog goes.
 */
final class CloseClickListener implements View.OnClickListener {
	private InstlAdView view = null;

	CloseClickListener(InstlAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		if (view.instlAdListener != null) {
			view.instlAdListener.onAdClose(view);
		}
		if (view.dialog != null && view.dialog.isShowing()) {
			view.dialog.dismiss();
		}
	}
}
