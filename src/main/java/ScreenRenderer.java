/*
 * Draws the HUD parts that Chance.drawFrame calls in turn: intro overlay, progress gauge, banner
 * band, status text, meter and labels. It also draws the loading-screen tip and bar and the
 * blinking prompt. Most methods read timers and values from GameLogic each frame. drawMeter also
 * eases GameLogic.meterValue and uses up resultIndex and gaugeChanged. The loading and prompt
 * helpers keep their own tip index, bar frame and blink timer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static HUD, banner, meter and loading-screen drawing helpers. They read and write the static
 * state they inherit from GameLogic.
 */
public final class ScreenRenderer extends GameLogic {

    /**
     * -1 until the first tip is picked, then a text id within a run of 21.
     */
    private static int tipIndex = -1;
    /**
     * Animation frame of the loading bar, wrapped to the group's frame count.
     */
    private static int barOffset;
    /**
     * Time the current two-second prompt cycle began.
     */
    private static long lastTipTime;
    /**
     * Counts prompt cycles; its parity picks text 63 or 64 in family mode.
     */
    public static int cycleCount = 0;

    public static void drawIntroOverlay(Graphics g) {
        // Both overlays appear only once clearTimer passes 22.
        if (GameLogic.clearTimer > 22) {
            if (GameLogic.introMode == 1) {
                AnimationUtil.drawAnimation(g, ImageBank.arrowLayer, GameLogic.introAnim, 120, 150, 0);
            }
            AnimationUtil.drawAnimation(g, ImageBank.bannerLayer, GameLogic.releaseAnim, 98, 140, 0);
        }
    }

    public static void drawGauge(Graphics g) {
        if (GameLogic.progressEnabled) {
            paintGauge(g);
        }
    }

    private static void paintGauge(Graphics g) {
        // w counts frames past 22 on the clear timer. In intro mode 1 the left part of the bar is
        // cut away in proportion, for example w 33 gives fillW 33*146/66 = 73. The hint animation
        // follows that edge until w passes 66.
        int w = GameLogic.clearTimer - 22;
        boolean showHint = false;
        int fillW = 0;
        if (GameLogic.introMode == 1 && GameLogic.clearTimer > 22) {
            fillW = w * 146 / 66;
            if (w > 66) {
                w = 66;
            } else {
                showHint = true;
            }
        }
        // A zero goal draws nothing, which also keeps the division below from using it.
        if (GameLogic.progressGoal == 0) {
            return;
        }
        boolean blinkBorder = false;
        boolean blinkHint = false;
        if (GameLogic.progressShown < GameLogic.progressGoal) {
            // The border blinks two frames on, two off once the shown value exceeds 75% of the
            // goal, and the hint blinks on a ten-frame cycle. Both stop blinking once the goal is
            // reached.
            blinkBorder = (GameLogic.progressShown > 75 * GameLogic.progressGoal / 100)
                    && (GameStateMachine.eventCount % 4 < 2);
            blinkHint = GameStateMachine.eventCount % 10 <= 5;
        }

        ImageBank.statusLayer.paintCell(g, 2, blinkBorder ? 1 : 0, 6, 5, 0);

        g.setColor(0x17123D);
        g.fillRect(8, 8, 146, 12);
        g.drawLine(9, 7, 152, 7);
        g.drawLine(9, 20, 152, 20);
        GfxUtil.pushClip(g);
        g.clipRect(9 + fillW, 5, 144 - fillW, 18);
        // fill scales progress to 150 pixels; while w is positive it is stretched by up to
        // 172/150, so fill 75 with w of 4 or more gives 172*75/150 = 86.
        int fill = GameLogic.progressShown * 150 / GameLogic.progressGoal;
        // during the intro the fill grows slightly past its normal length
        int pap = w > 0
                ? (150 + Math.min(4, w) * 22 / 4) * fill / 150
                : fill;
        ImageBank.statusLayer.paintCell(g, 3, blinkBorder ? 1 : 0, 6 + pap, 5, 0);
        // Drawn 166 pixels left of the end cap, inside the same clip.
        ImageBank.statusLayer.paintCell(g, (blinkBorder ? 1 : 0), (blinkHint ? 1 : 0),
                -166 + pap + 6, 5, 0);
        GfxUtil.popClip(g);
        TextRenderer.setFont(0);
        TextRenderer.drawText(g, GameLogic.headerText, 190, 13, 10);

        if (showHint) {
            AnimationUtil.drawAnimation(g, ImageBank.statusLayer,
                    GameLogic.gaugeAnim, 9 + fillW, 14, 0);
        }
    }

    /**
     * Draws the striped banner band that opens, holds and closes while the banner timer runs.
     */
    public static void drawBanner(Graphics g) {
        // The band runs only while introFrames is below 66: closed before 6, opening over 6-18,
        // full over 19-51 and closing over 52-65.
        if (GameLogic.introFrames >= 66) {
            return;
        }

        TextRenderer.setFont(0);
        TextRenderer.setPalette(0);
        int thick = 0;
        // Full thickness is four text lines: with 13-pixel lines thkMax is 52, and at frame 12 the
        // band is 52*6/13 = 24 pixels thick.
        int thkMax = TextRenderer.getLineHeight() * 4;
        int state = GameLogic.introFrames;

        // Outside the tutorial the popup is requested on every call made while introFrames is 6.
        if (state == 6 && GameLogic.tutorialStep == -1) {
            if (GameLogic.useFixedPopup) {
                Popup.showIndexedPopup(19);
            } else {
                Popup.showPopup(GameLogic.popupId);
            }
        }

        if (state < 6) {
            thick = 0;
        } else if (state < 19) {
            thick = thkMax * (state - 6) / 13;
        } else if (state < 52) {
            thick = thkMax;
        } else if (state < 66) {
            thick = thkMax - thkMax * (state - 52) / 14;
        }

        if (thick != 0) {
            // The band is centred on y 160 and clipped to the 160-pixel board width, so the
            // diagonal shading and text stay inside it.
            int yTop = 160 - (thick >> 1);

            GfxUtil.pushClip(g);
            g.clipRect(18, yTop, 160, thick);
            g.setColor(0);
            for (int py = 0; py < 640; py += 2) {
                g.drawLine(0, py, 240, py - 240);
            }

            TextRenderer.drawWrapped(g, GameLogic.getDescription(false), 98, 160, 160, 3);

            g.setColor(0xFFFFFF);
            g.drawLine(18, yTop, 178, yTop);
            g.drawLine(18, yTop + thick - 1, 178, yTop + thick - 1);
            GfxUtil.popClip(g);
        }
    }

    /**
     * Draws the blinking notification or banner text beside the board.
     */
    public static void drawStatusText(Graphics g) {
        // Hidden while a message box or transition effect is active.
        if (AdService.isActive()) {
            return;
        }
        if (TransitionEffect.isActive()) {
            return;
        }

        String title = null;

        if (ObjectiveManager.isActive()) {
            title = ObjectiveManager.getText(false);
        }

        // Objective text takes priority; the goal description is used only while goalDistance is
        // not -1.
        if (title == null) {
            if (GameLogic.goalDistance != -1) {
                title = GameLogic.getDescription(true);
            }
        }

        // Blinks with ObjectiveManager.delay, showing while delay mod 10 is below 5.
        if (title != null && (ObjectiveManager.delay % 10 < 5)) {
            TextRenderer.setFont(0);
            TextRenderer.setPalette(1);
            TextRenderer.drawWrapped(g, title, 215, 165, 44, 17);
        }
    }

    public static void drawMeter(Graphics g) {
        if (!GameLogic.gaugeEnabled) {
            return;
        }

        // ease the shown value halfway towards the target each frame
        int delta = GameLogic.gauge - GameLogic.meterValue >> 1;
        GameLogic.meterValue += delta;

        // Halving stalls one short of a rising target: gauge 50 from 45 steps to 47, 48, 49, then
        // delta is 0 and the value snaps to 50.
        if (delta == 0 && GameLogic.meterValue != GameLogic.gauge) {
            GameLogic.meterValue = GameLogic.gauge;
        }

        int val = GameLogic.meterValue;
        int max = 100;

        // A bonus replaces the value and widens the scale to 110.
        if (GameLogic.gaugeBonus > 0) {
            val = GameLogic.gaugeBonus;
            max = 110;
        }

        Animation spr = ImageBank.healthLayer;
        int seq;
        int frm;

        // screen shake offset
        int shk = 0;
        // While resultIndex counts down, the bar jitters vertically, one count per frame.
        if (GameLogic.resultIndex > 0) {
            shk = GfxUtil.randomRange(-2, 3);
            GameLogic.resultIndex--;
        }
        int barY = 35 + shk;

        // A full gauge loops group 0; otherwise the group is 1 for 6 of every 11 frames and 2 for
        // the other 5.
        if (GameLogic.gauge == 100) {
            seq = 0;
            frm = GameLogic.animFrame % spr.getGroupFrame(seq);
        } else {
            seq = GameLogic.animFrame % 11 > 5 ? 2 : 1;

            int frmMax = spr.getGroupFrame(seq);

            // The frame is proportional to the value, capped at the last one: 55 of 100 with 10
            // frames gives frame 5.
            frm = Math.min(val * frmMax / max, frmMax - 1);

            int anim;
            // A change shows group 5 for a single frame and clears the flag; otherwise group 3
            // shows with a bonus and group 4 without.
            if (GameLogic.gaugeChanged) {
                anim = 5;
                GameLogic.gaugeChanged = false;
            } else {
                anim = GameLogic.gaugeBonus > 0 ? 3 : 4;
            }

            spr.paintCell(g, anim,
                    GameLogic.animFrame % spr.getGroupFrame(anim),
                    200, barY, 0);
        }

        spr.paintCell(g, seq, frm,
                200, barY, 0);
    }

    /**
     * Draws the two label texts on their plates at the right edge.
     */
    public static void drawLabels(Graphics g) {
        // The top label is hidden during the tutorial; the bottom label is not.
        if (GameLogic.topLineText != null && GameLogic.tutorialStep == -1) {
            TextRenderer.setFont(4);
            TextRenderer.setPalette(0);
            ImageBank.ammoLayer.paintGroup(
                    g,
                    GameLogic.topLineType,
                    236,
                    250,
                    0);

            TextRenderer.setFont(0);
            TextRenderer.setPalette(1);
            TextRenderer.drawText(
                    g,
                    GameLogic.topLineText,
                    235,
                    263, 24);
        }

        if (GameLogic.bottomLineText != null) {
            ImageBank.ammoLayer.paintGroup(
                    g,
                    GameLogic.bottomLineType,
                    236,
                    282,
                    0);
            TextRenderer.setFont(0);
            TextRenderer.setPalette(1);
            TextRenderer.drawText(g, GameLogic.bottomLineText,
                    235,
                    295, 24);
        }
    }

    /**
     * Draws the background image, or clears the screen to black without one.
     */
    public static void drawBackground(Graphics g) {
        if (ImageBank.splashImage != null) {
            g.drawImage(ImageBank.splashImage, 0, 0, 0);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
    }

    public static void drawScreenFrame(Graphics g) {
        drawTopFrame(g);
        drawBottomFrame(g);
    }

    private static void drawTopFrame(Graphics g) {
        ImageBank.hintLayer.paintGroup(g, 0, 120, 0, 0);
    }

    public static void drawBottomFrame(Graphics g) {
        ImageBank.hintLayer.paintGroup(g, 1, 120, 320, 0);
    }

    public static void drawTitle(Graphics g, int string) {
        TextRenderer.setFont(2);
        TextRenderer.drawText(g, string, 120, 4, 17);
    }

    public static void drawCenteredText(Graphics g, int string, boolean top) {
        TextRenderer.setFont(3);
        TextRenderer.drawWrapped(g, string, 120,
                top ? 112 : 134,
                240, 3);
    }

    public static void drawLoadingTip() {
        TextRenderer.setFont(0);

        // The first tip is a random one of 21 consecutive text ids. After that it moves to the
        // next on the frame eventCount is 1, wrapping so that offset 20 goes back to 0.
        if (tipIndex == -1) {
            int prev = tipIndex;
            while (prev == tipIndex) {
                tipIndex = 196628
                        + GfxUtil.randomRange(0, 21);
            }
        } else if (GameStateMachine.eventCount == 1) {
            tipIndex = 196628 + (tipIndex - 196628 + 1) % 21;
        }

        String tip = TextRenderer.getText(tipIndex);
        String powerName = null;
        int sep = 0;

        // text after '|' is drawn right-aligned below the wrapped tip
        if ((sep = tip.indexOf("|")) > 0) {
            powerName = tip.substring(sep + 1, tip.length());
            tip = tip.substring(0, sep);

            // The right-aligned part goes below the tip, one line pitch for each line the tip
            // wraps to at width 230.
            int plCount = TextRenderer.countLines(tip, 230);
            TextRenderer.drawText(BaseScreen.screenGraphics, powerName, 235,
                    119 + (TextRenderer.getLineHeight() + TextRenderer.getLineSpacing()) * plCount,
                    24);
        }

        TextRenderer.drawWrapped(BaseScreen.screenGraphics, tip, 120, 119, 230,
                17);
    }

    public static void drawLoadingBar(int progress, boolean rap) {
        // Any negative progress, including -1, draws nothing.
        if (progress == -1) {
            return;
        }
        Graphics g2d = BaseScreen.screenGraphics;
        if (progress < 0) {
            return;
        }

        int mH = ImageBank.iconLayer.getFrameHeight(0, 0);
        // Fill width in a 255-pixel bar: 40% gives 102.
        int fW = progress * 255 / 100;

        g2d.setColor(0x022EA1);
        // The unfilled part gets a solid colour, while the filled part shows the animated cell
        // shifted so that its right edge lies at fW.
        g2d.fillRect(fW, 227, 255, mH);
        GfxUtil.pushClip(g2d);
        g2d.clipRect(0, 227, fW, mH);
        ImageBank.iconLayer.paintCell(g2d, 0, barOffset, -255 + fW, 227, 0);
        GfxUtil.popClip(g2d);

        g2d.setColor(0xC17A06);
        g2d.fillRect(0, 226, 255, 1);
        g2d.fillRect(0, 227 + mH, 255, 1);

        // The bar animation advances one frame per call.
        barOffset++;
        barOffset %= ImageBank.iconLayer.getGroupFrame(0);

        // rap adds text 70 below the bar.
        if (rap) {
            TextRenderer.setFont(3);
            TextRenderer.setPalette(1);
            TextRenderer.drawText(g2d, 70, 120, 224, 65);
        }
    }

    public static void drawBlinkPrompt(boolean familyMode) {
        TextRenderer.setFont(0);
        // Every 2000 ms a new cycle starts and cycleCount rises. In family mode, even cycles show
        // text 63; everything else shows 64.
        if (BaseScreen.currentTime - lastTipTime > 2000) {
            lastTipTime = BaseScreen.currentTime;
            cycleCount++;
        }
        int str = cycleCount % 2 == 0 && familyMode ? 63 : 64;

        // visible for the first second of each two-second cycle
        if (BaseScreen.currentTime - lastTipTime < 1000) {
            TextRenderer.setFont(0);
            // Screen 4 places the prompt 10 pixels higher.
            if (Navigator.currentScreen() == 4) {
                TextRenderer.drawText(BaseScreen.screenGraphics, str, 120, 307, 33);
            } else {
                TextRenderer.drawText(BaseScreen.screenGraphics, str, 120, 317, 33);
            }
        }
    }
}
