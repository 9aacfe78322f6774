package com.obnebex.gaslog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The launcher activity. In portrait it logs fill-ups and lists them; in landscape it shows the
 * price graph and the averages.
 */
public class GasLog extends Activity {
	/** The "units" preference, Settings.UNITS_GALLONS or Settings.UNITS_LITRES. */
	public static String UNITS_PREF = Settings.UNITS_GALLONS;

	/** mRowId of a new entry, one that is not in the database yet. */
	private static final long NEW_ENTRY = -1;

	private DbAdapter mDbHelper;
	private long mRowId = NEW_ENTRY;

	private EditText mOdometer, mDate, mGallons, mPrice;
	private TextView mGalAt, mHelpText;
	private SimpleCursorAdapter mEntriesAdapter;
	private PricePerGallonWatcher mPriceWatcher = new PricePerGallonWatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDbHelper = new DbAdapter(this).open();

		// Only the landscape layout has the graph panel; seeing it ends the first-run help.
		if (findViewById(R.id.graph_panel) != null) {
			mDbHelper.setFirstRunStage(2);
			return;
		}

		mOdometer = findViewById(R.id.odometer);
		mDate = findViewById(R.id.date);
		mGallons = findViewById(R.id.gallons);
		mPrice = findViewById(R.id.price);
		mGalAt = findViewById(R.id.gal_at);
		mHelpText = findViewById(R.id.help_text);
		mOdometer.addTextChangedListener(new OdometerWatcher());
		mPrice.addTextChangedListener(mPriceWatcher);

		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEntry();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newEntry();
				refresh();
			}
		});

		// onResume loads the entries.
		mEntriesAdapter = new SimpleCursorAdapter(this, R.layout.entry, null,
				new String[] { DbAdapter.KEY_DATE, DbAdapter.KEY_ODOMETER, DbAdapter.KEY_GALLONS,
						DbAdapter.KEY_TOTAL_COST },
				new int[] { R.id.entry_date, R.id.entry_odometer, R.id.entry_gallons, R.id.entry_cost },
				0);
		mEntriesAdapter.setViewBinder(new GasLogBinder());
		ListView entries = findViewById(R.id.recent_entries_list);
		entries.setAdapter(mEntriesAdapter);
		entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editEntry(id);
			}
		});
		entries.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDbHelper.deleteEntry(id);
				refresh();
				return true;
			}
		});

		newEntry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings may have changed while it was open.
		UNITS_PREF = PreferenceManager.getDefaultSharedPreferences(this).getString("units",
				Settings.UNITS_GALLONS);
		if (findViewById(R.id.graph_panel) != null) {
			showAverages();
		} else {
			mGalAt.setText(UNITS_PREF.equals(Settings.UNITS_GALLONS) ? R.string.gal_at
					: R.string.litres_at);
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, Settings.class));
		return true;
	}

	/**
	 * Fills the landscape averages by the "avg" preference; a 0 result means too few entries.
	 */
	private void showAverages() {
		String avg = PreferenceManager.getDefaultSharedPreferences(this).getString("avg",
				Settings.AVG_MPG);
		TextView avgMpg = findViewById(R.id.avg_mpg);
		double mileage;
		if (avg.equals(Settings.AVG_L100KM)) {
			mileage = mDbHelper.calculateAverageL100km();
			avgMpg.setText(NumberUtils.decimalFormatter.format(mileage));
			((TextView) findViewById(R.id.avg_mpg_text)).setText(R.string.l100km);
		} else {
			mileage = mDbHelper.calculateAverageMpg();
			avgMpg.setText(String.valueOf((int) mileage));
			((TextView) findViewById(R.id.avg_mpg_text)).setText(
					avg.equals(Settings.AVG_KML) ? R.string.kml : R.string.mpg);
		}
		if (mileage == 0) {
			avgMpg.setText(R.string.default_avg_mpg);
		}

		double cost = mDbHelper.calculateAverageCost();
		TextView avgCost = findViewById(R.id.avg_cost);
		if (cost == 0) {
			avgCost.setText(R.string.default_avg_cost);
		} else {
			avgCost.setText(StringUtils.CURRENCY_SYMBOL
					+ NumberUtils.decimalFormatter.format(cost / 10000));
		}
	}

	/**
	 * Stores the fields as a new entry, or over the entry being edited. An empty or zero
	 * odometer, gallons or price saves nothing and marks that field.
	 */
	private void saveEntry() {
		int odometer = parse(StringUtils.stripCharacters(mOdometer.getText().toString()),
				BigDecimal.ONE);
		int gallons = parse(mGallons.getText().toString(), NumberUtils.HUNDRED);
		int pricePerGallon = parse(StringUtils.stripCharacters(mPrice.getText().toString()),
				BigDecimal.ONE);
		int date;
		try {
			date = DateUtils.mEpoc.numDaysFrom(parseDate(mDate.getText().toString()));
		} catch (RuntimeException e) {
			mDate.setError(getString(R.string.error));
			return;
		}
		if (odometer <= 0)
			mOdometer.setError(getString(R.string.error));
		if (gallons <= 0)
			mGallons.setError(getString(R.string.error));
		if (pricePerGallon <= 0)
			mPrice.setError(getString(R.string.error));
		if (odometer <= 0 || gallons <= 0 || pricePerGallon <= 0)
			return;

		boolean update = mRowId != NEW_ENTRY && mDbHelper.entryExists(mRowId);
		// An edited entry is stored already: its trip starts at the last entry dated before it.
		int tripMiles = odometer - mDbHelper.fetchPreviousOdometerValue(update ? date - 1 : date);
		int totalCost = gallons * pricePerGallon;
		if (update) {
			mDbHelper.updateEntry(mRowId, date, odometer, gallons, pricePerGallon, tripMiles,
					totalCost);
		} else {
			mDbHelper.insertEntry(date, odometer, gallons, pricePerGallon, tripMiles, totalCost);
		}
		if (mDbHelper.fetchFirstRunStage() == 0) {
			mDbHelper.setFirstRunStage(1);
		}
		newEntry();
		refresh();
	}

	/**
	 * Loads the entry with the given row id into the fields for editing.
	 */
	private void editEntry(long rowId) {
		Cursor cursor = mDbHelper.fetchEntry(rowId);
		if (cursor.getCount() > 0) {
			mRowId = rowId;
			mOdometer.setText(String.valueOf(
					cursor.getInt(cursor.getColumnIndexOrThrow(DbAdapter.KEY_ODOMETER))));
			mDate.setText(DateUtils.mEpoc.plusDays(
					cursor.getInt(cursor.getColumnIndexOrThrow(DbAdapter.KEY_DATE)))
					.format("M/DD/YY", Locale.getDefault()));
			mGallons.setText(formatHundredths(
					cursor.getInt(cursor.getColumnIndexOrThrow(DbAdapter.KEY_GALLONS))));
			mPrice.setText(StringUtils.CURRENCY_SYMBOL + formatHundredths(
					cursor.getInt(cursor.getColumnIndexOrThrow(DbAdapter.KEY_PRICE_PER_GALLON))));
			clearErrors();
			showHelp();
		}
		cursor.close();
	}

	/**
	 * Drops any edit and clears the fields for a new entry dated today.
	 */
	private void newEntry() {
		mRowId = NEW_ENTRY;
		mOdometer.setText("");
		mGallons.setText("");
		// Without its watcher the price stays empty, so that its hint shows.
		mPrice.removeTextChangedListener(mPriceWatcher);
		mPrice.setText("");
		mPrice.addTextChangedListener(mPriceWatcher);
		mDate.setText(DateTime.today(TimeZone.getDefault()).format("M/DD/YY", Locale.getDefault()));
		clearErrors();
	}

	/**
	 * Drops the error marks, which setText keeps on a field that has no TextWatcher.
	 */
	private void clearErrors() {
		for (EditText field : new EditText[] { mOdometer, mDate, mGallons, mPrice }) {
			field.setError(null);
		}
	}

	/**
	 * Reloads the list, the last entry's values as hints and the help text.
	 */
	private void refresh() {
		mEntriesAdapter.changeCursor(mDbHelper.fetchEntries());
		int odometer = mDbHelper.fetchLastOdometerValue();
		int gallons = mDbHelper.fetchLastGallons();
		int pricePerGallon = mDbHelper.fetchLastPricePerGallon();
		mOdometer.setHint(odometer > 0 ? NumberFormat.getNumberInstance().format(odometer) : null);
		mGallons.setHint(gallons > 0 ? formatHundredths(gallons) : null);
		mPrice.setHint(pricePerGallon > 0
				? StringUtils.CURRENCY_SYMBOL + formatHundredths(pricePerGallon) : null);
		showHelp();
	}

	private void showHelp() {
		if (mRowId != NEW_ENTRY) {
			mHelpText.setText(R.string.edit_help);
			return;
		}
		switch (mDbHelper.fetchFirstRunStage()) {
		case 0:
			mHelpText.setText(R.string.entry_help);
			break;
		case 1:
			mHelpText.setText(R.string.rotate_help);
			break;
		default:
			mHelpText.setText("");
		}
	}

	/**
	 * Returns a typed decimal times scale as a whole number, or 0 when it is not a number.
	 */
	private static int parse(String text, BigDecimal scale) {
		try {
			return new BigDecimal(text).multiply(scale).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Reads a date typed as M/DD/YY, as the list shows it; YY is a year of this century.
	 */
	private static DateTime parseDate(String text) {
		String[] parts = text.trim().split("/");
		return DateTime.forDateOnly(2000 + Integer.parseInt(parts[2]), Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]));
	}

	private static String formatHundredths(int value) {
		return NumberUtils.decimalFormatter.format(new BigDecimal(value).divide(NumberUtils.HUNDRED));
	}
}
