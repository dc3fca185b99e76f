/*
 * Combines several tile files into one source: each path becomes its own BitmapFileSource, and a
 * tile request tries them in the order the paths were given. When none has the tile, it falls back
 * to the parent tile one zoom level up, cutting out the matching quarter and enlarging it.
 */
package com.bravelix.map;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class BitmapMultipleFileSource extends BitmapSource {

	private static final String TAG = "BitmapFileSource";
	ArrayList<BitmapFileSource> bitmapFileSources = new ArrayList<BitmapFileSource>();
	private int password;
	
	public BitmapMultipleFileSource(String sourceName, String[] sourcePaths, int password, TileServer tileServer) {
		super(sourceName, tileServer);
		this.name = sourceName;
		this.password = password;
		// A path whose source construction throws IllegalArgumentException is logged and left out;
		// the remaining paths are still added.
		for (int i = 0; i < sourcePaths.length; i++) {
			try {
				bitmapFileSources.add(new BitmapFileSource(sourceName, sourcePaths[i], password, tileServer));
			} catch(IllegalArgumentException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public boolean initialize() {
		isInitialized = true;
		for (int i = 0; i < bitmapFileSources.size(); i++) {
			// Every source is initialized, so a file that fails leaves the others usable. The
			// result is false if any failed; an empty list yields true.
			isInitialized = bitmapFileSources.get(i).initialize() && isInitialized;			
		}
		return isInitialized;
	}
	
	@Override
	public Bitmap getBitmap(Tile tileToGet) {
		Bitmap currentResult;
		// The first non-null result wins, so earlier paths take priority for tiles that several
		// files contain.
		for (int i = 0; i < bitmapFileSources.size(); i++) {
			currentResult = bitmapFileSources.get(i).getBitmap(tileToGet);
			if(currentResult != null)
				return currentResult;
		}
		
		return getBitmapFromLowerZoom(tileToGet);
		
	}
	
	/**
	 * Looks only one level up; returns null at zoom 0 or when no file has the parent tile.
	 */
	private Bitmap getBitmapFromLowerZoom(Tile tile) {
		if(tile.getZoom() == 0)
			return null;
		else {
			int lowerZoom = tile.getZoom() - 1;
			// Example: tile (zoom 10, x 5, y 6) uses parent (9, 2, 3). Then 5 % 2 = 1 gives srcx
			// 128 and 6 % 2 = 0 gives srcy 0, the top-right quarter.
			int x = tile.getXTileNumber() / 2;
			int y = tile.getYTileNumber() / 2;
			Tile lowerZoomTile = new Tile(tile.getSourceName(), lowerZoom, x, y);
			for (int i = 0; i < bitmapFileSources.size(); i++) {
				Bitmap m = bitmapFileSources.get(i).getBitmap(lowerZoomTile);
				if(m != null) {
					// take the matching quarter of the parent tile and scale it up
					int srcx = (tile.getXTileNumber() % 2) * 128;
					int srcy = (tile.getYTileNumber() % 2) * 128;
					m = Bitmap.createBitmap(m, srcx, srcy, 128, 128);
					// Treats tiles as 256-pixel squares; with filter false, the enlarged pixels
					// stay blocky.
					m = Bitmap.createScaledBitmap(m, 256, 256, false);
					return m;
				}
			}
			return null;
		}
	}
}
