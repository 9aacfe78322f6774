/*
 * Tests two TextWatchers and the list binder on bare views made from the Robolectric application,
 * without starting an activity.
 */
package com.obnebex.gaslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that format typed numbers and list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {
	@Test
	public void odometerWatcherRegroupsTheDigits() {
		EditText odometer = new EditText(RuntimeEnvironment.getApplication());
		odometer.addTextChangedListener(new OdometerWatcher());
		// Three digits need no separator and five get one; appending a sixth regroups the whole
		// text, so every edit is reformatted, not just setText.
		odometer.setText("123");
		assertEquals("123", odometer.getText().toString());
		odometer.setText("12345");
		assertEquals("12,345", odometer.getText().toString());
		odometer.append("6");
		assertEquals("123,456", odometer.getText().toString());
	}

	@Test
	public void pricePerGallonWatcherShiftsTheDigitsAndDropsLeadingZeroes() {
		EditText price = new EditText(RuntimeEnvironment.getApplication());
		price.addTextChangedListener(new PricePerGallonWatcher());
		// Digits are read as cents: 5 becomes $0.05, the digits of $1.234 shift to $12.34, and
		// leading zeroes are dropped, so 000349 becomes $3.49.
		price.setText("5");
		assertEquals("$0.05", price.getText().toString());
		price.setText("$1.234");
		assertEquals("$12.34", price.getText().toString());
		price.setText("000349");
		assertEquals("$3.49", price.getText().toString());
		price.setText("$1234");
		assertEquals("$12.34", price.getText().toString());
	}

	@Test
	public void binderShowsThePlaceholderForAZeroOdometer() {
		// A one-column cursor holding odometer 0 is moved to its row as an adapter would; true
		// from setViewValue means the binder set the text itself.
		MatrixCursor cursor = new MatrixCursor(new String[] { DbAdapter.KEY_ODOMETER });
		cursor.addRow(new Object[] { 0 });
		cursor.moveToFirst();
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		view.setId(R.id.entry_odometer);

		assertTrue(new GasLogBinder().setViewValue(view, cursor, 0));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_entry_value),
				view.getText().toString());
	}
}
