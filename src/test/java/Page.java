/*
 * Gives the tests three things. First, one AppletViewer per page, cached so every test class
 * shares the same applets. Second, a copy of everything written to System.out since the last
 * clearPrinted. Third, pixel checks on images the applets paint off screen. assertRgb and waitFor
 * retry through poll, for images that load asynchronously and output that can come from other
 * threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

// TEST HELPER: OPENS EACH PAGE ONCE IN THE HOST, PAINTS APPLETS INTO IMAGES AND KEEPS WHAT IS PRINTED
class Page {

	static final String EXAMPLE = "example/index.html", TEST = "src/test/resources/page.html";

	/**
	 * Keyed by the page path. An entry is never removed, so a page is opened at most once per JVM.
	 */
	private static Hashtable<String, AppletViewer> pages = new Hashtable<String, AppletViewer>();

	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		// Every byte goes to the buffer and on to the real output. The true flag makes println
		// flush.
		System.setOut(new PrintStream(new FilterOutputStream(System.out) {
			public void write(int b) throws IOException {
				printed.write(b);
				super.write(b);
			}
		}, true));
	}

	/**
	 * Synchronized so two callers cannot both find the page missing and open it twice.
	 */
	static synchronized AppletViewer open(String page) throws Exception {
		if (pages.get(page) == null)
			pages.put(page, AppletViewer.open(page));
		return pages.get(page);
	}

	static acore applet(String page, String name) throws Exception {
		// Gives null when no applet on the page has that name.
		return (acore) open(page).getApplet(name);
	}

	static String printed() {
		return printed.toString();
	}

	static void clearPrinted() {
		printed.reset();
	}

	// TRIES FOR FIVE SECONDS
	static boolean poll(BooleanSupplier condition) {
		// 100 tries with 50 ms sleeps. An interrupt only ends one sleep early.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// The condition is checked once more after the loop, so its last state decides the result.
		return condition.getAsBoolean();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		assertTrue(what, poll(condition));
	}

	// acore.paint READS THE CLIP
	static BufferedImage shot(Applet a) {
		BufferedImage image = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// The clip is set to the whole applet so paint draws everything into the image.
		g.setClip(0, 0, a.getWidth(), a.getHeight());
		a.paint(g);
		g.dispose();
		return image;
	}

	static int rgb(Applet a, int x, int y) {
		// getRGB gives ARGB. The mask drops the alpha byte so callers compare plain 0xRRGGBB
		// values.
		return shot(a).getRGB(x, y) & 0xffffff;
	}

	// IMAGES LOAD ASYNCHRONOUSLY: PAINTS AGAIN UNTIL THE PIXEL HAS THE COLOUR
	static void assertRgb(int rgb, Applet a, int x, int y) {
		poll(() -> rgb(a, x, y) == rgb);
		// poll's result is not used. The assert checks once more and compares hex strings, e.g.
		// 0x0000ff gives "ff" on both sides.
		assertEquals(x + "," + y, Integer.toHexString(rgb), Integer.toHexString(rgb(a, x, y)));
	}

	static int count(BufferedImage image, int rgb) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	// COUNT AND BOUNDS { n, minX, maxX, minY, maxY } OF THE PIXELS NOT IN THE BACKGROUND COLOUR
	static int[] ink(Applet a) {
		BufferedImage image = shot(a);
		int background = a.getBackground().getRGB() & 0xffffff;
		// Minimums start at width and height and maximums at -1. An applet with no ink gives {0,
		// width, -1, height, -1}.
		int[] ink = { 0, a.getWidth(), -1, a.getHeight(), -1 };
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) != background) {
					ink[0]++;
					ink[1] = Math.min(ink[1], x);
					ink[2] = Math.max(ink[2], x);
					ink[3] = Math.min(ink[3], y);
					ink[4] = Math.max(ink[4], y);
				}
		return ink;
	}

	// WHETHER THE APPLET SHOWS THE TEXT IN A BOX AT ITS BOTTOM, AS acore.drawCenteredText DRAWS IT
	static boolean shows(acore a, String text) {
		BufferedImage want = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = want.getGraphics();
		// Magenta marks pixels the reference leaves undrawn. Only the pixels drawCenteredText
		// paints are compared.
		g.setColor(Color.magenta);
		g.fillRect(0, 0, a.getWidth(), a.getHeight());
		// Draws the text with its baseline two pixels above the bottom, in box colour ffffc0.
		a.drawCenteredText(g, text, a.getHeight() - 2, new Color(0xffffc0));
		BufferedImage got = shot(a);
		for (int x = 0; x < want.getWidth(); x++)
			for (int y = 0; y < want.getHeight(); y++)
				if ((want.getRGB(x, y) & 0xffffff) != 0xff00ff && want.getRGB(x, y) != got.getRGB(x, y))
					return false;
		return true;
	}
}
