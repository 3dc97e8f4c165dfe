// Master state machine driving the game loop. handleState(stateId, eventId) is called
// with eventId 0 when a state is entered, 1 every frame and 2 when it is left.
public final class GameStateMachine extends BaseScreen {

  /**
   * Set on every call whose eventId is not 1, so on both enter and leave. `BaseScreen.currentTime
   * - stateStartTime` is therefore the time since the current state was entered. The splash state
   * uses this for its 3000 ms minimum.
   */
  private static long stateStartTime;  // baseline timestamp for elapsed-ms calculations

  /**
   * Reset to 0 on enter and leave and incremented before the state switch on each frame. The first
   * frame of a state therefore sees 1, which is why several states test `eventCount == 1` for
   * one-time setup.
   */
  public static int eventCount = 0;   // frames since the state was entered

  /**
   * Frame counter for the main menu (state 5). Track 1 is started only while it is 0. State 4 sets
   * it to 1 because it already started the track on entry. Leaving state 23 resets it to 0, so the
   * first main-menu frame after in-game loading starts the track again.
   */
  private static int subState = 0;
  public static String debugText = null;  // version string
  /**
   * Animation state for the splash sprite. Both splash fields exist only while state 1 runs and
   * are nulled when it moves on to state 2.
   */
  private static byte[] splashData = null;
  private static Animation splashImage = null;
  /**
   * Set when the link menu closes and consumed once: state 5 passes it to
   * `MenuScreen2.openScreen(2, ...)` and clears it right after.
   */
  public static boolean pendingExit = false;
  /**
   * Drawn and advanced only while the current screen is 4, once per call. Starting from 0 it is
   * shown for 66 calls (values 0 to 65) and then switched off.
   */
  public static int hintFrame = -1;  // frame of the hint overlay, -1 when off
  /**
   * Page selector for state 29: 0 shows the title screen, any other value shows the info screen.
   */
  private static int holdCount = 0;

  // Go to state 0.
  public static void goToTitle() {
    // State 0 is the boot screen. Entering it replays the boot chain 0 → 1 → 2 → 18 → 3 → 4.
    Navigator.goTo(0);
  }

  /**
   * Order per call: the pause check may return early; then the frame counter; then the state's own
   * handler; then shared work. The shared work is the MenuScreen2 dialog on frames only, the hint
   * overlay, and `ParticleEffect.update()` on every unpaused call, including enter and leave.
   */
  public static void handleState(int stateID, int eventId) {
    // While paused, nothing else runs for any eventId. `eventCount` and `stateStartTime` stay
    // frozen until the canvas is shown again.
    if (BaseScreen.paused) {
      // Wait until the display is shown on screen.
      if (BaseScreen.canvas.isShown()) {
        // The screen is cleared to black before `paused` is dropped, so the next call redraws from
        // a blank frame.
        GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
        BaseScreen.paused = false;
        // Keys pressed while the display was hidden are dropped so they do not trigger actions on
        // resume.
        Input.clearKeys();
        Chance.needsRedraw = true;
        // For state 10 the condition reduces to this: no MenuScreen2 screen is open, or screen 3
        // is the one open. Example: if state 10 is showing screen 9, neither clause holds and
        // screen 3 is not reopened.
        if (stateID == 10 && MenuScreen2.screenId == 3 && MenuScreen2.isBusy()
            || stateID == 10 && !MenuScreen2.isBusy()) {
          MenuScreen2.openScreen(3, true);
          // Text 80 is queued only if no message, popup, ad or transition is active. It also needs
          // the intro to have passed 19 frames, the tutorial to be off and the game not finished,
          // so it never stacks on another overlay.
          if (GameLogic.introFrames >= 19
              && GameLogic.tutorialStep == -1
              && !GameLogic.isFinished()
              && StoryScript.getQueueSize() == 0
              && !Popup.isActive()
              && !AdService.isActive()
              && !TransitionEffect.isActive()) {
            StoryScript.pushMessage(TextRenderer.getText(80));
          }
        } else if (stateID == 5 || stateID == 17 || stateID == 15) {
          // Only states 5, 17 and 15 resume music after a pause. Other states stay silent until
          // they start a track themselves.
          MusicPlayer.resumePlayback();
        }
        // A screen 9 dialog that is still open after the resume gets its cursor set to 1.
        if (MenuScreen2.isBusy() && MenuScreen2.screenId == 9) {
          MenuScreen2.cursor = 1;
        }
      }
      try {
        // Yields the thread on every paused call while waiting for the canvas to be shown.
        Thread.yield();
      } catch (Exception ignored) {
      }
      return;
    }
    if (eventId == 1) {
      eventCount++;
    } else {
      eventCount = 0;
      // Resetting on leave as well means the next state's enter event also starts from 0.
      stateStartTime = BaseScreen.currentTime;
    }
    switch (stateID) {
      case 0: // debug boot screen
        switch (eventId) {
          case 1:
            DebugLog.log("DEBUG CONSOLE");
            BaseScreen.inputLocked = false;
            Navigator.goTo(1);
            debugText = GfxUtil.getVersion();
            AudioPlayer.init();
            LinkOpener.initialize();
            break;
        }
        break;
      case 1: // logo splash
        switch (eventId) {
          case 1:
            // The sprite and its animation state are created on the first frame only. Later frames
            // reuse them until the splash ends.
            if (eventCount == 1) {
              splashImage = ImageCache.load(2293760, -1);
              // `DebugLog.check` only reports. With no sprite, drawing is skipped but `splashData`
              // still exists, so the `isDone` test below does not fail on null.
              DebugLog.check(splashImage != null, "studio logo sprite not loaded!");
              splashData = AnimationUtil.createState();
              AnimationUtil.setState(splashData, 0);
            }
            if (splashImage != null) {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              AnimationUtil.drawAnimation(BaseScreen.screenGraphics, splashImage, splashData, 120, 160, 0);
              AnimationUtil.updateFrame(splashImage, splashData, false);
              if (AnimationUtil.isDone(splashData)) {
                LoadingController.initResources();
              }
            }
            // Both conditions are needed. Example: if the animation ends at 1200 ms, the splash
            // stays until more than 3000 ms have passed. If it ends at 4000 ms, it leaves on the
            // first frame after it is done.
            if (AnimationUtil.isDone(splashData) && BaseScreen.currentTime - stateStartTime > 3000L) {
              // Exit after both: animation finished AND minimum dwell time elapsed.
              splashImage = null;
              splashData = null;
              Navigator.goTo(2);
            }
            break;
        }
        break;
      case 2: // initial loading
        switch (eventId) {
          case 0:
            // Loading states share one pattern. Enter resets the loader stage. Each frame runs one
            // step and draws the progress bar until the step reports completion.
            ParticleEffect.setActive(true, false);
            LoadingController.resetStage();
            break;
          case 1:
            // Returns true once loading has finished, and state 18 takes over.
            if (LoadingController.loadNextStage()) {
              Navigator.goTo(18);
            } else {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), false);
            }
            break;
        }
        break;
      case 3: // waits for MenuScreen2 to close
        switch (eventId) {
          case 0:
            // Opens MenuScreen2 screen 1 on entry. The frame handler then keeps drawing the
            // backdrop until that dialog closes.
            MenuScreen2.switchScreen(1);
            break;
          case 1:
            ScreenRenderer.drawBackground(BaseScreen.screenGraphics);
            ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
            if (!MenuScreen2.isBusy()) {
              Navigator.goTo(4);
            }
            break;
        }
        break;
      case 4: // overlay image, waits for a key
        switch (eventId) {
          case 0:
            MusicPlayer.playTrack(1, false);
            ParticleEffect.setActive(false, false);
            break;
          case 1:
            // Blit the pre-baked overlay frame, then wait for any key press.
            BaseScreen.screenGraphics.drawImage(ImageBank.overlayImage, 0, 0, 0);
            ScreenRenderer.drawBlinkPrompt(false);
            // Same key mask as the other "press to continue" prompts. Setting `subState` to 1
            // stops state 5 from restarting the track that state 4 started on entry.
            if (Input.isPressed(132096)) {
              subState = 1;
              Navigator.goTo(5);
            }
            break;
        }
        break;
      case 5: // main menu
        switch (eventId) {
          case 0:
            // Only state 4 draws the overlay image, so it is dropped as soon as the main menu is
            // entered.
            ImageBank.overlayImage = null; // release the pre-baked overlay
            ParticleEffect.setActive(true, true);
            break;
          case 1:
            if (subState == 0) {
              MusicPlayer.playTrack(1, false);
            }
            ScreenRenderer.drawBackground(BaseScreen.screenGraphics);
            ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
            TextRenderer.setFont(0);
            // Counts main-menu frames. When no MenuScreen2 screen is busy, screen 2 is opened with
            // the pending exit flag, and the flag is then cleared.
            subState++;
            if (MenuScreen2.isBusy()) {
              break;
            }
            MenuScreen2.openScreen(2, pendingExit);
            pendingExit = false;
            break;
        }
        break;
      case 7: // HelpScreen
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, true);
            HelpScreen.loadText();
            break;
          case 1:
            HelpScreen.update();
            break;
          case 2:
            HelpScreen.release();
            break;
        }
        break;
      case 8: // menu loading
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            MusicPlayer.stopMusic();
            LoadingController.resetStage();
            Chance.resetGame(true);
            break;
          case 1:
            // Short-circuit: while the background animation is not idle or particles are alive,
            // `runMenuStep()` is not called at all. Loading therefore pauses until the effects
            // settle. Once the step completes, the frame shows a key prompt instead of the bar.
            if (ParticleEffect.hasEffects() || !LoadingController.runMenuStep()) {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            } else {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawBlinkPrompt(false);
              if (Input.isPressed(132096)) {
                Navigator.goTo(10);
              }
            }
            // The loading tip is drawn under both branches, during loading and at the prompt.
            ScreenRenderer.drawLoadingTip();
            break;
        }
        break;
      case 10:
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(false, false);
            break;
          case 1:
            // Forces the background effect off on every frame in case something switched it back
            // on during play.
            if (ParticleEffect.isRunning()) {
              ParticleEffect.setActive(false, false);
            }
            Chance.updateFrame();
            break;
        }
        break;
      case 12: // stats screen
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            break;
          case 1:
            MenuScreen.update();
            MenuScreen.render(BaseScreen.screenGraphics);
            break;
          case 2:
            // Leaving the stats screen resumes the cursor game that `MenuScreen.reset()` paused
            // when state 24 was entered.
            CursorGame.resume();
            break;
        }
        break;
      case 13: // play field
        if (eventId == 0) {
          ParticleEffect.setActive(true, false);
        }
        if (eventId == 1) {
          // The first frame only draws an empty loading bar. The game tick starts on frame 2.
          if (eventCount == 1) {
            GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
            ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
            ScreenRenderer.drawLoadingBar(0, true);
          } else {
            GameLogic.completeSlot(); // per-frame game tick
          }
        }
        break;
      case 14: // shows text 132, then quits
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(false, false);
            break;
          case 1:
            GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
            TextRenderer.setFont(0);
            // Draws text 132 at (120, 80) with anchor 17.
            TextRenderer.drawText(BaseScreen.screenGraphics, 132, 120, 80, 17);
            // ScoreScreen.saveAll() runs on frame 1 and the game quits on frame 3, so the label is on
            // screen for at least two frames.
            if (eventCount > 2) {
              quitGame(); // after 3 frames
            } else if (eventCount == 1) {
              // Runs on the first frame only; the quit branch above fires once `eventCount`
              // reaches 3.
              ScoreScreen.saveAll();
            }
            break;
        }
        break;
      case 15: // name entry
        switch (eventId) {
          case 0:
            // Clears the entered text and the preview on entry, so name entry always starts empty.
            NameEntry.text = "";
            NameEntry.previewText = "";
            NameEntry.resetKeyState();
            break;
          case 1:
            NameEntry.handleInput();
            break;
        }
        break;
      case 16:
        if (eventId == 1) {
          // On its first frame this state returns to the previous one through
          // `Navigator.goBack()`.
          Navigator.goBack();
        }
        break;
      case 17:
        switch (eventId) {
          case 0:
            LevelSelect.openMenu();
            break;
          case 1:
            LevelSelect.tick();
            break;
          case 2:
            LevelSelect.exitGame();
            break;
        }
        break;
      case 18: // moves on to state 3
        switch (eventId) {
          case 0:
            // Applies display config 0 and requests state 3 on entry. The frame handler also moves
            // to state 3 once no MenuScreen2 screen is busy.
            LoadingController.applyDisplayConfig(0);
            Navigator.goTo(3);
            break;
          case 1:
            ScreenRenderer.drawBackground(BaseScreen.screenGraphics);
            ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
            if (MenuScreen2.isBusy()) {
              break;
            }
            Navigator.goTo(3);
            break;
        }
        break;
      case 19: // bonus game intro screen
        switch (eventId) {
          case 1:
            // The first frame switches the background effect off, initializes the loading screen
            // and starts track 3. Later frames only update it.
            if (eventCount == 1) {
              ParticleEffect.setActive(false, false);
              LoadingScreen.init();
              MusicPlayer.playTrack(3, false);
            } else {
              LoadingScreen.update();
            }
            break;
        }
        break;
      case 20:
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, true);
            ListScreen.enter();
            break;
          case 1:
            ListScreen.handleInput();
            break;
          case 2:
            ListScreen.exit();
            break;
        }
        break;
      case 21: // link menu
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(false, false);
            // Entry prepares the link menu. The loader state is flushed and rebuilt, game data is
            // reinitialized and dialog layers are released. Settings slot 0 is saved and music
            // stopped before the link screen opens with text 70.
            LoadingController.flushState();
            LoadingController.rebuildRenderState();
            LoadingController.initGameData();
            ImageBank.releaseDialogLayers();
            MenuScreen2.blinkEnabled = false;
            saveSettings();
            MusicPlayer.stopMusic();
            LinkOpener.startScreen(TextRenderer.getText(70));
            break;
          case 1:
            // Map the pressed key to a choice index (0 if none).
            int action = 0;
            // The first matching mask in this chain wins. If masks 2 and 32 are both pressed,
            // `action` is 21. Masks 262144 and 131072 both give 25.
            if (Input.isPressed(2)) {
              action = 21;
            } else if (Input.isPressed(4)) {
              action = 32;
            } else if (Input.isPressed(8)) {
              action = 23;
            } else if (Input.isPressed(16)) {
              action = 24;
            } else if (Input.isPressed(262144)) {
              action = 25;
            } else if (Input.isPressed(131072)) {
              action = 25;
            } else if (Input.isPressed(524288)) {
              action = 26;
            } else if (Input.isPressed(32)) {
              action = 1;
            } else if (Input.isPressed(64)) {
              action = 2;
            } else if (Input.isPressed(128)) {
              action = 3;
            } else if (Input.isPressed(256)) {
              action = 4;
            } else if (Input.isPressed(512)) {
              action = 5;
            } else if (Input.isPressed(1024)) {
              action = 6;
            } else if (Input.isPressed(2048)) {
              action = 7;
            } else if (Input.isPressed(4096)) {
              action = 8;
            } else if (Input.isPressed(8192)) {
              action = 9;
            } else if (Input.isPressed(16384)) {
              action = 10;
            } else if (Input.isPressed(32768)) {
              action = 11;
            }
            // The return value tells whether the link screen should close; it is acted on only
            // after the screen has been painted this frame.
            boolean doExit = LinkOpener.handleKeyPress(action);
            LinkOpener.paint(BaseScreen.screenGraphics);
            if (LinkOpener.selectedUrl != null) {
              try {
                // The selected link is handed to the platform and then cleared, so it is requested
                // once and not again on the next frame. Failures are ignored.
                BaseScreen.midlet.platformRequest(LinkOpener.selectedUrl);
              } catch (Exception ignored) {
              }
              LinkOpener.selectedUrl = null;
            }
            if (doExit) {
              // The exit goes through in-game loading (state 23) to the main menu, which then
              // passes the flag to `openScreen(2, true)`.
              pendingExit = true;
              Navigator.goTo(23);
            }
            break;
          case 2:
            // Leaving the link menu calls `DebugLog.collectGarbage()`.
            DebugLog.collectGarbage();
            break;
        }
        break;
      case 22:
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            LevelSelectScreen.enterLevelSelect();
            break;
          case 1:
            LevelSelectScreen.updateLevelSelect();
            break;
          case 2:
            LevelSelectScreen.leaveLevelSelect();
            break;
        }
        break;
      case 23: // in-game loading
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            LoadingController.resetStage();
            ImageBank.loadMainLayers();
            break;
          case 1:
            // Same short-circuit as menu loading: `runInGameStep()` runs only when the background
            // animation is idle and no particles are alive. This branch fills a 240x320 rectangle
            // in colour 0 directly.
            if (ParticleEffect.hasEffects() || !LoadingController.runInGameStep()) {
              BaseScreen.screenGraphics.setColor(0);
              BaseScreen.screenGraphics.fillRect(0, 0, 240, 320);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            } else {
              Navigator.goTo(5);
            }
            break;
          case 2:
            // Resets the menu frame counter, so state 5 starts track 1 on its first frame.
            subState = 0;
            break;
        }
        break;
      case 24: // loading before the stats screen
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            MusicPlayer.stopMusic();
            LoadingController.resetStage();
            MenuScreen.reset();
            break;
          case 1:
            // This loader step has no effects check; completion leads straight to the stats screen
            // (state 12).
            if (LoadingController.runPauseStep()) {
              Navigator.goTo(12);
            } else {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            }
            break;
        }
        break;
      case 25:
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(true, false);
            MusicPlayer.stopMusic();
            LoadingController.resetStage();
            break;
          case 1:
            if (ParticleEffect.hasEffects() || !LoadingController.runOverStep()) {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            } else {
              Navigator.goTo(17);
            }
            break;
        }
        break;
      case 26:
        switch (eventId) {
          case 0:
            MusicPlayer.playTrack(3, false);
            ParticleEffect.setActive(true, false);
            LoadingController.resetStage();
            break;
          case 1:
            // When the effects have settled and `runEndStep()` completes, this state moves to
            // state 27.
            if (ParticleEffect.hasEffects() || !LoadingController.runEndStep()) {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            } else {
              Navigator.goTo(27);
            }
            break;
        }
        break;
      case 27:
        switch (eventId) {
          case 0:
            ParticleEffect.setActive(false, false);
            break;
          case 1:
            // The prompt appears only once `drawTitleScreen` returns true. A key press then goes
            // to state 8 while a tutorial step is set, otherwise to state 25.
            if (TitleRenderer.drawTitleScreen(BaseScreen.screenGraphics, eventCount, false)) {
              ScreenRenderer.drawBlinkPrompt(false);
              if (Input.isPressed(132096)) {
                Navigator.goTo(
                    GameLogic.tutorialStep != -1
                        ? 8
                        : 25);
              }
            }
            break;
        }
        break;
      case 28:
        switch (eventId) {
          case 0:
            MusicPlayer.playTrack(1, false);
            ParticleEffect.setActive(true, false);
            LoadingController.resetStage();
            break;
          case 1:
            // Uses the same `runEndStep()` as state 26 but plays track 1 and continues to state
            // 29.
            if (ParticleEffect.hasEffects() || !LoadingController.runEndStep()) {
              GfxUtil.fillScreen(BaseScreen.screenGraphics, 0);
              ScreenRenderer.drawScreenFrame(BaseScreen.screenGraphics);
              ScreenRenderer.drawLoadingBar(LoadingController.getProgress(), true);
            } else {
              Navigator.goTo(29);
            }
            break;
        }
        break;
      case 29: // title screen, then info screen, then state 21
        switch (eventId) {
          case 0:
            // Reset on entry so the title page is always shown first.
            holdCount = 0;
            ParticleEffect.setActive(false, false);
            break;
          case 1:
            if (holdCount == 0) {
              if (TitleRenderer.drawTitleScreen(BaseScreen.screenGraphics, eventCount, true)) {
                ScreenRenderer.drawBlinkPrompt(false);
                if (Input.isPressed(132096)) {
                  ++holdCount;
                }
              }
              // The break skips the info page on the frame of the key press. The info screen
              // appears from the next frame on.
              break;
            }
            TitleRenderer.drawInfoScreen(BaseScreen.screenGraphics);
            ScreenRenderer.drawBlinkPrompt(false);
            if (Input.isPressed(132096)) {
              Navigator.goTo(21);
            }
            break;
        }
        break;
      default:
        // Unknown states are only logged; the shared dialog, hint and particle steps below still
        // run.
        DebugLog.log("Unknown game state: " + stateID);
        break;
    }
    // The MenuScreen2 dialog is painted after the state's own content, so it lies on top of it.
    // This happens only on frame events.
    if (eventId == 1) {
      Effects.resetClip();
      MenuScreen2.paint(BaseScreen.screenGraphics);
      MenuScreen2.update();
    }
    // Tied to screen 4. If another screen is current, `hintFrame` neither draws nor advances.
    if (hintFrame >= 0 && Navigator.currentScreen() == 4) {
      TitleRenderer.drawLabelBox(BaseScreen.screenGraphics, hintFrame);
      ++hintFrame;
      if (hintFrame >= 66) {
        hintFrame = -1;
      }
    }
    // Runs on every unpaused call. It returns at once unless the effect is running. Otherwise it
    // draws the shadow animation and particles last, on top of the dialog.
    ParticleEffect.update();
  }


  // Stop music and quit.
  private static void quitGame() {
    // Music is stopped before the main loop is halted.
    MusicPlayer.stopMusic();
    BaseScreen.stopLoop();
  }


  public static void saveSettings() {
    // Settings live in Achievements slot 0; `saveStory` and `hasSavedStory` use slot 3.
    Achievements.save(0);
  }

  public static boolean hasSavedSettings() {
    return Achievements.isSaved(0);
  }

  public static void saveStory() {
    Achievements.save(3);
  }

  /**
   * True only when the story slot is saved and some stage or slot progress is above 0.
   */
  public static boolean hasSavedStory() {
    if (!Achievements.isSaved(3)) {
      return false;
    }
    // Example: slot 3 saved with `maxStage` 0 and `maxSlot` 0 gives false; `maxStage` 1 gives
    // true.
    if (GameLogic.maxStage <= 0 && GameLogic.maxSlot <= 0) {
      return false;
    }
    return true;
  }
}
