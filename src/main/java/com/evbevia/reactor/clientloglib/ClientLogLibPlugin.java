/*
 * Reacts to two kinds of input by calling the ClientLogStore singleton: controller hooks, matched
 * by name, and script targets, matched against a macro name defined in LocationServiceLibPlugin.
 * Only binary packets of its own ack type are read; other packets, hooks and targets are ignored.
 */
package com.evbevia.reactor.clientloglib;

import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives ClientLogStore: sends the log on connect, deletes what the server acknowledged and
 * switches logging on and off.
 */
public class ClientLogLibPlugin extends Re4ctorPlugin {
    private static final String TAG = "ClientLogLibPlugin";
    private static final String BINARY_TYPE_CLIENT_LOG_MESSAGES_ACK = "client-log-messages-ack";

    /**
     * Creates the folder under the app's files directory when it is not already a directory, and
     * returns it either way.
     */
    public static File createClientLogFolder() {
        File folder = new File(Re4ctorApplication.currentApp.getFilesDir(), "clientlog");
        if (!folder.isDirectory())
            folder.mkdirs();
        return folder;
    }

    @Override
    public void initPlugin(Re4ctorApplication app) {
        app.getController().registerSectionListener(this);
    }

    @Override
    public boolean invokeTarget(ReactorSection section, UserInterface source, String target) {
        // Logging is enabled only when the first parameter is exactly "1" or "true"; any other
        // value disables it. Returning true marks the target as handled.
        if (Script.isMacro(target, LocationServiceLibPlugin.TARGET_MACRO_ENABLE_LOG_MESSAGING)) {
            String enable = Script.getFirstParameter(target);
            ClientLogStore.getInstance().setEnableLogging("1".equals(enable) || "true".equals(enable));
            return true;
        }
        return false;
    }

    @Override
    public void handleHook(String hook_name, Map<String, Object> data) {
        if ("connectSuccess".equals(hook_name)) {
            ClientLogStore.getInstance().sendClientLogMessages(false);
        } else if ("binaryPacketArrived".equals(hook_name)) {
            BinaryPacket packet = (BinaryPacket) data.get("packet");
            if (BINARY_TYPE_CLIENT_LOG_MESSAGES_ACK.equals(packet.getBinaryType())) {
                try {
                    // The ack's data is JSON with an "ids" array, handed whole to the store for
                    // deletion.
                    ClientLogStore.getInstance().deleteClientLogMessages(new JSONObject(packet.getDataString()).getJSONArray("ids"));
                } catch (JSONException e) {
                    // An unreadable ack deletes nothing, so those messages stay stored.
                    Log.w(TAG, "Could not read client log ack.");
                }
            }
        }
    }
}
