/*
 * Runs a modal, paged dialog on top of the game that unlocks features by sending a text message,
 * and adds a promo carousel and a 1–5 score vote. setPage fills in a page's title, wrapped body
 * text and soft-key labels and pauses the game; drawPage paints the page each frame; handleKey
 * acts on the key stored by setKey according to pageId and smsStatus. Pressing the left soft key
 * on a paying page starts a thread that runs run(), which sends the message, moves smsStatus to 3
 * or 4, lets buildResultText set unlock bytes in flags, and writes flags to the record store named
 * "9". Body text goes through a small wrapping engine: setText stores the box geometry, drawText
 * lays out lines lazily, and scrollBy moves a clipped viewport over them. Every field is static,
 * so the game loop and the send thread share all of this state.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScreen implements Runnable {
    /**
     * True while the dialog is open. setPage records savedScreenState only when this is still
     * false, so moving from one page to another keeps the screen state from before the first page
     * opened; closePage sets it back to false.
     */
    public static boolean menuActive = false;

    /**
     * Persisted unlock bytes, each treated as enabled only when it equals 1. From the code:
     * indexes 0–2 are set together by pages 0–2, 3 by page 4, 6 by page 3, 4 counts page-0
     * purchases, and 5 sets how many icons drawBackground paints. loadFlags replaces the array
     * with whatever bytes were stored.
     */
    public static byte[] flags = new byte[7];


    /**
     * The page now shown, or -1 for none. setPage assigns it only after its switch has run,
     * because resetState has already set it to -1.
     */
    public static byte pageId = -1;

    /**
     * Send progress. 0 means idle and waiting for confirmation, 1 means the waiting text is shown,
     * 2 means the send is in progress, 3 means it was sent and 4 means it failed. handleKey starts
     * a send or closes a page only at 0, so soft keys do nothing while a send is running.
     */
    public static int smsStatus = 0;

    /**
     * UI strings looked up by position from setPage and buildResultText. Inserting or removing an
     * entry shifts every index used below.
     */
    public static final String[] texts =
            {
                    "资费页面",
                    "资费成功", "想体验更火爆刺激的空战场面？开启血战到底模式，体验德军最强大的火力！",
                    "想再次重温Boss的紧张刺激吗？开启Boss决战模式，随时回味终极Boss的生死对决！",
                    "只需支付信息费", "元，是否继续？", "需发送短信", "条。", "元/条(不含通信费)。",
                    "\n友情提示：\n空战中于生死关头应该善用“无敌状态”，只须按“7键”或“9键”即可。(BOSS模式下无效)",
                    "感谢您的购买！", "模式已开通。", "短信发送失败，请重试(发送失败不扣费)。若多次发送失败，请检测手机，设置游戏程序允许发送短信。",
                    "血战到底", "Boss决战", "国家危在旦夕，敌人已经在门前，开启剧情战役模式，快驾驶你的旋风战机大破德军吧！", "您已成功发送",
                    "剧情战役模式", "你担负着国家的使命，决不可轻言放弃。无限次原地复活，只需支付信息费2元，是否继续？", "无限次使用“超级战机”，成就皇家空军的皇牌战机！只需支付信息费2元，是否继续？(BOSS模式下无效)", "资费失败", "无限原地复活功能已开通。", "是否立即原地复活？", "原地复活",
                    "无限次使用无敌状态功能已开通。", "\n友情提示：\n开启“血战到底”和“boss决战”模式，更火爆的历史空战等你逐一挑战。"};

    /**
     * Index into buttons for the left label. -1 hides that label, as run() does after a successful
     * send.
     */
    public static int leftButton;
    public static int rightButton;

    /**
     * AppContext.screenState as it was when the dialog first opened. closePage restores it and
     * then sets this to -1.
     */
    public static int savedScreenState = 0;
    /**
     * Icon tiled by drawBackground. It stays null when /super.png cannot be loaded.
     */
    public static Image superImage;
    /**
     * Picture for the current promo, loaded from "/m" + promoIndex + ".png" by setPage(5). It is
     * null when loading fails, and drawPage then uses a height of 0.
     */
    public static Image promoImage = null;
    /**
     * Index into PromoUtil.messages. The arrow keys on page 5 wrap it at both ends.
     */
    public static int promoIndex = 0;
    /**
     * Highlighted row on the vote page, kept in 0..4. It is shown as score selectedIndex + 1.
     */
    public static int selectedIndex = 0;
    /**
     * Return values of the four AppContext.spawnObject calls made in reviveInPlace.
     */
    public static int[] spawnedObjects = new int[4];


    public static int retryCount = 0;
    public static int pendingCount = 0;
    public static boolean reviveUsed = false;
    public static boolean reviveActive = false;

    /**
     * -1000 means no pending key. Every branch of handleKey that acts on a key clears it so the
     * same press is not handled twice.
     */
    public static int lastKey = -1000;
    /**
     * Pixel offset of the visible window into the laid-out text, clamped by scrollBy to
     * 0..contentHeight - textHeight.
     */
    public static int textScrollY;
    /**
     * Graphics anchor flags for the text box. setAnchor turns them into the anchorX/anchorY
     * offsets that are added to textX/textY.
     */
    public static int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * Each lineMetrics row holds start index, character count, pixel width and x offset, in that
     * order.
     */
    private static final short LINE_SIZE = 4;
    /**
     * 0 aligns left, 1 centres and 2 aligns right, as applied by setAlignment.
     */
    public static int alignMode = 0;
    /**
     * Set whenever the text width changes. drawText redoes the layout on its next call and then
     * clears this.
     */
    public static boolean layoutDirty = true;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Loads the saved flags before anything reads them. A missing or broken image only leaves
     * superImage null.
     */
    public PurchaseScreen() {
        loadFlags();
        try {
            superImage = Image.createImage("/super.png");
        } catch (Exception e) {
            superImage = null;
        }
    }

    /**
     * Only the exact byte 1 counts as enabled, and any other stored value reads as off. The three
     * getters that follow work the same way on indexes 1, 2 and 3.
     */
    public static boolean getModeOneEnabled() {
        if (flags[0] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean getBloodModeEnabled() {
        if (flags[1] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean getBossModeEnabled() {
        if (flags[2] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean getInvincibleEnabled() {
        if (flags[3] == 1) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Reads the page-3 unlock. setPage and handleKey use it to skip the payment and apply the
     * effect directly.
     */
    private static boolean getSuperPlaneEnabled() {
        if (flags[6] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tiles superImage along the top-left edge with a 1-pixel gap; a 16-pixel icon lands at x = 0,
     * 17, 34. It draws nothing when gameState[1] is 4.
     */
    public static void drawBackground(Graphics g) {
        if (AppContext.gameState[1] == 4)
            return;
        // With the page-4 unlock on, exactly three icons are drawn and flags[5] is ignored.
        if (getInvincibleEnabled()) {
            for (int i = 0; i < 3; i++)
                g.drawImage(superImage, i * (superImage.getWidth() + 1), 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Draws flags[5] icons, which loadFlags sets to 3 on a fresh store; 0 draws none.
        for (int j = 0; j < flags[5]; j++)
            g.drawImage(superImage, j * (superImage.getWidth() + 1), 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sends one text message to the given number, and only from state 2, which run() sets just
     * before calling. From any other state it records failure. Any exception while opening,
     * building or sending also ends in state 4.
     */
    private static void sendSms(String phone, String msg) {
        if (smsStatus != 2) {
            smsStatus = 4;
            return;
        }
        try {
            MessageConnection mc = (MessageConnection) Connector.open("sms://"
                    + phone);
            TextMessage textmsg = (TextMessage) mc.newMessage("text");
            textmsg.setPayloadText(msg);
            mc.send(textmsg);
            mc.close();
            smsStatus = 3;
        } catch (Exception e) {
            smsStatus = 4;
        }
    }

    /**
     * Runs on the thread from startSend, so the blocking send does not stall painting or key
     * handling. On success only the right "continue" label is shown (buttons[2]); on failure the
     * confirm and back labels return so the player can retry. Flags are saved in both cases, and
     * after buildResultText, which is what changes them.
     */
    public final void run() {
        clearLastKey();
        smsStatus = 1;

        // Shows the waiting text and asks for a repaint first, so the message is on screen while
        // sendSms blocks.
        showText("短信发送中，请稍后...");
        GameCanvas.canvas.repaint();

        smsStatus = 2;
        // The message body is PromoUtil.getStoreCode().
        sendSms("10600000000000", PromoUtil.getStoreCode());

        if (smsStatus == 3) {
            showText(buildResultText(true));
            setTitle(texts[1]);
            setButtons(-1, 2);
        }

        if (smsStatus == 4) {
            showText(buildResultText(false));
            setTitle(texts[20]);

            setButtons(0, 1);
        }

        saveFlags();
    }

    /**
     * Each call starts a new thread. handleKey calls this only while smsStatus is 0, and run()
     * moves it away from 0 straight away.
     */
    private void startSend() {
        new Thread(this).start();
    }

    /**
     * Builds the result message and, on success, also grants the purchase by writing flags. That
     * is why run() saves after calling it. Pages 1 and 2 unlock the same three bytes as page 0.
     * Page 6 only returns a literal text, and any page not listed (5) returns null.
     */
    private static String buildResultText(boolean success) {
        String result;

        if (success) {
            switch (pageId) {
                case 0: {
                    // Counts page-0 purchases. On a first purchase it goes from 0 to 1, so the
                    // test below takes the thank-you branch.
                    flags[4] = (byte) (flags[4] + 1);
                    flags[1] = 1;
                    flags[2] = 1;
                    flags[0] = 1;
                    if (flags[4] >= 1) {

                        flags[0] = 1;
                        result = texts[10] + texts[17] + texts[11] + texts[9] + texts[25];
                    } else {

                        String line1 = texts[15] + texts[4] + 4 + texts[5] + "\n" + texts[6] + 1 + texts[7] + 2 + texts[8];
                        String line2 = texts[16] + flags[4] + texts[7];
                        result = line1 + line2;


                    }
                    break;
                }



                case 1:
                    flags[1] = 1;
                    flags[2] = 1;
                    flags[0] = 1;
                    result = texts[10] + texts[13] + texts[11] + texts[9];
                    break;
                case 2: {


                    flags[1] = 1;
                    flags[2] = 1;
                    flags[0] = 1;
                    // Page 2 also switches the game mode through AppContext once the unlock is
                    // granted.
                    AppContext.modeFlag = 1;
                    AppContext.setMode(0);

                    result = texts[10] + texts[14] + texts[11] + texts[9];
                    break;

                }

                // Page 3 sets the byte read by getSuperPlaneEnabled, and page 4 the byte read by
                // getInvincibleEnabled.
                case 3: {
                    flags[6] = 1;
                    result = texts[10] + texts[21] + texts[9];
                    break;
                }
                case 4: {
                    flags[3] = 1;
                    result = texts[10] + texts[24];
                    break;
                }

                case 6: {
                    result = "评分成功";
                    break;
                }


                default:
                    result = null;
                    break;
            }
        } else {
        	// On failure the vote page gets its own text, and every other page gets the shared
        	// retry text texts[12].
        	if(pageId==6)
        	{
        		 result = "评分失败";
        	}
        	else
            result = texts[12];
        }

        return result;

    }


    /**
     * Places text in the standard body box. setText takes width, height, x, y in that order. With
     * a 20-pixel font the box is 218 wide, 320 - 40 - 10 = 270 high, at x 12, y 30, just under the
     * title bar.
     */
    private static void showText(String text) {
        setText(
                text,
                0xFFFFFF,
                218,
                320 - font.getHeight() * 2 - 10,
                12,
                font.getHeight() + 10);
    }

    /**
     * Assumes a 240x320 screen. Screen state 10 and pages 5 and 6 get a solid full-screen fill.
     * Other pages redraw the game scene, advancing frameCounter, and fill a 220-pixel panel from x
     * 10 between the title and button bars.
     */
    public static void drawDialogBackground(Graphics g, int color) {

        if ((AppContext.screenState == 10) || pageId == 5 || pageId == 6) {
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
        } else {
            AppContext.frameCounter++;
            AppContext.drawScene(g);

            g.setColor(color);
            g.fillRect(10, font.getHeight() + 10, 220, 320 - font.getHeight() * 2);
        }
    }

    public static String title = null;

    private static void setTitle(String text) {
        title = text;
    }

    /**
     * Fills one font-height strip at the top and centres title at x 120.
     */
    private static void drawTitleBar(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, font.getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(title, 120, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Each argument is an index into buttons, or -1 for no label.
     */
    private static void setButtons(int left, int right) {
        leftButton = left;
        rightButton = right;
    }

    public static final String[] buttons = {"确定", "返回", "继续", "评分"};

    /**
     * Draws a black strip one font height tall at the bottom, with the left label bottom-left and
     * the right label bottom-right.
     */
    private static void drawButtonBar(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 320 - font.getHeight(), 240, font.getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);

        if (leftButton != -1)
            g.drawString(buttons[leftButton], 0, 320, Graphics.LEFT | Graphics.BOTTOM);

        if (rightButton != -1)
            g.drawString(buttons[rightButton], 240, 320,
                    Graphics.RIGHT | Graphics.BOTTOM);

    }

    /**
     * Width is set before height because setTextWidth marks the layout dirty and both setters
     * reposition the anchor. Nothing is laid out here; drawText does that later.
     */
    private static void setText(String text, int color, int width,
                                int height, int x, int y) {
        textBody = text;
        textX = x;
        textY = y;
        textColor = color;
        setTextWidth(width);
        setTextHeight(height);
    }

    /**
     * setAnchor runs again because anchorX for centred or right anchors depends on the width.
     */
    private static void setTextWidth(int width) {
        textWidth = width;
        layoutDirty = true;
        setAnchor(anchor);

    }

    /**
     * A height of 0 or less means "fit the content" and takes the current contentHeight. Any
     * height change also scrolls back to the top.
     */
    private static void setTextHeight(int height) {
        textHeight = height > 0 ? height : contentHeight;
        textScrollY = 0;
        setAnchor(anchor);

    }

    /**
     * Does nothing when the content is shorter than the box. Otherwise it clamps to the last full
     * window. Example: contentHeight 400 and textHeight 270 give a limit of 130, so scrolling +20
     * from 120 stops at 130.
     */
    private static void scrollBy(int deltaY) {
        if (textHeight > contentHeight) {
            return;
        }

        textScrollY += deltaY;
        if (textScrollY >= contentHeight - textHeight)
            textScrollY = contentHeight - textHeight;

        if (textScrollY < 0)
            textScrollY = 0;

    }

    /**
     * Recomputes each line's x offset inside the box. With textWidth 218 and a 100-pixel line,
     * centring gives 59 and right alignment gives 118.
     */
    private static void setAlignment(int alignment) {
        alignMode = alignment;
        int i = lineCount;
        while (--i >= 0) {
            lineMetrics[i][3] = (short) ((alignMode == 1) ? ((textWidth - lineMetrics[i][2]) / 2)
                    : ((alignMode == 2) ? (textWidth - lineMetrics[i][2])
                    : 0));
        }

    }

    /**
     * Splits the body at each '\n' and wraps each piece. It then sets contentHeight and reapplies
     * alignment and height, which also resets scrolling. An empty piece, as after a leading
     * newline or between two newlines, adds no line, and a trailing newline adds none either.
     */
    private static void layoutText() {
        lineCount = 0;


        char[] characters;
        int lineStart;
        int lineEnd = textBody.indexOf('\n');
        int textLength = (characters = textBody.toCharArray()).length;
        for (lineStart = 0; lineEnd != -1; lineStart = lineEnd + 1, lineEnd = textBody
                .indexOf('\n', lineStart)) {
            wrapLine(characters, lineStart, lineEnd);
        }
        if (lineStart < textLength) {
            wrapLine(characters, lineStart, textLength);
        }

        contentHeight = lineCount * lineHeight;
        setAlignment(alignMode);

        // Passing the current height back in leaves a positive height unchanged but recomputes the
        // anchor and scroll for the new content.
        setTextHeight(textHeight);

    }

    /**
     * Cuts characters [lineStart, lineEnd) into lines no wider than textWidth and appends them to
     * lineMetrics. The first guess caps a line at maxWidth / 2 characters, so 218 pixels allow at
     * most 109. A width exactly equal to maxWidth stops the search at once.
     */
    private static void wrapLine(char[] characters, int lineStart, int lineEnd) {
        int maxWidth = textWidth;
        int cut;
        for (int start = lineStart; start < lineEnd; start = cut) {
            int low = start;
            int high;
            cut = high = lineEnd > start + (maxWidth >> 1) ? start + (maxWidth >> 1) : lineEnd;
            // binary search for the longest run of characters that fits into maxWidth
            while (low < cut && cut <= high) {
                int width;
                if ((width = font.charsWidth(characters, start, cut - start)) < maxWidth) {
                    low = cut;
                    cut = cut + high >> 1;
                    continue;
                }
                if (width <= maxWidth) {
                    break;
                }
                high = cut;
                cut = low + high >> 1;
            }
            // trim becomes -1 when the line ends on a space, so that space is left out of the
            // stored length and the next line starts after it.
            int trim = 0;
            findBreak: {
                if (cut < lineEnd) {
                    if (characters[cut] != ' ') {
                        // break at a space only if it lies in the last third of the line
                        int limit = cut - (cut - start) / 3;
                        // Walks back from cut looking for a space. With start 0 and cut 30 the
                        // limit is 20, so only positions 29 to 21 are tried. If no space is found
                        // there, the line breaks mid-word at cut, which is the normal case for
                        // text without spaces.
                        int pos = cut;
                        do {
                            if (--pos <= limit) {
                                break findBreak;
                            }
                        } while (characters[pos] != ' ');
                        // Breaking after the space at pos stores pos - start characters and starts
                        // the next line at pos + 1.
                        cut = pos + 1;
                        trim = -1;
                    } else {
                        cut++;
                        trim = -1;
                    }
                }
            }
            // Doubles the row buffer when it is full, keeping the rows already written.
            if (lineCount == lineMetrics.length) {
                short[][] buffer = new short[lineCount * 2][4];
                System.arraycopy(lineMetrics, 0, buffer, 0, lineCount);
                lineMetrics = buffer;
            }
            lineMetrics[lineCount][0] = (short) start;
            lineMetrics[lineCount][1] = (short) (cut - start + trim);
            lineMetrics[lineCount][2] = (short) font.charsWidth(characters, start,
                    lineMetrics[lineCount][1]);
            lineCount += 1;
        }
    }

    public static int lineHeight;
    public static short[][] lineMetrics = new short[5][LINE_SIZE];
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int anchorX;

    public static int anchorY;
    public static int contentHeight = 0;
    public static int lineCount = 0;
    public static int textColor = 0;
    public static String textBody;
    /**
     * Saves the caller's clip, redoes the layout only when dirty, clips to the text box, draws
     * only the lines that fall in the window, and then restores the clip. Example: lineHeight 20,
     * scroll 130, height 270 give firstLine 6 and endLine 419 / 20 = 20, capped at lineCount; the
     * first line starts at textY - 10 and is partly clipped.
     */
    private static void drawText(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (layoutDirty) {
            lineHeight = font.getHeight();
            layoutText();
            layoutDirty = false;
        }
        // clipRect intersects with the current clip, so text never draws outside a region the
        // caller has already narrowed.
        g.clipRect(textX + anchorX, textY + anchorY, textWidth, textHeight);
        int firstLine = textScrollY / lineHeight;
        int endLine;
        if ((endLine = (textHeight + textScrollY + lineHeight - 1) / lineHeight) > lineCount) {
            endLine = lineCount;
        }
        g.setColor(textColor);
        g.setFont(font);
        int lineY = anchorY - textScrollY + firstLine * lineHeight + textY;
        char[] characters = textBody.toCharArray();
        for (int line = firstLine; line < endLine; line++) {
            short[] metrics = lineMetrics[line];
            g.drawChars(characters, metrics[0], metrics[1], anchorX + textX + metrics[3], lineY,
                    Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Converts anchor flags into offsets so that textX/textY act as the anchor point. With the
     * default TOP|LEFT both offsets stay 0.
     */
    private static void setAnchor(int anchor) {
        PurchaseScreen.anchor = anchor;
        anchorX = 0;
        anchorY = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            anchorX = -(textWidth >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            anchorX = -textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchorY = -(textHeight >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            anchorY = -textHeight;
        }

    }

    /**
     * Runs step 1 and then step 2, exactly once each. First it clears the page, the pending key
     * and the send state and drops menuActive; then it restores the saved screen state and resumes
     * the game.
     */
    private void closePage() {
        int sc = 1;
        while (true) {

            switch (sc) {
                case 0:
                    return;
                case 1:
                    setPage((byte) -1);
                    clearLastKey();
                    resetState();
                    menuActive = false;
                    sc = 2;
                    break;
                case 2:
                    AppContext.screenState = savedScreenState;
                    savedScreenState = -1;
                    AppContext.resumeGame();
                    sc = 0;
                    break;
            }
        }
    }


    /**
     * Opening or re-opening a page pauses the game each time. resetState also returns smsStatus to
     * 0, so re-opening the same page after a result gives a fresh, idle offer. Pages 0–2 share one
     * offer text. Page 6 sets no body text; run() supplies it after a vote is sent.
     */
    public final void setPage(byte page) {
        if (!menuActive) {
            menuActive = true;
            savedScreenState = AppContext.screenState;
        }

        AppContext.pauseGame();
        resetState();
        switch (page) {
            case 0: {
                showText("国家危在旦夕，敌人已经在门前，开启剧情战役/血战到底/Boss决战三大模式，快驾驶你的旋风战机大破德军吧！只需支付信息费4元，"
                        + "需发送短信1条，4元/条(不含通信费)");
                setTitle(texts[0]);
                setButtons(0, 1);
                break;
            }

            case 1:
                showText("国家危在旦夕，敌人已经在门前，开启剧情战役/血战到底/Boss决战三大模式，快驾驶你的旋风战机大破德军吧！只需支付信息费4元，"
                        + "需发送短信1条，4元/条(不含通信费)");
                setTitle(texts[0]);
                setButtons(0, 1);
                break;
            case 2:
                showText("国家危在旦夕，敌人已经在门前，开启剧情战役/血战到底/Boss决战三大模式，快驾驶你的旋风战机大破德军吧！只需支付信息费4元，"
                        + "需发送短信1条，4元/条(不含通信费)");

                setTitle(texts[0]);
                setButtons(0, 1);
                break;
            // If page 3 is already unlocked, it shows the ready text and its own title instead of
            // the price, but keeps the same two labels.
            case 3: {
                if (!getSuperPlaneEnabled()) {
                    showText(texts[18]
                            + "\n"
                            + texts[6]
                            + 1
                            + texts[7]
                            + 2
                            + texts[8]
                            + " ");
                    setTitle(texts[0]);
                } else {
                    showText(texts[21]
                            + texts[22]
                            + texts[9]);
                    setTitle(texts[23]);
                }
                setButtons(0, 1);
                break;

            }

            case 4:

                showText(texts[19] + "\n" + texts[6] + 1
                        + texts[7] + 2 + texts[8] + " ");
                setTitle(texts[0]);
                setButtons(0, 1);
                break;
            // The promo body box is 230 wide at x 0 and starts 70 pixels lower than the standard
            // box, leaving room for the image above it.
            case 5:
                try {
                    promoImage = Image.createImage("/m"
                            + promoIndex + ".png");
                } catch (Exception ex) {
                    promoImage = null;
                }
                setText(PromoUtil.messages[promoIndex], 0xFFFFFF,
                        230,
                        320 - font.getHeight() * 2 - 70,
                        0,
                        font.getHeight() + 70);
                setTitle("游戏推荐");
                setButtons(0, 1);
                break;
            case 6:
                setTitle("玩家投票");
                setButtons(3, 1);
                break;
        }
        pageId = page;
    }

    /**
     * Leaves the text, title and labels in place; only the page, the highlight and the send state
     * go back to their start values.
     */
    private static void resetState() {
        pageId = -1;

        selectedIndex = 0;
        smsStatus = 0;
    }

    /**
     * Draws nothing unless the dialog is open on a page. The title and button bars are drawn last
     * so they cover any text that scrolls under them.
     */
    public static void drawPage(Graphics g) {
        if (!menuActive) {
            return;
        }
        if (pageId == -1) {
            return;
        }

        // The "<" and ">" marks sit at the vertical middle of the promo image, or right under the
        // title bar if there is no image.
        if (pageId == 5) {
            drawDialogBackground(g, 0x272727);
            if (promoImage != null)
                g.drawImage(promoImage, 120, font.getHeight() + 5,
                        Graphics.HCENTER | Graphics.TOP);
            int promoHeight = promoImage != null ? promoImage.getHeight() : 0;
            g.setColor(0xFFFFFF);
            g.drawString("<", 0,
                    (font.getHeight() + 5 + promoHeight / 2),
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(">", 240,
                    (font.getHeight() + 5 + promoHeight / 2),
                    Graphics.RIGHT | Graphics.TOP);
            drawText(g);
            drawTitleBar(g, 0x000000);
            drawButtonBar(g);
            return;
        } else if (pageId == 6) {
            drawDialogBackground(g, 0x272727);
            if (smsStatus == 3 || smsStatus == 4) {
                drawText(g);

            } else {

                // Rows are one font height apart, starting 15 pixels below the title bar; with a
                // 20-pixel font they fall at y 35, 55, 75, 95, 115.
                for (int i = 0; i < 5; i++) {
                    g.setColor(i == selectedIndex ? 0xff0000 : 0xFFFFFF);
                    g.setFont(font);
                    g.drawString((i + 1) + "分", 120,
                            (font.getHeight() + 15 + i * font.getHeight()),
                            Graphics.HCENTER | Graphics.TOP);

                }
                g.setColor(0xff0000);
                g.drawString(">>", 100,
                        (font.getHeight() + 15 + selectedIndex
                                * font.getHeight()),
                        Graphics.LEFT | Graphics.TOP);
            }

            drawTitleBar(g, 0x000000);
            drawButtonBar(g);
            return;
        }

        drawDialogBackground(g, 0x272727);
        drawText(g);
        drawTitleBar(g, 0x000000);
        drawButtonBar(g);

    }

    /**
     * Handles the key stored by setKey once per call, by pageId. On the paying pages up/down
     * scroll one line height. While no result exists, the left soft key sends and the right soft
     * key closes, both only when idle. After a result, the keys either close the dialog or re-open
     * the same page so the player can retry.
     */
    public final void handleKey() {
        if (!menuActive) {
            return;
        }
        if (pageId == -1) {
            return;
        }
        switch (pageId) {
            // Page 0 checks flags[4] before charging again. With no earlier purchase, the right
            // soft key closes and starts a new game; with one, it continues the current game.
            case 0: {
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }

                // Runs on every call, whatever the key. A success while flags[4] is still below 1
                // re-opens the offer.
                if (smsStatus == 3) {
                    if (flags[4] < 1) {
                        setPage((byte) 0);
                    }
                }
                if (!(smsStatus == 3 || smsStatus == 4)) {
                    if (lastKey == KEY_LEFT_SOFT) {
                        if (smsStatus == 0) {
                            if (flags[4] < 1) {
                                startSend();
                            }
                        }
                        clearLastKey();
                    }

                    if (lastKey == KEY_RIGHT_SOFT) {
                        if (smsStatus == 0) {
                            closePage();

                            if (flags[4] < 1) {
                                GameCanvas.setState(GameCanvas.PLAY);


                                GameCanvas.stateChanged = true;

                                AppContext.startNewGame();

                                GameCanvas.setSubState(GameCanvas.PLAYING);
                            } else {

                                AppContext.continueGame();
                            }
                        }

                        clearLastKey();

                    }
                    return;
                }
                if (smsStatus == 3) {
                    if (flags[4] >= 1) {
                        if (lastKey == KEY_RIGHT_SOFT) {
                            closePage();

                            AppContext.continueGame();

                        }

                        clearLastKey();

                    }
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 0);
                    }
                    clearLastKey();
                }
                break;
            }
            // Pages 1, 2 and 4 share one pattern. After success only the right soft key closes;
            // after failure either soft key re-opens the offer for a retry.
            case 1: {
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }

                if (!(smsStatus == 3 || smsStatus == 4)) {


                    if (lastKey == KEY_LEFT_SOFT) {


                        if (smsStatus == 0) {
                            startSend();
                        }



                        clearLastKey();


                    }


                    if (lastKey == KEY_RIGHT_SOFT) {
                        if (smsStatus == 0) {
                            closePage();
                        }


                        clearLastKey();
                        return;


                    }

                    return;
                }
                if (smsStatus == 3) {
                    if (lastKey == KEY_RIGHT_SOFT) {
                        closePage();
                    }


                    clearLastKey();
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 1);
                    }
                    clearLastKey();
                }
                break;
            }
            case 2: {
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }

                if (!(smsStatus == 3 || smsStatus == 4)) {


                    if (lastKey == KEY_LEFT_SOFT) {


                        if (smsStatus == 0) {
                            startSend();
                        }


                        clearLastKey();


                    }


                    if (lastKey == KEY_RIGHT_SOFT) {
                        if (smsStatus == 0) {
                            closePage();
                        }


                        clearLastKey();
                        return;


                    }

                    return;
                }
                if (smsStatus == 3) {
                    if (lastKey == KEY_RIGHT_SOFT) {
                        closePage();
                    }


                    clearLastKey();
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 2);
                    }
                    clearLastKey();
                }
                break;
            }
            // Page 3 with the unlock already on skips payment on the left soft key. It reloads the
            // stage, restores the plane value from planeData, clears the listed stats, closes the
            // dialog and sends the left soft key on to the game canvas. The break leaves the
            // switch so the checks below do not run.
            case 3: {
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }

                if (!(smsStatus == 3 || smsStatus == 4)) {


                    if (lastKey == KEY_LEFT_SOFT) {

                        if (getSuperPlaneEnabled()) {

                            resetGame();
                            AppContext.playerState[11] = AppContext.planeData[AppContext.playerStats[2]][5];
                            AppContext.playerStats[6] = 0;
                            AppContext.playerStats[7] = 0;
                            AppContext.powerLevel = 0;

                            closePage();
                            GameCanvas.canvas.keyPressed(KEY_LEFT_SOFT);
                            clearLastKey();
                            break;
                        }


                        if (smsStatus == 0) {
                            startSend();
                        }


                        clearLastKey();


                    }


                    // Declining page 3 while idle closes the dialog and ends the game. After
                    // either result, both soft keys re-open page 3, which then shows the unlocked
                    // text if the send succeeded.
                    if (lastKey == KEY_RIGHT_SOFT && smsStatus == 0) {
                        closePage();
                        AppContext.endGame();
                        clearLastKey();
                    }
                    return;
                }
                if (smsStatus == 3) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 3);
                    }
                    clearLastKey();
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 3);
                    }
                    clearLastKey();
                }
                break;
            }

            case 4: {
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }

                if (!(smsStatus == 3 || smsStatus == 4)) {


                    if (lastKey == KEY_LEFT_SOFT) {


                        if (smsStatus == 0) {
                            startSend();
                        }


                        clearLastKey();


                    }


                    if (lastKey == KEY_RIGHT_SOFT) {
                        if (smsStatus == 0) {
                            closePage();

                        }

                        clearLastKey();
                        return;


                    }

                    return;
                }
                if (smsStatus == 3) {
                    if (lastKey == KEY_RIGHT_SOFT) {
                        closePage();

                    }


                    clearLastKey();
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 4);
                    }
                    clearLastKey();

                }
                break;
            }

            // The left soft key opens the URL from the app property "Tj" + (promoIndex + 1) +
            // "Url", then destroys the midlet. The arrow keys or 4/6 cycle promos with wraparound:
            // with three messages, right from index 2 goes to 0. Each step re-opens the page to
            // load the new image and text.
            case 5:
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    scrollBy(font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    scrollBy(-font.getHeight());
                    clearLastKey();
                }
                if (lastKey == KEY_LEFT_SOFT) {

                    PromoUtil.openUrl(AppContext.midlet
                            .getAppProperty("Tj" + (promoIndex + 1) + "Url"));

                    AppContext.midlet.destroyApp(true);
                    AppContext.midlet.notifyDestroyed();
                    clearLastKey();
                }

                if (lastKey == KEY_RIGHT_SOFT) {
                    closePage();
                    clearLastKey();
                }

                if (lastKey == KEY_RIGHT || lastKey == KEY_NUM6) {
                    promoIndex++;
                    if (promoIndex > PromoUtil.messages.length - 1)
                        promoIndex = 0;
                    setPage((byte) 5);
                    clearLastKey();
                }

                if (lastKey == KEY_LEFT || lastKey == KEY_NUM4) {
                    promoIndex--;
                    if (promoIndex < 0)
                        promoIndex = PromoUtil.messages.length - 1;
                    setPage((byte) 5);
                    clearLastKey();
                }

                break;

            // On the vote page up/down move the highlight and wrap within 0..4 instead of
            // scrolling. After a result, the right soft key re-opens the page and so returns to
            // the score list.
            case 6:
                if (lastKey == KEY_DOWN
                        || lastKey == KEY_DOWN_ASC) {
                    selectedIndex++;
                    if (selectedIndex >= 5)
                        selectedIndex = 0;

                    clearLastKey();
                }

                if (lastKey == KEY_UP
                        || lastKey == KEY_UP_ASC) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 4;

                    clearLastKey();
                }
                if (!(smsStatus == 3 || smsStatus == 4)) {
                    if (lastKey == KEY_LEFT_SOFT) {
                        if (smsStatus == 0) {
                            startSend();
                        }
                        clearLastKey();
                    }
                    if (lastKey == KEY_RIGHT_SOFT) {
                        if (smsStatus == 0) {
                            closePage();
                        }
                        clearLastKey();

                        return;
                    }

                    return;
                }
                if (smsStatus == 3) {
                    if (lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 6);
                    }
                    clearLastKey();
                }
                if (smsStatus == 4) {
                    if (lastKey == KEY_LEFT_SOFT
                            || lastKey == KEY_RIGHT_SOFT) {
                        setPage((byte) 6);
                    }
                    clearLastKey();
                }
                break;
        }
    }


    /**
     * Restarts the current stage, gameState[5], with timers and progress cleared. The stage length
     * comes from the shared GameCanvas.values table, and bit 0 of gameState[8] is the only bit
     * left set.
     */
    private static void resetGame() {


        reviveActive = false;


        AppContext.stageTimer = 0;
        AppContext.stageProgress = 0;


        AppContext.stageLength = GameCanvas.values[1303];


        AppContext.gameState[8] = 0;


        AppContext.gameState[8] |= 0x01;
        AppContext.loadStage(AppContext.gameState[5], true);


    }

    /**
     * Puts the player back into play on the spot. It sets bits in playerState[21], fills the
     * listed playerStats counters, increments playerStats[4], restores the plane value from
     * planeData, spawns four objects and adds the INVINCIBLE bit with a 500 count. It then passes
     * KEY_NUM5 to the canvas and records that a revive was used.
     */
    public static void reviveInPlace() {
        AppContext.playerState[21] |= 0x01000000;


        AppContext.playerStats[11] = 0;


        AppContext.playerStats[12] = 500;


        AppContext.playerStats[4]++;
        AppContext.playerStats[10] = 500;
        AppContext.playerState[11] = AppContext.planeData[AppContext.playerStats[2]][5];
        AppContext.playerStats[6] = 0;
        AppContext.playerStats[7] = 0;
        AppContext.powerLevel = 0;


        for (int i = 0; i < 4; i++) {
            spawnedObjects[i] = AppContext.spawnObject(-1, false);
            System.out.println("w =" + spawnedObjects[i]);
        }


        AppContext.playerState[21] |= AppContext.INVINCIBLE;
        AppContext.playerStats[17] = 500;


        GameCanvas.canvas.keyPressed(Canvas.KEY_NUM5);
        reviveUsed = true;
    }


    /**
     * Keeps only the latest key. A second press before handleKey runs replaces the first.
     */
    public static void setKey(int key) {
        lastKey = key;

    }

    public final void reset() {
        clearLastKey();

    }

    /**
     * Raw key codes compared directly with the value given to setKey. The character constants
     * equal the MIDP number-key codes, and the negative values are arrow and soft-key codes.
     */
    private static final int KEY_NUM6 = '6';
    private static final int KEY_NUM4 = '4';
    private static final int KEY_RIGHT = -4;
    private static final int KEY_LEFT = -3;

    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_UP_ASC = '2';
    private static final int KEY_DOWN_ASC = '8';

    private static final int KEY_LEFT_SOFT = -6;
    private static final int KEY_RIGHT_SOFT = -7;

    private void clearLastKey() {
        setKey(-1000);

    }

    /**
     * Writes the whole flags array to store "9", replacing any earlier contents.
     */
    public final void saveFlags() {
        writeRecord(9, flags);
    }

    /**
     * With no readable store, starts from seven zero bytes with flags[5] set to 3, which is the
     * icon count drawBackground uses.
     */
    private void loadFlags() {
        byte[] data;
        if ((data = readRecord(9)) != null) {
            flags = data;
        } else {
            flags = new byte[7];

            flags[5] = 3;
        }
    }


    /**
     * Opens an existing store without creating one, adds up all record sizes, and copies records
     * 1..n one after another into a single buffer. Record IDs are assumed to run from 1 with no
     * gaps. A store with no records yields a zero-length array, and any error yields null. The
     * store is closed in both cases.
     */
    private static byte[] readRecord(int storeId) {
        String sname = String.valueOf(storeId);

        byte[] buf = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(sname, false);
            int recNum = rs.getNumRecords();

            int total = 0;
            int len;
            for (int i = 1; i <= recNum; i++) {
                total += rs.getRecordSize(i);
            }

            // Sized from the sum taken above, so each getRecord call writes at offset s without
            // going past the end.
            buf = new byte[total];
            // record ID is from 1
            int s = 0;
            for (int i = 1; i <= recNum; i++) {

                len = rs.getRecord(i, buf, s);
                s += len;
            }
        } catch (Throwable t) {
            buf = null;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
                rs = null;
            } catch (Throwable t) {
            }
        }
        return buf;


    }


    /**
     * Rebuilds the store from scratch: an existing store with this name is deleted first, then
     * data is written as consecutive records of at most u bytes. Example: 7 bytes make one record;
     * 1,000,000 bytes make two, of 786432 and 213568. With null data only the delete happens. Any
     * error returns false.
     */
    private static boolean writeRecord(int storeId, byte[] data) {
        String sname = "" + storeId;

        int u = 786432;
        int s = 0;
        RecordStore rs = null;
        boolean open = true;
        try {
            String names[] = RecordStore.listRecordStores();



            if (names != null) {
                for (int i = 0; i < names.length; i++) {


                    if (sname.equals(names[i])) {


                        RecordStore.deleteRecordStore(sname);
                        break;
                    }
                }
            }

            if (data != null) {
                rs = RecordStore.openRecordStore(sname, true);
                // Ceiling division: the number of records needed so that none holds more than u
                // bytes.
                int v = (data.length + u - 1) / u;
                int len = 0;
                for (int i = 1; i <= v; i++) {
                    len = data.length - s;
                    if (len > u) {
                        len = u;
                    }




                    rs.addRecord(data, s, len);
                    s += len;

                }


            }
        } catch (Throwable t) {
            open = false;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
                rs = null;
            } catch (Throwable t) {
            }
        }
        return open;


    }


}
