/*
 * Exposes a native map view to Titanium scripts and turns map callbacks into script events.
 * createView builds the inner MapView, which reads the startup properties and constructs the GL
 * surface with itself as the listener. The surface's tap, drag and move callbacks arrive there and
 * are fired as tap, dragstart, mapmoveend, mapcreated and mapsurfacechanged events. Most proxy
 * properties and methods forward straight to that surface, so they need createView to have run
 * first. Icon ids registered with setPointTypeArray are looked up when waypoints are added.
 */
package com.bravelix.map;

import android.app.Activity;
import android.view.View;

import com.bravelix.map.AnanMapsRenderer.MapEventsListener.LookAt;
import com.bravelix.map.common.SrtmReader;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

 public class MapProxy extends TiViewProxy
{
	// Standard Debugging variables
	private static final String TAG = "MapProxy";
	/**
	 * Assigned only in createView; every forwarding method dereferences it, so calls made before
	 * the view exists fail.
	 */
	MapView view;
	/**
	 * mode3D, lockTouch and rotation are proxy-side copies of the last value set through this
	 * proxy, and their getters return these copies instead of asking the surface.
	 */
	boolean mode3D = false;
	boolean lockTouch = false;
	float rotation = 0;

	/**
	 * Maps a pointtype string to an icon id; it is filled by setPointTypeArray and read while
	 * addWaypoints converts each waypoint, so types registered later do not change waypoints
	 * already added.
	 */
	HashMap<String, Object> iconIdsHash = new HashMap();

	// Constructor
	public MapProxy()
	{
		super();
	}

	@Override
	public TiUIView createView(Activity activity) {
		view = new MapView(this);
		// Both autofill flags make the map take the full width and height of its parent layout.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}

	@Override
	public void handleCreationDict(KrollDict options)
	{
		super.handleCreationDict(options);
		if (options.containsKey("message"))
		{
			Log.d(TAG, "example created with message: " + options.get("message"));
		}
	}

	// Methods
	// Properties
	public Boolean getMode3D() {
		return mode3D;
	}
	public void setMode3D(Boolean enabled) {
		// The surface is updated first and the cached flag second, so getMode3D reports what was
		// last requested here.
		view.glSurfaceView.set3D(enabled);
		this.mode3D = enabled;
	}

	public void toggle3d() {
		view.glSurfaceView.toggle3D();
		// Flips the cache together with the surface, keeping it in step as long as the mode is
		// changed only through this proxy.
		mode3D = !mode3D;
	}

	public Object getLatLon() {
		LookAt lookAt = view.glSurfaceView.getLookAt();
		KrollDict data = new KrollDict();
		data.put("lat", lookAt.lat);
		data.put("lon", lookAt.lon);
		return data;					
	}
	public void setLatLon(Object latLon){ 
		// Expects a dictionary with "lat" and "lon" keys; any other argument type fails the
		// HashMap cast.
		HashMap<String, Object> latLonHash = (HashMap)latLon;
		view.glSurfaceView.setLatLon(TiConvert.toFloat(latLonHash, "lat"),  TiConvert.toFloat(latLonHash, "lon"));
	}

	/**
	 * Zoom and range are read from a fresh LookAt on every call rather than cached.
	 */
	public int getZoom() { return view.glSurfaceView.getLookAt().zoom; }
	public void setZoom(int zoom) { view.glSurfaceView.setZoom(zoom); }

	public float getRange() { return view.glSurfaceView.getLookAt().cameraRange; }
	public void setRange(float range) { view.glSurfaceView.setRange(range); }

	//in degree
	public float getRotation() { return this.rotation; }
	/**
	 * getRotation returns this stored value rather than asking the surface, unlike getPitch, which
	 * queries it.
	 */
	public void setRotation(float degrees) { view.glSurfaceView.setRotation(degrees); this.rotation = degrees; }

	//in degree
	public float getPitch() {  return view.glSurfaceView.getPitch(); }
	public void setPitch(float degrees) {  view.glSurfaceView.setPitch(degrees); }

	public Object getLookAt() { 	
		LookAt lookAt = view.glSurfaceView.getLookAt();
		KrollDict data = new KrollDict();
		data.put("lat", lookAt.lat);
		data.put("lon", lookAt.lon);
		data.put("zoom", lookAt.zoom);

		data.put("cameraRange", lookAt.cameraRange);
		data.put("cameraTheta", lookAt.cameraTheta);
		data.put("cameraPhi", lookAt.cameraPhi);			

			
		// The LookAt bounds are renamed for scripts: leftLon becomes lonMin, rightLon lonMax,
		// upperLat latMax and downLat latMin; the move, create and surface-change events use the
		// same keys.
		data.put("lonMin", lookAt.leftLon);
		data.put("lonMax", lookAt.rightLon);
		data.put("latMax", lookAt.upperLat);
		data.put("latMin", lookAt.downLat);									
		return data; 
	}

	public void setLookAt(Object lookAt) {
		HashMap<String, Object> hashLookAt = (HashMap)lookAt;
		// Keys absent from the dictionary are passed as null rather than 0; e.g. {lat: 1, lon: 2}
		// sends null for cameraRange, cameraTheta and cameraPhi.
		view.glSurfaceView.setLookAt(optFloat(hashLookAt, "lat"), optFloat(hashLookAt, "lon"),
				optFloat(hashLookAt, "cameraRange"), optFloat(hashLookAt, "cameraTheta"),
				optFloat(hashLookAt, "cameraPhi"));
	}

	private static Float optFloat(HashMap<String, Object> hash, String key) {
		return hash.containsKey(key) ? TiConvert.toFloat(hash, key) : null;
	}

	public void addWaypoints(Object waypointsObj, boolean eraseOldPoints) {
		Object[] waypoints = (Object[])waypointsObj;
		// Output keeps the input order, one Waypoint per dictionary, each carrying lat, lon, alt,
		// id, name and an icon id chosen from public and pointtype.
		Waypoint [] arrWps = new Waypoint[waypoints.length];

		int i = 0;
		for (Object waypointObj : waypoints)  {			
			HashMap<String, Object> waypointHash = (HashMap)waypointObj;
			Waypoint wp = new Waypoint(TiConvert.toFloat(waypointHash,"lat"),TiConvert.toFloat(waypointHash,"lon"),TiConvert.toFloat(waypointHash.get("alt")), 
					TiConvert.toInt(waypointHash,"id"), TiConvert.toString(waypointHash,"name"), getPointIconIdFromPointtype(waypointHash));

			arrWps[i++] = wp;
		}
		view.glSurfaceView.addWaypoints(arrWps, eraseOldPoints);
	}			

	public void setSrtmPath(String newPath) {
		// The path is static on SrtmReader, so it affects every map; MapView also sets it at
		// construction from the srtmPath property.
		SrtmReader.setSrtmPath(newPath);		
	}

	public void test2() {

	}


	public void test() {
		int maxVerticiesPerPolyline = 3;
		float [][] verticies = new float[maxVerticiesPerPolyline][3];

		verticies[0][0] = 35.22385F;
		verticies[0][1] = 31.74862900F;
		verticies[0][2] = 0F;

		verticies[1][0] = 35.22351500F;
		verticies[1][1] = 31.76110800F;
		verticies[1][2] = 0F;

		verticies[2][0] = 35.21175000F;
		verticies[2][1] = 31.75504900F;
		verticies[2][2] = 0F;				

		// Colour components here are already in the 0..1 range, unlike addPolyline, which divides
		// script-supplied RGB values by 255.
		float [] rgba = { 0.99f, 0.05f, 0.05f, 1F };	

		view.glSurfaceView.addPolyline(1, verticies, rgba, 18);						

	}				

	public void setWaypointSize(float size) {
		view.glSurfaceView.setWaypointSize(size);
	}

	/**
	 * Expects an array of dictionaries with pointtype and iconid; they replace the whole table.
	 */
	public void setPointTypeArray(Object waypointsObj) {
		// Clearing first makes each call replace the whole table rather than merge into it; a
		// pointtype repeated in the array keeps its last icon id.
		iconIdsHash.clear();
		for (Object pointTypeObj : (Object[])waypointsObj) {
			HashMap<String, Object> pointTypeHash = (HashMap)pointTypeObj;
			iconIdsHash.put(TiConvert.toString(pointTypeHash, "pointtype"), TiConvert.toInt(pointTypeHash, "iconid"));
		}
	}

	private int getPointIconIdFromPointtype(HashMap<String, Object> waypointHash) {		
		int iconid = 0;
		// A waypoint with public equal to 0 always gets icon 1, whatever its pointtype. Otherwise
		// a registered pointtype gives its mapped id, and an unknown or missing one gives 0. E.g.
		// with table {"x": 5}, {pointtype: "x"} gives 5 and {public: 0, pointtype: "x"} gives 1.
		if (waypointHash.containsKey("public") && TiConvert.toInt(waypointHash, "public") == 0) {
			iconid = 1;
		}
		else if (waypointHash.containsKey("pointtype")) {
			String pointtype =  TiConvert.toString(waypointHash.get("pointtype"));

			if (iconIdsHash.containsKey(pointtype)) {
				iconid = TiConvert.toInt(iconIdsHash.get(pointtype));
			}
			else {
				iconid = 0;
			}
		}

		return iconid;		
	}

	public void addPolyline(int id, Object [] objVerticesLonLatAlt, Object[] objRgbaColor, float width) {
		// Each vertex must be an array of at least three numbers in lon, lat, alt order; extra
		// elements are ignored.
		float [][] verticesLonLatAlt = new float[objVerticesLonLatAlt.length][3];

		for (int i =0; i<verticesLonLatAlt.length; i++) {
			Object [] xyz = (Object[])objVerticesLonLatAlt[i];
			for (int j=0; j<3; j++) {
				verticesLonLatAlt[i][j] = TiConvert.toFloat(xyz[j]);
			}
		}						

		float[] rgbaColor = new float[4];
		// RGB arrive as 0..255 and are scaled to 0..1 while alpha is taken as is; e.g. [255, 128,
		// 0, 0.5] becomes [1.0, 0.502, 0.0, 0.5].
		rgbaColor[0] = TiConvert.toFloat(objRgbaColor[0])/255; 
		rgbaColor[1] = TiConvert.toFloat(objRgbaColor[1])/255;
		rgbaColor[2] = TiConvert.toFloat(objRgbaColor[2])/255;
		rgbaColor[3] = TiConvert.toFloat(objRgbaColor[3]);


		view.glSurfaceView.addPolyline(id, verticesLonLatAlt, rgbaColor, width);
	}				

	public void removePolyline(int id) {
		view.glSurfaceView.removePolyline(id);
	}	

	public void appendVertexToPolyline(int id, float [] lonLatAlt) {
		view.glSurfaceView.appendVertexToPolyline(id, lonLatAlt);
	}	

	public void setTileSource(String tilesourceName, String [] tilesource, int password, int minZoom, int maxZoom) {
		view.glSurfaceView.setTileSource(tilesourceName,tilesource,password, minZoom, maxZoom);
	}		

	public void showGPSmarker(float lat, float lon, float alt, float heading) {
		view.glSurfaceView.showGPSmarker(lat, lon, alt, heading);
	}

	public void hideGPSmarker() {
		view.glSurfaceView.hideGPSmarker();
	}

	protected void resume() {
		// resume and pause relay the lifecycle to the GL surface, which owns the rendering.
		view.glSurfaceView.onResume();
	}
	protected void pause()  {
		view.glSurfaceView.onPause();
	}
	
	
	protected void lockTouch(boolean locked) {
	}
	protected void unlockTouch() {
	}
	
	public Boolean getLockTouch() {
		return lockTouch;
	}
	
	public void setLockTouch(Boolean lock) {
		// The surface is updated before the cached flag, as in setMode3D.
		view.glSurfaceView.setLockTouch(lock);
		lockTouch = lock;
	}
	
	void mapMoveTest() {
		KrollDict data = new KrollDict();
		data.put("lat", 33);										
		// Fires a "mapmove" event whose payload holds only a fixed lat value.
		fireEvent( "mapmove", data);		
	}
	
	
	/**
	 * Owns the GL surface and passes itself to it as the MapEventsListener, so renderer callbacks
	 * land here and are re-fired as proxy events.
	 */
	private class MapView extends TiUIView implements AnanMapsRenderer.MapEventsListener {		
		public AnanMapsGLSurfaceView glSurfaceView;

		public MapView (TiViewProxy proxy){
			super(proxy);

			// The SRTM path is applied before the surface is constructed.
			if (proxy.hasProperty("srtmPath")) {
				String srtmPath = TiConvert.toString(proxy.getProperty("srtmPath"));
				SrtmReader.setSrtmPath(srtmPath);
			}      			
			String [] tilesource = TiConvert.toStringArray((Object[])proxy.getProperty("tilesource"));

			String tilesourceName = "osm";
			if (proxy.hasProperty("tilesourceName")) {
				tilesourceName =  TiConvert.toString(proxy.getProperty("tilesourceName"));        		
			}
			// Lowercasing makes "OSM" and "osm" name the same source; "osm" is used when no
			// tilesourceName is set.
			tilesourceName = tilesourceName.toLowerCase();

			// Each startup value below falls back to a fixed default when its property is absent:
			// zoom 14, minZoom 0, maxZoom 15, password 0.
			float lat,lon;
			// We check if we were set a default-startup 
			if (proxy.hasProperty("lat")) {		
				lat = TiConvert.toFloat(proxy.getProperty("lat"));
			}
			else {
				lat = 31.7833f;
			}

			if (proxy.hasProperty("lon")) {			
				lon = TiConvert.toFloat(proxy.getProperty("lon"));
			}
			else {
				lon = 35.2167f;
			}

			int zoom, minZoom, maxZoom;
			if (proxy.hasProperty("zoom")) {
				zoom = TiConvert.toInt(proxy.getProperty("zoom"));
			}
			else {
				zoom = 14;
			}

			if (proxy.hasProperty("minZoom")) {
				minZoom = TiConvert.toInt(proxy.getProperty("minZoom"));
			}
			else {
				minZoom = 0;
			}

			if (proxy.hasProperty("maxZoom")) {
				maxZoom = TiConvert.toInt(proxy.getProperty("maxZoom"));
			}
			else {
				maxZoom = 15;
			}								

			int password = 0;
			if (proxy.hasProperty("password")) {
				password = TiConvert.toInt(proxy.getProperty("password"));
			}	

			glSurfaceView = new AnanMapsGLSurfaceView(proxy.getActivity(), this, lat, lon, zoom, tilesourceName,tilesource, password, minZoom, maxZoom);
			
			// Makes the GL surface the native view that Titanium lays out for this proxy.
			setNativeView(glSurfaceView);
		}

		/**
		 * Overridden with an empty body, so the base class's touch registration does not run for
		 * the surface; touches reach scripts only through the listener callbacks below.
		 */
		@Override
		protected void registerTouchEvents(View v)
		{

		}


		@Override
		public void processProperties(KrollDict d)
		{
			super.processProperties(d);
		}

		@Override
		public void onTap(int x, int y, int markerId, int polylineId) {

			// markerId and polylineId are forwarded exactly as the renderer reports them,
			// alongside the tap's x and y.
			KrollDict data = new KrollDict();
			data.put("markerId", markerId);
			data.put("polylineId", polylineId);
			data.put("x", x);
			data.put("y", y);
			fireEvent( "tap", data);
		}				

		@Override
		public void onDragStart() {
			fireEvent("dragstart",  null );
		}

		@Override
		public void onMapMoveEnd(LookAt lookAt, int moveType) {

			KrollDict data = new KrollDict();
			data.put("lat", lookAt.lat);
			data.put("lon", lookAt.lon);
			data.put("zoom", lookAt.zoom);

			data.put("cameraRange", lookAt.cameraRange);
			data.put("cameraTheta", lookAt.cameraTheta);
			data.put("cameraPhi", lookAt.cameraPhi);			

			
			data.put("lonMin", lookAt.leftLon);
			data.put("lonMax", lookAt.rightLon);
			data.put("latMax", lookAt.upperLat);
			data.put("latMin", lookAt.downLat);		
			
			
			
			// moveType is added on top of the same keys that getLookAt returns, so scripts can
			// tell what kind of move ended.
			data.put("moveType", moveType);
			fireEvent("mapmoveend", data);
		}

		@Override
		public void onMapCreated(LookAt lookAt) {
			KrollDict data = new KrollDict();
			data.put("lat", lookAt.lat);
			data.put("lon", lookAt.lon);
			data.put("zoom", lookAt.zoom);

			data.put("cameraRange", lookAt.cameraRange);
			data.put("cameraTheta", lookAt.cameraTheta);
			data.put("cameraPhi", lookAt.cameraPhi);			

			
			data.put("lonMin", lookAt.leftLon);
			data.put("lonMax", lookAt.rightLon);
			data.put("latMax", lookAt.upperLat);
			data.put("latMin", lookAt.downLat);	

			// The creation event carries the same LookAt keys as getLookAt, without moveType.
			fireEvent("mapcreated", data);
		}

		@Override
		public void onMapSurfaceChanged(LookAt lookAt) {					
			KrollDict data = new KrollDict();
			
			data.put("lat", lookAt.lat);
			data.put("lon", lookAt.lon);
			data.put("zoom", lookAt.zoom);

			data.put("cameraRange", lookAt.cameraRange);
			data.put("cameraTheta", lookAt.cameraTheta);
			data.put("cameraPhi", lookAt.cameraPhi);			

			
			data.put("lonMin", lookAt.leftLon);
			data.put("lonMax", lookAt.rightLon);
			data.put("latMax", lookAt.upperLat);
			data.put("latMin", lookAt.downLat);						
			
			// Reports the LookAt after the surface changes, with the same keys as the creation
			// event.
			fireEvent("mapsurfacechanged", data);
		}

	}    
}
