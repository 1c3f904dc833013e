/*
 * Gives singleton access to a local SQLite table of notifications, which NotificationActivity
 * loads, replaces and appends to. The database is opened writable through
 * NotificationDBOpenHelper, which creates the table on first use; reads and statements go through
 * query() and execSQL() inherited from DBManager. Passwords are Base64-encoded on insert and
 * decoded by the reader.
 */
package kr.bratato.iMon1;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kr.bratato.base.Base64;

public class NotificationDBManager extends DBManager {
	
	private static NotificationDBManager _instance = null;
	
	private NotificationDBManager() {
	}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static NotificationDBManager getInstance() {
		if(_instance == null) {
			_instance = new NotificationDBManager();
		}
		return _instance;
	}
	
	@Override
	protected SQLiteDatabase createDBOpenHelper() {
		return new NotificationDBOpenHelper(_context).getWritableDatabase();
	}
	
	public Cursor getAllNotifications() {
		String sql = String.format("SELECT * FROM %s", "notifications");
		return query(sql, null);
	}
	
	/**
	 * Counts by opening the full cursor and closing it afterwards.
	 */
	public int getNotificationsCount() {
		Cursor cursor = getAllNotifications();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public boolean addNotification(Notification notification) {
		return addNotification(
				notification.name,
				notification.type,
				notification.channel,
				notification.datetime,
				notification.address,
				notification.port,
				notification.username,
				notification.password
				);
	}
	
	public boolean addNotification
		(
		String name,
		int type,
		int channel,
		String datetime,
		String address,
		int port,
		String username,
		String password
		)
	{
		// The leading null in the INSERT lets AUTOINCREMENT assign _id; the values follow the
		// column order of the CREATE TABLE.
		Object[] values = { name, type, channel, datetime, address, port,
				username, Base64.encodeBytes(password.getBytes()) };
		boolean ok;
		try {
			String sql = String.format("INSERT INTO %s VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)",
				"notifications");
			execSQL(sql, values);
			ok = true;
		} catch(SQLException e) {
			Log.v("App", e.toString());
			ok = false;
		}
		
		return ok;
	}
	
	public void deleteNotification(long id) {
		try {
			String sql = String.format("DELETE FROM %s WHERE _id = ?",
					"notifications");
			Object[] values = { id };
			// An SQLException ends the call without a return value or a log entry.
			execSQL(sql, values);
		} catch(SQLException e) {
		}
	}
	
	public void deleteNotificationAll() {
		try {
			String sql = String.format("DELETE FROM %s",
				"notifications");
			Object[] values = { };
			execSQL(sql, values);
			
			// VACUUM rebuilds the file after the delete so the emptied space is given back.
			String sql_v = String.format("VACUUM");
			execSQL(sql_v, values);
		} catch(SQLException e) {
			Log.v("App", e.toString());
		}
	}
	
	class NotificationDBOpenHelper extends SQLiteOpenHelper {

		public NotificationDBOpenHelper(Context context) {
			super(context, "notifications.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = String.format("CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT,%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
					"notifications",
					"name",
					"type",
					"channel",
					"datetime",
					"address",
					"port",
					"username",
					"password"
					);
			db.execSQL(sql);
		}

		/**
		 * Version 1 has no upgrade steps.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
