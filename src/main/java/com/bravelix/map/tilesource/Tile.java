package com.bravelix.map.tilesource;

/**
 * A tile's address in a map: zoom level, column and row.
 */
public class Tile {
    public final int z;
    public final int x;
    public final int y;

    public Tile(int z, int x, int y) {
        this.z = z;
        this.x = x;
        this.y = y;
    }
}
