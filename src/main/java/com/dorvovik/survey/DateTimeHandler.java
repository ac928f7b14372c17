package com.dorvovik.survey;

import com.dorvovik.plugin.Re4ctorPlugin;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date and time strings of surveys and reminders: "yyyy-MM-dd HH:mm:ss",
 * "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss", "HH:mm" (a time alone falls on 1970-01-01), or
 * epoch milliseconds.
 */
public class DateTimeHandler extends Re4ctorPlugin {
	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss", "HH:mm"};
	private static final String[] FORMS = {"\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}", "\\d{4}-\\d{1,2}-\\d{1,2}", "\\d{1,2}:\\d{1,2}:\\d{1,2}", "\\d{1,2}:\\d{1,2}"};

	/** The pattern that fits date, else default_pattern (or the first pattern when that is null). */
	public String useWhichPattern(String date, String default_pattern) {
		if(date != null) {
			for(int i = 0; i < FORMS.length; i++) {
				if(date.trim().matches(FORMS[i])) return PATTERNS[i];
			}
		}
		return default_pattern != null ? default_pattern : PATTERNS[0];
	}

	/** null when s is null, empty or not parsable. */
	public Date dateFromDateString(String s) {
		if(s == null || (s = s.trim()).length() == 0) return null;
		if(s.matches("\\d{9,18}")) return new Date(Long.parseLong(s));
		String pattern = useWhichPattern(s, "");
		if(pattern.length() == 0) return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		return format.parse(s, new ParsePosition(0));
	}

	public Date getTimeStamp(String s) {
		return dateFromDateString(s);
	}
}
