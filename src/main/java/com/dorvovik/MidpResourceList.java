/*
 * Holds loaded resources in an array kept sorted by resource id, so lookup, insert and removal use
 * a binary search and then shift the tail. Besides lookup, it reports which preloaded resources
 * are still loading. It also picks the least valuable resource to unload when memory must be
 * freed, and tells the ReactorController about each unload. Most methods are synchronized on the
 * list; size and getResource by index are not.
 */
package com.dorvovik;

/**
 * The MidpResourceList object contains a sorted list of all loaded resources.
 */
public class MidpResourceList {
	public static final int INITIAL_ARRAY_SIZE = 32;
	private ReactorController reactorController;

	/**
	 * Number of used slots. Slots below this index are sorted ascending by resource id; slots from
	 * this index up are null.
	 */
	private int loadedResourceCount;

	private MidpResource[] resourceStoreArray;

	/**
	 * A pending preload that started more than 30 seconds ago is no longer waited on.
	 */
	private static final long LOADING_TIMEOUT = 30 * 1000;

	public static final int UNLOAD_MIN_LOADED_TIME = 5000;
	public static final int UNLOAD_MIN_USED_TIME = 5000;
	// Do not unload anything when we have less than this amount of data:
	public static final int UNLOAD_ALWAYS_ALLOWED_SIZE = 20 * 1000;

	public MidpResourceList(ReactorController controller) {
		reactorController = controller;
		loadedResourceCount = 0;
		resourceStoreArray = new MidpResource[INITIAL_ARRAY_SIZE];
	}

	private int resourceSearch(String res_id) {
		int low = 0;
		int high = loadedResourceCount - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			MidpResource mid_val = resourceStoreArray[mid];
			int cmp = mid_val.getResourceId().compareTo(res_id);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// Same encoding as Arrays.binarySearch: a miss returns -(insertion point + 1), so -3 means
		// the id belongs at index 2.
		return -(low + 1); // key not found
	}

	public synchronized MidpResource getResource(String resId) {
		int index = resourceSearch(resId);
		return index >= 0 ? (resourceStoreArray[index]) : null;
	}

	public synchronized MidpResource addResource(MidpResource res) {
		int index = resourceSearch(res.getResourceId());
		if (index >= 0) {
			// Duplicate ids are not stored; the existing object is returned instead, so callers
			// must use the return value rather than their argument.
			res = resourceStoreArray[index];
		} else {
			int insert_index = -1 - index;
			if (loadedResourceCount >= resourceStoreArray.length) {
				// Doubles the capacity when full, for example from 32 to 64 slots, copying only
				// the used part.
				MidpResource[] res_array = new MidpResource[resourceStoreArray.length << 1];
				System.arraycopy(resourceStoreArray, 0, res_array, 0,
						loadedResourceCount);
				resourceStoreArray = res_array;
			}
			// Moves the entries from insert_index up by one slot, walking from the end so that
			// none is overwritten.
			for (int i = loadedResourceCount; i > insert_index; i--) {
				resourceStoreArray[i] = resourceStoreArray[i - 1];
			}
			resourceStoreArray[insert_index] = res;
			loadedResourceCount++;
		}

		return res;
	}

	public synchronized MidpResource unloadResource(String resource_id, boolean remove_resource_obj_references) {
	    MidpResource mr = null;
		int index = resourceSearch(resource_id);
		if (index >= 0) {
			mr = resourceStoreArray[index];
			// The resource frees its data before it leaves the list; the controller is told only
			// when the flag is set.
			mr.releaseResource();
			for (int i = index; i < loadedResourceCount - 1; i++) {
			    resourceStoreArray[i] = resourceStoreArray[i + 1];
			}
			loadedResourceCount--;
			// Clears the last slot, which is now unused, so the array holds no stale reference.
			resourceStoreArray[loadedResourceCount] = null;
			
			if (remove_resource_obj_references) {
				reactorController.resourceUnloaded(mr);
			}
		}
		return mr;
	}

	public synchronized void clear() {
		MidpResource[] rem = new MidpResource[loadedResourceCount];
		int i;
		for (i = 0; i < loadedResourceCount; i++) {
			resourceStoreArray[i].releaseResource();
			rem[i] = resourceStoreArray[i];
			resourceStoreArray[i] = null;
		}
		// The count is reset before the controller callbacks run, so each callback sees an empty
		// list.
		loadedResourceCount = 0;
		for (i = 0; i < rem.length; i++) {
			reactorController.resourceUnloaded(rem[i]);
		}
	}

	public int size() {
		return loadedResourceCount;
	}

	/**
	 * No bounds check against size; valid indices are 0 to size()-1, in id order.
	 */
	public MidpResource getResource(int index) {
		return resourceStoreArray[index];
	}

	public synchronized int getDataCount() {
		int count = 0;
		for (int i = 0; i < loadedResourceCount; i++) {
			MidpResource mr = resourceStoreArray[i];
			count += mr.getDataCount();
		}
		return count;
	}

	/**
	 * Returns the first resource in the list that should be waited on, or
	 * null if there is none.
	 */
	public synchronized MidpResource getCurrentWaitingResource() {
		for (int i = 0; i < loadedResourceCount; i++) {
			if (shouldWaitOn(resourceStoreArray[i])) {
				return resourceStoreArray[i];
			}
		}
		return null;
	}
	
	public synchronized int getWaitingResourceCount() {
		int waitingCount = 0;
		for (int i = 0; i < loadedResourceCount; i++) {
			if (shouldWaitOn(resourceStoreArray[i])) {
				waitingCount++;
			}
		}
		return waitingCount;
	}
	
	public boolean shouldWaitOn(MidpResource mr) {
		// Example: with the clock at 100000 ms the cutoff is 70000, so a resource whose load time
		// is 60000 is no longer waited on, even while still pending.
		final long loading_cutoff_time = ReactorController.currentTimeMillis() - LOADING_TIMEOUT;
		
		// Wait for preloaded resources that are still loading. We move on
		// if a resource has been loading more than 30 seconds, since it
		// may not work.
		return (mr.isProgressPending && mr.getPreloadReferenceCount() > 0
				&& mr.getLoadTime() >= loading_cutoff_time && !mr.isAvailable());
	}

	public synchronized int freeLeastUsedResource() {
		final long current_time = ReactorController.currentTimeMillis();
		final MidpResource least_used_res;
		long least_usage_score = Long.MAX_VALUE;
		long data_size = 0;
		
		{
			MidpResource lur = null;
			for (int i = 0; i < loadedResourceCount; i++) {
				MidpResource mr = resourceStoreArray[i];

				// The total counts every resource, including those skipped below, and later
				// decides whether unloading is allowed at all.
				data_size += mr.getDataCount();
				if (mr.getDataCount() <= 0) {
					continue; // Ignore if no data to be freed
				}

				if (mr.isProgressPending) {
					continue;
				}

				if (mr.getPreloadReferenceCount() > 0) {
					continue;
				}

				long time_since_load = current_time - mr.getLoadTime();
				if (time_since_load < UNLOAD_MIN_LOADED_TIME) {
					continue;
				}
				long time_since_last_usage = current_time - mr.getLastUsageTime();
				if (time_since_last_usage < UNLOAD_MIN_USED_TIME) {
					continue;
				}
				// Uses per 10 seconds since load. time_since_load is at least 5000 here, so the
				// divisor is at least 50. Example: 3 uses and 20000 ms since load give 30000 / 200
				// = 150.
				long usage_frequency = ((mr.getUsageCount() * 10000L) / (time_since_load / 100));

				// Uncached items and non-images count as used more often:
				if (!mr.isCached()) {
					usage_frequency *= 10;
				}
				if (!mr.isImage()) {
					usage_frequency *= 4;
				}

				// The lowest score is unloaded. Example: a cached image with frequency 150, unused
				// for 8000 ms and of size 2000, scores 15000 - 8000 - 2000 = 5000. The same
				// resource uncached and not an image has frequency 6000 and scores 600000 - 8000 +
				// 10000 - 2000 = 600000.
				long usage_score = (100 * usage_frequency)
						- time_since_last_usage;

				// Uncached items are discouraged for removal.
				if (!mr.isCached()) {
					usage_score += 5000;
				}

				// Non-images are less likely to be unloaded:
				if (!mr.isImage()) {
					usage_score += 5000;
				}

				// Items with a large size is slightly more likely to be unloaded:
				usage_score -= mr.getResourceSize();
				
				if (usage_score < least_usage_score) {
					lur = mr;
					least_usage_score = usage_score;
				}
			}
			least_used_res = lur;
		}
		int data_freed = 0;
		
		if (least_used_res == null) {
			data_freed = 0; // No resource can be freed
		} else if (data_size < UNLOAD_ALWAYS_ALLOWED_SIZE) {
			data_freed = 0;
		} else {
			data_freed = least_used_res.getDataCount();
			Console.println("Unloading resource " + least_used_res.getResourceId() + " with size " + data_freed);
			Console.println("Usage count " +  least_used_res.getUsageCount());
			Console.println("Time since load " +  (current_time - least_used_res.getLoadTime()));
			Console.println("Time since last usage " +  (current_time - least_used_res.getLastUsageTime()));
			// Passing true also calls the controller's resourceUnloaded for this resource.
			unloadResource(least_used_res.getResourceId(), true);
		}
		// Returns the unloaded resource's data count, or 0 when nothing was unloaded.
		return data_freed;
	}

	/**
	 * Runs the same filters and score formula as freeLeastUsedResource, but only logs each
	 * resource's skip reason or score. The two must be changed together for the log to match the
	 * real choice.
	 */
	public synchronized void getStatus() {
		final long current_time = ReactorController.currentTimeMillis();
		long data_size = 0;
		
		for (int i = 0; i < loadedResourceCount; i++) {
			MidpResource mr = resourceStoreArray[i];

			data_size += mr.getDataCount();
			if (mr.getDataCount() <= 0) {
				Console.println("No data available for resource " + mr.getResourceId());
				continue; // Ignore if no data to be freed
			}

			if (mr.isProgressPending) {
				Console.println("Resource " + mr.getResourceId() + " has pending progress.");
				continue;
			}

			if (mr.getPreloadReferenceCount() > 0) {
				Console.println("Preload refs " + mr.getPreloadReferenceCount() + " for resource " + mr.getResourceId());
				continue;
			}

			long time_since_load = current_time - mr.getLoadTime();
			if (time_since_load < UNLOAD_MIN_LOADED_TIME) {
				Console.println("Last load " + time_since_load + " for resource " + mr.getResourceId());
				continue;
			}
			long time_since_last_usage = current_time - mr.getLastUsageTime();
			if (time_since_last_usage < UNLOAD_MIN_USED_TIME) {
				Console.println("Last usage " + time_since_last_usage + " for resource " + mr.getResourceId());
				continue;
			}
			long usage_frequency = ((mr.getUsageCount() * 10000L) / (time_since_load / 100));

			// Uncached items and non-images count as used more often:
			if (!mr.isCached()) {
				usage_frequency *= 10;
			}
			if (!mr.isImage()) {
				usage_frequency *= 4;
			}

			long usage_score = (100 * usage_frequency)
					- time_since_last_usage;

			// Uncached items are discouraged for removal.
			if (!mr.isCached()) {
				usage_score += 5000;
			}

			// Non-images are less likely to be unloaded:
			if (!mr.isImage()) {
				usage_score += 5000;
			}

			// Items with a large size is slightly more likely to be unloaded:
			usage_score -= mr.getResourceSize();
			
			Console.println ("Res " + mr.getResourceId() + ": score=" + usage_score + ", freq=" + usage_frequency
					+ ", usage=" + mr.getUsageCount() + ", cached=" + mr.isCached() + ", size=" + mr.getResourceSize()
					+ ", time_load=" + time_since_load + ", time_usage=" + time_since_last_usage);
		}
	}

}
