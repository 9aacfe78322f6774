/*
 * Caches the default locale's number symbols once at class load and strips text down to its
 * digits.
 */
package com.obnebex.gaslog;

import java.text.DecimalFormatSymbols;

public class StringUtils {

	private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	
	public static final char GROUPING_SEPARATOR = symbols.getGroupingSeparator();
	public static final char DECIMAL_CHARACTER = symbols.getDecimalSeparator();
	public static final String CURRENCY_SYMBOL = symbols.getCurrencySymbol();
	
	public static String stripCharacters(String s) {
		// Drops signs and separators too, so "-1,234.5" becomes "12345"; a null string throws.
		return s.replaceAll("[^0-9]", "");
	}
	
}
