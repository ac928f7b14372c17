package com.dorvovik;

import android.app.Application;

import com.dorvovik.plugin.Re4ctorPlugin;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The application entry: it owns the controller, the configuration, the plug-ins, the storage
 * manager and the client info that is sent to the server.
 */
public abstract class Re4ctorApplication extends Application {
	public static Re4ctorApplication currentApp;

	private ReactorController controller;
	private StorageManager storageManager;
	private LinkedHashMap<String, String> clientInfo = new LinkedHashMap<String, String>();

	public abstract Re4ctorConfig getRe4ctorConfig();

	@Override
	public void onCreate() {
		currentApp = this;
		superOnCreate();
	}

	protected void superOnCreate() {
		super.onCreate();
		initRe4ctor();
	}

	public void initRe4ctor() {
		storageManager = new StorageManager(this);
		// media answers that no saved survey entry needs any more
		new AnswerStorage().removeNonRetainedAnswers();
		controller = new ReactorController(this, getRe4ctorConfig());
		cleanResourceCacheOnUpdate();
	}

	/**
	 * When the configuration asks for it, a new version of the app starts with an empty
	 * resource cache.
	 */
	private void cleanResourceCacheOnUpdate() {
		try {
			String version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			if (getRe4ctorConfig().cleanResourceCacheOnAppUpdate && !version.equals(storageManager.getPersistentProperty("app-version", version))) {
				for (File f : ResourceFileStore.getResourceFolder().listFiles()) {
					f.delete();
				}
			}
			storageManager.setPersistentProperty("app-version", version);
		} catch (Exception e) {
			Console.println("Could not check the app version", e);
		}
	}

	public void registerPlugin(Re4ctorPlugin plugin) {
		controller.registerPlugin(plugin);
		plugin.initPlugin(this);
	}

	/**
	 * Memory is short: the least used resource is unloaded.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		controller.getResources().freeLeastUsedResource();
	}

	@Override
	public void onTerminate() {
		for (Re4ctorPlugin plugin : controller.getPlugins().toArray(new Re4ctorPlugin[0])) {
			plugin.destroyPlugin();
		}
		super.onTerminate();
	}

	public ReactorController getController() {
		return controller;
	}

	public boolean isRe4ctorRunning() {
		return controller != null && controller.getRootActivity() != null;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	public void setClientInfoProperty(String key, String value) {
		clientInfo.put(key, value);
	}

	public LinkedHashMap<String, String> getClientInfo() {
		return clientInfo;
	}
}
