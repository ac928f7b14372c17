/*
 * Robolectric tests of client log messages kept by the ClientLogStore singleton and sent to the
 * harness server as "client-log-messages" packets. setUp starts the app, switches logging on and
 * empties the store, so each test begins with no messages. Messages go in through ClientLog or
 * straight into the data source. The tests check that sending follows a reconnect and the
 * section's level, that sent messages are deleted when acknowledged, batches of 500, and the pause
 * between delayed batches. They also check the stored on/off switch and the expiry of old
 * messages.
 */
package com.evbevia.reactor.clientloglib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {
	private AppHarness app = new AppHarness();
	private ClientLogStore store;

	@Before
	public void setUp() throws Exception {
		app.start();
		// the store is a singleton that outlives the app of an earlier test
		store = ClientLogStore.getInstance();
		store.setEnableLogging(true);
		store.deleteAllClientLogMessages();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * Each packet carries its batch as a JSON string in "text". The length() of the parsed batch
	 * is taken as its message count in the 500 check.
	 */
	private List<JSONObject> batchesSent() throws Exception {
		List<JSONObject> batches = new ArrayList<JSONObject>();
		for (JSONObject p : app.server.received())
			if ("client-log-messages".equals(p.optString("type"))) batches.add(new JSONObject(p.getString("text")));
		return batches;
	}

	private List<ClientLogMessage> stored(String level) {
		// A null level lists messages of every level, including the debug message that is never
		// sent.
		return store.getClientLogDataSource().getClientLogMessages(level);
	}

	@Test
	public void logsAreSentOnConnectAtTheSectionsLevelAndDeletedWhenAcknowledged() throws Exception {
		// Logging is switched off around the activation and back on before the deactivation, so
		// only the second is logged.
		app.invoke("__locationservice_enable_log_message(0)");
		app.invoke("__geo_activate");
		app.invoke("__locationservice_enable_log_message(1)");
		app.invoke("__geo_deactivate");
		assertEquals(0, batchesSent().size());
		// Nothing went out before; the reconnect is what starts sending.
		AppHarness.controller().disconnect();
		AppHarness.waitFor(() -> !AppHarness.controller().isConnected());
		AppHarness.controller().connect();
		AppHarness.waitFor(() -> app.server.received().toString().contains("client-log-messages"));
		String sent = batchesSent().get(0).toString();
		assertTrue(sent, sent.contains("Deactivate geofencing"));
		assertFalse(sent, sent.contains("\"Activate geofencing"));
		assertFalse(sent, sent.contains("enableLogging"));
		// No level-2 messages left means the server acknowledged the batch and it was deleted.
		AppHarness.waitFor(() -> stored("2").isEmpty());
		// the debug message of the switch stays: below client-log-level 2, never sent
		assertTrue(stored(null).stream().anyMatch(m -> m.getLogMessage().equals("enableLogging = false")));
	}

	@Test
	public void aBurstOfMessagesIsSentWholeAndDeletedWhenAcknowledged() throws Exception {
		for (int i = 0; i < 100; i++)
			ClientLog.error("t", "burst " + i);
		// The false argument sends without the pauses that true adds in the delayed test.
		store.sendClientLogMessages(false);
		AppHarness.waitFor(() -> stored("2").stream().noneMatch(m -> m.getLogMessage().startsWith("burst")));
		// Splitting gives one piece more than the number of matches, so subtracting one counts the
		// 100 messages sent.
		assertEquals(100, batchesSent().toString().split("burst ").length - 1);
	}

	@Test
	public void loggingGoesOnWhileBatchesAreSentWithDelay() throws Exception {
		long now = System.currentTimeMillis();
		ClientLogDataSource ds = store.getClientLogDataSource();
		for (int i = 0; i < 2000; i++)
			ds.insertClientLogMessage(new ClientLogMessage("m" + i, ClientLog.LEVEL_INFO, "t", "m", now + i));
		long[] finished = new long[1];
		// Sends on another thread so the test can log while batches are going out; finished
		// records when the call returned. 2000 messages make four batches of 500.
		Thread sender = new Thread(() -> { store.sendClientLogMessages(true); finished[0] = System.currentTimeMillis(); });
		sender.start();
		// Logs only after the first batch has reached the server, so the message falls inside the
		// sending.
		AppHarness.waitFor(() -> app.server.received().toString().contains("client-log-messages"));
		ClientLog.error("t", "while sending");
		sender.join();
		// four batches with a 500 ms pause after each: the message went in during the pauses
		long logged = stored(null).stream().filter(m -> m.getLogMessage().equals("while sending")).findFirst().get().getLogTimestamp();
		store.deleteAllClientLogMessages();
		// More than 500 ms between logging and the end of sending means at least one pause still
		// followed the message.
		assertTrue(finished[0] - logged > 500);
	}

	@Test
	public void switchIsKeptExpiredLogsGoAndBatchesHoldFiveHundred() throws Exception {
		app.invoke("__locationservice_enable_log_message(0)");
		ClientLog.error("t", "while off");
		// With logging off the error is still stored.
		assertEquals(1, stored(null).size());
		// The switch is read from client_log_store.json in the client log folder, where it is
		// saved as false.
		String file = new String(Files.readAllBytes(new File(ClientLogLibPlugin.createClientLogFolder(), "client_log_store.json").toPath()), "UTF-8");
		assertFalse(new JSONObject(file).getBoolean("enable_log_messaging"));
		// "true" switches it on just as 1 does.
		app.invoke("__locationservice_enable_log_message(true)");
		store.deleteAllClientLogMessages();

		long now = System.currentTimeMillis();
		ClientLogDataSource ds = store.getClientLogDataSource();
		ds.insertClientLogMessage(new ClientLogMessage("old", ClientLog.LEVEL_ERROR, "t", "old", now - 8 * 86400000L));
		ds.insertClientLogMessage(new ClientLogMessage("new", ClientLog.LEVEL_ERROR, "t", "new", now - 6 * 86400000L));
		// The 8-day-old message is removed and the 6-day-old one kept.
		store.deleteExpiredLogs(); // client-log-storage-time of the section: 7 days
		assertEquals(1, stored(null).size());
		assertEquals("new", stored(null).get(0).getId());

		for (int i = 0; i < 500; i++)
			ds.insertClientLogMessage(new ClientLogMessage("m" + i, ClientLog.LEVEL_INFO, "t", "m", now + i));
		// 501 messages are stored: this send takes 500 and leaves one, and the next send carries
		// the last one alone.
		store.sendClientLogMessages(false);
		AppHarness.waitFor(() -> stored(null).size() == 1);
		assertEquals(500, batchesSent().get(0).length());
		store.sendClientLogMessages(false);
		AppHarness.waitFor(() -> stored(null).isEmpty());
		assertEquals(1, batchesSent().get(1).length());
	}
}
