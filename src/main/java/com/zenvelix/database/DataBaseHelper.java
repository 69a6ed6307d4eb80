/*
 * Manages the zenvelix.db SQLite file through SQLiteOpenHelper. That class calls onCreate to build
 * eight tables on first open, and calls onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.zenvelix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * onCreate runs only when zenvelix.db does not exist yet.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "zenvelix.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, and since
	 * onUpgrade does nothing, their tables keep their old columns.
	 */
	private static final int DATABASE_VERSION = 2;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("DataBaseHelper", "数据库创建");
		// SQLite gives VCHAR columns text affinity and does not enforce the declared lengths, so
		// longer strings are stored whole, while DATETIME columns get numeric affinity.
		db.execSQL("CREATE TABLE IF NOT EXISTS device_data("
				+ "DID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "DDateTime DATETIME,"
				+ "DAddress VCHAR(16), "
				+ "Temperature INTEGER, "
				+ "Humidity INTEGER, "
				+ "Battery INTEGER, " + "Status VCHAR(4))");
		// This table has no primary key, so repeated inserts for one address add duplicate rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS device_config("
				+ "DAddress VCHAR(16)," + "DName VCHAR(10),"
				+ "HVersion VCHAR(10)," + "SVersion VCHAR(10))");
		db.execSQL("CREATE TABLE IF NOT EXISTS diaper_change("
				+ "DID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "SDateTime DATETIME," + "EDateTime DATETIME,"
				+ "DAddress VCHAR(16)," + "PeeCount INTEGER)");

		db.execSQL("CREATE TABLE IF NOT EXISTS need_data("
				+ "DID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "DDateTime DATETIME,"
				+ "DAddress VCHAR(16), "
				+ "Temperature INTEGER, "
				+ "Humidity INTEGER)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS config_data("
				+ "type INTEGER, "
				+ "music VCHAR(512))");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS notify_data("
				+ "notifyId INTEGER, "
				+ "notifyTimes INTEGER)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS fans_data("
				+ "fans INTEGER, "
				+ "attention INTEGER)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS msg_data("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "msg VCHAR(200)," + "type VCHAR(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
