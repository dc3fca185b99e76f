/*
 * Runs a JavaScript file named by the "jsUrl" extra through the Kroll runtime, then keeps the
 * service in the foreground with a persistent notification. onStartCommand must store jsFile
 * before calling createProxy, which reads it, and before initialize resolves its asset path.
 */
package com.bravelix.utilsandroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseService;
import org.appcelerator.titanium.proxy.ServiceProxy;
import org.appcelerator.titanium.util.TiUrl;

public class ForegroundService extends TiBaseService {
    private String jsFile = "";
    ServiceProxy proxy;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		jsFile = intent.getStringExtra("jsUrl");
		proxy = createProxy(intent);
		initialize();
		// If the process is killed, the system restarts the service with the last intent, so the
		// script runs again.
		return Service.START_REDELIVER_INTENT;
	}

	@SuppressWarnings("deprecation")
	private void initialize() {
		KrollRuntime.getInstance().runModule(KrollAssetHelper.readAsset(getPath(jsFile)), getPath(jsFile), proxy);
		
		Log.w(this.getClass().getName(), "Got to play()!");

	    Notification note = new Notification(android.R.drawable.stat_notify_chat, "Can you hear the music?", System.currentTimeMillis());

	    // The PendingIntent to launch our activity if the user selects this notification
	    Intent i = new Intent( TiApplication.getInstance().getApplicationContext(), TiApplication.getInstance().getRootOrCurrentActivity().getClass());
	    // Brings an existing instance of the activity forward instead of stacking a new one.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

	    note.setLatestEventInfo(this, "Fake Player", "Now Playing: \"Ummmm, Nothing\"", pi);
	    // Keeps "clear all" from removing the notification.
	    note.flags |= Notification.FLAG_NO_CLEAR;
	    startForeground(1337, note);
	}

	
	
	private String getPath(String url) {
		String path = url;
		
		// Relative paths are prefixed with the base URL.
		if (!path.contains("://") && !path.startsWith("/")) {
			path = new TiUrl(url).baseUrl + path;
		}
		if (path.startsWith("app://")) {
			path = path.replaceAll("app:/", "Resources");
		} else if (path.startsWith("file:///android_asset/Resources/")) {
			path = path.replaceAll("file:///android_asset/", "");
		}
		return path;
	}
	
	@Override
	protected ServiceProxy createProxy(Intent intent) {
		int pos = jsFile.lastIndexOf('/');
		String path = jsFile.substring(0, pos+1);
		if (path.length() == 0) {
		}
		// Each proxy gets the next counter value as its id.
		return new ServiceProxy(this, intent, proxyCounter.incrementAndGet());
	}
}
