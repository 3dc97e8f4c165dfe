/*
 * Runs resource loading as resumable step sequences. Each loadNextStage or run*Step call does the
 * work of the current value of the shared static stage, advances it and returns false, and returns
 * true only once stage is past the last case. Every sequence shares stage and totalSteps, so a
 * caller resets the stage before starting one, and getProgress reports on whichever sequence last
 * set totalSteps. The other methods load or drop fixed groups of ImageBank layers and text banks
 * in one call, without stages.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LoadingController extends BaseScreen {

    /**
     * Index of the next step to run. It is shared by every step sequence below, so only one
     * sequence can be in progress at a time and each has to begin after resetStage.
     */
    public static int stage;
    /**
     * Step count of the sequence that ran last. Each sequence writes it on every call, before its
     * switch, and getProgress divides by it.
     */
    public static long totalSteps;

    /**
     * Initialises particle effects and three groups of ImageBank layers in one call, outside the
     * staged loaders.
     */
    public static void initResources() {
        ParticleEffect.init();
        ImageBank.initBaseLayers();
        ImageBank.initPanelLayers();
        ImageBank.initEffectLayers();
    }

    /**
     * Percentage of the current sequence done, clamped to 0..100. For example, stage 6 with
     * totalSteps 12 gives 6*100/12 = 50, and a finished sequence at stage 12 gives 100. The
     * division runs in long because totalSteps is long.
     */
    public static int getProgress() { return (int) Math.min(Math.max(stage * 100 / totalSteps, 0L), 100L); }
    public static void resetStage() { stage = 0; }
    private static void advanceStage() { stage++; }

    // Each loader call runs one stage and returns true once every stage is done.
    public static boolean loadNextStage() {
        // Set on every call so that progress is measured against this sequence's twelve steps even
        // if another sequence set a different count before.
        totalSteps = 12;
        switch (stage) {
            case 0:
                DebugLog.log("ScreenSize: " + screenGraphics.getClipWidth() + "x" + screenGraphics.getClipHeight());
                DebugLog.log("loading...");
                DebugLog.logMemory();
                break;
            case 1:
                try {
                    // A failed load is only logged. The step still advances, and overlayImage
                    // keeps whatever value it had before.
                    ImageBank.overlayImage = Image.createImage("/splash.png");
                } catch (IOException e) {
                    DebugLog.logException(e);
                }
                break;
            case 2:
                Chance.initGame();
                break;
            case 3:
                MenuScreen2.initHistory();
                LevelSelect.reset();
                break;
            case 4:
                ImageBank.loadSplashImage();
                break;
            case 5:
                ImageBank.loadBackdropLayer();
                break;
            case 6:
                ImageBank.ensureHintLayer();
                ImageBank.ensureOverlayLayer();
                break;
            case 7:
                ImageBank.ensureSummaryLayer();
                break;
            // Step 8 does no work but still counts toward totalSteps, so progress moves on it.
            case 8:
                break;
            case 9:
                DebugLog.logMemory();
                DebugLog.log("sounds...");
                MusicPlayer.initTrackList();
                DebugLog.logMemory();
                break;
            case 10:
                ImageBank.ensureBackdrop();
                AudioPlayer.release();
                break;
            // Saved settings mean a saved game: all seven slots are loaded, else all are reset to
            // their first-run values. Only the loaded path also sets the level to maxLevel.
            case 11:
                if (GameStateMachine.hasSavedSettings()) {
                    for (int i = 0; i < 7; i++) Achievements.load(i);
                    GameLogic.setLevel(GameLogic.maxLevel, false);
                } else {
                    for (int i = 0; i < 7; i++) Achievements.reset(i);
                }
                break;
            default:
                // Past the last step the method returns true without advancing, so further calls
                // keep returning true until resetStage.
                return true;
        }
        advanceStage();
        return false;
    }

    /**
     * Assigns TextRenderer.mode before the seven text banks are reloaded into their fixed slots
     * and before saveSettings runs.
     */
    public static void applyDisplayConfig(int displayMode) {
        TextRenderer.mode = displayMode;
        TextRenderer.loadTextBank(270860295, 7);
        TextRenderer.loadTextBank(270860291, 0);
        TextRenderer.loadTextBank(270860294, 8);
        TextRenderer.loadTextBank(270860289, 3);
        TextRenderer.loadTextBank(270860288, 6);
        TextRenderer.loadTextBank(270860292, 5);
        TextRenderer.loadTextBank(270860290, 2);
        GameStateMachine.saveSettings();
    }

    public static boolean runMenuStep() {
        totalSteps = 8;
        switch (stage) {
            // Step 0 drops the toast layer plus the splash, summary and backdrop images before any
            // menu art is loaded.
            case 0: flushState(); resetRenderState(); break;
            case 1:
                DebugLog.collectGarbage();
                // Story mode takes its palette and title sheet from ColorTable, indexed by the
                // current stage. Otherwise the page index comes from randomRange(0, 4).
                if (GameLogic.storyMode) {
                    ImageBank.pageIndex = ColorTable.stagePalettes[GameLogic.stage];
                    ImageBank.reloadTitleLayer(ColorTable.titleSheetIds[GameLogic.stage]);
                } else {
                    ImageBank.pageIndex = GfxUtil.randomRange(0, 4);
                    // Chance.rollChance(500) chooses between two title images.
                    ImageBank.reloadTitleLayer(Chance.rollChance(500) ? 851968 : 917504);
                }
                break;
            case 2:
                if (GameLogic.storyMode) {
                    ImageBank.reloadSideLayer(ColorTable.sideSheetIds[GameLogic.stage]);
                } else if (GameLogic.mode == 8) {
                    ImageBank.reloadSideLayer(720896);
                } else if (GameLogic.mode == 7) {
                    ImageBank.reloadSideLayer(786432);
                } else {
                    // Other modes change sidebar sheets every four slots and wrap after eight:
                    // slot 13 gives 13/4 = 3, and slot 37 gives 9 % 8 = 1.
                    int sidebarSlot = (GameLogic.slot / 4) % 8;
                    ImageBank.reloadSideLayer(ColorTable.sideSheetIds[sidebarSlot]);
                }
                break;
            case 3:
                ImageBank.ensureMapLayer();
                ImageBank.loadFxLayers();
                break;
            case 4:
                // The old popup reference is dropped and garbage collected before the replacement
                // loads, so the two need not be held at once.
                ImageBank.popupLayer = null;
                DebugLog.collectGarbage();
                boolean showItem = false;
                int fxId = 1245184;
                // Only when tutorialStep is -1 can a boss level, or story slot 0 or 4, swap the
                // default popup id for the stage's item id with showItem set.
                if (GameLogic.tutorialStep == -1) {
                    if (GameLogic.bossLevel || (GameLogic.storyMode && (GameLogic.slot == 0 || GameLogic.slot == 4))) {
                        showItem = true;
                        fxId = ImageBank.itemIds[GameLogic.stage];
                    }
                }
                ImageBank.setPopupLayer(fxId, showItem);
                break;
            case 5:
                // Without a current piece the level layer is cleared instead of loaded.
                if (GameLogic.currentPiece != null) {
                    ImageBank.loadItemLayer(Trophies.indexOf(GameLogic.currentPiece), 1);
                } else {
                    ImageBank.levelLayer = null;
                }
                ImageBank.loadHudLayers();
                break;
            case 6:
                ImageBank.loadSkinLayers();
                ImageBank.ensureGridLayer();
                ImageBank.loadIconLayers();
                ImageBank.ensureArrowLayer();
                break;
            case 7:
                ImageBank.ensureBannerLayer();
                Chance.requestRedraw();
                Achievements.load(6);
                AudioPlayer.release();
                break;
            default:
                return true;
        }
        advanceStage();
        return false;
    }

    /**
     * Releases the game, menu, map and arrow layers and loads nothing.
     */
    public static void initGameData() {
        ImageBank.releaseGameLayers();
        ImageBank.releaseMenuLayers();
        ImageBank.releaseMapLayer();
        ImageBank.releaseArrowLayer();
    }

    private static void resetRenderState() {
        ImageBank.releaseSplashImage();
        ImageBank.clearSummaryLayer();
        ImageBank.clearBackdrop();
    }

    /**
     * Makes the same three releases as resetRenderState, then also releases the main layers.
     */
    public static void rebuildRenderState() {
        ImageBank.releaseSplashImage();
        ImageBank.clearSummaryLayer();
        ImageBank.clearBackdrop();
        ImageBank.releaseMainLayers();
    }

    public static boolean runInGameStep() {
        totalSteps = 8;
        switch (stage) {
            case 0: flushState(); initGameData(); break;
            case 1: ImageBank.loadSplashImage(); break;
            case 2: ImageBank.ensureBackdrop(); break;
            case 3: ImageBank.ensureHintLayer(); break;
            case 4: ImageBank.loadSkinLayers(); break;
            case 5: ImageBank.loadIconLayers(); break;
            case 6: ImageBank.ensureOverlayLayer(); break;
            case 7: ImageBank.ensureSummaryLayer(); break;
            default: return true;
        }
        advanceStage();
        return false;
    }

    public static boolean runPauseStep() {
        totalSteps = 8;
        switch (stage) {
            // Pause loading does not call flushState, so the toast layer is kept.
            case 0: initGameData(); break;
            case 1: ImageBank.loadSplashImage(); break;
            case 2: ImageBank.setPopupLayer(1441792, false); break;
            case 3: ImageBank.ensureMapLayer(); ImageBank.ensureHintLayer(); break;
            case 4:
                if (GameLogic.currentPiece != null) ImageBank.loadItemLayer(Trophies.indexOf(GameLogic.currentPiece), 1);
                break;
            case 5: AudioPlayer.release(); DebugLog.collectGarbage(); break;
            // Steps 6 and 7 are empty, so the sequence still spans its eight counted steps and
            // progress reaches 100 only at its end.
            case 6:
            case 7:
                break;
            default: return true;
        }
        advanceStage();
        return false;
    }

    public static boolean runOverStep() {
        totalSteps = 8;
        switch (stage) {
            case 0: resetRenderState(); break;
            case 1: flushState(); initGameData(); break;
            case 2: ImageBank.loadBadgeLayers(); break;
            case 3: ImageBank.ensureHintLayer(); break;
            case 4: AudioPlayer.release(); break;
            case 5: DebugLog.collectGarbage(); break;
            case 6:
            case 7:
                break;
            default: return true;
        }
        advanceStage();
        return false;
    }

    /**
     * Each layer is loaded only while its field is null, so repeated calls reuse what is already
     * held. Text bank 1 is reloaded on every call.
     */
    public static void loadImages() {
        TextRenderer.loadTextBank(270860296, 1);
        if (ImageBank.panelLayer == null) ImageBank.panelLayer = ImageCache.load(1179648, 4159);
        if (ImageBank.buttonLayer == null) ImageBank.buttonLayer = ImageCache.load(1179649, -1);
        if (ImageBank.cursorLayer == null) ImageBank.cursorLayer = ImageCache.load(1507330, -1);
        if (ImageBank.frameLayer == null) ImageBank.frameLayer = ImageCache.load(1507331, -1);
        if (ImageBank.borderLayer == null) ImageBank.borderLayer = ImageCache.load(1507332, -1);
        if (ImageBank.tipLayer == null) ImageBank.tipLayer = ImageCache.load(983040, -1);
    }

    public static void releaseImages() {
        TextRenderer.releaseTextBank(1);
        // On screen 10 only the text bank is released and the layers stay. On any other screen
        // four layers are dropped and garbage is collected.
        int currentState = Navigator.currentScreen();
        if (currentState != 10) {
            ImageBank.panelLayer = null;
            ImageBank.buttonLayer = null;
            ImageBank.cursorLayer = null;
            ImageBank.tipLayer = null;
            DebugLog.collectGarbage();
        }
    }

    public static boolean runEndStep() {
        // Four steps in all. Steps 0 and 1 are empty, so progress reaches 50 before any work is
        // done.
        totalSteps = 4;
        switch (stage) {
            case 0:
            case 1:
                break;
            case 2: ImageBank.ensureHintLayer(); break;
            case 3: ImageBank.ensureToastLayer(); break;
            default: return true;
        }
        advanceStage();
        return false;
    }

    /**
     * Releases only the toast layer. The menu, in-game and game-over sequences call it early on.
     */
    public static void flushState() {
        ImageBank.releaseToastLayer();
    }
}
