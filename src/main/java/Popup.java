import javax.microedition.lcdui.Graphics;

// Popup display - animated popups and short text messages
public final class Popup extends BaseScreen {
    
    public static int popupX;
    public static int popupY;
    public static String popupText;
    public static int fadeTimer;
    public static Animation popupImage;
    public static boolean highlighted;
    public static byte[] anim = AnimationUtil.createState();
    public static int activeKind;
    public static int displayTimer;
    
    public Popup() {
    }

    // Shows a random popup of kind 3-7
    public static void showStartPopup() {
        int kind = GfxUtil.randomRange(3, 7);
        showPopup(kind);
    }

    // Shows a random popup of kind 8 or 9
    public static void showEndPopup() {
        int kind = GfxUtil.randomRange(8, 9);
        showPopup(kind);
    }

    // Shows an indexed popup (starting at kind 10)
    public static void showIndexedPopup(int index) {
        int kind = 10 + index;
        showPopup(kind);
    }

    // Shows a popup with the given kind/index, if not in transition
    public static void showPopup(int kind) {
        if (GameLogic.result != 0 || ObjectiveManager.isActive()) {
            return;
        }
        if (activeKind == -1) {
            popupX = 98;
            popupY = 80;
            // Starts the text timers before activeKind is set, because showMessage does nothing
            // once a popup is active.
            showMessage(null, false);
            activeKind = kind;
            popupImage = ImageBank.fxLayer;
            AnimationUtil.setState(anim, kind);
        }
    }

    // Returns true while an animated popup is active
    public static boolean isActive() {
        return activeKind != -1;
    }

    // Draws the popup image and/or text message
    public static void paintPopup(Graphics g) {
        if (activeKind >= 0) {
            AnimationUtil.drawAnimation(g, popupImage, anim, popupX, popupY, 0);
            return;
        }
        // The text bobs up to 8 px while fadeTimer counts down from 20: phase = step² / 10 folded
        // within 0..8, so step 19 gives 36 mod 16 = 4, and the text sits at y = 51.
        if (displayTimer > 0) {
            int yOffset = 55;
            if (fadeTimer > 0) {
                int step = fadeTimer - 1;
                fadeTimer = step;
                int phase = (step * step) / 10;
                if ((phase %= 16) > 8) {
                    phase = 16 - phase;
                }
                yOffset = 55 - phase;
            }
            TextRenderer.setPalette(highlighted ? 2 : 0);
            if (popupText != null) {
                TextRenderer.drawWrapped(g, popupText, 98, yOffset, 240, 17);
            }
        }
    }

    // Updates popup animation and handles dismissal
    public static void updatePopup() {
        if (activeKind >= 0) {
            AnimationUtil.updateFrame(popupImage, anim, false);
            if (GameLogic.isFinished() || AnimationUtil.isDone(anim)) {
                activeKind = -1;
            }
        }
        // The message timer is frozen while an ad is busy and cleared immediately when skipping.
        if (displayTimer > 0 && !AdService.isActive()) {
            displayTimer--;
            if (GameLogic.isFinished()) {
                displayTimer = 0;
            }
        }
    }

    // Hides any active popup or message
    public static void hidePopup() {
        activeKind = -1;
        popupText = null;
        displayTimer = 0;
        fadeTimer = 0;
        highlighted = false;
    }

    // Shows a text message popup
    public static void showMessage(String text, boolean highlight) {
        if (isActive()) {
            return;
        }
        displayTimer = 40;
        fadeTimer = 20;
        popupText = text;
        highlighted = highlight;
    }

    // Shows popup animation 9 and starts the transition effect
    public static void showHintPopup() {
        if (GameLogic.result != 0) {
            return;
        }
        activeKind = 0;
        popupX = 98;
        popupY = 90;
        AnimationUtil.setState(anim, 9);
        popupImage = ImageBank.fxLayer;
        TransitionEffect.startSpin();
    }
}
