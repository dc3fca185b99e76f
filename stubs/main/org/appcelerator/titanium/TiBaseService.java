/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.titanium.proxy.ServiceProxy;

/** Base of the script-driven services. */
public abstract class TiBaseService extends Service {
	protected static AtomicInteger proxyCounter = new AtomicInteger();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract ServiceProxy createProxy(Intent intent);
}
