/*
 * Builds a full-screen splash ad inside a host activity's content view and handles its loading and
 * clicks. The constructor fills an ApplyAdBean with device, app and screen details, then lays out
 * an initial view tree with buildView. It then runs a request task on a one-thread scheduler, or
 * reuses cached response data when the stored cache time is five seconds old or less. On message
 * 0, handlerMsgs schedules AdLoadTask, which fetches the image or reads the HTML size, sets
 * adWidth, adHeight and clickRect, and posts a result code to the handler. onTouch then uses
 * clickRect to report the click and open either a download service or a web activity. The views,
 * adsBean, applyAdBean and clickRect are fields shared between the UI thread and the scheduler
 * thread.
 */
package com.jalnotra.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.utils.AdUtils;
import com.jalnotra.webview.AdWebView;
import com.kyview.AdviewWebView;
import com.kyview.DownloadService;

import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Acts as the touch listener for the ad image, the text strip, the mixed card and its button; the
 * OnAdListener callbacks below have empty bodies, and the built layout is read back through
 * getRootLayout.
 */
public class SpreadAdView extends KyAdBaseView implements View.OnTouchListener, OnAdListener {
	/**
	 * Filled in the constructor; loadBitmapAd and makeMixedAdView later overwrite its ad width and
	 * height with the size actually shown.
	 */
	public ApplyAdBean applyAdBean = null;// 本次广告请求业务对象
	Context context = null;// 软件环境，本程序所处的上下文
	private String key = null;// 应用ID
	/**
	 * The default of 998 is always overwritten by the constructor; the value picks both the
	 * request URL and the environment code sent in applyAdBean.
	 */
	private int environment = 998;// 请求环境
	/**
	 * Replaced in the constructor by the device density; loadAdSize multiplies the server's HTML
	 * width and height by it.
	 */
	double density = 1.5;
	/**
	 * Clickable region in the touched view's pixels, produced by scaleRect from the server's click
	 * area; while it is null, onTouch opens nothing on tap.
	 */
	private Rect clickRect = null;
	/**
	 * Created once in the constructor and reused; each buildView call clears it and fills it
	 * again.
	 */
	RelativeLayout rootLayout = null;// 最外层的容器，广告视图的布局
	ImageView adImage = null;
	AdWebView adContentView = null;
	/**
	 * Set only through setIconDrawable; updateIconView and updateAdText change the icon row or
	 * hide the text strip only when it is non-null.
	 */
	Drawable iconDrawable = null;
	private ImageView iconImage = null;
	ImageView appIcon = null;
	TextView adText = null;
	TextView closeText = null; // 关闭按钮
	/**
	 * One-thread pool that is recreated whenever it is null or terminated; it runs the request
	 * task and AdLoadTask and is passed to the click and impression reporters.
	 */
	public ScheduledExecutorService scheduler;
	/**
	 * Created in the constructor only after the support library checks pass, sized to one eighth
	 * of the VM's maximum memory; loadBitmapAd stores each decoded bitmap here under the ad key.
	 */
	LruCache imageCache = null;
	/** 消息处理器 */
	Handler handler = new SpreadHandler(this);

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            本程序所处的上下文
	 * @param key
	 *            应用ID
	 * @param environment
	 *            请求环境：996、997或998
	 */
	@SuppressWarnings("deprecation")
	public SpreadAdView(final Context context, final String key,
			View contentView, final int environment, final boolean needBrowser) {
		super(context);
		// adSize is set before calcAdSize runs, and adWidth and adHeight are copied into the
		// request only after both lines.
		adSize = 4;
		calcAdSize();
		this.context = context;
		this.key = key;
		this.environment = environment;
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here and in buildView.
		density = AdUtils.getDensity((Activity) context);
		// The test URL is the starting value, so an environment outside 996, 997 and 998 still
		// gets a URL; the switch then picks the dev-test, test or live URL.
		String requestUrl = AdUtils.SPREAD_TEST_URL;
		switch (this.environment) {
		case 996:
			requestUrl = AdUtils.SPREAD_DEVTEST_URL;
			break;
		case 997:
			requestUrl = AdUtils.SPREAD_TEST_URL;
			break;
		case 998:
			requestUrl = AdUtils.SPREAD_URL;
			break;
		}
		// Passing false asks for the landscape size, unlike the true (portrait) used by the layout
		// code, as the comment in loadBitmap notes.
		int[] screenSize = AdUtils.getScreenSize(getContext(), false);
		// Seconds since the epoch; this value is sent as the request time.
		long requestTime = System.currentTimeMillis() / 1000;// 时间戳
		String[] location = AdUtils.getLocation(this.context);
		applyAdBean = new ApplyAdBean();
		applyAdBean.setAppId(key);// 应用id
		applyAdBean.setSdkType(Integer.valueOf(1));
		applyAdBean.setAdSizeType(Integer.valueOf(4));
		applyAdBean.setRequestCount(0);
		applyAdBean.setTestMode(0);
		applyAdBean.setSdkVersion(Integer.valueOf(AdUtils.SDK_VERSION));
		applyAdBean.setAppName(AdUtils.getAppName(context));// 应用名称
		applyAdBean.setPackageName(context.getPackageName());// 包名
		applyAdBean.setAppVersion(AdUtils.getAppVersion(context));// 版本名称
		applyAdBean.setDeviceId(AdUtils.getDeviceId(context));
		applyAdBean.setRequestTime(String.valueOf(requestTime));// 时间戳
		// Maps 997 to 0, 998 to 1 and 996 to 2; any other environment leaves the bean's
		// environment unset.
		if (environment == 997) {
			applyAdBean.setEnvironment(Integer.valueOf(0));
		} else if (environment == 998) {
			applyAdBean.setEnvironment(Integer.valueOf(1));
		} else if (environment == 996) {
			applyAdBean.setEnvironment(Integer.valueOf(2));
		}
		applyAdBean.setDeviceModel(AdUtils.getDeviceModel());
		applyAdBean.setOsVersion(AdUtils.getOsVersion());
		applyAdBean.setSource(27);
		applyAdBean.setNetworkType(AdUtils.getNetType(context));// 网络方式
		applyAdBean.setDeviceStatus(AdUtils.getDeviceStatus(context));
		// The setters show that longitude sits at index 0 and latitude at index 1; both are
		// URL-encoded with the one-argument encoder, which uses the platform default charset.
		if (location != null) {
			applyAdBean.setLatitude(java.net.URLEncoder.encode(location[1]));
			applyAdBean.setLongitude(java.net.URLEncoder.encode(location[0]));
		} else {
			applyAdBean.setLatitude("");
			applyAdBean.setLongitude("");
		}
		applyAdBean.setSupportVip(Integer.valueOf(0));
		applyAdBean.setAdWidth(Integer.valueOf(adWidth));
		applyAdBean.setAdHeight(Integer.valueOf(adHeight));
		// For example, adWidth 640 and adHeight 960 give "640x960".
		applyAdBean.setAdSize(String.valueOf(adWidth) + "x"
				+ String.valueOf(adHeight));
		// The token is computed from the bean as filled so far; the fields set after this line are
		// still unset when it is taken.
		applyAdBean.setToken(KyAdBaseView.getMd5Token(applyAdBean));
		applyAdBean.setScreenSize(String.valueOf(screenSize[0]) + "x"
				+ String.valueOf(screenSize[1]));
		applyAdBean.setAndroidId(AdUtils.getAndroidId(context));
		applyAdBean.setUserAgent(userAgent);
		// getGoogleAdId is called twice, and a null result is stored as an empty string.
		applyAdBean.setGoogleAdId(AdUtils.getGoogleAdId(context) == null ? "" : AdUtils
				.getGoogleAdId(context));
		applyAdBean.setDensity(Double.valueOf(AdUtils.getDensity((Activity) context)));
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"sp_dev_info", Context.MODE_PRIVATE);
		// Reads a flag stored under sp_dev_info, or 0 when it is absent.
		applyAdBean.setHtml5Support(Integer.valueOf(sharedPreferences.getInt("html5", 0)));

		rootLayout = new RelativeLayout(context);
		// Type 0 falls to the default branch of buildView, which adds only the icon row;
		// contentView must be a ViewGroup, or the cast that follows throws.
		ViewGroup moduleView = buildView(context, 0, 0, 0, true, 0);
		((ViewGroup) contentView).addView(moduleView);
		// Message 0 is the code that handlerMsgs answers by scheduling AdLoadTask.
		handler.sendEmptyMessage(0);
		// A missing support class raises ClassNotFoundException, which shows a toast and returns
		// before the image cache, the scheduler and the request are set up.
		try {
			if (Class.forName("android.support.v4.util.LruCache") == null)
				return;
			if (Class.forName("android.support.v4.app.NotificationCompat") == null)
				return;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// Tells the user to add the android-support-v4 or v13 jar.
			Toast.makeText(context, "请添加最新版的android-support-v4 或 v13.jar", Toast.LENGTH_SHORT).show(); 
			return;
		}
		// maxMemory is in bytes; for example, a 268435456-byte heap gives 33554432 as the size
		// passed to ImageLruCache.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		imageCache = new ImageLruCache(this, cacheSize);
		if (scheduler == null || scheduler.isTerminated())
			scheduler = Executors.newScheduledThreadPool(1);
		SharedPreferences sharedInfo = context.getSharedPreferences(
				"sp_spread_info", Context.MODE_PRIVATE);
		long cacheTime = sharedInfo.getLong("sp_cacheTime", 0);
		// sp_cacheTime holds seconds. When more than 5 have passed since it, or it was never
		// stored (0), a fresh request is built from the bean fields; otherwise the stored
		// sp_cacheData is reused. Example: cacheTime 1000 with now 1004 reuses the cache, and now
		// 1006 requests again.
		if (System.currentTimeMillis() / 1000 - cacheTime > 5L)
			scheduler.execute(new KyAdBaseView.AdRequestTask("bi=" + applyAdBean.getToken() + "&an="
					+ applyAdBean.getAppName() + "&aid=" + applyAdBean.getAppId() + "&sv="
					+ applyAdBean.getEnvironment() + "&cv=" + applyAdBean.getSdkVersion() + "&sy="
					+ applyAdBean.getSystemType() + "&st=" + applyAdBean.getSdkType() + "&as="
					+ applyAdBean.getAdSize() + "&ac=" + applyAdBean.getAdCount() + "&tm="
					+ applyAdBean.getTestMode() + "&se=" + applyAdBean.getRequestTime() + "&ti="
					+ applyAdBean.getTime() + "&ud=" + applyAdBean.getUuid() + "&to=" + applyAdBean.getScreenSize()
					+ "&ro=" + applyAdBean.getRotation() + "&re=" + applyAdBean.getOsVersion() + "&dt="
					+ applyAdBean.getDeviceModel() + "&db=" + applyAdBean.getNetworkType() + "&lat="
					+ applyAdBean.getLatitude() + "&lon=" + applyAdBean.getLongitude() + "&nt="
					+ applyAdBean.getNetType() + "&src=" + applyAdBean.getSource() + "&du="
					+ applyAdBean.getDeviceUuid() + "&gd=" + applyAdBean.getGoogleAdId() + "&ua="
					+ applyAdBean.getUserAgent() + "&andid=" + applyAdBean.getAndroidId() + "&html5="
					+ applyAdBean.getHtml5Support() + "&deny=" + applyAdBean.getDensity(), requestUrl, 4));
		else {
			// The value is null when nothing was stored; the cached string goes to the
			// two-argument AdRequestTask, which receives no URL.
			String cacheData = sharedInfo.getString("sp_cacheData", null);
			scheduler.execute(new KyAdBaseView.AdRequestTask(cacheData, 4));
		}
	}

	/**
	 * 根据内容高度与屏幕尺寸调整弹窗布局类型
	 */
	int fitLayoutType(int layoutType, int contentHeight, int count) {
		// Uses the portrait size with integer division. On a 1080x1920 screen: contentHeight 1920
		// or more gives -3; 1700 gives -2 because 270+1700 >= 1920; 1200 with count 2 gives -1
		// because 300*2+1200+270 = 2070 >= 1920; anything smaller returns layoutType unchanged.
		int[] screenSize = AdUtils.getScreenSize(context, true);
		if (contentHeight >= screenSize[1]) {
			layoutType = -3;
		} else if (screenSize[0] / 4 + contentHeight >= screenSize[1]) {
			layoutType = -2;
		} else if (contentHeight / 4 * count + contentHeight + screenSize[0] / 4 >= screenSize[1]) {
			layoutType = -1;
		}
		return layoutType;
	}

	/**
	 * 加载广告图片（优先使用本地缓存的文件路径）并返回
	 * 
	 * @param context
	 *            本程序所处的上下文
	 * @param url
	 *            广告图片url
	 * @param needImageSize
	 *            是否需要按屏幕宽度对图片进行缩放
	 * @return 广告图片
	 */
	private static Bitmap loadBitmap(Context context, String url,
			boolean needImageSize) {
		// Returns null for a null url, for a file that does not decode, or when any exception is
		// thrown along the way.
		Bitmap bitmap = null;
		// A fallback width that is replaced by the portrait screen width unless getScreenSize
		// throws.
		int mWidth = 320;
		try {
			int[] screenSize = AdUtils.getScreenSize(context, true);// true 竖屏; false: 横屏
			mWidth = screenSize[0];
			if (url == null)
				bitmap = null;
			else {
				SharedPreferences bitmapSP = context.getSharedPreferences(
						"sp_bitmap_local", Context.MODE_PRIVATE);
				String localPath = null;
				localPath = bitmapSP.getString(url, null);
				// A missing or empty entry in sp_bitmap_local triggers a download, and the path is
				// stored only when the file decodes, so a failed download is retried on the next
				// call; a stored path is decoded directly with no new download.
				if (localPath == null || localPath.length() == 0) {
					localPath = AdUtils.downloadImage(context, url);
					bitmap = BitmapFactory.decodeFile(localPath);
					if (bitmap != null) {
						SharedPreferences.Editor editor = bitmapSP.edit();
						editor.putString(url, localPath);
						editor.commit();
					}
				} else
					bitmap = BitmapFactory.decodeFile(localPath);
			}
			if (bitmap == null)
				bitmap = null;
			else if (needImageSize) {
				// scaleHeight works out equal to scaleWidth, so the aspect ratio is kept while the
				// width is stretched to the screen; for example, a 640x480 image on a 1080-wide
				// screen scales by 1.6875 to 1080x810.
				float scaleWidth = ((float) mWidth) / bitmap.getWidth();
				float scaleHeight = (scaleWidth * bitmap.getHeight())
						/ bitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.postScale(scaleWidth, scaleHeight);
				// With the scaling matrix and filtering, this returns a scaled copy that replaces
				// the bitmap reference.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Treats r1 as thousandths of r's width and height and converts them to pixels, ignoring r's
	 * left and top; both callers build r at 0,0. Example: r 0,0,1080,900 with r1 100,200,500,800
	 * gives 108,180,540,720. Returns null if either rect is null.
	 */
	private static Rect scaleRect(Rect r, Rect r1) {
		if (r == null || r1 == null)
			return null;
		else
			return new Rect((r1.left * r.right) / 1000,
					(r1.top * r.bottom) / 1000, (r1.right * r.right) / 1000,
					(r1.bottom * r.bottom) / 1000);
	}

	/**
	 * 绘制开屏广告的视图层
	 * 
	 * @param context
	 *            本程序所处的上下文
	 * @param type
	 *            布局类型
	 * @param contentWidth
	 *            外链类广告的宽度
	 * @param contentHeight
	 *            用于计算文字区域高度的内容高度
	 * @param isNeedBorder
	 *            是否显示底部图标区域
	 * @param txtOrWebType
	 *            标识展示的广告类型，0展示通用图片型，2展示文字型，4展示web页面型
	 * @return 广告视图的根布局
	 */
	final ViewGroup buildView(Context context, int type, int contentWidth,
			int contentHeight, boolean isNeedBorder, int txtOrWebType) {
		// Every call drops rootLayout's old children and creates fresh views, so the adImage,
		// adText, closeText and iconImage fields always refer to the latest build.
		int[] screenSize = AdUtils.getScreenSize(context, true);// true 竖屏; false: 横屏
		rootLayout.removeAllViews();
		SharedPreferences sp = context.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);

		adImage = new ImageView(context);
		adContentView = new AdWebView(context);
		iconImage = new ImageView(context);
		adText = new TextView(context);
		closeText = new TextView(context);
		appIcon = new ImageView(context);

		ImageView webIcon = new ImageView(context);
		RelativeLayout frameLayout = new RelativeLayout(context);
		LinearLayout linearLayout1 = new LinearLayout(context);
		LinearLayout iconLayout = new LinearLayout(context);
		LinearLayout adTextLayout = new LinearLayout(context);

		// The web icon is read from the jar's /assets path on every build.
		Drawable webIconDrawable = new BitmapDrawable(getClass()
				.getResourceAsStream("/assets/icon_web.png"));
		webIcon.setImageDrawable(webIconDrawable);
		webIcon.setPadding(screenSize[0] / 48, screenSize[0] / 48,
				screenSize[0] / 48, screenSize[0] / 48);

		// MATRIX draws the bitmap at its own pixel size without fitting it; loadBitmap's scaling
		// to screen width is what makes the image fill the width.
		adImage.setScaleType(ScaleType.MATRIX);

		RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The text strip is a quarter of contentHeight tall, so with the constructor's
		// contentHeight of 0 it has zero height.
		RelativeLayout.LayoutParams adTextLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, contentHeight / 4);
		RelativeLayout.LayoutParams adTextParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The close button is a square one eighth of the screen width, inset by one forty-eighth
		// at the top and the right.
		RelativeLayout.LayoutParams closeTextParam = new RelativeLayout.LayoutParams(
				screenSize[0] / 8, screenSize[0] / 8);

		closeTextParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeTextParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeText.setPadding(screenSize[0] / 48, screenSize[0] / 48,
				screenSize[0] / 48, screenSize[0] / 48);
		closeTextParam.rightMargin = screenSize[0] / 48;
		closeTextParam.topMargin = screenSize[0] / 48;

		RelativeLayout.LayoutParams iconLayoutParam;
		RelativeLayout.LayoutParams adContentParam;
		LinearLayout.LayoutParams adImageParam;

		// The icon row is a quarter of the screen width tall when isNeedBorder is set, and zero
		// height otherwise.
		int iconHeight = (isNeedBorder ? (screenSize[0] / 4) : 0);
		// Type 2 gives the image a zero height and the content full size; type 4 uses contentWidth
		// for the content column; any other type gets a full-width image slot with a
		// quarter-height strip.
		switch (txtOrWebType) {
			case 2://2: 文字 && 图片广告
			{
				adImageParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 0);
				iconLayoutParam = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						iconHeight);
				adContentParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
			}
			break;
			case 4://4: 外链类
			{
				adImageParam = new LinearLayout.LayoutParams(contentWidth,
						contentHeight / 4);
				iconLayoutParam = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						iconHeight);
				adContentParam = new RelativeLayout.LayoutParams(contentWidth,
						LinearLayout.LayoutParams.FILL_PARENT);
			}
			break;
			default:// 其它为图片广告
			{
				adImageParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						contentHeight / 4);
				iconLayoutParam = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						iconHeight);
				adContentParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
			}
		}
		// 广告文字的布局参数
		LinearLayout.LayoutParams adImageParam1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		adImageParam1.leftMargin = screenSize[0] / 24;
		// 文字区域右侧的web图标
		LinearLayout.LayoutParams adWebIconParam1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 5);
		// Both children are FILL_PARENT with weights 1 and 5, so the negative excess is split by
		// weight: the text gets five sixths of the width and the web icon one sixth.
		adTextLayout.addView(adText, adImageParam1);
		adTextLayout.addView(webIcon, adWebIconParam1);

		// These fixed ids are how later code finds views: updateIconView looks up 70004 and 70002,
		// updateAdText looks up 70006, and onTouch treats 70008 as the close button and 70006 as
		// the text strip.
		linearLayout1.setId(70003);
		iconLayout.setId(70004);
		adTextLayout.setId(70006);
		adContentView.setId(70007);
		adImage.setId(70001);
		iconImage.setId(70002);
		adText.setId(70005);
		closeText.setId(70008);
		frameLayout.setId(70009); // 关闭按钮布局

		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		adText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		adText.setGravity(Gravity.CENTER_VERTICAL);
		adText.setMaxLines(2);
		rootLayout.setLayoutParams(rootParam);
		iconLayout.setGravity(Gravity.CENTER);
		closeText.setGravity(Gravity.CENTER);
		// 设置关闭按钮的字体大小
		double density = AdUtils.getDensity((Activity) getContext());
		if (density >= 3.0)
			closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
		else if (density <= 1.5)
			closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		else
			closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		closeText.setTextColor(Color.BLACK);

		// Type -3 puts the content at the top and the strip at the bottom, with no icon row. Types
		// -2 and -1 add the icon row at the bottom. Types 1, 2 and 3 stack the image and strip
		// aligned to the top, the center, or above the icon row. Type 4 centers content and icon
		// row together. Any other type shows only the icon row.
		switch (type) {
			case -3:
				adContentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adTextLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				switch (txtOrWebType) {
					case 2:
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:
						adContentParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
						linearLayout1.addView(adContentView);
						break;
					default:
						linearLayout1.addView(adImage);
						break;
				}
				rootLayout.addView(linearLayout1, adContentParam);
				// The text strip is added only for image ads; the mixed and web layouts carry
				// their own text.
				if (txtOrWebType != 2 && txtOrWebType != 4)
					rootLayout.addView(adTextLayout, adTextLayoutParam);
				break;
			case -2:
			case -1:
				adContentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// With a border, the strip sits above the icon row; without one, that row has zero
				// height, so the strip is pinned to the parent's bottom instead.
				if (isNeedBorder)
					adTextLayoutParam.addRule(RelativeLayout.ABOVE, iconLayout.getId());
				else
					adTextLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				switch (txtOrWebType) {
					case 2:// 文字广告
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:// 外链广告
						adContentParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
						linearLayout1.addView(adContentView);
						break;
					default:// 图片广告
						linearLayout1.addView(adImage);
						break;
				}
				iconLayout.addView(iconImage);
				rootLayout.addView(linearLayout1, adContentParam);
				if (txtOrWebType != 2 && txtOrWebType != 4)
					rootLayout.addView(adTextLayout, adTextLayoutParam);
				rootLayout.addView(iconLayout, iconLayoutParam);
				break;
			case 1:
				linearLayout1.setGravity(Gravity.TOP);
				adContentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				switch (txtOrWebType) {
					case 2:
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:
						adContentParam
								.addRule(RelativeLayout.CENTER_HORIZONTAL);
						linearLayout1.addView(adContentView);
						break;
					default:
						linearLayout1.addView(adImage);
						// In the vertical stack, the strip sits below the image and uses
						// adImageParam, a quarter of contentHeight tall.
						linearLayout1.addView(adTextLayout, adImageParam);
						break;
				}
				iconLayout.addView(iconImage);
				rootLayout.addView(linearLayout1, adContentParam);
				rootLayout.addView(iconLayout, iconLayoutParam);
				break;
			case 2:
				linearLayout1.setGravity(Gravity.CENTER);
				adContentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				switch (txtOrWebType) {
					case 2:
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:
						adContentParam
								.addRule(RelativeLayout.CENTER_HORIZONTAL);
						linearLayout1.addView(adContentView);
						break;
					default:
						linearLayout1.addView(adImage);
						linearLayout1.addView(adTextLayout, adImageParam);
						break;
				}
				iconLayout.addView(iconImage);
				rootLayout.addView(linearLayout1, adContentParam);
				rootLayout.addView(iconLayout, iconLayoutParam);
				break;
			case 3:
				linearLayout1.setGravity(Gravity.BOTTOM);
				// Without the border the icon row is never added, so the content is pinned to the
				// bottom rather than placed above a view that is not there.
				if (isNeedBorder)
					adContentParam.addRule(RelativeLayout.ABOVE, iconLayout.getId());
				else
					adContentParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				switch (txtOrWebType) {
					case 2:
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:
						adContentParam
								.addRule(RelativeLayout.CENTER_HORIZONTAL);
						linearLayout1.addView(adContentView);
						break;
					default:
						linearLayout1.addView(adImage);
						linearLayout1.addView(adTextLayout, adImageParam);
						break;
				}
				iconLayout.addView(iconImage);
				rootLayout.addView(linearLayout1, adContentParam);
				if (isNeedBorder)
					rootLayout.addView(iconLayout, iconLayoutParam);
				break;
			case 4: // 居中展示
				// Content and icon row go into one vertical wrapper centered in the root, so they
				// are positioned as a single block.
				LinearLayout linearLayout = new LinearLayout(context);
				RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				bottomParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				switch (txtOrWebType) {
					case 2:
						linearLayout1.addView(makeMixedAdView());
						break;
					case 4:
						linearLayout1.addView(adContentView);
						linearLayout1.setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					default:
						linearLayout1.addView(adImage);
						linearLayout1.addView(adTextLayout, adImageParam);
						break;
				}
				iconLayout.addView(iconImage);
				linearLayout.addView(linearLayout1);
				linearLayout.addView(iconLayout);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				rootLayout.addView(linearLayout, bottomParams);
				break;
			// The constructor's type 0 lands here, so only the icon row is shown, at the bottom.
			default:
				iconLayout.addView(iconImage);
				iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rootLayout.addView(iconLayout, iconLayoutParam);
				break;
		}

		// The web view is bound and given a click reporter even when it was not added to the tree;
		// during the constructor's call, scheduler is still null because it is created after
		// buildView returns.
		adContentView.bindClient(context, adsBean);
		adContentView.setClickListener(new AdWebView.ClickReporter(context, adsBean, retAdBean, applyAdBean, scheduler));

		frameLayout.addView(closeText, closeTextParam);

		// notify_type 1 shows the close button, 2 adds its container but hides the button, and 3
		// adds an empty container; 0 or any other value adds nothing.
		int firstFlag = sp.getInt("notify_type", 0);
		switch (firstFlag) {
		case 1:
			rootLayout.addView(frameLayout, adTextParam);
			break;
		case 2:
			rootLayout.addView(frameLayout, adTextParam);
			closeText.setVisibility(View.GONE);
			break;
		case 3:
			frameLayout.removeAllViews();
			rootLayout.addView(frameLayout, adTextParam);
			break;
		}
		// Touch handling on the image and the text strip is attached only when the ad has a
		// non-empty link, which onTouch then opens or downloads.
		if (adsBean != null && adsBean.getAdLink() != null && adsBean.getAdLink().length() > 0) {
			adTextLayout.setOnTouchListener(this);
			if (adImage != null)
				adImage.setOnTouchListener(this);
		}

		return rootLayout;
	}

	private LinearLayout makeMixedAdView() {
		int[] screenSize = AdUtils.getScreenSize(getContext(), true);
		LinearLayout root = new LinearLayout(getContext());
		RelativeLayout picLayout = new RelativeLayout(getContext());
		LinearLayout appInfoLayout = new LinearLayout(getContext());
		LinearLayout sInfoLayout = new LinearLayout(getContext());
		RelativeLayout txtLayout = new RelativeLayout(getContext());

		TextView v = new TextView(getContext());
		Button btn = new Button(getContext());
		TextView appName = new TextView(getContext());
		TextView appVer = new TextView(getContext());

		// Sizes derive from the portrait width W. For W=1080 the card is 1080x900, the picture
		// band is 252 tall, and the text box is 900-252-90-72 = 486 tall.
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				screenSize[0], screenSize[0] * 5 / 6);
		LinearLayout.LayoutParams picLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, screenSize[0] * 140 / 600);
		RelativeLayout.LayoutParams appInfoLayoutParams = new RelativeLayout.LayoutParams(
				screenSize[0] / 10 * 9, LinearLayout.LayoutParams.FILL_PARENT);
		appInfoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout.LayoutParams appIconParams = new LinearLayout.LayoutParams(
				screenSize[0] / 8, screenSize[0] / 8);
		// The name column is two thirds of W minus a twentieth; for W=1080 that is 720-54 = 666.
		LinearLayout.LayoutParams sInfoLayoutParams = new LinearLayout.LayoutParams(
				screenSize[0] / 3 * 2 - ((screenSize[0] / 20)),
				LinearLayout.LayoutParams.FILL_PARENT);
		sInfoLayoutParams.leftMargin = (screenSize[0] / 36);
		LinearLayout.LayoutParams appNameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams appVerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(
				screenSize[0] / 10 * 9,
				LinearLayout.LayoutParams.FILL_PARENT);
		txtLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (screenSize[0] * 5 / 6
						- screenSize[0] * 140 / 600 - screenSize[0] / 12 - screenSize[0] / 15));
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
				screenSize[0] / 5 * 2, screenSize[0] / 9);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btnParams.bottomMargin = screenSize[0] / 15;

		root.setId(20001);
		btn.setId(20005);
		// The button's id 20005 falls to onTouch's default branch, so a tap on it opens the ad
		// only when clickRect contains the touch point.
		btn.setOnTouchListener(this);

		root.setOrientation(LinearLayout.VERTICAL);
		appInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		sInfoLayout.setOrientation(LinearLayout.VERTICAL);
		sInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
		appInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
		sInfoLayout.addView(appName, appNameParams);
		// The subtitle view is added only for a non-empty subtitle; otherwise the name is
		// vertically centered alone.
		if (adsBean.getAdSubTitle() != null && adsBean.getAdSubTitle().length() > 0)
			sInfoLayout.addView(appVer, appVerParams);
		appInfoLayout.addView(appIcon, appIconParams);
		appInfoLayout.addView(sInfoLayout, sInfoLayoutParams);
		picLayout.addView(appInfoLayout, appInfoLayoutParams);
		txtLayout.addView(v, vParams);
		txtLayout.addView(btn, btnParams);
		root.addView(picLayout, picLayoutParams);
		root.addView(txtLayout, txtLayoutParams);
		root.setLayoutParams(rootParams);
		Drawable back1 = new BitmapDrawable(getClass().getResourceAsStream(
				"/assets/mixed_bg.jpg"));
		picLayout.setBackgroundDrawable(back1);
		// An exact comparison: only a density of exactly 1.5 gets the smaller text sizes.
		if (AdUtils.getDensity((android.app.Activity) getContext()) == 1.5) {
			appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			appVer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		} else {
			appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			appVer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		}
		appName.setMaxLines(1);
		appVer.setMaxLines(1);
		appName.setEllipsize(TextUtils.TruncateAt.END);
		appVer.setEllipsize(TextUtils.TruncateAt.END);
		v.setGravity(Gravity.CENTER_VERTICAL);
		appName.setTextColor(Color.WHITE);
		appVer.setTextColor(Color.WHITE);
		btn.setTextColor(Color.WHITE);
		v.setTextColor(Color.parseColor("#3e3d3d"));
		root.setBackgroundColor(Color.parseColor("#ebe8e5"));
		appName.setText(adsBean.getAdTitle());
		if (adsBean.getAdSubTitle() != null && adsBean.getAdSubTitle().length() > 0) {
			appVer.setText(adsBean.getAdSubTitle());
		}
		v.setText(adsBean.getAdText());
		// Action type 2 labels the button as a free download; type 1 and any other value label it
		// as free viewing.
		switch (adsBean.getActionType()) {
		case 1:
			btn.setText("免费查看");
			break;
		case 2:
			btn.setText("免费下载");
			break;
		default:
			btn.setText("免费查看");
		}
		Drawable drawable = AdUtils.createButtonDrawable(getContext(), "#2c91a6");
		btn.setBackgroundDrawable(drawable);
		// Overwrites the request's ad size with the card size, for example 1080x900 on a 1080-wide
		// screen.
		applyAdBean.setAdWidth(Integer.valueOf(rootParams.width));
		applyAdBean.setAdHeight(Integer.valueOf(rootParams.height));
		root.setOnTouchListener(this);
		return root;
	}

	/**
	 * 拼接广告标题与副标题
	 */
	String getTitleText(AdsBean ad) {
		// Joins title and subtitle with a newline only when the title has non-blank text and the
		// subtitle is non-empty; a null title yields an empty string.
		String title = "";
		if (ad.getAdTitle() != null)
			title = ad.getAdTitle();
		return title != null && title.trim().length() > 0 && ad.getAdSubTitle() != null
				&& ad.getAdSubTitle().length() > 0 ? title + "\n" + ad.getAdSubTitle() : title;
	}

	/**
	 * 根据图标设置隐藏图标区域或显示图标背景
	 */
	void updateIconView() {
		// Icon mode 2 hides the whole icon row; any other mode sets the icon as the image's
		// background. Either way, iconDrawable must be set and the view must be found, and
		// getIconMode must be non-null because intValue is called on it.
		if (adsBean.getIconMode().intValue() == 2) {
			if (rootLayout.findViewById(70004) != null && iconDrawable != null)
				rootLayout.findViewById(70004).setVisibility(View.GONE);
		} else if (rootLayout.findViewById(70002) != null && iconDrawable != null) {
			((ImageView) rootLayout.findViewById(70002)).setBackgroundDrawable(iconDrawable);
		}
	}

	/**
	 * 仅对类型1~3发送通知消息
	 */
	void postNotifyMessage(int arg1, int arg2) {
		// When arg2 is 1, 2 or 3, both arguments are sent as message 5; any other arg2 is dropped
		// without a message.
		switch (arg2) {
		case 1:
		case 2:
		case 3:
			Message message = new Message();
			message.what = 5;
			message.arg1 = arg1;
			message.arg2 = arg2;
			handler.sendMessage(message);
			break;
		}
	}

	/**
	 * 加载广告图片并计算点击区域，完成后通知消息处理器
	 * 
	 * @param context
	 *            本程序所处的上下文
	 * @param url
	 *            广告图片的url
	 * @param key
	 *            广告的Key
	 * @param isLoadImageSize
	 *            是否按屏幕宽度缩放图片并使用图片尺寸
	 */
	private void loadBitmapAd(Context context, String url, String key,
			boolean isLoadImageSize) {
		// Runs on the scheduler thread from AdLoadTask; results reach the UI only through message
		// 1 on success and -1 when no bitmap was obtained.
		int[] screenSize = AdUtils.getScreenSize(context, true);
		Rect r = new Rect();
		Bitmap bitmap = null;
		if (url != null)
			bitmap = loadBitmap(context, url, isLoadImageSize);
		if (bitmap != null) {
			imageCache.put(key, bitmap);
			// The reference rect is the bitmap's own size when the image was scaled, otherwise a W
			// by 5W/6 card matching makeMixedAdView's card.
			r = isLoadImageSize ? new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()) : new Rect(0, 0, screenSize[0],
					screenSize[0] * 5 / 6);
			// adWidth and adHeight always take the bitmap's size, while the request records the
			// card size when the icon was loaded unscaled.
			adWidth = bitmap.getWidth();
			adHeight = bitmap.getHeight();
			if (isLoadImageSize) {
				applyAdBean.setAdWidth(Integer.valueOf(adWidth));
				applyAdBean.setAdHeight(Integer.valueOf(adHeight));
			} else {
				applyAdBean.setAdWidth(Integer.valueOf(screenSize[0]));
				applyAdBean.setAdHeight(Integer.valueOf(screenSize[0] * 5 / 6));
			}
			try {
				// The click area is text such as "(a,b,c,d)". Parentheses are stripped and exactly
				// four comma-separated integers are required; with another count clickRect keeps
				// its previous value, and a parse error sets it to null.
				if (adsBean.getClickArea() != null) {
					String clickTrack = adsBean.getClickArea();
					clickTrack = clickTrack.replace("(", "");
					clickTrack = clickTrack.replace(")", "");
					String[] cArray = clickTrack.split(",");
					if (cArray.length == 4)
						clickRect = AdUtils.toRect(Integer.valueOf(cArray[0].trim())
								.intValue(), Integer.valueOf(cArray[1].trim())
								.intValue(),
								Integer.valueOf(cArray[2].trim()).intValue(),
								Integer.valueOf(cArray[3].trim()).intValue());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				clickRect = null;
			}
			// Converts the thousandths into pixels of r; if no click area was ever parsed,
			// clickRect stays null and taps open nothing.
			clickRect = scaleRect(r, clickRect);
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * 设置广告文字及其颜色；无文字时隐藏文字区域
	 */
	void updateAdText(String text) {
		// Only a shown adText with non-blank text is updated. Server colors apply when both the
		// text and background colors are non-empty, and parse errors are ignored; otherwise the
		// strip turns grey with black text. With no text, the strip is hidden only if an icon
		// drawable is set.
		if (adText != null && adText.isShown() && text != null && text.trim().length() > 0) {
			adText.setText(text);
			if (adsBean.getTextColor() != null && adsBean.getTextBgColor() != null
					&& adsBean.getTextBgColor().length() != 0 && adsBean.getTextColor().length() != 0) {
				try {
					adText.setTextColor(Color.parseColor(adsBean.getTextColor()));
					if (rootLayout.findViewById(70006) != null)
						rootLayout.findViewById(70006).setBackgroundColor(
								Color.parseColor(adsBean.getTextBgColor()));
				} catch (Exception e) {
				}
			} else {
				if (rootLayout.findViewById(70006) != null)
					rootLayout.findViewById(70006).setBackgroundColor(Color.parseColor("#dadada"));
				adText.setTextColor(Color.BLACK);
			}
		} else if (rootLayout.findViewById(70006) != null && iconDrawable != null) {
			rootLayout.findViewById(70006).setVisibility(View.GONE);
		}
	}

	private void loadAdSize() {
		// For HTML ads, the server's width and height are multiplied by density; for example,
		// 320x50 at density 3.0 gives 960x150. Message 4 is sent on success, and message -1 when
		// the HTML is empty.
		String content = adsBean.getAdHtml();
		if (content != null && content.length() > 0) {
			Double width;
			Double height;
			Rect r = null;
			try {
				height = adsBean.getAdHeight().intValue() * density;
				width = adsBean.getAdWidth().intValue() * density;
				adWidth = width.intValue();
				adHeight = height.intValue();
				r = new Rect(0, 0, width.intValue(), height.intValue());// 显示的位置
				if (adsBean.getClickArea() != null) {
					String clickTrack = adsBean.getClickArea(); // 点击的位置
					clickTrack = clickTrack.replace("(", "");
					clickTrack = clickTrack.replace(")", "");
					String[] cArray = clickTrack.split(",");
					if (cArray.length == 4)
						clickRect = AdUtils.toRect(Integer.valueOf(cArray[0].trim())
								.intValue(), Integer.valueOf(cArray[1].trim())
								.intValue(),
								Integer.valueOf(cArray[2].trim()).intValue(),
								Integer.valueOf(cArray[3].trim()).intValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
				clickRect = null;
			}
			// If width or height was missing, the exception leaves r null, so scaleRect returns
			// null and clickRect is cleared.
			clickRect = scaleRect(r, clickRect);
			handler.sendEmptyMessage(4);
		} else {
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * 获取广告的根布局
	 */
	public final RelativeLayout getRootLayout() {
		return rootLayout;
	}

	/**
	 * 设置广告界面展示的图标
	 * 
	 * @param drawable
	 *            Drawable对象
	 */
	public final void setIconDrawable(final Drawable drawable) {
		// A null drawable is ignored and the current icon stays; the image set is the iconImage
		// from the latest buildView.
		if (drawable != null) {
			iconDrawable = drawable;
			iconImage.setImageDrawable(iconDrawable);
		}
	}

	/**
	 * 设置广告界面展示关闭按钮的背景
	 */
	public final void setCloseBackground() {
		int screenSize[] = AdUtils.getScreenSize(getContext(), true);
		// An ARGB color with alpha 0x77, so the grey is partly transparent; all eight corner radii
		// are W/8, the same as the button's side.
		int bgColor = Color.parseColor("#779a9a9a");
		float radius[] = new float[] { screenSize[0] / 8, screenSize[0] / 8,
				screenSize[0] / 8, screenSize[0] / 8, screenSize[0] / 8,
				screenSize[0] / 8, screenSize[0] / 8, screenSize[0] / 8 };
		GradientDrawable mGradientDrawable = new GradientDrawable();
		mGradientDrawable.setColor(bgColor);
		mGradientDrawable.setCornerRadii(radius);
		closeText.setBackgroundDrawable(mGradientDrawable);
	}

	/**
	 * Sends the same message 6 as a tap on the close button.
	 */
	public final void closeAd() {
		handler.sendEmptyMessage(6);
	}

	@Override
	public boolean createBitmap(Object obj) {
		// Reports whether the ad has something to load: type 2 passes with a non-blank icon URL
		// and otherwise falls through, like every other type, to require a non-blank image URL.
		// obj is not read.
		boolean flag = true;
		switch (adsBean.getAdType()) {
		case 2:
			if (adsBean.getIconUrls() != null && !adsBean.getIconUrls().trim().equals(""))
				break;
			// 没有图标地址时继续检查图片地址
		default:
			flag = adsBean.getImageUrls() != null && !adsBean.getImageUrls().trim().equals("");
			break;
		}
		return flag;
	}

	@Override
	public void handlerMsgs(Message msg) {
		// Message 0 starts AdLoadTask for ad types 2, 4 and 5, recreating the scheduler if needed;
		// message 1 turns a null obj into an empty string and always ends by sending -1.
		switch (msg.what) {
		case 0:
			switch (adsBean.getAdType()) {
			case 2:
			case 4:
			case 5:// 下载异步任务
				if (scheduler == null || scheduler.isTerminated())
					scheduler = Executors.newScheduledThreadPool(1);
				scheduler.execute(new AdLoadTask(context, adsBean.getAdId()));
				break;
			}
			break;
		case 1:// 根据图片加载情况，更新显示内容; 该消息由AdLoadTask调用
			try {
				if (msg.obj == null)
					msg.obj = "";
				String.valueOf(msg.obj).equals("");
			} catch (Exception e) {
			} finally {
				handler.sendEmptyMessage(-1);
			}
			break;
		}
	}

	@Override
	public void onAdClicked(KyAdBaseView view) {
	}

	@Override
	public void onAdClose(KyAdBaseView view) {
	}

	@Override
	public void onAdClosedByUser(KyAdBaseView view) {
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup view, int arg1, int arg2) {
	}

	@Override
	public void onConnectFailed(KyAdBaseView view, String s) {
	}

	@Override
	public void onDisplayed(KyAdBaseView adview) {
	}

	@Override
	public void onReceivedAd(KyAdBaseView adview) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		// Only ACTION_UP does work and returns false; every other action returns true, so the
		// following events of the gesture keep reaching this listener.
		int viewId = view.getId();
		switch (motionevent.getAction()) {
        case MotionEvent.ACTION_UP: {
			switch (viewId) {
			case 70008:
				handler.sendEmptyMessage(6);
				return false;
			default:
				// Coordinates are relative to the touched view. A tap on the text strip (70006)
				// counts at any position, but a non-null clickRect is still required.
				if (clickRect != null
						&& (clickRect.contains((int) motionevent.getX(),
								(int) motionevent.getY()) || view.getId() == 70006)) {
					// checkClickPermission gates both the click report and the navigation.
					if (KyAdBaseView.checkClickPermission(context)) {
						if (spreadAdListener != null)
							spreadAdListener.onAdClicked(this);
						// Text strip taps are reported with location -1,-1 instead of the touch
						// point.
						if (view.getId() == 70006)
							motionevent.setLocation(-1F, -1F);
						reportClick(motionevent, applyAdBean, adsBean,
								retAdBean, scheduler);
						switch (adsBean.getActionType()) {
						// Action type 2 passes the link, package, icon and name to
						// DownloadService. Any other type opens the link in AdviewWebView with
						// request code 1, reports an impression and notifies the listener.
						case 2:
							Intent downloadIntent = new Intent(context,
									DownloadService.class);
							downloadIntent
									.putExtra("adview_url", adsBean.getAdLink());
							downloadIntent.putExtra("package",
									adsBean.getAppPackage());
							downloadIntent.putExtra("appicon",
									adsBean.getAppIcon());
							downloadIntent.putExtra("appname",
									adsBean.getAppName());
							context.startService(downloadIntent);
							break;
						default:
							Intent intent = new Intent(context,
									AdviewWebView.class);
							Bundle extras = new Bundle();
							extras.putString("adviewurl", adsBean.getAdLink());
							intent.putExtras(extras);
							((Activity) context).startActivityForResult(intent,
									1);
							reportImpression(adsBean, retAdBean, applyAdBean,
									scheduler);
							if (spreadAdListener != null)
								spreadAdListener.onDisplayed(this);
							// Drops any queued messages 0 to 3 so they are not handled after the
							// landing page opens.
							handler.removeMessages(0);
							handler.removeMessages(1);
							handler.removeMessages(3);
							handler.removeMessages(2);
							break;
						}
					}
				}
				return false;
			}
        }
		default:
			return true;
		}
	}

	/**
	 * Runs on the scheduler and reads the enclosing view's adsBean when it runs, not when it was
	 * scheduled.
	 */
	final class AdLoadTask implements Runnable {
		private SpreadAdView outer = SpreadAdView.this;
		private Context context = null;
		private String key = null;
		public AdLoadTask(final Context con, final String k) {
			this.context = con;
			this.key = k;
		}
		@Override
		public final void run() {
			// Type 2 loads the icon URL unscaled, type 4 only computes the HTML size, and any
			// other type loads the first image URL scaled to screen width.
			switch (outer.adsBean.getAdType()) {
			case 2:
				outer.loadBitmapAd(context, outer.adsBean.getIconUrls(), key, false);
				break;
			case 4:
				outer.loadAdSize();
				break;
			default:
				String url = outer.adsBean.getImageUrls();// 首先获取position为0的url
				// A URL list with no comma splits into one element, the whole string; for example,
				// "a.jpg,b.jpg" loads a.jpg.
				String[] array = url.split(",");
				outer.loadBitmapAd(context, array[0], key, true);
				// 加载广告图片
				break;
			}
		}
	}
}
