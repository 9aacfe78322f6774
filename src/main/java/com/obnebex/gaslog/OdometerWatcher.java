/*
 * After each edit, reformats an odometer text field so its digits carry the default locale's
 * grouping separators, and leaves text alone once it already has that form.
 */
package com.obnebex.gaslog;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class OdometerWatcher implements TextWatcher {
	private NumberFormat formatter;
	
	public OdometerWatcher() {
		formatter = NumberFormat.getNumberInstance();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text that fails validate is stripped, parsed as a long and regrouped, e.g. 12345 becomes
		// 12,345 where digits are grouped by threes with commas; the replacement re-enters this
		// method, which stops once validate accepts the result.
		if (!validate(s)) {
			if (s.length() > 0) {
				formatter.setGroupingUsed(true);
				String odometer = formatter.format(Long.parseLong(StringUtils
						.stripCharacters(s.toString())));
				s.replace(0, s.length(), odometer);
			}
		}
	}

	/**
	 * Accepts one to three characters unchecked, longer text made of groups of three digits joined
	 * by StringUtils.GROUPING_SEPARATOR, or any longer text when the locale does not group; empty
	 * text fails.
	 */
	private boolean validate(Editable s) {
		if (s.length() > 0 && s.length() <= 3) {
			return true;
		} else if (s.length() > 3
				&& ((DecimalFormat) formatter).getGroupingSize() == 3
				&& s.toString().matches(
						"[0-9]{1,3}(\\" + StringUtils.GROUPING_SEPARATOR
								+ "[0-9]{3})+")) {
			return true;
		} else if (s.length() > 3
				&& ((DecimalFormat) formatter).getGroupingSize() == 0) {
			return true;
		}
		return false;
	}
}
