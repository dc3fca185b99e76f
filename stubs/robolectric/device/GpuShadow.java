/*
 * Stand-in for the GPU (a device: the OpenGL ES driver), registered in robolectric.properties. It
 * keeps Robolectric's own fakes, hands out the object ids the renderer needs besides and counts
 * what is drawn. It draws no pixels, so a read-back is all zeros. The window system gives a
 * GLSurfaceView no surface here, so surfaceReady and drawFrame play its part: they run the
 * renderer's callbacks on the view's GL thread, as a device would.
 */
package device;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {
	private static final AtomicInteger nextId = new AtomicInteger(1);
	/** Elements (tile grids) drawn since the last clear, i.e. in the current or last frame. */
	public static volatile int elementsDrawn;
	/** Arrays (icons, lines) drawn since the last clear. */
	public static volatile int arraysDrawn;
	/** Vertices in the last array drawn. */
	public static volatile int lastArrayVertices;
	/** Textures given pixels since the last reset. */
	public static volatile int texturesFilled;

	public static void reset() {
		elementsDrawn = 0;
		arraysDrawn = 0;
		texturesFilled = 0;
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		for (int i = 0; i < n; i++) {
			buffers[offset + i] = nextId.getAndIncrement();
		}
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
		glGenBuffers(n, renderbuffers, offset);
	}

	@Implementation
	protected static void glClear(int mask) {
		if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
			elementsDrawn = 0;
			arraysDrawn = 0;
		}
	}

	@Implementation
	protected static void glGenerateMipmap(int target) {
		texturesFilled++;
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		elementsDrawn++;
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		arraysDrawn++;
		lastArrayVertices = count;
	}

	/** Runs the job on the view's GL thread and waits for it. */
	public static void onGlThread(GLSurfaceView view, final Runnable job) {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		view.queueEvent(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new IllegalStateException("GL thread did not run the job");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw new IllegalStateException(failure[0]);
		}
	}

	/** The surface is made and sized, as the window system does when the view is shown. */
	public static void surfaceReady(GLSurfaceView view, final GLSurfaceView.Renderer renderer, final int width, final int height) {
		onGlThread(view, new Runnable() {
			public void run() {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, width, height);
			}
		});
	}

	public static void drawFrame(GLSurfaceView view, final GLSurfaceView.Renderer renderer) {
		onGlThread(view, new Runnable() {
			public void run() {
				renderer.onDrawFrame(null);
			}
		});
	}
}
