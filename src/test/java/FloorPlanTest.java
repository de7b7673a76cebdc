/*
 * Tests the floor plan applet "plan" on the example page together with the viewer "pano", whose
 * deg setting gives the plan its view sector. The helpers move and click take image pixels and
 * subtract the scroll offset 160,120 to get applet pixels. Each test starts from the state
 * showPlan sets on the shared applets. Tests that change plan settings set them back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Event;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

/**
* The example plan: image 480x360 in 320x240, marker at 300,200, scrolled to its right and bottom
* edges, so image pixel ix,iy shows at ix-160,iy-120. Areas: 0 rectangle "Hall", 1 circle, 2 strip,
* 3 polygon labelled "-".
*/
public class FloorPlanTest
{
private AppletViewer viewer;
private acore plan,pano;


@Before
public void showPlan() throws Exception
{
   // Page.open returns the already opened viewer, so plan and pano keep state across tests;
   // showPlan resets the parts the tests rely on.
   viewer=Page.open(Page.EXAMPLE);
   plan=(acore)viewer.getApplet("plan");
   pano=(acore)viewer.getApplet("pano");
   pano.set("deg","90");// Sector 60..120, no forced area.
   plan.set("showlinks","no");
   plan.lastKeyChar=0;
   // Ends any hover left by an earlier test.
   plan.mouseExit(null,0,0);
   // Waits until the marker is painted yellow at 140,80 (image 300,200), since images load
   // asynchronously.
   Page.assertRgb(0xFFFF00,plan,140,80);
}


private Event event(int modifiers)
{
   // The event's own coordinates are 0. The handlers receive the position as separate arguments.
   return new Event(plan,0,Event.MOUSE_DOWN,0,0,0,modifiers);
}


private void move(int ix,int iy)
{
   // For example, image 220,170 becomes applet 60,50.
   plan.mouseMove(event(0),ix-160,iy-120);
}


private void click(int ix,int iy)
{
   plan.mouseDown(event(0),ix-160,iy-120);
   plan.mouseUp(event(0),ix-160,iy-120);
}


@Test
public void markerShowsWhereThePlanSnapsToItsEdges()
{
   // Centring the marker would put it at 160,120.
   Page.assertRgb(0xFFFF00,plan,140,80);
   // Three pixels left of the marker centre, blue is expected.
   Page.assertRgb(0x0000FF,plan,137,80);
}


@Test
public void planOutsideTheSectorIsDimmedByGray()
{
   Page.assertRgb(0xC8DCF0,plan,250,70);
   Page.assertRgb(0x788490,plan,40,70);// 60% of C8DCF0.
   // A negative value swaps the sides: inside the sector is dimmed and outside is not.
   plan.set("gray","-40");
   Page.assertRgb(0x788490,plan,250,70);
   Page.assertRgb(0xC8DCF0,plan,40,70);
   // Restores 40, which gives the 60% seen above.
   plan.set("gray","40");
}


@Test
public void dragTurnsTheViewerAndWithMetaShowsTheCompass()
{
   // The marker is at 140,80. A drag straight up from 140,10 points north and must set pano's deg
   // to 0.
   plan.mouseDown(event(0),140,10);
   plan.mouseDrag(event(0),140,5);
   plan.mouseUp(event(0),140,5);
   assertEquals("0",pano.get("deg"));
   // With META, a press 100 pixels east of the marker shows a red line and "90°". After release,
   // deg is still expected to be 0.
   plan.mouseDown(event(Event.META_MASK),240,80);
   Page.assertRgb(0xFF0000,plan,200,80);
   assertTrue(Page.shows(plan,"90\u00B0"));
   plan.mouseUp(event(Event.META_MASK),240,80);
   assertEquals("0",pano.get("deg"));
}


@Test
public void hoverOutlinesTheAreaAndShowsItsActionAndLabel()
{
   // Image 220,170 is inside area 0, the "Hall" rectangle.
   move(220,170);
   Page.assertRgb(0xFF0000,plan,20,20);
   assertEquals("room2.html",viewer.status.getText());
   assertTrue(Page.shows(plan,"Hall"));
   // Area 3 is labelled "-". No ffffc0 help box may be painted for it, nor a red outline at
   // 240,150.
   move(220,280);
   assertEquals(0,Page.count(Page.shot(plan),0xFFFFC0));
   assertTrue(Page.rgb(plan,240,150)!=0xFF0000);
   // After a space key, outlines are expected at both 240,150 and 20,20.
   plan.keyDown(null,' ');
   Page.assertRgb(0xFF0000,plan,240,150);
   Page.assertRgb(0xFF0000,plan,20,20);
}


@Test
public void clickRunsTheAreaAction() throws Exception
{
   Page.clearPrinted();
   click(220,170);
   // Clicking Hall prints the area's URL, resolved against the page, with the target frame "main".
   assertTrue(Page.printed().contains("showDocument "+new URL(plan.getDocumentBase(),"room2.html")+" main"));
   // Image 400,300 lies in area 1, whose click must set pano's deg to 270. Image 460,100 lies in
   // the strip, area 2.
   click(400,300);
   assertEquals("270",pano.get("deg"));
   click(460,100);
   Page.waitFor("JS",()->Page.printed().contains("JS: alert('garden')"));
}


@Test
public void minusActionAndDragEndingOnAnAreaFollowNothing() throws Exception
{
   Page.clearPrinted();
   // Clicking area 3, whose action is "-", and a drag ending on Hall at applet 60,50 must both
   // print no showDocument.
   click(220,280);
   plan.mouseDown(event(0),140,10);
   plan.mouseDrag(event(0),60,50);
   plan.mouseUp(event(0),60,50);
   assertFalse(Page.printed().contains("showDocument"));
}


@Test
public void areaShapesHitInsideAndNotOutside()
{
   // hitTestAreas takes image pixels. The rectangle includes x 260 but not 261, so its right edge
   // is inclusive.
   assertEquals(0,plan.hitTestAreas(null,180,140,-1));
   assertEquals(0,plan.hitTestAreas(null,260,200,-1));
   assertEquals(-1,plan.hitTestAreas(null,261,200,-1));
   assertEquals(1,plan.hitTestAreas(null,400,330,-1));
   assertEquals(-1,plan.hitTestAreas(null,422,322,-1));
   // The strip covers the full height, from 0 to 359, the last row of the 360-high image.
   assertEquals(2,plan.hitTestAreas(null,450,0,-1));
   assertEquals(2,plan.hitTestAreas(null,475,359,-1));
   assertEquals(3,plan.hitTestAreas(null,220,300,-1));
   assertEquals(-1,plan.hitTestAreas(null,185,330,-1));
}


@Test
public void spotsAreDrawnCentred()
{
   // Around the spot centre 180,40, red is expected 6 pixels up-left and 5 down-right.
   Page.assertRgb(0xE02020,plan,180-6,40-6);
   Page.assertRgb(0xE02020,plan,180+5,40+5);
}


@Test
public void linkedHoverSendsTheViewerTheListedName()
{
   move(220,170);
   // While hovering, pano's ohot holds the name listed for the area in ll.
   assertEquals("hall",pano.get("ohot"));
   move(460,100);// No entry for area 2.
   assertNull(pano.get("ohot"));
   plan.set("ll","12=far,2=strip");// Entry 12 holds "2=" too.
   move(220,170);
   move(460,100);
   String ohot=pano.get("ohot");
   // ll is put back to "0=hall,1=-" before the assert, so it is restored even when the assert
   // fails.
   plan.set("ll","0=hall,1=-");
   assertEquals("strip",ohot);
}


@Test
public void viewerSectorForcedAreaAndCrosshair() throws Exception
{
   // Gray sector lines until a viewer reports.
   Page.assertRgb(0x808080,Page.applet(Page.TEST,"map"),100,40);
   // The array has the same shape pmvr sends: the viewer, the sector's start and end in degrees,
   // and a forced area, here 1.
   plan.action(null,new Object[ ]{pano,"0","90","1"});
   // With the sector 0..90, blue is expected straight above the marker at 140,40.
   Page.assertRgb(0x0000FF,plan,140,40);
   Page.assertRgb(0xFF0000,plan,240,150);
   // From the marker 140,80, point 240,60 is 100 east and 20 north, about 79 degrees, inside
   // 0..90: crosshair. Point 40,110 is about 253 degrees, outside: default cursor.
   plan.mouseMove(event(0),240,60);
   assertEquals(Cursor.CROSSHAIR_CURSOR,viewer.getCursor().getType());
   plan.mouseMove(event(0),40,110);
   assertEquals(Cursor.DEFAULT_CURSOR,viewer.getCursor().getType());
}


@Test
public void xKeyShowsThePointerInImagePixels()
{
   plan.keyDown(null,'x');
   move(200,230);
   // The text shows image pixels 200,230, not applet pixels 40,110.
   assertTrue(Page.shows(plan,"200,230"));
}
}
