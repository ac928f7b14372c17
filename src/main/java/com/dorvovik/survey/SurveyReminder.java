/*
 * Gives typed access to a survey reminder element and its interval and singular child elements,
 * reading and writing attributes directly on the wrapped BinaryXmlElement, so changes land in the
 * element itself. The child wrappers are built afresh on each call from the element's current
 * sub-elements. They share the always_show and if/then/else accessors through SubReminder.
 */
package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * Wraps a survey's <reminder title text start_date end_date type play_sound vibrate if then else>
 * element with its <interval from_hour to_hour frequency always_show if then else
 * ignore_last_entry_time/> and <singular date always_show if then else/> children. Setters write
 * to the element.
 */
public class SurveyReminder {
	/**
	 * The wrapped element. Every getter and setter goes straight to it, so no attribute value is
	 * cached here.
	 */
	private BinaryXmlElement xmlElement;

	public SurveyReminder(BinaryXmlElement e) {
		xmlElement = e;
	}

	public BinaryXmlElement getBinaryXmlElement() { return xmlElement; }
	public String getTitle() { return xmlElement.getAttribute("title"); }
	public String getText() { return xmlElement.getAttribute("text"); }
	public String getStartDate() { return xmlElement.getAttribute("start_date"); }
	public String getEndDate() { return xmlElement.getAttribute("end_date"); }
	public String getType() { return xmlElement.getAttribute("type"); }
	/**
	 * Passes true as the fallback to getBooleanAttribute, unlike vibrate below, which passes
	 * false.
	 */
	public boolean isPlaySound() { return xmlElement.getBooleanAttribute("play_sound", true); }
	public boolean isVibrate() { return xmlElement.getBooleanAttribute("vibrate", false); }
	public String getIf() { return xmlElement.getAttribute("if"); }
	public String getThen() { return xmlElement.getAttribute("then"); }
	public String getElse() { return xmlElement.getAttribute("else"); }

	/**
	 * Writes survey_id; neither this attribute nor survey_object_id below has a getter in this
	 * class.
	 */
	public void setCompassSurveyId(String id) { xmlElement.setAttribute("survey_id", id); }
	public void setSurveyObjectId(String id) { xmlElement.setAttribute("survey_object_id", id); }
	public void setTitle(String s) { xmlElement.setAttribute("title", s); }
	public void setText(String s) { xmlElement.setAttribute("text", s); }
	public void setStartDate(String s) { xmlElement.setAttribute("start_date", s); }
	public void setEndDate(String s) { xmlElement.setAttribute("end_date", s); }

	/**
	 * The array has one wrapper per element that getSubElements returns, in the same order, and is
	 * rebuilt on each call. Wrappers from two calls are therefore distinct objects over the same
	 * elements.
	 */
	public ReminderInterval[] getReminderIntervals() {
		BinaryXmlElement[] elements = xmlElement.getSubElements("interval");
		ReminderInterval[] intervals = new ReminderInterval[elements.length];
		for(int i = 0; i < elements.length; i++) intervals[i] = new ReminderInterval(elements[i]);
		return intervals;
	}

	/**
	 * Same as getReminderIntervals, but over the singular children.
	 */
	public SingularReminder[] getSingularReminders() {
		BinaryXmlElement[] elements = xmlElement.getSubElements("singular");
		SingularReminder[] singulars = new SingularReminder[elements.length];
		for(int i = 0; i < elements.length; i++) singulars[i] = new SingularReminder(elements[i]);
		return singulars;
	}

	public static class SubReminder {
		/**
		 * Protected so that the subclasses read and write their own attributes on this same
		 * element.
		 */
		protected BinaryXmlElement xmlElement;

		/**
		 * Package-private, like the subclass constructors, so code outside this package gets
		 * sub-reminders only through the SurveyReminder getters.
		 */
		SubReminder(BinaryXmlElement e) {
			xmlElement = e;
		}

		public BinaryXmlElement getBinaryXmlElement() { return xmlElement; }
		/** Shown even while the app is in the foreground. */
		public boolean getAlwaysShow() { return xmlElement.getBooleanAttribute("always_show", false); }
		public String getIf() { return xmlElement.getAttribute("if"); }
		public String getThen() { return xmlElement.getAttribute("then"); }
		public String getElse() { return xmlElement.getAttribute("else"); }
	}

	/** from_hour/to_hour "HH:mm"; frequency in seconds. */
	public static class ReminderInterval extends SubReminder {
		ReminderInterval(BinaryXmlElement e) {
			super(e);
		}

		public String getFromHour() { return xmlElement.getAttribute("from_hour"); }
		public String getToHour() { return xmlElement.getAttribute("to_hour"); }
		/**
		 * Returned as the raw attribute string; nothing here converts it to a number.
		 */
		public String getFrequency() { return xmlElement.getAttribute("frequency"); }
		public void setFromHour(String s) { xmlElement.setAttribute("from_hour", s); }
		public void setToHour(String s) { xmlElement.setAttribute("to_hour", s); }
		public void setFrequency(String s) { xmlElement.setAttribute("frequency", s); }
	}

	public static class SingularReminder extends SubReminder {
		SingularReminder(BinaryXmlElement e) {
			super(e);
		}

		public String getDate() { return xmlElement.getAttribute("date"); }
		public void setDate(String s) { xmlElement.setAttribute("date", s); }
	}
}
