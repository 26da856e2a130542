/*
 * Keeps a SQLite copy of area and device lists, with every field stored as a text column, plus a
 * table of alarm ids. The list methods replace a whole table in one transaction and read it back
 * in insert order as maps keyed by column name, while the lookups query a single device by DevId.
 * Every public method closes the helper's database when done, so each call opens it again and no
 * connection is held between calls.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Local copy of the account's areas and devices (the plain string fields of Pat/GetAreaList and
 * Pat/GetDevList items) and the ids of the alarms already received by push.
 */
public class MaDataBase extends SQLiteOpenHelper {

	private static final String DB_NAME = "MaDataBase.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_AREA = "Area";
	private static final String TABLE_DEVICE = "Device";
	private static final String TABLE_ALARM_ID = "AlarmId";

	// 区域字段
	private static final String[] AREA_COLUMNS = { "NodeId", "ParentId", "NodeName" };
	// 设备字段
	private static final String[] DEVICE_COLUMNS = { "DevId", "DevAlias", "DevType", "DevState", "AlarmState",
			"Channels", "P2pId", "P2pUserPwd", "ParentId", "NodeId" };

	public MaDataBase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql(TABLE_AREA, AREA_COLUMNS));
		db.execSQL(createTableSql(TABLE_DEVICE, DEVICE_COLUMNS));
		// AlarmId is the primary key, so a repeated id cannot be stored twice; isInsertAlarmId
		// relies on this.
		db.execSQL("CREATE TABLE " + TABLE_ALARM_ID + " (AlarmId TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int s32OldVersion, int s32NewVersion) {
		// Any version change drops all three tables, so the cached lists and the received alarm
		// ids start empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM_ID);
		onCreate(db);
	}

	private static String createTableSql(String strTable, String[] arrayColumns) {
		// The _id column gives each row its insert order, which fetchAll sorts by; every data
		// column is TEXT.
		StringBuilder sb = new StringBuilder("CREATE TABLE " + strTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String strColumn : arrayColumns) {
			sb.append(", ").append(strColumn).append(" TEXT");
		}
		return sb.append(")").toString();
	}

	/**
	 * Replaces the stored areas by the list.
	 */
	public void insertAreaInfo(List<HashMap<String, Object>> listMapArea) {
		replaceAll(TABLE_AREA, AREA_COLUMNS, listMapArea);
	}

	/**
	 * Replaces the stored devices by the list.
	 */
	public void insertDeviceInfo(List<HashMap<String, Object>> listMapDevice) {
		replaceAll(TABLE_DEVICE, DEVICE_COLUMNS, listMapDevice);
	}

	public List<HashMap<String, Object>> fetchAreaAllData() {
		return fetchAll(TABLE_AREA, AREA_COLUMNS);
	}

	public List<HashMap<String, Object>> fetchDeviceAllData() {
		return fetchAll(TABLE_DEVICE, DEVICE_COLUMNS);
	}

	// 设备是否存在
	public boolean isExistDevId(String strDevId) {
		// A null id answers false without opening the database.
		if (strDevId == null) {
			return false;
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_DEVICE, new String[] { "DevId" }, "DevId = ?", new String[] { strDevId },
				null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * The alias of the device, "" when it is not stored.
	 */
	public String getDevAlias(String strDevId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_DEVICE, new String[] { "DevAlias" }, "DevId = ?",
				new String[] { strDevId }, null, null, null);
		try {
			// No matching row and a stored null alias both give "".
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return "";
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * Stores an alarm id. True when it was new, false when it was stored already.
	 */
	public boolean isInsertAlarmId(String strAlarmId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("AlarmId", strAlarmId);
		try {
			// A duplicate id is ignored rather than raising an error, and insertWithOnConflict
			// then returns -1, which reads as false.
			return db.insertWithOnConflict(TABLE_ALARM_ID, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		} finally {
			close();
		}
	}

	private void replaceAll(String strTable, String[] arrayColumns, List<HashMap<String, Object>> listMap) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so readers see either the old
			// table or the full new one. A value that is not a String throws before
			// setTransactionSuccessful, and the old rows stay.
			db.delete(strTable, null, null);
			for (HashMap<String, Object> hmData : listMap) {
				ContentValues values = new ContentValues();
				for (String strColumn : arrayColumns) {
					// A key missing from the map stores NULL, which fetchAll later leaves out of
					// that row's map.
					values.put(strColumn, (String) hmData.get(strColumn));
				}
				db.insert(strTable, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	// 按存入顺序取出, 只放有值的字段
	private List<HashMap<String, Object>> fetchAll(String strTable, String[] arrayColumns) {
		List<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(strTable, arrayColumns, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> hmData = new HashMap<String, Object>();
				for (int i = 0; i < arrayColumns.length; i++) {
					// Cursor column i matches arrayColumns[i] because the same array was the
					// projection; a device stored without DevAlias comes back with no DevAlias key
					// at all.
					if (!cursor.isNull(i)) {
						hmData.put(arrayColumns[i], cursor.getString(i));
					}
				}
				listMap.add(hmData);
			}
		} finally {
			cursor.close();
			close();
		}
		return listMap;
	}
}
