/*
 * Callbacks an ad view sends to its listener. Each one names the sending view, except
 * onAdNotifyCustomCallback, which passes a container and two ints instead.
 */
package com.jalnotra.interfaces;

import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;

/**
 * Listener of the banner, interstitial and splash views.
 */
public interface OnAdListener {
	void onReceivedAd(KyAdBaseView adview);

	void onConnectFailed(KyAdBaseView adview, String errorMsg);

	void onAdClicked(KyAdBaseView adview);

	void onDisplayed(KyAdBaseView adview);

	void onAdClose(KyAdBaseView adview);

	void onAdClosedByUser(KyAdBaseView adview);

	void onAdNotifyCustomCallback(ViewGroup container, int event, int value);
}
