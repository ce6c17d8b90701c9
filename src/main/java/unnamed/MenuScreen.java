package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text page: a header, rows (text, selectable options, choices) and soft keys,
 * laid out in a box, scrolled, and driven by keys; fired rows and commands come back
 * from {@link #update(int)}.
 */
public class MenuScreen {
    /** Cursor row of the screen last reset or moved. */
    public static int cursorIndex;
    public static int layoutMode;
    public static SpriteAnimation selectIcon, backIcon, upIcon, downIcon, leftIcon, rightIcon;
    public static Font menuFont = Font.getFont(0, 0, 8);
    public static Font titleFont = Font.getFont(0, 1, 8);

    private static final int KIND_EMPTY = -1;
    private static final int KIND_OPTION = 0;
    private static final int KIND_TEXT = 1;
    private static final int KIND_CHOICE = 2;

    private static final int MARGIN = 6;   // left and right margin of the box
    private static final int GAP = 4;      // space around the header and text rows
    private static final int PAD = 3;      // padding inside a selectable row
    private static final int BORDER = 3;   // popup frame
    private static final int SOFT_KEYS = 20; // bottom strip left for the soft-key labels
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;

    private static final int TEXT = 0x1A2A40;
    private static final int TITLE = 0x0A3A80;
    private static final int LOCKED = 0x8894A0;
    private static final int BAR = 0xFFE48A;
    private static final int BAR_EDGE = 0xC88A10;
    private static final int LINE = 0x6F9FD0;
    private static final int POPUP_FILL = 0xFFFDF0;
    private static final int POPUP_EDGE = 0x2A5A9A;

    private int kind;
    private int align;
    private String header;
    private Font font;
    private int layout;
    private final int[] softKeys = {-1, -1};
    private int spacer;

    private int[] rowKind = new int[0];
    private String[] rowText;
    private Image[][] rowImages;
    private SpriteAnimation[] rowIcon;
    private int[] rowAction;
    private String[][] rowValues;
    private int[] rowValue;
    private boolean[] rowLocked;

    // Layout, redone whenever the content or the box changed
    private boolean dirty = true;
    private int boxW, boxH;
    private String[] headerLines;
    private int headerH;
    private String[][] rowLines;
    private int[] rowY, rowH;
    private int valueW;
    private int contentH;

    private int cursor = -1;
    private int scrollY;
    private int[] pending;

    /** Fills the whole screen with the menus' background, a light blue gradient. */
    public static void drawBackground(Graphics g) {
        int w = AppResources.getWidth();
        int h = AppResources.getHeight();
        g.setClip(0, 0, w, h);
        for (int y = 0; y < h; y += 4) {
            // t runs from 0 to about 255 down the screen; at half height t is 128 and red is 0xA8
            // + (76 * 128 >> 8) = 0xCE.
            int t = y * 256 / h;
            int r = 0xA8 + ((0xF4 - 0xA8) * t >> 8);
            int gr = 0xD8 + ((0xFA - 0xD8) * t >> 8);
            g.setColor(r << 16 | gr << 8 | 0xFF);
            g.fillRect(0, y, w, 4);
        }
    }

    /** Starts a rebuild: kind 0 list, 1 text page, 2 popup; rows slots; align 0 left, 1 centred, 3 centred both ways. */
    public void setStyle(int kind, int rows, int align) {
        this.kind = kind;
        this.align = align;
        header = null;
        softKeys[0] = -1;
        softKeys[1] = -1;
        spacer = 0;
        rowKind = new int[rows];
        rowText = new String[rows];
        rowImages = new Image[rows][];
        rowIcon = new SpriteAnimation[rows];
        rowAction = new int[rows];
        rowValues = new String[rows][];
        rowValue = new int[rows];
        rowLocked = new boolean[rows];
        for (int i = 0; i < rows; i++) {
            rowKind[i] = KIND_EMPTY;
        }
        cursor = -1;
        scrollY = 0;
        pending = null;
        dirty = true;
    }

    public void setHeader(String text, Image image) {
        header = text;
        dirty = true;
    }

    /** Sets row {@code row}: kind 0 selectable, 1 text; text may be null where there are images. */
    public void addText(int row, int kind, String text, Image[] images, int action) {
        setRow(row, kind == 0 ? KIND_OPTION : KIND_TEXT, text, null, action);
        // Set after setRow, which clears the images.
        rowImages[row] = images;
    }

    /** Sets row {@code row} to a selectable option with an icon. */
    public void addOption(int row, int kind, String text, SpriteAnimation icon, int action) {
        setRow(row, KIND_OPTION, text, icon, action);
    }

    /** Sets row {@code row} to a choice among the values, changed with left/right. */
    public void addChoice(int row, String label, SpriteAnimation icon, String[] values, Image[] images, int action) {
        setRow(row, KIND_CHOICE, label, icon, action);
        rowValues[row] = values;
    }

    private void setRow(int row, int rKind, String text, SpriteAnimation icon, int action) {
        rowKind[row] = rKind;
        rowText[row] = text;
        rowImages[row] = null;
        rowIcon[row] = icon;
        rowAction[row] = action;
        rowValues[row] = null;
        rowValue[row] = 0;
        dirty = true;
    }

    public void setValue(int row, int value) {
        // Rows past the end are ignored and read back as 0.
        if (row < rowKind.length) {
            rowValue[row] = value;
        }
    }

    public int getValue(int row) {
        return row < rowKind.length ? rowValue[row] : 0;
    }

    public void setLocked(int row, int locked) {
        if (row < rowKind.length) {
            rowLocked[row] = locked != 0;
        }
    }

    /** Extra empty space of {@code height} pixels below the rows (set, not added up). */
    public void addSpacer(int height) {
        spacer = height;
        dirty = true;
    }

    /** Puts command {@code command} on soft key {@code side} (0 left, 1 right) while this screen is shown. */
    public void setSoftKey(int command, int side) {
        // Shown only from the next reset(); side must be 0 or 1.
        softKeys[side] = command;
    }

    public void setFont(Font font) {
        this.font = font;
        dirty = true;
    }

    public void setIndex(int index) {
        cursor = index;
    }

    /** Kept for the callers; the layout does not depend on it. */
    public void setLayout(int mode) {
        layout = mode;
    }

    /** Lays the content out in a box of w x h. */
    public void setSize(int w, int h) {
        boxW = w;
        boxH = h;
        dirty = true;
    }

    /** The height of the content as laid out, at most the box height. */
    public int getHeight() {
        doLayout();
        return Math.min(boxH, top() + headerH + contentH + (kind == 2 ? BORDER : 0));
    }

    /** Shown anew: scrolled to the top, cursor on the first selectable row, soft keys published. */
    public void reset() {
        scrollY = 0;
        pending = null;
        // An unlocked row is preferred; a screen with only locked rows starts on the first locked
        // one.
        cursor = firstSelectable(true);
        if (cursor < 0) {
            cursor = firstSelectable(false);
        }
        cursorIndex = Math.max(cursor, 0);
        // Soft keys are cleared first; a side left at -1 shows no command.
        AppResources.clearSoftKeys();
        for (int side = 0; side < 2; side++) {
            if (softKeys[side] >= 0) {
                AppResources.setSoftKey(softKeys[side], side);
            }
        }
    }

    /** Event type 0: a key pressed; 3: a command from a soft key. */
    public void handleKey(int keyCode, int eventType) {
        int action;
        // A soft-key command other than 0 is passed on unchanged; command 0 is taken as select.
        if (eventType == 3 && keyCode != 0) {
            pending = new int[] {0, keyCode};
            return;
        } else if (eventType == 3) {
            action = 53; // the select command fires the row, as the fire key does
        } else if (eventType == 0) {
            action = AppResources.getKeyAction(keyCode);
        } else {
            return;
        }
        doLayout();
        // The cursor may be -1 or set by setIndex to a row that cannot be selected, so it is moved
        // to the first selectable row (locked or not) before acting.
        if (!isSelectable(cursor)) {
            cursor = firstSelectable(false);
        }
        if (action == 50 || action == 56) {
            int step = action == 50 ? -1 : 1;
            // With no selectable row, up and down scroll the page by three text lines instead.
            if (cursor < 0) {
                scrollY += step * 3 * textFont().getHeight();
                clampScroll();
            } else {
                int row = cursor;
                do {
                    // The loop wraps around, and adding the row count keeps the remainder
                    // non-negative when stepping back: row 0, step -1, 5 rows gives (0 - 1 + 5) %
                    // 5 = 4. It always ends because the cursor row itself is selectable.
                    row = (row + step + rowKind.length) % rowKind.length;
                } while (!isSelectable(row));
                cursor = row;
                cursorIndex = row;
                showCursor();
            }
        } else if (cursor >= 0 && !rowLocked[cursor]) {
            if (rowKind[cursor] == KIND_CHOICE && (action == 52 || action == 54 || action == 53)) {
                // n is at least 1, so the modulo never divides by zero; a choice with null or no
                // values keeps value 0.
                int n = rowValues[cursor] == null ? 1 : Math.max(rowValues[cursor].length, 1);
                // Adding n - 1 steps back one place modulo n: with 3 values, 0 goes to 2. The fire
                // action advances the value as right does.
                rowValue[cursor] = (rowValue[cursor] + (action == 52 ? n - 1 : 1)) % n;
                // Only one event is held; a second key before update() replaces the first.
                pending = new int[] {1, rowAction[cursor]};
            } else if (action == 53) {
                pending = new int[] {1, rowAction[cursor]};
            }
        }
    }

    /** The pending event, once: {0, command} or {1, row action}; null if none. */
    public int[] update(int delta) {
        int[] event = pending;
        pending = null;
        return event;
    }

    /** Draws the screen with its box's top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        doLayout();
        int sw = AppResources.getWidth();
        int sh = AppResources.getHeight();
        boolean hasRows = false;
        for (int i = 0; i < rowKind.length; i++) {
            hasRows |= rowKind[i] != KIND_EMPTY;
        }
        // A page at the top of the screen paints the background; overlays (header only) do not
        boolean page = kind != 2 && y == 0 && (hasRows || softKeys[0] >= 0 || softKeys[1] >= 0);
        if (page) {
            drawBackground(g);
        }
        g.setClip(x, y, boxW, boxH);
        if (kind == 2) {
            g.setColor(POPUP_EDGE);
            g.fillRect(x, y, boxW, boxH);
            g.setColor(POPUP_FILL);
            g.fillRect(x + BORDER, y + BORDER, boxW - 2 * BORDER, boxH - 2 * BORDER);
        }
        int left = x + margin();
        int inner = innerWidth();
        int top = y + top();

        // Header
        Font hf = headerFont();
        g.setFont(hf);
        g.setColor(TITLE);
        if (headerLines != null) {
            for (int i = 0; i < headerLines.length; i++) {
                g.drawString(headerLines[i], left + inner / 2, top + GAP + i * hf.getHeight(), TOP_CENTER);
            }
            if (page) {
                g.setColor(LINE);
                g.drawLine(left, top + headerH - 2, left + inner - 1, top + headerH - 2);
            }
        }

        // Rows, clipped to the body and scrolled
        int bodyTop = top + headerH;
        int bodyH = bodyHeight();
        // Narrows the box clip to the body, so scrolled rows never cover the header.
        g.clipRect(x, bodyTop, boxW, bodyH);
        int base = bodyTop - scrollY;
        // Short content is centred vertically: a 100 px body with 60 px of rows moves them down by
        // 20.
        if ((align == 3 || kind == 2) && contentH < bodyH) {
            base += (bodyH - contentH) / 2;
        }
        for (int r = 0; r < rowKind.length; r++) {
            int ry = base + rowY[r];
            // Rows wholly above or below the body are skipped.
            if (rowKind[r] == KIND_EMPTY || ry + rowH[r] <= bodyTop || ry >= bodyTop + bodyH) {
                continue;
            }
            if (rowKind[r] == KIND_TEXT) {
                drawTextRow(g, r, left, ry, inner);
            } else {
                drawSelectable(g, r, left, ry, inner);
            }
        }

        // Scroll marks
        g.setClip(x, y, boxW, boxH);
        int maxScroll = Math.max(0, contentH - bodyH);
        if (scrollY > 0) {
            drawMark(g, upIcon, left + inner, bodyTop, true);
        }
        if (scrollY < maxScroll) {
            drawMark(g, downIcon, left + inner, bodyTop + bodyH, false);
        }
        // Leaves the full-screen clip and the default font and colour for whatever is drawn next.
        g.setClip(0, 0, sw, sh);
        g.setFont(menuFont);
        g.setColor(TEXT);
    }

    private void drawTextRow(Graphics g, int r, int left, int ry, int inner) {
        Image[] images = rowImages[r];
        int yy = ry;
        if (images != null) {
            int total = 0;
            int tallest = 0;
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    total += images[i].getWidth() + GAP;
                    tallest = Math.max(tallest, images[i].getHeight());
                }
            }
            // total counts a GAP after every image, and adding GAP back cancels the last one. Two
            // 20 px images with GAP 4 give total 48; in a 100 px row they start 28 px in, leaving
            // 28 on each side of the 44 px they take.
            int ix = align == 0 ? left : left + (inner - total + GAP) / 2;
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    g.drawImage(images[i], ix, yy, TOP_LEFT);
                    ix += images[i].getWidth() + GAP;
                }
            }
            yy += tallest + GAP;
        }
        String[] lines = rowLines[r];
        if (lines != null) {
            Font f = textFont();
            g.setFont(f);
            g.setColor(TEXT);
            for (int i = 0; i < lines.length; i++) {
                if (align == 0) {
                    g.drawString(lines[i], left, yy, TOP_LEFT);
                } else {
                    g.drawString(lines[i], left + inner / 2, yy, TOP_CENTER);
                }
                yy += f.getHeight();
            }
        }
    }

    private void drawSelectable(Graphics g, int r, int left, int ry, int inner) {
        // The 2 px reserved in the row height are left undrawn, as a gap between bars.
        int h = rowH[r] - 2;
        boolean selected = r == cursor;
        if (selected) {
            g.setColor(BAR);
            g.fillRect(left, ry, inner, h);
            g.setColor(BAR_EDGE);
            g.drawRect(left, ry, inner - 1, h - 1);
        }
        int tx = left + PAD;
        SpriteAnimation icon = rowIcon[r];
        if (icon != null) {
            // Sequence 2 shows a locked row, 1 the selected one, 0 the others.
            icon.setSequence(rowLocked[r] ? 2 : selected ? 1 : 0, true, true);
            icon.draw(g, tx + icon.getAnchorX(), ry + (h - icon.getBoundsHeight()) / 2 + icon.getAnchorY());
            tx += iconWidth(icon) + PAD;
        }
        int right = left + inner - PAD;
        Font f = textFont();
        g.setFont(f);
        if (rowKind[r] == KIND_CHOICE) {
            // [label:]  < value >  at the right end
            int rw = markWidth(rightIcon);
            // The value is centred between the arrows. With no arrow icons markWidth is 9, so for
            // valueW 30 the choice takes 9 + 30 + 8 + 9 = 56 px and the value is centred at right
            // - 9 - 19 = right - 28.
            int vx = right - rw - (valueW + 2 * GAP) / 2;
            int cy = ry + h / 2;
            drawArrow(g, leftIcon, right - choiceWidth(), cy, true);
            drawArrow(g, rightIcon, right - rw + 2, cy, false);
            String[] values = rowValues[r];
            if (values != null && rowValue[r] >= 0 && rowValue[r] < values.length && values[rowValue[r]] != null) {
                g.setColor(rowLocked[r] ? LOCKED : TITLE);
                g.drawString(values[rowValue[r]], vx, cy - f.getHeight() / 2, TOP_CENTER);
            }
            // The label gets only the space left of the choice, matching the width it was wrapped
            // to.
            right -= choiceWidth();
        }
        String[] lines = rowLines[r];
        if (lines != null) {
            g.setColor(rowLocked[r] ? LOCKED : TEXT);
            int yy = ry + (h - lines.length * f.getHeight()) / 2;
            for (int i = 0; i < lines.length; i++) {
                if (align == 0) {
                    g.drawString(lines[i], tx, yy, TOP_LEFT);
                } else {
                    g.drawString(lines[i], (tx + right) / 2, yy, TOP_CENTER);
                }
                yy += f.getHeight();
            }
        }
    }

    // The arrow of a choice, its box's left edge at x, centred on cy
    private static void drawArrow(Graphics g, SpriteAnimation icon, int x, int cy, boolean pointsLeft) {
        if (icon != null) {
            icon.draw(g, x + icon.getAnchorX(), cy - icon.getBoundsHeight() / 2 + icon.getAnchorY());
            return;
        }
        g.setColor(TITLE);
        int tip = pointsLeft ? x + 1 : x + 6;
        int back = pointsLeft ? x + 6 : x + 1;
        g.fillTriangle(tip, cy, back, cy - 4, back, cy + 4);
    }

    // A scroll mark at the right edge, below (up) or above (down) the given y
    private static void drawMark(Graphics g, SpriteAnimation icon, int right, int y, boolean up) {
        // An icon of zero width falls back to the drawn triangle.
        if (icon != null && icon.getBoundsWidth() > 0) {
            int my = up ? y : y - icon.getBoundsHeight();
            icon.draw(g, right - icon.getBoundsWidth() + icon.getAnchorX(), my + icon.getAnchorY());
            return;
        }
        g.setColor(TITLE);
        int cx = right - 6;
        if (up) {
            g.fillTriangle(cx, y + 1, cx - 5, y + 7, cx + 5, y + 7);
        } else {
            g.fillTriangle(cx, y - 2, cx - 5, y - 8, cx + 5, y - 8);
        }
    }

    private static int markWidth(SpriteAnimation icon) {
        // The drawn fallback arrow spans 7 px; 2 px more keep it off the value.
        return (icon != null ? icon.getBoundsWidth() : 7) + 2;
    }

    // Width of the arrows and the value of a choice row
    private int choiceWidth() {
        return markWidth(leftIcon) + valueW + 2 * GAP + markWidth(rightIcon);
    }

    private static int iconWidth(SpriteAnimation icon) {
        if (icon == null) {
            return 0;
        }
        // The width is taken from sequence 0 and the icon is left on it; drawSelectable sets its
        // own sequence before drawing.
        icon.setSequence(0, true, true);
        return icon.getBoundsWidth();
    }

    private Font textFont() {
        return font != null ? font : menuFont;
    }

    private Font headerFont() {
        return font != null ? font : titleFont;
    }

    private int margin() {
        return kind == 2 ? BORDER + MARGIN : MARGIN;
    }

    private int top() {
        return kind == 2 ? BORDER : 0;
    }

    private int innerWidth() {
        // At least 8 px, so wrapping always has a positive width.
        return Math.max(boxW - 2 * margin(), 8);
    }

    private int bodyHeight() {
        // The soft-key strip is kept free only when the box is as tall as the screen; a popup
        // keeps its bottom border free instead.
        int reserve = kind == 2 ? BORDER : boxH >= AppResources.getHeight() ? SOFT_KEYS : 0;
        return Math.max(boxH - top() - headerH - reserve, 0);
    }

    private void doLayout() {
        // Cursor, values, locks and soft keys do not set dirty, because none of them changes row
        // sizes.
        if (!dirty) {
            return;
        }
        dirty = false;
        int inner = innerWidth();
        Font hf = headerFont();
        headerLines = header == null ? null : wrap(header, hf, inner);
        // Two header lines at 12 px give 24 + 8 = 32.
        headerH = headerLines == null ? 0 : headerLines.length * hf.getHeight() + 2 * GAP;

        Font f = textFont();
        int n = rowKind.length;
        rowLines = new String[n][];
        rowY = new int[n];
        rowH = new int[n];
        // One width for all choice rows, the widest value of any of them, so arrows line up across
        // rows and switching values never needs a new layout.
        valueW = 0;
        for (int r = 0; r < n; r++) {
            if (rowKind[r] == KIND_CHOICE && rowValues[r] != null) {
                for (int i = 0; i < rowValues[r].length; i++) {
                    if (rowValues[r][i] != null) {
                        valueW = Math.max(valueW, f.stringWidth(rowValues[r][i]));
                    }
                }
            }
        }
        int yy = 0;
        for (int r = 0; r < n; r++) {
            rowY[r] = yy;
            String text = rowText[r];
            if (rowKind[r] == KIND_TEXT) {
                int h = 0;
                if (rowImages[r] != null) {
                    for (int i = 0; i < rowImages[r].length; i++) {
                        if (rowImages[r][i] != null) {
                            h = Math.max(h, rowImages[r][i].getHeight() + GAP);
                        }
                    }
                }
                if (text != null) {
                    rowLines[r] = wrap(text, f, inner);
                    h += rowLines[r].length * f.getHeight();
                }
                // A text row with neither images nor text takes no height; otherwise GAP is left
                // below it.
                rowH[r] = h > 0 ? h + GAP : 0;
            } else if (rowKind[r] != KIND_EMPTY) {
                int iw = iconWidth(rowIcon[r]);
                int avail = inner - 2 * PAD - (iw > 0 ? iw + PAD : 0);
                if (rowKind[r] == KIND_CHOICE) {
                    avail -= choiceWidth();
                    // The colon is added before wrapping so its width is counted.
                    text = text == null ? null : text + ":";
                }
                rowLines[r] = text == null ? null : wrap(text, f, avail);
                int th = rowLines[r] == null ? 0 : rowLines[r].length * f.getHeight();
                int ih = rowIcon[r] == null ? 0 : rowIcon[r].getBoundsHeight();
                // At least one text line tall, plus padding and 2 px kept free below the bar. A 12
                // px font with one line and no icon gives 12 + 6 + 2 = 20.
                rowH[r] = Math.max(Math.max(th, ih), f.getHeight()) + 2 * PAD + 2;
            }
            yy += rowH[r];
        }
        contentH = yy + spacer;
        clampScroll();
    }

    /** Splits text into lines no wider than width, breaking at any character and at the two characters \n. */
    private static String[] wrap(String text, Font f, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineW = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // A backslash followed by n in the text breaks the line like a newline; a lone
            // backslash is kept as a character.
            boolean escaped = c == '\\' && i + 1 < n && text.charAt(i + 1) == 'n';
            if (escaped || c == '\n') {
                if (escaped) {
                    i++;
                }
                lines.addElement(line.toString());
                line.setLength(0);
                lineW = 0;
                continue;
            }
            if (c == '\r') {
                continue;
            }
            int cw = f.charWidth(c);
            // A break happens only on a non-empty line, so a character wider than the whole width
            // still goes on a line of its own and the loop cannot stall. A space that causes the
            // break is dropped.
            if (lineW + cw > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineW = 0;
                if (c == ' ') {
                    continue;
                }
            }
            line.append(c);
            lineW += cw;
        }
        // A trailing empty line is not added, so text ending in a break gets no blank last line
        // and empty text gives no lines. Blank lines between two breaks are kept.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private boolean isSelectable(int row) {
        return row >= 0 && row < rowKind.length && (rowKind[row] == KIND_OPTION || rowKind[row] == KIND_CHOICE);
    }

    private int firstSelectable(boolean unlocked) {
        for (int r = 0; r < rowKind.length; r++) {
            if (isSelectable(r) && !(unlocked && rowLocked[r])) {
                return r;
            }
        }
        return -1;
    }

    // Scrolls so that the cursor row is in view; the first and last rows scroll to the ends
    private void showCursor() {
        int bodyH = bodyHeight();
        int last = -1;
        for (int r = 0; r < rowKind.length; r++) {
            if (isSelectable(r)) {
                last = r;
            }
        }
        // The first and last selectable rows scroll fully to the ends, so text rows above or below
        // them and the spacer come into view. contentH is more than enough; clampScroll cuts it to
        // the maximum.
        if (cursor == firstSelectable(false)) {
            scrollY = 0;
        } else if (cursor == last) {
            scrollY = contentH;
        } else if (rowY[cursor] < scrollY) {
            scrollY = rowY[cursor];
        } else if (rowY[cursor] + rowH[cursor] > scrollY + bodyH) {
            scrollY = rowY[cursor] + rowH[cursor] - bodyH;
        }
        clampScroll();
    }

    private void clampScroll() {
        // The lower bound wins, so content shorter than the body stays at 0. Example: contentH 150
        // in a 100 px body allows 0 to 50.
        scrollY = Math.max(0, Math.min(scrollY, contentH - bodyHeight()));
    }
}
