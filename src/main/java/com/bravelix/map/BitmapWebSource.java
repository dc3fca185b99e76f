/*
 * Fetches tiles over HTTP or HTTPS from a URL template, trying the tile server's disk cache first.
 * The constructor parses the template once into a scheme, an optional list of rotating host
 * prefixes, the text up to {z} and the x/y order, and getUrl rebuilds a tile URL from these.
 * getBitmap waits until the disk cache is initialized, looks the tile up under its string form,
 * downloads and decodes it on a miss, then stores it in the cache. Any failure, including an
 * undecodable response or running out of memory, is logged and gives null.
 */
package com.bravelix.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class BitmapWebSource extends BitmapSource {

	public static final String URL_REGEX_FORMAT = "http(s)://(optional){acb}.urlBody{z}/{x or y}/{y or x}.png";
	
	private static final String TAG = "BitmapWebSource";
	private static final int HTTP_PREFIX_LENGTH = 7;
	/**
	 * The template's own scheme, "http://" or "https://", which every tile URL starts with.
	 */
	private String scheme;
	/**
	 * Characters found between the braces right after the scheme, one string each, used in turn as
	 * host prefixes; empty when the template has none.
	 */
	private ArrayList<String> pathPrefixChanger;
	/**
	 * Template text from after those braces (or after the scheme) up to the {z} brace.
	 */
	private String pathBody;
	/**
	 * True when the placeholder after {z} is {y}, so URLs are built as zoom/y/x.
	 */
	private boolean yBeforeX;
	/**
	 * Index of the prefix that the next URL uses.
	 */
	private int nextServer = 0;
	
	public BitmapWebSource(String sourceName, String urlRegex, TileServer tileServer) {
		super(sourceName, tileServer);
		decodeRegex(urlRegex);
	}

	@Override
	public boolean initialize() {
		isInitialized = true;
		return isInitialized;
	}
	
	@Override
	public Bitmap getBitmap(Tile tileToGet) {
		try {
			int x = tileToGet.getXTileNumber();
			int y = tileToGet.getYTileNumber();
			
			Bitmap m = null;
			// see if bitmap is in disk cache
			synchronized (tileServer.diskCacheLock) {
				while (tileServer.diskCacheInitialized == false) {
					try {
						tileServer.diskCacheLock.wait();
					} catch (InterruptedException e) {
					}
				}
				if(tileServer.diskLruCache != null) {
					m = tileServer.diskLruCache.getBitmap(tileToGet.toString());
				}
			}
			
			if (m == null) {
				// bitmap is not there, so download it
				Log.d(TAG, "Downloading tile " + tileToGet + " from the internet.");
				String urlPath = getUrl(tileToGet.getZoom(), x, y);
				URL url = new URL(urlPath);
				// try-with-resources closes the stream even if decoding throws.
				try (InputStream stream = url.openStream()) {
					m = BitmapFactory.decodeStream(stream);
				}
				
				// Thrown so a response that does not decode takes the logging path and returns
				// null, and nothing is cached.
				if(m == null)
					throw new Exception("decodeStream failed");
				
				// Stored under the same key used for the lookup, Tile.toString(), so the next
				// request for this tile is a cache hit.
				synchronized (tileServer.diskCacheLock) {
					if(tileServer.diskLruCache != null) {
						tileServer.diskLruCache.put(tileToGet.toString(), m);
					}
				}
				
			} else {
				Log.d(TAG, "got bitmap " + tileToGet + " from disk cache");
			}
			
			return m;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "memory allocation failed: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "download problem. message: " + e.getMessage());
		}
		return null;
	}
	
	private synchronized void decodeRegex(String urlRegex) {
		if(urlRegex == null || urlRegex.isEmpty()) {
			throw new IllegalArgumentException("urlRegex is empty or null.");
		}
		
		int curPos;
		// An https template's prefix is one character longer.
		boolean https = urlRegex.startsWith("https://");
		int prefixLength = https ? HTTP_PREFIX_LENGTH + 1 : HTTP_PREFIX_LENGTH;
		scheme = https ? "https://" : "http://";
				
		pathPrefixChanger = new ArrayList<String>(3);
		
		int firstBraceOpen;
		int firstBraceClose;
		
		firstBraceOpen = urlRegex.indexOf('{');
		firstBraceClose = urlRegex.indexOf('}');
		
		if(firstBraceClose < firstBraceOpen) {
			throw new IllegalArgumentException("urlRegex should be in the format: " + URL_REGEX_FORMAT);
		}
			
		// Braces directly after the scheme hold the host prefixes; otherwise there are none and
		// the body starts right after the scheme.
		if(firstBraceOpen == prefixLength) {
			// one server prefix character per character between the braces
			curPos = prefixLength + 1;
			while (curPos < firstBraceClose) {
				pathPrefixChanger.add("" + urlRegex.charAt(curPos));
				curPos++;
			}
			// Moves past '}' so pathBody starts after the prefix group.
			firstBraceClose++;
			curPos = urlRegex.indexOf('{', firstBraceOpen + 1);
		}
		else {
			curPos = firstBraceOpen;
			// Reused here as the start index of pathBody.
			firstBraceClose = prefixLength;
		}
		
		pathBody = urlRegex.substring(firstBraceClose, curPos);
				
		if(urlRegex.charAt(curPos + 1) != 'z') {
			throw new IllegalArgumentException("urlRegex should be in the format: " + URL_REGEX_FORMAT);
		}
		
		// Looks at the first character of the placeholder after {z}; only this character decides
		// the order, and the rest of the template is not used to build URLs.
		char yOrXchar = urlRegex.charAt(urlRegex.indexOf('{', curPos + 1) + 1);
				
		if ((yOrXchar != 'y') && (yOrXchar != 'x')) {
			throw new IllegalArgumentException("urlRegex should be in the format: " + URL_REGEX_FORMAT);
		}

		yBeforeX = (yOrXchar == 'y');		
	}

	/**
	 * Synchronized because nextServer changes on every call: with prefixes "a" and "b", successive
	 * URLs use a, b, a, and so on.
	 */
	private synchronized String getUrl(int zoom, int x, int y) {
		StringBuilder urlBuilder = new StringBuilder(128);
		
		urlBuilder.append(scheme);
		
		if(!pathPrefixChanger.isEmpty()) {
			if(pathPrefixChanger.size() <= nextServer) {
				nextServer = 0;
			}
			urlBuilder.append(pathPrefixChanger.get(nextServer++));
		}
		
		urlBuilder.append(pathBody);
		
		// After pathBody, only zoom, the two numbers and ".png" are appended. Zoom 3, x 4, y 5
		// gives "3/4/5.png", or "3/5/4.png" when yBeforeX is set.
		if(yBeforeX) {
			urlBuilder.append(String.format("%d/%d/%d.png", zoom, y, x));
		} else {
			urlBuilder.append(String.format("%d/%d/%d.png", zoom, x, y));
		}
		
		return urlBuilder.toString();
	}
}
