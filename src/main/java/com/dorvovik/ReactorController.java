/*
 * Owns the one socket to the server and routes everything that arrives over it. connect starts a
 * thread that opens the socket, reads one JSON packet per line and posts each to the main thread;
 * sendPacket writes lines through a single-thread executor. Arriving packets become the current
 * section, resources saved to the file store, or targets invoked on the section. Sections call
 * back into invokeMacro and loadResource, and the plug-in and listener lists are read from there
 * as well.
 */
package com.dorvovik;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.HookManager;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UIController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The central runtime: plug-ins, hooks, section and event listeners, the one connection to the
 * server, the loaded sections and resources, the timer and the UI controller.
 */
public class ReactorController {
	public static final String MODE_CHECK_MODIFIED_ALWAYS = "CHECK_MODIFIED_ALWAYS";

	public UIController uiController = new UIController(this);

	private Re4ctorApplication application;
	private Re4ctorConfig config;
	private List<Re4ctorPlugin> plugins = new ArrayList<Re4ctorPlugin>();
	private HookManager hookManager = new HookManager(plugins);
	private List<SectionListener> sectionListeners = new ArrayList<SectionListener>();
	private List<ReactorEventListener> eventListeners = new ArrayList<ReactorEventListener>();
	private MidpResourceList resources = new MidpResourceList(this);
	private Timer timer = new Timer("re4ctor-timer", true);
	/**
	 * Bound to the main looper; runOnUiThread posts here when called from another thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread for all writes keeps packets in the order sendPacket was called and keeps socket
	 * I/O off the main thread.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();
	private ReactorSection currentSection;
	private Re4ctorActivity rootActivity;
	private Socket socket;
	private Writer writer;
	/**
	 * Volatile because the connection thread sets it and sendPacket reads it outside the lock.
	 */
	private volatile boolean connected = false;
	/**
	 * Guarded by the object lock; it stops a second connect from starting another thread while the
	 * first socket is still opening.
	 */
	private boolean connecting = false;

	public ReactorController(Re4ctorApplication app, Re4ctorConfig config) {
		application = app;
		this.config = config;
	}

	public void registerPlugin(Re4ctorPlugin plugin) {
		plugins.add(plugin);
	}

	/**
	 * Returns the first registered plug-in that is an instance of the class, subclasses included,
	 * or null if none is.
	 */
	public Re4ctorPlugin getRegisteredPlugin(Class<?> plugin_class) {
		for (Re4ctorPlugin plugin : plugins) {
			if (plugin_class.isInstance(plugin)) {
				return plugin;
			}
		}
		return null;
	}

	public List<Re4ctorPlugin> getPlugins() {
		return plugins;
	}

	public void registerSectionListener(SectionListener listener) {
		sectionListeners.add(listener);
	}

	public void removeSectionListener(SectionListener listener) {
		sectionListeners.remove(listener);
	}

	public SectionListener[] getSectionListeners() {
		// Returns a copy, so a listener can add or remove listeners while callers iterate over the
		// array.
		return sectionListeners.toArray(new SectionListener[0]);
	}

	public void addReactorEventListener(ReactorEventListener listener) {
		eventListeners.add(listener);
	}

	public void removeReactorEventListener(ReactorEventListener listener) {
		eventListeners.remove(listener);
	}

	private void fireEvent(String type) {
		// Iterates a snapshot so that a listener can remove itself while an event is being
		// delivered.
		for (ReactorEventListener l : eventListeners.toArray(new ReactorEventListener[0])) {
			l.onReactorEvent(new ReactorEventObject(type));
		}
	}

	public Re4ctorConfig getReactorConfig() {
		return config;
	}

	public HookManager getHookManager() {
		return hookManager;
	}

	public Timer getTimer() {
		return timer;
	}

	public ReactorSection getCurrentSection() {
		return currentSection;
	}

	public Activity getRootActivity() {
		return rootActivity;
	}

	/**
	 * Called by the root activity when it is created: it connects, and shows the current
	 * screen or, once the entry section has arrived, its entry object.
	 */
	public void setRootActivity(Re4ctorActivity activity) {
		rootActivity = activity;
		// Passing null only unregisters and does not connect.
		if (activity == null) {
			return;
		}
		if (currentSection != null && currentSection.getCurrentUI() != null) {
			activity.showUI(currentSection.getCurrentUI());
		}
		// connect returns at once while connected or connecting, so a recreated activity does not
		// open a second socket.
		connect();
	}

	public void runOnUiThread(Runnable r) {
		// On the main thread the runnable runs inline, before this call returns; from other
		// threads it runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Unlike String.split, the separator is literal and empty parts are kept: "a,,b," split on ","
	 * gives "a", "", "b" and "".
	 */
	public static String[] splitString(String s, String separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0, index;
		while ((index = s.indexOf(separator, start)) != -1) {
			parts.add(s.substring(start, index));
			start = index + separator.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Opens the connection to the server named by the "server-address" setting (host:port), or
	 * by the configuration. Packets are read on a thread of their own and handled on the main
	 * thread.
	 */
	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		String address = application.getStorageManager().getPersistentProperty(StorageManager.PROPERTY_SERVER_ADDRESS, config.serverAddress);
		final String host = address.contains(":") ? address.substring(0, address.lastIndexOf(':')) : address;
		final int port = address.contains(":") ? Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)) : Re4ctorConfig.DEFAULT_PORT;
		new Thread("re4ctor-connection") {
			public void run() {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), config.getSocketConnectTimeout());
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// The socket and writer are published under the lock, and sendPacket reads the
					// writer under the same lock, so it never sees a half-set connection.
					synchronized (ReactorController.this) {
						socket = s;
						writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
						connected = true;
						connecting = false;
					}
					// connectionOpened is posted only after connected is true, so the packets it
					// sends are not dropped.
					runOnUiThread(new Runnable() {
						public void run() {
							connectionOpened();
						}
					});
					String line;
					// readLine returns null when the server closes, which ends the loop normally;
					// a socket closed by disconnect ends it through the exception instead.
					while ((line = in.readLine()) != null) {
						final ReactorPacket packet = ReactorPacket.fromJSON(new JSONObject(line));
						runOnUiThread(new Runnable() {
							public void run() {
								packetArrived(packet);
							}
						});
					}
				} catch (Exception e) {
					Console.println("Connection to " + host + ":" + port + " ended", e);
				}
				// Reached after a normal end and after a failed connect alike, so "disconnected"
				// fires in both cases and a later connect can start again.
				synchronized (ReactorController.this) {
					connected = false;
					connecting = false;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						fireEvent("disconnected");
					}
				});
			}
		}.start();
	}

	/**
	 * Only closes the socket; the reading thread then ends, resets the flags and fires
	 * "disconnected".
	 */
	public synchronized void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Console.println("Could not close connection", e);
		}
	}

	private void connectionOpened() {
		// Copies the client info, so adding "domain" leaves the application's map unchanged.
		HashMap<String, String> info = new HashMap<String, String>(application.getClientInfo());
		info.put("domain", config.domain);
		sendPacket(new BinaryPacket("client-info", new JSONObject(info).toString().getBytes(StandardCharsets.UTF_8)));
		fireEvent("connected");
		// The connection counts as made once a section is there, so the first connect waits for
		// the entry section.
		if (currentSection == null) {
			// The reply comes back as a "section" packet, and sectionArrived throws connectSuccess
			// for that first section.
			sendPacket(new BinaryPacket("get-section", config.entrySection.getBytes(StandardCharsets.UTF_8)));
		} else {
			hookManager.throwHook("connectSuccess", new HashMap<String, Object>());
		}
	}

	public void sendPacket(final ReactorPacket packet) {
		final Writer w;
		synchronized (this) {
			w = writer;
		}
		// While disconnected, packets are dropped rather than queued.
		if (!connected || w == null) {
			Console.println("Not connected, packet not sent");
			return;
		}
		sender.execute(new Runnable() {
			public void run() {
				try {
					// Writes with the writer captured when the packet was queued; if that
					// connection has closed since then, the write fails and is only logged.
					w.write(packet.toJSON().toString() + "\n");
					w.flush();
				} catch (Exception e) {
					Console.println("Could not send packet", e);
				}
			}
		});
	}

	private void packetArrived(ReactorPacket packet) {
		// Non-binary packets are neither handled nor passed to hooks.
		if (!(packet instanceof BinaryPacket)) {
			return;
		}
		BinaryPacket bp = (BinaryPacket) packet;
		String type = bp.getBinaryType();
		try {
			if (type.equals("section")) {
				sectionArrived(BinaryXmlElement.parse(bp.getDataString()));
			} else if (type.equals("resource")) {
				JSONObject json = new JSONObject(bp.getDataString());
				resourceArrived(json.getString("id"), Base64.getDecoder().decode(json.getString("data")), json.optLong("last_modified"));
			} else if (type.equals("invoke") && currentSection != null) {
				currentSection.invokeTarget(bp.getDataString());
			}
		} catch (Exception e) {
			Console.println("Could not handle packet " + type, e);
		}
		// The hook fires for every binary packet, including ones whose handling threw.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("packet", bp);
		hookManager.throwHook("binaryPacketArrived", data);
	}

	private void sectionArrived(BinaryXmlElement xml) {
		boolean first = currentSection == null;
		// Each section packet replaces the current section; the old section's screens stop showing
		// because showCurrentUI checks that its section is still current.
		currentSection = new ReactorSection(this, xml);
		fireEvent("section");
		// Only the first section throws connectSuccess here; later connections throw it from
		// connectionOpened instead.
		if (first) {
			hookManager.throwHook("connectSuccess", new HashMap<String, Object>());
		}
		// The section's "entry" attribute names the first object to invoke.
		currentSection.invokeTarget(xml.getAttribute("entry"));
	}

	/**
	 * Handles the targets that the framework itself knows: __msg(text) sends the text to the
	 * server, __null does nothing, __unload frees the least used resource, __back closes the
	 * current screen.
	 */
	boolean invokeMacro(ReactorSection section, String target) {
		if (Script.isMacro(target, "msg")) {
			sendPacket(new BinaryPacket("msg", Script.getFirstParameter(target).getBytes(StandardCharsets.UTF_8)));
		} else if (Script.isMacro(target, "unload")) {
			resources.freeLeastUsedResource();
		} else if (Script.isMacro(target, "back")) {
			section.closeUI(section.getCurrentUI());
		} else if (!Script.isMacro(target, "null")) {
			return false;
		}
		return true;
	}

	/**
	 * Gives the resource, fetching it from the server when it is not cached or when the mode
	 * asks to check for a newer copy. The file lands in the ResourceFileStore.
	 */
	public MidpResource loadResource(String res_id, String mode) {
		MidpResource mr = resources.addResource(new MidpResource(res_id));
		ResourceFileStore store = new ResourceFileStore();
		store.openStore(res_id);
		if (mr.isProgressPending) {
			// already on its way
		} else if (MODE_CHECK_MODIFIED_ALWAYS.equals(mode) || store.getLastModified() == 0) {
			mr.setPending();
			sendPacket(new BinaryPacket("get-resource", res_id.getBytes(StandardCharsets.UTF_8)));
		} else if (!mr.isAvailable()) {
			mr.loaded(store.getData());
		}
		// Every request counts as a use, even while the fetch is pending.
		mr.used();
		return mr;
	}

	private void resourceArrived(String res_id, byte[] data, long last_modified) {
		// Saved before anything else, so later loadResource calls find a stored copy.
		ResourceFileStore.saveResource(res_id, data, last_modified);
		MidpResource mr = resources.addResource(new MidpResource(res_id));
		mr.loaded(data);
		// Only the screen on top of the current section is told about the arrival.
		if (currentSection != null && currentSection.getCurrentUI() instanceof com.dorvovik.ui.controller.Re4ctorViewController) {
			((com.dorvovik.ui.controller.Re4ctorViewController) currentSection.getCurrentUI()).resourceLoaded(mr);
		}
	}

	public MidpResourceList getResources() {
		return resources;
	}

	void resourceUnloaded(MidpResource mr) {
		Console.println("Resource unloaded: " + mr.getResourceId());
	}
}
