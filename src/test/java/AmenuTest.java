/*
 * Tests an applet named amenu by hosting it in a visible Frame, answering its parameter lookups
 * from a map, and recording what it sends back through the stub and context methods: status texts,
 * shown documents and sound plays. setUp writes one-colour GIFs into a temporary folder that
 * serves as code and document base, and sets up four button areas. A test may change params before
 * calling start or ready, and each call builds a fresh applet that reads them. Because the applet
 * paints and animates on its own thread, tests poll its fields through await rather than checking
 * them at once.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hosts the applet as a browser does: this class is its AppletStub and AppletContext. */
public class AmenuTest implements AppletStub, AppletContext {
  /**
   * W and H are the image size in pixels; MENU, OVER and BG are RGB values without alpha, matching
   * pixels masked to 24 bits.
   */
  static final int W=80, H=20, MENU=0xc86433, OVER=0x643296, BG=0x00ff00;
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  final Map<String,String> params=new HashMap<>();
  final List<String> status=new ArrayList<>(), shown=new ArrayList<>();
  final List<Frame> frames=new ArrayList<>();
  /**
   * Counts play calls on clips handed out by getAudioClip.
   */
  int plays;

  @Before public void setUp() throws IOException {
    gif("menu.gif",W,H,MENU);
    gif("over.gif",W,H,OVER);
    params.put("menu_image","menu.gif");
    params.put("menu_imageover","over.gif");
    params.put("bgcolor",Integer.toHexString(BG));
    params.put("anim_delay","1");
    params.put("info","Applet by Jane Roe,menuapplets.example");
    // four buttons, each 10 pixels wide, at x = 0, 20, 40 and 60
    for (int i=1; i<=4; i++) params.put("button_area"+i,(i-1)*20+",0,10,"+H);
  }

  @After public void tearDown() throws InterruptedException {
    for (Frame f : frames) {
      amenu a=(amenu)f.getComponent(0);
      // stop() kills the thread; killed inside repaint() it can hang the event queue, so wait
      // until it has ended or sleeps with every button at rest
      await(() -> !a.thread.isAlive() || a.thread.getState()==Thread.State.TIMED_WAITING
          && Arrays.stream(a.buttonState).allMatch(state -> state==0));
      a.stop(); f.dispose();
    }
  }

  /**
   * The file lands in the temporary folder, so the applet finds it by name relative to
   * getCodeBase.
   */
  void gif(String name, int w, int h, int rgb) throws IOException {
    BufferedImage im=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    Graphics g=im.getGraphics(); g.setColor(new Color(rgb)); g.fillRect(0,0,w,h);
    ImageIO.write(im,"gif",new File(tmp.getRoot(),name));
  }

  /**
   * The frame is kept so tearDown can stop the applet and dispose the frame. The stub is set
   * before init so that parameter and code-base lookups made during init reach this class.
   */
  amenu start() {
    amenu a=new amenu();
    Frame f=new Frame(); frames.add(f);
    f.add(a); f.setSize(W+40,H+60); f.setVisible(true);
    a.setStub(this); a.init(); a.start();
    return a;
  }

  /** Starts the applet and waits until its menu image is built. */
  amenu ready() throws InterruptedException {
    amenu a=start();
    await(() -> a.memSource!=null);
    return a;
  }

  /**
   * Polls about once a millisecond and fails with "timed out" after roughly ten seconds.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    long end=System.currentTimeMillis()+10000;
    while (!done.getAsBoolean()) { assertTrue("timed out",System.currentTimeMillis()<end); Thread.sleep(1); }
  }

  static void mouse(amenu a, int id, int x) {
    // Every event is at y=5, inside the 20-pixel-high buttons, with a click count of 1.
    a.dispatchEvent(new MouseEvent(a,id,System.currentTimeMillis(),0,x,5,1,false));
  }

  /**
   * Reads row 5 of outPixels, whose rows are W wide, and drops the alpha byte.
   */
  static int pixel(amenu a, int x) { return a.outPixels[5*W+x]&0xffffff; }

  /**
   * Mixes MENU and OVER per channel, step tenths toward OVER, with truncating division. For
   * example, red at step 3 is (0xc8*7+0x64*3)/10 = (1400+300)/10 = 170 = 0xaa.
   */
  static int blend(int step) {
    int c=0;
    for (int shift=0; shift<24; shift+=8) c|=(((MENU>>shift&255)*(10-step)+(OVER>>shift&255)*step)/10)<<shift;
    return c;
  }

  @Test public void showsMenuWithBackgroundOutsideButtons() throws Exception {
    amenu a=ready();
    assertEquals(MENU,pixel(a,5));
    // x=15 falls in the gap between the first button (0 to 9) and the second (20 to 29), where the
    // background is expected to be opaque.
    assertEquals(0xff000000|BG,a.outPixels[5*W+15]);
    params.put("image_background","yes");
    assertEquals(MENU,pixel(ready(),15));
  }

  @Test public void hoverFadesToOverImageAndBack() throws Exception {
    // a step that does not divide anim_count overshoots, and the end is still drawn
    params.put("anim_step","3");
    params.put("anim_delay","20");
    amenu a=ready();
    mouse(a,MouseEvent.MOUSE_MOVED,25);
    List<Integer> seen=new ArrayList<>();
    await(() -> { int p=pixel(a,25); if (p!=MENU && p!=OVER) seen.add(p); return p==OVER; });
    assertEquals(10,a.animValues[2]);
    assertEquals(MENU,pixel(a,5));
    assertFalse(seen.isEmpty());
    for (int p : seen) assertTrue(Integer.toHexString(p),p==blend(3) || p==blend(6) || p==blend(9));
    mouse(a,MouseEvent.MOUSE_EXITED,25);
    await(() -> pixel(a,25)==MENU);
    assertEquals(0,a.animValues[2]);
    // an enter or a leave that comes while the animation thread updates the states is kept
    params.put("anim_delay","0");
    params.put("anim_count","1");
    amenu b=ready();
    for (int i=0; i<200; i++) {
      mouse(b,MouseEvent.MOUSE_MOVED,25);
      await(() -> b.animValues[2]==1);
      mouse(b,MouseEvent.MOUSE_EXITED,25);
      await(() -> b.animValues[2]==0);
    }
  }

  @Test public void clickOpensLinkInTargetFrame() throws Exception {
    params.put("button_link1","page.html");
    params.put("target_frame1","main");
    params.put("button_link2","http://example.org/a.html");
    params.put("button_link3","no");
    amenu a=ready();
    // x runs 5, 15, …, 75, hitting buttons 1 to 4 and the gaps between them. A link of "no" and a
    // missing link are both expected to show nothing, leaving two documents.
    for (int x=5; x<80; x+=10) { mouse(a,MouseEvent.MOUSE_MOVED,x); mouse(a,MouseEvent.MOUSE_RELEASED,x); }
    assertEquals(2,shown.size());
    // The relative link is resolved against the code base, and the absolute link is expected to
    // open with the target _self.
    assertEquals(new URL(getCodeBase(),"page.html")+" main",shown.get(0));
    assertEquals("http://example.org/a.html _self",shown.get(1));
  }

  @Test public void pressPlaysClickSound() throws Exception {
    amenu a=ready();
    mouse(a,MouseEvent.MOUSE_PRESSED,5);
    assertEquals(0,plays);
    params.put("click_sound","click.wav");
    // A fresh applet reads the click_sound added here, so only this press plays a clip.
    mouse(ready(),MouseEvent.MOUSE_PRESSED,5);
    assertEquals(1,plays);
  }

  @Test public void statusBarShowsUnregisteredNoticeOnLinkedButton() throws Exception {
    params.put("button_link1","page.html");
    params.put("statusbar_message1","Home");
    amenu a=ready();
    // Moving 5 → 15 → 16 → 5, then exiting, is expected to record the notice, an empty text, the
    // notice again and an empty text. The second move within the gap adds nothing, and the notice
    // appears where "Home" might be expected.
    for (int x : new int[] {5,15,16,5}) mouse(a,MouseEvent.MOUSE_MOVED,x);
    mouse(a,MouseEvent.MOUSE_EXITED,90);
    String notice=status.get(0);
    assertTrue(notice,notice.startsWith("  Unregistered version"));
    assertEquals(Arrays.asList(notice,"",notice,""),status);
  }

  @Test public void reportsErrors() throws Exception {
    // small.gif is 10 pixels narrower than menu.gif.
    gif("small.gif",W-10,H,OVER);
    assertError(1,"menu_imageover","small.gif");
    assertError(2,"menu_imageover","missing.gif");
    assertError(2,"menu_image","menu.png");
    assertError(3,"info","Applet");
    assertError(3,"info",null);
  }

  /**
   * Swaps in one parameter (null removes it), waits for a nonzero errorNo, then puts the old value
   * back.
   */
  void assertError(int no, String name, String value) throws InterruptedException {
    String old=params.put(name,value);
    if (value==null) params.remove(name);
    amenu a=start();
    await(() -> a.errorNo!=0);
    assertEquals(no,a.errorNo);
    params.put(name,old);
  }

  public boolean isActive() { return true; }
  /**
   * Both bases are the temporary folder's URL, where gif writes its files.
   */
  public URL getDocumentBase() { return getCodeBase(); }
  public URL getCodeBase() {
    try { return tmp.getRoot().toURI().toURL(); } catch (IOException e) { throw new AssertionError(e); }
  }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) {
    return new AudioClip() { public void play() { plays++; } public void loop() {} public void stop() {} };
  }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { showDocument(url,"_self"); }
  /**
   * Records each request as the URL and the target separated by a space.
   */
  public void showDocument(URL url, String target) { shown.add(url+" "+target); }
  public void showStatus(String text) { status.add(text); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
