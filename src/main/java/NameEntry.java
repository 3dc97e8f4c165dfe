/*
 * Implements a six-character multi-tap name entry driven by handleInput once per frame. pollKeys
 * maps ten digit inputs to rows of keyChars; previewText holds the committed text plus one pending
 * character. The pending character is committed when another key is pressed, when pendingTimer
 * runs out after 20 idle frames, or on confirm. drawNameEntry repaints the screen from text and
 * previewText, and confirming a non-blank name saves through Achievements before navigating away.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry extends BaseScreen {

    public static String text = "";
    public static String previewText = "";
    /**
     * -1 when no key is pending, otherwise the keyChars row pressed last.
     */
    private static int lastKey;
    private static int keyIndex;  // key variant
    private static int pendingTimer;  // timeout

    public static char[][] keyChars = new char[][] {
        {' '},
        {'.', ',', '-'},
        {'a', 'b', 'c'},
        {'d', 'e', 'f'},
        {'g', 'h', 'i'},
        {'j', 'k', 'l'},
        {'m', 'n', 'o'},
        {'p', 'q', 'r', 's'},
        {'t', 'u', 'v'},
        {'w', 'x', 'y', 'z'},
    };

    public static void handleInput() {
        // Only committed text counts here, so a lone pending character does not block cancelling.
        if (text.trim().length() == 0 && Input.isPressed(524288)) {
            // cancel a blank entry
            text = "";
            resetKeyState();

            Navigator.goTo(5);
        } else {
            pollKeys();

            drawNameEntry();

            if (Input.isPressed(393216)) {
                // The same check on committed text; commitText then adds any pending character
                // before saving.
                if (text.trim().length() > 0) {
                    commitText();
                    confirmEntry();

                    MenuScreen2.pushScreen(10);

                    Navigator.goTo(5);
                }
            }
        }
    }

    private static void drawNameEntry() {
        Graphics g = screenGraphics;

        GfxUtil.fillScreen(g, 0);
        ScreenRenderer.drawBackground(g);

        ScreenRenderer.drawTitle(g, 31);

        ScreenRenderer.drawCenteredText(g, 98, false);

        TextRenderer.setFont(0);

        // Needs fewer than six committed characters, and limits the cursor or pending character to
        // even frames.
        boolean shouldCursorBlink = frameCount % 2 == 0 && text.length() < 6;

        // track width of the full current text
        int width = TextRenderer.measureText(previewText);

        TextRenderer.drawText(g, text, 120 - (width / 2), 166, Graphics.TOP | Graphics.LEFT);

        String stringToCheck;
        int cursorOffset;
        int cursorWidth;

        if (pendingTimer == 0) {
            // no pending input, draw the dash cursor
            char toCheck = '-';
            stringToCheck = new Character(toCheck).toString();
            // The dash is drawn right-aligned to end dashWidth past this point, so it starts one
            // pixel after the text.
            cursorOffset = 120 + (width / 2) + 1;
            cursorWidth = TextRenderer.measureText(stringToCheck);
        } else {
            // The pending character is drawn right-aligned, ending one pixel past the preview's
            // right edge.
            stringToCheck = previewText.substring(previewText.length() - 1);
            cursorOffset = 120 + (width / 2);
            cursorWidth = 1;
        }

        cursorOffset += cursorWidth;

        // blinking cursor
        if (shouldCursorBlink) {
            if (text.trim().length() == 6) {
                stringToCheck = "";
            }
            TextRenderer.setPalette(1);

            TextRenderer.drawText(g, stringToCheck, cursorOffset, 166, Graphics.TOP | Graphics.RIGHT);

            TextRenderer.setPalette(0);
        }

        TitleRenderer.drawItemIcons(g, -1, -1, text.trim().length() > 0 ? 0 : -1, text.trim().length()> 0 ? 83 : 4);
    }

    public static void resetKeyState() {
        pendingTimer = 0;
        lastKey = -1;
        keyIndex = 0;
        // Setting previewText back to text discards any pending character.
        previewText = text;
    }

    private static void commitText() {
        // apply the existing 'preview' text
        text = previewText;
        resetKeyState();
    }

    private static void pollKeys() {
        int pressedKey = -1;

        // When several digit inputs are down in one frame, the last match, the highest digit,
        // wins.
        if (Input.isPressed(32)) {
            pressedKey = 0;
        }
        if (Input.isPressed(64)) {
            pressedKey = 1;
        }
        if (Input.isPressed(128)) {
            pressedKey = 2;
        }
        if (Input.isPressed(256)) {
            pressedKey = 3;
        }
        if (Input.isPressed(512)) {
            pressedKey = 4;
        }
        if (Input.isPressed(1024)) {
            pressedKey = 5;
        }
        if (Input.isPressed(2048)) {
            pressedKey = 6;
        }
        if (Input.isPressed(4096)) {
            pressedKey = 7;
        }
        if (Input.isPressed(8192)) {
            pressedKey = 8;
        }
        if (Input.isPressed(16384)) {
            pressedKey = 9;
        }
        if (Input.isPressed(524296)) {
            // delete the last committed character
            if (text.length() > 0 && pendingTimer == 0) {
                String tempStr = text.substring(0, text.length() - 1);
                text = tempStr;
            }
            resetKeyState();
        }
        if (pressedKey >= 0) {
            int checkIndex = -1;

            if (pressedKey == lastKey) {
                // same key again cycles through its letters
                checkIndex = (keyIndex + 1) % NameEntry.keyChars[lastKey].length;
            } else {
                // A different key first commits the pending character of the previous key.
                commitText();
                checkIndex = 0;
            }

            keyIndex = checkIndex;
            lastKey =pressedKey;

            char toAppend = keyChars[lastKey][keyIndex];

            appendChar(toAppend);
        } else {
            if (pendingTimer > 0) {
                pendingTimer--;
                if (pendingTimer == 0) {
                    commitText();
                }
            }
        }
    }

    private static void appendChar(char key) {
        if (text.length() < 6) {
            // Every new or cycled character restarts the 20-frame timeout; at six characters
            // nothing is appended and the timer is left unchanged.
            pendingTimer = 20;

            String longString = text;
            previewText = longString + key;
        }
    }

    private static void confirmEntry() {
        Achievements.save(1);
        resetKeyState();
    }

    public static void cancelEntry() {
        Achievements.reset(1);
        resetKeyState();
    }
}
