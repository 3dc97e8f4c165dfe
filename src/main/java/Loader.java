import javax.microedition.lcdui.Graphics;

/**
 * Popup panel state. 0 is idle, 1 is the opening animation, 2 is open, and 3 is the closing
 * animation.
 */
public final class Loader extends BaseScreen {

    public static int state = 0;
    public static boolean pending;
    public static byte[] anim = AnimationUtil.createState();
    public static boolean active = false;

    public static void reset() {
        active = false;
        state = 0;
    }

    public static void open() {
        // Once the panel is open, another request does not replay the animation.
        if (state == 2) {
            return;
        }
        // start opening popup
        AnimationUtil.setState(anim, 1);
        state = 1;
        active = true;
    }

    public static void close() {
        // start closing popup
        AnimationUtil.setState(anim, 0);
        state = 3;
        active = true;
    }

    /**
     * Advances the popup each frame. When the opening animation ends it stays on screen in state
     * 2. When the closing animation ends it goes back to idle.
     */
    public static void update() {
        if (!active) {
            return;
        }
        if (ImageBank.popupLayer == null) {
            return;
        }

        // The state is read before updateFrame advances the animation, so the branch follows the
        // animation as it was set.
        int stateRead = AnimationUtil.getState(anim);

        AnimationUtil.updateFrame(ImageBank.popupLayer, anim, false);
        if (stateRead == 1) {
            if (!AnimationUtil.isDone(anim)) {
                return;
            }

            state = 2;
        } else {
            if (!AnimationUtil.isDone(anim)) {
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

        AnimationUtil.drawAnimation(g, ImageBank.popupLayer, anim, 240, 320, 0);
    }
}
