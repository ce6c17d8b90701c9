/*
 * Runs the whole game as one static state machine with three entry points: handleInput routes key
 * events, updateGame advances at most once per 25 ms, and paint draws whatever currentState and
 * currentScreen select. Other code does not switch states directly. It writes pendingState, and
 * for menus also requestedScreen, and updateGame applies these at the start of its next tick,
 * where each target state gets its setup. Startup loading and sprite loading are spread over ticks
 * in steps counted in stateFlags[1]. Progress and options are kept in the "g" and "s" records. A
 * finished round runs through results, an experience gauge animation, newly completed achievements
 * and reward unlocks before the retry menu.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWall extends GameMidlet {
    /**
     * Read when a mode is first picked: while true, the hints question is skipped, hints are
     * switched on and play starts at once; it is then cleared and GameMain.saveRegistration is
     * called.
     */
    public static boolean firstLaunch = true;
    /**
     * State that updateGame switches to at the start of its next tick; -1 means no change is
     * queued. Writers in the same tick overwrite each other, so the last one wins.
     */
    private static int pendingState;
    /**
     * Values seen here: 0 loading, 1 menus, 2/10/11 timed splash screens, 3 play, 5 high scores, 7
     * saving options before moving on, 8/9 trial dialog, 12 logo splashes.
     */
    public static int currentState;
    /**
     * Sub-step of loading state 0: 0 is the startup load, 2 and 4 load sprites before play, 5
     * saves and then returns to the menu, and 3 does nothing.
     */
    private static int phase;
    private static boolean unusedFlag = false;
    /**
     * Menu screens indexed by screen id, 37 slots. They are created in loading step 80 and by
     * buildMenus, and some slots stay null, so an id is only valid once its screen has been built.
     */
    private static MenuScreen[] screens;
    /**
     * Target screen of the back command (command 5) for each screen id; entries that are never set
     * stay 0.
     */
    private static int[] screenReturns;
    private static MenuScreen progressMenu;
    private static MenuScreen overlayMenu;
    /**
     * Screen id queued together with pendingState 1 by scheduleScreen; updateGame opens it once
     * the state is 1, then sets this back to -1.
     */
    private static int requestedScreen;
    public static int currentScreen;
    private static MenuScreen popupMenu;
    /**
     * While true, handleInput sends everything to popupMenu, updateGame only animates the popup,
     * and paint draws it over the current state, so play and the countdown are frozen.
     */
    private static boolean popupVisible = false;
    private static int popupX = 0;
    private static int popupY = 0;
    private static FontWrapper fontWrapper = null;
    private static FontWrapper altFontWrapper = null;
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(0, 1, 8);
    /**
     * One sprite per buttonIds entry, built in loadAssets and used as menu option icons by
     * position, so reordering buttonIds changes which icon each menu option shows.
     */
    private static SpriteAnimation[] buttonSprites;
    private static final int[] buttonIds = {
            655386, 786448, 786438, 655390, 720919, 720921, 720904, 655372, 720910,
            786453, 720916, 720908, 720914, 720897, 786435, 786437, 655374, 786451,
            655370, 720918, 1179655, 1179655, 1179653, 1179661, 1179651, 1179657,
            1179659, 655390, -1
    };

    /**
     * Length of the images array created at loading step 20.
     */
    private static final int imageCount = 2;
    private static Image[] images;
    /**
     * During play, bits 1, 2, 4, 8 and 16 are held for key actions 52, 54, 50, 56 and 53, set on
     * press and cleared on release. On the splash states, any press sets 16, which ends the splash
     * early.
     */
    private static int keyMask;
    private static HighScores scoreBoard;
    private static TrialScreen trialScreen;
    /**
     * Set when the trial dialog is shown straight after loading; when that dialog closes,
     * buildMenus runs again so the menus match the purchase result.
     */
    private static boolean needsMenuRebuild;
    private static int loadTicks;
    /**
     * Slots: [0] menu music (1 may start, 2 playing); [1] step progress 0..100; [2] a saved
     * options or resource record was found; [3] options changed since last saved; [4]/[5] state or
     * screen to go to after state 7; [6]/[7] state or screen to go to after the trial dialog,
     * where [6] == 1 means "menu screen [7]".
     */
    private static int[] stateFlags = new int[8];
    /**
     * True once the trial dialog reports result 4, or trialScreen.getMode() is 4 when the menus
     * are built. It changes menu texts, skips the difficulty menu in mode 1 and decides whether
     * music stays on after saving options.
     */
    private static boolean purchased = false;
    /**
     * Set by menu actions 200..203 to 1..4 and -1 before any choice. Mode 1 keeps score and lives
     * between rounds, mode 2 walks currentLevel up to 61, mode 3 counts time and mode 4 reports
     * floors.
     */
    public static int gameMode = -1;
    /**
     * Milliseconds played in the current mode 3 round, added only while the countdown is over; the
     * results show it in whole seconds.
     */
    private static int timeMillis = 0;
    /**
     * Offset added to GameState.currentFloor for mode 4 results. It is set to -getTowerHeight(),
     * so with a height of 5 a current floor of 7 is reported as 7 - 5 + 1 = 3.
     */
    public static int floorBase = 0;
    private static boolean firstTime = true;
    /**
     * When true, the next mode 1 start skips the difficulty menu, resets the unlocked items and
     * uses difficulty 1; beginPlay clears it. It is saved in the "g" record.
     */
    private static boolean freshStart = true;
    private static boolean hintsEnabled = true;
    /**
     * Set when a mode 1 round ends by completion rather than game over, so showResults keeps the
     * score and lives for a continue instead of resetting them to 0 and 5.
     */
    private static boolean recordPending = false;
    /**
     * Set once sprite loading reaches 100. Until then, a request for play state 3 is rerouted
     * through loading phase 2.
     */
    private static boolean startingGame;
    private static int savedCounter = 0;
    /**
     * Height added to distance on each round completion in modes 1, 3 and 4. applyDifficulty sets
     * it to 5 for difficulties 1..4.
     */
    public static int towerHeight = 0;
    /**
     * Campaign level in mode 2; reaching 61 ends the campaign, and achievements of type 4 compare
     * against it.
     */
    public static int currentLevel;
    private static int continueCount;
    /**
     * 1..4 after a difficulty action or a fresh mode 1 start; -1 means none has been chosen.
     */
    public static int difficulty = -1;
    /**
     * Difficulty of the last mode 1 start, saved in "g" and restored by the continue action 204.
     */
    private static int defaultDifficulty = 1;
    /**
     * Difficulty in effect before the last difficulty action, put back when the confirmation on
     * screen 21 is declined.
     */
    private static int previousDifficulty = -1;
    /**
     * Milliseconds left before play runs; set to 3000 on resume and after a popup closes.
     * updateGame counts it down, and it is only tested for being above zero, so negative values
     * are harmless.
     */
    private static int countdownMs = 0;
    /**
     * Index into itemIds, GameState.ITEM_ENABLED and GameRenderer.itemIcons for the item shown on
     * help screen 11.
     */
    private static int selectedIndex = 0;
    /**
     * Text id per item on screen 11; browsing skips any entry whose text lookup returns null or
     * whose item is disabled.
     */
    private static final int[] itemIds = {19, 21, -1, 50, 16, 23, 18, 27, 31, 29, 35, 33, 25, -2, -2, 41, 43, 45, 47, 52, 37, 39};
    private static Image logoImage;
    private static SpriteAnimation leftArrow;
    private static SpriteAnimation rightArrow;
    private static SpriteAnimation lockedIcon;
    private static SpriteAnimation unlockedIcon;
    private static boolean resumeSave;
    /**
     * Must equal the lengths of hintTextIds and hintShown (34), because the options record stores
     * one byte per hint in this count.
     */
    private static int hintCount = 34;
    private static final int[] hintTextIds = {
            2, 3, 4, 16, 18, 35, 27, 23, 19, 21, 31, 33, 12, 5, 50, 86, 87, 29, 25, -2, -2, 41, 43, 45, 47, 88, 52, 37, 39, 6, 7, 10, 13, 14
    };
    /**
     * Per-hint flag set after a hint has popped up; saved in the "s" record and cleared when the
     * hints setting changes or progress is reset.
     */
    private static boolean[] hintShown = new boolean[hintCount];
    /**
     * Lower bounds of 16 experience stages: stage i covers [stageThresholds[i], stageThresholds[i
     * + 1]), so 450 is in stage 2 (400..599). The final Integer.MAX_VALUE closes the last stage.
     */
    private static final int[] stageThresholds = {
            0, 200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000, 20000, 40000, 60000, 80000, 100000, Integer.MAX_VALUE
    };
    /**
     * Title text id for each of the 16 stages, indexed like stageThresholds.
     */
    private static final int[] stageTextIds = {
            70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85
    };
    /**
     * Stage shown on overview screen 17. Browsing with actions 52/54 wraps between 0 and
     * stageTextIds.length - 2, which is 14.
     */
    private static int stageIndex = 1;
    /**
     * Stage the experience gauge is currently filling; saved in "g" and advanced by the gauge
     * animation as thresholds are crossed.
     */
    private static int progressIndex;
    /**
     * Experience earned in the last round that has not yet been moved into totalScore; the gauge
     * animation transfers it over 3000 ms.
     */
    private static int progressDelta = 0;
    /**
     * Experience already counted on the gauge, saved in "g". Once a round's delta is added, it
     * matches GameState.getExperience().
     */
    private static int totalScore = 0;
    /**
     * Stage icon index passed to GameRenderer.drawGauge; it is incremented when the gauge slides
     * over to the next stage.
     */
    private static int iconFrame = 0;
    /**
     * Milliseconds accumulated each tick outside popups; it drives the pulsing of a new high score
     * on screen 23.
     */
    private static int animTime;
    /**
     * Total milliseconds spent in play state 3, saved in "g". It is shown on the statistics screen
     * and tested by achievements of type 15, e.g. 36000000 ms is 10 hours.
     */
    private static int playTimeMs;
    /**
     * Height accumulated over mode 1 rounds by adding towerHeight per completed round; restored
     * from lastDistance on continue.
     */
    public static int distance = 0;
    private static int lastDistance = 0;
    /**
     * Largest distance reached, saved in "g" and shown plus one on the statistics screen.
     */
    public static int bestDistance;
    private static int hiddenCounter;
    private static boolean newHighScore = false;
    /**
     * Lives at the start of the current campaign level, so that continuing a level starts with the
     * same count; 0 is replaced by 6 in startMode.
     */
    public static int startLives = 6;
    /**
     * Score at the start of the current campaign level, restored by continue action 214.
     */
    public static int savedLevelScore;
    /**
     * Lives kept for a mode 1 continue; 0 makes the difficulty choice start a new game.
     */
    public static int currentLives = 5;
    public static int savedScore;
    /**
     * Distance at the last mode 1 game over. Achievements of types 1..3 count only the height
     * gained since it.
     */
    private static int checkpointDistance;
    /**
     * Set by the keypad sequence checked in updateGame. While set, saveGame and score submission
     * are skipped and key code 48 runs changeState(0).
     */
    public static boolean codeEntered = false;
    /**
     * Low four bits of each pressed key code, newest in the lowest nibble, so the int holds the
     * last eight presses; e.g. codes 49 then 50 append 1 then 2.
     */
    private static int keyBuffer;
    /**
     * Achievement points needed for each of the five rewards listed on screen 32, indexed like
     * unlockTextIds and unlockedFlags.
     */
    private static final int[] unlockThresholds = {
            20, 60, 100, 140, 180
    };
    private static final int[] unlockTextIds = {
            65583, 65584, 65586, 65585, 65587
    };
    /**
     * Rewards already granted, saved in "g". Entries 0, 1 and 3 unlock rows 2, 3 and 4 of
     * difficulty menu 20.
     */
    private static boolean[] unlockedFlags = new boolean[5];
    private static boolean unusedFlagB = false;
    /**
     * Wall-clock time when paint started; with frameEndMs it gives frameDurationMs, the time one
     * paint took.
     */
    private static long frameStartMs;
    private static long frameEndMs;
    private static long frameDurationMs;
    private static int loadProgress;
    /**
     * Set by changeState(0); on the next tick in any state other than 0 it is cleared, and if play
     * was running without a popup the pause screen 4 is opened.
     */
    private static boolean stateChangePending;
    private static boolean dirtyFlag = false;
    public static boolean debugFlag = false;
    /**
     * Time of the current tick. With lastTickMs it throttles updateGame to at most one step per 25
     * ms.
     */
    private static long nowMs;
    private static long lastTickMs;
    /**
     * Phase of the experience gauge animation on screen 24: 0 set up, 1 show the gain for 500 ms,
     * 2 transfer it over 3000 ms, 3/4/5 celebrate a new stage and slide to the next gauge, 6
     * finished.
     */
    public static int animPhase;
    /**
     * Part of progressDelta already moved onto the gauge during phase 2.
     */
    private static int slideOffset = 0;
    /**
     * Milliseconds spent in gauge phases 1, 2 and 6. Phases 3..5 use extraTimer instead, so the
     * transfer resumes where it stopped after a stage change.
     */
    public static int phaseTimer = 0;
    private static int extraTimer = 0;
    /**
     * Number drawn at the top of the gauge screen (experience still to transfer) while slideTo is
     * the total drawn lower down; slideRange and slideProgress give the fill of the current
     * stage's gauge.
     */
    private static int slideFrom = 0;
    private static int slideTo = 0;
    private static int slideRange = 0;
    private static int slideProgress = 0;
    /**
     * Set while a countdown frame is drawn and cleared on the next play frame.
     */
    private boolean wasCountdown = false;
    // {type, required value, title text id, description text id, points}
    private static final int[][] achievements = {{0, 5, 89, 90, 20}, {1, 10, 91, 92, 20}, {2, 15, 93, 94, 20},
            {3, 20, 95, 96, 20}, {4, 10, 97, 98, 20}, {4, 30, 99, 100, 20}, {4, 61, 101, 102, 20},
            {5, 100000, 103, 104, 20}, {5, 500000, 105, 106, 20}, {5, 1000000, 107, 108, 20}, {6, 1, 109, 110, 20},
            {7, 100, 111, 112, 20}, {8, 1, 113, 114, 20}, {8, 10, 115, 116, 20}, {8, 50, 117, 118, 20},
            {8, 100, 119, 120, 20}, {9, 100, 121, 122, 20}, {9, 500, 123, 124, 20}, {9, 999, 125, 126, 20},
            {10, 100, 127, 128, 20}, {11, 100000, 129, 130, 20}, {11, 500000, 131, 132, 20},
            {11, 1000000, 133, 134, 20}, {11, 9999999, 135, 136, 20}, {12, 1, 137, 138, 20}, {12, 2, 139, 140, 20},
            {12, 3, 141, 142, 20}, {12, 4, 143, 144, 20}, {12, 5, 145, 146, 20}, {12, 6, 147, 148, 20},
            {12, 7, 149, 150, 20}, {12, 8, 151, 152, 20}, {12, 9, 153, 154, 20}, {12, 10, 155, 156, 20},
            {12, 11, 157, 158, 20}, {12, 12, 159, 160, 20}, {12, 13, 161, 162, 20}, {12, 14, 163, 164, 20},
            {12, 15, 165, 166, 20}, {19, 100, 167, 168, 20}, {6, 10, 169, 170, 20}, {13, 1000, 171, 172, 20},
            {14, 5000, 173, 174, 20}, {15, 36000000, 175, 176, 20}, {15, 86400000, 177, 178, 20},
            {16, 100, 179, 180, 20}, {17, 500, 181, 182, 20}, {18, 100, 183, 184, 20}, {6, 100, 185, 186, 20},
            {15, 172800000, 187, 188, 20}};
    // 0 = locked, 1 = completed but not yet shown, 2 = completed and shown
    private static int[] achievementState = new int[achievements.length];
    /**
     * Achievement shown on browse screen 16; actions 52/54 move it and wrap over all entries.
     */
    private static int achievementCursor = 0;
    /**
     * Scan position used to show each newly completed achievement on screen 29 in index order; it
     * is reset to 0 when leaving the gauge screen.
     */
    private static int nextAchievement = 0;

    /**
     * Hands the address to the platform and then ends the MIDlet. If platformRequest throws, the
     * MIDlet is not destroyed and the error is only printed.
     */
    public static void openBrowser(String url) {
        try {
            GameMidlet.getInstance().platformRequest(url);
            GameMidlet.getInstance().notifyDestroyed();
        } catch (Exception e) {
            System.out.println("doBrowse() error:" + e.toString());
        }
    }

    /**
     * Factory for a plain menu screen.
     */
    public final MenuScreen createScreen() {
        return new MenuScreen();
    }

    /**
     * Shows a modal popup with the given text, centered on the screen.
     *
     * @param message the string to display in the popup
     */
    private static void showDialog(String message) {
        popupVisible = true;
        // Clears the current soft keys so that only the popup's close key (set below) is shown.
        AppResources.clearSoftKeys();

        popupMenu.addText(0, 1, message, null, -1);

        int screenWidth = AppResources.getWidth();
        int screenHeight = AppResources.getHeight();
        // The popup takes 5/6 of the width and 3/5 of the height and is centered; on 240x320 it is
        // 200x192 at (20, 64). The subtraction binds before the shift.
        int dialogWidth = screenWidth * 5 / 6;
        int dialogHeight = screenHeight * 3 / 5;
        popupX = screenWidth - dialogWidth >> 1;
        popupY = screenHeight - dialogHeight >> 1;

        popupMenu.setSize(dialogWidth, dialogHeight);
        popupMenu.reset();
        // handleInput closes the popup when command 1 arrives with event type 3.
        AppResources.setSoftKey(1, 0);
    }

    /**
     * Shows a hint popup once, if hints are enabled and no popup is open.
     *
     * @param hintIndex index into hintShown/hintTextIds arrays
     */
    public static void trackEvent(int hintIndex) {
        // Each hint appears at most once until hintShown is reset. It is silently dropped while
        // another popup is open or hints are off.
        if (!hintShown[hintIndex] && !popupVisible && hintsEnabled) {
            // Clears held keys so that a direction held when the popup opens does not stay pressed
            // after it closes.
            GameState.clearKeys();
            showDialog(AppResources.getString(hintTextIds[hintIndex]));
            hintShown[hintIndex] = true;
        }
    }

    /**
     * Routes key input to the popup, the current menu, the game or the other screens.
     *
     * @param keyCode the key code
     * @param eventType event type (0=pressed, 1=released, 3=command)
     */
    public final void handleInput(int keyCode, int eventType) {
        // While a purchase page is up, only the pressed key code is handed to GameMain for that
        // page; no game, menu or cheat handling runs.
        if (feePage() != 0) {
            if (eventType == 0) {
                GameMain.pressedKey = GameMain.scrollKey = keyCode;
            }
            return;
        }
        if (popupVisible) {
            // Closing a popup restores the play soft keys (pause, and skip intro while an intro
            // runs outside mode 2) or resets the current menu screen.
            if (eventType == 3 && keyCode == 1) {
                popupVisible = false;
                AppResources.clearSoftKeys();
                if (currentState == 3) {
                    AppResources.setSoftKey(9, 0);
                    if (GameState.showIntro && gameMode != 2) {
                        AppResources.setSoftKey(14, 0);
                    }
                } else if (currentState == 1) {
                    screens[currentScreen].reset();
                }

                // Arms a three-second countdown. markFrameStart resets the tick reference so the
                // time the popup was open is not subtracted from it on the next tick.
                countdownMs = 3000;
                markFrameStart();
            } else {
                popupMenu.handleKey(keyCode, eventType);
            }
        } else {
            switch (currentState) {
                case 1:
                    // Allows the menu music to start on the next tick if it is not already
                    // playing.
                    if (stateFlags[0] == 0) {
                        stateFlags[0] = 1;
                    }
                    screens[currentScreen].handleKey(keyCode, eventType);

                    // Left/right browse the stages
                    if (currentScreen == 17 && eventType == 0) {
                        int action = AppResources.getKeyAction(keyCode);
                        switch (action) {
                            case 52:
                                stageIndex--;
                                break;
                            case 54:
                                stageIndex++;
                                break;
                            default:
                                break;
                        }
                        // Wraps below 0 to stageTextIds.length - 2 and at stageTextIds.length - 1
                        // back to 0, so stages 0..14 are browsed.
                        if (stageIndex < 0) {
                            stageIndex = stageTextIds.length - 2;
                        }
                        if (stageIndex >= stageTextIds.length - 1) {
                            stageIndex = 0;
                        }

                        screens[17].setHeader(AppResources.getString(stageTextIds[stageIndex]), null);
                        screens[17].setSize(AppResources.getWidth(), AppResources.getHeight());
                    }

                    // Left/right browse the achievements
                    if (currentScreen == 16 && eventType == 0) {
                        int action = AppResources.getKeyAction(keyCode);
                        // Re-requesting screen 16 makes the next tick run showAchievement for the
                        // new cursor.
                        if (action == 52 || action == 54) {
                            if (action == 52) {
                                if (--achievementCursor < 0) {
                                    achievementCursor = achievements.length - 1;
                                }
                            }
                            if (action == 54) {
                                if (++achievementCursor >= achievements.length) {
                                    achievementCursor = 0;
                                }
                            }
                            scheduleScreen(16, false);
                        }
                    }

                    // The achievement text on screen 29 lives in screens[16], so keys are
                    // forwarded there as well for scrolling.
                    if (currentScreen == 29) {
                        screens[16].handleKey(keyCode, eventType);
                    }

                    // Left/right browse the pieces, skipping disabled ones
                    if (currentScreen == 11 && eventType == 0) {
                        int action = AppResources.getKeyAction(keyCode);
                        String text = null;

                        // Steps in the pressed direction until an entry with text and an enabled
                        // item is found. For other actions the index does not move, so this relies
                        // on selectedIndex already naming such an entry, which buildMenus
                        // arranges.
                        do {
                            switch (action) {
                                case 52:
                                    selectedIndex--;
                                    break;
                                case 54:
                                    selectedIndex++;
                                    break;
                                default:
                                    break;
                            }
                            if (selectedIndex < 0) {
                                selectedIndex = itemIds.length - 1;
                            }
                            if (selectedIndex > itemIds.length - 1) {
                                selectedIndex = 0;
                            }
                        } while ((text = AppResources.getString(itemIds[selectedIndex])) == null || !GameState.ITEM_ENABLED[selectedIndex]);

                        // Only actual browsing rebuilds the screen text.
                        if (action == 52 || action == 54) {
                            showSelectedItem();
                        }
                    }
                    break;

                case 2:
                case 10:
                case 11:
                    // Any key press ends the splash; updateLoading sees keyMask != 0.
                    if (eventType == 0) {
                        keyMask = 16;
                    }
                    updateLoading(currentState);
                    break;

                case 3:
                    // Track held directions in a bit mask
                    if (eventType == 0) {
                        int action = AppResources.getKeyAction(keyCode);
                        switch (action) {
                            case 50:
                                keyMask |= 4;
                                break;
                            case 52:
                                keyMask |= 1;
                                break;
                            case 53:
                                // While the countdown runs, the first action 53 press only skips
                                // it and does not reach GameState.
                                if (countdownMs > 0) {
                                    countdownMs = 0; // skip the countdown
                                    return;
                                }
                                keyMask |= 16;
                                break;
                            case 54:
                                keyMask |= 2;
                                break;
                            case 56:
                                keyMask |= 8;
                                break;
                            default:
                                break;
                        }
                        GameState.handleKey(eventType, action);
                    }

                    if (eventType == 1) {
                        int action = AppResources.getKeyAction(keyCode);
                        switch (action) {
                            case 50:
                                keyMask &= ~4;
                                break;
                            case 52:
                                keyMask &= ~1;
                                break;
                            case 53:
                                keyMask &= ~16;
                                break;
                            case 54:
                                keyMask &= ~2;
                                break;
                            case 56:
                                keyMask &= ~8;
                                break;
                            default:
                                break;
                        }
                        GameState.handleKey(eventType, action);
                    }

                    // Command 9 (the play soft key) opens pause screen 4. Command 14, or pressing
                    // action 53, marks the intro done when one is showing.
                    if (eventType == 3 || eventType == 0) {
                        if (keyCode == 9) {
                            scheduleScreen(4, false);
                        } else if (keyCode == 14 || (eventType == 0 && AppResources.getKeyAction(keyCode) == 53)) {
                            if (GameState.showIntro) {
                                GameState.introDone = true;
                            }
                        }
                    }
                    break;

                case 5:
                    scoreBoard.handleKey(keyCode, eventType);
                    break;

                case 8:
                    trialScreen.pointerPressed(keyCode, eventType);
                    break;

                default:
                    break;
            }
        }

        // Remember the low nibbles of the last pressed keys for the cheat code
        if (eventType == 0) {
            // Shifting by four bits drops the oldest of the eight remembered keys.
            keyBuffer <<= 4;
            keyBuffer |= keyCode & 15;
        }

        // Once the code is active, key code 48 takes the same route as changeState(0).
        if (codeEntered && keyCode == 48) {
            changeState(0);
        }
    }

    /**
     * Code 2 restarts the startup load from phase 0. Code 0 resets menu cursors and keys and flags
     * stateChangePending, so the next tick opens the pause menu during play. Code 1 sends trial
     * command 7 and resets timing. Code 5 opens the trial dialog, returning to main menu screen 2.
     */
    public final void changeState(int i) {
        if (i == 2) {
            markFrameStart();
            phase = 0;
            pendingState = 0;
        } else if (i == 0) {
            if (currentState == 5 || currentState == 6) {
                MenuScreen.cursorIndex = 0;
            }

            stateFlags[0] = 0;
            if (currentState == 1) {
                MenuScreen.cursorIndex = 0;
            }

            if (popupVisible) {
                MenuScreen.cursorIndex = 0;
            }

            GameState.clearKeys();
            stateChangePending = true;
        } else if (i == 1) {
            if (trialScreen != null) {
                trialScreen.handleCommand(7);
            }
            markFrameStart();
        } else if (i == 5) {
            pendingState = 8;
            stateFlags[6] = 1;
            stateFlags[7] = 2;
        }
    }

    /**
     * Five one-column rows with the texts 65556..65560.
     */
    public final String[][] getNameTable() {
        return new String[][]{
                new String[]{AppResources.getString(65556)},
                new String[]{AppResources.getString(65557)},
                new String[]{AppResources.getString(65558)},
                new String[]{AppResources.getString(65559)},
                new String[]{AppResources.getString(65560)}
        };
    }

    /**
     * Plain decimal form of the score, e.g. 1500 becomes "1500".
     */
    public final String formatScore(int i) {
        return "" + i;
    }

    /**
     * Fills result screen 23 and retry screen 25 for the mode just played and adjusts the saved
     * continue values. It must run before either screen is scheduled, because those screens only
     * reset when opened.
     */
    private static final void showResults() {
        // Experience and the mode 1 score go to the score tables unless the code is active.
        if (!codeEntered) {
            submitScores();
        }

        if (gameMode == 1 || gameMode == 2) {
            if (newHighScore) {
                screens[23].setHeader(AppResources.getString(65547), null);
            } else {
                screens[23].setHeader(AppResources.getString(65546), null);
            }

            screens[23].addText(0, 1, "", null, -1);
        } else if (gameMode == 3) {
            screens[23].setHeader(AppResources.getString(65588), null);
            // Mode 3 reports whole seconds, so 83450 ms shows and records as 83.
            screens[23].addText(0, 1, AppResources.formatString(AppResources.getString(65589), new String[]{"" + timeMillis / 1000}), null, -1);
            scoreBoard.insertScore(3, new int[]{timeMillis / 1000}, null);
        } else if (gameMode == 4) {
            screens[23].setHeader(AppResources.getString(65590), null);
            // Mode 4 records floorBase + currentFloor + 1 in table 4, e.g. floor 7 with floorBase
            // -5 gives 3.
            screens[23].addText(0, 1, AppResources.formatString(AppResources.getString(65591), new String[]{"" + (floorBase + GameState.currentFloor + 1)}), null, -1);
            scoreBoard.insertScore(4, new int[]{floorBase + GameState.currentFloor + 1}, null);
        }

        screens[23].setSize(AppResources.getWidth(), AppResources.getHeight());
        // Modes 3 and 4 get a yes/no question with soft-key commands 2 and 7, which screen 25
        // handles as restart or save-and-menu. Modes 1 and 2 get two options: restart (action 211)
        // and save then menu (action 210).
        if (gameMode == 4 || gameMode == 3) {
            screens[25].setStyle(1, 2, 1);
            screens[25].setHeader(gameMode == 4 ? AppResources.getString(194) : AppResources.getString(193), null);
            screens[25].addText(0, 1, AppResources.getString(211), null, -1);
            screens[25].setSoftKey(2, 0);
            screens[25].setSoftKey(7, 1);
        } else {
            screens[25].setStyle(0, 2, 0);
            screens[25].setHeader(AppResources.getString(209), null);
            if (gameMode == 2) {
                screens[25].addOption(0, 0, AppResources.formatString(AppResources.getString(210), new String[]{"" + continueCount}), buttonSprites[1], 211);
            } else {
                screens[25].addOption(0, 0, AppResources.getString(212), buttonSprites[1], 211);
            }

            if (purchased) {
                screens[25].addOption(1, 0, AppResources.getString(214), buttonSprites[6], 210);
            } else {
                screens[25].addOption(1, 0, AppResources.getString(213), buttonSprites[6], 210);
            }

            screens[25].setSoftKey(0, 0);
        }

        screens[25].setSize(AppResources.getWidth(), AppResources.getHeight());
        // A mode 1 round that ended by completion keeps score and lives for a continue; after a
        // game over the continue starts again from 0 points and 5 lives. A campaign always starts
        // over with 6 lives and no score.
        if (gameMode == 1) {
            if (recordPending) {
                savedScore = GameState.score;
                currentLives = GameState.lives;
            } else {
                savedScore = 0;
                currentLives = 5;
            }
        } else if (gameMode == 2) {
            savedLevelScore = 0;
            startLives = 6;
        }
    }

    public final void updateGame(int timeDelta) {
        if (currentState != 3) {
            // Frame statistics are kept only for play frames.
            GameMidlet.skipNextFrameStat();
        }
        // A purchase page freezes all game logic; paint draws the page instead.
        if (feePage() != 0) {
            return;
        }
        if (stateFlags[7] == 2 && currentState != 8) {
            pendingState = 8; // the trial's time ran out under a purchase page, whose back set another state
        }

        // Coming back from a pause: a running game opens the pause menu
        if (stateChangePending && currentState != 0) {
            if (currentState == 3 && !popupVisible) {
                scheduleScreen(4, false);
            }
            stateChangePending = false;
        }

        int deltaMs;
        // The tick runs only after at least 25 ms. deltaMs is the full real gap, so after a long
        // stall it can be large; play caps it at 100 ms below.
        if ((deltaMs = (int) ((nowMs = System.currentTimeMillis()) - lastTickMs)) < 25) {
            return;
        }
        lastTickMs = nowMs;

        // Draws one number per tick, so the random sequence used for play depends on timing as
        // well as on the seed.
        GameState.random.nextInt();

        // While a popup is open, only the popup animates: timers, the countdown and play all stand
        // still.
        if (popupVisible) {
            popupMenu.update(deltaMs);
            return;
        }

        countdownMs -= deltaMs;
        animTime += deltaMs;

        // Apply a pending state change
        stateChange: {
            switch (pendingState) {
                case -1:
                    break stateChange;
                case 3:
                    // Sprites are ready. A resume restarts the countdown and the saved music; a
                    // fresh start stops the music and, in mode 2, loads currentLevel and records
                    // its starting lives and score for a later continue.
                    if (startingGame) {
                        if (resumeSave) {
                            countdownMs = 3000;
                            GameState.clearKeys();
                        }

                        recordPending = false;
                        AppResources.clearSoftKeys();
                        stateFlags[0] = 1;
                        if (resumeSave) {
                            AppResources.playSound(GameState.playingMusic, -1);
                        } else {
                            AppResources.stopMusic();
                        }

                        if (gameMode == 2 && !resumeSave) {
                            GameState.loadLevel(currentLevel);
                            GameState.resetRound(AppResources.getWidth(), AppResources.getHeight());
                            startLives = GameState.lives;
                            savedLevelScore = GameState.score;
                        }

                        AppResources.setSoftKey(9, 0);
                        if (GameState.showIntro && gameMode != 2) {
                            AppResources.setSoftKey(14, 0);
                        }

                        resumeSave = false;
                        break;
                    }
                    // Game resources not loaded yet: go through the loading screen first
                    phase = 2;
                    pendingState = 0;
                case 2:
                case 10:
                case 11:
                    loadTicks = 0;
                    keyMask = 0;
                case 0:
                    stateFlags[1] = 0;
                    AppResources.clearSoftKeys();
                case 8:
                    AppResources.stopMusic();
                    stateFlags[0] = 1;
                    break;
                case 1:
                    // Leaving play for the menus saves progress and submits scores.
                    if (currentState == 3) {
                        saveGame();
                        submitScores();
                    }
                    break;
                case 5:
                    AppResources.stopMusic();
                    stateFlags[0] = 1;
                    AppResources.clearSoftKeys();
                    // Opens the high-score board on its first view.
                    scoreBoard.selectState(0);
                    break;
                default:
                    break;
            }

            currentState = pendingState;
            pendingState = -1;
            // Collects garbage between states. markFrameStart keeps the time spent switching out
            // of the next deltaMs.
            System.gc();
            markFrameStart();
        }

        // Open a requested menu screen
        if (requestedScreen != -1 && currentState == 1) {
            // Refreshes the locked rows before the screen is shown, then fills screens whose
            // content depends on current values.
            updateOptionMenus();
            currentScreen = requestedScreen;
            screens[currentScreen].reset();
            requestedScreen = -1;

            switch (currentScreen) {
                case 4:
                case 5:
                    // Pause and settings send trial command 6 and show the current hints setting
                    // on item 7.
                    trialScreen.handleCommand(6);
                    if (hintsEnabled) {
                        screens[currentScreen].setValue(7, 1);
                        break;
                    }
                    screens[currentScreen].setValue(7, 0);
                    break;

                case 11:
                    showSelectedItem();
                    break;

                case 15: {
                    // Splits total play time, e.g. 3723000 ms is 3723 s, which gives 1 h, 123 s
                    // left, 2 min and 3 s.
                    int totalSeconds = playTimeMs / 1000;
                    int hours = totalSeconds / 3600;
                    int remainHours = totalSeconds - hours * 3600;
                    int minutes = remainHours / 60;
                    int seconds = remainHours - minutes * 60;

                    screens[15].addText(0, 1, AppResources.formatString(AppResources.getString(65562), new String[]{"" + hours, "" + minutes, "" + seconds}), null, -1);
                    screens[15].addText(1, 1, AppResources.formatString(AppResources.getString(65561), new String[]{"" + GameState.itemsCollected}), null, -1);
                    screens[15].addText(2, 1, AppResources.formatString(AppResources.getString(65563), new String[]{"" + (bestDistance + 1)}), null, -1);
                    screens[15].addText(4, 1, AppResources.formatString(AppResources.getString(65565), new String[]{"" + scoreBoard.getScores(2, 1)[0]}), null, -1);
                    screens[15].addText(5, 1, AppResources.formatString(AppResources.getString(65574), new String[]{"" + scoreBoard.getScores(3, 1)[0]}), null, -1);
                    screens[15].addText(6, 1, AppResources.formatString(AppResources.getString(65575), new String[]{"" + scoreBoard.getScores(4, 1)[0]}), null, -1);
                    screens[15].addText(7, 1, AppResources.formatString(AppResources.getString(65571), new String[]{"" + GameState.secretsFound}), null, -1);
                    screens[15].addText(8, 1, AppResources.formatString(AppResources.getString(65572), new String[]{"" + GameState.secretStagesCleared}), null, -1);
                    screens[15].addText(9, 1, AppResources.formatString(AppResources.getString(65573), new String[]{"" + GameState.levelsCleared}), null, -1);
                    screens[15].addText(10, 1, AppResources.formatString(AppResources.getString(65567), new String[]{"" + GameState.normalBricks, "" + GameState.hardBricks, "" + GameState.strongBricks, "" + GameState.metalBricks}), null, -1);
                    screens[15].addText(11, 1, AppResources.formatString(AppResources.getString(65568), new String[]{"" + GameState.ballsLost}), null, -1);
                    screens[15].addText(12, 1, AppResources.formatString(AppResources.getString(65569), new String[]{"" + GameState.bonusStagesCleared}), null, -1);
                    screens[15].addText(13, 1, AppResources.formatString(AppResources.getString(65570), new String[]{"" + GameState.bombsDetonated}), null, -1);
                    screens[15].addText(14, 1, AppResources.formatString(AppResources.getString(65576), new String[]{"" + getUnlockedCount()}), null, -1);
                    screens[15].addSpacer(150);
                    screens[15].setSize(AppResources.getWidth(), AppResources.getHeight());
                    break;
                }

                case 16:
                    showAchievement(achievementCursor);
                    break;

                case 17:
                    // The stage overview opens on the player's own stage.
                    stageIndex = findStage(GameState.getExperience());
                    screens[17].setHeader(AppResources.getString(stageTextIds[stageIndex]), null);
                    screens[17].setSize(AppResources.getWidth(), AppResources.getHeight());
                    break;

                case 20:
                    buildOptionsMenu(0);
                    updateOptionMenus();
                    break;

                case 24:
                    // The gauge starts at the stage of the experience already counted; the round's
                    // gain is added by the animation.
                    iconFrame = findStage(totalScore);
                    trackEvent(16);
                    break;

                case 28:
                    // Campaign choice: continue (action 214) or start over (action 213).
                    screens[28].addOption(0, 0, AppResources.formatString(AppResources.getString(210), new String[]{"" + continueCount}), buttonSprites[11], 214);
                    screens[28].addOption(1, 0, AppResources.getString(65554), buttonSprites[11], 213);
                    screens[28].setSize(AppResources.getWidth(), AppResources.getHeight());
                    break;

                case 29:
                    // Shows the next completed but unseen achievement and marks it as shown (state
                    // 2). Screen 29 is only scheduled after findNextUnlocked has returned an index
                    // below achievements.length.
                    nextAchievement = findNextUnlocked(nextAchievement);
                    achievementState[nextAchievement] = 2;
                    showAchievement(nextAchievement);
                    trackEvent(25);
                    break;

                default:
                    break;
            }

            // Menu music: these screens stay silent, the others start the music once
            if (currentScreen != 1 && currentScreen != 0) {
                if (currentScreen != 4 && currentScreen != 5 && currentScreen != 6 && currentScreen != 18 && currentScreen != 35) {
                    if (stateFlags[0] == 1) {
                        AppResources.playSound(327681, -1);
                        stateFlags[0] = 2;
                    }
                } else {
                    AppResources.stopMusic();
                    stateFlags[0] = 1;
                }
            }
        }

        // Cheat code typed on the keypad
        if (keyBuffer == 1952740964 && !codeEntered) {
            keyBuffer = 0;
            codeEntered = true;
            showDialog(AppResources.getString(65577));
        }

        switch (currentState) {
            case 0: {
                // Loading is spread over several ticks
                int progress = stateFlags[1];

                switch (phase) {
                    case 0:
                        if (progress == 0) {
                            loadProgress = 0;
                            GameMain.loadResources();
                        } else if (progress == 20) {
                            images = new Image[imageCount];
                            images[0] = AppResources.loadImage(196609);
                            // Options record "s": sound level as an int, the hints flag as a byte,
                            // then one byte per hint. A short or damaged record keeps whatever was
                            // read before the failure.
                            byte[] recordData = AppResources.readRecord("s");
                            AppResources.setSoundLevel(3);

                            if (recordData != null) {
                                try {
                                    ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                                    DataInputStream dis = new DataInputStream(bais);
                                    AppResources.setSoundLevel(dis.readInt());
                                    hintsEnabled = dis.readByte() == 1;
                                    for (int i = 0; i < hintCount; i++) {
                                        hintShown[i] = dis.readByte() == 1;
                                    }
                                } catch (Exception e) {
                                }
                                stateFlags[2] = 1;
                            }

                            if (AppResources.readResource(7) != null) {
                                stateFlags[2] = 1;
                            }

                            loadAssets();

                            AppResources.addMenuItem(0, 65605, null, 0);
                            AppResources.addMenuItem(1, 65604, null, 0);
                            AppResources.addMenuItem(2, 65606, null, 0);
                            AppResources.addMenuItem(3, 65607, null, 1);
                            AppResources.addMenuItem(4, 65608, null, 1);
                            AppResources.addMenuItem(5, 65609, null, 2);
                            AppResources.addMenuItem(6, 65610, null, 3);
                            AppResources.addMenuItem(7, 65611, null, 2);
                            AppResources.addMenuItem(8, 65612, null, 4);
                            AppResources.addMenuItem(9, 65613, AppResources.loadImage(196612), 2);
                            AppResources.addMenuItem(10, 65614, null, 2);
                            AppResources.addMenuItem(11, 65615, null, 2);
                            AppResources.addMenuItem(12, 65617, null, 0);
                            AppResources.addMenuItem(13, 65592, null, 2);
                            AppResources.addMenuItem(14, 65618, null, 0);

                            GameState.initTables();
                            GameState.initGrid();
                        } else if (progress == 40) {
                            popupMenu = new MenuScreen();
                            popupMenu.setStyle(2, 1, 1);
                            popupMenu.setIndex(0);
                            loadGame();
                        } else if (progress == 60) {
                            GameRenderer.init(AppResources.getWidth(), AppResources.getHeight());
                        } else if (progress == 80) {
                            // The screen arrays are created once and kept if loading runs again.
                            if (screens == null) {
                                screens = new MenuScreen[37];
                            }

                            if (screenReturns == null) {
                                screenReturns = new int[37];
                            }

                            // Screen 34 is drawn during splash state 10.
                            screens[34] = new MenuScreen();
                            screens[34].setStyle(1, 1, 3);
                            screens[34].addText(0, 1, AppResources.getString(189), null, -1);

                            Font headerFont = Font.getFont(32, 1, 0);
                            screens[34].setFont(headerFont);
                            screens[34].setSize(AppResources.getWidth(), AppResources.getHeight());

                            // Screen 1 is the first menu after loading: command 2 switches sound
                            // and vibration on, the other answer switches them off.
                            screens[1] = new MenuScreen();
                            screens[1].setStyle(1, 2, 3);
                            screens[1].setSoftKey(2, 0);
                            screens[1].setSoftKey(7, 1);

                            Image[] imageArray = new Image[]{logoImage};
                            screens[1].addText(0, 1, null, imageArray, -1);
                            screens[1].addText(1, 1, AppResources.getString(65603), null, -1);
                            screens[1].setLayout(MenuScreen.layoutMode);
                            screens[1].setIndex(0);
                            screens[1].setSize(AppResources.getWidth(), AppResources.getHeight());

                            buildMenus();
                        } else if (progress == 100) {
                            // If the trial needs its dialog (command 2 returns true), that dialog
                            // comes first. Afterwards stateFlags[6] = 1 and [7] = 1 send it to
                            // screen 1, and the menus are rebuilt. Otherwise screen 1 opens
                            // directly, replacing the request for screen 2.
                            scheduleScreen(2, false);
                            if (trialScreen.handleCommand(2)) {
                                stateFlags[7] = 1;
                                stateFlags[6] = 1;
                                pendingState = 8;
                                needsMenuRebuild = true;
                            } else {
                                scheduleScreen(1, false);
                            }

                            keyMask = 0;
                        }

                        // Progress stops at 100, where paint may first show the logo splashes in
                        // state 12 before this tick's step 100 runs.
                        stateFlags[1] = Math.min(100, stateFlags[1] + 20);
                        return;

                    case 2:
                    case 4:
                        if (progress != 0) {
                            if (progress > 0 && progress <= 80) {
                                // Progress 20, 40, 60 and 80 load sprite sets 0..3 (progress / 20
                                // - 1). At 100, play is requested again with startingGame set, so
                                // state 3 now starts directly.
                                GameRenderer.loadSprites(progress / 20 - 1);
                            } else if (progress == 100) {
                                startingGame = true;
                                pendingState = 3;
                            }
                        }
                        stateFlags[1] = Math.min(100, stateFlags[1] + 20);
                        return;

                    case 3:
                        return;

                    case 5:
                        // Saves progress, options and scores on separate ticks at 25, 50 and 75,
                        // then returns to the main menu, going through state 7 first when options
                        // are unsaved.
                        if (progress == 25) {
                            saveGame();
                        } else if (progress == 50) {
                            saveOptions();
                        } else if (progress == 75) {
                            submitScores();
                        } else if (progress == 100) {
                            if (stateFlags[3] == 1) {
                                queueTransition(1, 2);
                            } else {
                                scheduleScreen(2, false);
                            }
                        }

                        stateFlags[1] = Math.min(100, stateFlags[1] + 25);
                        break;

                    default:
                        break;
                }
                return;
            }

            case 1: {
                // Restarts the menu music on screens that have it after it was stopped
                // (stateFlags[0] back to 1).
                if (currentState == 1 && currentScreen != 1 && currentScreen != 0 &&
                        currentScreen != 4 && currentScreen != 5 && currentScreen != 6 &&
                        currentScreen != 18 && requestedScreen == -1 && stateFlags[0] == 1) {
                    AppResources.playSound(327681, -1);
                    stateFlags[0] = 2;
                }

                // update returns null, {1, actionId} when an option was chosen, or {0, command}
                // when a soft key was used.
                int[] menuAction = screens[currentScreen].update(GameMidlet.getInstance().getLastFrameTime());

                if (menuAction != null) {
                    if (menuAction[0] == 1) {
                        handleAction(menuAction[1]);
                    }

                    if (menuAction[0] == 0) {
                        int command = menuAction[1];

                        if (command == 5) {
                            // Back from pause or settings with changed options passes through
                            // state 7 to save them first.
                            if ((currentScreen == 4 || currentScreen == 5) && stateFlags[3] == 1) {
                                queueTransition(1, screenReturns[currentScreen]);
                            } else {
                                scheduleScreen(screenReturns[currentScreen], false);
                            }
                        }

                        // Command 13 in modes 3 and 4 asks for confirmation on screen 35; the
                        // other modes return to the menu at once.
                        if (command == 13) {
                            if (gameMode == 4 || gameMode == 3) {
                                scheduleScreen(35, false);
                            } else {
                                returnToMenu();
                            }
                        }

                        switch (currentScreen) {
                            case 1:
                                // Either answer goes through state 7 (saving the sound choice) to
                                // splash state 2. From there updateLoading continues to state 10
                                // and then to main menu screen 2.
                                if (command == 2) {
                                    if (AppResources.getSoundLevel() == 0) {
                                        AppResources.setSoundLevel(3);
                                    }
                                    if (AppResources.getVibration() == 0) {
                                        AppResources.setVibration(3);
                                    }
                                    queueTransition(2, -1);
                                } else {
                                    if (AppResources.getSoundLevel() != 0 || AppResources.getVibration() != 0) {
                                        AppResources.setSoundLevel(0);
                                        AppResources.setVibration(0);
                                    }
                                    queueTransition(2, -1);
                                }
                                updateMusicMenus();
                                break;

                            case 2:
                                // Command 6 opens the recommendation page and marks the game to
                                // exit after it; screen 3 is queued behind it.
                                if (command == 6) {
                                    GameMain.showingRecommend = true;
                                    GameMain.stage = 2;
                                    GameMain.purchaseDialog.loadImages();
                                    GameMain.exitAfterRecommend = true;
                                    GameMain.resetKeys();
                                    scheduleScreen(3, false);
                                }
                                break;

                            case 3:
                                if (command == 2) {
                                    GameMidlet.getInstance().quitting = true;
                                    break;
                                }
                                scheduleScreen(2, false);
                                break;

                            case 7:
                                if (command == 1) {
                                    scheduleScreen(5, false);
                                }
                                break;

                            case 18:
                                if (command == 2) {
                                    // Confirmed reset: progress is cleared and saved at once, then
                                    // settings are shown again.
                                    resetGame();
                                    saveGame();
                                    scheduleScreen(5, false);
                                }
                                if (command == 7) {
                                    scheduleScreen(5, false);
                                }
                                break;

                            case 19:
                                // Answer to the hints question. Mode 1 then starts a new game.
                                // Mode 2 starts its first level when neither GameMain unlock flag
                                // is set, and otherwise offers the continue menu.
                                if (command == 2) {
                                    hintsEnabled = true;
                                }
                                if (command == 7) {
                                    hintsEnabled = false;
                                }

                                if (gameMode == 1) {
                                    beginPlay(true);
                                } else if (!GameMain.mode2Unlocked && !GameMain.mode3Unlocked) {
                                    startMode(true);
                                } else {
                                    startMode(false);
                                }

                                firstTime = false;
                                break;

                            case 21:
                                if (command == 2) {
                                    beginPlay(true);
                                }
                                if (command == 7) {
                                    // Declining the overwrite restores the earlier difficulty and
                                    // returns to the difficulty menu.
                                    difficulty = previousDifficulty;
                                    scheduleScreen(20, false);
                                }
                                break;

                            case 23:
                            case 24:
                            case 29:
                            case 32:
                                // After-round chain: results 23, then gauge 24, then one screen 29
                                // per newly completed achievement, then rewards 32 if any were
                                // granted, then the next step for the mode.
                                if (command == 1) {
                                    int modeAction = 0;

                                    if (currentScreen == 24) {
                                        // Adds any experience the animation had not yet
                                        // transferred (0 if it finished) and checks every
                                        // achievement type.
                                        totalScore += progressDelta;
                                        checkAchievements(-1);
                                        nextAchievement = 0;
                                    }

                                    if (currentScreen == 23) {
                                        newHighScore = false;
                                        scheduleScreen(24, false);
                                        resetPhase();
                                    } else if (currentScreen != 24 && currentScreen != 29) {
                                        modeAction = 1;
                                    } else if (findNextUnlocked(nextAchievement) < achievements.length) {
                                        scheduleScreen(29, false);
                                    } else if (unlockAchievements()) {
                                        scheduleScreen(32, false);
                                    } else {
                                        modeAction = 1;
                                    }

                                    if (modeAction != 0) {
                                        // Mode 1 after a game over and modes 3/4 go to the retry
                                        // menu. A completed mode 1 round restarts with its score
                                        // and lives. The campaign offers a continue while
                                        // continueCount > 0 before level 61; otherwise it shows
                                        // end screen 26 (before 61) or 27 (all 61 levels) and
                                        // resets the campaign.
                                        if (gameMode == 1 && GameState.gameOver || gameMode == 3 || gameMode == 4) {
                                            scheduleScreen(25, false);
                                        } else if (gameMode == 1) {
                                            restartGame();
                                        } else if (continueCount > 0 && currentLevel < 61) {
                                            scheduleScreen(25, false);
                                        } else {
                                            if (currentLevel < 61) {
                                                scheduleScreen(26, false);
                                            } else {
                                                scheduleScreen(27, false);
                                            }
                                            currentLevel = 0;
                                            continueCount = 0;
                                            saveGame();
                                        }
                                    }
                                }
                                break;

                            case 25:
                                if (command == 2) {
                                    // Command 2 plays again; command 7 saves and returns to the
                                    // main menu.
                                    restartGame();
                                } else if (command == 7) {
                                    saveGame();
                                    scheduleScreen(2, false);
                                }
                                break;

                            case 26:
                            case 27:
                                if (command == 1) {
                                    scheduleScreen(2, false);
                                }
                                break;

                            case 35:
                                if (command == 2) {
                                    returnToMenu();
                                }
                                if (command == 7) {
                                    scheduleScreen(4, false);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Experience gauge animation after a round
                if (currentScreen == 24) {
                    // Example: totalScore 350 and progressDelta 100 in stage 1 (200..399). Phase 2
                    // moves 50 after 1500 ms. At 50 points (totalScore + offset 400) stage 2 is
                    // reached, so phases 3, 4 and 5 show the full gauge, then phase 2 resumes
                    // filling stage 2.
                    progressMenu.update(deltaMs);

                    switch (animPhase) {
                        case 1:
                        case 2:
                        case 6:
                            phaseTimer += deltaMs;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            extraTimer += deltaMs;
                            break;
                        default:
                            break;
                    }

                    switch (animPhase) {
                        case 0: {
                            animPhase = 1;
                            // The gauge fill is slideProgress out of slideRange within the current
                            // stage; 450 in stage 2 gives 50 of 200, a quarter.
                            slideRange = stageThresholds[progressIndex + 1] - stageThresholds[progressIndex];
                            slideProgress = totalScore - stageThresholds[progressIndex];
                            phaseTimer = 0;
                            overlayMenu.setHeader(AppResources.getString(stageTextIds[progressIndex]), null);
                            overlayMenu.setSize(AppResources.getWidth(), AppResources.getHeight());
                            // A saved progressIndex behind totalScore jumps straight to the
                            // stage-change phases.
                            int newStage = findStage(totalScore);
                            if (newStage > progressIndex) {
                                progressIndex = newStage;
                                slideTo = stageThresholds[newStage];
                                animPhase = 3;
                            }
                            break;
                        }

                        case 1:
                            slideTo = totalScore;
                            slideFrom = progressDelta;
                            slideRange = stageThresholds[progressIndex + 1] - stageThresholds[progressIndex];
                            slideProgress = totalScore - stageThresholds[progressIndex];
                            if (phaseTimer >= 500) {
                                animPhase = 2;
                                phaseTimer = 0;
                            }
                            break;

                        case 2: {
                            // The share moved grows linearly over 3000 ms; with a delta of 300 and
                            // 1500 ms elapsed, 150 has moved.
                            slideOffset = progressDelta * phaseTimer / 3000;
                            slideFrom = progressDelta - slideOffset;
                            slideTo = totalScore + slideOffset;
                            int filledStage = findStage(slideOffset + totalScore);
                            if (filledStage > progressIndex) {
                                progressIndex = filledStage;
                                slideTo = stageThresholds[filledStage];
                                animPhase = 3;
                            } else if (phaseTimer >= 3000) {
                                phaseTimer = 0;
                                animPhase = 6;
                                totalScore += progressDelta;
                                progressDelta = 0;
                            }
                            if (animPhase == 6) {
                                slideRange = stageThresholds[progressIndex + 1] - stageThresholds[progressIndex];
                                slideProgress = totalScore - stageThresholds[progressIndex];
                                break;
                            }
                            slideRange = stageThresholds[progressIndex + 1] - stageThresholds[progressIndex];
                            slideProgress = totalScore + slideOffset - stageThresholds[progressIndex];
                            break;
                        }

                        case 3:
                            if (extraTimer >= 2000) {
                                extraTimer = 0;
                                animPhase = 4;
                            }
                            break;

                        case 4:
                            if (extraTimer >= 500) {
                                extraTimer = 0;
                                animPhase = 5;
                            }
                            break;

                        case 5:
                            // phaseTimer was not advanced during phases 3..5, so phase 2 continues
                            // from the same point on the new stage's gauge.
                            if (extraTimer >= 1000) {
                                animPhase = 2;
                                iconFrame++;
                                overlayMenu.setHeader(AppResources.getString(stageTextIds[progressIndex]), null);
                                overlayMenu.setSize(AppResources.getWidth(), AppResources.getHeight());
                            }
                            break;

                        case 6:
                            slideFrom = 0;
                            slideTo = totalScore;
                            slideRange = stageThresholds[progressIndex + 1] - stageThresholds[progressIndex];
                            slideProgress = totalScore - stageThresholds[progressIndex];
                            break;

                        default:
                            break;
                    }

                    overlayMenu.update(deltaMs);
                }

                if (currentScreen == 16 || currentScreen == 29) {
                    // Keeps the title and name boxes of the achievement screens animating; on
                    // screen 29 the text box is updated too.
                    screens[30].update(deltaMs);
                    screens[31].update(deltaMs);

                    if (currentScreen == 29) {
                        screens[16].update(deltaMs);
                        return;
                    }
                }
                break;
            }

            case 2:
            case 10:
            case 11:
                updateLoading(currentState);
                return;

            case 3:
                playTimeMs += deltaMs;

                if (countdownMs <= 0 && !popupVisible) {
                    if (gameMode == 3) {
                        timeMillis += deltaMs;
                    }
                    // Each play step is capped at 100 ms so a long gap between ticks does not make
                    // the game jump.
                    GameState.update(Math.min(deltaMs, 100));
                    // Once the intro is over and GameState.state is 4, the skip-intro soft key is
                    // removed.
                    if (GameState.introDone && GameState.state == 4) {
                        GameState.introDone = false;
                        if (!popupVisible) { // a hint that came up in this frame keeps its close command
                            AppResources.clearSoftKeys();
                            AppResources.setSoftKey(9, 0);
                        }
                    }
                }

                if (GameState.completed) {
                    // Campaign: a cleared level gives 1000 points and loads the next one through
                    // state 3; clearing level 61 ends the game in the gameOver check below in this
                    // same tick.
                    if (gameMode != 1 && gameMode != 3 && gameMode != 4) {
                        currentLevel++;
                        GameState.levelsCleared++;
                        GameState.addScore(1000);

                        if (currentLevel < 61) {
                            pendingState = 3;
                        } else {
                            GameState.gameOver = true;
                        }
                    } else {
                        // Modes 1, 3 and 4: each completion adds towerHeight to distance. When
                        // GameState.state is 1, it records the best distance, keeps mode 1 values
                        // for a continue and starts the results and gauge screens with the intro
                        // for the next round.
                        distance += towerHeight;
                        if (GameState.state == 1) {
                            lastDistance = distance;
                            if (bestDistance < distance) {
                                bestDistance = distance;
                            }
                            recordPending = true;
                            progressDelta = GameState.getExperience() - totalScore;
                            showResults();
                            resetPhase();
                            scheduleScreen(24, false);
                            GameState.showIntro = true;
                            GameState.introDone = false;
                        } else {
                            GameState.completed = false;
                        }
                    }
                }

                if (GameState.gameOver) {
                    trialScreen.handleCommand(5);
                    recordPending = false;
                    // The experience gain is measured against the already counted totalScore
                    // before the results are built.
                    progressDelta = GameState.getExperience() - totalScore;

                    if (gameMode == 1) {
                        // Achievements of types 1..3 count only the height gained after this
                        // point.
                        checkpointDistance = distance;
                    }

                    if (!codeEntered) {
                        // A new high score is decided against the current top entry before the
                        // score is inserted: table 2 for mode 1, table 1 for mode 2.
                        if (gameMode == 1) {
                            if (GameState.score > scoreBoard.getScores(2, 1)[0]) {
                                newHighScore = true;
                            } else {
                                newHighScore = false;
                            }
                            scoreBoard.insertScore(2, new int[]{GameState.score}, null);
                        } else if (gameMode == 2) {
                            int highScore = scoreBoard.getScores(1, 1)[0];
                            if (GameState.score > highScore) {
                                newHighScore = true;
                            } else {
                                newHighScore = false;
                            }
                            scoreBoard.insertScore(1, new int[]{GameState.score}, null);
                        }
                    }

                    showResults();
                    scheduleScreen(23, false);
                    return;
                }
                break;

            case 4:
                return;

            case 5:
                if (scoreBoard.update(deltaMs) == 1) {
                    scheduleScreen(2, false);
                    return;
                }
                break;

            case 6:
                return;

            case 7:
                // Save the options, then go on to the queued state
                if (stateFlags[1] == 0) {
                    stateFlags[1] = 50;
                    break;
                }
                if (stateFlags[4] == 1) {
                    scheduleScreen(stateFlags[5], false);
                } else {
                    pendingState = stateFlags[4];
                }
                saveOptions();
                return;

            case 8:
            case 9: {
                // A nonzero result closes the dialog, and 4 means purchased. The return route is
                // then taken from stateFlags[6]/[7] (1 means menu screen [7]), and both are set to
                // -1.
                int dialogResult = trialScreen.update(deltaMs);
                if (dialogResult != 0) {
                    purchased = dialogResult == 4;

                    if (needsMenuRebuild) {
                        buildMenus();
                    }
                    needsMenuRebuild = false;

                    if (stateFlags[6] == 1) {
                        scheduleScreen(stateFlags[7], false);
                    } else {
                        pendingState = stateFlags[6];
                    }

                    stateFlags[7] = -1;
                    stateFlags[6] = -1;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The purchase page GameMain's flags put up: 1 the revive offer, 2 the recommended
     * games, 3 the purchase prompt, 0 none.
     */
    private static int feePage() {
        // The first matching condition wins, so the revive offer takes precedence over the other
        // two pages.
        if (GameMain.isPausedFlag) {
            return 1;
        }
        if (GameMain.showingRecommend && GameMain.stage == 2) {
            return 2;
        }
        if ((GameMain.mode1Paused || GameMain.mode2Paused || GameMain.showingMenu) && GameMain.stage == 1) {
            return 3;
        }
        return 0;
    }

    /**
     * Resets the MIDlet's frame timing and the tick reference, so the next updateGame measures
     * deltaMs from now.
     */
    public static final void markFrameStart() {
        GameMidlet.getInstance().resetTiming();
        lastTickMs = System.currentTimeMillis();
    }

    public static final void setPendingState(int newState) {
        pendingState = newState;
    }

    public static final void openScreen(int screenId) {
        scheduleScreen(screenId, false);
    }

    /**
     * Screens are always reached through menu state 1 so that the next tick runs the per-screen
     * setup. A later call in the same tick replaces the request.
     */
    private static final void scheduleScreen(int screenId, boolean immediate) {
        pendingState = 1;
        requestedScreen = screenId;
    }

    /**
     * Difficulties 1..4 all give a tower height of 5; any other value leaves towerHeight
     * unchanged.
     */
    private static final void applyDifficulty() {
        switch (difficulty) {
            case 1:
                towerHeight = 5;
                return;
            case 2:
                towerHeight = 5;
                return;
            case 3:
                towerHeight = 5;
                return;
            case 4:
                towerHeight = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Runs a chosen menu option. Ids 1..36 open that screen, and the higher ids run the commands
     * below. Each id matches only one branch, except 201, which also calls startMode.
     */
    private static final void handleAction(int actionId) {
        // Plain menu links
        if (actionId > 0 && actionId < 37) {
            scheduleScreen(actionId, false);
        }

        if (actionId == 103) {
            // 103 opens the high-score board.
            pendingState = 5;
        }
        if (actionId == 104) {
            // 104 opens the recommendation page without exiting afterwards; screen 2 is queued for
            // when it closes.
            GameMain.showingRecommend = true;
            GameMain.stage = 2;
            GameMain.purchaseDialog.loadImages();
            GameMain.resetKeys();
            scheduleScreen(2, false); // the menu comes back, with its soft keys, when the page closes
        }

        if (actionId == 105) {
            openBrowser(GameMidlet.getInstance().getAppProperty("QQGameUrl"));
        }

        if (actionId == 212) {
            // 212 opens the trial dialog and returns to main menu screen 2 after it.
            stateFlags[6] = 1;
            stateFlags[7] = 2;
            trialScreen.handleCommand(4);
            pendingState = 8;
        }

        // Sound setting
        if (actionId == 106) {
            MenuScreen settingsScreen = screens[currentScreen];
            // The sound choice (0 off, 1 on) becomes the sound level, a sample sound plays, and
            // the options are flagged for saving when the menu is left.
            AppResources.setSoundLevel(settingsScreen.getValue(4));
            AppResources.playSound(327680, 1);
            stateFlags[3] = 1;
            updateMusicMenus();
        }

        // Hints setting; changing it shows all hints again
        if (actionId == 111) {
            MenuScreen settingsScreen = screens[currentScreen];
            hintsEnabled = settingsScreen.getValue(7) == 1;

            for (int hintIndex = 0; hintIndex < hintCount; hintIndex++) {
                hintShown[hintIndex] = false;
            }

            stateFlags[3] = 1;
            updateMusicMenus();
        }

        // Game mode selection
        if (actionId == 201 || actionId == 200 || actionId == 202 || actionId == 202 || actionId == 203) {
            if (actionId == 201) {
                gameMode = 2;
                startMode(false);
            } else if (actionId == 200) {
                gameMode = 1;
            } else if (actionId == 202) {
                gameMode = 3;
            } else if (actionId == 203) {
                gameMode = 4;
            }

            // The round and level are reset before routing, so every mode starts from a clean play
            // field.
            GameState.resetRound(AppResources.getWidth(), AppResources.getHeight());
            GameState.resetLevel();

            // First ever start of mode 1 or 2: on the very first launch play starts with hints on;
            // otherwise the hints question (screen 19) is asked and the next mode 1 start is
            // treated as fresh.
            if (firstTime && (gameMode == 1 || gameMode == 2)) {
                if (firstLaunch) {
                    hintsEnabled = true;
                    if (gameMode == 1) {
                        beginPlay(true);
                    } else if (gameMode == 2) {
                        startMode(true);
                    }
                    firstLaunch = false;
                    GameMain.saveRegistration();
                } else {
                    scheduleScreen(19, false);
                    freshStart = true;
                }
            } else if (gameMode == 1) {
                // Mode 1 goes to the difficulty menu unless this is a fresh start or the game is
                // purchased, in which case play starts at once.
                if (purchased) {
                    freshStart = true;
                }

                if (!freshStart && !purchased) {
                    scheduleScreen(20, false);
                } else {
                    beginPlay(true);
                }
            } else if (gameMode == 3 || gameMode == 4) {
                scheduleScreen(20, false);
            }

            // If the trial intercepts the start (command 3 returns true), the chosen route is kept
            // in stateFlags[6]/[7] and the trial dialog is shown first. For example, a pending
            // screen 20 becomes [6] = 1 and [7] = 20.
            if (trialScreen.handleCommand(3)) {
                if (pendingState == 1) {
                    stateFlags[7] = requestedScreen;
                }
                stateFlags[6] = pendingState;
                pendingState = 8;
            }
        }

        // Difficulty selection; 204 continues the last classic game
        if (actionId >= 204 && actionId <= 208) {
            boolean continuePlay = false;
            previousDifficulty = difficulty;

            // Actions 205..208 map to difficulties 1..4; 204 reuses defaultDifficulty and
            // continues.
            switch (actionId - 204) {
                case 0:
                    continuePlay = true;
                    difficulty = defaultDifficulty;
                    break;
                case 1:
                    difficulty = 1;
                    break;
                case 2:
                    difficulty = 2;
                    break;
                case 3:
                    difficulty = 3;
                    break;
                case 4:
                    difficulty = 4;
                    break;
                default:
                    break;
            }

            if (gameMode == 1) {
                // Mode 1: continue restores the saved score, lives and distance. With no lives
                // left a new game starts; otherwise screen 21 confirms overwriting the saved game.
                if (continuePlay) {
                    GameState.score = savedScore;
                    GameState.lives = currentLives;
                    distance = lastDistance;
                    beginPlay(false);
                } else if (currentLives == 0) {
                    beginPlay(true);
                } else {
                    scheduleScreen(21, false);
                }
            } else if (gameMode == 3) {
                // Mode 3 starts with the timer at zero.
                applyDifficulty();
                GameState.showIntro = true;
                GameState.introDone = false;
                GameState.gameType = 2;
                GameState.state = 1;
                pendingState = 3;
                timeMillis = 0;
            } else if (gameMode == 4) {
                applyDifficulty();
                GameState.showIntro = true;
                GameState.introDone = false;
                GameState.gameType = 3;
                GameState.state = 1;
                pendingState = 3;
                // Mode 4 starts floorBase at minus the tower height so the first reported floor is
                // 1 higher than the offset; ten random swaps shuffle the 17 palette entries, with
                // each index kept in 0..16 by % and abs.
                floorBase = -getTowerHeight();

                for (int i = 0; i < 10; i++) {
                    int srcIdx = Math.abs(GameState.random.nextInt() % 17);
                    int dstIdx = Math.abs(GameState.random.nextInt() % 17);
                    int temp = GameRenderer.paletteMap[srcIdx];
                    GameRenderer.paletteMap[srcIdx] = GameRenderer.paletteMap[dstIdx];
                    GameRenderer.paletteMap[dstIdx] = temp;
                }
            }
        }

        // 210 saves and returns to the main menu; 211 replays the same mode.
        if (actionId == 210) {
            saveGame();
            scheduleScreen(2, false);
        }

        if (actionId == 211) {
            restartGame();
        }

        // 213 starts the campaign anew, 214 continues it
        if (actionId == 213 || actionId == 214) {
            if (actionId == 213) {
                // 213 starts the campaign at level 0 with the start lives and counts a new game.
                // 214 continues the current level with its starting lives and score.
                currentLevel = 0;
                continueCount = 0;
                savedLevelScore = 0;
                GameState.lives = startLives;
                GameState.gamesPlayed++;
            } else {
                GameState.lives = startLives;
                GameState.score = savedLevelScore;
            }
            pendingState = 3;
        }

        // Resume the paused game
        if (actionId == 108) {
            // 108 resumes: resumeSave makes state 3 restart the countdown and music without
            // reloading the level. Unsaved options are written through state 7 first.
            trialScreen.handleCommand(7);
            resumeSave = true;
            GameRenderer.clearFlash();

            if (stateFlags[3] == 1) {
                queueTransition(3, -1);
                return;
            }
            pendingState = 3;
        }
    }

    /**
     * Finds the stage whose score range contains the given experience.
     *
     * @param score the experience points
     * @return stage index, or Integer.MAX_VALUE if none matches
     */
    private static final int findStage(int score) {
        for (int i = 0; i < stageThresholds.length; i++) {
            if (score >= stageThresholds[i] && score < stageThresholds[i + 1]) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Shows a splash screen for a fixed time or until a key is pressed.
     */
    private static final void updateLoading(int screen) {
        // Splash 2 stays 3000 ms and the others 5000 ms, unless a key was pressed. Splash 2 frees
        // its image and moves to title state 10; states 10 and 11 go to main menu screen 2.
        loadTicks += GameMidlet.getInstance().getLastFrameTime();

        int displayTime;
        if (screen == 2) {
            displayTime = 3000;
        } else {
            displayTime = 5000;
        }

        if (loadTicks >= displayTime || keyMask != 0) {
            if (screen == 2) {
                AppResources.releaseImage(196609);
                images[0] = null;
                pendingState = 10;
                return;
            }
            scheduleScreen(2, false);
        }
    }

    /**
     * Goes through state 7, which saves the options and then opens menu screen screenId when
     * target is 1, or switches to state target otherwise.
     */
    private static final void queueTransition(int target, int screenId) {
        stateFlags[4] = target;
        stateFlags[5] = screenId;
        stateFlags[1] = 0;
        pendingState = 7;
    }

    /**
     * Sets item 4 of settings screen 5 and pause screen 4 to the current sound state. screens[4]
     * must already have been built by buildMenus.
     */
    private static final void updateMusicMenus() {
        int soundState = AppResources.getSoundLevel() == 0 ? 0 : 1;

        MenuScreen settingsMenu;
        if ((settingsMenu = screens[5]) != null) {
            settingsMenu.setValue(4, soundState);
        }

        screens[4].setValue(4, soundState);
    }

    /**
     * Writes the "s" layout read in loading step 20: sound level int, hints byte, then hintCount
     * hint bytes. It clears the unsaved-options flag; the music flag is switched on for the write
     * and left on afterwards only when not purchased.
     */
    private static final void saveOptions() {
        AppResources.setMusicOn(true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(AppResources.getSoundLevel());
            dos.writeByte(hintsEnabled ? 1 : 0);
            for (int i = 0; i < hintCount; i++) {
                dos.writeByte(hintShown[i] ? 1 : 0);
            }
        } catch (Exception e) {
        }
        AppResources.writeRecord("s", baos.toByteArray());
        stateFlags[3] = 0;
        AppResources.setMusicOn(!purchased);
    }

    /**
     * Called before the gauge screen opens so the animation starts again from phase 0.
     */
    private static final void resetPhase() {
        animPhase = 0;
        phaseTimer = 0;
        slideOffset = 0;
    }

    public final void paint(Graphics g) {
        frameStartMs = System.currentTimeMillis();
        int screenWidth = AppResources.getWidth();
        int screenHeight = AppResources.getHeight();

        // A purchase page is drawn instead of the game, and has the soft keys to itself
        int page = feePage();
        // A purchase page replaces the whole frame, including the popup, and takes the soft keys.
        if (page != 0) {
            AppResources.clearSoftKeys();
            if (page == 1) {
                GameMain.purchaseDialog.paintGameOver(g);
            } else if (page == 2) {
                GameMain.purchaseDialog.paintRecommend(g);
            } else {
                GameMain.purchaseDialog.paintStage(g);
            }
            GameMain.resetKeys();
            return;
        }

        switch (currentState) {
            case 0: {
                // Loading progress bar
                int barWidth = screenWidth >> 1;
                int barHeight = Math.max(screenHeight >> 5, 6);
                int barX = screenWidth - barWidth >> 1;
                int barY = screenHeight - barHeight >> 1;
                int bgColor;
                int fillColor;

                // In phase 0, reaching 100 with a logo loaded switches to the logo splash state 12
                // before the last loading step.
                if (phase == 0) {
                    bgColor = 16777215;
                    fillColor = 0;
                    if (stateFlags[1] == 100 && GameMain.coolLogo != null) {
                        currentState = 12;
                    }
                } else {
                    bgColor = 47851;
                    fillColor = 16777215;
                }

                g.setColor(bgColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(fillColor);
                g.fillRect(barX, barY, barWidth, barHeight);
                g.setColor(bgColor);
                g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
                g.setColor(fillColor);
                g.fillRect(barX + 2, barY + 2, (barWidth - 4) * stateFlags[1] / 100, barHeight - 4);
                break;
            }

            case 1:
                if (currentScreen == 24) {
                    int screenW = AppResources.getWidth();
                    int screenH = AppResources.getHeight();
                    int flashAlpha = 256;

                    MenuScreen.drawBackground(g);
                    g.setColor(16777215);
                    int marginW = screenW >> 4;
                    g.fillRect(marginW, 0, screenW - (marginW << 1), screenH);

                    // The gauge frame is 90x127 and centered.
                    int frameX = screenW - 90 >> 1;
                    int frameY = (screenH - 127) / 2;

                    switch (animPhase) {
                        case 0:
                        case 1:
                            GameRenderer.drawGauge(g, frameX, frameY, slideProgress, slideRange, iconFrame);
                            // During phases 0 and 1 the value passed with the gain falls from 768
                            // to 256 over 500 ms, e.g. 512 at 250 ms.
                            flashAlpha = 768 - 512 * phaseTimer / 500;
                            break;
                        case 2:
                            GameRenderer.drawGauge(g, frameX, frameY, slideProgress, slideRange, iconFrame);
                            break;
                        case 3:
                            GameRenderer.drawGauge(g, frameX, frameY, 100, 100, iconFrame);
                            break;
                        case 4:
                            GameRenderer.drawGauge(g, frameX, frameY, 100, 100, iconFrame);
                            break;
                        case 5: {
                            // Slide the full gauge out and the next stage's gauge in
                            int slideAmount = screenW * extraTimer / 1000;
                            GameRenderer.drawGauge(g, frameX - slideAmount, frameY, 100, 100, iconFrame);
                            GameRenderer.drawGauge(g, frameX + screenW - slideAmount, frameY, 0, 100, iconFrame + 1);
                            break;
                        }
                        case 6:
                            GameRenderer.drawGauge(g, frameX, frameY, slideProgress, slideRange, iconFrame);
                            break;
                        default:
                            break;
                    }

                    g.setColor(0);

                    // Numbers below zero are drawn as zero; a zero gain is not drawn at all.
                    if (slideFrom < 0) {
                        slideFrom = 0;
                    }
                    if (slideTo < 0) {
                        slideTo = 0;
                    }

                    int amountY = screenH * 75 / 100 + 2;

                    if (slideFrom != 0) {
                        GameRenderer.drawNumber(g, GameRenderer.bigDigits, screenW, screenH / 7, slideFrom, flashAlpha, false, true);
                    }

                    GameRenderer.drawNumber(g, GameRenderer.digits, screenW, amountY, slideTo, 256, false, true);
                    progressMenu.draw(g, 0, amountY + GameRenderer.digits.getBoundsHeight());

                    if (animPhase == 4) {
                        // In phase 4 the total is drawn again with the last numeric argument
                        // growing from 256 by 4000 over 500 ms.
                        GameRenderer.drawNumber(g, GameRenderer.digits, screenW, (screenH << 2) / 5, slideTo, 256 + 4000 * extraTimer / 500, false, true);
                    }

                    overlayMenu.draw(g, 0, 0);
                } else if (currentScreen != 16 && currentScreen != 29) {
                    // Screen 11 is shifted right by one arrow width so the browse arrows fit on
                    // both sides.
                    if (currentScreen == 11) {
                        screens[currentScreen].draw(g, rightArrow.getBoundsWidth(), 0);
                        int arrowY = AppResources.getHeight() >> 1;
                        leftArrow.draw(g, leftArrow.getAnchorX(), arrowY);
                        rightArrow.draw(g, AppResources.getWidth() - rightArrow.getBoundsWidth() + rightArrow.getAnchorX(), arrowY);
                    } else {
                        screens[currentScreen].draw(g, 0, 0);
                    }
                } else {
                    // Achievement layout: title box 30, locked or unlocked icon, name box 31 inset
                    // by two arrow widths, then the description from screens[16]. Browse arrows
                    // appear only on screen 16.
                    screens[30].draw(g, 0, 0);
                    int titleHeight = screens[30].getHeight();
                    int iconY = titleHeight + fontWrapper.getLineHeight() - leftArrow.getBoundsHeight() / 2;
                    int iconIndex = currentScreen == 16 ? achievementCursor : nextAchievement;
                    SpriteAnimation iconSprite = achievementState[iconIndex] > 0 ? unlockedIcon : lockedIcon;

                    iconSprite.draw(g, AppResources.getWidth() / 2, iconY);
                    screens[31].draw(g, 2 * leftArrow.getBoundsWidth(), titleHeight);

                    int pointsX;
                    int pointsAnchor;
                    if (currentScreen == 16) {
                        leftArrow.draw(g, leftArrow.getBoundsWidth(), iconY);
                        rightArrow.draw(g, AppResources.getWidth() - rightArrow.getBoundsWidth(), iconY);
                        pointsX = 8;
                        pointsAnchor = 4;
                    } else {
                        pointsX = AppResources.getWidth() - 8;
                        pointsAnchor = 8;
                    }

                    int contentY = titleHeight + (screens[31].getHeight() - 4);
                    screens[16].draw(g, 0, contentY);
                    // The total is shown out of 1000, which is 50 achievements at 20 points each.
                    // Anchor 32 is Graphics.BOTTOM and 4 or 8 is LEFT or RIGHT.
                    g.drawString(getAchievementPoints() + "/" + 1000 + AppResources.getString(65579), pointsX, AppResources.getHeight() - AppResources.getFontHeight() / 2, 32 | pointsAnchor);
                }

                // Final score, pulsing on a new high score
                if (currentScreen == 23) {

                    if (gameMode == 2 || gameMode == 1) {
                        g.setColor(0);
                        int flashAlpha = 256;

                        if (newHighScore) {
                            // The sine index wraps every 128 steps of 16 ms, so the pulse repeats
                            // every 2048 ms.
                            flashAlpha = 256 + (GameState.sin(animTime >> 4 & 127) >> 6);
                        }

                        GameRenderer.drawNumber(g, GameRenderer.digits, AppResources.getWidth() / 2, AppResources.getHeight() / 2, GameState.score, flashAlpha, false, true);
                    }
                }

                // Stage overview with the player's progress in the shown stage
                if (currentScreen == 17) {
                    if (progressIndex >= 0) {
                        int screenW = AppResources.getWidth();
                        int screenH = AppResources.getHeight();
                        totalScore = GameState.getExperience();

                        int percent = 100;
                        // The gauge shows how far the player's experience is inside the browsed
                        // stage: 450 in stage 2 (400..599) gives 25%, a later stage 0% and an
                        // earlier one 100%.
                        int high = stageThresholds[stageIndex + 1];
                        int low = stageThresholds[stageIndex];
                        if (totalScore < high) {
                            if (totalScore >= low) {
                                percent = (totalScore - low) * 100 / (high - low);
                            } else {
                                percent = 0;
                            }
                        }

                        GameRenderer.drawGauge(g, screenW - 90 >> 1, (screenH - 117) / 2, percent, 100, stageIndex);
                        g.setColor(0);

                        int listY = screenH * 80 / 100;
                        // Experience of 100000 or more is drawn with the smaller digits.
                        if (totalScore < 100000) {
                            GameRenderer.drawNumber(g, GameRenderer.bigDigits, screenW, screenH / 7, totalScore, 256, false, true);
                        } else {
                            GameRenderer.drawNumber(g, GameRenderer.digits, screenW, screenH / 7, totalScore, 256, false, true);
                        }

                        GameRenderer.drawNumber(g, GameRenderer.digits, screenW, listY, stageThresholds[stageIndex + 1], 256, false, true);

                        int arrowsY = AppResources.getHeight() >> 1;
                        leftArrow.draw(g, leftArrow.getBoundsWidth(), arrowsY);
                        rightArrow.draw(g, AppResources.getWidth() - rightArrow.getBoundsWidth(), arrowsY);
                    }
                }
                break;

            case 2:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (images[0] != null) {
                    g.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
                }
                break;

            case 3:
                GameRenderer.render(g, AppResources.getWidth(), AppResources.getHeight());

                if (wasCountdown) {
                    wasCountdown = false;
                }

                // Countdown before play starts
                if (countdownMs > 0) {
                    wasCountdown = true;
                    // With 2400 ms left the digit is 1 + 2 = 3, and the 400 ms remainder adds to
                    // the 256 passed to drawNumber.
                    int seconds = 1 + countdownMs / 1000;
                    int milliseconds = countdownMs % 1000;

                    g.setColor(16777215);
                    GameRenderer.bigDigits.setElementIndex(seconds);
                    GameRenderer.drawNumber(g, GameRenderer.bigDigits, screenWidth >> 1, screenHeight >> 1, seconds, milliseconds + 256, false, true);
                }
                break;

            case 5:
                scoreBoard.paint(g);
                break;

            case 8:
            case 9:
                trialScreen.paint(g);
                break;

            case 10:
                screens[34].draw(g, 0, 0);
                break;

            case 11:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (images[2] != null) {
                    g.drawImage(images[2], screenWidth >> 1, screenHeight >> 1, 3);
                }
                break;

            case 12:
                // Logo splashes, then the main menu
                if (GameMain.qqLogoPending) {
                    GameMain.drawQQLogoSplash(g);
                    if (GameMain.qqLogo == null) {
                        GameMain.qqLogoPending = false;
                    }
                    return;
                }
                if (GameMain.coolLogoPending) {
                    GameMain.drawLogoSplash(g);
                    if (GameMain.coolLogo == null) {
                        GameMain.coolLogoPending = false;
                    }
                    return;
                }
                currentState = 0; // back to the last loading step: the trial's form, then the menus
                break;

            default:
                break;
        }

        // The popup is drawn last, over whatever state is shown.
        if (popupVisible) {
            popupMenu.draw(g, popupX, popupY);
        }

        frameEndMs = System.currentTimeMillis();
        frameDurationMs = frameEndMs - frameStartMs;
    }

    private static final void loadAssets() {
        try {
            // Palette loading errors are ignored and loading goes on.
            SpriteAnimation.loadPalettes();
        } catch (Exception e) {
        }

        logoImage = AppResources.loadImage(196610);

        MenuScreen.selectIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{983041}), false);
        MenuScreen.backIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{983040}), false);
        MenuScreen.upIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{917575}), false);
        MenuScreen.downIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{917577}), false);
        MenuScreen.leftIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{1048613}), false);
        MenuScreen.rightIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{1114113}), false);

        // Each button has three frames: its own image twice, then the image of buttonIds[5].
        buttonSprites = new SpriteAnimation[buttonIds.length];
        for (int i = 0; i < buttonIds.length; i++) {
            buttonSprites[i] = new SpriteAnimation(
                    SpriteAnimation.loadFrames(new int[]{buttonIds[i], buttonIds[i], buttonIds[5]}), false);
        }

        lockedIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{1114126}), true);
        unlockedIcon = new SpriteAnimation(SpriteAnimation.loadFrames(new int[]{1114128}), true);

        // If the wrapper cannot be created it stays null; paint uses it on screens 16 and 29.
        try {
            fontWrapper = new FontWrapper(MenuScreen.menuFont, 0, 16777215);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the difficulty menu (screen 20); the continue option only appears
     * in classic mode while lives are left.
     *
     * @param style third style value of the menu
     */
    private static final void buildOptionsMenu(int style) {
        // The continue option (action 204, row 0) appears only in mode 1 with lives left. Rows
        // 2..4 are locked by updateOptionMenus until the matching reward is granted.
        screens[20].setStyle(0, 5, style);
        screens[20].setHeader(AppResources.getString(198), null);

        if (gameMode == 1 && currentLives > 0) {
            screens[20].addOption(0, 0, AppResources.getString(199), buttonSprites[1], 204);
        }

        screens[20].addOption(1, 0, AppResources.getString(200), buttonSprites[11], 205);
        screens[20].addOption(2, 0, AppResources.getString(201), buttonSprites[11], 206);
        screens[20].addOption(3, 0, AppResources.getString(202), buttonSprites[11], 207);
        screens[20].addOption(4, 0, AppResources.getString(203), buttonSprites[11], 208);

        screens[20].setSoftKey(0, 0);
        screens[20].setSoftKey(5, 1);
        screens[20].setSize(AppResources.getWidth(), AppResources.getHeight());
    }

    /**
     * Creates the trial screen and every menu screen with its back target. It runs at loading step
     * 80 and again after the first trial dialog, so texts and options follow the purchase state;
     * the high-score board is created only once.
     */
    private static final void buildMenus() {
        trialScreen = AppResources.createTrialScreen();
        purchased = trialScreen.getMode() == 4;

        if (currentState != 5 && scoreBoard == null) {
            scoreBoard = AppResources.createHighScores();
        }

        leftArrow = new SpriteAnimation(SpriteAnimation.loadFrame(720898), true);
        rightArrow = new SpriteAnimation(SpriteAnimation.loadFrame(655384), true);

        // Main menu
        screens[2] = new MenuScreen();
        screens[2].setStyle(0, 13, 0);

        boolean hasTrial = purchased;
        screens[2].setHeader(AppResources.getString(189), null);
        screens[2].setSoftKey(0, 0);
        screens[2].setSoftKey(6, 1);

        String trialLabel;
        // The trial option (action 212) is listed only when the trial screen supplies a title.
        if ((trialLabel = trialScreen.getTitle()) != null) {
            screens[2].addOption(0, 0, trialLabel, buttonSprites[2], 212);
        }

        screens[2].addOption(1, 0, AppResources.getString(191), buttonSprites[11], 200);
        screens[2].addOption(2, 0, AppResources.getString(192), buttonSprites[22], 201);
        screens[2].addOption(3, 0, "\u9650\u65f6\u6a21\u5f0f", buttonSprites[23], 202);
        screens[2].addOption(4, 0, AppResources.getString(194), buttonSprites[24], 203);
        screens[2].addOption(5, 0, AppResources.getString(65537), buttonSprites[20], 14);
        screens[2].addOption(6, 0, AppResources.getString(190), buttonSprites[7], 103);
        screens[2].addOption(7, 0, AppResources.getString(217), buttonSprites[14], 5);
        screens[2].addOption(8, 0, "\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", buttonSprites[2], 104);
        screens[2].addOption(9, 0, "QQ\u6e38\u620f\u4e2d\u5fc3", buttonSprites[17], 105);
        screens[2].addOption(10, 0, AppResources.getString(223), buttonSprites[3], 8);
        screens[2].addOption(11, 0, AppResources.getString(65541), buttonSprites[0], 13);
        screens[2].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Round results
        screens[23] = new MenuScreen();
        screenReturns[23] = 2;
        screens[23].setStyle(1, 1, 0);
        screens[23].addText(0, 1, "", null, -1);
        screens[23].setSoftKey(1, 0);
        screens[23].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Experience gauge
        screens[24] = new MenuScreen();
        screenReturns[24] = 2;
        screens[24].setStyle(1, 1, 0);
        screens[24].setHeader(AppResources.getString(207), null);
        screens[24].addText(0, 1, "", null, -1);
        screens[24].setSoftKey(1, 0);
        screens[24].setSize(AppResources.getWidth(), AppResources.getHeight());

        progressMenu = new MenuScreen();
        progressMenu.setStyle(0, 1, 0);
        progressMenu.setFont(MenuScreen.titleFont);
        progressMenu.setHeader(AppResources.getString(208), null);
        progressMenu.setSize(AppResources.getWidth(), AppResources.getHeight());

        overlayMenu = new MenuScreen();
        overlayMenu.setStyle(1, 1, 0);
        overlayMenu.setFont(MenuScreen.titleFont);

        screens[25] = new MenuScreen();
        screenReturns[25] = 2;
        screens[25].setStyle(1, 2, 1);

        screens[29] = new MenuScreen();
        screens[29].setStyle(1, 1, 1);
        screens[29].addText(0, 1, "", null, -1);
        screens[29].setSoftKey(1, 0);
        screens[29].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Difficulty menu
        screens[20] = new MenuScreen();
        screenReturns[20] = 2;
        buildOptionsMenu(0);

        screens[21] = new MenuScreen();
        screenReturns[21] = 2;
        screens[21].setStyle(1, 1, 0);
        screens[21].setHeader(AppResources.getString(204), null);
        screens[21].addText(0, 1, AppResources.getString(205), null, -1);
        screens[21].setSoftKey(2, 0);
        screens[21].setSoftKey(7, 1);
        screens[21].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Hints question on first play
        screens[19] = new MenuScreen();
        screenReturns[19] = 2;
        screens[19].setStyle(1, 1, 0);
        screens[19].setHeader(AppResources.getString(196), null);
        screens[19].addText(0, 1, AppResources.getString(197), null, -1);
        screens[19].setSoftKey(2, 0);
        screens[19].setSoftKey(7, 1);
        screens[19].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Statistics submenu
        screens[14] = new MenuScreen();
        screenReturns[14] = 2;
        screens[14].setStyle(0, 3, 0);
        screens[14].setHeader(AppResources.getString(65537), null);
        screens[14].addOption(0, 0, AppResources.getString(65538), buttonSprites[20], 15);
        screens[14].addOption(1, 0, AppResources.getString(65539), buttonSprites[25], 16);
        screens[14].addOption(2, 0, AppResources.getString(65540), buttonSprites[26], 17);
        screens[14].setSoftKey(0, 0);
        screens[14].setSoftKey(5, 1);
        screens[14].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[15] = new MenuScreen();
        screenReturns[15] = 14;
        screens[15].setStyle(1, 15, 0);
        screens[15].setHeader(AppResources.getString(65538), null);
        screens[15].addText(0, 1, "", null, -1);
        screens[15].setSoftKey(5, 1);
        screens[15].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Achievement screens
        screens[30] = new MenuScreen();
        screens[30].setStyle(1, 1, 1);
        screens[30].setHeader(AppResources.getString(65539), null);
        screens[30].addText(0, 1, "", null, -1);
        // The title box takes a sixth of the screen height; showAchievement sizes the other two
        // boxes.
        screens[30].setSize(AppResources.getWidth(), AppResources.getHeight() / 6);

        screens[31] = new MenuScreen();
        screens[31].setStyle(0, 1, 1);
        screens[31].setFont(MenuScreen.titleFont);

        screens[16] = new MenuScreen();
        screenReturns[16] = 14;
        screens[16].setStyle(1, 1, 1);
        screens[16].addText(0, 1, "", null, -1);
        screens[16].setFont(MenuScreen.titleFont);
        screens[16].setSoftKey(5, 1);

        // Stage overview
        screens[17] = new MenuScreen();
        screenReturns[17] = 14;
        screens[17].setStyle(1, 1, 0);
        screens[17].setHeader(AppResources.getString(65540), null);
        screens[17].setSoftKey(5, 1);
        screens[17].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Help menu and its pages
        screens[8] = new MenuScreen();
        screenReturns[8] = 2;
        screens[8].setStyle(0, 5, 0);
        screens[8].setHeader(AppResources.getString(223), null);
        screens[8].addOption(0, 0, AppResources.getString(224), buttonSprites[3], 9);
        screens[8].addOption(1, 0, AppResources.getString(228), buttonSprites[3], 10);
        screens[8].addOption(2, 0, AppResources.getString(230), buttonSprites[3], 11);
        screens[8].addOption(3, 0, AppResources.getString(232), buttonSprites[3], 12);
        screens[8].addOption(4, 0, AppResources.getString(226), buttonSprites[3], 33);
        screens[8].setSoftKey(0, 0);
        screens[8].setSoftKey(5, 1);
        screens[8].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[9] = new MenuScreen();
        screenReturns[9] = 8;
        screens[9].setStyle(1, 1, 0);
        screens[9].setHeader(AppResources.getString(224), null);
        screens[9].addText(0, 1, AppResources.getString(225), null, -1);
        screens[9].setSoftKey(5, 1);
        screens[9].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[10] = new MenuScreen();
        screenReturns[10] = 8;
        screens[10].setStyle(1, 1, 0);
        screens[10].setHeader(AppResources.getString(228), null);
        screens[10].addText(0, 1, AppResources.getString(229), null, -1);
        screens[10].setSoftKey(5, 1);
        screens[10].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[11] = new MenuScreen();
        screenReturns[11] = 8;
        screens[11].setStyle(1, 1, 0);
        screens[11].setHeader(AppResources.getString(230), null);
        screens[11].setSoftKey(5, 1);
        // Moves selectedIndex to the first enabled item; at least one item has to be enabled.
        while (!GameState.ITEM_ENABLED[selectedIndex]) {
            selectedIndex++;
        }

        screens[12] = new MenuScreen();
        screenReturns[12] = 8;
        screens[12].setStyle(1, 1, 0);
        screens[12].setHeader(AppResources.getString(232), null);
        screens[12].addText(0, 1, AppResources.getString(65536), null, -1);
        screens[12].setSoftKey(5, 1);
        screens[12].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[33] = new MenuScreen();
        screenReturns[33] = 8;
        screens[33].setStyle(1, 1, 0);
        screens[33].setHeader(AppResources.getString(226), null);
        screens[33].addText(0, 1, AppResources.getString(227), null, -1);
        screens[33].setSoftKey(5, 1);
        screens[33].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Reward list, filled by unlockAchievements()
        screens[32] = new MenuScreen();
        screenReturns[32] = 2;
        screens[32].setStyle(1, 5, 0);

        screens[13] = new MenuScreen();
        screenReturns[13] = 2;
        screens[13].setStyle(1, 4, 0);
        screens[13].setHeader(AppResources.getString(65541), null);
        if (purchased) {
            screens[13].addText(0, 1, AppResources.getString(65543), null, -1);
        } else {
            screens[13].addText(0, 1, AppResources.getString(65542), null, -1);
        }
        AppResources.loadImage(196611);
        screens[13].addSpacer(150);
        screens[13].setSoftKey(5, 1);
        screens[13].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[3] = new MenuScreen();
        screens[3].setStyle(1, 1, 0);
        screens[3].setSoftKey(2, 0);
        screens[3].setSoftKey(7, 1);
        screens[3].addText(0, 1, AppResources.getString(65545), null, -1);
        screens[3].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Pause menu
        screens[4] = new MenuScreen();
        screenReturns[4] = 2;
        screens[4].setStyle(0, 12, 0);
        screens[4].setHeader(AppResources.getString(215), null);
        screens[4].setSoftKey(0, 0);
        screens[4].setSoftKey(13, 1);
        screens[4].addOption(0, 0, AppResources.getString(216), buttonSprites[11], 108);
        addSettingsItems(screens[4]);
        screens[4].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Settings menu
        screens[5] = new MenuScreen();
        screenReturns[5] = 2;
        screens[5].setStyle(0, 10, 0);
        screens[5].setHeader(AppResources.getString(217), null);
        screens[5].setSoftKey(0, 0);
        screens[5].setSoftKey(5, 1);
        addSettingsItems(screens[5]);
        if (!purchased) {
            screens[5].addOption(8, 0, AppResources.getString(218), buttonSprites[12], 18);
        }
        screens[5].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[18] = new MenuScreen();
        screens[18].setStyle(1, 1, 0);
        screens[18].setHeader(AppResources.getString(218), null);
        screens[18].setSoftKey(2, 0);
        screens[18].setSoftKey(7, 1);
        screens[18].addText(0, 1, AppResources.getString(219), null, -1);
        screens[18].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Campaign end screens
        screens[26] = new MenuScreen();
        screens[26].setStyle(1, 1, 3);
        screens[26].setHeader(AppResources.getString(65550), null);
        screens[26].addText(0, 1, AppResources.getString(65551), null, -1);
        screens[26].setSoftKey(1, 0);
        screens[26].setSize(AppResources.getWidth(), AppResources.getHeight());

        screens[27] = new MenuScreen();
        screens[27].setStyle(1, 1, 3);
        screens[27].setHeader(AppResources.getString(65552), null);
        screens[27].addText(0, 1, AppResources.getString(65553), null, -1);
        screens[27].setSoftKey(1, 0);
        screens[27].setSize(AppResources.getWidth(), AppResources.getHeight());

        // Campaign continue or restart
        screens[28] = new MenuScreen();
        screenReturns[28] = 2;
        screens[28].setStyle(0, 2, 0);
        screens[28].setHeader(AppResources.getString(192), null);
        screens[28].setSoftKey(0, 0);
        screens[28].setSoftKey(5, 1);

        screens[35] = new MenuScreen();
        screens[35].setStyle(1, 1, 0);
        screens[35].setHeader(AppResources.getString(220), null);
        screens[35].setSoftKey(2, 0);
        screens[35].setSoftKey(7, 1);
        screens[35].addText(0, 1, AppResources.getString(221), null, -1);
        screens[35].setSize(AppResources.getWidth(), AppResources.getHeight());

        AppResources.clearSoftKeys();
    }

    /**
     * Clears statistics, gauge progress, campaign and mode 1 continue data, hint flags and
     * achievement states, and turns hints off. The rewards in unlockedFlags are not changed here.
     */
    private static void resetGame() {
        GameState.resetStats();

        playTimeMs = 0;
        bestDistance = 0;
        firstTime = true;
        difficulty = -1;
        defaultDifficulty = 1;
        savedCounter = 0;
        progressIndex = 0;
        totalScore = 0;
        iconFrame = 0;
        distance = 0;
        lastDistance = 0;
        floorBase = 0;
        hintsEnabled = false;

        for (int i = 0; i < hintCount; i++) {
            hintShown[i] = false;
        }

        currentLevel = 0;
        continueCount = 0;
        savedLevelScore = 0;
        startLives = 6;
        savedScore = 0;
        currentLives = 5;
        freshStart = true;
        hiddenCounter = 0;
        checkpointDistance = 0;

        for (int i = 0; i < achievements.length; i++) {
            achievementState[i] = 0;
        }
    }

    /**
     * Record "g" layout: 21 ints of statistics and progress, the firstTime byte, 7 ints, the
     * freshStart byte, distance, bestDistance, one byte per achievement, then five reward bytes.
     * loadGame reads the same order, so a change must be made in both. The options are saved too.
     */
    public static final void saveGame() {
        if (!codeEntered) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeInt(GameState.itemsCollected);
                dos.writeInt(GameState.normalBricks);
                dos.writeInt(GameState.hardBricks);
                dos.writeInt(GameState.strongBricks);
                dos.writeInt(GameState.metalBricks);
                dos.writeInt(GameState.ballsLost);
                dos.writeInt(GameState.bonusStagesCleared);
                dos.writeInt(GameState.bombsDetonated);
                dos.writeInt(GameState.extraLivesCollected);
                dos.writeInt(GameState.secretsFound);
                dos.writeInt(GameState.bonusEntered);
                dos.writeInt(GameState.secretStagesCleared);
                dos.writeInt(progressIndex);
                dos.writeInt(totalScore);
                dos.writeInt(iconFrame);
                dos.writeInt(savedCounter);
                dos.writeInt(checkpointDistance);
                dos.writeInt(GameState.levelsCleared);
                dos.writeInt(GameState.gamesPlayed);
                dos.writeInt(playTimeMs);
                dos.writeInt(hiddenCounter);
                dos.writeByte(firstTime ? 1 : 0);
                dos.writeInt(defaultDifficulty);
                dos.writeInt(currentLevel);
                dos.writeInt(continueCount);
                dos.writeInt(savedLevelScore);
                dos.writeInt(startLives);
                dos.writeInt(savedScore);
                dos.writeInt(currentLives);
                dos.writeByte(freshStart ? 1 : 0);
                dos.writeInt(distance);
                dos.writeInt(bestDistance);

                for (int i = 0; i < achievements.length; i++) {
                    dos.writeByte(achievementState[i]);
                }

                for (int i = 0; i < 5; i++) {
                    dos.writeByte(unlockedFlags[i] ? 1 : 0);
                }
            } catch (IOException e) {
            }
            AppResources.writeRecord("g", baos.toByteArray());
            saveOptions();
        }
    }

    /**
     * Reads the "g" layout in the order saveGame writes it. A short record stops at the first
     * failed read and keeps the values read so far; distance and lastDistance both receive the
     * saved distance.
     */
    private static void loadGame() {
        byte[] recordData;
        if ((recordData = AppResources.readRecord("g")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream dis = new DataInputStream(bais);

                GameState.itemsCollected = dis.readInt();
                GameState.normalBricks = dis.readInt();
                GameState.hardBricks = dis.readInt();
                GameState.strongBricks = dis.readInt();
                GameState.metalBricks = dis.readInt();
                GameState.ballsLost = dis.readInt();
                GameState.bonusStagesCleared = dis.readInt();
                GameState.bombsDetonated = dis.readInt();
                GameState.extraLivesCollected = dis.readInt();
                GameState.secretsFound = dis.readInt();
                GameState.bonusEntered = dis.readInt();
                GameState.secretStagesCleared = dis.readInt();
                progressIndex = dis.readInt();
                totalScore = dis.readInt();
                iconFrame = dis.readInt();
                savedCounter = dis.readInt();
                checkpointDistance = dis.readInt();
                GameState.levelsCleared = dis.readInt();
                GameState.gamesPlayed = dis.readInt();
                playTimeMs = dis.readInt();
                hiddenCounter = dis.readInt();
                firstTime = dis.readByte() == 1;
                defaultDifficulty = dis.readInt();
                currentLevel = dis.readInt();
                continueCount = dis.readInt();
                savedLevelScore = dis.readInt();
                startLives = dis.readInt();
                savedScore = dis.readInt();
                currentLives = dis.readInt();
                freshStart = dis.readByte() == 1;
                lastDistance = distance = dis.readInt();
                bestDistance = dis.readInt();

                for (int i = 0; i < achievements.length; i++) {
                    achievementState[i] = dis.readByte();
                }

                for (int i = 0; i < 5; i++) {
                    unlockedFlags[i] = dis.readByte() == 1;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds the two on/off choices: sound (item 4, action 106) and hints (item 7, action 111), each
     * preset from the current setting.
     */
    private static final void addSettingsItems(MenuScreen settingsMenu) {
        settingsMenu.addChoice(4, AppResources.getString(65600), buttonSprites[9],
                new String[]{AppResources.getString(65598), AppResources.getString(65597)}, null, 106);
        settingsMenu.setValue(4, AppResources.getSoundLevel() == 0 ? 0 : 1);

        settingsMenu.addChoice(7, AppResources.getString(65555), buttonSprites[27],
                new String[]{AppResources.getString(65598), AppResources.getString(65597)}, null, 111);
        if (hintsEnabled) {
            settingsMenu.setValue(7, 1);
            return;
        }
        settingsMenu.setValue(7, 0);
    }

    /**
     * Starts the campaign mode, either from the first level or via the
     * continue menu (screen 28).
     *
     * @param newGame whether to start from the first level
     */
    private static final void startMode(boolean newGame) {
        // Under these GameMain flags the campaign always starts over.
        if (GameMain.muted && !GameMain.mode2Unlocked) {
            newGame = true;
        }


        GameState.gameType = 0;
        GameState.state = 1;

        if (startLives == 0) {
            startLives = 6;
        }

        // Without a new game, continue menu 28 lets the player choose between continuing and
        // restarting.
        if (!newGame) {
            scheduleScreen(28, false);
            return;
        }

        currentLevel = 0;
        continueCount = 0;
        savedLevelScore = 0;
        startLives = 6;
        GameState.gamesPlayed++;
        pendingState = 3;
    }

    /**
     * Starts classic mode play; in the trial the number of plays is limited.
     *
     * @param newGame whether to start over instead of continuing
     */
    private static final void beginPlay(boolean newGame) {
        // Counts classic plays in GameMain. After more than two without the mode 1 unlock, the
        // purchase prompt is raised; play is still queued, but feePage holds it until the page
        // closes.
        GameMain.saveSlot++;
        GameMain.saveRegistration();

        if (GameMain.saveSlot > 2 && !GameMain.mode1Unlocked) {
            System.out.println("\u9769\u547d\u6a21\u5f0f\u8bd5\u73a9\u7ed3\u675f\uff01  ");
            GameMain.mode1Paused = true;
            GameMain.stage = 1;
            GameMain.showPurchasePrompt(1);
        }

        if (freshStart) {
            GameState.itemsUnlocked = false;
            freshStart = false;
            difficulty = 1;
        }

        if (newGame) {
            savedScore = 0;
            currentLives = 5;
            checkpointDistance = 0;
            lastDistance = 0;
            distance = 0;
        }

        // The chosen difficulty is remembered for a later continue, and the intro shows only for a
        // new game.
        defaultDifficulty = difficulty;
        applyDifficulty();

        GameState.showIntro = newGame;
        GameState.introDone = false;
        GameState.gameType = 1;
        GameState.state = 1;
        pendingState = 3;
    }

    /**
     * Returns 5 for difficulties 1..4 and -1 otherwise; mode 4 uses the negated value as
     * floorBase.
     */
    public static final int getTowerHeight() {
        int height = -1;
        switch (difficulty) {
            case 1:
                height = 5;
                break;
            case 2:
                height = 5;
                break;
            case 3:
                height = 5;
                break;
            case 4:
                height = 5;
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Replays the current mode: mode 1 counts another play (with the same purchase prompt as
     * beginPlay) and restores the kept score and lives, mode 3 zeroes its timer, and mode 4 resets
     * the floor offset.
     */
    public static final void restartGame() {
        trialScreen.handleCommand(7);

        GameState.resetRound(AppResources.getWidth(), AppResources.getHeight());
        GameState.resetLevel();

        if (gameMode == 1) {
            GameMain.saveSlot++;
            GameMain.saveRegistration();

            if (GameMain.saveSlot > 2 && !GameMain.mode1Unlocked) {
                System.out.println("\u9769\u547d\u6a21\u5f0f\u8bd5\u73a9\u7ed3\u675f\uff01  ");
                GameMain.mode1Paused = true;
                GameMain.stage = 1;
                GameMain.showPurchasePrompt(1);
            }

            GameState.lives = currentLives;
            GameState.score = savedScore;
        } else if (gameMode == 3) {
            timeMillis = 0;
        } else if (gameMode == 4) {
            floorBase = -getTowerHeight();
        }

        pendingState = 3;
    }

    /**
     * Unsaved options are written through state 7 before the main menu opens.
     */
    public static final void returnToMenu() {
        trialScreen.handleCommand(5);

        if (stateFlags[3] == 1) {
            queueTransition(1, 2);
            return;
        }
        scheduleScreen(2, false);
    }

    /**
     * Marks newly reached achievements of the given type as completed.
     *
     * @param trigger achievement type to check, or -1 for all
     * @return index of the last newly completed achievement, or -1
     */
    public static final int checkAchievements(int trigger) {
        int lastUnlocked = -1;

        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i][0] == trigger || trigger == -1) {
                int isAchieved;

                if (achievementState[i] > 0) {
                    isAchieved = 0;
                } else {
                    int requiredValue = achievements[i][1];
                    int rawValue = currentState == 3 ? distance + GameState.currentFloor : distance;
                    boolean unlocked = false;

                    switch (achievements[i][0]) {
                        case 0:
                            if (gameMode == 1 && difficulty == 1 && rawValue + 1 >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 1:
                            // Types 1..3 count only the height gained since the last game over,
                            // e.g. distance 30 with checkpoint 18 gives 12 against the required
                            // 10.
                            if (gameMode == 1 && difficulty == 2 && rawValue - checkpointDistance >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 2:
                            if (gameMode == 1 && difficulty == 3 && rawValue - checkpointDistance >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 3:
                            if (gameMode == 1 && difficulty == 4 && rawValue - checkpointDistance >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 4:
                            if (currentLevel >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 5:
                            if (gameMode == 2 && GameState.score >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 6:
                            if (GameState.bonusEntered >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 7:
                            if (GameState.extraLivesCollected >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 8:
                            if (GameState.bonusStagesCleared >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 9:
                            if (rawValue + 1 >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 10:
                            if (GameState.bombsDetonated >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 11:
                            if (gameMode == 1 && GameState.score >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 12:
                            // Type 12 completes once the experience stage index reaches the
                            // required value, e.g. 1000 points is stage 5.
                            if (findStage(GameState.getExperience()) >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 13:
                            if (GameState.hardBricks >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 14:
                            if (GameState.normalBricks >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 15:
                            if (playTimeMs >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 16:
                            if (GameState.ballsLost >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 17:
                            if (GameState.strongBricks >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 18:
                            if (GameState.metalBricks >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        case 19:
                            if (GameState.gamesPlayed >= requiredValue) {
                                unlocked = true;
                            }
                            break;
                        default:
                            break;
                    }

                    if (unlocked) {
                        achievementState[i] = 1;
                    }

                    isAchieved = unlocked ? 1 : 0;
                }

                if (isAchieved != 0) {
                    lastUnlocked = i;
                }
            }
        }

        return lastUnlocked;
    }

    /**
     * Returns the first completed but not yet shown achievement from the given
     * index on, or achievements.length if there is none.
     */
    private static int findNextUnlocked(int startIndex) {
        int i;
        for (i = startIndex; i < achievements.length; i++) {
            if (achievementState[i] == 1) {
                return i;
            }
        }
        return i;
    }

    /**
     * Each completed achievement counts 20 points, 1000 in total; the rewards and the screen
     * footer use this sum.
     */
    private static int getAchievementPoints() {
        int points = 0;

        for (int i = 0; i < achievements.length; i++) {
            if (achievementState[i] > 0) {
                points += achievements[i][4];
            }
        }

        return points;
    }

    private static int getUnlockedCount() {
        int count = 0;

        for (int i = 0; i < achievements.length; i++) {
            if (achievementState[i] > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Puts the title into box 31 and the description with its points into screens[16], sized to
     * leave room for the browse arrows.
     */
    private static final void showAchievement(int achievementIndex) {
        screens[31].setHeader(AppResources.getString(achievements[achievementIndex][2]), null);
        screens[16].addText(0, 1,
                AppResources.getString(achievements[achievementIndex][3]) + " (" + achievements[achievementIndex][4] + " " + AppResources.getString(65579) + ")", null, -1);
        screens[31].setSize(AppResources.getWidth() - 4 * leftArrow.getBoundsWidth(), AppResources.getHeight() / 4);
        screens[16].setSize(AppResources.getWidth(), AppResources.getHeight() / 2);
    }

    /**
     * Shows the item's text and icon, narrowed by two arrow widths for the arrows paint draws.
     */
    private static final void showSelectedItem() {
        screens[11].addText(0, 1, AppResources.getString(itemIds[selectedIndex]), GameRenderer.itemIcons[selectedIndex], -1);
        screens[11].setSize(AppResources.getWidth() - (rightArrow.getBoundsWidth() << 1), AppResources.getHeight());
    }

    /**
     * Unlocks the rewards whose point thresholds have been reached and lists
     * them on screen 32.
     *
     * @return whether anything new was unlocked
     */
    private static final boolean unlockAchievements() {
        int totalPoints = getAchievementPoints();
        boolean hasNewUnlocks = false;

        screens[32].setStyle(1, 5, 1);
        screens[32].setHeader(AppResources.getString(65582), null);

        int textRow = 0;
        for (int i = 0; i < 5; i++) {
            if (!unlockedFlags[i] && totalPoints >= unlockThresholds[i] && i != 2 && i != 4) {
                screens[32].addText(textRow++, 1, AppResources.getString(unlockTextIds[i]), null, -1);
                hasNewUnlocks = true;
                unlockedFlags[i] = true;
            }
        }

        screens[32].setSoftKey(1, 0);
        screens[32].setSize(AppResources.getWidth(), AppResources.getHeight());

        if (hasNewUnlocks) {
            saveGame();
        }

        return hasNewUnlocks;
    }

    /**
     * Difficulty rows 2, 3 and 4 unlock with rewards 0, 1 and 3. Main menu rows 2, 3 and 4 (modes
     * 2, 3 and 4) need GameMain.mode1Unlocked.
     */
    private static final void updateOptionMenus() {
        screens[20].setLocked(2, unlockedFlags[0] ? 0 : 1);
        screens[20].setLocked(3, unlockedFlags[1] ? 0 : 1);
        screens[20].setLocked(4, unlockedFlags[3] ? 0 : 1);

        screens[2].setLocked(2, GameMain.mode1Unlocked ? 0 : 1);
        screens[2].setLocked(3, GameMain.mode1Unlocked ? 0 : 1);
        screens[2].setLocked(4, GameMain.mode1Unlocked ? 0 : 1);
    }

    /**
     * Total experience goes to table 0, and in mode 1 the score also goes to table 2.
     */
    private static final void submitScores() {
        int experience = GameState.getExperience();
        scoreBoard.insertScore(0, new int[]{experience}, null);

        if (gameMode == 1) {
            scoreBoard.insertScore(2, new int[]{GameState.score}, null);
        }
    }
}
