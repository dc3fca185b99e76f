/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.appcelerator.kroll.common.Log;

/** The host application: hands itself out, keeps the app info and tracks the activities. */
public abstract class TiApplication extends Application {
	private static final String TAG = "TiApplication";
	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private Activity rootActivity;
	private Activity currentActivity;

	public static TiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				if (activity instanceof TiRootActivity) {
					rootActivity = activity;
				}
				currentActivity = activity;
			}
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}
			public void onActivityDestroyed(Activity activity) {
				if (activity == currentActivity) {
					currentActivity = null;
				}
				if (activity == rootActivity) {
					rootActivity = null;
				}
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		});
	}

	public ITiAppInfo getAppInfo() {
		return appInfo;
	}

	public void postAppInfo() {
		Log.d(TAG, "app info: " + appInfo.getId() + " " + appInfo.getVersion() + " (" + appInfo.getDeployType() + ")");
	}

	public void postOnCreate() {
		Log.d(TAG, "application created");
	}

	public abstract void verifyCustomModules(TiRootActivity rootActivity);

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public Activity getRootOrCurrentActivity() {
		return rootActivity != null ? rootActivity : currentActivity;
	}
}
