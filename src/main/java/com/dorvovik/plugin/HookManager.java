package com.dorvovik.plugin;

import java.util.List;
import java.util.Map;

/**
 * Throws a hook to every registered plug-in, in registration order, on the calling thread.
 * Handlers may write results back into the data.
 */
public class HookManager {
	private List<Re4ctorPlugin> plugins;

	public HookManager(List<Re4ctorPlugin> plugins) {
		this.plugins = plugins;
	}

	public void throwHook(String name, Map<String, Object> data) {
		for (Re4ctorPlugin plugin : plugins.toArray(new Re4ctorPlugin[0])) {
			plugin.handleHook(name, data);
		}
	}
}
