/*
 * Supplies fixed app metadata to the Titanium runtime through the ITiAppInfo interface, with every
 * getter returning a constant. BravelixApplication creates one instance at startup and stores it
 * as appInfo before calling postAppInfo.
 */
package com.bravelix.bravelix;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class BravelixAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	/**
	 * The app argument is ignored, and the object keeps no state.
	 */
	public BravelixAppInfo(TiApplication app)
	{
	}

	public String getDeployType() {
		return "production";
	}
	public String getId() {
		return "com.bravelix.bravelix";
	}
	public String getName() {
		return "BraveLix";
	}
	public String getVersion() {
		return "1.5.4";
	}
	public String getPublisher() {
		return "app-publisher";
	}
	public String getUrl() {
		return "http://www.publisher.example";
	}
	public String getCopyright() {
		return "2016 by app-publisher";
	}
	public String getDescription() {
		return "not specified";
	}
	public String getIcon() {
		return "appicon.png";
	}
	/**
	 * Analytics is always reported to the runtime as enabled.
	 */
	public boolean isAnalyticsEnabled() {
		return true;
	}
	public String getGUID() {
		return "00000000-0000-0000-0000-000000000000";
	}
	public boolean isFullscreen() {
		return false;
	}
	public String getBuildType() {
		return "";
	}
}
