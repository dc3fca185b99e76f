/*
 * Replacement for SQLCipher for Android (served only as Android-native code, which can't load on
 * a desktop JVM): only the members that this project calls. It hands on to SQLite with
 * SQLCipher-compatible encryption (io.github.willena:sqlite-jdbc), so the password really
 * encrypts the file and a wrong one fails.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {
	public static final int OPEN_READONLY = 0x00000001;
	public static final int CREATE_IF_NECESSARY = 0x10000000;

	/** Makes the cursors of queries; the replacement always makes its own. */
	public interface CursorFactory {
	}

	private final String path;
	private Connection connection;

	private SQLiteDatabase(String path, Connection connection) {
		this.path = path;
		this.connection = connection;
	}

	/** The native libraries come with the JDBC driver, which loads them itself. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		if ((flags & CREATE_IF_NECESSARY) == 0 && !new File(path).isFile()) {
			throw new SQLException("unable to open database file: " + path, null);
		}
		try {
			String url = "jdbc:sqlite:file:" + path + "?cipher=sqlcipher&legacy=4&key="
					+ URLEncoder.encode(password == null ? "" : password, "UTF-8")
					+ ((flags & OPEN_READONLY) != 0 ? "&mode=ro" : "");
			Connection connection = DriverManager.getConnection(url);
			// The key is only checked when the file is first read.
			connection.createStatement().executeQuery("SELECT count(*) FROM sqlite_master").close();
			return new SQLiteDatabase(path, connection);
		} catch (java.sql.SQLException | UnsupportedEncodingException e) {
			throw new SQLException("file is not a database or the key is wrong: " + path + ": " + e.getMessage(), e);
		}
	}

	public String getPath() {
		return path;
	}

	public boolean isOpen() {
		return connection != null;
	}

	/** Runs a query with its values bound as parameters; the rows are read into the cursor. */
	public Cursor rawQuery(String sql, Object[] bindArgs) {
		try (PreparedStatement statement = prepare(sql, bindArgs); ResultSet rows = statement.executeQuery()) {
			ResultSetMetaData meta = rows.getMetaData();
			String[] columns = new String[meta.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = meta.getColumnLabel(i + 1);
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			while (rows.next()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = rows.getObject(i + 1);
				}
				cursor.addRow(row);
			}
			return cursor;
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** Runs a statement that yields no rows, with its values bound as parameters. */
	public void execSQL(String sql, Object[] bindArgs) {
		try (PreparedStatement statement = prepare(sql, bindArgs)) {
			statement.execute();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private PreparedStatement prepare(String sql, Object[] bindArgs) throws java.sql.SQLException {
		if (connection == null) {
			throw new IllegalStateException("database " + path + " is closed");
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
			statement.setObject(i + 1, bindArgs[i]);
		}
		return statement;
	}

	public void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			connection = null;
		}
	}
}
