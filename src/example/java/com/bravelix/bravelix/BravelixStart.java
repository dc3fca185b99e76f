package com.bravelix.bravelix;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bravelix.database.DatabaseModule;
import com.bravelix.database.TiDatabaseProxy;
import com.bravelix.environment2.Environment2Module;
import com.bravelix.map.AnanMapsGLSurfaceView;
import com.bravelix.map.MapModule;
import com.bravelix.map.MapProxy;
import com.bravelix.utilsandroid.ForegroundService;
import com.bravelix.utilsandroid.UtilsAndroidModule;

import device.GpuShadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: launches the app as Android does, prints what the start did, then calls the modules
 * the way the app's script would, on the inputs given as system properties: zip= and out= (a
 * map archive to unpack), db=, password= and sql= (a database and a statement), attach= (a file
 * that a mail app hands over), script= (a script for the foreground service), map= (map files,
 * comma-separated, or a tile URL template) with srtmPath=, lat=, lon=, zoom=, minZoom=, maxZoom=
 * and mapPassword=.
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

		storage();
		if (System.getProperty("zip") != null) {
			unzip(System.getProperty("zip"), System.getProperty("out"));
		}
		if (System.getProperty("db") != null) {
			database(System.getProperty("db"), System.getProperty("password", ""), System.getProperty("sql"));
		}
		if (System.getProperty("attach") != null) {
			attachment(activity, new File(System.getProperty("attach")));
		}
		if (System.getProperty("script") != null) {
			foregroundService(activity, System.getProperty("script"));
		}
		if (System.getProperty("map") != null) {
			map(activity);
		}
	}

	/** The map proxy as the script holds it; no script listens, so its events are printed. */
	static class PrintingMapProxy extends MapProxy {
		@Override
		public boolean fireEvent(String name, Object data) {
			System.out.println("== map event " + name + ": " + data);
			return true;
		}
	}

	/**
	 * Opens the map view on map files (or a tile URL template) and draws until the visible tiles
	 * have arrived.
	 */
	private static void map(BravelixActivity activity) throws InterruptedException {
		KrollDict properties = new KrollDict();
		properties.put("tilesource", System.getProperty("map").split(","));
		for (String key : new String[] {"lat", "lon", "zoom", "minZoom", "maxZoom", "srtmPath"}) {
			if (System.getProperty(key) != null) {
				properties.put(key, System.getProperty(key));
			}
		}
		properties.put("password", System.getProperty("mapPassword", "0"));
		MapProxy proxy = new PrintingMapProxy();
		proxy.handleCreationDict(properties);
		AnanMapsGLSurfaceView view = (AnanMapsGLSurfaceView) proxy.createView(activity).getNativeView();
		activity.setContentView(view);
		GpuShadow.surfaceReady(view, view.getRenderer(), 480, 800);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// A frame each 100 ms, until no tile has come for two seconds.
		int quiet = 0, drawn = 0;
		for (int i = 0; i < 300 && quiet < 20; i++) {
			quiet = view.getRenderer().incomingTiles.isEmpty() && GpuShadow.elementsDrawn == drawn ? quiet + 1 : 0;
			drawn = GpuShadow.elementsDrawn;
			Thread.sleep(100);
			GpuShadow.drawFrame(view, view.getRenderer());
		}
		System.out.println("== map: " + GpuShadow.elementsDrawn + " tiles drawn in the last frame");
	}

	/**
	 * The host's part: tells Robolectric's StatFs, which knows no disk, the figures of the real disk
	 * under a folder.
	 */
	private static void registerDisk(String folder) {
		if (folder != null) {
			File file = new File(folder);
			ShadowStatFs.registerStats(file, blocks(file.getTotalSpace()), blocks(file.getFreeSpace()), blocks(file.getUsableSpace()));
		}
	}

	private static int blocks(long bytes) {
		return (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
	}

	/** Where maps can be stored and how much room there is, from both modules. */
	private static void storage() {
		MapModule map = new MapModule();
		Environment2Module environment2 = new Environment2Module();
		for (String folder : new String[] {map.getInternalFlashPath(), map.getExternalSdCardPath(),
				environment2.getInternalFlashDirectory(), environment2.getSdCardDirectory()}) {
			registerDisk(folder);
		}
		System.out.println("== storage (MapUtils): internal " + map.getInternalFlashPath() + " free "
				+ map.getInternalFlashSize(true) + " of " + map.getInternalFlashSize(false) + " bytes; SD card "
				+ map.getExternalSdCardPath() + " free " + map.getExternalSdCardSize(true) + " bytes");
		System.out.println("== storage (Environment2): internal " + environment2.getInternalFlashDirectory() + " "
				+ environment2.getInternalFlashAvailableMb() + " MB free; SD card " + environment2.getSdCardDirectory()
				+ " " + environment2.getSdCardAvailableMb() + " MB free");
	}

	private static void unzip(String zip, String out) throws Exception {
		new MapModule().extractZip(zip, out);
		System.out.println("== unzipped " + zip + " into " + out + ":");
		try (Stream<Path> written = Files.walk(Paths.get(out.replaceFirst("^file://", "")))) {
			written.filter(Files::isRegularFile).forEach(path -> System.out.println("  " + path));
		}
	}

	private static void database(String name, String password, String sql) {
		TiDatabaseProxy db = new DatabaseModule().open(name, password);
		System.out.println("== database " + db.getName() + ": " + sql);
		TiDatabaseProxy.ResultSetProxy rows = sql == null ? null : db.execute(sql);
		while (rows != null && rows.isValidRow()) {
			StringBuilder row = new StringBuilder("  ");
			for (int i = 0; i < rows.getFieldCount(); i++) {
				row.append(rows.field(i)).append(" | ");
			}
			System.out.println(row);
			rows.next();
		}
		if (rows != null) {
			rows.close();
		}
		db.close();
	}

	/**
	 * The mail app hands the file over as a content:// attachment, to the activity that the
	 * package manager finds to view it.
	 */
	private static void attachment(BravelixActivity root, File file) throws ClassNotFoundException {
		Robolectric.setupContentProvider(MailAttachmentProvider.class, MailAttachmentProvider.AUTHORITY);
		Uri uri = MailAttachmentProvider.attach(file, file.getName());
		String name = MailAttachmentProvider.view(root, uri, "application/gpx+xml");
		if (name == null) {
			System.out.println("== attachment " + uri + ": no activity views it");
			return;
		}
		System.out.println("== attachment " + uri + " resolved to " + name + ", copied to " + new UtilsAndroidModule().getAttachmentAsTempFile());
	}

	private static void foregroundService(BravelixActivity root, String script) {
		new UtilsAndroidModule().startForegroundService(script);
		Intent intent = Shadows.shadowOf(root.getApplication()).getNextStartedService();
		ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, intent).create();
		service.get().onStartCommand(intent, 0, 1);
		Notification note = Shadows.shadowOf(service.get()).getLastForegroundNotification();
		System.out.println("== foreground service for " + script + ": notification "
				+ Shadows.shadowOf(service.get()).getLastForegroundNotificationId() + " \"" + note.tickerText
				+ "\" opens " + Shadows.shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
