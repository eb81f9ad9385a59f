/*
 * Draws an image menu whose rectangular button areas fade from a base image to a hover image while
 * the pointer is over them, and open a link on release. init reads the applet parameters into
 * per-button arrays. run loads both images, copies their pixels and then loops on a timer. The
 * mouse handlers only set hovered and the per-button state codes under the applet lock. The timer
 * loop advances each button's step from those codes and, while any button is changing, rebuilds
 * the output pixels and repaints.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class amenu extends Applet implements Runnable {
  Thread 		thread;
  int		bgRgb,menuType,overType,buttonCount,idx,sub,width,height,menuWidth,menuHeight,overWidth,overHeight;
  /**
   * errorNo picks the message paint shows: 1 for a size mismatch, 2 for missing images, 3 for a
   * failed info check. ready becomes 1 once the pixel arrays exist, and alpha stays 255 so blended
   * pixels are opaque.
   */
  int		errorNo,ready,btn,hovered,stateIdx,hoverIdx,activeCount,blue,green,red,pixel,alpha=255;
  int		areaX,areaY,areaW,areaH,bgArgb,animstep,animdelay,animcount;
  Color		bgColor;
  MediaTracker	tracker;
  Image		menuImage,overImage,blended;
  String	menuImageName="",overImageName="",clickSoundName="",regcode="",infostr="",imageBgStr="";
  String[]	areas,links,statusMsgs,targets;
  int[][]	areaData;
  /**
   * Per-button arrays use indexes 1 to buttonCount, with 0 meaning no button; the pixel arrays
   * hold one entry per image pixel in row order, menuWidth entries per row.
   */
  int[]		linkValid,menuPixels,overPixels,outPixels,animValues,buttonState,pixelButton;
  /**
   * Set once a fade has reached animcount, so that a returning button counts back down instead of
   * up.
   */
  boolean[]	reversing;
  MemoryImageSource memSource;
  Graphics	offG;
  URL		url;
  AudioClip	sound;
  boolean	registered=false,imageBg=false;
  Frame		frame=null;
  Container	container;
  
  public void init() {
    width=-1; height=-1;
    errorNo=0; ready=0;
    // Read as hex, so ff0000 gives red; a missing or unparsable value gives white.
    bgRgb=fetchInt("bgcolor",16,0xffffff);
    // Opaque form of the background, written to pixels outside every button area unless
    // image_background is yes.
    bgArgb=0xff000000|bgRgb;
    bgColor=new Color(bgRgb);
    setBackground(bgColor);
    
    animstep=fetchInt("anim_step",10,1);
    animdelay=fetchInt("anim_delay",10,50);
    animcount=fetchInt("anim_count",10,10);
    
    imageBgStr=getParameter("image_background");
    if (imageBgStr!=null) {
      if (imageBgStr.equals("yes")) imageBg=true;
      else imageBg=false;
    } else imageBg=false;
    
    regcode=getParameter("regcode");
    // Only this exact code makes mouseMove show each button's own status message.
    if ((regcode!=null) && (regcode.equals("REGISTRATION_CODE_PLACEHOLDER"))) registered=true;
      
    infostr=getParameter("info");
    
    tracker=new MediaTracker(this);
    
    menuImageName=""+(getParameter("menu_image"));
    overImageName=""+(getParameter("menu_imageover"));
    // menuType becomes 1 only for names ending in .jpg or .gif; otherwise it stays 0 and run
    // reports the images as not found.
    if (menuImageName!=null) {
      if ((menuImageName.endsWith(".jpg")) || (menuImageName.endsWith(".gif"))) {
        menuType=1;
        menuImage=getImage(getCodeBase(),menuImageName);
        tracker.addImage(menuImage,1);
      }
      else {
        menuType=0;
      }
    }
    else {
      menuType=0;
    }
    if (overImageName!=null) {
      if ((overImageName.endsWith(".jpg")) || (overImageName.endsWith(".gif"))) {
        overType=1;
        overImage=getImage(getCodeBase(),overImageName);
        tracker.addImage(overImage,2);
      }
      else {
        overType=0;
      }
    }
    else {
      overType=0;
    }
    
    String check="";
    Vector listOfAreas=new Vector();
    // Reads button_area1, button_area2 and so on up to the first missing or empty one. The
    // pre-increment is undone on that stop, and a gap ends the list, so areas 1, 2 and 4 give two
    // buttons.
    while (true) {
      buttonCount++;
      check=getParameter(("button_area")+buttonCount);
      if (check==null) {
        buttonCount--;
        break;
      } else {
        if (check.equals("")) {
          buttonCount--;
          break;
        } else listOfAreas.addElement(check);
      }
    }
    
    // One slot larger so indexes run from 1; slot 0 stays unused, and because linkValid[0] is 0 a
    // release over no button does nothing.
    areas=new String[buttonCount+1];
    targets=new String[buttonCount+1];
    statusMsgs=new String[buttonCount+1];
    links=new String[buttonCount+1];
    areaData=new int[buttonCount+1][5];
    linkValid=new int[buttonCount+1];
    animValues=new int[buttonCount+1];
    buttonState=new int[buttonCount+1];
    reversing=new boolean[buttonCount+1];
    
    Enumeration enumeration=listOfAreas.elements();
    idx=0;
    while (enumeration.hasMoreElements()) {
      idx++;
      areas[idx]=(String)enumeration.nextElement();
    }
    
    idx=1;
    while (idx<=buttonCount) {
      reversing[idx]=false;
      animValues[idx]=0;
      buttonState[idx]=0;
      links[idx]=getParameter(("button_link")+idx);
      targets[idx]=getParameter("target_frame"+idx);
      statusMsgs[idx]=getParameter("statusbar_message"+idx);
      if (targets[idx]==null) targets[idx]="_self";
      if (links[idx]==null) linkValid[idx]=0;
      else {
        linkValid[idx]=1;
        // An empty link, a single space or the word no turns the button into a plain area without
        // a hand cursor.
        if ((links[idx].equals("")) || (links[idx].equals(" ")) || (links[idx].equals("no"))) linkValid[idx]=0;
      }
      if (statusMsgs[idx]==null) statusMsgs[idx]="";
      // Each area is x,y,width,height stored in slots 1 to 4; a short or non-numeric entry throws
      // out of init.
      StringTokenizer st=new StringTokenizer(areas[idx],",");
      sub=1;
      while (sub<=4) {
        areaData[idx][sub]=Integer.parseInt(st.nextToken());
        sub++;
      }
      idx++;
    }
    
    clickSoundName=getParameter("click_sound");
    if (clickSoundName!=null) {
      if ((clickSoundName.equals("")) || (clickSoundName.equals(" "))) sound=null;
      else sound=getAudioClip(getCodeBase(),clickSoundName);
    }
    // Climbs the parent chain to the enclosing Frame, whose cursor the mouse handlers set.
    show(); width=size().width; height=size().height;
    container=getParent();
    while (!(container instanceof Frame)) {
      container=container.getParent();
    }
    frame=(Frame)container;
  }
  /**
   * Parses the named parameter in the given radix and falls back to defval when it is absent or
   * unparsable.
   */
  public int fetchInt(String name, int radix, int defval) {
    int i=0;
    String pcheck=getParameter(name);
    if (pcheck==null) return defval;
    try { i=Integer.parseInt(pcheck,radix); }
    catch (Exception e) { i=defval; }
    return i;
  }
  /**
   * Overridden so repaints draw straight through paint without a clearing pass.
   */
  public void update(Graphics g) { paint(g); }
  public void paint(Graphics g) {
    if ((errorNo==0) && (ready==1)) g.drawImage(blended,0,0,this);
    if (errorNo==1) { g.drawString("Images must be",10,20); g.drawString("the same size.",10,36); }
    if (errorNo==2) { g.drawString("Images",10,20); g.drawString("not found.",10,36); }
    if (errorNo==3) { g.drawString("Info parameter",10,20); g.drawString("error.",10,36); }
  }
  public boolean mouseEnter(Event evt,int x,int y) {
    return true;
  }
  /**
   * Marking every button 2 lets any lit one fade back, and hovered 0 makes a later release a
   * no-op.
   */
  public synchronized boolean mouseExit(Event evt,int x,int y) {
    stateIdx=1;
    while (stateIdx<=buttonCount) {
      buttonState[stateIdx]=2;
      stateIdx++;
    }
    hovered=0;
    frame.setCursor(Frame.DEFAULT_CURSOR);
    showStatus("");
    return true;
  }
  public void start() {
    // A new thread is made only when none is running.
    if (thread==null || !thread.isAlive()) {
      thread=new Thread(this);
    }
    thread.start();
  }
  public void stop() { 
    if (thread!=null && thread.isAlive()) {
      thread.stop();
      thread=null;
    }
  }
  public void destroy() {
    thread=null; 
  }
  public boolean mouseUp(Event evt,int x,int y) {
    if (linkValid[hovered]==0) return true;
    try {
      if (links[hovered].startsWith("http://")) url=new URL(links[hovered]);
      else url=new URL(getCodeBase(),links[hovered]);
    }
    catch (Exception e) { return true; }
    
    getAppletContext().showDocument(url,targets[hovered]);
    
    return true;
  }
  public boolean mouseDown(Event evt, int x, int y) {
    // The click sound plays on any press, inside a button or not.
    if (sound!=null) sound.play();
    return true;
  }
  /**
   * Buttons are tested in order and the first whose half-open rectangle holds the point wins: an
   * area at 10,10 sized 50 by 20 covers x 10 to 59 and y 10 to 29.
   */
  public synchronized boolean mouseMove(Event evt,int x,int y) {
    hoverIdx=1;
    while (hoverIdx<=buttonCount) {
      if ((x>=areaData[hoverIdx][1]) && (y>=areaData[hoverIdx][2]) && (x<(areaData[hoverIdx][1]+areaData[hoverIdx][3])) && (y<(areaData[hoverIdx][2]+areaData[hoverIdx][4]))) {
        // Cursor and status change only when the pointer enters a different button, not on every
        // move.
        if (hoverIdx!=hovered) {
          if (linkValid[hoverIdx]==1) {
            frame.setCursor(Frame.HAND_CURSOR);
            if (registered) {
              if (statusMsgs[hoverIdx]!=null) showStatus(statusMsgs[hoverIdx]);
            }
            else {
              showStatus("  Unregistered version of Absolute Menu Java applet. URL: menuapplets.example");
            }
          } else { frame.setCursor(Frame.DEFAULT_CURSOR); showStatus(""); }
        }
        // Every button is told to return and then the hovered one is set back to fading in, so
        // only it brightens.
        hovered=hoverIdx; stateIdx=1;
        while (stateIdx<=buttonCount) {
          buttonState[stateIdx]=2;
          stateIdx++;
        }
        buttonState[hovered]=1;
        return true;
      }
      hoverIdx++;
    }
    // Leaving all areas clears the status and cursor once, and again marks every button to return.
    if (hovered!=0) { showStatus(""); frame.setCursor(Frame.DEFAULT_CURSOR); }
    hovered=0;
    stateIdx=1;
    while (stateIdx<=buttonCount) {
      buttonState[stateIdx]=2;
      stateIdx++;
    }
    return true;
  }
  public void run()
  {
    // Either image name lacking a .jpg or .gif ending stops here with the not-found message.
    if ((menuType==0) || (overType==0)) {
      ready=0; errorNo=2; repaint(); return;
    }
    try { tracker.waitForAll(); } catch (InterruptedException e) {  }
    if (tracker.isErrorAny()) {
      errorNo=2; repaint(); return;
    }
    try {
      menuWidth=menuImage.getWidth(this); menuHeight=menuImage.getHeight(this);
      overWidth=overImage.getWidth(this); overHeight=overImage.getHeight(this);
      // Pixels are paired by index, so both images must share a size.
      if ((menuWidth!=overWidth) || (menuHeight!=overHeight)) {
        errorNo=1; repaint(); return;
      }
      menuPixels=new int[menuWidth*menuHeight];
      overPixels=new int[overWidth*overHeight];
      pixelButton=new int[menuWidth*menuHeight];
      outPixels=new int[menuWidth*menuHeight];
      blended=createImage(menuWidth,menuHeight); offG=blended.getGraphics();
      PixelGrabber grabber1=new PixelGrabber(menuImage.getSource(),0,0,menuWidth,menuHeight,menuPixels,0,menuWidth);
      PixelGrabber grabber2=new PixelGrabber(overImage.getSource(),0,0,overWidth,overHeight,overPixels,0,overWidth);
      try { grabber1.grabPixels(); grabber2.grabPixels(); } catch (InterruptedException e) { ; }
    } catch (Exception e) { System.out.println("ed:"+e); }
    
    // paint now draws blended, which stays a blank offscreen image until the memory image below
    // replaces it.
    ready=1;
    repaint();
    // map each pixel to the button area that covers it (0 = none)
    sub=0;
    // Pixel index sub maps to x = sub % menuWidth and y = sub / menuWidth; with width 100, sub 250
    // is x 50, y 2. Later areas overwrite earlier ones, so on overlap the highest-numbered button
    // owns the pixel.
    while (sub<(menuWidth*menuHeight)) {
      pixelButton[sub]=0;
      btn=1;
      while (btn<=buttonCount) {
        areaX=areaData[btn][1]; areaY=areaData[btn][2]; areaW=areaData[btn][3]; areaH=areaData[btn][4];
        if ( ((sub%menuWidth)>=areaX) && ((sub/menuWidth)>=areaY) && ((sub%menuWidth)<(areaX+areaW)) && ((sub/menuWidth)<(areaY+areaH)) ) {
          pixelButton[sub]=btn;
        }
        btn++;
      }
      if (pixelButton[sub]==0) {
        if (imageBg) outPixels[sub]=menuPixels[sub];
        else outPixels[sub]=bgArgb;
      }
      else outPixels[sub]=menuPixels[sub];
      sub++;
    }
    // Each later createImage on memSource builds a fresh image from the current contents of
    // outPixels.
    memSource=new MemoryImageSource(menuWidth,menuHeight,outPixels,0,menuWidth);
    blended=createImage(memSource);
    repaint();
    
    // The animation loop starts only when the info parameter matches the exact text below;
    // otherwise paint shows just the info error.
    if (infostr==null) {
      errorNo=3;
      repaint();
      return;
    }
    if (!(infostr.equals("Applet by Jane Roe,menuapplets.example"))) {
      errorNo=3;
      repaint();
      return;
    }
    
    while (true) {
      try { Thread.sleep(animdelay); } catch (InterruptedException e) { e.printStackTrace(); }
      activeCount=0;
      // mouseMove and mouseExit hold the same lock, so a request they make on the event thread is
      // not overwritten by a state read before it.
      synchronized (this) {
      btn=1;
      while (btn<=buttonCount) {
        if (buttonState[btn]==1) {
          animValues[btn]+=animstep;
          // With animstep 1, animcount 10 and animdelay 50, a full fade in takes about ten ticks,
          // roughly 500 ms. Overshoot is clamped to animcount, and the clamped step is drawn.
          if (animValues[btn]>=(animcount+1)) { animValues[btn]=animcount; buttonState[btn]=0; reversing[btn]=true; activeCount++; }
        }
        // A returning button that had not finished its fade in first counts up to animcount, then
        // reverses and counts down to 0.
        if (buttonState[btn]==2) {
          if (reversing[btn]) {
            animValues[btn]-=animstep;
            if (animValues[btn]<=-1) { animValues[btn]=0; buttonState[btn]=0; reversing[btn]=false; activeCount++; }
          }
          else {
            // Already at 0 and not reversing means the button never lit, so it simply goes to
            // rest.
            if (animValues[btn]==0) buttonState[btn]=0;
            else {
              animValues[btn]+=animstep;
              if (animValues[btn]>=(animcount+1)) { animValues[btn]=animcount; reversing[btn]=true; }
            }
          }
        }
        // States are 0 at rest, 1 fading in and 2 returning. The sum is zero only when every
        // button is at rest, which skips the per-pixel rebuild while idle; a button that has just
        // come to rest adds 1 above so that its last step is drawn.
        activeCount+=buttonState[btn];
        btn++;
      }
      }
      // Idle ticks skip the full pass over every pixel.
      if (activeCount!=0) {
        // blend menu and hover images by each button's animation step
        pixel=0;
        while (pixel<(menuWidth*menuHeight)) {
          if (pixelButton[pixel]==0) {
            if (imageBg) outPixels[pixel]=menuPixels[pixel];
            else outPixels[pixel]=bgArgb;
          }
          else {
            // A linear mix weighted by the button's step, for example animcount 10, step 3, base
            // red 200, hover red 100 gives (200*7 + 100*3) / 10 = 170.
            red  =(((menuPixels[pixel]&0x00ff0000)>>16)*(animcount-animValues[pixelButton[pixel]])  +  ((overPixels[pixel]&0x00ff0000)>>16)*animValues[pixelButton[pixel]])/animcount;
            green=(((menuPixels[pixel]&0x0000ff00)>>8 )*(animcount-animValues[pixelButton[pixel]])  +  ((overPixels[pixel]&0x0000ff00)>>8 )*animValues[pixelButton[pixel]])/animcount;
            blue =(( menuPixels[pixel]&0x000000ff     )*(animcount-animValues[pixelButton[pixel]])  +  ( overPixels[pixel]&0x000000ff     )*animValues[pixelButton[pixel]])/animcount;
            // Channels are rebuilt with full alpha, so any transparency in the source images is
            // dropped.
            outPixels[pixel]=blue|(green<<8)|(red<<16)|(alpha<<24);
          }
          pixel++;
        }
        // A new image is made from memSource each time so paint shows the updated outPixels.
        blended=createImage(memSource);
        repaint();
      }
    }
  }
}
