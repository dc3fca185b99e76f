package com.bravelix.map.common;

import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;

import com.bravelix.map.Tile;
import com.bravelix.map.TileHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads heights from .hgt files. Each file covers one whole degree as 1201 x 1201 big endian
 * shorts, with rows starting at the north edge.
 */
public class SrtmReader {

    private static final String TAG = "SrtmReader";

    private static String srtmPath = Environment.getExternalStorageDirectory().getPath() +
            "/BraveLix/srtm";

    public static void setSrtmPath(String path) {
        if (path.startsWith("file://"))
            path = path.substring("file://".length());
        srtmPath = path;
    }

    /**
     * Fill the output array with the srtm height and the unit surface normal of each tile vertex.
     * The tile is sampled as a grid of 32 x 32 vertices.
     *
     * @param x    Tile x.
     * @param y    Tile y.
     * @param zoom Tile zoom.
     * @param outZandNormals The output array.
     *                       Should be able to store
     *                       Tile.Z_AND_NORMALS_DATA_SIZE_PER_VERTEX * 1024
     *                       float values.
     * @return true for success and false for failure.
     */
    public static boolean srtmHeightsAndNormals(int x, int y, int zoom, float[] outZandNormals) {

        if (outZandNormals.length <
                (Tile.Z_AND_NORMALS_DATA_SIZE_PER_VERTEX * 1024)) {
            Log.e(TAG, "srtmHeights: out array is too small");
            return false;
        }

        // One extra sample on each side gives the edge vertices neighbours for the slope
        // differences, so srtmZ is 34 x 34.
        int margin = 1;
        int rows = 32 + 2 * margin;
        int cols = 32 + 2 * margin;
        // srtmZ[cols][rows]
        float[][] srtmZ = new float[cols][rows];

        // latitudes/longitudes of the tile's rows/cols, with one extra row/column on each side
        float[] latitudes = new float[rows];
        // Dividing by 31 makes vertices 0..31 span exactly one tile. The margin entries at -1/31
        // and 32/31 fall in the neighbouring tiles.
        for (int i = -margin; i < 32 + margin; i++) {
            float rowAsPercentAge = ((float) i / 31);
            float latitude = TileHelper.getLatitude(zoom, y + rowAsPercentAge);
            latitudes[i + margin] = latitude;
        }
        float[] longitudes = new float[cols];
        for (int i = -margin; i < 32 + margin; i++) {
            float columnAsPercentAge = ((float) i / 31);
            float longitude = TileHelper.getLongitude(zoom, x + columnAsPercentAge);
            longitudes[i + margin] = longitude;
        }

        // srtmHightsRectangle extracts srtm heights only per rectangle lying in a single srtm file.
        // Consecutive latitudes with the same whole degree form a band; within each band, consecutive
        // longitudes with the same whole degree form a rectangle. The start indices locate each
        // rectangle in the latitude and longitude arrays.
        int startRowIndex = 0;
        int rowIndex = 0;
        while (true) {
            if ((rowIndex + 1 < latitudes.length) &&
                    (Math.floor(latitudes[rowIndex]) - Math.floor(latitudes[rowIndex+1]) == 0)) {
                //row belongs to the same sub area, continue scanning
                rowIndex++;
                continue;
            }
            // rows startRowIndex..rowIndex share the same whole latitude

            int startColumnIndex = 0;
            int columnIndex = 0;
            while (true) {
                if ((columnIndex + 1 < longitudes.length) &&
                        (Math.floor(longitudes[columnIndex]) - Math.floor(longitudes[columnIndex+1]) == 0)) {
                    //column belongs to the same sub area, continue scanning
                    columnIndex++;
                    continue;
                }

                // these latitudes and longitudes are part of the current rectangle, they are part of a
                // bigger array of latitudes and longitudes
                float[] rectLats = Arrays.copyOfRange(latitudes, startRowIndex, rowIndex + 1);
                float[] rectLons = Arrays.copyOfRange(longitudes, startColumnIndex, columnIndex + 1);

                srtmHightsRectangle(rectLats, rectLons, startRowIndex, startColumnIndex, srtmZ);

                // The next rectangle starts right after this one. The loop ends once every column
                // has been handed to srtmHightsRectangle.
                columnIndex++;
                startColumnIndex = columnIndex;
                if (columnIndex >= longitudes.length) {
                    break;
                }
            }

            rowIndex++;
            startRowIndex = rowIndex;
            if (rowIndex >= latitudes.length) {
                break;
            }
        }

        int index = 0;

        float rowHeightMeter = 1F / 31;
        int maxOsmZoom = 18;
        int zoomDifferences = maxOsmZoom - zoom;
        float h = rowHeightMeter * (1 << zoomDifferences);

        // Row and column spacing is measured once, at the tile's first vertex, and reused for
        // every vertex.
        float y0 = TileHelper.getLatitude(zoom, y);
        float y1 = TileHelper.getLatitude(zoom, y + 1F/31);
        float x0 = TileHelper.getLongitude(zoom, x);
        float x1 = TileHelper.getLongitude(zoom, x + 1F/31);

        // distance in meters between two neighbouring rows / columns
        float hMeter =  TileHelper.distanceInMeters(y0, x0, y1, x0);
        float wMeter = TileHelper.distanceInMeters(y0, x0, y0, x1);

        // srtmZ is indexed [column][row]; i is the column and j the row, shifted by the margin
        float j = margin;
        for (int row = 0; row < 32; row++) {

            float i = margin;
            for (int col = 0; col < 32; col++) {

                // Each vertex writes 4 floats, the height and then the normal's x, y, z, with
                // vertices ordered row by row.
                outZandNormals[index++] = srtmZ[(int) i][(int) j];

                float dhdx, dhdy, dhdxl, dhdxr, dhdyu, dhdyd;

                // Averaging the left and right slopes gives a central difference. For heights 100,
                // 110, 130 and wMeter 30, the slope is (10/30 + 20/30) / 2 = 0.5.
                dhdxl = (srtmZ[(int) i][(int) j] - srtmZ[(int) i - 1][(int) j]) / wMeter;
                dhdxr = (srtmZ[(int) i + 1][(int) j] - srtmZ[(int) i][(int) j]) / wMeter;
                dhdx = (dhdxl + dhdxr) / 2;

                dhdyu = (srtmZ[(int) i][(int) j] - srtmZ[(int) i][(int) j - 1]) / hMeter;
                dhdyd = (srtmZ[(int) i][(int) j + 1] - srtmZ[(int) i][(int) j]) / hMeter;
                dhdy = (dhdyd + dhdyu) / 2;

                // normal = cross product of the two tangent vectors
                float[] v1 = new float[]{1, 0, dhdx};
                float[] v2 = new float[]{0, 1, dhdy};
                // For (1, 0, dhdx) x (0, 1, dhdy) the product is (-dhdx, -dhdy, 1), so l is at
                // least 1. A slope of 0.5 in x gives (-0.447, 0, 0.894).
                float cpx = (v1[1] * v2[2]) - (v1[2] * v2[1]);
                float cpy = (v1[2] * v2[0]) - (v1[0] * v2[2]);
                float cpz = (v1[0] * v2[1]) - (v1[1] * v2[0]);
                float l = Matrix.length(cpx, cpy, cpz);
                float[] normal = {cpx / l, cpy / l, cpz / l};


                outZandNormals[index++] = normal[0];
                outZandNormals[index++] = normal[1];
                outZandNormals[index++] = normal[2];

                i++;

            }

            j++;

        }

        return true;
    }

    /**
     * Every lat and lon must share the whole degree of the first entry, because only that one file
     * is opened. If the file cannot be read, the error is logged and srtmZ keeps its earlier
     * values.
     */
    private static void srtmHightsRectangle(float[] lats, float[] lons, int startRowIndex, int startColumnIndex, float[][] srtmZ) {

        float roundedLat = (float) Math.floor(lats[0]);
        float roundedLon = (float) Math.floor(lons[0]);

        // get lat and long decimal part
        float[] latsDec = new float[lats.length];
        float[] lonsDec = new float[lons.length];
        for (int i = 0; i < lats.length; i++)
            latsDec[i] = lats[i] - roundedLat;
        for (int i = 0; i < lons.length; i++)
            lonsDec[i] = lons[i] - roundedLon;

        String filePath = getSrtmFilename(roundedLat, roundedLon);

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(filePath, "r");
            // samples per degree; each line of the file holds 1201 samples
            int w = 1200;
            // Only columns c1..c2 are read from each line. For fractions 0.10 to 0.20 that is c1 =
            // 120 and c2 = 240, or 242 bytes.
            int c1 = (int) Math.floor(w * lonsDec[0]);
            int c2 = (int) Math.ceil(w * lonsDec[lonsDec.length - 1]);
            int noOfBytes = 2 * (c2 - c1 + 1);
            // file lines currently held in height1A (north) and height1B (south)
            int height1Start = -1;
            int height1End = -1;
            byte[] height1bytesA = new byte[noOfBytes];
            byte[] height1bytesB = new byte[noOfBytes];
            short[] height1A = new short[noOfBytes / 2];
            short[] height1B = new short[noOfBytes / 2];


            int i = 0;
            while(true) {
                if (i >= lats.length) break;
                // r2 is the sample line at or south of the latitude and r1 the line at or north of
                // it. They are equal when w * latsDec[i] is whole.
                int r2 = w - (int) Math.floor(w * latsDec[i]);
                int r1 = w - (int) Math.ceil(w * latsDec[i]);

                // The line already held in height1B is copied rather than read again when it
                // becomes the new r2.
                if (r2 != height1Start) {
                    if (r2 == height1End) {
                        System.arraycopy(height1B, 0, height1A, 0, height1A.length);
                    } else {
                        // The byte offset is (row * 1201 + column) * 2. Row 600, column 120 gives
                        // 1441440.
                        long index = (r2 * 1201 + c1) * 2;
                        raf.seek(index);
                        raf.read(height1bytesA);
                        // heights are stored as big endian 16 bit signed values
                        ByteBuffer.wrap(height1bytesA).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(height1A);
                    }
                    height1Start = r2;

                }

                if (r1 != height1End) {
                    height1End = r1;
                    long index = (r1 * 1201 + c1) * 2;
                    raf.seek(index);
                    raf.read(height1bytesB);
                    ByteBuffer.wrap(height1bytesB).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(height1B);
                }

                for (int j = 0; j < lons.length; j++) {
                    float lon = lonsDec[j];
                    int c2w = (int) Math.floor(w * lon) - c1;
                    int c2e = (int) Math.ceil(w * lon) - c1;
                    short westLonLatFull = height1A[c2w];
                    short eastLonLatFull = height1A[c2e];
                    short westLonLatEmpty = height1B[c2w];
                    short eastLonLatEmpty = height1B[c2e];

                    short maxh = (short)Math.max(Math.max(westLonLatFull, eastLonLatFull), Math.max(westLonLatEmpty, eastLonLatEmpty));

                    // -32768 marks a void sample
                    if (maxh == -32768) {
                        maxh = 0;
                    }

                    // maxh is -32768 only when all four samples are voids, and then they all
                    // become 0. Otherwise each void takes the highest valid neighbour.
                    if (westLonLatFull == -32768) {
                        westLonLatFull = maxh;
                    }
                    if (eastLonLatEmpty == -32768) {
                        eastLonLatEmpty = maxh;
                    }
                    if (westLonLatEmpty == -32768) {
                        westLonLatEmpty = maxh;
                    }
                    if (eastLonLatFull == -32768) {
                        eastLonLatFull = maxh;
                    }


                    // bilinear interpolation between the four neighbouring samples
                    float lat = latsDec[i];
                    // tlat counts northward from the r2 line, so the height1A samples get weight 1
                    // - tlat. With tlon 0.25, tlat 0.5 and corners 100, 200, 300, 400, the result
                    // is 225.
                    float tlon = w * lon - (float) Math.floor(w * lon);
                    float tlat = w * lat - (float) Math.floor(w * lat);

                    float corrected = westLonLatFull * (1 - tlon) * (1 - tlat) + eastLonLatFull * tlon * (1 - tlat) +
                            westLonLatEmpty * (1 - tlon) * tlat + eastLonLatEmpty * tlon * tlat;

                    srtmZ[startColumnIndex + j][startRowIndex + i] = corrected;

                }

                i++;
            }
            raf.close();

        } catch (IOException e) {
            Log.d(TAG, "err: " + e.toString());
        }



    }


    /**
     * Reads one interpolated height. The result is 0 when the file cannot be read.
     */
    public static float srtmHeight(float lat, float lon) {
        float[][] srtmZo = new float[1][1];

        srtmHightsRectangle(new float[]{lat}, new float[]{lon}, 0, 0, srtmZo);

        return srtmZo[0][0];
    }

    public static float srtmHeightOldWorking(float lat, float lon) {
        String fPath = getSrtmFilename(lat, lon);
        long index = srtmIndex(lat, lon);
        float height = 0;
        try {
            height = srtmHeightAtIndex(fPath, index);
        } catch (IOException e) {
            // unreadable file: the height stays 0
        }

        return height;
    }


    private static long srtmIndex(float lat, float lon) {
        // Converts the fractional degree to arc-seconds; dividing by 3 gives the sample step.
        double latDecimalPart = 3600. * ((double) lat - Math.floor(lat));
        double lonDecimalPart = 3600. * (lon - Math.floor(lon));
        long i = 1201 - Math.round(latDecimalPart / 3);
        long j = Math.round(lonDecimalPart / 3);
        // i counts rows from 1 at the north edge, j counts columns from 0.
        return 2 * (1201 * (i - 1) + j);

    }


    /**
     * Latitude 32.5, longitude 35.2 gives N32E035.hgt. Latitude -0.5 floors to -1 and gives S01.
     */
    private static String getSrtmFilename(float latitude, float longitude) {
        int lat = (int) Math.floor(latitude);
        int lon = (int) Math.floor(longitude);
        String filename = srtmPath;

        filename = filename + "/";

        filename += (lat >= 0) ? "N" : "S";
        filename += String.format("%02d", Math.abs(lat));

        filename += lon >= 0 ? "E" : "W";
        filename += String.format("%03d", Math.abs(lon));
        filename += ".hgt";

        return filename;
    }

    private static short srtmHeightAtIndex(String file, long index) throws IOException {
        short height;

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            height = srtmHeightAtIndex(raf, index);
        } finally {
            raf.close();
        }
        return height;
    }


    private static short srtmHeightAtIndex(RandomAccessFile file, long index) throws IOException {

        file.seek(index);
        return file.readShort();
    }



    /**
     * fill a array of lon,lat point with their heights usng srtm data.
     *
     * @param points   an array of lon,lat points
     * @param startIndex start index in the array
     * @param endIndex   end index in the array
     * @return false if the indices are out of range, true otherwise
     */
    public static boolean fillLonLatPointsArrayWithHeights(ArrayList<float[]> points, int startIndex, int endIndex) {

        // endIndex is inclusive. Each point is {lon, lat, height}, needs length 3 or more, and
        // gets its height written in place.
        if (startIndex < 0 || endIndex >= points.size())
            return false;
        for (int pointIndex = startIndex; pointIndex <= endIndex; pointIndex++) {
            float[] latLonPoint = points.get(pointIndex);
            latLonPoint[2] = srtmHeight(latLonPoint[1], latLonPoint[0]);
        }
        return true;
    }
}
