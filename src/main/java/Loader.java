import javax.microedition.lcdui.Graphics;

/**
 * Popup animation state. 0 is idle, 1 is the loading animation, 2 is loading shown, and 3 is
 * saving.
 */
public final class Loader extends BaseScreen {

    public static int state = 0;
    public static boolean pending;
    public static byte[] imageData = AnimationUtil.createState();
    public static boolean active = false;

    public static void reset() {
        active = false;
        state = 0;
    }

    public static void startLoading() {
        // Once loading has finished showing, another request does not replay the animation.
        if (state == 2) {
            return;
        }
        // start loading popup
        AnimationUtil.setState(imageData, 1);
        state = 1;
        active = true;
    }

    public static void startSaving() {
        // start saving popup
        AnimationUtil.setState(imageData, 0);
        state = 3;
        active = true;
    }

    /**
     * Advances the popup each frame. When the loading animation ends it stays on screen in state
     * 2. When the save animation ends it closes and goes back to idle.
     */
    public static void verifyData() {
        if (!active) {
            return;
        }
        if (ImageBank.popupLayer == null) {
            return;
        }

        // The state is read before processFrame advances the animation, so the branch follows the
        // animation as it was set.
        int stateRead = AnimationUtil.getState(imageData);

        AnimationUtil.updateFrame(ImageBank.popupLayer, imageData, false);
        if (stateRead == 1) {
            if (!AnimationUtil.isDone(imageData)) {
                return;
            }

            state = 2;
        } else {
            if (!AnimationUtil.isDone(imageData)) {
                return;
            }

            state = 0;
            active = false;
        }
    }

    public static void drawFrame(Graphics g) {
        if (!active) {
            return;
        }
        if (ImageBank.popupLayer == null) {
            return;
        }

        AnimationUtil.drawAnimation(g, ImageBank.popupLayer, imageData, 240, 320, 0);
    }
}
