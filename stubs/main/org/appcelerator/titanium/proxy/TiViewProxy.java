/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiUIView;

/**
 * A script's view: keeps the properties the script gives and makes the native view. No script
 * listens here, so fired events are logged with their data.
 */
public abstract class TiViewProxy {
	private static final String TAG = "TiViewProxy";
	private final KrollDict properties = new KrollDict();

	public void handleCreationDict(KrollDict options) {
		if (options != null) {
			properties.putAll(options);
		}
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Activity getActivity() {
		return TiApplication.getInstance().getCurrentActivity();
	}

	public abstract TiUIView createView(Activity activity);

	public boolean fireEvent(String eventName, Object data) {
		Log.i(TAG, "event " + eventName + " " + data);
		return false;
	}
}
