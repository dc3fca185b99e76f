package com.bravelix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bravelix.bravelix.BravelixActivity;

import device.GpuShadow;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens the map view as the app's script does, with the GPU stand-in playing the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {
	static final float LAT = 31.7833f, LON = 35.2167f;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The map proxy as the script holds it, keeping the events it fires. */
	static class ScriptMap extends MapProxy {
		final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

		@Override
		public boolean fireEvent(String name, Object data) {
			events.add(new Object[] {name, data});
			return super.fireEvent(name, data);
		}

		boolean fired(String name) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				return events.stream().anyMatch(event -> event[0].equals(name));
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> last(String name) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (int i = events.size() - 1; i >= 0; i--) {
					if (events.get(i)[0].equals(name)) {
						return (Map<String, Object>) events.get(i)[1];
					}
				}
			}
			return null;
		}
	}

	ScriptMap proxy;
	AnanMapsGLSurfaceView view;
	AnanMapsRenderer renderer;

	@Before
	public void resetGpu() {
		GpuShadow.reset();
	}

	/** Zoom 13 covers the centre widely, zoom 14 has the centre tile only. */
	File mapFile(int password) throws Exception {
		int x13 = TileHelper.getXTileNumber(13, LON), y13 = TileHelper.getYTileNumber(13, LAT);
		int x14 = TileHelper.getXTileNumber(14, LON), y14 = TileHelper.getYTileNumber(14, LAT);
		final byte[] low = MapFiles.png(0x3366cc), high = MapFiles.png(0xcc6633);
		return MapFiles.map(tmp.newFile(), password,
				new int[][] {{13, x13 - 2, x13 + 2, y13 - 2, y13 + 2}, {14, x14, x14, y14, y14}},
				t -> t[0] == 13 ? low : high);
	}

	/** Opens the map in the activity as the app's script does, and lets the surface come up. */
	void open(KrollDict properties) {
		Activity activity = Robolectric.buildActivity(BravelixActivity.class).setup().get();
		proxy = new ScriptMap();
		properties.putIfAbsent("lat", LAT);
		properties.putIfAbsent("lon", LON);
		properties.putIfAbsent("zoom", 14);
		properties.putIfAbsent("minZoom", 10);
		properties.putIfAbsent("maxZoom", 16);
		properties.putIfAbsent("tilesourceName", "Israel");
		properties.putIfAbsent("srtmPath", tmp.getRoot().getPath());
		proxy.handleCreationDict(properties);
		view = (AnanMapsGLSurfaceView) proxy.createView(activity).getNativeView();
		activity.setContentView(view);
		renderer = view.getRenderer();
		GpuShadow.surfaceReady(view, renderer, 480, 800);
	}

	void open(File... files) {
		KrollDict properties = new KrollDict();
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getPath();
		}
		properties.put("tilesource", paths);
		open(properties);
	}

	/** Draws frames until the given number of tiles is drawn in one frame. */
	void drawUntil(int tiles) throws InterruptedException {
		for (int i = 0; i < 600 && GpuShadow.elementsDrawn != tiles; i++) {
			Thread.sleep(25);
			GpuShadow.drawFrame(view, renderer);
		}
		assertEquals(tiles, GpuShadow.elementsDrawn);
	}

	static Tile tile(String source, int zoom, int x, int y) {
		Tile tile = new Tile(source, zoom, x, y);
		tile.setBitmap(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
		tile.setFloatBuffer(FloatBuffer.allocate(4 * 1024));
		tile.setHeightsMap(new float[32][32]);
		return tile;
	}

	/** Waits until the GL thread has run what was queued before, then runs the posted events. */
	void settle() {
		GpuShadow.onGlThread(view, () -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A private field of the map's own classes, for the rules that no public member shows. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
