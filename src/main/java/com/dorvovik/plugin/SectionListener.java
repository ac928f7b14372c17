package com.dorvovik.plugin;

import com.dorvovik.ReactorSection;
import com.dorvovik.ui.UserInterface;

/**
 * Gets the targets of a section before the framework handles them. Returns true when handled.
 */
public interface SectionListener {
	public boolean invokeTarget(ReactorSection section, UserInterface source, String target);
}
