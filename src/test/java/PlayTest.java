/*
 * Plays campaign mode and checks each point where play hands over to a purchase page: the end of
 * stage 0 (page 0), a second loss (page 3), and invincibility without charges (page 4). endStage
 * and loseThePlane change one field under the canvas lock, then wait until a tick has reacted,
 * either by opening a page or by starting or refilling the plane.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// Play and the purchase pages it opens (0, 3 and 4), and the revive in place.
public class PlayTest extends Phone {
    static void endStage() throws InterruptedException {
        synchronized (GameCanvas.canvas) {
            // Setting progress to one below the length makes the next tick's increment reach
            // stageLength.
            AppContext.stageProgress = AppContext.stageLength - 1;
        }
        // Waits for either outcome: a page opens, or loadStage resets progress to 0. The limit of
        // 10 allows for the ticks that pass before the check runs.
        await("the stage ends", () -> PurchaseScreen.menuActive || AppContext.stageProgress < 10);
    }

    static void loseThePlane() throws InterruptedException {
        synchronized (GameCanvas.canvas) {
            AppContext.playerState[11] = 0;
        }
        // Waits for either outcome: a page opens, or the plane's hit points are refilled.
        await("the plane is lost", () -> PurchaseScreen.menuActive || AppContext.playerState[11] > 0);
    }

    @Test
    public void campaignFirstStageEndOpensPage0() throws Exception {
        choose(0);
        assertEquals(GameCanvas.PLAY, AppContext.screenState);
        assertEquals(AppContext.CAMPAIGN, AppContext.gameState[1]);
        // Row 0's full hit points.
        assertEquals(5, AppContext.playerState[11]);

        endStage();
        assertEquals(0, PurchaseScreen.pageId);
        press(RIGHT_SOFT);
        assertFalse("declined: a new game", PurchaseScreen.menuActive);
        assertEquals(GameCanvas.PLAY, AppContext.screenState);
        assertEquals(0, AppContext.gameState[5]);

        endStage();
        assertEquals(0, PurchaseScreen.pageId);
        buyBySms("YX,126954,1,f6c4,30501");
        assertTrue(PurchaseScreen.getModeOneEnabled());
        press(RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        // Once mode one is bought, the stage end takes the continueGame path, so the game moves on
        // to stage 1.
        assertEquals("the next stage", 1, AppContext.gameState[5]);
    }

    @Test
    public void firstLossRevivesInPlaceAndALaterOneOpensPage3() throws Exception {
        choose(0);
        loseThePlane();
        assertFalse(PurchaseScreen.menuActive);
        assertTrue(PurchaseScreen.reviveUsed);
        assertEquals(5, AppContext.playerState[11]);
        // The revive in place also leaves the invincible bit set.
        assertNotEquals(0, AppContext.playerState[21] & AppContext.INVINCIBLE);

        loseThePlane();
        assertEquals(3, PurchaseScreen.pageId);
        press(RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        assertEquals("the game ended", GameCanvas.MENU, AppContext.screenState);
    }

    @Test
    public void boughtRevivePutsThePlaneBackAtFullHitPoints() throws Exception {
        choose(0);
        loseThePlane();
        // The first loss uses up the free revive, so the second one opens page 3.
        loseThePlane();
        assertEquals(3, PurchaseScreen.pageId);
        buyBySms("YX,126954,2,e40d,30501");
        press(LEFT_SOFT);
        assertEquals(PurchaseScreen.texts[23], PurchaseScreen.title);
        press(LEFT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        assertEquals(GameCanvas.PLAY, AppContext.screenState);
        assertEquals(5, AppContext.playerState[11]);
        assertTrue(AppContext.stageProgress < 10);
    }

    @Test
    public void invincibleSpendsChargesThenPage4SellsItUnlimited() throws Exception {
        // One stored charge, so the first '7' spends it and the following '9' finds none.
        PurchaseScreen.flags[5] = 1;
        choose(0);
        press('7');
        assertEquals(0, PurchaseScreen.flags[5]);
        assertNotEquals(0, AppContext.playerState[21] & AppContext.INVINCIBLE);

        press('9');
        assertEquals(4, PurchaseScreen.pageId);
        buyBySms("YX,126954,3,71a5,30501");
        press(RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);
        // Clears the status bits by hand so that the next '7' must set invincibility again, this
        // time through the bought unlimited path, leaving flags[5] at 0.
        AppContext.playerState[21] = 0;
        press('7');
        assertNotEquals(0, AppContext.playerState[21] & AppContext.INVINCIBLE);
        assertEquals(0, PurchaseScreen.flags[5]);

        PurchaseScreen.flags[2] = 1;
        AppContext.endGame();
        choose(2);
        assertEquals(AppContext.BOSS, AppContext.gameState[1]);
        press('7');
        // In BOSS mode press skips the invincibility branch entirely, so the bit stays clear.
        assertEquals("none in Boss mode", 0, AppContext.playerState[21] & AppContext.INVINCIBLE);
    }
}
