/*
 * Keeps a single app-wide store that writes log messages into a local SQLite data source and sends
 * them to the server as binary packets. A small JSON settings file holds whether logging is on. It
 * is read once when the store is built and rewritten through a temp file that is then renamed over
 * it. The in-memory enableLogging flag mirrors that setting. storeClientLogMessage inserts rows
 * and sometimes prunes old ones using the current section's storage-time property.
 * sendClientLogMessages reads rows at the section's log level and sends them as JSON objects keyed
 * by message id, in batches of up to 500. Database calls lock on the instance, while file access
 * locks on a separate object.
 */
package com.evbevia.reactor.clientloglib;

import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogStore {
    /**
     * Guards the settings file and clientLogStoreJson. It is separate from the instance monitor
     * that the database methods use, so file writes and database calls do not block each other.
     */
    private final Object OBJECT_LOCK = new Object();

    /**
     * Scratch file that is written in full before being renamed over the settings file.
     */
    protected static final String CLIENT_LOG_FILE_NAME_TEMP = "client_log_store.tmp";

    private static final String CLIENT_LOG_STORE_FILE_NAME = "client_log_store.json";
    private static final String CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING = "enable_log_messaging";
    private static final String BINARY_TYPE_CLIENT_LOG_MESSAGES = "client-log-messages";
    public static final String PROPERTY_CLIENT_LOG_LEVEL = "client-log-level";
    public static final String PROPERTY_CLIENT_LOG_STORAGE_TIME = "client-log-storage-time";
    private static final String CLIENT_LOG_MESSAGE_LEVEL = "level";
    private static final String CLIENT_LOG_MESSAGE_TAG = "tag";
    private static final String CLIENT_LOG_MESSAGE_MESSAGE = "message";
    private static final String CLIENT_LOG_MESSAGE_LOG_TIMESTAMP = "log_timestamp";
    /**
     * Comes to 300000 ms. It is compared against the time since the last sweep, not against
     * wall-clock boundaries.
     */
    private static final long DATABASE_CLEANUP_INTERVAL = 1000 * 60 * 5; // Clean up once every 5 minutes
    private static final String TAG = "ClientLogStore";

    /**
     * In-memory copy of the settings file, filled in by the constructor from disk or from
     * defaults.
     */
    private JSONObject clientLogStoreJson;

    private ClientLogDataSource clientLogDataSource;

    /**
     * Checked on every insert. setEnableLogging updates this flag and the file together.
     */
    private boolean enableLogging;

    /**
     * Last id handed out. It only ever grows, so ids stay unique even when several messages land
     * in one millisecond.
     */
    private long lastLogId = 0;
    private long lastLogInsert = 0;
    /**
     * Starts at 0, so the first message stored after startup always triggers a cleanup sweep.
     */
    private long lastLogCleanup = 0;

    /**
     * Settings are loaded before the data source is opened. The data source is opened even when
     * the settings could not be read or written.
     */
    private ClientLogStore() {
        try {
            // Catches its own errors and leaves clientLogStoreJson null when the file is missing,
            // empty or not valid JSON. The null check below therefore covers all of those cases
            // and writes a fresh file with logging enabled.
            loadClientLogStoreFile();
            if (clientLogStoreJson == null) {
                clientLogStoreJson = new JSONObject();
                clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, true);
                saveClientLogStoreFileUsingTempFile();
            }
            // getBoolean throws if the key is missing or not a boolean. The catch then leaves
            // enableLogging at its default of false.
            enableLogging = clientLogStoreJson.getBoolean(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        clientLogDataSource = new ClientLogDataSource(Re4ctorApplication.currentApp.getApplicationContext());
        clientLogDataSource.open();
    }

    /**
     * Holder idiom: INSTANCE is created the first time getInstance is called, and class
     * initialization makes that creation happen only once across threads.
     */
    private static class ClientLogStoreHolder {
        public static final ClientLogStore INSTANCE = new ClientLogStore();
    }

    public static ClientLogStore getInstance() {
        return ClientLogStoreHolder.INSTANCE;
    }

    private void loadClientLogStoreFile() {
        File client_log_store_file = getClientLogStoreFile();
        // A missing file reports length 0, and the FileInputStream below then throws and the error
        // is caught.
        byte[] file_data = new byte[(int) client_log_store_file.length()];
        InputStream input_stream = null;
        try {
            synchronized (OBJECT_LOCK) {
                input_stream = new FileInputStream(client_log_store_file);
                int bytes_read = 0;
                int read_count = input_stream.read(file_data, bytes_read, file_data.length);
                // Keeps reading until the buffer is full or the stream ends. For example, a
                // 10-byte file read as 6 and then 4 bytes ends with bytes_read at 10.
                while (read_count != -1 && bytes_read < file_data.length) {
                    bytes_read += read_count;
                    read_count = input_stream.read(file_data, bytes_read, file_data.length - bytes_read);
                }
                // Only a fully read file is parsed. A short read raises an exception that the
                // catch only prints, leaving clientLogStoreJson as it was. An existing empty file
                // reaches the parser with "", which throws.
                if (bytes_read == client_log_store_file.length()) {
                    String json_string = new String(file_data, "UTF-8");
                    clientLogStoreJson = new JSONObject(json_string);
                } else {
                    throw new Exception("Could not read file.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input_stream != null) {
                try {
                    input_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private File getClientLogStoreFile() {
        File client_log_folder = ClientLogLibPlugin.createClientLogFolder();
        return new File(client_log_folder, CLIENT_LOG_STORE_FILE_NAME);
    }

    private File getTempClientLogStoreFile() {
        File client_log_folder = ClientLogLibPlugin.createClientLogFolder();
        return new File(client_log_folder, CLIENT_LOG_FILE_NAME_TEMP);
    }

    /**
     * Writes the whole JSON to the temp file and replaces the real file only if the temp file is
     * not empty. Otherwise the existing settings file stays as it was.
     */
    private void saveClientLogStoreFileUsingTempFile() {
        DataOutputStream output_stream = null;
        synchronized (OBJECT_LOCK) {
            try {
                File temp_file = getTempClientLogStoreFile();
                File client_log_store_file = getClientLogStoreFile();

                // FileOutputStream has no buffer, so the bytes written below are already in the
                // file when its length is checked, before the stream is closed.
                output_stream = new DataOutputStream(new FileOutputStream(temp_file));
                byte[] byte_array = clientLogStoreJson.toString().getBytes("UTF-8");
                output_stream.write(byte_array);

                if (temp_file.length() > 0) {
                    if (!temp_file.renameTo(client_log_store_file)) {
                        Log.e(TAG, "Could not rename temp file.");
                        ClientLog.error(TAG, "Could not rename temp file.");
                    }
                } else {
                    Log.e(TAG, "Temp file length is 0. Not saving file.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (output_stream != null) {
                    try {
                        output_stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Store client log message in SQLite database.
     *
     * @param log_level      Message priority.
     * @param log_tag        Message source.
     * @param log_message    Message body.
     */
    public synchronized void storeClientLogMessage(int log_level, String log_tag, String log_message) {
        // While logging is disabled, messages are dropped without touching the database.
        if (enableLogging) {
            long timestamp = System.currentTimeMillis();
            // The message id is the insert time in milliseconds, written as text. A message in
            // the same millisecond as the one before takes the next free number.
            lastLogId = Math.max(timestamp, lastLogId + 1);
            // For example, if the previous id is 1000 and the clock still reads 1000, this message
            // gets id "1001". Its stored timestamp stays 1000.
            ClientLogMessage client_log_message = new ClientLogMessage(Long.toString(lastLogId), log_level, log_tag, log_message, timestamp);
            clientLogDataSource.insertClientLogMessage(client_log_message);
            lastLogInsert = System.currentTimeMillis();

            // Once a sweep has run at time t, an insert at t + 300001 ms triggers the next one.
            // Inserts before that do not.
            if ((lastLogInsert - lastLogCleanup) > DATABASE_CLEANUP_INTERVAL) {
                deleteExpiredLogs();
                // The sweep time is recorded even when deleteExpiredLogs skipped deleting because
                // the storage time was invalid. A missing property is therefore retried only after
                // another interval.
                lastLogCleanup = System.currentTimeMillis();
                Log.d(TAG, "Log database cleanup done. Deleted expired logs.");
            }
        }
    }

    /**
     * Delete all messages from SQLite database.
     */
    public synchronized void deleteAllClientLogMessages() {
        clientLogDataSource.deleteAllClientLogMessages();
    }

    /**
     * Delete messages with specified ids from SQLite database.
     *
     * @param log_message_ids Array of log message ids.
     */
    public synchronized void deleteClientLogMessages(JSONArray log_message_ids) {
        // Ids are deleted one at a time. optString yields the same text whether an id was given as
        // a JSON number or a string.
        for (int i = 0; i < log_message_ids.length(); i++) {
            String log_id = log_message_ids.optString(i);
            clientLogDataSource.deleteClientLogMessage(log_id);
        }
    }

    /**
     * Retrieves client log json from SQLite database and sends it to re4ctor server.
     *
     * @param with_delay Send with delay (500ms between transmits for 500 messages).
     */
    public void sendClientLogMessages(boolean with_delay) {
        // Retrieve log json from database
        ReactorController reactor_controller = Re4ctorApplication.currentApp.getController();
        // Does nothing unless a controller exists and is connected. Messages are selected using
        // the current section's log-level property. Only the selection holds the lock, so other
        // threads can log while the batches are sent.
        if (reactor_controller != null && reactor_controller.isConnected()) {
            String log_level = reactor_controller.getCurrentSection().getPropertyValue(PROPERTY_CLIENT_LOG_LEVEL);
            List<ClientLogMessage> log_messages;
            synchronized (this) {
                // The list is taken once. Messages stored after this point wait for a later call,
                // and nothing is deleted here.
                log_messages = clientLogDataSource.getClientLogMessages(log_level);
            }
            if (log_messages.size() != 0) {
                Log.d(TAG, "Amount of client log messages to send: " + log_messages.size());
                long start = System.currentTimeMillis();
                JSONObject log_messages_json = new JSONObject();
                // Counts every message processed, including ones whose JSON could not be built, so
                // a packet can hold fewer than 500 entries.
                int batch_counter = 0;
                for (ClientLogMessage client_log_message : log_messages) {
                    JSONObject log_message = new JSONObject();
                    try {
                        log_message.put(CLIENT_LOG_MESSAGE_LEVEL, client_log_message.getLogLevel());
                        log_message.put(CLIENT_LOG_MESSAGE_TAG, client_log_message.getLogTag());
                        log_message.put(CLIENT_LOG_MESSAGE_MESSAGE, client_log_message.getLogMessage());
                        log_message.put(CLIENT_LOG_MESSAGE_LOG_TIMESTAMP, client_log_message.getLogTimestamp());
                        // Each entry is keyed by its id, so a later entry with the same id would
                        // replace the earlier one.
                        log_messages_json.put(client_log_message.getId(), log_message);
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not create json for client log message.");
                    }

                    batch_counter++;
                    // Every 500th message sends the batch so far and starts a new, empty object.
                    if (batch_counter == 500) {
                        batch_counter = 0;
                        // Wrap into binary packet and send!
                        if (log_messages_json.length() > 0) {
                            BinaryPacket log_packet = new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES, log_messages_json.toString().getBytes());
                            Re4ctorApplication.currentApp.getController().sendPacket(log_packet);
                        }
                        log_messages_json = new JSONObject();
                        Log.d(TAG, "Batch with 500 client log messages sent.");
                        if (with_delay) {
                            try {
                                Log.d(TAG, "Waiting 500 ms before next batch.");
                                // With the delay, all batches go out. For example, 1200 messages
                                // are sent as 500, 500 and then 200 in the final packet below.
                                Thread.sleep(500);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Not sending with delay. Stop sending.
                            Log.d(TAG, "Not sending with delay. Stopping.");
                            // Without the delay, at most one full batch of 500 is sent per call.
                            // The fresh empty object means the remainder step below sends nothing
                            // more.
                            break;
                        }
                    }
                }

                // Send the remaining messages
                if (log_messages_json.length() > 0) {
                    // Wrap into binary packet and send!
                    BinaryPacket log_packet = new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES, log_messages_json.toString().getBytes());
                    // Sends whatever built up after the last full batch, or everything when there
                    // were fewer than 500 messages.
                    Re4ctorApplication.currentApp.getController().sendPacket(log_packet);
                    Log.d(TAG, "Batch with " + log_messages_json.length() + " client log messages sent.");
                }

                long stop = System.currentTimeMillis();
                Log.d(TAG, "Sent all client log messages in: " + (stop - start) + "ms.");
            }
        }
    }

    public void setEnableLogging(boolean enable_logging) {
        ClientLog.debug(TAG, "enableLogging = " + enable_logging);
        // Not synchronized. The cached flag changes before the file is written, so it takes effect
        // even if saving fails.
        enableLogging = enable_logging;
        storeEnableLogMessaging(enable_logging);
    }

    /**
     * On its own this only changes the stored setting. The cached enableLogging flag stays as it
     * is until the store is built again.
     */
    public void storeEnableLogMessaging(boolean enable) {
        try {
            synchronized (OBJECT_LOCK) {
                // Only the put runs under the lock here. saveClientLogStoreFileUsingTempFile takes
                // the same lock again on its own.
                clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, enable);
            }
            saveClientLogStoreFileUsingTempFile();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing controller, section or property, or a value that is not a number, is caught and
     * leaves storage_time at 0. In that case nothing is deleted.
     */
    public synchronized void deleteExpiredLogs () {
        ReactorController reactor_controller = Re4ctorApplication.currentApp.getController();
        long storage_time = 0;
        try {
            String storage_time_string = reactor_controller.getCurrentSection().getPropertyValue(PROPERTY_CLIENT_LOG_STORAGE_TIME);
            storage_time = Long.parseLong(storage_time_string);
        } catch (Exception e) {
            Log.d(TAG, "Could not parse int for storage time.");
        }
        if(storage_time != 0) {
            clientLogDataSource.deleteExpiredLogs(storage_time);
        } else {
            Log.d(TAG, "Invalid storage time.");
        }
    }

    /**
     * Callers that use the data source directly do not take this instance's monitor.
     */
    public ClientLogDataSource getClientLogDataSource() {
        return clientLogDataSource;
    }
}
