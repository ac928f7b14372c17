// Stand-in for the app's server, for runs and tests: serves stubs/data over the app's JSON-line protocol.
package stubs;

import com.dorvovik.Script;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request from the files under dataDir:
 * sections/<id>.xml, surveys/list.json, surveys/<id>.xml, lookup.json, and resources/<file>,
 * where <file> is the resource id with every character outside [A-Za-z0-9._-] made '_'
 * ("__ls(s4,lsdb1)" -> "__ls_s4_lsdb1_"); resources/index.json maps resource ids to last_modified
 * (ms), else the file's own lastModified is used. Every packet received is recorded.
 */
public class StubServer {
	private final File dataDir;
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private volatile boolean answerLookups = true;
	private volatile boolean giveReceipts = true;
	private ServerSocket serverSocket;

	public StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public int start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = serverSocket.accept();
						clients.add(s);
						Thread ct = new Thread(new Runnable() { public void run() { serve(s); } }, "stub-client");
						ct.setDaemon(true);
						ct.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stub-accept");
		t.setDaemon(true);
		t.start();
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : clients) {
			try { s.close(); } catch (IOException e) { }
		}
		clients.clear();
	}

	public List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	public void setAnswerLookups(boolean on) {
		answerLookups = on;
	}

	public void setGiveReceipts(boolean on) {
		giveReceipts = on;
	}

	public void send(String binaryType, byte[] data) {
		for (Socket s : clients) send(s, binaryType, data);
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) continue;
				try {
					JSONObject p = new JSONObject(line);
					String text = null;
					if ("binary".equals(p.optString("packet"))) {
						text = new String(Base64.getDecoder().decode(p.optString("data", "")), StandardCharsets.UTF_8);
						p.put("text", text);
					}
					received.add(p);
					if (text != null) handle(s, p.optString("type"), text);
				} catch (Exception e) {
					System.err.println("StubServer: bad packet " + line + ": " + e);
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
			try { s.close(); } catch (IOException e) { }
		}
	}

	private void handle(Socket s, String type, String text) throws Exception {
		if ("get-section".equals(type)) {
			sendFile(s, "section", new File(dataDir, "sections/" + safeName(text) + ".xml"));
		} else if ("get-survey-list".equals(type)) {
			sendFile(s, "survey-list", new File(dataDir, "surveys/list.json"));
		} else if ("get-survey".equals(type)) {
			sendFile(s, "survey", new File(dataDir, "surveys/" + safeName(text) + ".xml"));
		} else if ("get-resource".equals(type)) {
			File f = new File(dataDir, "resources/" + safeName(text));
			if (!f.isFile()) {
				System.err.println("StubServer: no resource " + text);
				return;
			}
			JSONObject r = new JSONObject();
			r.put("id", text);
			r.put("last_modified", readJson("resources/index.json").optLong(text, f.lastModified()));
			r.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
			send(s, "resource", utf8(r.toString()));
		} else if ("msg".equals(type)) {
			if (text.startsWith("__dblookup(")) answerLookup(s, text);
		} else if ("survey-entry".equals(type) && giveReceipts) {
			JSONObject e = new JSONObject(text);
			JSONObject r = new JSONObject();
			r.put("survey_obj_id", e.opt("survey_obj_id"));
			r.put("entry", e.opt("entry"));
			send(s, "survey-receipt", utf8(r.toString()));
		} else if ("client-log-messages".equals(type)) {
			JSONArray ids = new JSONArray();
			for (Iterator<String> it = new JSONObject(text).keys(); it.hasNext(); ) ids.put(it.next());
			send(s, "client-log-messages-ack", utf8(new JSONObject().put("ids", ids).toString()));
		} else if ("locationservice-locations-batch".equals(type)) {
			int id = new JSONObject(text).getInt("batch_id");
			send(s, "locationservice-batch-id-exists", utf8(new JSONObject().put("batch_id", id).toString()));
		}
	}

	/** text is __dblookup(<query>,<survey id>) with query __dblookup(value,column,db). */
	private void answerLookup(Socket s, String text) throws Exception {
		if (!answerLookups) return;
		String[] outer = Script.getParameters(text);
		String query = outer[0];
		String[] q = Script.getParameters(query);
		if (q.length < 3) return;
		JSONObject row = readJson("lookup.json").optJSONObject(q[2]);
		row = row == null ? null : row.optJSONObject(q[0].replaceAll("^['\"]|['\"]$", ""));
		String value = row == null ? null : row.optString(q[1], null);
		if (value == null) value = notFoundValue(outer.length > 1 ? outer[1] : "", q[2]);
		if (value.matches(".*[,()'\"].*")) value = "\"" + value.replace("\"", "") + "\"";
		send(s, "invoke", utf8("__setlookupanswer(" + query + "," + value + ")"));
	}

	/** The survey's <database name=db online_notfound_value=..> value, else LSDBCachePlugin's default "0". */
	private String notFoundValue(String surveyId, String db) throws IOException {
		File f = new File(dataDir, "surveys/" + safeName(surveyId) + ".xml");
		if (f.isFile()) {
			Matcher m = Pattern.compile("<database\\b[^>]*>").matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				if (db.equals(attribute(m.group(), "name"))) {
					String v = attribute(m.group(), "online_notfound_value");
					if (v != null) return v;
				}
			}
		}
		return "0";
	}

	private static String attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	static String safeName(String id) {
		return id.trim().replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private JSONObject readJson(String path) throws Exception {
		File f = new File(dataDir, path);
		return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
	}

	private void sendFile(Socket s, String type, File f) throws IOException {
		if (f.isFile()) send(s, type, Files.readAllBytes(f.toPath()));
		else System.err.println("StubServer: no file " + f);
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private void send(Socket s, String binaryType, byte[] data) {
		try {
			JSONObject p = new JSONObject();
			p.put("packet", "binary");
			p.put("type", binaryType);
			p.put("data", Base64.getEncoder().encodeToString(data));
			OutputStream out = s.getOutputStream();
			synchronized (s) {
				out.write(utf8(p.toString() + "\n"));
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("StubServer: send failed: " + e);
		}
	}
}
