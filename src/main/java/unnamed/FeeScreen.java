/*
 * Drives several full-screen views: a carousel of five recommended items, a staged SMS purchase
 * flow, a five-choice vote list and a game-over page offering two priced options. Each paint
 * method draws one frame and also reacts to GameMain.pressedKey and GameMain.scrollKey, so it is
 * meant to be called once per frame. Text is first split by GameMain.splitLines into byte arrays
 * whose first element is the line count; drawOutlinedLines and drawScrollBar read those arrays
 * with a fixed 20-pixel line pitch. The purchase flow moves through setStage: setContent enters
 * stage 0, confirming enters stage 1 and sends through GameMain.sendOrderSms, and onSmsResult then
 * picks stage 2, 3 or 4 from the result and the per-mode counters.
 */
package unnamed;

import billing.sms.core.Navigator;
import config.Settings;
import billing.sms.core.NavigatorImpl;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeeScreen {
    /**
     * Static, and reassigned by every constructor call, so it is always bound to the most recently
     * created screen.
     */
    public static Navigator navigator;

    /**
     * Line layouts in the splitLines format. bodyLines is shared: paintRecommend rebuilds it every
     * frame, and setStage rebuilds it for the purchase stages.
     */
    private byte[] titleLines;
    private byte[] bodyLines;

    private String titleText = null;
    private String bodyText = "";

    private String failText = "短信发送失败！";
    private String resultText = "";
    private String messageText = "";

    /**
     * Purchase stage read by paintStage: 0 confirm page, 1 sending animation, 2 success message, 3
     * failure message with retry, 4 progress of a multi-message purchase.
     */
    private int stage = 0;
    /**
     * Scroll position in whole 20-pixel lines. It is shared by the recommend view, stage 0 and the
     * game-over page, and is reset by loadImages, setContent, setStage(0) and carousel item
     * changes.
     */
    private int scrollOffset = 0;
    /**
     * Grows by 2 per sending frame and wraps to 0 once it passes 10, giving the dot count in stage
     * 1.
     */
    private int sendingTicks = 0;

    private Image recommendImage1 = null;
    private Image recommendImage2 = null;
    private Image recommendImage3 = null;
    private Image recommendImage4 = null;
    private Image recommendImage5 = null;

    private Image currentImage = null;
    private Image leftArrowImage = null;
    private Image rightArrowImage = null;

    /**
     * Frame counters for the side arrows and the alternating title halves in paintRecommend.
     */
    private int arrowFrame = 0;
    private int textTick = 0;
    /**
     * Leaves room for a "<" glyph plus 5 pixels on both sides. For example, a 240-pixel screen
     * with an 8-pixel glyph gives 240 - 26 = 214. paintRecommend narrows it to screenWidth - 60
     * when images are enabled.
     */
    private int textWidth = GameMain.screenWidth - ((GameMain.font.stringWidth("<") + 5) << 1);

    private StringBuffer choiceLabels = new StringBuffer("1\u52062\u52063\u52064\u52065\u5206");
    /**
     * Highlighted vote row, 0 to 4, changed only by paintVote.
     */
    public static int selectedIndex = 0;

    private static String introText;
    private static String option1Text;
    private static String option2Text;
    private static String footerText;

    private byte[] introLines;
    private byte[] option1Lines;
    private byte[] option2Lines;
    private byte[] footerLines;

    /**
     * Line count of the four game-over blocks plus 3, one blank line after each of the first three
     * blocks, as paintGameOver lays them out. This keeps the scroll bar in step with the drawn
     * height.
     */
    private static int totalLines;
    /**
     * Highlighted game-over option, always 1 or 2.
     */
    private static int selectedOption = 1;

    /**
     * Fills the static game-over texts and splits each with the same width arguments used
     * throughout this class. On a 240-pixel screen these are 220 and 220 / 18 = 12. This must run
     * before paintGameOver, which reads the four layouts and totalLines.
     */
    public final void initTexts() {
        introText = "\u54CE\u5440\uFF0C\u4E00\u65F6\u5931\u624B\uFF01\u563B\u563B\uFF0C\u6CA1\u5173\u7CFB\u2026\u2026";
        option1Text = "\u9009\u98791\uFF1A\u83B7\u5F9730\u6B21\u590D\u6D3B\u673A\u4F1A,\u8D44\u8D392\u5143(2\u5143/\u6761)";
        option2Text = "\u9009\u98792\uFF1A\u83B7\u5F97\u65E0\u9650\u6B21\u590D\u6D3B,\u8D44\u8D394\u5143(2\u5143/\u6761)";
        footerText = "\uFF08\u4EE5\u4E0A\u6536\u8D39\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09";

        introLines = GameMain.splitLines(introText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
        option1Lines = GameMain.splitLines(option1Text, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
        option2Lines = GameMain.splitLines(option2Text, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
        footerLines = GameMain.splitLines(footerText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);

        // For example, blocks of 1, 2, 2 and 1 lines give 6 + 3 = 9 lines for the scroll bar.
        totalLines = introLines[0] + option1Lines[0] + option2Lines[0] + footerLines[0] + 3;
    }

    /**
     * Creates the navigator bound to this screen, hands it the MIDlet instance, then prepares the
     * game-over text so paintGameOver can be used straight away.
     */
    public FeeScreen() {
        navigator = new NavigatorImpl(this);
        navigator.setMidlet(DCWall.getInstance());
        initTexts();
    }

    /**
     * Advances the carousel to the next item. The images are loaded only while recommendImage1 is
     * still null, so a load that fails on the first file is tried again on the next call. If a
     * later file fails, the images after it stay null.
     */
    public final void loadImages() {
        GameMain.selectedIndex++;
        if (Settings.recommendImagesEnabled) {
            if (recommendImage1 == null) {
                try {
                    recommendImage1 = Image.createImage("/r1.png");
                    recommendImage2 = Image.createImage("/r2.png");
                    recommendImage3 = Image.createImage("/r3.png");
                    recommendImage4 = Image.createImage("/r4.png");
                    recommendImage5 = Image.createImage("/r5.png");
                    leftArrowImage = Image.createImage("/left.png");
                    rightArrowImage = Image.createImage("/right.png");
                } catch (Exception ex) {
                    System.out.println("Recommend picture is not exist,please check!");
                }
            }
        }
        scrollOffset = 0;
    }

    /**
     * Draws the carousel item chosen by GameMain.selectedIndex (1 to 5) and handles its keys. Any
     * other index keeps the title, description and image from the previous frame.
     */
    public final void paintRecommend(Graphics g) {
        GameMain.drawMap(g);

        switch (GameMain.selectedIndex) {
            case 1:
                GameMain.shownTitle = GameMain.gameTitle1;
                GameMain.shownDescription = GameMain.description1;
                currentImage = recommendImage1;
                break;
            case 2:
                GameMain.shownTitle = GameMain.gameTitle2;
                GameMain.shownDescription = GameMain.description2;
                currentImage = recommendImage2;
                break;
            case 3:
                GameMain.shownTitle = GameMain.gameTitle3;
                GameMain.shownDescription = GameMain.description3;
                currentImage = recommendImage3;
                break;
            case 4:
                GameMain.shownTitle = GameMain.gameTitle4;
                GameMain.shownDescription = GameMain.description4;
                currentImage = recommendImage4;
                break;
            case 5:
                GameMain.shownTitle = GameMain.gameTitle5;
                GameMain.shownDescription = GameMain.description5;
                currentImage = recommendImage5;
                break;
        }

        GameMain.font.stringWidth(GameMain.shownTitle);
        int imageX;
        int imageY;
        int lineHeight;
        // Re-split every frame because the description changes when the item changes.
        bodyLines = GameMain.splitLines(GameMain.shownDescription, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);

        // With images, the description starts below the picture: its height plus 30 pixels, so an
        // 80-pixel image puts it at y = 110. The variable lineHeight holds that top y, not a line
        // height.
        if (Settings.recommendImagesEnabled) {
            textWidth = GameMain.screenWidth - 60;
            imageX = GameMain.screenWidth >> 1;
            imageY = 25;
            lineHeight = currentImage.getHeight() + 10 + 18 + 2;
            g.drawImage(currentImage, imageX, imageY, 17);

            // arrowFrame runs 1 to 10, because reaching 10 resets it to 0 and the increment below
            // makes it 1. Frames 1 to 5 draw the arrows at the inner position and frames 6 to 10
            // draw them 10 pixels further out, so the arrows pulse.
            if (arrowFrame <= 5) {
                g.drawImage(leftArrowImage, 10, 0, 17);
                g.drawImage(rightArrowImage, GameMain.screenWidth - 10, 0, 17);
            } else if (arrowFrame <= 10) {
                g.drawImage(leftArrowImage, 20, 0, 17);
                g.drawImage(rightArrowImage, GameMain.screenWidth - 20, 0, 17);
                arrowFrame = ((arrowFrame == 10) ? 0 : arrowFrame);
            }
        } else {
            // Without images, the description starts at y = 25 and the arrows are drawn as text
            // glyphs.
            lineHeight = 25;
            g.setColor(0xFFFFFF);
            if (arrowFrame <= 5) {
                g.drawString("<", 4, 5, 17);
                g.drawString(">", GameMain.screenWidth - 4, 5, 17);
            } else if (arrowFrame <= 10) {
                g.drawString("<", 9, 5, 17);
                g.drawString(">", GameMain.screenWidth - 9, 5, 17);
                arrowFrame = ((arrowFrame == 10) ? 0 : arrowFrame);
            }
        }

        // Same wrap trick as the arrows. For 20 frames the title is shown up to findBreakIndex
        // within textWidth, then for 20 frames from findLineStart to its end, so a long title
        // alternates between its two halves.
        textTick++;
        g.setFont(GameMain.font);
        g.setColor(0xFFFF00);
        if (textTick <= 20) {
            GameMain.drawOutlinedString(g, GameMain.shownTitle.substring(0, GameMain.findBreakIndex(GameMain.shownTitle, textWidth)),
                    GameMain.screenWidth >> 1, 5, 17, 0xFFFF00, 0);
        } else if (textTick <= 40) {
            GameMain.drawOutlinedString(g,
                    GameMain.shownTitle.substring(GameMain.findLineStart(GameMain.shownTitle, textWidth), GameMain.shownTitle.length()),
                    GameMain.screenWidth >> 1, 5, 17, 0xFFFF00, 0);
            textTick = ((textTick == 40) ? 0 : textTick);
        }

        arrowFrame++;
        // imageX now holds the height available for the description, above a 28-pixel soft-key
        // strip. With a 320-pixel screen and a top of 110, that is 182 pixels, or 9 whole lines.
        imageX = GameMain.screenHeight - 28 - lineHeight;
        // When the text overflows, it is drawn left-aligned at x = 5 with anchor 20 (TOP|LEFT) so
        // the scroll bar fits on the right. Otherwise it is centred with anchor 17 (TOP|HCENTER).
        boolean needScrollbar = ((imageX / 20) < bodyLines[0]);
        g.setColor(0xFFFFFF);
        int lineHeightFinal = imageX / 20 * 20;
        // The clip height is rounded down to whole lines (182 becomes 180), so a partly visible
        // line is not drawn.
        g.setClip(0, lineHeight, GameMain.screenWidth, lineHeightFinal);
        g.setColor(0xFFFFFF);
        drawOutlinedLines(g, GameMain.shownDescription, needScrollbar ? 5 : GameMain.screenWidth >> 1, lineHeight - scrollOffset * 20,
                needScrollbar ? 20 : 17, bodyLines, 0, 0xFFFFFF);
        // Restores the full clip so the scroll bar and soft-key labels are not cut off.
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if ((imageX / 20) < bodyLines[0]) {
            drawScrollBar(g, GameMain.screenWidth - 10, lineHeight, imageX, scrollOffset, bodyLines[0]);
        }

        // -6 triggers the action labelled by drawLeftText and -7 the one labelled by
        // drawRightText, both drawn at the end of this method.
        switch (GameMain.pressedKey) {
            case -7:
                // In exit mode, the break leaves this switch, so scroll handling and the labels
                // still run in this frame. Otherwise the view closes and the carousel is reset to
                // item 1 for next time.
                if (GameMain.exitAfterRecommend) {
                    DCWall.getInstance().notifyDestroyed();
                    break;
                }
                currentImage = null;
                GameMain.showingRecommend = false;
                GameMain.selectedIndex = 1;
                return;
            case -6:
                // Looks up the JAD/manifest property for the current item, for example "Tj3Url"
                // for item 3.
                DCWall.openUrl(DCWall.getInstance().getAppProperty("Tj" + GameMain.selectedIndex + "" + "Url"));
                return;
            default:
                break;
        }

        // 50, 56, 52 and 54 are the MIDP keypad codes for 2, 8, 4 and 6. They are paired with the
        // negative codes for up, down, left and right.
        switch (GameMain.scrollKey) {
            case -1:
            case 50:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case -2:
            case 56:
                // Scrolls only while the last line is hidden. For example, 12 lines with 9 visible
                // give a largest offset of 3.
                if ((scrollOffset + (imageX / 20)) < bodyLines[0]) {
                    scrollOffset++;
                }
                break;
            case -3:
            case 52:
                // Left and right wrap around the five items (1 to 5, 5 to 1) and restart the
                // description at its top.
                GameMain.selectedIndex = ((GameMain.selectedIndex == 1) ? 5 : (GameMain.selectedIndex - 1));
                scrollOffset = 0;
                break;
            case -4:
            case 54:
                GameMain.selectedIndex = ((GameMain.selectedIndex == 5) ? 1 : (GameMain.selectedIndex + 1));
                scrollOffset = 0;
                break;
        }

        GameMain.drawLeftText("\u4E0B\u8F7D", 0xFFFFFF, 0, g);
        GameMain.drawRightText(GameMain.exitAfterRecommend ? "\u9000\u51FA" : "\u8FD4\u56DE", 0xFFFFFF, 0, g);
    }

    /**
     * Entry point of the purchase flow. It clears GameMain's key state before the first stage-0
     * frame reads it. Both texts must be stored before setStage(0), which splits them.
     */
    public final void setContent(String title, String body) {
        GameMain.resetKeys();
        titleText = title;
        bodyText = body;
        sendingTicks = 0;
        setStage(0);
        scrollOffset = 0;
    }

    /**
     * Stores the stage and rebuilds bodyLines for the text that paintStage will draw in it. Stage
     * 1 keeps the previous layout because it draws only a fixed status line.
     */
    private void setStage(int newStage) {
        stage = newStage;
        switch (stage) {
            case 0:
                titleLines = GameMain.splitLines(titleText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
                bodyLines = GameMain.splitLines(bodyText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
                scrollOffset = 0;
                break;

            case 1:
                break;

            case 2:
                // Success text depends on the purchase mode. A mode outside 1 to 6 keeps the
                // previous messageText.
                switch (GameMain.currentMode) {
                    case 1:
                        messageText = "\u8C22\u8C22\u60A8\u7684\u652F\u6301\uFF0C\u60A8\u5DF2\u5F00\u542F\u8BE5\u6E38\u620F\u6240\u6709\u6A21\u5F0F\u3002";
                        break;
                    case 2:
                        messageText = "\u8D2D\u4E70\u6210\u529F\uFF01\u8C22\u8C22\u60A8\u7684\u652F\u6301\u3002";
                        break;
                    case 3:
                        messageText = "\u8D2D\u4E70\u6210\u529F\uFF01\u8C22\u8C22\u60A8\u7684\u652F\u6301\u3002";
                        break;
                    case 4:
                        messageText = "\u8D2D\u4E70\u6210\u529F\uFF01\u8C22\u8C22\u60A8\u7684\u652F\u6301 \u60A8\u5DF2\u5F00\u542F\u9650\u65F6\u6A21\u5F0F\u3002";
                        break;
                    case 5:
                        messageText = "\u8D2D\u4E70\u6210\u529F\uFF01\u8C22\u8C22\u60A8\u7684\u652F\u6301 \u60A8\u5DF2\u5F00\u542F\u65E0\u9650\u6A21\u5F0F\u3002";
                        break;
                    case 6:
                        messageText = "\u8BC4\u5206\u4E0A\u4F20\u6210\u529F\uFF01";
                        break;
                }
                bodyLines = GameMain.splitLines(messageText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
                break;

            case 3:
                bodyLines = GameMain.splitLines(failText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
                break;

            // Counts include the message just sent, because onSmsResult increments before calling
            // here. For example, a threshold of 3 with plays1 at 1 reports 1 sent and 2 still
            // needed. Mode 6 or an unknown mode reports 0 and 0.
            case 4:
                int currentCount = 0;
                int requiredCount = 0;
                switch (GameMain.currentMode) {
                    case 1:
                        currentCount = GameMain.plays1;
                        requiredCount = GameMain.unlockThreshold1 - GameMain.plays1;
                        break;
                    case 2:
                        currentCount = GameMain.plays2;
                        requiredCount = GameMain.unlockThreshold2 - GameMain.plays2;
                        break;
                    case 3:
                        currentCount = GameMain.sentCount;
                        requiredCount = GameMain.sendsRequired - GameMain.sentCount;
                        break;
                    case 4:
                        currentCount = GameMain.hintCount;
                        requiredCount = GameMain.minPlays - GameMain.hintCount;
                        break;
                    case 5:
                        currentCount = GameMain.coinCount;
                        requiredCount = GameMain.defaultLevel - GameMain.coinCount;
                        break;
                }
                resultText = "\u60A8\u5DF2\u53D1\u9001" + currentCount + "\u6761\uFF0C\u8FD8\u9700\u53D1\u9001" + requiredCount + "\u6761\u77ED\u4FE1," + GameMain.smsPriceText;
                bodyLines = GameMain.splitLines(resultText, GameMain.screenWidth - 20, (GameMain.screenWidth - 20) / 18);
                break;
        }
    }

    /**
     * Draws the current purchase stage and handles its keys. Each case redraws the background
     * first because the whole screen is repainted every frame.
     */
    public final void paintStage(Graphics g) {
        int y;

        switch (stage) {
            case 0:
                GameMain.drawMap(g);
                // Content starts at y = 28, below the header drawn at y = 5. A title block takes
                // its lines times 20 plus a 10-pixel gap.
                y = 28;
                g.setFont(GameMain.font);
                GameMain.drawOutlinedString(g, "\u8D44\u8D39\u9875\u9762", GameMain.screenWidth >> 1, 5, 17, 0xFFFFFF, 0);
                g.setColor(0xFFFFFF);
                // titleText starts as null, so setContent must have run before the first stage-0
                // frame.
                if (titleText.length() > 0) {
                    g.setColor(0xFFFFFF);
                    drawOutlinedLines(g, titleText, GameMain.screenWidth >> 1, y, 17, titleLines, 0, 0xFFFFFF);
                    y += (titleLines[0] * 20 + 10);
                }

                // Same whole-line clipping as the recommend view. For example, a 320-pixel screen
                // with a one-line title gives y = 58, an available height of 234 and 11 visible
                // lines.
                int availableHeight = GameMain.screenHeight - 28 - y;
                boolean needScroll = (availableHeight / 20) < bodyLines[0];
                g.setColor(0xFFFFFF);
                g.setClip(0, y, GameMain.screenWidth, (availableHeight / 20 * 20));
                g.setColor(0xFFFFFF);
                drawOutlinedLines(g, bodyText, 5, y - scrollOffset * 20, 20, bodyLines, 0, 0xFFFFFF);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                if (needScroll) {
                    drawScrollBar(g, GameMain.screenWidth - 10, y, availableHeight, scrollOffset, bodyLines[0]);
                }

                // setStage(1) comes before sendOrderSms. If the send reports its result through
                // onSmsResult during the call, the stage chosen there is not overwritten by the
                // sending stage.
                switch (GameMain.pressedKey) {
                    case -7:
                        GameMain.resetCurrentMode();
                        break;
                    case -6:
                        setStage(1);
                        GameMain.sendOrderSms();
                        break;
                }

                switch (GameMain.scrollKey) {
                    case -1:
                    case 50:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case -2:
                    case 56:
                        if ((scrollOffset + (availableHeight / 20)) < bodyLines[0]) {
                            scrollOffset++;
                        }
                        break;
                }

                GameMain.drawLeftText("\u786E\u5B9A", 0xFFFFFF, 0, g);
                GameMain.drawRightText("\u53D6\u6D88", 0xFFFFFF, 0, g);
                break;

            case 1:
                GameMain.drawMap(g);
                g.setColor(0xFFFFFF);
                g.setFont(GameMain.font);

                // sendingTicks takes the values 0, 2, 4, 6, 8 and 10, giving 0 to 5 dots. After 10
                // it becomes 12, which resets it to 0, so the cycle lasts six frames.
                String message = "\u53D1\u9001\u4E2D";
                for (int i = 0; i < (sendingTicks / 2); i++) {
                    message += ".";
                }

                // Drawn with anchor TOP|LEFT, starting 36 pixels left of centre, so the text does
                // not shift sideways as dots are added.
                GameMain.drawOutlinedString(g, message, (GameMain.screenWidth >> 1) - 36, (GameMain.screenHeight >> 1) - 18, 20,
                        0xFFFFFF, 0);
                sendingTicks++;
                sendingTicks++;

                if (sendingTicks > 10) {
                    sendingTicks = 0;
                }
                break;

            case 2:
                GameMain.drawMap(g);
                g.setColor(0xFFFFFF);
                g.setFont(GameMain.font);

                // Mode 6 is the vote upload started by paintVote, so it gets its own header.
                if (GameMain.currentMode == 6) {
                    GameMain.drawOutlinedString(g, "\u73A9\u5BB6\u6295\u7968", GameMain.screenWidth >> 1, 5, 17, 0xFFFFFF, 0);
                } else {
                    GameMain.drawOutlinedString(g, "\u8D44\u8D39\u9875\u9762", GameMain.screenWidth >> 1, 5, 17, 0xFFFFFF, 0);
                }

                y = 40;
                drawOutlinedLines(g, messageText, 5, y, 20, bodyLines, 0, 0xFFFFFF);
                GameMain.drawLeftText("\u7EE7\u7EED\u6E38\u620F", 0xFFFFFF, 0, g);
                // Only the left key is handled; the success page has no right action.
                switch (GameMain.pressedKey) {
                    case -6:
                        GameMain.resumeCurrentMode();
                        break;
                }
                break;

            case 3:
                GameMain.drawMap(g);
                g.setColor(0xFFFFFF);
                g.setFont(GameMain.font);

                // Centres the message, reserving one extra line. For example, one line on a
                // 320-pixel screen gives (320 - 40) / 2 + 20 = 160.
                int totalHeight = (bodyLines[0] + 1) * 20;
                y = (GameMain.screenHeight - totalHeight) / 2;
                y += 20;
                drawOutlinedLines(g, failText, 5, y, 20, bodyLines, 0, 0xFFFFFF);
                GameMain.drawLeftText("\u91CD\u8BD5", 0xFFFFFF, 0, g);
                GameMain.drawRightText("\u8FD4\u56DE", 0xFFFFFF, 0, g);

                switch (GameMain.pressedKey) {
                    case -7:
                        GameMain.resetCurrentMode();
                        break;
                    case -6:
                        // Retry goes through GameMain.confirmOrder rather than sending again
                        // directly from here.
                        GameMain.confirmOrder();
                        break;
                }
                break;

            case 4:
                GameMain.drawMap(g);
                g.setColor(0xFFFFFF);
                g.setFont(GameMain.font);

                GameMain.drawOutlinedString(g, "\u8D44\u8D39\u63D0\u793A", GameMain.screenWidth >> 1, 5, 17, 0xFFFFFF, 0);
                // Here y is the height between a 28-pixel header and a 28-pixel footer. The
                // progress text is not scrollable, only clipped to whole lines; a 320-pixel screen
                // shows 13 lines.
                y = GameMain.screenHeight - 28 - 28;
                g.setClip(0, 28, GameMain.screenWidth, y / 20 * 20);
                drawOutlinedLines(g, resultText, 5, 28, 20, bodyLines, 0, 0xFFFFFF);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

                switch (GameMain.pressedKey) {
                    case -7:
                        GameMain.resetCurrentMode();
                        break;
                    case -6:
                        setStage(1);
                        GameMain.sendOrderSms();
                        break;
                }

                GameMain.drawLeftText("\u786E\u5B9A", 0xFFFFFF, 0, g);
                GameMain.drawRightText("\u8FD4\u56DE", 0xFFFFFF, 0, g);
                break;
        }
    }

    /**
     * Modes 1 to 5 open the purchase prompt with the same mode number. Mode 6 switches GameMain to
     * stage 3 instead, and any other mode does nothing.
     */
    public static void confirmChoice() {
        switch (GameMain.currentMode) {
            case 1:
                GameMain.showPurchasePrompt(1);
                break;
            case 2:
                GameMain.showPurchasePrompt(2);
                break;
            case 3:
                GameMain.showPurchasePrompt(3);
                break;
            case 4:
                GameMain.showPurchasePrompt(4);
                break;
            case 5:
                GameMain.showPurchasePrompt(5);
                break;
            case 6:
                GameMain.stage = 3;
                break;
        }
    }

    /**
     * Draws a 6-pixel-wide track over the whole available height, with a 3-pixel thumb inside it.
     * The thumb's size and position are proportional, and each product is taken before dividing to
     * keep integer precision. Every caller draws the bar only when more lines exist than fit, so
     * maxLines is at least 1.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int availableHeight, int scrollOffset, int maxLines) {
        int visibleLines = availableHeight / 20;
        int trackHeight = availableHeight;
        int trackY = y;
        int trackX = x;

        g.setColor(0x00AF7E15);
        g.drawRect(trackX, trackY, 6, trackHeight);

        // For example, 180 pixels, 9 visible lines and 12 total give a 135-pixel thumb. An offset
        // of 3 places it 45 pixels down, so the thumb's bottom reaches the track's end.
        int thumbHeight = trackHeight * (visibleLines > maxLines ? maxLines : visibleLines) / maxLines;
        int thumbY = trackY + (trackHeight * scrollOffset / maxLines);

        g.setColor(0x00AF7E15);
        g.fillRect(trackX + 2, thumbY, 3, thumbHeight);
    }

    /**
     * A result of -1 shows the failure page and 1 counts a successful send; any other value is
     * ignored. For example, with a threshold of 2 and plays1 at 0, the first success leads to
     * stage 4 and the second to stage 2. After every counted success, unlockCurrentMode is called
     * whichever stage was chosen.
     */
    public final void onSmsResult(int result) {
        switch (result) {
            case -1:
                setStage(3);
                break;

            case 1:
                switch (GameMain.currentMode) {
                    case 1:
                        GameMain.plays1++;
                        if (GameMain.plays1 < GameMain.unlockThreshold1) {
                            setStage(4);
                        } else {
                            setStage(2);
                        }
                        break;
                    case 2:
                        GameMain.plays2++;
                        if (GameMain.plays2 < GameMain.unlockThreshold2) {
                            setStage(4);
                        } else {
                            setStage(2);
                        }
                        break;
                    case 3:
                        GameMain.sentCount++;
                        System.out.println("JDMS2_SMS_NUMS =  " + GameMain.sentCount);
                        if (GameMain.sentCount < GameMain.sendsRequired) {
                            setStage(4);
                        } else {
                            setStage(2);
                        }
                        break;
                    case 4:
                        GameMain.hintCount++;
                        if (GameMain.hintCount < GameMain.minPlays) {
                            setStage(4);
                        } else {
                            setStage(2);
                        }
                        break;
                    case 5:
                        GameMain.coinCount++;
                        if (GameMain.coinCount < GameMain.defaultLevel) {
                            setStage(4);
                        } else {
                            setStage(2);
                        }
                        break;
                    // A vote needs only one message, so it goes straight to the success page.
                    case 6:
                        setStage(2);
                        break;
                }
                GameMain.unlockCurrentMode();
                break;
        }
    }

    /**
     * Keys are handled before drawing, so a selection change shows in the same frame.
     */
    public final void paintVote(Graphics g) {
        switch (GameMain.pressedKey) {
            case -7:
                GameMain.debugMode = false;
                break;
            // Every valid row starts the same send: GameMain moves to stage 1, mode 6 is set, and
            // this screen enters its sending stage before the message goes out.
            case -6:
                switch (selectedIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        GameMain.stage = 1;
                        GameMain.setMode(6);
                        setStage(1);
                        GameMain.sendOrderSms();
                        break;
                }
                break;
            case -2:
            case 56:
                selectedIndex = GameMain.nextIndex(selectedIndex, 5, true);
                break;
            case -1:
            case 50:
                selectedIndex = GameMain.previousIndex(selectedIndex, 5, true);
                break;
        }

        GameMain.drawMap(g);
        GameMain.drawOutlinedString(g, "\u73A9\u5BB6\u6295\u7968", GameMain.screenWidth >> 1, 5, 17, 0xFFFFFF, 0);
        // Layout depends on the screen size. On a 240-by-320 screen the first row is at 160 - 72 =
        // 88, and rows then step 23 pixels (18 + 5); 128-pixel-high screens step only 20.
        int y = (GameMain.screenHeight >> 1) - ((GameMain.screenWidth == 240 ? 4 : 3) * 18);
        choiceLabels.toString();
        for (int i = 0; i < 5; i++) {
            if (selectedIndex == i) {
                // The selected row gets a marker 36 pixels left of centre. Its label is drawn with
                // red as the last colour argument, where other rows pass 0.
                GameMain.drawOutlinedString(g, "--->>", (GameMain.screenWidth >> 1) - 36, y, 17, 0xFFFFFF, 0xFF0000);
                GameMain.font.stringWidth("\u6E38\u620F\u79EF\u5206");
            }
            if (selectedIndex == i) {
                GameMain.drawOutlinedString(g, (i + 1) + "\u5206", GameMain.screenWidth >> 1, y, 17, 0xFFFFFF, 0xFF0000);
            } else {
                GameMain.drawOutlinedString(g, (i + 1) + "\u5206", GameMain.screenWidth >> 1, y, 17, 0xFFFFFF, 0);
            }
            y += 18 + (GameMain.screenHeight == 128 ? 2 : 5);
        }
        GameMain.drawLeftText("\u4E0A\u4F20", 0xFFFFFF, 0, g);
        GameMain.drawRightText("\u8FD4\u56DE", 0xFFFFFF, 0, g);
    }

    /**
     * Draws the intro, two options and footer as one scrollable column and handles the keys. This
     * method never changes scrollOffset, so the column keeps whatever offset the previous view
     * left.
     */
    public final void paintGameOver(Graphics g) {
        GameMain.drawMap(g);
        GameMain.drawOutlinedString(g, "\u6E38\u620F\u7ED3\u675F", GameMain.screenWidth >> 1, 2, 17, 0xFFFFFF, 0);
        g.setFont(GameMain.font);
        g.setColor(0xFFFF00);
        int startY = 25;
        int maxVisibleHeight = GameMain.screenHeight - 28 - startY;
        g.setColor(0xFFFFFF);
        g.setClip(0, startY, GameMain.screenWidth, maxVisibleHeight / 20 * 20);
        g.setColor(0xFFFFFF);
        drawOutlinedLines(g, introText, 5, startY - scrollOffset * 20, 20, introLines, 0, 0xFFFFFF);
        // Each block is followed by one blank line. For example, a one-line intro puts option 1 at
        // 25 + 40 = 65, before the offset is subtracted.
        int currentY = startY + (introLines[0] + 1) * 20 - scrollOffset * 20;
        drawOutlinedLines(g, option1Text, 5, currentY, 20, option1Lines, 0,
                selectedOption == 1 ? 0xFF0000 : 0xFFFFFF);
        currentY += (option1Lines[0] + 1) * 20;
        drawOutlinedLines(g, option2Text, 5, currentY, 20, option2Lines, 0,
                selectedOption == 2 ? 0xFF0000 : 0xFFFFFF);
        currentY += (option2Lines[0] + 1) * 20;
        drawOutlinedLines(g, footerText, 5, currentY, 20, footerLines, 0, 0xFFFFFF);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Uses the precomputed totalLines because the text spans four separate layouts.
        if ((maxVisibleHeight / 20) < totalLines) {
            drawScrollBar(g, GameMain.screenWidth - 10, startY, maxVisibleHeight, scrollOffset, totalLines);
        }

        switch (GameMain.pressedKey) {
            case -7:
                DCWall.returnToMenu();
                GameMain.isPausedFlag = false;
                return;
            case -6:
                // Both confirm paths clear the pause flag and move GameMain to stage 1 first.
                // Option 1 then opens purchase prompt 2 and option 2 opens prompt 3, each setting
                // its own GameMain flag.
                GameMain.isPausedFlag = false;
                GameMain.stage = 1;
                if (selectedOption == 1) {
                    GameMain.mode2Paused = true;
                    GameMain.showPurchasePrompt(2);
                    return;
                } else if (selectedOption == 2) {
                    GameMain.showingMenu = true;
                    GameMain.showPurchasePrompt(3);
                    return;
                } else {
                    return;
                }
            default:
                // With only two options, up and down both toggle between 1 and 2. The soft-key
                // labels are drawn only on this path, since the key branches above return early.
                switch (GameMain.scrollKey) {
                    case -1:
                    case 50:
                        selectedOption = (selectedOption == 1 ? 2 : 1);
                        break;
                    case -2:
                    case 56:
                        selectedOption = (selectedOption == 1 ? 2 : 1);
                        break;
                }
                GameMain.drawLeftText("\u786E\u5B9A", 0xFFFFFF, 0, g);
                GameMain.drawRightText("\u8FD4\u56DE", 0xFFFFFF, 0, g);
                return;
        }
    }

    // lineData[0] is the line count; lineData[i + 1] is the length of line i.
    private static void drawOutlinedLines(Graphics g, String text, int x, int y, int anchor, byte[] lineData,
            int hiddenLines, int textColor) {
        // Line i starts where the previous line ended, at the sum of lineData[1..i], and the last
        // line runs to the end of the text. For example, lineData {3, 5, 4, 6} over a 15-character
        // text gives the ranges 0–5, 5–9 and 9–15. Lines are 20 pixels apart, starting at y.
        int startIndex = 0;
        int endIndex = 0;

        for (int i = 0; i < lineData[0]; i++) {
            int drawX = x;

            if (i == 0) {
                startIndex = 0;
            } else {
                startIndex += lineData[i];
            }

            if (i + 1 >= lineData[0]) {
                endIndex = text.length();
            } else {
                endIndex = startIndex + lineData[i + 1];
            }

            // Clamping to the text length, together with the startIndex < endIndex check, skips
            // lines that fall past the end of a text shorter than its layout, without calling
            // substring out of range.
            if (endIndex >= text.length()) {
                endIndex = text.length();
            }

            if (startIndex < endIndex) {
                g.setFont(GameMain.font);
                // Four black copies offset by one pixel left, right, up and down form the outline.
                // The copy in textColor is drawn last, on top.
                g.setColor(0);
                g.drawString(text.substring(startIndex, endIndex), drawX - 1, y + i * 20, anchor);
                g.drawString(text.substring(startIndex, endIndex), drawX + 1, y + i * 20, anchor);
                g.drawString(text.substring(startIndex, endIndex), drawX, y - 1 + i * 20, anchor);
                g.drawString(text.substring(startIndex, endIndex), drawX, y + 1 + i * 20, anchor);
                g.setColor(textColor);
                g.drawString(text.substring(startIndex, endIndex), drawX, y + i * 20, anchor);
            }
        }
    }
}
