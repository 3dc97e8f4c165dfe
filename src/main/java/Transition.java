/*
 * Runs a 110-tick lightning effect that reset starts, tick counts down and render draws each
 * frame; loadData must create bannerAnim before either runs. At 103 the banner is placed at 98,170
 * and a short bolt is aimed there. In useAltColors mode a bolt grows toward the current cell and
 * destroys it while it can move; otherwise the cell position is captured at 109, and startEffect
 * can aim further bolts later. Once the banner animation finishes, active makes render add rays
 * travelling round a rectangular frame, and drawSegment draws every bolt and ray as a jittered
 * line.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition extends BaseScreen {

    public static int timer;
    public static byte[] bannerAnim;
    public static boolean useAltColors = false;
    public static int targetX;
    public static int targetY;
    /**
     * Frames left for the bolt drawn toward targetX, targetY in the normal mode; startAt sets it
     * to 7.
     */
    public static int fadeTimer;

    public static boolean active;
    public static int startX;
    public static int startY;

    public static void loadData() {
        bannerAnim = AnimationUtil.createState();
    }

    public static void tick() {
        if (timer > 0) {
            // Decremented first, so the first tick after reset sees 109, and the seeding at 103
            // happens on the seventh tick.
            timer--;

            Tile tile = CursorGame.getCurrentCell();

            // When bonus weights apply, the countdown is cut to at most 22 ticks, which skips the
            // seeding step at 103 and the capture at 109.
            if (GameLogic.isFinished()) {
                if (timer > 22) {
                    timer = 22;
                }
            }

            if (timer == 103) {
                startX = 98;
                startY = 170;
                startAt(startX, startY);

                Chance.flash();

                Tile.tileMode = 3;
            }

            // update tiles
            if (useAltColors) {
                if (timer <= 103) {
                    if (!tile.canMove()) {
                        // skip if not movable
                    } else {
                        tile.destroy(true, true, true);

                        Chance.shake();
                    }
                }
            } else if (timer == 109) {
                // Taken on the first tick only; startAt at 103 then replaces it with 98,170.
                targetX = tile.screenX();
                targetY = tile.screenY();
            }
        }
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        // The banner animates while timer is between 1 and 102 and sets active once it finishes; a
        // timer of 0 freezes it.
        if (timer < 103 && timer != 0) {
            AnimationUtil.updateFrame(ImageBank.bannerLayer, bannerAnim, false);

            if (AnimationUtil.isDone(bannerAnim)) {
                active = true;
            }
        }
    }

    public static void startEffect() {
        // Further bolts can only start after the banner animation has finished.
        if (!AnimationUtil.isDone(bannerAnim)) {
            return;
        }

        startAt(Board.sumX, Board.sumY);
    }

    private static void startAt(int x, int y) {
        targetX = x;
        targetY = y;

        fadeTimer = 7;

        Chance.shake();
    }

    public static void render(Graphics g) {
        if (timer > 0) {
            Tile tile = CursorGame.getCurrentCell();

            int tileX = tile.screenX();
            int tileY = tile.screenY();

            if (useAltColors) {
                // progress falls from 100 to 0 as timer runs out, and the high end (100 -
                // progress) * 9 makes the bolt grow: timer 109 gives progress 99 and 9 percent,
                // timer 100 gives 90 percent, and from 97 down the bolt is full length.
                int progress = timer * 100 / 110;

                drawSegment(g, 210, 124, tileX, tileY, progress, 0, (100 - progress) * 900 / 100, true);
            } else {
                // progress climbs from 0 at fadeTimer 7 to 58 at fadeTimer 3, widening the jitter
                // as the bolt fades.
                if (fadeTimer > 0) {
                    if (!TransitionEffect.isActive()) {
                        // draw lightning bolt
                        drawSegment(g, 210, 124, targetX, targetY, 100 - (fadeTimer * 100 / 7), 0, 100, true);
                    }
                }
                if (active) {
                    // draw light show effect
                    drawRays(g);
                }
            }
        }
        if (timer < 103 && timer != 0) {
            AnimationUtil.drawAnimation(g, ImageBank.bannerLayer, bannerAnim, startX, startY, 0);
        }
    }

    private static void drawRays(Graphics g) {
        drawEdges(g, 0);

        drawEdges(g, 50);
    }

    private static void drawEdges(Graphics g, int i) {
        // Each call moves a 30-unit window round four edges of 100 units each, once per 24 ticks
        // or 6 ticks per edge; the second call is shifted by 12 ticks, half a lap, to the opposite
        // side.
        int some = (110 - timer) + (24 * i / 100);

        int s = some % 24;
        // sa to sd place the window's centre on each edge's own 0 to 100 scale, and drawSegment
        // skips every edge whose range lies wholly outside that scale.
        int sa = ((s - 0) * 100) / 6;
        int sb = ((s - 6) * 100) / 6;
        int sc = ((s - 12) * 100) / 6;
        int sd = ((s - 18) * 100) / 6;

        int sAlow = sa - 15;
        int sDhigh = sa + 15;

        int sBlow = sb - 15;
        int sAhigh = sb + 15;

        int sClow = sc - 15;
        int sBhigh = sc + 15;

        int sDlow = sd - 15;
        int sChigh = sd + 15;

        // wrap ranges that cross the start/end point of the frame
        if (sDhigh > 100 * 4) {
            sAlow = 0;
            sDhigh -= 100 * 4;
        } else if (sAlow < 0) {
            // Only at s 0, where the window starts before the first edge: the last edge then draws
            // its tail, from -315 + 400 = 85 up to 100.
            sChigh = 100 * 1;
            sDlow += 100 * 4;
        }

        // The same progress as the alternate bolt, so the rays' jitter shrinks as timer runs out.
        int progress = (timer * 100) / 110;

        drawSegment(g, 14, 36, 14, 304, progress, sAlow, sDhigh, false);

        drawSegment(g, 14, 304, 182, 304, progress, sBlow, sAhigh, false);

        drawSegment(g, 182, 304, 182, 36, progress, sClow, sBhigh, false);

        drawSegment(g, 182, 36, 14, 36, progress, sDlow, sChigh, false);
    }

    public static void reset() {
        timer = 110;
        AnimationUtil.setState(bannerAnim, 0);
        active = false;
    }

    private static void drawSegment(Graphics g, int x1, int y1, int x2, int y2, int progress, int low, int high, boolean isTransition) {
        // Ranges are percentages of the line; a range wholly at or below 0, or wholly at or above
        // 100, draws nothing.
        if ((low <= 0 && high <= 0) || (low >= 100 && high >= 100)) {
            return;
        }

        int xDelta = x2 - x1;
        int yDelta = y2 - y1;

        boolean isVertical = Math.abs(yDelta) > Math.abs(xDelta);
        int axis = isVertical ? yDelta : xDelta;

        int seg = 6;
        // The line is cut into steps of about 6 pixels along its longer axis; a 168-pixel edge
        // gives 29 steps of 5 pixels each.
        int total = Math.abs(axis / seg) + 1;

        int mid = total >> 1;

        int stepX = xDelta / total;
        int stepY = yDelta / total;

        // The normal is one step turned a quarter, so the perpendicular offsets below are in
        // hundredths of a step length.
        int normX = stepY;
        int normY = -stepX;

        int currX = x1;
        int currY = y1;

        int offsetVal = 0;

        // A range of 85 to 100 on 29 steps draws steps 25 to 29, as sHigh is 30 and the loop stops
        // at total.
        int sLow = 1 + (total * low / 100);
        int sHigh = 1 + (total * high / 100);

        int[] flashColors = new int[] {
            0x00FFFFFF,
            0x00A3FEFF,
            0x0001BAFF,
            0x001871DB
        };

        // pick colours at random, or cycle them with the timer
        int mainColor =  flashColors[isTransition ? GfxUtil.randomRange(0, flashColors.length) : (timer % flashColors.length)];
        int glowColor =  flashColors[isTransition ? GfxUtil.randomRange(0, flashColors.length) : ((timer + 2) % flashColors.length)];

        // The jitter limit grows from 40 at progress 0 to 200 at progress 100 or more, in
        // hundredths of a step.
        int yRandomRange = (20 + Math.min((progress * 80) / 100, 80)) * 2;

        for (int i = 1; i <= total && i <= sHigh; i++) {
            int colorSelect;

            // Glow lines are dropped on odd timer values while progress is at most 50, which makes
            // them flicker.
            if (progress <= 50 && timer % 2 != 0) {
                colorSelect = 0;
            } else {
                colorSelect = 1;
            }

            int prevColorSelect = colorSelect;

            int segStartX = x1 + (xDelta * i / total);
            int segStartY = y1 + (yDelta * i / total);

            // The last point gets no offset, so the line always ends exactly on x2, y2.
            if (i != total) {
                int displacement = GfxUtil.randomRange(-yRandomRange, yRandomRange);
                int lastOffset = offsetVal;

                // Each point keeps part of the previous offset, a share that is largest at mid and
                // falls toward the ends; mid is at least 1 here because this branch needs a total
                // of 2 or more.
                offsetVal = displacement + ((lastOffset * (mid - Math.abs(i - mid))) / mid);

                int displacementX = (normX * offsetVal) / 100;
                int displacementY = (normY * offsetVal) / 100;

                segStartX += displacementX;
                segStartY += displacementY;

                if (GfxUtil.randomRange(0, 2) == 0) {
                    // side branch
                    int yAspectRatio = GfxUtil.randomRange(50, 150);

                    // The side branch leans to the same side as this point's random offset.
                    if (displacement < 0) {
                        yAspectRatio = -yAspectRatio;
                    }

                    int xAspectRatio = GfxUtil.randomRange(-150, 150);

                    int endSegX = segStartX + ((normX * yAspectRatio) / 100) - ((stepX * xAspectRatio) / 100);
                    int endSegY = segStartY + ((normY * yAspectRatio) / 100) - ((stepY * xAspectRatio) / 100);

                    // Points before sLow are still computed, so the visible part follows the same
                    // jagged path.
                    if (i >= sLow) {
                        g.setColor(prevColorSelect != 0 ? glowColor : mainColor);
                        g.drawLine(segStartX, segStartY, endSegX, endSegY);
                    }
                }
            }

            if (i >= sLow) {
                // draw main line segment
                g.setColor(mainColor);
                g.drawLine(currX, currY, segStartX, segStartY);

                if (prevColorSelect != 0) {
                    g.setColor(glowColor);

                    // The glow adds two lines one pixel either side, across the longer axis.
                    if (isVertical) {
                        g.drawLine(currX - 1, currY, segStartX - 1, segStartY);
                        g.drawLine(currX + 1, currY, segStartX + 1, segStartY);
                    } else {
                        g.drawLine(currX, currY - 1, segStartX, segStartY - 1);
                        g.drawLine(currX, currY + 1, segStartX, segStartY + 1);
                    }
                }

                if (i == total) {
                    if (isTransition) {
                        // burst of lines converging on the end point
                        int count = 8;

                        for (int j = 0; j < count; j++) {
                            // Each burst line starts 20 to 400 percent of a step back from the end
                            // and up to twice the jitter limit to the side.
                            int transXOffset = GfxUtil.randomRange(-yRandomRange, yRandomRange) * 2;
                            int transXAspectRatio = GfxUtil.randomRange(20, 20 + 380);

                            int transStartX = x2 + ((normX * transXOffset) / 100) - ((stepX * transXAspectRatio) / 100);
                            int transStartY = y2 + ((normY * transXOffset) / 100) - ((stepY * transXAspectRatio) / 100);

                            g.drawLine(transStartX, transStartY, x2, y2);
                        }
                    }
                }
            }
            // update previous position
            currX = segStartX;
            currY = segStartY;
        }
    }



}
