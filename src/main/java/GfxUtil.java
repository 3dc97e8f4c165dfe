import java.util.Random;

import javax.microedition.lcdui.Graphics;

	public final class GfxUtil extends BaseScreen
	{
		public static Random random = new Random();
		
	public static int clipDepth;
  /**
   * Each pushClip uses four slots, so eight nested clips fit.
   */
  public static int[] clipStack = new int[ 32 ];


  public static void pushClip( final Graphics g )
  {
    if( clipDepth + 4 > clipStack.length )
      DebugLog.reportError( "CLIP STACK FULL!!!" );

    clipStack[ clipDepth++ ] = g.getClipX();
    clipStack[ clipDepth++ ] = g.getClipY();
    clipStack[ clipDepth++ ] = g.getClipWidth();
    clipStack[ clipDepth++ ] = g.getClipHeight();
  }

  public static void popClip( final Graphics g )
  {
    if( clipDepth - 4 < 0 )
      DebugLog.reportError( "CLIP STACK EMPTY!!!" );

    final int h = clipStack[ --clipDepth ];
    final int w = clipStack[ --clipDepth ];
    final int y = clipStack[ --clipDepth ];
    final int x = clipStack[ --clipDepth ];

    // A null Graphics still pops the entry, keeping the stack balanced.
    if( g != null )
      g.setClip( x, y, w, h );
  }

  
	/**
	 * Maps the full signed int range onto [min, max): nextInt() is shifted to 0..2^32-1 in a long,
	 * scaled, then divided by 2^32, so max is never reached.
	 */
	public static int randomRange(int minNumber, int maxNumber)
		  {
		        return (int)(minNumber + (((random.nextInt() - (long) Integer.MIN_VALUE) * (maxNumber - minNumber)) / 4294967296L));
		    	 
	 	   }

/**
 * Gets the application version.
 */
public static String getVersion()	{
	return BaseScreen.midlet.getAppProperty( "MIDlet-Version" ).trim();
}


  /**
   * Fills the screen with a specified color.
   * @param g Graphics object to use.
   * @param color the color as 0xRRGGBB.
   */
	public static void fillScreen(Graphics g, int color)	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

  /** Lookup table in 5-degree steps, scaled by 1000. */
  public static final int[] cosTable = new int[]
	{1000, 996, 984, 965, 939, 906, 866, 819, 766, 707, 642, 573, 500, 422, 342, 258, 173, 87, 0};


  /**
   * Fixed-point table lookup of an angle in degrees.
   */
  public static int sin( final int angle )
  {
		// Java's % keeps the sign, so negative angles are shifted into 0..359.
		final int m = (angle - 90) % 360;
    int a = m < 0 ? m + 360 : m;

    // The table holds cosines, so the angle is measured from 90 degrees: 30 reads entry 12, 500.
    // Results are scaled by 1000 and truncated to 5-degree steps.
    if( a < 90 )
      return cosTable[ a / 5 ];

    if( a < 180 )
      return -cosTable[ ( 180 - a ) / 5 ];

    if( a < 270 )
      return -cosTable[ ( a - 180) /5];

    if( a < 360 )
      return cosTable[ ( 360 - a ) / 5 ];

    return 1;
  }


  /**
   * Same lookup shifted by 90 degrees.
   */
  public static int cos( final int a ) {
    return sin( a + 90 );
  }
  

	// CUENTA: red = (r_A * (100-x) + R_B * x) / 100
	public static int blendColor( final int a, final int b, final int p ) {
		int fr = 0, fg = 0, fb = 0;
		final int ar = ( a & 0x00FF0000 ) >> 16,
		ag = ( a & 0x0000FF00 ) >> 8,
		ab = a & 0x000000FF,
		br = ( b & 0x00FF0000 ) >> 16,
		bg = ( b & 0x0000FF00 ) >> 8,
		bb = b & 0x000000FF;

    fr = ( ar * ( 100 - p ) + br * p ) / 100;
    fg = ( ag * ( 100 - p ) + bg * p ) / 100;
    fb = ( ab * ( 100 - p ) + bb * p ) / 100;

    // Out-of-range p can push channels below zero or above 255; both are forced to 255.
    fr = fr < 0 ? 255 : fr;
    fg = fg < 0 ? 255 : fg;
    fb = fb < 0 ? 255 : fb;

    fr = fr > 255 ? 255 : fr;
    fg = fg > 255 ? 255 : fg;
    fb = fb > 255 ? 255 : fb;

    return fr << 16 | fg << 8 | fb;
	}
}
