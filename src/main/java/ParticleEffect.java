import javax.microedition.lcdui.Graphics;

// Ambient background animation with a pool of 10 particles.
public final class ParticleEffect extends BaseScreen {

  /**
   * Also raised by spawnParticles(), so the next update walks the pool and recounts.
   */
  public static int activeParticleCount = 0;  // particles reporting isActive() in the last update
  public static int mode = 0;               // current animation mode, 0 = idle

  public static boolean running = false;   // when false, update() does nothing
  // Idle countdown before a new random mode is picked.
  public static int timeout = 0;

  /**
   * Clearing this through setActive() also forces idle mode in the same call.
   */
  public static boolean enabled = false; // allows random modes while idle

  public static int readyParticleCount = 0;   // particles reporting isDelayed() in the last update
  /**
   * Set to 2 only when the effect goes from stopped to running, so the first two updates after a
   * start do nothing.
   */
  public static int delay = 0;              // ticks to wait after being started
  public static Sprite[] particles = new Sprite[10];

  public static byte[] animationData = AnimationUtil.createState();
  public static boolean loop = false;
  public static void init() {
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Sprite();
    }
    enabled = false;
    delay = 0;
    // Idle mode loops, so it never falls back through the isDone check.
    setMode(0, true);
    timeout = 22;
  }

  private static void spawnParticles() {
    int count = particles.length;
    for (int i = 0; i < count; i++) {
      // Particles alternate between two types by index, all from the same point, each with its own
      // random speed and start delay.
      particles[i].spawn(i % 2, 115, 58, GfxUtil.randomRange(-5, 6), GfxUtil.randomRange(5, 10), 0, -2);
      particles[i].setDelay(GfxUtil.randomRange(0, 11));
      activeParticleCount++;
      readyParticleCount++;
    }
  }

  public static void update() {
    if (!ParticleEffect.running) {
      return;
    }
    if (delay > 0) {
      delay--;
      return;
    }
    if (mode == 0 && enabled) {
      // Idle: count down, then pick a random mode; mode 2 also spawns particles.
      if (timeout == 0) {
        // The new timeout is decremented again below in this same tick.
        timeout = GfxUtil.randomRange(88, 264);
        int v;
        // Random modes start non-looping, so each one plays once and then returns to idle.
        if ((v = GfxUtil.randomRange(1, 8)) == 2) {
          spawnParticles();
        }
        setMode(v, false);
      }
      if (timeout > 0) {
        timeout--;
      }
    }
    // A non-looping mode falls back to idle when its animation ends.
    if (!loop && AnimationUtil.isDone(animationData)) {
      setMode(0, true);
    }
    AnimationUtil.updateFrame(ImageBank.shadowLayer, animationData, loop);
    // The pool is walked only while something was active on the last count; once it reaches 0 the
    // particles are neither updated nor drawn.
    if (ParticleEffect.activeParticleCount > 0) {
      ParticleEffect.activeParticleCount = 0;
      ParticleEffect.readyParticleCount = 0;
      for (int i = 0; i < particles.length; i++) {
        particles[i].update();
        if (particles[i].isActive()) {
          ParticleEffect.activeParticleCount++;
        }
        if (particles[i].isDelayed()) {
          ParticleEffect.readyParticleCount++;
        }
      }
    }
    // Draws straight onto the shared screen graphics, so it must run after the state has drawn its
    // frame.
    render(BaseScreen.screenGraphics);
  }

  private static void render(Graphics g) {
    AnimationUtil.drawAnimation(g, ImageBank.shadowLayer, animationData, 120, 0, 0);
    if (ParticleEffect.activeParticleCount > 0) {
      for (int i = 0; i < particles.length; i++) {
        particles[i].draw(g);
      }
    }
  }

  public static boolean isRunning() {
    return running;
  }

  public static void setActive(boolean flag, boolean val) {
    if (ParticleEffect.enabled && !val) {
      setMode(0, true);
    }
    if (!ParticleEffect.running && flag) {
      delay = 2;
    }
    ParticleEffect.enabled = val;
    ParticleEffect.running = flag;
    // Every call restarts the idle countdown, even if nothing else changed.
    timeout = 22;
  }

  /**
   * Loading states keep showing progress while this is true, so an ambient mode or live particles
   * hold off the next state.
   */
  public static boolean hasEffects() {
    if (mode == 0 && ParticleEffect.activeParticleCount <= 0) {
      return false;
    }
    return true;
  }

  private static void setMode(int v, boolean flag) {
    ParticleEffect.loop = flag;
    mode = v;
    AnimationUtil.setState(animationData, mode);
  }
}
