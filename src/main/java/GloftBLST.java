import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: binds the canvas once and hands the loop to BaseScreen.
 */
public final class GloftBLST extends MIDlet {

   public void startApp() {
      BaseScreen.midlet = this;
      // startApp runs again after every pause. The canvas and the loop are made only the first
      // time.
      if (BaseScreen.canvas == null) {
         new GameCanvas();
         BaseScreen.startLoop();
      }
   }

   public void pauseApp() {
      BaseScreen.pauseGame();
   }

   public void destroyApp(boolean unconditional) {
      BaseScreen.stopLoop();
      MusicPlayer.stopMusic();
      notifyDestroyed();
   }
}
