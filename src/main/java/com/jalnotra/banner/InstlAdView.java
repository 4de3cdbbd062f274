/*
 * Shows an interstitial ad in a dialog. The constructor builds an ApplyAdBean from app and device
 * data and runs an AdRequestTask on a one-thread scheduler. Within cacheSeconds of the last fresh
 * request, it replays a stored response instead of sending a new one. createBitmap resolves a
 * local image path. renderAd builds the view tree into adContainer, and showDialog puts that
 * container into a dialog that the user cannot cancel. Touch listeners report clicks and then open
 * a download service or a web page. So imagePath must be set before renderAd for non-HTML ads, and
 * renderAd must run before showDialog.
 */
package com.jalnotra.banner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.view.GifView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.utils.AdUtils;
import com.jalnotra.webview.AdWebView;
import com.jalnotra.interfaces.OnAdListener;
import com.kyview.AdviewWebView;
import com.kyview.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 插屏广告类。有插屏广告数据时，自动弹出插屏广告。
 *
 */
public class InstlAdView extends KyAdBaseView implements OnAdListener{
	/**
	 * Request parameters built by the constructor; renderAd later overwrites width and height, and
	 * the bean is passed along to click and impression reporting.
	 */
	public ApplyAdBean applyAdBean=null;
	/**
	 * Local file path of the ad image, or of the icon for type 2 ads, filled by createBitmap;
	 * while null, renderAd draws nothing for non-HTML ads.
	 */
	private String imagePath=null;
	private Context context=null;
	private String key=null;
	private int environment=998;
	private boolean showCloseButton=true;
	/**
	 * Window in seconds during which the constructor replays the stored response.
	 */
	private int cacheSeconds=3;
	int instlState=-1;
	
	/**
	 * 插屏广告构造方法。
	 * @param context 上下文
	 * @param key 应用的ID
	 * @param environment 请求环境：996、997或998
	 * @param adSize 未使用
	 * @param showCloseButton 是否显示关闭按钮
	 * @param testMode 未使用
	 */
	public InstlAdView(Context context,String key,int environment,int adSize,boolean showCloseButton,boolean testMode){
		super(context);
		// Forces the inherited size code to 4 before calcAdSize runs, whatever adSize was passed
		// in.
		super.adSize=4;
		calcAdSize();
		SharedPreferences sp=context.getSharedPreferences("sp_instl_info", Activity.MODE_PRIVATE);
		long lastTime=sp.getLong("sp_cacheTime", 0);
		String lastStr=null;
		// Stored timestamp 100 and now 102 gives 2 < 3, so cached data is reused; at now 103 the
		// else branch rewrites the timestamp to 103 and a fresh request is made.
		if(System.currentTimeMillis()/1000-lastTime<cacheSeconds){
			lastStr=sp.getString("sp_cacheData", null);
		}else{
			SharedPreferences.Editor e=sp.edit();
			e.putLong("sp_cacheTime", System.currentTimeMillis()/1000);
			e.commit();
		}
		this.context=context;
		this.key=key;
		this.environment=environment;
		// Environments other than 996, 997 and 998 keep the test URL.
		String url=AdUtils.INSTL_TEST_URL;
		switch(this.environment){
		case 996:
			url=AdUtils.INSTL_DEVTEST_URL;
			break;
		case 998:
			url=AdUtils.INSTL_URL;
			break;
		case 997:
			url=AdUtils.INSTL_TEST_URL;
			break;
		}
		this.showCloseButton=showCloseButton;
		int[]mScreenSize=AdUtils.getScreenSize(getContext(), false);
		long mTime=System.currentTimeMillis()/1000;
		String[]mLatLng=AdUtils.getLocation(context);
		applyAdBean=new ApplyAdBean();
		applyAdBean.setAppId(this.key);// 应用ID
		applyAdBean.setSdkType(new Integer(1));
		applyAdBean.setTestMode(new Integer(1)); 
		applyAdBean.setRequestType(0);
		applyAdBean.setAdCount(new Integer(0));
		applyAdBean.setSdkVersion(new Integer(AdUtils.SDK_VERSION));// SDK版本
		applyAdBean.setAppName(AdUtils.getAppName(this.context));// 应用名称
		applyAdBean.setPackageName(this.context.getPackageName());// 应用包名
		applyAdBean.setAppSignature(AdUtils.getAppSignature(this.context)); // 应用签名
		applyAdBean.setAppVersion(AdUtils.getAppVersion(this.context));
		applyAdBean.setRequestTime(String.valueOf(mTime));// 当前时间戳
		// Maps environment 997 to 0, 998 to 1 and 996 to 2; any other value leaves the bean's
		// environment unset.
		if(environment==997){
			applyAdBean.setEnvironment(new Integer(0));// 广告环境
		}else if(environment==998){
			applyAdBean.setEnvironment(new Integer(1));// 广告环境
		}else if(environment==996){
			applyAdBean.setEnvironment(new Integer(2));// 广告环境
		}
		applyAdBean.setOsVersion(AdUtils.getOsVersion());// 系统版本
		applyAdBean.setDeviceModel(AdUtils.getDeviceModel());// 设备型号
		applyAdBean.setSource(new Integer(27)); // 应用来源
		applyAdBean.setNetworkType(AdUtils.getNetType(this.context));
		applyAdBean.setOrientation(new Integer(AdUtils.getOrientation(this.context)));
		// Index 1 of the location array is used as latitude and index 0 as longitude; both are
		// URL-encoded, or empty when there is no location.
		if(mLatLng!=null){
			applyAdBean.setLatitude(URLEncoder.encode(mLatLng[1]));
			applyAdBean.setLongitude(URLEncoder.encode(mLatLng[0]));
		}else{
			applyAdBean.setLatitude("");
			applyAdBean.setLongitude("");
		}
		applyAdBean.setSystemType(0);
		applyAdBean.setAdWidth(adWidth);
		applyAdBean.setAdHeight(adHeight);
		applyAdBean.setAdSize(adWidth+"x"+adHeight);
		// The token is computed from the bean as it stands here, before screen size, Android ID,
		// user agent, device ID, density and the HTML5 flag are set, so moving this line changes
		// what the token covers.
		applyAdBean.setToken(KyAdBaseView.getMd5Token(applyAdBean));
		applyAdBean.setScreenSize(""+mScreenSize[0]+"x"+mScreenSize[1]);
		applyAdBean.setAndroidId(AdUtils.getAndroidId(this.context));// 手机的Android ID
		applyAdBean.setUserAgent(userAgent);
		// A null device ID is sent as an empty string.
		applyAdBean.setDeviceId((AdUtils.getDeviceId(this.context)==null?"":AdUtils.getDeviceId(this.context)));
		// The cast requires the context to be an Activity; any other context throws here, inside
		// the constructor.
		applyAdBean.setDensity(new Double(AdUtils.getDensity((Activity) this.context)));

		SharedPreferences mSp = context.getSharedPreferences(
				"sp_dev_info", context.MODE_PRIVATE);
		// HTML5 support comes from the sp_dev_info preferences and defaults to 0.
		applyAdBean.setHtml5Support(new Integer(mSp.getInt(
				"html5", 0)));

		// Creates a one-thread pool when none exists or the old one has terminated, so request and
		// report tasks run one at a time.
		if (scheduler==null||scheduler.isTerminated()) scheduler = Executors.newScheduledThreadPool(1); 
		// A null or blank cached string triggers a full request built from the bean; otherwise the
		// cached string goes to the task directly.
		if(lastStr==null||lastStr.trim().length()==0){
			String applyParams="bi="+applyAdBean.getToken()+"&an="+applyAdBean.getAppName()+"&aid="+applyAdBean.getAppId()+"&sv="+applyAdBean.getEnvironment()+"&cv="+applyAdBean.getSdkVersion()+"&sy="+applyAdBean.getSystemType()+"&st="+applyAdBean.getSdkType()+"&as="+applyAdBean.getAdSize()+"&ac="+applyAdBean.getAdCount()+"&tm="+applyAdBean.getTestMode()+"&se="+applyAdBean.getRequestTime()+"&ti="+applyAdBean.getTime()+
					"&ud="+applyAdBean.getUuid()+"&to="+applyAdBean.getScreenSize()+"&ro="+applyAdBean.getOrientation()+"&re="+applyAdBean.getOsVersion()+"&dt="+applyAdBean.getDeviceModel()+"&db="+applyAdBean.getNetworkType()+"&lat="+applyAdBean.getLatitude()+"&lon="+applyAdBean.getLongitude()+"&nt="+applyAdBean.getNetType()+"&src="+
					applyAdBean.getSource()+"&du="+applyAdBean.getHtml5Support()+"&gd="+applyAdBean.getDeviceId()+"&ua="+applyAdBean.getUserAgent()+"&andid="+applyAdBean.getAndroidId()+"&html5="+applyAdBean.getHtml5Support()+"&deny="+applyAdBean.getDensity();
			AdRequestTask task=new AdRequestTask(applyParams,url,1);
			scheduler.execute(task);
		}else{
			AdRequestTask task=new AdRequestTask(lastStr,1);
			scheduler.execute(task);
		}

		// When the inherited cache check succeeds, an ad is rendered at once from a copy of
		// adsBean, without waiting for the request.
		if(super.initCacheView()) {
			renderAd(AdsBean.copyOf(adsBean));
		}
		}
	
		/**
		 * 
		 * 内部封装类（仅供内部调用）
		 */
		final class AdTouchListener implements View.OnTouchListener{
			private InstlAdView outerView=InstlAdView.this;
			/**
			 * Holds the bean given at construction; action type and links come from it, not from
			 * the outer field.
			 */
			private AdsBean adsBean = null;
			
			
			public AdTouchListener(AdsBean adsBean)
			{
				this.adsBean = adsBean;
			}
			
			public final boolean onTouch(View v, MotionEvent event) 
			{	
				try{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_UP:
						switch(v.getId())
						{
							
							case 20006:
							case 20005:
							case 20001:
								// Reports the click first, which is gated by the click permission
								// check, then opens the target.
								outerView.handleClick(event);
								switch(adsBean.getActionType())
								{
									// Action type 2 starts DownloadService with link, package,
									// icon and name; every other type opens the link in
									// AdviewWebView as a new task.
									case 2:											
										Intent i = new Intent(outerView.getContext(),DownloadService.class);
										i.putExtra("adview_url", adsBean.getAdLink());
										i.putExtra("package", adsBean.getAppPackage());
										i.putExtra("appicon", adsBean.getAppIcon());
										i.putExtra("appname", adsBean.getAppName());
										outerView.getContext().startService(i);
										break;
									default:
										Intent ii = new Intent(outerView.getContext(),AdviewWebView.class);
										Bundle b = new Bundle();
										b.putString("adviewurl", adsBean.getAdLink());
										ii.putExtras(b);
										ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										outerView.getContext().startActivity(ii);
										break;
								}
								if(dialog!=null&&dialog.isShowing()){
									dialog.dismiss();
								}
								// Returning false after a handled tap leaves the event unconsumed.
								return false;
							// Closing notifies instlAdListener, clears onAdInstlListener and
							// dismisses the dialog if it is showing.
							case 20002:
								if(instlAdListener!=null){
									instlAdListener.onAdClose(outerView);
								}
								if(onAdInstlListener!=null){
									onAdInstlListener=null;
								}
								if(dialog!=null&&dialog.isShowing()){
									dialog.dismiss();
								}
								return false;
						}
					default:break;
				}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Returning true for ACTION_DOWN lets the view keep receiving the same gesture, so
				// the later ACTION_UP arrives here; exceptions also fall through to true.
				return true;
			}
		}	
	/**
	 * 获取广告容器
	 */
	public final View getContainer(){
		// Null until renderAd has run and again after releaseView; after rendering it is the
		// content container that showDialog displays.
		return adContainer;
	}
	
	/**
	 * 发起广告点击请求，具体广告事件（如下载或网络页面等）由SDK内部完成
	 */
	public final void performAdClick(){
	   try {
		  // Passing null as the event reports the click without touch coordinates; any exception,
		  // such as a null adsBean, is silently dropped.
		  handleClick(null);	
          clickEvent(context,adsBean,adsBean.getAdLink());
	   } catch (Exception e) {
	   }
	}
	
	 /**
     * 内部调用
     * 释放广告容器（供内部调用）
     * @param container 未使用
     */
	public final void releaseView(View container) {
		// Only drops the reference, so renderAd must run again before the next showDialog.
		this.adContainer = null;
    }
	
    private ImageView closeButton=null;
	private RelativeLayout adContainer=null;
	private RelativeLayout innerContainer=null;
	private RelativeLayout contentContainer=null;
	private GifView gifView=null;
	private AdWebView webView=null;
	private InputStream imageStream=null;
	private int statusBarHeight=0;
	/**
	 * Holds screenWidth, screenHeight, instlWidth and instlHeight as Integer values computed by
	 * renderAd and read back during layout.
	 */
	private HashMap sizeMap=new HashMap();
	/**
	 * Defaults until renderAd measures the HTML size or the image bounds.
	 */
	private int imageWidth=320;
	private int imageHeight=480;
	public ScheduledExecutorService scheduler;
	
    /**
     * Reads the internal status_bar_height dimension through reflection and returns its pixel
     * size, or 0 if any step fails.
     */
    private static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        }catch(Exception e){
        	e.printStackTrace();
        }
        return statusBarHeight;
    }
    
    private void handleClick(MotionEvent event){
		 if(!KyAdBaseView.checkClickPermission(getContext())) return;
		 if(instlAdListener!=null){instlAdListener.onAdClicked(this);}
		 // Reports through the shared scheduler, so the report runs after any request task already
		 // queued.
		 reportClick(event,applyAdBean,adsBean,retAdBean,scheduler);

    }	
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is returned as unhandled and is not passed to the superclass.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		return(false);
    	}
    	return(super.onKeyDown(keyCode, event));
	}
    
    /**
     * Builds fresh views on each call, discarding the previous tree; web view, GIF view and close
     * button get IDs 20004, 20001 and 20002, which the layout rules below refer to.
     */
    public final void renderAd(AdsBean mAdsBean){
    	try{
			 statusBarHeight=getStatusBarHeight(getContext());
			 this.adContainer=new RelativeLayout(getContext());
			 this.innerContainer=new RelativeLayout(getContext());
			 this.contentContainer=new RelativeLayout(getContext());
			 this.gifView=new GifView(getContext());
			 this.closeButton=new ImageView(getContext());
			 this.webView=new AdWebView(getContext());
			 webView.setId(20004);
			 gifView.setId(20001);
			 closeButton.setId(20002);
			if(mAdsBean.getAdHtml()!=null&&mAdsBean.getAdHtml().length()>0){
                // HTML ads take their size from the bean's strings; a non-numeric value throws,
                // and the outer catch stops rendering there.
                imageHeight=Integer.valueOf(mAdsBean.getAdHeight());
                imageWidth=Integer.valueOf(mAdsBean.getAdWidth());
                webView.loadData(mAdsBean.getAdHtml(),"text/html; charset=UTF-8", null);
                webView.bindClient(context, mAdsBean);
                webView.setClickListener(new AdWebView.ClickReporter(context,mAdsBean,retAdBean,applyAdBean,scheduler));
			}else{
		    	if(imagePath==null){return;}
		    	// The first stream is consumed by the bounds-only decode, which reads just the
		    	// width and height, so a second stream is opened for GifView.
		    	imageStream=new FileInputStream(imagePath);
		    	BitmapFactory.Options mOptions=new BitmapFactory.Options();
		    	mOptions.inJustDecodeBounds=true;
		    	BitmapFactory.decodeStream(imageStream,null,mOptions);
		    	imageWidth=mOptions.outWidth;
		    	imageHeight=mOptions.outHeight;

		    	imageStream=new FileInputStream(imagePath);
		    	gifView.setStream(imageStream);
		    	gifView.setOnTouchListener(new AdTouchListener(mAdsBean));
		    }
			int screenWidth=((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight=((Activity)getContext()).getWindowManager().getDefaultDisplay().getHeight();
		    
	    	int instlWidth=imageWidth;
	    	int instlHeight=imageHeight;
	    	// On 1080x1920 with a 72 px status bar: frameWidth = 135*7 = 945 and frameHeight =
	    	// 1920-135-72 = 1713.
	    	int frameWidth=screenWidth/8*7;
	    	int frameHeight=screenHeight-(screenWidth/8)-statusBarHeight;
	    	// Sizing reads the field adsBean, while the layout switch below uses the type of the
	    	// passed copy.
	    	if(adsBean.getAdType()==2){
	            if(screenWidth>screenHeight){//horizontal
	    	        	instlWidth=screenHeight*7/8;
	    	        	// Type 2 ads keep a 6:5 box: in landscape the width is 7/8 of the screen
	    	        	// height; in portrait it is frameWidth, so 945 gives a height of 787.
	    	        	instlHeight=instlWidth*5/6;
	    	    }else{
	    	        instlHeight=frameWidth*5/6;
	    	    	instlWidth=frameWidth;
	    	    }
		    }else{
		        if(adsBean.getAdHtml()!=null&&adsBean.getAdHtml().length()>0){
	            	// HTML sizes are treated as density-independent and scaled to pixels.
	            	instlWidth=(int)(imageWidth*AdUtils.getDensity((Activity)getContext()));
	            	instlHeight=(int)(imageHeight*AdUtils.getDensity((Activity)getContext()));
		        	frameWidth=instlWidth;
		        }else{
		        	// Scales by the larger of the two ratios so the image fits the frame on both
		        	// axes, enlarging small images too. A 640x960 image in 945x1713 gives a width
		        	// ratio of 0.677 against 0.560, so the result is 945 by about 1417.
		        	if((float)imageWidth/(float)frameWidth>(float)imageHeight/(float)frameHeight){
		            	float cut=(float)imageWidth/(float)frameWidth;
		            	instlWidth=(int)((float)imageWidth/cut);
		            	instlHeight=(int)((float)imageHeight/cut);
		            }else{
		            	float cut=(float)imageHeight/(float)frameHeight;
		            	instlWidth=(int)((float)imageWidth/cut);
		            	instlHeight=(int)((float)imageHeight/cut);
		            }
		        }
		    }
	    	sizeMap.put("screenWidth", Integer.valueOf(screenWidth));
	    	sizeMap.put("screenHeight", Integer.valueOf(screenHeight));
	    	sizeMap.put("instlWidth", Integer.valueOf(instlWidth));
	    	sizeMap.put("instlHeight", Integer.valueOf(instlHeight));
	    	int adType=mAdsBean.getAdType();
    	    this.contentContainer.removeAllViews();
    	    this.innerContainer.removeAllViews();
    	    this.adContainer.removeAllViews();
			RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(((Integer)sizeMap.get("instlWidth")).intValue(),((Integer)sizeMap.get("instlHeight")).intValue());
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Records the final on-screen size for reporting; type 2 overrides the height again
			// below.
			applyAdBean.setAdWidth((Integer)sizeMap.get("instlWidth"));
        	applyAdBean.setAdHeight((Integer)sizeMap.get("instlHeight"));
			// Type 2 builds a mixed layout: a top band 140/600 of the box height with background,
			// icon, title and optional subtitle, and a lower area with text, a detail button and a
			// bottom touch strip of the same band height. A height of 787 gives bands of 183.
			switch(adType){
				case 2:
					int []mScreenSize=AdUtils.getScreenSize(getContext(), true);
					LinearLayout mMixedAdContainer=new LinearLayout(getContext());
					
					RelativeLayout mAdInfoContainer1=new RelativeLayout(getContext());

					LinearLayout mIconTitleDescContainer=new LinearLayout(getContext());

					LinearLayout mTitleContainer=new LinearLayout(getContext());
					
					RelativeLayout mTouchContainerAndDescContainer=new RelativeLayout(getContext());

					LinearLayout mTouchContainer=new LinearLayout(getContext());

					TextView mAdInfoText1=new TextView(getContext());
					Button mDetailerButton=new Button(getContext());
					ImageView mIconImg=new ImageView(getContext());
					TextView mTitleText=new TextView(getContext());
					TextView mDescText=new TextView(getContext());
					LinearLayout.LayoutParams mParams=new LinearLayout.LayoutParams(((Integer)sizeMap.get("instlWidth")).intValue(),((Integer)sizeMap.get("instlHeight")).intValue());
					LinearLayout.LayoutParams mAdInfoContainer1Params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,((Integer)sizeMap.get("instlHeight")).intValue()*140/600);
					// Widths in this layout follow the screen width from getScreenSize, not the
					// computed box width.
					RelativeLayout.LayoutParams mIconTitleDescContainerParams=new RelativeLayout.LayoutParams(mScreenSize[0]/4*3,ViewGroup.LayoutParams.FILL_PARENT);
					mIconTitleDescContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					LinearLayout.LayoutParams mIconImgParams=new LinearLayout.LayoutParams(mScreenSize[0]/8, mScreenSize[0]/8);
					LinearLayout.LayoutParams mTitleContainerParams=new LinearLayout.LayoutParams(mScreenSize[0]/4*3-(mScreenSize[0]/20), ViewGroup.LayoutParams.FILL_PARENT);
					mTitleContainerParams.leftMargin=mScreenSize[0]/36;
					LinearLayout.LayoutParams mTitleTextParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams mDescTextParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams mTouchContainerAndDescContainerParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					mTouchContainerAndDescContainerParams.gravity=Gravity.CENTER_HORIZONTAL;
					RelativeLayout.LayoutParams mAdInfoTextParams=new RelativeLayout.LayoutParams(mScreenSize[0]/4*3, ViewGroup.LayoutParams.WRAP_CONTENT);
					mAdInfoTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					mAdInfoTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					mAdInfoTextParams.topMargin=mScreenSize[0]/36;
					RelativeLayout.LayoutParams mTouchContainerParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ((Integer)sizeMap.get("instlHeight")).intValue()*140/600);
					applyAdBean.setAdWidth((Integer)sizeMap.get("instlWidth"));
		        	// For mixed ads the reported height is the touch strip height.
		        	applyAdBean.setAdHeight(((Integer)sizeMap.get("instlHeight")).intValue()*140/600);
					mTouchContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					RelativeLayout.LayoutParams mDetailParams=new RelativeLayout.LayoutParams(mScreenSize[0]/3, mScreenSize[0]/9);
					mDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					mDetailParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					mDetailParams.bottomMargin=mScreenSize[0]/15;
					mMixedAdContainer.setId(20001);
					mDetailerButton.setId(20005);
					mTouchContainer.setId(20006);
					// Only the strip gets the touch listener, built from the field adsBean.
					mTouchContainer.setOnTouchListener(new AdTouchListener(adsBean));
					mMixedAdContainer.setOrientation(LinearLayout.VERTICAL);
					mIconTitleDescContainer.setOrientation(LinearLayout.HORIZONTAL);
					mTitleContainer.setOrientation(LinearLayout.VERTICAL);
					mTitleContainer.setGravity(Gravity.CENTER_VERTICAL);
					mIconTitleDescContainer.setGravity(Gravity.CENTER_VERTICAL);

					mTitleContainer.addView(mTitleText,mTitleTextParams);
					// The subtitle view is added, and filled at the later check, only when the
					// subtitle is non-empty.
					if(adsBean.getAdSubTitle()!=null&&adsBean.getAdSubTitle().length()>0){
						mTitleContainer.addView(mDescText,mDescTextParams);
					}
					mIconTitleDescContainer.addView(mIconImg, mIconImgParams);
					mIconTitleDescContainer.addView(mTitleContainer, mTitleContainerParams);
					mAdInfoContainer1.addView(mIconTitleDescContainer, mIconTitleDescContainerParams);
					mTouchContainerAndDescContainer.addView(mAdInfoText1,mAdInfoTextParams);
					mTouchContainerAndDescContainer.addView(mDetailerButton, mDetailParams);
					mTouchContainerAndDescContainer.addView(mTouchContainer, mTouchContainerParams);
					mMixedAdContainer.addView(mAdInfoContainer1, mAdInfoContainer1Params);
					mMixedAdContainer.addView(mTouchContainerAndDescContainer, mTouchContainerAndDescContainerParams);
					mMixedAdContainer.setLayoutParams(mParams);


					

					BitmapDrawable mIconBackground=new BitmapDrawable(this.getClass().getResourceAsStream("/assets/mixed_bg.jpg"));
					mAdInfoContainer1.setBackgroundDrawable(mIconBackground);
					// Exactly 1.5 density gets the smaller text sizes; every other density gets
					// the larger set.
					if(AdUtils.getDensity((Activity) getContext())==1.5){
						mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
						mDescText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						mAdInfoText1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						mDetailerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					}else{
						mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
						mDescText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
						mAdInfoText1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
						mDetailerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
					}
					mTitleText.setMaxLines(1);
					mDescText.setMaxLines(1);
					mTitleText.setEllipsize(TextUtils.TruncateAt.END);
					mDescText.setEllipsize(TextUtils.TruncateAt.END);
					mTitleText.setTextColor(Color.WHITE);
					mDescText.setTextColor(Color.WHITE);
					mDetailerButton.setTextColor(Color.WHITE);
					mAdInfoText1.setTextColor(Color.parseColor("#3e3d3d"));
					mMixedAdContainer.setBackgroundColor(Color.parseColor("#ece8e5"));
					// For type 2, imagePath holds the downloaded icon, since createBitmap fetches
					// the first icon URL for that type.
					mIconImg.setBackgroundDrawable(new BitmapDrawable(imagePath));
					mTitleText.setText(adsBean.getAdTitle());
					if(adsBean.getAdSubTitle()!=null&&adsBean.getAdSubTitle().length()>0) 
						mDescText.setText(adsBean.getAdSubTitle());
					mAdInfoText1.setText(adsBean.getAdText());
					// Action type 2 labels the button for download; all other types label it for
					// viewing.
					switch(adsBean.getActionType()){
					case 2:
						mDetailerButton.setText("免费下载");
						break;
					case 1:
					default:
						mDetailerButton.setText("免费查看");
						break;
					}
					mDetailerButton.setBackgroundDrawable(AdUtils.createButtonDrawable(getContext(), "#2c91a6"));
    		    	this.contentContainer.addView(mMixedAdContainer,params1);
				break;
				case 4:
    		    	this.contentContainer.addView(this.webView,params1);
				break;
				default:

		    	    gifView.setShowSize(((Integer)sizeMap.get("instlWidth")).intValue(), ((Integer)sizeMap.get("instlHeight")).intValue());
			    	gifView.setScaleSize((Integer)sizeMap.get("instlWidth"), (Integer)sizeMap.get("instlHeight"));
					this.contentContainer.addView(this.gifView,params1);
			}
			this.adContainer=this.contentContainer;
			
			RelativeLayout parent=this.adContainer;
			
			// The logo is drawn at native size for density 2, 1.5 times for density 3, and 3/4
			// otherwise, so 100x40 becomes 75x30.
			BitmapDrawable bd=new BitmapDrawable(getClass().getResourceAsStream("/assets/logo_h.png"));
        	ImageView logo=new ImageView(context);
        	logo.setBackgroundDrawable(bd);
        	RelativeLayout.LayoutParams ps=null;
        	if(density==2){
        		ps=new RelativeLayout.LayoutParams(bd.getBitmap().getWidth(),bd.getBitmap().getHeight());
        	}else if(density==3){
        		ps=new RelativeLayout.LayoutParams((int)(bd.getBitmap().getWidth()*1.5),(int)(bd.getBitmap().getHeight()*1.5));
        	}else{
        		ps=new RelativeLayout.LayoutParams(bd.getBitmap().getWidth()/4*3,bd.getBitmap().getHeight()/4*3);
        	}
        	// For HTML ads the logo is pinned to the bottom right of the web view (20004),
        	// otherwise to view 20001; both are siblings in the same parent, which the rules
        	// require.
        	if(adsBean.getAdHtml()!=null&&adsBean.getAdHtml().length()>0){
        		ps.addRule(RelativeLayout.ALIGN_RIGHT,20004);
        		ps.addRule(RelativeLayout.ALIGN_BOTTOM,20004);
        	}else{
        		ps.addRule(RelativeLayout.ALIGN_BOTTOM,20001);
        		ps.addRule(RelativeLayout.ALIGN_RIGHT,20001);
        	}
         	parent.addView(logo,ps);
         	
         	if(showCloseButton){
        		BitmapDrawable closeIcon=new BitmapDrawable(getClass().getResourceAsStream("/assets/close_ad_btn.png"));
				this.closeButton.setClickable(true);
				this.closeButton.setOnClickListener(new CloseClickListener(this));
		    	this.closeButton.setBackgroundDrawable(closeIcon);
			    // The close button is a square 1/16 of the screen width, 67 px on a 1080 screen,
			    // pinned to the top right of the same view as the logo.
			    RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(((Integer)sizeMap.get("screenWidth")).intValue()/16, ((Integer)sizeMap.get("screenWidth")).intValue()/16);
			    if(adsBean.getAdHtml()!=null&&adsBean.getAdHtml().length()>0){
			    	params3.addRule(RelativeLayout.ALIGN_RIGHT,20004);
			    	params3.addRule(RelativeLayout.ALIGN_TOP,20004);
			    }else{
			    	params3.addRule(RelativeLayout.ALIGN_RIGHT,20001);
				    params3.addRule(RelativeLayout.ALIGN_TOP,20001);
			    }
			    parent.addView(this.closeButton,params3);
			}
		}catch(Exception e){
			// A failure only logs, leaving whatever views were already added.
			e.printStackTrace();
		}
    }

	public void onReceivedAd(KyAdBaseView adview){
		try{
		AdsBean adsBean=this.adsBean;
		// Renders a copy of the current bean and then shows it in a dialog using this view's own
		// context.
		renderAd(AdsBean.copyOf(adsBean));
		showDialog(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void onAdClose(KyAdBaseView adview){
		if(onAdInstlListener!=null){
			onAdInstlListener=null;
		}
	}

    
    /**
     * Shared with AdTouchListener, which dismisses it after a click or close.
     */
    Dialog dialog=null;
    public final void reportImpression(){
    	reportImpression(adsBean,retAdBean,applyAdBean,scheduler);
    }
	/**
	 * Builds a new dialog only when none is showing, so a call while one is visible returns false.
	 * Cancel and outside touches are disabled, so only the click and close paths dismiss it.
	 */
	public final boolean showDialog(Context context) {
		boolean result=false;
    	if(context==null){context=this.getContext();}
		try {
			if (dialog==null||!dialog.isShowing()) {
				dialog = new AlertDialog.Builder(context).create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			    dialog.setOnDismissListener(new DismissListener(this,context));
			    dialog.setOnShowListener(new ShowListener(this,context));
				dialog.show();
				// Called after show(), once the AlertDialog has been created, so the ad container
				// replaces the alert's default layout.
				dialog.setContentView(adContainer);
				result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
   }
	
	/**
	 * Takes only the first URL of the comma-separated list (icons for type 2, images otherwise)
	 * and looks up a cached local path keyed by that URL. It downloads again from the base URL
	 * when the path is missing or the file is gone, and stores the new path. The result is false
	 * only when imagePath is null, so a blank URL list returns whatever an earlier call left
	 * there.
	 */
	public boolean createBitmap(Object cacheStr) {
		boolean result=true;
		try {
			switch(adsBean.getAdType()){
			case 2:
				if(adsBean.getIconUrls()==null||adsBean.getIconUrls().trim().equals("")) break;
				String[]iconUrls=adsBean.getIconUrls().split(",");

				SharedPreferences iconPaths=context.getSharedPreferences("sp_bitmap_local", Activity.MODE_PRIVATE);
				imagePath=iconPaths.getString(iconUrls[0],null);
				if(imagePath==null||imagePath.length()<=0||!(new File(imagePath)).exists()){
					imagePath=AdUtils.downloadImage(context, adsBean.getImageBaseUrl()+iconUrls[0]);
					if(imagePath!=null){
						SharedPreferences.Editor editor=iconPaths.edit();
						editor.putString(iconUrls[0], imagePath);
						editor.commit();
					}
				}

				break;
			default:
				if(adsBean.getImageUrls()==null||adsBean.getImageUrls().trim().equals("")) break;
				String[]imageUrls=adsBean.getImageUrls().split(",");

				SharedPreferences imagePaths=context.getSharedPreferences("sp_bitmap_local", Activity.MODE_PRIVATE);
				imagePath=imagePaths.getString(imageUrls[0],null);
				if(imagePath==null||imagePath.length()<=0||!(new File(imagePath)).exists()){
					imagePath=AdUtils.downloadImage(context, adsBean.getImageBaseUrl()+imageUrls[0]);
					if(imagePath!=null){
						SharedPreferences.Editor editor=imagePaths.edit();
						editor.putString(imageUrls[0], imagePath);
						editor.commit();
					}
				}

				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(imagePath==null){
			result=false;
		}
		return result;
	}
	
	/**
	 * Message 0 means an ad was received and notifies the listener only for ad types 0, 2, 3, 4
	 * and 5. Message 1 is a failure whose text comes from msg.obj.
	 */
	@Override
	public void handlerMsgs(Message msg) {
		switch(msg.what){
			case 0:
				switch(adsBean.getAdType()){
					case 0:
					case 2:
					case 3:
					case 4:
					case 5:
						if(instlAdListener!=null){
							instlAdListener.onReceivedAd(this);
						}
						break;
					default:
						break;
				}
				break;
				case 1:
					String errorMsg="";
					try{
						if(msg.obj==null){
							msg.obj="";
						}
						errorMsg=String.valueOf(msg.obj);
						// Null or empty error text is reported as UNKNOW_ERROR; the finally block
						// notifies the listener even if building the text fails.
						if(errorMsg.equals("")){
							errorMsg="UNKNOW_ERROR";
						}
					}catch(Exception e){
					}finally{
						if(instlAdListener!=null){
							instlAdListener.onConnectFailed(this, errorMsg);
						}
					}
					break;
				default:
					break;
		}
		
	}
	/**
	 * These OnAdListener callbacks do nothing here; events reach instlAdListener through
	 * handlerMsgs, handleClick and the touch listener instead.
	 */
	@Override
	public void onAdNotifyCustomCallback(ViewGroup container,int event, int value) {
		
	}
	@Override
	public void onDisplayed(KyAdBaseView adview) {
		
	}
	@Override
	public void onConnectFailed(KyAdBaseView adview, String errorMsg) {

	}
	@Override
	public void onAdClicked(KyAdBaseView adview) {
		
	}
	@Override
	public void onAdClosedByUser(KyAdBaseView adview) {
		
	}
}
