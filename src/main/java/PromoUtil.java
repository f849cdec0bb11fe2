/*
 * Static helpers for a MIDlet's promo and purchase screen: they register two layout areas on
 * GameCanvas, pick a store code string from PurchaseScreen.pageId, draw text rows inside
 * GameCanvas's clip rectangle, and pass a URL to the platform before the MIDlet shuts itself down.
 * The drawing and code lookup read shared static state from GameCanvas, PurchaseScreen and
 * AppContext rather than taking it as arguments.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoUtil {

	public static void initLayout() {
		GameCanvas.setArea(0, 5, 191, 1, 0xc7, -1);
		GameCanvas.setArea(0, 6, 192, 1, 0xc6, -1);
	}

	public static String getStoreCode() {
		String s;
		// Pages 0 to 2 share one code, pages 3 and 4 each have their own, and any other page id,
		// including a negative one, yields null.
		switch (PurchaseScreen.pageId) {
		default:
			return null;
		case 0:
		case 1:
		case 2:
			s = "YX,126954,1,f6c4,30501";
			break;
		case 3:
			s = "YX,126954,2,e40d,30501";
			break;
		case 4:
			s = "YX,126954,3,71a5,30501";
			break;
		}
		return s;
	}

	// Draws a single text row inside the clip area; returns the row height.
	public static int drawButton(Graphics g, String text, int y, boolean selected, int textColor) {
		// Row height is font height plus 5; the box is drawn 3 pixels shorter. The height is
		// returned even when g or text is null.
		final int rowHeight = GameCanvas.fontHeight(3) + 5;
		if (g != null && text != null) {
			// The clip and the background fill cover the whole clip area, so each call repaints
			// that area before drawing the row's box.
			g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
			GameCanvas.fillBackground(g, GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipW, GameCanvas.clipH);
			if (selected) {
				// A negative textColor selects colors[10]; otherwise colors[textColor + 1], so
				// textColor = 2 uses colors[3].
				int colorIndex = (textColor < 0) ? 10 : (textColor + 1);
				GameCanvas.drawBox(1, GameCanvas.clipX, y, GameCanvas.clipW, rowHeight - 3, 0x194);
				GameCanvas.drawText(text, 1, 3, g, AppContext.colors[colorIndex], AppContext.colors[3]);
				GameCanvas.drawHighlight(y, rowHeight, GameCanvas.accent);
			} else {
				GameCanvas.drawBox(0, GameCanvas.clipX, y, GameCanvas.clipW, rowHeight - 3, 0x194);
				// Unselected rows ignore textColor and always use red text.
				GameCanvas.drawText(text, 0, 3, g, 0xff0000, AppContext.colors[3]);
			}
		}
		return rowHeight;
	}

	public static void openUrl(String url) {
		// Shutdown runs only after platformRequest returns. If any of the three calls throws, the
		// exception is discarded and the later steps are skipped, so a failed request leaves the
		// MIDlet running.
		try {
			AppContext.midlet.platformRequest(url);
			AppContext.midlet.destroyApp(true);
			AppContext.midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public static final int[] gradientColors = { 0xFF9000,0xFFFFFF };

	public static final String[] messages = {
		"\u5feb\u6765\u8e0f\u4e0a\u54c6\u5566A\u68a6\u548c\u5927\u96c4\u7684\u6050\u9f99\u63a2\u79d8\u65c5\u7a0b\u5427\uff01\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01",
		"\u5316\u8eabFBI\u5367\u5e95\u52bf\u8981\u51fb\u6bc1\u7ebd\u7ea6\u9ed1\u5e2e\u7684\u66b4\u529b\u4e16\u754c\uff01\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01",
	};
}
