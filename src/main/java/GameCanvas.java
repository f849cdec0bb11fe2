/*
 * Runs the game's loop and routes its drawing and keys. run calls tick and repaint about every 50
 * ms. paint and keyPressed serve the purchase page while PurchaseScreen.menuActive is set, the
 * main menu while screenState is MENU, and play otherwise. keyPressed and tick are synchronized on
 * the canvas, so a key is never handled in the middle of a game step; the tests hold the same lock
 * when they change or read state. Menu rows come from areas through setArea. drawBox remembers the
 * last box so that drawText can centre in it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's canvas: its loop, its keys, the main menu, and the drawing helpers that
// PromoUtil.drawButton uses.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * PLAY and MENU are values of AppContext.screenState, and PLAYING is a subState. Play only
     * advances when both screenState is PLAY and subState is PLAYING.
     */
    public static final int PLAY = 7;
    public static final int MENU = 10;
    public static final int PLAYING = 4;

    public static GameCanvas canvas;

    // The game's table of numbers; entry 1303 is the length of a stage in ticks.
    public static int[] values = new int[1304];

    /**
     * Tells the next tick to restart frameCounter, so a new game's background scroll starts from
     * 0.
     */
    public static boolean stateChanged;
    public static int subState;
    /**
     * run loops while this is true, and destroyApp clears it.
     */
    public static boolean running = true;

    // The rectangle of the row that drawButton draws in.
    public static int clipX = 20;
    public static int clipY;
    public static int clipW = 200;
    public static int clipH;
    public static int accent = 0xFF9000;

    // Menu rows: areas[menu][entry] = { text, kind, action, next }.
    public static int[][][] areas = new int[1][7][];
    public static int row;

    private static Graphics graphics;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;

    static {
        values[1303] = 1200;
    }

    public GameCanvas() {
        // Full-screen mode gives the drawing the whole 240x320 area that the coordinates assume.
        setFullScreenMode(true);
    }

    public static void setArea(int menu, int entry, int text, int kind, int action, int next) {
        areas[menu][entry] = new int[] { text, kind, action, next };
    }

    public static void setState(int state) {
        AppContext.screenState = state;
        subState = 0;
    }

    public static void setSubState(int state) {
        subState = state;
    }

    private static Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    public static int fontHeight(int style) {
        return font(style).getHeight();
    }

    public static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(AppContext.colors[0]);
        g.fillRect(x, y, w, h);
    }

    public static void drawBox(int filled, int x, int y, int w, int h, int color) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        graphics.setColor(color);
        // A filled box covers w by h pixels. The outline uses w - 1 and h - 1 so that it covers
        // the same pixels.
        if (filled == 1)
            graphics.fillRect(x, y, w, h);
        else
            graphics.drawRect(x, y, w - 1, h - 1);
    }

    // Draws s centred in the last box, over its shadow moved by offset pixels.
    public static void drawText(String s, int offset, int style, Graphics g, int color, int shadow) {
        g.setFont(font(style));
        int x = boxX + boxW / 2;
        // Centres the font height in the box. Example: a box at y 60, 30 tall, with a 20-pixel
        // font gives y = 65.
        int y = boxY + (boxH - g.getFont().getHeight()) / 2;
        g.setColor(shadow);
        // The shadow is drawn first so the text lands on top of it.
        g.drawString(s, x + offset, y + offset, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawHighlight(int y, int h, int color) {
        graphics.setColor(color);
        // The rectangle is h - 4 tall, leaving a gap before the next row, which starts h pixels
        // lower.
        graphics.drawRect(clipX, y, clipW - 1, h - 4);
    }

    // Text ids below 191 are PurchaseScreen.texts.
    private static String text(int id) {
        // Ids 191 and 192 have fixed strings; every other id indexes PurchaseScreen.texts.
        return id == 191 ? "游戏推荐" : id == 192 ? "玩家投票" : PurchaseScreen.texts[id];
    }

    protected void paint(Graphics g) {
        graphics = g;
        if (PurchaseScreen.menuActive) {
            PurchaseScreen.drawPage(g);
        } else if (AppContext.screenState == MENU) {
            fillBackground(g, 0, 0, 240, 320);
            // Only the return value of this call is used: it sets the height between menu rows.
            clipH = PromoUtil.drawButton(null, null, 0, false, 0);
            clipY = 60;
            for (int e = 0; e < areas[0].length; e++) {
                if (areas[0][e] != null) {
                    PromoUtil.drawButton(g, text(areas[0][e][0]), clipY, e == row, -1);
                    clipY += clipH;
                }
            }
            // Puts the clip back to the whole canvas, so later drawing is not cut to whatever clip
            // the rows left set.
            g.setClip(0, 0, getWidth(), getHeight());
        } else {
            AppContext.drawScene(g);
        }
    }

    protected synchronized void keyPressed(int key) {
        if (PurchaseScreen.menuActive) {
            PurchaseScreen.setKey(key);
        } else if (AppContext.screenState == MENU) {
            // -1 or '2' moves up and -2 or '8' moves down. Adding the length before the modulo
            // wraps the selection: up from row 0 gives 6.
            int step = (key == -1 || key == '2') ? -1 : (key == -2 || key == '8') ? 1 : 0;
            if (step != 0) {
                // Repeats until it lands on a non-null entry, so at least one entry must be set or
                // this loop never ends.
                do {
                    row = (row + step + areas[0].length) % areas[0].length;
                } while (areas[0][row] == null);
            } else if (key == -6 || key == -5) {
                choose(row);
            }
        } else if (!AppContext.paused) {
            AppContext.press(key);
        }
    }

    // The entry of a row is the purchase page that sells or shows it.
    private static void choose(int entry) {
        // Rows 5 and above always open the page with the same number. Rows 1 and 2 open their page
        // only while their mode is not enabled. For example, row 1 opens page 1 before purchase
        // and starts BLOOD play after it.
        if (entry >= 5 || (entry == 1 && !PurchaseScreen.getBloodModeEnabled())
                || (entry == 2 && !PurchaseScreen.getBossModeEnabled())) {
            AppContext.purchase.setPage((byte) entry);
            return;
        }
        AppContext.setMode(areas[0][entry][2]);
        setState(PLAY);
        stateChanged = true;
        AppContext.startNewGame();
        // setState resets subState to 0, so PLAYING has to be set after it or tick would never
        // advance play.
        setSubState(PLAYING);
    }

    private synchronized void tick() {
        if (stateChanged) {
            stateChanged = false;
            AppContext.frameCounter = 0;
        }
        if (PurchaseScreen.menuActive) {
            // While a page is open, each tick goes to the page instead of to play, which freezes
            // the game.
            AppContext.purchase.handleKey();
        } else if (AppContext.screenState == PLAY && subState == PLAYING && !AppContext.paused) {
            AppContext.tick();
        }
    }

    public void run() {
        while (running) {
            tick();
            repaint();
            try {
                // 50 ms of sleep on top of the work gives a little under 20 ticks per second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
