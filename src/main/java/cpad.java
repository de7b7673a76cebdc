/*
 * An AWT applet draws a layered picture (a tiled background, a base image, an "over" image shown
 * only inside the hovered region, a spot image and focus outlines) and turns clicks on rectangular
 * regions or picks in a drop-down list into named commands. Its settings arrive as key/value pairs
 * that applySetting parses into the region table, images and list. Mouse handlers share hoverIndex
 * and hoverSerial: every hover update bumps the serial, and a worker thread started on mouse-down
 * keeps repeating the region's command until the serial changes.
 */
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

// applet showing clickable image regions

public class cpad extends acore implements Runnable {

  // applet information

  private String[] aboutText = { "cpad 1.3a" , "© 1999-2004 Sample Software" , "" , "" , "" , "" };

  // state variables

  private int regionCount;
  /**
   * The three arrays run in parallel, and only indices below regionCount are in use; a region's
   * index is its order of arrival, not the number in its "reg" key.
   */
  private Rectangle[] regions          = new Rectangle[100];
  /**
   * Regions with the same group id form a focus group, and a region on its own holds its own
   * index.
   */
  private int[]       groupIds         = new int      [100];
  private Color[]     focusColors      = new Color    [100];

  private Image    tileImage;
  private Image    backImage;
  private Image    overImage;
  private Image    spotImage;

  private int      hoverIndex     = -1;
  /**
   * The repeat loop reads this from another thread; it compares its saved copy against this field
   * to see that the hover has ended.
   */
  private volatile int hoverSerial = 0; // serial number, incremented for hovers

  private Choice   choiceList     = new Choice();

  private Point    spotPoint;

  /**
   * A stored command may hold several steps split by '|': "a|b" under "cmd3" calls
   * action(null,"a") and then action(null,"b"). A negative id, meaning nothing is hovered or
   * selected, does nothing.
   */
  private void runCommand(String prefix, int id) {
    if (id >= 0) {
      String command = get(prefix+id);
      if (command == null) {
        logMessage("?cmd"+id);
      } else {
        StringTokenizer st = new StringTokenizer(command, "|");
        while (st.hasMoreTokens()) {
          action(null, st.nextToken());
        }
      }
    }
  }

  public boolean mouseEnter(Event e, int x, int y) {
    return true;
  }

  /**
   * Reads the region's "r" entry as x,y,w,h, so "10,20,30,40" gives Rectangle(10,20,30,40). A
   * missing or non-numeric part is logged and yields null.
   */
  private Rectangle parseRect(int i) {
    String rs = getRegionParam(i,"r");
    try {
      StringTokenizer st = new StringTokenizer(rs, ",");
      int x = Integer.parseInt(st.nextToken());
      int y = Integer.parseInt(st.nextToken());
      int w = Integer.parseInt(st.nextToken());
      int h = Integer.parseInt(st.nextToken());
      return new Rectangle(x, y, w, h);
    } catch (Exception e) {
      logMessage("?rect"+i+"="+rs);
      return null;
    }
  }

  private void tileBackground(Graphics g, Image image) {
    int i   = 0;
    int j   = 0;
    int iw  = image.getWidth (this);
    int ih  = image.getHeight(this);
    // The size is not positive while the image is still loading, and a zero step would never end
    // the loops.
    if (iw <= 0 || ih <= 0)
      return;
    int width  = size().width;
    int height = size().height;
    for (i=0; i<width; i+=iw) {
      for (j=0; j<height; j+=ih) {
        g.drawImage(image, i, j, this);
      }
    }
  }

  /**
   * Each branch replaces one piece of display state; the region branch reads its rectangle through
   * get("regN") rather than from value.
   */
  void applySetting(String key, String value) {
    if (key.equals("tile")) {
      tileImage = null;
      tileImage = getImage(getBaseUrl(), value);
    } else if (key.equals("back")) {
      backImage = null;
      backImage = getImage(getBaseUrl(), value);
    } else if (key.equals("over")) {
      overImage = null;
      overImage = getImage(getBaseUrl(), value);
    } else if (key.equals("spot")) {
      spotImage = null;
      spotImage = getImage(getBaseUrl(), value);
    } else if (key.equals("xy")) {
      StringTokenizer st = new StringTokenizer(value, ",;");
      spotPoint = null;
      spotPoint = new Point(Integer.parseInt(st.nextToken()),
                            Integer.parseInt(st.nextToken()));
    } else if (key.startsWith("reg")) {
      int n = Integer.parseInt(key.substring(3));
      // "reg0" clears the table, so a fresh run of reg0, reg1, ... rebuilds it from index 0, and
      // entries past 100 are dropped.
      if (n == 0)
        regionCount = 0;
      int   i = regionCount;
      Rectangle r = parseRect(n);
      if (r != null && i < regions.length) {
        regions[i]= r;
        groupIds[i]= i;
        focusColors[i]= null;
        regionCount++;
      }
    } else if (key.equals("choice")) {
      // The old list is always removed, so a null value leaves no list; otherwise value is x,y,w,h
      // followed by the item labels.
      remove(choiceList);
      choiceList = new Choice();
      choiceList.hide();
      if (value != null) {
        add(choiceList);
        StringTokenizer st = new StringTokenizer(value, ",;");
        int x  = Integer.parseInt(st.nextToken());
        int y  = Integer.parseInt(st.nextToken());
        int w  = Integer.parseInt(st.nextToken());
        int h  = Integer.parseInt(st.nextToken());
        choiceList.move(x, y);
        choiceList.resize(w, h);
        while (st.hasMoreTokens())
          choiceList.addItem(stripTildeSection(null, st.nextToken()));
        choiceList.show();
      }
    } else if (key.equals("groups")) {
      int i;
      // Groups reset to one per region before parsing, and the first id in each ';' group becomes
      // its group id: "0,2,5;1,3" puts 2 and 5 with 0 and 3 with 1.
      for (i=0; i<groupIds.length; i++)
        groupIds[i]  = i;
      StringTokenizer st = new StringTokenizer(value, ";");
      while (st.hasMoreTokens()) {
        StringTokenizer stx = new StringTokenizer(st.nextToken(), ",");
        int rid   = -1;
        while (stx.hasMoreTokens()) {
          int rid0  = Integer.parseInt(stx.nextToken());
          if (rid == -1)
            rid  = rid0;
          groupIds[rid0]  = rid;
        }
      }
    } else if (key.equals("focus")) {
      // Value looks like "n=2;c=ff0000": a hex colour, or a default when c is absent. Clearing
      // every region that shares region 2's group first means only one region per group keeps an
      // outline.
      int rid = Integer.parseInt(extractValue(value, "n"));
      String prop = extractValue(value, "c");
      Color color = new Color(prop != null ? Integer.parseInt(prop,16)
                                           : 0x00ffff00);
      int focusId = groupIds[rid];
      int i=0;
      for (i=0; i<regionCount; i++) {
        if (groupIds[i] == focusId)
          focusColors[i]  = null;
      }
      focusColors[rid]  = color;
    }
  }

  /**
   * Keys 'v' and 'c' replace the text with the version plus pathSuffix or the second about line;
   * with no key and a null s nothing is drawn.
   */
  private void drawStatus(Graphics g, String s) {
    if (lastKeyChar == 'v')
      s  = aboutText[0]+pathSuffix;
    else if (lastKeyChar == 'c')
      s  = aboutText[1];
    if (s != null) {
      Color color =  new Color(0xffffc0);
      drawCenteredText(g, s, size().height-2, color);
    }
  }

  // keys v and c change the status line
  void onKeyEvent(int keyCode, int modifiers) {
    repaint();
  }

  public boolean mouseExit(Event e, int x, int y) {
    // Leaving the applet also bumps hoverSerial, which stops any repeat loop.
    setHover(-1);
    return true;
  }

  private void setHover(int index) {
    // The serial rises on every call, even when the region stays the same, so each mouse event
    // ends a running repeat.
    hoverSerial++;
    if (index != hoverIndex) {
      hoverIndex   = index;
      repaint();
    }
  }

  void paintContent(Graphics g) {
    // Each field is copied to a local once, so a setting changed during painting can't turn a
    // checked non-null value null.
    Image image = tileImage;
    int i;
    if (image != null)
      tileBackground(g, image);
    image = backImage;
    if (image != null)
      g.drawImage(image, 0, 0, this);
    image = overImage;
    if (image != null) {
      image.getWidth(this);
      if (hoverIndex >= 0) {
        Rectangle region = regions[hoverIndex];
        // Clipping a copy of the context shows the over image only inside the hovered rectangle
        // and leaves g's clip unchanged for the steps after it.
        Graphics gx = g.create();
        gx.clipRect(region.x, region.y, region.width, region.height);
        gx.drawImage(image, 0, 0, this);
        gx.dispose();
      }
    }
    image = spotImage;
    Point point = spotPoint;
    if (image != null && point != null) {
      int  iw= image.getWidth (this);
      int  ih= image.getHeight(this);
      if (iw > 0 && ih > 0)
        g.drawImage(image, point.x-iw/2, point.y-ih/2, this);
    }
    for (i=0; i<regionCount; i++) {
      Color color = focusColors[i];
      if (color == null)
        continue;
      Rectangle region = regions[i];
      g.setColor(color);
      // The first outline lies on the region's own edge pixels and the second one pixel outside,
      // giving a two-pixel frame.
      g.drawRect(region.x, region.y,
                 region.width-1, region.height-1);
      g.drawRect(region.x-1, region.y-1,
                 region.width+1, region.height+1);
    }
    drawStatus(g, null);
  }

  public boolean mouseUp(Event e, int x, int y) {
    setHover(findRegion(x, y));
    return updateCursor(x, y);
  }

  private String getRegionParam(int i, String key) {
    return extractValue(get("reg"+i), key);
  }

  /**
   * Entries are split on ';' and the first one starting with "key=" wins; a null source makes the
   * tokenizer throw, which is caught, so the result is null.
   */
  private String extractValue(String source, String key) {
    String prefix = key+"=";
    try {
      StringTokenizer st = new StringTokenizer(source, ";");
      while (st.hasMoreTokens()) {
        String entry= st.nextToken();
        if (entry.startsWith(prefix))
          return entry.substring(prefix.length());
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * The lowest index wins where regions overlap.
   */
  private int findRegion(int x, int y) {
    for (int i=0; i<regionCount; i++) {
      if (regions[i].inside(x, y))
        return i;
    }
    return -1;
  }

  private boolean updateCursor(int x, int y) {
    int type  = (hoverIndex >= 0 ? Frame.HAND_CURSOR : Frame.DEFAULT_CURSOR);
    try {
      // Walks up the parent chain to the nearest Frame and sets a hand cursor while a region is
      // hovered; it returns true whether or not a Frame is found.
      Component parent= this;
      while (parent != null) {
        if (parent instanceof Frame) {
          ((Frame) parent).setCursor(type);
          return true;
        }
        parent= parent.getParent();
      }
    } catch (Exception e) {
    }
    return true;
  }

  public boolean mouseDown(Event e, int x, int y) {
    setHover(findRegion(x, y));
    // The command runs once at once; the thread started next handles any repeats.
    runCommand("cmd",hoverIndex);
    new Thread(this).start();
    return mouseDrag(e, x, y);
  }

  public boolean action(Event evt, Object arg) {
    // A null event means runCommand is passing a command token on, so it goes to the superclass.
    if (evt == null)
      return super.action(evt,arg);
    if (evt.target == choiceList) {
      runCommand("sel",choiceList.getSelectedIndex());
    }
    return true;
  }

  void initContent() {
    setLayout(null);
    String[] keys      =  { "tile" , "back" , "over" , "spot" , "xy" , "choice" };
    int i     =  0;
    for (i=0; i<keys.length; i++)
      set(keys[i], getParameter(keys[i]));
    for (i=0;;i++) {
      String key= "cmd"+i;
      String cmd= getParameter(key);
      if (cmd == null)
        break;
      set(key, cmd);
    }
    for (i=0;;i++) {
      String key= "reg"+i;
      String reg= getParameter(key);
      if (reg == null)
        break;
      set(key, reg);
    }
    for (i=0;;i++) {
      String key= "sel"+i;
      String sel= getParameter(key);
      if (sel == null)
        break;
      set(key, sel);
    }
    // These are applied last: focus reads groupIds and clears colours across the first regionCount
    // regions, so regions and groups have to be in place first.
    keys      =  new String[] { "groups" , "focus" };
    for (i=0; i<keys.length; i++)
      set(keys[i], getParameter(keys[i]));
  }

  // repeats the hovered region's command while the hover lasts
  public void runDefaultTask() {
    int i      = hoverIndex;
    int serial = hoverSerial;
    String repeat   = getRegionParam(i,"repeat");
    String delay    = getRegionParam(i,"delay");
    if (i < 0 || repeat == null)
      return;
    // With repeat=200 and delay=500 the command first runs 500 ms after the press and then every
    // 200 ms. Sleeping at most 100 ms at a time lets a hover change end the loop quickly.
    long until = System.currentTimeMillis()+
                 Integer.parseInt(delay != null ? delay : repeat);
    while (serial == hoverSerial) {
      long now = System.currentTimeMillis();
      long remaining = until-now;
      if (remaining > 0) {
        try {
          Thread.sleep(Math.min(100,remaining));
        } catch (Exception e) {
        }
        continue;
      }
      runCommand("cmd",i);
      until = now+Integer.parseInt(repeat);
    }
  }

  public boolean mouseDrag(Event e, int x, int y) {
    return updateCursor(x, y);
  }

  public boolean mouseMove(Event e, int x, int y) {
    setHover(findRegion(x, y));
    return updateCursor(x, y);
  }
}
