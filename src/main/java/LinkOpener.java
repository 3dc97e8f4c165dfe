/*
 * Builds a link menu from application descriptor properties, loads its strings, bitmap font and
 * icons from the "/dataIGP" archive one step at a time, and draws each menu screen into a 240x320
 * offscreen image. initialize builds the menu and startScreen resets the state and allocates the
 * buffers. handleKeyPress then advances loading in state 0 and applies key values in state 1, and
 * paint draws whichever state is current. All state lives in static fields that these methods
 * share, and drawWrappedText both draws and measures text for the layout code. A chosen link is
 * stored in selectedUrl, and handleKeyPress returns true when nothing was loaded or once it has
 * unloaded on exit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkOpener {

	/**
	 * Letters matched by the contact-list jump: key value i reads row i - 1. For example, value 3
	 * matches names starting with A, B, C or 2, and value 11 reads the last row.
	 */
	public static final char[][] t9Letters = new char[][] { new char[] { '+', '0' },
			new char[] { '.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1' },
			new char[] { 'A', 'B', 'C', '2' }, new char[] { 'D', 'E', 'F', '3' }, new char[] { 'G', 'H', 'I', '4' },
			new char[] { 'J', 'K', 'L', '5' }, new char[] { 'M', 'N', 'O', '6' },
			new char[] { 'P', 'Q', 'R', 'S', '7' }, new char[] { 'T', 'U', 'V', '8' },
			new char[] { 'W', 'X', 'Y', 'Z', '9' }, new char[] { ' ', '#', '*' } };

	/**
	 * Shared read cursor for readUnsignedShort, readByte and readImage. loadScreenResources resets
	 * it to 0 at the start of each step.
	 */
	public static int readPos;

	/**
	 * Indexed by byte value. Each row holds the x, y, width and height of that glyph's cell in the
	 * font sheet, filled by load step 3.
	 */
	public static byte[][] glyphTable;

	/**
	 * Extra pixels after every glyph. It is removed once at the end of each line, so it only
	 * separates glyphs.
	 */
	public static int charSpacing = 0;

	/**
	 * Extra pixels between lines. It is left out below the last line when textHeight is computed.
	 */
	public static int lineSpacing = 0;

	/**
	 * Taken from the height of the space glyph (byte 32) when the font loads.
	 */
	private static int lineHeight;

	/**
	 * Two sheets with the same glyph layout: index 0 is the image as stored, and index 1 is a copy
	 * with palette entry 1 set to red.
	 */
	private static Image[] fontImages;

	/**
	 * Sheet used for the next glyphs. drawWrappedText resets it to 0 when it finishes, so a value
	 * set before a call lasts for that call only.
	 */
	public static int currentSheet;

	/**
	 * Per-line widths from the latest measurement, in ten slots allocated by startScreen.
	 */
	public static int[] lineWidths;

	/**
	 * Height of the last measured text: lines times (lineHeight + lineSpacing), minus one
	 * lineSpacing.
	 */
	public static int textHeight;

	/**
	 * Widest line of the last measured text. layoutDialog, paint and drawBusyText read it right
	 * after a draw or measure call.
	 */
	public static int maxLineWidth;

	/**
	 * One-shot flag. When set, the next drawWrappedText only measures and then clears the flag,
	 * which lets callers pass a null Graphics.
	 */
	public static boolean skipDraw;

	/**
	 * Property prefixes indexed by group type 0 to 3.
	 */
	public static final String[] urlPrefixes = { "URL-WH", "URL-BS", "URL", "URL" };

	/**
	 * Concatenated bytes of all strings from archive part 0.
	 */
	public static byte[] stringData;

	/**
	 * End offsets: string i runs from stringOffsets[i - 1] (or 0 when i is 0) to one byte before
	 * stringOffsets[i]. Values are read back with & 0xffff, so offsets up to 65535 fit.
	 */
	public static short[] stringOffsets;

	/**
	 * Counts paint calls while an arrow is shown pressed. Once it exceeds 4, both pressed flags
	 * clear.
	 */
	public static int animCounter;

	/**
	 * Set when the left key changes screen, so paint shows the pressed left arrow for a few
	 * frames.
	 */
	public static boolean leftPressed = false;

	/**
	 * Set when the right key changes screen, so paint shows the pressed right arrow for a few
	 * frames.
	 */
	public static boolean rightPressed = false;

	/**
	 * Link chosen with the select key. It is only assigned when the chosen value is non-null and
	 * non-empty.
	 */
	public static String selectedUrl = null;

	/**
	 * Start time of the send on screen 12. After 30000 ms of waiting, handleKeyPress forces state
	 * 3.
	 */
	public static long lastSubmitTime;

	/**
	 * False when the archive did not open or when no menu id survived loadUrlProperties.
	 * handleKeyPress and paint then return at once.
	 */
	public static boolean loaded;

	/**
	 * 0 while loading resources, 1 while the menu runs, 3 after the exit key. The next
	 * handleKeyPress in state 3 unloads everything.
	 */
	public static int state;

	public static int screenId;

	/**
	 * Position in menuItems. The left, right, select and back keys move it, with extra jumps over
	 * fixed runs of ids.
	 */
	public static int menuIndex;

	/**
	 * Last load step started. It starts at -1, so the first call runs step 0.
	 */
	public static int loadStep;

	/**
	 * Highest load step. With 14, steps 0 to 14 each run once before state 1.
	 */
	public static int loadSteps;

	public static int menuCount;

	/**
	 * Menu ids in display order, up to 16; only the first menuCount entries are valid.
	 */
	public static int menuItems[];

	/**
	 * Full-screen buffer that paint rebuilds when needsRedraw is set and then copies to the
	 * screen.
	 */
	public static Image offscreenImage;

	public static Graphics offscreenGraphics;

	public static boolean needsRedraw = false;

	/**
	 * Eight images from archive part 2: 0 to 3 are the side arrows (pressed and plain), 4 and 5
	 * are the corner marks, 6 is the placeholder header, and 7 fills the last slot of the list
	 * icon sets.
	 */
	public static Image[] icons;

	/**
	 * Header image per menu id, drawn at the top of the screen when non-null.
	 */
	public static Image[] itemImages;

	/**
	 * Icons per list group, indexed by an entry's key index from itemIndexes rather than by its
	 * row.
	 */
	public static Image itemIconSets[][];

	/**
	 * Per group, the property values of the enabled rows in row order.
	 */
	public static String[][] itemValues;

	/**
	 * Per group, the key index of each row, used to pick that row's icon and label.
	 */
	public static int[][] itemIndexes;

	/**
	 * Per group and indexed by key index: the string id drawn as the row's label (yStart plus key
	 * index).
	 */
	public static int[][] itemY;

	/**
	 * Number of rows in each group. addItemEntry appends to group 3 at position groupCounts[3].
	 */
	public static int[] groupCounts;

	/**
	 * Key names of the group 3 rows, which addItemEntry checks to avoid adding a key twice.
	 */
	public static String[] itemKeys;

	/**
	 * Group shown by a list screen: 0 for screen 3, 1 for 4, 2 for 5 and 3 for 8.
	 */
	public static int currentGroup;

	public static int itemCount;

	/**
	 * Rows that fit: at most 10 on the contact list and 5 on other lists. paint sets it and the
	 * key handling reads it.
	 */
	public static int visibleCount;

	public static int scrollOffset;

	public static int selectedIndex;

	/**
	 * Link per menu id. It is null when the property is missing or set to NO.
	 */
	public static String[] itemUrls;

	/**
	 * String id of the screen title. It starts as screenId, and screen 12 switches it to 36 or 38.
	 */
	public static int titleId;

	/**
	 * Shows the blinking red message box and also enables the bottom-left mark.
	 */
	public static boolean hasText;

	/**
	 * Bit 1 draws icons[5] at the bottom left, and bit 2 draws icons[4] at the bottom right.
	 */
	public static byte softKeyFlags;

	public static int dotFrame;

	/**
	 * Set by select on screen 13 and cleared when screen 13 is set up. While it is set, the chosen
	 * number produces a link built from itemUrls[13].
	 */
	public static boolean giftMode;

	public static String recommendUrl;

	/**
	 * True for screens 8 to 12. Left and right do nothing there, and back steps backwards instead
	 * of exiting.
	 */
	public static boolean isEntryScreen;

	/**
	 * Copy of ContactSmsSender.state. While it is 1, select and back are ignored and screens 9 and
	 * 12 show busy text.
	 */
	public static int userState;

	/**
	 * True when URL-RECOMMEND starts with 1 or 2. It adds a line on screen 7 and picks the title
	 * on screen 12.
	 */
	public static boolean recommendEnabled;

	public static String recommendLink;

	public static String smsUrl;

	/**
	 * Contact row chosen on screen 9, whose number screen 10 edits.
	 */
	public static int selectedItem;

	/**
	 * Row chosen on screen 8. buildSmsUrl reads the group 3 value at this position.
	 */
	public static int selectedSmsIndex;

	/**
	 * Digits typed on screen 11, which can grow to 19 characters.
	 */
	public static String inputText;

	public static boolean isListScreen;

	/**
	 * String id of the message box text. layoutDialog sizes the box from it.
	 */
	public static int messageId;

	/**
	 * dialogWidth, dialogHeight, dialogX and dialogY hold the message box size and position, all
	 * set by layoutDialog.
	 */
	public static int dialogWidth;

	public static int dialogHeight;

	public static int dialogX;

	public static int dialogY;

	public static Image logoImage;

	public static String titleText;

	/**
	 * True when the property named URL- plus the last menuKeys entry parses to 1. Only ids 0, 1, 2
	 * and 6 can then be added, and screen 6 uses the logo layout.
	 */
	public static boolean operatorMode;

	/**
	 * Value of the OPERATOR property. When set, it becomes a row of group 3.
	 */
	public static String operatorName;

	private static void fillGradientRect(Graphics g, int x, int y, int width, int height, int rgb1, int rgb2) {
		int r1 = rgb1 >> 16;
		int g1 = (rgb1 >> 8) & 0xff;
		int b1 = rgb1 & 0xff;
		int r2 = rgb2 >> 16;
		int g2 = (rgb2 >> 8) & 0xff;
		int b2 = rgb2 & 0xff;
		boolean modification = y + height > 320;
		if(modification)
			height = 320 - y;
		boolean tooWide = x + width > 240;
		if(tooWide)
			width = 240 - x;
		int deltaR = r2 - r1;
		int deltaG = g2 - g1;
		int deltaB = b2 - b1;
		int red = r1;
		int green = g1;
		int blue = b1;
		int step = 0;
		// the gradient runs towards rgb2 down to the middle line and is mirrored below it
		for(int line = y; line < y + height; line++) {
			if(line < 160)
				step = line;
			else if(line == 160) {
				step = 0;
				red = r2;
				green = g2;
				blue = b2;
			} else
				step = 160 - line;
			g.setColor(red + (step * deltaR) / 160, green + (step * deltaG) / 160, blue + (step * deltaB) / 160);
			g.drawLine(x, line, x + width, line);
		}
	}

	/**
	 * Draws a white outline 6 pixels high, centred horizontally, and fills it in red in proportion
	 * to value / progress, with value capped at progress. Example: width 180, value 7 and progress
	 * 14 give 176 * 7 / 14 + 1 = 89 filled pixels, starting 2 pixels inside the outline.
	 */
	private static void drawProgressBar(Graphics g, int y, int width, int value, int progress) {
		if(value > progress)
			value = progress;
		int startWidth = 2;
		int progressWidth = 3;
		int leftGap = 1;
		int startX = (240 - width) / 2;
		g.setColor(16777215);
		g.drawRect(startX, y, width, 6);
		int len = (width - startWidth - startWidth) * value / progress + 1;
		g.setColor(16711680);
		g.fillRect(startX + leftGap + leftGap, y + leftGap + leftGap, len, progressWidth);
	}

	/**
	 * Little-endian 16-bit read that advances readPos by 2. Bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readUnsignedShort(byte data[]) {
		return (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
	}

	/**
	 * The cast undoes the mask, so the result is signed. Callers mask with 0xff again when they
	 * need 0 to 255.
	 */
	private static byte readByte(byte data[]) {
		return (byte) (data[readPos++] & 0xff);
	}

	/**
	 * Reads a two-byte length followed by that many bytes of encoded image data, and leaves
	 * readPos just after them.
	 */
	private static Image readImage(byte data[]) {
		int length = readUnsignedShort(data);
		Image image = Image.createImage(data, readPos, length);
		readPos += length;
		return image;
	}

	/**
	 * Writes paletteValue as RGB into palette entry paletteIndex of the PNG at offset, recomputes
	 * that chunk's CRC, and decodes the edited bytes. The edit is made in data itself, so load
	 * step 3 decodes the unedited sheet before calling this. The data must contain a PLTE chunk;
	 * otherwise plteOffset stays 0 and reading data[-4] throws ArrayIndexOutOfBoundsException.
	 */
	private static Image loadPaletteImage(byte data[], int offset, int imageSize, int paletteIndex,
			int paletteValue) {
		int plteOffset = 0;
		// locate the PNG "PLTE" chunk
		for(int pos = offset; pos < offset + imageSize; pos++)
			if(plteOffset != 0);
			else if((data[pos] & 0xff) == 80 && (data[pos + 1] & 0xff) == 76 && (data[pos + 2] & 0xff) == 84
					&& (data[pos + 3] & 0xff) == 69)
				plteOffset = pos;

		// Big-endian data length from the four bytes before the chunk type.
		int chunkLength = 
				  (data[plteOffset - 4] << 24 & 0xff000000) 
				+ (data[plteOffset - 3] << 16 & 0xff0000)
				+ (data[plteOffset - 2] << 8 & 0xff00)
				+ (data[plteOffset - 1] << 0 & 0xff);
		// Entry n starts past the 4-byte type at 3 * n. For index 1 the red byte is at plteOffset
		// + 7.
		data[plteOffset + 4 + 3 * paletteIndex] = (byte) ((paletteValue & 0xff0000) >> 16);
		data[plteOffset + 4 + 3 * paletteIndex + 1] = (byte) ((paletteValue & 0xff00) >> 8);
		data[plteOffset + 4 + 3 * paletteIndex + 2] = (byte) (paletteValue & 0xff);
		// The PNG CRC covers the chunk type and data but not the length, hence the chunkLength + 4
		// bytes starting at the type.
		byte chunk[] = new byte[chunkLength + 4];
		System.arraycopy(data, plteOffset, chunk, 0, chunkLength + 4);
		// recompute the CRC32 of the modified chunk
		long crcTable[] = new long[256];
		// Standard CRC-32 table for the reflected polynomial 0xEDB88320, the CRC that PNG uses.
		for(int n = 0; n < 256; n++) {
			long c = n;
			for(int k = 0; k < 8; k++)
				c = (c & 1L) != 1L ? c >> 1 : 0xedb88320L ^ c >> 1;

			crcTable[n] = c;
		}

		long crc = 0xffffffffL;
		// Masking the table index to 8 bits drops the sign extension of the byte.
		for(int pos = 0; pos < chunk.length; pos++)
			crc = crcTable[(int) (crc ^ chunk[pos]) & 0xff] ^ crc >> 8;

		long result = crc ^ 0xffffffffL;
		// The CRC is stored big-endian right after the chunk data.
		data[plteOffset + 4 + chunkLength] = (byte) ((result & ~0xffffffL) >> 24);
		data[plteOffset + 4 + chunkLength + 1] = (byte) ((result & 0xff0000L) >> 16);
		data[plteOffset + 4 + chunkLength + 2] = (byte) ((result & 0xff00L) >> 8);
		data[plteOffset + 4 + chunkLength + 3] = (byte) ((result & 0xffL) >> 0);
		System.gc();
		Image image = Image.createImage(data, offset, imageSize);
		return image;
	}

	/**
	 * Decodes string i (i at least 1) with the default charset, dropping the last byte of the
	 * entry. Example: offsets 10 and 16 give the 5 bytes at positions 10 to 14.
	 */
	public static String getString(int i) {
		String s = new String(stringData, stringOffsets[i - 1] & 0xffff, 
				((stringOffsets[i] & 0xffff) - (stringOffsets[i - 1] & 0xffff)) 
				- 1);
		return s;
	}

	/**
	 * Draws or measures string id through drawWrappedText; id 0 starts at byte 0. An entry of
	 * length 0 returns before measuring, which leaves maxLineWidth, textHeight and skipDraw as
	 * they were.
	 */
	private static void drawStringById(int id, Graphics g, int x, int y, int anchor) {
		int start = id != 0 ? stringOffsets[id - 1] & 0xffff : 0;
		int length = (
				  (stringOffsets[id] & 0xffff) 
				- start) 
				- 1;
		if(length == 0)
			return;

		drawWrappedText(stringData, start, length, g, x, y, anchor);
	}

	/**
	 * Draws a String with the bitmap font, passing its default-charset bytes with the character
	 * count as the length.
	 */
	private static void drawTextString(String str, Graphics g, int x, int y, int anchor) {
		drawWrappedText(str.getBytes(), 0, str.length(), g, x, y, anchor);
	}

	/**
	 * Makes two passes over the bytes. The first sums glyph widths per line and sets maxLineWidth
	 * and textHeight, and the second draws each glyph. Example: lineHeight 12, lineSpacing 2 and
	 * one newline give textHeight 14 * 2 - 2 = 26. Anchor bits follow Graphics: 8 (RIGHT) and 1
	 * (HCENTER) shift each line by its own width, while 0x20 (BOTTOM) and 2 (VCENTER) shift the
	 * whole block by textHeight.
	 */
	private static void drawWrappedText(byte text[], int start, int length, Graphics g, int x, int y, int anchor) {
		lineWidths[0] = 0;
		maxLineWidth = 0;
		int lineIndex = 0;

		for(int i = start; i < start + length; i++) {
			int c = text[i] & 0xff;
			// A newline closes the line; its trailing charSpacing is removed before the comparison
			// with the widest line.
			if(c == 10 && lineIndex < 10) {
				lineWidths[lineIndex] -= charSpacing;

				if(lineWidths[lineIndex] > maxLineWidth)
					maxLineWidth = lineWidths[lineIndex];
				lineIndex++;
				lineWidths[lineIndex] = 0;
			} else if(c != 0 && c != 1) { 
				int width = glyphTable[c][2];
				lineWidths[lineIndex] += width + charSpacing;
			}
		}

		// Closes the last line the same way a newline does.
		lineWidths[lineIndex] -= charSpacing;

		if(lineWidths[lineIndex] > maxLineWidth)
			maxLineWidth = lineWidths[lineIndex];
		textHeight = (lineHeight + lineSpacing) * (lineIndex + 1) - lineSpacing;

		// Graphics is not used before this return, so measuring callers may pass null.
		if(skipDraw) {
			skipDraw = false;
			return;
		}

		// Example: lineSpacing 2 and three lines add 2 pixels before the anchor adjustment.
		y += lineSpacing * lineIndex / 2;

		if((anchor & 0x20) != 0)
			y -= textHeight;
		else if((anchor & 2) != 0)
			y -= textHeight >> 1;

		int line = 0;
		int drawX = x;
		boolean lineStart = true;

		for(int i = start; i < start + length; i++) {
			int c = text[i] & 0xff;

			// Horizontal alignment uses each line's own measured width, so centred lines centre
			// individually.
			if(lineStart) {
				drawX = x;

				if((anchor & 8) != 0)
					drawX -= lineWidths[line];
				else if((anchor & 1) != 0)
					drawX -= lineWidths[line] >> 1;

				lineStart = false;
			}

			if(c == 10 && line < 10) {
				y += lineHeight + lineSpacing;
				line++;
				lineStart = true;
			} else if(c == 0) {
				// a zero byte selects the font sheet given by the following byte
				i++;
				currentSheet = text[i] & 0xff;
			} else {
				// The clip and the copied region are both the glyph's cell; anchor 20 is TOP |
				// LEFT.
				g.setClip(drawX, y, glyphTable[c][2], glyphTable[c][3]);
				g.drawRegion(fontImages[currentSheet], glyphTable[c][0], glyphTable[c][1], glyphTable[c][2],
						glyphTable[c][3], 0, drawX, y, 20);
				drawX += glyphTable[c][2] + charSpacing;
			}
		}

		// Restores the full clip and the default sheet for the next caller.
		g.setClip(0, 0, 240, 320);
		currentSheet = 0;
	}

	/**
	 * Creates a ContactSmsSender, opens the archive, and builds the menu only when the archive
	 * opened. loadSteps is set either way. Call this before startScreen.
	 */
	public static void initialize() {
		new ContactSmsSender();

		loaded = ResourceLoader.openArchive("/dataIGP", false);

		if(loaded) {
			loadUrlProperties();
		}

		loadSteps = 14;
	}

	/**
	 * Returns false for null, blank or DEL in any case. NO counts as enabled only when flag is
	 * true. Example: " no " gives true with flag true and false with flag false.
	 */
	private static boolean isEnabledValue(String s, boolean flag) {
		if(s == null || (s = s.trim()).length() == 0 || s.toUpperCase().compareTo("DEL") == 0)
			return false;

		return flag || s.toUpperCase().compareTo("NO") != 0;
	}

	/**
	 * Builds menuItems in order from ids 0 to 13 and fills the four list groups from descriptor
	 * properties. Ids 0, 1, 2 and, in operator mode, 6 read URL-<key> with keys taken in turn from
	 * menuKeys. Ids 3, 4, 5 and 8 become groups 0 to 3. Ids 7 to 12 need the recommend link, and
	 * 13 (followed by 9 and 10) needs gift links.
	 */
	private static void loadUrlProperties() {
		String menuKeys[] = { "BBRK", "MMN", "DOGZ", "OPERATOR", "URL-RECOMMEND", "ORANGE" };

		String menuGroups[][] = new String[][] { { "DEHO", "LOST", "MNBO", "" },
				{ "MDPL", "BRBO", "ASP3", "" }, { "OPERATOR", "ARCADE" }, { "BLST" } };

		// A missing or non-numeric property leaves 0, because the exception is caught.
		int operatorValue = 0;
		try {
			operatorValue = Integer.parseInt(BaseScreen.midlet.getAppProperty("URL-" + menuKeys[menuKeys.length - 1]));
		} catch(Exception exception) {}

		operatorMode = operatorValue == 1;

		boolean giftEnabled = false;

		// A value starting with 2 enables gift links and is cut to begin at its first http. A
		// value without http makes substring throw, which counts as disabled.
		if(!operatorMode) {
			try {
				recommendUrl = BaseScreen.midlet.getAppProperty("URL-RECOMMEND");
				giftEnabled = recommendUrl.startsWith("2");
				if(giftEnabled) {
					recommendUrl = recommendUrl.substring(recommendUrl.toLowerCase().indexOf("http"));

					giftEnabled = isEnabledValue(recommendUrl, true);
				}
			} catch(Exception exception) {
				giftEnabled = false;
			}
		}

		boolean flag = false;

		recommendLink = null;

		// flag becomes true only when the value contains http and passes isEnabledValue.
		// recommendEnabled only records the leading 1 or 2.
		if(!operatorMode)
			try {
				recommendLink = BaseScreen.midlet.getAppProperty("URL-RECOMMEND");

				recommendEnabled = recommendLink.startsWith("1") || recommendLink.startsWith("2");

				recommendLink = recommendLink.substring(recommendLink.toLowerCase().indexOf("http"));

				flag = isEnabledValue(recommendLink, true);
			} catch(Exception exception1) {
				flag = false;
			}

		menuCount = 0;
		menuItems = new int[16];
		itemUrls = new String[16];

		// Sizes follow menuGroups: 4, 4 and 2 keys for groups 0 to 2, and 11 rows for group 3,
		// which also receives merged rows.
		itemValues = new String[4][];
		itemIndexes = new int[4][];
		itemY = new int[4][];
		groupCounts = new int[4];

		itemValues[0] = new String[4];
		itemIndexes[0] = new int[4];
		itemY[0] = new int[4];
		itemValues[1] = new String[4];
		itemIndexes[1] = new int[4];
		itemY[1] = new int[4];
		itemValues[3] = new String[11];
		itemIndexes[3] = new int[11];
		itemY[3] = new int[11];
		itemKeys = new String[11];
		itemValues[2] = new String[2];
		itemIndexes[2] = new int[2];
		itemY[2] = new int[2];

		int processedId = 0;

		// Operator mode drops ids 3, 4 and 5. Otherwise id 6 is dropped and only advances
		// processedId.
		for(int j = 0; j < 14; j++) {
			if(operatorMode) {
				if(j == -1 || j == 3 || j == 4 || j == 5)
					continue;
			} else if(j == 6) {
				processedId++;
				continue;
			}

			int menuType = 0;

			// Ids 3, 4 and 5, and id 8 when flag is set, go to the group branch at the end; all
			// other ids are handled here.
			if(j != -1 && j != 3 && j != 4 && j != 5 && (j != 8 || !flag))
				if(j >= 7 && j <= 12) {
					if(flag) {
						menuItems[menuCount++] = j;

						// At id 12, group 3 is extended with the links of ids 0 to 2 (key indexes
						// 1 to 3), with the rows of groups 0 and 1 except each group's last key
						// (key indexes 4 to 6 and 7 to 9), and with the operator row (key index
						// 10). A key already present is skipped.
						if(j == 12) {
							for(int k = 0; k < 3; k++)
								if(itemUrls[k] != null && itemUrls[k].toUpperCase().compareTo("DEL") != 0)
									addItemEntry(itemUrls[k], menuKeys[k], 1 + k, 25 + k);

							for(int l = 0; l <= 1; l++) {
								// firstIndex is 4 for group 0 and 4 + 3 = 7 for group 1, so key 2
								// of group 1 lands on key index 9.
								int firstIndex = 4;
								if(l > 0)
									firstIndex = 4 + (itemIndexes[l - 1].length - 1);
								for(int m = 0; m < groupCounts[l]; m++)
									if(itemIndexes[l][m] < menuGroups[l].length - 1)
										addItemEntry(itemValues[l][m], menuGroups[l][itemIndexes[l][m]],
												firstIndex + itemIndexes[l][m], itemY[l][itemIndexes[l][m]]);
							}

							if(operatorName != null)
								addItemEntry(operatorName, "OPERATOR", 10, 29);
							// With no rows in group 3, the six ids 7 to 12 just appended are
							// removed again.
							if(groupCounts[3] <= 0)
								menuCount -= 6;
						}
					}
				} else if(j == 13) {
					// Appends 13 followed by 9 and 10. The left and right handlers jump by these
					// positions.
					if(giftEnabled) {
						itemUrls[j] = recommendUrl;
						menuItems[menuCount++] = j;
						menuItems[menuCount++] = 9;
						menuItems[menuCount++] = 10;
					}
				} else {
					// A missing or empty property still adds the id, with a null link. DEL drops
					// the id. NO keeps the id but clears its link.
					itemUrls[j] = BaseScreen.midlet.getAppProperty("URL-" + menuKeys[processedId++]);

					if(itemUrls[j] != null && itemUrls[j].length() != 0) {
						if(isEnabledValue(itemUrls[j], true)) {
							if(j == 6) {
								menuItems[menuCount++] = j;
								operatorName = itemUrls[j];
							} else {
								menuItems[menuCount++] = j;
							}

							if(itemUrls[j].toUpperCase().compareTo("NO") == 0)
								itemUrls[j] = null;
						}
					} else {
						itemUrls[j] = null;
						if(j != 13)
							menuItems[menuCount++] = j;
					}
				}
			else {
				// menuType selects the group, and yStart the first label string id: 17, 21, 30 and
				// 28 for types 0 to 3.
				int yStart = 17;
				int keyId;

				if(j == 4) {
					menuType = 1;
					yStart = 21;
				}

				if(j == 5) {
					menuType = 2;
					yStart = 30;
				}

				int itemsAdded = 0;

				if(j == 8) {
					menuType = 3;
					yStart = 28;
				}

				for(keyId = 0; keyId < menuGroups[menuType].length; keyId++) {
					String type = menuGroups[menuType][keyId];

					// Reference comparison matches here because both sides are the same string
					// literal.
					int isOperator = type == "OPERATOR" ? 1 : 0;

					String key;
					// The last key of groups 0 and 1 reads the bare prefix (URL-WH); other keys
					// read prefix-key (URL-WH-LOST). Groups 2 and 3 use prefix-key for every key.
					if(keyId >= menuGroups[menuType].length - 1 && menuType != 3 && menuType != 2)
						key = urlPrefixes[menuType];
					else
						key = urlPrefixes[menuType] + "-" + type;

					String value = BaseScreen.midlet.getAppProperty(key);
					// NO is rejected because flag is false. Rows are packed by itemsAdded, while
					// itemY is indexed by key index.
					if(isEnabledValue(value, false)) {
						if(menuType == 3)
							itemKeys[itemsAdded] = menuGroups[3][keyId];

						if(isOperator != 0)
							operatorName = value;

						itemValues[menuType][itemsAdded] = value;
						itemIndexes[menuType][itemsAdded++] = keyId;
						itemY[menuType][keyId] = yStart + keyId;
					}
				}

				// Group 3 (id 8) is added even when empty, so ids 7 to 12 form six consecutive
				// entries for the removal at id 12.
				if(itemsAdded > 0 || menuType == 3) {
					menuItems[menuCount++] = j;
					groupCounts[menuType] = itemsAdded;
				}
			}
		}

		loaded = menuCount > 0;
	}

	/**
	 * Appends a group 3 row with value s, key s1, key index i and label string id j, unless a row
	 * with key s1 already exists.
	 */
	private static void addItemEntry(String s, String s1, int i, int j) {
		for(int k = 0; k < groupCounts[3]; k++)
			if(itemKeys[k].compareTo(s1) == 0)
				return;

		itemValues[3][groupCounts[3]] = s;
		itemKeys[groupCounts[3]] = s1;
		itemIndexes[3][groupCounts[3]++] = i;
		itemY[3][i] = j;
	}

	/**
	 * Resets to the loading state at the first menu id and allocates the width table and the
	 * offscreen buffer. menuItems must already be built by initialize. loadStep -1 makes the first
	 * handleKeyPress run step 0.
	 */
	public static void startScreen(String s) {
		titleText = s;

		loadStep = -1;

		state = 0;
		screenId = menuItems[menuIndex = 0];
		scrollOffset = 0;

		selectedIndex = 0;

		currentSheet = 0;

		lineWidths = new int[10];
		offscreenImage = Image.createImage(240, 320);
		offscreenGraphics = offscreenImage.getGraphics();
	}

	private static boolean hasMenuItem(int idx) {
		boolean flag = false;
		for(int i = 0; i < menuCount; i++)
			if(menuItems[i] == idx) {
				flag = true;
				break;
			}

		return flag;
	}

	/**
	 * Runs one load step. Step 0 allocates the arrays, 1 reopens the archive, 2 loads strings, 3
	 * the font, 4 the shared icons, 5 to 7 header images, 8 to 10 and 12 list icons, and 11 the
	 * operator images; step 14 closes the archive. Later steps reuse images from earlier ones
	 * (icons from step 4, group 0 and 1 icons in step 12), so the steps must run in order.
	 */
	private static void loadScreenResources(int i) {
		readPos = 0;

		int count = 0;

		// Maps the step to a menu id: step 6 checks id 1, step 8 id 3, step 12 id 7 and step 13 id
		// 13. For steps 6 to 13 a present id first gets the placeholder icons[6]; an absent id
		// makes the step return without loading.
		int group = i - 5;

		if(i == 13)
			group = 13;

		int iconSet = 0;

		int resId = 0;

		int nIcons = 0;

		if(group > 0 && i < 14)
			if(hasMenuItem(group))
				itemImages[group] = icons[6];
			else
				return;

		switch(i) {
		case 0:
			icons = new Image[8];
			itemImages = new Image[14];
			itemIconSets = new Image[4][];
			itemIconSets[0] = new Image[4];
			itemIconSets[1] = new Image[4];
			itemIconSets[3] = new Image[11];
			itemIconSets[2] = new Image[2];
			break;

		case 1:
			ResourceLoader.openArchive("/dataIGP", true);
			break;

		case 2: {
			byte data[] = ResourceLoader.loadPart(0, false);

			// Skips a 16-bit field, then reads the string block length and its bytes.
			readUnsignedShort(data);
			int length;
			stringData = new byte[length = readUnsignedShort(data)];
			System.arraycopy(data, readPos, stringData, 0, length);
			readPos += length;

			// Skips another 16-bit field before the offset count.
			readUnsignedShort(data);

			int offsetCount = (data[readPos++] & 0xff) | ((data[readPos++] & 0xff) << 8);
			stringOffsets = new short[offsetCount];
			for(int n = 0; n < offsetCount - 1; n++)
				stringOffsets[n] = (short) ((data[readPos++] & 0xff)
						+ ((data[readPos++] & 0xff) << 8));

			// The last offset is the block length, which closes the final string.
			stringOffsets[offsetCount - 1] = (short) length;

			break;
		}

		case 3: {
			fontImages = new Image[2];
			glyphTable = new byte[256][4];

			byte data[] = ResourceLoader.loadPart(1, false);

			// Peeks at the embedded image length and rewinds, so readImage rereads the prefix;
			// offset 2 below points just past it.
			int imageSize = readUnsignedShort(data);
			readPos = 0;

			fontImages[0] = readImage(data);
			// second font sheet: the same image with palette entry 1 recoloured red
			fontImages[1] = loadPaletteImage(data, 2, imageSize, 1, 0xff0000);

			int glyphCount = readUnsignedShort(data);

			// Each glyph record is 5 bytes: byte value, x, y, width, height.
			glyphCount /= 5;
			for(int n = 0; n < glyphCount; n++) {
				int c = readByte(data) & 0xff;
				glyphTable[c][0] = readByte(data);
				glyphTable[c][1] = readByte(data);
				glyphTable[c][2] = readByte(data);
				glyphTable[c][3] = readByte(data);
				if(c == 32)
					lineHeight = glyphTable[c][3];
			}

			break;
		}

		case 4: {
			byte data[] = ResourceLoader.loadPart(2, false);

			for(int n = 0; n < 8; n++)
				icons[n] = readImage(data);

			break;
		}

		case 5:
		case 6:
		case 7: {
			// Steps 5, 6 and 7 load the header images of ids 0, 1 and 2 from parts 3, 4 and 5.
			byte data[] = ResourceLoader.loadPart(3 + group, false);

			itemImages[group] = readImage(data);
			break;
		}

		// Steps 8, 9, 10 and 12 fall through: each sets its own values when i matches, and all
		// share the loading code below. Step 8 uses group 0, 3 icons, part 6; step 9 group 1, 3
		// icons, part 7; step 10 group 2, 2 icons, part 8; step 12 group 3, 1 icon, part 10.
		case 8:
			nIcons = 3;
			resId = 6;

		case 9:
			if(i == 9) {
				iconSet = 1;
				nIcons = 3;
				resId = 7;
			}

		case 10:
			if(i == 10) {
				iconSet = 2;
				nIcons = 2;
				resId = 8;
			}

		case 12: {
			if(i == 12) {
				iconSet = 3;
				resId = 10;
				nIcons = 1;
			}

			byte data[] = ResourceLoader.loadPart(resId, false);

			for(; count < nIcons; count++)
				itemIconSets[iconSet][count] = readImage(data);

			// Group 3 key indexes 1 to 3 get new images, 4 to 6 reuse group 0 icons and 7 to 9
			// reuse group 1 icons, matching the key indexes that addItemEntry assigned.
			if(i == 12)
				for(int n = 0; n < 9; n++) {
					if(n < 3)
						itemIconSets[3][count++] = readImage(data);
					else if(n < 6)
						itemIconSets[3][count++] = itemIconSets[0][n - 3];
					else
						itemIconSets[3][count++] = itemIconSets[1][n - 6];
				}

			// The slot after the loaded icons gets icons[7]: key index 3 of groups 0 and 1 and key
			// index 10 of group 3. Group 2 has only its two loaded slots, so step 10 skips this.
			if(i != 10)
				itemIconSets[iconSet][count] = icons[7];
			break;
		}

		case 11:
			// Part 9 holds the screen 6 header and the logo.
			if(operatorMode) {
				byte data[] = ResourceLoader.loadPart(9, false);

				itemImages[6] = readImage(data);

				logoImage = readImage(data);
			}
			break;

		case 14:
			ResourceLoader.closeArchive();
			break;

		default:
			break;
		}
	}

	/**
	 * Clears the images of every screen and list group. With flag true it also closes the archive,
	 * drops the font, icons, strings and offscreen buffer, calls ContactSmsSender.clearContacts,
	 * and then requests garbage collection.
	 */
	private static void unloadResources(boolean flag) {
		if(flag) {
			ResourceLoader.closeArchive();
			glyphTable = null;

			fontImages = null;
			for(int j = 0; j < 8; j++)
				icons[j] = null;

			icons = null;
		}

		for(int j = 0; j < 14; j++)
			itemImages[j] = null;

		if(flag)
			itemImages = null;

		if(flag)
			logoImage = null;

		int l;
		for(int k = 0; k < itemIconSets.length; k++)
			if(itemIconSets[k] != null)
				for(l = 0; l < itemIconSets[k].length; l++)
					itemIconSets[k][l] = null;

		if(flag)
			itemIconSets = null;

		if(flag) {
			stringOffsets = null;

			stringData = null;

			lineWidths = null;

			offscreenImage = null;
			offscreenGraphics = null;

			titleText = null;
			ContactSmsSender.clearContacts();
		}

		System.gc();
	}

	/**
	 * Does nothing while MenuScreen2.isBusy() is true. Key values: 1 to 10 type digit i - 1 on
	 * screens 10 and 11, 3 or 21 move up, 9 or 32 move down, 5 or 23 go left, 7 or 24 go right, 6
	 * or 25 select, and 26 goes back.
	 */
	public static boolean handleKeyPress(int i) {
		if(!loaded)
			return true;

		String contacts[][] = ContactSmsSender.contacts;

		int contactCount = ContactSmsSender.contactCount;
		if(!MenuScreen2.isBusy()) {
			stateSwitch:
			switch(state) {
			case 0:
				// Post-increment with loadStep starting at -1: steps 0 to 14 run on the first 15
				// calls, and the 16th call sets up the screen and enters state 1.
				if(loadStep++ >= loadSteps) {
					setupCurrentItem();
					state = 1;
					needsRedraw = true;
				} else {
					loadScreenResources(loadStep);
				}
				break;

			case 1: {
				if((screenId == 10 || screenId == 11) && i >= 1 && i <= 10) {

					hasText = false;

					String s1 = contacts[selectedItem][1];
					if(screenId == 11)
						s1 = inputText;

					// A number grows only while it is shorter than 19 characters.
					if(s1.length() < 19) {
						needsRedraw = true;

						if(screenId == 11)
							inputText += i - 1;
						else
							contacts[selectedItem][1] += i - 1;
					}

					break;
				}

				// Screen 9 lists contacts. While ContactSmsSender.state is 1 it only redraws, and
				// a single contact skips the list.
				if(screenId == 9) {
					if(userState != ContactSmsSender.state)
						needsRedraw = true;
					userState = ContactSmsSender.state;

					if(userState == 1) {
						needsRedraw = true;
						break;
					}

					softKeyFlags = 3;

					if(contacts == null)
						contactCount = ContactSmsSender.contactCount;

					if(contactCount == 1) {
						// screenId takes the current item and menuIndex advances, so
						// setupCurrentItem shows the item after it.
						screenId = menuItems[menuIndex++];
						setupCurrentItem();
						break;
					}

					itemCount = contactCount;

					// Key values 1 to 11 jump by letter here and end the call, so the generic
					// switch below does not see them on this screen.
					if(i >= 1 && i <= 11) {
						needsRedraw = true;
						// jump to the next contact whose name starts with one of the key's letters
						int idx = selectedIndex + 1;
						boolean found = false;
						int checked = 0;
						// The search starts after the selection and wraps once over all contacts.
						// Example with Anna, Bob, Carl, selection 0 and value 3 (A, B, C, 2): idx
						// 1 matches, idx becomes 2 and the selection becomes 1.
						while(!found & checked < contactCount) {
							if(idx == contactCount)
								idx = 0;
							for(int k = 0; !found & k < t9Letters[i - 1].length; k++)
								found = contacts[idx][0].charAt(0) == t9Letters[i - 1][k];
							checked++;
							idx++;
						}

						// With no match the last contact is selected. The scroll stays if the row
						// is visible, pins to the end when fewer than visibleCount rows follow,
						// and otherwise puts the row on top.
						selectedIndex = (found ? idx : itemCount) - 1;
						if(scrollOffset <= selectedIndex && scrollOffset + visibleCount > selectedIndex)
							break;

						if(selectedIndex + visibleCount >= itemCount) {
							scrollOffset = itemCount - visibleCount;
							break;
						}

						scrollOffset = selectedIndex;
						break;
					}
				}

				// Screen 12 waits while the state is 1, for up to 30000 ms after lastSubmitTime,
				// and then forces state 3 on both sides.
				if(screenId == 12) {
					if(userState != ContactSmsSender.state)
						needsRedraw = true;
					userState = ContactSmsSender.state;

					if(userState == 1) {
						needsRedraw = true;

						if(System.currentTimeMillis() - lastSubmitTime <= 30000L)
							break;

						userState = 3;
						ContactSmsSender.state = 3;
					}

					softKeyFlags |= 2;

					if(userState == 3)
						titleId = 36;
					else if(!recommendEnabled)
						titleId = 38;
				}

				switch(i) {
				case 3:
				case 21:
					if(isListScreen && selectedIndex > 0) {
						selectedIndex--;

						if(selectedIndex - scrollOffset < 0)
							scrollOffset--;

						// The message box follows whether the selected row on screen 5 has a
						// value.
						hasText = screenId == 5 && itemValues[currentGroup][selectedIndex] != null
								&& itemValues[currentGroup][selectedIndex].length() > 0;
						needsRedraw = true;
					}
					break stateSwitch;

				case 5:
				case 23:
					if(menuCount <= 1)
						break stateSwitch;

					// On screens 10 and 11 the left key deletes the last digit instead of changing
					// screen.
					if(screenId != 10 && screenId != 11) {
						if(isEntryScreen || giftMode)
							break stateSwitch;

						// Wraps from the first item to the last. When the list ends with the gift
						// trio 13, 9, 10, it lands on 13.
						if(menuIndex-- == 0) {
							menuIndex = menuCount - 1;
							if(menuItems[menuIndex] == 10)
								menuIndex = menuCount - 3;
						}
					} else {
						String s = contacts[selectedItem][1];
						if(screenId == 11)
							s = inputText;

						if(s.length() > 0)
							s = s.substring(0, s.length() - 1);

						if(screenId == 11)
							inputText = s;
						else
							contacts[selectedItem][1] = s;
						needsRedraw = true;
						break stateSwitch;
					}

					// Landing on id 12 steps back five more, to id 7, so the run 8 to 12 is
					// skipped.
					if(menuItems[menuIndex] == 12)
						menuIndex -= 5;

					// Leaves the inner switch for the shared move code below.
					leftPressed = true;
					break;

				case 6:
				case 25: {
					// The link defaults to the screen's own URL; list screens other than 9 use the
					// selected row's value.
					String url = itemUrls[screenId];
					if(isListScreen && screenId != 9)
						url = itemValues[currentGroup][selectedIndex];

					if(userState != 1 && screenId != 12) {
						// Screens 7 to 13 and gift mode advance through the entry screens instead
						// of publishing a link, unless a gift link is built.
						if(screenId >= 7 && screenId <= 12 || screenId == 13 || giftMode) {
							boolean giftLink = false;

							if(screenId == 9) {
								selectedItem = selectedIndex;

								// Outside gift mode, choosing any contact but the first advances
								// one extra item.
								if(selectedItem > 0 && !giftMode)
									menuIndex++;
								if(giftMode && selectedItem > 0) {
									giftLink = true;
									// Digits become letters through encodeDigits before they join
									// the gift URL.
									url = itemUrls[13] + "&GIFT=yes&SMSF="
											+ encodeDigits(contacts[selectedItem][1]);
								}
							} else if(screenId == 10 || screenId == 11) {
								String number = contacts[selectedItem][1].trim();
								if(screenId == 11)
									number = inputText.trim();

								// An empty number, or outside gift mode a contact number equal to
								// inputText, clears the field and shows message 39 or 40 instead
								// of advancing.
								if(number.length() == 0 || !giftMode && contacts[selectedItem][1].compareTo(inputText) == 0) {
									if(screenId == 11)
										inputText = "";
									else
										contacts[selectedItem][1] = "";

									messageId = number.length() == 0 ? 39 : 40;
									layoutDialog();

									hasText = true;
									needsRedraw = true;
									break stateSwitch;
								}
								if(giftMode) {
									giftLink = true;
									url = itemUrls[13] + "&GIFT=yes&SMSF="
											+ encodeDigits(contacts[selectedItem][1]);
								}
							}

							// Screen 8 remembers its row for buildSmsUrl.
							if(screenId == 8)
								selectedSmsIndex = selectedIndex;

							if(!giftLink) {
								menuIndex++;

								// Sets userState to 1 before the next screen is set up.
								if(screenId == 11)
									userState = 1;

								if(screenId == 13)
									giftMode = true;

								setupCurrentItem();
								break stateSwitch;
							}
						}

						// Other screens and gift links end here by publishing the link.
						if(url != null && url.length() > 0)
							selectedUrl = url;
					}
					break stateSwitch;
				}

				// The right key is handled by the shared move code below.
				case 7:
				case 24:
					break;

				case 9:
				case 32:
					if(isListScreen && selectedIndex < itemCount - 1) {
						selectedIndex++;

						if(selectedIndex - scrollOffset >= visibleCount)
							scrollOffset++;

						hasText = screenId == 5 && itemValues[currentGroup][selectedIndex] != null
								&& itemValues[currentGroup][selectedIndex].length() > 0;
						needsRedraw = true;
					}
					break stateSwitch;

				// Ignored while waiting. Outside entry screens and gift mode this sets state 3, so
				// the next call unloads and returns true. Otherwise it steps back one item, plus
				// the extra steps below.
				case 26:
					if(userState == 1)
						break stateSwitch;

					if(!isEntryScreen && !giftMode) {
						state = 3;
						break stateSwitch;
					}

					// These two cases go back one more item.
					if(screenId == 11 && selectedItem > 0
							|| screenId == 10 && contactCount == 1) {
						menuIndex--;
					}

					// From screen 12, four steps plus the one below (5 in all) reach screen 7.
					if(screenId == 12)
						menuIndex -= 4;

					menuIndex--;
					setupCurrentItem();
					break stateSwitch;

				default:
					break stateSwitch;
				}

				// reached after the left or right key
				if(menuCount <= 1)
					break;

				// Right move: gift mode and entry screens stay put, 13 jumps over 9 and 10, and 7
				// jumps over 8 to 12. The index wraps to 0 after the last item. Example: screen 7
				// at index k goes to k + 5, then to k + 6.
				if(!leftPressed) {
					if(giftMode)
						break;

					if(screenId == 13)
						menuIndex += 2;

					if(isEntryScreen)
						break;

					if(screenId == 7)
						menuIndex += 5;

					if(menuIndex++ == menuCount - 1)
						menuIndex = 0;
					rightPressed = true;
				}

				scrollOffset = 0;
				selectedIndex = 0;
				setupCurrentItem();
				break;
			}

			case 3:
				unloadResources(true);
				return true;

			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Prepares the screen at menuIndex. It sets the title and list state, starts contact loading
	 * on screen 9 or sending on screen 12, picks the corner marks and the message, and sizes the
	 * message box.
	 */
	private static void setupCurrentItem() {
		// Ids above 7 take the placeholder icons[6] as their header.
		if(menuItems[menuIndex] > 7)
			itemImages[menuItems[menuIndex]] = icons[6];

		needsRedraw = true;
		screenId = menuItems[menuIndex];

		softKeyFlags = 0;

		titleId = screenId;
		selectedIndex = 0;
		itemCount = 0;
		scrollOffset = 0;
		isListScreen = false;
		// The message box shows by default when the screen has a link.
		hasText = itemUrls[screenId] != null && itemUrls[screenId].length() > 0;

		if(screenId == 3) {
			currentGroup = 0;
			isListScreen = true;
		}

		if(screenId == 4) {
			currentGroup = 1;
			isListScreen = true;
		}

		if(screenId == 5) {
			currentGroup = 2;
			isListScreen = true;

			hasText = itemValues[currentGroup][0] != null && itemValues[currentGroup][0].length() > 0;
		}

		if(screenId == 7) {
			inputText = "";
			hasText = true;
		} else if(screenId == 8) {
			currentGroup = 3;
			isListScreen = true;
		}

		// List screens take their row count from the group. Screen 9 gets its count from the
		// contacts in handleKeyPress.
		if(isListScreen)
			itemCount = groupCounts[currentGroup];
		else if(screenId == 9) {
			// Asks ContactSmsSender to load and waits with state 1.
			isListScreen = true;
			userState = 1;
			ContactSmsSender.state = 1;
			ContactSmsSender.loadRequested = true;
		} else if(screenId == 12) {
			hasText = false;
			userState = 1;
			ContactSmsSender.state = 1;
			lastSubmitTime = System.currentTimeMillis();
			ContactSmsSender.sendRequested = true;
		}

		isEntryScreen = screenId > 7 && screenId <= 12;

		if(screenId == 13)
			giftMode = false;

		// Bit 1 is set for a link, a list, or screens 8 to 11 when not waiting. Bit 2 is set
		// unless an entry screen is waiting.
		if(hasText || isListScreen || screenId > 7 && screenId < 12
					&& userState != 1)
			softKeyFlags |= 1;

		if(!isEntryScreen || userState != 1)
			softKeyFlags |= 2;

		dotFrame = 0;

		// Message ids: 16 on screens 0 to 2, 43 on 7, 46 on 13, and 15 otherwise.
		messageId = 15;

		if(screenId < 3)
			messageId = 16;
		else if(screenId == 7)
			messageId = 43;
		else if(screenId == 13)
			messageId = 46;

		layoutDialog();

		// Operator screen 6 places the box 75 pixels above the bottom instead of 40.
		if(screenId == 6 && operatorMode) {
			dialogY = 320 - dialogHeight - 75;
		}
	}

	/**
	 * Joins string 34, the group 3 value of the row chosen on screen 8, and the encoded number.
	 * Example: s "0612" appends &SMSS=AGBC.
	 */
	public static void buildSmsUrl(String s) {
		smsUrl = getString(34) + itemValues[3][selectedSmsIndex] + "&SMSS=" + encodeDigits(s);
	}

	/**
	 * Shifts each character by 'A' - '0', so 0 to 9 become A to J; other characters shift by the
	 * same amount.
	 */
	private static String encodeDigits(String s) {
		char ac[] = new char[s.length()];
		for(int i = 0; i < s.length(); i++) {
			int j = s.charAt(i) - 48;

			ac[i] = (char) (65 + j);
		}

		return new String(ac);
	}

	/**
	 * Measures messageId without drawing, then sizes and centres the box. Example: maxLineWidth
	 * 100 and textHeight 24 give a 104 x 24 box at x 68, with y 148 on screens 0 to 2 or y 320 -
	 * 24 - 40 = 256 from screen 3 on.
	 */
	private static void layoutDialog() {
		skipDraw = true;

		drawStringById(messageId, null, 0, 0, 3);

		dialogWidth = maxLineWidth + 4;
		dialogHeight = textHeight - 2 + 2;

		dialogX = 120 - dialogWidth / 2;
		dialogY = 160 - dialogHeight / 2;

		if(screenId >= 3)
			dialogY = 320 - dialogHeight - 40;
	}

	/**
	 * In state 0 draws the loading bar. In state 1 copies the offscreen image, rebuilding it first
	 * when needsRedraw is set, then overlays the blinking box or cursor and the moving side
	 * arrows. startScreen must have created the buffer.
	 */
	public static void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		if(!loaded)
			return;

		String as[][] = ContactSmsSender.contacts;

		switch(state) {
		case 0:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);

			drawProgressBar(graphics, 160, 180, loadStep, loadSteps);

			graphics.setColor(0xffffff);
			// System face, bold style, medium size; anchor 33 is HCENTER | BOTTOM, which puts the
			// title just above the bar at y 160.
			graphics.setFont(Font.getFont(0, 1, 0));
			graphics.drawString(titleText, 120, 155, 33);
			return;

		case 1: {
			offscreenGraphics.setClip(0, 0, 240, 320);

			int cursorWidth = 0;

			if(needsRedraw) {
				int bkcolor1 = 0;
				int bkcolor2 = 250;
				// Defaults are a black-to-blue background with a red selection frame; screens 7 to
				// 13 use purple shades with a white frame.
				int textColor = 0xff0000;

				if(screenId == 7 || isEntryScreen || screenId == 13) {
					textColor = 0xffffff;
					bkcolor1 = 0x800080;
					bkcolor2 = 0xff0080;
				}

				if(screenId == 6 && operatorMode) {
					bkcolor1 = 0;
					bkcolor2 = 0;
				}

				fillGradientRect(offscreenGraphics, 0, 0, 240, 320, bkcolor1, bkcolor2);

				// Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put the marks in the lower
				// corners.
				if((softKeyFlags & 1) != 0)
					offscreenGraphics.drawImage(icons[5], 2, 318, 36);

				if((softKeyFlags & 2) != 0)
					offscreenGraphics.drawImage(icons[4], 238, 318, 40);

				// yPos is the top of the header image and yPos2 the title position. textFlags is
				// the title anchor: 17 is HCENTER | TOP and 3 is HCENTER | VCENTER.
				int yPos = 10;
				int yPos2 = 39;
				int textFlags = 17;

				boolean drawImage = itemImages[screenId] != null;
				boolean drawText = true;

				if(screenId < 3) {
					yPos = 15;
					// The title sits below the middle by half of 15 plus the header height.
					yPos2 = 160 + (15 + itemImages[screenId].getHeight()) / 2;
					textFlags = 3;
				} else if(!isListScreen && !isEntryScreen || screenId == 12) {
					textFlags = 3;
					yPos2 = 160;
				}

				if(screenId == 6) {
					if(operatorMode) {
						yPos = 25;
						offscreenGraphics.drawImage(logoImage, 225, 305, 40);
						drawStringById(14, offscreenGraphics, 30, 112, 20);
						drawText = false;
					} else {
						yPos2 = 39;
						drawStringById(30, offscreenGraphics, 120, 160, 3);
					}
				}

				if(screenId == 12 && userState == 1) {
					drawBusyText(offscreenGraphics, 35);
					drawText = false;
				}

				if(screenId == 13) {
					drawStringById(45, offscreenGraphics, 120, 39, 17);
				}

				offscreenGraphics.setColor(0xfffff0);

				if(screenId == 7) {
					drawStringById(41, offscreenGraphics, 120, 39, 17);

					if(recommendEnabled) {
						int yDelta = lineHeight + lineSpacing;
						drawStringById(42, offscreenGraphics, 120, yPos2 + yDelta, 3);
						yPos2 -= yDelta;
					}
				}

				if(screenId == 10 || screenId == 11) {
					offscreenGraphics.drawRect(20, 80, 200, 20);
					drawDialogFrame(offscreenGraphics);

					if(screenId == 11 && !hasText)
						drawStringById(37, offscreenGraphics, 120, 294, 3);

					String prompt = inputText;
					if(screenId == 10)
						prompt = as[selectedItem][1];

					drawTextString(prompt, offscreenGraphics, 120, 90, 3);

					// Width of the typed text, used to place the blinking cursor.
					cursorWidth = maxLineWidth;
				}

				if(screenId == 9) {
					offscreenGraphics.drawRect(10, 69, 220, 221);

					// While contacts load, only the busy text shows and the buffer is copied at
					// once, without the overlays.
					if(userState == 1) {
						drawBusyText(offscreenGraphics, 32);
						graphics.drawImage(offscreenImage, 0, 0, 0);
						return;
					}

					// Up to 10 rows, 22 pixels each, with each name centred in its row. The arrows
					// mark more rows above or below.
					visibleCount = Math.min(itemCount, 10);

					if(visibleCount < itemCount) {
						if(selectedIndex > 0)
							drawArrow(offscreenGraphics, 120, 59, 16, 0xffff, true, false);

						if(selectedIndex < itemCount - 1)
							drawArrow(offscreenGraphics, 120, 300, 16, 0xffff, true, true);
					}
					int lineY = 69;
					for(int idx = scrollOffset; idx < scrollOffset + visibleCount; idx++) {
						String s1 = as[idx][0];

						lineY += 11;
						drawTextString(s1, offscreenGraphics, 120, lineY, 3);

						// Red arrows on both sides of the selected name point at it, spaced by the
						// name's measured width.
						if(idx == selectedIndex) {
							drawArrow(offscreenGraphics, 120 - maxLineWidth / 2 - 3, lineY + 0, 11,
									0xff0000, false, false);

							drawArrow(offscreenGraphics, 120 + maxLineWidth / 2 + 3, lineY + 0, 11,
									0xff0000, false, true);
						}
						lineY += 11;
					}
				} else if(isListScreen) {
					// Row height is the larger of two text lines and the first row's icon, plus 6,
					// plus 10 more for group 2. Example: lineHeight 12 and a 30-pixel icon give
					// 36, and five rows start at (320 - 180) / 2 = 70.
					int selectedFrameHeight = 2 * lineHeight;
					int imageHeight = itemIconSets[currentGroup][itemIndexes[currentGroup][0]].getHeight();
					int spacing = 6;
					int entryHeight = Math.max(selectedFrameHeight, imageHeight) + spacing;

					if(currentGroup == 2)
						entryHeight += 10;

					visibleCount = Math.min(itemCount, 5);

					int startY = (320 - visibleCount * entryHeight) / 2;

					// Measures the title only, to push the list below it when more than two rows
					// show. For example, yPos2 39 and textHeight 12 add 25.
					skipDraw = true;

					drawStringById(titleId, null, 0, 0, 0);

					if(visibleCount > 2)
						startY += (yPos2 + textHeight) / 2;

					if(visibleCount < itemCount) {
						if(selectedIndex > 0)
							drawArrow(offscreenGraphics, 120, startY - 8 - 2, 16, 0xffff, true, false);

						if(selectedIndex < itemCount - 1)
							drawArrow(offscreenGraphics, 120, startY + visibleCount * entryHeight + 8 + 2, 16,
									0xffff, true, true);
					}

					int entryY = startY;
					for(int entryIdx = scrollOffset; entryIdx < scrollOffset + visibleCount; entryIdx++) {
						int itemIdx = itemIndexes[currentGroup][entryIdx];
						int imgY = entryY + entryHeight / 2;

						// Anchor 6 is VCENTER | LEFT. The icon and label are looked up by key
						// index, not by row.
						offscreenGraphics.drawImage(itemIconSets[currentGroup][itemIdx], 27, imgY, 6);

						// The group 3 row with key index 0 draws its label on the red sheet.
						if(currentGroup == 3 && itemIdx < 1)
							currentSheet = 1;

						drawStringById(itemY[currentGroup][itemIdx], offscreenGraphics,
								27 + itemIconSets[currentGroup][itemIdx].getWidth() + 2, imgY - 1, 6);

						entryY = imgY + entryHeight / 2;
					}

					int selectedEntryIdx = selectedIndex - scrollOffset;
					int selectedPanelHeight = entryHeight - spacing;
					// The selection frame is two nested rectangles around the selected visible
					// row, starting 3 pixels below its top.
					int selectedY = startY + entryHeight * selectedEntryIdx + 3;

					offscreenGraphics.setColor(textColor);
					offscreenGraphics.drawRect(24, selectedY, 192, selectedPanelHeight);
					offscreenGraphics.drawRect(23, selectedY - 1, 194, selectedPanelHeight + 2);
				}

				if(drawImage)
					offscreenGraphics.drawImage(itemImages[screenId], 120, yPos, 17);

				if((screenId != 6 || !operatorMode) && drawText)
					drawStringById(titleId, offscreenGraphics, 120, yPos2, textFlags);
			}

			graphics.drawImage(offscreenImage, 0, 0, 0);

			// During the second half of each second, draws the message box, or on screens 10 and
			// 11 a cursor 2 pixels right of the centred text.
			if(System.currentTimeMillis() % 1000L > 500L)
				if(screenId != 10 && screenId != 11) {
					drawDialogFrame(graphics);
				} else {
					graphics.setColor(0xfffff0);
					int cursorX = 120 + cursorWidth / 2 + 2;
					graphics.drawLine(cursorX, 83, cursorX, 97);
				}

			if(menuCount <= 1) {
				return;
			}
			if(!isEntryScreen) {
				// Triangle wave from -3 to 4 pixels with a 700 ms period that moves the side
				// arrows in and out.
				int spacing = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;

				// icons 1 and 3 are the normal arrows, and 0 and 2 the pressed ones.
				int leftMode = 1;
				int rightMode = 3;
				if(leftPressed) {
					leftMode = 0;
					animCounter++;
				}

				graphics.drawImage(icons[leftMode], 2 + spacing, 160, 6);

				if(rightPressed) {
					rightMode = 2;
					animCounter++;
				}

				graphics.drawImage(icons[rightMode], 238 - spacing, 160, 10);

				// With one arrow pressed, the pressed image lasts five paints, until animCounter
				// exceeds 4.
				if(animCounter > 4) {
					leftPressed = false;
					rightPressed = false;
					animCounter = 0;
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Filled triangle with its apex at (x, y). A white triangle is drawn first, then a smaller one
	 * in color, inset 1 pixel at the apex and base and 2 pixels at the sides. Vertical arrows
	 * point up, or down when flipped; horizontal arrows point right, or left when flipped. Even
	 * heights drop by one so the apex is centred.
	 */
	private static void drawArrow(Graphics g, int x, int y, int height, int color, boolean vertical, boolean flipped) {
		int s = flipped ? -1 : 1;
		if(height % 2 == 0)
			height--;
		g.setColor(0xffffff);
		if(vertical)
			g.fillTriangle(x, y, x - (height >> 1), y + s * (height >> 1), x + (height >> 1), y + s * (height >> 1));
		else
			g.fillTriangle(x, y, x - s * (height >> 1), y - (height >> 1), x - s * (height >> 1), y + (height >> 1));
		g.setColor(color);
		if(vertical)
			g.fillTriangle(x, y + s, x - (height >> 1) + 2, y + s * (height >> 1) - s, x + (height >> 1) - 2, y + s * (height >> 1) - s);
		else
			g.fillTriangle(x - s, y, x - s * (height >> 1) + s, y - (height >> 1) + 2, x - s * (height >> 1) + s, y + (height >> 1) - 2);
	}

	/**
	 * Draws message i centred on the screen, then one to three dots after its right edge. dotFrame
	 * 0 to 9 gives one dot, 10 to 19 two and 20 to 29 three, cycling every 30 calls.
	 */
	private static void drawBusyText(Graphics g, int i) {
		dotFrame = dotFrame % 30;

		int x = 120;
		int y = 160;

		drawStringById(i, g, x, y, 3);

		x += maxLineWidth / 2;

		for(int j = 0; j <= dotFrame / 10; j++) {
			// After each dot, maxLineWidth holds the dot's width, which spaces the next one.
			drawTextString(".", g, x, y, 6);
			x += maxLineWidth;
		}

		dotFrame++;
	}

	/**
	 * Draws the red box from layoutDialog with the message at its top edge, only while hasText is
	 * set.
	 */
	private static void drawDialogFrame(Graphics g) {
		if(hasText) {
			g.setColor(0xff0000);

			g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);

			drawStringById(messageId, g, 120, dialogY - 1, 17);
		}
	}

}
