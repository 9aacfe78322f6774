/*
 * Keeps a price field in the form currency symbol, digits, decimal character, then exactly two
 * decimal digits. Whenever an edit breaks that form, the text is rebuilt from its digits only.
 * Digits fill from the right, so each typed digit shifts the others left through the decimal
 * point. Each rebuild re-enters afterTextChanged, which stops once validate accepts the text.
 */
package com.obnebex.gaslog;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.HashSet;
import java.util.Set;

public class PricePerGallonWatcher implements TextWatcher {
	/**
	 * DIGITS are the ASCII digits kept during rebuilding; META_CHARACTERS are currency symbol
	 * characters that need a backslash in validate's pattern.
	 */
	private static final Set<Character> DIGITS, META_CHARACTERS;

	static {
		DIGITS = new HashSet<Character>();
		DIGITS.add('0');
		DIGITS.add('1');
		DIGITS.add('2');
		DIGITS.add('3');
		DIGITS.add('4');
		DIGITS.add('5');
		DIGITS.add('6');
		DIGITS.add('7');
		DIGITS.add('8');
		DIGITS.add('9');

		META_CHARACTERS = new HashSet<Character>();
		META_CHARACTERS.add('$');
		META_CHARACTERS.add('.');
	}

	private static final int DECIMAL_DIGITS = 2;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only digits are kept, so the old symbol and decimal point are dropped and the decimal
		// point is placed again, counting from the right.
		if (!validate(s)) {
			StringBuilder digits = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (DIGITS.contains(c)) {
					digits.append(c);
				}
			}
			removePrecedingZeroes(digits);
			// Two or fewer digits become a fraction of one unit padded with zeros, e.g. 7 gives
			// 0.07 and no digits give 0.00, so an emptied field is refilled.
			if (digits.length() <= DECIMAL_DIGITS) {
				for (int i = digits.length(); i <= DECIMAL_DIGITS - 1; i++) {
					digits.insert(0, '0');
				}
				digits.insert(0, StringUtils.DECIMAL_CHARACTER);
				digits.insert(0, '0');
				s.replace(0, s.length(),
						StringUtils.CURRENCY_SYMBOL + digits.toString());
			} else {
				// Longer input puts the last two digits after the decimal character, e.g. typing 3
				// after 1.23 gives digits 1233 and then 12.33 after the symbol.
				int decimalIndex = digits.length() - DECIMAL_DIGITS;
				String integerPart = digits.substring(0, decimalIndex);
				String decimalPart = digits.substring(decimalIndex);
				s.replace(0, s.length(), StringUtils.CURRENCY_SYMBOL
						+ integerPart + StringUtils.DECIMAL_CHARACTER + decimalPart);
			}
		}
	}

	/**
	 * Every leading zero is removed. For example, "000" becomes empty.
	 */
	private void removePrecedingZeroes(StringBuilder number) {
		while (number.length() > 0 && number.charAt(0) == '0') {
			number.deleteCharAt(0);
		}
	}

	/**
	 * Builds a regex from the currency symbol and requires the whole text to be that symbol, one
	 * or more digits, the decimal character and exactly DECIMAL_DIGITS digits.
	 */
	private boolean validate(Editable s) {
		StringBuilder currencySequence = new StringBuilder();
		for (int i = 0; i < StringUtils.CURRENCY_SYMBOL.length(); i++) {
			if (META_CHARACTERS
					.contains(StringUtils.CURRENCY_SYMBOL.charAt(i))) {
				currencySequence.append("\\"
						+ StringUtils.CURRENCY_SYMBOL.charAt(i));
			} else {
				currencySequence.append(StringUtils.CURRENCY_SYMBOL.charAt(i));
			}
		}
		return (s.length() > 0 && s.toString().matches(
				currencySequence.toString()
						+ "[0-9]+\\"
						+ StringUtils.DECIMAL_CHARACTER
						+ "[0-9]{"
						+ DECIMAL_DIGITS
						+ "}"));
	}
}
