package com.dorvovik.plugin;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.ui.UserInterface;

import java.util.Map;

/**
 * The plug-in base: init and destroy, section targets and the hooks thrown through the hook
 * manager.
 */
public class Re4ctorPlugin implements SectionListener {

	public void initPlugin(Re4ctorApplication app) {
	}

	public void destroyPlugin() {
	}

	public boolean invokeTarget(ReactorSection section, UserInterface source, String target) {
		return false;
	}

	public void handleHook(String hookName, Map<String, Object> data) {
	}

	/**
	 * Resolves a "$name" or "$function(...)" in section texts, or gives null.
	 */
	public String getTextVariable(String var, ReactorSection section) {
		return null;
	}
}
