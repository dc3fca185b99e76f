/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.titanium.TiApplication;

/** Base of the script-facing modules. */
public class KrollModule {
	private static final List<KrollModuleInfo> customModuleInfos = new ArrayList<KrollModuleInfo>();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfos.add(info);
	}

	/** The module infos the application registered, in order. */
	public static List<KrollModuleInfo> getCustomModuleInfoList() {
		return customModuleInfos;
	}

	/** The activity in front, as the host tracks it. */
	public Activity getActivity() {
		return TiApplication.getInstance().getCurrentActivity();
	}
}
