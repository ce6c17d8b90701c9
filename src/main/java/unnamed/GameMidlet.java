package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Each run() call is one frame on the event thread; it re-queues itself with callSerially until
 * paused or quitting.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
  private long lastTime;
  
  private int frameIndex;
  
  private int[] frameTimes;
  
  private int frameTimeSum;
  
  private boolean started;
  
  private boolean initialized;
  
  protected boolean quitting;
  
  private boolean terminated;
  
  private boolean paused;
  
  private boolean resumePending;
  
  private boolean runScheduled;
  
  private static GameMidlet instance;
  
  private static boolean skipFrameStat;
  
  private boolean pendingInit = false;
  
  protected GameMidlet() {
    instance = this;
    AppResources.setMidlet(this);
  }
  
   public static GameMidlet getInstance() {
    return instance;
  }
  
   public void run() {
    try {
      if (!this.initialized) {
        this.frameTimes = new int[8];
        resetTiming();
        AppResources.initialize();
        changeState(2);
        this.initialized = true;
      } 
      if (this.resumePending) {
        changeState(1);
        AppResources.notifyState(1);
        this.paused = false;
        this.resumePending = false;
        AppResources.requestRepaint();
      } 
      if (!this.paused && !this.quitting) {
        long now = System.currentTimeMillis();
        int delta = (int)(now - this.lastTime);
        this.lastTime = now;
        // Eight-frame rolling average. A delta counts at most 500 ms in the sum but is stored raw.
        // One 2000 ms stall among 40 ms frames lifts frameMs from 40 to 97.
        this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
        this.frameTimeSum += Math.min(delta, 500);
        this.frameTimes[this.frameIndex] = delta;
        // The mask must match the eight-slot array.
        this.frameIndex = this.frameIndex + 1 & 0x7;
        int frameMs = this.frameTimeSum >> 3;
        if (!skipFrameStat)
          AppResources.getFrameStats().advanceTime(getLastFrameTime()); 
        // The skip lasts for one frame only.
        skipFrameStat = false;
        updateGame(frameMs);
        AppResources.notifyState(2);
        AppResources.requestRepaint();
      } 
      Thread.yield();
    } catch (Exception ex) {
      // a failed frame is dropped; the next one is still scheduled below
    } finally {
      if (!this.quitting && !this.paused) {
        Display.getDisplay(this).callSerially(this);
      } else {
        // Cleared under the lock so startApp can queue run() again after a pause.
        synchronized (this) {
          this.runScheduled = false;
        } 
      } 
    } 
    // Exit path after destroyApp(false); it is skipped once destroyApp(true) has already
    // terminated.
    if (this.quitting && !this.terminated) {
      AppResources.release();
      AppResources.shutdown();
      changeState(3);
      notifyDestroyed();
    } 
  }
  
   /**
    * When unconditional is false, this only sets quitting, and run() finishes the exit on its next
    * pass.
    */
   protected void destroyApp(boolean unconditional) {
    AppResources.release();
    AppResources.shutdown();
    this.terminated = unconditional;
    this.quitting = true;
    if (unconditional) {
      changeState(3);
      return;
    } 
  }
  
   protected void pauseApp() {
    if (!this.paused) {
      AppResources.suspend();
      AppResources.release();
      changeState(0);
      AppResources.notifyState(0);
      this.paused = true;
    } 
  }
  
  protected void startApp() {
    if (this.started && this.paused) {
      // Restarts the clock so the paused time is not counted as one huge frame.
      this.lastTime = System.currentTimeMillis();
      this.resumePending = true;
      synchronized (this) {
        // runScheduled stops a second run() from being queued while one is pending.
        if (this.paused && !this.runScheduled) {
          this.runScheduled = true;
          Display.getDisplay(this).callSerially(this);
        } 
      } 
    } else if (!this.started) {
      AppResources.setActive(true);
      synchronized (this) {
        if (!this.runScheduled) {
          this.runScheduled = true;
          Display.getDisplay(this).callSerially(this);
        } 
      } 
      this.started = true;
    } 
  }
  
  public abstract void paint(Graphics graphics);
  
  public abstract void updateGame(int frameMs);
  
  public abstract void handleInput(int type, int value);
  
  public abstract void changeState(int state);
  
  public abstract String[][] getNameTable();
  
  public abstract String formatScore(int score);
  
  public MenuScreen createScreen() {
    return new MenuScreen();
  }
  
  protected final void resetTiming() {
    this.lastTime = System.currentTimeMillis();
    this.frameIndex = 0;
    for (int idx = 0; idx < 8; idx++) {
      this.frameTimes[idx] = 40;
    } 
    // 8 × 40 ms, so the average starts at 40 ms.
    this.frameTimeSum = 320;
  }
  
  public final int getLastFrameTime() {
    int idx = this.frameIndex - 1;
    if (idx < 0)
      idx = 7; 
    return this.frameTimes[idx];
  }
  
  public static void setScreen(Displayable screen) {
    Display.getDisplay(instance).setCurrent(screen);
  }
  
  public static boolean openUrl(String url) {
    boolean success = true;
    try {
      AppResources.setActive(false);
      setScreen(null);
      // If the platform needs the app to exit first, quitting starts here. The method returns
      // false only when a call throws.
      if (instance.platformRequest(url))
        instance.destroyApp(false); 
    } catch (Exception ex) {
      success = false;
    } 
    AppResources.setActive(true);
    return success;
  }
  
  public static void skipNextFrameStat() {
    skipFrameStat = true;
  }
}
