package com.evbevia.reactor.locationservicelib;

/**
 * A distance band [start, end) in metres and the location request interval used inside it. The
 * interval is given in seconds, like tracking period intervals, and read in milliseconds.
 */
public class LocationRequestInterval {
	private final int intervalStart;
	private final int intervalEnd;
	private final int requestIntervalSeconds;

	public LocationRequestInterval(int start, int end, int request_interval) {
		intervalStart = start;
		intervalEnd = end;
		requestIntervalSeconds = request_interval;
	}

	public int getIntervalStart() {
		return intervalStart;
	}

	public int getIntervalEnd() {
		return intervalEnd;
	}

	/** In seconds, as given. */
	int getRequestIntervalSeconds() {
		return requestIntervalSeconds;
	}

	/** In milliseconds. */
	public long getRequestInterval() {
		return requestIntervalSeconds * 1000L;
	}
}
