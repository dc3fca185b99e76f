/*
 * Serves tiles from a single local tile file. initialize opens it as a TileSource with the path
 * and password, and getBitmap asks that TileSource for a tile by zoom, x and y. Until initialize
 * has succeeded, getBitmap returns null.
 */
package com.bravelix.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravelix.map.tilesource.TileSource;

import java.io.IOException;

public class BitmapFileSource extends BitmapSource {

	private static final String TAG = "BitmapFileSource";
	private TileSource tileSource;
	private String sourcePath;
	private int password;
	
	public BitmapFileSource(String sourceName, String sourcePath, int password, TileServer tileServer) {
		super(sourceName, tileServer);
		this.sourcePath = sourcePath;
		this.password = password;
		this.name = sourceName;
		tileSource = null;
	}

	@Override
	public boolean initialize() {
		// A failed open is logged and leaves the source unusable; calling initialize again retries
		// the open.
		try {
			tileSource = new TileSource(sourcePath, password, null);
			isInitialized = true;
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
			isInitialized = false;
		}
		return isInitialized;
	}
	
	@Override
	public Bitmap getBitmap(Tile tileToGet) {
		if(!isInitialized)
			return null;
		
		TileSource tileSourceHelper = getTileSource();
		if (tileSourceHelper != null) {
			// parameter order is (zoom, x, y)
			return tileSourceHelper.requestTile(tileToGet.getZoom(), tileToGet.getXTileNumber(), tileToGet.getYTileNumber());
		} else {
			throw new RuntimeException("tileSourceHelper.getTileSource() == null");
		}
	}
	
	private synchronized TileSource getTileSource() {
		return tileSource;
	}
}
