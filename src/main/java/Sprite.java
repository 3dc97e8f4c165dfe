/*
 * Moves one sprite with integer velocity and acceleration after an optional start delay, and stops
 * it once it leaves a 240 by 320 area. spawn sets the motion, setDelay arms the start, update
 * advances one tick, and draw paints the current frame of the sprite's group. Coordinates are
 * stored in a byte and a short and read back unsigned.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    private byte spriteId;
    private byte age = -1;
    private byte delay = -1;

    private byte posX;
    private short posY;

    private byte velX;
    private short velY;

    private byte accelX;
    private byte accelY;

    /**
     * With setDelay(2), the third update starts the sprite at age 1 without moving it, and the
     * fourth update makes the first move.
     */
    public final void update() {
        if (delay > 0) {
            delay--;
        } else if (delay == 0) {
            delay--;
            age = 0;
        }

        if (age == -1) {
            // sprite inactive
            return;
        }

        if (age > 0) {
            posX = (byte) (getPosX() + velX);
            posY = (short) (getPosY() + velY);

            velX += accelX;
            velY += accelY;
        }

        age++;

        if (getPosX() < 0 || getPosX() > 240 || getPosY() < 0 || getPosY() > 320) {
            // disable sprite if offscreen
            age = -1;
        }
    }

    public final void draw(Graphics g) {
        if (age >= 0) {
            // The frame loops over the group's frame count as age grows.
            int frame = age % ImageBank.overlayLayer.getGroupFrame(spriteId);

            ImageBank.overlayLayer.paintCell(g, spriteId, frame, getPosX(), getPosY(), 0);
        }
    }

    public final void setDelay(int d) {
        delay = (byte) d;
    }

    public final boolean isActive() {
        if (delay < 0 && age < 0) {
            return false;
        }
        return true;
    }

    public final boolean isDelayed() {
        if (delay >= 0) {
            return true;
        }
        return false;
    }

    public final void spawn(int id, int x, int y, int v1, int v2, int v3, int v4) {
        spriteId = (byte) id;

        posX = (byte) x;
        posY = (short) y;

        velX = (byte) v1;
        velY = (short) v2;

        accelX = (byte) v3;
        accelY = (byte) v4;
    }

    private int getPosX() {
        // X is read back as 0 to 255, so a move from 250 by 10 wraps to 4 and the sprite stays
        // active.
        return posX & 0x00FF;
    }

    private int getPosY() {
        return posY & 0xFFFF;
    }
}
