import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;

public class Label extends acore
{
   /**
   * Image to tile as the background.
   */
   private Image tileImage;

   /**
   * Text to display.
   */
   private String text;

   /**
   * Text alignment. 0 = left, 1 = center, 2 = right.
   */
   private int align;

   /**
   * Font family name, Helvetica by default.
   */
   private String fontName;

   /**
   * Requested font style, possibly a logical OR of Font.BOLD and Font.ITALIC.
   */
   private int fontStyle;

   /**
   * Tiles the background with an image until the complete component area is full.
   */
   private void tileImage(Graphics g, Image image)
   {
      // The size is -1 until the image is loaded. The observer then triggers a repaint.
      int w = image.getWidth(this);
      int h = image.getHeight(this);
      if (w>0 && h>0)
      {
         int width = size().width;
         int height = size().height;
         for (int xx = 0; xx<width; xx += w)
            for (int yy = 0; yy<height; yy += h) g.drawImage(image,xx,yy,this);
      }
   }

   /**
   * Executes a standard parameter command.
   */
   void applySetting(String key, String value)
   {
      if (key.equals("text")) text = (value!=null)?value:"";
      else if (key.equals("align")) align = "left".equals(value)?0:"right".equals(value)?2:1;
      else if (key.equals("font")) fontName = (value!=null)?value:"Helvetica";
      else if (key.equals("style"))
      {
         // Words are matched case-insensitively. Unknown words are ignored, and "bold italic" sets
         // both.
         fontStyle = Font.PLAIN;
         StringTokenizer st = new StringTokenizer(value.toLowerCase());
         while (st.hasMoreTokens())
         {
            String word = st.nextToken();
            if (word.equals("bold")) fontStyle |= Font.BOLD;
            else if (word.equals("italic")) fontStyle |= Font.ITALIC;
         }
      }
      else if (key.equals("tile")) tileImage = (value!=null && value.length()>0)?getImage(getBaseUrl(),value):null;
   }

   /**
   * Redraws the contents.
   */
   void paintContent(Graphics graphics)
   {
      Image bgImage = tileImage;
      if (bgImage!=null) tileImage(graphics,bgImage);// Tile background image.
      if (text != null)
      {
         String drawn = stripTildeSection(graphics,text);
				 graphics.setFont(fitFont(graphics));
         FontMetrics metrics = graphics.getFontMetrics();
         // A one-pixel margin is kept. Math.max keeps the start of text wider than the component
         // visible.
         int xx = (align==0)?1:(align==2)?size().width-metrics.stringWidth(drawn)-1:(size().width-metrics.stringWidth(drawn))/2;
         // The baseline centres the line box. Example: height 30, font height 20, descent 5 gives
         // 20.
         int yy = metrics.getHeight() + (size().height-metrics.getHeight())/2 - metrics.getDescent();
         graphics.drawString(drawn,Math.max(0,xx),yy);
      }
   }
   
   /**
	   * Returns the font fitting inside the component bounding box.
	   */
   private Font fitFont(Graphics g)
   {
      int height = size().height;
			int size = height;
			Font font = makeFont(fontStyle, size);
			int fontHeight;

			// The step shrinks in proportion to the overflow and is at least 1. Example: height 30
			// and font height 35 give min(29, 900/35), which is 25. Sizes stop shrinking at 6.
			while((fontHeight = g.getFontMetrics(font).getHeight()) >= height && size > 6)  // font height > desired height but not smaller than 6
					font = makeFont(fontStyle, size=Math.min(size-1, size*size/fontHeight));             // decrease font size to not overflow applet area
			return font;

   }
   
   /**
   * Creates the font of the given size, using the "face" font if the text contains a tilde.
   */
   private Font makeFont(int style, int size)
   {
         // The "face" font is tried only for text containing a tilde. The named family is the
         // fallback when it cannot be loaded.
         boolean hasTilde = text!=null && text.indexOf('~')>=0;
         String face = hasTilde?get("face"):null;
         Font font = (face!=null)?loadFont(face+":"+style+":"+size):null;
         if (font != null) return font;
         else return new Font(fontName, style, size);

   }

   /**
   * Loads the working parameters.
   */
   void initContent()
   {
      String[ ] keys = {"text","font","style","align","tile"};
      for (int ki=0; ki<keys.length; ki++) set(keys[ki], getParameter(keys[ki]));
		}
}
