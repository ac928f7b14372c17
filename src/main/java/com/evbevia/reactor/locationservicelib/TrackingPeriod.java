package com.evbevia.reactor.locationservicelib;

import java.util.Date;

/**
 * A daily time window ("HH:mm" to "HH:mm") in which locations are tracked for a survey, with its
 * request interval in ms. Natural order: ascending interval.
 */
public class TrackingPeriod implements Comparable<TrackingPeriod> {
	private final Date start;
	private final Date end;
	private final long interval;
	private final String surveyId;

	public TrackingPeriod(String start, String end, long interval, String survey_id) {
		this.start = timeOfDay(start);
		this.end = timeOfDay(end);
		this.interval = interval;
		this.surveyId = survey_id;
	}

	/**
	 * Built like TrackedLocationsStore builds "now": Date(0) with the local hour and minute set.
	 * A malformed value throws NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	private static Date timeOfDay(String hh_mm) {
		String[] parts = hh_mm.trim().split(":");
		Date date = new Date(0);
		date.setHours(Integer.parseInt(parts[0].trim()));
		date.setMinutes(parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
		return date;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public long getInterval() {
		return interval;
	}

	public String getSurveyId() {
		return surveyId;
	}

	@Override
	public int compareTo(TrackingPeriod other) {
		return Long.compare(interval, other.interval);
	}
}
