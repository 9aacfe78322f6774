/*
 * Shared BigDecimal constants for scaling by 100 and 10000, plus a two-decimal number format.
 */
package com.obnebex.gaslog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberUtils {
	public static final BigDecimal HUNDRED = new BigDecimal(100),
			TEN_THOUSAND = new BigDecimal(10000);
	public static final DecimalFormat decimalFormatter = new DecimalFormat(
			"0.00");
}
