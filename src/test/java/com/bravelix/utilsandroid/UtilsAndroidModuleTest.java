/*
 * Tests UtilsAndroidModule under Robolectric: how it turns the data of the intent that opened the
 * app into a file path, and how it starts and stops services and runs a script inside
 * ForegroundService. openWith and attachmentCopy play the mail app, registering
 * MailAttachmentProvider and opening BravelixActivity on an attachment before the module is asked
 * for its copy. The service tests install RecordingRuntime through KrollRuntime.init, so the
 * script file a service hands to runModule can be checked without a JavaScript engine.
 */
package com.bravelix.utilsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.bravelix.bravelix.BravelixActivity;
import com.bravelix.bravelix.MailAttachmentProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class UtilsAndroidModuleTest {
	/**
	 * Each test gets a fresh folder for its mail file, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final UtilsAndroidModule module = new UtilsAndroidModule();

	/** Opens the app as a mail app does: the activity that the package manager finds to view data. */
	private void openWith(Uri data) throws Exception {
		// MailAttachmentProvider.view returns the class name of the activity chosen to view the
		// data as GPX, and the test fails unless that is BravelixActivity.
		assertEquals(BravelixActivity.class.getName(), MailAttachmentProvider.view(TiApplication.getInstance(), data, "application/gpx+xml"));
	}

	private String attachmentCopy(String displayName) throws Exception {
		File mail = tmp.newFile();
		Files.write(mail.toPath(), "track data".getBytes(StandardCharsets.UTF_8));
		// The provider is registered under its authority so the content URI made by attach
		// resolves when the module reads it.
		Robolectric.setupContentProvider(MailAttachmentProvider.class, MailAttachmentProvider.AUTHORITY);
		openWith(MailAttachmentProvider.attach(mail, displayName));
		// The module reads the data of the intent that opened the app and returns the path of its
		// copy.
		return module.getAttachmentAsTempFile();
	}

	@Test
	public void attachmentIsCopiedToTheCache() throws Exception {
		String copy = attachmentCopy("track.gpx");
		// The copy keeps the display name and lands directly in the app's cache folder.
		assertEquals(new File(TiApplication.getInstance().getCacheDir(), "track.gpx").getPath(), copy);
		assertEquals("track data", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void attachmentNameLosesItsPath() throws Exception {
		String copy = attachmentCopy("../../shared_prefs/evil.xml");
		// Only the last segment of the display name is kept, so the ../ parts cannot move the copy
		// out of the cache folder.
		assertEquals(new File(TiApplication.getInstance().getCacheDir(), "evil.xml").getPath(), copy);
	}

	@Test
	public void fileIntentGivesItsPathAndNoDataGivesNull() throws Exception {
		openWith(Uri.parse("file:///sdcard/tracks/a%20b.gpx"));
		// A file URI gives back its path as written, with %20 left encoded and no copy made.
		assertEquals("/sdcard/tracks/a%20b.gpx", module.getAttachmentAsTempFile());
		Robolectric.buildActivity(BravelixActivity.class).setup();
		// After a new activity with no intent data, the module answers null.
		assertNull(module.getAttachmentAsTempFile());
	}

	@Test
	public void serviceIntentCarriesStartMode() {
		KrollDict args = new KrollDict();
		args.put("className", "com.bravelix.utilsandroid.ForegroundService");
		// Scripts pass numbers as doubles; 2.0 must arrive as the int extra 2.
		args.put("startMode", 2.0);
		IntentProxy intent = module.createServiceIntent(new Object[] {args});

		module.startService(intent);
		Intent started = shadowOf(TiApplication.getInstance()).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("startMode", -1));

		module.stopService(intent);
		// Stopping goes through the same intent, so the stopped intent equals the started one.
		assertEquals(started, shadowOf(TiApplication.getInstance()).getNextStoppedService());
	}

	/** The runtime of the app, recording the scripts it is handed. */
	static class RecordingRuntime extends KrollRuntime {
		/**
		 * Holds only file names, in the order runModule receives them; sources are dropped.
		 */
		final List<String> scripts = new ArrayList<String>();

		@Override
		public void runModule(String source, String filename, Object proxy) {
			scripts.add(filename);
		}
	}

	private ServiceController<ForegroundService> startForeground(String jsFile) {
		module.startForegroundService(jsFile);
		// The module only asks the system to start the service, so the test takes the queued
		// intent and builds and creates the service with it.
		Intent intent = shadowOf(TiApplication.getInstance()).getNextStartedService();
		return Robolectric.buildService(ForegroundService.class, intent).create();
	}

	@Test
	public void foregroundServiceRunsScriptAndShowsNotification() {
		Robolectric.buildActivity(BravelixActivity.class).setup();
		RecordingRuntime runtime = new RecordingRuntime();
		// The recording runtime replaces the host's runtime, so the script the service runs is
		// recorded instead of run.
		KrollRuntime.init(TiApplication.getInstance(), runtime);
		ServiceController<ForegroundService> controller = startForeground("app://tracker.js");
		ForegroundService service = controller.get();

		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(controller.getIntent(), 0, 1));
		assertEquals("Resources/tracker.js", runtime.scripts.get(0));
		ShadowService shadow = shadowOf(service);
		// The service stays in the foreground under id 1337 with a notification the user cannot
		// clear, and tapping it opens BravelixActivity.
		assertEquals(1337, shadow.getLastForegroundNotificationId());
		assertFalse(shadow.isForegroundStopped());
		Notification note = shadow.getLastForegroundNotification();
		assertEquals(Notification.FLAG_NO_CLEAR, note.flags & Notification.FLAG_NO_CLEAR);
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(BravelixActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void serviceScriptPaths() {
		Robolectric.buildActivity(BravelixActivity.class).setup();
		RecordingRuntime runtime = new RecordingRuntime();
		KrollRuntime.init(TiApplication.getInstance(), runtime);
		// An asset URL, a bare name and an absolute file path, each started in its own service.
		for (String url : new String[] {"file:///android_asset/Resources/lib/a.js", "b.js", "/sdcard/c.js"}) {
			ServiceController<ForegroundService> controller = startForeground(url);
			controller.get().onStartCommand(controller.getIntent(), 0, 1);
		}
		assertEquals("Resources/lib/a.js", runtime.scripts.get(0));
		assertEquals("Resources/b.js", runtime.scripts.get(1));
		assertEquals("/sdcard/c.js", runtime.scripts.get(2));
	}
}
