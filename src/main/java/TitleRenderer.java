/*
 * Draws animated full-screen visuals laid out for a 240 by 320 screen. They are a tiled
 * translucent backdrop with drifting holes, a scanline gradient disk, corner item icons or their
 * replacement text, a sliding label box, a banner strip, and a title scene with two swaying white
 * triangles and random white flashes. Animation state lives in private static counters that
 * advance on each drawFrame or drawTitleScreen call, so motion speed follows how often these are
 * called.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleRenderer extends BaseScreen {

    /**
     * Advanced once per drawFrame and passed to triangleWave to pulse the backdrop's alpha.
     */
    private static int frameCounter = 0;
    /**
     * angleStep, offsetX and offsetY move the first hole mask. The offsets accumulate scaled sine
     * and cosine values and are divided by 1000 when used.
     */
    private static int angleStep = 0;
    private static int angleScale = 3;
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * scrollCounter counts down each frame and moves the second hole mask through scrollX and
     * scrollY, which start 16 units to the right.
     */
    private static int scrollCounter = 0;
    private static int scrollScale = 1;
    private static int scrollX = 16;
    private static int scrollY = 0;
    /**
     * Frames left until the next random full-screen flash on the submitted title screen.
     * selectFlag adds an extra flash when the countdown is at 2.
     */
    public static int selectCountdown = 0;
    public static boolean selectFlag = false;

    // Filled ellipse drawn as mirrored scanlines, colour blended between the two colours by steps/maxSteps.
    public static void drawGradientDisk(Graphics g, int cx, int cy, int innerR, int outerR, int innerColor, int outerColor, int steps, int maxSteps) {
        // Zero or negative steps draw nothing.
        if (steps <= 0) return;
        // horizontal scanlines when the first radius is the larger one
        boolean horizontal = innerR > outerR;
        int stepsSq = steps * steps;
        int maxSq = maxSteps * maxSteps;
        // After this swap innerR always holds the larger radius, which sets the span along each
        // line, while outerR sets the line count.
        if (!horizontal) {
            int tmp = innerR;
            innerR = outerR;
            outerR = tmp;
        }
        int halfSpan = stepsSq * innerR / maxSq;
        int rows = stepsSq * outerR / maxSq + 1;
        int innerRed = (innerColor & 0xff0000) >> 16;
        int innerGreen = (innerColor & 0xff00) >> 8;
        int innerBlue = innerColor & 0xff;
        // Each channel moves from outerColor when steps is near zero to innerColor when steps
        // equals maxSteps. Because + binds tighter than <<, each channel sum is shifted as a
        // whole. With maxSteps 4 and steps 2 the weight is 12/16, three quarters of the way toward
        // outerColor.
        g.setColor(
            (((outerColor & 0xff0000) >> 16) - innerRed) * (maxSq - stepsSq) / maxSq + innerRed << 16
            | (((outerColor & 0xff00) >> 8) - innerGreen) * (maxSq - stepsSq) / maxSq + innerGreen << 8
            | ((outerColor & 0xff) - innerBlue) * (maxSq - stepsSq) / maxSq + innerBlue
        );
        for (int row = 0; row < rows; row++) {
            int remaining = rows - row;
            // Line length falls with the square of the remaining rows: halfSpan 20 and rows 10
            // give 20 at row 0 and 20*25/100 = 5 at row 5.
            int span = halfSpan * remaining * remaining / (rows * rows);
            if (horizontal) {
                g.drawLine(cx - span, cy + row, cx + span, cy + row);
                // Row 0 is the centre line and is drawn once. Every other row is mirrored to the
                // opposite side.
                if (row != 0) {
                    g.drawLine(cx - span, cy - row, cx + span, cy - row);
                }
            } else {
                g.drawLine(cx + row, cy - span, cx + row, cy + span);
                if (row != 0) {
                    g.drawLine(cx - row, cy - span, cx - row, cy + span);
                }
            }
        }
    }

    public static void drawItemIcons(Graphics g, int leftIcon, int rightIcon, int topIcon, int bottomIcon) {
        // icons with an entry in the frame table are shown as that text instead of the icon
        int[] frameSeq = ImageBank.frameSequence;
        int resolvedLeft = leftIcon;
        int resolvedRight = rightIcon;
        int resolvedTop = topIcon;
        int resolvedBottom = bottomIcon;
        // Replacement happens only for an icon index inside the table whose entry is not -1. The
        // caller's top or bottom value is then overwritten.
        if (leftIcon != -1 && leftIcon < frameSeq.length) {
            if (frameSeq[leftIcon] != -1) {
                resolvedLeft = -1;
                resolvedTop = frameSeq[leftIcon];
            }
        }
        if (rightIcon != -1 && rightIcon < frameSeq.length) {
            if (frameSeq[rightIcon] != -1) {
                resolvedRight = -1;
                resolvedBottom = frameSeq[rightIcon];
            }
        }
        leftIcon = resolvedLeft;
        rightIcon = resolvedRight;
        topIcon = resolvedTop;
        bottomIcon = resolvedBottom;
        if (leftIcon != -1) {
            int alignLeft = 0;
            // The left icon sits at x 0 with its bottom 2 pixels above the 320 edge, and the right
            // icon is right-aligned to x 240 at the same height. Sizes come from frame 0 of each
            // group.
            int top = 320 - ImageBank.backdropLayer.getFrameHeight(leftIcon, 0) - 2;
            ImageBank.backdropLayer.paintGroup(g, leftIcon, alignLeft, top, 0);
        }
        if (rightIcon != -1) {
            int left = 240 - ImageBank.backdropLayer.getFrameWidth(rightIcon, 0);
            int top = 320 - ImageBank.backdropLayer.getFrameHeight(rightIcon, 0) - 2;
            ImageBank.backdropLayer.paintGroup(g, rightIcon, left, top, 0);
        }
        if (topIcon != -1) {
            TextRenderer.setPalette(0); TextRenderer.setFont(0);
            TextRenderer.drawText(g, topIcon, 0, 318, 36);
        }
        if (bottomIcon != -1) {
            TextRenderer.setPalette(0); TextRenderer.setFont(0);
            TextRenderer.drawText(g, bottomIcon, 240, 318, 40);
        }
    }

    /**
     * Restores the previous colour, so the caller's colour state is unchanged afterwards.
     */
    public static void fillColoredRect(Graphics g, int color, int x, int y, int w, int h) {
        int orig = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(orig);
    }

    /**
     * The counter advances after drawing, so the first frame uses frameCounter 0.
     */
    public static void drawFrame(Graphics g) {
        drawBackdrop(g);
        frameCounter++;
    }

    /**
     * Folds val into 0..half/2. With half 155, val 100 gives 55 and val 200 gives 45.
     */
    private static int triangleWave(int val, int half) {
        val = val % half;
        if (val > (half >> 1)) val = half - val;
        return val;
    }

    // blob mask generation and blend animation, tiled over the screen
    private static void drawBackdrop(Graphics g) {
        // Alpha therefore swings between 100 and 177, over black RGB.
        int alpha = 100 + triangleWave(frameCounter * 1, 155);
        int color = packArgb(alpha, 0, 0, 0);
        int secColor = 0;
        int blobs1 = 32;
        int blobs2 = 12;
        int blobs3 = 16;
        int size = 32;
        int miscScale = 1;

        // The base mask is rebuilt every frame, and type 0 fills it entirely with the translucent
        // colour.
        int[] baseMask = makeBlobMask(0, blobs1, color, secColor);

        angleStep += 3;
        offsetX += GfxUtil.sin(angleStep) * angleScale;
        offsetY += GfxUtil.cos(angleStep) * angleScale;
        int[] mask2 = makeBlobMask(1, blobs2, color, secColor);
        // blendMask ANDs each mask into the base. A mask's circular zero area punches a fully
        // transparent hole, and the rest, equal to color, leaves pixels unchanged.
        blendMask(mask2, blobs2, baseMask, blobs1, offsetX / 1000, offsetY / 1000);

        scrollCounter--;
        scrollX += GfxUtil.sin(scrollCounter) * scrollScale;
        scrollY += GfxUtil.cos(scrollCounter) * scrollScale;
        // miscScale is 1 here, so this mask also has a hole.
        int[] mask3 = makeBlobMask(miscScale, blobs3, color, secColor);
        blendMask(mask3, blobs3, baseMask, blobs1, scrollX / 1000, scrollY / 1000);

        // The 32 by 32 result is tiled over 240 by 320 with alpha processing on. The last column,
        // at x 224, reaches past 240.
        for (int y = 0; y < 320; y += size) {
            for (int x = 0; x < 240; x += size) {
                g.drawRGB(baseMask, 0, size, x, y, size, size, true);
            }
        }
    }

    private static int packArgb(int a, int r, int gr, int bl) {
        return a << 24 | r << 16 | gr << 8 | bl;
    }

    private static int[] makeBlobMask(int type, int size, int col1, int col2) {
        int[] mask = new int[size * size];
        int r = size / 2;
        for (int dy = 0; dy < size; dy++) {
            int yOff = Math.abs(r - dy);
            for (int dx = 0; dx < size; dx++) {
                int xOff = Math.abs(r - dx);
                int c = col1;
                // Type 1 uses col2 for cells whose squared distance from the centre is under
                // r*r/2. For size 12, r is 6, so cells closer than about 4.2 take col2.
                if (type == 1 && xOff * xOff + yOff * yOff < r * r / 2) {
                    c = col2;
                }
                mask[dx + dy * size] = c;
            }
        }
        return mask;
    }

    private static void blendMask(int[] src, int srcSize, int[] dst, int dstSize, int offX, int offY) {
        // Java's % keeps the sign of the dividend, so negative offsets are shifted back into
        // range: offX -5 with dstSize 32 becomes 27. Source cells wrap around the destination
        // edges.
        int sx = offX % dstSize;
        if (sx < 0) sx += dstSize;
        int sy = offY % dstSize;
        if (sy < 0) sy += dstSize;
        for (int y = 0; y < srcSize; y++) {
            int dstY = (sy + y) % dstSize;
            for (int x = 0; x < srcSize; x++) {
                int dstX = (sx + x) % dstSize;
                int srcIdx = x + y * srcSize;
                int dstIdx = dstX + dstY * dstSize;
                int sc = src[srcIdx];
                int dc = dst[dstIdx];
                dst[dstIdx] = sc & dc;
            }
        }
    }

    public static void drawBanner(Graphics g, int y, int h) {
        int X = 120;
        // Shadow groups are painted at the strip's top and bottom edges before the full-width
        // fill, so the fill covers any part of them inside the strip.
        ImageBank.shadowLayer.paintGroup(g, 2, X, y, 0);
        ImageBank.shadowLayer.paintGroup(g, 3, X, y + h, 0);
        g.setColor(660372);
        g.fillRect(0, y, 240, h);
    }

    public static void drawLabelBox(Graphics g, int frame) {
        String[] lines = TextRenderer.wrap(TextRenderer.getText(139), 240);
        TextRenderer.setPalette(0);
        // Width is taken from the second wrapped line, so the wrapped text needs at least two
        // lines. Height fits two lines plus spacing.
        int w = 20 + TextRenderer.measureText(lines[1]);
        int h = 10 + TextRenderer.getLineHeight() * 2 + TextRenderer.getLineSpacing();
        int y;
        // Frames 0 to 11 slide the box up from the bottom, 12 to 55 hold it at 320 - h - 2, 56 to
        // 66 slide it back down, and later frames put it at y 0. With h 44, frame 5 gives 320 - 20
        // - 2 = 298.
        if (frame <= 11) {
            y = 320 - frame * h / 11 - 2;
        } else if (frame <= 55) {
            y = 320 - h - 2;
        } else if (frame <= 66) {
            y = 320 - (11 - (frame - 55)) * h / 11 - 2;
        } else {
            y = 0;
        }
        int X = 120;
        g.setColor(136);
        g.fillRect(X - (w >> 1), y, w, h);
        g.setColor(16777215);
        g.drawRect(X - (w >> 1) + 1, y + 1, w - 3, h - 3);
        TextRenderer.drawLines(g, lines, X, y + (h >> 1) - 2, 3);
    }

    public static boolean drawTitleScreen(Graphics g, int state, boolean didSubmit) {
        TextRenderer.setPalette(3);
        // The scene slides up from y 320 at state 0 to 160 at state 88 and stays there. State 44
        // gives 240.
        int y = state >= 88 ? 160 : 160 + 160 * (88 - state) / 88;
        GfxUtil.fillScreen(g, 1259366);
        ImageBank.toastLayer.paintGroup(g, 0, 120, y, 0);

        int pulse = 180 * state / 22;
        int wobble = GfxUtil.sin(pulse) * 120 / 1000;
        g.setColor(16777215);
        // Two triangles hang from x 72 and 168 up 320 pixels and are 96 wide at their far end.
        // wobble moves their far ends in opposite directions.
        g.fillTriangle(72, y, wobble + 48 + 72, y - 320, wobble - 48 + 72, y - 320);
        g.fillTriangle(168, y, -wobble + 48 + 168, y - 320, -wobble - 48 + 168, y - 320);

        ImageBank.toastLayer.paintGroup(g, 1, 120, y, 0);

        int textId = didSubmit ? 131105 : 131104;
        // Text appears, and true is returned, only once state passes 88. Unsubmitted text has %1
        // replaced by the upper-cased entered name.
        if (state > 88) {
            String txt = TextRenderer.getText(textId);
            if (!didSubmit) {
                txt = TextRenderer.substitute(txt, "%1", NameEntry.text.toUpperCase());
            }
            TextRenderer.drawWrapped(g, txt, 120, 172, 192, 3);
        }

        // After submission, particles are switched off. Whenever the countdown runs out the screen
        // flashes and a new random countdown and flag are rolled.
        if (didSubmit) {
            ParticleEffect.setActive(false, false);
            if (selectCountdown == 2 && selectFlag) {
                GfxUtil.fillScreen(g, 16777215);
            }
            if (selectCountdown <= 0) {
                GfxUtil.fillScreen(g, 16777215);
                selectCountdown = GfxUtil.randomRange(11, 88);
                selectFlag = GfxUtil.randomRange(0, 100) < 75;
            } else {
                selectCountdown--;
            }
        }
        return state > 88;
    }

    /**
     * Draws the standard frame and title, then centred wrapped text, all with fixed ids.
     */
    public static void drawInfoScreen(Graphics g) {
        ScreenRenderer.drawScreenFrame(g);
        ScreenRenderer.drawTitle(g, 124);
        TextRenderer.setPalette(3);
        TextRenderer.drawWrapped(g, 123, 120, 172, 232, 3);
    }
}
