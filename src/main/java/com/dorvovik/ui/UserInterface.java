package com.dorvovik.ui;

import com.dorvovik.content.ContentObject;

/**
 * A screen of a content object.
 */
public interface UserInterface {
	public ContentObject getObject();
}
