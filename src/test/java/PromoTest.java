/*
 * Opens page 5 from menu row 5, moves promoIndex with the right keys -4 and '6' and the left key
 * '4', then opens the page's link and checks that the MIDlet ended.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.log.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Page 5, 游戏推荐: its link ends the MIDlet, so it has a phone of its own.
public class PromoTest extends Phone {

    @Test
    public void promotionStepsThroughMessagesAndOpensItsLink() throws Exception {
        List<String> log = new ArrayList<String>();
        // Collects MicroEmulator's log messages, which is where the opened link shows up.
        Logger.addAppender(event -> log.add(event.getMessage()));
        choose(5);
        assertEquals(5, PurchaseScreen.pageId);
        press(-4);
        assertEquals(1, PurchaseScreen.promoIndex);
        press('6');
        // A second step to the right brings promoIndex back to 0.
        assertEquals(0, PurchaseScreen.promoIndex);
        press('4');
        assertEquals(PromoUtil.messages[1], PurchaseScreen.textBody);
        press(RIGHT_SOFT);
        assertFalse(PurchaseScreen.menuActive);

        choose(5);
        press(LEFT_SOFT);
        await("link opened", () -> log.toString().contains("http://localhost/tj2"));
        assertFalse("the MIDlet ended", GameCanvas.running);
    }
}
