package com.dorvovik;

/**
 * An event of the controller that is given to its event listeners, e.g. "connected", "disconnected" or "section".
 */
public class ReactorEventObject {
	public final String eventType;

	public ReactorEventObject(String event_type) {
		eventType = event_type;
	}
}
