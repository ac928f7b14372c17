/*
 * Holds one resource's bytes together with its bookkeeping: the pending flag, load and last-use
 * times, and use and preload counts. The controller marks it pending while a fetch is out, fills
 * it when the bytes arrive, and counts a use on each request. releaseResource drops only the bytes
 * and keeps every counter.
 */
package com.dorvovik;

/**
 * A loaded or loading resource, with the usage and size figures that MidpResourceList uses to
 * pick what to unload.
 */
public class MidpResource {
	private String resourceId;
	private byte[] data;
	public boolean isProgressPending = false;
	private int preloadReferenceCount = 0;
	private long loadTime = ReactorController.currentTimeMillis();
	/**
	 * Starts equal to loadTime, so a resource that was never used still has a defined last-use
	 * time.
	 */
	private long lastUsageTime = loadTime;
	private int usageCount = 0;

	public MidpResource(String resource_id) {
		resourceId = resource_id;
	}

	public String getResourceId() {
		return resourceId;
	}

	void setPending() {
		isProgressPending = true;
		// Restamping here means that during a fetch loadTime records when the request was sent,
		// and loaded restamps it on arrival.
		loadTime = ReactorController.currentTimeMillis();
	}

	void loaded(byte[] loaded_data) {
		data = loaded_data;
		isProgressPending = false;
		loadTime = ReactorController.currentTimeMillis();
	}

	void used() {
		usageCount++;
		lastUsageTime = ReactorController.currentTimeMillis();
	}

	public byte[] getData() {
		return data;
	}

	public void releaseResource() {
		data = null;
	}

	public int getDataCount() {
		return data == null ? 0 : data.length;
	}

	public int getPreloadReferenceCount() {
		return preloadReferenceCount;
	}

	public void incPreloadReferenceCount() {
		preloadReferenceCount++;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public boolean isAvailable() {
		return data != null;
	}

	public long getLastUsageTime() {
		return lastUsageTime;
	}

	public int getUsageCount() {
		return usageCount;
	}

	public boolean isCached() {
		return ResourceFileStore.getResourceFile(resourceId).exists();
	}

	public boolean isImage() {
		// Checks the leading bytes for the PNG signature (0x89 then 'P') or the JPEG start marker
		// (0xFF 0xD8); null data or fewer than four bytes counts as not an image.
		return data != null && data.length > 3 && ((data[0] == (byte) 0x89 && data[1] == 'P') || (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8));
	}

	public int getResourceSize() {
		return getDataCount();
	}
}
