/*
 * Tests for acore through applets taken from two shared pages. Page opens each page once, so the
 * applets and any settings a test changes carry over to later tests. Several tests therefore put
 * back what they change (face, image). Each test drives an applet through set, action or its key
 * and mouse handlers. It then reads the result back through get, through what was printed on
 * standard output since clearPrinted, or through pixels Page paints from the applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.URL;

import org.junit.Test;

public class AcoreTest {

	@Test
	public void coloursAndEntities() throws Exception {
		acore title = Page.applet(Page.EXAMPLE, "title"), pano = Page.applet(Page.EXAMPLE, "pano");
		// Expects getParameter to give the text with an en dash (U+2013) in it.
		assertEquals("Tour \u2013 hall", title.getParameter("text"));
		assertEquals(new Color(0x203060), title.getForeground());
		// The colour is given as six hex digits with no leading sign. This background stays on the
		// shared pano for later tests.
		pano.set("background", "336699");
		Page.assertRgb(0x336699, pano, 150, 230);
	}

	@Test
	public void scriptAppliesItsSectionInItsEncodingWithThisExpanded() throws Exception {
		acore lab = Page.applet(Page.TEST, "lab");
		// The value names a file, then a section after the colon. The expected text has non-ASCII
		// letters, so the file must be read in its own encoding.
		lab.set("script", "script.txt:lab");
		assertEquals("Gr\u00fc\u00dfe aus script.txt", lab.get("text"));
		assertEquals("left", lab.get("align"));
		// No setting should exist under the key ";text".
		assertNull(lab.get(";text"));
	}

	@Test
	public void commandReachesTheNamedAppletAndAMissingOneIsLogged() throws Exception {
		acore pad = Page.applet(Page.EXAMPLE, "pad");
		// The text before the dot names the target applet on the same page.
		pad.action(null, "title.text=Hello");
		assertEquals("Hello", Page.applet(Page.EXAMPLE, "title").get("text"));
		// Cleared so that only the output of the next command is searched.
		Page.clearPrinted();
		// WAITS 30 SECONDS FOR IT
		pad.action(null, "nobody.text=x");
		// The unknown target is expected to be printed with a leading "?" and the whole command.
		assertTrue(Page.printed().contains("?nobody.text=x"));
	}

	@Test
	public void jsRunsInThePageWindow() throws Exception {
		Page.clearPrinted();
		// Through the JSObject window, eval prints "JS: " and the script. The test polls because
		// the line may appear only after set returns.
		Page.applet(Page.EXAMPLE, "title").set("js", "go()");
		Page.waitFor("JS: go()", () -> Page.printed().contains("JS: go()"));
	}

	@Test
	public void keyQThenPListsTheSettings() throws Exception {
		acore lab = Page.applet(Page.TEST, "lab");
		Page.clearPrinted();
		lab.set("key", "q");
		// After q alone nothing is listed. After p the listing includes the key setting itself.
		assertFalse(Page.printed().contains("key=q"));
		lab.set("key", "p");
		assertTrue(Page.printed().contains("key=p"));
	}

	@Test
	public void faceFontShowsTheTextAfterTheTilde() throws Exception {
		acore lab = Page.applet(Page.TEST, "lab");
		lab.set("align", "left");
		// Left-aligned, so ink[2] is the rightmost drawn column. Under 40 with no face, and over
		// 100 with Serif, is what the test name calls showing the text after the tilde.
		lab.set("text", "i~WWWWWWWW");
		lab.set("face", null);
		assertTrue(Page.ink(lab)[2] < 40);
		lab.set("face", "Serif");
		assertEquals("Serif", lab.getFont().getName());
		assertTrue(Page.ink(lab)[2] > 100);
		// Put back so later tests on the shared lab see the default face.
		lab.set("face", null);
	}

	@Test
	public void protectedImageThatCannotBeReadGivesNoImage() throws Exception {
		acore map = Page.applet(Page.TEST, "map");
		assertNull(map.getImage(new URL(map.getDocumentBase(), "missing.png+")));
		map.set("image", "missing.png+");
		// Masked to 24 bits because Page.rgb drops the alpha byte. With no image, the background
		// colour is expected at 50,120.
		Page.assertRgb(map.getBackground().getRGB() & 0xffffff, map, 50, 120);
		// Puts the map's image back for later tests. The path is resolved against the test page.
		map.set("image", "../../../example/plan.png");
	}

	@Test
	public void viewerShowsTheLicenceNotice() throws Exception {
		acore pano = Page.applet(Page.EXAMPLE, "pano");
		// 0xffffc0 is the box colour Page.shows also uses. The test waits until more than 100 such
		// pixels are painted.
		Page.waitFor("notice", () -> Page.count(Page.shot(pano), 0xffffc0) > 100);
	}

	@Test
	public void badValuesLeaveTheDefaultSetJustBeforeThem() throws Exception {
		// The first check is gray=x leaving 20, i.e. 80% of C8DCF0: 0xc8=200 gives 160=0xa0,
		// 0xdc=220 gives 176=0xb0, 0xf0=240 gives 192=0xc0.
		acore map = Page.applet(Page.TEST, "map"), lab = Page.applet(Page.TEST, "lab");
		// gray=x LEAVES 20: OUTSIDE THE SECTOR C8DCF0 IS DIMMED TO 80%
		Page.assertRgb(0xa0b0c0, map, 50, 120);
		// chelp=zz LEAVES THE HELP BOX FFFFC0
		map.lastKeyChar = 0;
		// lastKeyChar is cleared just above, as the setup methods of the other tests also do,
		// before the keys are sent.
		map.keyDown(null, 'x');
		map.mouseMove(null, 50, 120);
		// Page.shows draws its reference box in ffffc0. A match therefore proves the help colour
		// stayed at its default.
		assertTrue(Page.shows(map, "50,120"));
		map.keyDown(null, 'x');
		// style WITHOUT WORDS LEAVES PLAIN
		lab.set("face", null);
		lab.set("text", "Hi");
		lab.set("style", "plain");
		// ink[0] is the count of non-background pixels. Bold text must give more of them, and an
		// empty style the same count as plain.
		int plain = Page.ink(lab)[0];
		lab.set("style", "bold");
		assertTrue(Page.ink(lab)[0] > plain);
		lab.set("style", "");
		assertEquals(plain, Page.ink(lab)[0]);
	}
}
