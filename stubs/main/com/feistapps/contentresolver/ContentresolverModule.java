/*
 * Stand-in for the Titanium module com.feistapps.contentresolver (Content resolver), outside code that can't be had: only
 * the members that this project calls.
 */
package com.feistapps.contentresolver;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class ContentresolverModule extends KrollModule {
	public static void onAppCreate(TiApplication app) {
		Log.d("ContentresolverModule", "inside onAppCreate");
	}
}
