package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date question.
 */
public class DateInput extends DisplayableObject {
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public DateInput(BinaryXmlElement e) {
		super(e, TYPE_DATE_INPUT);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when none fits.
	 */
	public static Date stringToDate(String s) {
		if (s == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			ParsePosition pos = new ParsePosition(0);
			Date date = new SimpleDateFormat(pattern, Locale.US).parse(s.trim(), pos);
			if (date != null && pos.getIndex() == s.trim().length()) {
				return date;
			}
		}
		return null;
	}
}
