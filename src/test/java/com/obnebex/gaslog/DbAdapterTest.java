/*
 * Checks DbAdapter against a real SQLite file under Robolectric. A hand-built version-1 table is
 * upgraded on the first open and left alone on the next one, the averages and the price search
 * give known numbers for a few inserted entries, and the Settings screen builds both list
 * preferences with their defaults. Each test opens its own DbAdapter on the application context
 * and closes it.
 */
package com.obnebex.gaslog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store's upgrade and calculations as the app uses them, and the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private final Application mContext = RuntimeEnvironment.getApplication();

	/**
	 * Reads gallons and total cost from whatever row the fetchEntries cursor is on as returned,
	 * then closes the cursor.
	 */
	private int[] gallonsAndCost(DbAdapter db) {
		Cursor cursor = db.fetchEntries();
		int[] values = { cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_GALLONS)),
				cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_TOTAL_COST)) };
		cursor.close();
		return values;
	}

	@Test
	public void aVersion1DatabaseIsUpgradedOnceOnOpen() {
		// Writes a version-1 file at the path DbAdapter opens, with gallons 12 and cost 4188 in
		// the old scale.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				mContext.getDatabasePath("gaslog.db"), null);
		old.execSQL("CREATE TABLE gaslog (_id INTEGER PRIMARY KEY, date INTEGER, odometer INTEGER,"
				+ " gallons INTEGER, price_per_gallon INTEGER, trip_miles INTEGER,"
				+ " total_cost INTEGER)");
		old.execSQL("INSERT INTO gaslog VALUES (1, 20000, 12000, 12, 349, 300, 4188)");
		old.setVersion(1);
		old.close();

		DbAdapter db = new DbAdapter(mContext).open();
		// The upgrade multiplies both values by 100, so 12 becomes 1200 and 4188 becomes 418800;
		// the same check after reopening shows the upgrade does not run twice.
		assertArrayEquals(new int[] { 1200, 418800 }, gallonsAndCost(db));
		db.close();
		db = new DbAdapter(mContext).open();
		assertArrayEquals(new int[] { 1200, 418800 }, gallonsAndCost(db));
		db.close();
	}

	@Test
	public void averagesComeFromTheLatestTwoEntriesAndTheSums() {
		DbAdapter db = new DbAdapter(mContext).open();
		assertEquals(0, db.calculateAveragePricePerGallon());
		assertEquals(0, db.calculateAverageCost(), 0);
		// A single entry gives no pair of fill-ups, so both mileage averages stay 0.
		db.insertEntry(10, 12000, 1000, 300, 0, 300000);
		assertEquals(0, db.calculateAverageMpg());
		assertEquals(0, db.calculateAverageL100km(), 0);

		// These are inserted out of date order, so the mileage must follow dates rather than
		// insertion order.
		db.insertEntry(30, 12600, 1500, 400, 300, 600000);
		db.insertEntry(20, 12300, 1000, 350, 300, 350000);
		// Latest two by date: 12600 - 12300 = 300 miles on 15.00 gallons.
		assertEquals(20, db.calculateAverageMpg());
		assertEquals(5.0, db.calculateAverageL100km(), 1e-9);
		// This is summed over all entries: 300000 + 600000 + 350000 = 1250000 over 1000 + 1500 +
		// 1000 = 3500 gallons, and integer division gives 357; the average cost is that sum over
		// three entries, as a double.
		assertEquals(1250000 / 3500, db.calculateAveragePricePerGallon());
		assertEquals(1250000 / 3.0, db.calculateAverageCost(), 1e-6);
		db.close();
	}

	@Test
	public void pricePerGallonIsSearchedInAHalfOpenRange() {
		DbAdapter db = new DbAdapter(mContext).open();
		db.insertEntry(10, 12000, 1000, 300, 0, 300000);
		db.insertEntry(20, 12300, 1000, 350, 300, 350000);

		// The range is half-open: day 10 is found in [10, 20), nothing lies in [11, 20), and day
		// 20 needs an end of 21.
		assertArrayEquals(new int[] { 10, 300 }, db.fetchPricePerGallon(10, 20));
		assertNull(db.fetchPricePerGallon(11, 20));
		assertArrayEquals(new int[] { 20, 350 }, db.fetchPricePerGallon(11, 21));
		db.close();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsOpensWithBothPreferences() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(mContext.getString(R.string.settings_name), settings.getTitle().toString());

		ListPreference units = (ListPreference) settings.findPreference("units");
		assertArrayEquals(new CharSequence[] { "Gallons", "Litres" }, units.getEntries());
		assertArrayEquals(new CharSequence[] { Settings.UNITS_GALLONS, Settings.UNITS_LITRES },
				units.getEntryValues());
		assertEquals(Settings.UNITS_GALLONS, units.getValue());
		ListPreference avg = (ListPreference) settings.findPreference("avg");
		assertArrayEquals(new CharSequence[] { "mpg", "L/100km", "km/L" }, avg.getEntries());
		assertArrayEquals(new CharSequence[] { Settings.AVG_MPG, Settings.AVG_L100KM,
				Settings.AVG_KML }, avg.getEntryValues());
		assertEquals(Settings.AVG_MPG, avg.getValue());
	}
}
