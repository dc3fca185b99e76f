/*
 * Holds a point's latitude, longitude and altitude in meters along with its projected xyz position
 * in zoom-18 tile units. Every constructor sets the fields it receives and calls
 * calculateXYZCoords last, so xyz matches lat, lon and alt when any constructor returns.
 * setLatLonAlt recomputes xyz the same way. setXYZ overwrites xyz alone and leaves lat, lon and
 * alt as they were. Constructors given an icon id reject values outside 0 to 63 before projecting.
 */
package com.bravelix.map;

import android.util.Log;

public class Waypoint {
	
	private final static String TAG = "Waypoint";
	
	public float lat;
	public float lon;
	public float alt = 0;
	public float xyz[] = new float[3];
	public int id = 0;
	public String title;
	public int iconId = 0;
	
	public Waypoint(float aLatitude, float aLongitude, float anAltitude) {
		this.lat = aLatitude;
		this.lon = aLongitude;
		this.alt = anAltitude;
		calculateXYZCoords();
	}
	
	public Waypoint(float aLatitude, float aLongitude, float anAltitude, int id) {
		this.lat = aLatitude;
		this.lon = aLongitude;
		this.alt = anAltitude;
		this.id = id;
		calculateXYZCoords();
	}
	

	public Waypoint(float aLatitude, float aLongitude, float anAltitude, int id, String label) {
		this.lat = aLatitude;
		this.lon = aLongitude;
		this.alt = anAltitude;
		this.id = id;
		this.title = label;
		calculateXYZCoords();
	}
	
	public Waypoint(float aLatitude, float aLongitude, float anAltitude, int id, int iconId) {
		this.lat = aLatitude;
		this.lon = aLongitude;
		this.alt = anAltitude;
		this.id = id;
		this.iconId = iconId;
		checkIconId();
		calculateXYZCoords();
	}
	
	public Waypoint(float aLatitude, float aLongitude, float anAltitude, int id, String label, int iconId) {
		this.lat = aLatitude;
		this.lon = aLongitude;
		this.alt = anAltitude;
		this.id = id;
		this.title = label;
		this.iconId = iconId;
		checkIconId();
		calculateXYZCoords();
	}
	
	protected void calculateXYZCoords(){
		xyz[0] = TileHelper.getXTileNumberAsFloat(TileHelper.NATURAL_ZOOM, lon);
		// Y is negated so that the projected y grows northward. Lon 0 and lat 0 give x 131072 and
		// y -131072 at zoom 18.
		xyz[1] = -1f * TileHelper.getYTileNumberAsFloat(TileHelper.NATURAL_ZOOM, lat);
		xyz[2] = alt * TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS;
	}

	public void setLatLonAlt(float lat, float lon, float alt){
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
		calculateXYZCoords();
	}
	
	public String toString() {
		return "ID:" + id + " lat:" + lat + " Lon:" + lon + " alt:" + alt + " title:" + title;
	}
	
	
	protected void setXYZ(float x, float y, float z){
		xyz[0] = x;
		xyz[1] = y;
		xyz[2] = z;
	}

	private void checkIconId() {
		// Ids 0 to 63 fill the 8 by 8 icon grid named in the message.
		if (iconId < 0 || iconId >= 64) {
			Log.e(TAG, "Illeagal argument - iconId = " + iconId + ". Grid size = 8.");
			throw new IllegalArgumentException("Illeagal argument - iconId = " + iconId + 
						". Grid size = 8.");
		}
	}
}
