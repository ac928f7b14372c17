package com.dorvovik;

/**
 * The configuration of an application: domain, server, entry section and UI flags.
 */
public class Re4ctorConfig {
	public static final int DEFAULT_PORT = 7070;

	public final String domain;
	public final String serverAddress;
	public boolean resourceCacheUsesSDCard = false;
	public boolean statusBarEnabled = false;
	public boolean useCompactCheckboxes = false;
	public String entrySection = "1";
	public boolean cleanResourceCacheOnAppUpdate = false;
	public boolean reminderIgnoreLastEntryTimeDefault = false;
	public boolean compassControlMenuEnabled = false;
	private int socketConnectTimeout = 10000;

	public Re4ctorConfig(String domain, String server_address) {
		this.domain = domain;
		serverAddress = server_address;
	}

	public void setSocketConnectTimeout(int timeout_ms) {
		socketConnectTimeout = timeout_ms;
	}

	public int getSocketConnectTimeout() {
		return socketConnectTimeout;
	}

	/**
	 * The root activity's options menu then pauses or stops the running survey.
	 */
	public void enableCompassControlMenu() {
		compassControlMenuEnabled = true;
	}
}
