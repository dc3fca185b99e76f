/*
 * Base for tile image providers. Subclasses set isInitialized in initialize() and return a tile's
 * Bitmap, or null, from getBitmap, while the name and tile server are kept for them.
 */
package com.bravelix.map;

import android.graphics.Bitmap;

public abstract class BitmapSource {

	private static final String TAG = "BitmapSource";
	protected String name;
	/**
	 * Set by each subclass's initialize; BitmapFileSource.getBitmap checks it.
	 */
	protected boolean isInitialized;
	protected TileServer tileServer;
	
	public BitmapSource(String sourceName, TileServer tileServer) {
		this.tileServer = tileServer;
		this.name = sourceName;
		isInitialized = false;
	}
	
	public abstract boolean initialize();
	public abstract Bitmap getBitmap(Tile tileToGet) ;
	
	public String getSourceName() {
		return name;
	}
}
