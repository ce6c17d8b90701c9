package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWrapper {
  private Font font;
  
  private int cursor;
  
  private int spacing;
  
  private boolean hasSpacing;
  
  public FontWrapper(Font font, int charDefault, int charSpacing) {
    this.font = font;
    this.cursor = 0;
    this.spacing = charSpacing;
    // -1 means no spacing; any other value adds two pixels to the line height.
    this.hasSpacing = (charSpacing != -1);
  }
  
  public final int charWidth(char ch) {
    return this.font.charWidth(ch);
  }
  
  public final int getLineHeight() {
    return this.font.getHeight() + (this.hasSpacing ? 2 : 0);
  }
}
