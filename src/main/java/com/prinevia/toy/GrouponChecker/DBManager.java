/*
 * Opens the coupons.db SQLite file at version 3 and defines its coupons table. getInstance builds
 * one shared helper from the application context on its first call and returns that helper
 * afterwards, ignoring later arguments. resetInstance reuses the helper to delete every row, then
 * closes the database. Upgrading from below version 3 drops and recreates the table, discarding
 * stored coupons.
 */
package com.prinevia.toy.GrouponChecker;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBManager extends SQLiteOpenHelper {

	static final String DB = "coupons.db";
	static final int DB_VERSION = 3;
	static final String TABLE = "coupons";
	private static final String TAG = "GrouponChecker";
	private static final String COUPON_ID = "cid";
    private static final String COUPON_URL = "buy_url";
    private static DBManager m_instance = null;

	public DBManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DBManager(final Context context) {
		super(context, DB, null, DB_VERSION);
	}
	
	public static synchronized DBManager getInstance(final Context context, final String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		if (m_instance == null) {
			m_instance = new DBManager(context.getApplicationContext(), name, factory, version);
		}
		return m_instance;
	}
	
	public static synchronized DBManager resetInstance(final Context context, final String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		final DBManager helper = DBManager.getInstance(context.getApplicationContext(),
				name, factory, version);
		final SQLiteDatabase sdb = helper.getWritableDatabase();
		// Autoincrement ids start at 1, so this condition matches every row.
		final String sql = "delete from " + DBManager.TABLE + " where (_id >= 0)";
		try {
			sdb.execSQL(sql);
		} catch (SQLException se) {
			Log.e(TAG, se.toString());
		}
		sdb.close();	
		return m_instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Besides the fields CouponStatus holds, the table also has lat, lng, price, waribiki and
		// area columns.
		db.execSQL("create table " + 
				TABLE + 
				" (" + 
				"_id integer primary key autoincrement," +
				"cid text, " +
				"buy_url  text, " +
				"msg1  text, " +
				"msg2  text, " + 
				"flag integer , "+
				"time integer , " + 
				"endtime integer , " +  
				"priority integer , " +
				"max integer , " + 
				"sold integer , "+
				"lat real , "+
				"lng real , "+
				"newflag boolean"+
				", price integer" +
				", waribiki integer" +
				", area text" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other version pair leaves the schema unchanged.
		if ( oldVersion < 3 && newVersion == DB_VERSION) {
			// テーブルを削除して作り直す
			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(db);
				Log.d(TAG, "DBManager.onUpgrade(): DB update was completed.");
			} catch (SQLException se) {
				Log.e(TAG, se.toString());
			}
		}
	}
}
