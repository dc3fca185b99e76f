package com.bravelix.map;

public class Walker extends Waypoint {

	public static final int NO_ZOOM = -1;
	public boolean takeHeightFromTileZ;
	public int currentTileZoom = NO_ZOOM;

	public Walker(float lat, float lon, float altitude, int id) {
		super(lat, lon, altitude, id);
		// NO_ALT marks an altitude to be taken from the tile heights.
		takeHeightFromTileZ = altitude==AnanMapsRenderer.NO_ALT;
	}

	/**
	 * Recalculates the xyz coordinates.
	 */
	protected void calculateXYCoords(){
		calculateXYZCoords();
	}
	
	public void setLatLonAlt(float lat, float lon, float alt){
		super.setLatLonAlt(lat, lon, alt);
		takeHeightFromTileZ = alt==AnanMapsRenderer.NO_ALT;
		// A new position has not taken its height from any tile yet.
		currentTileZoom = NO_ZOOM;
	}
		
	@Override
	public String toString() {
		return "ID:" + id + " lat:" + lat + " Lon:" + lon + 
			" alt:" + ((alt== AnanMapsRenderer.NO_ALT)?"on tile":alt) + " title:" + title;
	}
	
	/**
	 * Sets the z from tiles z
	 * @param mapRenderer
	 * @return true if location tile is found or false
	 */
	public boolean setZFromTilesZ(AnanMapsRenderer mapRenderer) {
		boolean found = mapRenderer.getZHeightFromTile(xyz);
		if (!found) return false;
		// Back to meters, the inverse of the z scaling in calculateXYZCoords.
		alt = xyz[2]/TileHelper.ALT_IN_METERS_TO_Z18_Z_COORDS;
		currentTileZoom = mapRenderer.location.zoom;
		return true;
	}
}
