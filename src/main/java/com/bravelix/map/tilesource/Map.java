package com.bravelix.map.tilesource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * A map: a named source that hands out the bytes of each tile as a file descriptor.
 */
public abstract class Map {
    protected final String mapPath;
    protected final Context context;

    public Map(String mapPath, Context context) {
        this.mapPath = mapPath;
        this.context = context;
    }

    public abstract ParcelFileDescriptor getParcelFileDescriptor(Tile tile);

    /** Returns null when the map has no such tile. */
    public abstract AssetFileDescriptor getAssetFileDescriptor(Tile tile) throws IOException;
}
