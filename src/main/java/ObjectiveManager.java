/**
 * Objective state lives in static fields; start() queues objectives on a stack of at most MAX_DEEP
 * entries, and update() restores them one by one through cursor once the current one has no time
 * left.
 */
public final class ObjectiveManager extends BaseScreen
{
	public static final byte MAX_DEEP = 8;
	
	/**
	 * One past the stack index of the objective currently loaded; complete() and fail() write
	 * completedStack[cursor - 1], so cursor must be at least 1 while an objective runs.
	 */
	public static byte	cursor;
	
	/** number of bricks remaining to complete this objective. */
	public static byte	remaining;
	
	/** saved objectives, restored one after another through <code>cursor</code>. */
	public static byte[]	savedCounts		= new byte[ MAX_DEEP ];	
	public static byte[]	savedMinLevels	= new byte[ MAX_DEEP ];
	public static byte[]	savedTargetIds	= new byte[ MAX_DEEP ];
	public static byte[]	savedAltTargetIds	= new byte[ MAX_DEEP ];

	public static int[]	savedPhases		= new int[ MAX_DEEP ];
	public static int[] savedDelays		= new int[ MAX_DEEP ];
	public static boolean[] completedStack = new boolean[ MAX_DEEP ];
	public static int stackSize;
	public static boolean pendingEnd;
	
	public static boolean hit = false;					// fue alcanzado el objetivo secundario al hacer el popup (si debe ocurrir)
	
	/** minimum combo level consecutively required in the same lock. */
	public static byte	minLevel;
	
	/** tile id frequently required to lock an piece. */
	public static byte	targetId;
	
	/** tile id ordered to eliminate. */
	public static byte	altTargetId;
	
	/** ticks before the objective text is shown; 1 waits for the message queue, 0 means running. */
	public static int	phase;

	/** ticks remaining to complete this objective. */
	public static int	delay;

	/** whether the objective has been completed. */
	public static boolean	completed;
	
	public static int cooldown;
	
	
	public static boolean isActive() {
		// Phase 0 with time left is the only state in which counters advance, targets are checked
		// or the objective can end.
		return phase == 0 && delay > 0;    }


  /**
   * Returns the appropriate text prefixed for the dialog.
   * @param longText <tt>true</tt> if a long text is desired, <tt>false</tt> if a short one is desired.
   */
  public static String getText(boolean longText)
  {
	  // An altTargetId other than -1 selects the "eliminate this tile" texts; otherwise the
	  // brick-count texts are chosen by length and by singular or plural.
	  if (altTargetId != -1) {
		  String text = TextRenderer.getText(longText ? 117 : 118);
		  text = TextRenderer.substitute(text, "%1", Tile.colorName(altTargetId, true));
		  return TextRenderer.substitute( text, "%2", GameLogic.formatTime(delay, true, true, false));
	  }else {

		  String text = TextRenderer.getText( longText ? ( remaining > 1 ? 120 : 119 ) : ( remaining > 1 ? 122 : 121 ) ), placeholder, energy;

		  text = TextRenderer.substitute(text, "%1", Integer.toString(remaining));

			// With no target tile the placeholder is removed together with its trailing space, so
			// the sentence does not keep a double space.
			if (targetId == -1) {
			placeholder = "%2 ";
			energy = "";
			}
			else {
			placeholder = "%2";
    		energy = Tile.colorName(targetId, remaining > 1);
			}

		text = TextRenderer.substitute(text, placeholder, energy);
		text = TextRenderer.substitute(text, "%3", Integer.toString(minLevel));
		return		TextRenderer.substitute(text, "%4", GameLogic.formatTime(delay, true, true, longText));
	  }

	
  }


  /**
   * Advances the objective counter if the piece locked required the energy and level combo.
   */
  public static void advanceCounter() 
  {
    // A lock counts only if it used the target tile (or any tile when targetId is -1) and selected
    // at least minLevel pieces.
    if( isActive() && ( ( targetId == -1 || ( Board.lastIndex == targetId && Board.lastIndex != -1 ) ) && Board.selectedCount >= minLevel ) )
    {
      // Guards against decrementing past zero when locks arrive after completion but before delay
      // is cleared.
      if( remaining > 0 )
      {
        --remaining;

        if( remaining == 0 )
          complete();
      }
    }

  }

  /**
   * check if an secondary objective was putted
   */
  public static void onTargetHit(int index) {
	  // While an elimination objective runs, eliminating any other tile ends it as failed; the
	  // right tile only marks hit, and success is decided when the timer runs out.
	  if (isActive() && altTargetId != -1 && index != altTargetId) {
		  fail();
	 }else if (isActive() && altTargetId != -1 && index == altTargetId)
	  hit = true;
  }
  
  /**
   * Internal method.
   * It is invoked when the objective is completed.
   */
  private static void complete() 
  {
	// Zeroing delay makes isActive() false, so no further lock or hit can complete or fail this
	// objective twice.
	delay = 0;
	// Relies on cursor already being advanced past the objective that update() restored.
	completedStack[cursor - 1] = true;
    completed = true;

    if(GameLogic.currentPiece != null && GameLogic.currentPiece.tier == 0)
        TransitionEffect.start(GameLogic.currentPiece.id, -1, ImageBank.pageIndex);
    else Popup.showStartPopup();
    GameLogic.itemCooldown = 0;
    GameLogic.spawnItem();
    hit = false;
  }
  
  
  /**
   * Ends the objective as failed; the particle spawn waits in update() until the end popup closes.
   */
  private static void fail()
  		{
	  delay = 0;
	   completedStack[cursor - 1] = false;
	  completed = false;
	  // Consumed by update() only after Popup.isActive() turns false.
	  pendingEnd = true;
	  Popup.showEndPopup();
	  hit = false;
  		}

  
  public static void update() {
	  if (cooldown > 0) cooldown--;
	  // While bonusWeights() returns true the whole update is skipped, including
	  // cooldown-independent timers.
	  if (GameLogic.isFinished()) return;
	  
	if( pendingEnd && !Popup.isActive() )
    {
	    int count = 0;
	    // Outside bonus mode no particles are spawned; in mode 5 the count is fixed at 1.
	    if ( GameLogic.bossLevel	 )
	    {
	       count = GfxUtil.randomRange(0, 3);
	       if (GameLogic.mode == 5)
	    	   count = 1;
	    }

		GameLogic.spawnEffect(count);
		pendingEnd = false;
    }

	if (phase > 1) {
		// While a popup, transition or intro is on screen, the countdown is held at 22 so the text
		// appears about 20 ticks after they end.
		if (phase < 22) {
			boolean test = Popup.isActive()
							|| TransitionEffect.isActive()
							|| GameLogic.clearTimer > 0;
			if (test)
				phase = 22;
		}
		phase--;
		// The text is queued exactly once, on the tick phase reaches 1; phase then waits at 1
		// until the message queue drains.
		if (phase == 1) {
			String text = getText(true);
			DebugLog.check(text != null, "objetive without text!");
			StoryScript.pushMessage(text);
		}
	} else if (phase == 1 && StoryScript.getQueueSize() == 0) {
		cooldown = 44;
		phase--;
	}else if(delay > 0) {
		if (--delay == 0) {		
			// A timeout counts as success only for an elimination objective whose target was hit,
			// or whose id is negative.
			if (altTargetId != -1 && (altTargetId < 0 || hit))	
			complete();
			else
			fail();
		}
	}else if (cursor < stackSize) {
		 restore(cursor);
		 cursor++;     
	}

  }
  
  private static void reset() { 
	  remaining = 0;
	  minLevel = 0;
	  targetId = -1;
	  altTargetId = -1;

	 phase = 0;
	 delay = 0;
	 completed = false;
  }

  /**
   * Starts/reinitializes a new objective.
   * @param remaining number of bricks remaining to complete this objective.
   * @param minLevel minimum combo level consecutively required in the same lock.
   * @param targetId tile id frequently required to lock an piece.
   * @param phase ticks before the objective text is shown.
   * @param delay ticks allowed to complete the objective.
   */
  public static void start( int remaining, int minLevel, int targetId, int altTargetId, int phase, int delay ) {
	  // Values are narrowed to byte; arguments outside -128..127 wrap.
	  ObjectiveManager.remaining  = (byte) remaining;
	  ObjectiveManager.minLevel	= (byte) minLevel;
	  // On retries the target ids are rotated by the retry count modulo speedLevel - 1, e.g. id 2,
	  // 3 retries, speedLevel 5 gives (2 + 3) % 4 = 1; -1 stays -1.
	  ObjectiveManager.targetId	= (byte) (targetId != -1 && GameLogic.retries > 0 ? (targetId + GameLogic.retries) % (GameLogic.colors - 1) : targetId);	
	  ObjectiveManager.altTargetId	= (byte) (altTargetId != -1 && GameLogic.retries > 0 ? (altTargetId + GameLogic.retries) % (GameLogic.colors - 1) : altTargetId);	
	  ObjectiveManager.phase		= phase;
	  ObjectiveManager.delay		= delay;
	  ObjectiveManager.completed	= false;
		// adjusts the time limit to the difficulty
		if ( GameLogic.difficulty == 0)
		{
	 // Difficulty 0 adds 110 ticks to count objectives; difficulty 2 adds them to elimination
	 // objectives and removes them from others, keeping at least 110.
	 if (ObjectiveManager.altTargetId < 0)
	   ObjectiveManager.delay +=  110;
		}else if ( GameLogic.difficulty == 2)
		{
		 if (ObjectiveManager.altTargetId >= 0)
			ObjectiveManager.delay +=  110;
		 else
			ObjectiveManager.delay = Math.max(110, ObjectiveManager.delay - 110);
		}
		
	// The objective is only saved here, then the live fields are cleared; it becomes active when
	// update() restores it.
	push();
	reset();
  }

  private static void push() {
		// The check reports overflow but indexing still follows, so more than MAX_DEEP starts go
		// past the arrays.
		DebugLog.check(stackSize < MAX_DEEP, "objetive stack overflow");
    	savedCounts[stackSize] 		 	= remaining;
	    savedMinLevels[stackSize] 		= minLevel;
	    savedTargetIds[stackSize] 		= targetId;
	    savedAltTargetIds[stackSize] 	= altTargetId;
	    savedPhases[stackSize] 			= phase;
	    savedDelays[stackSize] 			= delay;
	    completedStack[stackSize] 		= false;
	  
	    stackSize++;
  }

  // loads the saved objective at index; resets and returns false if there is none
  private static boolean restore(int index) {
	  if (stackSize == 0 || index >= stackSize) {
		reset();
		return false;  
	}

	remaining = savedCounts[index];	 
	minLevel = savedMinLevels[index];
	targetId = savedTargetIds[index];
	altTargetId = savedAltTargetIds[index];
	phase = savedPhases[index]; 	
	delay = savedDelays[index];	  
	completed = completedStack[index];
	return true;
  }
  
  	public static void clearAll() {
		cursor = 0;
	 	stackSize = 0;
	 	pendingEnd = false;
	 	reset();
  	}

  	/**
  	 * True if any queued objective, restored or not, is not marked completed.
  	 */
  	public static boolean hasIncomplete() {
   		boolean bloqueado = false;
    	for (int i=0; i < stackSize; i++) bloqueado = bloqueado || !completedStack[i];
    	return bloqueado;
  	}
  	
}
