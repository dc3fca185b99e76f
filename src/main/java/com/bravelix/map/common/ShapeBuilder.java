package com.bravelix.map.common;

/**
 * Builds flat vertex arrays for cube shapes, with six vertices per face and no index buffer.
 */
public class ShapeBuilder {

    /**
     * generate the cube coordinates data
     *
     * @param topLeftNearData      top left near point data
     * @param topRightNearData     top right near point data
     * @param bottomLeftNearData   bottom left near point data
     * @param bottomRightNearData  bottom right near point data
     * @param topLeftFarData       top left far point data
     * @param topRightFarData      top right far point data
     * @param bottomLeftFarData    bottom left far point data
     * @param bottomRightFarData   bottom right far point data
     * @param positionDataPoint    dimension of each data point
     * @return the generate cube data
     */
    public static float[] generateCubeData(float[] topLeftNearData, float[] topRightNearData,
                                           float[] bottomLeftNearData, float[] bottomRightNearData, float[] topLeftFarData,
                                           float[] topRightFarData, float[] bottomLeftFarData, float[] bottomRightFarData, int positionDataPoint) {
        // one square, one side
        int pointsOneSquare = 6;
        // cube 6 sides
        int squares = 6;
        // points needed for the whole cube
        int pointsCube = pointsOneSquare * squares;
        // each data point have many component
        float[] cubeData = new float[pointsCube * positionDataPoint];

        // With positionDataPoint 3 the result holds 36 * 3 = 108 floats, and face i starts at i *
        // 18, so the left face (i = 3) starts at 54. Each corner array needs at least
        // positionDataPoint values; any extra values are ignored.
        float[] p1;
        float[] p2;
        float[] p3;
        float[] p4;
        // for each side cube
        for (int i = 0; i < squares; i++) {
            // Faces come in this order: near, right, far, left, top, bottom. Each face names its
            // corners as seen from outside the cube: p1 top-left, p2 top-right, p3 bottom-left, p4
            // bottom-right.
            if (i == 0) {
                p1 = topLeftNearData;
                p2 = topRightNearData;
                p3 = bottomLeftNearData;
                p4 = bottomRightNearData;
            } else if (i == 1) {
                p1 = topRightNearData;
                p2 = topRightFarData;
                p3 = bottomRightNearData;
                p4 = bottomRightFarData;
            } else if (i == 2) {
                p1 = topRightFarData;
                p2 = topLeftFarData;
                p3 = bottomRightFarData;
                p4 = bottomLeftFarData;
            } else if (i == 3) {
                p1 = topLeftFarData;
                p2 = topLeftNearData;
                p3 = bottomLeftFarData;
                p4 = bottomLeftNearData;
            } else if (i == 4) {
                p1 = topLeftFarData;
                p2 = topRightFarData;
                p3 = topLeftNearData;
                p4 = topRightNearData;
            } else {
                p1 = bottomRightFarData;
                p2 = bottomLeftFarData;
                p3 = bottomRightNearData;
                p4 = bottomLeftNearData;
            }
            // compute start position
            int co = i * positionDataPoint * pointsOneSquare;
            // build two triangles on this side
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p1[j];
            // The triangles are (p1, p3, p2) and (p3, p4, p2), sharing the p3-p2 diagonal, so
            // every face gets the same winding seen from outside. Swapping two corners in either
            // triangle reverses that face.
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p3[j];
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p2[j];
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p3[j];
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p4[j];
            for (int j = 0; j < positionDataPoint; j++) cubeData[co++] = p2[j];
        }
        return cubeData;
    }
}
