package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: the game canvas and its soft-key commands, key input, texts,
 * resources, record stores, sound and the application's settings.
 *
 * <p>Resource ids are {@code bank << 16 | index}; resource {@code id} is the file
 * {@code /res/<id>} of the jar, and text bank {@code b} is {@code /text<b>.txt}
 * (UTF-8, one {@code index=text} a line).</p>
 */
public final class AppResources {
    /**
     * Set before setActive or anything that paints, since the canvas calls back into it for
     * painting and input.
     */
    private static GameMidlet midlet;
    private static GameScreen canvas;
    private static int width;
    private static int height;
    /**
     * Command ids on the left and right soft key, -1 where a side has none.
     */
    private static final int[] softKeys = {-1, -1};
    private static final String[] commandLabels = new String[32];
    private static final Hashtable textBanks = new Hashtable();
    private static final Hashtable images = new Hashtable();
    private static Player music;
    /**
     * 0 is silent: playSound then plays nothing.
     */
    private static int soundLevel = 3;
    private static int vibration = 3;
    private static TrialScreen trialScreen;
    /**
     * 40 ms a frame caps the loop at 25 frames a second.
     */
    private static final int FRAME_MS = 40;
    private static long lastFrame;

    /** The full-screen canvas the MIDlet paints on; keys go to the MIDlet's handleInput. */
    private static final class GameScreen extends Canvas {
        GameScreen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            midlet.paint(g);
            // The MIDlet may leave a clip behind, so it is reset to let the soft-key labels reach
            // the screen's bottom corners.
            g.setClip(0, 0, getWidth(), getHeight());
            drawSoftKey(g, 0, Graphics.LEFT);
            drawSoftKey(g, 1, Graphics.RIGHT);
        }

        private void drawSoftKey(Graphics g, int side, int anchor) {
            String label = softKeys[side] < 0 ? null : commandLabels[softKeys[side]];
            if (label != null) {
                Font font = Font.getFont(0, Font.STYLE_BOLD, 0);
                int w = font.stringWidth(label) + 6;
                g.setColor(0x203050);
                // The box is 3 px wider than the label on each side and sits on the bottom edge.
                // For example, a 40 px label gets a 46 px box.
                g.fillRect(anchor == Graphics.LEFT ? 0 : getWidth() - w, getHeight() - font.getHeight() - 2, w, font.getHeight() + 2);
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawString(label, anchor == Graphics.LEFT ? 3 : getWidth() - 3, getHeight() - 1, Graphics.BOTTOM | anchor);
            }
        }

        // A soft key is passed on as a key and, where a command sits on its side, as that command.
        protected void keyPressed(int keyCode) {
            midlet.handleInput(keyCode, 0);
            // Key codes -6 and -7 are taken as the left and right soft keys.
            int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
            if (side >= 0 && softKeys[side] >= 0) {
                // The raw key (type 0) always goes first; the command follows as type 3 with the
                // command id in place of a key code.
                midlet.handleInput(softKeys[side], 3);
            }
        }

        protected void keyReleased(int keyCode) {
            midlet.handleInput(keyCode, 1);
        }
    }

    public static void setMidlet(GameMidlet owner) {
        midlet = owner;
    }

    /** Makes the game canvas current, creating it on first use. */
    public static void setActive(boolean active) {
        if (active) {
            if (canvas == null) {
                canvas = new GameScreen();
            }
            // Only activation does anything; false leaves the display as it is.
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    /** Called on the first frame: the screen size is final from here on. */
    public static void initialize() {
        // The canvas must already exist, that is, setActive(true) must have run.
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    public static void notifyState(int state) {
        if (state == 1) {
            setActive(true);
        }
    }

    /** Paints the frame, then keeps the frame loop to one frame each FRAME_MS. */
    public static void requestRepaint() {
        canvas.repaint();
        canvas.serviceRepaints();
        // Time left of the 40 ms slot counted from the end of the last frame. For example, last
        // frame at 1000 and now 1025 gives a 15 ms sleep; a frame that ran over sleeps not at all.
        long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // Taken after the sleep, so the next slot starts where this one really ended.
        lastFrame = System.currentTimeMillis();
    }

    public static void suspend() {
        stopMusic();
    }

    public static void release() {
        // Images are reloaded from the jar by loadImage on their next use.
        images.clear();
    }

    public static void shutdown() {
        stopMusic();
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getFontHeight() {
        return MenuScreen.menuFont.getHeight();
    }

    /** Maps a key to 50 up, 52 left, 53 fire, 54 right, 56 down; digits stand for themselves. */
    public static int getKeyAction(int keyCode) {
        // Digit keys come back as their character codes, so '2' is 50. The mapped actions use the
        // same codes.
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode;
        }
        try {
            // getGameAction throws on a code the device does not know, which gives 0 like an
            // unmapped key.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    return '2';
                case Canvas.LEFT:
                    return '4';
                case Canvas.FIRE:
                    return '5';
                case Canvas.RIGHT:
                    return '6';
                case Canvas.DOWN:
                    return '8';
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Defines command {@code id}, labelled with text {@code stringId}. */
    public static void addMenuItem(int id, int stringId, Image image, int type) {
        // The label is looked up once, here. The id must be below 32; image and type do not take
        // part.
        commandLabels[id] = getString(stringId);
    }

    /** Clears the soft-key commands. */
    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Puts command {@code id} on soft key {@code side} (0 left, 1 right). */
    public static void setSoftKey(int id, int side) {
        // side must be 0 or 1.
        softKeys[side] = id;
    }

    /** The text {@code id} ({@code bank << 16 | index}), or null where there is none. */
    public static String getString(int id) {
        if (id < 0) {
            return null;
        }
        // For example, id 0x20005 is index 5 of bank 2, from /text2.txt.
        Integer bank = new Integer(id >> 16);
        Hashtable texts = (Hashtable) textBanks.get(bank);
        if (texts == null) {
            texts = new Hashtable();
            // A bank is read at most once. A missing or unreadable file is cached as an empty
            // table, so its texts stay null.
            byte[] data = readResource("/text" + bank + ".txt");
            if (data != null) {
                try {
                    String all = new String(data, "UTF-8");
                    int start = 0;
                    while (start < all.length()) {
                        // Only '\n' ends a line, so a '\r' before it stays at the end of that
                        // text.
                        int end = all.indexOf('\n', start);
                        if (end < 0) {
                            end = all.length();
                        }
                        String line = all.substring(start, end);
                        int eq = line.indexOf('=');
                        // A line needs a key before '='. The key is trimmed and must be a number;
                        // the text after '=' is kept as it stands. A repeated key keeps the later
                        // line.
                        if (eq > 0) {
                            try {
                                texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                            } catch (NumberFormatException e) {
                            }
                        }
                        start = end + 1;
                    }
                } catch (Exception e) {
                }
            }
            textBanks.put(bank, texts);
        }
        return (String) texts.get(new Integer(id & 0xFFFF));
    }

    /** Fills the places {0} to {3} of the template with the values. */
    public static String formatString(String template, String[] values) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            // Only single-digit places count. "Lv {0}" with {"3"} gives "Lv 3". A place past
            // values.length or above 3 is copied as written.
            int slot = i + 2 < template.length() && c == '{' && template.charAt(i + 2) == '}' ? template.charAt(i + 1) - '0' : -1;
            if (slot >= 0 && slot < 4 && slot < values.length) {
                out.append(values[slot]);
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static byte[] readResource(String path) {
        InputStream in = AppResources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The bytes of resource {@code id}, or null where there is none. */
    public static byte[] readResource(int id) {
        return readResource("/res/" + id);
    }

    public static DataInputStream openResource(int id) {
        // The resource must exist: a null array makes the ByteArrayInputStream constructor throw.
        return new DataInputStream(new ByteArrayInputStream(readResource(id)));
    }

    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            byte[] data = readResource(id);
            // Cached by id until releaseImage or release. A missing resource throws here, because
            // data is null.
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    /** The record kept in the record store {@code name}, or null. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The store holds a single record, and record ids start at 1. A store that does not
            // exist yet is not created and reads as null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        writeRecord(name, data, data.length);
    }

    public static void writeRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1 and later writes overwrite it. Any failure loses the
            // write without notice.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Plays sound {@code id} ({@code loops} times, -1 for ever) in place of the one playing. */
    public static void playSound(int id, int loops) {
        // The old sound is always stopped first, so playSound(-1, 0) just silences.
        stopMusic();
        if (id == -1 || soundLevel == 0) {
            return;
        }
        byte[] data = readResource(id);
        try {
            // A leading 'R' is taken as a RIFF (WAV) header; anything else is played as MIDI. A
            // missing resource throws inside the try and plays nothing.
            music = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'R' ? "audio/x-wav" : "audio/midi");
            music.setLoopCount(loops);
            music.start();
        } catch (Exception e) {
            stopMusic();
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
        // Only level 0 acts at once; other levels do not change the volume of what plays.
        if (level == 0) {
            stopMusic();
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setVibration(int level) {
        vibration = level;
    }

    public static int getVibration() {
        return vibration;
    }

    /** Nothing to switch here: what plays is decided by playSound and the sound level. */
    public static void setMusicOn(boolean on) {
    }

    /** Settings 10 (trial buy link), 11 (trial play seconds), 12 (trial launches). */
    public static String getSetting(int id) {
        // Any id other than 10 or 11 reads Trial-Launches.
        return midlet.getAppProperty(id == 10 ? "Trial-Buy-Link" : id == 11 ? "Trial-Play-Seconds" : "Trial-Launches");
    }

    /** The trial screen; the launch it counts is counted once. */
    public static TrialScreen createTrialScreen() {
        // One instance for the whole run, so its launch is counted once however often it is asked
        // for.
        if (trialScreen == null) {
            trialScreen = new TrialScreen();
        }
        return trialScreen;
    }

    public static HighScores createHighScores() {
        return new HighScores();
    }

    /** The trial's play timer, fed the frame times. */
    public static TrialScreen getFrameStats() {
        // The same instance as createTrialScreen.
        return createTrialScreen();
    }
}
