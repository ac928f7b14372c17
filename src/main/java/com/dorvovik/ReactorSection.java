/*
 * Turns a section's parsed XML into content objects and style tables, then resolves targets
 * against them. invokeTarget moves the call to the main thread and asks section listeners first,
 * then the controller's macros, then the object map. Displayable objects get a view controller
 * from createUI and are pushed on the screen stack, and the root activity shows the top of that
 * stack. getCompiledText and the style getters serve the view controllers while they build their
 * views.
 */
package com.dorvovik;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.TextInput;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.VideoPlayerController;
import com.dorvovik.ui.controller.grid.GridQuestionViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One loaded content section: its content objects, styles and properties. It dispatches targets
 * and keeps the stack of screens.
 */
public class ReactorSection {
	/**
	 * Matches "$" plus an identifier with optional dotted parts, such as "$user.name";
	 * getCompiledText adds a following "(...)" itself.
	 */
	private static final Pattern TEXT_VARIABLE = Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*");

	public boolean invertNextTransition = false;
	public String onAllReceiptsReceived = null;

	private ReactorController reactorController;
	private String id;
	private LinkedHashMap<String, ContentObject> objects = new LinkedHashMap<String, ContentObject>();
	private HashMap<String, HashMap<String, String>> styles = new HashMap<String, HashMap<String, String>>();
	private BinaryXmlElement xmlElement;
	private List<UserInterface> uiStack = new ArrayList<UserInterface>();

	public ReactorSection(ReactorController controller, BinaryXmlElement xml) {
		reactorController = controller;
		xmlElement = xml;
		id = xml.getAttribute("id");
		for (BinaryXmlElement e : xml.getSubElements()) {
			// Style elements become key/value maps under their class, and property elements are
			// left to getPropertyValue; every other element becomes a content object, skipped when
			// create returns null.
			if (e.getName().equals("style")) {
				HashMap<String, String> style = new HashMap<String, String>();
				for (BinaryXmlElement item : e.getSubElements("item")) {
					style.put(item.getAttribute("key"), item.getAttribute("value"));
				}
				// A later style with the same class replaces the earlier one.
				styles.put(e.getAttribute("class"), style);
			} else if (!e.getName().equals("property")) {
				ContentObject co = ContentObject.create(e);
				if (co != null) {
					addReplaceObject(co);
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public ReactorController getReactorController() {
		return reactorController;
	}

	public String getPropertyValue(String name) {
		return xmlElement.getPropertyValue(name);
	}

	public synchronized ContentObject getObject(String object_id) {
		return object_id == null ? null : objects.get(object_id);
	}

	public synchronized List<ContentObject> getObjects() {
		// Returns a copy, so callers can iterate over it without holding the section's lock.
		return new ArrayList<ContentObject>(objects.values());
	}

	public List<ContentObject> getObjects(int object_type) {
		List<ContentObject> list = new ArrayList<ContentObject>();
		for (ContentObject co : getObjects()) {
			if (co.getObjectType() == object_type) {
				list.add(co);
			}
		}
		return list;
	}

	public synchronized void removeObject(String object_id) {
		objects.remove(object_id);
	}

	/**
	 * Adds the object, or replaces the one with the same id.
	 */
	public synchronized void addReplaceObject(ContentObject co) {
		// Form fields are also stored under their own ids, so a field can be found directly; an
		// existing id is overwritten.
		objects.put(co.objectId, co);
		if (co instanceof Form) {
			for (ContentObject field : ((Form) co).fields) {
				objects.put(field.objectId, field);
			}
		}
	}

	public void invokeTarget(String target) {
		invokeTarget(target, null);
	}

	/**
	 * Gives the target to each section listener until one handles it, then to the controller's
	 * macros, and else shows or runs the object with that id. Targets invoked on other threads
	 * are handled on the main thread.
	 */
	public void invokeTarget(final String target, final UserInterface source) {
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
			// Off the main thread the call is reposted, and the caller returns before the target
			// runs.
			reactorController.runOnUiThread(new Runnable() {
				public void run() {
					invokeTarget(target, source);
				}
			});
			return;
		}
		invokeInternal(target, source);
	}

	/**
	 * Invokes the target at once on the calling thread: a survey step on a timer thread (a
	 * delayed gotonext) runs its own targets there.
	 */
	public void invokeInternal(String target, UserInterface source) {
		if (target == null || target.length() == 0) {
			return;
		}
		Console.println("Invoke target " + target);
		for (SectionListener listener : reactorController.getSectionListeners()) {
			// Listeners are asked in registration order, and the first that returns true takes the
			// target.
			if (listener.invokeTarget(this, source, target)) {
				return;
			}
		}
		if (reactorController.invokeMacro(this, target)) {
			return;
		}
		ContentObject co = getObject(target);
		if (co instanceof DisplayableObject) {
			// Each invocation builds a new view controller, so invoking an object again shows a
			// fresh screen.
			displayUI((DisplayableObject) co, createUI((DisplayableObject) co), true, "next");
		} else if (co instanceof PlatformRequest) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((PlatformRequest) co).requestUrl));
			// NEW_TASK is required because the intent is started from the application context
			// rather than from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Re4ctorApplication.currentApp.startActivity(intent);
		} else {
			Console.w("Target not found: " + target);
		}
	}

	/**
	 * Replaces "$name" and "$function(...)" through the plug-ins' text variables. What no
	 * plug-in resolves stays as it is.
	 */
	public CharSequence getCompiledText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Matcher m = TEXT_VARIABLE.matcher(text);
		int pos = 0;
		while (m.find(pos)) {
			int end = m.end();
			// A "(" right after the name makes the bracketed part belong to the variable, so in
			// "$f(a)b" the variable is "$f(a)" and "b" stays text; when closingBracket gives -1,
			// only the name is taken.
			int close = end < text.length() && text.charAt(end) == '(' ? Script.closingBracket(text, end) : -1;
			if (close != -1) {
				end = close + 1;
			}
			String var = text.substring(m.start(), end);
			String value = null;
			// Plug-ins are asked in registration order, and the first non-null value wins.
			for (Re4ctorPlugin plugin : reactorController.getPlugins().toArray(new Re4ctorPlugin[0])) {
				if ((value = plugin.getTextVariable(var, this)) != null) {
					break;
				}
			}
			sb.append(text, pos, m.start()).append(value != null ? value : var);
			// pos moves past any bracketed part, so text inside the brackets is never scanned for
			// more variables.
			pos = end;
		}
		return sb.append(text.substring(pos)).toString();
	}

	public UserInterface createUI(DisplayableObject co) {
		Re4ctorViewController vc;
		// The first branch that matches decides; an object of none of these kinds gets a plain
		// Re4ctorViewController.
		if (co instanceof GridQuestion) {
			vc = new GridQuestionViewController();
		} else if (co instanceof Menu) {
			vc = new MenuViewController();
		} else if (co instanceof ChoiceInput || co instanceof MultiChoiceInput) {
			vc = new ChoiceInputViewController();
		} else if (co instanceof Form || co instanceof TextInput || co instanceof DateInput) {
			vc = new FormViewController();
		} else if (co.getObjectType() == ContentObject.TYPE_MULTIPLE_TEXT) {
			vc = new MultipleTextViewController();
		} else if (co.getObjectType() == ContentObject.TYPE_VIDEO_PLAYER) {
			vc = new VideoPlayerController();
		} else {
			vc = new Re4ctorViewController();
		}
		vc.init(this, co);
		return vc;
	}

	public UserInterface getCurrentUI() {
		synchronized (uiStack) {
			return uiStack.isEmpty() ? null : uiStack.get(uiStack.size() - 1);
		}
	}

	public void displayUI(DisplayableObject co, UserInterface ui, boolean push, String transition) {
		synchronized (uiStack) {
			// Removing ui first means that showing a screen already on the stack moves it to the
			// top instead of adding it twice.
			uiStack.remove(ui);
			// With push false the top screen is replaced: a stack of A, B showing C becomes A, C.
			if (!push && !uiStack.isEmpty()) {
				uiStack.remove(uiStack.size() - 1);
			}
			uiStack.add(ui);
		}
		showCurrentUI();
	}

	public void closeUI(UserInterface ui) {
		if (ui == null) {
			return;
		}
		synchronized (uiStack) {
			// A screen that is not on the stack is ignored, so closing it twice has no effect.
			if (!uiStack.remove(ui)) {
				return;
			}
		}
		showCurrentUI();
	}

	private void showCurrentUI() {
		reactorController.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorActivity activity = (Re4ctorActivity) reactorController.getRootActivity();
				// Runs later on the main thread; by then another section may have arrived, and its
				// screen must not be replaced by this section's.
				if (activity != null && reactorController.getCurrentSection() == ReactorSection.this) {
					activity.showUI(getCurrentUI());
				}
			}
		});
	}

	/**
	 * Looks the key up in each of the space separated style classes, then in the "default"
	 * class.
	 */
	public String getStyleValue(String key, String style_class) {
		// "default" is appended last as the fallback: "title big" checks title, then big, then
		// default, and a null class checks only default.
		String classes = (style_class == null ? "" : style_class) + " default";
		for (String c : classes.trim().split("\\s+")) {
			HashMap<String, String> style = styles.get(c);
			if (style != null && style.get(key) != null) {
				return style.get(key);
			}
		}
		return null;
	}

	public String getStyleString(String key, String style_class, String default_value) {
		String value = getStyleValue(key, style_class);
		return value != null ? value : default_value;
	}

	public int getStyleColor(String key, String style_class, int default_value) {
		try {
			// A missing key passes null to parseColor, which throws, so the default comes back,
			// just as for a malformed color.
			return Color.parseColor(getStyleValue(key, style_class));
		} catch (Exception e) {
			return default_value;
		}
	}

	/**
	 * A font style is its point size, optionally followed by "bold", e.g. "14 bold".
	 */
	public TextProperties getStyleFont(String key, String style_class, TextProperties default_value) {
		String value = getStyleValue(key, style_class);
		try {
			String[] parts = value.trim().split("\\s+");
			// "14 bold" gives size 14 and bold, "14" or "14 italic" gives not bold, and a missing
			// or non-numeric value returns the default.
			return new TextProperties(Float.parseFloat(parts[0]), parts.length > 1 && parts[1].equals("bold"));
		} catch (Exception e) {
			return default_value;
		}
	}
}
