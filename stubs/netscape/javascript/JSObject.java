// STAND-IN FOR THE BROWSER'S JAVASCRIPT WINDOW: NO BROWSER RUNS HERE. ONLY WHAT acore CALLS;
// THE WINDOW'S eval PRINTS "JS: " AND THE SCRIPT ON STANDARD OUTPUT AND RETURNS null.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public abstract Object eval(String js);

	/**
	 * THE APPLET IS IGNORED, UNLIKE THE BROWSER'S getWindow.
	 */
	public static JSObject getWindow(Applet applet) {
		return new JSObject() {
			public Object eval(String js) {
				System.out.println("JS: " + js);
				return null;
			}
		};
	}
}
