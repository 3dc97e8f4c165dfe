/**
 * Trophy table and unlock states.
 */
public final class Trophies extends BaseScreen
{
	/**
	 * Must match the number of entries filled in init() and the length of both id tables.
	 */
	private static final int TROPHY_COUNT = 44;

	/** trofeos. */
	public static Level[] trophies = null;

	/**
	 * Indexed in the same order as the trophies array.
	 */
	public static final int[] trophyIds = {
		2162705,
		2162706,
		2162707,
		
		2162708,
		2162709,
		2162710,
		
		2228224,
		2228225,
		
		2162688,
		2162689,
		2162690,
		2162691,
		2162692,
		2228226,
		2228227,
		2228228,
		2228229,
		2228230,
		2228231,
		2228232,
		2228233,
		2228234,
		2228235,
		2228236,
		2228237,
		2228238,
		2228239,
		2228240,
		2228241,
		2228242,
		2228243,
		2228244,
		2162693,
		2162694,
		2162695,
		2162696,
		2162697,
		2162698,
		2162699,
		2162700,
		2162701,
		2162702,
		2162703,
		2162704
	};
	
	/**
	 * Indexed by Level.id; getDescription() also reads the entry minus one for locked top-tier
	 * trophies, so each such text id needs its hint text just before it.
	 */
	public static final int[] trophyTextIds =
	{
		262144,	// 1
		262145,	// 2
		262146,	// 3
		262147,	// 4
		262148,	// 5
		262149,	// 6
		262150,	// 7
		262151,	// 8
		
		262153,
		262156,
		262152,
		262154,
		262155,
		
		262159,
		262163,
		262165,
		
		262160,
		262162,
		262170,
		262166,
		262168,
		
		262157,
		262164,
		262169,
		262167,
		262171,
		262171,
		262171,
		262171,
		262171,
		
		262158,
		262161,
		262173,
		262175,
		262177,
		262179,
		262181,
		262183,
		262185,
		262187,
		262189,
		262191,
		262193,
		262195
	};
	
	/**
	 * Rebuilds all Level objects, so any states loaded earlier are lost; call loadStates()
	 * afterwards.
	 */
	public static void init()
	{
		trophies = new Level[TROPHY_COUNT];
		
		trophies[0] = new Level( 0x0A, 0x00, 0 );
		trophies[1] = new Level( 0x08, 0x00, 0 );
		trophies[2] = new Level( 0x09, 0x00, 0 );
		trophies[3] = new Level( 0x00, 0x01, 0 );
		trophies[4] = new Level( 0x22, 0x02, 0 );
		trophies[5] = new Level( 0x15, 0x00, 1 );
		trophies[6] = new Level( 0x0B, 0x00, 1 );
		trophies[7] = new Level( 0x19, 0x00, 1 );
		trophies[8] = new Level( 0x01, 0x01, 1 );
		trophies[9] = new Level( 0x20, 0x02, 1 );
		
		trophies[10] = new Level( 0x1E, 0x00, 2 );
		trophies[11] = new Level( 0x0D, 0x00, 2 );
		trophies[12] = new Level( 0x1A, 0x00, 2 );
		trophies[13] = new Level( 0x02, 0x01, 2 );
		trophies[14] = new Level( 0x23, 0x02, 2 );
		
		trophies[15] = new Level( 0x10, 0x00, 3 );
		trophies[16] = new Level( 0x1F, 0x00, 3 );
		trophies[17] = new Level( 0x11, 0x00, 3 );
		trophies[18] = new Level( 0x04, 0x01, 3 );
		trophies[19] = new Level( 0x24, 0x02, 3 );
		
		trophies[20] = new Level( 0x0C, 0x00, 4 );
		trophies[21] = new Level( 0x0E, 0x00, 4 );
		trophies[22] = new Level( 0x1B, 0x00, 4 );
		trophies[23] = new Level( 0x03, 0x01, 4 );
		trophies[24] = new Level( 0x21, 0x02, 4 );
		
		trophies[25] = new Level( 0x16, 0x00, 5 );
		trophies[26] = new Level( 0x0F, 0x00, 5 );
		trophies[27] = new Level( 0x13, 0x00, 5 );
		trophies[28] = new Level( 0x05, 0x01, 5 );
		trophies[29] = new Level( 0x25, 0x02, 5 );
		
		trophies[30] = new Level( 0x18, 0x00, 6 );
		trophies[31] = new Level( 0x14, 0x00, 6 );
		trophies[32] = new Level( 0x1C, 0x00, 6 );
		trophies[33] = new Level( 0x06, 0x01, 6 );
		trophies[34] = new Level( 0x26, 0x02, 6 );
		
		trophies[35] = new Level( 0x17, 0x00, 7 );
		trophies[36] = new Level( 0x1D, 0x00, 7 );
		trophies[37] = new Level( 0x12, 0x00, 7 );
		trophies[38] = new Level( 0x07, 0x01, 7 );
		trophies[39] = new Level( 0x27, 0x02, 7 );
		
		trophies[40] = new Level( 0x28, 0x03, -1 );
		trophies[41] = new Level( 0x29, 0x04, -1 );
		trophies[42] = new Level( 0x2A, 0x05, -1 );
		trophies[43] = new Level( 0x2B, 0x06, -1 );
		
		// Always equal after the allocation above; the check only fires if the allocation size is
		// changed separately.
		if( TROPHY_COUNT != trophies.length )
      DebugLog.reportError( "incorrect Thropies[] size. Please fix to: " + TROPHY_COUNT );
	}


	/**
	 * Counts the trophies of a category.
	 * @param group category to count
	 * @param countOnlyUnlocked whether only count unlocked trophies.
	 */
	public static int countUnlocked( final int group, final boolean countOnlyUnlocked )
  {
		int count = 0;

		for( int i = 0; i < trophies.length; i++ ) {
			final Level t = trophies[ i ];

			// With countOnlyUnlocked false this counts every trophy in the group.
			if( t.group == group )
				if( !countOnlyUnlocked || t.state != 0 )
					count++;
		}

		return count;
	}


	/** Counts how many top-level trophies have not been unlocked. */
	public static int countPendingTop()
	{
		int count = 0;

		for( int i = 0; i < trophies.length; i++ )
    {
			final Level t = trophies[ i ];

			if( t.tier == 2 && t.state == 0 )
				count++;
		}

		return count;
	}


	/**
	 * Finds a first-tier trophy of a category
	 * @param group category to search
	 * @param requiredTier position among the category's first-tier trophies
	 * @return instance of the trophy, <code>null</code> if not found.
	 */
	public static Level findByGroup( final int group, final int requiredTier )
	{
    int currentTier = 0;

    for( int i = 0; i < trophies.length; i++ ) {
      final Level l = trophies[i];

      // currentTier counts every trophy of the group, not only tier 0 ones, so requiredTier is a
      // position within the group that must land on a tier 0 entry.
      if( l.group == group ) {
        if( l.tier == 0 ) {
          if( currentTier == requiredTier )
            return l;
        }

        ++currentTier;
      }

    }

		return null;
	}


	/**
	 * Finds the "top" trophy of a category
	 * @param group category to search
	 * @return instance of the trophy, <code>null</code> if not found.
	 */
	public static Level findGold( final int group )
	{
		for( int i = 0; i < trophies.length; i++ )
			if( trophies[ i ].group == group && trophies[ i ].tier == 2 )
				return trophies[ i ];

		return null;
	}


	/**
	 * Finds the "mid" trophy of a category
	 * @param group category to search
	 * @return instance of the trophy, <code>null</code> if not found.
	 */
	public static Level findSilver( final int group )
	{
		for( int i = 0; i < trophies.length; i++ )
			if( trophies[ i ].group == group && trophies[ i ].tier == 1 )
				return trophies[ i ];

		return null;
	}


	/**
	 * Finds the first trophy of a tier
	 * @param requiredTier tier to search
	 * @return instance of the trophy, <code>null</code> if not found.
	 */
	public static Level findByTier( final int requiredTier )
	{
		for( int i = 0; i < trophies.length; i++ )
			if( trophies[ i ].tier == requiredTier )
				return trophies[ i ];

		return null;
	}


	/**
	 * Gets long-description for an obtained trophy.
	 */
	public static String getDescription( final Level t )
	{
		// Unlocked shows the full text; locked top-tier shows the preceding hint text; other
		// locked trophies share text 78.
		if( t.state > 0 )
			return TextRenderer.getText( trophyTextIds[ t.id ] );

		if( t.tier >= 2 )
			return TextRenderer.getText( trophyTextIds[ t.id ] - 1 );

		return TextRenderer.getText( 78 );
	}


	/**
	 * Saves player trophies
	 */
	public static byte[] saveStates()
	{
		// One byte per trophy in array order; loadStates() reads the same layout.
		final byte[]data = new byte[ trophies.length ];

		for( int i = 0; i < data.length; i++ )
			data[ i ] = (byte)trophies[ i ].state;

		return data;
	}


	/**
	 * Loads player trophies
	 */
	public static void loadStates( final byte[]data, int offset )
	{
		// Needs at least trophies.length bytes from offset; states are read back as signed bytes.
		for( int i = 0; i < trophies.length; i++ )
			trophies[ i ].state = data[ offset++ ];
	}


	/**
	 * Locks all trophies
	 */
	public static void resetStates()
	{
		for( int i = 0; i < trophies.length; i++ )
			trophies[ i ].state = 0;
	}


	/**
	 * Unlocks all trophies
	 */
	public static void unlockAll()
	{
		for( int i = 0; i < trophies.length; i++ )
			trophies[ i ].state = 1;
	}


	/**
	 * Gets the index of a trophy
	 */
	public static int indexOf( final Level trophy )
	{
		// Compares references, so only Level objects from this table are found.
		for( int i = 0; i < trophies.length; i++ )
			if( trophies[ i ] == trophy )
				return i;

		return -1;
	}

}
