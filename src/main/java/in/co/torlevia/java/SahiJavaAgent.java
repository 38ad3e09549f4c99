/*
 * Starts automation inside a Java process. At JVM start it reads system properties and builds one
 * agent instance. That instance pulls configuration from a local proxy over HTTP, installs a
 * window listener, and loads two JavaScript files into a shared Rhino scope. Once startPinging
 * runs, a background thread polls the proxy's ping endpoint while windows are open and passes each
 * JSON reply to the script function processJSON. Every proxy URL is localhost plus the configured
 * port plus a path. Script calls enter a Context on the calling thread, run against the scope
 * built by setupJS, and exit afterwards.
 */
package in.co.torlevia.java;

import java.applet.Applet;
import java.awt.Component;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.torlevia.ApacheHttpURLConnection;
import net.sf.torlevia.util.Utils;

import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

@SuppressWarnings("ucd")
public class SahiJavaAgent {
	/**
	 * Default delay in milliseconds between ping attempts; it seeds pingInterval.
	 */
	private static int INTERVAL = 100; // in milliseconds
	private static int ONERROR_INTERVAL = 2000;
	/**
	 * Read before every sleep of the ping loop, so a value set through setPingInterval applies
	 * from the next iteration.
	 */
	private int pingInterval = INTERVAL;
	/**
	 * Lets startPinging start at most one ping thread per agent. It is cleared when that thread is
	 * interrupted, or when the default handler sees a ThreadDeath.
	 */
	private boolean pingStarted = false;
	private Thread pingThread;
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private boolean accessorIgnoreCase = false;
	private boolean isAutoHealEnabled = false;
	private boolean isARRefreshed = false;
	private boolean isAR = false;

	private String anchorStr = null;
	private boolean isSetAnchor = false;
	private Object anchorComp = null;

	private HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();
	private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<String, ArrayList<JavaAutomationMetadataObject>>();

	private HashMap<String, AppletDialogObject> appletDialogMap = new HashMap<String, AppletDialogObject>();

	/**
	 * Read from an environment variable, not a system property; any value other than "false",
	 * including an absent variable, leaves it on.
	 */
	boolean isAppletPingEnabled = !"false"
			.equals(System.getenv("applet.ping.enabled"));

	private static boolean isAppletAddListenersEnabled = true;

	private List<String> doNotRecordList = new ArrayList<String>();

	private static boolean isSecurityAutoClickEnabled = true;

	/**
	 * Replaced by sahi.proxy.port in getSystemProperties; formURL uses it for every proxy request.
	 */
	private static int port = 9999;

	/**
	 * When non-blank, it takes precedence over the applet's session id in getModeSessionKey.
	 */
	private static String sessionId = null;

	private static String sahiJavaAgentJsPath = null;

	private static String sahiJavaAgentUserJsPath = null;

	private static boolean isJavaDebugMode = false;

	private String autohealDisabledApis = "";

	public static boolean isUseApache = false;

	private static String applicationType;
	
	public static String javaApplicationType;

	/**
	 * Holds whichever Context was entered most recently; each script call reassigns it.
	 */
	Context cx;

	private Scriptable scope;

	/**
	 * Properties must be read before initAutomation, because its proxy calls depend on port and
	 * isUseApache.
	 */
	public static void premain(String agentArguments,
			Instrumentation instrumentation) {
		System.out.println("SahiJavaAgent started!");
		getSystemProperties();

		initAutomation();
	}

	private static void getSystemProperties() {
		// The first exception, such as a NumberFormatException from a non-numeric sahi.proxy.port,
		// is printed; later assignments are skipped and keep their defaults.
		try {
			sahiJavaAgentJsPath = System.getProperty("sahi.agent.js.path",
					null);
			sahiJavaAgentUserJsPath = System
					.getProperty("sahi.user.agent.js.path", null);
			isSecurityAutoClickEnabled = !"false".equals(System.getProperty(
					"sahi.applet.securitydialog.autoclick", "true"));
			isAppletAddListenersEnabled = !"false".equals(System.getProperty(
					"applet.add_listeners.enabled", "true"));
			port = Integer.parseInt(System.getProperty("sahi.proxy.port",
					"9999"));
			isUseApache = "true".equals(System.getProperty(
					"sahi.java.app.useApache", "false"));
			// Debug mode is on for any value other than "false", but the default is "false".
			// isUseApache, by contrast, needs exactly "true".
			isJavaDebugMode = !"false".equals(System.getProperty(
					"sahi.java.app.debug.mode", "false"));
			sessionId = System.getProperty("sahi.java.app.session.id", null);
			applicationType = System.getProperty("sahi.java.mode", null);
			javaApplicationType = System.getProperty("sahi.java.applicationType",null);
			} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a proxy path such as "/_s_/dyn/..." and returns the response body as text, using
	 * either the Apache connection or Utils.
	 */
	public static String readURLAsString(String url) {
		url = formURL(url);
		String str = null;
		if (isUseApache) {
			str = readURLAsStringApache(url);
		} else {
			str = Utils.readURLAsStringPrivileged(url);
		}
		return str;
	}

	public static String readURLAsStringApache(final String url) {
		String result = null;
		try {
			// The read runs inside doPrivileged with this class's permissions. A failure is
			// printed and null is returned, so callers must handle a null body.
			result = AccessController
					.doPrivileged(new PrivilegedExceptionAction<String>() {
						public String run() throws Exception {
							return Utils.getString(readURLApache(url));
						}
					});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Status codes below 400 read the normal stream; 400 and above read the error stream. An error
	 * page therefore comes back as data instead of throwing.
	 */
	public static byte[] readURLApache(String url) throws Exception {
		byte[] data = null;
		ApacheHttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			URL urlInstance = new URL(url);
			connection = ApacheHttpURLConnection
					.openConnection(urlInstance, "");
			connection.setConnectTimeout(Utils.getUrlConnectionConnectTimeout());
			connection.setReadTimeout(Utils.getUrlConnectionReadTimeout());
			connection.setInstanceFollowRedirects(Utils
					.isUrlConnectionFollowRedirectsInternal());
			int responseCode = connection.getResponseCode();

			// read and return content
			if (responseCode < 400) {
				inputStream = connection.getInputStream();
			} else {
				inputStream = connection.getErrorStream();
			}
			data = Utils.getBytes(inputStream, -1);
		} finally {
			// If no stream was opened, inputStream is null, and the resulting exception is
			// swallowed so the disconnect below still runs.
			try {
				inputStream.close();
			} catch (Exception ignored) {
			}
			// releases the client made for this request and its connection pool
			if (connection != null)
				connection.disconnect();
		}
		return data;
	}

	/**
	 * Order matters. setIsAutoHealEnabled builds its query through getCommonQS, which reaches
	 * getApplet on globalListener, so it must follow addGlobalListener. setupJS runs last, after
	 * all configuration fields are filled.
	 */
	public static void initAutomation() {
		final SahiJavaAgent agent = new SahiJavaAgent();
		agent.setAccessorIgnoreCase();
		agent.loadAppletDialogData();
		agent.setAutohealDisabledApis();
		agent.loadDoNotRecordList();

		agent.addGlobalListener();
		agent.setIsAutoHealEnabled();
		agent.setupJS();
	}

	private void addGlobalListener() {
		globalListener = new GlobalListener(this);
		globalListener.addWindowListenerPrivileged();
	}

	public int getPort() {
		return port;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public HashMap<String, AppletDialogObject> getAppletDialogMap() {
		return appletDialogMap;
	}

	/**
	 * Synchronized together with the pingStarted check, so concurrent calls cannot start two
	 * threads.
	 */
	synchronized void startPinging() {
		if (pingStarted)
			return;
		pingThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(pingInterval);
					} catch (InterruptedException e) {
						pingStarted = false;
						return;
					}

					Object[] windows;
				
					// When javaApplicationType is "JAVAFX", windows come from the JavaFX lookup;
					// otherwise from the open AWT windows.
					if ("JAVAFX".equals(javaApplicationType)) {
						windows = globalListener.getWindowsJavaFX();
					}else{
						windows = globalListener.getOpenWindows();
					}
					// Only ping while there are open windows
					if (windows != null && windows.length > 0) {
						try {
							String json = readURLAsString("/_s_/dyn/SessionState_ping?stepFormat=json&"
									+ getCommonQS());
							// A null body throws here and is caught below, so the loop keeps
							// polling. Only a "KILL" reply ends the thread.
							if (!json.equals("KILL")) {
								executeJS(json);
							} else {
								// Proxy stopped; exit the ping loop
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Installs a JVM-wide handler for every thread that has no handler of its own. Clearing
		// pingStarted on ThreadDeath allows a later startPinging to launch a new thread.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (e instanceof ThreadDeath) {
					System.out.println(e);
					System.out.println("Resetting pingStarted");
					pingStarted = false;
				}
			}
		});
		pingThread.start();
		pingStarted = true;
	}

	/**
	 * With a blank library path nothing is loaded and scope stays null. The agent is exposed to
	 * scripts as the global SahiJavaAgent, so its public methods can be called from them. The
	 * library is evaluated before the user file, so user code can rely on library definitions. The
	 * Context entered here stays entered; tearDownJS exits it.
	 */
	private void setupJS() {
		String sahiJavaAgentJsPath = getSahiJavaAgentJsPath();
		if (Utils.isBlankOrNull(sahiJavaAgentJsPath))
			return;

		String jsFile = Utils.readFileAsString(sahiJavaAgentJsPath);
		String userJsFile = Utils.readFileAsString(sahiJavaAgentUserJsPath);

		cx = Context.enter();
		cx.setOptimizationLevel(-1);
		scope = cx.initStandardObjects();
		final Object wrappedSahiJavaAgent = Context.javaToJS(this, scope);
		ScriptableObject.putProperty(scope, "SahiJavaAgent",
				wrappedSahiJavaAgent);
		cx.evaluateString(scope, jsFile, "JavaAutomation.lib", 1, null);
		cx.evaluateString(scope, userJsFile, "JavaAutomation.user.lib", 1, null);
	}

	/**
	 * Reads _sahi from the scope and stores the wrapped component as its
	 * _currentProcessedComponent. It then evaluates fnName as script source, for example a call
	 * expression, and converts the result to String. A null result or any exception gives "".
	 */
	public String customFunction(String fnName, Component comp) {
		cx = Context.enter();
		cx.setOptimizationLevel(-1);
		try {
			Scriptable sahiScope = (Scriptable) cx.evaluateString(scope,
					"_sahi", "JavaAutomation.lib", 1, null);
			Object jsOut = Context.javaToJS(comp, sahiScope);
			sahiScope.put("_currentProcessedComponent", sahiScope, jsOut);
			Object returnValue = cx.evaluateString(
					scope,
					fnName, "JavaAutomation.lib", 1, null);
			if (returnValue == null)
				return "";
			return (String) Context
					.jsToJava(returnValue, String.class);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			Context.exit();
		}

	}

	public Context getContext() {
		return cx;
	}

	public Scriptable getScope() {
		return scope;
	}

	/**
	 * Metadata is keyed by class name, so a later object for the same class replaces the earlier
	 * one. The API names are split on commas without trimming: "click, setValue" files the object
	 * under "click" and " setValue". Each API key keeps a list of distinct objects.
	 */
	public void addMetadata(JavaAutomationMetadataObject metadataObj) {
		if (metadataObj == null)
			return;
		metadataMap.put(metadataObj.getClassName(), metadataObj);
		String[] apiNameList = metadataObj.getJavaAPIName().split(",");
		for (String apiName : apiNameList) {
			ArrayList<JavaAutomationMetadataObject> list;
			if (metadataAPIMap.containsKey(apiName)) {
				list = metadataAPIMap.get(apiName);
			} else {
				list = new ArrayList<JavaAutomationMetadataObject>();
			}
			if (!list.contains(metadataObj))
				list.add(metadataObj);
			metadataAPIMap.put(apiName, list);
		}
	}

	private GlobalListener globalListener = null;

	private void tearDownJS() {
		Context.exit();
		cx = null;
	}

	/**
	 * processJSON is looked up anew on every call, so a reloaded user script takes effect.
	 * Exceptions from the script reach the caller; the ping loop prints them.
	 */
	protected void executeJS(String json) throws Exception {
		cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);

			Function fct = (Function) scope.get("processJSON", scope);
			fct.call(cx, scope, scope, new Object[] { json });
		} finally {
			Context.exit();
		}
	}

	/**
	 * Only in debug mode does this re-evaluate the user file into the existing scope, redefining
	 * its functions without restarting the process.
	 */
	public void loadUserJS() throws Exception {
		if (isJavaDebugMode) {
			cx = Context.enter();
			try {
				cx.setOptimizationLevel(-1);
				String jsFile = Utils.readFileAsString(sahiJavaAgentUserJsPath);
				if (!Utils.isBlankOrNull(jsFile))
					cx.evaluateString(scope, jsFile, "JavaAutomation.user.lib", 1,
							null);
			} finally {
				Context.exit();
			}
		}
	}

	public void setPingInterval(int interval) {
		pingInterval = interval;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isARRefreshed() {
		return isARRefreshed;
	}

	public boolean isAccessorIgnoreCase() {
		return accessorIgnoreCase;
	}

	public boolean isAutoHealEnabled() {
		return isAutoHealEnabled;
	}

	public boolean isAR() {
		return isAR;
	}

	public String getAutohealDisabledApis() {
		return autohealDisabledApis;
	}

	/**
	 * The first line, which holds the exception message, is always kept; later lines are kept only
	 * if they pass showInStackTrace. For example, ["Error: x", "at org.mozilla.A", "at app.B"]
	 * gives "Error: x\nat app.B\n".
	 */
	public static String getDumpStackTraceString(final String[] errorArr) {
		String stackTraceString = "";
		for (int i = 0; i < errorArr.length; i++) {
			final String error = errorArr[i];
			if (showInStackTrace(error) || i == 0) {
				stackTraceString += error + "\n";
			}
		}
		return stackTraceString;
	}

	public static boolean showInStackTrace(final String stackTraceElement) {
		if (stackTraceElement.contains("sun.reflect")
				|| stackTraceElement.contains("org.mozilla")) {
			return false;
		}
		return true;
	}

	public void printException(final RhinoException rex) {
		final StringWriter stringWriter = new StringWriter();
		rex.printStackTrace(new PrintWriter(stringWriter));
		final String[] errorArr = stringWriter.toString().split("\n");
		final String stackTraceString = getDumpStackTraceString(errorArr);
		System.out.println(stackTraceString);
	}

	/**
	 * Double values are truncated toward zero (3.9 gives 3, -3.9 gives -3) and Integer values are
	 * unboxed. Any other type, including null and Long, gives 0.
	 */
	public int getInt(Object value) {
		int result = 0;
		try {
			if (value instanceof Double) {
				result = ((Double) value).intValue();
			} else if (value instanceof Integer) {
				result = (Integer) value;
			}
			return result;
		} catch (Exception e) {
			System.out.println("Error converting " + value + " to int. Returning 0");
			return result;
		}
	}

	/**
	 * An empty array gives index 0. A numeric first element keeps its own text: Integer 2 gives
	 * "_sahi_null_[2]", Double 2.0 gives "_sahi_null_[2.0]". Any other element is used as its
	 * string form.
	 */
	public String getComponentName(NativeArray args) {
		if (args.size() == 0)
			return "_sahi_null_[0]";
		Object firstArg = args.get(0);
		if (firstArg instanceof Number) {
			return "_sahi_null_[" + firstArg + "]";
		}
		return "" + args.get(0);
	}

	public String getComponentName(Object args) {
		if (args == null)
			return "_sahi_null_[0]";
		if (args instanceof Number) {
			return "_sahi_null_[" + args + "]";
		}
		return "" + args;
	}

	/**
	 * Begins with "&", so callers append it after "?" or "&". The ts value makes each URL
	 * distinct.
	 */
	public String getCommonQS() {
		return "&applicationType=" + getApplicationType() + "&modeSessionKey="
				+ getModeSessionKey() + "&ts=" + System.currentTimeMillis();
	}

	/**
	 * Precedence: the sahi.java.mode property first, then "JAVA_APPLET" if the listener finds an
	 * applet, otherwise "JAVA".
	 */
	public String getApplicationType() {
		return applicationType != null ? applicationType
				: getApplet() != null ? "JAVA_APPLET" : "JAVA";
	}

	/**
	 * Precedence: the session id property first, then the applet page's _sahi.sid read through
	 * JSObject (null if that fails), then "default".
	 */
	public String getModeSessionKey() {
		String modeSessionKey = "default";
		if (!Utils.isBlankOrNull(sessionId))
			return sessionId;
		Applet applet = getApplet();
		if (applet != null) {
			modeSessionKey = getSessionId(applet);
		}
		return modeSessionKey;
	}

	Applet getApplet() {
		return globalListener.getApplet();
	}

	private String getSessionId(Applet applet) {
		try {
			JSObject jso = JSObject.getWindow(applet);
			return (String) jso.eval("_sahi.sid");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTitle(Applet applet) {
		try {
			JSObject jso = JSObject.getWindow(applet);
			return (String) jso.eval("_sahi._title()");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * null, booleans and numbers are emitted as literal text, so null becomes "null" and true
	 * becomes "true". Everything else is quoted by Utils.quote.
	 */
	public static String toJSON(Object value) {
		if (value == null || value instanceof Boolean || value instanceof Number) {
			return "" + value;
		}
		return Utils.quote("" + value);
	}

	public void setAutohealDisabledApis() {
		try {
			autohealDisabledApis = readURLAsString("/_s_/dyn/Configuration_getAutohealDisabledApis");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAllAPIsMetaData() {
		String metadataStr = null;
		try {
			metadataStr = readURLAsString("/_s_/dyn/Configuration_getAccessorsAppletMetadata");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return metadataStr;
	}

	private void setIsAutoHealEnabled() {
		try {
			// Only an exact "true" enables autoheal. A null body throws, and the exception is
			// caught, leaving the flag false.
			isAutoHealEnabled = readURLAsString("/_s_/dyn/SessionState_isAutoHealEnabled?"
					+ getCommonQS()).equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void setAccessorIgnoreCase() {
		try {
			accessorIgnoreCase = readURLAsString("/_s_/dyn/Configuration_isAccessorIgnoreCase").equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadAppletDialogData() {
		String appletDialogStr = null;
		try {
			appletDialogStr = readURLAsString("/_s_/dyn/Configuration_getDialogAutoClickData");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Expects a JSON array of objects. Null entries are skipped, and entries are keyed by
		// title, so a later duplicate title replaces an earlier one.
		NativeArray parseValue = (NativeArray) parseJSON(appletDialogStr);
		if (parseValue == null)
			return;
		for (int i = 0; i < parseValue.size(); i++) {
			NativeObject no = (NativeObject) parseValue.get(i);
			if (no != null) {
				AppletDialogObject ado = new AppletDialogObject(no);
				appletDialogMap.put(ado.getTitle(), ado);
			}
		}

	}

	private void loadDoNotRecordList() {
		String doNotRecordStr = null;
		try {
			doNotRecordStr = readURLAsString("/_s_/dyn/Configuration_getIgnoreElementsJava");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// No answer from the proxy leaves the list empty.
		if (doNotRecordStr == null)
			return;
		// Handle Windows '\r\n' files.
		doNotRecordStr = doNotRecordStr.replace("\r\n", "\n");
		// Example: "a\r\nb\n" becomes "a\nb\n" and splits to ["a", "b"], because split drops
		// trailing empty strings.
		String[] arrDoNotRecord = doNotRecordStr.split("\n");
		doNotRecordList.addAll(Arrays.asList(arrDoNotRecord));
	}

	public static Object parseJSON(String json) {
		// Each call builds a fresh standard scope, separate from the agent's script scope.
		// Malformed input is printed and null is returned. The context is exited on return.
		Context cx = Context.enter();
		// With primitive wrapping off, Java strings and numbers reach scripts as JavaScript
		// primitives, not wrapped Java objects.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		cx.setOptimizationLevel(-1);
		ScriptableObject scope = cx.initStandardObjects();

		JsonParser jp = new JsonParser(cx, scope);
		try {
			return jp.parseValue(json);
		} catch (JsonParser.ParseException e) {
			System.out.println(json);
			e.printStackTrace();
			return null;
		} finally {
			Context.exit();
		}
	}

	public static String formURL(String s) {
		return "http://localhost:" + port + s;
	}

	public JavaAutomation javaAutomation() {
		return globalListener.javaAutomation();
	}

	public List<String> doNotRecordList() {
		return doNotRecordList;
	}

	public static boolean isSecurityAutoClickEnabled() {
		return isSecurityAutoClickEnabled;
	}

	/**
	 * The anchor fields are stored without checks. Scripts reach these accessors through the
	 * SahiJavaAgent global.
	 */
	public boolean isSetAnchor() {
		return isSetAnchor;
	}

	public void setAnchor(boolean isAnchor) {
		isSetAnchor = isAnchor;
	}

	public String getAnchorString() {
		return anchorStr;
	}

	public void setAnchorString(String anchorString) {
		anchorStr = anchorString;
	}

	public void setAnchorComponent(Object comp) {
		anchorComp = comp;
	}

	public Object getAnchorComponent() {
		return anchorComp;
	}

	public static boolean isJavaDebugModeEnabled() {
		return isJavaDebugMode;
	}

	public static String getSahiJavaAgentJsPath() {
		return sahiJavaAgentJsPath;
	}

	public static boolean isAppletAddListenersEnabled() {
		return isAppletAddListenersEnabled;
	}

	/**
	 * Returns the map itself, so changes by callers alter the state that addMetadata maintains.
	 */
	public HashMap<String, JavaAutomationMetadataObject> getMetadataMap() {
		return metadataMap;
	}

	public HashMap<String, ArrayList<JavaAutomationMetadataObject>> getMetadataAPIMap() {
		return metadataAPIMap;
	}
}
