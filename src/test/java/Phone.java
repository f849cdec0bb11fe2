import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Starts the game once in MicroEmulator's headless phone and presses keys on its canvas.
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // What the test's own SMS connection sent: "address payload".
    static final List<String> sent = new ArrayList<String>();

    private static final Object smsCenter = proxy(ConnectorDelegate.class, (p, m, a) -> {
        String to = (String) a[0];
        String[] text = new String[1];
        TextMessage message = (TextMessage) proxy(TextMessage.class, (p2, m2, a2) -> {
            if (m2.getName().equals("setPayloadText"))
                text[0] = (String) a2[0];
            return null;
        });
        return proxy(MessageConnection.class, (p3, m3, a3) -> {
            if (m3.getName().equals("newMessage"))
                return message;
            if (m3.getName().equals("send"))
                sent.add(to + " " + text[0]);
            return null;
        });
    });

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                "--appclassloader", "system", "AppContext" });
    }

    @Before
    public void backToMenu() {
        synchronized (GameCanvas.canvas) {
            AppContext.endGame();
        }
    }

    @After
    public void smsFailsAgain() {
        ImplFactory.unregistedGCF("sms", smsCenter);
    }

    // Until the test ends, SMS is sent through the test's own connection, which pays.
    static void payBySms() {
        ImplFactory.registerGCF("sms", smsCenter);
    }

    // Buys the open page through the test's own connection, and checks the SMS it sent.
    static void buyBySms(String code) throws InterruptedException {
        payBySms();
        press(LEFT_SOFT);
        awaitResult(true);
        assertEquals("sms://10600000000000 " + code, sent.get(sent.size() - 1));
    }

    // Waits for the purchase thread to show its result: its title comes last.
    static void awaitResult(boolean paid) throws InterruptedException {
        String title = PurchaseScreen.texts[paid ? 1 : 20];
        await(title, () -> title.equals(PurchaseScreen.title));
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameCanvas.canvas.keyPressed(key);
            Thread.sleep(150);
        }
    }

    // The condition is read under the canvas lock, so a tick is seen whole or not at all.
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !holds(condition); i++)
            Thread.sleep(20);
        assertTrue(what, holds(condition));
    }

    private static boolean holds(BooleanSupplier condition) {
        synchronized (GameCanvas.canvas) {
            return condition.getAsBoolean();
        }
    }

    // Moves the menu to a row and chooses it.
    static void choose(int entry) throws InterruptedException {
        for (int i = 0; i < 7 && GameCanvas.row != entry; i++)
            press(DOWN);
        press(LEFT_SOFT);
    }
}
