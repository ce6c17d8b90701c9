package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One score per table. counters holds: [0] table count, [1] entries per table, [2] selected table,
 * [3] shown menu (0 list, 1 scores, -7 leave), [4] last insert result.
 */
public final class HighScores {
  private static String[][] labels;
  
  private static int[][][] scores;
  
  private static int[] counters;
  
  private boolean locked;
  
  private MenuScreen currentMenu;
  
  private MenuScreen[] menus;
  
  private int[] returnStates;
  
  public HighScores() {
    counters = new int[5];
    String[][] nameTable = GameMidlet.getInstance().getNameTable();
    counters[0] = nameTable.length;
    counters[1] = 1;
    // Row 0 holds the best entry, and row 1 receives the entry it displaces.
    scores = new int[counters[0]][2][counters[1]];
    loadScores();
  }
  
  /**
   * values may hold at most one item. The method returns 1 and saves only when the score strictly
   * beats row 0; a tie or a lower score returns -1. With 100 stored, 150 returns 1.
   */
  public final int insertScore(int table, int[] values, String name) {
    counters[2] = table;
    int rank = 2;
    int[] entry = new int[1];
    for (int i = 0; i < values.length; i++)
      entry[i] = values[i]; 
    int result;
    if (entry[0] > scores[table][0][0]) {
      for (int m = 0; m >= 0; m--) {
        if (entry[0] > scores[table][m][0]) {
          scores[table][m + 1] = scores[table][m];
          rank--;
          if (m == 0) {
            scores[table][m] = entry;
            break;
          } 
        } 
        if (entry[0] <= scores[table][m][0]) {
          scores[table][m + 1] = entry;
          break;
        } 
      } 
      saveScores();
      result = rank;
    } else {
      result = -1;
    } 
    counters[4] = result;
    return counters[4];
  }
  
  public final boolean selectState(int menuTable) {
    this.locked = false;
    // locked was just cleared, so only the table count decides: with a single table the list is
    // skipped.
    if (counters[0] == 1 || this.locked) {
      counters[3] = 1;
    } else {
      counters[3] = 0;
    } 
    return true;
  }
  
  public final int update(int dt) {
    int result = 0;
    GameMidlet.skipNextFrameStat();
    // Menus are built on first use and dropped on exit, so the next visit rebuilds them.
    if (this.menus == null) {
      labels = GameMidlet.getInstance().getNameTable();
      this.menus = new MenuScreen[2];
      this.returnStates = new int[2];
      if (counters[0] != 1) {
        this.menus[0] = GameMidlet.getInstance().createScreen();
        this.returnStates[0] = -7;
        this.menus[0].setStyle(0, counters[0], 0);
        this.menus[0].setHeader(AppResources.getString(65624), null);
        for (int j = 0; j < counters[0]; j++) {
          if (j != 1)
            this.menus[0].addText(j, 0, labels[j][0], null, j); 
        } 
        this.menus[0].setSoftKey(0, 0);
        this.menus[0].setSoftKey(5, 1);
        this.menus[0].setSize(AppResources.getWidth(), AppResources.getHeight());
      } 
      this.menus[1] = GameMidlet.getInstance().createScreen();
      this.menus[1].setStyle(1, 1, 0);
      this.menus[1].setSoftKey(5, 1);
    } 
    // A menu change only sets up and resets the new menu; input is read from the next call on.
    if (this.currentMenu != this.menus[counters[3]]) {
      this.currentMenu = this.menus[counters[3]];
      if (counters[3] == 1) {
        // Back from the scores returns to the table list when one exists; otherwise it leaves.
        if (this.locked || counters[0] <= 1) {
          this.returnStates[1] = -7;
        } else {
          this.returnStates[1] = 0;
        } 
        this.currentMenu.setHeader(labels[counters[2]][0], null);
        String string = "";
        for (int j = 1; j <= 1; j++)
          string += buildScoreLine(counters[2], 1); 
        this.currentMenu.addText(0, 1, string, null, -1);
        this.currentMenu.setSize(AppResources.getWidth(), AppResources.getHeight());
      } 
      this.currentMenu.reset();
    } else {
      int[] event = this.currentMenu.update(dt);
      if (event != null) {
        if (event[0] == 0) {
          if (event[1] == 5) {
            counters[3] = this.returnStates[counters[3]];
            if (counters[3] == -7) {
              result = 1;
              this.currentMenu = null;
              this.menus = null;
            } 
          } 
        } else if (event[0] == 1 && counters[3] == 0) {
          counters[2] = event[1];
          counters[3] = 1;
        } 
      } 
    } 
    return result;
  }
  
  public final void paint(Graphics graphics) {
    if (this.currentMenu != null)
      this.currentMenu.draw(graphics, 0, 0); 
  }
  
  public final void handleKey(int keyCode, int eventType) {
    if (this.currentMenu != null)
      this.currentMenu.handleKey(keyCode, eventType); 
  }
  
  public final int[] getScores(int table, int rank) {
    return scores[table][0];
  }
  
  private static String buildScoreLine(int entryNumber, int score) {
    String string = "1. ";
    for (int j = 0; j < 1; j++) {
      string += GameMidlet.getInstance().formatScore(scores[counters[2]][0][0]);
      string += " ";
    } 
    return string;
  }
  
  /**
   * Writes counters[0] × counters[1] big-endian ints in table order, the layout loadScores reads.
   * On failure the scores live only in memory.
   */
  private static void saveScores() {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      for (int i = 0; i < counters[0]; i++) {
        for (int j = 0; j < 1; j++) {
          for (int k = 0; k < counters[1]; k++)
            dataStream.writeInt(scores[i][j][k]); 
        } 
      } 
      AppResources.writeRecord("hs", byteStream.toByteArray());
      dataStream.close();
      byteStream.close();
      return;
    } catch (Exception ex) {
      return;
    } 
  }
  
  private static void loadScores() {
    try {
      // With no record every score stays 0. A short record fills scores only up to the point where
      // readInt throws.
      byte[] data = AppResources.readRecord("hs");
      if (data != null) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        for (int i = 0; i < counters[0]; i++) {
          for (int j = 0; j < 1; j++) {
            for (int k = 0; k < counters[1]; k++)
              scores[i][j][k] = dataStream.readInt(); 
          } 
        } 
        dataStream.close();
        byteStream.close();
      } 
      return;
    } catch (Exception ex) {
      return;
    } 
  }
}
