package com.bravelix.bravelix;

import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android does, prints what the start did, then calls the modules
 * the way the app's script would, on the inputs given in -Dexample.args="key=value ...".
 */
@RunWith(RobolectricTestRunner.class)
public class BravelixStart {

	@Test
	public void start() throws Exception {
		BravelixActivity activity = Robolectric.buildActivity(BravelixActivity.class).setup().get();
		System.out.println("== start: " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		System.out.println("external modules on the runtime: " + runtime.getExternalModules().keySet());
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			System.out.println("module info: " + info.name + " (" + info.id + " " + info.version + ")");
		}
		System.out.println("asset crypt: " + KrollAssetHelper.getAssetCrypt().getClass().getName());
		String appJs = KrollAssetHelper.readAsset("Resources/app.js");
		System.out.println("app.js read as " + (appJs == null ? "null" : appJs.length() + " chars") + " (the scripts are hidden)");

		Map<String, String> args = parse(System.getProperty("example.args", ""));
		System.out.println("inputs: " + args);
	}

	/** "key=value key2=value2" into a map; a value runs to the next space. */
	static Map<String, String> parse(String line) {
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (String part : line.trim().split("\\s+")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				args.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return args;
	}
}
