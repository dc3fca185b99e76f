/*
 * Converts between latitude/longitude and Web Mercator tile numbers at a zoom, where each axis
 * holds 1<<zoom tiles. It also gives pixel offsets inside a tile and great-circle distances. The
 * altitude factor 0.0234375 equals ALTITUDE_EXAGGERATION divided by
 * NATURAL_Z18_TILE_WIDTH_IN_METERS, which is 3/128.
 */
package com.bravelix.map;

public class TileHelper {
	
	public static int TILE_SIZE = 256;
	
	public static final float NATURAL_Z18_TILE_WIDTH_IN_METERS = 128;
	public static final int NATURAL_ZOOM = 18;
	public static final float ALT_IN_METERS_TO_Z18_Z_COORDS = 0.0234375f;
	public static final float ALTITUDE_EXAGGERATION = 3f;
	
	public static int getTileSize(){
		return TILE_SIZE;
	}
	
	public static int getXPixel(int zoom, float aLongitude, int tileSize) {
		// Scales the fractional part of the tile number to pixels. Rounding can return tileSize
		// itself: a fraction of 0.999 at 256 gives 256.
		return Math.round(getXTileNumberAsFloat(zoom, aLongitude)%1f * tileSize);
	}
	
	public static int getYPixel(int zoom, float aLatitude, int tileSize) {
		return Math.round(getYTileNumberAsFloat(zoom, aLatitude)%1f * tileSize);
	}

	public static float getXTileNumberAsFloat(int zoom, float aLongitude) {
		return (float) ((aLongitude + 180) / 360 * (1<<zoom)) ;
	}

	public static float getYTileNumberAsFloat(int zoom, float aLatitude) {
		return (float)((1 - Math.log(Math.tan(aLatitude * Math.PI / 180) +
				1 / Math.cos(aLatitude * Math.PI / 180)) / Math.PI) / 2 * (1<<zoom)) ;
	}

	public static float getLongitude(int zoom, float centerPixX) {
		// Inverts getXTileNumberAsFloat and takes a tile number, not pixels: zoom 1 with value 1.0
		// gives 0.5*360-180 = 0.
		double x = centerPixX / ( 1<<zoom );
		x = x * 360 - 180;
		return (float)x;
	}

	public static float getLatitude(int zoom, float centerPixY) {
		// Applies the inverse Mercator step: at zoom 1, value 1.0 makes n = 0 and the latitude 0.
		double n = (1 - 2.0 * centerPixY / ( 1<<zoom )) * Math.PI;
		double latitudeD = Math.atan(Math.sinh(n)) * 180 / Math.PI;
		return (float)latitudeD;	
	}

	public static int getXTileNumber(int zoom, float aLongitude) {
		return (int)(getXTileNumberAsFloat(zoom, aLongitude));
	}

	public static int getYTileNumber(int zoom, float aLatitude) {
		return (int)(getYTileNumberAsFloat(zoom, aLatitude)) ;
	}
	
	public static float distanceInMeters(float lat1, float lon1, float lat2, float lon2) {
		// Uses the haversine formula, and with this radius one degree of latitude comes to about
		// 111.3 km.
		float R = 6378.137f; // Radius of earth in KM
		float dLat = (lat2 - lat1) * (float)Math.PI / 180.0f;
		float dLon = (lon2 - lon1) * (float)Math.PI / 180;
		float a = (float)Math.sin(dLat/2) * (float)Math.sin(dLat/2) +
		        (float)Math.cos(lat1 * (float)Math.PI / 180) * (float)Math.cos(lat2 * Math.PI / 180) * 
		        (float)Math.sin(dLon/2) * (float)Math.sin(dLon/2); 
		float c = 2f * (float)Math.atan2(Math.sqrt(a), (float)Math.sqrt(1-a)); 
		float d = R * c;  
		return d * 1000f; // Distance in m
	}
}
