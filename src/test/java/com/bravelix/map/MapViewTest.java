package com.bravelix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.GpuShadow;

import java.util.Map;

import org.junit.Test;

public class MapViewTest extends MapTestBase {

	@Test
	public void mapFileTilesAreDrawnAndMapCreatedFires() throws Exception {
		open(mapFile(0));

		Map<String, Object> created = proxy.last("mapcreated");
		assertEquals(LAT, (Float) created.get("lat"), 1e-4);
		assertEquals(LON, (Float) created.get("lon"), 1e-4);
		assertEquals(14, created.get("zoom"));
		assertTrue((Float) created.get("lonMin") < LON && LON < (Float) created.get("lonMax"));
		assertTrue((Float) created.get("latMin") < LAT && LAT < (Float) created.get("latMax"));

		// all 20 visible tiles: the centre from zoom 14, the others from quarters of zoom 13
		drawUntil(20);
		assertEquals(20, GpuShadow.texturesFilled - 3);

		GpuShadow.surfaceReady(view, renderer, 800, 480);
		Map<String, Object> landscape = proxy.last("mapsurfacechanged");
		assertTrue((Float) landscape.get("latMin") < LAT && LAT < (Float) landscape.get("latMax"));
		assertTrue((Float) landscape.get("lonMin") < LON && LON < (Float) landscape.get("lonMax"));

		// at zoom 1 the four tiles are the whole world
		proxy.setZoom(1);
		settle();
		Map<?, ?> world = (Map<?, ?>) proxy.getLookAt();
		assertEquals(85.0511f, (Float) world.get("latMax"), 1e-3f);
		assertEquals(-85.0511f, (Float) world.get("latMin"), 1e-3f);
		assertEquals(-180f, (Float) world.get("lonMin"), 1e-3f);
		assertEquals(180f, (Float) world.get("lonMax"), 1e-3f);
	}

	@Test
	public void rendererRefusesTilesOfAnotherZoomOrSource() throws Exception {
		open(mapFile(0));
		drawUntil(20);
		renderer.incomingTiles.add(tile("israel", 13, 1, 1));
		// an equal name that is not the tile server's own string counts as another source
		renderer.incomingTiles.add(tile(new String("israel"), 14, 1, 1));
		GpuShadow.drawFrame(view, renderer);
		assertEquals(20, GpuShadow.elementsDrawn);
		assertTrue(renderer.incomingTiles.isEmpty());
	}
}
