/*
 * Shows a banner ad that reloads itself on a single-thread scheduler. The constructor calls
 * scheduleLoad; RequestTask checks visibility, network and screen lock, rebuilds the ApplyAdBean
 * and hands the query string and endpoint to AdRequestTask on the same scheduler. handlerMsgs,
 * overriding the base class, treats what 0 as a received ad: it posts AdContentFiller to rebuild
 * the children through buildAdView, reports an impression and notifies the listener.
 * AdContentFiller then clears isScheduled and calls scheduleLoad again, and
 * onWindowVisibilityChanged resumes the loop, so isVisible, isScheduled and firstLoad gate the
 * request loop. Touches on ad views report clicks, and TextFlipListener chains animations that
 * alternate title and subtitle.
 */
package com.jalnotra.banner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.utils.AdUtils;
import com.jalnotra.view.GifView;
import com.jalnotra.webview.AdWebView;
import com.jalnotra.interfaces.OnAdListener;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BannerAdView extends KyAdBaseView implements View.OnTouchListener {
	
	/**
	 * Vertical slide distance for the title animations; static, so every banner instance shares
	 * it, and AdContentFiller overwrites it with adHeight - 1 before starting a flip.
	 */
	public static int animOffset = 30;
    /**
     * Recreated by scheduleLoad and RequestTask when null or terminated; also passed to
     * impression, click and web-view click reporting, and shut down by the screen-locked path of
     * RequestTask.
     */
    public ScheduledExecutorService scheduler;
    private boolean showCloseBtn = true;
    /**
     * Holds this view while requests run: RequestTask adds it before each request and removes it,
     * shutting down its scheduler, when the screen is locked.
     */
    public ArrayList adList = null;
    
    /**
     * Replaced with a new bean by fillApplyBean on each request; the same instance then goes to
     * impression and click reports for the ad that request produced.
     */
    private ApplyAdBean applyAdBean = null;
	
	private Context context = null;
	/**
	 * Image stream fetched by createBitmap and given to the GifView by AdContentFiller; in
	 * buildAdView types 1 and 2, whether it is null decides if an icon cell is coloured and where
	 * the title sits.
	 */
	private InputStream gifIs = null;

	/**
	 * Passed to scheduleLoad after each fill and on becoming visible; RequestTask returns without
	 * requesting when its delay is -1, so with the -1 set in the constructor no request follows
	 * the first.
	 */
	private int refreshInterval = 30;
	
	/**
	 * Cleared only when the window becomes GONE; RequestTask stops the loop while it is false.
	 */
	private boolean isVisible = false;
	/**
	 * Stays true until scheduleLoad receives a nonzero delay, and keeps onWindowVisibilityChanged
	 * from scheduling before the first load has been followed up.
	 */
	private boolean firstLoad = true;
	/**
	 * True while a RequestTask is pending, so scheduleLoad never queues a second one; cleared when
	 * invisible, when offline, and by AdContentFiller.
	 */
	private boolean isScheduled = false;
	
	private int count = 1;
	/**
	 * 998 selects BANNER_URL, 997 BANNER_TEST_URL and 996 BANNER_DEVTEST_URL in RequestTask, and
	 * fillApplyBean maps the same codes to 1, 0 and 2.
	 */
	private int environment = 998;
	
	private String appId;
	
	/**
	 * adSize must be set before calcAdSize runs; the request loop starts at the end with a zero
	 * delay.
	 */
	public BannerAdView(Context context, final String appId, int environment, int adSize, boolean isTestMode) {
		super(context);
		this.adSize = adSize;
		calcAdSize();
		gifIs = null;
		
		this.environment = environment;
        refreshInterval = -1;
        isVisible = true;

        // The field initializer leaves adList null, so the list is created here.
        if (adList == null)
            adList = new ArrayList();
        this.isTestMode = isTestMode;
        this.context = context;
        this.appId = appId;

        // A zero delay keeps firstLoad true and runs the first RequestTask at once on the
        // scheduler thread.
        scheduleLoad(0);
	}
	
	/**
	 * Builds a translate and an alpha animation sharing duration and start offset, in a set that
	 * does not share one interpolator; returns null if construction throws. Example:
	 * (0,0,0,-99,1,0,300,3000) waits 3 s, then slides up 99 px while fading out over 300 ms.
	 */
	private static AnimationSet createAnimationSet(int fromX, int toX, int fromY, int toY, float fromAlpha,
	        float toAlpha, int duration, int startOffset)
	    {
	        AnimationSet animationset;
	        animationset = null;
	        try
	        {
	        animationset = new AnimationSet(false);
	        AlphaAnimation alphaanimation = new AlphaAnimation(fromAlpha, toAlpha);
	        TranslateAnimation translateanimation = new TranslateAnimation(fromX, toX, fromY, toY);
	        alphaanimation.setStartOffset(startOffset);
	        alphaanimation.setDuration(duration);
	        translateanimation.setDuration(duration);
	        translateanimation.setStartOffset(startOffset);
	        animationset.addAnimation(translateanimation);
	        animationset.addAnimation(alphaanimation);
	        }
	        catch (Exception e) {
			}
	        return animationset;
	    }

	/**
	 * Joins the bean fields into a query string under short keys; values are appended as-is, null
	 * getters give "null", and only latitude and longitude were URL-encoded in fillApplyBean.
	 */
	private String buildApplyParams(ApplyAdBean bean) {
		return "bi=" + bean.getToken() + "&an=" + bean.getAppName() + "&aid=" + bean.getAppId() + "&sv="
				+ bean.getEnvironment() + "&cv=" + bean.getSdkVersion() + "&sy=" + bean.getSystemType() + "&st="
				+ bean.getSdkType() + "&as=" + bean.getAdSize() + "&ac=" + bean.getAdCount() + "&tm="
				+ bean.getTestMode() + "&se=" + bean.getRequestTime() + "&ti=" + bean.getTime() + "&ud="
				+ bean.getUuid() + "&to=" + bean.getScreenSize() + "&re=" + bean.getOsVersion() + "&ro="
				+ bean.getOrientation() + "&dt=" + bean.getDeviceModel() + "&db=" + bean.getNetworkType()
				+ "&lat=" + bean.getLatitude() + "&lon=" + bean.getLongitude() + "&nt=" + bean.getNetType()
				+ "&src=" + bean.getSource() + "&du=" + bean.getDuration() + "&gd=" + bean.getGoogleAdId()
				+ "&ua=" + bean.getUserAgent() + "&andid=" + bean.getAndroidId() + "&html5=" + bean.getHtml5Support()
				+ "&deny=" + bean.getDensity();
	}

	 /**
	  * A nonzero delay marks the first load as done; isScheduled allows one pending RequestTask,
	  * and a scheduler shut down earlier is replaced before scheduling.
	  */
	 private void scheduleLoad(final int delay)
	    {
	        if(delay != 0)
	            firstLoad = false;
	        if(!isScheduled)
	        {
	            if(scheduler == null || scheduler.isTerminated())
	                scheduler = Executors.newScheduledThreadPool(1);
	            isScheduled = true;
	            scheduler.schedule(new RequestTask(delay), delay, TimeUnit.SECONDS);
	        }
	    }

	/**
	 * Square of side adHeight / 3 at the right edge, centred vertically, e.g. 50 px for an
	 * adHeight of 150; id 10006 makes onTouch skip click reporting.
	 */
	private void addCloseButton(RelativeLayout layout) {
		if (showCloseBtn) {
			ImageView closeBtn = new ImageView(context);
			closeBtn.setId(10006);
			BitmapDrawable dw = new BitmapDrawable(getClass().getResourceAsStream("/assets/close_ad_btn.png"));
			closeBtn.setClickable(true);
			closeBtn.setOnTouchListener(this);
			closeBtn.setBackgroundDrawable(dw);
			LayoutParams params = new LayoutParams(adHeight / 3, adHeight / 3);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(CENTER_VERTICAL);
			layout.addView(closeBtn, params);
		}
	}

	// Text size shrinks as the text gets longer
	private void setTitleTextSize(TextView view, int length) {
		// Example: a 12-character title falls in the 10 to 14 band and gets 16sp; 21 or more
		// characters get 12sp.
		if (length < 10) {
			view.setTextSize(18F);
		} else if (length > 9 && length <= 14) {
			view.setTextSize(16F);
		} else if (length > 14 && length <= 20) {
			view.setTextSize(14F);
		} else {
			view.setTextSize(12F);
		}
	}
	 
	 /**
	  * Defers scheduleLoad to the scheduler thread; RequestTask uses it for offline retries after
	  * clearing isScheduled so the call is accepted.
	  */
	 final class ScheduleLoadTask implements Runnable
	    {

	        public final void run()
	        {
	            // Runs scheduleLoad with the stored delay, which marks firstLoad false whenever
	            // that delay is nonzero.
	            outer.scheduleLoad(delay);
	        }

	        private BannerAdView outer = BannerAdView.this;
	        private int delay = -1;

	        public ScheduleLoadTask(int delay)
	        {
	            super();
	            this.delay = delay;
	        }
	    }

	    
	/**
	 * Fetches the image stream for the current adsBean: type 0 takes the first of its
	 * comma-separated image URLs, types 1 and 2 the icon URL, each prefixed with the image base
	 * URL. Exceptions are printed and swallowed. Types 1, 2 and 4 always return true because they
	 * can show without an image; other types succeed only when a stream was obtained.
	 */
	@Override
	public boolean createBitmap(Object obj) {
		try {
			switch (adsBean.getAdType()) {
			case 0:
				String iconUrl[] = null;
				if (adsBean != null && adsBean.getImageUrls() != null) {
					iconUrl = adsBean.getImageUrls().split(",");
				}
				// Example: base "B/" and image list "a.gif,b.gif" give "B/a.gif" and "B/b.gif",
				// and only the first is fetched.
				for (int t = 0; t < iconUrl.length; t++) {
					iconUrl[t] = adsBean.getImageBaseUrl() + iconUrl[t];
				}
				gifIs = AdUtils.getImageStream(context, iconUrl[0]);
				break;
			case 1:
			case 2:
				String actImg = null;
				// A missing or blank icon URL leaves actImg null before the fetch.
				if (adsBean.getIconUrls() != null && !adsBean.getIconUrls().trim().equals("")) {
					actImg = adsBean.getImageBaseUrl() + adsBean.getIconUrls();
				}
				gifIs = AdUtils.getImageStream(context, actImg);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (adsBean.getAdType().intValue() != 1
				&& adsBean.getAdType().intValue() != 2 && adsBean.getAdType().intValue() != 4) {
			if (gifIs != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Adds children to this view according to the ad type and returns the view AdContentFiller
	 * searches by id: this for types 0 and 4, the inner layout for 1 and 2, null for a null bean
	 * or any other type. Colours from the bean override the chosen palette entries "title",
	 * "subtitle", "icon", "parent" and "behave".
	 */
	public final View buildAdView(Object obj, HashMap colorMap) {
		AdsBean tmpBean = (AdsBean) obj;
		if (tmpBean == null)
			return null;
		// The density lookup casts the context, so the view must be created with an Activity.
		double scale = AdUtils.getDensity((Activity) getContext());
		AdWebView webView = new AdWebView(context);
		// A zero or negative adWidth makes text widths fall back to WRAP_CONTENT.
		int viewWidth = adWidth > 0 ? adWidth : LayoutParams.WRAP_CONTENT;
		TextView title, subTitle;
		RelativeLayout contentImg, content, layout;
		ImageView image;
		LayoutParams webParams, titleParams, subTitleParams,
				layoutParams, contentParams, contentImgParams,
				logoParams, imgParams, actionParams;
		GifView gifView;
		BitmapDrawable logo = new BitmapDrawable(this.getClass()
				.getResourceAsStream("/assets/logo_m.png"));

		titleParams = new LayoutParams(viewWidth, LayoutParams.FILL_PARENT);
		subTitleParams = new LayoutParams(viewWidth, LayoutParams.WRAP_CONTENT);
		// Action icon at 60% of adHeight, computed in tenths: 100 gives 60, 95 gives 9 * 6 = 54.
		imgParams = new LayoutParams((adHeight / 10) * 6, (adHeight / 10) * 6);
		layoutParams = new LayoutParams(this.adWidth, this.adHeight);
		contentParams = new LayoutParams(this.adWidth, this.adHeight);
		// The web view uses the ad's own width and height scaled by density, e.g. 320x50 at 2.0
		// gives 640x100.
		webParams = new LayoutParams((int) (Integer.valueOf(tmpBean.getAdWidth())
				.intValue() * scale), (int) (Integer.valueOf(tmpBean.getAdHeight())
				.intValue() * scale));
		contentImgParams = new LayoutParams(adHeight, adHeight);
		actionParams = new LayoutParams(adHeight, adHeight);
		// Logo at its bitmap size at density 2, 1.5 times at density 3, otherwise 3/4: a 40 px
		// wide bitmap becomes 40 / 4 * 3 = 30.
		if (scale == 2) {
			logoParams = new LayoutParams(logo.getBitmap().getWidth(),
					logo.getBitmap().getHeight());
		} else if (scale == 3) {
			logoParams = new LayoutParams((int) (logo.getBitmap()
					.getWidth() * 1.5), (int) (logo.getBitmap()
					.getHeight() * 1.5));
		} else {
			logoParams = new LayoutParams((logo.getBitmap().getWidth() / 4 * 3), (logo
					.getBitmap().getHeight() / 4 * 3));
		}

		gifView = new GifView(context);
		title = new TextView(context);
		subTitle = new TextView(context);
		image = new ImageView(context);
		layout = new RelativeLayout(context);
		contentImg = new RelativeLayout(context);
		content = new RelativeLayout(context);
		ImageView logoImg = new ImageView(context);
		logoImg.setBackgroundDrawable(logo);

		layoutParams.addRule(CENTER_IN_PARENT);
		contentParams.addRule(CENTER_IN_PARENT);
		logoParams.addRule(ALIGN_PARENT_BOTTOM);
		logoParams.addRule(ALIGN_PARENT_RIGHT);
		// These ids are how AdContentFiller finds the views again; 10006 is the close button and
		// 10007 marks this banner.
		webView.setId(20003);
		gifView.setId(10001);
		title.setId(10002);
		subTitle.setId(10003);
		image.setId(10004);
		layout.setId(10005);
		contentImg.setId(10008);
		content.setId(10009);
		setId(10007);
		subTitle.setVisibility(View.GONE);
		// On API 11 and above the web view draws in software so its transparent background shows
		// the banner behind it.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		title.setTextSize(14);
		subTitle.setTextSize(12);
		title.setMaxLines(2);
		subTitle.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		subTitle.setEllipsize(TextUtils.TruncateAt.END);

		// Bean colours win; an empty string or null falls back to the palette map chosen by
		// AdContentFiller.
		if (tmpBean.getTitleColor() != null && !tmpBean.getTitleColor().equals("")) {
			title.setTextColor(Color.parseColor(tmpBean.getTitleColor()));
		} else {
			title.setTextColor(Color.parseColor((String) colorMap.get("title")));
		}
		if (tmpBean.getSubTitleColor() != null && !tmpBean.getSubTitleColor().equals("")) {
			subTitle.setTextColor(Color.parseColor(tmpBean.getSubTitleColor()));
		} else {
			subTitle.setTextColor(Color.parseColor((String) colorMap.get("subtitle")));
		}
		gifView.setScaleType(GifView.ScaleType.COVER);
		switch (tmpBean.getAdType()) {
		// Image ad: the GifView covers the whole banner, the logo sits bottom right, and touching
		// the image reports a click.
		case 0:
			gifView.setShowSize(adWidth, adHeight);
			addView(gifView, contentParams);
			addView(logoImg, logoParams);
			gifView.setOnTouchListener(this);
			break;
		case 1:
		case 2:
			// The icon cell is coloured only when an icon stream exists; otherwise it stays
			// transparent.
			if(gifIs != null)
			{
				if(tmpBean.getBackgroundColor() != null && !tmpBean.getBackgroundColor().equals(""))
				contentImg.setBackgroundColor(Color.parseColor(tmpBean.getBackgroundColor()));
				else
					contentImg.setBackgroundColor(Color.parseColor((String)colorMap.get("icon")));
			}
			if(tmpBean.getBackgroundColor() != null && !tmpBean.getBackgroundColor().equals(""))
			layout.setBackgroundColor(Color.parseColor(tmpBean.getBackgroundColor()));
			else
				layout.setBackgroundColor(Color.parseColor((String)colorMap.get("parent")));
			if(tmpBean.getTitleColor() != null && !tmpBean.getTitleColor().equals(""))
			title.setTextColor(Color.parseColor(tmpBean.getTitleColor()));
			else
				title.setTextColor(Color.parseColor((String)colorMap.get("title")));
			if(tmpBean.getSubTitleColor() != null && !tmpBean.getSubTitleColor().equals(""))
			subTitle.setTextColor(Color.parseColor(tmpBean.getSubTitleColor()));
			else
				subTitle.setTextColor(Color.parseColor((String)colorMap.get("subtitle")));
			if(tmpBean.getBehaveColor() != null && !tmpBean.getBehaveColor().equals(""))
			content.setBackgroundColor(Color.parseColor(tmpBean.getBehaveColor()));
			else
				content.setBackgroundColor(Color.parseColor((String)colorMap.get("behave")));
			// Icon at 80% of adHeight: (100 << 3) / 10 = 80.
			LayoutParams contentGifParams = new LayoutParams(
					(adHeight << 3) / 10, (adHeight << 3) / 10);
			gifView.setShowSize((adHeight << 3) / 10, (adHeight << 3) / 10);
			contentImg.setGravity(Gravity.CENTER);
			contentImg.addView(gifView, contentGifParams);
			// The action icon resource is chosen from the ad's action type through getActIcon.
			image.setBackgroundDrawable(new BitmapDrawable(this
					.getClass().getResourceAsStream(getActIcon(tmpBean.getActionType().intValue()))));
			image.setOnTouchListener(this);
			imgParams.addRule(CENTER_IN_PARENT);
			content.addView(image, imgParams);
			// The action cell is a square of side adHeight pinned to the right edge.
			actionParams.addRule(ALIGN_PARENT_RIGHT);
			layout.addView(content, actionParams);
			titleParams.width = viewWidth - adHeight;
			contentGifParams.addRule(ALIGN_PARENT_LEFT);
			// With an icon the title sits right of the icon cell; without one it starts at the
			// left edge.
			if (gifIs != null) {
				titleParams.addRule(RIGHT_OF, contentImg.getId());
			} else {
				titleParams.addRule(ALIGN_PARENT_LEFT);
			}
			titleParams.setMargins(adWidth / 64, 0, 0, 0);
			// Width leaves room for the icon and action squares plus adWidth / 32. Example:
			// adWidth 640, adHeight 100 gives 640 - 200 - 20 = 420 with an icon and 520 without,
			// with a 10 px left margin.
			if (gifIs != null) {
				titleParams.width = viewWidth - (adHeight << 1)
						- adWidth / 32;
				subTitleParams.width = viewWidth - (adHeight << 1)
						- adWidth / 32;
			} else {
				titleParams.width = viewWidth - adHeight - adWidth
						/ 32;
				subTitleParams.width = viewWidth - adHeight - adWidth / 32;
			}
			title.setGravity(Gravity.CENTER_VERTICAL);
				// Only the icon cell and title are attached; the subtitle text is later shown
				// inside the title view by TextFlipListener.
				layout.addView(contentImg, contentImgParams);
				layout.addView(title, titleParams);
			addView(layout, layoutParams);
			layout.setOnTouchListener(this);
			addView(logoImg, logoParams);
			// Returning the inner layout means AdContentFiller's lookups find the title and image
			// views there.
			return layout;
		case 4:
			// HTML ad: the web view gets its client and a click reporter holding the current beans
			// and scheduler.
			webView.bindClient(context, tmpBean);
			webView.setClickListener(new AdWebView.ClickReporter(context, tmpBean, retAdBean, applyAdBean, scheduler));
			addView(webView, webParams);
			addView(logoImg, logoParams);
			break;
		default:
			return null;
		}
		return this;
	}

	/**
	 * Builds a fresh request bean from device, app and ad-size data. Environment codes outside
	 * 997, 998 and 996 leave the bean's environment unset.
	 */
	public final void fillApplyBean(int environment, int store, int flag) {
		// Request time in whole seconds since the epoch.
		long time = System.currentTimeMillis() / 1000;
		String locInfo[] = AdUtils.getLocation(context);
		SharedPreferences sp;
		applyAdBean = new ApplyAdBean();

		applyAdBean.setAppId(appId);
		applyAdBean.setSdkType(1);
		applyAdBean.setTestMode(isTestMode ? 1 : 0);
		applyAdBean.setAdStatus(0);
		applyAdBean.setAdCount(0);
		applyAdBean.setSdkVersion(AdUtils.SDK_VERSION);
		applyAdBean.setAppName(AdUtils.getAppName(context));
		applyAdBean.setPackageName(context.getPackageName());
		applyAdBean.setDeviceId(AdUtils.getDeviceId(context));
		applyAdBean.setMacAddress(AdUtils.getMacAddress(context));
		applyAdBean.setRequestTime(time + "");
		if (environment == 997) {
			applyAdBean.setEnvironment(0);
		} else if (environment == 998) {
			applyAdBean.setEnvironment(1);
		} else if (environment == 996) {
			applyAdBean.setEnvironment(2);
		}

		applyAdBean.setOsVersion(AdUtils.getOsVersion());
		applyAdBean.setDeviceModel(AdUtils.getDeviceModel());
		applyAdBean.setSource(27);
		applyAdBean.setNetworkType(AdUtils.getNetType(context));
		applyAdBean.setOrientation(AdUtils.getOrientation(context));
		// The location array holds longitude at index 0 and latitude at index 1.
		if (locInfo != null) {
			applyAdBean.setLatitude(URLEncoder.encode(locInfo[1]));
			applyAdBean.setLongitude(URLEncoder.encode(locInfo[0]));
		} else {
			applyAdBean.setLatitude("");
			applyAdBean.setLongitude("");
		}
		applyAdBean.setSystemType(0);
		applyAdBean.setAdSize(adWidth + "x" + adHeight);
		applyAdBean.setAdWidth(adWidth);
		applyAdBean.setAdHeight(adHeight);
		int screenSize[] = AdUtils.getScreenSize(context, true);
		applyAdBean.setScreenSize(screenSize[0] + "x" + screenSize[1]);
		// The token is computed before android id, user agent, ad id, density and HTML5 support
		// are set, so moving those setters above this line changes what the token is computed
		// with.
		applyAdBean.setToken(getMd5Token(applyAdBean));
		applyAdBean.setAndroidId(AdUtils.getAndroidId(context));
		applyAdBean.setUserAgent(userAgent);
		applyAdBean.setGoogleAdId(AdUtils.getGoogleAdId(context));
		applyAdBean.setDensity(AdUtils.getDensity((Activity) context));
		// HTML5 support is read from the "sp_dev_info" preferences, defaulting to 0.
		sp = context.getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
		applyAdBean.setHtml5Support(sp.getInt("html5", 0));
	}

	@Override
	public void handlerMsgs(Message msg) {
        try {
            if (adsBean != null)
            {
	            switch (msg.what)
	            {
		            case 0:
		            {
		                // The filler runs on the UI thread 400 ms later and keeps the ad bean
		                // current at posting time.
		                postDelayed(new AdContentFiller(adsBean), 400L);
		                reportImpression(adsBean, retAdBean, applyAdBean, scheduler);
		                if(bannerAdListener != null)
		                    bannerAdListener.onReceivedAd(this);
		                break;
		            }
		
		            case 1:
		            {
		            	String code = "";
		            	try {
		            	code = String.valueOf(msg.obj);
			                if(code.equals(""))
			                    code = "UNKNOW_ERROR";
		            	}catch(Exception e){
		            		e.printStackTrace();
		            		code = e.toString();
		            	}finally{
			                if(bannerAdListener != null)
			                    bannerAdListener.onConnectFailed(this, code);
		            	}
		                break;
		            }
	            }
            }
            else
            {
                String code = "NO_FILL";
                if(bannerAdListener != null)
                    bannerAdListener.onConnectFailed(this, code);
            }
        } catch(Exception e) {
        	e.printStackTrace();
            String error = e.toString();
            if(bannerAdListener != null)
                bannerAdListener.onConnectFailed(this, error);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Caps the size at the ad dimensions with AT_MOST, so a parent can still make the banner
		// smaller but never larger.
		if (adWidth > 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(adWidth,
					MeasureSpec.AT_MOST);
		}
		if (adHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(adHeight,
					MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			// The close button has no further handling here.
			case 10006:
				// close button: no click is reported
				break;
			default:
				// A click is reported, opened and sent to the listener only when
				// checkClickPermission allows it.
				if (checkClickPermission(context)) {
					clickEvent(context, adsBean, null);
					reportClick(e, applyAdBean, adsBean, retAdBean, scheduler);
					if (bannerAdListener != null)
						bannerAdListener.onAdClicked(this);
				}
				break;
			}
			return false;
		default:
			return true;
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
    {
        // INVISIBLE leaves isVisible unchanged; only GONE clears it.
        if(visibility == VISIBLE)
        {
            isVisible = true;
            // Resuming waits until the first load has been followed by a nonzero-delay
            // scheduleLoad, so the constructor's request is not duplicated.
            if(!firstLoad)
                scheduleLoad(refreshInterval);
        } else
        if(visibility == GONE)
            isVisible = false;
    }

	@Override
	public void setOnAdViewListener(OnAdListener onAdViewListener) {
		super.setOnAdViewListener(onAdViewListener);
	}

	/**
	 * Read when AdContentFiller runs, so a change takes effect at the next fill.
	 */
	public final void setShowCloseBtn(boolean showCloseBtn) {
		this.showCloseBtn = showCloseBtn;
	}
	
    /**
     * One pass of the request loop on the scheduler thread: it checks the preconditions, then
     * submits the ad request.
     */
    final class RequestTask implements Runnable
    {

        public final void run()
        {
            if(outer.scheduler == null || outer.scheduler.isTerminated())
                outer.scheduler = Executors.newScheduledThreadPool(1);
            // Clearing the flag lets onWindowVisibilityChanged schedule again later.
            if(!outer.isVisible)
            {
                outer.isScheduled = false;
                return;
            }
            if(delay == -1)
                return;
            // Offline: retry after the same delay, or 15 s when it is zero or less, e.g. the
            // constructor's 0 becomes a 15 s retry.
            if(!AdUtils.isConnectInternet(outer.context))
            {
                int time = delay;
                if(time <= 0)
                    time = 15;
                outer.isScheduled = false;
                outer.scheduler.schedule(outer.new ScheduleLoadTask(time), time, TimeUnit.SECONDS);
                return;
            } else
            if(AdUtils.isScreenLocked(outer.context))
            {
                AdUtils.logInfo("isScreenLocked");
                if(outer.adList.contains(outer))
                {
                    for(int j = 0; j < outer.adList.size(); j++)
                        if(outer.adList.get(j).equals(outer))
                        {
                            ((BannerAdView)outer.adList.get(j)).scheduler.shutdownNow();
                            outer.adList.remove(j);
                        }

                } else
                {
                    int time = delay > 0 ? delay << 1 : 15;
                    outer.scheduler.schedule(outer.new RequestTask(time), time, TimeUnit.SECONDS);
                }
                return;
            } 
            if(!outer.adList.contains(outer))
                outer.adList.add(outer);
            
        	// Unknown environment codes keep the test endpoint.
        	String adUrl = AdUtils.BANNER_TEST_URL;
            switch(outer.environment)
            {
            case 996:
                adUrl = AdUtils.BANNER_DEVTEST_URL;
                break;

            case 997:
                adUrl = AdUtils.BANNER_TEST_URL;
                break;

            case 998:
                adUrl = AdUtils.BANNER_URL;
                break;

            default:
                break;
            }
        	
        	// The request bean is rebuilt on every pass so time, location and network type are
        	// current.
        	outer.fillApplyBean(outer.environment, 0, 1);
            // Spaces are removed from the whole query string, so a value "A B" is sent as "AB".
            outer.scheduler.schedule(outer.new AdRequestTask(outer.buildApplyParams(outer.applyAdBean).replace(" ", ""), adUrl), 0L, TimeUnit.SECONDS);
        }

        private BannerAdView outer = BannerAdView.this;
        /**
         * Seconds before this task ran; also the basis for offline and screen-lock retry delays.
         */
        private int delay = 0;

        public RequestTask(int delay)
        {
            super();
            this.delay = delay;
        }
    }
    
    /**
     * Rebuilds the banner's children for one received ad on the UI thread, then schedules the next
     * refresh.
     */
    final class AdContentFiller implements Runnable
    {
        public final void run()
        {
            removeAllViews();
            // Picks one of 7 palettes: a value in [0, 10) modulo 7 gives 0 to 2 with chance 0.2
            // each and 3 to 6 with 0.1 each.
            int colorSize = 7;
            int num = (int)((Math.random() * 10D) % (double)colorSize);
            HashMap colorMap = getColorSet(num);
            View adView = buildAdView(adsBean, colorMap);
            // The close button is added after the ad content so it is drawn on top.
            addCloseButton(BannerAdView.this);
            webView = (AdWebView)adView.findViewById(20003);
            gifView = (GifView)adView.findViewById(10001);
            titleView = (TextView)adView.findViewById(10002);
            subTitleView = (TextView)adView.findViewById(10003);
            // Type 1 supplies title and subtitle, type 2 only a text, so the title flip can only
            // run for type 1.
            switch (adsBean.getAdType()) {
        	case 1:
        		this.title = adsBean.getAdTitle();this.subTitle = adsBean.getAdSubTitle();break;
        	case 2:
        		this.title = adsBean.getAdText();break;
        	default:
        		break;
        	}
            if(adsBean.getAdType().intValue() == 4)
            {
                if(webView != null && adsBean.getAdHtml() != null)
                    if(!adsBean.getAdHtml().startsWith("http://"))
                        webView.loadData(adsBean.getAdHtml(), "text/html; charset=UTF-8", null);
                    else
                        webView.loadUrl(adsBean.getAdHtml());
            } else
            {
        		if(gifView != null && gifIs != null) 
				{
        			gifView.setStream(gifIs);
				}
        		// Text in braces is highlighted with the palette's keyword colour through the same
        		// pattern TextFlipListener uses.
        		if(this.title != null && titleView != null && this.title.length() > 0) 
				{
        			setTitleTextSize(titleView, this.title.length());
        			titleView.setText(AdUtils.highlightKeywords(this.title, "\\{([^\\}]*)\\}",
        					Color.parseColor((String) colorMap.get("keyword"))));
        			if(subTitle != null && !subTitle.trim().equals("")) 
					{
        				// Example: adHeight 100 sets the slide to 99 px; the title holds 3 s, then
        				// slides up and fades out before the flip cycle starts.
        				animOffset = adHeight - 1;
        				AnimationSet animationset = createAnimationSet(0, 0, 0, 0 - animOffset, 1.0F, 0.0F, 300, 3000);
	                    animationset.setAnimationListener(new TextFlipListener(titleView, subTitleView, this.title, subTitle, Color.parseColor((String)colorMap.get("keyword")),0,0,0));
	                    titleView.setAnimation(animationset);
	                    titleView.startAnimation(animationset);
                }
            }
            }
            // Clearing the flag first lets scheduleLoad queue the next refresh.
            isScheduled = false;
            scheduleLoad(refreshInterval);
            invalidate();
        }

        /**
         * The ad captured at posting time, used instead of the outer field.
         */
        private AdsBean adsBean = null;
        private String title = null;
        private String subTitle = null;
        private AdWebView webView = null;
        private GifView gifView = null;
        private TextView titleView = null;
        private TextView subTitleView = null;

        public AdContentFiller(AdsBean bean)
        {
            super();
            adsBean = bean;
        }
    }

    // Alternates the title view between the title and the subtitle text
    final class TextFlipListener implements android.view.animation.Animation.AnimationListener
    {

        /**
         * Each end starts the next step and re-attaches this listener, looping: 0 slides the
         * subtitle in from below, 1 holds it 3.1 s then slides it down out, 2 slides the title in
         * from above, 3 holds it 3.1 s then slides it up out.
         */
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            AnimationSet animationset = null;
            String s = "";
            switch (type) {
            case 0:
                animationset = createAnimationSet(baseX, baseX, baseY + animOffset, baseY, 0.0F, 1.0F, 300, 100);
                s = subTitle;
                type = 1;
                setTitleTextSize(titleView, subTitle.length());
                break;
            case 1:
                animationset = createAnimationSet(baseX, baseX, baseY, baseY + animOffset, 1.0F, 0.0F, 300, 3100);
                s = subTitle;
                type = 2;
                setTitleTextSize(titleView, subTitle.length());
                break;
            case 2:
                animationset = createAnimationSet(baseX, baseX, baseY - animOffset, baseY, 0.0F, 1.0F, 300, 100);
                s = title;
                type = 3;
                setTitleTextSize(titleView, title.length());
                break;
            case 3:
                animationset = createAnimationSet(baseX, baseX, baseY, baseY - animOffset, 1.0F, 0.0F, 300, 3100);
                s = title;
                type = 0;
                setTitleTextSize(titleView, title.length());
                break;
            default:
                break;
            }
            titleView.setText(AdUtils.highlightKeywords(s, "\\{([^\\}]*)\\}", color));
            animationset.setAnimationListener(this);
            titleView.setAnimation(animationset);
            titleView.startAnimation(animationset);
        }

        @Override
		public final void onAnimationRepeat(Animation paramAnimation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        private TextView titleView;
        private String title;
        private String subTitle;
        private int baseX;
        private int baseY;
        /**
         * Current step of the flip cycle, 0 to 3.
         */
        private int type;
        private int color;
        
		/**
		 * The cycle always starts at step 0 with offsets 0 and 0; only the title view is kept.
		 */
		public TextFlipListener(TextView vTitle, TextView vSubTitle, String title, String subTitle, int color, int baseX, int baseY, int type)
        {
            super();
            titleView = vTitle;
            this.title = title;
            this.subTitle = subTitle;
            this.baseX = 0;
            this.baseY = 0;
            this.type = 0;
            this.color = color;
        }
    }


}
