/*
 * Stand-in for the Titanium module bencoding.android.tools (Android tools), outside code that can't be had: only
 * the members that this project calls.
 */
package bencoding.android.tools;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class AndroidtoolsModule extends KrollModule {
	public static void onAppCreate(TiApplication app) {
		Log.d("AndroidtoolsModule", "inside onAppCreate");
	}
}
