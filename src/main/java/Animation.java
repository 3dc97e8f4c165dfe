import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /**
     * The private draw helpers draw only through this field; each paint method sets it before
     * drawing, and it is shared by all instances.
     */
    private static Graphics graphics;

    /**
     * Header bits read by loadSheet: 0x2 gives byte cell origins, 0x20 gives 16-bit origins and
     * sizes, 0x400 gives 16-bit frame offsets, and 0x20000000 gives embedded paletted page images.
     */
    public int flags;
    /**
     * Page index into images used by drawImageRegion; it is changed by setCurrentImage or by code
     * byte 1 inside text.
     */
    private int currentImage;
    /**
     * Extra vertical pixels added between text lines, on top of cell 0's height.
     */
    public int lineSpacing = 0;
    /**
     * Shared output of wrapText: entry 0 is the line count, then each line has an end offset and a
     * pixel width, so 400 entries hold at most 199 lines.
     */
    public static short[] lineBreaks = new short[400];

    /**
     * Results of measureText for the last text or segment measured.
     */
    public static int totalHeight;
    public static int maxLineWidth;

    /** Start byte offset for segment drawing (-1 = full text) */
    public static int segmentStart = -1;
    /** End byte offset for segment drawing (exclusive, -1 = full text) */
    public static int segmentEnd = -1;
    /** Saved image page (restored after segment rendering) */
    public int savedPage;
    /** Whether drawText saves and restores the image page itself */
    public boolean drawing;
    /**
     * Maps the low three transform bits to the value passed to Graphics.drawRegion.
     */
    public static final int[] transformTable = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };

    /**
     * Maps each byte value above 32 to a glyph, which is a frame number within group 0.
     */
    public byte[] charToGlyph;

    // Sprite sheet data
    public int frameCount;
    /**
     * Per-cell origin inside a page image; allocated only when flags has 0x2 or 0x20.
     */
    public short[] cellSrcX;
    public short[] cellSrcY;
    /**
     * Per-cell size; the getters read it back masked to 0..255.
     */
    public short[] cellWidth;
    public short[] cellHeight;
    /**
     * Per-group frame count, and the index of the group's first frame entry.
     */
    public byte[] groupSize;
    public short[] groupStart;
    /**
     * Per frame entry: a cell (or a nested group when cellFlags has 0x10), a pixel offset, and
     * flags whose low four bits are XORed into the transform.
     */
    public byte[] cellIndex;
    public short[] offsetX;
    public short[] offsetY;
    public byte[] cellFlags;
    /**
     * Per item: a byte value, and the offset of the item's first record in the cellFrame to
     * cellFlip arrays.
     */
    public byte[] groupFrame;
    public short[] groupOffset;
    /**
     * Per reference record: the group to draw, a frameIndex value, an x/y offset and transform
     * bits.
     */
    public byte[] cellFrame;
    public byte[] frameIndex;
    public byte[] cellDx;
    public byte[] cellDy;
    public byte[] cellFlip;
    /**
     * Palette and alpha blocks for each page, kept only while loadSheet builds the images.
     */
    public byte[] pixelData;
    /**
     * Number of palette pages in the sheet.
     */
    public int imageCount;

    /** Palette color count */
    public int paletteSize;

    /** Runtime images: images[page][cell] or images[page][0] for mega-spritesheet */
    public Image[][] images;

    /**
     * When 1, drawImageRegion only grows minX to maxY instead of drawing.
     */
    public static int boundsMode;
    private static final byte[] PNG_SIGNATURE = new byte[]
    {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final byte[] CHUNK_IHDR = new byte[] { 0x49, 0x48, 0x44, 0x52 };
    private static final byte[] CHUNK_PLTE = new byte[] { 0x50, 0x4C, 0x54, 0x45 };
    private static final byte[] CHUNK_TRNS = new byte[] { 0x74, 0x52, 0x4E, 0x53 };
    private static final byte[] CHUNK_IDAT = new byte[] { 0x49, 0x44, 0x41, 0x54 };
    private static final byte[] CHUNK_IEND = new byte[] { 0x49, 0x45, 0x4E, 0x44 };
    private static final byte[] RGBA_TAIL  = new byte[] { 0x08, 0x06, 0x00, 0x00, 0x00 };
    private static final byte[] RGB_TAIL   = new byte[] { 0x08, 0x03, 0x00, 0x00, 0x00 };
    private static final byte[] IEND_CHUNK = new byte[]
    {
        0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    private static final byte[] IDAT_FOOTER = new byte[]
    {
        0x78, (byte) 0x9C, 0x01
    };

    public static int[] crcTable;

    /**
     * Bounding box gathered in bounds mode; it is only ever widened, so the caller resets it
     * before each pass.
     */
    public static int minX, minY;
    public static int maxX, maxY;

    static
    {
        // Fills the 256-entry lookup table for the reflected CRC-32 polynomial 0xedb88320; each
        // entry is its index after eight shift-and-XOR steps.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int b = i;
            for (int j = 8; j > 0; j--)
            {
                if ((b & 1) == 1)
                {
                    b = (b >>> 1) ^ 0xedb88320;
                }
                else
                {
                    b = b >>> 1;
                }
            }
            crcTable[i] = b;
        }
        boundsMode = 0;
    }

    /**
     * Parses a sheet that starts at offset i of d, reading little-endian fields in this order: 2
     * skipped bytes, flags, cells, frame entries, groups, reference records, items, then the
     * optional embedded image. modes is a bit mask of pages to build; page p gets an Image only
     * when bit p is set, and other rows stay null. Any exception ends parsing silently, leaving
     * the fields read so far.
     */
    public final void loadSheet(byte[] d, int i, int modes)
    {
        try
        {
            System.gc();
            i++;
            i++;
            int c = 0;

            // Flags take 4 bytes, least significant first; for example, bytes 22 00 00 20 give
            // 0x20000022.
            this.flags = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8) + ((d[i++] & 0xFF) << 16) + ((d[i++] & 0xFF) << 24);
            this.frameCount = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);

            if (this.frameCount > 0)
            {
                if ((this.flags & 0x22) != 0)
                {
                    this.cellSrcX = new short[this.frameCount];
                    this.cellSrcY = new short[this.frameCount];
                }

                this.cellWidth = new short[this.frameCount];
                this.cellHeight = new short[this.frameCount];

	                for (int s = 0; s < this.frameCount; s++)
	                {
	                    // With 0x2 each origin coordinate is a signed byte; with 0x20 it is read
	                    // again as 16 bits, so the 0x20 value wins when both bits are set.
	                    if ((this.flags & 2) != 0)
	                    {
	                        this.cellSrcX[s] = (short) d[i++];
	                        this.cellSrcY[s] = (short) d[i++];
	                    }

	                    if ((this.flags & 0x20) != 0)
	                    {
	                        this.cellSrcX[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                        this.cellSrcY[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                    }

	                    if ((this.flags & 0x20) != 0)
	                    {
	                        this.cellWidth[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                        this.cellHeight[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                    }
	                    else
	                    {
	                        // Without 0x20 each size is one sign-extended byte; the getters mask
	                        // it back to 0..255.
	                        this.cellWidth[s] = (short) d[i++];
	                        this.cellHeight[s] = (short) d[i++];
	                    }
	                }
	            }

            // Frame entries: a cell byte, an x/y offset (16-bit with flag 0x400, else signed
            // bytes) and a flag byte.
            int cc = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);

            if (cc > 0)
            {
                this.cellIndex = new byte[cc];
                this.offsetX = new short[cc];
                this.offsetY = new short[cc];
                this.cellFlags = new byte[cc];

	                for (int s = 0; s < cc; s++)
	                {
	                    this.cellIndex[s] = d[i++];
	                    if ((this.flags & 0x400) != 0)
	                    {
	                        this.offsetX[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                        this.offsetY[s] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                    }
	                    else
	                    {
	                        this.offsetX[s] = (short) d[i++];
	                        this.offsetY[s] = (short) d[i++];
	                    }

	                    this.cellFlags[s] = d[i++];
	                }
	            }

            // Groups: a size byte, a skipped byte, then a 16-bit index of the first frame entry.
            int ca = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);

            if (ca > 0)
            {
                this.groupSize = new byte[ca];
                this.groupStart = new short[ca];

                for (int f = 0; f < ca; f++)
                {
                    this.groupSize[f] = d[i++];
                    i++;
                    this.groupStart[f] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
                }

                // Skips four more bytes per group, which are not kept.
                i += (ca << 2);
            }

            // Reference records are five signed bytes each and are used by drawCell.
            int cellRefCount = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);

            if (cellRefCount > 0)
            {
                this.cellFrame = new byte[cellRefCount];
                this.frameIndex = new byte[cellRefCount];
                this.cellDx = new byte[cellRefCount];
                this.cellDy = new byte[cellRefCount];
                this.cellFlip = new byte[cellRefCount];

                for (int k = 0; k < cellRefCount; k++)
                {
                    this.cellFrame[k] = d[i++];
                    this.frameIndex[k] = d[i++];
                    this.cellDx[k] = d[i++];
	                    this.cellDy[k] = d[i++];
	                    this.cellFlip[k] = d[i++];
	            }
            }

            // Item table: a byte, a skipped byte, then a 16-bit offset into the reference records.
            int dirCount = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);

	            if (dirCount > 0)
	            {
	                this.groupFrame = new byte[dirCount];
	                this.groupOffset = new short[dirCount];

	                for (int j = 0; j < dirCount; j++)
	                {
	                    this.groupFrame[j] = d[i++];
	                    i++;
	                    this.groupOffset[j] = (short) ((d[i++] & 0xff) + ((d[i++] & 0xff) << 8));
	                }
	            }

            if ((this.flags & 0x20000000) != 0)
            {
            	// The embedded image is imageDataSize bytes from imgStart; it is stepped over here
            	// and rebuilt per page below.
            	int imageDataSize = (d[i++] & 0xFF) + ((d[i++] & 0xFF) << 8);
                int imgStart = i;
                i += imageDataSize;

	                this.imageCount = d[i++] & 0xFF;
	                this.paletteSize = d[i++] & 0xFF;

                if (this.paletteSize == 0)
                {
                    this.paletteSize = 256;
                }

                // Each page block is a palette chunk of 3 bytes per colour plus 4, then an alpha
                // chunk of 1 byte per colour plus 4; with 16 colours that is 52 + 20 = 72 bytes
                // per page.
                int chunkSize = (this.paletteSize * 3 + 4) + (this.paletteSize + 4);
                int totalSize = this.imageCount * chunkSize;

                this.pixelData = new byte[totalSize];
                // Copies all page blocks, which follow the two count bytes.
                System.arraycopy(d, i, this.pixelData, 0, totalSize);

	                this.images = new Image[this.imageCount][];

	                for (int p = 0; p < this.imageCount; p++)
	                {
                    if ((modes & (1 << p)) != 0)
                    {
                        int pixelOffset = p * chunkSize;
                        int plteLen = this.paletteSize * 3 + 4;

                        // Writes page p's palette block into the embedded image at offset 0x29,
                        // changing the caller's array d in place.
                        System.arraycopy(this.pixelData, pixelOffset, d, 0x29 + imgStart, plteLen);

                        int alphaOffset = pixelOffset + plteLen;
                        int alphaLen = (this.paletteSize + 4);

                        // The alpha block is written 8 bytes after the palette block ends.
                        System.arraycopy(this.pixelData, alphaOffset, d, 0x29 + plteLen + 8 + imgStart, alphaLen);

                        this.images[p] = new Image[1];
	                        // Decodes the patched bytes, so each page is the same image with its
	                        // own palette.
	                        this.images[p][0] = Image.createImage(d, imgStart, imageDataSize);
	                    }
	                }

	                // Drops the blocks once every selected page is built.
	                this.pixelData = null;
	            }

            System.gc();
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Reads the frameIndex value of record groupOffset[itemIndex] + frameIndex, as 0..255.
     */
    public final int getFrameIndex(int itemIndex, int frameIndex)
    {
        return this.frameIndex[this.groupOffset[itemIndex] + frameIndex] & 0xFF;
    }

    public final int getGroupFrame(int itemIndex)
    {
        return this.groupFrame[itemIndex] & 0xFF;
    }

    private int getGroupSize(int groupIndex)
    {
        return this.groupSize[groupIndex] & 0xFF;
    }

    public final int getCellWidth(int cellIndex)
    {
        return this.cellWidth[cellIndex] & 0xFF;
    }

    public final int getCellHeight(int cellIndex)
    {
        return this.cellHeight[cellIndex] & 0xFF;
    }

    /**
     * Size of the cell used by frame entry frameIndex of group itemIndex.
     */
    public final int getFrameWidth(int itemIndex, int frameIndex)
    {
        int cellIndex = this.cellIndex[this.groupStart[itemIndex] + frameIndex] & 0xFF;
        return this.cellWidth[cellIndex] & 0xFF;
    }

    public final int getFrameHeight(int itemIndex, int frameIndex)
    {
        int cellIndex = this.cellIndex[this.groupStart[itemIndex] + frameIndex] & 0xFF;
        return this.cellHeight[cellIndex] & 0xFF;
    }

    private static void setGraphics(Graphics graphics)
    {
        Animation.graphics = graphics;
    }

    /**
     * Each paint method stores the given Graphics in the shared static before drawing.
     */
    public final void paintText(Graphics graphics, String text, int x, int y, int anchor)
    {
        setGraphics(graphics);
        drawString(text, x, y, anchor);
    }

    public final void paintCell(Graphics graphics, int cellIndex, int groupIndex, int x, int y, int transform)
    {
        setGraphics(graphics);
        drawCell(cellIndex, groupIndex, x, y, transform);
    }

    public final void paintGroup(Graphics graphics, int groupIndex, int x, int y, int transform)
    {
        setGraphics(graphics);
        drawGroup(groupIndex, x, y, transform);
    }

    public final void paintSprite(Graphics graphics, int cellIndex, int x, int y, int transform)
    {
        setGraphics(graphics);
        drawImageRegion(cellIndex, x, y, transform);
    }

    /**
     * Draws reference record groupOffset[cellIndex] + groupIndex: its group, moved by its dx/dy,
     * with the record's low four flip bits XORed into transform. & binds before ^, so transform 1
     * with flip 0x13 gives 1 ^ 3 = 2.
     */
    private void drawCell(int cellIndex, int groupIndex, int x, int y, int transform)
    {
        int idx = this.groupOffset[cellIndex] + groupIndex;
        drawGroup(this.cellFrame[idx] & 0xFF, x + this.cellDx[idx], y + this.cellDy[idx], transform ^ this.cellFlip[idx] & 0xF);
    }

    /**
     * Draws each frame entry of the group in order, so later entries are painted over earlier
     * ones.
     */
    public final void drawGroup(int itemIndex, int x, int y, int transform)
    {
        int groupSize = this.groupSize[itemIndex] & 0xFF;
        for (int i = 0; i < groupSize; i++)
        {
            drawFrame(itemIndex, i, x, y, transform);
        }
    }

    /**
     * Entry groupStart[itemIndex] + frameIndex adds its offset to x and y. Flag 0x10 makes its
     * cell byte a group index drawn recursively; otherwise the cell itself is drawn.
     */
    private void drawFrame(int itemIndex, int frameIndex, int x, int y, int transform)
    {
        int groupStart = this.groupStart[itemIndex] + frameIndex;
        int groupFlags = this.cellFlags[groupStart] & 0xFF;
        int cellIndex = this.cellIndex[groupStart] & 0xFF;
        x += this.offsetX[groupStart];
        y += this.offsetY[groupStart];
        if ((groupFlags & 0x10) != 0)
        {
            drawGroup(cellIndex, x, y, transform ^ groupFlags & 0xF);
            return;
        }
        drawImageRegion(cellIndex, x, y, transform ^ groupFlags & 0xF);
    }

    /**
     * Returns without effect when no images were built or the cell has zero width or height.
     */
    private void drawImageRegion(int idx, int x, int y, int transform)
    {
        if (this.images == null)
        {
            return;
        }

        int w = (this.cellWidth[idx] & 0xff);
        int h = (this.cellHeight[idx] & 0xff);

        if (w <= 0 || h <= 0)
        {
            return;
        }

        // Bounds calculation mode: compute image bounds without rendering
        if (Animation.boundsMode == 1)
        {
            if (x < Animation.minX)
            {
                Animation.minX = x;
            }
            if (y < Animation.minY)
            {
                Animation.minY = y;
            }
            if (x + w > Animation.maxX)
            {
                Animation.maxX = x + w;
            }
            if (y + h > Animation.maxY)
            {
                Animation.maxY = y + h;
            }
            return;
        }

        int page = this.currentImage;

        // With flag 0x20000000 the cell is cut from the page's single image at its stored origin;
        // anchor 0 puts its top-left corner at x, y.
        if ((this.flags & 0x20000000) != 0)
        {
            // Mega-spritesheet: the cell is a region of the page's single image
            Animation.graphics.getClipX();
            Animation.graphics.getClipY();
            Animation.graphics.getClipWidth();
            Animation.graphics.getClipHeight();

            Animation.graphics.drawRegion(
                this.images[page][0],
                this.cellSrcX[idx] & 0xFF, this.cellSrcY[idx] & 0xFF,
                w, h,
                Animation.transformTable[transform & 0x7],
                x, y,
                0);
        }
        else
        {
            // Otherwise each cell has its own Image at images[page][idx], which is drawn whole.
            Animation.graphics.drawRegion(
                this.images[page][idx],
                0, 0,
                this.cellWidth[idx] & 0xFF, this.cellHeight[idx] & 0xFF,
                Animation.transformTable[transform & 0x7],
                x, y,
                0);
        }
    }

    /**
     * Cell 0's height, which is used as the text line height.
     */
    public final int getFirstHeight()
    {
        return this.cellHeight[0] & 0xff;
    }

    /**
     * Splits d into lines no wider than maxWidth, breaking after runs of spaces, and fills and
     * returns the shared lineBreaks, so a later call overwrites it. A space is cell 0's width plus
     * offsetX[0] wide; a glyph adds its cell width, its own offsetX and offsetX[0]. A word wider
     * than maxWidth with no earlier space on the line is not split. Example with space 4, glyph 6,
     * maxWidth 20 and "AB CD": C pushes the width to 22, so line one ends at 3 with width 12, and
     * the result is {2, 3, 12, 5, 12}.
     */
    public final short[] wrapText(byte[] d, int maxWidth)
    {
        int length = d.length;
        short lineWidth = 0;
        short out = 1;
        short lastSpace = 0;
        short wordWidth = 0;
        boolean canBreak = false;

        for (int i = 0; i < length; i++)
        {
            int ch = d[i] & 0xff;

            if (ch == 32)
            {
                lineWidth += (this.cellWidth[0] & 0xff) + this.offsetX[0];

                lastSpace = (short) i;
                wordWidth = 0;
                canBreak = true;

                // A space that overflows the line ends it there: the trailing space width is
                // removed, and the next line begins at the first non-space byte.
                if (lineWidth > maxWidth)
                {
                    canBreak = false;
                    // Drop the width of the trailing spaces
                    for (int j = lastSpace; j >= 0 && (d[j] & 0xff) == 32; j--)
                    {
                        lineWidth -= (this.cellWidth[0] & 0xff) + this.offsetX[0];
                    }

                    // Skip the run of spaces; the next line starts after it
                    for (; lastSpace < length && (d[lastSpace] & 0xff) == 32; lastSpace++)
                    {
                    }

                    // i becomes the last space, so the loop's i++ resumes at the first non-space
                    // byte.
                    i = --lastSpace;

                    lineBreaks[out++] = (short) (lastSpace + 1);
                    lineBreaks[out++] = (short) (lineWidth - 0);
                    lineWidth = 0;
                }
            }
            else if (ch == 10)
            {
                // A newline ends the line at its own offset; drawLines skips it when drawing the
                // next line.
                lineBreaks[out++] = (short) i;
                lineBreaks[out++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            }
            else
            {
                int glyph;
                if (ch < 32)
                {
                    // Code 1 and the page byte after it take no width; other codes below 32 are
                    // ignored.
                    if (ch == 1)
                    {
                        i++;
                        continue;
                    }
                    if (ch != 2)
                    {
                        continue;
                    }
                    // Next byte is a glyph index
                    i++;
                    glyph = d[i] & 0xff;
                }
                else
                {
                    glyph = this.charToGlyph[ch] & 0xff;
                }

                // Out-of-range glyphs and cells fall back to glyph 0.
                if (glyph >= this.getGroupSize(0))
                {
                    glyph = 0;
                }

                int cell = this.cellIndex[glyph] & 0xff;
                if (cell >= this.frameCount)
                {
                    cell = 0;
                    glyph = 0;
                }

                int advance = (this.cellWidth[cell] & 0xff) + this.offsetX[glyph] + this.offsetX[0];
                wordWidth += advance;
                lineWidth += advance;

                if (lineWidth > maxWidth && canBreak)
                {
                    canBreak = false;

                    for (int j = lastSpace; j >= 0 && (d[j] & 0xff) == 32; j--)
                    {
                        lineWidth -= (this.cellWidth[0] & 0xff) + this.offsetX[0];
                    }

                    // Break at the last space and rescan the word on the next line
                    lineBreaks[out++] = (short) (lastSpace + 1);
                    // The recorded width excludes the word being moved, which the loop rescans
                    // from lastSpace + 1.
                    lineBreaks[out++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                }
            }
        }

        // Text ending in a newline adds no empty last line.
        if (lineWidth != 0)
        {
            lineBreaks[out++] = (short) length;
            lineBreaks[out++] = lineWidth;
        }

        // With n lines out is 2n + 1, so out / 2 is n.
        lineBreaks[0] = (short) (out / 2);
        return lineBreaks;
    }

    /**
     * Draws lines from wrapText starting at line lineStart, at most maxLines of them (-1 for all),
     * each one line height below the last. Each line is drawn by limiting drawText to its byte
     * range through segmentStart and segmentEnd. BOTTOM or VCENTER first shift the whole block up
     * by (count - 1) line heights or half of that. Each line is then shifted again by cell 1's
     * height or half of it, and horizontally by its own width.
     */
    public final void drawLines(byte[] d, short[] lines, int x, int y, int lineStart, int maxLines, int anchor)
    {

        int lineCount = lines[0];
        int lineHeight = (this.cellHeight[0] & 0xff) + this.lineSpacing;

        if (maxLines == -1)
        {
            maxLines = lineCount + 1;
        }

        // Adjust Y for vertical anchor (bottom / vcenter)
        if ((anchor & 0x20) != 0)
        {
            y -= lineHeight * (lineCount - 1);
        }
        else if ((anchor & 0x02) != 0)
        {
            y -= (lineHeight * (lineCount - 1)) >> 1;
        }

        // Save current page - will be restored after drawText calls
        this.savedPage = this.currentImage;

        int drawn = 0;

        for (int li = lineStart; li < lineCount && drawn <= maxLines - 1; li++, drawn++)
        {
            // Set segment range for this line
            segmentStart = (li > 0) ? lines[(li - 1) * 2 + 1] : 0;
            // Line li spans from line li-1's end offset to its own, read from entries 2li - 1 and
            // 2li + 1.
            segmentEnd = lines[li * 2 + 1];
            // Skip the newline that ends the previous line
            if (segmentStart < d.length && d[segmentStart] == '\n')
            {
                segmentStart++;
            }

            int lx = x;
            int ly = y + drawn * lineHeight;

            // 0x2B covers RIGHT, BOTTOM, VCENTER and HCENTER; line li's width is entry 2li + 2.
            if ((anchor & 0x2B) != 0)
            {
                if ((anchor & 0x08) != 0)
                {
                    lx -= lines[(li + 1) * 2];
                }
                else if ((anchor & 0x01) != 0)
                {
                    lx -= lines[(li + 1) * 2] >> 1;
                }

                if ((anchor & 0x20) != 0)
                {
                    ly -= this.cellHeight[1] & 0xff;
                }
                else if ((anchor & 0x02) != 0)
                {
                    ly -= (this.cellHeight[1] & 0xff) >> 1;
                }
            }

            // drawing set to false tells drawText not to save or restore the page, so page codes
            // carry over into later lines until the restore below.
            this.drawing = false;
            drawText(d, lx, ly, 0);
        }

        // Clear segment range and restore page
        segmentStart = -1;
        segmentEnd = -1;
        // Restores the page that was current before the first line.
        this.currentImage = this.savedPage;
    }

    /**
     * Sets maxLineWidth to the widest line and totalHeight to one line height plus one more per
     * newline, over the current segment or the whole of d. Widths add up as in wrapText, and the
     * trailing offsetX[0] is taken off once at the end. Example: with cell width 5, glyph offset 0
     * and offsetX[0] 1, "AB" gives 12 - 1 = 11.
     */
    public final void measureText(byte[] d)
    {
        int w = 0;
        maxLineWidth = 0;
        totalHeight = this.cellHeight[0] & 0xff;

        int start = (segmentStart >= 0) ? segmentStart : 0;
        int end = (segmentEnd >= 0) ? segmentEnd : d.length;

        for (int i = start; i < end; i++)
        {
            int ch = d[i] & 0xff;

            if (ch <= 32)
            {
                if (ch == 32)
                {
                    w += (this.cellWidth[0] & 0xff) + this.offsetX[0];
                }
                else if (ch == 10)
                {
                    if (w > maxLineWidth)
                    {
                        maxLineWidth = w;
                    }
                    w = 0;
                    totalHeight += (this.cellHeight[0] & 0xff) + this.lineSpacing;
                }
                else if (ch == 1)
                {
                    // Code 1 skips its page byte; code 2 reads the next byte as a glyph index.
                    i++;
                }
                else if (ch == 2)
                {
                    i++;
                    int ci = d[i] & 0xff;
                    w += (this.cellWidth[this.cellIndex[ci] & 0xff] & 0xff) + this.offsetX[ci] + this.offsetX[0];
                }
            }
            else
            {
                int ci = this.charToGlyph[ch] & 0xff;
                w += (this.cellWidth[this.cellIndex[ci] & 0xff] & 0xff) + this.offsetX[ci] + this.offsetX[0];
            }
        }

        if (w > maxLineWidth)
        {
            maxLineWidth = w;
        }

        if (maxLineWidth > 0)
        {
            maxLineWidth -= this.offsetX[0];
        }
    }

    /**
     * Converts text to ISO-8859-1 bytes, one per char, and draws them; any exception ends the call
     * with nothing more drawn.
     */
    private void drawString(String text, int x, int y, int anchor)
    {
        try
        {
            byte[] d = text.getBytes("ISO8859_1");
            drawText(d, x, y, anchor);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Draws d, or the current segment of it, from x, y, placed by the Graphics anchor bits;
     * anchors other than left/top measure the text first. drawing is set true here and cleared
     * only by drawLines, so wasDrawing is false just for lines from drawLines and for a first call
     * before any other. In those cases the page is neither saved nor restored here.
     */
    private void drawText(byte[] d, int x, int y, int anchor)
    {
        boolean wasDrawing = this.drawing;
        this.drawing = true;

        // Drawing adds each glyph's offsetY, so subtracting glyph 0's offset puts a glyph with
        // that same offset at exactly y.
        y -= this.offsetY[0];

        // Adjust X/Y for anchor
        if ((anchor & 0x2B) != 0)
        {
            this.measureText(d);
            if ((anchor & 0x08) != 0)
            {
                x -= maxLineWidth;
            }
            else if ((anchor & 0x01) != 0)
            {
                x -= (maxLineWidth >> 1);
            }
            if ((anchor & 0x20) != 0)
            {
                y -= totalHeight;
            }
            else if ((anchor & 0x02) != 0)
            {
                y -= (totalHeight >> 1);
            }
        }

        int currentX = x;
        int currentY = y;

        // Save current page unless drawLines already saved it
        if (wasDrawing)
        {
            this.savedPage = this.currentImage;
        }

        // Segment bounds of -1 mean the whole array.
        int start = (segmentStart >= 0) ? segmentStart : 0;
        int end = (segmentEnd >= 0) ? segmentEnd : d.length;

        for (int i = start; i < end; i++)
        {
            int ch = d[i] & 0xff;

            if (ch > 32)
            {
                int ci = this.charToGlyph[ch] & 0xff;
                int cellIdx = this.cellIndex[ci] & 0xff;
                // Glyphs are the frames of group 0
                drawFrame(0, ci, currentX, currentY, 0);
                // Advances past the glyph by its cell width, its own offsetX and the spacing
                // offsetX[0].
                currentX += (this.cellWidth[cellIdx] & 0xff) + this.offsetX[ci] + this.offsetX[0];
            }
            else if (ch == 32)
            {
                currentX += (this.cellWidth[0] & 0xff) + this.offsetX[0];
            }
            else if (ch == 10)
            {
                // A newline returns to the anchored start x and moves down one line height.
                currentX = x;
                currentY += (this.cellHeight[0] & 0xff) + this.lineSpacing;
            }
            else if (ch == 1)
            {
                // Image page change: next byte is the page
                i++;
                int page = d[i] & 0xff;
                // 0xFF returns to the saved page; values at or above imageCount are ignored.
                if (page == 0xFF)
                {
                    // Restore the saved page
                    this.currentImage = this.savedPage;
                }
                else if (page < this.imageCount)
                {
                    this.currentImage = page;
                }
            }
            else if (ch == 2)
            {
                // Next byte is a glyph index
                i++;
                int ci = d[i] & 0xff;
                int cellIdx = this.cellIndex[ci] & 0xff;
                // Glyphs are the frames of group 0
                drawFrame(0, ci, currentX, currentY, 0);
                currentX += (this.cellWidth[cellIdx] & 0xff) + this.offsetX[ci] + this.offsetX[0];
            }
        }

        // Direct calls put back the page that was current when they began.
        if (wasDrawing)
        {
            this.currentImage = this.savedPage;
        }
    }

    /**
     * Selects the page used by later draws; indices at or above imageCount are ignored.
     */
    public final void setCurrentImage(int index)
    {
        if (index < this.imageCount)
        {
            this.currentImage = index;
        }
    }
}
