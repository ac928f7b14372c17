/*
 * Receives the controller's events ("connected", "disconnected" and "section"), which are fired on
 * the main thread.
 */
package com.dorvovik;

public interface ReactorEventListener {
	public void onReactorEvent(ReactorEventObject event);
}
