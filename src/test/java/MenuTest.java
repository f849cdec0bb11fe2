/*
 * Drives the main menu through the headless phone. It moves between rows, buys BLOOD mode by SMS
 * and checks that the purchase survives a fresh PurchaseScreen, and sends a vote from page 6.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// The main menu and the purchase pages it opens (1 and 6); page 5 ends the MIDlet: PromoTest.
public class MenuTest extends Phone {

    @Test
    public void rowsMoveUpAndDownSkippingEmptyEntries() throws Exception {
        // Trace: DOWN then UP goes back to row 0, and UP from 0 wraps to 6. Two '2' presses then
        // reach 2 by way of 5, skipping the empty rows 3 and 4. Finally '8' goes to 5 and two DOWN
        // presses go to 6 and wrap to 0.
        press(DOWN, UP);
        assertEquals(0, GameCanvas.row);
        press(UP);
        assertEquals(6, GameCanvas.row);
        press('2', '2');
        assertEquals(2, GameCanvas.row);
        press('8', DOWN, DOWN);
        assertEquals(0, GameCanvas.row);
    }

    @Test
    public void bloodModeIsSoldBySmsKeptAndStarted() throws Exception {
        choose(1);
        assertEquals(1, PurchaseScreen.pageId);
        press(LEFT_SOFT);
        // No paying connection is registered yet, so the send fails and the failure title appears.
        awaitResult(false);
        assertEquals(PurchaseScreen.texts[12], PurchaseScreen.textBody);
        assertFalse(PurchaseScreen.getBloodModeEnabled());
        press(RIGHT_SOFT);
        assertEquals(1, PurchaseScreen.pageId);
        assertEquals(0, PurchaseScreen.smsStatus);

        buyBySms("YX,126954,1,f6c4,30501");
        press(RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        assertEquals(GameCanvas.MENU, AppContext.screenState);

        // Wipes the flags in memory and builds a new PurchaseScreen. Seeing flags[1] back at 1
        // shows the purchase came from storage.
        PurchaseScreen.flags = new byte[7];
        new PurchaseScreen();
        assertEquals("kept in record store 9", 1, PurchaseScreen.flags[1]);

        choose(1);
        assertFalse(PurchaseScreen.menuActive);
        assertEquals(GameCanvas.PLAY, AppContext.screenState);
        assertEquals(AppContext.BLOOD, AppContext.gameState[1]);
    }

    @Test
    public void voteSendsAScoreAndGoesBack() throws Exception {
        choose(6);
        assertEquals(6, PurchaseScreen.pageId);
        press(UP);
        assertEquals(4, PurchaseScreen.selectedIndex);
        press(LEFT_SOFT);
        awaitResult(false);
        assertEquals("评分失败", PurchaseScreen.textBody);
        // After the failed vote, this key returns to the page with smsStatus back at 0, ready for
        // the paying attempt.
        press(LEFT_SOFT);
        assertEquals(0, PurchaseScreen.smsStatus);
        payBySms();
        press(LEFT_SOFT);
        awaitResult(true);
        assertEquals("评分成功", PurchaseScreen.textBody);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        assertEquals(GameCanvas.MENU, AppContext.screenState);
    }
}
