// Stand-in for an applet's browser page: getWindow(applet) gives the page, whose eval runs an
// expression with Rhino against the page script named by the system property
// jsobject.page.script (for example one defining _sahi.sid, _sahi._title and
// _sahi.openController).
package netscape.javascript;

import java.applet.Applet;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JSObject {

	private final Scriptable scope;

	private JSObject(Scriptable scope) {
		this.scope = scope;
	}

	/**
	 * Every call loads the page script anew, with the applet bound to the name applet.
	 */
	public static JSObject getWindow(Applet applet) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			scope.put("applet", scope, Context.javaToJS(applet, scope));
			cx.evaluateString(scope, Utils.readFileAsString(System.getProperty("jsobject.page.script")), "page", 1, null);
			return new JSObject(scope);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Returns the expression's value as a Java object: strings as String, numbers as Double.
	 */
	public Object eval(String expression) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			return Context.jsToJava(cx.evaluateString(scope, expression, "eval", 1, null), Object.class);
		} finally {
			Context.exit();
		}
	}
}
