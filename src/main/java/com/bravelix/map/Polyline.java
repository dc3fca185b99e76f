/*
 * Holds one map polyline as a list of GPU-ready points and draws it as an OpenGL line strip. The
 * constructor adds interpolated points between the given lon/lat/alt vertices, converts everything
 * to tile coordinates and copies the result into a direct FloatBuffer. constructVbo then uploads
 * that buffer and render draws from it, both on the GL thread. appendVertex and appendVertices
 * only extend the points list and raise updateFloatBuffer; the owner must then call
 * updateFloatBufferAndVbo on the GL thread to copy the new points into a larger buffer and upload
 * it again. release drops the CPU data and deletes the buffer object.
 */
package com.bravelix.map;

import android.opengl.GLES20;
import android.util.Log;

import com.bravelix.map.common.SrtmReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Polyline {
	private final static String TAG   = "Polyline";
	public int id;
	protected FloatBuffer floatBuffer;
	protected int vboHandle;
	protected float[] rgbaColor;
	protected float width;
	/**
	 * Keeps the caller's vertices still in lon/lat/alt; the last entry is the start point when
	 * interpolating toward the next appended vertex, because points already holds converted
	 * coordinates.
	 */
	private ArrayList<float[]> originalVerticesLonLatAlt;
	/**
	 * After conversion each entry is {x tile, negated y tile, scaled altitude}; only these three
	 * floats are copied into the buffer.
	 */
	private ArrayList<float[]> points;
	/**
	 * Index in points where the appends not yet uploaded begin. The constructor always leaves at
	 * least one point, so 0 can stand for no pending append.
	 */
	private int pointsPreviousLength;
	private static final float DISTANCE_BETWEEN_POLYLINE_VERTICIES_IN_LAT_LON = 0.0005f;
	static final int POLYLINE_VERTEX_DATA_SIZE = 3;
	/**
	 * Written by the thread doing appends and read by the GL thread, hence volatile; true means
	 * points holds entries not yet in floatBuffer or the VBO.
	 */
	public volatile boolean updateFloatBuffer;
	protected static final int BYTES_PER_FLOAT = 4;
	/**
	 * Line width for the pick pass, wide so a touch near a thin line still lands on its id color.
	 */
	public static final float PICK_WIDTH = 80.0f;

	public Polyline(int id, float[][] originalVerticesLonLatAltArray, float[] rgbaColor, float width) {
		// An empty array, a first vertex whose length is not 3 or a color without 4 components is
		// rejected before any field is set; only the first vertex's length is checked.
		if(originalVerticesLonLatAltArray.length <= 0) throw new IllegalArgumentException("verticesLonLatAlt length = " + originalVerticesLonLatAltArray.length);
		int verticiesDim = originalVerticesLonLatAltArray[0].length;
		if(verticiesDim != 3) throw new IllegalArgumentException("verticesLonLatAlt dim!=3");
		if (rgbaColor.length != 4) throw new IllegalArgumentException("rgbaColor length != 4");
		this.id = id;
		this.width = width;
		originalVerticesLonLatAlt = new ArrayList<float[]>(originalVerticesLonLatAltArray.length+1); //je pro appendVerteces
		for(int i=0; i<originalVerticesLonLatAltArray.length; i++)
					originalVerticesLonLatAlt.add(new float[]{originalVerticesLonLatAltArray[i][0], originalVerticesLonLatAltArray[i][1], originalVerticesLonLatAltArray[i][2]});
		this.rgbaColor = rgbaColor;
		points = new ArrayList<float[]>();
		vboHandle = -1;
		
		constructPointsArray(originalVerticesLonLatAltArray);
		
		// Sized exactly for points; flip leaves position and limit at 0 until fillFloatBuffer
		// clears and fills it.
		floatBuffer = ByteBuffer.allocateDirect(points.size()*POLYLINE_VERTEX_DATA_SIZE*BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		floatBuffer.flip();
		
		fillFloatBuffer();
		pointsPreviousLength = 0;
		updateFloatBuffer = false;
		
		Log.d(TAG,"pointss size: " + points.size());
	}

	private boolean fillFloatBuffer() {
		// Grows the buffer only when it is too small; a big enough buffer is reused, and its limit
		// after the final flip marks how many floats are valid. Returns false when the new
		// allocation runs out of memory, leaving floatBuffer null.
		if(floatBuffer.capacity() < points.size()*POLYLINE_VERTEX_DATA_SIZE*BYTES_PER_FLOAT) {
			try {
				floatBuffer = null;System.gc();
				floatBuffer = ByteBuffer.allocateDirect(points.size()*POLYLINE_VERTEX_DATA_SIZE*BYTES_PER_FLOAT)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				floatBuffer.flip();
			} catch(OutOfMemoryError e){ Log.e(TAG,"polyline: memory allocation failed: " +e.getMessage());return false; }
		}
		// clear resets position to 0 and limit to capacity so the puts start at the beginning; the
		// flip afterwards sets the limit to points.size()*3.
		floatBuffer.clear();
		for (int i = 0; i < points.size(); i++) {
			floatBuffer.put(points.get(i), 0, POLYLINE_VERTEX_DATA_SIZE);
		}
		Log.d(TAG,"dddd: a: fb position: "+floatBuffer.position()+" limit: "+floatBuffer.limit()+" capacity: "+floatBuffer.capacity());
		floatBuffer.flip();
		Log.d(TAG,"dddd: b: fb position: "+floatBuffer.position()+" limit: "+floatBuffer.limit()+" capacity: "+floatBuffer.capacity());
		return true;
	}

	/**
	 * Builds the points list from the given vertices, inserting interpolated points between them,
	 * filling in heights and converting the coordinates to tile numbers.
	 */
	private void constructPointsArray(float[][] originalVerticesLonLatAltArray) {
		int verticiesLength = originalVerticesLonLatAltArray.length;
		for(int i=0; i<verticiesLength; i++) {
			points.add(new float[]{originalVerticesLonLatAltArray[i][0],originalVerticesLonLatAltArray[i][1], originalVerticesLonLatAltArray[i][2]});
			if(i+1 < verticiesLength) {
				float lon = originalVerticesLonLatAltArray[i][0], nextLon = originalVerticesLonLatAltArray[i+1][0];
				float lat = originalVerticesLonLatAltArray[i][1], nextLat = originalVerticesLonLatAltArray[i+1][1];
				// Number of equal steps of about 0.0005 degrees between the two vertices,
				// truncated. For a 0.0012-degree segment, 0.0012/0.0005 = 2.4, so gapsNum is 2,
				// the step is 0.0006 and the loop adds one midpoint; a segment shorter than 0.0005
				// gets none.
				int gapsNum = (int) (((float)Math.sqrt((nextLon-lon)*(nextLon-lon)+(nextLat-lat)*(nextLat-lat)))/DISTANCE_BETWEEN_POLYLINE_VERTICIES_IN_LAT_LON);
				if(gapsNum != 0) {
					float gapLon = (nextLon-lon)/(float)gapsNum;
					float gapLat = (nextLat-lat)/(float)gapsNum;
					for(int j=1;j<gapsNum;j++) {
						float currentLon=lon+j*gapLon;
						float currentLat=lat+j*gapLat;
						// Interpolated points take the altitude of the segment's end vertex.
						points.add(new float[]{currentLon, currentLat, originalVerticesLonLatAltArray[i+1][2]});
					}
				}
			}
		}

		// Heights are requested while points still hold lon/lat, which is why the tile conversion
		// comes after this call.
		SrtmReader.fillLonLatPointsArrayWithHeights(points,0,points.size()-1);
		//converts to tile num
		for(float[] point : points) {
			point[0] = TileHelper.getXTileNumberAsFloat(TileHelper.NATURAL_ZOOM,point[0]);
			// Y is negated; PolylinesRenderer.render translates by (-x, +y) of the map center, so
			// a point stored as (X, -Y) ends at (X-x, -(Y-y)) relative to the center.
			point[1] = - 1.0f * TileHelper.getYTileNumberAsFloat(TileHelper.NATURAL_ZOOM,point[1]); //mirrors the Y axis
			point[2] *= TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS;
		}
	}
	
	public boolean constructVbo() {
		int[] vbHandleOut = new int[1];
		// Any throwable from glGenBuffers is only logged; a handle left at 0 then fails the check
		// below.
		try { GLES20.glGenBuffers(1, vbHandleOut, 0); } catch(Throwable t) { Log.w(TAG, t); }
		if(vbHandleOut[0] <= 0) { Log.e(TAG, "Cannot create vbo for " + toString() + "."); return false; }
		vboHandle = vbHandleOut[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
		// The size in bytes is limit*4, so only the filled floats are uploaded; like every GL call
		// here it needs the GL thread's current context.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.limit()*BYTES_PER_FLOAT, floatBuffer, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		return true; //success
	}

	public void render(int positionHandle, int colorHandle, boolean pick, int idColor) {
		// The attribute pointer captures the buffer bound at this moment, so unbinding right after
		// does not detach the buffer from positionHandle.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, POLYLINE_VERTEX_DATA_SIZE, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		float r,g,b,a;
		if (!pick){
			r = rgbaColor[0]; g = rgbaColor[1]; b =  rgbaColor[2]; a = rgbaColor[3];
		}
		else{ /*pick*/
			float[] idColorOut = new float[4];
			// idColor is this polyline's index in the renderer's list.
			claculateIdPickColor(idColor, idColorOut);
			r = idColorOut[0]; g = idColorOut[1]; b =  idColorOut[2]; a = idColorOut[3];
		}
		GLES20.glUniform4f(colorHandle,r,g,b,a);
		GLES20.glLineWidth(pick ? PICK_WIDTH : width);
		// Vertex count is limit/3, the number of points last copied into floatBuffer.
		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, floatBuffer.limit()/POLYLINE_VERTEX_DATA_SIZE);
	}

	private void claculateIdPickColor(float idColor, float[] idColorOut) {
		// Shifts ids past the waypoint range so polyline and waypoint pick colors do not overlap;
		// PolylinesRenderer.pickEvaluate subtracts the same amount.
		idColor = idColor + WaypointsRenderer.getMaximumWaypointsNumber(); //for only numbers>maxnumberofwaypoints
		// encodes the id as three base-15 digits
		float
			sifrat_meot = (float)Math.floor(idColor/(15.0f*15.0f)),
			sifrat_asarot = (float)Math.floor((idColor%(15.0f*15.0f)) / 15.0f),
			sifrat_achadot = (float)Math.floor(idColor%15.0f);

		// Each channel gets one digit divided by 15. For a shifted value of 500: 500/225 floors to
		// 2, 50/15 floors to 3 and 500%15 is 5, giving (2/15, 3/15, 5/15, 0). Values of 3375 or
		// more push the red channel to 1 or above.
		idColorOut[0] = sifrat_meot / 15.0f;
		idColorOut[1] = sifrat_asarot / 15.0f;
		idColorOut[2] = sifrat_achadot / 15.0f;
		idColorOut[3] = 0.0f;
		Log.d(TAG,"pick idColor:"+idColor);
	}

	public void release() {
		if(floatBuffer != null) {
			floatBuffer = null;
		}
		// With both lists cleared and floatBuffer null, later reconstructVbo calls return false.
		originalVerticesLonLatAlt.clear(); //clear the lists
		points.clear();

		int[] tempHandleArr = new int[1];
		// vboHandle stays -1 when constructVbo never succeeded, so no delete is issued then.
		if(vboHandle > 0) {
			tempHandleArr[0] = vboHandle;
			GLES20.glDeleteBuffers(1, tempHandleArr, 0);
		}
	}

	public boolean reconstructVbo() {
		//hint: if a vbo already exists, it deletes it.
		if( floatBuffer != null ) {
			int[] tempHandleArr = new int[1];
			if(vboHandle > 0) {
				tempHandleArr[0] = vboHandle;
				GLES20.glDeleteBuffers(1, tempHandleArr, 0);
			}
			constructVbo();
			return true; //success
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "Polyline id:"+id;
	}

	public void appendVertex(float[] lonLatAlt) {
		float[][] verticesArray = {lonLatAlt};
		appendVerticesAndUpdatePointsArray(verticesArray);
		updateFloatBuffer = true;
	}

	/**
	 * Called on the GL thread when updateFloatBuffer is set. It allocates a buffer for all points,
	 * copies in the old buffer's floats and then puts the points from pointsPreviousLength on. If
	 * that allocation runs out of memory, fillFloatBuffer rewrites every point into the current
	 * buffer, growing it if needed; false tells the caller to drop the polyline.
	 */
	public boolean updateFloatBufferAndVbo() {
		FloatBuffer fbNew = null;
		boolean constructedNewFb = false;
		try {
			System.gc();
			fbNew = ByteBuffer.allocateDirect(points.size()*POLYLINE_VERTEX_DATA_SIZE*BYTES_PER_FLOAT)
							.order(ByteOrder.nativeOrder())
							.asFloatBuffer();
			fbNew.flip();
			constructedNewFb = true;
		} catch(OutOfMemoryError e){
			if(!fillFloatBuffer()) return false; } //release polyline
		if( (fbNew != null) && constructedNewFb) {
			fbNew.clear();
			// Copies the old buffer from its position to its limit, which after its last flip are
			// all the previously uploaded points, so the new points follow directly after them.
			fbNew.put(floatBuffer);
			floatBuffer.clear();
			floatBuffer = null;
			floatBuffer = fbNew;
			for (int i = pointsPreviousLength; i < points.size(); i++) {
				floatBuffer.put(points.get(i), 0, POLYLINE_VERTEX_DATA_SIZE);
			}
			floatBuffer.flip();
		}
		updateVbo();
		// Resetting to 0 lets the next append record its own start index.
		pointsPreviousLength = 0;
		updateFloatBuffer = false;
		return true;
	}

	private boolean updateVbo() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.limit()*BYTES_PER_FLOAT, floatBuffer, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		return true;//success
	}

	private void appendVertexWithInnerLatLonAlts(float[] previousLast, float[] last) {
		float lon = previousLast[0], nextLon = last[0];
		float lat = previousLast[1], nextLat = last[1];
		// Same step count as in constructPointsArray; here the end vertex is always added after
		// the loop, so an append shorter than one step still adds its vertex.
		int gapsNum = (int) (((float)Math.sqrt((nextLon-lon)*(nextLon-lon)+(nextLat-lat)*(nextLat-lat)))/DISTANCE_BETWEEN_POLYLINE_VERTICIES_IN_LAT_LON);
		Log.d(TAG, "gapsnum: "+gapsNum);
		if(gapsNum != 0) {
			float gapLon = (nextLon-lon)/(float)gapsNum;
			float gapLat = (nextLat-lat)/(float)gapsNum;
			for(int j=1; j<gapsNum; j++) { //hint: the end vertex is added after the loop
				float currentLon=lon+j*gapLon;
				float currentLat=lat+j*gapLat;
				points.add(new float[]{currentLon, currentLat, last[2]});
			}
		}
		points.add(new float[]{last[0],last[1], last[2]});
	}

	public void appendVertices(float[][] verticesLonLatAlt) {
		appendVerticesAndUpdatePointsArray(verticesLonLatAlt);
		updateFloatBuffer = true;
	}

	private void appendVerticesAndUpdatePointsArray(float[][] verticesLonLatAlt) {
		// Heights and tile conversion apply to this append's points alone: an earlier pending
		// append's points are already converted.
		int appendStart = points.size();
		// Only the first append since the last upload records the start, so several appends made
		// before one upload are all copied by updateFloatBufferAndVbo.
		if(pointsPreviousLength == 0) pointsPreviousLength = appendStart;
		for (int i = 0; i < verticesLonLatAlt.length; i++) {
			// Interpolates from the previous original vertex, still in lon/lat, rather than from
			// points, whose entries are already converted.
			appendVertexWithInnerLatLonAlts(originalVerticesLonLatAlt.get(originalVerticesLonLatAlt.size() - 1), verticesLonLatAlt[i]);
			originalVerticesLonLatAlt.add(new float[]{verticesLonLatAlt[i][0], verticesLonLatAlt[i][1], verticesLonLatAlt[i][2]}); //added to be able to innerPoint next appended vertex
		}
		SrtmReader.fillLonLatPointsArrayWithHeights(points,appendStart,points.size()-1);
		//converts to tile num
		for(int i=appendStart; i<points.size(); i++) {
			float[] point = points.get(i);
			point[0] = TileHelper.getXTileNumberAsFloat(TileHelper.NATURAL_ZOOM,point[0]);
			point[1] = - 1.0f * TileHelper.getYTileNumberAsFloat(TileHelper.NATURAL_ZOOM,point[1]); //mirrors the Y axis
			point[2] *= TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS;
		}
	}

}
