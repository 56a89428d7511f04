/*
 * Stores address records for shops in one local SQLite table and maps each row to and from an
 * AddressProperties object. The Android helper creates the table when the database is first opened
 * and rebuilds it whenever the version constant changes. Callers can insert rows one at a time or
 * as a batch, read all rows or only those for one city, update a row by id, delete a row by id, or
 * clear the table. Every read and write opens the database through the helper's
 * getReadableDatabase or getWritableDatabase, so the table exists before any query runs.
 */
package ixsatec.niedzielnesklepy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import ixsatec.niedzielnesklepy.models.AddressProperties;

public class AddressDB extends SQLiteOpenHelper {

	private static final String KEY_ID = "id";
	private static final String KEY_CITY = "cityName";
	private static final String KEY_NAME = "name";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_TYPE = "type";
	private static final String KEY_STR_NAME = "strName";
	private static final String KEY_STR_NUMBER = "strNumber";
	private static final String KEY_OPEN_TIME = "openTime";
	private static final String KEY_LIKES = "likes";
	private static final String KEY_DISLIKES = "dislikes";
	private static final String KEY_USER_ID = "userID";

	/**
	 * Table and database names are fixed, so every method of this helper works on the same single
	 * table.
	 */
	private static final String TABLE_ADDRESS = "addressDetails";
	private static final String DATABASE_NAME = "Addresses";
	/**
	 * Raising this number makes the helper call onUpgrade on devices that hold an older version,
	 * and onUpgrade throws away all stored rows.
	 */
	private static final int DATABASE_VERSION = 61;


	public AddressDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and gives it a new value
		// whenever an insert leaves it out, as every insert here does.
		db.execSQL("CREATE TABLE " + TABLE_ADDRESS +
				"(" +
				KEY_ID + " INTEGER PRIMARY KEY," + // Define a primary key
				KEY_CITY + " TEXT," +
				KEY_NAME + " TEXT," +
				KEY_LATITUDE + " TEXT," +
				KEY_LONGITUDE + " TEXT," +
				KEY_TYPE + " TEXT," +
				KEY_STR_NAME + " TEXT," +
				KEY_STR_NUMBER + " TEXT," +
				KEY_OPEN_TIME + " TEXT," +
				KEY_LIKES + " TEXT," +
				KEY_DISLIKES + " TEXT," +
				KEY_USER_ID + " TEXT" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: the table and all its rows are dropped, then built again with the
		// current columns.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
		onCreate(db);
	}

	public void Delete(){
		SQLiteDatabase db = this.getReadableDatabase();
		// This removes every row but keeps the table; ids handed out later can still carry on from
		// the old ones.
		db.execSQL("delete from "+ TABLE_ADDRESS);
	}

	public void addAddress(final AddressProperties newAddress) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_CITY, newAddress.getCityName());
		values.put(KEY_NAME, newAddress.getName());
		values.put(KEY_LATITUDE, newAddress.getLatitude());
		values.put(KEY_LONGITUDE, newAddress.getLongitude());
		values.put(KEY_TYPE, newAddress.getType());
		values.put(KEY_STR_NAME, newAddress.getStrName());
		values.put(KEY_STR_NUMBER, newAddress.getStrNumber());
		values.put(KEY_OPEN_TIME, newAddress.getOpenTime());
		values.put(KEY_LIKES, newAddress.getLikes());
		values.put(KEY_DISLIKES, newAddress.getDislikes());
		values.put(KEY_USER_ID, newAddress.getUserID());

		// insertOrThrow throws an SQLException instead of returning -1 when the row cannot be
		// inserted.
		db.insertOrThrow(TABLE_ADDRESS, null, values);

	}

	public void addMultiplayAddresses(final ArrayList<AddressProperties> newList) {
		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		// The whole list is written in one transaction, so its rows are committed together at
		// endTransaction rather than one write per row.
		db.beginTransaction();

		// One ContentValues object is reused; each pass sets the same eleven keys again, so no
		// value from the row before is carried over.
		ContentValues values = new ContentValues();

		for (AddressProperties u : newList) {

			values.put(KEY_CITY, u.getCityName());
			values.put(KEY_NAME, u.getName());
			values.put(KEY_LATITUDE, u.getLatitude());
			values.put(KEY_LONGITUDE, u.getLongitude());
			values.put(KEY_TYPE, u.getType());
			values.put(KEY_STR_NAME, u.getStrName());
			values.put(KEY_STR_NUMBER, u.getStrNumber());
			values.put(KEY_OPEN_TIME, u.getOpenTime());
			values.put(KEY_LIKES, u.getLikes());
			values.put(KEY_DISLIKES, u.getDislikes());
			values.put(KEY_USER_ID, u.getUserID());

			db.insertOrThrow(TABLE_ADDRESS, null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public ArrayList<AddressProperties> getAllData() {

		ArrayList<AddressProperties> addresses = new ArrayList<AddressProperties>();

		// The cursor reads below use fixed indexes 0 to 11 that follow the order of this array, so
		// any change to it must also change those indexes.
		String[] COLUMNS = { KEY_ID, KEY_CITY, KEY_NAME, KEY_LATITUDE,
				KEY_LONGITUDE, KEY_TYPE, KEY_STR_NAME, KEY_STR_NUMBER,
				KEY_OPEN_TIME, KEY_LIKES, KEY_DISLIKES, KEY_USER_ID };

		// Create and/or open the database for reading
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_ADDRESS, COLUMNS, null, null, null, null,
				null);

		// On an empty table the loop never runs and an empty list is returned.
		while (cursor.moveToNext()) {
			AddressProperties newRead = new AddressProperties();

			newRead.setID(cursor.getLong(0));
			newRead.setCityName(cursor.getString(1));
			newRead.setName(cursor.getString(2));
			// Latitude and longitude sit in TEXT columns, and SQLite turns the stored text into a
			// number when getDouble reads it.
			newRead.setLatitude(cursor.getDouble(3));
			newRead.setLongitude(cursor.getDouble(4));
			newRead.setType(cursor.getString(5));
			newRead.setStrName(cursor.getString(6));
			newRead.setStrNumber(cursor.getString(7));
			newRead.setOpenTime(cursor.getString(8));
			newRead.setLikes(cursor.getInt(9));
			newRead.setDislikes(cursor.getInt(10));
			newRead.setUserID(cursor.getString(11));

			addresses.add(newRead);
		}
		cursor.close();
		return addresses;
	}

	public ArrayList<AddressProperties> getAddressByCityName(String cityName) {

		ArrayList<AddressProperties> addresses = new ArrayList<>();

		String[] COLUMNS = { KEY_ID, KEY_CITY, KEY_NAME, KEY_LATITUDE,
				KEY_LONGITUDE, KEY_TYPE, KEY_STR_NAME, KEY_STR_NUMBER,
				KEY_OPEN_TIME, KEY_LIKES, KEY_DISLIKES, KEY_USER_ID };

		// Create and/or open the database for reading
		SQLiteDatabase db = getReadableDatabase();
		// The city is bound as a parameter and must match exactly; because of the "" +
		// concatenation, a null name is bound as the text "null".
		Cursor cursor = db.query(TABLE_ADDRESS, COLUMNS, KEY_CITY + "=?", new String[]{"" + cityName},
				null, null, null);

		while (cursor.moveToNext()) {
			AddressProperties newRead = new AddressProperties();

			newRead.setID(cursor.getLong(0));
			newRead.setCityName(cursor.getString(1));
			newRead.setName(cursor.getString(2));
			newRead.setLatitude(cursor.getDouble(3));
			newRead.setLongitude(cursor.getDouble(4));
			newRead.setType(cursor.getString(5));
			newRead.setStrName(cursor.getString(6));
			newRead.setStrNumber(cursor.getString(7));
			newRead.setOpenTime(cursor.getString(8));
			newRead.setLikes(cursor.getInt(9));
			newRead.setDislikes(cursor.getInt(10));
			newRead.setUserID(cursor.getString(11));

			addresses.add(newRead);
		}
		cursor.close();
		return addresses;
	}

	public void deleteAddress(String address_id) {

		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		// When no row has this id, no row is deleted and no error is raised.
		db.delete(TABLE_ADDRESS, KEY_ID + "=?", new String[]{"" + address_id});

	}

	public void updateAddress(AddressProperties newRead) {

		// Create and/or open the database for writing
		SQLiteDatabase db = getWritableDatabase();

		//It's a good practice to use parameter ?, instead of concatenate string

		ContentValues values = new ContentValues();

		values.put(KEY_CITY, newRead.getCityName());
		values.put(KEY_NAME, newRead.getName());
		values.put(KEY_LATITUDE, newRead.getLatitude());
		values.put(KEY_LONGITUDE, newRead.getLongitude());
		values.put(KEY_TYPE, newRead.getType());
		values.put(KEY_STR_NAME, newRead.getStrName());
		values.put(KEY_STR_NUMBER, newRead.getStrNumber());
		values.put(KEY_OPEN_TIME, newRead.getOpenTime());
		values.put(KEY_LIKES, newRead.getLikes());
		values.put(KEY_DISLIKES, newRead.getDislikes());
		values.put(KEY_USER_ID, newRead.getUserID());

		// Every column except id is overwritten with the object's values, and the row is found by
		// the object's id.
		db.update(TABLE_ADDRESS, values, KEY_ID + "=?", new String[]{"" + newRead.getID()});

	}
}
