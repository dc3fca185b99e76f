/*
 * Tests the web tile path of the map. A local HTTP server built by tileServer feeds PNG tiles to a
 * map view opened by openWeb, and the test checks that tiles are drawn, that each is copied to
 * disk, and that they are drawn again from that copy once the server is gone. Other tests call
 * BitmapWebSource's URL builder through reflection to check placeholders and the rejection of
 * malformed templates. One fills a DiskLruImageCache past a byte bound to check that the oldest
 * entries go.
 */
package com.bravelix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.bravelix.map.util.DiskLruImageCache;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;

public class MapWebTest extends MapTestBase {

	/** Serves every tile as a PNG on 127.0.0.1, but one as 404 and one as text. */
	static HttpServer tileServer(String missing, String text) throws Exception {
		final byte[] png = MapFiles.png(0x55aa55);
		// Binding to port 0 lets the system pick a free port; callers read it back through
		// getAddress, as the web test does when it builds its template.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in text gets a body no image decoder accepts, a path ending in missing
			// gets 404 with length -1 so no body is sent, and every other path gets the same PNG.
			byte[] body = path.endsWith(text) ? "not an image".getBytes() : png;
			boolean found = !path.endsWith(missing);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	void openWeb(String template) {
		KrollDict properties = new KrollDict();
		// The tile source goes in as an array holding one template, and the name "osm" reappears
		// as the prefix of the cache file names checked below.
		properties.put("tilesource", new String[] {template});
		properties.put("tilesourceName", "osm");
		open(properties);
	}

	@Test
	public void webTilesAreDrawnCachedAndDrawnFromTheCache() throws Exception {
		// The failing tiles are placed relative to the centre tile at zoom 14, so their paths are
		// known before the map asks for them.
		int x = TileHelper.getXTileNumber(14, LON), y = TileHelper.getYTileNumber(14, LAT);
		// of the 20 visible tiles, the one below the centre is missing, the next one is not an image
		HttpServer server = tileServer("/" + x + "/" + (y + 1) + ".png", "/" + (x + 1) + "/" + (y + 1) + ".png");
		String template = "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
		try {
			openWeb(template);
			// 18 is the 20 visible tiles less the two the server fails on.
			drawUntil(18);
		} finally {
			// Stopping in finally frees the port even when drawing fails, and leaves the second
			// view with no server to reach.
			server.stop(0);
		}
		// The centre tile must sit in the disk cache under source name, zoom, x and y, with a .0
		// suffix.
		assertTrue(new File(TiApplication.getInstance().getCacheDir(), TileServer.DISK_CACHE_SUBDIR + "/osm-14-" + x + "-" + y + ".0").isFile());

		// a new map view on the same template, with the server gone
		openWeb(template);
		// With the server stopped, the same 18 tiles can only come from the disk cache filled by
		// the first view.
		drawUntil(18);
	}

	@Test
	public void templatesAreDecoded() throws Exception {
		// getUrl is looked up as a declared method and made accessible, so URLs can be checked
		// without a map view.
		Method url = BitmapWebSource.class.getDeclaredMethod("getUrl", int.class, int.class, int.class);
		url.setAccessible(true);
		BitmapWebSource mirrors = new BitmapWebSource("osm", "http://{abc}.tile.example.org/{z}/{x}/{y}.png", null);
		// The {abc} placeholder takes the next letter on each call: a, b, c, then a again on the
		// fourth call.
		assertEquals("http://a.tile.example.org/14/9794/6640.png", url.invoke(mirrors, 14, 9794, 6640));
		assertEquals("http://b.tile.example.org/14/9794/6640.png", url.invoke(mirrors, 14, 9794, 6640));
		assertEquals("http://c.tile.example.org/14/9794/6640.png", url.invoke(mirrors, 14, 9794, 6640));
		assertEquals("http://a.tile.example.org/14/9794/6640.png", url.invoke(mirrors, 14, 9794, 6640));
		// With {y} before {x} in the template, the row 6640 comes before the column 9794.
		BitmapWebSource yFirst = new BitmapWebSource("osm", "http://127.0.0.1:8080/{z}/{y}/{x}.png", null);
		assertEquals("http://127.0.0.1:8080/14/6640/9794.png", url.invoke(yFirst, 14, 9794, 6640));
		BitmapWebSource secure = new BitmapWebSource("osm", "https://{ab}.tile.example.org/{z}/{x}/{y}.png", null);
		assertEquals("https://a.tile.example.org/14/9794/6640.png", url.invoke(secure, 14, 9794, 6640));
		// the map view takes an https template for web tiles too
		openWeb("https://127.0.0.1:1/{z}/{y}/{x}.png");
		// The renderer's tile server and its source are read by reflection, showing that an https
		// template still gives a BitmapWebSource.
		Object source = field(field(renderer, "tileServer"), "source");
		assertTrue(source instanceof BitmapWebSource);
		assertEquals("https://127.0.0.1:1/14/6640/9794.png", url.invoke(source, 14, 9794, 6640));

		// Each must throw IllegalArgumentException: an empty template, a closing brace before an
		// opening one, {z} after {x} and {y}, and an unknown placeholder {q}.
		for (String bad : new String[] {"", "http://host/}{z}/{x}/{y}.png", "http://host/{x}/{y}/{z}.png", "http://host/{z}/{q}/{y}.png"}) {
			try {
				new BitmapWebSource("osm", bad, null);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void diskCacheKeepsToItsBound() {
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(0xff336699);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		// room for three tiles
		int bound = png.size() * 3 + png.size() / 2;
		File folder = new File(TiApplication.getInstance().getCacheDir(), "bounded");
		DiskLruImageCache cache = new DiskLruImageCache(TiApplication.getInstance(), "bounded", bound, Bitmap.CompressFormat.PNG, 100);
		// An empty cache answers null for an unknown key.
		assertNull(cache.getBitmap("osm-14-1-1"));
		for (int i = 0; i < 10; i++) {
			cache.put("osm-14-" + i + "-1", tile);
		}
		// Only the three newest keys, 7 to 9, survive the ten puts; key 9 decodes to the colour it
		// was stored with, and key 6 is gone.
		assertEquals(0xff336699, cache.getBitmap("osm-14-9-1").getPixel(5, 5));
		assertEquals(256, cache.getBitmap("osm-14-7-1").getWidth());
		assertNull(cache.getBitmap("osm-14-6-1"));
		long size = 0;
		for (File file : folder.listFiles()) {
			// Journal files are left out of the sum, so only the stored images are held to the
			// bound.
			size += file.getName().startsWith("journal") ? 0 : file.length();
		}
		assertTrue(size <= bound);
	}
}
