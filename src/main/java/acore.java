/*
 * A BASE APPLET THAT KEEPS A CASE-INSENSITIVE SETTINGS BAG, RUNS "KEY=VALUE" SCRIPT LINES FETCHED
 * FROM URLS, AND DOUBLE-BUFFERS PAINTING AROUND THE SUBCLASS'S paintContent. init APPLIES THE
 * face, background AND foreground PARAMETERS THROUGH set, CALLS initContent, THEN RUNS THE script
 * AND js PARAMETERS. set HANDLES BUILT-IN KEYS ITSELF AND PASSES ALL OTHERS TO applySetting.
 * action FORWARDS "NAME.KEY=VALUE" TO ANOTHER APPLET FOUND IN A STATIC REGISTRY KEYED BY DOCUMENT
 * BASE AND NAME. CLICKABLE AREAS ARE KEPT AS COORDINATE ARRAYS PLUS AN ACTION AND ARE HIT-TESTED
 * OR OUTLINED BY ONE METHOD.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

/**
 * SUBCLASSES SUPPLY initContent, paintContent AND applySetting; run SERVES BOTH THE SHORT-LIVED
 * "JS:" THREADS AND runDefaultTask.
 */
public abstract class acore extends Applet implements Runnable {

	/**
	 * SET IN init WHEN java.version STARTS WITH "1.4"; NOT READ IN THIS CLASS.
	 */
	protected boolean isJava14;

	protected String pathSuffix = "/9";

	/**
	 * LAST KEY PRESSED, RESET TO 0 WHEN THE SAME KEY COMES TWICE IN A ROW.
	 */
	protected char lastKeyChar;

	/**
	 * NEWLINE-SEPARATED "OPTION=VALUE" LINES; lookupConfig NEEDS EACH VALUE TO BE FOLLOWED BY
	 * '\n'.
	 */
	protected String configData;

	/**
	 * MULTIPLIER THAT lookupConfig COMPARES AGAINST THE HASH OF configData.
	 */
	protected long configChecksum;

	/**
	 * TRUE ON A 1.0 RUNTIME; init THEN STOPS EARLY AND paint SHOWS ONLY THE UPGRADE NOTICE.
	 */
	private boolean oldJavaVersion;

	// STORE FOR SCRIPT VARIABLES AND OTHER PROPERTY-BAG USE
	private Properties settings = new Properties();

	// URL AND URL->SCRIPT ACTION THAT WERE ASSIGNED TO IMAGE AREAS
	private Object[] imageAreas;

	// BUFFER FOR DOUBLE-BUFFERED DRAWING
	private Image offscreenBuffer;

	// CACHE FETCHED SCRIPT FILES (AS LINES)
	private Hashtable scriptCache = new Hashtable();

	/**
	 * STATIC, SO SHARED BY EVERY INSTANCE OF THIS CLASS IN ONE CLASS LOADER; FILLED BY init AND
	 * start, EMPTIED BY stop.
	 */
	private static Hashtable appRegistry = new Hashtable();

	// WHAT APPLETS HAVE BEEN WAITED FOR
	private Hashtable appWaitedFor = new Hashtable();

	// WHETHER A FONT FROM I18N IS IN USE
	private boolean customFontSet;

	/**
	 * RETURNS NULL FOR A NULL OPTION OR NO DATA, "-" WHEN THE CHECKSUM FAILS, ELSE THE TEXT
	 * BETWEEN "OPTION=" AND THE NEXT NEWLINE, OR NULL IF THE OPTION IS MISSING OR ITS VALUE IS
	 * EMPTY.
	 */
	protected String lookupConfig(String option) {
		if (option == null || configData == null)
			return null;
		// CHECKSUM OVER THE CONFIG DATA

		long hash = 0;
				for (int n = 0, len = configData.length(); n < len; n++) {
					// ADDING THE INDEX MAKES THE HASH DEPEND ON CHARACTER POSITION, SO REORDERED
					// DATA HASHES DIFFERENTLY.
					hash ^= ( configData.charAt(n) + n) *	1013359411854961L;
				}
		// ON A MISMATCH EVERY OPTION READS AS "-", WHICH MATCHES NO EXPECTED VALUE SUCH AS "Y".
		if (((hash | 1) * configChecksum) != 7238801289283465829L)
			return "-";
		String token = option + '=';
		int pos = configData.indexOf(token);
		if (pos >= 0) {
			int len_option = option.length();
			// SKIPS THE OPTION AND ITS '='; E.G. OPTION "c" FOUND AT 10 GIVES start 12.
			int start = pos + (len_option + 1);
			int end = configData.indexOf('\n', start);
			// REQUIRES A NON-EMPTY VALUE AND A TRAILING NEWLINE; THE LAST LINE WITHOUT '\n' IS NOT
			// FOUND.
			if (end > start) {
				return configData.substring(start, end);
			}
		}
		// CONFIG DATA WAS CHECKED AND OPTION WAS NOT FOUND
		return null;
	}

	/**
	 * UNREGISTERS THIS APPLET AND DROPS CACHED SCRIPTS AND THE BUFFER, SO A RESTART FETCHES
	 * SCRIPTS AGAIN.
	 */
	public void stop() {
		appRegistry.remove(buildAppKey(null));
		scriptCache = new Hashtable();
		offscreenBuffer = null;
	}

	/**
	 * "A~B" YIELDS A WITH THE DEFAULT FONT WHEN NO CUSTOM FONT IS SET, ELSE B IN THE CURRENT FONT;
	 * E.G. "Hello~Bonjour" GIVES "Hello" OR "Bonjour". TEXT WITHOUT '~' IS KEPT WHOLE AND ALWAYS
	 * GETS THE DEFAULT FONT.
	 */
	protected String stripTildeSection(Graphics g, String s) {
		boolean setFont;
		int i;
		if ((i = s.indexOf('~')) < 0)
			setFont = true;
		else {
			setFont = !customFontSet;
			if (setFont)
				s = s.substring(0, i);
			else
				s = s.substring(i + 1);

		}
		if (g != null && setFont)
			g.setFont(new Font("Helvetica", Font.PLAIN, 14));
		return s;
	}

	/**
	 * LOADS CLASS I18N BY REFLECTION AS A HASHTABLE AND LOOKS UP "F:" PLUS THE TAG; ANY FAILURE
	 * GIVES NULL, WHICH set("face") TURNS INTO THE DEFAULT FONT.
	 */
	protected Font loadFont(String tag) {
		// OPTIONAL
		try {
			return (Font) ((Hashtable) Class.forName("I18N").newInstance()).get("F:" + tag);
		} catch (Throwable e) {
			return null;
		}
	}

	private void runScriptAsync(String script) {
		if (script != null) {
			// THE SCRIPT TRAVELS IN THE THREAD NAME; run STRIPS THE "JS:" PREFIX AND EVALUATES IT.
			new Thread(this, "JS:" + script).start();
		}
	}

	/**
	 * FORMAT IS COORDINATES FOLLOWED BY TWO TEXT FIELDS, E.G. "10,20,30,page.html in _blank,tip"
	 * GIVES [10,20,30], "page.html in _blank" AND "tip". NULL CLEARS THE LIST, AND MUST COME
	 * FIRST: WHILE imageAreas IS NULL THE CATCH SWALLOWS THE ERROR AND NOTHING IS ADDED. BAD
	 * NUMBERS ALSO DROP THE AREA SILENTLY.
	 */
	protected void addImageArea(String s) {
		if (s == null) {
			imageAreas = new Object[0];
			return;
		}
		try {
			StringTokenizer st = new StringTokenizer(s, ",");
			// ALL TOKENS BUT THE LAST TWO ARE COORDINATES.
			int[] coords = new int[st.countTokens() - 2];
			for (int n = 0; n < coords.length; n++) {
				coords[n] = Integer.parseInt(st.nextToken());
			}
			Object[] a = new Object[3];
			a[0] = coords;
			a[1] = st.nextToken();
			a[2] = st.nextToken();
			int max = imageAreas.length;
			Object[] array = new Object[max + 1];
			for (int n = 0; n < max; n++) {
				array[n] = imageAreas[n];
			}
			array[max] = a;
			imageAreas = array;
		} catch (Exception e) {
		}

	}

	private void evalScript(String js) {
		try {
			// REACHES THE PAGE'S SCRIPT ENGINE THROUGH JSObject; ANY FAILURE IS ONLY LOGGED.
			JSObject win = JSObject.getWindow(this);
			win.eval(js);
		} catch (Throwable e) {
			logMessage("" + e);
		}
	}

	/**
	 * DRAWS A SMALL ROUNDED CROSS-SHAPED MARK CENTRED ON (x, y) IN COLOR a, THEN A SMALLER ONE IN
	 * b INSIDE IT.
	 */
	protected void drawMarker(Graphics g, int x, int y, Color a, Color b) {
		g.setColor(a);
		g.fillRect(x - 3, y - 1, 7, 3);
		g.fillRect(x - 2, y - 2, 5, 5);
		g.fillRect(x - 1, y - 3, 3, 7);

		g.setColor(b);
		g.fillRect(x - 2, y - 1, 5, 3);
		g.fillRect(x - 1, y - 2, 3, 5);

	}

	/**
	 * REPLACES $DOCH WITH THE DOCUMENT HOST AND $THIS WITH sourcePath; BOTH SIDES OF EACH MATCH
	 * ARE EXPANDED AGAIN, SO REPEATED MARKERS ARE ALL REPLACED, E.G. "$THIS#x" WITH "a.txt" GIVES
	 * "a.txt#x".
	 */
	private String expandVariables(String code, String sourcePath) {
		int pos;
		if ((pos = code.indexOf("$DOCH")) >= 0) {
			String hostname = getDocumentBase().getHost();
			return expandVariables(code.substring(0, pos), sourcePath) + hostname + expandVariables(code.substring(pos + 5), sourcePath);
		} else if ((pos = code.indexOf("$THIS")) >= 0) {
			return expandVariables(code.substring(0, pos), sourcePath) + sourcePath + expandVariables(code.substring(pos + 5), sourcePath);
		} else return code;
	}

	public void update(Graphics g) {
		// SKIPS THE DEFAULT AWT BACKGROUND CLEAR; paint FILLS ITS BUFFER ITSELF.
		paint(g);
	}

	public void start() {
		appRegistry.put(buildAppKey(null), this);
	}

	public Image getImage(java.net.URL url) {
		// URLS ENDING IN "+" HOLD MASKED IMAGE DATA.
		if (url.toString().endsWith("+")) {
			return loadEncodedImage(url);
		} else return Toolkit.getDefaultToolkit().getImage(url);
	}

	private Image loadEncodedImage(URL url) {
		InputStream in = null;
		try {
			URLConnection con = url.openConnection();
			// THE WHOLE BODY IS READ INTO ONE ARRAY SIZED BY THE REPORTED CONTENT LENGTH.
			int nBytes = con.getContentLength();
			byte[] bytes = new byte[nBytes];
			in = con.getInputStream();
			int n = 0;
			int len;
			while ((len = in.read(bytes, n, bytes.length - n)) > 0) {
				n += len;
			}
			int k = 0;
			for (n = 0; n < bytes.length; n++) {
				// EACH BYTE IS UNMASKED WITH A RUNNING KEY CHAINED FROM THE PREVIOUS KEY AND
				// DECODED BYTE, SO BYTES MUST BE PROCESSED IN ORDER FROM THE FIRST.
				int key = k ^ (k * 753197551 >> 13);
				bytes[n] = (byte) (bytes[n] ^ key);
				k = key - (int) bytes[n];
			}
			Image img = Toolkit.getDefaultToolkit().createImage(bytes);
			return img;
		} catch (Exception e) {
			System.err.println("" + e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public String getParameter(String name) {
		// ALL PARAMETERS PASS THROUGH decodeEntities.
		return decodeEntities(super.getParameter(name));
	}

	protected void logMessage(String msg) {
		System.out.println(msg);
	}

	/**
	 * COORDINATE COUNT PICKS THE SHAPE: 2 IS AN X RANGE OVER THE FULL HEIGHT, 3 A CIRCLE (CENTRE,
	 * RADIUS), 4 A RECTANGLE (X1,Y1,X2,Y2), MORE A POLYGON OF X,Y PAIRS. currentHit OTHER THAN -1
	 * LIMITS THE WORK TO THAT INDEX. RETURNS THE FIRST HIT INDEX, OR -1 WHEN NOTHING MATCHES, WHEN
	 * DRAWING, OR ON ANY EXCEPTION.
	 */
	protected int hitTestAreas(Graphics g, int px, int py, int currentHit) {
		// WITH A GRAPHICS THE AREAS ARE OUTLINED, ELSE THE AREA AT (px, py) IS RETURNED
		try {
			for (int n = 0; n < imageAreas.length; n++) {
				Object[] a = (Object[]) imageAreas[n];
				if (a == null)
					continue;
				if (currentHit != -1 && n != currentHit)
					continue;
				int[] coords = (int[]) a[0];
				int nCoords = coords.length;
				if (nCoords == 2) {
					if (g != null) {
						g.drawRect(coords[0], 0, coords[1] - coords[0], size().height - 1);
					} else if (px >= coords[0] && px <= coords[1])
						return n;
				} else if (nCoords == 3) {
					// E.G. CENTRE (50,50) RADIUS 10, POINT (56,58): 36 + 64 = 100 <= 100, SO A HIT
					// ON THE EDGE.
					int dx = px - coords[0];
					int dy = py - coords[1];
					if (g != null) {
						g.drawOval(coords[0] - coords[2], coords[1] - coords[2], coords[2] * 2, coords[2] * 2);
					} else if (dx * dx + dy * dy <= coords[2] * coords[2])
						return n;
				} else if (nCoords == 4) {
					if (g != null) {
						g.drawRect(coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1]);
					} else if (px >= coords[0] && px <= coords[2] && py >= coords[1] && py <= coords[3]) {
						return n;
					}
				} else if (nCoords > 4) {
					// AN ODD COUNT DROPS THE LAST COORDINATE.
					int nPoints = nCoords / 2;
					int[] xPoints = new int[nPoints + 1];
					int[] yPoints = new int[nPoints + 1];
					for (int i = 0; i < nPoints; i++) {
						xPoints[i] = coords[i * 2];
						yPoints[i] = coords[i * 2 + 1];
					}
					// CLOSURE REQUIRED
					xPoints[nPoints] = xPoints[0];
					yPoints[nPoints] = yPoints[0];
					Polygon p = new Polygon(xPoints, yPoints, xPoints.length);
					if (g != null) {
						g.drawPolygon(p);
					} else if (p.inside(px, py)) {
						return n;
					}
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * TURNS "&#NNN;" INTO THAT CHAR, E.G. "A&#66;C" GIVES "ABC". WHEN THE NUMBER DOES NOT PARSE OR
	 * NO ';' FOLLOWS, "&#" IS KEPT LITERALLY AND SCANNING RESUMES AFTER IT.
	 */
	private String decodeEntities(String a) {
		if (a != null) {
			StringBuffer buf = new StringBuffer();
			int pos = 0;
			// pos IS FOUND IN THE SHRINKING REMAINDER, SO IT COUNTS FROM ITS START.
			while ((pos = a.indexOf("&#")) >= 0) {
				buf.append(a.substring(0, pos));
				try {
					int end = a.indexOf(";", pos);
					buf.append((char) Integer.parseInt(a.substring(pos + 2, end)));
					a = a.substring(end + 1);
				} catch (Exception e) {
					buf.append("&#");
					a = a.substring(pos + 2);
				}
			}
			a = buf.append(a).toString();
			return a;
		} else return null;
	}

	public boolean keyDown(Event evt, int keyCode) {
		// 'q' THEN 'p' DUMPS ALL SETTINGS TO STDOUT.
		if (lastKeyChar == 'q' && keyCode == 'p')
			settings.list(System.out);
		// "qq" RESETS lastKeyChar TO 0, SO A FOLLOWING 'p' DOES NOT DUMP.
		lastKeyChar = keyCode == lastKeyChar ? 0 : (char) keyCode;
		onKeyEvent(keyCode, evt != null ? evt.modifiers : 0);
		return true;
	}

	void onKeyEvent(int keyCode, int modifiers) {
	}

	/**
	 * LINES STARTING ";" ARE SKIPPED AND "[...]" HEADERS ONLY TOGGLE INCLUSION; WITHOUT A SECTION
	 * EVERY OTHER LINE IS KEPT. KEPT LINES HAVE $THIS REPLACED BY THE FILE NAME. AN EMPTY RESULT
	 * IS LOGGED WITH A "?" PREFIX.
	 */
	protected String[] loadScriptLines(String code) {
		// "FILE:SECTION" SELECTS THE LINES BELOW [SECTION] ONLY
		int colon;
		code = expandVariables(code, "");
		String target, section;
		if ((colon = code.indexOf(':')) >= 0) {
			target = code.substring(0, colon);
			section = code.substring(colon+1);
		} else {
			target = code;
			section = null;
		}

		String[] scr = loadCachedLines(target);
		String[] linesTmp = new String[scr.length];
		int n = 0;
		boolean include = false;
		for (int i = 0; i < scr.length; i++) {
			String line = scr[i];
			if (line.startsWith(";"))
				continue;
			if (line.startsWith("[")) {
				// A PREFIX MATCH, SO TEXT AFTER "]" ON THE HEADER IS ALLOWED.
				include = line.startsWith("[" + section + "]");
			} else {
				if (section == null || include) {
					linesTmp[n++] = expandVariables(line, target);
				}
			}
		}
		String[] lines = new String[n];
		for (int i = 0; i < n; i++) {
			lines[i] = linesTmp[i];
		}
		if (lines.length == 0)
			logMessage("?" + code);
		return lines;
	}

	/**
	 * KEY IS THE DOCUMENT BASE, '-', AND THE LOWER-CASED NAME (OWN "name" PARAMETER WHEN NULL,
	 * EMPTY WHEN THAT IS MISSING).
	 */
	private String buildAppKey(String appName) {
		String name = appName != null ? appName : getParameter("name");
		return "" + getDocumentBase() + '-' + (name != null ? name.toLowerCase() : "");
	}

	/**
	 * ACTIONS STARTING "-" DO NOTHING, "set:" RUNS A KEY=VALUE LINE, "javascript:" EVALUATES
	 * ASYNCHRONOUSLY, ANYTHING ELSE OPENS A URL RELATIVE TO THE DOCUMENT BASE IN THE TARGET FRAME.
	 */
	protected void activateArea(int n) {
		if (n != -1) {
			try {
				String[] action = parseAreaAction(n);
				if (action[0].startsWith("-"))
					return;
				if (action[0].startsWith("set:")) {
					action(null, action[0].substring(4));
				} else if (action[0].startsWith("javascript:")) {
					runScriptAsync(action[0].substring(11));
				} else {
					URL absolute = new URL(getDocumentBase(), action[0]);
					getAppletContext().showDocument(absolute, action[1]);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	abstract void applySetting(String key, String value);

	public synchronized String get(String key) {
		// KEYS ARE STORED LOWER-CASED BY set, SO LOOKUP IS CASE-INSENSITIVE.
		return settings.getProperty(key.toLowerCase());
	}

	/**
	 * THE OLD VALUE IS ALWAYS REMOVED; NULL OR THE TEXT "null" LEAVES THE KEY UNSET BUT STILL RUNS
	 * ITS HANDLER WITH NULL. ERRORS ARE PRINTED ONLY FOR NON-NULL VALUES, AND A REPAINT IS ALWAYS
	 * QUEUED.
	 */
	public synchronized void set(String key, String value) {
		try {
			key = key.toLowerCase().trim();
			settings.remove(key);
			if (value != null) {
				value = value.trim();
				if (value.equals("null"))
					value = null;
			}
			if (value != null) {
				settings.put(key, value);
			}
			if (key.equals("script")) {
				String[] scr = loadScriptLines(value);
				for (int i = 0; i < scr.length; i++) {
					action(null, scr[i]);
				}
			} else if (key.equals("js")) {
				runScriptAsync(value);
			} else if (key.equals("background")) {
				// DEFAULT FIRST: IF THE HEX PARSE FAILS OR VALUE IS NULL, THIS COLOR STAYS.
				setBackground(new Color(0xf0f0f0));
				setBackground(new Color(Integer.parseInt(value, 16)));
			} else if (key.equals("foreground")) {
				setForeground(new Color(0));
				setForeground(new Color(Integer.parseInt(value, 16)));
			} else if (key.equals("key")) {
				// SIMULATES A KEY PRESS OF THE FIRST CHARACTER.
				keyDown(null, value.charAt(0));
			} else if (key.equals("face")) {
				Font customFont = value != null ? loadFont(value) : null;
				customFontSet = customFont != null;
				if (customFont != null)
					setFont(customFont);
				else
					setFont(new Font("Helvetica", Font.PLAIN, 14));
			} else {
				applySetting(key, value);
			}
		} catch (Throwable e) {
			if (value != null)
				e.printStackTrace();
		}
		repaint(50);
	}

	abstract void paintContent(Graphics g);

	/**
	 * POLLS EVERY 100 MS FOR UP TO maxWait SECONDS, LOGGING ONCE A SECOND. ONLY THE FIRST WAIT FOR
	 * A KEY ON THIS INSTANCE BLOCKS; LATER CALLS RETURN THE REGISTRY ENTRY OR NULL AT ONCE.
	 */
	protected Applet waitForApplet(String appName, int maxWait) {
		String appKey = buildAppKey(appName);
		if (appWaitedFor.get(appKey) == null) {
			int n = 0;
			while (appRegistry.get(appKey) == null && n < maxWait * 10) {
				if (n % 10 == 0)
					logMessage("WAIT:" + appName);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				n++;
			}
			appWaitedFor.put(appKey, appKey);
		}
		return (Applet) appRegistry.get(appKey);
	}

	public synchronized void paint(Graphics g) {
		try {
			Dimension size = size();
			// ONLY THE VISIBLE PART OF THE DIRTY AREA IS PAINTED; THE BUFFER IS REUSED ONLY WHILE
			// IT HAS EXACTLY THE CLIP'S SIZE.
			Rectangle clip = g.getClipRect().intersection(new Rectangle(0, 0, size.width, size.height));
			Image memoryImage = offscreenBuffer;
			if (memoryImage == null || memoryImage.getWidth(null) != clip.width || memoryImage.getHeight(null) != clip.height)
				memoryImage = createImage(clip.width, clip.height);
			Graphics g2 = memoryImage.getGraphics();
			// LETS paintContent DRAW IN APPLET COORDINATES; E.G. CLIP AT (40,10) MAPS APPLET POINT
			// (40,10) TO BUFFER (0,0).
			g2.translate(-clip.x, -clip.y);
			g2.clipRect(clip.x, clip.y, clip.width, clip.height);
			g2.setColor(getBackground());
			g2.fillRect(0, 0, size.width, size.height);
			g2.setColor(getForeground());
			if (oldJavaVersion)
				drawCenteredText(g2, "Upgrade Java", size().height / 2, new Color(0xffe0e0));
			else
				paintContent(g2);
			g.drawImage(memoryImage, clip.x, clip.y, clip.width, clip.height, null);
			g2.dispose();
			offscreenBuffer = memoryImage;
		} catch (Exception e) {
			g.setColor(Color.black);
			g.drawString(e.toString(), 0, 20);
			e.printStackTrace();
		}
	}

	/**
	 * RESOLVES AGAINST getBaseUrl AND READS AT MOST 10000 LINES; ON ANY ERROR THE LINES READ SO
	 * FAR, POSSIBLY NONE, ARE RETURNED.
	 */
	private String[] readLinesFromUrl(String target, String encoding) {
		String[] linesTmp = new String[10000];
		int n = 0;
		InputStream in = null;
		try {
			URL targetUrl = new URL(getBaseUrl(), target);
			in = targetUrl.openStream();
			BufferedReader buf = new BufferedReader(new InputStreamReader(in, encoding));
			while (n < linesTmp.length) {
				String line = linesTmp[n] = buf.readLine();
				if (line == null)
					break;
				n++;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		String[] lines = new String[n];
		for (int i = 0; i < n; i++)
			lines[i] = linesTmp[i];
		return lines;
	}

	/**
	 * READS AS ISO-8859-1 FIRST; IF THE FIRST LINE HOLDS "encoding" FOLLOWED BY A NAME (SPLIT ON
	 * ';', '=' AND '"'), THE FILE IS READ AGAIN IN THAT ENCODING. RESULTS, EVEN EMPTY ONES, ARE
	 * CACHED PER TARGET UNTIL stop.
	 */
	private String[] loadCachedLines(String target) {
		String[] scr = (String[]) scriptCache.get(target);
		if (scr == null) {
			scr = readLinesFromUrl(target, "8859_1");
			// THE FIRST LINE MAY DECLARE encoding=..., THEN THE FILE IS READ AGAIN WITH IT
			if (scr.length > 0) {
				String line = scr[0];
				String reduced = "";
				for (int i = 0; i < line.length(); i++) {
					char ch = line.charAt(i);
					// DROPS NUL CHARACTERS SO A MARKER IN TWO-BYTE TEXT READ BYTE BY BYTE STILL
					// MATCHES.
					if (ch > 0)
						reduced += ch;
				}
				StringTokenizer st = new StringTokenizer(reduced, ";=\"");
				while (st.hasMoreTokens()) {
					if ("encoding".equals(st.nextToken())) {
						if (st.hasMoreTokens()) {
							String encoding = st.nextToken();
							scr = readLinesFromUrl(target, encoding);
							break;
						}
					}
				}
			}
			scriptCache.put(target, scr);
		}
		return scr;
	}

	protected URL getBaseUrl() {
		// CONFIG OPTION "c" EQUAL TO "Y" SELECTS THE CODE BASE, OTHERWISE THE DOCUMENT BASE.
		if ("Y".equals(lookupConfig("c")))
			return getCodeBase();
		else return getDocumentBase();
	}

	/**
	 * fsstat[3], [4] AND [5] HOLD THE NO-LICENSE TEXT, THE EXPIRED TEXT AND A LICENSE VALUE THAT
	 * SHOWS NOTHING. EXPIRY WINS FIRST; OTHERWISE A LICENSE IS ACCEPTED WHEN THE HOST IS EMPTY,
	 * CONTAINS IT, OR RESOLVES TO IT AS AN IP; ELSE THE LICENSE TEXT ITSELF IS SHOWN CENTRED.
	 */
	protected void drawLicenseNotice(Graphics g, String[] fsstat) {
		String msg = null;
		String license = lookupConfig("s");
		int expirationDate = 0;
		try {
			expirationDate = Integer.parseInt(lookupConfig("e"));
		} catch (Exception e) {
		}
		// OPTION "e" COUNTS WHOLE DAYS SINCE THE EPOCH (86400000 MS EACH); 0 OR UNPARSABLE MEANS
		// NO EXPIRY.
		if (expirationDate > 0 && System.currentTimeMillis() / 86400000L >= expirationDate) {
			msg = fsstat[4];
		} else if (license == null) {
			msg = fsstat[3];
		} else if (!license.equals(fsstat[5])) {
			String documentHost = getBaseUrl().getHost().toLowerCase();
			if (documentHost.length() == 0 || documentHost.indexOf(license.toLowerCase()) >= 0) {
				// HOST IS LOCAL OR MATCHES THE LICENSE
			} else {
				String ipFromDns = null;
				try {
					ipFromDns = InetAddress.getByName(documentHost).getHostAddress();
				} catch (Exception e) {
				}
				if (license.equals(ipFromDns))
					msg = null;
				else
					msg = license;
			}
		}
		if (msg != null) {
			int fontHeight = g.getFontMetrics().getHeight();
			drawCenteredText(g, msg, (this.size().height + fontHeight) / 2, new Color(0xffffc0));
		}
	}

	/**
	 * CENTRES EACH '\n'-SEPARATED LINE HORIZONTALLY AND THE BLOCK AROUND y, E.G. 3 LINES OF HEIGHT
	 * 16 AT y=100 START AT 84. A NON-NULL fillStyle ADDS A BOXED BACKGROUND 3 PX WIDER ON EACH
	 * SIDE. THE FONT IS RESTORED BECAUSE stripTildeSection MAY CHANGE IT.
	 */
	protected void drawCenteredText(Graphics g, String s, int y, Color fillStyle) {
		Font oldFont = g.getFont();
		String realStr = stripTildeSection(g, s);
		int width = size().width;
		FontMetrics fm = g.getFontMetrics();
		int height = fm.getHeight();
		StringTokenizer st = new StringTokenizer(realStr, "\n");
		int nLines = st.countTokens();
		int startY = y - (nLines - 1) * height / 2;
		for (int iLine = 0; iLine < nLines; iLine++) {
			String txt = st.nextToken();
			int txtWidth = fm.stringWidth(txt);
			int x = (width - txtWidth) / 2;
			if (fillStyle != null) {
				g.setColor(fillStyle);
				int shadow = 3;
				g.fillRect(x - shadow, startY - height, txtWidth + shadow + shadow, height);
				g.setColor(Color.black);
				g.drawRect(x - shadow, startY - height, txtWidth + shadow + shadow, height);
			}
			g.setColor(Color.black);
			g.drawString(txt, x, startY - fm.getDescent());
			startY += height;
		}
		g.setFont(oldFont);
	}

	/**
	 * WITHOUT AN EVENT, arg IS A SCRIPT LINE; A DOT BEFORE '=' ROUTES IT ELSEWHERE, E.G.
	 * "chart.color=ff0000" WAITS UP TO 30 S FOR APPLET "chart" AND SENDS IT "color=ff0000". WITH
	 * AN EVENT, ONLY "JS:" STRINGS ARE EVALUATED. ALWAYS RETURNS TRUE.
	 */
	public boolean action(Event evt, Object arg) {
		if (evt == null) {
			String str = arg.toString();
			int eq = str.indexOf('=');
			// "APPLET.KEY=VALUE" IS PASSED ON TO ANOTHER APPLET
			int dot = str.indexOf('.');
			if (dot > 0 && dot < eq) {
				String appName = str.substring(0, dot).trim();
				Applet a = waitForApplet(appName, 30);
				if (a != null) {
					a.action(null, str.substring(dot + 1));
				} else {
					logMessage("?" + str);
				}
			} else if (eq > 0) {
				String name = str.substring(0, eq);
				String value = str.substring(eq + 1);
				set(name, value);
			}
		} else if (arg != null) {
			String str = arg.toString();
			if (str.startsWith("JS:")) {
				evalScript(str.substring(3));
			}
		}
		return true;
	}

	public void run() {
		String name = Thread.currentThread().getName();
		// THREADS FROM runScriptAsync CARRY THE SCRIPT IN THEIR NAME.
		if (name.startsWith("JS:")) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
			evalScript(name.substring(3));
		} else runDefaultTask();
	}

	abstract void initContent();

	void runDefaultTask() {
	}

	/**
	 * ORDER MATTERS: FONT AND COLORS ARE SET BEFORE initContent, AND SCRIPTS RUN ONLY AFTER IT, SO
	 * THEIR SETTINGS REACH applySetting ON BUILT CONTENT.
	 */
	public synchronized void init() {
		String version = System.getProperty("java.version");
		this.oldJavaVersion = version.startsWith("1.0");
		this.isJava14 = version.startsWith("1.4");
		if (this.oldJavaVersion)
			return;
		appRegistry.put(buildAppKey(null), this);
		try {
			// TURN URL CACHING ON BY DEFAULT
			getBaseUrl().openConnection().setDefaultUseCaches(true);
		} catch (Exception e) {
		}
		set("face", getParameter("face"));
		set("background", getParameter("background"));
		set("foreground", getParameter("foreground"));
		initContent();
		set("script", getParameter("script"));
		set("js", getParameter("js"));
	}

	/**
	 * SPLITS "URL in FRAME" INTO URL AND FRAME, WITH "_self" WHEN NO " in " FOLLOWS THE FIRST
	 * CHARACTER; E.G. "a.html in top" GIVES "a.html", "top", AND THE AREA'S THIRD FIELD.
	 */
	protected String[] parseAreaAction(int n) {
		Object a[] = (Object[]) imageAreas[n];
		String str = a[1].toString();
		int delimTarget = str.indexOf(" in ");
		return new String[] { delimTarget > 0 ? str.substring(0, delimTarget) : str, delimTarget > 0 ? str.substring(delimTarget + 4) : "_self", a[2].toString() };
	}

}
