/*
 * Holds the state of one map tile, keyed by source name, zoom and x/y tile numbers: its bitmap, GL
 * texture and vertex buffer handles, a float buffer, a heights grid and an average height. Callers
 * fill it through the setters. release frees the bitmap and deletes the GL texture and buffer, so
 * it has to run on the GL thread.
 */
package com.bravelix.map;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class Tile {
	private static final String TAG = "Tile";
	private String sourceName;
	private int
			zoom,x,y,vbHandle,
			texture = 0; //0=no texture
	public static int Z_AND_NORMALS_DATA_SIZE_PER_VERTEX = 4;
	private FloatBuffer fb;
	private float zAverage;
	private float[][] heightsMap;
	private Bitmap bmp;

	public Tile(String sourceName, int zoom, int x, int y) {
		this.zoom=zoom;
		this.x=x;
		this.y=y;
		this.sourceName = sourceName;
		vbHandle=-1;
		fb=null;
		zAverage = 0;
		heightsMap = null;
	}
    public void setZAverage(float z) {zAverage=z;}
    public float getZAverage() {return zAverage;}
	public void setBitmap(Bitmap newbmp) { this.bmp = newbmp; }
	public Bitmap getBitmap() { return this.bmp; }
	public void setVbHandle(int i) {vbHandle=i;}
	public int getVbHandle() {return vbHandle;}
	public FloatBuffer getFloatBuffer() {
		return fb;
	}
	public void setFloatBuffer(FloatBuffer fb) {
		this.fb=fb;
	}
	public int getTextureHandle() {return texture;}
	public void setTextureHandle(int textureHandle) {texture = textureHandle;}
	public int getZoom(){return zoom;}
	public int getXTileNumber(){return x;}
	public int getYTileNumber(){return y;}
	@Override
	public String toString(){return stringTo(sourceName, zoom, x, y);}
	/**
	 * Builds the tile key: source "src", zoom 18, x 5, y 7 give "src-18-5-7"; toString uses the
	 * same format.
	 */
	public static String stringTo(String sourceName, int zoom, int x, int y){
		return sourceName + "-" + zoom + "-" + x + "-"+y;
	}
	public String getSourceName(){return sourceName;}
	public void release() {
		// The bitmap is recycled, but the field keeps its reference.
		if(getBitmap() != null){ getBitmap().recycle(); }
		if(getFloatBuffer() != null){ setFloatBuffer(null); }
		int[] tempHandleArr = {getTextureHandle()};
		if(tempHandleArr[0] > 0) { GLES20.glDeleteTextures(1, tempHandleArr, 0); }
		tempHandleArr[0] = getVbHandle();
		if(tempHandleArr[0] > 0) { GLES20.glDeleteBuffers(1, tempHandleArr, 0); }
	}
	public void setHeightsMap(float[][] heightsMap) {this.heightsMap = heightsMap;}
	public float[][] getHeightsMap() {return heightsMap;}
}
