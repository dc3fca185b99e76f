/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.proxy;

import android.app.Service;
import android.content.Intent;

/** A script's handle on a running service. */
public class ServiceProxy {
	private final Service service;
	private final Intent intent;
	private final int serviceInstanceId;

	public ServiceProxy(Service service, Intent intent, int serviceInstanceId) {
		this.service = service;
		this.intent = intent;
		this.serviceInstanceId = serviceInstanceId;
	}
}
