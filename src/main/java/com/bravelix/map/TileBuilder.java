/*
 * Builds one map tile on a pool thread. run marks the tile as downloading on the server and loads
 * its bitmap. Only when a bitmap arrives does it add elevation data and pass the tile to the
 * server for drawing. The end notice is sent whether or not a bitmap came back.
 */
package com.bravelix.map;

import android.graphics.Bitmap;

import com.bravelix.map.common.SrtmReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TileBuilder implements Runnable {

	private Tile tile;
	private BitmapSource source;
	private TileServer tileServer;

	public TileBuilder(Tile tile, BitmapSource source, TileServer tileServer) {
		this.tile = tile;
		this.source = source;
		this.tileServer = tileServer;
	}

	@Override
	public void run() {
		tileServer.notifyActiveDownloadBegins(tile);
		Bitmap bitmap = source.getBitmap(tile);
		tile.setBitmap(bitmap);
		if (bitmap != null) readSrtmData();
		tileServer.notifyActiveDownloadEnds(tile);
		if (bitmap != null) 
			tileServer.handleTileFetch(tile);
	}
	
	private void readSrtmData() {
		// Holds one stride of floats per vertex for a 32 by 32 grid, and the loop below treats the
		// first float of each stride as the height.
		float [] zAndNormals = new float[Tile.Z_AND_NORMALS_DATA_SIZE_PER_VERTEX * 1024];
		float [][] heights = new float [32][32];
		float avrZ = 0;
		SrtmReader.srtmHeightsAndNormals(tile.getXTileNumber(), 
				tile.getYTileNumber(), tile.getZoom(), zAndNormals);
		int srcPos = 0;
		for (int y=0; y<32; y++)
			for (int x=0; x<32; x++)
			{
				// convert altitude in meters to z18 z coordinates
				zAndNormals[srcPos] *= TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS;
				heights[x][y] = zAndNormals[srcPos];
				avrZ += zAndNormals[srcPos];
				srcPos += Tile.Z_AND_NORMALS_DATA_SIZE_PER_VERTEX;
			}
		avrZ /= 1024f;
		tile.setZAverage(avrZ);
		tile.setHeightsMap(heights);
		
		// Allocate native buffer for srtm elevation data
		FloatBuffer zNormalsFB = ByteBuffer.allocateDirect(zAndNormals.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The buffer is direct and in native byte order, at 4 bytes per float. Its position goes
		// back to 0 after the put so readers start at the first vertex.
		zNormalsFB.put(zAndNormals).position(0);
		tile.setFloatBuffer(zNormalsFB);
	}
}
