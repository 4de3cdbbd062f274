/*
 * Holds one ad parsed from a JSON object of the server's answer and lets the views read it.
 * touchStatus is the only field that can change after construction, through its setter. The
 * constructor reads each field by its JSON name, and copyOf makes a shallow field-by-field copy
 * through clone, so the copy and the original share the same String and Integer objects.
 */
package com.jalnotra.bean;

import org.json.JSONObject;

/**
 * One ad of the server's answer; the properties carry the answer's field names.
 */
public class AdsBean implements Cloneable {
	private String adId = null;
	private Integer adType = null;
	private Integer actionType = null;
	private String imageBaseUrl = null;
	/**
	 * Kept as the raw string from the answer; nothing here splits it into separate addresses.
	 */
	private String imageUrls = null;
	private String iconUrls = null;
	private String adHtml = null;
	private Integer adWidth = null;
	private Integer adHeight = null;
	private String adTitle = null;
	private String adSubTitle = null;
	private String adText = null;
	private String adLink = null;
	private String appPackage = null;
	private String appIcon = null;
	private String appName = null;
	private String titleColor = null;
	private String subTitleColor = null;
	private String backgroundColor = null;
	private String behaveColor = null;
	private String textColor = null;
	private String textBgColor = null;
	private String clickArea = null;
	private Integer iconMode = null;
	/**
	 * Not read from JSON: it starts at 0 and changes only through setTouchStatus.
	 */
	private int touchStatus = 0;

	/**
	 * A missing string key gives null, except imageBaseUrl, which falls back to the empty string.
	 * A missing numeric key gives 0 from optInt, so adType, actionType, adWidth, adHeight and
	 * iconMode are never null in a bean built here. A numeric key holding text that is not a
	 * number also gives 0.
	 */
	public AdsBean(JSONObject json) {
		adId = json.optString("adId", null);
		adType = json.optInt("adType");
		actionType = json.optInt("actionType");
		imageBaseUrl = json.optString("imageBaseUrl", "");
		imageUrls = json.optString("imageUrls", null);
		iconUrls = json.optString("iconUrls", null);
		adHtml = json.optString("adHtml", null);
		adWidth = json.optInt("adWidth");
		adHeight = json.optInt("adHeight");
		adTitle = json.optString("adTitle", null);
		adSubTitle = json.optString("adSubTitle", null);
		adText = json.optString("adText", null);
		adLink = json.optString("adLink", null);
		appPackage = json.optString("appPackage", null);
		appIcon = json.optString("appIcon", null);
		appName = json.optString("appName", null);
		titleColor = json.optString("titleColor", null);
		subTitleColor = json.optString("subTitleColor", null);
		backgroundColor = json.optString("backgroundColor", null);
		behaveColor = json.optString("behaveColor", null);
		textColor = json.optString("textColor", null);
		textBgColor = json.optString("textBgColor", null);
		clickArea = json.optString("clickArea", null);
		iconMode = json.optInt("iconMode");
	}

	/**
	 * Returns null for a null bean. The catch branch is not reached in practice, because the class
	 * implements Cloneable and so clone does not throw.
	 */
	public static AdsBean copyOf(AdsBean bean) {
		try {
			return bean == null ? null : (AdsBean) bean.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public String getAdId() {
		return adId;
	}

	public Integer getAdType() {
		return adType;
	}

	public Integer getActionType() {
		return actionType;
	}

	public String getImageBaseUrl() {
		return imageBaseUrl;
	}

	public String getImageUrls() {
		return imageUrls;
	}

	public String getIconUrls() {
		return iconUrls;
	}

	public String getAdHtml() {
		return adHtml;
	}

	public Integer getAdWidth() {
		return adWidth;
	}

	public Integer getAdHeight() {
		return adHeight;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public String getAdSubTitle() {
		return adSubTitle;
	}

	public String getAdText() {
		return adText;
	}

	public String getAdLink() {
		return adLink;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public String getSubTitleColor() {
		return subTitleColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBehaveColor() {
		return behaveColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getTextBgColor() {
		return textBgColor;
	}

	public String getClickArea() {
		return clickArea;
	}

	public Integer getIconMode() {
		return iconMode;
	}

	public int getTouchStatus() {
		return touchStatus;
	}

	public void setTouchStatus(int touchStatus) {
		this.touchStatus = touchStatus;
	}
}
