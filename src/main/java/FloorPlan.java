import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.PixelGrabber;

/**
* A static image optionally overlaid with a compass direction, view sector lines, hot-link areas and equipment spots.
*/
public class FloorPlan extends acore
{
private Color helpColor,lineColor,dotColor,hotColor;
private boolean hover;
private java.awt.Image image;
private int x,y,left,right;
private java.awt.Point origin=new java.awt.Point(0,0);
private pmvr host;
private int angle=-1; // Degrees, -1 = none.
private Object[ ]spots; // Array pairs of int[2] and Image.
private int hoverIndex=-1,offsetX,offsetY;
private boolean dragged;
private java.awt.Point mousePoint=new java.awt.Point(0,0),pressPoint=new java.awt.Point(0,0);
private boolean showLinks;
private String linkList;
private int forcedIndex=-1,grayLevel;
private java.awt.image.MemoryImageSource pixelSource;
private java.awt.Image buffer;
private int[ ]outPixels,sourcePixels,grayPixels;
private PixelGrabber grabber;


/**
* Sets the hot-link name of the item the pointer hovers over.
*/
public boolean mouseMove(java.awt.Event event,int ex,int ey)
{
   mousePoint=new java.awt.Point(ex,ey);
   if(lastKeyChar=='x') repaint();// Update coordinate display.
   return updateCursor(ex,ey);
}


/**
* Returns the hot-link area index the pointer is inside of or -1 if outside.
*/
private int spotAt(int ex,int ey)
{
   // Areas are stored in image coordinates, so the scroll offset is removed. While dragging, no
   // area is reported, so releasing a drag never follows a link.
   return dragged?-1:hitTestAreas(null,ex-offsetX,ey-offsetY,-1);
}


/**
* Executes a standard parameter command.
*/
void applySetting(String kv,String vv)
{
   if(kv.equals("image"))
   {
      java.awt.Image img=image;
      // The old image may be null; the flush failure is caught. A new image discards the buffer
      // and starts a new grab.
      image=null;
      if(vv!=null) image=getImage(getBaseUrl(),vv);
      if(image!=img)
      {
         try{img.flush();}catch(Exception e){}
         buffer=null;
         grabber=(image==null)?null:new PixelGrabber(image,0,0,-1,-1,true);
      }
   }
   else if(kv.equals("x")) x=Integer.parseInt(vv);
   else if(kv.equals("y")) y=Integer.parseInt(vv);
   else if(kv.equals("left")) left=Integer.parseInt(vv);
   else if(kv.equals("right")) right=Integer.parseInt(vv);
   else if(kv.equals("chelp"))
   {
      // If parsing throws, the default set just before remains.
      helpColor=new Color(0xFFFFC0);
      helpColor=new Color(Integer.parseInt(vv,16));
   }
   else if(kv.equals("cline"))
   {
      lineColor=new Color(0xFF);
      lineColor=new Color(Integer.parseInt(vv,16));
   }
   else if(kv.equals("cdot"))
   {
      dotColor=new Color(0xFFFF00);
      dotColor=new Color(Integer.parseInt(vv,16));
   }
   else if(kv.equals("chot"))
   {
      hotColor=new Color(0xFF0000);
      hotColor=new Color(Integer.parseInt(vv,16));
   }
   else if(kv.equals("hover")) hover="yes".equals(vv);
   else if(kv.equals("ll")) linkList=vv;// Used for linked hover effects.
   else if(kv.equals("gray"))
   {
      // If parsing throws, 20 remains. Parsed values are clamped to -100..100.
      grayLevel=20;
      grayLevel=Math.min(100,Math.max(-100,Integer.parseInt(vv)));
      applyGray();
   }
   else if(kv.equals("links"))
   {
      addImageArea(null);
      String lines[]=loadScriptLines(vv);
      for(int i=0;i<lines.length;i++) set("link"+i,lines[i]);
   }
   else if(kv.startsWith("link"))
   {
      // link0 starts a new list, so a numbered sequence replaces the old areas.
      if(kv.equals("link0")) addImageArea(null);// Delete old list.
      addImageArea(vv);
   }
   else if(kv.equals("showlinks"))
   {
      showLinks="yes".equals(vv);
   }
   else if(kv.equals("spots"))
   {
      spots=new Object[0];
      String lines[]=loadScriptLines(vv);
      for(int i=0;i<lines.length;i++) set("spot"+i,lines[i]);
   }
   else if(kv.startsWith("spot"))
   {
      if(kv.equals("spot0")) spots=new Object[0];
      // The expected format is "x,y,image" with comma or semicolon separators. Missing tokens
      // throw, and the array grows by one per spot.
      java.util.StringTokenizer t=new java.util.StringTokenizer(vv,",;");
      Object[ ]spot={new int[ ]{Integer.parseInt(t.nextToken()),
      Integer.parseInt(t.nextToken())},getImage(getBaseUrl(),t.nextToken())};
      Object[ ]spots2=new Object[spots.length+1];
      for(int i=0;i<spots.length;i++) spots2[i]=spots[i];
      spots2[spots2.length-1]=spot;
      spots=spots2;
   }
}


/**
* Resets the hover effects.
*/
public boolean mouseExit(java.awt.Event event,int ex,int ey)
{
   setHoverIndex(-1);
   return true;
}


/**
* Redraws the plan.
*/
void paintContent(java.awt.Graphics graphics)
{
   // Create composite image.
   if(grabber!=null)
   {
      // A timeout of 0 blocks until the pixels arrive. A negative one returns at once, and
      // repaint(250) below polls again.
      try{grabber.grabPixels(isJava14?0:-1);}catch(Exception e){}
      // Grabbing also counts as finished on error, so a broken image does not poll forever.
      boolean complete=(grabber.status()&(java.awt.image.ImageObserver.FRAMEBITS|java.awt.image.ImageObserver.ALLBITS|java.awt.image.ImageObserver.ERROR))!=0;
      if(buffer==null)
      {
         Object pixels=grabber.getPixels();
         if((pixels instanceof byte[ ])&&complete)
         {
            // Convert indexed pixels to RGB.
            java.awt.image.ColorModel model=grabber.getColorModel();
            byte[ ]imgbytes=(byte[ ])pixels;
            int[ ]imgints=new int[imgbytes.length];
            for(int i=0;i<imgints.length;i++)imgints[i]=model.getRGB(imgbytes[i]&255);
            pixels=imgints;
            logMessage("PGfix");
         }
         
         if(pixels instanceof int[ ])
         {
            int[ ]argb=(int [ ])pixels;
            // Fully transparent black pixels become white because the 24-bit model below ignores
            // alpha.
            for(int i=0;i<argb.length;i++) if(argb[i]==0) argb[i]=0xFFFFFF;
            int grabberWidth=grabber.getWidth();
            int grabberHeight=grabber.getHeight();
            sourcePixels=argb;
            grayPixels=new int[argb.length];
            outPixels=new int[argb.length];
            pixelSource=new java.awt.image.MemoryImageSource(grabberWidth,grabberHeight,
                        new java.awt.image.DirectColorModel(24,0xFF0000,0xFF00,0xFF),outPixels,0,grabberWidth);
            // Animated, so that newPixels() pushes each recomputed outPixels array into buffer.
            pixelSource.setAnimated(true);
            buffer=createImage(pixelSource);
         }
      }
      // Until the grab completes, the grabber is kept and the plan repaints to pick up more
      // pixels.
      if(complete) grabber=null;
      
      applyGray();
      repaint(250);
   }
   
   java.awt.Image myImage=buffer;
   int myX=x,myY=y;
   int myLeft=rotateDegrees(left),myRight=rotateDegrees(right);
   int myAngle=angle;
   int wiw=size().width,wih=size().height;// Dimensions of the area to occupy.
   int iiw=(myImage!=null)?myImage.getWidth(null):-1;
   int iih=(myImage!=null)?myImage.getHeight(null):-1;
   int overH=iiw-wiw;
   int overV=iih-wih;
   
   // Horizontal and vertical offset.
   int ihoff=(overH>0)
   ?((x<wiw/2)?Math.min(0,wiw/2-x):Math.max(wiw-iiw,wiw/2-x))
   :-overH/2;
   int ivoff=(overV>0)
   ?((y<wih/2)?Math.min(0,wih/2-y):Math.max(wih-iih,wih/2-y))
   :-overV/2;

   // Snap to the image edges.
   int limitH=wiw/5,limitV=wih/5;
   // Offsets within a fifth of the component size of an image edge snap to that edge. Example:
   // overH 600, wiw 400, ihoff -50 gives 0.
   ihoff=(overH>0)
   ?(-ihoff<overH/2?(-ihoff<limitH?0:ihoff):(overH+ihoff<limitH?-overH:ihoff))
   :ihoff;
   ivoff=(overV>0)
   ?(-ivoff<overV/2?(-ivoff<limitV?0:ivoff):(overV+ivoff<limitV?-overV:ivoff))
   :ivoff;
   // The offsets are kept for hit tests and coordinate display in the mouse handlers.
   offsetX=ihoff;
   offsetY=ivoff;
   
   graphics.translate(ihoff,ivoff);
   origin=new java.awt.Point(ihoff,ivoff);

   if(iiw>0&&iih>0)
   {
      // Set background pattern.
      if(buffer!=null)
      {
         // Every repaint starts from the dimmed copy, then restores the original pixels inside the
         // view sector.
         System.arraycopy(grayPixels,0,outPixels,0,outPixels.length);
         if(myX>0&&myY>0&&grayLevel!=0&&myLeft!=myRight)
         {
            // Determine highlight angles.
            double l=Math.PI*myLeft/180d,r=Math.PI*myRight/180d;
            double sinl=Math.sin(l),cosl=Math.cos(l),sinr=Math.sin(r),cosr=Math.cos(r);
            // Only rows visible in the component are processed.
            for(int a=Math.max(0,-ivoff),b=Math.min(a+wih,iih);a<b;a++)
            {
               int pixY=myY-a;
               // The angle is taken to the left end of the row, so pinsi tells whether the row
               // starts inside the sector.
               int pixX=0-myX;
               double angPnt=Math.atan2(pixY,pixX);
               if(angPnt<0) angPnt+=2*Math.PI;
               while(angPnt==l||angPnt==r) angPnt+=1e-6;

               // When left exceeds right, the sector lies between them; otherwise it wraps through
               // 0.
               boolean pinsi=(myLeft>myRight)?angPnt<l&&angPnt>r:(angPnt<l || angPnt>r);
               
               int iRowC,ilhit=iiw,irhit=iiw;
               if(a<myY)
               {
                  // A ray crosses rows above the marker only if its sine is positive, at x = myX +
                  // dy*cos/sin. A ray that misses the row leaves the hit at iiw.
                  if(l<angPnt&&sinl>0) ilhit=myX+(int)(pixY/sinl*cosl+.5);
                  if(r<angPnt&&sinr>0) irhit=myX+(int)(pixY/sinr*cosr+.5);
               }
               else if (a>myY)
               {
                  if(l>angPnt&&sinl<0) ilhit=myX+(int)(pixY/sinl*cosl+.5);
                  if(r>angPnt&&sinr<0) irhit=myX+(int)(pixY/sinr*cosr+.5);
               }
               else
               {
                  // On the marker's own row, the state to the right of the marker is compared with
                  // the state at the row start.
                  iRowC=0;

                  boolean cinsi=(myLeft>myRight)?iRowC<l&&iRowC>r:(iRowC<l || iRowC>r);
                  if(pinsi!=cinsi) ilhit=myX;
               }
               ilhit=Math.min(ilhit,iiw);
               irhit=Math.min(irhit,iiw);

               // Copy the undimmed pixels of the highlighted slices.
               int iLower=Math.min(ilhit,irhit),iUpper=Math.max(ilhit,irhit);
               int iCross=iLower;
               // A negative gray level dims the sector and leaves the rest undimmed.
               if(grayLevel<0) pinsi=!pinsi;// Background mode.
               for(int s=0;;)// Slices.
               {
                  if(pinsi)
                  {
                     // The row is cut into three slices at the two hits, and inside and outside
                     // alternate from the row-start state. The offset assumes the buffer is iiw
                     // pixels wide.
                     int lspan=(s==0)?iCross:(s==1)?iUpper-iCross:iiw-iUpper;
                     if(lspan>0)
                     {
                        int ilpix=a*iiw+((s==0)?0:(s==1?iCross:iUpper));
                        System.arraycopy(sourcePixels,ilpix,outPixels,ilpix,lspan);
                     }
                  }
                  pinsi=!pinsi;
                  if(++s>=3) break;
               }
            }
         }
         pixelSource.newPixels();
      }

      graphics.drawImage(myImage,0,0,null);

      // Draw equipment spots on top of the bg.
      for(int i=0;i<spots.length;i++)
      {
         Object[ ]spot=(Object[ ])spots[i];
         int[ ]spotxy=(int[ ])spot[0];
         java.awt.Image img=(java.awt.Image)spot[1];
         if(img!=null)
         {
            int wd=img.getWidth(this),ht=img.getHeight(this);
            if(wd>0&&ht>0)
               graphics.drawImage(img,spotxy[0]-wd/2,spotxy[1]-ht/2,this);
         }
      }

      // Editor marker.
      if(myX>0&&myY>0)
      {
         int linLen=(wiw+wih)*2;
         if(myLeft!=myRight)
         {
            // Sector lines are gray until a host viewer has been received.
            graphics.setColor((host!=null)?lineColor:java.awt.Color.gray);
            double leftRay=Math.PI*2*myLeft/360d,rightRay=Math.PI*2*myRight/360d;
            graphics.drawLine(myX,myY,myX+(int)(linLen*Math.cos(leftRay)),myY-(int)(linLen*Math.sin(leftRay)));
            graphics.drawLine(myX,myY,myX+(int)(linLen*Math.cos(rightRay)),myY-(int)(linLen*Math.sin(rightRay)));
         }
         if(myAngle>=0)
         {
            double ray=Math.PI*2*rotateDegrees(myAngle)/360;// Compass degrees to screen angle.
            graphics.setColor(new java.awt.Color(0xFF0000));
            graphics.drawLine(myX,myY,myX+(int)(linLen*Math.cos(ray)),myY-(int)(linLen*Math.sin(ray)));
         }
         drawMarker(graphics,myX,myY,lineColor,dotColor);
      }
   }

   // Draw mouse-over highlights.
   graphics.setColor(hotColor);
   // An index forced by the host wins. With all links shown, a single hover highlight is not
   // drawn.
   int hi=(forcedIndex>=0)?forcedIndex:(showLinks?-1:(hover?hoverIndex:-1));
   if(showLinks||hi>=0) hitTestAreas(graphics,0,0,hi);
   
   graphics.translate(-ihoff,-ivoff);
   String str=null;
   // Text priority is the drag angle, then the hovered area's third field (a "-" hides it), then
   // coordinates in 'x' key mode.
   if(myAngle>=0) str=myAngle+"\u00B0";
   else if(hoverIndex>=0)
   {
      try{str=parseAreaAction(hoverIndex)[2];}catch(Exception e){}
      if("-".equals(str)) str=null;
   }
   else if(lastKeyChar=='x') str=(iiw<=0)?null:((mousePoint.x-offsetX)+","+(mousePoint.y-offsetY));
   if(str!=null) drawCenteredText(graphics,str,size().height-2,helpColor);
   
   if(showLinks)
   {
      // Four crossed lines in the corner signal that link display is on.
      graphics.setColor(hotColor);
      graphics.drawLine(3,8,13,8);
      graphics.drawLine(4,12,12,4);
      graphics.drawLine(8,13, 8,3);
      graphics.drawLine(12,12,4,4);
   }
}


/**
* Sets the link area such as to indicate a hover effect.
*/
private void setHoverIndex(int newIndex)
{
   if(newIndex!=hoverIndex)
   {
      showStatus((newIndex>=0)?parseAreaAction(newIndex)[0]:null);
      hoverIndex=newIndex;
      repaint();
      
      // Linked hover effect, set ohot to linkId or null, where linkId might be "-".
      String linkId=null,list=linkList;
      if(list!=null)
      {
         // linkList holds entries like "2=hall,5=-". Hovering area 5 sends "-" to the host, and no
         // entry sends null. A leading comma keeps "12=" from matching area 2.
         list=","+list;
         String entry=","+hoverIndex+"=";
         int start=list.indexOf(entry);
         if(start>=0)
         {
            int end=list.indexOf(',',start+1);
            linkId=list.substring(start+entry.length(),(end>0)?end:list.length());
         }
      }
      try{host.set("ohot",linkId);}
      catch (Exception e){}
   }
}


/**
* Follows one of the hotspot links or otherwise activates the point of interest.
*/
public boolean mouseUp(java.awt.Event event,int ex,int ey)
{
   // The hit is taken before dragged is cleared, so a drag release activates nothing.
   int hi=spotAt(ex,ey);
   dragged=false;
   angle=-1;
   activateArea(hi);
   repaint();
   return updateCursor(ex,ey);
}


/**
* Deinitializes the visual element and cleans up all the resources used.
*/
public synchronized void destroy()
{
   set("image",null);
}


/**
* Suggests a compass pointer.
*/
private boolean updateAngle(int ex,int ey,boolean set)
{
   // With the meta button, the pointer is shown locally. Otherwise the angle is sent to the host
   // as "deg".
   if(dragged)
   {
      int ang=angleAt(ex,ey);
      if(set)
      {
         angle=ang;
         repaint();
      }
      else try{host.set("deg",Integer.toString(ang));}
      catch(Exception e){}
   }

   return true;
}


/**
* Reverses the orientation of the compass and the plan.
*/
private int rotateDegrees(int ang)
{
   // Turns compass degrees (0 = north, clockwise) into screen degrees (0 = right,
   // counterclockwise) and back, since the mapping is its own inverse. Example: 0 gives 90, 90
   // gives 0. Negative values pass through, so -1 still means none.
   return (ang<0)?ang:(360-ang+90)%360;
}


/**
* Sets the shape of the mouse pointer and the hover index for the pointer position.
*/   
private boolean updateCursor(int ex,int ey)
{
   boolean hilit=false;
   try{hilit=host.isHighlighted(angleAt(ex,ey));}
   catch(Exception e){}

   int area=spotAt(ex,ey);
   // If spot's p1 starts with minus it is not a clickable image map area.
   boolean minus=(area!=-1) && (parseAreaAction(area)[0].startsWith("-"));

   setHoverIndex(area);
   // Areas whose first field starts with "-" keep the default cursor. A crosshair marks angles the
   // host highlights.
   int cursor=minus?Frame.DEFAULT_CURSOR:((area!=-1)?Frame.HAND_CURSOR:hilit?Frame.CROSSHAIR_CURSOR:Frame.DEFAULT_CURSOR);
   try
   {
      // The cursor is set on the enclosing Frame.
      for(Component c=this;c!=null;c=c.getParent())
         if(c instanceof Frame)
         {
            ((Frame)c).setCursor(cursor);
            break;
         }
   }
   catch (Exception e){}
   return true;
}


/**
* Returns the compass direction in degrees from the marker to the pointer position.
*/
private int angleAt(int ex,int ey)
{
   // The y difference is inverted because screen y grows downward, and the marker is shifted by
   // the current scroll origin. Example: a pointer straight right of the marker gives deg 0, which
   // becomes compass 90.
   int deg=(int)(Math.atan2(y+origin.y-ey,ex-(x+origin.x))/Math.PI*180);
   return (360-(deg+360)%360+90)%360;
}


/**
* Receives the host viewer and its current view sector.
*/
public boolean action(java.awt.Event evt,Object oo)
{
   // The host sends {pmvr, left, right, forced index or null} with a null event.
   if(evt==null && (oo instanceof Object[ ])
      &&((Object[ ])oo).length==4
      &&(((Object[ ])oo)[0] instanceof pmvr))
   {
      Object[ ]a=(Object[ ])oo;
      host=(pmvr)a[0];
      
      // Find bounds and act accordingly.
      int newLeft=Integer.parseInt(a[1].toString());
      int newRight=Integer.parseInt(a[2].toString());
      String forced=(String)a[3];
      int newForced=(forced!=null)?Integer.parseInt(forced):-1;
      boolean changed;
      synchronized(this)
      {
         changed=(newLeft!=left||newRight!=right||newForced!=forcedIndex);
         forcedIndex=newForced;
         left=newLeft;
         right=newRight;
      }
      if(changed) repaint();

      return true;
   }
   
   return super.action(evt,oo);
}


/**
* Prepares a potential drag operation.
*/
public boolean mouseDown(java.awt.Event event,int ex,int ey)
{
   pressPoint=new java.awt.Point(ex,ey);
   // A press outside any area counts as a drag at once. On an area, mouseDrag needs more than 3
   // pixels of movement.
   dragged=(-1==spotAt(ex,ey));
   return updateAngle(ex,ey,event.metaDown());
}


/**
* Loads the working parameters.
*/
void initContent()
{
   if(image==null)// Applet invocation.
   {
      String keys[]={"image","x","y","left","right","links","cline","cdot",
                     "chelp","chot","hover","spots","ll","gray","showlinks"};
      for(int ki=0;ki<keys.length;ki++) set(keys[ki],getParameter(keys[ki]));
         
      // Numbered parameters are read until the first gap, at most 1000.
      for(int i=0;true;i++)
      {
         String link=getParameter("link"+i);
         if(link==null||i>=1000) break;
         set("link"+i,link);
      }

      for(int i=0;true;i++)
      {
         String spot=getParameter("spot"+i);
         if(spot==null||i>=1000) break;
         set("spot"+i,spot);
      }
   }
}


/**
* Applies a background grayscaling filter.
*/
private void applyGray()
{
   int[ ]srcArr=sourcePixels,outArr=grayPixels;        
   // Nothing happens until the pixel arrays exist. paintContent calls this again once they do.
   if((srcArr==null)||(outArr==null)||srcArr.length!=outArr.length) return;
   // Example: gray 20 or -20 scales each channel to 80%, so 200 becomes 160. A level of 100 gives
   // black.
   int level=100-Math.abs(grayLevel);
   int[ ]mulArr=new int[256];
   for(int i=0;i<256;i++) mulArr[i]=i*level/100;
   for(int i=0;i<srcArr.length;i++)
   {
      int argb=srcArr[i];
      int red=(argb>>16)&255,grn=(argb>>8)&255,blu=argb&255;
      outArr[i]=(mulArr[red]<<16)|(mulArr[grn]<<8)|mulArr[blu];
   }
}


/**
* Tracks a drag and updates the compass pointer.
*/
public boolean mouseDrag(java.awt.Event event,int ex,int ey)
{
   dragged|=Math.abs(ex-pressPoint.x)>3||Math.abs(ey-pressPoint.y)>3;
   updateCursor(ex,ey);
   return updateAngle(ex,ey,event.metaDown());
}


/**
* Toggles the link display for the SPACE key and repaints for any key.
*/
void onKeyEvent(int key,int mod)
{
   if(key==' ')
   {
      showLinks=!showLinks;
      repaint();
   }
   else repaint();
}
}
