package com.evbevia.reactor.clientloglib;

import android.util.Log;

import com.dorvovik.Re4ctorApplication;

/**
 * Logs to android.util.Log and stores the message through ClientLogStore.
 */
public class ClientLog {
    public static final int LEVEL_DETAILS = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 3;
    static final String[] LEVEL_NAMES = { "details", "debug", "info", "error" };
    private static final int[] ANDROID_PRIORITIES = { Log.VERBOSE, Log.DEBUG, Log.INFO, Log.ERROR };

    // Set while this thread stores a message: ClientLogStore's constructor can log itself, and
    // getInstance() is null on that thread during the holder's class initialisation.
    private static final ThreadLocal<Boolean> storing = new ThreadLocal<Boolean>();

    public static void details(String tag, String msg) { log(LEVEL_DETAILS, tag, msg); }

    public static void debug(String tag, String msg) { log(LEVEL_DEBUG, tag, msg); }

    public static void info(String tag, String msg) { log(LEVEL_INFO, tag, msg); }

    public static void error(String tag, String msg) { log(LEVEL_ERROR, tag, msg); }

    private static void log(int level, String tag, String msg) {
        Log.println(ANDROID_PRIORITIES[level], String.valueOf(tag), String.valueOf(msg));
        // The store needs the application; building it too early would break its holder class.
        if (storing.get() != null || Re4ctorApplication.currentApp == null)
            return;
        storing.set(Boolean.TRUE);
        try {
            ClientLogStore store = ClientLogStore.getInstance();
            if (store != null)
                store.storeClientLogMessage(level, tag, msg);
        } catch (RuntimeException | LinkageError e) {
            Log.w("ClientLog", "Could not store client log message.", e);
        } finally {
            storing.remove();
        }
    }
}
