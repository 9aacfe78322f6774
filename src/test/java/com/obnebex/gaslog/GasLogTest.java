/*
 * Drives the portrait GasLog screen through Robolectric as a user would, by typing into fields and
 * clicking save, cancel and list rows. It then reads back both the views and a second DbAdapter
 * opened on the same database. setUp runs the activity through create, start and resume before
 * each test, so onCreate has opened the store and onResume has loaded the list. tearDown closes
 * only the test's own adapter.
 */
package com.obnebex.gaslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Drives the main screen as a user would and checks what it shows and what DbAdapter holds.
 */
@RunWith(RobolectricTestRunner.class)
public class GasLogTest {
	private ActivityController<GasLog> mController;
	private DbAdapter mDb;

	@Before
	public void setUp() {
		mController = Robolectric.buildActivity(GasLog.class).setup();
		mDb = new DbAdapter(mController.get()).open();
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	private TextView view(int id) {
		return (TextView) mController.get().findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	private String string(int resId) {
		return mController.get().getString(resId);
	}

	/**
	 * Text set here passes through the odometer and price watchers before save reads it, so a
	 * price typed as 349 is stored as 349 cents, the same as $3.49.
	 */
	private void save(String odometer, String date, String gallons, String price) {
		view(R.id.odometer).setText(odometer);
		view(R.id.date).setText(date);
		view(R.id.gallons).setText(gallons);
		view(R.id.price).setText(price);
		view(R.id.save_button).performClick();
	}

	private ListView list() {
		return (ListView) mController.get().findViewById(R.id.recent_entries_list);
	}

	/** The text that list row position shows in the view with the given id. */
	private String row(int position, int id) {
		// Builds the row view afresh from the adapter, so the check covers the binder's
		// formatting.
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id))
				.getText().toString();
	}

	private int count() {
		Cursor cursor = mDb.fetchEntries();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void startCreatesTheDatabaseAndShowsANewEntryForToday() {
		File file = mController.get().getDatabasePath("gaslog.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Right after start there is one first-run row and no fill-ups.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, DbAdapter.FIRST_RUN_TABLE));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, DbAdapter.DATABASE_TABLE));
		db.close();
		assertEquals(DateTime.today(TimeZone.getDefault()).format("M/DD/YY", Locale.getDefault()),
				text(R.id.date));
		assertEquals(string(R.string.gal_at), text(R.id.gal_at));
	}

	@Test
	public void saveStoresTheTypedFillUp() {
		// 12.5 gallons is stored as 1250 hundredths; the second price is typed already formatted.
		save("12345", "3/05/26", "12.5", "349");
		save("12645", "3/12/26", "10", "$3.59");

		Cursor cursor = mDb.fetchEntries();
		assertEquals(2, cursor.getCount());
		// Rows come newest first, so the last row is the 3/05 entry and the first holds the trip
		// 12645 - 12345 = 300.
		cursor.moveToLast();
		assertEquals(DateUtils.mEpoc.numDaysFrom(new DateTime("2026-03-05")),
				cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_DATE)));
		assertEquals(12345, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_ODOMETER)));
		assertEquals(1250, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_GALLONS)));
		assertEquals(349, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_PRICE_PER_GALLON)));
		assertEquals(1250 * 349, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_TOTAL_COST)));
		cursor.moveToFirst();
		assertEquals(300, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_TRIP_MILES)));
		cursor.close();
	}

	@Test
	public void anEmptyFieldSavesNothingAndShowsTheError() {
		// Empty gallons parses to 0, so only that field is marked and nothing is stored; cancel
		// runs newEntry, whose clearErrors drops the mark.
		save("12345", "3/05/26", "", "$3.49");

		assertEquals(0, count());
		assertEquals(string(R.string.error), view(R.id.gallons).getError().toString());
		assertNull(view(R.id.odometer).getError());
		view(R.id.cancel_button).performClick();
		assertNull(view(R.id.gallons).getError());
	}

	@Test
	public void theListShowsTheEntriesNewestFirst() {
		save("12345", "3/05/26", "12.5", "$3.49");
		save("12645", "3/12/26", "10", "$3.59");

		assertEquals(2, list().getAdapter().getCount());
		assertEquals("3/12/26", row(0, R.id.entry_date));
		assertEquals("12,645", row(0, R.id.entry_odometer));
		assertEquals("10.00 gal", row(0, R.id.entry_gallons));
		// 1000 hundredths times 359 cents is 359000, shown as $35.90.
		assertEquals("$35.90", row(0, R.id.entry_cost));
		assertEquals("3/05/26", row(1, R.id.entry_date));
	}

	@Test
	public void tappingARowEditsItAndCancelGoesBackToANewEntry() {
		save("12345", "3/05/26", "12.5", "$3.49");
		save("12645", "3/12/26", "10", "$3.59");
		// Clicking row 0 with its id runs editEntry on the newest entry.
		list().performItemClick(null, 0, list().getAdapter().getItemId(0));

		assertEquals(string(R.string.edit_help), text(R.id.help_text));
		// editEntry's setText goes through the odometer watcher, which adds the separator.
		assertEquals("12,645", text(R.id.odometer));
		assertEquals("3/12/26", text(R.id.date));
		assertEquals("10.00", text(R.id.gallons));
		assertEquals("$3.59", text(R.id.price));
		// This save updates the row: the count stays 2, and the trip, measured from the entry
		// dated before 3/12, is still 300.
		view(R.id.gallons).setText("11");
		view(R.id.save_button).performClick();
		assertEquals(2, count());
		assertEquals(1100, mDb.fetchLastGallons());
		Cursor cursor = mDb.fetchEntries();
		cursor.moveToFirst();
		assertEquals(300, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_TRIP_MILES)));
		cursor.close();

		list().performItemClick(null, 0, list().getAdapter().getItemId(0));
		// Cancel drops the edit, so the help returns to the stage-1 text and the next save adds a
		// third row instead of overwriting one.
		view(R.id.cancel_button).performClick();
		assertEquals(string(R.string.rotate_help), text(R.id.help_text));
		assertEquals("", text(R.id.odometer));
		save("12945", "3/19/26", "10", "$3.59");
		assertEquals(3, count());
	}

	@Test
	public void aLongPressDeletesTheRow() {
		save("12345", "3/05/26", "12.5", "$3.49");
		save("12645", "3/12/26", "10", "$3.59");
		ListView list = list();
		// Calls the long-click listener directly; deleting the newest row leaves 12345 as the last
		// odometer.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0,
				list.getAdapter().getItemId(0));

		assertEquals(1, list.getAdapter().getCount());
		assertEquals(12345, mDb.fetchLastOdometerValue());
	}

	@Test
	public void aNewEntryHintsTheLastEntrysValues() {
		// With no entries there are no hints; after a save they show the last entry, while the
		// price text stays empty because newEntry clears it with its watcher removed.
		assertNull(view(R.id.odometer).getHint());
		save("12345", "3/05/26", "12.5", "$3.49");

		assertEquals("12,345", view(R.id.odometer).getHint().toString());
		assertEquals("12.50", view(R.id.gallons).getHint().toString());
		assertEquals("$3.49", view(R.id.price).getHint().toString());
		assertEquals("", text(R.id.price));
	}

	@Test
	public void firstRunHelpMovesOnWithTheFirstSaveAndTheLandscapeScreen() {
		assertEquals(string(R.string.entry_help), text(R.id.help_text));
		save("12345", "3/05/26", "12.5", "$3.49");
		assertEquals(string(R.string.rotate_help), text(R.id.help_text));

		// Recreating in landscape runs the graph-panel branch of onCreate, which sets stage 2;
		// back in portrait, stage 2 shows no help.
		RuntimeEnvironment.setQualifiers("+land");
		mController.recreate();
		RuntimeEnvironment.setQualifiers("+port");
		mController.recreate();
		assertEquals(2, mDb.fetchFirstRunStage());
		assertEquals("", text(R.id.help_text));
	}

	@Test
	public void theSettingsMenuOpensSettingsAndItsUnitsApplyOnReturn() {
		save("12345", "3/05/26", "12.5", "$3.49");
		// onOptionsItemSelected starts Settings whichever item is passed.
		Menu menu = new RoboMenu(mController.get());
		mController.get().onCreateOptionsMenu(menu);
		assertEquals(string(R.string.menu_settings), menu.getItem(0).getTitle().toString());
		mController.get().onOptionsItemSelected(menu.getItem(0));
		assertEquals(Settings.class.getName(),
				shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());

		// Stopping, writing the units preference and resuming makes onResume read it again, which
		// swaps the label and the unit in the rebuilt row.
		mController.pause().stop();
		PreferenceManager.getDefaultSharedPreferences(mController.get()).edit()
				.putString("units", Settings.UNITS_LITRES).commit();
		mController.restart().resume();

		assertEquals(Settings.UNITS_LITRES, GasLog.UNITS_PREF);
		assertEquals(string(R.string.litres_at), text(R.id.gal_at));
		assertTrue(row(0, R.id.entry_gallons).endsWith(" L"));
	}
}
