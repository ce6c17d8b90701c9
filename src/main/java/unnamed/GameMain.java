/*
 * Holds the game's shared static state and drives startup. The static initializer picks a font and
 * fills menu text, and loadResources loads images, reads the registration record and creates the
 * single GameMain and FeeScreen objects. The two splash methods each advance a per-frame state
 * machine and release their logo image when done. Purchase methods all dispatch on currentMode, so
 * showPurchasePrompt or setMode must set it before sendOrderSms, unlockCurrentMode,
 * resumeCurrentMode or resetCurrentMode act. Unlock flags, counters, mute and save slot move
 * between fields and one 13-byte record whose byte order loadRegistration and saveRegistration
 * share.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主控制类。
 *
 * <p>该类承载游戏的启动逻辑以及大部分公共静态状态，
 * 包括：</p>
 * <ul>
 *     <li>各个游戏模式的付费解锁状态；</li>
 *     <li>启动画面、Logo 展示与分辨率适配；</li>
 *     <li>菜单选择、模式切换、支付提示与短信下单；</li>
 *     <li>存档数据（通过 RecordStore 读写）以及游戏计数信息。</li>
 * </ul>
 */
public final class GameMain {

    public static boolean exitAfterRecommend = false;

    /** 存档槽位编号。 */
    public static int saveSlot = 0;

    /** 是否静音。 */
    public static boolean muted = false;

    // 计费与通道相关
    /** 为 true 时直接发送订购短信，否则走另一计费通道。 */
    private static boolean useTestChannel = true;
    /** 计数解锁阈值：可定义不同模式的游玩次数需求。 */
    public static int unlockThreshold1 = 1, unlockThreshold2 = 1, sendsRequired = 2, minPlays = 1, defaultLevel = 1;
    /** 短信资费显示文本（支付提示用）。 */
    public static String smsPriceText = "2元/条（不含通信费）";

    /** 各模式是否已付费解锁。 */
    public static boolean mode1Unlocked = false;
    /**
     * With mode1Unlocked, these five flags fill bytes 0 to 4 of the registration record, in this
     * order.
     */
    public static boolean mode2Unlocked = false;
    public static boolean mode3Unlocked = false;
    private static boolean mode4Unlocked = false;
    private static boolean mode5Unlocked = false;

    /**
     * Pause flags for modes 1 and 2; resumeCurrentMode and resetCurrentMode clear the one matching
     * currentMode, while for mode 3 they clear showingMenu instead.
     */
    public static boolean mode1Paused = false;
    public static boolean mode2Paused = false;
    public static boolean gameOver = false;
    public static boolean showingMenu = false;
    public static boolean showingHelp = false;
    public static boolean isPausedFlag = false;

    // 屏幕尺寸与布局计算
    public static final int screenWidth = AppResources.getWidth();
    public static final int screenHeight = AppResources.getHeight();
    /**
     * Only a 128-pixel-wide screen selects the smaller layout constants below; every other width
     * uses the larger set.
     */
    private static boolean isSmallScreen = screenWidth == 128;
    private static int topMargin = isSmallScreen ? 52 : 77;
    private static int panelHeight = isSmallScreen ? 79 : 116;
    private static int panelWidth = isSmallScreen ? 37 : 54;
    /**
     * Splits the height left after the top margin and a bottom reserve (50 or 64) into three rows;
     * e.g. a 128x160 screen gives (160-52-50)/3 = 19, so lowerRowY = 52 + 2*19 = 90.
     */
    private static int rowHeight = (screenHeight - topMargin - (isSmallScreen ? 50 : 64)) / 3;
    private static int lowerRowY = topMargin + (rowHeight << 1);

    // Logo 闪屏状态
    private static int splashState = 0;
    /**
     * splashTimer counts down hold frames in state 1; splashFrames counts display frames in state
     * 2 and is shared by both splash methods.
     */
    private static int splashTimer = 0;
    private static int splashFrames = 0;

    // 字体统一
    public static Font font;
    /** 字体高度加 2 像素，用作上下黑条的高度。 */
    private static int fontHeight;

    /** QQ Logo 图片（闪屏用）。 */
    public static Image qqLogo = null;
    /** Cool Logo 图片（闪屏用）。 */
    public static Image coolLogo = null;
    /** 标题界面图片。 */
    public static Image titleImage = null;
    /** 地图/背景图片。 */
    private static Image mapImage = null;
    public static boolean qqLogoPending = true;
    public static boolean coolLogoPending = true;
    public static boolean showingRecommend = false;
    public static boolean debugMode = false;
    public static int stage = 0;
    /**
     * The five key fields start from the same value, which resetKeys writes back to all of them at
     * once.
     */
    public static int pressedKey = 268435455;
    public static int spareKey1 = 268435455;
    public static int scrollKey = 268435455;
    public static int spareKey2 = 268435455;
    public static int spareKey3 = 268435455;
    /**
     * Set in the static initializer; drawLeftText and drawRightText anchor the top of their text
     * here.
     */
    private static int textBaselineY;

    public static int selectedIndex = 1;

    public static String shownTitle;

    public static String shownDescription;

    public static String gameTitle1;

    public static String gameTitle2;

    public static String gameTitle3;

    public static String gameTitle4;

    public static String gameTitle5;

    public static String description1;

    public static String description2;

    public static String description3;

    public static String description4;

    public static String description5;

    // 当前进入的模式（-1 代表未选择）。
    public static int currentMode = -1;

    public static GameMain instance = null;

    // 付费弹窗。
    public static FeeScreen purchaseDialog = null;

    /**
     * plays1 is compared with unlockThreshold1 by unlockCurrentMode and persisted in record byte
     * 5; plays2, sentCount, hintCount and coinCount follow in bytes 6 to 9.
     */
    public static int plays1;

    public static int plays2;

    public static int sentCount;

    public static int hintCount;

    public static int coinCount;

    /**
     * 从记录存储中加载付费以及计数信息。
     *
     * <p>本方法不会抛出异常，读取失败时保持默认值。</p>
     */
    private static void loadRegistration() {
        try {
            int v = 13;
            byte[] array = new byte[v];
            // Opening with the create flag makes an empty store on first run; the store is closed
            // afterwards so that saveRegistration can later delete and recreate it.
            RecordStore recordStore = RecordStore.openRecordStore("BubblePopperDeluxe_reg", true);
            // Only record 1 is read; saveRegistration recreates the store holding a single record,
            // which receives ID 1.
            if (recordStore.getNumRecords() > 0) {
                // 读取第一条记录，逐字段解析。
                byte[] record = recordStore.getRecord(1);
                // Byte layout, mirrored by saveRegistration: 0-4 unlock flags, 5 plays1, 6 plays2,
                // 7 sentCount, 8 hintCount, 9 coinCount, 10 mute (1 means muted), 11 save slot, 12
                // first-launch flag.
                GameMain.mode1Unlocked = (record[0] != 0);
                GameMain.mode2Unlocked = (record[1] != 0);
                GameMain.mode3Unlocked = (record[2] != 0);
                GameMain.mode4Unlocked = (record[3] != 0);
                GameMain.mode5Unlocked = (record[4] != 0);
                GameMain.plays1 = (int) record[5];
                GameMain.plays2 = (int) record[6];
                GameMain.sentCount = (int) record[7];
                GameMain.hintCount = (int) record[8];
                GameMain.coinCount = (int) record[9];
                GameMain.muted = (record[10] == 1);
                GameMain.saveSlot = (int) record[11];
                // Byte 12 restores a flag held by DCWall, so this load changes that class's state
                // too.
                DCWall.firstLaunch = (record[12] == 1);
            } else {
                array[0] = 0; // 默认所有模式未解锁。
                array[1] = 0;
                array[2] = 0;
                array[3] = 0;
                array[4] = 0;
                array[5] = 0; // 游玩次数归零。
                array[6] = 0;
                array[7] = 0; // 短信计数归零。
                array[8] = 0;
                array[9] = 0;
                array[10] = 0; // 静音默认关闭。
                array[11] = 0; // 存档槽位归零。
                array[12] = 1;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 绘制地图背景或占位矩形。
     */
    public static void drawMap(Graphics graphics) {
        // With the map image the picture is centred (anchor 3 is HCENTER|VCENTER); without it a
        // yellow screen with black bars of fontHeight at top and bottom is drawn.
        if (mapImage != null) {
            graphics.drawImage(mapImage, GameMain.screenWidth / 2, GameMain.screenHeight / 2, 3);
        } else {
            graphics.setColor(255, 255, 0);
            graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.fontHeight);
            graphics.fillRect(0, GameMain.screenHeight - GameMain.fontHeight, GameMain.screenWidth, GameMain.fontHeight);
        }
    }

    /**
     * Repeated calls only redo work for fields still null: images and registration when coolLogo
     * is null, and instance and purchaseDialog when absent.
     */
    public static void loadResources() {
        if (GameMain.coolLogo == null) {
            // Images load in order, so a failure leaves the failing image and every later one
            // null.
            try {
                GameMain.qqLogo = Image.createImage("/Logo_QQ.png");
                GameMain.coolLogo = Image.createImage("/Logo_Cool.png");
                GameMain.mapImage = Image.createImage("/Map.png");
                GameMain.titleImage = Image.createImage("/title.png");
            } catch (Exception ex) {
                System.out.println("LOGO picture is not exist");
            }
            // The registration is read only if the second logo loaded; because drawLogoSplash
            // later sets coolLogo to null, a call after that splash loads images and registration
            // again.
            if (GameMain.coolLogo != null) {
                loadRegistration();
            }
        }
        if (GameMain.instance == null) {
            GameMain.instance = new GameMain();
        }
        if (GameMain.purchaseDialog == null) {
            GameMain.purchaseDialog = new FeeScreen();
        }
    }

    /**
     * Advances one frame: states 0 -> 10 -> 1, where splashTimer starts at 15 and the logo is held
     * until it drops below 0 (16 frames), then 20 -> 2, where frames are counted to 150 before the
     * image is dropped and the state becomes -100. No case handles -100, so later calls only clear
     * the screen. State 2 relies on splashFrames being below 150 on entry, which the other splash
     * method leaves at 0.
     */
    public static void drawLogoSplash(Graphics graphics) {
        clearScreen(16777215, graphics);
        switch (GameMain.splashState) {
            case 0: {
                GameMain.splashState = 10;
                break;
            }
            case 10: {
                GameMain.splashTimer = 15;
                GameMain.splashState = 1;
                break;
            }
            case 20: {
                graphics.drawImage(GameMain.coolLogo, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
                GameMain.splashState = 2;
                break;
            }
            case 1: {
                graphics.drawImage(GameMain.coolLogo, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
                if (--GameMain.splashTimer < 0) {
                    GameMain.splashState = 20;
                    break;
                }
                break;
            }
            case 2: {
                graphics.drawImage(GameMain.coolLogo, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
                if (++GameMain.splashFrames == 150) {
                    GameMain.coolLogo = null;
                    System.gc();
                    GameMain.splashState = -100;
                    break;
                }
                break;
            }
        }
    }

    /**
     * 绘制 QQ Logo 的启动动画。
     */
    public static void drawQQLogoSplash(Graphics graphics) {
        // The logo is drawn before the switch on every call, and start state 0 goes straight to
        // state 2; states 10, 1 and 20 form a timed hold of six frames that rejoins state 2.
        clearScreen(16749312, graphics);
        graphics.drawImage(GameMain.qqLogo, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 3);
        switch (GameMain.splashState) {
            case 0: {
                GameMain.splashState = 2;
                break;
            }
            case 10: {
                GameMain.splashTimer = 5;
                GameMain.splashState = 1;
                break;
            }
            case 20: {
                GameMain.splashState = 2;
                break;
            }
            case 1: {
                if (--GameMain.splashTimer < 0) {
                    GameMain.splashState = 20;
                    break;
                }
                break;
            }
            case 2: {
                // After 150 frames the image is released and splashState and splashFrames both
                // return to 0, the starting point drawLogoSplash expects.
                if (++GameMain.splashFrames == 150) {
                    GameMain.qqLogo = null;
                    System.gc();
                    GameMain.splashState = 0;
                    GameMain.splashFrames = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * 将超长字符串按最大宽度与字符数切分为多行。
     *
     * <p>返回数组第 0 项为行数，其后依次为各行的字符数；无法按照单词断行。</p>
     */
    public static byte[] splitLines(String string, int maxWidth, int maxChars) {
        // Grows a candidate line one character at a time: if step + 1 characters from pos exceed
        // maxWidth the line closes at step characters, otherwise step grows.
        int length = string.length();
        int pos = 0;
        int step = maxChars;
        int count = 0;
        // Every line but the last has at least maxChars characters, so the count fits in length /
        // maxChars + 2 slots; e.g. length 10, maxChars 4 and any 5 characters too wide give {3, 4,
        // 4, 2}. maxChars must be positive for this division.
        byte[] rows = new byte[length / maxChars + 2];
        // The loop condition keeps pos + step + 1 within the string, so substringWidth never
        // measures past the end.
        while (length > pos + step) {
            if (GameMain.font.substringWidth(string, pos, step + 1) > maxWidth) {
                rows[++count] = (byte) step;
                pos += step;
                step = maxChars;
            } else {
                ++step;
            }
        }
        rows[++count] = (byte) (length - pos);
        rows[0] = (byte) count;
        return rows;
    }


    /**
     * 清空画布并设置公共字体。
     */
    private static void clearScreen(int color, Graphics graphics) {
        // Also selects the shared font, so text drawn after any clear uses it without a separate
        // setFont.
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        graphics.setFont(GameMain.font);
    }

    /**
     * 绘制带描边的文本。
     */
    public static void drawOutlinedString(Graphics graphics, String string, int x, int y, int anchor, int textColor, int borderColor) {
        graphics.setColor(borderColor);
        // 环绕四个方向绘制描边文本。
        graphics.drawString(string, x - 1, y, anchor);
        graphics.drawString(string, x + 1, y, anchor);
        graphics.drawString(string, x, y - 1, anchor);
        graphics.drawString(string, x, y + 1, anchor);
        // The text colour is drawn last so it covers the four border copies, leaving only a
        // one-pixel rim visible.
        graphics.setColor(textColor);
        graphics.drawString(string, x, y, anchor);
    }

    /**
     * 在屏幕左侧绘制文本。
     *
     * <p>第三个参数 {@code n} 未被使用。</p>
     */
    public static void drawLeftText(String string, int color, int n, Graphics graphics) {
        // The colour set here is replaced inside drawOutlinedString; anchor 20 is TOP|LEFT,
        // placing the text six pixels from the left edge with a fixed border colour.
        graphics.setColor(color);
        drawOutlinedString(graphics, string, 6, GameMain.textBaselineY, 20, color, 147813);
    }

    /**
     * 在屏幕右侧绘制文本。
     *
     * <p>参数含义同 {@link #drawLeftText}.</p>
     */
    public static void drawRightText(String string, int color, int n, Graphics graphics) {
        graphics.setColor(color);
        // Anchor 24 is TOP|RIGHT, so the string ends six pixels from the right edge whatever its
        // width.
        drawOutlinedString(graphics, string, GameMain.screenWidth - 6, GameMain.textBaselineY, 24, color, 147813);
    }

    // 更新当前模式。
    public static void setMode(int mode) {
        GameMain.currentMode = mode;
    }

    // 记录当前模式，若该模式未解锁则显示付费提示并返回 true。
    public static boolean showPurchasePrompt(int currentMode) {
        // currentMode is stored even when the mode is already unlocked or unknown, so later order,
        // unlock and resume calls act on this mode.
        GameMain.currentMode = currentMode;
        String content = "";
        String exception = "";
        boolean validPrompt = false;
        // Only modes 1 to 5 can produce a prompt; any other value falls through and returns false.
        switch (currentMode) {

            case 1:
                // 模式1解锁。
                if (!GameMain.mode1Unlocked) {
                    content = "";
                    exception = "全新的打砖块将带给你从未有过的新奇体验！开启游戏所有模式，只需资费2元，需发送1条短信，2元/条（不含通信费）。";
                    validPrompt = true;
                }
                break;

            case 2:
                // 模式2解锁。
                if (!GameMain.mode2Unlocked) {
                    exception = "瞬间获得30条生命，只需资费2元，需发送1条短信，2元/条，不含通信费，快来继续炫彩挑战吧！";
                    content = "";
                    validPrompt = true;
                }
                break;

            case 3:
                // 模式3解锁（累计发送短信）。
                if (!GameMain.mode3Unlocked) {
                    content = "";
                    // Built on each call from the counters: with sendsRequired 2 and sentCount 1
                    // the message reports one sent and one remaining.
                    exception = "获得无限次复活，只需资费4元，你已发送 " + GameMain.sentCount + "条,还需发送" + (GameMain.sendsRequired - GameMain.sentCount) + "条。" + GameMain.smsPriceText + "，资费后本模式不再进行收费，快来继续炫彩挑战吧！";
                    validPrompt = true;
                }
                break;

            case 4:
                // 模式4解锁。
                if (!GameMain.mode4Unlocked) {
                    content = "";
                    exception = "身为打砖块牛人的你是不是已经找不到挑战的方向呢？开启限时模式，只需资费2元，需发送1条短信，2元/条（不含通信费），资费后本模式不再进行收费。是男人就撑过100秒！";
                    validPrompt = true;
                }
                break;

            case 5:
                // 模式5解锁。
                if (!GameMain.mode5Unlocked) {
                    content = "";
                    exception = "轻轻松松打砖块，痛痛快快玩个够，开启无限模式，只需资费2元，需发送1条短信，2元/条（不含通信费），资费后本模式不再进行收费，无时间或生命限制！";
                    validPrompt = true;
                }
                break;
        }
        // The dialog gets an empty first string and the message as the second; purchaseDialog must
        // already exist, which loadResources ensures.
        if (validPrompt) {
            GameMain.purchaseDialog.setContent(content, exception);
            return true;
        }
        return false;
    }

    // 支付确认后的行为：根据通道直接发短信或走另一计费通道。
    public static void sendOrderSms() {
        // Only modes 1 to 3 act; for 4, 5 or -1 nothing happens. useTestChannel chooses between a
        // fixed SMS sent through FeeScreen.navigator and a requestPayment call whose code strings
        // differ per mode.
        switch (GameMain.currentMode) {
            case 1: {
                if (GameMain.useTestChannel) {
                    FeeScreen.navigator.sendSms("10600000000000", "YX,APP_ID,1,CODE_1,CHANNEL_ID");
                } else {
                    FeeScreen.navigator.requestPayment(2, "01", "03");
                }
                break;
            }
            case 2: {
                if (GameMain.useTestChannel) {
                    FeeScreen.navigator.sendSms("10600000000000", "YX,APP_ID,2,CODE_2,CHANNEL_ID");
                } else {
                    FeeScreen.navigator.requestPayment(2, "02", "01");
                }
                break;
            }
            case 3: {
                if (GameMain.useTestChannel) {
                    FeeScreen.navigator.sendSms("10600000000000", "YX,APP_ID,3,CODE_3,CHANNEL_ID");
                } else {
                    FeeScreen.navigator.requestPayment(2, "03", "01");
                }
                break;
            }
        }
    }

    public static void saveRegistration() {
        try {
            int v = 13;
            // Writes the same 13-byte layout loadRegistration reads; each counter keeps only its
            // low eight bits, so plays1 = 200 is stored as -56 and read back as -56.
            byte[] data = new byte[v];
            data[0] = (byte) (GameMain.mode1Unlocked ? 1 : 0);
            data[1] = (byte) (GameMain.mode2Unlocked ? 1 : 0);
            data[2] = (byte) (GameMain.mode3Unlocked ? 1 : 0);
            data[3] = (byte) (GameMain.mode4Unlocked ? 1 : 0);
            data[4] = (byte) (GameMain.mode5Unlocked ? 1 : 0);
            byte[] array = data;
            int n = 5;
            int plays1 = GameMain.plays1;
            array[n] = (byte) plays1;
            int n2 = 5;
            int n3 = 1;
            int plays2 = GameMain.plays2;
            array[n2 + n3] = (byte) plays2;
            int n4 = 5;
            int n5 = 2;
            int sentCount = GameMain.sentCount;
            array[n4 + n5] = (byte) sentCount;
            int n6 = 5;
            int n7 = 3;
            int hintCount = GameMain.hintCount;
            array[n6 + n7] = (byte) hintCount;
            int n8 = 5;
            int n9 = 4;
            int coinCount = GameMain.coinCount;
            array[n8 + n9] = (byte) coinCount;
            byte b = 10;
            array[b] = (byte) (GameMain.muted ? 1 : 0);
            data[11] = (byte) GameMain.saveSlot;
            data[12] = (byte) (DCWall.firstLaunch ? 1 : 0);
            // Delete-then-create leaves exactly one record, which gets ID 1 as loadRegistration
            // expects; deleteRecordStore needs the store to exist and be closed, otherwise it
            // throws into the catch and nothing is written.
            RecordStore.deleteRecordStore("BubblePopperDeluxe_reg");
            RecordStore store = RecordStore.openRecordStore("BubblePopperDeluxe_reg", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            RecordStoreException e2 = e;
            e.printStackTrace();
        }
    }

    public static void unlockCurrentMode() {
        // Each case checks a counter against its threshold before setting the flag, yet saves the
        // registration either way; e.g. mode 3 with sendsRequired 2 and sentCount 1 stays locked.
        switch (GameMain.currentMode) {
            case 1: {
                if (GameMain.plays1 >= GameMain.unlockThreshold1) {
                    GameMain.mode1Unlocked = true;
                    DCWall.saveGame();
                }
                saveRegistration();
                break;
            }
            case 2: {
                if (GameMain.plays2 >= GameMain.unlockThreshold2) {
                    GameMain.mode2Unlocked = true;
                    // Unlocking mode 2 sets 30 lives both as DCWall's starting value and as
                    // current lives, and sets GameState.state to 3 before saving the game.
                    DCWall.startLives = 30;
                    GameState.lives = 30;
                    GameState.state = 3;
                    DCWall.saveGame();
                }
                // plays2 is cleared whether or not the unlock happened, so the next mode-2 check
                // counts from zero.
                GameMain.plays2 = 0;
                saveRegistration();
                break;
            }
            case 3: {
                if (GameMain.sentCount >= GameMain.sendsRequired) {
                    GameMain.mode3Unlocked = true;
                    GameState.lives = 3;
                    GameState.state = 3;
                    DCWall.saveGame();
                }
                saveRegistration();
                break;
            }
        }
    }

    public static void resumeCurrentMode() {
        // For mode 3 the flag cleared is showingMenu rather than a dedicated pause flag.
        switch (GameMain.currentMode) {
            case 1: {
                GameMain.mode1Paused = false;
                break;
            }
            case 2: {
                GameMain.mode2Paused = false;
                break;
            }
            case 3: {
                GameMain.showingMenu = false;
                break;
            }
        }
    }

    public static void resetCurrentMode() {
        // Mode 1 resets through DCWall's pending state and screen 2 and clears bestDistance; modes
        // 2 and 3 call restartGame. Each case then clears the same flag resumeCurrentMode would.
        switch (GameMain.currentMode) {
            case 1: {
                DCWall.setPendingState(1);
                DCWall.openScreen(2);
                DCWall.bestDistance = 0;
                GameMain.mode1Paused = false;
                break;
            }
            case 2: {
                DCWall.restartGame();
                GameMain.mode2Paused = false;
                break;
            }
            case 3: {
                DCWall.restartGame();
                GameMain.showingMenu = false;
                break;
            }
        }
    }

    public static void confirmOrder() {
        FeeScreen.confirmChoice();
    }

    public static void resetKeys() {
        GameMain.pressedKey = GameMain.spareKey1 = GameMain.scrollKey = GameMain.spareKey2 = GameMain.spareKey3 = 268435455;
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        // Cycles over five positions 0 to 4: 4 steps to 0 here, and previousIndex steps 0 back to
        // 4, whatever count and wrap are.
        if (++index >= 5) {
            index = 0;
        }
        return index;
    }

    public static int previousIndex(int index, int count, boolean wrap) {
        if (--index < 0) {
            index = 4;
        }
        return index;
    }

    public static int findBreakIndex(String string, int maxWidth) {
        // Returns how many leading characters fit: the full length if the string fits, otherwise
        // the first i where i characters fit and i + 1 do not; e.g. if 6 fit and 7 do not, 6.
        if (GameMain.font.stringWidth(string) <= maxWidth) {
            return string.length();
        }
        int length = string.length() - 1;
        int i = 0;
        while (i < string.length()) {
            if (GameMain.font.substringWidth(string, 0, i) <= maxWidth && GameMain.font.substringWidth(string, 0, i + 1) > maxWidth) {
                return i;
            }
            ++i;
        }
        return length;
    }

    public static int findLineStart(String string, int maxWidth) {
        // Works from the right: returns the first index whose suffix fits, found as i + 1 where
        // the suffix from i is too wide and the one from i + 1 fits. E.g. 10 characters whose last
        // 4 fit but last 5 do not give 6; 0 means the whole string fits.
        if (GameMain.font.stringWidth(string) <= maxWidth) {
            return 0;
        }
        int i = 0;
        while (i < string.length()) {
            if (GameMain.font.substringWidth(string, i, string.length() - i) > maxWidth && GameMain.font.substringWidth(string, i + 1, string.length() - i - 1) <= maxWidth) {
                return i + 1;
            }
            ++i;
        }
        return 0;
    }

    static {
        // Measures the system plain font at SMALL (8), MEDIUM (0) and LARGE (16) sizes.
        int[] heights = new int[3];
        heights[0] = Font.getFont(0, 0, 8).getHeight();
        heights[1] = Font.getFont(0, 0, 0).getHeight();
        heights[2] = Font.getFont(0, 0, 16).getHeight();
        // 选取字高最接近 18 像素的字体尺寸。
        int bestDiff = 100;
        int best = -1;
        // The strict comparison keeps the earlier size on ties; e.g. heights 12, 15, 20 give
        // distances 6, 3, 2, so LARGE wins.
        for (int k = 0; k < 3; k++) {
            if (Math.abs(heights[k] - 18) < bestDiff) {
                best = k;
                bestDiff = Math.abs(heights[k] - 18);
            }
        }
        font = Font.getFont(0, 0, best == 0 ? 8 : best == 1 ? 0 : 16);
        fontHeight = font.getHeight() + 2;
        // Static initializers run in textual order, so screenHeight is already set here; the
        // offset uses the constant 18, not the chosen font, so a 160-pixel-high screen gives 140.
        textBaselineY = GameMain.screenHeight - 18 - 2;
        // Each gameTitleN pairs with descriptionN.
        gameTitle1 = "忍者龙剑传";
        gameTitle2 = "穿越火线-赤色警戒";
        gameTitle3 = "明星斗地主2010";
        gameTitle4 = "哆啦A梦-大雄的恐龙";
        gameTitle5 = "疯狂贪食蛇2010";
        description1 = "TECMO超人气FC游戏的手机复刻版大作，忍者隼龙手持上古神龙之牙“龙之剑”一路破邪斩魔！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        description2 = "2010年塔防游戏的顶尖国际大作，全方位媲美植物大战僵尸，当今最热门的即时战略游戏！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        description3 = "渴望同明星面对面？祈祷与大腕激战一场斗地主吗？免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        description4 = "快来踏上哆啦A梦和大雄的恐龙探秘旅程吧！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        description5 = "经典游戏贪吃蛇革命进化版震撼来临！重温儿时回忆，体验创新玩法。免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
        currentMode = -1;
    }
}
