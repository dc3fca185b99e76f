package com.bravelix.map.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * Loads an image resource into a GL texture.
 */
public class TextureHelper {
	private static final String TAG = "TextureHelper";

	/**
	 * Uploads the image, filtered with mipmaps when filtering is "mipmap" (else linear), and
	 * recycles the bitmap. Returns the texture handle, or 0 when it could not be loaded.
	 */
	public static int loadTextureAndRecycle(Context context, int resourceId, String filtering) {
		final int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			Log.e(TAG, "Error generating texture.");
			return 0;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		if (bitmap == null) {
			Log.e(TAG, "Error decoding texture resource " + resourceId + ".");
			GLES20.glDeleteTextures(1, textureHandle, 0);
			return 0;
		}
		final boolean mipmap = "mipmap".equals(filtering);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		if (mipmap) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		bitmap.recycle();
		return textureHandle[0];
	}
}
