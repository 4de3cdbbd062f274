/*
 * Holds the facts of one ad request in plain fields; the class checks and converts nothing, and
 * each field stays null until its setter runs. KyAdBaseView.getMd5Token hashes appId, requestTime
 * and adSize from it, and the impression and click reports send appId and token. These must
 * therefore be set before a request or report, because a null one joins the text as the word null.
 */
package com.jalnotra.bean;

/**
 * The facts an ad request sends; each view fills the keys of its query from it.
 * The properties with a getter only are sent as the views read them, never set.
 */
public class ApplyAdBean {
	/**
	 * appId starts both the hashed text and each report's query, where it is sent as aid.
	 */
	private String appId = null;
	private String appName = null;
	/**
	 * Holds whatever setToken was given; nothing here derives it from the other fields, and
	 * reports send it as bi.
	 */
	private String token = null;
	private String adSize = null;
	/**
	 * The Integer fields are boxed, so null means never set; unboxing an unset one into an int
	 * throws NullPointerException.
	 */
	private Integer adCount = null;
	/**
	 * Text, appended as given: appId example, requestTime 123 and adSize 0 give getMd5Token the
	 * string example1230 to hash.
	 */
	private String requestTime = null;
	private String screenSize = null;
	private Integer orientation = null;
	private String networkType = null;
	/**
	 * Kept as text. AdUtils.getLocation returns its pair with longitude first, so its element 1
	 * belongs here and its element 0 belongs in longitude.
	 */
	private String latitude = null;
	private String longitude = null;
	private Integer source = null;
	private String userAgent = null;
	private String androidId = null;
	/**
	 * A boxed Double, unlike the primitive density in KyAdBaseView, so an unset value reads as
	 * null instead of 1.
	 */
	private Double density = null;
	private Integer sdkType = null;
	private Integer testMode = null;
	private String osVersion = null;
	private String deviceModel = null;
	private String googleAdId = null;
	private Integer systemType = null;
	private Integer sdkVersion = null;
	private Integer environment = null;
	private Integer html5Support = null;
	private String deviceId = null;
	private Integer adStatus = null;
	private String packageName = null;
	private String macAddress = null;
	private Integer adWidth = null;
	private Integer adHeight = null;
	private String appSignature = null;
	private String appVersion = null;
	private Integer requestType = null;
	private Integer adSizeType = null;
	private Integer requestCount = null;
	private Integer deviceStatus = null;
	private Integer supportVip = null;
	private String time = null;
	private String uuid = null;
	private String netType = null;
	private String duration = null;
	private String rotation = null;
	private String deviceUuid = null;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAdSize() {
		return adSize;
	}

	public void setAdSize(String adSize) {
		this.adSize = adSize;
	}

	public Integer getAdCount() {
		return adCount;
	}

	public void setAdCount(Integer adCount) {
		this.adCount = adCount;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public Integer getOrientation() {
		return orientation;
	}

	public void setOrientation(Integer orientation) {
		this.orientation = orientation;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public Integer getSource() {
		return source;
	}

	public void setSource(Integer source) {
		this.source = source;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public Double getDensity() {
		return density;
	}

	public void setDensity(Double density) {
		this.density = density;
	}

	public Integer getSdkType() {
		return sdkType;
	}

	public void setSdkType(Integer sdkType) {
		this.sdkType = sdkType;
	}

	public Integer getTestMode() {
		return testMode;
	}

	public void setTestMode(Integer testMode) {
		this.testMode = testMode;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getGoogleAdId() {
		return googleAdId;
	}

	public void setGoogleAdId(String googleAdId) {
		this.googleAdId = googleAdId;
	}

	public Integer getSystemType() {
		return systemType;
	}

	public void setSystemType(Integer systemType) {
		this.systemType = systemType;
	}

	public Integer getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(Integer sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public Integer getEnvironment() {
		return environment;
	}

	public void setEnvironment(Integer environment) {
		this.environment = environment;
	}

	public Integer getHtml5Support() {
		return html5Support;
	}

	public void setHtml5Support(Integer html5Support) {
		this.html5Support = html5Support;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * From here to setSupportVip the fields have setters only, so no method of this class hands
	 * their values back.
	 */
	public void setAdStatus(Integer adStatus) {
		this.adStatus = adStatus;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setAdWidth(Integer adWidth) {
		this.adWidth = adWidth;
	}

	public void setAdHeight(Integer adHeight) {
		this.adHeight = adHeight;
	}

	public void setAppSignature(String appSignature) {
		this.appSignature = appSignature;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setRequestType(Integer requestType) {
		this.requestType = requestType;
	}

	public void setAdSizeType(Integer adSizeType) {
		this.adSizeType = adSizeType;
	}

	public void setRequestCount(Integer requestCount) {
		this.requestCount = requestCount;
	}

	public void setDeviceStatus(Integer deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public void setSupportVip(Integer supportVip) {
		this.supportVip = supportVip;
	}

	/**
	 * From here to the end there are getters only. Nothing in the class assigns time, uuid,
	 * netType, duration, rotation or deviceUuid, so each of these getters returns null.
	 */
	public String getTime() {
		return time;
	}

	public String getUuid() {
		return uuid;
	}

	public String getNetType() {
		return netType;
	}

	public String getDuration() {
		return duration;
	}

	public String getRotation() {
		return rotation;
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}
}
