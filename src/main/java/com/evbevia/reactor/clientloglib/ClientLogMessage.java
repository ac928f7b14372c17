/*
 * Immutable record of one stored log entry, built by ClientLogDataSource from a client_log row:
 * text id, numeric level as in ClientLog's constants, tag, message text and millisecond timestamp.
 */
package com.evbevia.reactor.clientloglib;

public class ClientLogMessage {
    private final String id;
    private final int logLevel;
    private final String logTag;
    private final String logMessage;
    private final long logTimestamp;

    public ClientLogMessage(String id, int log_level, String log_tag, String log_message, long log_timestamp) {
        this.id = id;
        this.logLevel = log_level;
        this.logTag = log_tag;
        this.logMessage = log_message;
        this.logTimestamp = log_timestamp;
    }

    public String getId() { return id; }

    public int getLogLevel() { return logLevel; }

    public String getLogTag() { return logTag; }

    public String getLogMessage() { return logMessage; }

    public long getLogTimestamp() { return logTimestamp; }
}
