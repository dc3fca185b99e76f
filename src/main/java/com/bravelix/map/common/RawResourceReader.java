package com.bravelix.map.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a raw resource, such as a shader, as text.
 */
public class RawResourceReader {

	/** Returns null when the resource cannot be read. */
	public static String readTextFileFromRawResource(Context context, int resourceId) {
		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(resourceId), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return body.toString();
	}
}
