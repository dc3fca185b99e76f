/*
 * Checks the overlays the renderer draws over the map: waypoints, markers, polylines and the GPS
 * marker, and the pick ids a tap resolves. Items are added through the proxy, or for markers on
 * the GL thread, and their builds finish off the GL thread, so tests draw frames with
 * arraysInFrame until the drawn-array count matches. The waypoint and polyline renderers are read
 * from private renderer fields so pickEvaluate and the stored lists can be checked directly. By
 * the pick test, pick ids run in blocks: 1 for the slot its name calls the walker, 2 to 1025 for
 * up to 1024 waypoints, from 1026 for markers and from 2050 for polylines.
 */
package com.bravelix.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;

import device.GpuShadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MapOverlayTest extends MapTestBase {
	WaypointsRenderer waypoints;
	PolylinesRenderer polylines;

	@Before
	public void openMap() throws Exception {
		open(mapFile(0));
		// Private renderer fields, read once the map is open.
		waypoints = (WaypointsRenderer) field(renderer, "waypointsRenderer");
		polylines = (PolylinesRenderer) field(renderer, "polylinesRenderer");
	}

	static HashMap<String, Object> point(int id, double lat, double lon) {
		HashMap<String, Object> point = new HashMap<String, Object>();
		point.put("lat", lat);
		point.put("lon", lon);
		point.put("alt", -9999);
		point.put("id", id);
		point.put("name", "point " + id);
		return point;
	}

	private Object[] points(int count, int firstId) {
		Object[] points = new Object[count];
		for (int i = 0; i < count; i++) {
			// Ids count up from firstId, and each point sits 1e-4 degrees north of the one before,
			// all on the centre's longitude.
			points[i] = point(firstId + i, LAT + i * 1e-4, LON);
		}
		return points;
	}

	/** Arrays (icons, lines) drawn in one frame, once the builds off the GL thread are done. */
	private int arraysInFrame(int expected) throws InterruptedException {
		// Up to 300 frames 20 ms apart, about six seconds; on timeout the last count is returned
		// so the assertion shows what was drawn.
		for (int i = 0; i < 300; i++) {
			GpuShadow.drawFrame(view, renderer);
			if (GpuShadow.arraysDrawn == expected) {
				break;
			}
			Thread.sleep(20);
		}
		return GpuShadow.arraysDrawn;
	}

	@Test
	public void waypointsAreDrawnErasedOrAppended() throws Exception {
		proxy.addWaypoints(points(3, 10), true);
		assertEquals(1, arraysInFrame(1));
		// Three waypoints give 18 vertices, 6 per waypoint, in one array.
		assertEquals(3 * 6, GpuShadow.lastArrayVertices);
		// false appends, so 5 waypoints give 30 vertices, still in one array.
		proxy.addWaypoints(points(2, 20), false);
		assertEquals(1, arraysInFrame(1));
		assertEquals(5 * 6, GpuShadow.lastArrayVertices);
		// true erases first, so only id 30 is left at pick 2 and pick 3 is empty.
		proxy.addWaypoints(points(1, 30), true);
		settle();
		assertEquals(30, waypoints.pickEvaluate(2));
		assertEquals(-1, waypoints.pickEvaluate(3));
	}

	@Test
	public void moreThan1024WaypointsAreRefused() throws Exception {
		proxy.addWaypoints(points(1000, 1), true);
		// 1025 is over 1024 and is refused even with erase set, so the 1000 stay: pick 2 is id 1
		// and pick 1001 is id 1000.
		proxy.addWaypoints(points(1025, 5000), true);
		// Appending 25 would make 1025, which is refused too.
		proxy.addWaypoints(points(25, 7000), false);
		settle();
		assertEquals(1, waypoints.pickEvaluate(2));
		assertEquals(1000, waypoints.pickEvaluate(1001));
		assertEquals(-1, waypoints.pickEvaluate(1002));
		// 24 fills exactly 1024; pick 1025 is the last of them, 7000 + 23.
		proxy.addWaypoints(points(24, 7000), false);
		settle();
		assertEquals(7023, waypoints.pickEvaluate(1025));
	}

	@Test
	public void iconFollowsPublicThenPointType() throws Exception {
		// The type array is set before typedIcons adds its waypoints.
		proxy.setPointTypeArray(new Object[] {type("spring", 5), type("cave", 7)});
		// spring gives 5 and cave 7, lake has no entry so 0, and the spring with public 0 gets 1
		// whatever its type.
		assertEquals(List.of(5, 7, 0, 1), typedIcons());
		// The new array replaces the old one, so spring no longer maps to an icon.
		proxy.setPointTypeArray(new Object[] {type("cave", 9)});
		assertEquals(List.of(0, 9, 0, 1), typedIcons());
		proxy.setPointTypeArray(new Object[0]);
		assertEquals(List.of(0, 0, 0, 1), typedIcons());
	}

	private static HashMap<String, Object> type(String pointtype, int iconid) {
		HashMap<String, Object> type = new HashMap<String, Object>();
		type.put("pointtype", pointtype);
		type.put("iconid", iconid);
		return type;
	}

	/** Icons of waypoints typed spring, cave and lake, and of a spring with public 0. */
	@SuppressWarnings("unchecked")
	private List<Integer> typedIcons() throws Exception {
		Object[] added = points(4, 1);
		String[] types = {"spring", "cave", "lake", "spring"};
		for (int i = 0; i < 4; i++) {
			((HashMap<String, Object>) added[i]).put("pointtype", types[i]);
		}
		((HashMap<String, Object>) added[3]).put("public", 0);
		// true erases the earlier waypoints, so the stored list holds just these four in order.
		proxy.addWaypoints(added, true);
		settle();
		List<Integer> icons = new ArrayList<Integer>();
		for (Waypoint waypoint : (List<Waypoint>) field(waypoints, "waypoints")) {
			icons.add(waypoint.iconId);
		}
		return icons;
	}

	@Test
	public void pickIdsMapToWalkerWaypointsMarkersAndPolylines() throws Exception {
		proxy.addWaypoints(points(2, 10), true);
		// addMarkers is a renderer call, so it runs on the GL thread; the marker has id 77.
		GpuShadow.onGlThread(view, () -> renderer.addMarkers(new Waypoint[] {new Waypoint(LAT, LON, 0, 77)}, true));
		// Vertices are lon, lat, alt; the colour has 0 to 255 channels and alpha 1.
		proxy.addPolyline(9, new Object[] {new Object[] {LON, LAT, 0}, new Object[] {LON + 0.001, LAT, 0}}, new Object[] {255, 0, 0, 1}, 3);
		// Three arrays: the waypoints, the marker and the line.
		arraysInFrame(3);
		assertEquals(-1, waypoints.pickEvaluate(0));
		assertEquals(0, waypoints.pickEvaluate(1));
		assertEquals(10, waypoints.pickEvaluate(2));
		assertEquals(11, waypoints.pickEvaluate(3));
		assertEquals(-1, waypoints.pickEvaluate(4));
		assertEquals(77, waypoints.pickEvaluate(1026));
		assertEquals(-1, waypoints.pickEvaluate(1027));
		assertEquals(-1, waypoints.pickEvaluate(2050));
		// 2050 is the first polyline, id 9, which the waypoint renderer answers with -1; 2051 has
		// no line.
		assertEquals(9, polylines.pickEvaluate(2050));
		assertEquals(-1, polylines.pickEvaluate(2051));

		// the first polyline's colour encodes 2050 in base-15 digits 9, 1, 10
		Polyline line = ((List<Polyline>) field(polylines, "polylines")).get(0);
		// The private method is reached by reflection under its own name and fills rgba from the
		// line's pick id.
		Method colour = Polyline.class.getDeclaredMethod("claculateIdPickColor", float.class, float[].class);
		colour.setAccessible(true);
		float[] rgba = new float[4];
		colour.invoke(line, 0f, rgba);
		// 9 × 225 + 1 × 15 + 10 = 2050; each digit becomes a channel as digit ⁄ 15, and alpha is
		// 0.
		assertArrayEquals(new float[] {9 / 15f, 1 / 15f, 10 / 15f, 0}, rgba, 1e-6f);
	}

	@Test
	public void polylineIsDrawnExtendedAndRemoved() throws Exception {
		Object[] vertices = {new Object[] {LON, LAT, 0}, new Object[] {LON + 0.0011, LAT, 0}};
		proxy.addPolyline(1, vertices, new Object[] {255, 128, 0, 0.5}, 4);
		assertEquals(1, arraysInFrame(1));
		// 0.0011 degrees is two gaps of 0.0005 or more: one point between the ends
		assertEquals(3, GpuShadow.lastArrayVertices);
		// a second polyline with the same id is refused
		proxy.addPolyline(1, vertices, new Object[] {0, 0, 255, 1}, 4);
		// Another 0.0011 degrees east adds one in-between point and the end, for 5 vertices.
		proxy.appendVertexToPolyline(1, new float[] {LON + 0.0022f, LAT, 0});
		settle();
		// The rebuild after an append finishes off the GL thread, so frames are drawn until 5
		// vertices show, for up to 200 rounds.
		for (int i = 0; i < 200 && GpuShadow.lastArrayVertices != 5; i++) {
			arraysInFrame(1);
			Thread.sleep(20);
		}
		// Still one array, since the refused duplicate added none.
		assertEquals(1, GpuShadow.arraysDrawn);
		assertEquals(5, GpuShadow.lastArrayVertices);
		proxy.removePolyline(1);
		assertEquals(0, arraysInFrame(0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void appendsBeforeTheNextFrameGiveTheWholeLine() throws Exception {
		float[] red = {1, 0, 0, 1};
		float[][] line = {{LON, LAT, 0}, {LON + 0.0011f, LAT, 0}, {LON + 0.0022f, LAT + 0.001f, 0}};
		// appended gets its vertices one at a time and then as a batch; the reference polyline
		// takes all three at once.
		Polyline appended = new Polyline(2, new float[][] {line[0]}, red, 2);
		appended.appendVertex(line[1]);
		appended.appendVertices(new float[][] {line[2]});
		List<float[]> expected = (List<float[]>) field(new Polyline(3, line, red, 2), "points");
		List<float[]> points = (List<float[]>) field(appended, "points");
		// The points lists must match within 1e-3 whichever way the vertices arrived.
		assertEquals(expected.size(), points.size());
		for (int i = 0; i < points.size(); i++) {
			assertArrayEquals(expected.get(i), points.get(i), 1e-3f);
		}
	}

	@Test
	public void polylineRefusesBadVerticesOrColours() {
		float[] red = {1, 0, 0, 1};
		// Empty vertices, a vertex without altitude, and a colour without alpha.
		Object[][] bad = {
			{new float[0][], red},
			{new float[][] {{35f, 31f}}, red},
			{new float[][] {{35f, 31f, 0f}}, new float[] {1, 0, 0}},
		};
		for (Object[] args : bad) {
			try {
				new Polyline(1, (float[][]) args[0], (float[]) args[1], 2);
				// fail throws AssertionError, which the catch below does not take, so an accepted
				// polyline fails the test.
				fail("accepted a bad polyline");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void gpsMarkerIsShownAndHidden() throws Exception {
		// Latitude and longitude, then 100 and 90; the marker shows as one array.
		proxy.showGPSmarker(LAT, LON, 100, 90);
		assertEquals(1, arraysInFrame(1));
		proxy.hideGPSmarker();
		assertEquals(0, arraysInFrame(0));
	}

	@Test
	public void tapRunsThePickPassAndFiresTap() {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same spot 50 ms apart make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120, 300, 0));
		settle();
		Map<String, Object> tap = proxy.last("tap");
		// The tap reports its screen coordinates as ints.
		assertEquals(120, tap.get("x"));
		assertEquals(300, tap.get("y"));
		// the GPU stand-in draws no pixels, so nothing is under the finger
		assertEquals(-1, tap.get("markerId"));
		assertEquals(-1, tap.get("polylineId"));
	}
}
