/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.proxy;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

/** An intent built from a script's dictionary: its action and className, other keys kept. */
public class IntentProxy {
	private final KrollDict properties = new KrollDict();
	private final Intent intent = new Intent();
	private int type;

	public void setInternalType(int type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public void handleCreationArgs(KrollModule module, Object[] args) {
		if (args != null && args.length > 0 && args[0] instanceof Map) {
			properties.putAll((Map<String, Object>) args[0]);
		}
		if (properties.containsKey("action")) {
			intent.setAction(TiConvert.toString(properties.get("action")));
		}
		if (properties.containsKey("className")) {
			intent.setClassName(TiApplication.getInstance(), TiConvert.toString(properties.get("className")));
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void putExtra(String key, Object value) {
		if (value instanceof Integer) {
			intent.putExtra(key, (Integer) value);
		} else if (value instanceof Boolean) {
			intent.putExtra(key, (Boolean) value);
		} else if (value instanceof Double) {
			intent.putExtra(key, (Double) value);
		} else {
			intent.putExtra(key, TiConvert.toString(value));
		}
	}

	public Intent getIntent() {
		return intent;
	}
}
