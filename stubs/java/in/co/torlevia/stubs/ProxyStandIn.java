// Stand-in for the controller server ("the proxy") the agent talks to: a plain local HTTP server
// answering the endpoints the agent and the script library call. Settings come from a properties
// file the user edits, metadata from the file shipped with the main code. It prints every
// controller message, recorded step and step result, one a line. Record mode and a steps file to
// play (one "window|statement" a line, one step a ping) are given at start; typing "kill" makes
// the next ping answer KILL. --ar gives the accessor repository (a JSON file) and turns it on;
// "anchor window|accessor" sets the recording anchor, "anchor" alone clears it; "play
// window|statement" adds a step, played as a snippet run from the controller (isExecuteSnippet,
// kept for the ping after it too, while what the step queued on the event thread happens); the
// setting interactiveRun gives isInteractiveRun.
package in.co.torlevia.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.util.Utils;

public class ProxyStandIn {

	private final Properties settings;
	private final String metadata;
	private final LinkedList<String[]> steps = new LinkedList<String[]>();
	private final List<String> lines = new ArrayList<String>();
	private final PrintStream out;
	private HttpServer server;
	private int stepId = 0;
	private volatile boolean recording;
	private volatile boolean killed = false;
	private String arContents = null;
	private String[] anchor = null;
	private int snippetPings = 0;

	public ProxyStandIn(Properties settings, String metadata, boolean recording, List<String> stepLines, PrintStream out) {
		this.settings = settings;
		this.metadata = metadata;
		this.recording = recording;
		this.out = out;
		for (String line : stepLines) {
			if (!line.trim().startsWith("#")) add(line, false);
		}
	}

	private static String[] split(String line) {
		return line.contains("|") ? new String[] { line.substring(0, line.indexOf('|')).trim(), line.substring(line.indexOf('|') + 1).trim() } : null;
	}

	/**
	 * Adds a window|statement step to play as a snippet.
	 */
	public synchronized void play(String line) {
		add(line, true);
	}

	private void add(String line, boolean snippet) {
		String[] step = split(line);
		if (step != null) steps.add(new String[] { step[0], step[1], snippet ? "snippet" : null });
	}

	/**
	 * Sets the recording anchor to window|accessor; null or a line without "|" clears it.
	 */
	public synchronized void anchor(String line) {
		anchor = line == null ? null : split(line);
	}

	/**
	 * Turns the accessor repository on with these contents (a JSON array of key, accessor and
	 * jsonAccessor).
	 */
	public synchronized void accessorRepository(String contents) {
		arContents = contents;
	}

	/**
	 * Arguments: [--port N] [--settings file] [--metadata file] [--record] [--play stepsFile]
	 */
	public static void main(String[] args) throws Exception {
		int port = 9999;
		String settingsFile = "stubs/proxy.properties";
		String metadataFile = "src/main/config/metadata.json";
		boolean record = false;
		String arFile = null;
		List<String> stepLines = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--settings")) settingsFile = args[++i];
			else if (args[i].equals("--metadata")) metadataFile = args[++i];
			else if (args[i].equals("--record")) record = true;
			else if (args[i].equals("--play")) stepLines = Files.readAllLines(Paths.get(args[++i]));
			else if (args[i].equals("--ar")) arFile = args[++i];
		}
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(settingsFile)) {
			settings.load(reader);
		}
		ProxyStandIn proxy = new ProxyStandIn(settings, Utils.readFileAsString(metadataFile), record, stepLines, System.out);
		if (arFile != null) proxy.accessorRepository(Utils.readFileAsString(arFile));
		proxy.start(port);
		System.out.println("proxy: listening on localhost:" + port + (record ? ", recording" : "") + ", " + proxy.steps.size() + " steps to play");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String command;
		while ((command = console.readLine()) != null) {
			command = command.trim();
			if (command.equals("kill")) proxy.kill();
			else if (command.startsWith("play ")) proxy.play(command.substring(5));
			else if (command.startsWith("anchor")) proxy.anchor(command.substring(6));
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/_s_/dyn/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void kill() {
		killed = true;
	}

	public synchronized List<String> lines() {
		return new ArrayList<String>(lines);
	}

	private synchronized void print(String line) {
		lines.add(line);
		out.println(line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String command = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String answer = "";
		if (command.equals("Configuration_isAccessorIgnoreCase")) {
			answer = settings.getProperty("accessorIgnoreCase", "false");
		} else if (command.equals("Configuration_getDialogAutoClickData")) {
			answer = settings.getProperty("dialogAutoClickData", "[]");
		} else if (command.equals("Configuration_getAutohealDisabledApis")) {
			answer = settings.getProperty("autohealDisabledApis", "");
		} else if (command.equals("Configuration_getIgnoreElementsJava")) {
			answer = settings.getProperty("ignoreElementsJava", "").replace(",", "\n");
		} else if (command.equals("SessionState_isAutoHealEnabled")) {
			answer = settings.getProperty("autoHealEnabled", "false");
		} else if (command.equals("Configuration_getAccessorsAppletMetadata")) {
			answer = metadata;
		} else if (command.equals("SessionState_ping")) {
			answer = ping();
		} else if (command.equals("ControllerUI_setMessageToController")) {
			print("controller: " + query.get("msg"));
		} else if (command.equals("Recorder_record")) {
			print("recorded: " + step(new ScriptObject(query.get("scriptObject")), query));
		} else if (command.equals("Player_setStepResult")) {
			print("result: " + query.get("id") + " " + query.get("statement") + " => "
					+ (query.containsKey("error") ? "ERROR " + query.get("error") : query.get("result")) + autoHeal(query));
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * The session state: recording on or off, and the next step to play, if any, with whether it is
	 * a snippet.
	 */
	private synchronized String ping() {
		if (killed) {
			print("proxy: answered KILL");
			return "KILL";
		}
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("isRecording", recording);
		if (!steps.isEmpty() && steps.getFirst()[2] != null) snippetPings = 2;
		boolean snippet = snippetPings > 0;
		if (snippet) snippetPings--;
		state.put("isPlaying", !steps.isEmpty() || snippet);
		state.put("isExecuteSnippet", snippet);
		state.put("isInteractiveRun", Boolean.parseBoolean(settings.getProperty("interactiveRun", "false")));
		state.put("isAR", arContents != null);
		state.put("arContents", arContents);
		if (anchor != null) {
			Map<String, Object> anchorMap = new HashMap<String, Object>();
			anchorMap.put("window", anchor[0]);
			anchorMap.put("accessor", anchor[1]);
			state.put("anchor", anchorMap);
		}
		if (!steps.isEmpty()) {
			String[] step = steps.removeFirst();
			Map<String, Object> stepMap = new HashMap<String, Object>();
			stepMap.put("id", ++stepId);
			stepMap.put("window", step[0]);
			stepMap.put("statement", step[1]);
			state.put("step", stepMap);
		}
		return Utils.toJSON(state);
	}

	/**
	 * A recorded step written back as a line of a steps file: window|_sahi.event(accessor[, value]).
	 */
	static String step(ScriptObject so, Map<String, String> query) {
		Object shortHand = so.getShortHand() instanceof Object[] ? ((Object[]) so.getShortHand())[0] : so.getShortHand();
		String type = so.getType();
		if (shortHand == null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> accessor = (Map<String, Object>) ((Object[]) so.getAccessor())[0];
			type = accessor.get("type").toString();
			shortHand = ((Object[]) accessor.get("shortHand"))[0];
		}
		String relation = so.getRelationStr() == null ? "" : ", " + so.getRelationStr().replaceAll("(^|[^\\w.])(_\\w+\\()", "$1_sahi.$2");
		String accessor = "_sahi." + type + "(" + shortHand.toString().replace("<java_prefix>", "_sahi.") + relation + ")";
		String value = "";
		if (so.getValue() instanceof Object[]) {
			List<String> values = new ArrayList<String>();
			for (Object v : (Object[]) so.getValue()) values.add(Utils.quote("" + v));
			value = ", " + values;
		} else if (so.getValue() != null) {
			value = ", " + Utils.quote(so.getValue().toString());
		}
		String extra = so.getArKey() == null ? "" : "  arKey=" + so.getArKey() + " arValue=" + so.getArValue();
		return so.getPopup() + "|_sahi." + so.getEvent() + "(" + accessor + value + ")" + extra + autoHeal(query);
	}

	private static String autoHeal(Map<String, String> query) {
		String extra = "";
		for (String key : new String[] { "elAccessor", "elInfoValue", "elNotFoundAccessor" }) {
			if (query.containsKey(key)) extra += "  " + key + "=" + query.get(key);
		}
		return extra;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}
}
