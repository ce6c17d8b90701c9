package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the play field (floors, bricks, paddles, ball, items, shots), its effects and HUD,
 * and the big numbers and the rank gauge of the result screens. Art is plain shapes.
 */
public final class GameRenderer {
    public static SpriteAnimation digits, bigDigits;
    public static Image[][] itemIcons;
    /**
     * 17 entries, one for each colour in COLORS. init makes it the identity, so index i starts as
     * colour i.
     */
    public static int[] paletteMap = new int[17];
    public static int levelTheme;

    // Bounds-only sprites: their bounds give the digit cell (width, height)
    private static final int DIGITS_RES = 1310720;
    private static final int BIG_DIGITS_RES = 1310721;

    // Brick colours; paletteMap indexes this table
    private static final int[] COLORS = {0xE83838, 0xF08A24, 0xF2D22E, 0x8ED63A, 0x2EB84E, 0x24B8A0, 0x3CD6E8,
        0x4A9CF0, 0x3A5AE0, 0x6A48D8, 0xA048D0, 0xE04AB8, 0xF47A9A, 0xA86A3A, 0x9AA040, 0xF0A080, 0xB8A8F0};
    // Field backgrounds by level theme
    private static final int[] THEMES = {0x0E1A38, 0x241236, 0x0C2A22, 0x2A1414, 0x12262E, 0x22222A};
    // Items: capsule colour and mark
    private static final int[] ITEM_COLORS = {0x3A8CE0, 0xE86A20, 0x808080, 0x2EA84A, 0xD82828, 0xE0781C, 0x404048,
        0xB040C0, 0xF04818, 0x2A7AB0, 0xC8A020, 0x8C5030, 0x20A8B8, 0x808080, 0x808080, 0x30A060, 0x208850,
        0x4868D8, 0x884CB8, 0xE0406C, 0x6C3CA8, 0x707888};
    /**
     * Indexed by item kind, like ITEM_COLORS: both have 22 entries and must stay the same length.
     */
    private static final String[] ITEM_MARKS = {"S", "F", "?", "C", "L", "M", "B", "P", "X", "A", "T", "R", "O",
        "?", "?", "2", "4", "E", "N", "+1", "Z", "?"};
    // Seven-segment masks of the digits (bits: top, upper right, lower right, bottom, lower left, upper left, middle)
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /**
     * Four badge colours, each one shared by four rank icons (icon / 4).
     */
    private static final int[] BADGES = {0xCD8A4A, 0xC8CCD4, 0xF5CF3A, 0x9FE4F0};

    private static final Random rnd = new Random();
    private static int clock;
    private static int fieldY;

    // Particles, in field pixels relative to the world origin (so they scroll with the camera)
    private static final int PARTS = 48;
    private static final int[] partX = new int[PARTS], partY = new int[PARTS], partVX = new int[PARTS],
        partVY = new int[PARTS], partLife = new int[PARTS], partColor = new int[PARTS];
    private static int nextPart;
    // Rising texts ("+100", "x3"); world pops scroll with the field, the others sit by the HUD line
    private static final int POPS = 8;
    private static final String[] popText = new String[POPS];
    private static final int[] popX = new int[POPS], popY = new int[POPS], popLife = new int[POPS],
        popColor = new int[POPS];
    private static final boolean[] popWorld = new boolean[POPS];
    private static int nextPop;

    private static int flashColor, flashTime, flashLength;
    private static int shakeTime, shakeLength, shakePower;
    private static int bannerTime, timeBlink;
    private static int lastScore, lastBrickX, lastBrickY;
    private static boolean brickPending;
    private static Image shade;
    private static int shadeColor;

    public static void init(int w, int h) {
        for (int i = 0; i < paletteMap.length; i++) {
            paletteMap[i] = i;
        }
        // Only the bounds of these frames are used, as the digit cell for drawNumber.
        digits = new SpriteAnimation(SpriteAnimation.loadFrame(DIGITS_RES), true);
        bigDigits = new SpriteAnimation(SpriteAnimation.loadFrame(BIG_DIGITS_RES), true);
        itemIcons = new Image[ITEM_MARKS.length][];
        for (int k = 0; k < ITEM_MARKS.length; k++) {
            itemIcons[k] = new Image[] {makeIcon(k)};
        }
    }

    /** Steps 0..3 of the loading before play; the first one resets the effects. */
    public static void loadSprites(int step) {
        if (step == 0) {
            clearFlash();
            for (int i = 0; i < PARTS; i++) {
                partLife[i] = 0;
            }
            for (int i = 0; i < POPS; i++) {
                popLife[i] = 0;
            }
            bannerTime = 0;
            timeBlink = 0;
            // Synced so the first score event of a level does not pop the whole score as a gain.
            lastScore = GameState.score;
        }
    }

    /** A capsule in the item's colour with its mark, the key colour made transparent. */
    private static Image makeIcon(int kind) {
        final int w = 20, h = 12, key = 0xFF00FF;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(key);
        g.fillRect(0, 0, w, h);
        int c = ITEM_COLORS[kind];
        g.setColor(darker(c));
        g.fillRoundRect(0, 0, w, h, 10, 10);
        g.setColor(c);
        g.fillRoundRect(1, 1, w - 2, h - 2, 8, 8);
        g.setColor(lighter(c));
        g.drawLine(4, 2, w - 5, 2);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        // Puts the baseline so that the mark sits about midway in the 12 px capsule.
        int base = (h + f.getBaselinePosition() * 3 / 4) / 2 + 1;
        g.setColor(0x202020);
        g.drawString(ITEM_MARKS[kind], w / 2 + 1, base + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(ITEM_MARKS[kind], w / 2, base, Graphics.BASELINE | Graphics.HCENTER);
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            // The key colour is matched with a margin rather than exactly; every other pixel is
            // forced opaque.
            if ((p >> 16 & 0xFF) > 0xE0 && (p >> 8 & 0xFF) < 0x20 && (p & 0xFF) > 0xE0) {
                rgb[i] = 0;
            } else {
                rgb[i] = p | 0xFF000000;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ---------------------------------------------------------------- play field

    public static void render(Graphics g, int w, int h) {
        int cols = GameState.gridWidth, rows = GameState.gridHeight;
        int fieldW = GameState.cellToScreenX(cols) - GameState.cellToScreenX(0);
        int fieldH = GameState.cellToScreenY(rows);
        // The field is centred vertically but never starts above the screen's top.
        fieldY = Math.max(0, (h - fieldH) / 2);
        int left = GameState.screenLeft, right = GameState.screenRight;
        // Falls back to a field centred on the screen while GameState has no valid bounds.
        if (right <= left) {
            left = (w - fieldW) / 2;
            right = left + fieldW;
        }
        g.setClip(0, 0, w, h);
        g.setColor(0x080A12);
        g.fillRect(0, 0, w, h);

        int sx = 0, sy = 0;
        if (shakeTime > 0 && shakeLength > 0) {
            // The amplitude shrinks as the shake runs out. For example, power 6 at full time gives
            // a = 4, so offsets run -4..4; near the end a = 1 gives -1..1.
            int a = 1 + shakePower * shakeTime / shakeLength / 2;
            sx = rnd.nextInt() % (a + 1);
            sy = rnd.nextInt() % (a + 1);
        }
        // The same shift is undone exactly below; everything between draws in field coordinates.
        g.translate(sx, fieldY + sy);
        // walls
        g.setColor(0x5A6478);
        g.fillRect(left - 4, -2, 4, fieldH + 4);
        g.fillRect(right, -2, 4, fieldH + 4);
        g.setColor(0x9AA4B8);
        g.drawLine(left - 3, -2, left - 3, fieldH + 1);
        g.drawLine(right + 1, -2, right + 1, fieldH + 1);

        g.setClip(left, 0, right - left, fieldH);
        drawBackground(g, left, right, fieldH);
        drawFloors(g, fieldH);
        drawObjects(g);
        drawEffects(g);
        g.translate(-sx, -fieldY - sy);
        g.setClip(0, 0, w, h);

        if (flashTime > 0 && flashLength > 0) {
            // The alpha fades from 0xA0 and is masked to steps of 0x10, so the cached shade image
            // is rebuilt only when the step changes. For example, at half time 0xA0 * 250 / 500 =
            // 0x50.
            int alpha = 0xA0 * flashTime / flashLength & 0xF0;
            overlay(g, alpha << 24 | flashColor, left + sx, fieldY + sy, right - left, fieldH);
            // overlay leaves its own clip set.
            g.setClip(0, 0, w, h);
        }
        drawHud(g, w, h, left, right, fieldH);
    }

    private static void drawBackground(Graphics g, int left, int right, int fieldH) {
        int floorType = GameState.floorType;
        // Floor types 1, 2 and 3 have fixed backgrounds; other floors take the theme from the low
        // byte of levelTheme.
        int bg = floorType == 3 ? 0x180C24 : floorType == 1 || floorType == 2 ? 0x2A220C
            : THEMES[(levelTheme & 0xFF) % THEMES.length];
        g.setColor(bg);
        g.fillRect(left, 0, right - left, fieldH);
        // faint stripes every two cells, fixed to the world so the scroll shows
        g.setColor(bg + 0x0E0E0E);
        int cw = GameState.cellToScreenX(1) - GameState.cellToScreenX(0);
        int ch = GameState.cellToScreenY(1);
        int x0 = GameState.cellToScreenX(0);
        for (int c = 0; c <= GameState.gridWidth; c += 2) {
            g.drawLine(x0 + c * cw, 0, x0 + c * cw, fieldH);
        }
        if (ch > 0) {
            // Java's % can be negative, so the loop starts one period above off. Rows are 4 cells
            // apart, columns 2.
            int off = GameState.toScreenY(0) % (ch * 4);
            for (int y = off - ch * 4; y < fieldH; y += ch * 4) {
                g.drawLine(left, y, right, y);
            }
        }
    }

    private static void drawFloors(Graphics g, int fieldH) {
        int[][] floors = GameState.floors;
        int cur = GameState.currentFloor;
        if (cur < 0 || cur >= floors.length) {
            return;
        }
        // the other floors of the tower, dimmed; not in the levels mode nor on the secret floor
        if (DCWall.gameMode != 2 && cur < GameState.floorCount) {
            int n = Math.min(GameState.floorCount, floors.length);
            for (int f = 0; f < n; f++) {
                if (f != cur) {
                    drawFloor(g, f, true, fieldH);
                }
            }
        }
        drawFloor(g, cur, false, fieldH);
        // the ceiling while there is no way up
        if (GameState.paddleCount == 1) {
            int top = GameState.toScreenY(floors[cur][4]);
            g.setColor(0x9AA4B8);
            // The 1000 px width relies on the field clip to cut it.
            g.fillRect(0, top, 1000, 2);
        }
    }

    private static void drawFloor(Graphics g, int f, boolean dim, int fieldH) {
        int[] floor = GameState.floors[f];
        int top = GameState.toScreenY(floor[4]);
        // Skips floors wholly outside the field. The top test assumes a floor is no taller than
        // the field.
        if (top >= fieldH || top + fieldH <= 0) {
            return;
        }
        int cw = GameState.cellToScreenX(1) - GameState.cellToScreenX(0);
        int ch = GameState.cellToScreenY(1);
        int[] bricks = GameState.bricks;
        // floor[7] is the first brick index and floor[1] the count, both clamped to the bricks
        // array.
        int first = Math.max(0, floor[7]);
        int end = Math.min(bricks.length, first + Math.max(0, floor[1]));
        for (int i = first; i < end; i++) {
            int v = bricks[i];
            int shape = GameState.brickShape(v);
            if (!GameState.isAlive(v) || shape == 0) {
                continue;
            }
            int x = GameState.cellToScreenX(GameState.brickX(v));
            int y = top + GameState.cellToScreenY(GameState.brickY(v));
            // Shape 1 is one cell, 2 is two cells wide, 3 is two wide and two high.
            int bw = shape == 1 ? cw : 2 * cw;
            int bh = shape == 3 ? 2 * ch : ch;
            if (y + bh > 0 && y < fieldH) {
                drawBrick(g, v, x, y, bw, bh, dim);
            }
        }
    }

    private static int brickColor(int v) {
        int type = GameState.brickType(v);
        switch (type) {
            case 1:
                return 0xFFD040;
            case 2:
                return 0x9098A8;
            case 6:
                return (clock / 150 & 1) == 0 ? 0x40E0FF : 0xC060FF;
            default:
                int idx = (GameState.brickColor(v) + (levelTheme & 0xFF)) % paletteMap.length;
                return COLORS[paletteMap[idx] % COLORS.length];
        }
    }

    private static void drawBrick(Graphics g, int v, int x, int y, int w, int h, boolean dim) {
        int type = GameState.brickType(v);
        // Bits 12..14 hold the animation: 1 and 2 flash white, 3 flickers, 4 turns brown.
        int anim = v >> 12 & 7;
        int hits = GameState.brickHits(v);
        int c = brickColor(v);
        if (anim == 1 || anim == 2) {
            c = 0xFFFFFF;
        } else if (anim == 3) {
            c = (clock / 80 & 1) == 0 ? 0xFF6010 : 0xFFC020;
        } else if (anim == 4) {
            c = 0x603018;
        }
        if (dim) {
            // Halves each channel; the mask stops bits sliding into the next channel. For example,
            // 0xE83838 becomes 0x741C1C.
            c = c >> 1 & 0x7F7F7F;
        }
        g.setColor(c);
        // One pixel is left free on the right and bottom as the gap between bricks.
        g.fillRect(x, y, w - 1, h - 1);
        g.setColor(lighter(c));
        g.drawLine(x, y, x + w - 2, y);
        g.drawLine(x, y, x, y + h - 2);
        int dark = darker(c);
        g.setColor(dark);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        // Dimmed and animating bricks get no marks.
        if (dim || anim != 0) {
            return;
        }
        int cx = x + (w - 1) / 2, cy = y + (h - 1) / 2;
        switch (type) {
            case 1: // second paddle inside
                g.setColor(0x604010);
                g.fillRect(x + 3, cy - 1, w - 7, 3);
                break;
            case 2: // metal: rivets
                g.setColor(0x404858);
                g.fillRect(x + 2, y + 2, 2, 2);
                g.fillRect(x + w - 5, y + h - 5, 2, 2);
                g.setColor(0xFFFFFF);
                g.drawLine(x + 2, y + h - 4, x + w - 5, y + 2);
                break;
            case 4:
            case 13: // hard: a frame until hit once
                g.setColor(hits > 0 ? 0xFFFFFF : dark);
                g.drawRect(x + 2, y + 2, w - 6, h - 6);
                if (hits == 0) {
                    g.drawLine(x + 2, y + 2, cx, y + h - 3);
                }
                break;
            case 5:
            case 14: // strong: one pip a hit left, cracks for the hits taken
                g.setColor(0xFFFFFF);
                for (int i = 0; i < hits; i++) {
                    g.fillRect(cx - 4 + 3 * i, cy - 1, 2, 2);
                }
                g.setColor(dark);
                if (hits < 3) {
                    g.drawLine(x + 1, y + 2, cx, cy);
                }
                if (hits < 2) {
                    g.drawLine(x + w - 3, y + h - 3, cx, cy);
                }
                break;
            case 6: // warp
                g.setColor(0xFFFFFF);
                g.drawArc(cx - 3, cy - 3, 6, 6, 0, 360);
                break;
            case 7:
            case 8:
            case 9:
            case 10: { // snake head: eyes towards where it goes
                // 7 up, 8 down, 9 left, 10 right.
                int dx = type == 9 ? -1 : type == 10 ? 1 : 0;
                int dy = type == 7 ? -1 : type == 8 ? 1 : 0;
                int ex = dy != 0 ? w / 5 : 0, ey = dx != 0 ? h / 5 : 0;
                g.setColor(0xFFFFFF);
                g.fillRect(cx + dx * w / 4 - ex - 1, cy + dy * h / 4 - ey - 1, 3, 3);
                g.fillRect(cx + dx * w / 4 + ex - 1, cy + dy * h / 4 + ey - 1, 3, 3);
                g.setColor(0);
                g.fillRect(cx + dx * w / 4 - ex, cy + dy * h / 4 - ey, 1, 1);
                g.fillRect(cx + dx * w / 4 + ex, cy + dy * h / 4 + ey, 1, 1);
                break;
            }
            case 11: // snake body
                g.setColor(lighter(c));
                g.fillArc(cx - 3, cy - 3, 7, 7, 0, 360);
                break;
            default:
                break;
        }
    }

    private static void drawObjects(Graphics g) {
        // The active-item bits of paddle 0 style every paddle.
        int active = GameState.paddles[0][2];
        for (int p = 0; p < GameState.paddles.length; p++) {
            int[] pd = GameState.paddles[p];
            if (pd[1] == 0) {
                continue;
            }
            int x = GameState.toScreenX(pd[4]), y = GameState.toScreenY(pd[5]);
            int w = GameState.toScreenX(pd[4] + pd[14]) - x, h = GameState.toScreenY(pd[5] + pd[15]) - y;
            // pd[1] 0 is no paddle; 2 blinks every 60 ms.
            int body = (active & 0x100000) != 0 ? 0xB050D0 : pd[1] == 2 && (clock / 60 & 1) == 0 ? 0xFFFFFF : 0xB8C4D8;
            g.setColor(0x303848);
            g.fillRoundRect(x, y, w, h, 6, 6);
            g.setColor(body);
            g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
            g.setColor(0xD83030);
            g.fillRect(x + 1, y + 2, 3, h - 4);
            g.fillRect(x + w - 4, y + 2, 3, h - 4);
            g.setColor(0xFFFFFF);
            g.drawLine(x + 5, y + 2, x + w - 6, y + 2);
            if ((active & 8) != 0) { // catch: glue on top
                g.setColor(0x40E060);
                g.fillRect(x + 4, y, w - 8, 2);
            }
            if ((active & 0x10) != 0) { // laser cannons
                g.setColor(0xFF4040);
                for (int i = 1; i <= 3; i++) {
                    g.fillRect(x + w * i / 4 - 1, y - 2, 3, 3);
                }
            }
        }
        for (int n = 0; n < GameState.lasers.length; n++) {
            int[] l = GameState.lasers[n];
            // A negative l[0] marks a live beam, drawn only while paddle 0 is in play.
            if (l[0] < 0 && GameState.paddles[0][1] != 0) {
                int x = GameState.toScreenX(l[1]), y1 = GameState.toScreenY(l[2]), y2 = GameState.toScreenY(l[3]);
                if (y2 < y1) {
                    g.setColor((clock / 50 & 1) == 0 ? 0xFF3030 : 0xFF90B0);
                    g.fillRect(x - 1, y2, 3, y1 - y2);
                    g.setColor(0xFFFFFF);
                    g.drawLine(x, y2, x, y1);
                }
            }
        }
        for (int n = 0; n < GameState.missiles.length; n++) {
            int[] m = GameState.missiles[n];
            // Phase is in bits 16..23; only phase 0 is drawn.
            if (m[0] < 0 && (m[0] >> 16 & 0xFF) == 0) {
                drawShot(g, GameState.toScreenX(m[2]), GameState.toScreenY(m[3]), 3, 0xF08A24);
            }
        }
        int[] r = GameState.rockets[0];
        if (r[0] < 0) {
            int phase = r[0] >> 16 & 0xFF;
            if (phase == 0) {
                drawShot(g, GameState.toScreenX(r[1]), GameState.toScreenY(r[2]) - 5, 5, 0xA0A8B8);
            } else if (phase == 1) {
                drawShot(g, GameState.toScreenX(r[1]), GameState.toScreenY(r[3]), 5, 0xA0A8B8);
            }
        }
        int[] o = GameState.orbiters[0];
        if (o[0] < 0 && (o[0] >> 16 & 0xFF) < 2) {
            int x = GameState.toScreenX(o[1]), y = GameState.toScreenY(o[2]);
            g.setColor(0x1A6A80);
            g.fillArc(x - 5, y - 5, 11, 11, 0, 360);
            g.setColor((clock / 100 & 1) == 0 ? 0x60F0FF : 0xFFFFFF);
            g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        }
        for (int s = 0; s < GameState.items.length; s++) {
            int[] it = GameState.items[s];
            // blinks in its last two seconds
            if (it[1] == 1 && itemIcons != null && (it[3] < 10000 || (clock / 100 & 1) == 0)) {
                // An out-of-range kind is clamped to a valid icon.
                int kind = Math.max(0, Math.min(itemIcons.length - 1, it[2]));
                g.drawImage(itemIcons[kind][0], GameState.toScreenX(it[4]), GameState.toScreenY(it[5]),
                    Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int[] b = GameState.balls[0];
        if (b[1] != 0) {
            int x = GameState.toScreenX(b[4]), y = GameState.toScreenY(b[5]);
            // Never smaller than 2 px, so the ball stays visible when scaled down.
            int rad = Math.max(2, GameState.toScreenX(b[4] + b[13]) - x);
            int c = 0xF4F4F4;
            if ((active & 0x400) != 0) {
                c = 0xFF5030; // piercing
            } else if ((active & 0x180) != 0) {
                c = COLORS[(clock / 90 & 0xFFFF) % COLORS.length]; // a charge is armed
            }
            if ((active & 0x200) != 0) { // magnet pull
                g.setColor(0x4060A0);
                g.drawArc(x - rad - 2, y - rad - 2, 2 * rad + 4, 2 * rad + 4, 0, 360);
            }
            g.setColor(darker(c));
            g.fillArc(x - rad, y - rad, 2 * rad + 1, 2 * rad + 1, 0, 360);
            g.setColor(c);
            g.fillArc(x - rad + 1, y - rad + 1, 2 * rad - 1, 2 * rad - 1, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillRect(x - rad / 2, y - rad / 2, 2, 2);
        }
    }

    /** A missile or rocket pointing up, its tip at (x, y), with a flickering flame. */
    private static void drawShot(Graphics g, int x, int y, int w, int color) {
        g.setColor((clock / 60 & 1) == 0 ? 0xFFD040 : 0xFF6010);
        g.fillRect(x - w / 2 + 1, y + 2 * w, Math.max(1, w - 2), w);
        g.setColor(color);
        g.fillRect(x - w / 2, y + w / 2, w, 2 * w - w / 2);
        g.setColor(0xE83838);
        g.fillTriangle(x - w / 2, y + w / 2, x + w / 2, y + w / 2, x, y - 1);
    }

    private static void drawEffects(Graphics g) {
        int ox = GameState.toScreenX(0), oy = GameState.toScreenY(0);
        for (int i = 0; i < PARTS; i++) {
            if (partLife[i] > 0) {
                g.setColor(partColor[i]);
                // Converts from 1/16 pixels, offset by the world origin so particles scroll with
                // the field.
                g.fillRect(ox + partX[i] / 16, oy + partY[i] / 16, 2, 2);
            }
        }
        for (int i = 0; i < POPS; i++) {
            if (popLife[i] > 0 && popWorld[i]) {
                // Rises from 0 to 22 px over the 900 ms life.
                int rise = (900 - popLife[i]) / 40;
                drawText(g, popText[i], ox + popX[i] - textWidth(popText[i], 7) / 2, oy + popY[i] - rise, 10, 7,
                    popColor[i]);
            }
        }
    }

    private static void drawHud(Graphics g, int w, int h, int left, int right, int fieldH) {
        // The HUD line sits 22 px above the field, but at least 2 px from the top.
        int y = Math.max(2, fieldY - 22);
        drawText(g, String.valueOf(GameState.score), left, y, 14, 10, 0xFFFFFF);
        int mode = DCWall.gameMode;
        String centre = null;
        int centreColor = 0xFFFFFF;
        if (mode == 3) {
            // timeLeft is in quarter seconds, rounded up to whole seconds. For example, 241 gives
            // 61, shown as "1:01".
            int s = (GameState.timeLeft + 3) / 4;
            centre = s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
            if (s <= 10 || timeBlink > 0) {
                centreColor = (clock / 125 & 1) == 0 ? 0xFF4040 : 0xFFFFFF;
            }
        } else if (mode == 2) {
            centre = String.valueOf(DCWall.currentLevel + 1);
        } else if (GameState.floorCount > 0 && GameState.currentFloor < GameState.floorCount) {
            centre = (GameState.currentFloor + 1) + "/" + GameState.floorCount;
        }
        if (centre != null) {
            drawText(g, centre, (w - textWidth(centre, 10)) / 2, y, 14, 10, centreColor);
        }
        if (mode != 3) {
            String lives = "x" + Math.max(0, GameState.lives);
            int lx = right - textWidth(lives, 10);
            drawText(g, lives, lx, y, 14, 10, 0xFFFFFF);
            g.setColor(0xB8C4D8);
            g.fillRoundRect(lx - 18, y + 4, 15, 6, 4, 4);
        } else if (GameState.floorCount > 0 && GameState.currentFloor < GameState.floorCount) {
            String fl = (GameState.currentFloor + 1) + "/" + GameState.floorCount;
            drawText(g, fl, right - textWidth(fl, 10), y, 14, 10, 0xFFFFFF);
        }
        // items in effect
        int active = GameState.paddles[0][2];
        if (itemIcons != null) {
            int x = left;
            // Bit k of the active mask shows icon k. Kinds below 3, 19 and 21 never show here;
            // each icon takes 22 px.
            for (int k = 3; k < itemIcons.length; k++) {
                if ((active >> k & 1) != 0 && k != 19 && k != 21) {
                    g.drawImage(itemIcons[k][0], x, fieldY + fieldH + 6, Graphics.TOP | Graphics.LEFT);
                    x += 22;
                }
            }
        }
        for (int i = 0; i < POPS; i++) {
            if (popLife[i] > 0 && !popWorld[i]) {
                // popY is relative to the HUD line, and the pop rises 20 px over its 1000 ms life.
                drawText(g, popText[i], popX[i] - textWidth(popText[i], 10) / 2, y + popY[i] + (popLife[i] - 1000) / 50,
                    14, 10, popColor[i]);
            }
        }
        // the floor number for a moment on entering a floor
        if (bannerTime > 0 && centre != null && mode != 3) {
            int bh = 28, adv = 19;
            int bx = (w - textWidth(centre, adv)) / 2, by = fieldY + fieldH / 4;
            drawText(g, centre, bx + 2, by + 2, bh, adv, 0);
            drawText(g, centre, bx, by, bh, adv, 0xFFE070);
        }
    }

    // ---------------------------------------------------------------- numbers and gauge

    /**
     * The rank gauge, 90 x 117 at (x, y): a frame filling from the bottom with value / max,
     * and the rank badge (icon 0..15) with its number.
     */
    public static void drawGauge(Graphics g, int x, int y, int value, int max, int icon) {
        final int w = 90, h = 117;
        if (max <= 0) {
            // With no range the gauge is drawn full.
            max = 1;
            value = 1;
        }
        value = Math.max(0, Math.min(value, max));
        g.setColor(0x2A3F6A);
        g.fillRoundRect(x, y, w, h, 18, 18);
        g.setColor(0xDDE6F4);
        g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 14, 14);
        int inner = h - 12;
        // 105 px of fill space. For example, value 1 of 2 fills 52 px.
        int fill = inner * value / max;
        g.setColor(0x4CB84A);
        g.fillRect(x + 6, y + 6 + inner - fill, w - 12, fill);
        g.setColor(0x8FE08A);
        if (fill > 0) {
            g.fillRect(x + 6, y + 6 + inner - fill, w - 12, 2);
        }
        g.setColor(0x2A3F6A);
        for (int i = 1; i < 4; i++) {
            int ty = y + 6 + inner * i / 4;
            g.drawLine(x + 6, ty, x + 11, ty);
            g.drawLine(x + w - 12, ty, x + w - 7, ty);
        }
        int cx = x + w / 2, cy = y + h / 2, r = 25;
        g.fillArc(cx - r - 3, cy - r - 3, 2 * r + 7, 2 * r + 7, 0, 360);
        // Icons past 15 keep the last badge colour; the number shown is icon + 1.
        int badge = BADGES[Math.max(0, Math.min(3, icon / 4))];
        g.setColor(badge);
        g.fillArc(cx - r, cy - r, 2 * r + 1, 2 * r + 1, 0, 360);
        g.setColor(lighter(badge));
        g.drawArc(cx - r + 4, cy - r + 4, 2 * r - 8, 2 * r - 8, 45, 150);
        String s = String.valueOf(icon + 1);
        drawText(g, s, cx - textWidth(s, 15) / 2, cy - 11, 22, 15, 0x1A2A40);
    }

    /**
     * Draws value with the digit cell of font (its bounds: advance width and height) scaled by
     * scale / 256, in the current colour. y is the top of the unscaled number, which grows around
     * its middle line. centred: x is the centre, except that an x at or past the screen's right
     * edge is taken as a width to centre in (callers pass the screen width); rightAlign: x is the
     * right edge; neither: x is the left edge.
     */
    public static void drawNumber(Graphics g, SpriteAnimation font, int x, int y, int value, int scale, boolean rightAlign,
            boolean centred) {
        int bw = 16, bh = 24;
        if (font != null && font.getBoundsHeight() > 0) {
            bw = font.getBoundsWidth();
            bh = font.getBoundsHeight();
        }
        // scale is in 1/256: 256 draws unscaled, and 512 turns a 24 px cell into 48. The minimum
        // is 5 px high and 4 px apart.
        int h = Math.max(5, bh * scale >> 8);
        int adv = Math.max(4, bw * scale >> 8);
        String s = String.valueOf(value);
        int tw = textWidth(s, adv);
        int sw = AppResources.getWidth();
        if (centred && sw > 0 && x >= sw) {
            // For example, x = 240 on a 240 px screen centres at 120.
            x /= 2;
        }
        int lx = centred ? x - tw / 2 : rightAlign ? x - tw : x;
        // Scaling grows about the middle line. For example, bh 24 at scale 512 starts 12 px above
        // y.
        drawText(g, s, lx, y + (bh - h) / 2, h, adv, g.getColor());
    }

    private static int textWidth(String s, int adv) {
        // The gap after the last glyph is not counted. For example, "123" at adv 10 is 30 - 1 = 29
        // px.
        return s.length() * adv - Math.max(1, adv / 6);
    }

    /** Digits and + - x / : as segment shapes, h high, adv apart. */
    private static void drawText(Graphics g, String s, int x, int y, int h, int adv, int color) {
        g.setColor(color);
        int gw = adv - Math.max(1, adv / 6);
        // The stroke is about h / 7. For example, h 14 gives 2 px and h 28 gives 4 px.
        int t = Math.max(1, (h + 3) / 7);
        int mid = y + (h - t) / 2;
        for (int i = 0; i < s.length(); i++, x += adv) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                int m = SEGMENTS[ch - '0'];
                // Vertical segments reach past the middle bar by t, so the joints close.
                int upper = mid - y + t, lower = y + h - mid;
                segment(g, m & 1, x, y, gw, t);
                segment(g, m & 2, x + gw - t, y, t, upper);
                segment(g, m & 4, x + gw - t, mid, t, lower);
                segment(g, m & 8, x, y + h - t, gw, t);
                segment(g, m & 16, x, mid, t, lower);
                segment(g, m & 32, x, y, t, upper);
                segment(g, m & 64, x, mid, gw, t);
            } else if (ch == '+' || ch == '-') {
                g.fillRect(x, mid, gw, t);
                if (ch == '+') {
                    g.fillRect(x + (gw - t) / 2, y + h / 4, t, h / 2);
                }
            } else if (ch == ':') {
                g.fillRect(x + (gw - t) / 2, y + h / 4, t, t);
                g.fillRect(x + (gw - t) / 2, y + h * 3 / 4 - t, t, t);
            } else if (ch == 'x' || ch == '/') {
                // The diagonals are drawn t px thick as t shifted one-pixel lines.
                for (int k = 0; k < t; k++) {
                    if (ch == 'x') {
                        g.drawLine(x + k, y + h / 3, x + gw - t + k, y + h - 1);
                        g.drawLine(x + gw - t + k, y + h / 3, x + k, y + h - 1);
                    } else {
                        g.drawLine(x + gw - t + k, y, x + k, y + h - 1);
                    }
                }
            }
        }
    }

    private static void segment(Graphics g, int on, int x, int y, int w, int h) {
        if (on != 0) {
            g.fillRect(x, y, w, h);
        }
    }

    // ---------------------------------------------------------------- effects

    public static void clearFlash() {
        flashTime = 0;
        shakeTime = 0;
    }

    public static void update(int delta) {
        clock += delta;
        flashTime = Math.max(0, flashTime - delta);
        shakeTime = Math.max(0, shakeTime - delta);
        bannerTime = Math.max(0, bannerTime - delta);
        timeBlink = Math.max(0, timeBlink - delta);
        for (int i = 0; i < PARTS; i++) {
            if (partLife[i] > 0) {
                partLife[i] -= delta;
                // Velocity is in 1/16 px per 64 ms. For example, vx 48 over 64 ms moves 3 px.
                partX[i] += partVX[i] * delta / 64;
                partY[i] += partVY[i] * delta / 64;
                partVY[i] += delta / 16; // gravity
            }
        }
        for (int i = 0; i < POPS; i++) {
            popLife[i] = Math.max(0, popLife[i] - delta);
        }
        // Refreshed every frame and cleared with brickPending, so a score pop only follows a brick
        // broken since the last update.
        lastScore = GameState.score;
        brickPending = false;
    }

    public static void onEvent(int type, int a, int b) {
        switch (type & 0xFF) {
            case 10: { // item caught at (a, b)
                // The item kind is in bits 8..15 of type.
                int kind = type >> 8 & 0xFF;
                int x = worldX(a), y = worldY(b);
                burst(x, y, ITEM_COLORS[kind % ITEM_COLORS.length], 8);
                burst(x, y, 0xFFFFFF, 4);
                if (kind == 19) {
                    pop("+1", x, y - 8, 0x60FF80, true);
                }
                break;
            }
            case 34: // brick a destroyed
            case 37: { // brick a damaged
                if (a < 0 || a >= GameState.bricks.length) {
                    break;
                }
                int v = GameState.bricks[a];
                int cur = Math.max(0, Math.min(GameState.currentFloor, GameState.floors.length - 1));
                int cw = GameState.cellToScreenX(1) - GameState.cellToScreenX(0), ch = GameState.cellToScreenY(1);
                int shape = GameState.brickShape(v);
                // The brick's centre, relative to the world origin like the particles.
                int x = GameState.cellToScreenX(GameState.brickX(v)) - GameState.toScreenX(0) + (shape == 1 ? cw : 2 * cw) / 2;
                int y = GameState.toScreenY(GameState.floors[cur][4]) - GameState.toScreenY(0)
                    + GameState.cellToScreenY(GameState.brickY(v)) + (shape == 3 ? ch : ch / 2);
                if ((type & 0xFF) == 34) {
                    burst(x, y, brickColor(v), 7);
                    lastBrickX = x;
                    lastBrickY = y;
                    brickPending = true;
                } else {
                    burst(x, y, 0xFFFFFF, 3);
                }
                break;
            }
            case 35: // combo a on brick b
                if (a > 1) {
                    pop("x" + a, lastBrickX, lastBrickY - 10, 0xFFE040, true);
                }
                break;
            case 82: { // score (or lives) changed
                int gained = GameState.score - lastScore;
                lastScore = GameState.score;
                if (gained > 0 && brickPending) {
                    pop("+" + gained, lastBrickX, lastBrickY, 0xFFFFFF, true);
                }
                brickPending = false;
                break;
            }
            case 33: { // ball lost
                int[] ball = GameState.balls[0];
                burst(worldX(ball[4]), worldY(ball[5]), 0xFF5030, 10);
                flash(0xFF2020, 500);
                break;
            }
            case 40: // state a begins
                if (a == 11) {
                    flash(0xFFF0A0, 600); // floor cleared
                } else if (a == 9) {
                    flash(0xFF2020, 800); // game over
                }
                break;
            case 64: // bomb
                flash(0xFFFFFF, 500);
                shake(600, 5);
                break;
            case 65: // secret floor cleared
                flash(0xC080FF, 600);
                break;
            case 80: // shake a ms, strength b
                shake(a, b);
                break;
            case 83: // time bonus b (quarter seconds)
            case 84:
            case 85: { // time penalty
                // b is in quarter seconds, rounded up. For example, b = 10 shows "+3"; only 85
                // shows "-".
                String s = ((type & 0xFF) == 85 ? "-" : "+") + (b + 3) / 4;
                pop(s, AppResources.getWidth() / 2, -16, (type & 0xFF) == 85 ? 0xFF5050 : 0x60FF80, false);
                break;
            }
            case 86: // a floor was entered
                bannerTime = 1200;
                break;
            case 87: // time warning
                timeBlink = Math.max(timeBlink, a);
                break;
            default:
                break;
        }
    }

    private static int worldX(int units) {
        return GameState.toScreenX(units) - GameState.toScreenX(0);
    }

    private static int worldY(int units) {
        return GameState.toScreenY(units) - GameState.toScreenY(0);
    }

    private static void burst(int x, int y, int color, int count) {
        for (int n = 0; n < count; n++) {
            int i = nextPart;
            // A ring buffer: when full, the oldest particles are overwritten.
            nextPart = (nextPart + 1) % PARTS;
            partX[i] = x << 4;
            partY[i] = y << 4;
            partVX[i] = rnd.nextInt() % 48;
            // vx runs -47..47 and vy -71..23, so most particles start upward. The life is 350..605
            // ms.
            partVY[i] = rnd.nextInt() % 48 - 24;
            partLife[i] = 350 + (rnd.nextInt() & 0xFF);
            partColor[i] = color;
        }
    }

    private static void pop(String text, int x, int y, int color, boolean world) {
        int i = nextPop;
        nextPop = (nextPop + 1) % POPS;
        popText[i] = text;
        popX[i] = x;
        popY[i] = y;
        popColor[i] = color;
        popWorld[i] = world;
        // World pops live 900 ms and HUD pops 1000 ms; the rise formulas depend on these.
        popLife[i] = world ? 900 : 1000;
    }

    private static void flash(int color, int ms) {
        flashColor = color;
        flashTime = flashLength = ms;
    }

    private static void shake(int ms, int power) {
        // A running shake gives way only to one at least as strong. The power is capped at 6.
        if (ms > 0 && (shakeTime == 0 || power >= shakePower)) {
            shakeTime = shakeLength = ms;
            shakePower = Math.min(power, 6);
        }
    }

    /** Blends argb over a rectangle with a translucent image band (drawRGB does not blend everywhere). */
    private static void overlay(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The 8-row shade is rebuilt only for a new colour or a wider area, then tiled down.
        if (shade == null || shadeColor != argb || shade.getWidth() < w) {
            int[] px = new int[w * 8];
            for (int i = 0; i < px.length; i++) {
                px[i] = argb;
            }
            shade = Image.createRGBImage(px, w, 8, true);
            shadeColor = argb;
        }
        g.setClip(x, y, w, h);
        // The last tile is cut by the clip.
        for (int yy = y; yy < y + h; yy += 8) {
            g.drawImage(shade, x, yy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int lighter(int c) {
        int r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, b = c & 0xFF;
        // Moves each channel a third of the way to white. For example, 0x30 becomes 0x75.
        return (r + (255 - r) / 3) << 16 | (gr + (255 - gr) / 3) << 8 | (b + (255 - b) / 3);
    }

    private static int darker(int c) {
        // Scales each channel to 5/8. For example, 0x80 becomes 0x50.
        return (c >> 16 & 0xFF) * 5 / 8 << 16 | (c >> 8 & 0xFF) * 5 / 8 << 8 | (c & 0xFF) * 5 / 8;
    }
}
