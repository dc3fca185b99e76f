/*
 * Draws three kinds of map overlays with OpenGL ES 2.0: the marker and waypoint lists, each capped
 * at MAX_WAYPOINTS, and one rotatable walker icon. addWaypoints, addMarkers and the setWalker
 * family turn point data into interleaved float buffers of textured quads. draw() renders them
 * with the draw program and blending, while pickDraw() renders them with the pick program and
 * per-vertex ids so that pickEvaluate can map an id back to a point id. onCreate must succeed,
 * with a current GL context, before either render pass. Both passes share one set of buffers,
 * matrices and attribute handles, and the walker's position is refreshed during drawing.
 */
package com.bravelix.map;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.bravelix.map.common.RawResourceReader;
import com.bravelix.map.common.ShaderHelper;
import com.bravelix.map.common.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.appcelerator.titanium.util.TiRHelper;

public class WaypointsRenderer {

	/** Used for debug logs. */
	private static final String TAG = "WaypointsRenderer";

	/** How many bytes per float. */
	final static int BYTES_PER_FLOAT = 4;
	/**
	 * Floats per vertex for each attribute: one pick id, an xyz position, a quad corner offset and
	 * a texture coordinate.
	 */
	final static int ID_DATA_SIZE = 1;
	final static int POSITION_DATA_SIZE = 3;
	final static int RELATIVE_POSITION_DATA_SIZE = 2;
	final static int TEXTURE_COORDS_DATA_SIZE = 2;
	/**
	 * One interleaved vertex holds 3 + 2 + 2 = 7 floats, in the order position, corner, texture
	 * coordinate.
	 */
	final static int VERTEX_DATA_LENGTH = POSITION_DATA_SIZE + RELATIVE_POSITION_DATA_SIZE + TEXTURE_COORDS_DATA_SIZE;
	/**
	 * Each point is a quad made of two separate triangles, so it takes six vertices and no index
	 * buffer.
	 */
	final static int QUAD_DATA_NUM_OF_VERTEXES = 6;
	/**
	 * 6 vertices × 7 floats = 42 floats per quad.
	 */
	final static int WAYPOINT_QUAD_DATA_LENGTH = QUAD_DATA_NUM_OF_VERTEXES * VERTEX_DATA_LENGTH;

	/**
	 * TYPE_WAYPOINT (1.0) is the value written into every vertex of the walker pick-id buffer, and
	 * pickEvaluate reads id 1 as the walker.
	 */
	final static float TYPE_WALKER = 0.0f;
	final static float TYPE_WAYPOINT = 1.0f;
	final static float TYPE_MARKER = 2.0f;

	/**
	 * Base quad size sent to the shaders; setWaypointSize multiplies it.
	 */
	final static float TEXTURE_DEFAULT_SIZE = 0.1f;
	/**
	 * Icons sit in an 8×8 atlas, so each icon covers 1/8 of the texture in u and in v.
	 */
	final static int ICON_GRID_SIZE = 8; // texture has icons aligned to 8X8 grid

	private float textureSize; // scale factor of texture

	/**
	 * Both program handles stay -1 until onCreate links them.
	 */
	protected int drawProgram;
	protected int pickProgram;

	/**
	 * Scratch matrices reused on every render call to avoid allocating per frame.
	 */
	private final float[] modelMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private final float[] temporaryMatrix = new float[16];


	/**
	 * Per-vertex texture coordinates for the two triangles, paired index by index with
	 * quadRelativePositionData below.
	 */
	final float[] quadTextureCoordinateData = {

			// default texture coordinates
			/*
			 * 		*****
			 *		*   *
			 * 		*****
			 */
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 0.0f,

			0.0f, 1.0f,
			1.0f, 1.0f,
			1.0f, 0.0f,
	} ;


	/**
	 * Unrotated corner offsets of the quad: triangle (-1,1),(-1,-1),(1,1) and triangle
	 * (-1,-1),(1,-1),(1,1), each used as the a_RelativePos attribute.
	 */
	final float[] quadRelativePositionData = {

			// default relative position of quad vertices in x,y
			/*
			 * 		*****
			 *		*   *
			 * 		*****
			 */

			-1.0f,1.0f,
			-1.0f,-1.0f,
			1.0f,1.0f,

			-1.0f,-1.0f,
			1.0f,-1.0f,
			1.0f,1.0f,

	};
	/**
	 * Rotated corners for the walker, recomputed by setWalkerRelativeDirection; the initial values
	 * match a direction of 0, which is walkerDirection's initial value.
	 */
	float[] walkerRelativePositionData = {

			//copy of above
			-1.0f,1.0f,
			-1.0f,-1.0f,
			1.0f,1.0f,

			-1.0f,-1.0f,
			1.0f,-1.0f,
			1.0f,1.0f,

	};

	/**
	 * Caps the waypoint list and the marker list separately, and also offsets marker pick ids so
	 * they don't overlap waypoint ids.
	 */
	private final static int MAX_WAYPOINTS = 1024;

	/**
	 * Interleaved vertex buffers read by glVertexAttribPointer; a limit of 0 means nothing is
	 * built for that kind and its draw is skipped.
	 */
	private FloatBuffer waypointsInterleavedBuffer;
	private FloatBuffer waypointsIdsBuffer;
	private FloatBuffer walkerInterleavedBuffer;
	private FloatBuffer walkerIdBuffer;
	private FloatBuffer markersInterleavedBuffer;
	private FloatBuffer markersIdsBuffer;

	/**
	 * Set whenever a waypoint or marker buffer is rebuilt, so pickDraw regenerates the id buffers
	 * before its next pass.
	 */
	private boolean idsBufferNeedsRefresh;
	/**
	 * When true, the buffers may not exist; render returns early, and the generate methods try to
	 * allocate again first.
	 */
	private boolean allocationFailed;

	/** This is a handle to our texture data. */
	protected int walkerTextureHandle;
	protected int waypointTextureHandle;
	protected int markerTextureHandle;

	/** This will be used to pass in the texture. */
	private int mTextureUniformHandle;

	/** This will be used to pass in model position information. */
	private int mPositionHandle;
	private int mRelativePosHandle;

	/** This will be used to pass in model texture coordinate information. */
	private int mTextureCoordsHandle;

	/** This will be used to pass in the transformation matrix. */
	private int mMVPMatrixHandle;

	/**
	 * Uniform and attribute locations are looked up again on every render because draw and pick
	 * use different programs.
	 */
	private int mTextureWidthUniform;
	private int mTextureHeightUniform;
	private int mCameraDistanceUniform;
	private int mCameraPositionUniform;
	private int mMapCenterXYUniform;
	private int mYoffsetUniform;
	private int mD3Uniform;

	private ArrayList<Waypoint> waypoints;
	private ArrayList<Waypoint> markers;
	/**
	 * walkerOnMapCenter makes render move the walker to the current map center on each draw pass.
	 */
	private boolean showWalker;
	private float walkerDirection;
	private boolean walkerOnMapCenter;
	Walker walker;
	private AnanMapsRenderer mapRenderer;

	/**
	 * Allocates all vertex buffers up front and records a memory failure instead of throwing it;
	 * GL objects stay -1 until onCreate.
	 */
	public WaypointsRenderer(AnanMapsRenderer mapsRenderer) {

		this.mapRenderer = mapsRenderer;

		this.idsBufferNeedsRefresh = true;

		this.walkerInterleavedBuffer = null;

		try {
			allocateFloatBuffers();
			this.allocationFailed = false;
		} catch (OutOfMemoryError e) {
			this.allocationFailed = true;
			Log.e(TAG, "memory allocation failed: " + e.getMessage());
		}

		this.waypoints = new ArrayList<Waypoint>(MAX_WAYPOINTS);
		this.markers = new ArrayList<Waypoint>(MAX_WAYPOINTS);
		// The walker starts at the map's current location with no altitude.
		this.walker = new Walker(this.mapRenderer.location.lat,this.mapRenderer.location.lon, AnanMapsRenderer.NO_ALT, 0);
		this.drawProgram = -1;
		this.pickProgram = -1;
		this.walkerTextureHandle = -1;
		this.waypointTextureHandle = -1;
		this.markerTextureHandle = -1;
		this.showWalker = false;
		this.walkerDirection = 0f;
		this.textureSize = TEXTURE_DEFAULT_SIZE;
	}

	/**
	 * Creates all six buffers in native byte order, as the GL attribute calls require; every call
	 * replaces any buffers that existed before.
	 */
	private void allocateFloatBuffers() {
		/*
		 * consumes 6 * 7 * 4 = 168 bytes
		 */
		this.walkerInterleavedBuffer = ByteBuffer.allocateDirect(WAYPOINT_QUAD_DATA_LENGTH * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Flipping a freshly allocated buffer sets its limit to 0, so each buffer starts out
		// counted as empty by render.
		this.walkerInterleavedBuffer.flip();

		this.walkerIdBuffer = ByteBuffer.allocateDirect(QUAD_DATA_NUM_OF_VERTEXES * ID_DATA_SIZE * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.walkerIdBuffer.clear(); 
		// The walker's six ids are fixed and written only here, unlike the waypoint and marker ids
		// built in pickDraw.
		for(int i = 0; i < QUAD_DATA_NUM_OF_VERTEXES; i++) this.walkerIdBuffer.put(TYPE_WAYPOINT); //waypoints and markers call glDrawArrays separeately so no conflict in ids
		this.walkerIdBuffer.flip();

		/*
		 * consumes 6*1024*7*4 = 172,032 bytes
		 */
		this.waypointsInterleavedBuffer = ByteBuffer.allocateDirect(WAYPOINT_QUAD_DATA_LENGTH * MAX_WAYPOINTS * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.waypointsInterleavedBuffer.flip();
		this.markersInterleavedBuffer = ByteBuffer.allocateDirect(WAYPOINT_QUAD_DATA_LENGTH * MAX_WAYPOINTS * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.markersInterleavedBuffer.flip();

		/*
		 * consumes 6*1024*4 = 24,576 bytes
		 */
		this.waypointsIdsBuffer = ByteBuffer.allocateDirect(WAYPOINT_QUAD_DATA_LENGTH/VERTEX_DATA_LENGTH * MAX_WAYPOINTS * ID_DATA_SIZE * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.waypointsIdsBuffer.flip();
		this.markersIdsBuffer = ByteBuffer.allocateDirect(WAYPOINT_QUAD_DATA_LENGTH/VERTEX_DATA_LENGTH * MAX_WAYPOINTS * ID_DATA_SIZE * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.markersIdsBuffer.flip();
	}

	/**
	 * Compiles and links the draw and pick programs from raw text resources, then loads the three
	 * mipmapped icon textures; returns false as soon as any resource lookup fails. GL calls here
	 * need a current context.
	 */
	public boolean onCreate() {

		String vertexShader = null;
		String fragmentShader = null;
		try {
			vertexShader = RawResourceReader.readTextFileFromRawResource(this.mapRenderer.mContext, TiRHelper.getApplicationResource("raw.waypoint_draw_vertex_shader"));
			fragmentShader = RawResourceReader.readTextFileFromRawResource(this.mapRenderer.mContext, TiRHelper.getApplicationResource("raw.waypoint_draw_fragment_shader"));
		} catch (TiRHelper.ResourceNotFoundException e1) {
			Log.e(TAG, "titanium module: android resource not found. " + e1.getMessage());
			return false;
		}

		final int vertexShaderHandle   = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

		// The draw program binds a_Position and a_TexCoordinate; the pick program below also binds
		// a_ID for the per-vertex ids.
		this.drawProgram = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, 
				new String[] {"a_Position", "a_TexCoordinate"});		

		try {
			vertexShader = RawResourceReader.readTextFileFromRawResource(this.mapRenderer.mContext, TiRHelper.getApplicationResource("raw.waypoint_picker_vertex_shader"));
			fragmentShader = RawResourceReader.readTextFileFromRawResource(this.mapRenderer.mContext, TiRHelper.getApplicationResource("raw.waypoint_picker_fragment_shader"));
		} catch (TiRHelper.ResourceNotFoundException e1) {
			Log.e(TAG, "titanium module: android resource not found. " + e1.getMessage());
			return false;
		}

		final int vertexShaderPickerHandle   = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		final int fragmentShaderPickerHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

		this.pickProgram = ShaderHelper.createAndLinkProgram(vertexShaderPickerHandle, fragmentShaderPickerHandle, 
				new String[] {"a_Position", "a_TexCoordinate", "a_ID"});

		int walkerResourceID ;
		int waypointResourceID ;
		int markersResourceID ;
		try {
			walkerResourceID = TiRHelper.getApplicationResource("raw.walker_default");
			waypointResourceID = TiRHelper.getApplicationResource("raw.waypoint_default");
			markersResourceID = TiRHelper.getApplicationResource("raw.marker_default");
		} catch (TiRHelper.ResourceNotFoundException e) {
			Log.e(TAG, "titanium module: android resource not found. " + e.getMessage());
			return false;
		}
		this.walkerTextureHandle = TextureHelper.loadTextureAndRecycle(this.mapRenderer.mContext, walkerResourceID, "mipmap");// Recycle to allow garbage collection
		this.waypointTextureHandle = TextureHelper.loadTextureAndRecycle(this.mapRenderer.mContext, waypointResourceID, "mipmap");
		this.markerTextureHandle = TextureHelper.loadTextureAndRecycle(this.mapRenderer.mContext, markersResourceID, "mipmap");

		return true;
	}

	/**
	 * Normal visible pass with textures and alpha blending.
	 */
	public void draw() {
		this.render(this.drawProgram,false);
	}

	/**
	 * Shared pass for both programs: picker=true skips textures and blending, feeds the id buffers
	 * instead of texture coordinates, and never draws the walker. Markers are drawn first with
	 * depth testing, then waypoints and walker without it when d3 is set.
	 */
	private void render(int program, boolean picker) {
		boolean textureHanlders = !picker;

		// The allocationFailed test comes first so that limit() is not called on buffers that may
		// not exist.
		if(this.allocationFailed || (this.waypointsInterleavedBuffer.limit() == 0 && this.markersInterleavedBuffer.limit() == 0 && this.walkerInterleavedBuffer.limit() == 0) ) {
			Log.d(TAG,"not rendering");
			return; // empty buffer, no waypoints, nothing to do.
		}

		// Set the active shader program.
		GLES20.glUseProgram(program);

		int aIDHandle = 0;
		if(textureHanlders) {

			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


			// Get a handle to shader's attributes and uniforms
			this.mTextureUniformHandle 		= GLES20.glGetUniformLocation(program, "u_Texture");
			this.mTextureCoordsHandle    	= GLES20.glGetAttribLocation(program, "a_TextureCoords");

		} else {			
			// Only pickDraw passes picker=true, and it always passes pickProgram, so this matches
			// the program in use.
			aIDHandle 						= GLES20.glGetAttribLocation(this.pickProgram, "a_ID");
		}		    

		this.mMVPMatrixHandle 				= GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		this.mTextureWidthUniform 			= GLES20.glGetUniformLocation(program, "u_textureWidth");
		this.mTextureHeightUniform 			= GLES20.glGetUniformLocation(program, "u_textureHeight");
		this.mCameraDistanceUniform 		= GLES20.glGetUniformLocation(program, "u_cameraDistance");
		this.mCameraPositionUniform 		= GLES20.glGetUniformLocation(program, "u_cameraPosition");
		this.mMapCenterXYUniform 			= GLES20.glGetUniformLocation(program, "u_mapCenterXY");
		this.mYoffsetUniform 				= GLES20.glGetUniformLocation(program, "u_yOffset");
		this.mPositionHandle 				= GLES20.glGetAttribLocation(program,"a_Position");
		this.mRelativePosHandle 			= GLES20.glGetAttribLocation(program, "a_RelativePos");
		this.mD3Uniform						= GLES20.glGetUniformLocation(program, "u_d3");


		int zoom = TileHelper.NATURAL_ZOOM;
		// Map center as fractional tile numbers at TileHelper.NATURAL_ZOOM, used both for the
		// model translation and for the u_mapCenterXY uniform.
		float tileXY[] = new float[] { TileHelper.getXTileNumberAsFloat(zoom, this.mapRenderer.location.lon), TileHelper.getYTileNumberAsFloat(zoom, this.mapRenderer.location.lat) };

		// move models to their positions
		Matrix.setIdentityM(this.modelMatrix, 0);
		// Translation is (-tileX, +tileY), so a vertex stored at (tileX, -tileY) lands at the
		// model origin.
		Matrix.translateM(this.modelMatrix, 0, -1.0f*tileXY[0], tileXY[1], 0f);

		// Prepare mvp matrix to send to shader
		Matrix.multiplyMM(this.mvpMatrix, 0, this.mapRenderer.viewMatrix, 0, this.modelMatrix, 0);
		// Result is computed as projection × view × model. multiplyMM must not write into one of
		// its inputs, which is why the temporary matrix is used before copying back.
		Matrix.multiplyMM(this.temporaryMatrix, 0, this.mapRenderer.projectionMatrix, 0, this.mvpMatrix, 0);
		System.arraycopy(this.temporaryMatrix, 0, this.mvpMatrix, 0, 16);	

		GLES20.glUniformMatrix4fv(this.mMVPMatrixHandle, 1, false, this.mvpMatrix, 0);

		// Outside horizontal view the quad height is width × viewportRatio; for example the
		// default size 0.1 with a ratio of 1.5 gives 0.1 by 0.15.
		if(this.mapRenderer.horisontalView == false) {
			GLES20.glUniform1f(this.mTextureWidthUniform, this.textureSize);
			GLES20.glUniform1f(this.mTextureHeightUniform, this.textureSize*this.mapRenderer.viewportRatio);
		} else {
			// In horizontal view, extraScale scales both dimensions, and dividing the width by
			// viewportRatio keeps the same width-to-height proportion.
			float extraScale = this.mapRenderer.displayVerticalWidth / this.mapRenderer.viewportHeight;
			GLES20.glUniform1f(this.mTextureWidthUniform, this.textureSize*extraScale/this.mapRenderer.viewportRatio);
			GLES20.glUniform1f(this.mTextureHeightUniform, this.textureSize*extraScale);
		}

		GLES20.glUniform1f(this.mCameraDistanceUniform, Math.abs(this.mapRenderer.cameraDistance));
		GLES20.glUniform3f(this.mCameraPositionUniform, this.mapRenderer.eyeX, this.mapRenderer.eyeY, this.mapRenderer.eyeZ);
		GLES20.glUniform2f(this.mMapCenterXYUniform, tileXY[0], tileXY[1]);
		GLES20.glUniform1f(this.mD3Uniform, this.mapRenderer.d3 ? 1f : 0f);

		if(textureHanlders) {			

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}

		// 7 floats × 4 bytes = 28 bytes between consecutive vertices.
		int vertexStride = VERTEX_DATA_LENGTH * BYTES_PER_FLOAT;

		if(this.markersInterleavedBuffer.limit() != 0) {

			// glVertexAttribPointer reads from the buffer's current position, so the positions 0,
			// 3 and 5 select the xyz, corner and texture-coordinate fields of each vertex.
			this.markersInterleavedBuffer.position(0);
			GLES20.glEnableVertexAttribArray(this.mPositionHandle);
			GLES20. glVertexAttribPointer(mPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.markersInterleavedBuffer);

			this.markersInterleavedBuffer.position(POSITION_DATA_SIZE);
			GLES20.glEnableVertexAttribArray(this.mRelativePosHandle);
			GLES20. glVertexAttribPointer(mRelativePosHandle, RELATIVE_POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.markersInterleavedBuffer);

			if(textureHanlders) {	

				this.markersInterleavedBuffer.position( POSITION_DATA_SIZE + RELATIVE_POSITION_DATA_SIZE );
				GLES20.glEnableVertexAttribArray(this.mTextureCoordsHandle);
				GLES20.glVertexAttribPointer(this.mTextureCoordsHandle, TEXTURE_COORDS_DATA_SIZE, GLES20.GL_FLOAT, false,
						vertexStride, this.markersInterleavedBuffer);

				// Bind the texture to this unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.markerTextureHandle);

				// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
				GLES20.glUniform1i(this.mTextureUniformHandle, 0);

			} else {				
				// The id buffers are tightly packed with one float per vertex, so a stride of 0 is
				// used.
				GLES20.glEnableVertexAttribArray(aIDHandle);
				GLES20. glVertexAttribPointer(aIDHandle, ID_DATA_SIZE, GLES20.GL_FLOAT, false,
						0, this.markersIdsBuffer);

			}

			// Markers pass u_yOffset 1.0, while waypoints and the walker pass 0.0.
			GLES20.glUniform1f(this.mYoffsetUniform, 1.0f);
			// Vertex count is floats / 7; for example 3 markers give 126 floats and 18 vertices.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.markersInterleavedBuffer.limit() / VERTEX_DATA_LENGTH);

		}

		// In 3D, waypoints and walker are drawn without depth testing, so they appear over terrain
		// and markers drawn earlier; the test is turned back on after the walker.
		if(this.mapRenderer.d3) GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		if(this.waypointsInterleavedBuffer.limit() != 0) {

			this.waypointsInterleavedBuffer.position(0);
			GLES20.glEnableVertexAttribArray(this.mPositionHandle);
			GLES20. glVertexAttribPointer(this.mPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.waypointsInterleavedBuffer);

			this.waypointsInterleavedBuffer.position(POSITION_DATA_SIZE);
			GLES20.glEnableVertexAttribArray(this.mRelativePosHandle);
			GLES20. glVertexAttribPointer(this.mRelativePosHandle, RELATIVE_POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.waypointsInterleavedBuffer);

			if(textureHanlders) {	

				this.waypointsInterleavedBuffer.position( POSITION_DATA_SIZE + RELATIVE_POSITION_DATA_SIZE );
				GLES20.glEnableVertexAttribArray(this.mTextureCoordsHandle);
				GLES20.glVertexAttribPointer(this.mTextureCoordsHandle, TEXTURE_COORDS_DATA_SIZE, GLES20.GL_FLOAT, false,
						vertexStride, this.waypointsInterleavedBuffer);

				// Bind the texture to this unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.waypointTextureHandle);

				// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
				GLES20.glUniform1i(this.mTextureUniformHandle, 0);

			} else {				
				GLES20.glEnableVertexAttribArray(aIDHandle);
				GLES20. glVertexAttribPointer(aIDHandle, ID_DATA_SIZE, GLES20.GL_FLOAT, false,
						0, this.waypointsIdsBuffer);

			}

			GLES20.glUniform1f(this.mYoffsetUniform, 0.0f);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.waypointsInterleavedBuffer.limit() / VERTEX_DATA_LENGTH);

		}

		// The walker is drawn only in the textured pass, only after setWalker or
		// setWalkerToMapCenter, and only when its buffer has data.
		if(textureHanlders && this.showWalker && this.walkerInterleavedBuffer.limit() != 0) {


			if(this.walkerOnMapCenter) {
				// Storing (tileX, -tileY) cancels the model translation, so the walker sits
				// exactly at the map center.
				setWalkerPositionXYZ(tileXY[0], -1.0f*tileXY[1], this.mapRenderer.location.centerZ);
			} else if(this.mapRenderer.d3 && this.walker.takeHeightFromTileZ && this.walker.currentTileZoom != this.mapRenderer.location.zoom) {
				setWalkerPositionZ(); // only sets new Z, better idea not to call unless necessary
			}

			this.walkerInterleavedBuffer.position(0);

			GLES20.glEnableVertexAttribArray(this.mPositionHandle);
			GLES20. glVertexAttribPointer(this.mPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.walkerInterleavedBuffer);

			this.walkerInterleavedBuffer.position(POSITION_DATA_SIZE);
			GLES20.glEnableVertexAttribArray(this.mRelativePosHandle);
			GLES20. glVertexAttribPointer(this.mRelativePosHandle, RELATIVE_POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
					vertexStride, this.walkerInterleavedBuffer);

			if(textureHanlders) {		

				this.walkerInterleavedBuffer.position( POSITION_DATA_SIZE + RELATIVE_POSITION_DATA_SIZE);
				GLES20.glEnableVertexAttribArray(this.mTextureCoordsHandle);
				GLES20.glVertexAttribPointer(this.mTextureCoordsHandle, TEXTURE_COORDS_DATA_SIZE, GLES20.GL_FLOAT, false,
						vertexStride, this.walkerInterleavedBuffer);

				// Bind the texture to this unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.walkerTextureHandle);

				// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
				GLES20.glUniform1i(this.mTextureUniformHandle, 0);

			} else {				
				GLES20.glEnableVertexAttribArray(aIDHandle);
				GLES20.glVertexAttribPointer(aIDHandle, ID_DATA_SIZE, GLES20.GL_FLOAT, false,
						0, this.walkerIdBuffer);

			}

			GLES20.glUniform1f(this.mYoffsetUniform, 0.0f);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.walkerInterleavedBuffer.limit() / VERTEX_DATA_LENGTH);		

		}

		if(this.mapRenderer.d3) GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		if(textureHanlders) {	
			// Unbinds the texture and turns blending back off, since the draw pass turned it on.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			GLES20.glDisable(GLES20.GL_BLEND);
		}

	}

	/**
	 * Appends to or replaces the given list, rejecting the whole call without changing the list if
	 * the result would exceed MAX_WAYPOINTS.
	 */
	private boolean addPoints(ArrayList<Waypoint> pointsArray, Waypoint points[], boolean replacePreviousWaypoints)
	{
		boolean success;
		// The limit counts null entries too. For example, with 1000 stored points, appending 30
		// gives 1030 > 1024 and is rejected; with replace, any array longer than 1024 is rejected.
		if((!replacePreviousWaypoints && pointsArray.size() + points.length > MAX_WAYPOINTS)
				|| (replacePreviousWaypoints && points.length > MAX_WAYPOINTS) ) {

			success = false;
			Log.e(TAG, "Waypoints/Markers size should not exceed MAX_WAYPOINTS = "+ MAX_WAYPOINTS +" ! Your points list is too long.");

		} else {
			// The list is cleared only after the size check passes, so a rejected replacement
			// keeps the old points.
			if(replacePreviousWaypoints) pointsArray.clear();

			for(int i = 0; i < points.length; i++) {
				// Null entries are skipped, so the list can grow by less than points.length.
				if(points[i] != null) pointsArray.add(points[i]);
			}
			success = true;
		}
		return success;
	};

	/**
	 * The buffer is rebuilt only if the list change was accepted, because && short-circuits.
	 */
	public boolean addWaypoints(Waypoint points[], boolean replacePreviousWaypoints) {
		return this.addPoints(this.waypoints, points, replacePreviousWaypoints) && generateWaypointsBuffer();
	}

	public boolean addMarkers(Waypoint points[], boolean replacePreviousWaypoints) {


		return this.addPoints(this.markers, points, replacePreviousWaypoints) && generateMarkersBuffer();
	}

	/**
	 * Rebuilds the whole waypoint vertex buffer from the list and marks the pick ids stale. If an
	 * earlier allocation failed, it first retries allocating every buffer and returns false if
	 * that fails again.
	 */
	private boolean generateWaypointsBuffer() {

		if(this.allocationFailed) {
			System.gc();
			try {
				allocateFloatBuffers();
				this.allocationFailed = false;
			} catch (OutOfMemoryError e) {
				this.allocationFailed = true;
				Log.e(TAG, "memory allocation failed: " + e.getMessage());
				return false;
			}
			System.gc();
		}

		Log.d(TAG, "GENERATING WAYPOINTS BUFFER");
		// addPoints keeps the list at or below MAX_WAYPOINTS, and a larger list would overflow the
		// buffer.
		if(this.waypoints.size() > MAX_WAYPOINTS) throw new RuntimeException("waypoints.size()>MAX_WAYPOINTS");


		// clear() resets the position to 0 and the limit to full capacity, so the quads are
		// written from the start.
		this.waypointsInterleavedBuffer.clear();
		for(int i = 0; i < this.waypoints.size() ; i++) {

			Waypoint wp = this.waypoints.get(i);
			for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) {

				// All six vertices of a quad share the point's xyz and differ only in their corner
				// and texture coordinate.
				this.waypointsInterleavedBuffer.put( wp.xyz ,0, POSITION_DATA_SIZE );
				this.waypointsInterleavedBuffer.put(this.quadRelativePositionData, j*RELATIVE_POSITION_DATA_SIZE, RELATIVE_POSITION_DATA_SIZE );
				// The icon's atlas cell gives column iconId % 8 and row iconId / 8. With integer
				// division, iconId 10 gives column 2 and row 1, so corner u 1.0 maps to (1+2)/8 =
				// 0.375 and corner v 0.0 maps to (0+1)/8 = 0.125.
				this.waypointsInterleavedBuffer.put((this.quadTextureCoordinateData[j*TEXTURE_COORDS_DATA_SIZE] + wp.iconId % ICON_GRID_SIZE) / ((float) ICON_GRID_SIZE));
				this.waypointsInterleavedBuffer.put((this.quadTextureCoordinateData[j*TEXTURE_COORDS_DATA_SIZE + 1] + wp.iconId / ICON_GRID_SIZE) / ((float) ICON_GRID_SIZE));

			}
		}
		// flip sets the limit to the number of floats written, which is what render uses for the
		// vertex count and for the empty check.
		this.waypointsInterleavedBuffer.flip();

		this.idsBufferNeedsRefresh = true;

		return true;
	}

	/**
	 * Same build as generateWaypointsBuffer but for markers; markers use their own buffer and
	 * texture.
	 */
	private boolean generateMarkersBuffer() {

		if(this.allocationFailed) {
			System.gc();
			try {
				allocateFloatBuffers();
				this.allocationFailed = false;
			} catch (OutOfMemoryError e) {
				this.allocationFailed = true;
				Log.e(TAG, "memory allocation failed: " + e.getMessage());
				return false;
			}
			System.gc();
		}

		Log.d(TAG, "GENERATING MARKERS BUFFER");
		if(this.markers.size() > MAX_WAYPOINTS) throw new RuntimeException("error in calculations. markers.size()>MAX_WAYPOINTS");

		this.markersInterleavedBuffer.clear();
		for(int i = 0; i < this.markers.size() ; i++) {

			Waypoint wp = this.markers.get(i);
			for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) {

				this.markersInterleavedBuffer.put( wp.xyz ,0, POSITION_DATA_SIZE );
				this.markersInterleavedBuffer.put(this.quadRelativePositionData, j*RELATIVE_POSITION_DATA_SIZE, RELATIVE_POSITION_DATA_SIZE );
				this.markersInterleavedBuffer.put((this.quadTextureCoordinateData[j*TEXTURE_COORDS_DATA_SIZE] + wp.iconId % ICON_GRID_SIZE) / ((float) ICON_GRID_SIZE));
				this.markersInterleavedBuffer.put((this.quadTextureCoordinateData[j*TEXTURE_COORDS_DATA_SIZE + 1] + wp.iconId / ICON_GRID_SIZE) / ((float) ICON_GRID_SIZE));

			}
		}
		this.markersInterleavedBuffer.flip();

		this.idsBufferNeedsRefresh = true;

		return true;
	}

	/**
	 * Builds the single walker quad from the walker's xyz, the rotated corners and the full 0–1
	 * texture range (no atlas cell). It allocates all buffers, each starting empty, when the
	 * walker buffer does not exist.
	 */
	private boolean generateWalkerBuffer() {

		if(this.walkerInterleavedBuffer == null) {
			System.gc();
			try {
				allocateFloatBuffers();
				this.allocationFailed = false;
			} catch (OutOfMemoryError e) {
				this.allocationFailed = true;
				Log.e(TAG, "memory allocation failed: " + e.getMessage());
				return false;
			}
			System.gc();
		}

		this.walkerInterleavedBuffer.clear();

		for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) {

			this.walkerInterleavedBuffer.put( this.walker.xyz ,0, POSITION_DATA_SIZE );
			this.walkerInterleavedBuffer.put( this.walkerRelativePositionData, j*RELATIVE_POSITION_DATA_SIZE, RELATIVE_POSITION_DATA_SIZE );
			this.walkerInterleavedBuffer.put(this.quadTextureCoordinateData, j*TEXTURE_COORDS_DATA_SIZE, TEXTURE_COORDS_DATA_SIZE );

		}

		this.walkerInterleavedBuffer.flip();

		return true;
	}

	/**
	 * Rewrites only the xyz of the six walker vertices, leaving the corners and texture
	 * coordinates from the last full build.
	 */
	private void updateWalkerBufferPositionOnly() {

		if(this.walkerInterleavedBuffer != null) {

			this.walkerInterleavedBuffer.position(0);
			for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) {

				this.walkerInterleavedBuffer.put( this.walker.xyz ,0, POSITION_DATA_SIZE );
				// Skips the 2 corner floats and the 2 texture floats, which takes the position to
				// the next vertex's xyz.
				this.walkerInterleavedBuffer.position(this.walkerInterleavedBuffer.position() + 4); // skip putting texture and relative pos data

			}
			// After six vertices the position is 42, so flip restores the limit to the full quad.
			this.walkerInterleavedBuffer.flip();
		}
	}

	/**
	 * Rewrites only z: it skips x and y, writes xyz[2], then skips the 4 remaining floats of each
	 * 7-float vertex.
	 */
	private void updateWalkerBufferZOnly() {

		if(this.walkerInterleavedBuffer != null) {

			this.walkerInterleavedBuffer.position(0);
			for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) {

				this.walkerInterleavedBuffer.position(this.walkerInterleavedBuffer.position() + 2); // skip x and y coords
				this.walkerInterleavedBuffer.put( this.walker.xyz ,2, 1 ); // z coord index is 2
				this.walkerInterleavedBuffer.position(this.walkerInterleavedBuffer.position() + 4); // skip putting texture and relative pos data

			}
			this.walkerInterleavedBuffer.flip();
		}
	}

	/**
	 * Rebuilds the id buffers if the lists changed, then renders with the pick program, in which
	 * the shaders use the ids in place of textures.
	 */
	public void pickDraw() {

		if(this.idsBufferNeedsRefresh) {

			this.waypointsIdsBuffer.clear(); 
			for(int i = 0; i < this.waypoints.size(); i++ ) {
				// Waypoint index i gets id i + 2, so index 0 is id 2 and index 1023 is id 1025.
				for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) this.waypointsIdsBuffer.put(i+2); // id = 1 reserved for walker
			}
			this.waypointsIdsBuffer.flip();

			this.markersIdsBuffer.clear(); 
			for(int i = 0; i < this.markers.size(); i++ ) {
				// Marker index i gets id i + 2 + 1024, so marker 0 is id 1026.
				for(int j = 0; j < QUAD_DATA_NUM_OF_VERTEXES; j++) this.markersIdsBuffer.put(i+2 + MAX_WAYPOINTS);
			}
			this.markersIdsBuffer.flip();

			this.idsBufferNeedsRefresh = false;
		}

		this.render(this.pickProgram, true);
	}

	/**
	 * 1024 waypoint ids plus 1024 marker ids plus 2 gives 2050, the bound of the id range used by
	 * pickDraw and pickEvaluate.
	 */
	public static int getMaximumWaypointsNumber() {
		return MAX_WAYPOINTS + MAX_WAYPOINTS + 2; // for waypoints and markers and walker;
	}

	/**
	 * Maps a picked id back to a point id: 1 is the walker, 2–1025 are waypoints, and 1026–2049
	 * are markers; for example 1030 gives marker index 4. Returns -1 for ids of 0 or less, ids out
	 * of range, or indexes beyond the current list.
	 */
	public int pickEvaluate(int id) {
		int ret = -1;
		if(id > 0) {
			if(id < MAX_WAYPOINTS + 2) {

				if(id == 1) {
					ret = this.walker.id;
				} else { // pixel color represents an index in waypoint array
					int j = id - 2; // read ids start from 2 for waypoints
					if(j >= this.waypoints.size()) {
						Log.e(TAG,"color picking: color value " + j + " doesnt match vector size "+ this.waypoints.size() + ".");

					} else {
						ret = this.waypoints.get(j).id;
					}
				}

			} else if( id < (MAX_WAYPOINTS + MAX_WAYPOINTS + 2) ) {  //pixel is a marker

				int j = id - (2 + MAX_WAYPOINTS);

				if(j >= this.markers.size()) {
					Log.e(TAG,"color picking: color value " + j + " doesnt match vector size "+ this.markers.size() + ".");

				} else {
					ret = this.markers.get(j).id;
				}
			} else {
				Log.d(TAG,"picker is not a waypoint");
			}
		}
		return ret;
	}

	/**
	 * Rotates the base quad corners by the angle (radians, via Math.sin and Math.cos) into
	 * walkerRelativePositionData. It only updates the array; callers must rebuild the walker
	 * buffer afterwards.
	 */
	private void setWalkerRelativeDirection(float direction) {

		// An unchanged angle skips the trigonometry; the stored corners already match it.
		if(this.walkerDirection != direction) {

			this.walkerDirection = direction;

			float s = (float) Math.sin(direction);
			float c = (float) Math.cos(direction);

			for(int i = 0; i < QUAD_DATA_NUM_OF_VERTEXES; i++) {

				// Standard 2D rotation: x' = x·cos − y·sin and y' = x·sin + y·cos. At π/2 the
				// corner (-1, 1) becomes (-1, -1).
				this.walkerRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE] = (this.quadRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE] * c)
						- (this.quadRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE+1] * s);

				this.walkerRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE+1] = (this.quadRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE] * s)
						+ (this.quadRelativePositionData[i*RELATIVE_POSITION_DATA_SIZE+1] * c);

			}
		}
	}

	/**
	 * Rotates the walker and rebuilds its buffer without moving it or changing whether it is
	 * shown.
	 */
	public void setWalkerDirection(float direction) {
		this.setWalkerRelativeDirection(direction);
		this.generateWalkerBuffer();
	}

	/**
	 * Places the walker at fixed coordinates, clears map-center mode, rebuilds its buffer and
	 * shows it.
	 */
	public void setWalker(float lat, float lon, float alt, float direction) {
		this.walkerOnMapCenter = false;
		this.walker.setLatLonAlt(lat, lon, alt);
		this.setWalkerRelativeDirection(direction); // this method also sets new rotated quad relative positions
		this.generateWalkerBuffer(); // rebuilds the walker vertex buffer
		this.showWalker = true;

	}

	/**
	 * Used each draw pass in map-center mode, so it updates only the position floats instead of
	 * rebuilding the whole quad.
	 */
	private void setWalkerPositionXYZ(float x, float y, float z) {
		this.walker.setXYZ(x,y,z);
		this.updateWalkerBufferPositionOnly();
	}

	/**
	 * Returns false only when the height lookup failed and the walker has no tile zoom; a failed
	 * lookup with a known zoom still returns true and leaves the buffer unchanged.
	 */
	private boolean setWalkerPositionZ() {
		boolean success = this.walker.setZFromTilesZ(this.mapRenderer);
		if(success) this.updateWalkerBufferZOnly();
		else if(this.walker.currentTileZoom == Walker.NO_ZOOM) return false; //tile for current coordinates is not found
		return true;
	}

	/**
	 * Only stops drawing; the walker's buffer and position are kept for when it is shown again.
	 */
	public void hideWalker() {

		this.showWalker = false;
	}

	/**
	 * Makes render snap the walker to the map center on every draw pass, and applies the given
	 * rotation.
	 */
	public void setWalkerToMapCenter(float direction) {

		this.walkerOnMapCenter = true;
		this.showWalker = true;
		this.setWalkerRelativeDirection(direction);
		this.generateWalkerBuffer();
	}

	/**
	 * Size is relative to TEXTURE_DEFAULT_SIZE, so 2.0 gives 0.2 and 1.0 restores the default; it
	 * takes effect on the next render.
	 */
	public void setWaypointSize(float waypointRenderSize) {
		this.textureSize =  TEXTURE_DEFAULT_SIZE * waypointRenderSize;	
	}
}
