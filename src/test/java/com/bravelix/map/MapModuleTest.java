/*
 * Checks the storage queries of MapModule and Environment2Module under Robolectric, and
 * MapModule's zip extraction. Storage tests register volume statistics with ShadowStatFs, call
 * StorageOptions.determineStorageOptions to rebuild the static volume list, and only then read
 * paths and sizes from both modules. The expected sizes are block counts times 4096 bytes. Zip
 * tests build archives in a temporary folder and check what extractZip leaves on disk.
 */
package com.bravelix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravelix.environment2.Environment2Module;
import com.bravelix.map.util.StorageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MapModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final MapModule module = new MapModule();
	private final Environment2Module environment2 = new Environment2Module();

	@Test
	public void storageWithoutRemovableVolume() {
		String primary = Environment.getExternalStorageDirectory().getPath();
		// The counts are total, free and available blocks; the module is expected to give the
		// total for false and the available count for true.
		ShadowStatFs.registerStats(primary, 1000, 300, 250);
		StorageOptions.determineStorageOptions();

		assertEquals(1, StorageOptions.count);
		assertEquals(primary, module.getInternalFlashPath());
		assertNull(module.getExternalSdCardPath());
		assertEquals(1000L * 4096, module.getInternalFlashSize(false));
		assertEquals(250L * 4096, module.getInternalFlashSize(true));
		assertEquals(0L, module.getExternalSdCardSize(true));

		assertEquals(primary, environment2.getInternalFlashDirectory());
		assertNull(environment2.getSdCardDirectory());
		// 250 × 4096 = 1024000 bytes is under one MiB, so the integer result is 0.
		assertEquals(250 * 4096 / 1048576, environment2.getInternalFlashAvailableMb());
		assertEquals(0, environment2.getSdCardAvailableMb());
	}

	/** A device with an SD card: the app's files folder on the card comes second. */
	@Implements(className = "android.app.ContextImpl")
	public static class DeviceWithSdCard extends ShadowContextImpl {
		/**
		 * Static because Robolectric creates the shadow itself; the test sets it before the
		 * storage scan.
		 */
		static File appDirOnCard;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// The first folder is the usual external files folder and the second the card's, as on
			// a device with one removable volume.
			return new File[] {getExternalFilesDir(type), appDirOnCard};
		}
	}

	@Test
	@Config(shadows = DeviceWithSdCard.class)
	public void storageWithRemovableVolume() {
		String card = tmp.getRoot().getPath() + "/sdcard1";
		File appDirOnCard = new File(card, "Android/data/com.bravelix.bravelix/files");
		appDirOnCard.mkdirs();
		DeviceWithSdCard.appDirOnCard = appDirOnCard;
		// Stats go on the card's root, which is the path the module reports.
		ShadowStatFs.registerStats(card, 2000, 1000, 512);
		StorageOptions.determineStorageOptions();
		// A second scan must not add the card again, so count stays 2.
		StorageOptions.determineStorageOptions();

		assertEquals(2, StorageOptions.count);
		// The primary volume stays in slot 0 and is not counted as external.
		assertFalse(StorageOptions.typeIsExternal[0]);
		assertEquals(card, module.getExternalSdCardPath());
		assertEquals(512L * 4096, module.getExternalSdCardSize(true));
		assertEquals(2000L * 4096, module.getExternalSdCardSize(false));

		// Environment2Module reports the app folder on the card, so that folder gets stats too:
		// 512 × 4096 = 2097152 bytes is 2 MiB.
		ShadowStatFs.registerStats(appDirOnCard, 2000, 1000, 512);
		assertEquals(appDirOnCard.getPath(), environment2.getSdCardDirectory());
		assertEquals(2, environment2.getSdCardAvailableMb());
	}

	@Test
	public void removablePrimaryStorageIsExternal() {
		// Once the primary volume is removable, the module is expected to report it as the SD card
		// and to have no internal path.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		StorageOptions.determineStorageOptions();
		assertNull(module.getInternalFlashPath());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), module.getExternalSdCardPath());
	}

	private File zip(String... namesAndContents) throws Exception {
		File zip = tmp.newFile("maps.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments come in name and content pairs and must be even in number; a null content
			// writes an entry with no bytes, as for the folder entry srtm/.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				if (namesAndContents[i + 1] != null) {
					out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void extractZipWritesFilesAndFolders() throws Exception {
		File zip = zip("israel.map", "tiles", "srtm/", null, "srtm/N31E035.hgt", "heights", "tracks/2024/day1.gpx", "track");
		File out = new File(tmp.getRoot(), "out");

		module.extractZip("file://" + zip.getPath(), "file://" + out.getPath());
		// a file whose folders have no entries of their own
		assertTrue(new File(out, "tracks/2024/day1.gpx").isFile());

		assertEquals("tiles", new String(Files.readAllBytes(new File(out, "israel.map").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(out, "srtm").isDirectory());
		assertEquals("heights", new String(Files.readAllBytes(new File(out, "srtm/N31E035.hgt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void extractZipSkipsEntriesOutsideTheFolder() throws Exception {
		// ../out2/y lands beside the target in out2, whose path begins with the same characters as
		// out; the test expects it and ../x skipped while ok.txt is still written.
		File zip = zip("../x", "escaped", "../out2/y", "sibling", "ok.txt", "kept");
		File out = new File(tmp.getRoot(), "out");

		module.extractZip(zip.getPath(), out.getPath());

		assertFalse(new File(tmp.getRoot(), "x").exists());
		assertFalse(new File(tmp.getRoot(), "out2/y").exists());
		assertTrue(new File(out, "ok.txt").isFile());
	}

	@Test
	public void extractZipOfAMissingFileWritesNothing() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		module.extractZip(new File(tmp.getRoot(), "none.zip").getPath(), out.getPath());
		// No target folder is created when the archive is missing.
		assertFalse(out.exists());
	}
}
