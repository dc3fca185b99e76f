/*
 * Reads map tiles from one file whose header gives, per zoom level, an inclusive rectangle of tile
 * rows and columns; a table of little-endian offset and length pairs starts at byte 1600. The
 * constructor parses the header once and closes the file. Each tile request reopens the file,
 * turns z/y/x into a table position with indexForTile, reads that entry, undoes the password shift
 * if a password is set, checks the range against the file length and closes the file again. Both
 * request paths share the aaRandomAccessFile field, so calls on one instance must not overlap.
 */
package com.bravelix.map.tilesource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class TileSource extends Map {

    private File mapFile;
    public AAMapHeader mapHeader;
    private Utils.AARandomAccessFile aaRandomAccessFile;
    /**
     * When above zero, tile offsets read from the table are shifted back by an amount derived from
     * this value and the tile index.
     */
    private int password;

    public TileSource(String mapFile, int password, Context context) throws IOException {
        super(mapFile, context);
        this.mapFile = new File(mapFile);

        this.password = password;

        // Only the header is read here; the handle is closed in finally even when the header parse
        // throws.
        aaRandomAccessFile = new Utils.AARandomAccessFile(this.mapFile, "r");
        try {
            mapHeader = new AAMapHeader(aaRandomAccessFile);
        } finally {
            aaRandomAccessFile.close();
        }
    }

    /**
     * Closes whichever handle the last request stored, and returns false instead of throwing when
     * the close fails.
     */
    public boolean closeTileSource() {
        try {
            aaRandomAccessFile.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor getParcelFileDescriptor(Tile tile) {
        // Returns null for every tile.
        return null;
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(Tile tile) throws IOException {
        int offsetPointer = 0;
        // Out-of-bounds tiles yield -1, which gives a null result before the file is opened.
        int tileIdx = indexForTile(tile.z, tile.y, tile.x);
        if (tileIdx == -1) {
            return null;
        } else {
            // The file is opened for this call and closed again, as requestTile does.
            aaRandomAccessFile = new Utils.AARandomAccessFile(mapFile, "r");
            try {
                // indexForTile already counts two ints per tile, so multiplying by four gives the
                // entry's byte position after the fixed 1600-byte area.
                aaRandomAccessFile.seek(tileIdx * 4 + 1600);

                offsetPointer = aaRandomAccessFile.readLittleEndianInt();
                int length = aaRandomAccessFile.readLittleEndianInt();

                // Password-protected maps store shifted tile offsets, as in requestTile.
                if (password > 0) {
                    // Example: password 1 at tileIdx 0 gives floor(2.8 + 4.242) = 7, and 7 % 11 =
                    // 7, so the stored offset is lowered by 1044 + 7 = 1051. The cast truncates
                    // the double back to int.
                    offsetPointer = (int) (offsetPointer - (1044 + Math.floor(2.8 + password * 4.242) % (11 + tileIdx % 539)));
                }

                // Checked while the file is still open, because the check reads its length.
                if (!isTileRangeInFile(offsetPointer, length)) {
                    return null;
                }

                // The descriptor is a separate open of the file, so the close in finally does not
                // affect it; the caller owns it and its offset/length window.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mapFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, offsetPointer, length);
            } finally {
                closeTileSource();
            }
        }
    }

    public Bitmap requestTile(int z, int x, int y) {
        Bitmap mapImage = null;

        // Checked before the file is opened, so out-of-range requests do no I/O.
        if (!isTileInZyxBounds(z, y, x)) {
            return null;
        }

        try {
            aaRandomAccessFile = new Utils.AARandomAccessFile(mapFile, "r");

            int tileIdx = indexForTile(z, y, x);
            if (tileIdx == -1) {
                return null;
            }

            aaRandomAccessFile.seek(tileIdx * 4 + 1600);

            int offsetPointer = aaRandomAccessFile.readLittleEndianInt();
            int dataLength = aaRandomAccessFile.readLittleEndianInt();

            // Password-protected maps store shifted tile offsets
            if (password > 0) {
                // Same shift as in getAssetFileDescriptor; the two must change together.
                offsetPointer = (int) (offsetPointer - (1044 + Math.floor(2.8 + password * 4.242) % (11 + tileIdx % 539)));
            }

            if (!isTileRangeInFile(offsetPointer, dataLength)) {
                return null;
            }

            // Only reached after the range check, so dataLength is non-negative and lies within
            // the file.
            byte[] bytes = new byte[dataLength];

            aaRandomAccessFile.seek(offsetPointer);
            aaRandomAccessFile.read(bytes);

            // BitmapFactory returns null when the bytes are not a decodable image, so callers get
            // null for bad tiles as well as for missing ones.
            mapImage = BitmapFactory.decodeByteArray(bytes, 0, dataLength);
        } catch (IOException e) {
            // I/O failures are printed and give a null bitmap.
            e.printStackTrace();
        } finally {
            // The file opened for this tile is closed on every path.
            closeTileSource();
        }
        return mapImage;
    }

    /**
     * Counts every tile of each lower zoom level, then the tiles before (y, x) in row-major order
     * at zoom z, and doubles the count because each table entry is two ints. Example: zoom 0 holds
     * one tile and zoom 1 spans Y 0..1, X 0..1. Tile z=1, y=1, x=0 gives 1 + (1*2 + 0) = 3, which
     * is returned as 6, so its entry is at 6*4 + 1600 = 1624. Returns -1 for tiles outside the
     * header bounds.
     */
    private int indexForTile(int z, int y, int x) {
        if (!isTileInZyxBounds(z, y, x)) {
            return -1;
        }
        int total = 0;
        for (int TZ = mapHeader.minZoom; TZ <= z; TZ++) {
            if (TZ < z) {
                int ty = mapHeader.zyxBounds[TZ].Ymax - mapHeader.zyxBounds[TZ].Ymin + 1;
                int tx = mapHeader.zyxBounds[TZ].Xmax - mapHeader.zyxBounds[TZ].Xmin + 1;
                total = total + ty * tx;
            } else {
                int tx = mapHeader.zyxBounds[TZ].Xmax - mapHeader.zyxBounds[TZ].Xmin + 1;
                int dy = y - mapHeader.zyxBounds[TZ].Ymin;
                int dx = x - mapHeader.zyxBounds[TZ].Xmin;
                total = total + (dy * tx) + dx;
            }
        }
        return total * 2;
    }

    /**
     * Takes longs so offset + length cannot overflow int. Needs the handle open, because it asks
     * for the current file length.
     */
    private boolean isTileRangeInFile(long offset, long length) throws IOException {
        return offset >= 0 && length >= 0 && offset + length <= aaRandomAccessFile.length();
    }

    /**
     * The zoom range test comes first, so zyxBounds[z] is only indexed for levels the header
     * filled.
     */
    private boolean isTileInZyxBounds(int z, int y, int x) {
        return z >= mapHeader.minZoom && z <= mapHeader.maxZoom &&
                y >= mapHeader.zyxBounds[z].Ymin && y <= mapHeader.zyxBounds[z].Ymax &&
                x >= mapHeader.zyxBounds[z].Xmin && x <= mapHeader.zyxBounds[z].Xmax;
    }

    /**
     * Parses the fixed header from the start of the file. Every field up to byte 765 is read and
     * discarded except the zoom range. Another 400 bytes are skipped before one 17-byte bounds
     * record per zoom level.
     */
    public class AAMapHeader {

        public int minZoom;
        public int maxZoom;
        public ZyxBounds zyxBounds[] = new ZyxBounds[25];

        public AAMapHeader(Utils.AARandomAccessFile aaRandomAccessFile) throws IOException {

            aaRandomAccessFile.readString(5);                        // Bytes 0-4
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 5-8
            aaRandomAccessFile.readUnsignedByte();                   // Byte 9
            aaRandomAccessFile.readString(50);                       // Bytes 10-59
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 60-63
            aaRandomAccessFile.readString(30);                       // Bytes 64-93
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 94-97
            aaRandomAccessFile.readString(100);                      // Bytes 98-197
            aaRandomAccessFile.readString(50);                       // Bytes 198-247
            aaRandomAccessFile.readString(200);                      // Bytes 248-447
            aaRandomAccessFile.readString(100);                      // Bytes 448-547
            aaRandomAccessFile.readString(200);                      // Bytes 548-747
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 748-751
            aaRandomAccessFile.readUnsignedByte();                   // Byte 752
            minZoom = aaRandomAccessFile.readUnsignedByte();         // Byte 753: Min Zoom Level
            maxZoom = aaRandomAccessFile.readUnsignedByte();         // Byte 754: Max Zoom Level
            aaRandomAccessFile.readUnsignedByte();                   // Byte 755
            aaRandomAccessFile.readBooleanFromByte();                // Byte 756
            aaRandomAccessFile.readUnsignedByte();                   // Byte 757
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 758-761
            aaRandomAccessFile.readLittleEndianInt();                // Bytes 762-765
            aaRandomAccessFile.skipBytes(400);

            // Zoom levels are unsigned bytes, so they can reach 255, but only 25 slots exist.
            // minZoom needs no check because the loop stops at maxZoom, and if minZoom exceeds
            // maxZoom no records are read.
            if (maxZoom >= zyxBounds.length) {
                throw new IOException("Invalid zoom levels in map header: " + minZoom + "-" + maxZoom);
            }

            // One bounds record per zoom level
            for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
                ZyxBounds zyx = new ZyxBounds();
                zyx.z = aaRandomAccessFile.readUnsignedByte();
                zyx.Ymin = aaRandomAccessFile.readLittleEndianInt();
                zyx.Ymax = aaRandomAccessFile.readLittleEndianInt();
                zyx.Xmin = aaRandomAccessFile.readLittleEndianInt();
                zyx.Xmax = aaRandomAccessFile.readLittleEndianInt();
                // Stored under the loop's zoom, not under the record's own z byte.
                zyxBounds[zoom] = zyx;
            }
        }

        class ZyxBounds {

            public int Xmin, Xmax, Ymin, Ymax, z;

            public ZyxBounds() {
                super();
            }

            public ZyxBounds(int pz, int pYmin, int pYmax, int pXmin, int pXmax) {
                z = pz;
                Ymin = pYmin;
                Ymax = pYmax;
                Xmin = pXmin;
                Xmax = pXmax;
            }
        }

    }
}
