/*
 * Owns all polylines and draws them with one shader program, splitting the work between a
 * background executor and the GL thread. addPolyline and the append methods run Polyline
 * construction or appends on the single executor thread. New polylines are handed over through
 * createdPolylines and only get a VBO and enter the polylines list inside render, on the GL
 * thread. render also uploads again polylines whose updateFloatBuffer flag is set, sets the shared
 * matrix and camera uniforms, and draws each polyline in normal or pick mode. In pick mode each
 * polyline's color encodes its list index, which pickEvaluate turns back into an id.
 */
package com.bravelix.map;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.bravelix.map.common.RawResourceReader;
import com.bravelix.map.common.ShaderHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.appcelerator.titanium.util.TiRHelper;

public class PolylinesRenderer {
    private	final static String TAG = "PolylinesRenderer";
    private int
        drawProgram,
        mPositionHandle,
        mColorUniform,
        mMVPMatrixHandle, //Handle to MVP matrix in shader
        mCameraDistanceUniform,
        mCameraPositionUniform,
        mMapCenterXYUniform,
        mD3Uniform;
    private ArrayList<Polyline> polylines;
    /**
     * Built polylines waiting for their first VBO; filled on the executor thread and drained by
     * render, so a thread-safe queue does the handoff.
     */
    public LinkedBlockingQueue<Polyline> createdPolylines;
    private AnanMapsRenderer mapRenderer;
    public static final float DEFAULT_WIDTH = 2.0f;
    private final float[]
        modelMatrix = new float[16],
        mvpMatrix = new float[16],
        temporaryMatrix = new float[16];
    ExecutorService executor;

    public PolylinesRenderer(AnanMapsRenderer mr) {
        mapRenderer = mr;
        drawProgram = -1; //no shader loaded.
        polylines = new ArrayList<Polyline>();
        createdPolylines = new LinkedBlockingQueue<Polyline>();
        // A single thread keeps appends in the order they were submitted. It ends after an idle
        // second, so a discarded renderer leaves no thread behind.
        executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Needs a current GL context. Returns false only when a shader resource is missing; rebuilding
     * each existing polyline's VBO gives it a buffer in the current context.
     */
    public boolean onCreate() {
        String vertexShader, fragmentShader;
        try {
            vertexShader = RawResourceReader.readTextFileFromRawResource(mapRenderer.mContext, TiRHelper.getApplicationResource("raw.polyline_draw_vertex_shader"));
            fragmentShader = RawResourceReader.readTextFileFromRawResource(mapRenderer.mContext, TiRHelper.getApplicationResource("raw.polyline_draw_fragment_shader"));
        } catch (TiRHelper.ResourceNotFoundException e) {
            Log.e(TAG, "titanium module: android resource not found. "+e.getMessage());
            return false;
        }
        int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // Link the program.
        drawProgram = ShaderHelper.createAndLinkProgram(
                vertexShaderHandle,
                fragmentShaderHandle,
                new String[]{"a_Position"});

        for(int i=0;i<polylines.size();i++) {
            polylines.get(i).reconstructVbo();
        }
        return true;
    }

    public void addPolyline(final int id, final float[][] verticesLonLatAlt, final float[] rgbaColor, final float width) {
        // The duplicate check sees only polylines already in the list; one still queued in
        // createdPolylines or being built on the executor is not found.
        if(getPolylineIndexFromId(id) >= 0) {
            Log.e(TAG,"Polyline with id "+id+" already exists.");
            return;
        }
        Log.d(TAG, "polyline: adding");
        executor.execute(new Runnable() {
            public void run() {
                // Construction (interpolation, heights, tile conversion) runs off the GL thread;
                // the GL buffer is created later in render.
                Polyline polyline = new Polyline(id,verticesLonLatAlt,rgbaColor,width);
                createdPolylines.add(polyline);
                Log.d(TAG, "polyline: added");
                // Requests a frame so render takes the new polyline from the queue.
                mapRenderer.mView.requestRender();
            }
        });
    }

    public void removePolyline(int id) {
        for(int i=0; i<polylines.size(); i++) {
            if(polylines.get(i).id == id) {
                Polyline p = polylines.remove(i);
                p.release();
                break;
            }
        }
        mapRenderer.mView.requestRender();
    }

    public boolean appendVertexToPolyline(int id, final float[] lonLatAlt) {
        int index = getPolylineIndexFromId(id);
        // Returns true once the append is queued, not when it is applied; the new vertex shows
        // after render sees the polyline's updateFloatBuffer flag.
        if( (index<0) || (lonLatAlt.length<3) ) return false;

        final Polyline polyline = polylines.get(index);
        executor.execute(new Runnable() {
            public void run() {
                polyline.appendVertex(lonLatAlt);
                Log.d(TAG, "polyline: vertex appended");
                mapRenderer.mView.requestRender();
            }
        });
        return true;
    }

    public boolean appendVerticesToPolyline(int id, final float[][] verticesLonLatAlt) {
        int index = getPolylineIndexFromId(id);
        if( index<0 ){
            Log.e(TAG,"ni polyline id:"+id);
            return false;
        }
        // Only the first row's length is checked.
        if( (verticesLonLatAlt.length<1) || (verticesLonLatAlt[0].length<3) ) {
            Log.e(TAG,"appendVerticesToPolyline() : verticesLonLatAlt is constructed wrong");
            return false;
        }
        final Polyline polyline = polylines.get(index);
        executor.execute(new Runnable() {
            public void run() {
                polyline.appendVertices(verticesLonLatAlt);
                Log.d(TAG, "polyline: vertex appended");
                mapRenderer.mView.requestRender();
            }
        });
        return true;
    }

    private int getPolylineIndexFromId(int id) {
        for(int i=0; i<polylines.size(); i++) {
            if(polylines.get(i).id == id) return i;
        }
        return -1;
    }

    public void draw() {
        render(false);
    }
    public void pickDraw() {
        render(true);
    }
    public void render(boolean pick) {
        // Returns early without touching GL state when there is nothing to draw or hand over.
        if(polylines.isEmpty() && createdPolylines.isEmpty()) return;
        Polyline createdPolyline;
        while((createdPolyline = createdPolylines.poll()) != null){
            // A polyline whose VBO cannot be created is released and never added, so it never gets
            // a pick index.
            if(createdPolyline.constructVbo()) polylines.add(createdPolyline);
            else {
                createdPolyline.release();
            }
        }

        if (!pick)
        {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        GLES20.glUseProgram(drawProgram);
        // Uniform and attribute locations are looked up on every call, so a newly linked
        // drawProgram is picked up without extra state.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(drawProgram, "u_MVPMatrix");
        mCameraDistanceUniform = GLES20.glGetUniformLocation(drawProgram, "u_cameraDistance");
        mCameraPositionUniform = GLES20.glGetUniformLocation(drawProgram, "u_cameraPosition");
        mMapCenterXYUniform = GLES20.glGetUniformLocation(drawProgram, "u_mapCenterXY");
        mColorUniform = GLES20.glGetUniformLocation(drawProgram, "u_Color");
        mPositionHandle = GLES20.glGetAttribLocation(drawProgram, "a_Position");
        mD3Uniform = GLES20.glGetUniformLocation(drawProgram, "u_d3");

        float x = TileHelper.getXTileNumberAsFloat(TileHelper.NATURAL_ZOOM,mapRenderer.location.lon);
        float y = TileHelper.getYTileNumberAsFloat(TileHelper.NATURAL_ZOOM,mapRenderer.location.lat);
        Matrix.setIdentityM(modelMatrix,0);
        // Moves the map center to the origin: points hold (X, -Y), so adding (-x, +y) gives
        // positions relative to the current location. The final matrix is projection * view *
        // model.
        Matrix.translateM(modelMatrix, 0, -1.0f*x, y, 0.0f);
        Matrix.multiplyMM(mvpMatrix, 0, mapRenderer.viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM( temporaryMatrix, 0, mapRenderer.projectionMatrix, 0, mvpMatrix, 0);
        // temporaryMatrix keeps mvpMatrix from being both the output and an input of the same
        // multiplication.
        System.arraycopy(temporaryMatrix, 0, mvpMatrix, 0, 16);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0); //mvp
        GLES20.glUniform1f(mCameraDistanceUniform,Math.abs(mapRenderer.cameraDistance));
        GLES20.glUniform3f(mCameraPositionUniform,mapRenderer.eyeX,mapRenderer.eyeY,mapRenderer.eyeZ);
        GLES20.glUniform2f(mMapCenterXYUniform,x,y);
        GLES20.glUniform1f(mD3Uniform,mapRenderer.d3?1.0f:0.0f);
        int i = 0;
        // The index is advanced by hand so a removal does not skip the polyline that moves into
        // slot i.
        while(i < polylines.size()) {
            Polyline p = polylines.get(i);
            if(p.updateFloatBuffer) {
                // False means the float buffer could not be rebuilt after running out of memory;
                // the polyline is released and dropped.
                if(!p.updateFloatBufferAndVbo()) {
                    polylines.remove(i).release(); //the next polyline moves to index i
                    continue;
                }
            }
            // The list index i is the pick id, so pickEvaluate maps a picked color back to this
            // slot as long as the list has not changed in between.
            p.render(mPositionHandle, mColorUniform, pick, i);
            i++;
        }

        if (!pick) GLES20.glDisable(GLES20.GL_BLEND);
    }

    public int pickEvaluate(int touchNumber) {
        // Example: a pick value of the waypoint maximum plus 2 becomes index 2 and returns that
        // polyline's id; values outside the list give -1.
        touchNumber -= WaypointsRenderer.getMaximumWaypointsNumber(); //bcz below the return value is also used to get polyline
        //hint: the index may not match exactly the i'th polyline because createdPolylines linked queue
        if( (touchNumber<polylines.size()) && (touchNumber>=0) ) {
            return polylines.get(touchNumber).id;
        }
        else {
            Log.e(TAG,"color picking: color value " + touchNumber + " doesnt match polylines size " + polylines.size() + ".");
            return -1;
        }
    }
}
