package com.jalnotra;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.bean.RetAdBean;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.utils.AdUtils;
import com.kyview.AdviewWebView;
import com.kyview.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Base of the banner, interstitial and splash views: the ad request, its answer and the reports.
 */
public abstract class KyAdBaseView extends RelativeLayout {
	/** Width and height in dp by adSize: 0 320x50, 1 300x250, 2 480x75, 3 728x90, 4 320x480 (interstitial, splash). */
	private static final int[][] AD_SIZES = { { 320, 50 }, { 300, 250 }, { 480, 75 }, { 728, 90 }, { 320, 480 } };
	private static final String[] COLOR_KEYS = { "title", "subtitle", "icon", "parent", "behave", "keyword" };
	private static final String[][] COLOR_SETS = {
			{ "#ffffff", "#dddddd", "#1f5f8b", "#2a7ab0", "#16496b", "#ffd700" },
			{ "#ffffff", "#e0e0e0", "#b03a2e", "#cb4335", "#7b241c", "#f7dc6f" },
			{ "#ffffff", "#d5f5e3", "#1e8449", "#27ae60", "#145a32", "#f4d03f" },
			{ "#333333", "#666666", "#e5e5e5", "#f5f5f5", "#cccccc", "#e74c3c" },
			{ "#ffffff", "#d7bde2", "#6c3483", "#8e44ad", "#4a235a", "#f9e79f" },
			{ "#ffffff", "#fdebd0", "#ca6f1e", "#e67e22", "#873600", "#2e86c1" },
			{ "#ffffff", "#bbbbbb", "#212f3d", "#2c3e50", "#17202a", "#f39c12" } };

	public int adSize = 0;
	public int adWidth = 0;
	public int adHeight = 0;
	public double density = 1;
	public boolean isTestMode = false;
	public String userAgent = null;
	public AdsBean adsBean = null;
	public RetAdBean retAdBean = null;
	/** The app's listener, kept by setOnAdViewListener. */
	public OnAdListener bannerAdListener = null;
	public OnAdListener onAdInstlListener = null;
	public OnAdListener onAdSpreadListener = null;
	/** The interstitial and the splash listen to themselves: that is what shows them when their ad arrives. */
	public OnAdListener instlAdListener = this instanceof OnAdListener ? (OnAdListener) this : null;
	public OnAdListener spreadAdListener = instlAdListener;

	private final Handler msgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handlerMsgs(msg);
		}
	};

	public KyAdBaseView(Context context) {
		super(context);
		userAgent = WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * Reads the picture or stream the ad needs, on the request's thread.
	 * @return false when the ad can't be shown
	 */
	public abstract boolean createBitmap(Object answer);

	/** Message 0: the ad is ready; 1: none, with the reason in obj. On the main thread. */
	public abstract void handlerMsgs(Message msg);

	/** Sets adWidth and adHeight in pixels from adSize. */
	public void calcAdSize() {
		density = getResources().getDisplayMetrics().density;
		adWidth = (int) (AD_SIZES[adSize][0] * density);
		adHeight = (int) (AD_SIZES[adSize][1] * density);
	}

	public static String getMd5Token(ApplyAdBean applyAdBean) {
		return AdUtils.md5(applyAdBean.getAppId() + applyAdBean.getRequestTime() + applyAdBean.getAdSize());
	}

	public void setOnAdViewListener(OnAdListener onAdListener) {
		bannerAdListener = onAdListener;
		onAdInstlListener = onAdListener;
		onAdSpreadListener = onAdListener;
	}

	/** Whether an answer is already in hand to show. */
	public boolean initCacheView() {
		return adsBean != null;
	}

	/** One of the seven colour sets, keys title, subtitle, icon, parent, behave and keyword. */
	public HashMap getColorSet(int num) {
		HashMap colorMap = new HashMap();
		for (int i = 0; i < COLOR_KEYS.length; i++) {
			colorMap.put(COLOR_KEYS[i], COLOR_SETS[num][i]);
		}
		return colorMap;
	}

	/** The classpath path of the action's icon: download for action type 2, else web. */
	public String getActIcon(int actionType) {
		return actionType == 2 ? "/assets/icon_download.png" : "/assets/icon_web.png";
	}

	/** A click is reported only when the app may use the network. */
	public static boolean checkClickPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
	}

	/** Opens the ad: its download for action type 2, else its page; url null opens the ad's link. */
	public static void clickEvent(Context context, AdsBean adsBean, String url) {
		String link = url == null ? adsBean.getAdLink() : url;
		if (adsBean.getActionType() == 2) {
			Intent i = new Intent(context, DownloadService.class);
			i.putExtra("adview_url", link);
			i.putExtra("package", adsBean.getAppPackage());
			i.putExtra("appicon", adsBean.getAppIcon());
			i.putExtra("appname", adsBean.getAppName());
			context.startService(i);
		} else {
			Intent i = new Intent(context, AdviewWebView.class);
			i.putExtra("adviewurl", link);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	public void reportImpression(AdsBean adsBean, RetAdBean retAdBean, ApplyAdBean applyAdBean,
			ScheduledExecutorService scheduler) {
		report(scheduler, AdUtils.REPORT_URL + "/impression", reportParams(adsBean, applyAdBean));
	}

	/** Reports the click with its touch point, (-1, -1) when event is null. */
	public static void reportClick(MotionEvent event, ApplyAdBean applyAdBean, AdsBean adsBean, RetAdBean retAdBean,
			ScheduledExecutorService scheduler) {
		report(scheduler, AdUtils.REPORT_URL + "/click", reportParams(adsBean, applyAdBean) + "&x="
				+ (event == null ? -1 : (int) event.getX()) + "&y=" + (event == null ? -1 : (int) event.getY()));
	}

	private static String reportParams(AdsBean adsBean, ApplyAdBean applyAdBean) {
		return "aid=" + applyAdBean.getAppId() + "&adid=" + adsBean.getAdId() + "&bi=" + applyAdBean.getToken();
	}

	private static void report(ScheduledExecutorService scheduler, final String url, final String params) {
		scheduler.execute(new Runnable() {
			public void run() {
				try {
					AdUtils.httpPost(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the server for an ad, or reads a cached answer, then hands message 0 or 1 to handlerMsgs.
	 */
	public final class AdRequestTask implements Runnable {
		private String params = null;
		private String url = null;
		private String answer = null;
		private int cacheType = 0;

		public AdRequestTask(String params, String url) {
			this(params, url, 0);
		}

		/**
		 * @param cacheType whose preferences keep the answer: 1 the interstitial's, 4 the splash's, 0 none
		 */
		public AdRequestTask(String params, String url, int cacheType) {
			this.params = params;
			this.url = url;
			this.cacheType = cacheType;
		}

		public AdRequestTask(String cachedAnswer, int cacheType) {
			this.answer = cachedAnswer;
			this.cacheType = cacheType;
		}

		public void run() {
			Message msg = msgHandler.obtainMessage(1);
			try {
				if (url != null) {
					answer = AdUtils.httpPost(url, params);
				}
				JSONObject json = new JSONObject(answer);
				retAdBean = new RetAdBean(json.optInt("res"), json.optString("mg", "NO_FILL"));
				adsBean = retAdBean.getResult() == 1 ? new AdsBean(json.getJSONObject("ad")) : null;
				if (adsBean == null) {
					msg.obj = retAdBean.getMessage();
				} else if (!createBitmap(answer)) {
					msg.obj = "IMAGE_ERROR";
				} else {
					msg.what = 0;
					if (url != null && cacheType != 0) {
						getContext().getSharedPreferences(cacheType == 4 ? "sp_spread_info" : "sp_instl_info",
								Context.MODE_PRIVATE).edit().putString("sp_cacheData", answer)
								.putLong("sp_cacheTime", System.currentTimeMillis() / 1000).commit();
					}
				}
			} catch (IOException e) {
				msg.obj = "CONNECT_ERROR " + e;
			} catch (JSONException e) {
				msg.obj = "BAD_ANSWER " + e;
			}
			msgHandler.sendMessage(msg);
		}
	}
}
