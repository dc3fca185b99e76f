package com.bravelix.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The script's handle on an open database: runs SQL with bound values and hands back the rows.
 */
public class TiDatabaseProxy
{
	private final String name;
	private final SQLiteDatabase db;

	public TiDatabaseProxy(String name, String password, SQLiteDatabase db)
	{
		this.name = name;
		this.db = db;
	}

	/** A database opened from a file carries its path as its name. */
	public TiDatabaseProxy(SQLiteDatabase db)
	{
		this(db.getPath(), null, db);
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Runs one statement with its values bound as parameters. A query (SELECT or PRAGMA) returns
	 * its rows; any other statement returns null.
	 */
	public ResultSetProxy execute(String sql, Object... args)
	{
		String verb = sql.trim().toLowerCase();
		if (verb.startsWith("select") || verb.startsWith("pragma")) {
			return new ResultSetProxy(db.rawQuery(sql, args));
		}
		db.execSQL(sql, args);
		return null;
	}

	public void close()
	{
		if (db.isOpen()) {
			db.close();
		}
	}

	/** Rows of a query, stepped through from the first. */
	public static class ResultSetProxy
	{
		private final Cursor cursor;

		ResultSetProxy(Cursor cursor)
		{
			this.cursor = cursor;
			cursor.moveToFirst();
		}

		public boolean isValidRow()
		{
			return !cursor.isClosed() && !cursor.isAfterLast() && cursor.getCount() > 0;
		}

		public boolean next()
		{
			return cursor.moveToNext();
		}

		public int getFieldCount()
		{
			return cursor.getColumnCount();
		}

		public Object field(int index)
		{
			switch (cursor.getType(index)) {
				case Cursor.FIELD_TYPE_NULL: return null;
				case Cursor.FIELD_TYPE_INTEGER: return cursor.getLong(index);
				case Cursor.FIELD_TYPE_FLOAT: return cursor.getDouble(index);
				case Cursor.FIELD_TYPE_BLOB: return cursor.getBlob(index);
				default: return cursor.getString(index);
			}
		}

		public Object fieldByName(String fieldName)
		{
			return field(cursor.getColumnIndexOrThrow(fieldName));
		}

		public void close()
		{
			cursor.close();
		}
	}
}
