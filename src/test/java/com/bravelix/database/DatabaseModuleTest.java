package com.bravelix.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sqlcipher.SQLException;

import org.appcelerator.kroll.KrollInvocation;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiFileProxy;
import org.appcelerator.titanium.io.TiFileFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseModuleTest {
	private final DatabaseModule module = new DatabaseModule();

	/**
	 * Runs a query, asserts it has a first row, and returns that row's first column after closing
	 * the rows; the database itself stays open.
	 */
	private static Object single(TiDatabaseProxy db, String sql, Object... args) {
		TiDatabaseProxy.ResultSetProxy rows = db.execute(sql, args);
		assertTrue(rows.isValidRow());
		Object value = rows.field(0);
		rows.close();
		return value;
	}

	@Test
	public void openWriteReopenRead() throws Exception {
		TiDatabaseProxy db = module.open("notes", "pw");
		assertEquals("notes", db.getName());
		// CREATE is not a query, so execute runs it and returns null.
		assertNull(db.execute("CREATE TABLE note (id INTEGER, text TEXT)"));
		db.execute("INSERT INTO note VALUES (?, ?)", 1, "first");
		db.execute("INSERT INTO note VALUES (?, ?)", 2, "second");
		db.close();

		File file = TiApplication.getInstance().getDatabasePath("notes");
		assertTrue(file.isFile());
		// Encrypted: the plain SQLite header and the text are not in the file.
		String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps every byte to one char, so these searches see the raw file bytes.
		assertFalse(raw.startsWith("SQLite format 3"));
		assertFalse(raw.contains("second"));

		db = module.open("notes", "pw");
		TiDatabaseProxy.ResultSetProxy rows = db.execute("SELECT id, text FROM note ORDER BY id");
		// Integer columns come back from field as Long, hence 1L rather than 1.
		assertEquals(1L, rows.field(0));
		assertEquals("first", rows.fieldByName("text"));
		assertTrue(rows.next());
		assertEquals("second", rows.fieldByName("text"));
		// After the last row, next returns false and the cursor is past the end, so isValidRow
		// turns false.
		assertFalse(rows.next());
		assertFalse(rows.isValidRow());
		rows.close();
		db.close();
	}

	@Test
	public void wrongPasswordFailsAndIsLogged() {
		module.open("secret", "right").execute("CREATE TABLE t (v INTEGER)");
		// Clears earlier log entries so that only the failing open's messages are searched.
		ShadowLog.clear();
		try {
			module.open("secret", "wrong");
			fail("opened with the wrong password");
		} catch (SQLException e) {
			boolean logged = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TiDatabase")) {
				// One matching error entry is enough; the flag is ORed over every entry under the
				// tag.
				logged |= item.type == Log.ERROR && item.msg.startsWith("Error opening database: secret");
			}
			assertTrue(logged);
		}
	}

	@Test
	public void boundValueWithQuoteStaysAValue() {
		TiDatabaseProxy db = module.open("quotes", "pw");
		db.execute("CREATE TABLE t (v TEXT)");
		String value = "x'); DROP TABLE t; --";
		db.execute("INSERT INTO t VALUES (?)", value);
		assertEquals(value, single(db, "SELECT v FROM t WHERE v = ?", value));
		// A count of one shows that the quoted text was stored as data and that the table still
		// exists.
		assertEquals(1L, single(db, "SELECT count(*) FROM t"));
		db.close();
	}

	@Test
	public void fileProxyOpensExistingFileForWriting() {
		module.open("existing", "pw").execute("CREATE TABLE t (v INTEGER)");
		File file = TiApplication.getInstance().getDatabasePath("existing");
		TiFileProxy proxy = new TiFileProxy(TiFileFactory.createTitaniumFile(file.getPath(), false));

		TiDatabaseProxy db = module.open(proxy, "pw");
		assertEquals(0L, single(db, "SELECT count(*) FROM t"));
		db.execute("INSERT INTO t VALUES (1)");
		db.close();
		// Reopening by name sees the row written through the proxy, so both paths reach the same
		// file.
		assertEquals(1L, single(module.open("existing", "pw"), "SELECT count(*) FROM t"));

		TiFileProxy missing = new TiFileProxy(TiFileFactory.createTitaniumFile(file.getPath() + "-none", false));
		try {
			module.open(missing, "pw");
			fail("opened a missing file");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void installCopiesOnceThenOpensTheExistingOne() throws Exception {
		File bundled = new File(TiApplication.getInstance().getFilesDir(), "seed/places.db");
		bundled.getParentFile().mkdirs();
		// The seed is built directly with SQLCipher under the same password, so the installed copy
		// opens with "pw".
		TiDatabaseProxy seed = new TiDatabaseProxy(net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(bundled.getPath(), "pw", null));
		seed.execute("CREATE TABLE place (name TEXT)");
		seed.execute("INSERT INTO place VALUES ('Jerusalem')");
		seed.close();
		// The url is resolved against the calling script's folder.
		KrollInvocation invocation = new KrollInvocation("file://" + bundled.getParentFile().getParent() + "/lib/caller.js");

		// With caller.js in <files>/lib, "../seed/places.db" resolves to <files>/seed/places.db,
		// the file written above.
		TiDatabaseProxy db = module.install(invocation, "../seed/places.db", "places", "pw");
		assertEquals("Jerusalem", single(db, "SELECT name FROM place"));
		db.execute("INSERT INTO place VALUES ('Haifa')");
		db.close();
		byte[] installed = Files.readAllBytes(TiApplication.getInstance().getDatabasePath("places").toPath());

		db = module.install(invocation, "../seed/places.db", "places", "pw");
		assertEquals(2L, single(db, "SELECT count(*) FROM place"));
		db.close();
		// Identical bytes and a count of 2 show that the second install kept the existing database
		// and did not copy the seed again.
		assertArrayEquals(installed, Files.readAllBytes(TiApplication.getInstance().getDatabasePath("places").toPath()));
	}
}
