/*
 * Runs the level select screen as a small state machine that tick advances once per frame before
 * drawing. In mode 0 the player browses unlocked levels once a 22-tick countdown has run out: one
 * input pauses music and opens another menu screen, one stores the stage and slot and navigates
 * away, and two others step the level up or down through startLevel. enterLevel starts mode 1,
 * which plays one animation per step from the current level up to stageIndex; mode 2 then waits
 * out the countdown and returns to mode 0. The byte array saveData is the animation state shared
 * by tick, saveProgress and drawMenu.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelect extends BaseScreen {

    /**
     * 0 is browsing, 1 is stepping up to stageIndex, 2 is waiting before browsing again; any other
     * value changes nothing in tick.
     */
    private static int mode;
    private static int level;
    private static int stageIndex;
    private static boolean useAltSlot;
    private static byte[] saveData = AnimationUtil.createState();
    /**
     * Frames to wait; tick counts it down in modes 0 and 2, and startLevel does not reset it, so
     * after mode 2 ends at -1 browsing input is accepted at once.
     */
    private static int countdown;
    private static boolean finished;

    public static String statusText;

    public static void reset() {
        resetState(true);
    }

    /**
     * With false, the level and the cached statusText survive; the alternate slot flag and the
     * countdown are reset either way.
     */
    public static void resetState(boolean resetText) {
        if (resetText) {
            level = 0;
            statusText = null;
        }
        useAltSlot = false;
        countdown = 22;
    }

    public static void openMenu() {
        ScreenRenderer.cycleCount = 0;

        MusicPlayer.playTrack(2, true);
    }

    public static void exitGame() {
        ImageBank.releaseBadgeLayers();

        MusicPlayer.stopMusic();
    }

    public static void startLevel(int levelIndex) {
        mode = 0;

        // Levels above 7 become 7, which keeps the animation index 8 + level in the range 8 to 15.
        level = Math.min(7, levelIndex);
        statusText = null;
        useAltSlot = false;

        AnimationUtil.setState(saveData, 8 + level);
    }

    /**
     * Negative current levels are clamped to 0. bonusMode flashes colours taken from stageIndex,
     * so stageIndex must be a valid column of ColorTable.mapPositions.
     */
    public static void enterLevel(int currentLevel, int targetLevel, boolean bonusMode) {
        if (currentLevel < 0) {
            currentLevel = 0;
        }

        mode =  1;

        countdown = 22;

        level = currentLevel;
        stageIndex = targetLevel;

        statusText = null;

        useAltSlot = bonusMode;

        if (bonusMode) {
            TransitionEffect.startFlash(ColorTable.mapPositions[0][stageIndex], ColorTable.mapPositions[1][stageIndex]);
        }

        // Shows the still animation of the starting level, index 8 + level, or level alone in
        // bonus mode, and mode 1 waits for it to finish.
        saveProgress();
    }

    public static void tick() {
        // Cleared each frame so the blink prompt shows only on frames where mode 0 is accepting
        // input.
        finished = false;

        // While MenuScreen2 reports busy, no mode, countdown or animation frame advances, but
        // drawMenu still runs.
        if (MenuScreen2.isBusy()) {
            // only redraw
        } else {
            switch (mode) {
                case 0:
                    // The countdown only runs while no TransitionEffect is active, so a flash
                    // delays input.
                    if (!TransitionEffect.isActive()) {
                        countdown--;
                    }
                    if (countdown < 0) {
                        finished = true;

                        if (Input.isPressed(262144)) {
                            // pause music and switch menu screen
                            MusicPlayer.pausePlayback();

                            MenuScreen2.switchScreen(16);
                        } else if (Input.isPressed(394240)) {
                            int selectLevel;
                            int selectMapSub;

                            // the highest unlocked stage resumes at its saved slot
                            if (GameLogic.maxStage != level) {
                                // Any other stage starts at slot 0.
                                selectLevel = level;
                                selectMapSub = 0;
                            } else {
                                selectLevel = level;
                                selectMapSub = GameLogic.maxSlot;
                            }

                            GameLogic.setStageSlot(selectLevel, selectMapSub);

                            Navigator.goTo(8);
                            // Returning here, and after the two level changes below, skips
                            // drawMenu for this frame.
                            return;
                        } else if (Input.isPressed(2064)) {
                            // The next level is capped by both 7 and GameLogic.maxStage: with
                            // maxStage 5, level 4 moves to 5 and level 5 stays 5, though
                            // startLevel still restarts its animation.
                            startLevel(Math.min(level + 1, Math.min(7, GameLogic.maxStage)));
                            return;
                        } else if (Input.isPressed(520)) {
                            startLevel(Math.max(0, level - 1));
                            return;
                        }
                    }
                    break;
                case 1:
                    // animate progress bar
                    if (AnimationUtil.isDone(saveData)) {
                        // Each finished animation moves level up by one and plays index 16 + the
                        // previous level; entering from 2 to 4 plays 10, then 18, then 19, then
                        // the still animation 12 and mode 2 begins.
                        if (level == stageIndex) {
                            saveProgress();
                            mode = 2;
                        } else {
                            level++;
                            statusText = null;
                            AnimationUtil.setState(saveData, 16 + (level - 1));
                        }
                    }

                    break;
                case 2:
                    // Counts down from the 22 set by enterLevel, so mode 2 lasts 23 ticks before
                    // startLevel(level).
                    countdown--;

                    if (countdown < 0) {
                        startLevel(level);
                    }

                    break;
                default:
                    break;
            }
            // Runs after the mode switch, so an animation set during this tick is advanced in the
            // same tick.
            AnimationUtil.updateFrame(ImageBank.badgeLayerB, saveData, true);
        }

        drawMenu(BaseScreen.screenGraphics);
    }

    private static void saveProgress() {
        byte[] data;
        int state;

        // Indices start at 0 in bonus mode and at 8 otherwise, plus the level.
        if (!useAltSlot) {
            data = saveData;
            state = 8;
        } else {
            data = saveData;
            state = 0;
        }

        AnimationUtil.setState(data, state + level);
    }

    private static void drawMenu(Graphics g) {
        // top bar
        ImageBank.badgeLayerA.drawGroup(0, 120, 152, 0);
        ImageBank.badgeLayerB.drawGroup(0, 120, 170, 0);

        // At most 7 levels are drawn; with maxStage 3 the loops draw groups 25 and 26, then 27,
        // then 1 to 3, and group 4 below.
        int levelUnlockWidth = Math.min(7, GameLogic.maxStage);

        for (int i = 0; i < levelUnlockWidth - 1; i++) {
            ImageBank.badgeLayerB.drawGroup(25 + i, 120, 170, 0);
        }

        // Group 25 + width - 1 is left out only while mode 1 runs in bonus mode.
        if (mode ==0 || mode == 2) {
            ImageBank.badgeLayerB.drawGroup(25 + levelUnlockWidth - 1, 120, 170, 0);
        } else {
            if (!useAltSlot) {
                ImageBank.badgeLayerB.drawGroup(25 + levelUnlockWidth - 1, 120, 170, 0);
            }
        }

        for (int i = 0; i < levelUnlockWidth; i++) {
            ImageBank.badgeLayerB.drawGroup(1 + i, 120, 170, 0);
        }

        // The TransitionEffect flash is drawn in modes 0 and 2 only.
        if (mode != 1) {
            TransitionEffect.render(g);
        }

        if (mode == 0 || !useAltSlot) {
            ImageBank.badgeLayerB.drawGroup(1 + levelUnlockWidth, 120, 170, 0);
        }

        AnimationUtil.drawAnimation(g, ImageBank.badgeLayerB, saveData, 120, 170, 0);

        ScreenRenderer.drawBackground(g);

        if (mode == 0) {
            int levelText1 = 0x00020000 + (level);
            int levelText2 = 0x00020010 + (level);

            int levelNext = 23 + level;
            Animation localImage = ImageBank.badgeLayerB;

            localImage.paintCell(g, levelNext, 0, 120, 160, 0);

            // position of the drawn frame's first sprite
            int spriteIndex = localImage.frameIndex[levelNext + 0];
            int spriteXPos = 120 + localImage.offsetX[spriteIndex];
            int spriteYPos = 160 + localImage.offsetY[spriteIndex];

            TextRenderer.setFont(0);
            // The title, the number and the trophy count sit on three rows one textHeight apart,
            // centred around spriteYPos - 2.
            int textHeight = TextRenderer.getLineHeight() + TextRenderer.getLineSpacing();

            // draw the level text, above the number
            TextRenderer.drawText(g, levelText1, spriteXPos, spriteYPos - 2 - textHeight, Graphics.HCENTER | Graphics.VCENTER);

            // draw the level number
            TextRenderer.drawText(g, levelText2, spriteXPos, spriteYPos - 2, Graphics.HCENTER | Graphics.VCENTER);

            // The label is cached but rebuilt every frame while the level has unlocked trophies;
            // with none, the cached text stays until startLevel, enterLevel or a step in mode 1
            // clears it.
            if (statusText == null || Trophies.countUnlocked(level, true) != 0) {
                statusText = formatLevelLabel();
            }

            // draw the trophy count, below the number
            TextRenderer.drawText(g, statusText, spriteXPos, spriteYPos - 2 + textHeight, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (finished) {
            ScreenRenderer.drawBlinkPrompt(GameLogic.maxStage > 0);
        }

        ScreenRenderer.drawTitle(g, 31);

        if (!MenuScreen2.isBusy()) {
            TitleRenderer.drawItemIcons(g, 3, -1, -1, -1);
        }
    }

    private static String formatLevelLabel() {
        // trophy info text
        int unlockedCount = Trophies.countUnlocked(level, true);
        int totalCount = Trophies.countUnlocked(level, false);

        // Appends the unlocked and total counts to text 125, so the label ends in, for example,
        // 2/5.
        return TextRenderer.getText(125) + unlockedCount + "/" + totalCount;
    }
}
