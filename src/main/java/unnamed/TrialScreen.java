/*
 * Runs a limited-trial flow. The constructor reads settings 10–12 and bumps a launch counter kept
 * in storage. update builds three MenuScreen pages on first use, shows the page chosen by
 * formIndex, and turns soft-key results into a return state or an app exit. handleCommand and
 * advanceTime only move formIndex and the timing flag, which update then acts on. paint and
 * pointerPressed draw nothing and ignore touches until update has set currentForm.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen
  implements Runnable {
  private String link;
  private int timeoutMs;
  private boolean linkEnabled;
  private int launchCount;
  private int maxLaunches;
  private boolean enabled;
  private int formIndex = 0;
  private MenuScreen[] forms;
  private MenuScreen currentForm;
  private int elapsedMs;
  private boolean timing;
  private boolean quit;

  public TrialScreen() {
    link = AppResources.getSetting(10);
    // When setting 10 is absent, every public method returns early with a neutral value.
    enabled = (link != null);
    linkEnabled = (!"nolink".equals(link));
    String str;
    if ((str = AppResources.getSetting(11)) != null) {
      // Seconds become milliseconds, so "30" gives 30000; a timeout of zero (or no setting) turns
      // off the check in advanceTime.
      timeoutMs = (Integer.parseInt(str) * 1000);
    }
    if ((str = AppResources.getSetting(12)) != null) {
      maxLaunches = Integer.parseInt(str);
      if (maxLaunches != 0) {
        // launch counter persisted in record "pc"
        byte[] buf;
        if ((buf = AppResources.readRecord("pc")) != null) {
          launchCount = buf[0];
        } else {
          buf = new byte[1];
        }
        // The count is raised before saving, so this launch is included: a stored 3 becomes 4, and
        // with maxLaunches 3 the limit page (index 1) is chosen.
        buf[0] = (byte)(++launchCount);
        AppResources.writeRecord("pc", buf, 1);
        if (launchCount > maxLaunches) {
          formIndex = 1;
        }
      }
    }
  }

  /**
   * Command 2 picks page 1 or 0 by launch count, and command 4 stops timing and shows page 2; true
   * means the command was taken.
   */
  public final boolean handleCommand(int command) {
    if (!enabled) return false;

    switch (command) {
    case 2:
      AppResources.setActive(false);
      if (launchCount > maxLaunches) {
        formIndex = 1;
      }
      else {
        formIndex = 0;
      }
      return true;
    case 4:
      timing = false;
      formIndex = 2;
      return true;
    }
    return false;
  }

  public final int update(int dt) {
    // Returns 2 when disabled, 4 when the user chose to continue, and 0 otherwise.
    if (!enabled) return 2;
    if (quit) return 0;
    int state = 0;
    if (forms == null) {
      String msg1 = AppResources.getString(65626);
      String msgStart;
      if (maxLaunches > 0) {
        // The launch left counts this one: with maxLaunches 5 and launchCount 3 the text gets "3".
        msg1 = msg1 + "\\n" + AppResources.formatString(AppResources.getString(65627), new String[] { "" + (maxLaunches - launchCount + 1) });

        if (launchCount > maxLaunches)
          msgStart = AppResources.getString(65628);
        else
          msgStart = AppResources.getString(65629);
      }
      else {
        msgStart = AppResources.getString(65629);
      }

      String msg2;
      String msg3;
      if (linkEnabled) {
        AppResources.addMenuItem(24, 65593, null, 0);
        msg2 = msgStart + "\\n" + AppResources.getString(65630);
        msg3 = AppResources.getString(65631);
      } else {
        msg3 = AppResources.getString(65632);
        msg2 = msgStart + "\\n" + msg3;
      }

      forms = new MenuScreen[3];

      String title = AppResources.getString(65633);
      forms[0] = GameMidlet.getInstance().createScreen();
      forms[0].setStyle(1, 2, 0);
      forms[0].setHeader(title, null);
      forms[0].addText(1, 1, msg1, (Image[])null, 0);
      forms[0].setSoftKey(1, 0);
      forms[0].setSize(AppResources.getWidth(), AppResources.getHeight());

      forms[1] = GameMidlet.getInstance().createScreen();
      forms[1].setStyle(1, 2, 0);
      forms[1].setHeader(title, null);
      forms[1].addText(1, 1, msg2, (Image[])null, 0);

      if (linkEnabled) {
        forms[1].setSoftKey(24, 0);
      }
      forms[1].setSoftKey(6, 1);
      forms[1].setSize(AppResources.getWidth(), AppResources.getHeight());

      forms[2] = GameMidlet.getInstance().createScreen();
      forms[2].setStyle(1, 2, 0);
      forms[2].setHeader(title, null);
      forms[2].addText(1, 1, msg3, (Image[])null, 0);

      if (linkEnabled) {
        forms[2].setSoftKey(24, 0);
      }

      // Past the limit, page 2 offers soft key 6 (quit) instead of 5 (continue).
      if (launchCount > maxLaunches)
        forms[2].setSoftKey(6, 1);
      else {
        forms[2].setSoftKey(5, 1);
      }

      forms[2].setSize(AppResources.getWidth(), AppResources.getHeight());
    }

    // A page change resets the new page and skips its update until the next call.
    if ((currentForm == null) || (currentForm != forms[formIndex])) {
      currentForm = forms[formIndex];
      currentForm.reset();
    } else {
      int[] cmd;
      if ((cmd = currentForm.update(dt)) != null) {
        // Result 1 or 5 continues and starts timing, 24 opens the link and then quits, and 6
        // quits.
        if (cmd[1] == 1) {
          state = 4;
          timing = true;
        }
        else
        {
          String url;
          if (cmd[1] == 24) {
            url = link;
            GameMidlet.openUrl(url);

            quit = true;
          } else if (cmd[1] == 5) {
            state = 4;
            timing = true;
          } else if (cmd[1] == 6) {
            quit = true;
          }
        }
      }
    }
    // On continue, the pages are dropped and resources released, so the next call rebuilds them
    // from page 0.
    if (state != 0) {
      formIndex = 0;
      AppResources.release();
      forms = null;
      currentForm = null;
    }
    if (quit) {
      try {
        // Exceptions from destroyApp are dropped; quit stays set, so later calls return 0 at once.
        GameMidlet.getInstance().destroyApp(false);
      } catch (Exception e) {
      }
    }
    return state;
  }

  public final void paint(Graphics g) {
    if (!enabled)
      return;
    if (currentForm != null)
      currentForm.draw(g, 0, 0);
  }

  public final void pointerPressed(int x, int y) {
    if ((!enabled) || (quit)) return;
    if (currentForm != null)
      currentForm.handleKey(x, y);
  }

  public final void run() {
  }

  public final void advanceTime(int elapsedMs) {
    // Time builds up only while timing. Once the total is strictly greater than timeoutMs (for
    // example 30001 against 30000), the limit page is chosen and changeState(5) is called.
    if ((!timing) || (timeoutMs == 0)) return;
    this.elapsedMs += elapsedMs;
    if (this.elapsedMs > timeoutMs) {
      formIndex = 1;
      timing = false;
      GameMidlet.getInstance().changeState(5);
    }
  }

  public final String getTitle() {
    if (!enabled)
      return null;
    return AppResources.getString(65634);
  }

  public final int getMode() {
    // These are the same codes update returns for the disabled and continue cases.
    return enabled ? 4 : 2;
  }
}
