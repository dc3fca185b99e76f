/*
 * Stand-in for the device's image decoder, registered in robolectric.properties. Robolectric's
 * own fake (its legacy graphics; its native graphics have no Linux Arm build) turns any bytes
 * into a bitmap; a device gives none for data that is not an image (empty, text, an error page),
 * and so does this: data that starts like no image format gives null, the rest is decoded as
 * Robolectric does.
 */
package device;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ImageDecoderShadow extends ShadowBitmapFactory {

	/** PNG, JPEG, GIF, WebP or BMP, by the first bytes. */
	private static boolean startsLikeAnImage(byte[] data, int offset, int length) {
		String head = new String(data, offset, Math.min(length, 12), StandardCharsets.ISO_8859_1);
		return head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8") || head.startsWith("GIF8")
				|| (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) || head.startsWith("BM");
	}

	@Implementation
	protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		return startsLikeAnImage(data, offset, length) ? ShadowBitmapFactory.decodeByteArray(data, offset, length) : null;
	}

	/** Resources are images by construction, and come in a packed form: they are not checked. */
	@Implementation
	protected static Bitmap decodeStream(InputStream is) {
		if (is instanceof AssetManager.AssetInputStream) {
			return ShadowBitmapFactory.decodeStream(is);
		}
		try {
			InputStream in = is.markSupported() ? is : new BufferedInputStream(is);
			byte[] head = new byte[12];
			in.mark(head.length);
			int n = in.readNBytes(head, 0, head.length);
			in.reset();
			return startsLikeAnImage(head, 0, n) ? ShadowBitmapFactory.decodeStream(in) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
