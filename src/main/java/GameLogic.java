/**
 * Holds the whole match state in static fields and runs its rules once per frame for a
 * tile-matching board. startStage resets counters, calls setupStage to derive the rules from
 * stage, slot, mode and difficulty, and then applies mode-specific overrides. update drives
 * gameplay only while result is 0 and the intro counter has reached 66: it runs drops, end checks,
 * per-mode updates, random events, the gauge and objectives. Once finish sets result, update plays
 * the result outro and navigates away. processMatch is where a Board selection becomes score,
 * statistics, combo counts and goal progress. Board, CursorGame and Tile read and write many of
 * these fields, so startStage must run before update.
 */
public class GameLogic extends BaseScreen {

	public static boolean playing = true;
	public static int mode;
	/**
	 * Bit set read by hasFlag and written by addFlag; being a short it keeps bits 0 to 15 only.
	 */
	public static short flags;
	public static boolean storyMode;
	/**
	 * Holds the index last passed to addFlag; startStage sets it back to -1 for a new stage.
	 */
	public static int currentSlot = -1;
	/**
	 * -1 means no tutorial; any other value disables scoring in addScore, stage music and item
	 * spawning in processMatch.
	 */
	public static int tutorialStep = -1;
	public static int difficulty;
	public static boolean bonusUnlocked;
	/**
	 * Picks a countdown of 2 instead of 5 ticks in startCountdown, and the looser swap rule in
	 * trySwap.
	 */
	public static boolean fastMode = true;
	public static boolean hasSlowdown;
	public static boolean itemsEnabled;
	public static boolean twoPlayer;
	public static boolean autoRefill;
	public static boolean sweepCompact;
	public static boolean sweepStrict;
	public static int sweepCountdown;
	public static boolean allowMoves;
	public static int clearTimer;
	public static boolean ownerIndex = true;

	/**
	 * Remaining successful drops before dropForSide turns a path cell into kind 7; reloaded from
	 * periodA, or periodB for remainingB, each time it reaches zero.
	 */
	public static int remainingA;
	public static int remainingB;
	/**
	 * A period of 0 disables the matching kind-7 placement in dropForSide.
	 */
	public static int periodA;
	public static int periodB;
	/**
	 * Number of kind-7 blocks that placePendingBlocks still has to put on empty cells.
	 */
	public static int pendingDrops;

	public static boolean inCombo;
	public static boolean bonusRound;

	public static boolean randomEvents;
	public static int animFrame;
	public static int animLength;

	/**
	 * Minimum group size that floodSelect must report before tryRandomEvent marks the group
	 * pending.
	 */
	public static int lockTurns;
	/**
	 * While above zero, no new drops start; it counts down only on frames without a swap.
	 */
	public static int countdown;
	public static int turnCursor;
	public static boolean tileMoved;

	/**
	 * Set to the colour count when a kind-5 item is placed and lowered once per match; while above
	 * zero, spawnItem places no regular items.
	 */
	private static int moveTimer;
	/**
	 * Also set to the colour count with a kind-5 item; no further kind-5 item is placed until it
	 * returns to zero.
	 */
	private static int moveCooldown;
	public static boolean instantMode;
	/**
	 * Copied into itemCooldown each time an item is placed; 0 stops the weighted item pick from
	 * placing anything.
	 */
	public static int itemInterval;
	public static int itemCooldown;
	public static int bonusCharges;
	public static int specialItemsLeft;
	/**
	 * Eight spawn weights indexed by tile kind: index 1 is rolled on its own, while indexes 1, 5
	 * and the last entry are skipped by the weighted pick.
	 */
	public static int[] bonusWeights;
	public static int level;
	public static int pieceGrace;
	public static int lineGoal;
	/**
	 * Frames of board stillness that mode 3 waits out before deciding the result.
	 */
	public static int settleTimer;
	public static int maxLevel;
	public static boolean allowSpawn = true;
	public static boolean delayedSettle;

	/**
	 * Current spawn side as a Board direction index; tiles come from Board.OPPOSITE_DIR of it.
	 */
	public static int activeSide;

	/**
	 * Set after a slowdown pause starts; the next drop then waits for Board.pendingA to empty and
	 * picks a new side.
	 */
	public static boolean waitingPair;

	/**
	 * Lowered every frame in updateDrops; a slowdown pause can start only once it is at or below
	 * zero.
	 */
	public static int dropDelay;
	public static int dropCounter;
	public static int gravity;

	private static boolean hasDropped;
	public static int forcedDrops;
	public static int scoreBonus;

	/**
	 * Frames gathered toward the next drop on the main side; a drop fires once it reaches
	 * Board.countConnected for that side.
	 */
	public static int dropAccum;
	public static int dropAccumOther;
	/**
	 * Base drop interval in frames, recomputed from gravity each frame in updateDrops.
	 */
	public static int dropStep;
	/**
	 * Counts frames while crowded so that the accumulators advance only every tenth frame.
	 */
	private static int slowTicks;

	// 0 = running, 1 = won, 2 = lost
	public static int result;
	/**
	 * Frame counter for the result sequence in updateResult; 133 or above means the outro is over.
	 */
	public static int resultFrame;

	/**
	 * Frames since the last match; reaching eventInterval calls tryRandomEvent, and eventInterval
	 * 0 turns this off.
	 */
	public static int idleTicks;
	public static int eventCooldown;

	public static int eventInterval = 16;
	// timer, if used (for gameplays with "run for some time")
	public static int timeLimit;
	// goal (for game modes with distance set)
	public static int goalDistance, goalCriterion;
	// target score (-1 means undefined)
	public static int targetScore;

	// scoring
	public static int score;		// regular score
	public static int totalScore;
	public static int prevTotal;
	public static int lineCount;

	/**
	 * Best scores per difficulty 0 to 2: bestScoreA is kept for mode 7 and bestScoreB for mode 8.
	 */
	public static int[] bestScoreB = new int[3], bestScoreA = new int[3];

	public static boolean gaugeEnabled;
	// energy gauge
	public static int gauge;
	public static int gaugeBonus;
	public static int flashTimer;
	// raise this flag if gauge changed
	public static boolean gaugeChanged;

	public static int resultIndex;

	public static boolean gaugeTriggered;
	public static boolean progressEnabled;

	// globals for calculating and showing result of a level
	public static int bonusPoints;
	public static int bonusStep;
	public static int rewardStreak;
	public static boolean progressAlert;
	public static int progressDone, progressGoal, progressShown;

	public static String headerText;


	public static int stage;
	public static int slot;
	public static int maxStage, maxSlot;

	public static boolean bossLevel;
	/**
	 * Level object triggered when its condition is met; startStage and completeSlot fill it via
	 * Trophies.findByTier.
	 */
	public static Level currentPiece;
	public static boolean finalLevel;

	// statistics
	public static int layoutBank = 0, layoutIndex = -1;

	public static int clearedTotal;
	/**
	 * Counts of matches of 8 to 15, 16 to 29, and 30 or more tiles.
	 */
	public static int groupsOf8, groupsOf16, groupsOf30;
	public static int retries;
	public static int bestRun;
	public static int timeElapsed;
	/**
	 * Tiles cleared per colour index, sized to Tile.colorCount and indexed by Board.lastIndex in
	 * processMatch.
	 */
	public static int[] rowCounts;
	public static int playTime;
	public static int chainCount;
	public static int colors;

	public static int[] stageLimits = {10,10,10,10,10,10};


	/**
	 * Climbs to 66 in updateIntro; gameplay in update runs only once it has reached 66.
	 */
	public static int introFrames;
	public static int introMode;
	public static byte[] introAnim = AnimationUtil.createState();
	public static byte[] gaugeAnim = AnimationUtil.createState();
	public static boolean useFixedPopup;
	public static int popupId;
	public static int meterValue;
	public static boolean hintShown = true;
	public static boolean flagA, flagB;

	public static int topLineType;
	public static String topLineText;
	public static int bottomLineType;
	public static String bottomLineText;

	public static boolean hasSlowdownFlag;

	public static byte[] releaseAnim = AnimationUtil.createState();
	public static byte[] resultAnim = AnimationUtil.createState();
	public static byte[] winArrowAnim = AnimationUtil.createState();
	public static byte[] winAnim = AnimationUtil.createState();

	private static int outroFrame;
	public static boolean musicPending;
	public static int storyTrack = 0;
	public static int storyAltTrack = 0;
	/**
	 * Colour count seen by updateEndlessMode on its last call, used to notice when the count
	 * changes.
	 */
	private static int lastColorCount = 0;

	public static void init() {
		// Same as resetState; kept as a separate entry point.
		resetState();
	}

	public static void clearTotalScore() {
		totalScore = 0;
	}

	public static void setStageSlot(int stage, int slot)
	{
		GameLogic.stage=stage;
		GameLogic.slot=slot;
	}

	public static void resetState()
	{
		// The three addFlag calls also leave currentSlot at 2, the last index given. maxLevel 1
		// lets setLevel select only level 0 until more is reached.
		flags=0;
		maxLevel = 1;
		addFlag(0);
		addFlag(3);
		addFlag(2);
		for (int i=0;i<3;i++)
		{
			bestScoreA[i]=0;
			bestScoreB[i]=0;
		}
	}

	public static boolean hasFlag(int index)
	{
		// Tests one bit of flags; for example, index 3 checks mask 8.
		if ((flags&(1<<index))!=0)
			return true;
		else
			return false;
	}

	public static void addFlag(int index)
	{
		// The compound assignment narrows back to short, so indexes of 16 and above set nothing.
		flags |= (1<<index);

		currentSlot = index;

	}
	public static void setDifficulty(int level)
	{
		difficulty=level;
	}

	/**
	 * mod3 also resets retries and the combo state. isNewStage false keeps the score, statistics
	 * and layout and only reapplies the per-mode rules, as updateBattleMode does when it switches
	 * mode mid-level.
	 */
	public static void startStage(boolean mod3, boolean isNewStage)
	{
		if(isNewStage) {
			// Story slot 7 is the boss level; slot index 63 (stage 7, slot 7) is the final level,
			// which runs updateBattleMode.
			bossLevel = (slot == 7 && storyMode);
			currentPiece = null;
			finalLevel = (getSlotIndex() == 63 && storyMode);
			layoutIndex = -1;
			layoutBank = 0;

			if (mod3) {
				retries = 0;
				inCombo = false;
				bonusRound = false;
			}

			score = 0;
			lineCount = 0;
			clearedTotal = 0;
			groupsOf8 = 0;
			groupsOf16 = 0;
			groupsOf30 = 0;
			bestRun = 0;
			timeElapsed = 0;
			chainCount = 0;
			// Must be allocated before any processMatch call, because that method indexes it by
			// colour.
			rowCounts = new int[Tile.colorCount];
			playTime = 0;
			currentSlot = -1;
		}

		if(isNewStage) {
			// Created here because setupStage, called further down, writes weights into it.
			bonusWeights = new int[8];
			itemInterval = 0;
			bonusCharges = 0;
			specialItemsLeft = 0;
			itemCooldown = 0;
			periodA = 0;
			periodB = 0;
			pendingDrops = 0;
			timeLimit = 0;
			goalDistance = -1;
			goalCriterion = -1;
			targetScore = -1;
			scoreBonus = 0;
			dropCounter = 0;
			slowTicks = 0;
			dropAccum = 0;
			dropAccumOther = 0;
			dropStep = 0;
			activeSide = 1;
			countdown = 0;
			tileMoved = false;
			waitingPair = false;
			hasDropped = false;
			result = 0;
			resultFrame = 0;
			idleTicks = 0;
			eventCooldown = 0;
			introFrames = 0;
			hasSlowdownFlag = false;
			progressEnabled = true;
			progressDone = 0;
			progressGoal = 0;
			progressShown = 0;
			headerText = null;
			bonusStep = 0;
			rewardStreak = 0;
			progressAlert = false;
			bonusPoints = 0;
			topLineType = -1;
			topLineText = null;
			bottomLineType=-1;
			bottomLineText=null;
			gaugeEnabled = true;
			gauge = 0;
			gaugeTriggered = false;
			gaugeBonus = 0;
			flashTimer = 0;
			ObjectiveManager.clearAll();
			musicPending = true;
			outroFrame = 0;
			Tile.layout = 3;
			eventInterval = 16;
		}
		// These fields are reset on every call, including a mode switch within a level.
		dropDelay = 100;
		settleTimer = 0;

		twoPlayer = false;
		autoRefill = false;
		sweepCompact = false;
		sweepStrict = false;
		sweepCountdown = 0;

		randomEvents = false;

		animFrame = 0;
		animLength = 30;
		forcedDrops = 0;
		moveTimer=0;
		moveCooldown=0;
		instantMode=false;
		allowMoves=true;
		clearTimer = 0;
		Tile.allowInput=true;
		Board.columnsDirty = false;
		if (isNewStage) {
			Board.resetState(true, true);
			// setupStage fills periodA and periodB, so the remaining counters can only be loaded
			// after it.
			setupStage();
			if (storyMode && slot == 0 && retries == 0) {
				StageLog.begin(stage);
			}
			remainingA = periodA;
			remainingB = periodB;
		} else {
			Board.resetState(true, false);
		}
		allowSpawn = true;
		delayedSettle = false;
		itemsEnabled = true;
		lockTurns = 3;
		hasSlowdown = false;
		// A combo stage drops one colour, never below 3, and marks a bonus round.
		if (isNewStage && inCombo) {
			colors = Math.max(colors - 1, 3);
			bonusRound = true;
		}
		// Runs after setupStage so that these per-mode settings override the values it derived.
		switch (mode) {
		case 0:
			Board.direction = 2;
			if (isNewStage && !storyMode) {
				Layouts.load(0, getSlotIndex() % 16);
			}
			if (slot == 6 && !storyMode) {
				currentPiece = Trophies.findByTier(3);
			}
			break;
		case 1:
			hasSlowdown = true;
			if (isNewStage) {
				Board.refillPath(activeSide, 4);
			}
			if (slot == 6 && !storyMode) {
				currentPiece = Trophies.findByTier(5);
			}
			break;
		case 2:
			twoPlayer = true;
			Board.direction = 2;
			if (isNewStage && !storyMode) {
				Layouts.loadPuzzle(getSlotIndex() % 9);
			}
			if (slot == 6 && !storyMode) {
				currentPiece = Trophies.findByTier(4);
			}
			break;
		case 3:
			eventInterval = 0;
			gaugeEnabled = false;
			progressEnabled = false;
			allowSpawn = false;
			itemsEnabled = false;
			Board.direction = 2;
			if (isNewStage) {
				Layouts.loadLines(level);
			}
			Tile.layout = 2;
			if (level == 9 && !storyMode) {
				currentPiece = Trophies.findByTier(6);
			}
			break;
		case 4:
			gaugeEnabled = false;
			allowSpawn = false;
			// Row 0 of mode 4 gets timeLimit -1 from setupStage, so it shows no progress bar.
			if (timeLimit <= 0) {
				progressEnabled = false;
			}
			itemsEnabled = false;
			autoRefill = true;
			sweepCompact = false;
			sweepStrict = true;
			Board.columnsDirty = true;
			Board.rowsDirty = true;
			Board.allowShrink = true;
			// Refills first, so placePendingBlocks can only use cells that are still kind 0
			// afterwards.
			refillBoard();
			Board.assignOwner(2);
			placePendingBlocks();
			break;
		case 5:
			gaugeEnabled = false;
			delayedSettle = true;
			hasSlowdownFlag = true;
			break;
		case 6:
			randomEvents = true;
			Tile.allowInput = false;
			allowMoves = false;
			Board.rowsDirty = true;
			break;
		case 8:
			progressEnabled = false;
			break;
		default:
			break;
		}
		if (storyMode && layoutIndex >= 0) {
			Layouts.loadScripted(layoutBank, layoutIndex, mode == 2);
		}
		if (isNewStage) {
			if (tutorialStep != -1) {
				Layouts.load(0, 0);
				forcedDrops = 0;
				allowSpawn = false;
				CursorGame.ready = false;
			}
			// Story stages outside modes 3, 4, 7, 8 and boss levels aim for a score; for example,
			// stage 2 on difficulty 0 gives 2000 + 1000 - 500 = 2500.
			if (storyMode && !bossLevel && mode != 3 && mode != 7 && mode != 8 && mode != 4) {
				targetScore = 2000 + stage * 500;
				timeLimit = 0;
				if (targetScore != -1) {
					switch (difficulty) {
					case 0:
						targetScore -= 500;
						break;
					case 2:
						targetScore += 500;
						break;
					default:
						break;
					}
				}
			}
		} else {
			// On a mode switch the board is not rebuilt, so only tile ownership is reassigned to
			// the side opposite the active one.
			Board.assignOwner(Board.OPPOSITE_DIR[activeSide]);
		}
	}

	// places the queued blocks on free cells
	public static void placePendingBlocks() {
		// Retries random cells until every queued block lands on a kind-0 cell, so it needs at
		// least pendingDrops such cells.
		while (pendingDrops > 0) {
			Tile tile;
			if ((tile = Board.getCell(GfxUtil.randomRange(1, 9), GfxUtil.randomRange(1, 14))).kind == 0) {
				tile.setKind(7);
				pendingDrops--;
			}
		}
	}

	public static int getSlotIndex() {
		// Eight slots per stage; for example, stage 2 slot 3 gives 19.
		return stage * 8 + slot;
	}

	/**
	 * Tutorial and story stages take fixed settings and return early; other stages derive their
	 * rules from the slot's column (slot % 8) and row (slot / 8).
	 */
	private static void setupStage() {
		if (tutorialStep != -1) {
			gaugeEnabled = false;
			itemsEnabled = false;
			gravity = 8;
			colors = 3;
			// startStage zeroed introFrames before calling this, so setting 66 here skips the
			// intro for the tutorial.
			introFrames = 66;
			setMode(0);
			return;
		}
		if (storyMode) {
			Layouts.loadStory(stage, slot);
			return;
		}
		int column = slot % 8;
		int row = slot / 8;
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6: {
			// Modes 5 and 2 get one more gravity step and a higher score bonus.
			boolean harder = mode == 5 || mode == 2;
			int itemsLow;
			int itemsHigh;
			int periodLow;
			int periodHigh;
			int bonus;
			int baseScore;
			switch (difficulty) {
			case 0:
				itemsLow = 8;
				itemsHigh = 3;
				periodLow = 15;
				periodHigh = 10;
				bonus = 30;
				baseScore = 1500;
				break;
			case 1:
				itemsLow = 10;
				itemsHigh = 5;
				periodLow = 10;
				periodHigh = 5;
				bonus = 20;
				baseScore = 2000;
				break;
			default:
				itemsLow = 15;
				itemsHigh = 10;
				periodLow = 8;
				periodHigh = 3;
				bonus = 10;
				baseScore = 2500;
				break;
			}
			if (mode == 6) {
				bonus -= 10;
			}
			if (harder) {
				bonus += 10;
			}
			// For example, slot 13 gives column 5, so colours = 3 + 1 = 4 and gravity = 5 - 2 = 3,
			// or 4 when harder; gravity never drops below 1.
			colors = Math.min(3 + slot / 8, Tile.colorCount);
			gravity = 5 - column / 2;
			if (harder) {
				gravity++;
			}
			gravity = Math.max(gravity, 1);
			// Columns 0 to 3 use the low item interval and no periodB. On difficulty 1, slot 13
			// gets itemInterval 5 and, since 13 % 4 = 1, periodB 10.
			itemInterval = slot % 8 < 4 ? itemsLow : itemsHigh;
			if (slot % 8 >= 4) {
				periodB = slot % 4 < 2 ? periodLow : periodHigh;
			}
			if (slot >= 16) {
				// From slot 16 on, the bonus grows by 10 every four slots; for example, slot 21 in
				// mode 0 on difficulty 1 gives 1 * 10 + 20 = 30.
				scoreBonus = (slot - 16) / 4 * 10 + bonus;
			}
			boolean specials = mode == 0 || mode == 1 || mode == 7 || mode == 8;
			if (specials && slot >= 16) {
				bonusCharges = 3 - difficulty;
				specialItemsLeft = slot % 8 < 4 ? 2 : 1;
			}
			// For example, difficulty 1 and slot 13 give 2000 + 1300 = 3300.
			targetScore = baseScore + slot * 100;
			// Kind 1 can only spawn once four or more colours are in play.
			bonusWeights[1] = colors >= 4 ? 100 : 0;
			bonusWeights[4] = 100;
			bonusWeights[3] = 100;
			bonusWeights[2] = 100;
			return;
		}
		case 4: {
			// Mode 4 adds one colour per row. Row 0 gets timeLimit -1, which checkEndConditions
			// never treats as time up.
			colors = Math.min(Tile.colorCount, 3 + row);
			switch (row) {
			case 0:
				timeLimit = -1;
				break;
			case 1:
				timeLimit = 2640;
				break;
			case 2:
				timeLimit = 1980;
				break;
			default:
				timeLimit = 1320;
				break;
			}
			goalCriterion = -1;
			pendingDrops = 0;
			if (slot < 32) {
				// For example, slot 5 on difficulty 2 gives 6 + 4 + 4 = 14 tiles. Column 5 is at
				// least 4, so 3 blocks are queued, and difficulty 2 adds 7 for a total of 10.
				goalDistance = 6 + slot % 4 * 4 + 2 * difficulty;
				if (column >= 4) {
					pendingDrops = 3;
					goalCriterion = GfxUtil.randomRange(0, colors);
				}
				if (column >= 6) {
					pendingDrops = 8;
				}
			} else {
				// Slots from 32 on always have a colour criterion; for example, slot 33 on
				// difficulty 0 gives 22 + 4 = 26.
				goalDistance = 22 + (slot - 32) * 4 + 2 * difficulty;
				goalCriterion = GfxUtil.randomRange(0, colors);
				pendingDrops = 8;
			}
			if (difficulty == 1 && pendingDrops > 0) {
				pendingDrops += 2;
			} else if (difficulty == 2 && pendingDrops > 0) {
				pendingDrops += 7;
			}
			break;
		}
		case 7:
			// Mode 7 runs for 3960 ticks (180 s at 22 per second); higher difficulty means lower
			// gravity and more colours.
			gravity = 4 - difficulty;
			colors = 3 + difficulty;
			timeLimit = 3960;
			bonusWeights[4] = 100;
			bonusWeights[3] = 100;
			bonusWeights[2] = 100;
			bonusWeights[1] = 100;
			return;
		case 8:
			colors = 3;
			gravity = 6;
			bonusWeights[4] = 100;
			bonusWeights[3] = 100;
			bonusWeights[2] = 100;
			bonusWeights[1] = 100;
			return;
		default:
			// For example, slot 5 gets 4 colours and gravity 6 - 1 = 5.
			colors = Math.min(Tile.colorCount, slot == 5 ? 4 : 3);
			gravity = Math.max(1, 6 - slot % 4);
			break;
		}
	}

	/**
	 * Boss levels choose between two fixed tracks by stage. Story stages step through one of two
	 * rotating lists, depending on the mode group. Modes 7 and 8 index modeTracks by mode number,
	 * while other modes cycle by slot index over all but its last two entries.
	 */
	public static void playStageMusic() {
		int track;
		if (bossLevel) {
			track = stage != 3 && stage != 5 && stage != 7 ? 18 : 19;
		} else {
			if (storyMode) {
				if (mode != 3 && mode != 5 && mode != 4) {
					MusicPlayer.playTrack(ColorTable.storyTracks[storyTrack], true);
					// Advances cyclically so the next stage plays the following story track.
					storyTrack = (storyTrack + 1) % ColorTable.storyTracks.length;
					return;
				}
				MusicPlayer.playTrack(ColorTable.storyPuzzleTracks[storyAltTrack], true);
				storyAltTrack = (storyAltTrack + 1) % ColorTable.storyPuzzleTracks.length;
				return;
			}
			if (mode != 7 && mode != 8) {
				track = ColorTable.modeTracks[getSlotIndex() % (ColorTable.modeTracks.length - 2)];
			} else {
				track = ColorTable.modeTracks[mode];
			}
		}
		MusicPlayer.playTrack(track, true);
	}


	public static void setMode(int mode) {
		GameLogic.mode = mode;
	}


	/**
	 * Clamps to 0 to 32. With nonclock, reaching a new level raises maxLevel; for example,
	 * maxLevel 1 and d = 5 give maxLevel 6. Otherwise the level is capped at maxLevel - 1, so
	 * setLevel(5, false) with maxLevel 1 gives 0.
	 */
	public static void setLevel(int d, boolean nonclock) {
		int max = Math.max(0, Math.min(32, d));
		if(nonclock) {
			if(max >= maxLevel) {
				maxLevel = max + 1;
				Achievements.save(6);
			}
		} else {
			max = Math.min(maxLevel - 1, max);
		}

		level = max;
	}


	public static int getLevel()	{
		return level;
	}


	public static void completeSlot() {
		// Finishing the tutorial clears it, resets level selection to stage 0 slot 0, saves and
		// leaves.
		if (tutorialStep != -1) {
			tutorialStep = -1;
			LevelSelect.resetState(true);
			LevelSelect.startLevel(0);
			setStageSlot(0, 0);
			Results.saveProgress();
			Navigator.goTo(25);
			return;
		}
		Achievements.save(4);
		// From here on slot already refers to the next slot, which every check below relies on.
		slot++;
		int screen;
		if (storyMode) {
			Achievements.save(5);
			if (mode != 3 && mode != 5 && mode != 4) {
				storyTrack = (storyTrack + 1) % ColorTable.storyTracks.length;
			} else {
				storyAltTrack = (storyAltTrack + 1) % ColorTable.storyPuzzleTracks.length;
			}
			// Eight slots make a stage; passing the last one moves on to the next stage at slot 0.
			if (slot >= 8) {
				LevelSelect.resetState(true);
				setStageSlot(stage + 1, 0);
				if (Trophies.countPendingTop() == 0) {
					addFlag(7);
				}
				// Completing stage 7 unlocks the bonus and pins progress at stage 8 slot 0.
				if (stage >= 8) {
					addFlag(8);
					bonusUnlocked = true;
					maxStage = 8;
					maxSlot = 0;
					Results.saveProgress();
					screen = 28;
				} else {
					if (stage > maxStage) {
						LevelSelect.enterLevel(stage - 1, stage, true);
						maxStage = stage;
						maxSlot = 0;
					} else {
						LevelSelect.enterLevel(stage - 1, stage, false);
					}
					Results.saveProgress();
					screen = 25;
				}
			} else {
				// Records the furthest slot reached so that replaying an earlier stage never
				// lowers it.
				if (stage == maxStage && slot > maxSlot) {
					maxSlot = slot;
				} else if (stage > maxStage) {
					maxStage = stage;
					maxSlot = slot;
				}
				Results.saveProgress();
				screen = 8;
			}
		} else if (mode == 3) {
			int next;
			// Level 31 is the last in mode 3; completing it exits instead of going on to level 32.
			if ((next = getLevel() + 1) == 32) {
				GameStateMachine.pendingExit = true;
				screen = 23;
			} else {
				setLevel(next, true);
				if (maxLevel == 10) {
					if (currentPiece == null && !storyMode) {
						currentPiece = Trophies.findByTier(6);
					}
					if (!currentPiece.isDone()) {
						currentPiece.trigger();
						Achievements.save(4);
					}
				}
				screen = 8;
			}
		} else {
			// After the increment, slot 7 means slot 6 was just played, the slot whose trophy
			// startStage set.
			if (slot == 7) {
				if (currentPiece != null) {
					currentPiece.trigger();
				}
				Achievements.save(4);
			}
			screen = 8;
		}
		Achievements.save(6);
		Navigator.goTo(screen);
	}

	public static void update() {
		if (result == 0 && introFrames >= 66) {
			playTime += BaseScreen.frameDelta;
			// dropForSide changes Board.direction while dropping, so it is set back to the side
			// opposite the active one each frame.
			Board.direction = Board.OPPOSITE_DIR[activeSide];
			// While paused, the function returns before the intro, HUD, progress and music steps.
			if (CursorGame.paused) {
				Tile.active = false;
				return;
			}
			Tile.active = true;
			updateDrops();
			checkEndConditions();
			if (mode == 4) {
				updateStonesMode();
			}
			if (mode == 7) {
				updateSpeedMode();
			}
			if (mode == 8) {
				updateEndlessMode();
			}
			if (finalLevel) {
				updateBattleMode();
			}
			if (randomEvents) {
				animFrame++;
				if (animFrame >= animLength) {
					animFrame = 0;
				}
				Chance.requestRedraw();
			}
			if (eventInterval != 0) {
				idleTicks++;
				if (eventCooldown > 0) {
					eventCooldown--;
				}
				if (idleTicks >= eventInterval) {
					idleTicks = 0;
					tryRandomEvent();
				}
			}
			// Checked again because this same frame may already have called finish, so timeElapsed
			// counts only frames in play.
			if (result == 0 && introFrames >= 66) {
				timeElapsed++;
			}
			updateGauge();
			ObjectiveManager.update();
		} else if (result != 0 && updateResult()) {
			return;
		}
		// The intro, HUD and progress still update during the result sequence.
		updateIntro();
		updateHudText();
		if (progressEnabled) {
			updateProgress();
		}
		if (musicPending && tutorialStep == -1) {
			playStageMusic();
			musicPending = false;
		}
	}


	/**
	 * The top line shows the best score for the difficulty in modes 7 and 8, and otherwise a
	 * 1-based level or slot number. The bottom line shows lines as count/goal in mode 3, and the
	 * score elsewhere.
	 */
	private static void updateHudText() {
		int value;
		if (mode == 7) {
			topLineType = 8;
			value = bestScoreA[difficulty];
		} else if (mode == 8) {
			topLineType = 8;
			value = bestScoreB[difficulty];
		} else {
			topLineType = 1;
			if (mode == 3 && !storyMode) {
				value = getLevel() + 1;
			} else {
				value = getSlotIndex() + 1;
			}
		}
		topLineText = "" + value;
		bottomLineType = -1;
		bottomLineText = null;
		String text;
		if (tutorialStep != -1) {
			text = null;
		} else if (mode == 3) {
			bottomLineType = 4;
			bottomLineText = "" + lineCount;
			// Without a line goal the bottom line keeps the plain count set above.
			if (lineGoal <= 0) {
				return;
			}
			text = bottomLineText + "/" + lineGoal;
		} else {
			bottomLineType = 2;
			text = "" + score;
		}
		bottomLineText = text;
	}


	/**
	 * Refills the board whenever it is idle and play is on. A sweep runs 11 ticks after a move or
	 * a sweep request, and a sweep that reports unfinished is tried again 11 ticks later.
	 */
	private static void updateStonesMode() {
		if (autoRefill && Board.pendingA == 0 && Board.flowA != Board.snapshotSize && !isFinished()) {
			refillBoard();
		}
		if (sweepCountdown > 0) {
			sweepCountdown--;
			if (sweepCountdown == 0 && !sweepBoard(sweepCompact, sweepStrict)) {
				sweepCountdown = 11;
			}
		}
		if (CursorGame.moveTicks == 1 || CursorGame.sweepRequested) {
			sweepCountdown = 11;
		}
	}

	// speeds up item spawning at each third of the time limit
	private static void updateSpeedMode() {
		// timeLimit * 0 / 3 is 0, so the first branch fires on the first frame. With 3960 the
		// later thresholds are 1320 and 2640, and each fires once because timeElapsed rises by one
		// per frame.
		if (timeElapsed == timeLimit * 0 / 3) {
			itemInterval = 15;
			periodB = 15;
			remainingB = periodB;
			return;
		}
		int charges;
		if (timeElapsed == timeLimit * 1 / 3) {
			itemInterval = 10;
			periodB = 10;
			specialItemsLeft = 1;
			charges = 3;
		} else {
			if (timeElapsed != timeLimit * 2 / 3) {
				return;
			}
			itemInterval = 5;
			periodB = 5;
			specialItemsLeft = 1;
			charges = 2;
		}
		bonusCharges = charges;
	}


	private static void updateEndlessMode() {
		// Colours rise every 6000 points and speed every 1000 within a tier. For example, score
		// 13500 gives tier 2 and step 1, so gravity 6, itemInterval 10 and colours 5 if
		// Tile.colorCount allows it.
		int tier = score / 6000;
		int step = score % 6000 / 1000;
		colors = Math.min(3 + tier, Tile.colorCount);
		gravity = Math.max(2, 7 - step);
		itemInterval = Math.max(5, 15 - 5 * ((step + 1) / 2));
		if (score > 7000) {
			periodB = itemInterval;
		}
		// Recharges the special item allowance only when the colour count changes, or at score 0.
		if (lastColorCount != colors || score == 0) {
			lastColorCount = colors;
			specialItemsLeft = colors < Tile.colorCount - 1 ? 1 : 2;
		}
		bonusCharges = gravity > 2 ? 3 : 2;
		if (colors >= 5) {
			scoreBonus = 30;
		}
	}


	// switches the mode after the first and the second third of the time limit
	private static void updateBattleMode() {
		// Past two thirds of the time the board turns into mode 6 with random row shifts; past one
		// third it turns into mode 2 once nothing is pending. The mode checks make each switch
		// happen once.
		if (timeElapsed >= timeLimit * 2 / 3) {
			if (mode != 6) {
				setMode(6);
				startStage(false, false);
				Board.resetPaths();
				for (int row = 1; row < 13; row++) {
					// Each of rows 1 to 12 is shifted by 15 or -15 on a 500 roll.
					Board.rowShift[row] = (byte) (Chance.rollChance(500) ? 15 : -15);
				}
			}
		} else if (timeElapsed >= timeLimit * 1 / 3 && mode != 2 && Board.pendingA == 0) {
			Board.expireLocked();
			switchSide(1);
			setMode(2);
			startStage(false, false);
			Board.resetPaths();
		}
	}

	// fills empty cells, avoiding the same colour as the previous cell
	public static void refillBoard() {
		// Scans row by row, so previous carries over from the end of one row to the start of the
		// next. Only the cell just before is compared, so vertical neighbours can still match. For
		// example, with 3 colours and previous 2, a clash becomes (2 + 1) % 3 = 0.
		byte previous = -1;
		for (int y = 1; y < 14; y++) {
			for (int x = 1; x < 9; x++) {
				Tile tile;
				if ((tile = Board.getCell(x, y)).state == 0) {
					tile.clear();
					if (tile.link == previous) {
						tile.link = (byte) ((previous + 1) % colors);
					}
					Board.refreshed = false;
				}
				previous = tile.link;
			}
		}
	}

	/**
	 * While clearTimer runs, gauge input is ignored: at 110 every cell is flood-matched once, and
	 * after that, with wrapping edges, only the border rows or columns along the active axis.
	 */
	private static void updateGauge() {
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (gaugeEnabled) {
			if (clearTimer > 0) {
				if (clearTimer == 110) {
					for (int y = 1; y <= 13; y++) {
						for (int x = 1; x <= 8; x++) {
							Board.floodSelect(x, y, false, false, true);
							processMatch(false);
						}
					}
				} else if (Board.wrapEdges) {
					// A vertical spawn direction checks rows 1 and 13; a horizontal one checks
					// columns 1 and 8.
					if (Board.DELTA_Y[activeSide] != 0) {
						for (int x = 1; x <= 8; x++) {
							Board.floodSelect(x, 1, false, false, true);
							if (processMatch(false)) {
								Transition.startEffect();
							}
							Board.floodSelect(x, 13, false, false, true);
							if (processMatch(false)) {
								Transition.startEffect();
							}
						}
					}
					if (Board.DELTA_X[activeSide] != 0) {
						for (int y = 1; y <= 13; y++) {
							Board.floodSelect(1, y, false, false, true);
							if (processMatch(false)) {
								Transition.startEffect();
							}
							Board.floodSelect(8, y, false, false, true);
							if (processMatch(false)) {
								Transition.startEffect();
							}
						}
					}
				}
				clearTimer--;
				return;
			}
			// The first time the gauge is full it only flashes and shows a hint, once no animated
			// entity or popup is active; after that the input can release it.
			if (gauge == 100 && !gaugeTriggered) {
				if (!EntityPool.containsAnimated() && !Popup.isActive()) {
					gaugeTriggered = true;
					flashTimer = 88;
					Popup.showHintPopup();
					return;
				}
			} else if (gauge == 100 && Input.isPressed(65536) && !AdService.isActive()) {
				Popup.activeKind = -1;
				releaseGauge();
			}
		}
	}

	// empties the gauge and starts clearing the whole board
	public static void releaseGauge() {
		// 110 matches the value updateGauge checks on its next call to flood every cell; addGauge
		// ignores energy until clearTimer runs out.
		AnimationUtil.setState(releaseAnim, 0);
		clearTimer = 110;
		gaugeTriggered = false;
		gauge = 0;
		Transition.reset();
		Board.clearMarks();
		Board.resetTimers();
		Chance.requestRedraw();
		Chance.shake();
	}

	/**
	 * Pauses the cursor on frame 0, opens the loader on frame 2 and resumes when the counter
	 * reaches 65. The counter stops at 66, so each step fires once per stage.
	 */
	private static void updateIntro() {
		if (introFrames == 0) {
			CursorGame.pause();
		}
		if (introFrames == 2) {
			Loader.open();
		}
		if (introFrames < 66) {
			introFrames++;
		}
		if (introFrames == 65) {
			CursorGame.resume();
			Loader.close();
		}
	}

	/**
	 * Sets up the animations and a random track on the first frame. It spawns a numbered entity
	 * every 15 frames, and two more per frame, placed symmetrically around (98, 150), until the
	 * title animation reaches its last frame.
	 */
	private static void updateWinOutro() {
		outroFrame++;
		if (outroFrame == 1) {
			Board.setAllCells(true);
			AnimationUtil.setState(winAnim, 0);
			AnimationUtil.setState(resultAnim, 0);
			AnimationUtil.setState(winArrowAnim, 4);
			MusicPlayer.playTrack(GfxUtil.randomRange(5, 8), false);
		}
		AnimationUtil.updateFrame(ImageBank.titleLayer, winAnim, true);
		AnimationUtil.updateFrame(ImageBank.menuLayer, resultAnim, true);
		AnimationUtil.updateFrame(ImageBank.arrowLayer, winArrowAnim, true);
		if (outroFrame % 15 == 0) {
			EntityPool.spawnNumbered(18 + GfxUtil.randomRange(0, 80), GfxUtil.randomRange(40, 178), 1, GfxUtil.randomRange(0, 2));
		}
		int frame;
		if ((frame = AnimationUtil.frame(winAnim)) >= 0 && frame < ImageBank.titleLayer.getGroupFrame(0) - 1) {
			for (int i = 0; i < 2; i++) {
				int offset = GfxUtil.randomRange(-80, 80);
				EntityPool.spawnNumbered(offset + 98, -offset + 150, 0, Chance.rollChance(500) ? 0 : 1);
			}
		}
	}

	private static void updateLoseOutro() {
		// Drops the row given by the current frame count before advancing it, so one more row
		// falls each frame.
		Board.dropRow(outroFrame);
		outroFrame++;
		if (outroFrame == 1) {
			AnimationUtil.setState(resultAnim, 1);
			MusicPlayer.playTrack(8, false);
		}
		AnimationUtil.updateFrame(ImageBank.menuLayer, resultAnim, true);
	}

	/**
	 * A win on a boss level, or one with a trophy outside story mode, first starts a transition
	 * effect. Frames up to 132 play the outro, which input can skip from frame 44, with fading
	 * from frame 88. After that it leaves through canLeaveResult, and it returns true only when it
	 * navigated.
	 */
	private static boolean updateResult() {
		if (resultFrame == 0 && result == 1 && (bossLevel || !storyMode && currentPiece != null)) {
			TransitionEffect.start(stage, -1, ImageBank.pageIndex);
			resultFrame++;
		} else if (resultFrame <= 132) {
			if (Transition.timer != 0) {
				Transition.timer = 0;
			}
			if (resultFrame == 22) {
				Board.resetPaths();
			}
			if (resultFrame >= 22) {
				// resultFrame is not advanced here, so the sequence stalls until the effect ends.
				if (TransitionEffect.isActive()) {
					return false;
				}
				if (resultFrame >= 44 && Input.isPressed(132096)) {
					resultFrame = 133;
				}
				if (!AdService.isActive()) {
					if (result == 1) {
						updateWinOutro();
					} else {
						updateLoseOutro();
					}
				}
			}
			if (resultFrame >= 88) {
				Fader.update();
			}
			resultFrame++;
		} else if (result == 2) {
			if (canLeaveResult()) {
				MenuScreen2.switchScreen(12);
			}
		} else if (result == 1) {
			if (tutorialStep == 1) {
				Navigator.goTo(23);
				GameStateMachine.pendingExit = true;
				return true;
			}
			if (canLeaveResult()) {
				if (Loader.state != 0) {
					if (Loader.state != 3) {
						Loader.close();
					}
				} else {
					if (bossLevel) {
						Navigator.push(24);
						return true;
					}
					if (mode != 7) {
						if (tutorialStep == 0) {
							Navigator.goTo(13);
							return true;
						}
						Navigator.goTo(24);
						return true;
					}
					GameStateMachine.pendingExit = true;
					Navigator.goTo(23);
				}
			}
		}
		return false;
	}


	/**
	 * Mode 3 decides by lines and board stillness. For all modes, once nothing is pending, a
	 * time-up, goal or score condition ends the level; extra finish calls are ignored once result
	 * is set.
	 */
	private static void checkEndConditions() {
		boolean timeUp = timeLimit > 0 && timeElapsed >= timeLimit;
		boolean scoreReached = targetScore != -1 && score >= targetScore;
		boolean goalReached = goalDistance == 0;
		if (mode == 3) {
			if (!timeUp) {
				if (lineGoal > 0 && lineCount >= lineGoal) {
					CursorGame.ready = false;
					// After the line goal, the board must stay still for 3 ticks; it is a win only
					// if Board.flowA is then 0.
					if (Board.pendingA == 0 && Board.movedCount == 0) {
						if (settleTimer > 0) {
							settleTimer--;
							if (settleTimer == 0) {
								finish(Board.flowA == 0 ? 1 : 2);
							}
						}
					} else {
						settleTimer = 3;
					}
				} else if (Board.flowA == 0) {
					finish(1);
				} else if (Board.pendingA != 0 || Board.movedCount != 0 || Board.blockedCount != 0) {
					// Activity rearms the wait; for example, flowA 4 gives 3 * 6 = 18 still ticks
					// before a loss, and only if Board.hasMove finds no move.
					settleTimer = 3 * (Board.flowA + 2);
				} else if (settleTimer > 0) {
					settleTimer--;
					if (settleTimer == 0 && !Board.hasMove()) {
						finish(2);
					}
				}
			} else {
				finish(2);
			}
		}
		if (Board.pendingA == 0) {
			int outcome;
			if (timeUp) {
				// Running out of time is a win only in mode 7, or on a boss level outside modes 4
				// and 5.
				outcome = mode != 7 && (!bossLevel || mode == 4 || mode == 5) ? 2 : 1;
			} else {
				if (!goalReached && !scoreReached) {
					return;
				}
				outcome = 1;
			}
			finish(outcome);
		}
	}


	private static void updateDrops() {
		boolean raised = false;
		dropDelay--;
		// A countdown holds spawning; in slow mode each tick also turns turnCursor clockwise.
		if (countdown > 0) {
			if (fastMode) {
				if (!tileMoved) {
					countdown--;
				}
			} else if (!tileMoved) {
				countdown--;
				turnCursor = Board.CW_DIR[turnCursor];
			}
		} else if (allowSpawn && !CursorGame.paused && !isFinished()) {
			// For example, gravity 4 on a horizontal axis (13 rows) gives 4 * 13 * 22 / 16 = 71
			// frames.
			int rows = Board.DELTA_X[activeSide] == 0 ? 8 : 13;
			dropStep = gravity * rows * 22 / 16;
			if (twoPlayer) {
				dropStep *= 2;
				// The second side is kept half a step behind the first so the two sides drop
				// alternately; for example, step 142 and dropAccum 10 give (10 + 71) % 142 = 81.
				dropAccumOther = Math.max(dropAccumOther, (dropAccum + dropStep / 2) % dropStep);
			}
			boolean crowded = false;
			boolean roomy = false;
			if (twoPlayer) {
				// Two sides count as crowded when their combined free distance is 14 or less and
				// some column's edge rows are at most 1 apart; above the limit of 14 or 19 they
				// count as roomy.
				int free = Board.minDistA + Board.minDistB;
				int limit = Board.DELTA_Y[Board.direction] != 0 ? 15 : 10;
				limit += 4;
				if (free <= limit) {
					if (free <= 14) {
						for (int column = 0; column < Board.edgeRows[0].length; column++) {
							if (Board.edgeRows[1][column] - Board.edgeRows[0][column] <= 1) {
								crowded = true;
								Board.startAnimation();
								raised = true;
								break;
							}
						}
					}
				} else {
					roomy = true;
				}
			} else if (Board.minDistA <= 0) {
				crowded = true;
				raised = true;
			} else if (Board.minDistA > (Board.DELTA_Y[activeSide] != 0 ? 8 : 6)) {
				roomy = true;
			}
			// A roomy board queues one forced drop, unless delayed settling is on.
			if (roomy && forcedDrops == 0 && !delayedSettle) {
				forcedDrops++;
			}
			// A forced drop fills the accumulator to a full step so the threshold test passes this
			// frame; with two players the side further ahead gets the full step and the other half
			// a step.
			if (forcedDrops > 0) {
				if (twoPlayer) {
					if (dropAccum > dropAccumOther) {
						dropAccum = dropStep;
						dropAccumOther = dropStep / 2;
					} else {
						dropAccumOther = dropStep;
						dropAccum = dropStep / 2;
					}
				} else {
					dropAccum = dropStep;
				}
			}
			dropCounter++;
			if (delayedSettle) {
				// With delayed settling, a drop fires on a pending bonus after movement, on a
				// forced drop or when flowA is empty, and the bonus flag is consumed.
				hasDropped |= Board.movedCount > 0 && CursorGame.getBonusPending() || forcedDrops > 0 || Board.flowA == 0;
				if (hasDropped) {
					CursorGame.bonusPending = false;
				}
			} else {
				hasDropped |= dropAccum >= Board.countConnected(Board.OPPOSITE_DIR[activeSide], dropStep);
				if (twoPlayer) {
					hasDropped |= dropAccumOther >= Board.countConnected(activeSide, dropStep);
				}
			}
			boolean droppedMain = false;
			boolean droppedOther = false;
			if (hasDropped) {
				hasDropped = false;
				dropCounter = 0;
				// After a slowdown pause, no drop fires; the side switches at random once pending
				// tiles clear, unless this frame was crowded.
				if (waitingPair) {
					if (Board.pendingA == 0) {
						waitingPair = false;
						if (!raised) {
							switchSide(-1);
						}
					}
				} else {
					if (delayedSettle) {
						droppedMain = dropForSide(activeSide);
					} else {
						int side = activeSide;
						if (dropAccum >= Board.countConnected(Board.OPPOSITE_DIR[activeSide], dropStep)) {
							droppedMain = dropForSide(side);
						}
						if (twoPlayer && dropAccumOther >= Board.countConnected(activeSide, dropStep)) {
							droppedOther = dropForSide(Board.OPPOSITE_DIR[activeSide]);
						}
					}
					if ((droppedMain || droppedOther) && forcedDrops > 0) {
						forcedDrops--;
					}
				}
				if (droppedMain) {
					dropAccum = 0;
				}
				if (droppedOther) {
					dropAccumOther = 0;
				}
				if (droppedMain && itemCooldown > 0) {
					itemCooldown--;
				}
			}
			// A crowded board advances the accumulators only once every 10 frames.
			if (crowded) {
				slowTicks++;
				if (slowTicks >= 10) {
					slowTicks = 0;
					dropAccum++;
					dropAccumOther++;
				}
			} else {
				slowTicks = 0;
				dropAccum++;
				dropAccumOther++;
			}
			if (Board.minDistA <= 0 && mode != 3 && !twoPlayer) {
				Board.startAnimation();
			}
		}
		// Cleared each frame so that only a frame with a swap holds the countdown.
		tileMoved = false;
	}

	private static boolean canLeaveResult() {
		// Leaving is blocked while an ad is showing, or while playing is set and Board.flowA is
		// not empty.
		if (playing && Board.flowA != 0 || AdService.isActive()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the side dropped. On success it may start a slowdown pause, shift an edge in
	 * random-event mode, and turn a random path cell into kind 7 when periodA or periodB runs out.
	 */
	private static boolean dropForSide(int side) {
		int other;
		Board.direction = other = Board.OPPOSITE_DIR[side];
		boolean dropped = false;
		if (delayedSettle) {
			if (Board.countLinked(other) != 0) {
				if (Board.connectAny(side)) {
					dropped = true;
				}
				hasDropped = true;
			} else {
				Board.dropCells(side, 5);
			}
		} else {
			dropped = Board.tryAutoConnect(side, false);
		}
		// A slowdown pause waits a random 176 to 220 frames before dropDelay allows another one.
		if (dropped && hasSlowdown && dropDelay <= 0 && Board.flowA > 0) {
			dropDelay = GfxUtil.randomRange(176, 220);
			waitingPair = true;
		}
		if (randomEvents && dropped) {
			int shift = 15;
			if (Chance.rollChance(500)) {
				shift = -15;
			}
			Board.insertEdge(side, shift);
		}
		if (dropped) {
			if (periodA != 0) {
				remainingA--;
				if (remainingA <= 0) {
					int[] cells = Board.paths[side];
					int index = GfxUtil.randomRange(1, cells.length - 1);
					Tile tile;
					if ((tile = Board.cells[cells[index]]).state != 1) {
						tile.clear();
					}
					tile.setKind(7);
					remainingA = periodA;
				}
			}
			if (periodB != 0) {
				remainingB--;
				if (remainingB <= 0) {
					int[] cells = Board.paths[other];
					int index = GfxUtil.randomRange(1, cells.length - 1);
					Tile tile;
					if ((tile = Board.cells[cells[index]]).state != 1) {
						tile.clear();
					}
					tile.setKind(7);
					remainingB = periodB;
				}
			}
		}
		return dropped;
	}


	// -1 picks a random side other than the current one
	public static void switchSide(int index)
	{
		// -1 rerolls until the direction differs from the current one, so Board.randomDirection
		// must be able to return another value.
		if (index == -1) {
			int previous = activeSide;
			while ((activeSide = Board.randomDirection()) == previous) {}
		} else {
			activeSide = index;
		}
		Board.resetPaths();
		Board.assignOwner(Board.OPPOSITE_DIR[activeSide]);
		startCountdown(true);
	}


	/**
	 * Progress is the score against targetScore, or elapsed time against timeLimit, and is full on
	 * a win. The shown value moves half the gap per frame, at least one unit; for example, from 0
	 * toward 100 it shows 50, 75, 87 and so on.
	 */
	public static void updateProgress() {
		progressDone = 0;
		progressGoal = 1;
		if (targetScore != -1) {
			progressGoal = targetScore;
			progressDone = Math.min(score, progressGoal);
		} else if (timeLimit > 0) {
			progressDone = timeLimit - timeElapsed;
			progressGoal = timeLimit;
			progressDone = progressGoal - progressDone;
		}
		if (result == 1) {
			progressDone = progressGoal;
		}
		int diff = progressDone - progressShown;
		int step = diff >> 1;
		if (diff != 0 && step == 0) {
			step = diff;
		}
		int previous = progressShown;
		progressShown += step;
		if (diff != 0) {
			Math.min(step, 4);
		} else if (progressDone > progressGoal * 3 / 4 && rewardStreak > 0) {
			rewardStreak--;
		}
		if (targetScore != -1) {
			// Each milestone popup fires once, on the frame the shown value crosses 25, 50 or 75
			// percent.
			int quarter = progressGoal * 1 / 4;
			int half = progressGoal * 2 / 4;
			int threeQuarters = progressGoal * 3 / 4;
			String text = TextRenderer.getText(131);
			if (previous < quarter && progressShown >= quarter) {
				Popup.showMessage(TextRenderer.substitute(text, "%1", "25%"), false);
			}
			if (previous < half && progressShown >= half) {
				Popup.showMessage(TextRenderer.substitute(text, "%1", "50%"), false);
			}
			if (previous < threeQuarters && progressShown >= threeQuarters) {
				Popup.showMessage(TextRenderer.substitute(text, "%1", "75%"), false);
			}
		}
		// Once set it stays on for the rest of the stage, since only startStage clears it.
		if (progressShown * 100 / progressGoal >= 75 && !isFinished()) {
			progressAlert = true;
		}
		if (progressAlert) {
			// The step grows from (75 - 73) / 2 = 1 at 75% to 13 at 100%; after 150 points they
			// reset to 0 and rewardStreak is set to 6.
			bonusStep = (progressShown * 100 / progressGoal - 73) / 2;
			int points;
			if (bonusPoints >= 150) {
				rewardStreak = 6;
				points = 0;
			} else {
				points = bonusPoints + bonusStep;
			}
			bonusPoints = points;
		}
		// With a time limit, the header shows the remaining time; otherwise it shows the percent
		// done.
		headerText = timeLimit != 0 ? formatTime(timeLimit - timeElapsed, false, false, false)
				: "" + progressShown * 100 / progressGoal + "%";
	}



	/**
	 * Holds new drops for 2 or 5 frames without swaps, starting from the side opposite the board
	 * direction.
	 */
	public static void startCountdown(boolean darken)
	{
		countdown = fastMode ? 2 : 5;
		turnCursor = Board.OPPOSITE_DIR[Board.direction];
		instantMode = darken;
		if (darken) {
			Chance.requestRedraw();
		}
	}



	public static void trySwap(Tile t1, Tile t2)
	{
		// Orders the pair so t1 belongs to the current direction. In instant mode only a move from
		// an empty cell into a filled one is allowed. Slow mode needs two state-1 tiles with
		// t2.link above t1.link, and fast mode accepts either rule.
		if (t1 != null && t2 != null && !t1.isLocked() && !t2.isLocked()) {
			if (t1.owner != Board.direction) {
				Tile swap = t1;
				t1 = t2;
				t2 = swap;
				Tile.swapDirection = 2;
			}
			boolean allowed;
			if (instantMode) {
				allowed = t1.state == 0 && t2.state != 0;
			} else if (fastMode) {
				allowed = (t2.state == 1 && t2.link > t1.link) | (t1.state == 0 && t2.state != 0);
			} else {
				allowed = t1.state == 1 && t2.state == 1 && t2.link > t1.link;
			}
			if (allowed) {
				Board.swapCells(t1, t2);
				tileMoved = true;
			}
		}
	}


	/**
	 * In addition, flood selection during a gauge clear uses its last flag.
	 */
	public static boolean removeAt(int cellA, int cellB) {
		Board.floodSelect(cellA, cellB, false, false, clearTimer > 0);
		return processMatch(false);
	}

	/**
	 * Returns false without changes when the level is over or the selection fails
	 * Board.isGoalReached. Otherwise it scores the selection, updates statistics and goal
	 * progress, and cancels the selection.
	 */
	public static boolean processMatch(boolean spawn)
	{
		if (isFinished()) {
			return false;
		}
		if (!Board.isGoalReached()) {
			return false;
		}
		prepareLinesMatch();
		if (spawn && tutorialStep == -1) {
			spawnItem();
		}
		// Checked again because spawnItem ran in between.
		if (Board.isGoalReached()) {
			if (moveTimer > 0) {
				moveTimer--;
			}
			if (moveCooldown > 0) {
				moveCooldown--;
			}
		}
		int x = Board.sumX + 10;
		int y = Board.sumY + 10;
		bestRun = Math.max(Board.selectedCount, bestRun);
		// Matches of 8 or more count as combos: 8 to 15 in groupsOf8, 16 to 29 in groupsOf16,
		// 30 and up in groupsOf30; smaller ones reset the chain.
		if (Board.selectedCount >= 8) {
			if (mode != 3) {
				EntityPool.spawnHazard(x, y, Board.selectedCount);
			}
			if (Board.selectedCount < 16) {
				if (chainCount >= 2 && mode != 3) {
					Popup.showStartPopup();
				}
				chainCount++;
				groupsOf8++;
			} else if (Board.selectedCount >= 30) {
				if (mode != 3) {
					Popup.showStartPopup();
				}
				chainCount++;
				groupsOf30++;
			} else {
				if (mode != 3) {
					Popup.showStartPopup();
				}
				groupsOf16++;
				chainCount++;
			}
		} else {
			chainCount = 0;
		}
		clearedTotal += Board.selectedCount;
		rowCounts[Board.lastIndex] += Board.selectedCount;
		// For example, 5 tiles with 4 colours give a per-tile value of (5 + 24) / 2 = 14, for 5 *
		// 14 + 10 = 80 points; 10 tiles with 3 colours give 10 * 14 = 140.
		int perTile = (Board.selectedCount + colors * 6) / 2;
		addScore(Board.selectedCount * perTile + (colors - 3) * 10);
		ObjectiveManager.advanceCounter();
		// For example, goalDistance 14 and a match of 5 leave 9; it stops at 0, which
		// checkEndConditions treats as the goal reached.
		if (goalDistance > 0 && (goalCriterion == -1 || Board.lastIndex == goalCriterion && Board.lastIndex != -1)) {
			goalDistance = Math.max(0, goalDistance - Board.selectedCount);
		}
		Board.cancelSelection();
		// Any match restarts the wait before the next random event.
		idleTicks = 0;
		return true;
	}

	public static void prepareLinesMatch() {
		if (mode == 3) {
			// Mode 3 saves board history before each match so undoLinesMove can restore it.
			Board.pushHistory();
		}
	}

	// flies an effect from a random screen edge to a cell near the cursor
	public static void spawnEffect(int dir) {
		int x;
		int y;
		// Starts on a vertical or horizontal screen edge with equal odds, and aims at a cell a few
		// steps from the cursor, clamped to 1..8 by 1..13 at 20 pixels per cell.
		if (Chance.rollChance(500)) {
			x = Chance.rollChance(500) ? 0 : 240;
			y = GfxUtil.randomRange(0, 320);
		} else {
			x = GfxUtil.randomRange(0, 240);
			y = Chance.rollChance(500) ? 0 : 320;
		}
		EntityPool.spawnAnimated(dir, x, y, Math.min(Math.max(1, CursorGame.cursorX + GfxUtil.randomRange(-2, 3)), 8) * 20,
				Math.min(Math.max(1, CursorGame.cursorY + GfxUtil.randomRange(-2, 3)), 13) * 20);
	}

	public static void spawnItem() {
		int side = Board.OPPOSITE_DIR[activeSide];
		// With two players, half of the items go to the other side.
		if (twoPlayer && Chance.rollChance(500)) {
			side = Board.OPPOSITE_DIR[side];
		}
		if (itemsEnabled) {
			Tile tile = null;
			// A kind-5 item needs no countdown, one player, none of that kind on the board, a near
			// board and a finished cooldown. The allowance is used up even when no cell is found.
			if (countdown == 0 && specialItemsLeft > 0 && !twoPlayer && Board.sideCountB[5] == 0
					&& Board.minDistA <= bonusCharges && moveCooldown == 0) {
				if ((tile = Board.findPathCell(Board.OPPOSITE_DIR[activeSide], true, true)) != null) {
					tile.setKind(5);
					moveTimer = colors;
					moveCooldown = colors;
				}
				specialItemsLeft--;
			}
			if (moveTimer == 0 && itemCooldown == 0) {
				Tile candidate;
				// Kind 1 is rolled first, on its own weight, and only when none exists yet.
				if (Chance.rollChance(bonusWeights[1]) && Board.sideCountB[1] == 0 && tile == null
						&& (candidate = Board.findPathCell(side, true, true)) != null) {
					candidate.setKind(1);
					candidate.link = (byte) Tile.randomColor();
					tile = candidate;
				}
				if (tile == null) {
					// Weighted pick over the remaining kinds. With weights of 100 for kinds 2, 3
					// and 4 the total is 300, and a pick of 150 goes past kind 2 (100) to kind 3
					// (200).
					int total = 0;
					int type = 0;
					for (int i = 0; i < bonusWeights.length - 1; i++) {
						if (i != 5 && i != 1) {
							total += bonusWeights[i];
						}
					}
					int pick = GfxUtil.randomRange(0, total);
					int sum = 0;
					for (int i = 0; i < bonusWeights.length - 1; i++) {
						if (i != 5 && i != 1) {
							sum += bonusWeights[i];
							if (bonusWeights[i] > 0 && sum >= pick) {
								type = i;
								break;
							}
						}
					}
					// At most one of kinds 2, 3 and 4 can be on the board at a time.
					boolean present = Board.sideCountB[4] != 0 || Board.sideCountB[2] != 0 || Board.sideCountB[3] != 0;
					if (tile == null && !present && itemInterval > 0 && type != 0
							&& (tile = Board.findPathCell(side, true, true)) != null) {
						tile.setKind(type);
					}
				}
			}
			if (tile != null) {
				itemCooldown = itemInterval;
				tile.owner = side;
			}
		}
	}

	public static void addScore(int score) {
		// Tutorial matches score nothing.
		if (tutorialStep == -1) {
			GameLogic.score += score;
		}

	}


	public static void checkWrongSide(Tile main) {
		// One player only: a tile that reaches the zone opposite the board direction without being
		// owned by that zone is destroyed and the level is lost.
		if (Board.direction != 0 && main.zone == Board.OPPOSITE_DIR[Board.direction] && main.zone != main.owner && !twoPlayer) {
			main.destroy(true, false, false);
			finish(2);
		}
	}


	public static void checkCollision(Tile main, Tile second) {
		// Two tiles owned by different non-zero sides meeting ends a two-player level as a loss.
		if (twoPlayer && main.owner != second.owner && main.owner != 0 && second.owner != 0) {
			if (main.state == 1) {
				main.destroy(false, false, false);
			}
			if (second.state == 1) {
				second.destroy(false, false, false);
			}
			finish(2);
		}
	}

	public static void scheduleSweep() {
		// Same 11-tick delay that updateStonesMode uses after a move.
		sweepCountdown = 11;
	}

	/**
	 * If both flags are false, nothing is scanned and it returns true. It scans the whole 10 by 15
	 * grid, border included; in strict mode (score) matches spawn no items, and it returns false
	 * while any tile still waits.
	 */
	public static boolean sweepBoard(boolean clock, boolean score) {
		if (!clock && !score) {
			return true;
		}
		boolean clear = true;
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 10; x++) {
				Board.floodSelect(x, y, false, score, false);
				Tile tile = Board.getCell(x, y);
				// In strict mode a tile still exploding marks the sweep unfinished; the caller
				// retries after 11 ticks.
				if (score && tile.wait != 0) {
					clear = false;
				} else if (processMatch(!score)) {
					CursorGame.sweepRequested = false;
				}
			}
		}
		if (clock) {
			// With clock set, the board is marked for refresh again after the sweep.
			Board.refreshed = false;
		}
		return clear;
	}

	// ends the level: 1 = won, 2 = lost
	public static void finish(int count) {
		// Only the first call counts: a win banks the score into totalScore (outside the tutorial)
		// and can trigger the level's trophy, and either result pauses play and updates best
		// scores.
		if (result == 0) {
			Board.rowsDirty = false;
			result = count;
			resultFrame = 0;
			if (storyMode) {
				StageLog.end(stage);
			}
			if (count == 1) {
				if (mode == 3) {
					// A won line level scores its fixed target instead of the points gathered.
					score = linesTargetScore();
				}
				if (tutorialStep == -1) {
					prevTotal = totalScore;
					totalScore += score;
				}
				playing = false;
				CursorGame.playWinAnimation();
				if (currentPiece != null) {
					if (bossLevel) {
						currentPiece.trigger();
					} else if (ObjectiveManager.completed) {
						currentPiece.trigger();
					}
				}
			} else if (count == 2) {
				playing = false;
				CursorGame.playLoseAnimation();
			}
			allowSpawn = false;
			CursorGame.pause();
			updateBestScore();
		}
	}

	public static void updateBestScore()
	{
		if (mode == 7) {
			if (score > bestScoreA[difficulty]) {
				bestScoreA[difficulty] = score;
				Achievements.save(2);
			}
		} else if (mode == 8 && score > bestScoreB[difficulty]) {
			bestScoreB[difficulty] = score;
			Achievements.save(2);
		}
	}

	/**
	 * Gives the same targets as the score stages: 2000 + 500 per story stage, plus or minus 500 by
	 * difficulty, or a base of 1500, 2000 or 2500 plus 100 per slot.
	 */
	private static int linesTargetScore() {
		if (storyMode) {
			int target = 2000 + stage * 500;
			switch (difficulty) {
			case 0:
				target -= 500;
				break;
			case 2:
				target += 500;
				break;
			default:
				break;
			}
			return target;
		}
		int base = 0;
		switch (difficulty) {
		case 0:
			base = 1500;
			break;
		case 1:
			base = 2000;
			break;
		case 2:
			base = 2500;
			break;
		default:
			break;
		}
		return base + slot * 100;
	}

	public static void tryRandomEvent() {
		// Floods a random cell; if the group has at least lockTurns tiles it is marked pending,
		// with a 60-frame cooldown. Mode 4 never gets events.
		if (eventCooldown == 0 && mode != 4) {
			if (Board.floodSelect(GfxUtil.randomRange(1, 9), GfxUtil.randomRange(1, 14), true, false, false) >= lockTurns) {
				Board.markPending();
				eventCooldown = 60;
			}
		}
	}


	public static boolean isFinished() {
		if (result != 0) {
			return true;
		}
		return false;
	}

	// a click that matched nothing and held no item does nothing more
	public static void trySpecial() {
	}


	public static void forceDrop() {
		// At most one forced drop is queued at a time.
		if (forcedDrops == 0) {
			forcedDrops++;
		}
	}

	// ticks run at 22 per second
	public static String formatTime(int ticks, boolean secondsOnly, boolean withUnit, boolean longUnit) {
		// For example, 1980 ticks give 90 s, shown as "1:30", or "90" with secondsOnly.
		int seconds = ticks / 22;
		String text;
		if (secondsOnly) {
			text = "" + seconds;
		} else {
			int minutes = seconds / 60;
			seconds -= minutes * 60;
			text = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
		}
		if (withUnit) {
			text = text + " ";
			if (secondsOnly) {
				text = text + TextRenderer.getText(longUnit ? 110 : 108);
			} else {
				text = text + TextRenderer.getText(longUnit ? 109 : 107);
			}
		}
		return text;
	}

	public static void incrementScore() {
		score++;
	}

	public static void undoLinesMove() {
		if(mode == 3)
		{
			// Undo is refused once the line goal is met, and the count only drops when Board.undo
			// succeeds.
			if(lineGoal>0 && lineCount >= lineGoal)
				return;
			if (Board.undo())
				lineCount--;
		}
	}

	public static void restart() {
		// The best score is recorded before the reset so an abandoned mode 7 or 8 run still
		// counts; mode 4 also restarts its clock.
		updateBestScore();
		retries++;
		if (mode == 4) {
			Chance.resetGame(false);
			timeElapsed = 0;
		} else {
			Chance.resetGame(mode == 7);
		}
	}

	public static void addGauge(int energy)  {
		// Energy is ignored while a gauge clear runs; otherwise the gauge is clamped to 0..100, so
		// 95 + 10 gives 100.
		if(clearTimer > 0) {
			return;
		}

		gaugeChanged = true;
		gauge = Math.min(Math.max(gauge + energy, 0), 100);
	}


	public static String getModeName(int mode) {
		String text = "";
		// Modes 0 to 8 map to consecutive text entries; any other mode is logged and returns null.
		switch(mode) {
		case 0: return text + TextRenderer.getText(22);
		case 1: return text + TextRenderer.getText(23);
		case 2: return text + TextRenderer.getText(24);
		case 3: return text + TextRenderer.getText(25);
		case 4: return text + TextRenderer.getText(26);
		case 5: return text + TextRenderer.getText(27);
		case 6: return text + TextRenderer.getText(28);
		case 7: return text + TextRenderer.getText(29);
		case 8: return text + TextRenderer.getText(30);

		default:
			DebugLog.reportError("unknown gameplay name " + mode );
			return null;
		}
	}

	public static String getDescription(boolean showAlchemy) {
		String text;
		// Checked in this order: lines, endless, tile goal, score target, then time. With no
		// colour criterion, "%2 " is removed from the goal text, and unless showAlchemy is set a
		// timed goal has the time appended.
		if(mode == 3) {
			text = TextRenderer.getText(111);
			if(lineGoal > 0) {
				text = TextRenderer.substitute(text + " " + TextRenderer.getText(112), "%1", Integer.toString(lineGoal));
			}
		} else if( mode==8 ) {
			text = TextRenderer.getText(524296);
		} else if(goalDistance != -1) {
			String goal = TextRenderer.substitute(TextRenderer.getText(114), "%1", Integer.toString(goalDistance));
			if (goalCriterion == -1) {
				text = TextRenderer.substitute(goal, "%2 ", "");
			} else {
				text = TextRenderer.substitute(goal, "%2", Tile.colorName(goalCriterion, true));
			}
			if (!showAlchemy && timeLimit > 0) {
				text = TextRenderer.substitute(text + TextRenderer.getText(115), "%1",
						formatTime(timeLimit, false, true, true));
			}
		} else if(targetScore != -1) {
			text = TextRenderer.substitute(TextRenderer.getText(113), "%1", Integer.toString(targetScore));
		} else {
			if (timeLimit == 0) {
				DebugLog.log("Unknown description");
				return "?";
			}
			text = TextRenderer.substitute(TextRenderer.getText(116), "%1", formatTime(timeLimit, false, true, true));
		}

		return text;
	}
}
