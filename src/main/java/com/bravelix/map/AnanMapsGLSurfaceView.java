/*
 * Wraps an OpenGL ES 2 map renderer in a view. Touch input becomes scroll, pinch-zoom and tap-pick
 * calls, and public setters forward camera, overlay and tile-source changes. Almost every renderer
 * call is wrapped in a Runnable and handed to queueEvent, so the renderer is driven from the GL
 * thread in the order the calls were made; getLookAt and getPitch instead read it on the caller's
 * thread. Scroll and scale steps stamp a shared time, and taps within 0.2 seconds after it are
 * ignored; lockTouch switches all touch handling off. Renderer errors come back through
 * handleError as a Toast, and the last methods report storage paths and sizes from StorageOptions.
 */
package com.bravelix.map;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravelix.map.util.StorageOptions;

/**
 * A surface view to display on-line maps in glView.
 */
public class AnanMapsGLSurfaceView extends GLSurfaceView implements
		ErrorHandler, GestureDetector.OnGestureListener {
	private static final String TAG = "AnanMapsGLSurfaceView";
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private AnanMapsRenderer mRenderer;

	private float mDensity;
	private int displayWidth;
	private int displayHeight;

	/**
	 * Pinch span at the previous scale callback; each onScale sends the change since then, so
	 * onScaleBegin resets it.
	 */
	private float mLastSpan = 0;
	/**
	 * System.nanoTime() of the last scroll or scale step; onSingleTapUp ignores taps that come
	 * less than NO_TAP_TIMER seconds (0.2) after it.
	 */
	private long mLastNonTapTouchEventTimeNS = 0;
	private final double NO_TAP_TIMER = 0.2;
	/**
	 * Set by onScroll and cleared on ACTION_UP, so scrollFinished is sent once per drag and never
	 * for a plain tap.
	 */
	private boolean isScrolling;

	/**
	 * When true, onTouchEvent still consumes events but passes none of them to the detectors.
	 */
	private boolean lockTouch = false;

	public AnanMapsGLSurfaceView(Context context,
			AnanMapsRenderer.MapEventsListener listener, float startLat,
			float startLon, int startZoom, String sourceName,
			String[] sourceRegex, int password, int minZoom,
			int maxZoom) {
		super(context);

		mGestureDetector = new GestureDetector(context, this);
		// With long press off, a finger held still and then moved keeps producing scroll
		// callbacks.
		mGestureDetector.setIsLongpressEnabled(false);
		mScaleDetector = new ScaleGestureDetector(context,
				new SimpleScaleListener());

		// Requests an OpenGL ES 2.0 context; this has to happen before setRenderer.
		setEGLContextClientVersion(2);

		mRenderer = new AnanMapsRenderer(context, this, listener, startLat,
				startLon, AnanMapsRenderer.NO_ALT, startZoom, sourceName,
				sourceRegex, password, minZoom, maxZoom);

		setRenderer(mRenderer);
		// The renderer draws only when a render is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		// get the screen dimensions
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		w.getDefaultDisplay().getMetrics(metrics);

		mDensity = metrics.density;
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		isScrolling = false;
		
		// The storage getters at the end of the class read StorageOptions.count, paths and
		// typeIsExternal.
		StorageOptions.determineStorageOptions();
	}

	/**
	 * Only BUFFER_CREATION_ERROR appends errorDetails to the message; every other type shows the
	 * same generic text.
	 */
	public void handleError(final ErrorType errorType, final String errorDetails) {
		// Show the error on the UI thread.
		post(new Runnable() {
			public void run() {
				String errorMessage = "";

				switch (errorType) {
				case BUFFER_CREATION_ERROR:
					errorMessage += "ananmaps_error_could_not_create_vbo "
							+ errorDetails;
					break;
				default:
					errorMessage += "ananmaps_error_unknown";
					break;
				}

				Toast toast = Toast.makeText(getContext(), errorMessage,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!lockTouch) {

			// Both detectors see every event, so a pinch and a scroll can both be reported during
			// one gesture.
			mScaleDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);

			if (event.getAction() == MotionEvent.ACTION_UP && isScrolling) {
				isScrolling = false;
				handleScrollFinished();
			}
		}
		// Returning true even when locked keeps the view receiving the rest of the gesture while
		// nothing reaches the map.
		return true;
	}

	/**
	 * Queued like the other renderer calls, so it runs after the move steps that onScroll has
	 * already queued.
	 */
	private void handleScrollFinished() {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.scrollFinished();
			}
		});
	}

	public AnanMapsRenderer getRenderer() {
		return mRenderer;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * dx and dy are GestureDetector's distances since the previous scroll callback, passed
	 * unchanged to the renderer.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			final float dx, final float dy) {
		isScrolling = true;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.move(dx, dy);
			}
		});
		mLastNonTapTouchEventTimeNS = System.nanoTime();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Converts nanoseconds to seconds. A tap 0.15 s after the last scroll or scale step gives
		// 0.15 < 0.2, so it is swallowed without picking.
		if (((System.nanoTime() - mLastNonTapTouchEventTimeNS) / (float) 1000000000) < NO_TAP_TIMER)
			return true;

		// Tap position in view pixels, rounded to whole pixels for pick.
		final int offsetX = Math.round(e.getX());
		final int offsetY = Math.round(e.getY());

		queueEvent(new Runnable() {
			public void run() {
				mRenderer.pick(offsetX, offsetY);
			}
		});
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class SimpleScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d(TAG, "SCALE BEGIN");
			// Starting span, so the first onScale sends only the change since the pinch began.
			mLastSpan = detector.getCurrentSpan();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d(TAG, "SCALE");

			final float span = detector.getCurrentSpan();
			// Span change in pixels since the last callback. Fingers spreading from 300 to 340
			// send 40; pinching in sends a negative amount.
			final float amount = span - mLastSpan;
			queueEvent(new Runnable() {
				public void run() {
					mRenderer.zoom(amount);
				}
			});
			// Updated after queuing, so each call sends an increment rather than the total since
			// the pinch began.
			mLastSpan = span;
			mLastNonTapTouchEventTimeNS = System.nanoTime();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	public void toggle3D() {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.toggle3D();
			}
		});
	}

	public void set3D(final boolean d3) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.set3D(d3);
			}
		});
	}

	public void resetCamera() {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.resetCamera();
			}
		});
	}

	public void addWaypoints(final Waypoint[] points,
			final boolean eraseoldPoints) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.addWaypoints(points, eraseoldPoints);
			}
		});
	}

	public void addWaypoint(final Waypoint points) {
		throw new UnsupportedOperationException("addWaypoint(). use addWaypoints() instead.");
	}

	public void addMarkers(final Waypoint[] markers, final boolean eraseoldMarkers) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.addMarkers(markers, eraseoldMarkers);
			}
		});
	}

	public void addPolyline(final int id, final float[][] verticesLonLatAlt,
			final float[] rgbaColor, final float lineWidth) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.addPolyline(id, verticesLonLatAlt, rgbaColor,
						lineWidth);
			}
		});
	}

	public void addPolyline(final int id, final float[][] verticesLonLatAlt,
			final float[] rgbaColor) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.addPolyline(id, verticesLonLatAlt, rgbaColor);
			}
		});
	}

	public void removePolyline(final int id) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.removePolyline(id);
			}
		});
	}

	public void appendVertexToPolyline(final int id, final float[] lonLatAlt) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.appendVertexToPolyline(id, lonLatAlt);
			}
		});
	}

	public void appendVerticesToPolyline(final int id,
			final float[][] verticesLonLatAlt) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.appendVerticesToPolyline(id, verticesLonLatAlt);
			}
		});
	}

	public void setLatLon(final float latitude, final float longitude) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setLatLon(latitude, longitude);
			}
		});
	}

	public void setZoom(final int zoom) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setZoom(zoom);
			}
		});
	}

	public void setRange(final float range) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setCameraRange(range);
			}
		});
	}

	/**
	 * Moves the camera to a LookAt's values through the renderer's setters; a null leaves that
	 * part as it is. phi is the raw cameraPhi that getLookAt reports.
	 */
	public void setLookAt(final Float lat, final Float lon, final Float range,
			final Float theta, final Float phi) {
		queueEvent(new Runnable() {
			public void run() {
				// Read on the GL thread when this runs, so a lat or lon left null keeps the value
				// set by any earlier queued call.
				AnanMapsRenderer.MapEventsListener.LookAt now = mRenderer.getLookAt();
				if (lat != null || lon != null)
					mRenderer.setLatLon(lat != null ? lat : now.lat, lon != null ? lon : now.lon);
				if (range != null)
					mRenderer.setCameraRange(range);
				if (theta != null)
					mRenderer.setCameraTheta(theta);
				if (phi != null)
					mRenderer.setCameraPhi(phi - 4.712389f);
			}
		});
	}

	public void setLatLonAlt(final float latitude, final float longitude,
			final float altInMeters) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setLatLonAlt(latitude, longitude, altInMeters);
			}
		});
	}

	public void showGPSmarker(final float latitude, final float longitude,
			final float altInMeters, final float headingInDegrees) {
		// Degrees to radians before queuing: a heading of 90 gives about 1.5708.
		final float angle = (float) Math.PI * headingInDegrees / 180.0f;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setGPSmarker(latitude, longitude, altInMeters, angle);
			}
		});
	}

	public void hideGPSmarker() {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.hideGPSmarker();
			}
		});
	}

	public void setGpsMarkerToMapCenter(final float headingInDegrees) {
		final float angleInRadians = (float) Math.PI * headingInDegrees / 180.0f;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setGpsMarkerToMapCenter(angleInRadians);
			}
		});
	}

	public void setWaypointSize(final float size) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setWaypointSize(size);
			}
		});
	}

	public Boolean get3D() {
		throw new UnsupportedOperationException("get3D()");
	}

	/**
	 * Reads the renderer directly rather than through queueEvent, so setters still waiting in the
	 * queue are not reflected yet.
	 */
	public AnanMapsRenderer.MapEventsListener.LookAt getLookAt() {
		return mRenderer.getLookAt();
	}

	public void setRotation(float degrees) {
		// setRotation drives cameraPhi and setPitch drives cameraTheta, both in radians after this
		// conversion.
		final float angleInRadians = degrees / 180.0f * (float) Math.PI;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setCameraPhi(angleInRadians);
			}
		});
	}

	public float getRotation() {
		throw new UnsupportedOperationException("getRotation()");
	}

	public void setWaypointAlwaysOnTop(boolean yes) {
		throw new UnsupportedOperationException();
	}

	public void trackHeightOnScroll(final boolean track) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.trackHeightOnScroll(track);
			}
		});
	}

	public void setPitch(float degrees) {
		final float angleInRadians = degrees / 180.0f * (float) Math.PI;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setCameraTheta(angleInRadians);
			}
		});
	}

	public void pitch(final boolean bUp) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.pitch(bUp);
			}
		});
	}

	/**
	 * The camera theta in degrees, the inverse of setPitch.
	 */
	public float getPitch() {
		// Like getLookAt, this reads on the calling thread: a theta of pi/4 gives 45.
		return mRenderer.getLookAt().cameraTheta * 180.0f / (float) Math.PI;
	}

	public void setTileSource(final String sourceName,
			final String[] sourceRegex, final int password,
			final int minZoom, final int maxZoom) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setTileSource(sourceName, sourceRegex,
						password, minZoom, maxZoom);
			}
		});
	}

	public void setLockTouch(boolean lock) {
		// Takes effect from the next touch event; a gesture in progress stops reaching the
		// detectors.
		lockTouch = lock;
	}

	public boolean getLockTouch() {
		return lockTouch;
	}

	public void setLightRotatesWithMap(final boolean doesRotate) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.setLightRotatesWithMap(doesRotate);
			}
		});
	}

	/**
	 * Returns the first StorageOptions entry not marked external, in table order, or null when
	 * there is none; getExternalSdCardPath does the same for external entries.
	 */
	public String getInternalFlashPath() {
		for (int i = 0; i < StorageOptions.count; i++) {
			if(!StorageOptions.typeIsExternal[i])
				return StorageOptions.paths[i];
		}
		return null;
	}
	
	public String getExternalSdCardPath() {
		for (int i = 0; i < StorageOptions.count; i++) {
			if(StorageOptions.typeIsExternal[i])
				return StorageOptions.paths[i];
		}
		return null;
	}
	
	/**
	 * Bytes are block count times block size, both held as long so the product does not wrap:
	 * 1,000,000 available blocks of 4096 bytes give 4,096,000,000. A null path gives 0.
	 */
	private long getPathSize(String path, boolean getOnlyFreeSize) {
		long size;
        if (path==null) {
            size=0;
        }
        else {
        	StatFs stat = new StatFs(path);
		    long blockSize = stat.getBlockSize();
		    long totalBlocks;
		    
		    // getAvailableBlocks counts blocks usable by the app, while getBlockCount counts the
		    // whole file system.
		    if(getOnlyFreeSize)
		    	totalBlocks = stat.getAvailableBlocks();
		    else
		    	totalBlocks = stat.getBlockCount();
		    
		    size = totalBlocks * blockSize;

        }
        return size;
	}
	
	/**
	 * 
	 * @param getOnlyFreeSize if false, gets the total size. otherwise gets free size.
	 * @return the size of the primary internal flash storage. returns 0 if couldn't calculate the size.
	 */
	public long getInternalFlashSize(boolean getOnlyFreeSize) {
		return getPathSize(getInternalFlashPath(), getOnlyFreeSize);
	}
	
	/**
	 * 
	 * @param getOnlyFreeSize if false, gets the total size. otherwise gets free size.
	 * @return the size of the primary external flash storage. returns 0 if there is no external storage.
	 */
	public long getExternalSdCardSize(boolean getOnlyFreeSize) {
		return getPathSize(getExternalSdCardPath(), getOnlyFreeSize);
	}
	
	/**
	 * 
	 * @param getOnlyFreeSize if false, gets the total size. otherwise gets free size.
	 * @return the size of the primary internal flash storage in GB. returns 0 if couldn't calculate the size.
	 */
	public double getInternalFlashSizeInGB(boolean getOnlyFreeSize) {
		// For example, 4,096,000,000 bytes divide to about 3.81.
		return (double) getInternalFlashSize(getOnlyFreeSize) / 1073741824.0;  // 2^30
	}
	
	/**
	 * 
	 * @param getOnlyFreeSize if false, gets the total size. otherwise gets free size.
	 * @return the size of the primary external flash storage in GB. returns 0 if there is no external storage.
	 */
	public double getExternalSdCardSizeInGB(boolean getOnlyFreeSize) {
		return (double) getExternalSdCardSize(getOnlyFreeSize) / 1073741824.0;  // 2^30
	}
}
