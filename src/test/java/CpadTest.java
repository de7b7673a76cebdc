/*
 * Tests the cpad behaviour of the pad applet on the example page. pad's regions drive the title
 * and pano applets beside it through their settings and through printed "JS: " lines. The checks
 * cover pixel colours after hovering, presses and holds, a Choice selection, focus frames and the
 * v and c keys. All three applets are shared with the other test classes through Page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.event.ItemEvent;

import org.junit.Before;
import org.junit.Test;

public class CpadTest {

  private acore pad, title, pano;

  /**
   * Runs before each test. The applets are the same objects every time, so lastKeyChar is reset so
   * an earlier key does not carry over.
   */
  @Before
  public void findApplets() throws Exception {
    pad   = Page.applet(Page.EXAMPLE, "pad");
    title = Page.applet(Page.EXAMPLE, "title");
    pano  = Page.applet(Page.EXAMPLE, "pano");
    pad.lastKeyChar = 0;
  }

  @Test
  public void imagesAreTiledDrawnShownInTheRegionAndCentred() {
    pad.mouseMove(null, 50, 40);
    // After hovering at 50,40, that pixel is expected in ffe060. A region not hovered, at 150,40,
    // stays a0a0a0.
    Page.assertRgb(0xffe060, pad, 50, 40);
    Page.assertRgb(0xa0a0a0, pad, 150, 40);
    // 199,239 is expected in the same tile colour f0e8c8 that LabelTest expects on title.
    Page.assertRgb(0xf0e8c8, pad, 199, 239);
    Page.assertRgb(0xe02020, pad, 100, 215);
  }

  @Test
  public void pressRunsTheRegionCommands() {
    // A full press and release at 150,40 is expected to set title's text to "South" and pano's deg
    // to 180.
    pad.mouseDown(null, 150, 40);
    pad.mouseUp(null, 150, 40);
    assertEquals("South", title.get("text"));
    assertEquals("180", pano.get("deg"));
  }

  @Test
  public void heldRegionRepeatsUntilThePressEnds() throws Exception {
    Page.clearPrinted();
    // region 2: delay=500;repeat=200
    pad.mouseDown(null, 100, 110);
    // Held past the 500 ms delay, the region must print at least three "JS: step" lines.
    Page.waitFor("repeats", () -> steps() >= 3);
    pad.mouseUp(null, 100, 110);
    // 300 ms exceeds the 200 ms repeat, so any step already under way has printed. Then no new
    // step may appear in the next 600 ms.
    Thread.sleep(300);
    int n = steps();
    Thread.sleep(600);
    assertEquals(n, steps());
  }

  private int steps() {
    // Limit -1 keeps a trailing empty piece. With it, "xJS: step" gives ["x", ""], so 1. Without
    // it the result is ["x"], giving 0.
    return Page.printed().split("JS: step", -1).length - 1;
  }

  @Test
  public void choosingAnItemRunsItsSelCommand() {
    Choice choice = (Choice) pad.getComponent(0);
    choice.select(2);
    // In AWT, select alone sends no ItemEvent, so the event a user's choice would raise is
    // dispatched by hand.
    choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, "Garden", ItemEvent.SELECTED));
    assertEquals("Garden", title.get("text"));
    assertEquals("300", pano.get("deg"));
  }

  @Test
  public void focusFramesOneRegionOfAGroupInItsColour() {
    // regions 0 and 1 are a group, 2 is alone
    pad.set("focus", "n=2;c=0000ff");
    // Setting n=1 last, in the group of regions 0 and 1, must take the red frame off region 0
    // (10,10). Region 2, alone, keeps its blue frame.
    pad.set("focus", "n=0;c=ff0000");
    pad.set("focus", "n=1;c=00ff00");
    Page.assertRgb(0x00ff00, pad, 110, 10);
    // Both 110,10 and its neighbour 109,9 must be green, so the frame covers a pixel outside the
    // region's corner as well.
    Page.assertRgb(0x00ff00, pad, 109, 9);
    Page.assertRgb(0x0000ff, pad, 10, 90);
    assertTrue(Page.rgb(pad, 10, 10) != 0xff0000);
  }

  @Test
  public void keysVAndCShowVersionAndCopyright() {
    pad.keyDown(null, 'v');
    // Both texts are expected in the box Page.shows draws at the bottom of the applet.
    assertTrue(Page.shows(pad, "cpad 1.3a/9"));
    pad.keyDown(null, 'c');
    assertTrue(Page.shows(pad, "\u00a9 1999-2004 Sample Software"));
  }
}
