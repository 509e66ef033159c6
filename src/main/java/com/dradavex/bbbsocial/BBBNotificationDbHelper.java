/*
 * Keeps each scheduled local notification as one row of a SQLite table so its alarm can be rebuilt
 * later. The scheduler records a row just before it sets the alarm. The reschedule pass reads
 * every row back and hands each one to the scheduler again, which skips any id whose pending alarm
 * already exists. Cancelling deletes the row by id, and startup deletes rows whose time has
 * passed. The integer id is not declared unique in the table, so each insert first checks whether
 * that id is already stored.
 */
package com.dradavex.bbbsocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BBBNotificationDbHelper extends SQLiteOpenHelper {
	
	/**
	 * onUpgrade does nothing, so changing the column list below affects only databases that are
	 * newly created.
	 */
	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "bbb_notifications.db";

	public static final String DICTIONARY_TABLE_NAME = "alarm_lookup";
	
	/**
	 * Booleans are stored as 0 or 1 in the TINYINT columns, and the time as epoch milliseconds.
	 * SQLite accepts these declared types through type affinity.
	 */
	private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + DICTIONARY_TABLE_NAME + " (" +
                    BBBNotificationDataKeys.ID_KEY + " INT, " +
                    BBBNotificationDataKeys.STRING_ID_KEY + " TEXT, " +
                    BBBNotificationDataKeys.TITLE_KEY + " TEXT, " +
                    BBBNotificationDataKeys.MESSAGE_KEY + " TEXT, " +
                    BBBNotificationDataKeys.TICKER_KEY + " TEXT, " +
                    BBBNotificationDataKeys.COLOR_KEY + " INT, " +
                    BBBNotificationDataKeys.SOUND_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.VIBRATE_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.LIGHTS_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.l_ICON_KEY + " TEXT, " +
                    BBBNotificationDataKeys.S_ICON_KEY + " TEXT, " +
                    BBBNotificationDataKeys.BUNDLE_KEY + " TINYTEXT" + ", " +
                    BBBNotificationDataKeys.TIME_KEY + " BIGINT);";
	
	BBBNotificationDbHelper( Context context ) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}
	
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(DICTIONARY_TABLE_CREATE);
    }
	
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Inserts only when no row has this id. A second call with the same id keeps the first row's
	 * fields, and the insert result is not checked.
	 */
	public void RecordScheduledNotification(int id, String stringId, long time, 
			String title, String message,  String ticker, 
			boolean sound, boolean vibrate, boolean lights, 
			String large_icon, String small_icon, int color,
			String bundle)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		if( false == rowWithIdExists( db, id ) )
		{
			ContentValues values = new ContentValues();
			values.put( BBBNotificationDataKeys.ID_KEY, id );
			values.put( BBBNotificationDataKeys.STRING_ID_KEY, stringId );
			values.put( BBBNotificationDataKeys.TITLE_KEY, title );
			values.put( BBBNotificationDataKeys.MESSAGE_KEY, message );
			values.put( BBBNotificationDataKeys.TICKER_KEY, ticker );
			values.put( BBBNotificationDataKeys.COLOR_KEY, color );
			values.put( BBBNotificationDataKeys.SOUND_KEY, (sound ? 1 : 0 ));
			values.put( BBBNotificationDataKeys.VIBRATE_KEY, (vibrate ? 1 : 0) );
			values.put( BBBNotificationDataKeys.LIGHTS_KEY, (lights ? 1 : 0) );
			values.put( BBBNotificationDataKeys.l_ICON_KEY,  large_icon );
			values.put( BBBNotificationDataKeys.S_ICON_KEY,  small_icon );
			values.put( BBBNotificationDataKeys.BUNDLE_KEY, bundle );
			values.put( BBBNotificationDataKeys.TIME_KEY, time );
		
			db.insert(DICTIONARY_TABLE_NAME, null, values);
		}
			
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 when the id was never recorded. The id is an
	 * int, so joining it into the clause yields plain numeric SQL.
	 */
	public int RemoveNotification(int id) 
	{ 
		
		SQLiteDatabase db = getReadableDatabase();
		
		return db.delete(DICTIONARY_TABLE_NAME, 
				BBBNotificationDataKeys.ID_KEY + "=" + String.valueOf(id), 
				null);
	}
	
	/**
	 * Reads every row and schedules it again with the given context. A stored 1 maps to true and
	 * any other value to false. Rows whose time has already passed are still passed on. The
	 * scheduler records the row again, and that insert is skipped by the id check.
	 */
	public void RescheduleNotifications(Context context)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cur = db.query(DICTIONARY_TABLE_NAME, 
				null, null, null, null, null, null);
		while(cur.moveToNext())
		{
			int id = cur.getInt(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.ID_KEY));
			String stringId = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.STRING_ID_KEY));
			String ticker = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.TICKER_KEY));
			String title = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.TITLE_KEY));
			String message = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.MESSAGE_KEY));
			int color = cur.getInt(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.COLOR_KEY));
			boolean sound = (cur.getInt(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.SOUND_KEY)) == 1);
			boolean vibrate = (cur.getInt(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.VIBRATE_KEY)) == 1);
			boolean lights = (cur.getInt(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.LIGHTS_KEY)) == 1);
			String large_icon = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.l_ICON_KEY));
			String small_icon = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.S_ICON_KEY));
			String bundle = cur.getString(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.BUNDLE_KEY));
			long time = cur.getLong(cur.getColumnIndexOrThrow(BBBNotificationDataKeys.TIME_KEY));
			
			BBBNotifications.scheduleLocalNotification(id, stringId, time, 
					title, message,  ticker, 
					sound, vibrate, lights, 
					large_icon, small_icon, color, bundle,
					context );

		}
		
		cur.close();
	}
	
	/**
	 * Deletes rows whose time is strictly earlier than the current epoch milliseconds. For
	 * example, a row at 1000 is removed when the clock reads 2000, while a row at exactly the
	 * current time stays.
	 */
	public void CleanOutOldNotifications()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		db.delete(DICTIONARY_TABLE_NAME, 
				BBBNotificationDataKeys.TIME_KEY + "<" + System.currentTimeMillis(), 
				null);
	}
	
	
	/**
	 * Runs a distinct query on the id column only and returns true when at least one row matches.
	 */
	boolean rowWithIdExists( SQLiteDatabase database, int id ){
	    boolean ret = false;
	    String where_clause = null;
	    String[] where_vals = null;

	    where_clause = BBBNotificationDataKeys.ID_KEY;
	    where_clause += "=" +  Integer.toString(id);

	    String[] columns = { BBBNotificationDataKeys.ID_KEY };

	    Cursor c = database.query(true, DICTIONARY_TABLE_NAME, columns, where_clause, 
        where_vals, null, null, null, null, null);

	    ret = c.getCount() > 0;
	    c.close();
	    return ret;
	}
}
