package com.bravelix.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/** Small map files and SRTM files for the tests, made in code. */
final class MapFiles {

	/** A 256 x 256 PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A map file: the 1600-byte header with per-zoom bounds {zoom, xmin, xmax, ymin, ymax}, then
	 * the index of little-endian offset and length per tile (row by row), then the tiles. tiles
	 * gives each tile's bytes by {z, x, y}, or null for an empty tile; a password above 0 shifts
	 * the stored offsets.
	 */
	static File map(File file, int password, int[][] bounds, java.util.function.Function<int[], byte[]> tiles) throws IOException {
		int count = 0;
		for (int[] b : bounds) {
			count += (b[2] - b[1] + 1) * (b[4] - b[3] + 1);
		}
		ByteBuffer header = ByteBuffer.allocate(1600 + 8 * count).order(ByteOrder.LITTLE_ENDIAN);
		header.put(753, (byte) bounds[0][0]).put(754, (byte) bounds[bounds.length - 1][0]);
		header.position(1166);
		for (int[] b : bounds) {
			header.put((byte) b[0]).putInt(b[3]).putInt(b[4]).putInt(b[1]).putInt(b[2]);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int entry = 0;
		for (int[] b : bounds) {
			for (int y = b[3]; y <= b[4]; y++) {
				for (int x = b[1]; x <= b[2]; x++, entry++) {
					byte[] tile = tiles.apply(new int[] {b[0], x, y});
					int offset = header.capacity() + data.size();
					if (password > 0) {
						offset += (int) (1044 + Math.floor(2.8 + password * 4.242) % (11 + (entry * 2) % 539));
					}
					header.putInt(1600 + 8 * entry, offset).putInt(1600 + 8 * entry + 4, tile == null ? 0 : tile.length);
					if (tile != null) {
						data.write(tile);
					}
				}
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(header.array());
		all.write(data.toByteArray());
		Files.write(file.toPath(), all.toByteArray());
		return file;
	}

	/** A 1201 x 1201 big-endian .hgt file, heights given by (row from the north, column). */
	static File hgt(File folder, String name, IntBinaryOperator height) throws IOException {
		ByteBuffer samples = ByteBuffer.allocate(1201 * 1201 * 2).order(ByteOrder.BIG_ENDIAN);
		for (int row = 0; row < 1201; row++) {
			for (int col = 0; col < 1201; col++) {
				samples.putShort((short) height.applyAsInt(row, col));
			}
		}
		File file = new File(folder, name);
		Files.write(file.toPath(), samples.array());
		return file;
	}
}
