/*
 * A paged help screen. enter resets page and scroll, picks 16 pages in mode 0 or 9 otherwise, and
 * loads images; exit releases them. handleInput runs each tick: it turns pages or scrolls, redraws
 * through render, and on back pops the navigator. render draws the frame, title and page heading,
 * an optional illustration chosen through keyToAction, the wrapped scrollable body via renderText,
 * and the page counter. All state is static and shared, and setMode must precede enter because
 * enter reads screenMode to size pageCount.
 */
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends BaseScreen {

	/**
	 * 0 selects the first block of pages; any other value shifts every text id and keyToAction
	 * index by 16.
	 */
	private static int screenMode;

	private static int pageIndex;
	private static int pageCount;

	private static String[] lines;
	private static int scrollOffset;

	public static void enter() {
		MusicPlayer.pausePlayback();

		pageIndex = 0;
		scrollOffset = 0;
		// Mode 0 covers keyToAction indices 0..15; the other mode covers 16..24.
		pageCount = screenMode == 0	? 16	: 9;
		LoadingController.loadImages();
	}


	/**
	 * Restarts at page 0 without touching pageCount, which only enter sets.
	 */
	public static void setMode( final int screenMode ) {
		ListScreen.screenMode = screenMode;
		ListScreen.pageIndex = 0;
		scrollOffset = 0;

		lines = null;
	}


	public static void exit() {
		LoadingController.releaseImages();
	}


	/**
	 * Input.isPressed takes key masks; page turns wrap at both ends, scrolling up stops at 0, and
	 * scrolling down is capped later by renderText.
	 */
	public static void handleInput() {
		if( Input.isPressed( 2064 ) ) {
			pageIndex++;
			scrollOffset = 0;

			// For example, with 9 pages, pressing next on index 8 gives 9, which wraps to 0.
			if( pageIndex == pageCount )
				pageIndex = 0;

			lines = null;
		}

		if( Input.isPressed( 520 ) ) {
			pageIndex--;
			scrollOffset = 0;

			if( pageIndex == -1 )
				pageIndex = pageCount - 1;

			lines = null;
		}

		if( Input.isPressed( 8196 ) )
			scrollOffset++;

		if( Input.isPressed( 130 ) ) {
			scrollOffset--;
			if( scrollOffset < 0 )
				scrollOffset = 0;
		}

		// Drawing happens before the back check, so a final frame is rendered even on the tick
		// that leaves.
		render( screenGraphics );


		if( Input.isPressed( 524288 ) ) {
          	   Navigator.goBack();
	// Navigator.goBack has already popped, so this reads the screen being returned to: values 10
	// and 17 reopen a menu screen, and anything else resumes the music paused in enter.
	if( Navigator.stack[Navigator.top] ==  10)
		               MenuScreen2.openScreen( 3, false );
	else if( Navigator.stack[Navigator.top] == 17 )
		               MenuScreen2.openScreen( 16, false );
	else
            		   MusicPlayer.resumePlayback();
		}

	}

	 /**
	  * Illustration kinds switched on in render; ACTION_NULL pages have no picture and their text
	  * starts at 115.
	  */
	 private static final int ACTION_NULL = -1;
	 private static final int ACTION_TILES = 0;
	 private static final int ACTION_BUTTONS = 1;
	 private static final int ACTION_LASER = 2;
	 private static final int ACTION_LASERS = 3;
	 private static final int ACTION_CORROSION = 4;
	 private static final int ACTION_SALVATION = 5;
	 private static final int ACTION_PLASMA = 6;
	 private static final int ACTION_DESCENT = 7;
	 private static final int ACTION_FIRST_AID = 8;
	 private static final int ACTION_INVISIBILITY = 9;
	 private static final int ACTION_PANIC = 10;
	 private static final int ACTION_COMBO = 11;
	 private static final int ACTION_FORMATION = 12;
	 private static final int ACTION_ENERGIES = 13;

	 /** illustration drawn above the text of each page. */
	  public static final int[] keyToAction =
 	 	{ /* 0 */ 	ACTION_NULL, /* 1 */ ACTION_TILES, /* 2 */ ACTION_COMBO, /* 3 */ ACTION_FORMATION, /* 4 */ ACTION_PANIC, /* 5 */ ACTION_NULL,
	 	  /* 6 */ 	ACTION_NULL, /* 7 */ ACTION_NULL, /* 8 */ ACTION_NULL, /* 9 */ ACTION_NULL, /* 10 */ ACTION_NULL, /* 11 */ ACTION_NULL,
	 	  /* 12 */ 	ACTION_NULL, /* 13 */ ACTION_NULL, /* 14 */ ACTION_NULL, /* 15 */ ACTION_NULL, /* 16 */ ACTION_ENERGIES, /* 17 */ ACTION_BUTTONS,
	 	  /* 18 */ 	ACTION_CORROSION, /* 19 */ ACTION_LASERS, /* 20 */ ACTION_LASER, /* 21 */ ACTION_SALVATION,  /* 22 */ ACTION_INVISIBILITY,  /* 23 */ ACTION_FIRST_AID,
	 	  /* 24 */ 	ACTION_DESCENT, /* 25 */ ACTION_PLASMA};
	  private static void render( final Graphics g ) {
		ScreenRenderer.drawBackground( g );
		ScreenRenderer.drawScreenFrame( g );


		// Title text 134 for mode 0, 135 otherwise.
		ScreenRenderer.drawTitle( g, screenMode == 0 ? 134 : 135 );


		// The same offset feeds the heading id, the body id and the keyToAction index: mode 1 page
		// 2 gives index 18, ACTION_CORROSION, and heading 65554.
		final int textOffset = screenMode == 0 ? 0	: 16;

		TextRenderer.setFont( 0 );
		TextRenderer.setPalette( 1 );
		TextRenderer.drawText( g, 65536 + textOffset + pageIndex, 120, 95, Graphics.HCENTER | Graphics.TOP );

		int rightMargin = 232;
		final int offsetY1 = 115;
		final int tileSize = ImageBank.panelLayer.getFrameWidth( 0, 0 );
		// Two and a half tiles, e.g. 50 for a 20-pixel tile; it later pushes text below the
		// two-row COMBO and FORMATION pictures.
		final int buttonWidth = tileSize + tileSize + ( tileSize >> 1 );
		int offsetY2 = offsetY1;

      	 	if( keyToAction[ pageIndex + textOffset ] != ACTION_NULL ) {
			final int spacing = tileSize >> 1;

			switch( keyToAction[ pageIndex + textOffset ] ) {
        case ACTION_TILES: {
			// Centres maxLevel tiles with half-tile gaps: tileSize 20 and maxLevel 4 give a row
			// 110 wide, so x starts at 65.
			int x =  240 / 2 - (tileSize * Tile.maxLevel +  spacing * ( Tile.maxLevel - 1 ) ) / 2;
			for( int i = 0; i < Tile.maxLevel; i++ ) {
			final int index = Tile.tileVariants[ i ];
			ImageBank.panelLayer.setCurrentImage( index );
			ImageBank.panelLayer.paintGroup( g, 0, x, offsetY1, 0 );
			x += tileSize + spacing;
			  }
			break;
        }
  case ACTION_BUTTONS: {
			int x =  240 / 2 - (tileSize * Tile.maxLevel +  spacing * ( Tile.maxLevel - 1 ) ) / 2;

			for( int i = 0; i < Tile.maxLevel; i++ ) {
				ImageBank.buttonLayer.paintGroup( g, i, x, offsetY1, 0 );
				x += tileSize + spacing;
			}

		break;
  }

	 case ACTION_LASER:
	 case ACTION_CORROSION:
	 case ACTION_PLASMA:
	 case ACTION_DESCENT: {
		 // ACTION_LASER keeps the default ACTION_SALVATION slot; the other three use their own
		 // constant as the Tile.buttonFrames index.
		 int slot = ACTION_SALVATION;
		 if(keyToAction[pageIndex + textOffset] == ACTION_CORROSION)
			 slot = ACTION_CORROSION;
		 else if(keyToAction[pageIndex + textOffset] == ACTION_DESCENT)
			 slot = ACTION_DESCENT;
		 else if(keyToAction[pageIndex + textOffset] == ACTION_PLASMA)
			 slot = ACTION_PLASMA;

		 ImageBank.buttonLayer.paintGroup( g, Tile.buttonFrames[ slot ], 240 / 2 - spacing, offsetY1, 0 );
  		 break;
	 }

	 case ACTION_LASERS: {
		 // Centres two tiles plus one gap.
		 final int x = 240 / 2 - ( tileSize * 2 + spacing ) / 2;
		 ImageBank.buttonLayer.paintGroup( g, Tile.buttonFrames[ 2 ], x, offsetY1, 0 );
		 ImageBank.buttonLayer.paintGroup( g, Tile.buttonFrames[ 3 ], x + ( tileSize + spacing ), offsetY1, 0 );
		 break;
	 }

	 case ACTION_SALVATION:
		 ImageBank.frameLayer.paintGroup( g, 3, 240 / 2 - spacing, offsetY1, 0 );
		 break;
	 case ACTION_FIRST_AID:
		 ImageBank.borderLayer.paintGroup( g, 3, 240 / 2 - spacing, offsetY1, 0 );
		 break;
	 case ACTION_INVISIBILITY:
		 ImageBank.cursorLayer.paintGroup( g, 3, 240 / 2 - spacing, offsetY1, 0 );
		 break;
	 case ACTION_PANIC:
		 // Drawn at the left edge; the PANIC branch below moves the text to x 40 with a narrower
		 // margin.
		 ImageBank.tipLayer.paintGroup( g, 0, 4, offsetY1, 0 );
		 break;

		 case ACTION_COMBO: {
			int x = 240 / 2 - tileSize * 6 / 2;

			ImageBank.panelLayer.setCurrentImage( 0 );
			ImageBank.panelLayer.paintGroup( g, 11, x, offsetY1, 0 );
			x += tileSize * 3;

			ImageBank.panelLayer.setCurrentImage( 1 );
			ImageBank.panelLayer.paintGroup( g, 13, x, offsetY1, 0 );
		break;
		 }

	 case ACTION_FORMATION: {
		ImageBank.panelLayer.setCurrentImage( 0 );
		int x1 = 240 / 2 - tileSize * 6 / 2;
		ImageBank.panelLayer.setCurrentImage( 0 );
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1, 0 );
		x1 += tileSize;
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1, 0 );
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1 + tileSize, 0 );
		x1 += tileSize;
		ImageBank.panelLayer.paintGroup( g, 11, x1, offsetY1, 0 );
		x1 += tileSize + tileSize;
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1 + tileSize, 0 );
		x1 += tileSize;
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1, 0 );
		ImageBank.panelLayer.paintGroup( g, 0, x1, offsetY1 + tileSize, 0 );

		break;
	 }

		case ACTION_ENERGIES: {
			final int width = ImageBank.panelLayer.getFrameWidth( 0, 0 );
			final int gap = width >> 1;
		    int x1 = 240 / 2 - (width * 5 + gap * 4) / 2;

		    // Draws maxLevel - 1 icons, the first with frame 0 and the rest with frame j; the
		    // centring assumes five, which matches when maxLevel is 6.
		    for( int j = 5; j < Tile.maxLevel + 4; j++ ) {
		      ImageBank.buttonLayer.paintGroup( g, j == 5 ? 0 : j , x1, offsetY1, 0 );
		      x1 += width + gap;
		    }

			break;
		}

		default:
			break;
   }

			// Any illustration moves the body text down to 147.
			offsetY2 = 147;
		}

		// Ajuste de textos mas largo que los iconos
		int anchor = Graphics.HCENTER | Graphics.TOP;
		int textX = 240 / 2;
		// The first mode-0 page is left-aligned at x 4 instead of centred.
		if( pageIndex + textOffset == 0 ) {
			anchor = Graphics.LEFT | Graphics.TOP;
			textX = 4;
		}
		else if( keyToAction[ pageIndex + textOffset ] == ACTION_COMBO )
			offsetY2 = offsetY1 + buttonWidth;
		else if( keyToAction[ pageIndex + textOffset ] == ACTION_FORMATION )
			offsetY2 = offsetY1 + buttonWidth;
		else if( keyToAction[ pageIndex + textOffset ] == ACTION_PANIC ) {
			anchor = Graphics.LEFT | Graphics.TOP;
			rightMargin -= 36;
			textX = 40;
			offsetY2 = offsetY1;
		}


		// The height 300 - offsetY2 keeps the body above the page counter at 310.
		renderText( g, textOffset, rightMargin, offsetY2, anchor, textX, 300 - offsetY2 );
		TextRenderer.setFont( 0 );
		// One-based counter, e.g. "3/9".
		TextRenderer.drawText( g, (pageIndex + 1) + "/" + pageCount, 240 / 2, 310, Graphics.HCENTER | Graphics.VCENTER );

		ImageBank.backdropLayer.paintGroup( g, 4, 80, 310, 0 );
		ImageBank.backdropLayer.paintGroup( g, 5, 160, 310, 0 );

		TitleRenderer.drawItemIcons(g, -1, -1,  -1, 4 );
	}

	/**
	 * The body is rewrapped to rightMargin on every frame. When it overflows, two line slots are
	 * reserved for the scroll arrows, so maxLinesOnScreen - 2 lines are shown starting at
	 * scrollOffset.
	 */
	private static void renderText( final Graphics g, final int textOffset, final int rightMargin, final int top, final int anchor, final int x, final int h ) {

		TextRenderer.setPalette( 0 );

		lines = TextRenderer.wrap( TextRenderer.getText( 65562 + textOffset + pageIndex ), rightMargin );

		final int maxLinesOnScreen = h / ( TextRenderer.getLineHeight() + TextRenderer.getLineSpacing() );
		final int lastScrollOffset = lines.length - ( maxLinesOnScreen - 2 );

		// Caps scrollOffset at lastScrollOffset, so down-presses past the end have no effect.
		scrollOffset = Math.min( scrollOffset, lastScrollOffset ); 
      
		if( lines.length > maxLinesOnScreen ) {
			int y = top + ( TextRenderer.getLineHeight() >> 1 );

			
			// The up arrow (frame 10) appears only when lines are hidden above.
			if( scrollOffset > 0 && scrollOffset <= lastScrollOffset )
        ImageBank.backdropLayer.paintGroup( g, 10, 240 / 2, y, 0 );


			// + binds tighter than >>, so this adds half of one line step.
			y += ( TextRenderer.getLineSpacing() + TextRenderer.getLineHeight() >> 1 );

			// Also stops when the wrapped lines run out.
			for( int i = 0; i < maxLinesOnScreen - 2 && scrollOffset + i < lines.length; i++ ) {
				TextRenderer.drawText( g, lines[ scrollOffset + i ], x, y, anchor );
				y += TextRenderer.getLineHeight() + TextRenderer.getLineSpacing();
			}

			y += ( TextRenderer.getLineSpacing() + TextRenderer.getLineHeight() >> 1 );

			// The down arrow (frame 11) appears only while more lines remain below.
			if( scrollOffset >= 0 && scrollOffset < lastScrollOffset )
			ImageBank.backdropLayer.paintGroup( g, 11, 240 / 2, y, 0 );

		}
		else
			TextRenderer.drawLines( g, lines, x, top, anchor );
	}

}
