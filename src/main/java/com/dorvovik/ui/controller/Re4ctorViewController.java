/*
 * Base controller that builds a displayable object's screen once and keeps it until revalidate
 * drops it. getView stacks an optional title, the content from createContentView, which subclasses
 * override, and one button per command; button taps go through invokeTarget to the section. init
 * must run first, since the methods read contentObject and reactorSection. revalidate and
 * showMessage post their work to the UI thread.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;

/**
 * The base screen controller of a displayable object: the title over the content, then the
 * object's command buttons. Views are built on the main thread when the screen is shown.
 */
public class Re4ctorViewController implements UserInterface {
	public DisplayableObject contentObject;
	public ReactorSection reactorSection;
	protected View view;

	public void init(ReactorSection section, DisplayableObject co) {
		reactorSection = section;
		contentObject = co;
		// Runs after both fields are set, so subclasses can read them here.
		initController();
	}

	public void initController() {
	}

	public ContentObject getObject() {
		return contentObject;
	}

	public ReactorSection getSection() {
		return reactorSection;
	}

	public Context getContext() {
		// Falls back to the application when the controller has no root activity.
		Context activity = reactorSection.getReactorController().getRootActivity();
		return activity != null ? activity : Re4ctorApplication.currentApp;
	}

	public View getView() {
		if (view == null) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			// This class returns false, so the title is added unless a subclass overrides the
			// check.
			if (!currentScreenSupportsInlineTitle()) {
				layout.addView(createInlineTitleView());
			}
			layout.addView(createContentView());
			String[] labels, targets;
			// Labels and targets are paired by index: a text box carries both arrays, other
			// objects read their command elements.
			if (contentObject instanceof TextBox) {
				labels = ((TextBox) contentObject).commandLabels;
				targets = ((TextBox) contentObject).commandTargets;
			} else {
				BinaryXmlElement[] commands = contentObject.xmlElement.getSubElements("command");
				labels = new String[commands.length];
				targets = new String[commands.length];
				for (int i = 0; i < commands.length; i++) {
					// A command without a label shows its id.
					labels[i] = commands[i].getAttribute("label", commands[i].getAttribute("id"));
					targets[i] = commands[i].getAttribute("target");
				}
			}
			for (int i = 0; i < labels.length; i++) {
				final String target = targets[i];
				ReactorButton button = new ReactorButton(getContext());
				button.setText(labels[i]);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A command may run several targets, separated by ";".
						for (String t : target.split(";")) {
							// Example: target "a; b" splits into "a" and " b", and trimming runs
							// "a" then "b".
							invokeTarget(t.trim());
						}
					}
				});
				layout.addView(button);
			}
			// Later calls return this same layout until revalidate clears it.
			view = layout;
		}
		return view;
	}

	public boolean currentScreenSupportsInlineTitle() {
		return false;
	}

	public View createInlineTitleView() {
		TextView tv = new TextView(getContext());
		// Example: prefix "3" and title "Age" give "3. Age"; a null or empty prefix adds nothing.
		String prefix = contentObject.titlePrefix == null || contentObject.titlePrefix.length() == 0 ? "" : contentObject.titlePrefix + ". ";
		tv.setText(prefix + reactorSection.getCompiledText(contentObject.title));
		tv.setTextSize(18);
		return tv;
	}

	/**
	 * The object's text; a text box with the property "content-web-url" shows that page.
	 */
	public View createContentView() {
		return createBaseContentView();
	}

	private View createBaseContentView() {
		String url = contentObject.getProperty("content-web-url");
		// When the property is set, the page replaces the object's text.
		if (url != null) {
			WebView web = new WebView(getContext());
			web.loadUrl(url);
			return web;
		}
		TextView tv = new TextView(getContext());
		tv.setText(reactorSection.getCompiledText(contentObject.text));
		return tv;
	}

	/**
	 * A vertical layout that starts with the object's text, for the question screens to add to.
	 */
	protected LinearLayout createTextLayout() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Calls the base view directly, not createContentView, so a subclass that builds its
		// content on this layout does not call itself.
		layout.addView(createBaseContentView());
		return layout;
	}

	protected TextProperties getTextProperties() {
		return getTextProperties(getStyleClass());
	}

	/**
	 * The text style of a style class: "txt-font" and "txt-clr".
	 */
	protected TextProperties getTextProperties(String style_class) {
		TextProperties textprops = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
		// The colour is black when the style class has no txt-clr.
		textprops.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, Color.BLACK));
		return textprops;
	}

	public String getStyleClass() {
		return contentObject.xmlElement.getAttribute("style", "");
	}

	public void revalidate() {
		reactorSection.getReactorController().runOnUiThread(new Runnable() {
			public void run() {
				// The cache is dropped even when the screen is not shown, so the next getView
				// rebuilds it.
				view = null;
				Re4ctorActivity activity = (Re4ctorActivity) reactorSection.getReactorController().getRootActivity();
				// Only re-shown while this controller is still the section's current screen, so a
				// stale controller never replaces the visible one.
				if (activity != null && reactorSection.getCurrentUI() == Re4ctorViewController.this) {
					activity.showUI(Re4ctorViewController.this);
				}
			}
		});
	}

	public boolean hasView() {
		return view != null;
	}

	public void resourceLoaded(MidpResource resource) {
	}

	public void invokeTarget(String target) {
		// The section receives this controller as the source; subclasses override this method to
		// hold back targets.
		reactorSection.invokeTarget(target, this);
	}

	public void showMessage(final String text) {
		reactorSection.getReactorController().runOnUiThread(new Runnable() {
			public void run() {
				// A Toast is created on the UI thread, which is why the call is posted.
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
