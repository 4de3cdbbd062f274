/*
 * A WebView that shows ad content, records in the shared AdsBean whether the user has touched it,
 * and routes link loads and tap reports through KyAdBaseView. bindClient installs a PageClient,
 * and each page start gives the view a new GestureDetector driving GestureListener.
 * dispatchTouchEvent feeds every touch to that detector. GestureListener sets the touch status (1
 * on a finger down, 2 on a confirmed tap), and PageClient reads it to decide whether to take over
 * a link. A tap is reported only if setClickListener was called first.
 */
package com.jalnotra.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.bean.RetAdBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ScheduledExecutorService;

public final class AdWebView extends WebView {

	/**
	 * Stays null until setClickListener is called; while null, confirmed taps neither set status 2
	 * nor send a report.
	 */
	private ClickReporter clickListener;
	private GestureDetector gestureDetector;
	
	public static class ClickReporter {
		private Context context = null;
		private AdsBean adsBean = null;
		private RetAdBean retAdBean = null;
		private ApplyAdBean applyAdBean = null;
		private ScheduledExecutorService scheduler = null;
		
		public ClickReporter(Context context, AdsBean adsBean, RetAdBean retAdBean, ApplyAdBean applyAdBean, ScheduledExecutorService scheduler) {
			this.context = context;
			this.adsBean = adsBean;
			this.retAdBean = retAdBean;
			this.scheduler = scheduler;
			this.applyAdBean = applyAdBean;
		}
		
		public void reportTap(MotionEvent event){
			// The tap is reported only when checkClickPermission passes for the stored context;
			// otherwise it is dropped silently.
			if (KyAdBaseView.checkClickPermission(context)) {
				KyAdBaseView.reportClick(event, applyAdBean, adsBean, retAdBean, scheduler);
			}
		}
	}
	
	public AdWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// The detector is null until the first onPageStarted, so touches before any page starts
		// loading leave the touch status unchanged.
		if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
		// move events are swallowed so the ad content cannot be scrolled
		if (ev.getAction()==MotionEvent.ACTION_MOVE) {
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}

	public final void bindClient(Context context,AdsBean adsBean) {
		setWebViewClient(new PageClient(context,adsBean));
	}

	public final void setClickListener(ClickReporter clickListener) {
		this.clickListener = clickListener;
	}

	public final class PageClient extends WebViewClient{
		private AdsBean adsBean = null;
		private Context context = null;
		public PageClient(Context context,AdsBean adsBean) {
			this.adsBean = adsBean;
			this.context = context;
		}
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The detector is rebuilt for each page, and its listener writes to the same AdsBean
			// that shouldOverrideUrlLoading reads.
			gestureDetector = new GestureDetector(context, new GestureListener(adsBean));
		}
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(adsBean.getAdType()==4){
				try {
					// re-encode the target passed in the "url" query parameter
					if(-1!=url.indexOf("?url=")){
						url = url.substring(0,url.indexOf("?url="))+"?url="+URLEncoder.encode(url.substring(url.indexOf("?url=")+5),"UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// only handle the link ourselves once the user has touched the view
			if (adsBean.getTouchStatus() > 0) {
				// Any status above zero (1 after a down, 2 after a tap) sends the URL to
				// clickEvent and returns true so the WebView does not load it; at zero the WebView
				// loads the link itself.
				KyAdBaseView.clickEvent(context,adsBean,url);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public final class GestureListener extends GestureDetector.SimpleOnGestureListener{
		private AdsBean adsBean = null;
		public GestureListener(AdsBean adsBean) {
			this.adsBean = adsBean;
		}
		@Override
		public final boolean onDown(MotionEvent e) {
			// onDown fires on every first finger contact, so any touch marks status 1.
			adsBean.setTouchStatus(1);
			return super.onDown(e);
		}
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			if (clickListener!=null) {
				adsBean.setTouchStatus(2);
				clickListener.reportTap(e);
			}
			return super.onSingleTapConfirmed(e);
		}
	}
}
