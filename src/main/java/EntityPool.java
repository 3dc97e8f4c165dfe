/*
 * Keeps up to 128 short-lived screen effects, such as floating texts, bursts, sprite animations
 * and particles, in one flat short array of nine shorts per record, where kind 0 marks a dead
 * record. The spawn methods append records through addRecord; update advances counters and
 * positions, kills expired or off-screen records and packs the live ones to the front. render
 * draws each record and may also mark it dead, and the next update drops it. allocate must run
 * before anything else, as records is null until then. A cycle animation that ends its flight
 * marks board cells through Board and asks Chance for a redraw.
 */
import javax.microedition.lcdui.Graphics;

public final class EntityPool extends BaseScreen {
    
    /**
     * Record kinds; 0 is not a kind but the dead-record marker.
     */
    public static final int KIND_TEXT_TINY = 1;
    public static final int KIND_TEXT = 2;
    public static final int KIND_ANIM_RESULT = 3;
    public static final int KIND_ANIM_OVERLAY = 4;
    public static final int KIND_ANIM_PLAYER = 5;
    public static final int KIND_FIREWORK_R = 6;
    public static final int KIND_FIREWORK_2 = 7;
    public static final int KIND_CYCLE_ANIM = 8;
    public static final int KIND_BLINK_OVERLAY = 9;
    public static final int KIND_PARTICLE = 10;
    public static final int KIND_STATIC_OVERLAY = 11;
    public static final int KIND_BLINK_OVERLAY2 = 12;
    
    // Indices in the packed structure array
    private static final int STRIDE = 9;
    private static final int IDX_KIND = 0;
    private static final int IDX_VARIANT = 1;
    private static final int IDX_POSITION_X = 2;
    private static final int IDX_POSITION_Y = 3;
    /**
     * The speed slots hold a per-frame step for moving kinds, but a cycle-animation record keeps
     * its target position in them.
     */
    private static final int IDX_SPEED_X = 4;
    private static final int IDX_SPEED_Y = 5;
    /**
     * Frames lived so far, incremented once per update.
     */
    private static final int IDX_COUNTER = 6;
    /**
     * Frame count at which update kills the record; 0 means no limit.
     */
    private static final int IDX_LIFETIME = 7;
    /**
     * Number shown by the text kinds; addRecord does not reset it.
     */
    private static final int IDX_VALUE = 8;
        
    /**
     * Record n starts at offset n*9; null until allocate.
     */
    public static short[] records;
    /**
     * Live records packed at the front; it can still count a text that update killed late, which
     * the next update drops.
     */
    public static int recordCount;
    
    /**
     * Appends after the last counted record and returns its base offset into records, not its slot
     * number, or -1 when 128 are in use. Variant and value are left as the slot held them.
     */
    private static int addRecord(int kind, int startX, int startY) {
        if (recordCount >= 128)
            return -1;
        int base = recordCount * STRIDE;
        
        records[base + IDX_KIND] = (short) kind;
        records[base + IDX_POSITION_X] = (short) startX;
        records[base + IDX_POSITION_Y] = (short) startY;
        records[base + IDX_SPEED_X] = 0;
        records[base + IDX_SPEED_Y] = 0;
        records[base + IDX_COUNTER] = 0;
        records[base + IDX_LIFETIME] = 0;
        
        recordCount++;
        return base;
    }
    
    /**
     * Adds a blink overlay at (x, y) and marks a block of board cells two wide and three tall with
     * anim_id, the cell being (x-18)/20, (y-40)/20; e.g. (23, 45) marks columns 0-1, rows 0-2.
     * Cells are marked even when the pool is full.
     */
    private static void spawnAndPaint(int anim_id, int x, int y) {        
        int handle;
                
        if ((handle = addRecord(KIND_BLINK_OVERLAY, x, y)) != -1) {
            records[handle + IDX_VARIANT] = (short) anim_id;
            records[handle + IDX_SPEED_X] = 0;
            records[handle + IDX_SPEED_Y] = 0;
        }
        
        final int col = (x - 18) / 20;
        final int row = (y - 40) / 20;
        
        for (int i = 0; i < 3; i++) {
            Board.getCell(col, row + i).setAttack(anim_id);
            Board.getCell(col + 1, row + i).setAttack(anim_id);
        }
        
        Chance.requestRedraw();
    }
    
    public static void allocate() {
        // 128 records of 9 shorts; the limit in addRecord must match.
        records = new short[128 * STRIDE];
    }
    
    /**
     * Zeroes every short so all slots read as dead, then resets the count.
     */
    public static void clear() {
        for (int i = 0; i < records.length; i++)
            records[i] = 0;
        
        recordCount = 0;
    }
    
    /**
     * Advances every record by one frame and packs the survivors: write trails scan, each kept
     * record is copied down to write, and recordCount becomes the number kept. Records whose kind
     * is 0 by the end of their step are not copied.
     */
    public static void update() {
        // Offset in the packed part of the last kept text, so the next text found can kill it.
        int lastTextSlot = -1;
        int write = 0;
        int alive = 0;
        
        for (int scan = 0; scan < recordCount; scan++) {
            final int src = scan * STRIDE;
            
            final int kind;
            if ((kind = records[src + IDX_KIND]) == 0) {
                continue;
            }
            
            // Read before the counter is incremented, so this pass uses the frame number on entry.
            final int frame_index = records[src + IDX_COUNTER] & 0xffff;
            
            // texts drift sideways and only the newest one is kept
            if (kind == KIND_TEXT_TINY || kind == KIND_TEXT) {
                int x_delta = records[src + IDX_SPEED_X];
                
                final int pos_x;
                // Below x 50 the text is pushed right by 2, above 150 left by 2; that plus a
                // random term is clamped to -2..3 per frame.
                if ((pos_x = records[src + IDX_POSITION_X] & 0xffff) < 50)
                    x_delta += 2;
                else if (pos_x > 150)
                    x_delta -= 2;
                
                records[src + IDX_SPEED_X] = (short) Math.min(Math.max(x_delta + GfxUtil.randomRange(-1, 2), -2), +3);
                
                // The earlier text was already copied and counted, so it stays in recordCount as a
                // dead record until the next update skips it.
                if (lastTextSlot != -1)
                    records[lastTextSlot + IDX_KIND] = 0;
                
                lastTextSlot = write;
            }
            
            if (kind == KIND_PARTICLE) {
                // Steps are read before the retarget below, so a new speed takes effect from the
                // next frame.
                final short step_x = records[src + IDX_SPEED_X];
                final short step_y = records[src + IDX_SPEED_Y];
                final int duration = records[src + IDX_LIFETIME] & 0xffff;
                
                // from frame 8 on the particle flies towards (213, 69)
                if (frame_index == 8) {
                    final int current_x = records[src + IDX_POSITION_X] & 0xffff;
                    final int current_y = records[src + IDX_POSITION_Y] & 0xffff;
                    // Splits the remaining distance over the frames left, with integer division
                    // toward zero; e.g. lifetime 46 at (120, 200) gives divisor 38 and step
                    // (93/38, -131/38) = (2, -3).
                    final int divisor = duration - 8;
                    
                    records[src + IDX_SPEED_X] = (short) ((213 - current_x) / divisor);
                    records[src + IDX_SPEED_Y] = (short) ((69 - current_y) / divisor);
                }
                
                // Moves while frames remain; on reaching its lifetime it adds half of
                // GameLogic.colors to the gauge, sets resultIndex to 4 and dies.
                if (frame_index < duration) {
                    records[src + IDX_POSITION_X] += (short) step_x;
                    records[src + IDX_POSITION_Y] += (short) step_y;
                }
                else {
                    GameLogic.addGauge(GameLogic.colors / 2);
                    GameLogic.resultIndex = 4;
                    records[src + IDX_KIND] = 0;
                }
            }
            else if (kind != KIND_CYCLE_ANIM) {
                // Positions are read unsigned, so a stored negative position reads as a large
                // value and fails the bounds test below.
                int cur_x = records[src + IDX_POSITION_X] & 0xffff;
                int cur_y = records[src + IDX_POSITION_Y] & 0xffff;
                final short spd_x = records[src + IDX_SPEED_X];
                final short spd_y = records[src + IDX_SPEED_Y];
                
                cur_x += spd_x;
                cur_y += spd_y;
                
                records[src + IDX_POSITION_X] = (short) cur_x;
                records[src + IDX_POSITION_Y] = (short) cur_y;
                
                if (cur_x < 0 || cur_x > 240 || cur_y < 0 || cur_y > 320)
                    records[src + IDX_KIND] = 0;
            }
            
            final int lifetime;
            // Compared with the frame on entry; e.g. lifetime 22 lets frames 0 to 21 run and kills
            // the record on frame 22.
            if ((lifetime = records[src + IDX_LIFETIME]) != 0 && frame_index >= lifetime)
                records[src + IDX_KIND] = 0;
            
            records[src + IDX_COUNTER]++;
            
            if (records[src + IDX_KIND] == 0) {
                // A text that ends here leaves no slot for a later text to kill.
                if (lastTextSlot == write)
                    lastTextSlot = -1;
                continue;
            }
            
            // write never passes src, so records only move toward the front.
            if (write != src)
                System.arraycopy(records, src, records, write, STRIDE);
            
            write += STRIDE;
            alive++;
        }
        
        recordCount = alive;
    }
    
    /**
     * Draws each counted record in order and also writes records: it kills sprite records whose
     * animation has finished or whose variant has no sprite, ends cycle flights, and clamps text
     * positions.
     */
    public static void render(Graphics g) {
        String[] lines;
        Animation sprite;
        int frame_id;
        boolean play_once;
        boolean remove_without_sprite;
        
        for (int scan = 0; scan < recordCount; scan++) {
            final int src = scan * STRIDE;
            final int pos_x = records[src + IDX_POSITION_X] & 0xffff;
            final int pos_y = records[src + IDX_POSITION_Y] & 0xffff;
            int frame_index = records[src + IDX_COUNTER] & 0xffff;
            final int kind = records[src + IDX_KIND];
            
            lines = null;
            sprite = null;
            frame_id = 0;
            play_once = true;
            remove_without_sprite = false;
            
            switch (kind) {
                case KIND_TEXT_TINY:
                    // Shows the value slot as a number.
                    lines = new String[]{records[src + IDX_VALUE] + ""};
                    break;
                    
                case KIND_FIREWORK_R:                                        
                    final int progress = records[src + IDX_COUNTER] & 0xffff;
                    final short duration = records[src + IDX_LIFETIME];
                    // Gets the frames remaining and the total, e.g. lifetime 6 at frame 2 passes 4
                    // of 6.
                    TitleRenderer.drawGradientDisk(g, pos_x, pos_y, 10, 320, 0xFF831E, 0xF2FF1E, duration - progress, duration);
                    break;
                    
                case KIND_FIREWORK_2:                                        
                    final int progress2 = records[src + IDX_COUNTER] & 0xffff;
                    final short duration2 = records[src + IDX_LIFETIME];
                    TitleRenderer.drawGradientDisk(g, pos_x, pos_y, 240, 10, 0xFF831E, 0xF2FF1E, duration2 - progress2, duration2);
                    break;
                    
                case KIND_TEXT:
                    final short style = records[src + IDX_VALUE];
                    
                    // blinks during the first frames
                    if (frame_index < 4 && frame_index % 2 == 1) {
                        lines = null;
                    }
                    else {
                        // Two lines are drawn: "RIFF" and "x" followed by the value slot.
                        if (style < 8)
                            lines = new String[]{"RIFF", "x" + style};
                        else if (style < 16)
                            lines = new String[]{"RIFF", "x" + style};
                        else
                            lines = new String[]{"RIFF", "x" + style};
                    }
                    
                    break;
                    
                case KIND_ANIM_RESULT:
                    sprite = ImageBank.fxLayer;
                    remove_without_sprite = true;
                    break;
                    
                case KIND_ANIM_PLAYER:
                    sprite = ImageBank.fxLayer;
                    remove_without_sprite = true;
                    break;
                    
                case KIND_CYCLE_ANIM:
                    // Variants 0 to 2 pick a sprite; any other leaves sprite null, and the record
                    // is then removed.
                    switch (records[src + IDX_VARIANT] & 0xff) {
                        case 0: sprite = ImageBank.fxLayer;
                            break;
                            
                        case 1: sprite = ImageBank.fxLayer;
                            break;
                            
                        case 2: sprite = ImageBank.fxLayer;
                            break;
                    }
                    
                    frame_id = 1;
                    remove_without_sprite = true;
                    break;
                    
                case KIND_BLINK_OVERLAY:
                    switch (records[src + IDX_VARIANT] & 0xff) {
                        case 0: sprite = ImageBank.fxLayer; break;
                        case 1: sprite = ImageBank.fxLayer; break;
                        case 2: sprite = ImageBank.fxLayer; break;
                    }
                    
                    remove_without_sprite = true;
                    break;
                    
                // Variant packs id + frame*10; the tens part selects the current image, e.g. 23
                // selects image 2.
                case KIND_ANIM_OVERLAY:
                    (sprite = records[src + IDX_VARIANT] % 10 == 0 ? ImageBank.skinLayer : ImageBank.skinLayer)
                            .setCurrentImage(records[src + IDX_VARIANT] / 10);
                    remove_without_sprite = true;
                    break;
                    
                case KIND_STATIC_OVERLAY:
                    // Units digit 0 picks frame group 1, any other group 2; tens part 1 selects
                    // image 0, any other image 2; e.g. variant 12 gives group 2 and image 0.
                    final int side = records[src + IDX_VARIANT] % 10;
                    final int value = records[src + IDX_VARIANT] / 10;
                    (sprite = ImageBank.skinLayer).setCurrentImage(value == 1 ? 0 : 2);
                    frame_id = side == 0 ? 1 : 2;
                    remove_without_sprite = true;
                    break;
                    
                case KIND_BLINK_OVERLAY2:
                    final int side2 = records[src + IDX_VARIANT] % 10;
                    (sprite = ImageBank.skinLayer).setCurrentImage(records[src + IDX_VARIANT] / 10);
                    frame_id = side2 == 0 ? 1 : 2;
                    remove_without_sprite = true;
                    break;
                    
                case KIND_PARTICLE:
                    sprite = ImageBank.fxLayer;
                    // Frame group is the random variant, and the animation loops because play_once
                    // is false.
                    frame_id = records[src + IDX_VARIANT] & 0xffff;
                    play_once = false;
                    remove_without_sprite = true;
                    break;
            }
            
            if (kind == KIND_CYCLE_ANIM && sprite != null) {
                // moves from the start position to the target over its lifetime
                final int start_x = records[src + IDX_POSITION_X] & 0xffff;
                final int start_y = records[src + IDX_POSITION_Y] & 0xffff;
                int end_x = records[src + IDX_SPEED_X] & 0xffff;
                int end_y = records[src + IDX_SPEED_Y] & 0xffff;
                final int range = records[src + IDX_LIFETIME] & 0xffff;
                
                // Straight-line motion by frame; e.g. start (100, 300), target (40, 60), range 16,
                // frame 8 gives (70, 180).
                int px = start_x + frame_index * (end_x - start_x) / range;
                int py = start_y + frame_index * (end_y - start_y) / range;
                
                // Scaled so the whole group plays over the lifetime; it reaches the group's frame
                // count when the frame reaches range, e.g. frame 16 of 16.
                int seq = frame_index * sprite.getGroupFrame(frame_id) / range;
                
                if (seq < sprite.getGroupFrame(frame_id)) {
                    sprite.paintCell(g, frame_id, seq, px, py, 0);
                }
                else {
                    // On arrival the target is clamped to x 23..213 and y 45..335, the variant
                    // becomes the cell mark, and the record dies.
                    int pid = records[src + IDX_VARIANT] & 0xffff;
                    
                    if (end_x <= 23) {
                        end_x = 23;
                    }
                    else if (end_x >= 213) {
                        end_x = 213;
                    }
                    
                    if (end_y <= 45) {
                        end_y = 45;
                    }
                    else if (end_y >= 335) {
                        end_y = 335;
                    }
                    
                    spawnAndPaint(pid, end_x, end_y);
                    records[src + IDX_KIND] = 0;
                }
            }
            else if (sprite != null) {
                // Looping sprites wrap the frame; the others die once the frame passes the group's
                // last frame.
                if (!play_once) {
                    frame_index %= sprite.getGroupFrame(frame_id);
                }
                
                if (frame_index < sprite.getGroupFrame(frame_id))
                    sprite.paintCell(g, frame_id, frame_index, pos_x, pos_y, 0);
                else
                    records[src + IDX_KIND] = 0;
            }
            else {
                // A kind that needs a sprite but got none is removed.
                if (remove_without_sprite) {
                    records[src + IDX_KIND] = 0;
                }
            }
            
            // Text position is clamped between the measured width and 200 minus it, then the text
            // is drawn centred there.
            if (lines != null) {
                int start_x = pos_x;
                
                final int base_x1 = TextRenderer.measureLines(lines);
                final int base_x2 = 200 - base_x1;
                
                if (start_x < base_x1) {
                    start_x = base_x1;
                    records[src + IDX_POSITION_X] = (short) start_x;
                }
                
                // The upper clamp writes only the record, and drawing reads the position back from
                // the record, so both clamps apply this frame.
                if (start_x > base_x2) {
                    records[src + IDX_POSITION_X] = (short) base_x2;
                }
                
                TextRenderer.advanceLine(2);
                TextRenderer.drawLines(g, lines, records[src + IDX_POSITION_X] & 0xffff, pos_y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    
    /**
     * Adds a normal text 10 pixels above the point that rises 3 per frame for 22 frames; update
     * keeps only the newest text.
     */
    public static void spawnHazard(int coord_x, int coord_y, int style) {
        int h;
        
        if ((h = addRecord(KIND_TEXT, coord_x, coord_y - 10)) != -1) {
            records[h + IDX_KIND] = KIND_TEXT;
            records[h + IDX_SPEED_Y] = -3;
            records[h + IDX_LIFETIME] = 22;
            records[h + IDX_VALUE] = (short) style;
        }
    }
    
    /**
     * Lifetime and speed stay 0, so the record lasts until render finds its sprite animation
     * finished.
     */
    public static void spawnPickup(int coord_x, int coord_y) {
        addRecord(KIND_ANIM_PLAYER, coord_x, coord_y);
    }
    
    public static void spawnBurstA(int coord_x, int coord_y) {
        int handle;
        
        // Six-frame burst; render passes the frames remaining to the disk drawing.
        if ((handle = addRecord(KIND_FIREWORK_R, coord_x, coord_y)) != -1) {
            records[handle + IDX_LIFETIME] = 6;
        }
    }
    
    public static void spawnBurstB(int coord_x, int coord_y) {
        int handle;
        
        if ((handle = addRecord(KIND_FIREWORK_2, coord_x, coord_y)) != -1) {
            records[handle + IDX_LIFETIME] = 6;
        }
    }
    
    /**
     * The target goes into the speed slots, which update leaves alone for this kind; lifetime 16
     * is the flight length in frames used by render.
     */
    public static void spawnAnimated(int variant, int coord_x, int coord_y, int target_x, int target_y) {
        int h;
        
        if ((h = addRecord(KIND_CYCLE_ANIM, coord_x, coord_y)) != -1) {
            records[h + IDX_VARIANT] = (short) variant;
            records[h + IDX_LIFETIME] = 16;
            records[h + IDX_SPEED_X] = (short) target_x;
            records[h + IDX_SPEED_Y] = (short) target_y;
        }
    }
    
    /**
     * Packs sprite_id in the units and frame in the tens, read back in render by %10 and /10, so
     * sprite_id must stay below 10.
     */
    public static void spawnNumbered(int coord_x, int coord_y, int sprite_id, int frame) {
        int h;
        
        if ((h = addRecord(KIND_ANIM_OVERLAY, coord_x, coord_y)) != -1) {
            records[h + IDX_VARIANT] = (short) (sprite_id + frame * 10);
        }
    }
    
    /**
     * Lives 46 frames with a random frame group, start frame and initial speed; update turns it
     * toward its target when the counter reaches 8.
     */
    public static void spawnParticle(int coord_x, int coord_y) {
        int h;
        
        if ((h = addRecord(KIND_PARTICLE, coord_x, coord_y)) != -1) {
            records[h + IDX_LIFETIME] = 46;
            records[h + IDX_VARIANT] = (short) GfxUtil.randomRange(0, 2);
            records[h + IDX_COUNTER] = (short) GfxUtil.randomRange(0, 2);
            records[h + IDX_SPEED_X] = (short) GfxUtil.randomRange(-2, 3);
            records[h + IDX_SPEED_Y] = (short) GfxUtil.randomRange(-2, 3);
        }
    }
    
    /**
     * Adds two records at one point with the same packed ids; each add can fail on its own, so a
     * nearly full pool may get only the first.
     */
    public static void spawnPair(int coord_x, int coord_y, int left_id, int right_id) {
        int h;
        
        if ((h = addRecord(KIND_STATIC_OVERLAY, coord_x, coord_y)) != -1) {
            records[h + IDX_VARIANT] = (short) (left_id + right_id * 10);
        }
        
        if ((h = addRecord(KIND_BLINK_OVERLAY2, coord_x, coord_y)) != -1) {
            records[h + IDX_VARIANT] = (short) (left_id + right_id * 10);
        }
    }
    
    /**
     * True while any counted record is a cycle animation still in flight.
     */
    public static boolean containsAnimated() {
        for (int i = 0; i < recordCount; i++) {
            int type;
            
            if ((type = records[i * STRIDE + IDX_KIND] & 0xffff) == KIND_CYCLE_ANIM)
                return true;
        }
        
        return false;
    }
}
