/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll.runtime.v8;

import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;

/** The runtime that knows the external modules by id; their bootstrap waits for a script. */
public class V8Runtime extends KrollRuntime {
	private final Map<String, Class<? extends KrollExternalModule>> externalModules =
			new LinkedHashMap<String, Class<? extends KrollExternalModule>>();

	public void addExternalModule(String libName, Class<? extends KrollExternalModule> moduleClass) {
		externalModules.put(libName, moduleClass);
	}

	public Map<String, Class<? extends KrollExternalModule>> getExternalModules() {
		return externalModules;
	}
}
