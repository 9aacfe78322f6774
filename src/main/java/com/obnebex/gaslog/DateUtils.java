package com.obnebex.gaslog;

import hirondelle.date4j.DateTime;

/**
 * Dates are stored as whole days counted from mEpoc, so adding the stored count gives the calendar
 * day.
 */
public class DateUtils {
	/**
	 * Constant holding the dataset epoch date.
	 */
	public static final DateTime mEpoc = new DateTime("1970-01-01");
}
