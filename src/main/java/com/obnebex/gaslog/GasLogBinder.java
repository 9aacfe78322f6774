package com.obnebex.gaslog;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * {@link SimpleCursorAdapter.ViewBinder} implementation used as the primary binder
 * between the data, gas log entry information in this case, and the
 * TextView views that are used to display the data.
 */
public class GasLogBinder implements SimpleCursorAdapter.ViewBinder {
	/** NumberFormat used to format numbers with the device's locale. */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();

	/**
	 * Returning false for a view lets SimpleCursorAdapter apply its default binding.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean result = false;
		DateTime date;
		BigDecimal bdValue;

		switch(view.getId()) {
		case R.id.entry_date:
			// Convert the integer date value to a DateTime object
			date = DateUtils.mEpoc.plusDays(cursor.getInt(columnIndex));
			// Format the date for display as M/DD/YY
			((TextView) view).setText(
					date.format("M/DD/YY", Locale.getDefault()));
			result = true;
			break;
		case R.id.entry_odometer:
			Integer intValue = cursor.getInt(columnIndex);
			// Zero or negative readings show the placeholder string instead of a number.
			if(intValue > 0) {
				// Grouping uses the device locale, for example 12345 shown as 12,345.
				numberFormat.setGroupingUsed(true);
				((TextView) view).setText(numberFormat.format(intValue));
			} else {
				((TextView)view).setText(R.string.default_entry_value);
			}
			result = true;
			break;
		case R.id.entry_gallons:
			// Used where the numbers were stored without a decimal in the database
			bdValue = new BigDecimal(cursor.getInt(columnIndex)).divide(NumberUtils.HUNDRED);
			
			// Only UNITS_GALLONS selects the gallon label. Any other value shows litres.
			if (GasLog.UNITS_PREF.equals(Settings.UNITS_GALLONS))
				((TextView) view).setText(
						NumberUtils.decimalFormatter.format(bdValue) + " gal");
			else				
				((TextView) view).setText(
						NumberUtils.decimalFormatter.format(bdValue) + " L");

			result = true;
			break;
		case R.id.entry_cost:
			// Used where the numbers were stored without a decimal in the database
			bdValue = new BigDecimal(cursor.getInt(columnIndex));
			((TextView) view).setText(
					StringUtils.CURRENCY_SYMBOL+NumberUtils.decimalFormatter.format(
							bdValue.divide(NumberUtils.TEN_THOUSAND)
							)
					);
			result = true;
			break;
		}

		return result;
	}
	
}
