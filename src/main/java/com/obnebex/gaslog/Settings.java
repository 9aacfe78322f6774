/*
 * Shows a preference screen inflated from the settings XML resource and defines string codes for
 * volume units and average fuel-economy formats.
 */
package com.obnebex.gaslog;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {

	public final static String UNITS_GALLONS = "1";
	public final static String UNITS_LITRES = "2";
	
	public final static String AVG_MPG = "1";
	public final static String AVG_L100KM = "2";
	public final static String AVG_KML = "3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates the preference hierarchy only after super.onCreate has initialized the
		// activity.
		addPreferencesFromResource(R.xml.settings);
	}

}
