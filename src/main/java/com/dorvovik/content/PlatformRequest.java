package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * Invoking it opens requestUrl outside the app.
 */
public class PlatformRequest extends ContentObject {
	public String requestUrl;

	public PlatformRequest(BinaryXmlElement e) {
		super(e, TYPE_PLATFORM_REQUEST);
		requestUrl = e.getAttribute("url");
	}
}
