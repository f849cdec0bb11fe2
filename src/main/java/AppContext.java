/*
 * Runs a falling-enemy shooter whose state lives in static fields and arrays. startApp builds the
 * menu entries, the canvas and its loop thread once. The canvas then calls tick and drawScene each
 * frame, and sends play keys to press. Enemies and the plane's shots share three parallel 16-slot
 * arrays, where the sign of a slot's speed gives its kind and zero frees it. Running out of hit
 * points, ending campaign stage 0 without mode one, or asking for invincibility with no charges
 * hands control to a purchase page through purchase.setPage. Every step reads the plane's numbers
 * through planeData[playerStats[2]].
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts, and the play that the purchase pages act on.
public final class AppContext extends MIDlet {
    public static final int CAMPAIGN = 0;
    public static final int BLOOD = 1;
    public static final int BOSS = 4;
    /**
     * A bit in playerState[21]. invincible sets it, and tick clears it when the playerStats[17]
     * countdown reaches zero. While it is set, enemy contact costs no hit points, and the plane is
     * drawn in yellow instead of green.
     */
    static final int INVINCIBLE = 0x10000000;
    /**
     * The plane's fixed top edge on the 240x320 screen. Shots start here, and enemy contact is
     * measured against it.
     */
    private static final int PLANE_Y = 280;

    /**
     * Also serves as the sign that setup has run, since the platform may call startApp again after
     * pauseApp.
     */
    public static AppContext midlet;
    public static PurchaseScreen purchase;

    public static final int[] colors = { 0x000000, 0xFFFFFF, 0xFFD200, 0x202020, 0x40FF40,
            0x4080FF, 0xFF4040, 0xC0C0C0, 0x808080, 0x404040, 0xFFFFFF };

    // [1] the mode, [5] the stage, [8] the stage's flags.
    public static int[] gameState = new int[9];
    public static int screenState;
    public static int frameCounter;
    public static int modeFlag;
    public static boolean paused;

    // playerState: [0] x, [11] hit points, [21] status bits.
    public static int[] playerState = new int[22];
    // A plane: width, height, step, shot speed, hit points lost to an enemy, full hit points.
    public static int[][] planeData = { { 16, 16, 12, 10, 1, 5 } };
    // playerStats: [2] the plane, [4] revives, [17] invincible ticks.
    public static int[] playerStats = new int[18];
    public static int powerLevel;

    public static int stageTimer;
    public static int stageProgress;
    public static int stageLength;

    // Enemies and shots: speed > 0 moves down (an enemy), < 0 up (a shot), 0 is a free slot.
    private static int[] objX = new int[16];
    private static int[] objY = new int[16];
    private static int[] objSpeed = new int[16];
    private static Random random = new Random();

    protected void startApp() {
        // Without this check a second startApp would build a second canvas and start a second loop
        // thread. With it, a later call only clears paused.
        if (midlet == null) {
            midlet = this;
            purchase = new PurchaseScreen();
            GameCanvas.canvas = new GameCanvas();
            // Menu 0 gets entries 0 to 2 with text ids 17, 13 and 14. Their action column is the
            // mode that choose passes to setMode.
            GameCanvas.setArea(0, 0, 17, 1, CAMPAIGN, -1);
            GameCanvas.setArea(0, 1, 13, 1, BLOOD, -1);
            GameCanvas.setArea(0, 2, 14, 1, BOSS, -1);
            PromoUtil.initLayout();
            GameCanvas.setState(GameCanvas.MENU);
            Display.getDisplay(this).setCurrent(GameCanvas.canvas);
            // One thread runs GameCanvas.run, which ticks and repaints until destroyApp clears
            // running.
            new Thread(GameCanvas.canvas).start();
        }
        resumeGame();
    }

    // A key pressed on a purchase page before the interruption is dropped.
    protected void pauseApp() {
        pauseGame();
        purchase.reset();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }

    public static void pauseGame() {
        paused = true;
    }

    public static void resumeGame() {
        paused = false;
    }

    public static void setMode(int mode) {
        gameState[1] = mode;
    }

    public static void startNewGame() {
        // Clearing reviveUsed gives each new game one revive in place, which tick uses the first
        // time hit points run out.
        PurchaseScreen.reviveUsed = false;
        loadStage(0, false);
    }

    public static void continueGame() {
        // Passes keep as true, so hit points and status bits carry over. Example: from stage 0
        // this loads stage 1.
        loadStage(gameState[5] + 1, true);
    }

    public static void endGame() {
        GameCanvas.setState(GameCanvas.MENU);
    }

    // Starts a stage; a kept plane goes on with its hit points and state.
    public static void loadStage(int stage, boolean keep) {
        gameState[5] = stage;
        stageTimer = 0;
        stageProgress = 0;
        // Entry 1303 is set to 1200 in GameCanvas's static block, so a stage lasts 1200 ticks of
        // play.
        stageLength = GameCanvas.values[1303];
        // Freeing every slot keeps enemies and shots from one stage out of the next.
        for (int i = 0; i < objSpeed.length; i++)
            objSpeed[i] = 0;
        // Centres the plane. With row 0's width of 16, x is (240 - 16) / 2 = 112.
        playerState[0] = (240 - planeData[playerStats[2]][0]) / 2;
        if (!keep) {
            // Column 5 holds full hit points, which is 5 for row 0.
            playerState[11] = planeData[playerStats[2]][5];
            playerState[21] = 0;
            playerStats[17] = 0;
        }
    }

    // An enemy at the top or a shot from the plane's line, at x (-1: anywhere); returns its
    // index, or -1 when every slot is taken.
    public static int spawnObject(int x, boolean enemy) {
        for (int i = 0; i < objSpeed.length; i++) {
            if (objSpeed[i] == 0) {
                // A random x from 0 to 223 keeps a 16-pixel object inside the 240-pixel width.
                objX[i] = x >= 0 ? x : random.nextInt(240 - 16);
                objY[i] = enemy ? 0 : PLANE_Y;
                // Enemies fall 4 pixels per tick. Shots rise at the plane's shot speed (10 for row
                // 0), stored as a negative number so the sign alone tells the two kinds apart.
                objSpeed[i] = enemy ? 4 : -planeData[playerStats[2]][3];
                return i;
            }
        }
        // When all 16 slots are busy the spawn is dropped. press and tick both ignore the returned
        // value.
        return -1;
    }

    private static void invincible(int ticks) {
        playerState[21] |= INVINCIBLE;
        // The count is replaced, not added to, so using invincibility again while it is active
        // restarts it at 200 ticks.
        playerStats[17] = ticks;
    }

    static void press(int key) {
        int[] plane = planeData[playerStats[2]];
        // Moves by plane[2] pixels and clamps x to 0 .. 240 - width. Example: from 112 with step
        // 12, moving right gives 124, and at 224 moving right stays at 224.
        if (key == -3 || key == '4')
            playerState[0] = Math.max(0, playerState[0] - plane[2]);
        if (key == -4 || key == '6')
            playerState[0] = Math.min(240 - plane[0], playerState[0] + plane[2]);
        if (key == '5')
            spawnObject(playerState[0], false);
        // BOSS mode skips this whole branch. Otherwise the order is: bought invincibility is
        // unlimited; if not bought, one stored charge in flags[5] is spent and the flags are
        // saved; with no charge left, page 4 opens.
        if ((key == '7' || key == '9') && gameState[1] != BOSS) {
            if (PurchaseScreen.getInvincibleEnabled()) {
                invincible(200);
            } else if (PurchaseScreen.flags[5] > 0) {
                PurchaseScreen.flags[5]--;
                purchase.saveFlags();
                invincible(200);
            } else {
                purchase.setPage((byte) 4);
            }
        }
    }

    static void tick() {
        frameCounter++;
        // The count only goes down while it is positive. The bit clears on the tick it reaches 0,
        // so invincible(200) lasts 200 ticks.
        if (playerStats[17] > 0 && --playerStats[17] == 0)
            playerState[21] &= ~INVINCIBLE;
        // loadStage leaves the timer at 0, so the first enemy appears on the first tick. Because
        // the timer is reset to 20 and a spawn waits for it to go below 0, enemies then come every
        // 21 ticks.
        if (--stageTimer < 0) {
            stageTimer = 20;
            spawnObject(-1, true);
        }
        int[] plane = planeData[playerStats[2]];
        for (int i = 0; i < objSpeed.length; i++) {
            objY[i] += objSpeed[i];
            // Leaving the 0..320 band frees the slot. Example: a shot from y 280 at speed -10
            // reaches -10 on its 29th tick and is freed.
            if (objY[i] < 0 || objY[i] > 320)
                objSpeed[i] = 0;
            // From here on only enemies are handled. Shots are only ever met as j in the inner
            // loop.
            if (objSpeed[i] <= 0)
                continue;
            for (int j = 0; j < objSpeed.length; j++) {
                // An enemy and a shot within 16 pixels of each other on both axes free each
                // other's slots.
                if (objSpeed[j] < 0 && Math.abs(objX[j] - objX[i]) < 16 && Math.abs(objY[j] - objY[i]) < 16)
                    objSpeed[i] = objSpeed[j] = 0;
            }
            // An enemy still alive after the shot checks hits the plane when it lies within the
            // plane's width and height of the plane's position. It is removed either way, and it
            // costs plane[4] hit points only without the invincible bit. For row 0, five hits use
            // up 5 hit points.
            if (objSpeed[i] > 0 && Math.abs(objX[i] - playerState[0]) < plane[0]
                    && Math.abs(objY[i] - PLANE_Y) < plane[1]) {
                objSpeed[i] = 0;
                if ((playerState[21] & INVINCIBLE) == 0)
                    playerState[11] -= plane[4];
            }
        }
        // The first loss in a game goes to reviveInPlace while reviveUsed is false. A later loss
        // opens page 3.
        if (playerState[11] <= 0) {
            if (PurchaseScreen.reviveUsed)
                purchase.setPage((byte) 3);
            else
                PurchaseScreen.reviveInPlace();
        } else if (++stageProgress >= stageLength) {
            // Progress only counts while hit points remain. Ending campaign stage 0 without mode
            // one opens page 0; any other stage end goes on to the next stage.
            if (gameState[1] == CAMPAIGN && gameState[5] == 0 && !PurchaseScreen.getModeOneEnabled())
                purchase.setPage((byte) 0);
            else
                continueGame();
        }
    }

    public static void drawScene(Graphics g) {
        g.setColor(0x000040);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x203060);
        // The offset grows 2 pixels a frame modulo 40, so the lines scroll down and the pattern
        // repeats every 20 frames.
        for (int y = frameCounter * 2 % 40; y < 320; y += 40)
            g.drawLine(0, y, 240, y);
        for (int i = 0; i < objSpeed.length; i++) {
            if (objSpeed[i] != 0) {
                g.setColor(objSpeed[i] > 0 ? 0xFF4040 : 0xFFFF00);
                // Enemies are drawn as red 16x16 blocks and shots as yellow 16x6 bars.
                g.fillRect(objX[i], objY[i], 16, objSpeed[i] > 0 ? 16 : 6);
            }
        }
        int[] plane = planeData[playerStats[2]];
        g.setColor((playerState[21] & INVINCIBLE) != 0 ? 0xFFD200 : 0x40FF40);
        g.fillRect(playerState[0], PLANE_Y, plane[0], plane[1]);
        g.setColor(0xFFFFFF);
        // Shows hit points and the stage number counted from 1, aligned to the top right corner.
        g.drawString("HP " + playerState[11] + "  " + (gameState[5] + 1), 240, 0, Graphics.TOP | Graphics.RIGHT);
        PurchaseScreen.drawBackground(g);
    }
}
