package com.obnebex.gaslog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the gaslog SQLite database. Call open() before any other method, because mDb and mDbHelper
 * stay null until then. Gallons are stored in hundredths and dates as day counts from
 * DateUtils.mEpoc.
 */
public class DbAdapter {

	// ----- Constants :Field Keys -----
    /** "odometer" is the name of the column holding the odometer values. */
	public static final String KEY_ODOMETER = "odometer";
	/** "price_per_gallon" is the name of the column holding the price per gallon values. */
	public static final String KEY_PRICE_PER_GALLON = "price_per_gallon";
	/** "gallons" is the name of the column holding the gallons values. */
	public static final String KEY_GALLONS = "gallons";
	/** "total_cost" is the name of the column holding the total cost values. */
	public static final String KEY_TOTAL_COST = "total_cost";
	/** "trip_miles" is the name of the column holding the trip mile calculation values. */
	public static final String KEY_TRIP_MILES = "trip_miles";
	/** "date" is the name of the column holding the date values. */
	public static final String KEY_DATE= "date";
	/** "_id" is the name of the column holding the keys. */
	public static final String KEY_ROWID = "_id";

	// ----- Constants :Table names -----
	/** "gaslog" is the name of the database table holding entries. */
	public static final String DATABASE_TABLE = "gaslog";
	/** "firstrun" is the name of the database table holding the first time run state. */
	public static final String FIRST_RUN_TABLE = "firstrun";
	/** "firstrun" is the name of the column holding the first run state. */
	public static final String KEY_FIRST_RUN = "firstrun";

	// ----- CLASS internals -----
	/** "gaslog.db" is the filename of the SQLite database. */
	private static final String DATABASE_NAME = "gaslog.db";
	/** The version for the currently supported SQLite database schema. */
	private static final int DATABASE_VERSION = 2;

	/** TAG used for debug messages. */
	private static final String TAG = "GasLog.DbAdapter";

	// ----- CLASS objects -----
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	// ----- Inner Class: DatabaseHelper -----
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes the helper call onUpgrade with the stored and new
			// versions, so every step between them needs a case there.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is INTEGER. Fractional values are kept as scaled whole numbers, for
			// example 12.50 gallons stored as 1250.
			db.execSQL(
					  "CREATE TABLE " + DATABASE_TABLE + " (" 
					+ KEY_ROWID + " INTEGER PRIMARY KEY,"
					+ KEY_DATE + " INTEGER,"
					+ KEY_ODOMETER + " INTEGER,"
					+ KEY_GALLONS + " INTEGER,"
					+ KEY_PRICE_PER_GALLON + " INTEGER,"
					+ KEY_TRIP_MILES + " INTEGER,"
					+ KEY_TOTAL_COST + " INTEGER"
					+ ");");
			
			// This table is expected to hold exactly one row, because setFirstRunStage updates
			// without a WHERE clause.
			db.execSQL(
					"CREATE TABLE " + FIRST_RUN_TABLE + " (" 
					+ KEY_FIRST_RUN + " INTEGER"
					+ ");");
			
			// The seed row with stage 0 gives setFirstRunStage a row to change. An UPDATE on an
			// empty table changes nothing.
			db.execSQL(
					"INSERT INTO " + FIRST_RUN_TABLE + " (" 
					+ KEY_FIRST_RUN
					+ ") VALUES "
					+ "(0);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Only the step from version 1 to version 2 is handled. Any other version pair leaves
			// the stored data unchanged.
			switch(oldVersion) {
			case 1:
				switch(newVersion) {
				case 2:
					// The multiply by 100 must run once only. A second pass would scale the values
					// again, for example 12 to 1200 and then to 120000.
					Log.d(TAG,"Upgrading " + DATABASE_TABLE + " table from version "
							+ oldVersion + " to version " + newVersion + ".");
					// Convert the gallons and total cost values to hundredths
					db.execSQL("UPDATE " + DATABASE_TABLE + " SET "
							+KEY_GALLONS + "=" + KEY_GALLONS + "* 100"+", "
							+KEY_TOTAL_COST + "=" + KEY_TOTAL_COST + "* 100" + ";"
					);
					break;
				}
				break;
			}
		}
	}

	// ----- PUBLIC interface -----
	
	// Constructor - takes the context to allow the database to be opened/created.
	public DbAdapter(Context context) {
		mContext = context;
	}

    /**
     * Open the gas log database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure.
     *
     * @throws SQLException if the database could be neither opened or created
     */
	// Open the gaslog database. If it cannot be opened, try to create a new instance of the database.
	public DbAdapter open() throws SQLException {
		// The first call creates the database file and runs onCreate, or runs onUpgrade when the
		// stored version is older. Both happen before mDb is returned.
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	// Close the database.
	public void close() {
		// Requires a prior open(), otherwise mDbHelper is null.
		mDbHelper.close();
	}

	/**
	 * Return the value of the first run value.
	 * 
	 * @return the value of the first run value
	 */
	public int fetchFirstRunStage() {
		// Returns 0 when the firstrun table has no row, the same value as the seeded stage.
		int firstRunStage = 0;

		// Query the first run table.
		Cursor cursor = mDb.query(true, FIRST_RUN_TABLE, 
				new String[] {KEY_FIRST_RUN},
				null,
				null,
				null,
				null,
				null,
				null);

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				firstRunStage = cursor.getInt(0);
			}
			cursor.close();
		}

		return firstRunStage;
	}
	
	/**
	 * Update the first run stage value to the given value.
	 * 
	 * @param stage value to use to update the first run stage value
	 */
	public void setFirstRunStage(int stage) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put(KEY_FIRST_RUN, stage);
		// A null WHERE clause updates every row, so this relies on the single seeded row.
		mDb.update(FIRST_RUN_TABLE, updatedValues, null, null);
	}

	/**
	 * Create a new entry. 
	 * 
	 * @param date the entry day
	 * @param odometer the odometer reading
	 * @param gallons the number of gallons purchased
	 * @param pricePerGallon the price per gallon
	 * @param tripMiles the miles travelled since the last reading
	 * @param totalCost the total cost of the gas purchase
	 * @return rowId or -1 if failed
	 */
	public long insertEntry(int date, int odometer, int gallons,
			int pricePerGallon, int tripMiles, int totalCost) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_ODOMETER, odometer);
		initialValues.put(KEY_GALLONS, gallons);
		initialValues.put(KEY_PRICE_PER_GALLON, pricePerGallon);
		initialValues.put(KEY_TRIP_MILES, tripMiles);
		initialValues.put(KEY_TOTAL_COST, totalCost);

		// SQLiteDatabase.insert returns -1 on failure rather than throwing.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/** 
	 * Delete the entry with the given rowId (row ID key in the database). 
	 * 
	 * @param rowId id of entry row in the database
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(long rowId) {
		// rowId is a long, so concatenating it into the WHERE clause needs no quoting.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/** 
	 * Return a Cursor over all the entries in the database. 
	 * The returned entries are sorted by date.
	 * 
	 * @return Cursor over all the entries
	 */
	public Cursor fetchEntries() throws SQLException{
		// Newest date first. Entries on the same day fall back to the highest rowId, so the most
		// recently inserted entry comes first. The caller owns the cursor and must close it.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ROWID, KEY_DATE, KEY_ODOMETER, KEY_GALLONS, 
				KEY_PRICE_PER_GALLON, KEY_TRIP_MILES, KEY_TOTAL_COST },
				null, 
				null,
				null,
				null,
				KEY_DATE + " DESC, " + KEY_ROWID + " DESC",
				null);
		// An empty cursor is returned unmoved, so callers must check getCount() before reading
		// columns.
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the entry that matches the given rowId.
	 * 
	 * @param rowId id of entry to retrieve
	 * @return Cursor positioned to matching entry, if found
	 * @throws SQLException if the entry could not be retrieved
	 */
	public Cursor fetchEntry(long rowId) throws SQLException {
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ROWID, KEY_DATE, KEY_ODOMETER, KEY_GALLONS, 
				KEY_PRICE_PER_GALLON, KEY_TRIP_MILES, KEY_TOTAL_COST }, 
				KEY_ROWID + "=" + rowId, 
				null,
				null, 
				null,
				KEY_DATE + " DESC",
				null);

		// When rowId does not match, the empty cursor comes back unpositioned. It is not null.
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Update an entry using the details provided. 
	 * 
	 * @param rowId the row id of the entry to be updated
	 * @param date the date to set in the database
	 * @param odometer the odometer value to set in the database
	 * @param gallons the gallons value to set in the database
	 * @param pricePerGallon the price per gallon value to set in the database
	 * @param tripMiles the trip miles value to set in the database
	 * @param totalCost the total cost value to set in the database
	 */
	public void updateEntry(long rowId, int date, int odometer,
			int gallons, int pricePerGallon, int tripMiles,	int totalCost) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put(KEY_DATE, date);
		updatedValues.put(KEY_ODOMETER, odometer);
		updatedValues.put(KEY_GALLONS, gallons);
		updatedValues.put(KEY_PRICE_PER_GALLON, pricePerGallon);
		updatedValues.put(KEY_TRIP_MILES, tripMiles);
		updatedValues.put(KEY_TOTAL_COST, totalCost);

		mDb.update(DATABASE_TABLE, updatedValues, KEY_ROWID + " = " + rowId, null);
	}

	/**
	 * Return true if an entry exists whose column KEY_ROWID has the specified value.
	 * 
	 * @param rowId the key value to find in the database's KEY_ROWID
	 * @return true if an entry exists with the specified KEY_ROWID value 
	 */
	public boolean entryExists(long rowId) {
		boolean exists = false;
		// A null column list selects all columns. The limit "1" is enough because only the
		// existence of a row matters.
		Cursor cursor = mDb.query(true, DATABASE_TABLE,
		        null,
		        KEY_ROWID + " = " + rowId,
		        null,
		        null,
		        null,
		        null,
		        "1");

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
		}

		return exists;
	}

	/**
	 * Return the last odometer reading, based on the date ordering.
	 * 
	 * @return the last odometer reading
	 */
	public int fetchLastOdometerValue() {
		// Returns 0 on an empty table, which cannot be told apart from a stored 0. The same holds
		// for the other single-value fetch methods.
		int odometer = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_ODOMETER},
				null,
				null,
				null,
				null,
				KEY_DATE+" DESC, " + KEY_ROWID + " DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				odometer = cursor.getInt(0);
			}
			cursor.close();
		}

		return odometer;
	}

	/**
	 * Return the last gallons reading, based on the date ordering.
	 * 
	 * @return the last gallons reading
	 */
	public int fetchLastGallons() {
		int gallons = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_GALLONS},
				null,
				null,
				null,
				null,
				KEY_DATE+" DESC, " + KEY_ROWID + " DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				gallons = cursor.getInt(0);
			}
			cursor.close();
		}

		return gallons;
	}

	/**
	 * Return the last price per gallon reading, based on the date ordering.
	 * 
	 * @return the last price per gallon reading
	 */
	public int fetchLastPricePerGallon() {
		int pricePerGallon = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_PRICE_PER_GALLON},
				null,
				null,
				null,
				null,
				KEY_DATE+" DESC, " + KEY_ROWID + " DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				pricePerGallon = cursor.getInt(0);
			}
			cursor.close();
		}

		return pricePerGallon;
	}

	/**
	 * Retrieve the previous odometer reading using the provided date.
	 * 
	 * @param date the date to look for the previous odometer reading
	 * @return the previous odometer reading
	 */
	public int fetchPreviousOdometerValue(int date) {
		// The <= test includes entries on the given date itself. When several qualify, the latest
		// date and then the highest rowId wins.
		int odometer = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_ODOMETER},
				KEY_DATE + " <= " + date,
				null,
				null,
				null,
				KEY_DATE+" DESC, " + KEY_ROWID + " DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				odometer = cursor.getInt(0);
			}
			cursor.close();
		}

		return odometer;
	}

	/**
	 * Return the lowest price per gallon paid.
	 * 
	 * @return the lowest price per gallon paid
	 */
	public int fetchLowestPricePerGallon() {
		int lowestPricePerGallon = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_PRICE_PER_GALLON},
				null,
				null,
				null,
				null,
				KEY_PRICE_PER_GALLON+" ASC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				lowestPricePerGallon = cursor.getInt(0);
			}
			cursor.close();
		}

		return lowestPricePerGallon;
	}

	/**
	 * Return the highest price per gallon paid.
	 * 
	 * @return the highest price per gallon paid
	 */
	public int fetchHighestPricePerGallon() {
		int highestPricePerGallon = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_PRICE_PER_GALLON},
				null,
				null,
				null,
				null,
				KEY_PRICE_PER_GALLON+" DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				highestPricePerGallon = cursor.getInt(0);
			}
			cursor.close();
		}

		return highestPricePerGallon;
	}

	/**
	 * Return the earliest entry date in the database.
	 * 
	 * @return the earliest entry date in the database
	 */
	public int fetchEarliestDate() {
		int earliestDate = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_DATE},
				null,
				null,
				null,
				null,
				KEY_DATE+" ASC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				earliestDate = cursor.getInt(0);
			}
			cursor.close();
		}

		return earliestDate;
	}

	/**
	 * Return the latest entry date in the database.
	 * 
	 * @return the latest entry date in the database
	 */
	public int fetchLatestDate() {
		int latestDate = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_DATE},
				null,
				null,
				null,
				null,
				KEY_DATE+" DESC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				latestDate = cursor.getInt(0);
			}
			cursor.close();
		}

		return latestDate;
	}

	/**
	 * Return the price per gallon paid nearest to
	 * the requested date.
	 * 
	 * @param date the starting point for the price search
	 * @param dateLimit the end point of the price search
	 * @return matching row in the date and pricePerGallon columns or null if nothing was found
	 */
	public int[] fetchPricePerGallon(int date, int dateLimit) {
		// The range is half-open, from date up to but not including dateLimit. Since only dates at
		// or after date qualify, ordering by ABS(date difference) picks the earliest date in
		// range. The array is {date, price}, the reverse of the query's column order.
		int[] values = null;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_PRICE_PER_GALLON, KEY_DATE},
				KEY_DATE+" >= " + date + " AND " + KEY_DATE + " < " + dateLimit,
				null,
				null,
				null,
				"ABS("+KEY_DATE+"-"+date+") ASC",
				"1");

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				int pricePerGallon = cursor.getInt(0);
				int dateReturned = cursor.getInt(1);
				values = new int[] {dateReturned, pricePerGallon};
			}
			cursor.close();
		}

		return values;
	}

	/**
	 * Return the average MPG, or 0mpg if not enough entries.
	 * 
	 * @return average MPG, or 0mpg if not enough entries
	 */
	public int calculateAverageMpg() {
		// Uses only the two latest entries, ordered by date then rowId. The gallons come from the
		// latest fill only. With fewer than two entries the result is 0. Example: odometers 12300
		// and 12000 with gallons 1000 (10.00) give 300 / 10.0 = 30 mpg. The cast truncates toward
		// zero.
		int averageMpg = 0;
		double gallons = 0;
		int odometer1 = 0;
		int odometer2 = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ODOMETER, KEY_GALLONS },
				null,
				null,
				null,
				null,
				KEY_DATE + " DESC,"+KEY_ROWID + " DESC",
				"2");

		if (cursor != null) {
			if(cursor.getCount() == 2) {
				// Get the last entry
				cursor.moveToFirst();
				odometer1 = cursor.getInt(0);
				// Dividing by 100.0 undoes the hundredths scaling and forces floating-point
				// division.
				gallons = cursor.getInt(1)/100.0;
				// Get the second to last entry
				cursor.moveToNext();
				odometer2 = cursor.getInt(0);
				// Calculate MPG
				averageMpg = (int) ((odometer1 - odometer2)/gallons);
			}
			cursor.close();
		}

		return averageMpg;
	}

	/**
	 * Return the average L/100km, or 0l/100km if not enough entries.
	 * 
	 * @return the average L/100km, or 0l/100km if not enough entries
	 */
	public double calculateAverageL100km() {
		// Same two-entry rule as calculateAverageMpg. Example: gallons 1000 (10.00) over a 300
		// odometer difference gives 10.0 / 3.0 = 3.33.
		double averagel100km = 0;
		double gallons = 0;
		int odometer1 = 0;
		int odometer2 = 0;

		// Query the gaslog database.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ODOMETER, KEY_GALLONS },
				null,
				null,
				null,
				null,
				KEY_DATE + " DESC,"+KEY_ROWID + " DESC",
				"2");

		if (cursor != null) {
			if(cursor.getCount() == 2) {
				// Get the last entry
				cursor.moveToFirst();
				odometer1 = cursor.getInt(0);
				gallons = cursor.getInt(1)/100.0;
				// Get the second to last entry
				cursor.moveToNext();
				odometer2 = cursor.getInt(0);
				// Calculate L/100km; the same odometer twice leaves 0, as calculateAverageMpg gives
				if (odometer1 != odometer2)
					averagel100km = gallons / ((odometer1 - odometer2)/100.0);
			}
			cursor.close();
		}

		return averagel100km;
	}

	/**
	 * Return the average cost paid of all the entries.
	 * 
	 * @return the average cost paid of all the entries
	 */
	public double calculateAverageCost() {
		double averageCost = 0;
		// avg() works on the stored, scaled total_cost values, so callers must rescale. An
		// aggregate query always returns one row, which holds NULL on an empty table.
		String query = "SELECT avg(" + KEY_TOTAL_COST + ") "+ "FROM " + DATABASE_TABLE ;
		Cursor cursor = mDb.rawQuery(query, null);

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				averageCost = cursor.getDouble(0);
			}
			cursor.close();
		}

		return averageCost;
	}

	/**
	 * Return the average price per gallon of all the entries.
	 *
	 * @return the average price per gallon of all the entries
	 */
	public int calculateAveragePricePerGallon() {
		int avgPricePerGallon = 0;
		// Sums are read as long so that large totals do not overflow int before the division.
		String query = "SELECT sum(" + KEY_TOTAL_COST + "), sum(" + KEY_GALLONS + ")" + " FROM " + DATABASE_TABLE ;
		Cursor cursor = mDb.rawQuery(query, null);

		if (cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				long totalCost = cursor.getLong(0);
				long totalGallons = cursor.getLong(1);
				// Guards against division by zero, including an empty table where both sums are
				// NULL. The integer division truncates: 500000 / 1000 gives 500.
				if (totalGallons > 0)
					avgPricePerGallon = (int) (totalCost / totalGallons);
			}
			cursor.close();
		}

		return avgPricePerGallon;
	}
	
	// Application Context
	private final Context mContext;

}
