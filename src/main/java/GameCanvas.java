import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Main Canvas - forwards system callbacks, input and painting to BaseScreen
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    
    /**
     * Static screen state is bound to this canvas before full-screen mode is set, so any
     * size-change callback finds it ready.
     */
    public GameCanvas() {
        BaseScreen.setCanvas(this);
        setFullScreenMode(true);
    }
    
    // Called when app goes to background
    public final synchronized void hideNotify() {
        BaseScreen.pause();
    }
    
    // Called when app returns to foreground
    public final synchronized void showNotify() {
        BaseScreen.onResume();
    }
    
    // Screen repaint handler - delegates rendering to BaseScreen
    public final synchronized void paint(Graphics g) {
        BaseScreen.renderFrame(g);
    }
    
    // Key press event handler
    public final synchronized void keyPressed(int keyCode) {
        BaseScreen.onKeyPressed(keyCode);
    }
    
    // Key release event handler  
    public final synchronized void keyReleased(int keyCode) {
        BaseScreen.onKeyReleased(keyCode);
    }
    
    // Key repeat event handler (ignored)
    public final synchronized void keyRepeated(int keyCode) {
    }
    
    // Main game loop thread execution point
    public final void run() {
        BaseScreen.runLoop();
    }
    
    // Command button action handler (ignored)
    public final synchronized void commandAction(Command command, Displayable displayable) {
    }
}
