/*
 * Keeps the 16 most recent messages in a static array, newest at index 0, and paints them as a
 * full-screen overlay. log, check, reportError and logException only record a line, while logError
 * also makes the overlay visible. drawLog is meant to run every frame: it returns false while
 * hidden, and when shown it repaints the whole 240 by 320 area, so a true result tells the caller
 * the overlay covered the frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugLog extends BaseScreen {

    private static String[] logLines = new String[16];

    public static boolean visible = false;

    private static int textColor = 0x00F0F0F0;
    private static int scrollTick = 0;

    /**
     * Copies from the end downward so each slot is read before it is overwritten; the string in
     * slot 15 is dropped.
     */
    private static void pushLine(String str) {
        // scroll lines up
        for (int i = logLines.length - 1; i > 0; i--) {
            logLines[i] = logLines[i - 1];
        }
        // store current message
        logLines[0] = str;
    }

    public static void log(String msg) {
        pushLine(msg);
    }

    public static void reportError(String msg) {
        // Wrapping the text makes the stored line read as the exception's toString, the class name
        // followed by the message.
        Exception e = new RuntimeException(msg);
        DebugLog.logException(e);
    }

    public static void check(boolean condition, String errorMessage) {
        if (!condition) {
            reportError(errorMessage);
        }
    }

    public static void logException(Exception ex) {
        pushLine(ex.toString());
    }

    public static void logError(Error err) {
        pushLine(err.toString());

        visible = true;
    }

    public static boolean drawLog() {
        if (!visible) {
            return false;
        } else {
            if (Input.isPressed(32768)) {
                // a key press hides the log
                visible = !visible;
            }

            Graphics g = screenGraphics;

            g.setColor(240);
            g.fillRect(0, 0, 240, 320);

            int lineHeight = g.getFont().getHeight();
            int yOffset = 319 - lineHeight;

            g.setColor(textColor);

            Font defaultFont = Font.getDefaultFont();

            g.setFont(defaultFont);

            defaultFont = g.getFont();

            // draw lines from the bottom up
            for (int i = 0; i < logLines.length; i++) {
                String currentString = logLines[i];
                int textWidth = currentString == null ? 0 : defaultFont.stringWidth(currentString);

                int xOffset = 1;

                // scroll text if wider than screen
                if (textWidth > 240) {
                    // Lines start at the right edge and move left about 60 pixels per 22 ticks;
                    // for a 300-pixel line, tick 0 gives x 240, tick 22 gives 180, and the offset
                    // wraps after 540 pixels.
                    xOffset = 240 - (((scrollTick * 60) / 22) % (textWidth + 240));
                }

                if (currentString != null) {
                    g.drawString(currentString, xOffset, yOffset, 0);
                }

                yOffset -= lineHeight;
            }

            scrollTick++;

            return true;
        }
    }

    public static void showLog() {
        visible = true;
        scrollTick = 0;
    }

    public static void logMemory() {
        log("Mem:" + Runtime.getRuntime().freeMemory());
    }

    public static void collectGarbage() {
        System.gc();
    }
}
