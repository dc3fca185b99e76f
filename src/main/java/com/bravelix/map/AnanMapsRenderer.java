package com.bravelix.map;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bravelix.map.common.RawResourceReader;
import com.bravelix.map.common.ShaderHelper;
import com.bravelix.map.common.SrtmReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.appcelerator.titanium.util.TiRHelper;

public class AnanMapsRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "AnanMapsRenderer";

	private static final int BYTES_PER_SHORT = 2;
	protected static final int BYTES_PER_FLOAT = 4;
	private static final int XY_POSITION_DATA_SIZE_IN_ELEMENTS = 2;
	private static final int Z_POSITION_DATA_SIZE_IN_ELEMENTS = 1;
	private static final int TEXTURE_COORDINATE_DATA_SIZE_IN_ELEMENTS = 2;
	private static final int NORMAL_DATA_SIZE_IN_ELEMENTS = 3;

	private static final int DEFAULT_TEXTURES_NUM = 100;
	private static final int MAX_VISIBLE_TILE_ARRAY_SIZE = 40;
	private static final int MIN_VISIBLE_TILE_ARRAY_SIZE = 20;
	private static final int LEAVE_PREV_ZOOM_THRESHOLD = 8;

	private static final String MVP_MATRIX_UNIFORM = "u_MVPMatrix";
	private static final String MV_MATRIX_UNIFORM = "u_MVMatrix";
	private static final String LIGHT_POSITION_UNIFORM = "u_LightPos";
	private static final String TEXTURE_UNIFORM = "u_Texture";
	private static final String D3_SWITCHER_FRAGMENT_UNIFORM = "u_D3SwitcherFragment";
	private static final String D3_SWITCHER_VERTEX_UNIFORM = "u_D3SwitcherVertex";
	private static final String POSITION_XY_ATTRIBUTE = "a_PositionXY";
	private static final String POSITION_Z_ATTRIBUTE = "a_PositionZ";
	private static final String NORMAL_ATTRIBUTE = "a_Normal";
	private static final String TEXTURE_COORD_ATTRIBUTE = "a_TexCoordinate";

	/** stride of the shared plane vbo: x, y, texture s, texture t */
	private static final int  STRIDE_PLANE = (XY_POSITION_DATA_SIZE_IN_ELEMENTS +
            TEXTURE_COORDINATE_DATA_SIZE_IN_ELEMENTS)
            * BYTES_PER_FLOAT;

	/** stride of a tile vbo: z, normal x, normal y, normal z */
	private static final int  STRIDE_TILE = (Z_POSITION_DATA_SIZE_IN_ELEMENTS +
            NORMAL_DATA_SIZE_IN_ELEMENTS)
            * BYTES_PER_FLOAT;

	/** This will be used to pass in model normal information. */
	private int normalAttribute;

	/** This will be used to pass in model position information. */
	private int positionAttributeXY;

	/** This will be used to pass in model z information. */
	private int positionAttributeZ;

	/** This will be used to pass in model texture coordinate information. */
	private int mTextureCoordinateHandle;

	/** Used to pass in the transformation matrix. */
	private int mvpMatrixUniform;
    private int mvMatrixUniform;

	/** Used to pass in the position of the 3d light*/
	private int lightPosUniform;

	/** Used to pass in the texture. */
	private int mTextureUniformHandle;

	/** Used to decide whether we do 2d and 3d image processes*/
	private int mD3FragmentSwitcherUniform;
	
	/** Used to decide whether we do 2d and 3d image processes*/
	private int mD3VertexSwitcherUniform;

	/** Used to hold a light in model space. We need a 4th coordinate so we can get translations to work when
	 *  we multiply this by our transformation matrices. */
	private final float[] lightPosInModelSpace = new float[] {0.0f, -1000.0f, 1000.0f, 1.0f};

	/** Used to hold the current position of the light in world space (after transformation via model matrix). */
	private final float[] lightPosInWorldSpace = new float[4];

	/** Used to hold the transformed position of the light in eye space (after transformation via modelview matrix) */
	private final float[] lightPosInEyeSpace = new float[4];

	/**
	 * Store the model matrix. This matrix is used to move models from object space (where each model can be thought
	 * of being located at the center of the universe) to world space.
	 */
	private final float[] modelMatrix = new float[16];

	/** Stores a copy of the model matrix specifically for the light position.  */
	private final float[] lightModelMatrix = new float[16];	

	/** Store the view matrix. This can be thought of as our camera. This matrix transforms world space to eye space;
	 *  it positions things relative to our eye.  */
	protected final float[] viewMatrix = new float[16];

	/** Store the projection matrix. This is used to project the scene onto a 2D viewport. */
	protected final float[] projectionMatrix = new float[16];

	/** Allocate storage for the final combined matrix. This will be passed into the shader program. */
	private final float[] mvpMatrix = new float[16];

	/** Temporary Matrix for all the maths */
	private final float[] temporaryMatrix = new float[16];

	/**
	 * This is a handle to our program in OpenGL
	 */
	private int program;
	
	private static final int MIN_ZOOM_LEVEL = 1;
	
	public static final float NO_ALT = -9999.0f;
	
	private float cameraTheta;
	private float cameraPhi;
	
	/** related to light rotating with map **/ 
	private boolean lightRotatesWithMap;
	
	protected final AnanMapsGLSurfaceView mView;
	private final ErrorHandler errorHandler;
	protected final Context mContext;
	private TileServer tileServer;
	public MapEventsListener mapListener;	

	private Plane plane;	
	private WaypointsRenderer waypointsRenderer;
	private PolylinesRenderer polylinesRenderer;	
	
	private boolean firstOnSurfaceCreatedAndChanged;
	
	private final float[] color;
	
	protected int maxZoomLevel;
	
	// A class "AnanLocation" is defined in the bottom of this file.
	protected AnanLocation location;
	
	/* these four are the current bounds of the map, in viewing direction. */
	private int boundRightX, boundLeftX, boundTopY, boundBottomY; 
	
	/* A threshold of Tiles. If they are not of the previous zoom level
	 * then we just erase all. Else it's not nice: we see previous zoom
	 * tiles and only then the new tiles. It looks bad. */		
	private int currentTilesCounter;
	
	/* When set, the height of the map center is taken from the tile
	 * at the center as soon as it is visible. */
	private boolean takeHeightFromSRTM;
	
	/* list of visible tiles in the current camera location */
	private AbstractList<Tile> visibleTiles;
	
	public LinkedBlockingQueue<Tile> incomingTiles;
	
	private final int totalTexturesNum;
	
	private int lastRemovedTextureHandle;
	private int lastRemovedVbHandle;

	// cache (sorted by access order) holding all the tiles that have been
	// downloaded but are not yet removed from texture space
	// key: tile.toString() --> value: Tile object with all this tile data
	private LinkedHashMap<String, Tile> cachedTiles;
	
	private float mDensity;
	private int displayWidth;
	private int displayHeight;
	
	protected float displayVerticalWidth;
	protected float viewportHeight;

	protected boolean horisontalView; // i.e the height of the screen is less than the width

	private final float optimalZDistanseConstant;	
	
	private int maxSourceZoom;
	private int minSourceZoom;
	protected float cameraDistance;
	protected float viewportRatio;
	protected boolean d3; // this variable only indicates if the user has put 3D on. not necessarily indicating the current view is 3D. if current view is pure above bottom it is only 2D
	private int tileSize;

	/* the camera coordinates, derived from theta and phi*/
	protected float eyeX, eyeY, eyeZ;

	
	private boolean trackHeightOnScroll;
    
    /** 
     * Initialize the model data.
     */
    public AnanMapsRenderer(Context context,
    		AnanMapsGLSurfaceView glSurfaceView,
    		MapEventsListener mapListener,
    		float initLat,
    		float initLon,
    		float initAlt,
    		int initZoom,
    		String sourceName,
    		String[] sourceRegex,
    		int password,
    		int minSourceZoom,
    		int maxSourceZoom) {  
    	
    	mContext = context;
    	this.errorHandler = glSurfaceView;
    	mView = glSurfaceView;
    	
        this.mapListener = mapListener;   
        
        // decide if it's night or day. we use a darker background
        // color at night.
        Calendar date = Calendar.getInstance();
		// The color is picked once, when the renderer is built, and it stays while the map is
		// open.
		int hours = date.get(Calendar.HOUR_OF_DAY);		
    	/* Day is from 6:00-19:59 */
    	boolean night = (hours < 6 || hours > 19);
    	if (night) {
        	color = new float[] {0.5f, 0.5f, 0.5f, 1.0f };
    	}
    	else {
    		color = new float[] {0.7f, 0.9f, 1.0f, 1.0f };
    	}
    	
    	this.maxZoomLevel = 18; // this is fixed for now
    	visibleTiles = new ArrayList<Tile>(MAX_VISIBLE_TILE_ARRAY_SIZE);
    	incomingTiles = new LinkedBlockingQueue<Tile>();
    	// With 100 textures the cache below is sized (int)(100 / 0.75) + 2 = 135. Because the
    	// cache is in access order, every get(), including the lookups in getVisibleTile and
    	// getZHeightFromTile, marks a tile as recently used.
    	totalTexturesNum = DEFAULT_TEXTURES_NUM;
    	lastRemovedTextureHandle = 0;
    	lastRemovedVbHandle = 0;
    	
    	// following are needed as parameter in order to create an initial size for the LinkedHashMap
    	final float DEFAULT_LOAD_FACTOR = 0.75f;
    	// initialCapacity = (int) (expected_num_of_entries / DEFAULT_LOAD_FACTOR) + 2 : avoids re-hashing when the cache is full
    	final int DEFAULT_INITIAL_CAPACITY = (int) (totalTexturesNum / DEFAULT_LOAD_FACTOR) + 2;
    	// make the cache a LinkedHashMap with the following changes to its insides:
    	// 1. accessOrder = true
    	// 2. override the method removeEldestEntry
    	cachedTiles = new LinkedHashMap<String, Tile>(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, true) {
			// Runs after every put, with size() already counting the new entry. Below
			// totalTexturesNum it clears the reuse handles so handleNewTile generates new ones. At
			// the limit the eldest (least recently accessed) entry is dropped and its texture and
			// vbo ids are kept for the incoming tile. With 100 textures, the 100th insert evicts
			// one, so the map settles at 99 entries. Its GL ids are not deleted here; they pass to
			// the next tile.
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Tile> eldest) {
				boolean flag = false;
				if (size() < totalTexturesNum) {
					lastRemovedTextureHandle = 0;
					lastRemovedVbHandle = 0;
				}
				else {
					// keep the texture and vbo of the removed tile so they can be re-used
					lastRemovedTextureHandle = eldest.getValue().getTextureHandle();
					lastRemovedVbHandle = eldest.getValue().getVbHandle();
					if (eldest.getValue().getBitmap() != null) {
						eldest.getValue().getBitmap().recycle();
						eldest.getValue().setBitmap(null);
					}
					Log.d(TAG, "removing tile " + eldest.getValue() + "from cache. size:" + size() + ".");
					flag = true;
				}				
				return flag;
			}
    	};
    	
		DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	windowService.getDefaultDisplay().getMetrics(metrics);
    	mDensity = metrics.density;        	
    	displayWidth = metrics.widthPixels;
    	displayHeight = metrics.heightPixels;
    	displayVerticalWidth = Math.min(displayWidth, displayHeight);
    	viewportHeight = displayHeight;
    	horisontalView = (displayWidth > displayHeight); // i.e. height smaller than width
    	
    	optimalZDistanseConstant = determineOptimalZDistance(displayWidth, displayHeight);  	
        	

        // maxZoomLevel must already be set, since it is passed here and used for cameraDistance
        // below.
        tileServer = new TileServer(mView, mContext, sourceName, sourceRegex, password, AnanMapsRenderer.MIN_ZOOM_LEVEL, maxZoomLevel);		
        tileSize = TileServer.getTileSize();
        
        takeHeightFromSRTM = false;
        // The SRTM height serves until the center tile arrives in 3D mode and onDrawFrame replaces
        // it.
        if (initAlt == NO_ALT) {
        	takeHeightFromSRTM = true;
        	initAlt = SrtmReader.srtmHeight(initLat, initLon);
        }
        
		// Checked against the source range passed in; maxSourceZoom is capped only afterwards.
		if (initZoom > maxSourceZoom || initZoom < minSourceZoom) {
			String message = "Illegal Argument: initZoom must be between minSourceZoom and maxSourceZoom.";
			throw new IllegalArgumentException(message);
		}
		this.minSourceZoom = minSourceZoom;
		this.maxSourceZoom = maxSourceZoom;
		if (this.maxSourceZoom > maxZoomLevel) {
			this.maxSourceZoom = maxZoomLevel;
		}
        
        location = new AnanLocation(initLat, initLon, initAlt, initZoom);  
        
        // Example: initZoom 16 gives -1.4 * 4 = -5.6, which zoom() maps back to level 16.
        cameraDistance = optimalZDistanseConstant * (1 << (maxZoomLevel - initZoom));
        boundBottomY = 0;
        boundTopY    = 0;
        boundRightX  = 0;
        boundLeftX   = 0;

        viewportRatio = 0.66f;

        d3 = false; 
        
        resetCameraCoords();
        
        firstOnSurfaceCreatedAndChanged = true;
        currentTilesCounter = 0;
        
        lightRotatesWithMap = false;
        
        trackHeightOnScroll = true;	
        
        waypointsRenderer = new WaypointsRenderer(this);
        polylinesRenderer = new PolylinesRenderer(this);
    }
    
    /**
     * theta 0 looks straight down and phi 3 pi / 2 is the north-up heading used as the offset in
     * move() and setCameraPhi().
     */
    private void resetCameraCoords() {
    	cameraTheta = 0.0f;
    	cameraPhi = (float)Math.PI * 3 / 2.0f;
    }
    

	/**
	 * Necessary OpenGL initializations are done here.
	 * 
	 * Assumes a present GL context. Can be called multiple times
	 * as soon as we have a valid OpenGL rendering context.
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		
		Log.d(TAG, "onSurfaceCreated called");
		
        // Set the priority of the thread
        (Thread.currentThread()).setPriority(Thread.MAX_PRIORITY);
		
		// A second call means a new GL context. Ids from the old one no longer mean anything, so
		// every tile is released, the collections are emptied, and the reuse handles are cleared
		// so no dead id gets reused.
		if(firstOnSurfaceCreatedAndChanged == false)
		{
			if (plane != null) {
				plane.release();
			}
			
			for(Tile tile : cachedTiles.values())
			{
				tile.release();
			}
			cachedTiles.clear();
			lastRemovedTextureHandle = 0;
			lastRemovedVbHandle = 0;
			
			for (int i = 0 ; i < visibleTiles.size() ; i++) {
				Tile tile = visibleTiles.get(i);
				tile.release();				
			}
			visibleTiles.clear();
			
			
			for(Tile tile : incomingTiles)
			{
				tile.release();
			}
			incomingTiles.clear();
		}

                
        
        // firstOnSurfaceCreatedAndChanged is cleared in onSurfaceChanged, so the tile server is
        // started once only.
        if(firstOnSurfaceCreatedAndChanged == true)
        	tileServer.onCreate();
        
        plane = new Plane();

		// Set the background clear color.
		GLES20.glClearColor(color[0], color[1], color[2], color[3]);

    	if (d3) {
    		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    	}
    	else {
    		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    	}

    	// use culling to remove backface triangles
    	GLES20.glEnable(GLES20.GL_CULL_FACE);

    	calculateCameraMatrix();
		String vertexShader = "";
        String fragmentShader = "";
		try  {
            vertexShader = RawResourceReader.readTextFileFromRawResource(mContext,
                    TiRHelper.getApplicationResource("raw.per_pixel_vertex_shader_tex_and_light_customized"));
            fragmentShader = RawResourceReader.readTextFileFromRawResource(mContext,
                    TiRHelper.getApplicationResource("raw.per_pixel_fragment_shader_tex_and_light_customized"));
        } catch (TiRHelper.ResourceNotFoundException e) {
            Log.e(TAG, "titanium module: android resource not found. " + e.getMessage());
			throw new RuntimeException("Error reading shader files. Please check resource folder. " +
                    e.getMessage());
        }

		int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,
		  vertexShader);
		int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER,
		  fragmentShader);
		program = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {POSITION_XY_ATTRIBUTE, POSITION_Z_ATTRIBUTE, NORMAL_ATTRIBUTE, TEXTURE_COORD_ATTRIBUTE});

        waypointsRenderer.onCreate();
        polylinesRenderer.onCreate();
	}

	public void onSurfaceChangedOld(GL10 glUnused, int width, int height) {
		
		viewportHeight = height;
		viewportRatio = (float) width / height;
		
		horisontalView = (height < width); // i.e. height smaller than width
		
		// Create a new perspective projection matrix.
		final float left, right, bottom, top, near, far;

		// If the width is really low it means the screen is held vertically.
		// else it's a horisontal view
		if (horisontalView) {
			far = 2000000.f;
			near = 1.0f;
			right = 1.0f;
			left = -1.0f;
			float ratio = 1.f / viewportRatio;
			top = ratio;
			bottom = -ratio;
			
			Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
		}

		else
		{
			far = 2000000.f;
			near = 1.0f;
			right = viewportRatio;
			left = -right;
			top = 0.5f;
			bottom = -1.5f;
			
			Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
		}

		// Set the OpenGL viewport to the same size as the surface.
		GLES20.glViewport(0, 0, width, height);
		
		// once the surface has been built we need to fill the tiles we would like to see.
		// if we don't have them we will ask for them.
		getVisibleTiles();
	}
	
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		
		viewportHeight = height;
		viewportRatio = (float) width / height;
		
		horisontalView = (height < width); // i.e. height smaller than width
		
		// Create a new perspective projection matrix.
		final float left, right, bottom, top, near, far;

		// If the width is really low it means the screen is held vertically.
		// else it's a horisontal view
		if (horisontalView) {
			// The longer side always spans plus or minus 1 at near = 1, which gives it a 90 degree
			// field of view. Example, landscape 1920x1080: x from -1 to 1, y from -0.5625 to
			// 0.5625.
			far = 2000000.f;
			near = 1.0f;
			right = 1.0f;
			left = -1.0f;
			float ratio = 1.f / viewportRatio;
			top = ratio;
			bottom = -ratio;
			
			Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
		}

		else
		{
			// Portrait 1080x1920: x from -0.5625 to 0.5625, y from -1 to 1.
			far = 2000000.f;
			near = 1.0f;
			right = viewportRatio;
			left = -right;
			top = 1.0f;
			bottom = -1.0f;
			
			Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
		}

		// Set the OpenGL viewport to the same size as the surface.
		GLES20.glViewport(0, 0, width, height);
		
		// once the surface has been built we need to fill the tiles we would like to see.
		// if we don't have them we will ask for them.
		getVisibleTiles();

		// These callbacks run on the rendering thread, unlike the ones posted through mView.
		MapEventsListener.LookAt lookAt = getLookAt();
		if(firstOnSurfaceCreatedAndChanged)
		{
			mapListener.onMapCreated(lookAt);
			firstOnSurfaceCreatedAndChanged = false;
		}
		else
		{
			mapListener.onMapSurfaceChanged(lookAt);
		}
	}

	////////////////////////////////
	/////// CAMERA related
	////////////////////////////////
	
	private float determineOptimalZDistance(int displayWidth, int displayHeight) {
		return -1.4f;
	}
	
	/**
	 * x and y are the drag in pixels. A drag of tileSize / 2 density-independent pixels moves the
	 * center by one tile.
	 */
	public void move( float x , float y ) 
	{
		// x and y are screen coordinates in pixels; convert by the display density
		float mx = x/mDensity * 2;
		float my = y/mDensity * 2;
		
		// rotate the movement according to the camera direction
		float rad = -(float)(cameraPhi - 4.71238898038469);
		// rad is the heading relative to the default phi of 3 pi / 2, so at the default heading
		// the movement is not rotated.
		float mx2 = (float)(mx * Math.cos(rad) - my * Math.sin(rad));
		float my2 = (float)(mx * Math.sin(rad) + my * Math.cos(rad));
		
		location.setLocationXY(location.centerTileX + (mx2/tileSize),
				location.centerTileY + (my2/tileSize));
		
		if(trackHeightOnScroll == true)
			takeHeightFromSRTM = true;
		getVisibleTiles();
		// The drag-start event is posted on every call, so the listener gets it many times during
		// one drag.
		mView.requestRender();

		
		// signal to listener that user has started to drag the map
        mView.post(new Runnable() {
            @Override
            public void run() {
            	mapListener.onDragStart();
            }
        });

	}
	
	public void trackHeightOnScroll(boolean val)
	{
		trackHeightOnScroll = val;
	}
		

	/**
	 * coords hold x, y in tiles of maxZoomLevel, with y negated. Example at zoom 16: the factor is
	 * 4 and (400.5, -800) falls in tile (100, 200). Returns false and leaves coords[2] alone when
	 * that tile is not cached.
	 */
	public boolean getZHeightFromTile(float[] coords) {		
		int factor = 1 << (maxZoomLevel - location.zoom);
		// Keeps the divisor below non-zero.
		if (factor == 0) {
			factor = 1;
		}
		float zoomFactoredX = coords[0] / factor;
		float zoomFactoredY = (-1) * coords[1] / factor; // -1* is a fix to convert between normal x y coordinate system to our system and back again
		Tile tile = cachedTiles.get(Tile.stringTo(tileServer.getSourceName(), location.zoom, (int)zoomFactoredX, (int)zoomFactoredY));
		if (tile != null) {
			float z = calculateInterpolatedZ(tile, zoomFactoredX, zoomFactoredY);
			coords[2] = z;
			
			return true;
		}
		return false;
	}

	/**
	 * Bilinear interpolation on the tile's height grid, which has 32 samples and 31 intervals per
	 * side. x and y must not be negative: for a negative value the cast truncates toward zero and
	 * the index goes negative. Example: a fraction of 0.5 gives 15.5, which blends columns 15 and
	 * 16 half and half.
	 */
	private float calculateInterpolatedZ(Tile tile, float x, float y) {

		// retrieve four heights around the given <x,y>:
		// |  2  f f  3  |  y=1
		// |             |
		// |  0  f f  1  |  y=0
		// |------------ |
		// x 0           x 1
		// x= floor(x), 
		// x+1 = ceil(x)

		float floatX = x - (int)x;
		float floatY = y - (int)y;
		
		// The fraction is below 1, so tmpX is at most 30 and tmpX + 1 at most 31. The heights map
		// must be at least 32 x 32.
		floatX = floatX * 31;
		int tmpX = (int)floatX;		
		float fractX = floatX - tmpX;
		
		floatY = floatY * 31;
		int tmpY = (int)floatY;
		float fractY = floatY - tmpY;
		
	    float[][] heightsMap = tile.getHeightsMap();
	    float z0 = heightsMap[tmpX][tmpY];
	    float z1 = heightsMap[tmpX+1][tmpY];
	    float z2 = heightsMap[tmpX][tmpY+1];
	    float z3 = heightsMap[tmpX+1][tmpY+1];

	    // Return interpolation of the four surrounding values:
	    return (1 - fractX) * (1 - fractY) * z0 +
	           (1 - fractY) *    (fractX)  * z1 +
	           (1 - fractX) *    (fractY)  * z2 +
	           (fractX)     *    (fractY)  * z3;
	}
	
	/**
	 * percent is the pinch in pixels. cameraDistance is negative, so a positive percent brings it
	 * toward 0, i.e. closer. For example percent = 23 * density gives pinchVal 0.1, and the
	 * distance drops to 90 %.
	 */
	public void zoom( float percent ) 
	{
		float pinchVal = percent / mDensity / 230;
		float pinchPow = (cameraDistance * pinchVal) * -1.f;
		cameraDistance += pinchPow;
		// Clamped to -1950000 .. -1.51. The far end stays inside the frustum's far plane of
		// 2000000.
		cameraDistance = Math.max(-1950000.0f, cameraDistance);
		cameraDistance = Math.min(-1.51f, cameraDistance);
			
		// devDist is the distance in units of the zoom-18 distance. Level ix is optimal at 2^(18 -
		// ix). Example: devDist 4 stops the loop at 15, and the rounding step takes it to 16,
		// since 8 - 4 > 4 - 4. devDist 2.5 ends at 17.
		float devDist = cameraDistance / (optimalZDistanseConstant);
		// walk on each zoom level in the pyramid of optimal distances
		// until we hit one that is over us.
		// every "while loop" turn is one zoom level up.
		int ix = maxZoomLevel;
		while(ix > 0 && !(devDist < (1 << (maxZoomLevel - ix))))
		{
			ix--;
		}
		// we have found theoretically the optimal zoom level. i.e. one that is over us.
		// yet it doesn't mean that we will move to it. we round to the closer one
		// in units of integers, one zoom level lower or one zoom level higher.
		// if we are half-way exactly round to floored...
		if(ix != maxZoomLevel && (((1 << (maxZoomLevel - ix)) - devDist) > (devDist - (1 << (maxZoomLevel - (ix + 1))))))
			ix++;
		
		// we might get ix higher than maxSourceZoom and lower than minSourceZoom
		// we cannot allow this to happen since we might not have those tiles...
		if (ix > this.maxSourceZoom) {
			// Keeps ix within the source range, because tiles outside it are not requested.
			ix = this.maxSourceZoom;
		}
		if(ix < this.minSourceZoom) {
			ix = this.minSourceZoom;
		}
		
		if(location.zoom != ix)
			setNewZoom(ix);

		calculateCameraMatrix();
		
		mView.requestRender();
	}

	/**
	 * Returns false and changes nothing outside 1..maxZoomLevel. Resetting the counter keeps the
	 * old zoom's tiles on screen until 8 tiles of the new zoom have arrived.
	 */
	public boolean setNewZoom(int newZoom) {
		
		if(newZoom < MIN_ZOOM_LEVEL || newZoom > maxZoomLevel)
			return false;

		location.setZoom(newZoom);
		currentTilesCounter = 0;
		getVisibleTiles();
		Log.d(TAG, "New zoom level: " + newZoom);
		
		return true;
	}

	/**
	 * A zoom level set from outside also puts the camera at that level's distance, as the
	 * constructor does. A pinch sets the distance itself and calls setNewZoom.
	 */
	public boolean setZoom(int newZoom) {
		if (!setNewZoom(newZoom))
			return false;
		cameraDistance = optimalZDistanseConstant * (1 << (maxZoomLevel - newZoom));
		calculateCameraMatrix();
		mView.requestRender();
		return true;
	}

	/**
	 * Puts the camera at range (the LookAt's cameraRange); the zoom level follows as in a pinch.
	 */
	public void setCameraRange(float range) {
		cameraDistance = range;
		zoom(0.f);
	}
	
	public void toggle3D() {
		set3D(!d3);
	}

	public void set3D(boolean is3D) {
		this.d3 = is3D;
		if (is3D) {
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		else {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		calculateCameraMatrix();
		mView.requestRender();
	}

	// mimic the initial state right after onSurfaceCreated()
    public void resetCamera() {
    	
    	// disable 3D, i.e. our default is: 2D
    	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    	d3 = false;
    	
    	resetCameraCoords();
    	
    	calculateCameraMatrix();
    	mView.requestRender();
    }
    
    /**
     * 0 radians looks straight down. The upper limit 1.3707963 is pi / 2 - 0.2.
     */
    public void pitch( boolean up ) {
    	final float change = 0.2f; // radians
    	if (up) {
    		cameraTheta += change;
    	}
    	else {
    		cameraTheta -= change;
    	}
    	// we don't allow to go below the floor
    	if (cameraTheta < 0.0f) {
    		cameraTheta = 0.0f;
    	}
    	else if (cameraTheta >= 1.3707963238146643) {
    		// has to stay smaller than PI/2 so the camera stays above the ground
    		cameraTheta = 1.3707963238146643f;
    	}
    	calculateCameraMatrix();
    	mView.requestRender();
    }
    
    /**
     * phi is not wrapped. sin and cos accept any angle.
     */
    public void turn( boolean right ) {
    	final float change = 0.2f; // radians
    	if (right) {
    		cameraPhi += change;
    	}
    	else {
    		cameraPhi -= change;
    	}
    	calculateCameraMatrix();
    	mView.requestRender();
    }

    private void calculateCameraMatrixYoav()
    {
    	Matrix.setIdentityM(viewMatrix, 0);
    	Matrix.translateM(viewMatrix, 0, 0.0f, 0.0f, -1 * (location.centerZ - cameraDistance));
    	Matrix.translateM(viewMatrix, 0, 0.0f, 0.0F, -2 * (location.centerZ - cameraDistance));
    	Matrix.scaleM(viewMatrix, 0, 3f, 3.0f, 1.0f);
    	Matrix.rotateM(viewMatrix, 0, (float) (-cameraTheta/Math.PI*180), 1.0f, 0.0f, 0.0f);
    	Matrix.rotateM(viewMatrix, 0, (float) (270 - cameraPhi/Math.PI*180), 0.0f, 0.0f, 1.0f);
    }
    
    /**
     * The eye sits on a sphere around (0, 0, zToUse). Its radius is -cameraDistance, which is
     * positive. Example: zoom 16 with theta 0 puts the eye 5.6 units above the center.
     */
    private void calculateCameraMatrix() {
    	
    	// the center height is only used in 3d mode
    	final float zToUse = (d3) ? location.centerZ : 0.0f;
    	
    	eyeX = (float)(-1 * cameraDistance * Math.sin(cameraTheta) * Math.cos(cameraPhi));
		eyeY = (float)(-1 * cameraDistance * Math.sin(cameraTheta) * Math.sin(cameraPhi));
		eyeZ = (float)(-1 * cameraDistance * Math.cos(cameraTheta)) + zToUse;
		// The up vector is tilted by pi / 2 from the view direction. With theta 0 and phi 3 pi / 2
		// it is (0, 1, 0), so north points up.
		float upTheta = (float)(Math.PI/2 - cameraTheta);
		float upPhi = (float)(cameraPhi + Math.PI);
		float upX = (float)(Math.sin(upTheta) * Math.cos(upPhi));
		float upY = (float)(Math.sin(upTheta) * Math.sin(upPhi));
		float upZ = (float)(Math.cos(upTheta));
		
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, 0f, 0f, zToUse, upX, upY, upZ);			
    }
    
	/** 
	 * Add waypoints to the map.
	 */
	public boolean addWaypoints(Waypoint[] incomingWaypoints, boolean clearPrevious) {		
		boolean isSuccess = waypointsRenderer.addWaypoints(incomingWaypoints, clearPrevious);
		if (!isSuccess) {
			return false;
		}
		
		mView.requestRender();
		return true;
	}

	public boolean addWaypoint(Waypoint incomingWaypoint) {
		throw new UnsupportedOperationException("addWaypoint() is not supported anymore. use addWaypoints() instead.");
	}
	
	/** 
	 * Add markers to the map.
	 */
	public boolean addMarkers(Waypoint[] incomingMarkers, boolean clearPrevious) {
		boolean isSuccess = waypointsRenderer.addMarkers(incomingMarkers, clearPrevious);
		if (!isSuccess) {
			return false;
		}
		
		mView.requestRender();
		return true;
	}

	private void getVisibleTilesOld() {

		if(currentTilesCounter <= LEAVE_PREV_ZOOM_THRESHOLD)
		{
			if(visibleTiles.size() > (MAX_VISIBLE_TILE_ARRAY_SIZE - 1))
			{
				visibleTiles.subList(0, MIN_VISIBLE_TILE_ARRAY_SIZE).clear();
				Log.d(TAG, "clearing sublist");
			}
		}
		else
			visibleTiles.clear();

		int centerX = (int)location.centerTileX;
		int centerY = (int)location.centerTileY;
		
		tileServer.cancelQueuedDownloads();

		if (location.zoom <= AnanMapsRenderer.MIN_ZOOM_LEVEL) {
			// if we're only looking at a 2x2 set of tiles we might as-well look at all four tiles at once...
			getVisibleTile(location.zoom, 0, 0);
			getVisibleTile(location.zoom, 0, 1);
			getVisibleTile(location.zoom, 1, 0);
			getVisibleTile(location.zoom, 1, 1);
			
			boundBottomY = 2;
			boundTopY    = 0;
			boundRightX  = 2;
			boundLeftX   = 0;
		}
		else {

			getVisibleTile(location.zoom, centerX, centerY);
			getVisibleTile(location.zoom, centerX+1, centerY);
			getVisibleTile(location.zoom, centerX, centerY+1);
			getVisibleTile(location.zoom, centerX+1, centerY+1);
			getVisibleTile(location.zoom, centerX-1, centerY);
			getVisibleTile(location.zoom, centerX, centerY-1);
			getVisibleTile(location.zoom, centerX-1, centerY-1);
			getVisibleTile(location.zoom, centerX+1, centerY-1);
			getVisibleTile(location.zoom, centerX-1, centerY+1);
			
			// a vertical screen needs more tiles along y, a horisontal screen more tiles along x
			if(!horisontalView)
			{
				getVisibleTile(location.zoom, centerX, centerY+2);
				getVisibleTile(location.zoom, centerX+1, centerY+2);
				getVisibleTile(location.zoom, centerX-1, centerY+2);
				getVisibleTile(location.zoom, centerX, centerY-2);
				getVisibleTile(location.zoom, centerX+1, centerY-2);
				getVisibleTile(location.zoom, centerX-1, centerY-2);

				boolean flag = (location.centerTileX - (int)location.centerTileX) > 0.5f;
				int xadd = flag ? 1 : -1;
				boundLeftX   = flag ? centerX-1 : centerX-2;
				boundRightX  = flag ? centerX+3 : centerX+2;
				boundBottomY = centerY+3;
				boundTopY    = centerY-2;

				getVisibleTile(location.zoom, centerX+xadd*2, centerY);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY+1);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY-1);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY-2);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY+2);
			}
			else
			{
				getVisibleTile(location.zoom, centerX+2, centerY);
				getVisibleTile(location.zoom, centerX+2, centerY+1);
				getVisibleTile(location.zoom, centerX+2, centerY-1);
				getVisibleTile(location.zoom, centerX-2, centerY);
				getVisibleTile(location.zoom, centerX-2, centerY+1);
				getVisibleTile(location.zoom, centerX-2, centerY-1);
					
				boolean flag = (location.centerTileY - (int)location.centerTileY) > 0.5f;
				int yadd = flag ? 1 : -1;
				boundBottomY = flag ? centerY+3 : centerY+2;
				boundTopY    = flag ? centerY-1 : centerY-2;
				boundRightX  = centerX+3;
				boundLeftX   = centerX-2;

				getVisibleTile(location.zoom, centerX, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX+1, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX-1, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX+2, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX-2, centerY+yadd*2);
			}
		}
	}
	/**
	 * Requests 20 tiles around the center, 5 along the screen's longer side by 4 across. Cached
	 * ones are shown at once, the rest are requested from the tile server.
	 */
	private void getVisibleTiles() {

		// While at most 8 tiles of the new zoom have arrived, the old ones stay, and the list can
		// hold the same tile more than once. Once the list reaches 40, its first 20 entries are
		// dropped.
		if(currentTilesCounter <= LEAVE_PREV_ZOOM_THRESHOLD)
		{
			if(visibleTiles.size() > (MAX_VISIBLE_TILE_ARRAY_SIZE - 1))
			{
				visibleTiles.subList(0, MIN_VISIBLE_TILE_ARRAY_SIZE).clear();
				Log.d(TAG, "clearing sublist");
			}
		}
		else
			visibleTiles.clear();

		int centerX = (int)location.centerTileX;
		int centerY = (int)location.centerTileY;
		
		// Drops requests left over from the previous center before the new ones are queued.
		tileServer.cancelQueuedDownloads();

		// At zoom 1 the world is 2 x 2 tiles, so all of it is requested.
		if (location.zoom <= AnanMapsRenderer.MIN_ZOOM_LEVEL) {
			// if we're only looking at a 2x2 set of tiles we might as-well look at all four tiles at once...
			getVisibleTile(location.zoom, 0, 0);
			getVisibleTile(location.zoom, 0, 1);
			getVisibleTile(location.zoom, 1, 0);
			getVisibleTile(location.zoom, 1, 1);
			
			boundBottomY = 2;
			boundTopY    = 0;
			boundRightX  = 2;
			boundLeftX   = 0;
		}
		else {

			getVisibleTile(location.zoom, centerX, centerY);
			getVisibleTile(location.zoom, centerX+1, centerY);
			getVisibleTile(location.zoom, centerX, centerY+1);
			getVisibleTile(location.zoom, centerX+1, centerY+1);
			getVisibleTile(location.zoom, centerX-1, centerY);
			getVisibleTile(location.zoom, centerX, centerY-1);
			getVisibleTile(location.zoom, centerX-1, centerY-1);
			getVisibleTile(location.zoom, centerX+1, centerY-1);
			getVisibleTile(location.zoom, centerX-1, centerY+1);
			
			// a vertical screen needs more tiles along y, a horisontal screen more tiles along x
			if(!horisontalView)
			{
				getVisibleTile(location.zoom, centerX, centerY+2);
				getVisibleTile(location.zoom, centerX+1, centerY+2);
				getVisibleTile(location.zoom, centerX-1, centerY+2);
				getVisibleTile(location.zoom, centerX, centerY-2);
				getVisibleTile(location.zoom, centerX+1, centerY-2);
				getVisibleTile(location.zoom, centerX-1, centerY-2);

				// The extra column goes to the side the center leans toward. Tile x covers x to x
				// + 1, so the right edge centerX + 3 closes column centerX + 2.
				boolean flag = (location.centerTileX - (int)location.centerTileX) > 0.5f;
				int xadd = flag ? 1 : -1;
				boundLeftX   = flag ? centerX-1 : centerX-2;
				boundRightX  = flag ? centerX+3 : centerX+2;
				boundBottomY = centerY+3;
				boundTopY    = centerY-2;

				getVisibleTile(location.zoom, centerX+xadd*2, centerY);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY+1);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY-1);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY-2);
				getVisibleTile(location.zoom, centerX+xadd*2, centerY+2);
			}
			else
			{
				getVisibleTile(location.zoom, centerX+2, centerY);
				getVisibleTile(location.zoom, centerX+2, centerY+1);
				getVisibleTile(location.zoom, centerX+2, centerY-1);
				getVisibleTile(location.zoom, centerX-2, centerY);
				getVisibleTile(location.zoom, centerX-2, centerY+1);
				getVisibleTile(location.zoom, centerX-2, centerY-1);
					
				boolean flag = (location.centerTileY - (int)location.centerTileY) > 0.5f;
				int yadd = flag ? 1 : -1;
				boundBottomY = flag ? centerY+3 : centerY+2;
				boundTopY    = flag ? centerY-1 : centerY-2;
				boundRightX  = centerX+3;
				boundLeftX   = centerX-2;

				getVisibleTile(location.zoom, centerX, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX+1, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX-1, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX+2, centerY+yadd*2);
				getVisibleTile(location.zoom, centerX-2, centerY+yadd*2);
			}
		}
	}

	/* Adds the cached tile of the given coordinates to the visible tiles,
	 * or requests it from the tile server if it is not cached. */
	private void getVisibleTile(int zoom, int x, int y) {

		// get() counts as an access, so a tile still in view moves to the young end of the cache.
		Tile tile = cachedTiles.get(Tile.stringTo(tileServer.getSourceName(), zoom, x, y));
		if(tile != null)
		{
			visibleTiles.add(tile);
			currentTilesCounter++;
			// clear all the tiles that are NOT at this current zoom level
			if(currentTilesCounter == LEAVE_PREV_ZOOM_THRESHOLD)
				cleanOldTilesFromVisibeTiles();
		}
		else			
			tileServer.requestTile(zoom, x, y);
	}	

	/**
	 * OpenGL Frame Refresh.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) {
		
    	// Redraw background color
		// this might be important when the users 'resets the view'
    	GLES20.glClearColor(color[0], color[1], color[2], color[3]);
    	
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		
		GLES20.glUseProgram(program);
        
        // The locations are fetched again every frame, so they stay valid after onSurfaceCreated
        // links a new program.
        mvpMatrixUniform = GLES20.glGetUniformLocation(program, MVP_MATRIX_UNIFORM);
        mvMatrixUniform = GLES20.glGetUniformLocation(program, MV_MATRIX_UNIFORM);
        lightPosUniform = GLES20.glGetUniformLocation(program, LIGHT_POSITION_UNIFORM);
        mTextureUniformHandle = GLES20.glGetUniformLocation(program, TEXTURE_UNIFORM);
        mD3FragmentSwitcherUniform = GLES20.glGetUniformLocation(program, D3_SWITCHER_FRAGMENT_UNIFORM);
        mD3VertexSwitcherUniform = GLES20.glGetUniformLocation(program, D3_SWITCHER_VERTEX_UNIFORM);

        positionAttributeXY  = GLES20.glGetAttribLocation(program, POSITION_XY_ATTRIBUTE);
        positionAttributeZ  = GLES20.glGetAttribLocation(program, POSITION_Z_ATTRIBUTE);
        normalAttribute = GLES20.glGetAttribLocation(program, NORMAL_ATTRIBUTE);
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, TEXTURE_COORD_ATTRIBUTE);
        
        // Calculate position of the light. Push into the distance and then rotate.
        Matrix.setIdentityM(lightModelMatrix, 0);        
        // With the default phi (270 degrees) the rotation below is -90 - 270 = -360 degrees, i.e.
        // none. Turning the camera rotates the light back, so it keeps its place on screen.
        Matrix.translateM(lightModelMatrix, 0, 0.0f, 7.5f, -8f);      
        
        // unless the light rotates with the map, counter the camera rotation
    	if(lightRotatesWithMap == false)
    		Matrix.rotateM(lightModelMatrix, 0, (float) (-90 - cameraPhi/Math.PI*180), 0.0f, 0.0f, 1.0f);
        
        Matrix.multiplyMV(lightPosInWorldSpace, 0, lightModelMatrix, 0, lightPosInModelSpace, 0);
        Matrix.multiplyMV(lightPosInEyeSpace, 0, viewMatrix, 0, lightPosInWorldSpace, 0);
        
        GLES20.glUniform3f(lightPosUniform, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
        // The two switches always hold opposite values: 3D sends fragment 0 and vertex 1, 2D the
        // reverse.
        GLES20.glUniform1f(mD3FragmentSwitcherUniform, (d3) ? 0f : 1f);
        GLES20.glUniform1f(mD3VertexSwitcherUniform, (d3) ? 1f : 0f);
        
        // incomingTiles is a LinkedBlockingQueue that other threads can fill. poll() never blocks,
        // so the frame takes only what has arrived so far. Every polled tile ends up either
        // visible and cached, or released.
        while (true) {
        	Tile tile = incomingTiles.poll();
        	if (tile == null) {
        		break;
        	}
        	
        	boolean success = validateTile(tile);
        	if (success == true) {
                success = handleNewTile(tile);
            	if (success == true) {
            		visibleTiles.add(tile);
            	}
            	else {
            		tile.release();
            	}
        	}
        	else {
        		// the tile is not of the current zoom or source. it never entered the map,
        		// so we only have to release it.
        		tile.release();
        	}            	
        }
        
        // Only in 3D: once the center tile is visible, its interpolated height replaces the height
        // set earlier, and the flag is cleared so this runs once per request. In 2D the flag stays
        // set until 3D is turned on.
        if (d3 && takeHeightFromSRTM == true) {
	        for (int i = 0 ; i < visibleTiles.size() ; i++) {
	        	Tile tile = visibleTiles.get(i);
	        	if (tile.getXTileNumber() == (int)(location.centerTileX) &&
	        			tile.getYTileNumber() == (int)(location.centerTileY) &&
	        			tile.getZoom() == location.zoom) {
	        		location.setZ(calculateInterpolatedZ(tile, location.centerTileX, location.centerTileY));
	        		calculateCameraMatrix();
	        		takeHeightFromSRTM = false;
	        		break;
	        	} 
	        }
        }
        
        for (int i = 0 ; i < visibleTiles.size() ; i++) {
        	Tile tile = visibleTiles.get(i);
        	renderOnePlane(tile);
        }
        
        // waypoints and polylines are drawn last, on top of the tiles.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        waypointsRenderer.draw();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        polylinesRenderer.draw();
        // the tiles of the next frame are depth tested in 3D only
        if (d3) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	/**
	 * A tile belongs on the map only if it has the current zoom and the same source. The source
	 * name is compared by reference, so a tile must carry the very String instance the tile server
	 * returns; an equal but separate string is rejected.
	 */
	private boolean validateTile(Tile tile) {
        if (tile.getZoom() != location.zoom) {
        	Log.d(TAG, "Validate tile: tile not the same zoom).");
        	return false;
        }
        else if (tile.getSourceName() != tileServer.getSourceName()) {
        	Log.d(TAG, "Validate tile: tile is not from the same source.");
        	return false;
        }
        return true;
	}
	
	

	private boolean handleNewTile(Tile tile) {

    	// we keep a fixed pool of textures and vbo's (totalTexturesNum, 100 by default)
    	// rather than creating and deleting them for every tile.
    	// until the cache is full new handles are generated; after that the handles
    	// of the tile removed from the cache are re-used.
    	
    	if (tile.getBitmap() == null || cachedTiles.get(tile.toString()) != null || tile.getTextureHandle() > 0 || tile.getFloatBuffer() == null || tile.getVbHandle() > 0) {
    		Log.d(TAG, "problem handling new tile. problem is: " + ((tile.getBitmap() == null) ? "bitmap not null" : ((cachedTiles.get(tile.toString()) != null) ? "tile already exists" : "other")) + ".");
    		// there is a problem
    		return false;
    	}

    	// anything in our possession is kept within the cache.
		cachedTiles.put(tile.toString(), tile);

		// The put above must stay before this choice. It runs removeEldestEntry, which either
		// clears lastRemovedTextureHandle/lastRemovedVbHandle or fills them with the handles of
		// the evicted tile, and that decides below between generating and reusing.
		int textureHandle;
		int vboHandle;
    	// Until the cache first fills, every tile gets fresh ids. A Throwable from glGenBuffers
    	// leaves the id at 0 and is handled as a failed creation.
    	if (lastRemovedTextureHandle == 0) {
        	// nothing was removed from the cache, so create a new texture and a new vbo
    		int[] textureHandleOut = new int[1];
    		GLES20.glGenTextures( 1, textureHandleOut, 0 );
    		
    		// generate the relevant VertexBufferObject
    		int[] vbHandleOut = new int[1];
			try {
        		GLES20.glGenBuffers( 1, vbHandleOut, 0 );
			}
			catch (Throwable t) {
				Log.w(TAG, t);
			}
    		
    		// both need to have a valid positive id
    		if (textureHandleOut[0] == 0 || vbHandleOut[0] <= 0) {
    			
               	// if we couldn't create both, delete whichever was created
               	if (textureHandleOut[0] > 0) {
	            	GLES20.glDeleteTextures(1, textureHandleOut, 0);
               	}
        		if (vbHandleOut[0] > 0) {
            		GLES20.glDeleteBuffers(1, vbHandleOut, 0);
        		}

            	// This branch only runs when the put evicted nothing, since the reuse handle was
            	// 0, so removing the entry leaves the texture pool as it was. The caller then
            	// releases the tile.
            	cachedTiles.remove(tile.toString());
            	Log.e(TAG, "Cannot create texture/vbo for tile: " + tile + ".");
            	return false;
    		}

    		textureHandle = textureHandleOut[0];
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tile.getBitmap(), 0);
            
    		vboHandle = vbHandleOut[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
            // GL_DYNAMIC_DRAW because this vbo is later overwritten in place by the tiles that
            // inherit it.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, tile.getFloatBuffer().capacity() * BYTES_PER_FLOAT, tile.getFloatBuffer(),  GLES20.GL_DYNAMIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    	}
    	else {
    		// re-use the texture of the tile removed from the cache
    		textureHandle = lastRemovedTextureHandle;
    		// Clearing the handle gives the texture to this tile alone. The reused texture is only
    		// overwritten with texSubImage2D, which keeps its old size, so every tile bitmap must
    		// have the dimensions of the ones uploaded first.
    		lastRemovedTextureHandle = 0;
    		
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
            // replace the bitmap in the texture in GPU using OpenGL
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, tile.getBitmap());
            
    		// re-use the vbo of the tile removed from the cache
    		vboHandle = lastRemovedVbHandle;
    		// glBufferSubData writes into the existing storage, so a tile's float buffer must not
    		// be longer than the one the vbo was created with.
    		lastRemovedVbHandle = 0;
            
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, tile.getFloatBuffer().capacity() * BYTES_PER_FLOAT, tile.getFloatBuffer());
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);    		
    	}

		// bind this texture handler to the current tile:
		tile.setTextureHandle(textureHandle);
            
        // The pixels are already on the GPU at this point, so the bitmap can go. The texture is
        // still bound, which the mipmap and filter calls below rely on.
        tile.getBitmap().recycle();   	
        tile.setBitmap(null);
        
    	// Applies to the texture bound in either branch above. It must come before the unbind
    	// further down.
    	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        
        // unbind the texture to not have undefined reference from this point on
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        
		// bind this vbo handler to the current tile:
		tile.setVbHandle(vboHandle);
        
    	// free up the data floats. we already have a handle instead...
        tile.setFloatBuffer(null);
        
        System.gc();
        
        // Counts tiles of the current zoom that have arrived since the last zoom change. Only the
        // exact value LEAVE_PREV_ZOOM_THRESHOLD (8) triggers the purge, so it happens once per
        // zoom change.
        currentTilesCounter++;
        // clear all the tiles that are NOT at this current zoom level
        if (currentTilesCounter == LEAVE_PREV_ZOOM_THRESHOLD){
            cleanOldTilesFromVisibeTiles();
        }
        
        return true;
	}

	/**
	 * Removes tiles of another zoom or source from the list. Tiles still in the cache keep their
	 * GPU ids for later reuse, and only tiles that are not in the cache are released.
	 */
	private void cleanOldTilesFromVisibeTiles() {
		Log.d(TAG, "cleanOldTilesFromVisibeTiles");

		int size = visibleTiles.size();
		int i = 0;
		while (i < size) {
			Tile tile = visibleTiles.get(i);
			if (!validateTile(tile)) {
				// The index moves on only when nothing was removed, so the element that moved into
				// slot i is checked too.
				visibleTiles.remove(i);
				size--;
				
				// a visible tile should always be in cachedTiles as well.
				// if it is not, it is released here.
				if (cachedTiles.get(tile.toString()) == null) {
					Log.e(TAG, "tile was in visibleTiles without being in chacedTiles. check your logic again! tile:" + tile + ".");
					tile.release();
				}
			}
			else {
				i++;
			}
		}
	}

	/**
	 * Draws one tile as the shared 32x32 plane. Tiles from another zoom level are scaled to the
	 * size of the current grid, so old-zoom tiles fill the same area until they are purged.
	 */
	private void renderOnePlane( Tile tile ) {
		
		final int tileZoom = tile.getZoom();
		
        Matrix.setIdentityM(modelMatrix, 0);
        
        // tiles of lower zoom levels are scaled up relative to the maximal zoom level
        final float scaleCoeff = 1 << (maxZoomLevel - tileZoom);
        // Units are tiles of maxZoomLevel: a zoom-16 tile is drawn 1 << 2 = 4 units wide. The
        // translate below comes after the scale, so it is counted in tiles of the tile's own zoom.
        Matrix.scaleM(modelMatrix, 0, scaleCoeff, scaleCoeff, 1.0f);
        
        // move the tile relative to the map center
        if (tileZoom == location.zoom) {
            // Y is flipped (center minus tile) because the plane spans y from 0 down to -1 while
            // tile numbers grow the other way.
            Matrix.translateM(modelMatrix, 0, tile.getXTileNumber()-location.centerTileX, location.centerTileY-tile.getYTileNumber(), 0f);
        }
        else {
            // For other zoom levels the center is worked out from lat/lon at that zoom, because
            // centerTileX/Y belong to location.zoom only.
            Matrix.translateM(modelMatrix, 0, tile.getXTileNumber()-TileHelper.getXTileNumberAsFloat(tileZoom, location.lon), TileHelper.getYTileNumberAsFloat(tileZoom, location.lat)-tile.getYTileNumber(), 0f);
        }
        
        // temporarily we use mvpMatrix as the MV matrix
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        
        // At this point mvpMatrix holds view * model, which the shader gets as the MV matrix
        // before it is overwritten with projection * MV.
        GLES20.glUniformMatrix4fv(mvMatrixUniform, 1, false, mvpMatrix, 0);

        Matrix.multiplyMM(temporaryMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);        
        System.arraycopy(temporaryMatrix, 0, mvpMatrix, 0, 16);
        
        // Pass in the combined matrix.
        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);        

        // Draw the plane
        plane.render(tile);
	}
	
	public void setLatLon(float lat, float lon) {
		
		location.setLocationLatLon(lat, lon);
		
		// well we have to take height. otherwise we're in the air...
		takeHeightFromSRTM = true;
		getVisibleTiles();
		mView.requestRender();
		
		//signal to listener that user has changed the map's location.
		fireMoveEnd(MapEventsListener.SET_LOCATION);
	}

	/**
	 * The bounds are tile edges turned into lat/lon at the current zoom.
	 */
	MapEventsListener.LookAt getLookAt()
	{
		MapEventsListener.LookAt lookAt = new MapEventsListener.LookAt();
		lookAt.cameraPhi = cameraPhi;
		lookAt.cameraTheta = cameraTheta;
		lookAt.cameraRange = cameraDistance;
		lookAt.lat = location.lat;
		lookAt.lon = location.lon;
		lookAt.zoom = location.zoom;
		lookAt.upperLat = TileHelper.getLatitude(location.zoom, boundTopY);
		lookAt.downLat = TileHelper.getLatitude(location.zoom, boundBottomY);
		lookAt.leftLon = TileHelper.getLongitude(location.zoom, boundLeftX);
		lookAt.rightLon = TileHelper.getLongitude(location.zoom, boundRightX);
		
		return lookAt;
	}
	private void fireMoveEnd(final int moveType)
	{
		// The LookAt is captured now, so the listener sees the state at the time of the event, not
		// when the posted runnable runs.
		final MapEventsListener.LookAt lookAt = getLookAt();
        // the listener is called on the view's thread.
        mView.post(new Runnable() {
            @Override
            public void run() {
        		mapListener.onMapMoveEnd(lookAt, moveType);
            }
        });
	}
	
	/**
	 * Without an altitude the center keeps its old z until the center tile supplies a height.
	 */
	public void setLatLonAlt(float lat, float lon, float alt) {
		
		// when set from the outside, we might get the case of NO_ALT, thus here
		// we need to take care of this.
		takeHeightFromSRTM = (alt == NO_ALT);
		if (takeHeightFromSRTM == true) {
			location.setLocationLatLon(lat, lon);
		}
		else {
			location.setLocationLatLonAlt(lat, lon, alt);
		}

		calculateCameraMatrix();
		getVisibleTiles();
		mView.requestRender();
		
		//signal to listener that user has changed the map's location.
		fireMoveEnd(MapEventsListener.SET_LOCATION);
	}
	
	public void scrollFinished()
	{
		//signal to listener that user has finished dragging the map
		fireMoveEnd(MapEventsListener.DRAG_END);
	}
	
	/**
	 * Color picking: pickable objects are drawn into an offscreen RGBA4 renderbuffer and the pixel
	 * under the touch is read back. It needs a current GL context.
	 */
	void pick(final int x, final int y) {
        
    	int height = mView.getHeight();
		int width = mView.getWidth();
		int[] renderbuffer = new int[1];
		int[] framebuffer = new int[1];
		GLES20.glGenFramebuffers(1, framebuffer, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
		GLES20.glGenRenderbuffers(1, renderbuffer, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer[0]);
		// RGBA4 keeps 4 bits per channel, so each channel can only hold 16 levels. That is why the
		// read values are scaled to 0..15 below.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, width, height);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER,
		renderbuffer[0]);
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			Log.e(TAG, "color picking: framebuffer not complete. status: " + status);
		}
		else
		{
	    	// Black gives touchNumber 0, which means nothing was hit. onDrawFrame sets its own
	    	// clear color again on every frame.
	    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
			
			polylinesRenderer.pickDraw();
			waypointsRenderer.pickDraw();
			
	        ByteBuffer bufA = ByteBuffer.allocateDirect(4);
	        bufA.order(ByteOrder.nativeOrder());
	        bufA.position(0);
	        
	        // GL rows start at the bottom and screen rows at the top, hence height - y.
	        GLES20.glReadPixels(x, height - y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bufA);
	        
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
			GLES20.glDeleteRenderbuffers(1, renderbuffer, 0);
			GLES20.glDeleteFramebuffers(1, framebuffer, 0);
	        
	        //unsigned to fix sign issue
	        final float meot = bufA.get(0) & 0xFF;
	        final float asarot = bufA.get(1) & 0xFF;
	        final float achadot = bufA.get(2) & 0xFF;
	        
	        // scale each color channel from [0, 0xFF] to [0, 15]
			final float meot_f = meot / 0xFF * 15;
			// A 4-bit channel comes back as a multiple of 17 (0x11), so this gives whole numbers:
			// 0x22 becomes 34 / 255 * 15 = 2.
			final float asarot_f = asarot / 0xFF * 15;
			final float achadot_f = achadot / 0xFF * 15;

	        // Each channel is a base-15 digit, 225 * r + 15 * g + b. For example r = 2, g = 0, b =
	        // 1 gives 451. This must match the colors used by the pickDraw calls.
	        final int touchNumber = (int)(15 * meot_f * 15 + 15 * asarot_f + achadot_f);
	        Log.d(TAG, "pick touchNumber " + touchNumber);
	        
	        Log.d(TAG, "picker: r:" + bufA.get(0) + " g:" + bufA.get(1) + " b:" + bufA.get(2) + " a:" + bufA.get(3));
	        
	        boolean waypointTouched = false;
	        boolean polylineTouched = false;
	        int touchedId = -1;
	        // Waypoints are checked before polylines, so at most one of the two ids passed on is
	        // non-negative.
	        if (touchNumber > 0) {
	        	touchedId = waypointsRenderer.pickEvaluate(touchNumber);
	        	if (touchedId >= 0) {
	        		waypointTouched = true;
	        	}
	        	else {
	        		touchedId = polylinesRenderer.pickEvaluate(touchNumber);
	        		if (touchedId >= 0) {
	        			polylineTouched = true;
	        		}
	        	}
	        }
	        final int waypointId = waypointTouched ? touchedId : -1;
	        final int polyId = polylineTouched ? touchedId : -1;

	        mView.post(new Runnable() {
	            @Override
	            public void run() {
	        		mapListener.onTap(x, y, waypointId, polyId);
	            }
	        });
		}
	}
	
	/**
	 * 4.712389 is 3 pi / 2, the default phi, so a value of 0 gives the default north-up heading.
	 * lookAt.cameraPhi reports the raw phi, offset included, so subtract 3 pi / 2 before passing
	 * it back here.
	 */
	public void setCameraPhi(float value) {
		cameraPhi = 4.712389f + value;
		calculateCameraMatrix();
		mView.requestRender();
		
		//signal to listener that user has changed the map's location.
		fireMoveEnd(MapEventsListener.ROTATE);
	}
	
	/**
	 * Not clamped the way pitch() is. Values at or past pi / 2 bring the eye down to the ground
	 * plane or below it.
	 */
	public void setCameraTheta(float value) {
		cameraTheta = value;
		calculateCameraMatrix();
		mView.requestRender();
	}
	
	public boolean setTileSource(String sourceName, String[] sourceRegex, int password, int closestInLowToHighSize, int closestInHighToLowSize) {
		
		boolean result = this.tileServer.setSource(sourceName, sourceRegex, password, closestInLowToHighSize, closestInHighToLowSize);
		if (!result) {
			return false;
		}

		// The new range is kept within 1..maxZoomLevel. zoom(0) leaves the distance unchanged and
		// only moves the current zoom into this range.
		minSourceZoom = Math.max(closestInLowToHighSize, 1);
		maxSourceZoom = Math.min(closestInHighToLowSize, maxZoomLevel);
		
		// call zoom in order to re-calculate our current zoom level according to new source.
		zoom(0.f);
		
		// clear currently visible tiles.
		currentTilesCounter = 0;
		getVisibleTiles();

		mView.requestRender();
		
		return true;
	}
	
	public void addPolyline(int id, float[][] verticesLonLatAlt, float[] color, float width) {
		polylinesRenderer.addPolyline(id, verticesLonLatAlt, color, width);
	}
	
	public void addPolyline(int id, float[][] verticesLonLatAlt, float[] color) {
		polylinesRenderer.addPolyline(id, verticesLonLatAlt, color, 2.f);
	}
	
	public void removePolyline(int id) {
		polylinesRenderer.removePolyline(id);
	}
	
	public void appendVertexToPolyline(int id, float[] vertexLonLatAlt) {
		polylinesRenderer.appendVertexToPolyline(id, vertexLonLatAlt);
	}
	
	public void appendVerticesToPolyline(int id, float[][] verticesLonLatAlt) {
		polylinesRenderer.appendVerticesToPolyline(id, verticesLonLatAlt);
	}
	
	public void setGPSmarker(float lat, float lon, float height, float angleRadians) {
		waypointsRenderer.setWalker(lat, lon, height, angleRadians);
		mView.requestRender();
	}

	public void hideGPSmarker() {
		waypointsRenderer.hideWalker();
		mView.requestRender();
	}
	
	public void setLightRotatesWithMap(boolean rotates) {
		this.lightRotatesWithMap = rotates;
		// re-render the scene with the change done right away.		
		calculateCameraMatrix();
		mView.requestRender();
	}
	
	public void setGpsMarkerToMapCenter(float angleRadians) {
		waypointsRenderer.setWalkerToMapCenter(angleRadians);
		mView.requestRender();
	}
	
	public void setWaypointSize(float zoomScale) {
		waypointsRenderer.setWaypointSize(zoomScale);
		mView.requestRender();
	}

	/**
	 * One 32x32 vertex grid with x from 0 to 1 and y from 0 to -1, shared by all tiles. Each tile
	 * adds its own vbo holding z and a normal for each of the same 1024 vertices, in the same
	 * order.
	 */
	public class Plane
	{

		final int[] vbo = new int[1];
        int indexCount;
		final int [] ibo = { 0 };
	    
        public static final int GRID_DIMENSION = 32;
    	
        /**
         * finally runs even after the return in catch, so constructPlaneData is called in every
         * case. It uploads only when both ids are positive.
         */
        Plane() {
        	try {
        		GLES20.glGenBuffers( 1, vbo, 0);            
                GLES20.glGenBuffers( 1, ibo, 0);
                if (vbo[0] <= 0 || ibo[0] <= 0) {
                	// cannot create the buffers. let's report failure.
                	errorHandler.handleError(ErrorHandler.ErrorType.BUFFER_CREATION_ERROR, "glGenBuffers");
                }
        	}
        	catch (Throwable t) {
				Log.w(TAG, t);
				errorHandler.handleError(ErrorHandler.ErrorType.BUFFER_CREATION_ERROR, t.getLocalizedMessage());
				return;
			}
        	finally {
             // the plane data is built in any case; it is only uploaded when the buffers are valid.
        		constructPlaneData();        		
        	}
        }
        
        public boolean constructPlaneData()
        {

        	try {
	            float PlaneVertexData[] = new float[ 4 * GRID_DIMENSION * GRID_DIMENSION ];
	            float xPosition, yPosition, yRatio, xRatio;
	            int offset = 0;
	            for(int y = 0; y < GRID_DIMENSION; y++) {
	        		for(int x = 0; x < GRID_DIMENSION; x++) {
	            		
	                    xRatio = x / ((float) GRID_DIMENSION - 1);
	                    yRatio = y / ((float) GRID_DIMENSION - 1);
	                    
	                    xPosition = xRatio;
	                    yPosition = -yRatio;
	
	                    PlaneVertexData[offset++] = xPosition;
	                    PlaneVertexData[offset++] = yPosition;
	                    PlaneVertexData[offset++] = xRatio;
	                    PlaneVertexData[offset++] = yRatio;
	                }
	            }
	
	            // Build the index data of a triangle strip, row by row.
	            // Rows are joined by degenerate triangles: the last vertex of a row
	            // and the first vertex of the next row are repeated.
	            short PlaneIndexData[] = new short[2 * GRID_DIMENSION * (GRID_DIMENSION - 1) + 2 * (GRID_DIMENSION - 2)];
	            // Index count is 2 * 32 * 31 + 2 * 30 = 2044. Each of the 30 row joins adds two
	            // repeated vertices. The highest index, 1023, fits in a short.
	            offset = 0;
	            for (int y = 0; y < GRID_DIMENSION - 1; y++) {
	            	
	            	if (y > 0) {
	                    // Degenerate begin: repeat first vertex
	            		PlaneIndexData[offset++] = (short) (y * GRID_DIMENSION);
	                }
	            	
	                for (int x = 0; x < GRID_DIMENSION; x++) {	                	
	                    // One part of the strip
	                    PlaneIndexData[offset++] = (short) ((y * GRID_DIMENSION) + x);
	                    PlaneIndexData[offset++] = (short) (((y + 1) * GRID_DIMENSION) + x);
	                }
	                
	                if (y < GRID_DIMENSION - 2) {
	                    // Degenerate end: repeat last vertex
	                	PlaneIndexData[offset++] = (short) ((y + 1) * GRID_DIMENSION + GRID_DIMENSION - 1);
	                }	                
	            }
	
	            this.indexCount = PlaneIndexData.length;
	
	            // Final float buffer.
	            final FloatBuffer PlaneVertexDataBuffer;
	            
	            // Allocate a direct ByteBuffer, using 4 bytes per float, and copy coords into it.
	            PlaneVertexDataBuffer = ByteBuffer.allocateDirect(PlaneVertexData.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
	            PlaneVertexDataBuffer.put(PlaneVertexData).position(0);
	            
	            // Create a new buffer for IBO.
	            final ShortBuffer PlaneIndexDataBuffer;
	            PlaneIndexDataBuffer = ByteBuffer.allocateDirect(PlaneIndexData.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	            PlaneIndexDataBuffer.put(PlaneIndexData).position(0);
	            if (vbo[0] > 0 && ibo[0] > 0) {
	            	GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );
	            	GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, PlaneVertexDataBuffer.capacity() * BYTES_PER_FLOAT, PlaneVertexDataBuffer, GLES20.GL_STATIC_DRAW );
	            
	            	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
	            	GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, PlaneIndexDataBuffer.capacity() * BYTES_PER_SHORT, PlaneIndexDataBuffer, GLES20.GL_STATIC_DRAW);
	
	            	GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
	            	GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
	            }
        	}
        	catch (Throwable t) {
				Log.w(TAG, t);
				errorHandler.handleError(ErrorHandler.ErrorType.BUFFER_CREATION_ERROR, t.getLocalizedMessage());
			}
            return true;
        }

        public void render( Tile tile )
        {
        	// With no valid buffers nothing is drawn, which also covers a plane after release().
        	if (vbo[0] > 0 && ibo[0] > 0) {
        		
        		// upload vertices
        		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo[0] );

        		// Pass in the position information
        		GLES20.glVertexAttribPointer(positionAttributeXY, XY_POSITION_DATA_SIZE_IN_ELEMENTS, GLES20.GL_FLOAT, false, STRIDE_PLANE, 0);        
        		GLES20.glEnableVertexAttribArray(positionAttributeXY);   

                // Pass in the texture coordinate information
        		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, TEXTURE_COORDINATE_DATA_SIZE_IN_ELEMENTS, 
        				GLES20.GL_FLOAT, false,
        				STRIDE_PLANE, XY_POSITION_DATA_SIZE_IN_ELEMENTS * BYTES_PER_FLOAT);
        		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        		
        		// in case the tile has no VBO of its own the plane's VBO stays bound
        		if (tile.getVbHandle() > 0) {
        			// A vertex attribute pointer captures the buffer bound when it is set. The
        			// plane's xy and texture pointers therefore keep reading the plane vbo after
        			// this rebinding, while z and normal read the tile's buffer.
        			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tile.getVbHandle());
        		}
        		
        		// Pass in our Z data from the Tile
                GLES20.glVertexAttribPointer(positionAttributeZ, Z_POSITION_DATA_SIZE_IN_ELEMENTS, 
                		GLES20.GL_FLOAT, false,
                		STRIDE_TILE, 0);
                GLES20.glEnableVertexAttribArray(positionAttributeZ);
                
                // Pass in the normal information
	          	GLES20.glVertexAttribPointer(normalAttribute, NORMAL_DATA_SIZE_IN_ELEMENTS, 
        				GLES20.GL_FLOAT, false,
        				STRIDE_TILE, Z_POSITION_DATA_SIZE_IN_ELEMENTS * BYTES_PER_FLOAT);
        		GLES20.glEnableVertexAttribArray(normalAttribute);   

        		// Bind the texture according to the set texture handle.
        		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);        
        		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tile.getTextureHandle());
        		GLES20.glUniform1i(mTextureUniformHandle, 0);

        		// Draw the grid as a triangle strip
        		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        		// unbind shared buffers and textures...
        		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
        		GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );
        		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        	}
        }

        /**
         * Zeroing the ids makes later render() calls do nothing and a second release() harmless.
         */
        public void release() {
        	if (vbo[0] > 0) {
        		GLES20.glDeleteBuffers(vbo.length, vbo, 0);
        		vbo[0] = 0;
        	}
        	if (ibo[0] > 0) {
        		GLES20.glDeleteBuffers(ibo.length, ibo, 0);
        		ibo[0] = 0;
        	}
        }

    }

	/**
	 * Encapsulate the location, be it in lat/lon/alt, or tileCoordinates, or even OpenGL centerX/Y/Z.
	 */
	public class AnanLocation
	{
		/**
		 * lat/lon stay authoritative across zoom changes: setZoom recomputes the tile coordinates
		 * from them.
		 */
		protected float lat;
		protected float lon;
		protected int zoom;
		
		protected float centerTileX;
		protected float centerTileY;
		protected float centerZ;
		
		public static final float DEFAULT_ALT = 0.0f;
		
		public AnanLocation(float lat, float lon, float alt, int zoom)
		{
			this.lat = lat;
			this.lon = lon;
			this.zoom = zoom;
			recalculateXYZ(alt);
		}
		
		public AnanLocation(float lat, float lon, int zoom)
		{
			this.lat = lat;
			this.lon = lon;
			this.zoom = zoom;
			
			this.centerZ = 0f;
			recalculateXY();			
		}
		
		/**
		 * zoom stays 0 here, so lat/lon are computed at zoom 0.
		 */
		public AnanLocation(float centerTileX, float centerTileY, boolean demo)
		{
			this.centerTileX = centerTileX;
			this.centerTileY = centerTileY;
			
			this.centerZ = 0f;
			recalculateLatLonCoords();			
		}
		
		public AnanLocation(float centerTileX, float centerTileY, float centerZ, boolean demo)
		{
			this.centerTileX = centerTileX;
			this.centerTileY = centerTileY;
			
			this.centerZ = centerZ;
			recalculateLatLonCoords();			
		}
		
		public void setLocationLatLon(float lat, float lon)
		{
			this.lat = lat;
			this.lon = lon;
			recalculateXY();
		}
		
		public void setLocationLatLonAlt(float lat, float lon, float alt)
		{
			this.lat = lat;
			this.lon = lon;
			recalculateXYZ(alt);
		}
		
		public void setLocationXY(float x, float y)
		{
			this.centerTileX = x;
			this.centerTileY = y;
			recalculateLatLonCoords();
		}
		
		public void setLocationXYZ(float x, float y, float z)
		{
			this.centerTileX = x;
			this.centerTileY = y;
			this.centerZ = z;
			recalculateLatLonCoords();
		}
		
		public void setZoom(int zoom)
		{
			this.zoom = zoom;
			recalculateXY();
		}
		
		/**
		 * setZ takes map units as given; this method scales first. Example: 1000 gives 1000 *
		 * 0.0234375 = 23.4375.
		 */
		public void setAlt(float alt)
		{
			// scale the altitude to map units
			this.centerZ = (alt * TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS);
		}
		
		public void setZ(float centerZ)
		{
			this.centerZ = centerZ;
		}
		
		public void recalculateXY()
		{
			this.centerTileX = TileHelper.getXTileNumberAsFloat(zoom, lon);
			this.centerTileY = TileHelper.getYTileNumberAsFloat(zoom, lat);			
		}
		
		public void recalculateXYZ(float alt)
		{
			this.centerTileX = TileHelper.getXTileNumberAsFloat(zoom, lon);
			this.centerTileY = TileHelper.getYTileNumberAsFloat(zoom, lat);			
			// scale the altitude to map units
			this.centerZ = (alt * TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS);
		}
		
		public void recalculateLatLonCoords()
		{
			this.lat = TileHelper.getLatitude(zoom, this.centerTileY);
			this.lon = TileHelper.getLongitude(zoom, this.centerTileX);
		}
	}	
	
	public interface MapEventsListener {
		
		public static final int SET_LOCATION = 1;
		public static final int ROTATE = 2;
		public static final int DRAG_END = 0;

		public class LookAt {
			public float cameraPhi;
			public float cameraTheta;
			public float cameraRange;
			public float lat;
			public float lon;
			public int zoom; //zoom level
			public float upperLat;
			public float downLat;
			public float leftLon;
			public float rightLon;
		}
		
		/*
		 * This callback is invoked when the map surface is created and its size is set for the first time.
		 */
		public void onMapCreated(LookAt lookAt);
		public void onDragStart();
		public void onTap(int x, int y, int waypointId, int polylineId);
		public void onMapSurfaceChanged(LookAt lookAt);
		public void onMapMoveEnd(LookAt lookAt, int moveType);
	}
}
