/*
 * Exposes SQLCipher-encrypted databases to JavaScript as TiDatabaseProxy objects, plus integer
 * field-type constants. open accepts either a file proxy, which it uses at that file's path, or a
 * name, which it resolves in the app's databases folder and creates if missing. install first
 * looks for a database with the same name; if there is none, it copies a source file into that
 * folder. In both cases it then calls open with the name, so the opened file is the one that was
 * found or copied. Both methods log failures and rethrow them.
 */
package com.bravelix.database;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.appcelerator.kroll.KrollInvocation;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiContext;
import org.appcelerator.titanium.TiFileProxy;
import org.appcelerator.titanium.io.TiBaseFile;
import org.appcelerator.titanium.io.TiFileFactory;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUrl;

@Kroll.module
public class DatabaseModule extends KrollModule
{

	// Standard Debugging variables
	private static final String TAG = "TiDatabase";

	/**
	 * enum FieldType
	 */

	@Kroll.constant
	public static final int FIELD_TYPE_UNKNOWN = -1;
	/**
	 * The known field types are numbered 0 to 3, and FIELD_TYPE_UNKNOWN above is -1.
	 */
	@Kroll.constant
	public static final int FIELD_TYPE_STRING = 0;
	@Kroll.constant
	public static final int FIELD_TYPE_INT = 1;
	@Kroll.constant
	public static final int FIELD_TYPE_FLOAT = 2;
	@Kroll.constant
	public static final int FIELD_TYPE_DOUBLE = 3;


	/**
	 * Loads the SQLCipher native libraries on every call and then branches on the argument type.
	 * Only the name branch creates a missing file, and only that branch passes the name and
	 * password on to the proxy.
	 */
	@Kroll.method(runOnUiThread = false)
	public TiDatabaseProxy open(Object file, String password)
	{

		TiDatabaseProxy dbp = null;
		try {
			SQLiteDatabase.loadLibs(TiApplication.getInstance());
			if (file instanceof TiFileProxy) {
				TiFileProxy tiFile = (TiFileProxy) file;
				String name = tiFile.getBaseFile().getNativeFile().getAbsolutePath();
				Log.e(TAG, "Opening database from filesystem: " + name);
				Log.e(TAG, "e1");
				// 16 opens it for reading and writing, without localized collators.
				SQLiteDatabase db = SQLiteDatabase.openDatabase(name, password, null, 16);
				Log.e(TAG, "e2");
				dbp = new TiDatabaseProxy( db);
			} else {
				//Opens if exist if not creates
				Log.e(TAG, "e3");
				String name = TiConvert.toString(file);
				// A name opens the database in the app's databases folder, where install puts it.
				File path = TiApplication.getInstance().getDatabasePath(name);
				// Creates the databases folder first, because opening the file creates the file
				// itself but not its parent directories.
				path.getParentFile().mkdirs();
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), password, null);
				dbp = new TiDatabaseProxy(name, password, db);
			}

			return dbp;
		} catch (SQLException e) {
			// If the proxy was not yet built, the message falls back to String.valueOf(file). The
			// exception is rethrown after it is logged.
			String msg = "Error opening database: " + (dbp != null ? dbp.getName() : String.valueOf(file)) + " msg=" + e.getMessage();
			Log.e(TAG, msg, e);
			throw e;
		}

	}

	/**
	 * An existing database of that name is opened without copying, so install never overwrites one
	 * that is already in place.
	 */
	@Kroll.method(runOnUiThread = false)
	public TiDatabaseProxy install(KrollInvocation invocation, String url, String name, String password) throws IOException
	{

		try {
			Context ctx = TiApplication.getInstance();
			TiDatabaseProxy dbp = null;

			String dbs[] = ctx.databaseList();
			for (String db : dbs) {
				// The match is exact and case-sensitive against the file names in the app's
				// databases folder.
				if (db.equals(name)) {
					dbp = open(name, password);
					return dbp;
				}
			}

			File dbpath = ctx.getDatabasePath(name);
			Log.d(TAG, "db path is = " + dbpath, "DEBUG_MODE");
			Log.d(TAG, "db url is = " + url, "DEBUG_MODE");
			TiUrl base_url = TiUrl.createProxyUrl(invocation.getSourceUrl());
			// A relative url is resolved against the location of the script that made the call,
			// not against the app root.
			String path = TiUrl.resolve(base_url.baseUrl, url, null);
			TiBaseFile srcdb = TiFileFactory.createTitaniumFile(path, false);
			Log.d(TAG, "new url is = " + url, "DEBUG_MODE");
			InputStream is = null;
			OutputStream os = null;
			// The file is copied in chunks of up to 8096 bytes. read returns -1 at end of stream,
			// and each write uses count, so a short final chunk is written at its real length.
			byte[] buf = new byte[8096];
			try {
				dbpath.getParentFile().mkdirs();
				is = new BufferedInputStream(srcdb.getInputStream());
				os = new BufferedOutputStream(new FileOutputStream(dbpath));
				int count = -1;
				while ((count = is.read(buf)) != -1) {
					os.write(buf, 0, count);
				}
			} finally {
				// Each close has its own try, so a failure closing the input still lets the output
				// close. Closing os also flushes the bytes still buffered. If a stream was never
				// opened, the resulting NullPointerException is swallowed here as well.
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
				try {
					os.close();
				} catch (Exception e) {
					// ignore

				}
			}
			// The name is passed as a String, so open takes its name branch and opens
			// getDatabasePath(name), the same path the copy just wrote to.
			dbp = open(name, password);
			return dbp;
		} catch (SQLException e) {
			String msg = "Error installing database: " + name + " msg=" + e.getMessage();
			Log.e(TAG, msg, e);
			throw e;
		} catch (IOException e) {
			String msg = "Error installing database: " + name + " msg=" + e.getMessage();
			Log.e(TAG, msg, e);
			throw e;
		}

	}

	// Methods for CommonJS Module Lifecycle
    public static void onAppCreate(TiApplication app) {

		// Called once from BravelixApplication.onCreate at startup, and it only logs.
		Log.d(TAG, "inside onAppCreate");
	}

	public DatabaseModule() {
		super();
    }
	
    public DatabaseModule(TiContext tiContext) {
    	// The tiContext argument is not used; construction is the same as with the no-argument
    	// constructor.
    	this();
    }
	
}
