/*
 * Drives the map camera through the script-facing proxy and through touch events on the view, then
 * reads it back through the proxy's getters, the events it fired and the renderer's fields. Each
 * test starts from the map file opened in openMap, at zoom 14 on the default centre with a source
 * range of 10 to 16. Setters and touches are queued, so tests call settle before reading; settle
 * waits for the GL thread and then runs what was posted to the main looper. Renderer methods
 * called directly are wrapped in GpuShadow.onGlThread so they run on the GL thread.
 */
package com.bravelix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import device.GpuShadow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MapCameraTest extends MapTestBase {
	/**
	 * Kept so a test can switch to another source named "other" that reads the same file.
	 */
	File file;

	@Before
	public void openMap() throws Exception {
		file = mapFile(0);
		open(file);
	}

	@SuppressWarnings("unchecked")
	private float latLon(String key) {
		// getLatLon returns a map whose lat and lon values are Floats; the cast unboxes them, so a
		// missing key would throw NullPointerException.
		return (Float) ((Map<String, Object>) proxy.getLatLon()).get(key);
	}

	@Test
	public void placeAndZoomAreSetAndReadBack() {
		HashMap<String, Object> place = new HashMap<String, Object>();
		place.put("lat", 32.0794);
		place.put("lon", 34.7806);
		proxy.setLatLon(place);
		proxy.setZoom(12);
		// Without settle the queued moves and the posted mapmoveend event would not be there yet.
		settle();

		Map<String, Object> moved = proxy.last("mapmoveend");
		// A programmatic move reports moveType 1 here; the rotation test expects 2 and a drag
		// expects 0.
		assertEquals(1, moved.get("moveType"));
		assertEquals(32.0794f, (Float) moved.get("lat"), 1e-4);
		assertEquals(32.0794f, latLon("lat"), 1e-4);
		assertEquals(34.7806f, latLon("lon"), 1e-4);
		assertEquals(12, proxy.getZoom());
		assertEquals(12, ((Map<?, ?>) proxy.getLookAt()).get("zoom"));

		// outside 1..18 the zoom is refused
		proxy.setZoom(19);
		proxy.setZoom(0);
		settle();
		// Still 12, so neither refused call changed the level.
		assertEquals(12, proxy.getZoom());
	}

	@Test
	public void setZoomMovesTheCameraAndTheRangeTheZoom() {
		// range14 is the camera range at the opening zoom 14.
		float range14 = proxy.getRange();
		proxy.setZoom(12);
		proxy.setZoom(19);
		settle();
		// Two levels out, from 14 to 12, double the range twice, giving 4 × range14; the refused
		// 19 leaves it there.
		assertEquals(4 * range14, proxy.getRange(), 1e-4);
		// a source switch works the level out from the distance again
		proxy.setTileSource("other", new String[] {file.getPath()}, 0, 10, 16);
		settle();
		// The new source spans 10 to 16, so the level 12 worked out from the 4 × range14 distance
		// is kept.
		assertEquals(12, proxy.getZoom());

		proxy.setRange(proxy.getRange() / 4);
		settle();
		// A quarter of 4 × range14 is range14 again, which reads back as zoom 14 and as the same
		// range within 1e-4.
		assertEquals(14, proxy.getZoom());
		assertEquals(range14, proxy.getRange(), 1e-4);
		proxy.setRange(proxy.getRange());
		settle();
		// Setting the current range again must give exactly the same float, with tolerance 0.
		assertEquals(range14, proxy.getRange(), 0f);
		// past the source's ends the level is clamped, as in a pinch
		proxy.setRange(range14 * 1000);
		settle();
		// range14 × 1000 is log2(1000), about 10 levels out from 14, below the minimum, so the
		// level ends at 10.
		assertEquals(10, proxy.getZoom());
		proxy.setRange(-1.6f);
		settle();
		// A negative range is expected to end at the source's maximum, 16.
		assertEquals(16, proxy.getZoom());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void setLookAtBringsTheCameraBackAndLeavesAbsentKeys() {
		// saved is the opening look-at: zoom 14 on the default centre, taken before anything
		// moves.
		Map<String, Object> saved = (Map<String, Object>) proxy.getLookAt();
		HashMap<String, Object> place = new HashMap<String, Object>();
		place.put("lat", 32.0794);
		place.put("lon", 34.7806);
		proxy.setLatLon(place);
		proxy.setRotation(90);
		proxy.setPitch(30);
		proxy.setZoom(12);
		settle();

		proxy.setLookAt(saved);
		settle();
		Map<String, Object> back = (Map<String, Object>) proxy.getLookAt();
		assertEquals(14, back.get("zoom"));
		// The key doubles as the assertion message, so a failure names the field.
		for (String key : new String[] {"lat", "lon", "cameraRange", "cameraTheta", "cameraPhi"}) {
			assertEquals(key, (Float) saved.get(key), (Float) back.get(key), 1e-5);
		}

		// place holds only lat and lon, so every other look-at key must stay as it was.
		proxy.setLookAt(place);
		settle();
		Map<String, Object> moved = (Map<String, Object>) proxy.getLookAt();
		assertEquals(32.0794f, (Float) moved.get("lat"), 1e-4);
		assertEquals(34.7806f, (Float) moved.get("lon"), 1e-4);
		for (String key : new String[] {"zoom", "cameraRange", "cameraTheta", "cameraPhi"}) {
			assertEquals(key, back.get(key), moved.get(key));
		}
	}

	@Test
	public void rotationPitchAndMode3D() {
		proxy.setRotation(90);
		proxy.setPitch(30);
		proxy.setMode3D(true);
		settle();
		assertEquals(2, proxy.last("mapmoveend").get("moveType"));
		assertEquals(90f, proxy.getRotation(), 0f);
		assertEquals(30f, proxy.getPitch(), 1e-3);
		assertTrue(proxy.getMode3D());
		// renderer.d3 is the renderer's own 3D flag; it must follow the proxy's mode both ways.
		assertTrue(renderer.d3);
		proxy.toggle3d();
		settle();
		assertFalse(proxy.getMode3D());
		assertFalse(renderer.d3);
	}

	/** Pinch steps are in pixels of span change; the result is rounded to the nearest zoom level. */
	private int pinch(final float... amounts) {
		// renderer.zoom must run on the GL thread, so all steps go in one queued task and getZoom
		// is read after onGlThread returns.
		GpuShadow.onGlThread(view, () -> {
			for (float amount : amounts) {
				renderer.zoom(amount);
			}
		});
		return proxy.getZoom();
	}

	@Test
	public void pinchRoundsToTheNearestZoomWithinTheSourceRange() {
		// Amounts are scaled by density so they mean the same change on any screen; by the numbers
		// below, a step of a pixels scales the distance by 1 − a ⁄ (230 × density), so 115 ×
		// density halves 16 to 8.
		float density = view.getResources().getDisplayMetrics().density;
		// distance 16 units of zoom 18: halving it is zoom 15
		assertEquals(15, pinch(115 * density));
		// 15 -> distance 8; to 6 (not nearer to 4 than to 8) stays 15, to 5.9 rounds to 16
		assertEquals(15, pinch(230 * density * 0.25f));
		assertEquals(16, pinch(230 * density * (1 - 5.9f / 6)));
		// far in: clamped to the source's maximum 16; far out: to its minimum 10
		assertEquals(16, pinch(200 * density, 200 * density, 200 * density));
		// Each outward step is 40 times 230 × density pixels, far enough to pass the minimum 10.
		float out = -230 * density * 40;
		assertEquals(10, pinch(out, out, out, out, out));
		// The camera distance after the clamp is pinned to −1950000 within one unit.
		assertEquals(-1950000f, renderer.cameraDistance, 1f);
	}

	/** Two fingers on the view, at the given distance apart around (240, 400). */
	private void fingers(int action, float span, long time) {
		// Pointer ids 0 and 1 stay the same across events, so the view can follow the pair from
		// the downs through the moves.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			// The pointers sit span ⁄ 2 either side of x 240, so span is their distance: with span
			// 100 they are at 190 and 290.
			at[i].x = 240 + (i == 0 ? -span : span) / 2;
			at[i].y = 400;
		}
		// ACTION_DOWN carries only the first finger; every later event carries both.
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchGestureZoomsInWithinTheSourceRange() {
		long t = SystemClock.uptimeMillis();
		fingers(MotionEvent.ACTION_DOWN, 100, t);
		// The second finger's down puts its pointer index 1 into the action's pointer-index bits.
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, t + 10);
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 20 ms apart, widen the span by 40 pixels each, from 140 to 500.
			fingers(MotionEvent.ACTION_MOVE, 100 + 40 * i, t + 10 + 20 * i);
		}
		settle();
		// spreading the fingers from 100 to 500 pixels would reach zoom 17; the source ends at 16
		assertEquals(16, proxy.getZoom());
	}

	private boolean touch(int action, float x, float y, long time) {
		return view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/** A one-finger drag from right to left over the view. */
	private void drag() {
		long t = SystemClock.uptimeMillis();
		// The finger moves 40 pixels left every 20 ms, from x 300 to 100, along the row y 400.
		touch(MotionEvent.ACTION_DOWN, 300, 400, t);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, 300 - 40 * i, 400, t + 20 * i);
		}
		touch(MotionEvent.ACTION_UP, 100, 400, t + 120);
		settle();
	}

	@Test
	public void dragMovesTheMapAndTurnsWithTheHeading() {
		drag();
		assertTrue(proxy.fired("dragstart"));
		assertEquals(0, proxy.last("mapmoveend").get("moveType"));
		// dragging to the left moves the centre east, along the screen
		assertTrue(latLon("lon") > LON + 1e-4);
		assertEquals(LAT, latLon("lat"), 1e-4);

		// heading east (turned 90 degrees), the same drag moves the centre north
		float lon = latLon("lon");
		proxy.setRotation(90);
		drag();
		// An unchanged longitude shows the turned drag moved the centre only north.
		assertEquals(lon, latLon("lon"), 1e-4);
		assertTrue(latLon("lat") > LAT + 1e-4);
	}

	@Test
	public void lockedTouchChangesNothing() {
		proxy.setLockTouch(true);
		drag();
		// Locked, the drag fires no dragstart and leaves the longitude where it started.
		assertFalse(proxy.fired("dragstart"));
		assertEquals(LON, latLon("lon"), 1e-5);
		proxy.setLockTouch(false);
		drag();
		// fired looks at every event kept so far; since the locked drag fired none, this one comes
		// from the unlocked drag.
		assertTrue(proxy.fired("dragstart"));
	}

	@Test
	public void tileSourceSwitchBringsZoomIntoRangeAndRefusesBadInput() throws Exception {
		// An array lets the lambda on the GL thread hand its results back to the test thread.
		final boolean[] results = new boolean[3];
		GpuShadow.onGlThread(view, () -> {
			// An empty path list is refused.
			results[0] = renderer.setTileSource("other", new String[0], 0, 15, 16);
			// A URL pattern in place of file paths is refused as well.
			results[1] = renderer.setTileSource("web", new String[] {"http://host/{x}/{y}/{z}.png"}, 0, 15, 16);
		});
		assertFalse(results[0]);
		assertFalse(results[1]);
		// Both refusals leave the opening zoom 14.
		assertEquals(14, proxy.getZoom());

		proxy.setTileSource("other", new String[] {file.getPath()}, 0, 15, 16);
		settle();
		// A source whose minimum is 15 lifts the current zoom 14 into its range.
		assertEquals(15, proxy.getZoom());
	}
}
