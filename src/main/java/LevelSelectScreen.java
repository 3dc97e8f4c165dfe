/*
 * Lets the player page through the 44 entries of Trophies.trophies, drawing each entry's icon,
 * wrapped description, group subtitle and an "n/44" counter. Left and right start a 17-frame
 * slide: the icon moves off one edge, the new entry's data loads halfway through, and the icon
 * comes in from the opposite edge. Keys are read only when no slide is running, apart from the
 * back key, which returns to navigator screen 5 and resumes music. enterLevelSelect loads text
 * bank 4 and leaveLevelSelect releases it, so the update runs only between those calls.
 */
import javax.microedition.lcdui.Graphics;

// Level browser screen - flips through 44 levels with left/right keys and a slide animation
public final class LevelSelectScreen extends BaseScreen {
    
    public static String levelName;
    public static String[] levelDescriptionLines;
    public static boolean hasBonus;
    public static String levelCounterText;
    public static int levelIndex;
    public static String subtitle;
    /**
     * Zero when idle; set to 17 when a slide starts and decreased once per update.
     */
    public static int slideTimer;
    /**
     * -1 moves toward the next entry (icon slides left), 1 toward the previous (icon slides
     * right).
     */
    public static int slideDirection;
    /**
     * Horizontal centre of the icon; 120 is the rest position.
     */
    public static int cursorX;

    public LevelSelectScreen() {
    }

    // Initializes level select screen and pauses music
    public static void enterLevelSelect() {
        MusicPlayer.pausePlayback();
        ImageBank.loadPlayerLayers();
        TextRenderer.loadTextBank(270860297, 4);
        slideTimer = 0;
        slideDirection = 0;
        // levelIndex is not reset here, so the screen reopens on the last entry viewed.
        cursorX = 120;
        loadLevelInfo();
    }

    // Cleans up level select screen and unloads resources
    public static void leaveLevelSelect() {
        ImageBank.levelLayer = null;
        TextRenderer.releaseTextBank(4);
    }

    // Handles input and renders the level selection screen
    public static void updateLevelSelect() {
        if (slideTimer != 0) {
            // The check happens before the decrement, so the new entry's data loads on the frame
            // after the icon was hidden at timer 8.
            if (slideTimer == 8) {
                loadLevelInfo();
            }
            slideTimer--;
            // The first half moves 17 px per frame from 120, and the second half starts 15 px per
            // step from one edge. Direction -1: timer 16 gives 103, timer 9 gives -16, then timer
            // 8 jumps to 240 while the icon is hidden, timer 7 gives 225, and timer 0 gives 120
            // again.
            if (slideTimer > 8) {
                cursorX = (17 - slideTimer) * 17 * slideDirection + 120;
            } else {
                int center;
                if (slideDirection == 1) {
                    center = 0;
                } else {
                    center = 240;
                }
                cursorX = center + ((8 - slideTimer) * 15 * slideDirection);
            }
        } else {
            cursorX = 120;
            // Navigation is checked only in the idle branch, so presses during a slide are
            // ignored.
            if (Input.isPressed(2064)) {
                slideToNextLevel();
            } else if (Input.isPressed(520)) {
                slideToPrevLevel();
            }
        }

        // The screen is painted before the back-key check, so the exit frame is still drawn.
        paintLevelSelect(screenGraphics);
        // The back key is checked outside the slide test, so it works in the middle of a slide
        // too.
        if (Input.isPressed(524288)) {
            MusicPlayer.resumePlayback();
            MenuScreen2.secondCursorStyle = true;
            Navigator.goTo(5);
        }
    }

    // Advances to next level with right-to-left swipe animation
    private static void slideToNextLevel() {
        int index = levelIndex + 1;
        // Wraps from the last index 43 to 0.
        if (index >= 44) {
            index = 0;
        }
        slideTimer = 17;
        slideDirection = -1;
        // levelIndex changes at once, but the icon and texts for it load only when the timer
        // reaches 8.
        levelIndex = index;
    }

    // Goes to previous level with left-to-right swipe animation
    private static void slideToPrevLevel() {
        int index = levelIndex - 1;
        if (index < 0) {
            index = 43;
        }
        slideTimer = 17;
        slideDirection = 1;
        levelIndex = index;
    }

    private static void paintLevelSelect(Graphics g) {
        ScreenRenderer.drawBackground(g);
        ScreenRenderer.drawScreenFrame(g);
        ScreenRenderer.drawTitle(g, 54);
        TextRenderer.setPalette(0);
        TextRenderer.setFont(0);
        // The subtitle and description are drawn only when idle. The counter below is always drawn
        // and changes when loadLevelInfo runs mid-slide.
        if (slideTimer == 0) {
            if (subtitle != null) {
                TextRenderer.setFont(1);
                TextRenderer.drawText(g, subtitle, 120, 128, 3);
            }
            TextRenderer.setFont(0);
            // The wrapped lines are cached; loadLevelInfo nulls them, so the text is wrapped to
            // 216 px once per entry.
            if (levelDescriptionLines == null) {
                levelDescriptionLines = TextRenderer.wrap(levelName, 216);
            }
            TextRenderer.drawLines(g, levelDescriptionLines, 120, 230, 17);
        }

        // Draw level counter
        TextRenderer.drawText(g, levelCounterText, 120, 310, 3);
        ImageBank.backdropLayer.paintGroup(g, 4, 80, 310, 0);
        ImageBank.backdropLayer.paintGroup(g, 5, 160, 310, 0);

        // Pick the icon palette and draw the level icon
        if (hasBonus) {
            // Completed entries (level.isDone()) show image 0 of the icon layer, and the others
            // show image 1.
            ImageBank.levelLayer.setCurrentImage(0);
        } else {
            ImageBank.levelLayer.setCurrentImage(1);
        }
        // Timer 8 is the frame where cursorX jumps to the far edge, so the icon is skipped there.
        if (slideTimer != 8) {
            ImageBank.levelLayer.paintGroup(g, 0, cursorX, 182, 0);
        }
        TitleRenderer.drawItemIcons(g, -1, 1, -1, -1);
    }

    // Loads the selected level's icon and texts
    private static void loadLevelInfo() {
        Level level = Trophies.trophies[levelIndex];
        ImageBank.loadItemLayer(Trophies.indexOf(level), -1);
        levelName = Trophies.getDescription(level);
        levelDescriptionLines = null;
        hasBonus = level.isDone();
        // For example, levelIndex 0 gives "1/44".
        levelCounterText = "" + (levelIndex + 1) + "/" + 44;
        int descId;
        // An entry without a group uses text 138; otherwise the text id is 131080 plus the group,
        // e.g. group 2 gives 131082.
        if (level.group == -1) {
            descId = 138;
        } else {
            descId = 131080 + level.group;
        }
        subtitle = TextRenderer.getText(descId);
    }
}
