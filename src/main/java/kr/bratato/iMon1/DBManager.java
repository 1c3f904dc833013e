/*
 * Base for SQLite helpers: subclasses supply the database through createDBOpenHelper, and query
 * and execSQL open it on first use. init stores the context for subclasses.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public abstract class DBManager {
	protected SQLiteDatabase _db = null;
	protected Context _context = null;
	
	protected DBManager() {
	}

	public void init(Context context) {
		_context = context;
	}
	
	/**
	 * Setting _db to null lets the next query or execSQL reopen the database.
	 */
	public void close() {
		if (isOpened()) {
			_db.close();
			_db = null;
		}
	}
	
	/**
	 * Opens at most once. A SQLiteException leaves _db null and goes on to the caller.
	 */
	protected void open() {
		if (_db == null) {
			try {
				_db = createDBOpenHelper();
			} catch (SQLiteException e) {
				throw(e);
			}
		}
	}
	
	protected boolean isOpened() {
		return (_db != null);
	}

	protected Cursor query(String sql, String[] selectionArgs) throws SQLException {
		if (!isOpened()) {
			open();
		}
		
		return _db.rawQuery(sql, selectionArgs);
	}
	
	protected void execSQL(String sql, Object[] bindArgs) throws SQLException {
		if (!isOpened()) {
			open();
		}

		try {
			_db.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			throw(e);
		}
	}

	/**
	 * Needs an open database; before open() or after close(), _db is null.
	 */
	protected String path() {
		return _db.getPath();
	}
	
	protected abstract SQLiteDatabase createDBOpenHelper();
}
