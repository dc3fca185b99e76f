package com.bravelix.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.bravelix.map.common.SrtmReader;
import com.bravelix.map.tilesource.TileSource;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map file index and bounds, the lower-zoom fallback and the SRTM heights. */
@RunWith(RobolectricTestRunner.class)
public class MapSourceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Zoom 3: x 4..5, y 2..3; zoom 4: x 8..9, y 4..4. The last tile is the longest. */
	File map(int password) throws Exception {
		final byte[] tile = MapFiles.png(0x22aa44), last = MapFiles.png(0x123456);
		return MapFiles.map(tmp.newFile(), password, new int[][] {{3, 4, 5, 2, 3}, {4, 8, 9, 4, 4}},
				t -> t[0] == 4 && t[1] == 9 ? last : t[0] == 3 && t[1] == 5 && t[2] == 3 ? null : tile);
	}

	@Test
	public void tilesInsideTheBoundsAreRead() throws Exception {
		TileSource source = new TileSource(map(0).getPath(), 0, null);
		assertEquals(3, source.mapHeader.minZoom);
		assertEquals(4, source.mapHeader.maxZoom);
		assertEquals(256, source.requestTile(3, 4, 2).getWidth());
		assertNotNull(source.requestTile(4, 9, 4));
		// outside the bounds, outside the zooms, and an empty tile
		assertNull(source.requestTile(3, 6, 2));
		assertNull(source.requestTile(4, 8, 5));
		assertNull(source.requestTile(5, 16, 8));
		assertNull(source.requestTile(3, 5, 3));
		// each request closes the file it opened
		assertFalse(((RandomAccessFile) MapTestBase.field(source, "aaRandomAccessFile")).getFD().valid());
	}

	@Test
	public void passwordShiftsTheStoredOffsets() throws Exception {
		File shifted = map(7);
		assertNotNull(new TileSource(shifted.getPath(), 7, null).requestTile(4, 9, 4));
		// a fresh source's descriptor of the tile points at the tile's own bytes
		AssetFileDescriptor tile = new TileSource(shifted.getPath(), 7, null).getAssetFileDescriptor(new com.bravelix.map.tilesource.Tile(4, 9, 4));
		byte[] bytes = new byte[(int) tile.getLength()];
		try (RandomAccessFile file = new RandomAccessFile(shifted, "r")) {
			file.seek(tile.getStartOffset());
			file.readFully(bytes);
		}
		tile.close();
		assertArrayEquals(MapFiles.png(0x123456), bytes);
		// read without the password, the last tile's range runs past the file's end
		assertNull(new TileSource(shifted.getPath(), 0, null).requestTile(4, 9, 4));
	}

	@Test
	public void missingTileFallsBackToAQuarterOfItsParent() throws Exception {
		String[] paths = {tmp.newFile().getPath(), map(0).getPath()};
		new TileSource(paths[1], 0, null);
		BitmapMultipleFileSource source = new BitmapMultipleFileSource("test", new String[] {paths[1]}, 0, null);
		source.initialize();
		// zoom 4 tile (10, 5) is not in the file; its parent (5, 2) at zoom 3 is
		Bitmap quarter = source.getBitmap(new Tile("test", 4, 10, 5));
		assertEquals(256, quarter.getWidth());
		// neither the tile (10, 7) nor its parent (5, 3) has data
		assertNull(source.getBitmap(new Tile("test", 4, 10, 7)));
		// the fallback goes one zoom level down only
		assertNull(source.getBitmap(new Tile("test", 5, 20, 10)));
		// a file that is not a map fails the source's start, but the map after it still serves
		BitmapMultipleFileSource broken = new BitmapMultipleFileSource("test", paths, 0, null);
		assertEquals(false, broken.initialize());
		assertEquals(256, broken.getBitmap(new Tile("test", 4, 10, 5)).getWidth());
	}

	@Test
	public void srtmHeightsAreInterpolatedAndVoidsFilled() throws Exception {
		// heights rise by one metre a column; the sample at row 600, column 20 is void
		MapFiles.hgt(tmp.getRoot(), "N31E035.hgt", (row, col) -> row == 600 && col == 20 ? -32768 : col);
		SrtmReader.setSrtmPath("file://" + tmp.getRoot().getPath());

		assertEquals(10.25f, SrtmReader.srtmHeight(31.5f, 35f + 10.25f / 1200), 0.01f);
		// a void takes the highest of its valid neighbours
		assertEquals(19f, SrtmReader.srtmHeight(31.5f, 35f + 19.5f / 1200), 0.01f);
		// a place without a file has height 0
		assertEquals(0f, SrtmReader.srtmHeight(40.5f, 35.5f), 0f);
	}
}
