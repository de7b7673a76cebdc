import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LabelTest
{
   @Test
   public void textIsAlignedAndFittedToTheHeight() throws Exception
   {
      acore lab=Page.applet(Page.TEST,"lab");
      lab.set("face",null);
      lab.set("text","HH");
      // Both edges come from the same text, so only the alignment differs.
      lab.set("align","left");
      int[ ]left=Page.ink(lab);
      lab.set("align","right");
      int[ ]right=Page.ink(lab);
      // Beside the one-pixel margin, H has a few pixels of side bearing.
      assertTrue(left[1]<8&&right[2]>lab.getWidth()-8);
      // Capitals of a font fitted to 40 pixels stand more than 20 high.
      assertTrue(left[4]-left[3]>lab.getHeight()/2);
   }

   @Test
   public void tileCoversTheBackground() throws Exception
   {
      acore title=Page.applet(Page.EXAMPLE,"title");
      // The first pixel and 219,39 both show the tile, so it reaches the far corner.
      Page.assertRgb(0xF0E8C8,title,0,0);
      Page.assertRgb(0xF0E8C8,title,219,39);
   }
}
