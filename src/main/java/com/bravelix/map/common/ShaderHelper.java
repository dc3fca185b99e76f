package com.bravelix.map.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links programs. Errors are logged and reported as handle 0.
 */
public class ShaderHelper {
	private static final String TAG = "ShaderHelper";

	/** Returns the shader handle, or 0 when it could not be compiled. */
	public static int compileShader(int shaderType, String shaderSource) {
		int shaderHandle = GLES20.glCreateShader(shaderType);
		if (shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, shaderSource);
			GLES20.glCompileShader(shaderHandle);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0] == 0) {
				Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}
		if (shaderHandle == 0) {
			Log.e(TAG, "Error creating shader.");
		}
		return shaderHandle;
	}

	/**
	 * Links the two shaders, binding the attributes to the locations 0, 1, ... in the order given.
	 * Returns the program handle, or 0 when it could not be linked.
	 */
	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle, String[] attributes) {
		int programHandle = GLES20.glCreateProgram();
		if (programHandle != 0) {
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
				}
			}
			GLES20.glLinkProgram(programHandle);
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] == 0) {
				Log.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}
		if (programHandle == 0) {
			Log.e(TAG, "Error creating program.");
		}
		return programHandle;
	}
}
