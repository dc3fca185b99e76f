/*
 * Stand-in for the Titanium module com.feistapps.contentresolver (Content resolver), outside code that can't be had: only
 * the members that this project calls.
 */
package com.feistapps.contentresolver;

import org.appcelerator.kroll.KrollExternalModule;

/** The module's native binding; a script's first require would bootstrap it. */
public class ContentresolverBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
