/**
 * Board screen: loads the level text and its answer options, runs the cursor
 * along the text, tracks the picks and the score, and saves the result.
 */
public final class GameScreen2 {

	/* ======== Constants ======== */

	// Screen states
	private static final byte STATE_LOAD = 0;
	/**
	 * Entered from resumeFrame when resumeRequested is set; it runs only the font, variant, layout
	 * and frame stages, so it reuses the word texts and option rows that an earlier STATE_LOAD
	 * left in the static arrays.
	 */
	private static final byte STATE_RELOAD = 1;
	/**
	 * Both loading states enter this once their stage list is used up; the per-frame work here is
	 * split by subState, and several subState switches run in one call, so a change made by an
	 * earlier switch is seen by the later ones in the same frame.
	 */
	private static final byte STATE_PLAY = 2;
	/**
	 * Entered when the animation of the last gap ends; its steps compute the tier, write the save
	 * data and prepare the results text before moving on to STATE_RESULTS.
	 */
	private static final byte STATE_SCORE = 3;
	/**
	 * Final state: key 8 first hides the notice if one is shown, and a second press makes runState
	 * return false.
	 */
	private static final byte STATE_RESULTS = 4;

	// Sub-states within STATE_PLAY
	private static final byte SUBSTATE_TITLE = 0;
	/**
	 * Scrolls labelText up one line at a time with an 800 ms wait between lines, and moves to
	 * SUBSTATE_RUN once the last line has shown for another 800 ms.
	 */
	private static final byte SUBSTATE_SUMMARY = 1;
	/**
	 * The cursor moves right along the top visible text line until it reaches a gap on that line
	 * or the end of the line.
	 */
	private static final byte SUBSTATE_RUN = 2;
	/**
	 * The text slides up by one line pitch (line height plus 5); picks made in SUBSTATE_RUN can
	 * still change here.
	 */
	private static final byte SUBSTATE_SCROLL = 3;
	/**
	 * Set when the cursor reaches a gap: the pick is judged on entry, the cursor keeps moving
	 * across the gap, and the score, progress and level bar animate for phaseDuration ticks.
	 */
	private static final byte SUBSTATE_GAP = 4;

	/* ======== Static Fields ======== */

	// Glyph id table
	private static CacheEntry imageSprites = null;
	/**
	 * One row of three resource handles per board, indexed by currentEntry, so currentEntry must
	 * be in 0..15: [0] is the word text handle, [1] the packaged data that lists the word text ids
	 * and [2] the packaged option data.
	 */
	private static short[][] tileIds = null;

	// Resources loaded/removed per board
	private static CacheEntry textView = null;
	/**
	 * Packaged data of handle [1], holding one 2-byte big-endian text id per word row; it is
	 * released in the last load step of stage 2, and in resetGame if it is still held.
	 */
	private static CacheEntry cursorView = null;

	// Option texts for all rows
	private static char[][] glyphRows = null;
	/**
	 * Variant count of each option, stored in read order; pickVariants walks these counts to find
	 * each option's first variant in glyphRows.
	 */
	private static byte[] rowWidths = null;
	/**
	 * Three entries per option chunk (12 boards times 3 chunks times 3 = 108): [0] is the number
	 * of options from the low nibble of the count byte, and [1] and [2] are the two nibbles of the
	 * byte that follows it.
	 */
	private static short[] rowCounts = null;
	/**
	 * Sum of all option counts read; pickVariants fills rowLabels for this many options.
	 */
	private static short totalLength = 0;
	/**
	 * Index of the current chunk in rowCounts (read at slotCursor * 3); it goes up by one after
	 * each gap, and shuffleSlots skips chunks that have no options.
	 */
	private static short slotCursor = 0;

	// Slot texts
	private static char[][] rowLabels = null;
	/**
	 * Line data for each chosen option text, wrapped with no width limit so each label keeps its
	 * own breaks.
	 */
	private static int[][] rowLabelWidths = null;
	/**
	 * Running count of options read so far; each chunk's options start where the previous chunk's
	 * ended.
	 */
	private static short rowOffset = 0;
	/**
	 * Index in rowLabels of the next option to hand out; shuffleSlots takes consecutive indices,
	 * the first of each chunk being the correct one.
	 */
	private static short slotIndex = 0;
	/**
	 * Maps a button slot to an index in rowLabels for the current gap.
	 */
	private static short[] slotOrder = null;
	/**
	 * Number of buttons for the current gap (2 or 3 as used by the button width and key checks);
	 * while it is 0 the buttons are not drawn.
	 */
	private static byte slotCount = 0;
	/**
	 * Button slot that holds the chunk's first option, the one counted as right when the cursor
	 * reaches the gap.
	 */
	private static byte correctSlot = 0;
	/**
	 * Button chosen by the player for the current gap, or -1 if none; a gap reached with -1 counts
	 * as a wrong pick.
	 */
	private static byte pickedSlot = -1;
	/**
	 * rowLabels index of the option that was picked for the previous gap, drawn inside that gap,
	 * or -1 if nothing was picked.
	 */
	private static short highlightSlot = -1;
	/**
	 * Per-slot byte sent with op 19 before each button is drawn.
	 */
	private static byte[] slotIcons = null;
	/**
	 * Per-slot frame number in a strip of 7-pixel-wide cells; the source x is the value times 7.
	 */
	private static byte[] slotLevels = null;

	// Board word layout
	private static char[][] wordTexts = null;
	/**
	 * Line data of each of the 12 word rows, wrapped to 121 pixels; the gap positions and row
	 * heights are measured from it.
	 */
	private static int[][] wordWidths = null;
	/**
	 * Up to 36 gap rects: [0] x, [1] y, [2] width, [3] height, [4] a flag set to 1 only while the
	 * rect is pushed as a draw argument, [5] a code from the characters around the gap, and [6]
	 * the gap state: 0 ahead, 1 current, 2 right, 3 wrong.
	 */
	private static short[][] wordSpans = null;
	/**
	 * Index in wordSpans of the gap the cursor is heading for.
	 */
	private static short wordIndex = 0;
	/**
	 * Number of gaps found in all 12 rows; load stage 2 fills wordSpans in order, so this must
	 * stay at or below 36.
	 */
	private static short wordCount = 0;
	/**
	 * Set when the cursor stops at a gap and cleared only when a line scroll finishes; while it is
	 * set the cursor does not stop at another gap.
	 */
	private static boolean isAnimating = false;

	/**
	 * Per word row: [0] x, [1] y, [2] widest line and [3] height; the rows are stacked one under
	 * another with 5 pixels between them.
	 */
	private static short[][] wordLayouts = null;
	/**
	 * Text content rect: [1] is the vertical scroll offset, which only goes down as lines scroll
	 * away, [2] the widest row, [3] the bottom of row 11 and [4] is set to 1.
	 */
	private static short[] layoutMetrics = null;
	/**
	 * Visible text window at y 17, three lines tall; isInView and the row loop in renderFrame test
	 * against its height [3].
	 */
	private static short[] panelBounds = null;
	/**
	 * First word row drawn; it moves to the next row when a scroll brings lineIndex back to 0.
	 */
	private static byte pageIndex = 0;
	/**
	 * Line of the current row that is at the top of the window, counted modulo that row's line
	 * count.
	 */
	private static byte lineIndex = 0;
	/**
	 * Scroll speed in pixels per 1000 ticks, set by initLayout.
	 */
	private static int speedFactor = 0;
	/**
	 * Ticks not yet turned into whole pixels of scroll, carried across frames so slow speeds still
	 * move.
	 */
	private static int accumulatedTime = 0;
	/**
	 * Scroll offset when the current line scroll began; the scroll stops one line pitch below it.
	 */
	private static short lastStopPosition = -1;

	// Layout rects
	private static short[] hudBounds = null;
	/**
	 * Cursor lane rect directly above the text panel, as wide as the widest word row.
	 */
	private static short[] hudMetrics = null;
	/**
	 * [0] is the cursor speed in pixels per 1000 ticks and [1] the ticks not yet turned into
	 * pixels.
	 */
	private static int[] speedValues = null;
	/**
	 * Eight values pushed as a whole with op 5: [0] image id, [1] source y (30 for levels 6 and
	 * 36, else 0), [3] and [4] a 30 by 30 size, the rest 0.
	 */
	private static short[] headerBounds = null;

	// State progress trackers
	private static int animTimer = 0;
	/**
	 * Ticks into the bar drain after a full streak, capped at 1000.
	 */
	private static int animDuration = 0;
	/**
	 * Set when a gap ends with four filled segments; the bar then drains over 1000 ticks during
	 * SUBSTATE_RUN and SUBSTATE_SCROLL.
	 */
	private static boolean isFinalPhase = false;
	/**
	 * Length of the gap animation: the ticks the cursor needs to cross the gap's width.
	 */
	private static short phaseDuration = 0;
	/**
	 * [0] image id, [1] x, [2] y of the progress icon; it is pushed as a whole with op 4.
	 */
	private static short[] iconBounds = null;
	/**
	 * Fill width in pixels when the current gap animation starts.
	 */
	private static byte iconStartX = 0;
	/**
	 * Fill width the current gap animation ends at.
	 */
	private static byte iconEndX = 0;
	/**
	 * Fill width drawn now, moved from iconStartX to iconEndX as animTimer runs.
	 */
	private static byte iconCurrentX = 0;
	/**
	 * Blank form of the score text; initLayout copies it into scoreDigits.
	 */
	private static char[] scoreTemplate = null;
	/**
	 * Text buffer the score is written into before it is measured and drawn.
	 */
	private static char[] scoreDigits = null;
	/**
	 * Width of the score text with 1 pixel after each character, used to center it over the icon.
	 */
	private static short scoreWidth = 0;
	/**
	 * Area to the right of the icon where the points just won slide out.
	 */
	private static short[] bannerBounds = null;
	/**
	 * Negative x shift of the points text, growing to the banner width over the gap animation.
	 */
	private static short bannerOffset = 0;

	/**
	 * Blank form of the points text, copied back into pointsDigits whenever the points are
	 * cleared.
	 */
	private static char[] pointsTemplate = null;
	/**
	 * Text buffer for the points of the last right pick.
	 */
	private static char[] pointsDigits = null;
	/**
	 * Measured width of pointsDigits, used to center it in the banner.
	 */
	private static short pointsWidth = 0;

	/**
	 * 45 by 9 strip that holds up to four streak segments, 12 pixels apart.
	 */
	private static short[] levelBarBounds = null;
	/**
	 * Width in pixels, 0 to 9, of the last drawn segment; the other segments are drawn 9 pixels
	 * wide.
	 */
	private static byte levelBarRemainder = 0;

	/**
	 * Blank form of the multiplier text.
	 */
	private static char[] multiplierTemplate = null;
	/**
	 * Text buffer the multiplier is written into before drawing.
	 */
	private static char[] multiplierDigits = null;
	/**
	 * Measured width of the multiplier text, used to center it over its image.
	 */
	private static short multiplierWidth = 0;

	/**
	 * Button area from 4 pixels below the text panel down to 30 pixels above the screen bottom.
	 */
	private static short[] titleBounds = null;
	/**
	 * One 10-pixel-high button row, as wide as the button area.
	 */
	private static short[] subtitleBounds = null;
	/**
	 * Top strip, 30 pixels high and as wide as footerBounds, so runInit must build footerBounds
	 * first.
	 */
	private static short[] frameBounds = null;
	/**
	 * A 120-pixel-wide column at x 4 running the full screen height; drawPanelHeader pushes it
	 * before each part is drawn.
	 */
	private static short[] footerBounds = null;

	// Text ids of the result hints, by tier
	public static short[] hintTextIds = null;

	/**
	 * Five text ids, set once by runInit.
	 */
	public static short[] stageLengths = null;
	// Score thresholds [3 tiers][5]
	private static short[][] stageTargets = null;

	// Stage state
	private static byte levelCount = 0;
	/**
	 * Right picks in the current streak; a wrong pick sets it to 0, and so does reaching four
	 * picks, which also raises the multiplier.
	 */
	private static byte pendingLevels = 0;
	/**
	 * Segment count a drain starts from; the bar shrinks from this count down to pendingLevels.
	 */
	private static byte previousLevels = 0;
	/**
	 * Right picks made on this board; the board counts as passed only when it reaches stageTotal.
	 */
	private static byte stageNumber = 0;
	/**
	 * Right picks needed on this board, from the level data; it also divides the icon width into
	 * equal fill steps.
	 */
	private static byte stageTotal = 0;
	/**
	 * Points per right pick are multiplier times 5; it goes up by one after each full streak of
	 * four.
	 */
	private static byte multiplier = 1;
	/**
	 * Score of the current board; saved as the best score if higher than the stored one.
	 */
	private static short scoreTotal = 0;
	/**
	 * Points of the last right pick; while above 0 the banner slides during the gap animation.
	 */
	private static short bonusPoints = 0;
	/**
	 * Row of stageTargets used for this board, from the level data minus one.
	 */
	private static byte maxTier = 0;
	/**
	 * Result tier, where lower is better: 0 to 4 when all stageTotal right picks were made, 5 when
	 * not.
	 */
	private static byte tierIndex = 0;

	/**
	 * Handed to the results screen as nameChars.
	 */
	private static char[] titleText = null;
	/**
	 * Handed to the results screen as pathChars.
	 */
	private static char[] subtitleText = null;

	/**
	 * Set to the current level index when a tier is reached and state bit 9 is clear.
	 */
	public static byte selectedOption = 0;

	// Two 4-bit tiers per byte, and two bytes of best score per entry
	public static byte[] tierMap = null;
	/**
	 * Best score per entry in two bytes, high byte first, at index entry * 2.
	 */
	public static byte[] tierScores = null;

	// Notice on the results screen
	private static boolean showsNotice = false;
	/**
	 * Set when the score step picks one of the bonus texts below.
	 */
	public static boolean isBonusActive = false;
	/**
	 * Text bank of the bonus text, set together with bonusTextId.
	 */
	public static short bonusTextBank = -1;
	/**
	 * Text id chosen in the score step when isBonusActive is set.
	 */
	public static int bonusTextId = -1;

	/**
	 * Clip rect of the summary text, one line high and as wide as its widest line.
	 */
	private static short[] barBounds = null;
	/**
	 * Summary content rect: [1] is the scroll offset, which starts negative and rises by one line
	 * pitch per step until it reaches 0.
	 */
	private static short[] barMetrics = null;

	// Text arrays
	private static char[] labelText = null;
	/**
	 * Line data for labelText, used for the summary scroll and its line count.
	 */
	private static int[] labelWidths = null;

	// Lifecycle and render state
	private static short dirtyFlags = -1;
	/**
	 * Starts at -1, so the first runState call falls into its default case and enters STATE_LOAD.
	 */
	private static byte state = -1;
	/**
	 * Sub-state of STATE_PLAY; -1 until enterState(STATE_PLAY) sets SUBSTATE_TITLE.
	 */
	private static byte subState = -1;
	/**
	 * Board index from Level, taken on entering a loading state; it indexes tileIds, the level
	 * data triples and the save maps.
	 */
	private static byte currentEntry = -1;

	/**
	 * Rect for the board title text, filled by layoutPanel when SUBSTATE_TITLE starts.
	 */
	private static short[] columnBounds = null;
	/**
	 * Board title text built by initLayout; cleared when the summary begins.
	 */
	private static char[] columnText = null;
	/**
	 * Title template whose '_' runs take the board number and the pick target.
	 */
	private static char[] columnTemplate = null;
	/**
	 * The two title parts: the board number or a loaded text, then stageTotal as digits.
	 */
	private static char[][] columnParts = null;
	/**
	 * Line data of columnText wrapped to the content width.
	 */
	private static int[] columnWidths = null;

	// Data decoding
	private static byte rowCursor = 0;
	/**
	 * Layout of the row read last, so that the next row is placed below it.
	 */
	private static short[] previousLayout = null;
	/**
	 * Scratch buffer reused by every copyBytes call.
	 */
	private static byte[] readBuffer = null;
	/**
	 * Byte position in the option data of the board being read.
	 */
	private static short readOffset = 0;
	/**
	 * Index of the current chunk's first entry in rowCounts; it moves in steps of 3.
	 */
	private static short rowReadPos = 0;
	/**
	 * Chunks read so far for the current board, 0 to 2.
	 */
	private static short rowLoopCount = 0;
	/**
	 * Next slot in rowWidths for the chunk being read, starting at the chunk's first option.
	 */
	private static short savedOffset = 0;
	/**
	 * Index in glyphRows of the current option's first variant; set while loading and rebuilt by
	 * pickVariants in the same order.
	 */
	private static short glyphOffset = 0;
	/**
	 * Options read so far in the current chunk.
	 */
	private static short repeatCount = 0;

	/**
	 * Scratch buffer for the 2-byte glyph codes read from imageSprites.
	 */
	private static byte[] codeBuffer = null;
	/**
	 * Option being handled by pickVariants.
	 */
	private static short scanIndex = 0;
	/**
	 * Variant index picked for the option before, or -1 after an option with a single variant.
	 */
	private static short lastPick = -1;
	/**
	 * Set in the score step to 37 when a bonus text is shown, else 31 with the level-end menu
	 * reset.
	 */
	public static byte actionCode = -1;
	/**
	 * Set by requestPause; the next resumeFrame restores the saved styles instead of reloading.
	 */
	private static boolean pauseRequested = false;
	/**
	 * Set by resumeGame; the next resumeFrame enters STATE_RELOAD.
	 */
	private static boolean resumeRequested = false;
	/**
	 * Styles saved by requestPause, reused as the buffer on later saves.
	 */
	private static byte[] saveState = null;
	/**
	 * Timer handle allocated the first time the summary starts and reset, not reallocated, after
	 * that.
	 */
	private static short summaryTimer = -1;
	/**
	 * Ticks not yet turned into whole pixels of summary scroll.
	 */
	private static int scrollTime = -1;
	private static int scrollState = 0; // 0=reset, 1=wait, 2=advance
	/**
	 * Offset the summary is scrolling toward; negative while lines remain, and once it reaches 0
	 * the wait ends in SUBSTATE_RUN.
	 */
	private static short scrollLimit = 0;

	// ======== Resource Initialization ========

	/**
	 * Step machine that loads the board-independent resources.
	 * Returns true while more steps remain.
	 */
	public static final boolean runInit() {
		// Each call runs steps from DisplayList.stepIndex until tryAdvance asks to stop, and a
		// later call continues from the saved index; it returns true while steps remain.
		boolean done = false;
		do {
			// stepIndex is shared by every step machine in this file; each one sets it back to 1
			// when it ends, so the next machine starts at its step 1.
			switch (DisplayList.stepIndex++) {
			case 1: imageSprites = Factory.loadPackaged((short) 1025, 125); break;
			case 2: DisplayList.addHandle((short) 1024); break;
			// Sixteen boards of three handles each: [0] word texts, [1] word text ids, [2] option
			// data.
			case 3: tileIds = new short[][]{{2048,2050,2049},{2051,2053,2052},{2054,2056,2055},{2057,2059,2058},{2060,2062,2061},{2063,2065,2064},{2066,2068,2067},{2069,2071,2070},{2072,2074,2073},{2075,2077,2076},{2078,2080,2079},{2081,2083,2082},{2084,2086,2085},{2087,2089,2088},{2090,2092,2091},{2093,2095,2094}}; break;
			// Three entries for each of 3 chunks on each of 12 boards.
			case 4: rowCounts = new short[108]; break;
			// Storage for the variant texts of every option; glyphOffset walks it in read order.
			case 5: glyphRows = new char[324][]; break;
			case 6: rowWidths = new byte[108]; break;
			case 7: rowLabels = new char[108][]; break;
			case 8: rowLabelWidths = new int[108][]; break;
			case 9: slotOrder = new short[3]; break;
			case 10: wordTexts = new char[12][]; break;
			case 11: wordWidths = new int[12][]; break;
			// Room for 36 gaps of 7 values each.
			case 12: wordSpans = new short[36][7]; break;
			case 13: wordLayouts = new short[12][4]; break;
			case 14: layoutMetrics = new short[5]; break;
			case 15: panelBounds = new short[5]; break;
			case 16: hudBounds = new short[5]; break;
			case 17: hudMetrics = new short[5]; break;
			case 18: speedValues = new int[2]; break;
			case 19: titleBounds = new short[5]; break;
			case 20: subtitleBounds = new short[5]; break;
			case 21: columnBounds = new short[5]; break;
			case 22: footerBounds = new short[] {4, 0, 120, (short)DisplayList.screenHeight, 0}; break;
			// Uses footerBounds[2], so it must come after step 22.
			case 23: frameBounds = new short[] {0, 0, footerBounds[2], 30, 0}; break;
			case 24: headerBounds = new short[8]; break;
			case 25: iconBounds = new short[3]; break;
			case 26: bannerBounds = new short[5]; break;
			case 27: levelBarBounds = new short[5]; break;
			case 28: slotIcons = new byte[] {17, 20, 18}; break;
			case 29: slotLevels = new byte[] {2, 3, 0}; break;
			// One row per maxTier, thresholds falling from tier 0 to tier 4; the last entry of a
			// row is never compared.
			case 30: stageTargets = new short[][]{{120,90,60,50,0},{420,300,200,125,0},{900,625,375,250,0}}; break;
			// One hint text id per tier 0 to 5, including tier 5 for a board not passed.
			case 31: hintTextIds = new short[] {989, 971, 953, 940, 926, 911}; break;
			case 32: pointsTemplate = new char[] {'+', '0', '0'}; break;
			case 33: pointsDigits = new char[pointsTemplate.length]; break;
			case 34: scoreTemplate = new char[] {'0', '0', '0', '0'}; break;
			case 35: scoreDigits = new char[scoreTemplate.length]; break;
			case 36: multiplierTemplate = new char[] {'x', '0', '0'}; break;
			case 37: multiplierDigits = new char[multiplierTemplate.length]; break;
			case 38: titleText = DisplayList.loadText(1027); break;
			case 39: subtitleText = DisplayList.loadText(1049); break;
			case 40: DisplayList.fullText = DisplayList.loadText(1006); break;
			case 41: DisplayList.spans = DisplayList.wrapLines(DisplayList.fullText, DisplayList.fullText.length, 2147483646); break;
			case 42: stageLengths = new short[] {1195, 1187, 1177, 1170, 1160}; break;
			case 43: labelText = DisplayList.loadText(1220); break;
			case 44: labelWidths = DisplayList.wrapLines(labelText, labelText.length, 2147483646); break;
			case 45: barBounds = new short[5]; break;
			case 46: barMetrics = new short[5]; break;
			case 47: columnTemplate = DisplayList.loadText(885); break;
			case 48: columnParts = new char[2][]; break;
			// All steps done: stepsDone moves the caller to its next stage and stepIndex goes back
			// to 1.
			default:
				done = true;
				DisplayList.stepsDone++;
				DisplayList.stepIndex = 1;
				break;
			}
			// Counts each step run; the load stages also add extra counts for the steps they skip.
			DisplayList.turnCount++;
		} while (!done && !DisplayList.tryAdvance());
		return !done;
	}

	// ======== Lifecycle Methods ========

	/**
	 * Entry point: restores a paused screen or starts a new one.
	 */
	public static final void resumeFrame() {
		// Three paths: a pending pause restores the saved styles and keeps the current state, a
		// pending resume reloads the board, and otherwise the board is loaded from scratch.
		boolean resumed = false;
		if (pauseRequested) {
			pauseRequested = false;
			resumeRequested = false;
			// Restores the styles saved by requestPause.
			DisplayList.setStyles(saveState, 0);
			resumed = true;
		}
		if (!resumed) {
			if (resumeRequested) {
				resumeRequested = false;
				enterState(STATE_RELOAD);
			} else {
				enterState(STATE_LOAD);
			}
		}
	}

	/**
	 * Returns the desired next game state based on the current state and the last key.
	 */
	public static final int getNextState() {
		// The loading states hand back the state the menu last chose, the score and results states
		// request a pause and go to state 23, and play returns -1.
		switch (state) {
		case STATE_LOAD:
			// For menu state 31 the level index is set back to Level.previousIndex before leaving.
			if (MenuPanel.lastState == 31) {
				Level.instance.setIndex(Level.previousIndex);
			}
			return MenuPanel.lastState;
		case STATE_RELOAD:
			// For menu state 24 the state saved in DisplayList.returnState is used instead.
			if (MenuPanel.lastState == 24) {
				return DisplayList.returnState;
			}
			return MenuPanel.lastState;
		case STATE_SCORE:
		case STATE_RESULTS:
			// The pause saves the styles now, so the next resumeFrame restores them rather than
			// reloading the board.
			requestPause();
			MenuPanel.getInstance(GameController.instance.pauseMenu).resetToFirstEnabled();
			return 23;
		default:
			return -1;
		}
	}

	/**
	 * State transition for the board screen lifecycle.
	 */
	private static final void enterState(byte newState) {
		// Every transition forces a full repaint with all dirty bits set and resets styles 0 and 1
		// before the state's own setup.
		state = newState;
		DisplayList.active = true;
		DisplayList.started = false;
		DisplayList.fullRepaint = true;
		DisplayList.needsRedraw = true;
		dirtyFlags = -1;

		DisplayList.setStyle(0, 0);
		DisplayList.setStyle(1, 0);

		switch (newState) {
		case STATE_LOAD: {
			// State bit 8 stays set while a board loads and is cleared on entering play.
			Util.setBit(MenuPanel.stateBytes, 8, true);
			// The board index is read on entering a loading state and stays fixed until the next
			// load.
			currentEntry = Level.instance.getCurrentCell();
			DisplayList.setTurnLimit(645);
			DisplayList.layoutText(2, null);
			// Runs the first batch of load steps right away, in the same call.
			runState();
			return;
		}
		case STATE_RELOAD: {
			Util.setBit(MenuPanel.stateBytes, 8, true);
			currentEntry = Level.instance.getCurrentCell();
			DisplayList.setTurnLimit(251);
			DisplayList.layoutText(2, null);
			runState();
			return;
		}
		case STATE_PLAY:
			Util.setBit(MenuPanel.stateBytes, 8, false);
			Util.setBit(MenuPanel.stateBytes, 6, false);
			Util.setBit(MenuPanel.stateBytes, 7, false);
			setSubState(SUBSTATE_TITLE);
			DisplayList.setStyle(1, 3);
			return;
		case STATE_SCORE: {
			// Level complete screen: find the reached tier
			tierIndex = 5;
			// Only a board with all stageTotal right picks searches for a tier; otherwise
			// tierIndex stays 5.
			if (stageNumber >= stageTotal) {
				Util.setBit(MenuPanel.stateBytes, 6, true);
				// Starts at 5 and steps down while the score meets the threshold of the tier
				// below. With row {120,90,60,50} and score 95: 4 (95 >= 50), 3 (>= 60), 2 (>= 90),
				// then 95 < 120 stops at tier 1; a score of 120 or more reaches 0, and below 50
				// stops at 4.
				while (--tierIndex > 0 && scoreTotal >= stageTargets[maxTier][tierIndex - 1]) {
				}
			} else {
				byte val;
				// A board not passed still sets bit 6 if the entry already holds a stored tier
				// from 0 to 4.
				if ((val = getSlotValue(currentEntry)) >= 0 && val < 5) {
					Util.setBit(MenuPanel.stateBytes, 6, true);
				}
			}

			showsNotice = false;
			// The notice is shown only when a tier was reached and state bits 9 and 1 are both
			// clear; the two paths also set different turn limits.
			if (tierIndex >= 5 || Util.getBit(MenuPanel.stateBytes, 9) || Util.getBit(MenuPanel.stateBytes, 1)) {
				DisplayList.setTurnLimit(18);
			} else {
				showsNotice = true;
				DisplayList.titleTextBank = 1;
				DisplayList.titleTextId = 1084;
				DisplayList.setTurnLimit(22);
			}

			// Cleared here so the score steps do not trigger a full repaint.
			DisplayList.fullRepaint = false;
			DisplayList.layoutText(2, null);
			runState();
			return;
		}
		case STATE_RESULTS:
			DisplayList.setStyle(0, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame processing step (resumable state machine).
	 */
	public static final boolean runState() {
		// isIdle is set when a stage yields with steps left; the loops below stop on it, on
		// tryAdvance, or on a change of state.
		boolean isIdle = false;

		switch (state) {
		case STATE_LOAD:
			do {
				// stepsDone selects the load stage: 1 fonts, 2 word rows, 3 option rows, 4
				// variants, 5 layout, 6 frame; each stage raises it when done.
				switch (DisplayList.stepsDone) {
				case 1: isIdle = cacheFonts(); break;
				case 2: { // word texts and their layout
					boolean done = false;
					do {
						switch (DisplayList.stepIndex++) {
						// The word text handle is added before its texts are read and removed
						// again at step 7.
						case 1: DisplayList.addHandle(tileIds[currentEntry][0]); break;
						case 2: cursorView = Factory.loadPackaged(tileIds[currentEntry][1], 125); break;
						case 3: rowCursor = 0; wordCount = 0; layoutMetrics[2] = 0; break;
						case 4: { // read word text
							// Reads row rowCursor's text id, two bytes at rowCursor * 2, high byte
							// first.
							readBuffer = ((ByteStream) cursorView.data).copyBytes(rowCursor * 2, 2, readBuffer);
							short rowEnd = (short) ((readBuffer[0] & 0xFF) << 8 | readBuffer[1] & 0xFF);
							wordTexts[rowCursor] = DisplayList.loadTextHandle(tileIds[currentEntry][0], rowEnd, wordTexts[rowCursor]);
							// The 121-pixel wrap width sets the lines that the cursor and the
							// scroll step through.
							wordWidths[rowCursor] = DisplayList.wrapLinesInto(wordTexts[rowCursor], DisplayList.strLength(wordTexts[rowCursor]), 121, wordWidths[rowCursor]);
							break;
						}
						case 5: { // compute word layout
							char[] mainTexts = wordTexts[rowCursor];
							int[] mainWidths = wordWidths[rowCursor];
							short[] layoutInfo = wordLayouts[rowCursor];
							layoutInfo[0] = 0; // x
							if (rowCursor > 0) {
								// Places this row 5 pixels below the previous one: a row at y 0
								// with height 40 puts the next at y 45.
								layoutInfo[1] = (short) (previousLayout[1] + previousLayout[3] + 5);
							} else {
								layoutInfo[1] = 0; // y
							}
							layoutInfo[2] = DisplayList.maxLineWidth(mainWidths); // width
							layoutMetrics[2] = (short) Math.max(layoutInfo[2], layoutMetrics[2]);
							// Lines times pitch minus the last gap: 3 lines at line height 10 give
							// 3 * 15 - 5 = 40.
							layoutInfo[3] = (short) (DisplayList.lineCount(mainWidths) * (Renderer.getLineHeight() + 5) - 5); // height
							previousLayout = layoutInfo;

							// Each run of '_' marks a gap to be filled
							int fi = 0;
							// Each '_' run becomes one gap; the scan restarts after the run, so
							// adjacent runs are separate gaps.
							while (true) {
								short uIdx = DisplayList.indexOfChar(mainTexts, '_', fi);
								if (uIdx < 0) break;
								byte colCount = DisplayList.runLength(mainTexts, uIdx);
								byte linesUsed = (byte) DisplayList.lineIndexAt(mainWidths, uIdx);
								short rowEnd = (short) DisplayList.lineStart(mainWidths, linesUsed);
								short[] span = wordSpans[wordCount++];
								// The gap's x is the width of the text from the start of its line
								// up to the run.
								span[0] = (short) Renderer.measureText(mainTexts, rowEnd, uIdx - rowEnd); // text offset x
								// The gap's y is its row's y plus its line number times the line
								// pitch.
								span[1] = (short) (layoutInfo[1] + linesUsed * (Renderer.getLineHeight() + 5)); // text offset y
								span[2] = (short) Renderer.measureText(mainTexts, uIdx, colCount); // text width
								span[3] = (short) Renderer.getLineHeight(); // text height
								span[4] = 0;
								// The code in [5] follows the characters around the run: 1 when a
								// word character is on the left and punctuation or the text end on
								// the right, 4 when the left is the text start or punctuation and
								// a word character is on the right, 2 in all other cases.
								if (uIdx - 1 >= 0 && !isPunctuation(mainTexts[uIdx - 1])) {
									if (uIdx + colCount >= DisplayList.strLength(mainTexts) || isPunctuation(mainTexts[uIdx + colCount])) {
										span[5] = 1;
									} else {
										span[5] = 2;
									}
								} else if (uIdx + colCount < DisplayList.strLength(mainTexts) && !isPunctuation(mainTexts[uIdx + colCount])) {
									span[5] = 4;
								} else {
									span[5] = 2;
								}
								fi = uIdx + colCount;
							}
							rowCursor++;
							// The switch already moved stepIndex to 6, so minus 2 runs step 4
							// next, reading the next of the 12 rows.
							if (rowCursor < 12) { DisplayList.stepIndex -= 2; }
							break;
						}
						case 6:
							// Content height is the bottom of row 11, so all 12 rows must have
							// been laid out.
							layoutMetrics[3] = (short) (wordLayouts[11][1] + wordLayouts[11][3]); // content height
							layoutMetrics[4] = 1;
							break;
						// The texts have been copied, so the handle and the data view are no
						// longer needed.
						case 7: DisplayList.removeHandle(tileIds[currentEntry][0]); cursorView = Factory.release(cursorView.slot); break;
						default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
						}
						DisplayList.turnCount++;
					} while (!done && !DisplayList.tryAdvance());
					isIdle = !done;
					break;
				}
				case 3: { // read the option rows
					boolean done = false;
					do {
						switch (DisplayList.stepIndex++) {
						// Option data layout per chunk: a count byte (low nibble), then if the
						// count is above 0 a byte of two nibbles, then one 3-byte record per
						// option: a big-endian code zone and a variant count.
						case 1: textView = Factory.loadPackaged(tileIds[currentEntry][2], 125); break;
						// Read positions restart for each board load, since the option data is
						// read again from its first byte.
						case 2: rowCursor = 0; rowReadPos = 0; readOffset = 0; rowOffset = 0; glyphOffset = 0; totalLength = 0; break;
						case 3: break;
						case 4: rowLoopCount = 0; break;
						case 5: { // read option count
							readBuffer = ((ByteStream) textView.data).copyBytes(readOffset++, 1, readBuffer);
							byte count = (byte) (readBuffer[0] & 0x0F);
							rowCounts[rowReadPos] = count;
							totalLength += count;
							// An empty chunk jumps from step 6 to step 9, skipping the reads, and
							// adds 7 to the turn count for the skipped work.
							if (count <= 0) { DisplayList.stepIndex += 3; DisplayList.turnCount += 7; }
							break;
						}
						case 6: // read row widths
							readBuffer = ((ByteStream) textView.data).copyBytes(readOffset++, 1, readBuffer);
							rowCounts[rowReadPos + 1] = (byte) ((readBuffer[0] & 0xF0) >> 4);
							rowCounts[rowReadPos + 2] = (byte) (readBuffer[0] & 0x0F);
							// Keeps this chunk's first option slot for step 7, then moves
							// rowOffset past the chunk.
							savedOffset = rowOffset;
							rowOffset += rowCounts[rowReadPos];
							repeatCount = 0;
							break;
						case 7: // extract option strings
							readBuffer = ((ByteStream) textView.data).copyBytes(readOffset, 3, readBuffer);
							readOffset = (short) (readOffset + 3);
							rowWidths[savedOffset++] = readBuffer[2];
							// Variants are loaded from the last one down; each lands at
							// glyphOffset plus its index.
							for (int variant = readBuffer[2] - 1; variant >= 0; variant--) {
								short codeZone = (short) ((readBuffer[0] & 0xFF) << 8 | readBuffer[1] & 0xFF);
								// Addition binds before the shift, so the glyph code sits at byte
								// (codeZone + variant - 1) * 2: zone 10 and variant 0 read bytes
								// 18 and 19.
								short glyphCode = (short) (((codeBuffer = ((ByteStream) imageSprites.data).copyBytes(codeZone + variant - 1 << 1, 2, codeBuffer))[0] & 0xFF) << 8 | codeBuffer[1] & 0xFF);
								int ci = glyphOffset + variant;
								glyphRows[ci] = DisplayList.loadTextHandle((short) 1024, glyphCode, glyphRows[ci]);
							}
							glyphOffset = (short) (glyphOffset + readBuffer[2]);
							break;
						case 8: { // loop rows
							byte rows;
							// Until every record of the chunk is read, stepIndex goes from 9 back
							// to 7 for the next one.
							if (++repeatCount < (rows = (byte) rowCounts[rowReadPos])) {
								DisplayList.stepIndex -= 2;
								break;
							}
							// Adds two turns for each record the chunk has below three.
							DisplayList.turnCount += (3 - rows) << 1;
							break;
						}
						case 9: // loop position chunks
							rowReadPos += 3;
							rowLoopCount++;
							// stepIndex 10 minus 5 returns to step 5, reading the count byte of
							// the board's next chunk; each board has three.
							if (rowLoopCount < 3) { DisplayList.stepIndex -= 5; }
							break;
						case 10: // loop boards
							rowCursor++;
							// stepIndex 11 minus 8 returns to step 3, which does nothing, and step
							// 4 restarts the chunk count for the next board.
							if (rowCursor < 12) { DisplayList.stepIndex -= 8; }
							break;
						case 11: textView = Factory.release(textView.slot); break;
						default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
						}
						DisplayList.turnCount++;
					} while (!done && !DisplayList.tryAdvance());
					isIdle = !done;
					break;
				}
				case 4: isIdle = pickVariants(); break;
				case 5: isIdle = initLayout(); break;
				case 6: isIdle = drawFrame(); break;
				default: {
					// State complete: advance to the play state
					enterState(STATE_PLAY);
					int elapsed;
					// When the load ran out of time but took under 100 ms in all, it sleeps the
					// difference before play goes on.
					if (DisplayList.timedOut && (elapsed = DisplayList.millisSinceStart()) < 100) {
						try { Thread.sleep(100 - elapsed); } catch (Exception ex) {}
					}
					break;
				}
				}
			} while (!isIdle && !DisplayList.tryAdvance() && state == STATE_LOAD);
			break;
		case STATE_RELOAD:
			do {
				switch (DisplayList.stepsDone) {
				case 1: isIdle = cacheFonts(); break;
				case 2: isIdle = pickVariants(); break;
				case 3: isIdle = initLayout(); break;
				case 4: isIdle = drawFrame(); break;
				default: {
					// State complete: advance to the play state
					enterState(STATE_PLAY);
					int elapsed;
					if (DisplayList.timedOut && (elapsed = DisplayList.millisSinceStart()) < 100) {
						try { Thread.sleep(100 - elapsed); } catch (Exception ex) {}
					}
					break;
				}
				}
			} while (!isIdle && !DisplayList.tryAdvance() && state == STATE_RELOAD);
			break;
		case STATE_PLAY:
			switch (subState) {
			case SUBSTATE_TITLE:
				// Key 8 on the title moves on to the summary scroll.
				switch (GameScreen.pressedAction) {
				case 8:
					setSubState(SUBSTATE_SUMMARY);
					break;
				default:
					break;
				}
				break;
			case SUBSTATE_SUMMARY: {
				// -1 means no time is carried over from the wait into the scroll.
				short _timeSlice = -1;

				while (true) {
					switch (scrollState) {
					case 0:
						scrollState = 1;
						break;

					case 1: { // Wait: see if the timer has elapsed
						short elapsed;
						// Each line stays still for at least 800 ms.
						if ((elapsed = (short) DisplayList.updateTimer(summaryTimer)) >= 800) {
							// An offset of 0 or more means the last line has been shown, so the
							// cursor run starts.
							if (scrollLimit >= 0) {
								scrollState = 0;
								DisplayList.resetTimer(summaryTimer);
								DisplayList.fullRepaint = true;
								setSubState(SUBSTATE_RUN);
							} else {
								// The time past 800 ms is given to the scroll, and continue runs
								// the advance case in this same call.
								_timeSlice = (short) (elapsed - 800);
								scrollState = 2;
								continue; // go on with the scroll advance
							}
						}
						break;
					}

					case 2: { // Advance: scroll content upward
						int _nb, _rate, _ticks, _delta;
						if (_timeSlice >= 0) {
							scrollTime = _timeSlice;
						} else {
							scrollTime += DisplayList.getTicks();
						}
						_nb = Renderer.getLineHeight() + 2;
						// Moves one line pitch per 200 ticks: at line height 10 the pitch is 12
						// and the rate 60, so 50 ticks give 3000 / 1000 = 3 pixels.
						_rate = (_nb * 1000) / 200;
						_ticks = scrollTime * _rate;
						_delta = _ticks / 1000;
						if (_delta > 0) {
							barMetrics[1] += _delta;
							// Still less than a line from the start, so the leftover ticks are
							// kept for the next frame.
							if (Math.max(barMetrics[1], scrollLimit) - Math.min(barMetrics[1], scrollLimit) < _nb) {
								scrollTime = (_ticks - _delta * 1000) / _rate;
							} else {
								// One line scrolled: snap to it and wait again
								scrollTime = 0;
								scrollLimit += _nb;
								barMetrics[1] = scrollLimit;
								scrollState = 1;
								DisplayList.resetTimer(summaryTimer);
							}
							// Bit 2048 asks renderFrame to redraw the summary text.
							dirtyFlags |= 2048;
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				break;
			}
			default:
				break;
			}

			switch (subState) {
			case SUBSTATE_RUN:
			case SUBSTATE_GAP: { // Cursor movement
				// The old x is kept so a partial repaint can clear the cursor where it was.
				hudBounds[4] = hudBounds[0];
				int dx, ticks, xOff;
				speedValues[1] += DisplayList.getTicks();
				// Turns the ticks into whole pixels at speedValues[0] pixels per 1000 ticks.
				dx = (ticks = speedValues[1] * speedValues[0]) / 1000;
				if (dx > 0) {
					short[] w = wordSpans[wordIndex];
					short _xpos = hudBounds[0] += dx;
					// Stops only at a gap on the top visible line (its y plus the scroll offset
					// lies in 0 up to one pitch) once the cursor's center has reached the gap's x.
					if (!isAnimating && (xOff = layoutMetrics[1] + w[1]) >= 0 && xOff < Renderer.font.lineHeight + 5
							&& _xpos >= w[0] - (hudBounds[2] >> 1)) {
						// Cursor reached the gap
						hudBounds[0] = (short) (w[0] - (hudBounds[2] >> 1));
						// The cursor keeps moving in SUBSTATE_GAP, since this case also runs
						// there.
						setSubState(SUBSTATE_GAP);
					}
					// Past the right end of the widest row the cursor restarts off the left edge,
					// at minus its own width, and the text scrolls one line.
					if (_xpos >= hudMetrics[2] && subState != SUBSTATE_GAP) {
						// Cursor reached the line end
						hudBounds[0] = (short) (-hudBounds[2]);
						setSubState(SUBSTATE_SCROLL);
					} else {
						// Keeps the leftover ticks that did not make a whole pixel.
						speedValues[1] = (ticks - dx * 1000) / speedValues[0];
					}
					// Bit 2 redraws the cursor.
					dirtyFlags |= 2;
				}
				break;
			}
			default:
				break;
			}

			switch (subState) {
			case SUBSTATE_SCROLL: { // Layout scroll animation
				int dy2, _ticks2;
				// Same ticks-to-pixels method as the cursor, at speedFactor pixels per 1000 ticks.
				_ticks2 = (accumulatedTime += DisplayList.getTicks()) * speedFactor;
				dy2 = _ticks2 / 1000;
				if (dy2 > 0) {
					// The scroll has gone one pitch when last minus new reaches line height plus
					// 5; with last -15 and line height 10 it snaps to -30.
					if (Math.abs(layoutMetrics[1] -= dy2) + lastStopPosition >= Renderer.getLineHeight() + 5) {
						layoutMetrics[1] = (short) (lastStopPosition - (Renderer.getLineHeight() + 5));
						// lineIndex was advanced when the scroll began, so 0 here means the
						// current row has scrolled off and drawing starts at the next row.
						if (lineIndex == 0) {
							pageIndex++;
						}
						isAnimating = false;
						setSubState(SUBSTATE_RUN);
					} else {
						accumulatedTime = (_ticks2 - dy2 * 1000) / speedFactor;
					}
					// 22 sets bits 2, 4 and 16: cursor, text and gaps.
					dirtyFlags |= 22;
				}
				break;
			}
			default:
				break;
			}

			switch (subState) {
			case SUBSTATE_RUN:
			case SUBSTATE_SCROLL:
				// Picks can change until the cursor reaches the gap: key 2 chooses slot 0, key 5
				// slot 1, and key 1 slot 2 only when there are three buttons.
				switch (GameScreen.pressedAction) {
				case 1:
					if (slotCount == 3) {
						pickedSlot = 2;
						// 24 sets bits 8 and 16, redrawing the buttons and the gap label.
						dirtyFlags |= 24;
					}
					break;
				case 2:
					pickedSlot = 0;
					dirtyFlags |= 24;
					break;
				case 5:
					pickedSlot = 1;
					dirtyFlags |= 24;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			switch (subState) {
			case SUBSTATE_RUN:
			case SUBSTATE_SCROLL:
				if (isFinalPhase) {
					// The drain runs over 1000 ticks and then stops.
					if ((animDuration += DisplayList.getTicks()) >= 1000) {
						animDuration = 1000;
						isFinalPhase = false;
					}
					if (levelCount > pendingLevels) {
						// Same drain as in a gap: from 4 segments at 250 ticks, 4 * 9 * 250 / 1000
						// = 9 pixels are gone, leaving 3 full segments.
						levelBarRemainder = (byte) (previousLevels * 9 * animDuration / 1000);
						levelCount = (byte) (previousLevels - levelBarRemainder / 9);
						levelBarRemainder = (byte) (9 - levelBarRemainder % 9);
						// 288 sets bits 32 and 256: top strip and level bar.
						dirtyFlags |= 288;
					}
				}
				break;
			case SUBSTATE_GAP:
				dirtyFlags |= 32;
				// When the gap animation ends the game moves to the next gap, or to the score when
				// none is left.
				if ((animTimer += DisplayList.getTicks()) >= phaseDuration) {
					animTimer = phaseDuration;
					slotCursor++;
					if (++wordIndex < wordCount) {
						// Marks the next gap as current and deals out its options.
						wordSpans[wordIndex][6] = 1;
						shuffleSlots();
						setSubState(SUBSTATE_RUN);
						// A full streak of four starts a drain of all four segments and raises the
						// multiplier.
						if (levelCount == 4) {
							isFinalPhase = true;
							previousLevels = pendingLevels;
							pendingLevels = 0;
							multiplier++;
							// 768 sets bits 256 and 512: level bar and multiplier.
							dirtyFlags |= 768;
						}
						bonusPoints = 0;
						System.arraycopy(pointsTemplate, 0, pointsDigits, 0, pointsDigits.length);
					} else {
						// All gaps done: advance to the results
						enterState(STATE_SCORE);
					}
				}
				// Grows the fill from its start to its end over the gap animation: from 20 to 30
				// at the halfway point gives 25.
				if (iconCurrentX < iconEndX) {
					iconCurrentX = (byte) (iconStartX + (iconEndX - iconStartX) * animTimer / phaseDuration);
					dirtyFlags |= 64;
				}
				if (!isFinalPhase && levelCount > pendingLevels) {
					// A wrong pick drains the bar: from 2 segments at a quarter through, 2 * 9 / 4
					// = 4 pixels are gone, leaving 2 segments with the last 5 pixels wide.
					levelBarRemainder = (byte) (previousLevels * 9 * animTimer / phaseDuration);
					// Once the count reaches the streak value the drain ends, and the last segment
					// is drawn 0 wide.
					if ((levelCount = (byte) (previousLevels - levelBarRemainder / 9)) == pendingLevels) {
						previousLevels = pendingLevels;
						levelBarRemainder = 0;
					} else {
						levelBarRemainder = (byte) (9 - levelBarRemainder % 9);
					}
					dirtyFlags |= 256;
				} else if (levelBarRemainder < 9) {
					// After a right pick the new segment fills from 0 to 9 pixels over the
					// animation.
					levelBarRemainder = (byte) (9 * animTimer / phaseDuration);
					dirtyFlags |= 256;
				}
				if (bonusPoints > 0) {
					// Slides the points out to the left by up to the banner width.
					bannerOffset = (byte) -(bannerBounds[2] * animTimer / phaseDuration);
					dirtyFlags |= 128;
				}
				break;
			default:
				break;
			}
			// A full repaint sets all dirty bits for renderFrame.
			if (DisplayList.fullRepaint) {
				// Full redraw
				dirtyFlags = -1;
				break;
			}
			if (dirtyFlags != 0) {
				DisplayList.needsRedraw = true;
			}
			break;
		case STATE_SCORE: {
			do {
				switch (DisplayList.stepsDone) {
				case 1: { // save score, level progression, cell state
					boolean done = false;
					do {
						switch (DisplayList.stepIndex++) {
						case 1: {
							byte lvlVal;
							// Writes the tier only if none is stored or the new one is lower
							// (better); it is kept as tier plus 1, so a nibble of 0 means no tier.
							if ((lvlVal = getSlotValue(currentEntry)) < 0 || tierIndex < lvlVal) {
								int byteIdx = currentEntry / 2;
								if ((currentEntry & 1) == 0) {
									// Even entries use the high nibble: entry 4 with tier 2 puts 3
									// into the high nibble of byte 2.
									tierMap[byteIdx] = (byte) ((byte) (tierMap[byteIdx] & 0x0F) | (tierIndex + 1) << 4);
								} else {
									tierMap[byteIdx] = (byte) ((byte) (tierMap[byteIdx] & 0xF0) | (tierIndex + 1));
								}
							}
							// The best score is replaced only by a higher one, stored high byte
							// first at entry * 2.
							if (scoreTotal > getSlotScore(currentEntry)) {
								int scoreOff = currentEntry << 1;
								tierScores[scoreOff] = (byte) (scoreTotal >> 8);
								tierScores[scoreOff + 1] = (byte) scoreTotal;
							}
							// State bits 3, 2, 5, 4, 9 and 1 and level 45 decide between a bonus
							// text with actionCode 37 and the level-end menu with actionCode 31.
							isBonusActive = false;
							if (!Util.getBit(MenuPanel.stateBytes, 3)) {
								if (!Util.getBit(MenuPanel.stateBytes, 2)) {
									if (tierIndex < 5) {
										if (!Util.getBit(MenuPanel.stateBytes, 9)) {
											if (!Util.getBit(MenuPanel.stateBytes, 1)) {
												Util.setBit(MenuPanel.stateBytes, 1, true);
											}
											selectedOption = (byte) Level.currentIndex;
										}
										if (Level.currentIndex == 45) {
											Util.setBit(MenuPanel.stateBytes, 2, true);
											isBonusActive = true;
											bonusTextBank = 1;
											// The bonus text depends on whether the rounded
											// average tier of the played entries is 0.
											if (averageSlotValue() == 0) {
												Util.setBit(MenuPanel.stateBytes, 3, true);
												bonusTextId = 1098;
											} else {
												bonusTextId = 1123;
											}
											actionCode = 37;
										} else {
											MenuPanel.getInstance(GameController.instance.levelEndMenu).resetToFirstEnabled();
											actionCode = 31;
										}
									} else {
										MenuPanel.getInstance(GameController.instance.levelEndMenu).resetToFirstEnabled();
										actionCode = 31;
									}
								} else if (averageSlotValue() == 0) {
									Util.setBit(MenuPanel.stateBytes, 3, true);
									isBonusActive = true;
									bonusTextBank = 1;
									bonusTextId = 1098;
									actionCode = 37;
								} else if (!Util.getBit(MenuPanel.stateBytes, 5)) {
									isBonusActive = true;
									bonusTextBank = 1;
									bonusTextId = 1123;
									actionCode = 37;
								} else {
									MenuPanel.getInstance(GameController.instance.levelEndMenu).resetToFirstEnabled();
									actionCode = 31;
								}
							} else if (!Util.getBit(MenuPanel.stateBytes, 4)) {
								isBonusActive = true;
								bonusTextBank = 1;
								bonusTextId = 1098;
								actionCode = 37;
							} else {
								MenuPanel.getInstance(GameController.instance.levelEndMenu).resetToFirstEnabled();
								actionCode = 31;
							}
							if (Level.currentIndex == 45) {
								Util.setBit(MenuPanel.stateBytes, 13, true);
							}
							// Both maps are updated before the save data is packed and written.
							DisplayList.packSaveData();
							DisplayList.commitSave();
							break;
						}
						case 2:
							// Hands the results screen its texts, the score and the tier.
							DisplayList.nameChars = titleText;
							DisplayList.pathChars = subtitleText;
							DisplayList.numberValue = scoreTotal;
							DisplayList.colorIndex = tierIndex;
							break;
						case 3:
							// The hint is chosen by tier, 0 to 5.
							DisplayList.hintChars = DisplayList.loadText(hintTextIds[tierIndex]);
							break;
						case 4:
							// The hint text is split into lines for the results screen.
							DisplayList.textLines = DisplayList.wrapLines(DisplayList.hintChars, DisplayList.hintChars.length, 2147483646);
							break;
						case 5:
							DisplayList.initScroll();
							break;
						default:
							done = true;
							DisplayList.stepsDone++;
							DisplayList.stepIndex = 1;
							break;
						}
						DisplayList.turnCount++;
					} while (!done && !DisplayList.tryAdvance());
					isIdle = !done;
					break;
				}
				case 2:
					// The header's source y is 0 or 30, so this gives 0 or 1.
					DisplayList.selectedIndex = (short) (headerBounds[1] / 30);
					isIdle = DisplayList.stepRender();
					break;
				case 3: {
					// Without a notice the layout stage is skipped by raising stepsDone.
					if (!showsNotice) {
						DisplayList.stepsDone++;
						isIdle = false;
						break;
					}
					isIdle = DisplayList.stepLayout();
					break;
				}
				default:
					// Reached once stepsDone has passed stage 3.
					enterState(STATE_RESULTS);
					break;
				}
			} while (!isIdle && !DisplayList.tryAdvance() && state == STATE_SCORE);
			break;
		}
		case STATE_RESULTS:
			switch (GameScreen.pressedAction) {
			case 8:
				// The only path that returns false: key 8 pressed after the notice is gone.
				if (!showsNotice) {
					return false;
				}
				showsNotice = false;
				DisplayList.fullRepaint = true;
				break;
			default:
				break;
			}
			// The results scroll does not move while the notice is shown.
			if (!showsNotice) {
				DisplayList.updateScroll();
			}
			break;
		default:
			enterState(STATE_LOAD);
			break;
		}
		return true;
	}

	/**
	 * Per-frame render entry point.
	 */
	public static final void renderFrame() {
		// runState sets needsRedraw only when something has changed.
		if (!DisplayList.needsRedraw) return;
		switch (state) {
		case STATE_LOAD:
			MenuPanel.getInstance(MenuPanel.currentIndex).paint();
			DisplayList.drawPanel();
			return;
		case STATE_RELOAD:
			MenuPanel.getInstance(MenuPanel.currentIndex).paint();
			DisplayList.drawPanel();
			return;
		case STATE_PLAY: {
			// In play a full repaint redraws every part, and with no dirty bits nothing is drawn.
			if (DisplayList.fullRepaint) {
				dirtyFlags = -1;
			} else if (dirtyFlags == 0) {
				return;
			}

			// Dirty bits: 1 clear the background, 2 cursor, 4 text, 8 buttons, 16 gaps, 32 top
			// strip, 64 fill and score, 128 points banner, 256 level bar, 512 multiplier, 1024
			// title, 2048 summary. With bit 1 set this draws the background first.
			flushDrawQueue();

			drawPanelHeader();

			// Draws the word rows from pageIndex, shifted by the scroll offset and clipped to the
			// text panel.
			if ((dirtyFlags & 4) != 0 && lineIndex < 12) {
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) panelBounds);
				// When the content is at least as wide as the panel the byte 17 style goes before
				// the content rect, otherwise after it.
				if (layoutMetrics[2] >= panelBounds[2]) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
				}
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) layoutMetrics);
				// On a partial repaint, bit 1 makes flushDrawQueue draw the background before the
				// text.
				if (!DisplayList.fullRepaint) {
					dirtyFlags |= 1;
					flushDrawQueue();
				}
				if (layoutMetrics[2] < panelBounds[2]) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
				}
				// Draw the visible text lines
				DisplayList.emitOp((byte) 13);
				DisplayList.intArgs[0] = 65793;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.boolArgs[0] = false;
				DisplayList.boolArgs[0] = false;
				DisplayList.pushArg(DisplayList.boolArgs);
				// Draws from pageIndex on, while the next row still starts above the panel's
				// bottom and ends below its top; row 11 is the last.
				byte page = pageIndex;
				short[] next;
				do {
					short[] wl = wordLayouts[page];
					DisplayList.emitOp((byte) 14);
					DisplayList.pushArg((Object) wordTexts[page]);
					DisplayList.pushArg((Object) wordWidths[page]);
					DisplayList.shortArgs[0] = wl[0];
					DisplayList.shortArgs[1] = wl[1];
					DisplayList.shortArgs[2] = 5;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					if (++page >= 12) break;
					next = wordLayouts[page];
				} while (layoutMetrics[1] + next[1] <= panelBounds[3] && layoutMetrics[1] + next[1] + next[3] >= 0);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
			}

			if ((dirtyFlags & 16) != 0) {
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) panelBounds);
				if (layoutMetrics[2] >= panelBounds[2]) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
				}
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) layoutMetrics);
				if (layoutMetrics[2] < panelBounds[2]) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
				}
				DisplayList.emitOp((byte) 13);
				DisplayList.intArgs[0] = 65793;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.boolArgs[0] = false;
				DisplayList.boolArgs[0] = false;
				DisplayList.pushArg(DisplayList.boolArgs);
				// Start at the previous gap if it is still in view
				short spanIndex = (short) (wordIndex - 1);
				short[] span;
				// Starts at the previous gap if it is still in view, so its frame is redrawn too.
				if (spanIndex < 0 || !isInView(span = wordSpans[spanIndex])) {
					spanIndex = wordIndex;
					span = wordSpans[spanIndex];
				}
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 65793;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				do {
					DisplayList.emitOp((byte) 17);
					DisplayList.pushArg((Object) span);
					// The background under each gap is drawn again before its frame.
					dirtyFlags |= 1;
					flushDrawQueue();
					DisplayList.emitOp((byte) 3);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = (short) (span[3] - 2);
					DisplayList.shortArgs[2] = (short) (span[2] - 2);
					DisplayList.shortArgs[3] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 17);
					// [4] is 1 only while the span is pushed and goes back to 0 at once.
					span[4] = 1;
					DisplayList.pushArg((Object) span);
					span[4] = 0;
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 66;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[1];
					// The gap state in [6] picks a 5-pixel-wide frame from the strip.
					DisplayList.shortArgs[1] = (short) (span[6] * 5);
					DisplayList.shortArgs[2] = 0;
					DisplayList.shortArgs[3] = 5;
					DisplayList.shortArgs[4] = 4;
					DisplayList.shortArgs[5] = 0;
					DisplayList.shortArgs[6] = 0;
					DisplayList.shortArgs[7] = -4;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 18);
				} while (++spanIndex < wordCount && isInView(span = wordSpans[spanIndex]));
				// Previous gap with the option that was picked for it
				short prevIndex;
				short[] prev;
				// The previous gap shows the option picked for it, saved in highlightSlot by
				// shuffleSlots.
				if ((prevIndex = (short) (wordIndex - 1)) >= 0 && isInView(prev = wordSpans[prevIndex])) {
					DisplayList.emitOp((byte) 17);
					prev[4] = 1;
					DisplayList.pushArg((Object) prev);
					prev[4] = 0;
					if (highlightSlot >= 0) {
						DisplayList.emitOp((byte) 19);
						// The gap's code from [5] is sent with bit 0x10 added.
						DisplayList.byteArgs[0] = (byte) (prev[5] | 0x10);
						DisplayList.pushArg((Object) DisplayList.byteArgs);
						DisplayList.emitOp((byte) 14);
						DisplayList.pushArg((Object) rowLabels[highlightSlot]);
						DisplayList.pushArg((Object) rowLabelWidths[highlightSlot]);
						DisplayList.shortArgs[0] = 0;
						DisplayList.shortArgs[1] = 0;
						DisplayList.shortArgs[2] = 0;
						DisplayList.pushArg((Object) DisplayList.shortArgs);
						DisplayList.emitOp((byte) 20);
					}
					// A gap in state 3 (wrong) also gets an extra image.
					if (prev[6] == 3) {
						DisplayList.emitOp((byte) 19);
						DisplayList.byteArgs[0] = 34;
						DisplayList.pushArg((Object) DisplayList.byteArgs);
						DisplayList.emitOp((byte) 4);
						DisplayList.shortArgs[0] = DisplayList.resourceIds[11];
						DisplayList.shortArgs[1] = 0;
						DisplayList.shortArgs[2] = 0;
						DisplayList.pushArg((Object) DisplayList.shortArgs);
						DisplayList.emitOp((byte) 20);
					}
					DisplayList.emitOp((byte) 18);
				}
				// Current gap with the option under selection
				short[] current = wordSpans[wordIndex];
				DisplayList.emitOp((byte) 17);
				current[4] = 1;
				DisplayList.pushArg((Object) current);
				current[4] = 0;
				// The current gap shows the option under selection as soon as a button is picked.
				if (pickedSlot >= 0) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = (byte) (current[5] | 0x10);
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 14);
					DisplayList.pushArg((Object) rowLabels[slotOrder[pickedSlot]]);
					DisplayList.pushArg((Object) rowLabelWidths[slotOrder[pickedSlot]]);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
				}
				if (current[6] == 3) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 34;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 4);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[11];
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
				}
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
			}

			// On a partial repaint the cursor's old area, x from hudBounds[4], is cleared first.
			if ((dirtyFlags & 2) != 0) {
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) hudMetrics);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 17;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				if (!DisplayList.fullRepaint) {
					DisplayList.emitOp((byte) 7);
					DisplayList.shortArgs[0] = hudBounds[4];
					DisplayList.shortArgs[1] = hudBounds[1];
					DisplayList.shortArgs[2] = hudBounds[2];
					DisplayList.shortArgs[3] = hudBounds[3];
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					dirtyFlags |= 1;
					flushDrawQueue();
					DisplayList.emitOp((byte) 15);
				}
				// Draw the cursor
				DisplayList.emitOp((byte) 4);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[3];
				DisplayList.shortArgs[1] = hudBounds[0];
				DisplayList.shortArgs[2] = hudBounds[1];
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
			}

			// Skipped while slotCount is 0, that is before any options have been dealt.
			if ((dirtyFlags & 8) != 0 && slotCount != 0) {
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) titleBounds);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 34;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) subtitleBounds);
				if (!DisplayList.fullRepaint) {
					dirtyFlags |= 1;
					flushDrawQueue();
				}
				DisplayList.emitOp((byte) 13);
				DisplayList.intArgs[0] = 16711422;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.boolArgs[0] = false;
				DisplayList.boolArgs[0] = false;
				DisplayList.pushArg(DisplayList.boolArgs);
				// One button per option
				for (int slot = slotCount - 1; slot >= 0; slot--) {
					// Buttons are 58 pixels wide when there are two and 38 when there are three.
					int buttonWidth = 58;
					short orderIdx = slotOrder[slot];
					if (slotCount == 3) {
						buttonWidth = 38;
					}
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = slotIcons[slot];
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = (short) buttonWidth;
					DisplayList.shortArgs[3] = 10;
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 34;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 11);
					// A picked button's colour shows right or wrong while the gap animation runs
					// (subState 4) and a third colour before that; unpicked buttons have a fourth.
					if (pickedSlot == slot) {
						if (subState == 4) {
							if (pickedSlot == correctSlot) {
								DisplayList.intArgs[0] = 5938494;
							} else {
								DisplayList.intArgs[0] = 14354697;
							}
						} else {
							DisplayList.intArgs[0] = 16739328;
						}
					} else {
						DisplayList.intArgs[0] = 8099758;
					}
					DisplayList.pushArg((Object) DisplayList.intArgs);
					DisplayList.emitOp((byte) 0);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = (short) (buttonWidth - 2);
					DisplayList.shortArgs[3] = 10;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 0);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = (short) buttonWidth;
					DisplayList.shortArgs[3] = 8;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 16);
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 33;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[2];
					// Each slot's cell is 7 pixels into the strip per level value.
					DisplayList.shortArgs[1] = (short) (slotLevels[slot] * 7);
					DisplayList.shortArgs[2] = 0;
					DisplayList.shortArgs[3] = 7;
					DisplayList.shortArgs[4] = 7;
					DisplayList.shortArgs[5] = 0;
					DisplayList.shortArgs[6] = 1;
					DisplayList.shortArgs[7] = 1;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = 8;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = (short) (buttonWidth - 8);
					DisplayList.shortArgs[3] = 10;
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 14);
					DisplayList.pushArg((Object) rowLabels[orderIdx]);
					DisplayList.pushArg((Object) rowLabelWidths[orderIdx]);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 20);
				}
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
			}

			// The top strip is not drawn during the title or the summary.
			if ((dirtyFlags & 32) != 0 && subState != SUBSTATE_TITLE && subState != SUBSTATE_SUMMARY) {
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 65;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) frameBounds);
				if ((dirtyFlags & 64) != 0) {
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = iconBounds[1];
					DisplayList.shortArgs[1] = iconBounds[2];
					// The fill clip is the icon's width and the height of another image plus 3.
					DisplayList.shortArgs[2] = (short) DisplayList.getImage(iconBounds[0]).getWidth();
					DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[7]).getHeight() + 3);
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					if (!DisplayList.fullRepaint) {
						dirtyFlags |= 1;
						flushDrawQueue();
					}
					DisplayList.emitOp((byte) 18);
					// Progress fill and score
					DisplayList.emitOp((byte) 11);
					DisplayList.intArgs[0] = 5938494;
					DisplayList.pushArg((Object) DisplayList.intArgs);
					DisplayList.emitOp((byte) 0);
					DisplayList.shortArgs[0] = iconBounds[1];
					DisplayList.shortArgs[1] = iconBounds[2];
					DisplayList.shortArgs[2] = (short) iconCurrentX;
					DisplayList.shortArgs[3] = (short) DisplayList.getImage(iconBounds[0]).getHeight();
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					DisplayList.emitOp((byte) 4);
					DisplayList.pushArg((Object) iconBounds);
					// Width is each character's width plus 1; four characters 5 pixels wide give
					// 24, centered 8 pixels in on a 40-pixel icon.
					DisplayList.formatInt(scoreTotal, scoreDigits, scoreDigits.length - 1);
					scoreWidth = 0;
					for (int i = scoreDigits.length - 1; i >= 0; i--) {
						scoreWidth += DisplayList.charWidth(scoreDigits[i]) + 1;
					}
					DisplayList.drawText(scoreDigits, scoreDigits.length,
							iconBounds[1] + (DisplayList.getImage(iconBounds[0]).getWidth() - scoreWidth >> 1),
							iconBounds[2] + 3, 7);
					DisplayList.emitOp((byte) 16);
					DisplayList.emitOp((byte) 16);
				}
				if ((dirtyFlags & 128) != 0) {
					DisplayList.emitOp((byte) 17);
					DisplayList.pushArg((Object) bannerBounds);
					if (!DisplayList.fullRepaint) {
						dirtyFlags |= 1;
						flushDrawQueue();
					}
					// Points just won, sliding out
					if (bonusPoints > 0) {
						DisplayList.emitOp((byte) 19);
						DisplayList.byteArgs[0] = 33;
						DisplayList.pushArg((Object) DisplayList.byteArgs);
						DisplayList.emitOp((byte) 17);
						DisplayList.shortArgs[0] = bannerOffset;
						DisplayList.shortArgs[1] = 0;
						DisplayList.shortArgs[2] = bannerBounds[2];
						DisplayList.shortArgs[3] = bannerBounds[3];
						DisplayList.shortArgs[4] = bannerBounds[4];
						DisplayList.pushArg((Object) DisplayList.shortArgs);
						DisplayList.drawText(pointsDigits, pointsDigits.length,
								bannerBounds[2] - pointsWidth >> 1, 0, 8);
						DisplayList.emitOp((byte) 18);
						DisplayList.emitOp((byte) 20);
					}
					DisplayList.emitOp((byte) 18);
				}
				if ((dirtyFlags & 256) != 0) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 17;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 17);
					DisplayList.pushArg((Object) levelBarBounds);
					if (!DisplayList.fullRepaint) {
						dirtyFlags |= 1;
						flushDrawQueue();
					}
					// Draw level progress bar segments
					for (int i = 0; i < levelCount; i++) {
						DisplayList.emitOp((byte) 5);
						DisplayList.shortArgs[0] = DisplayList.resourceIds[9];
						DisplayList.shortArgs[1] = 0;
						DisplayList.shortArgs[2] = 0;
						DisplayList.shortArgs[3] = (short) (i == levelCount - 1 ? levelBarRemainder : (byte) 9);
						DisplayList.shortArgs[4] = 9;
						DisplayList.shortArgs[5] = 0;
						DisplayList.shortArgs[6] = (short) (i * 12);
						DisplayList.shortArgs[7] = 0;
						DisplayList.pushArg((Object) DisplayList.shortArgs);
					}
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 20);
				}
				if ((dirtyFlags & 512) != 0) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 20;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = 2;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = (short) (DisplayList.getImage(DisplayList.resourceIds[4]).getWidth() + 5 + 1);
					DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[10]).getHeight() + 2);
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
					if (!DisplayList.fullRepaint) {
						dirtyFlags |= 1;
						flushDrawQueue();
					}
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 36;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[10];
					// The frame at source x 5 is used while right picks remain to be made, the one
					// at 0 once the target is met.
					DisplayList.shortArgs[1] = (short) ((stageNumber < stageTotal ? 1 : 0) * 5);
					DisplayList.shortArgs[2] = 0;
					DisplayList.shortArgs[3] = 5;
					DisplayList.shortArgs[4] = (short) DisplayList.getImage(DisplayList.resourceIds[10]).getHeight();
					DisplayList.shortArgs[5] = 0;
					DisplayList.shortArgs[6] = 0;
					DisplayList.shortArgs[7] = 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);

					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 33;
					DisplayList.pushArg((Object) DisplayList.byteArgs);
					// Multiplier text
					DisplayList.formatInt(multiplier, multiplierDigits, multiplierDigits.length - 1);
					multiplierWidth = 0;
					for (int i = multiplierDigits.length - 1; i >= 0; i--) {
						multiplierWidth += DisplayList.charWidth(multiplierDigits[i]) + 1;
					}
					DisplayList.drawText(multiplierDigits, multiplierDigits.length,
							0 + (DisplayList.getImage(DisplayList.resourceIds[4]).getWidth() - multiplierWidth >> 1),
							-1, 7);
					DisplayList.emitOp((byte) 16);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 20);
				}
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
			}

			// The title text is drawn only in SUBSTATE_TITLE.
			if (subState == SUBSTATE_TITLE && (dirtyFlags & 1024) != 0) {
				DisplayList.drawTitle(columnBounds, columnText, columnWidths);
			}

			// The summary is drawn only in SUBSTATE_SUMMARY.
			if (subState == SUBSTATE_SUMMARY && (dirtyFlags & 2048) != 0) {
				DisplayList.drawSummary(barMetrics);
			}

			// Reset dirty after render
			dirtyFlags = 0;
			// dirtyFlags was cleared just above, so the next frame draws only what runState marks.
			return;
		}

		case STATE_SCORE: {
			// Nothing is drawn while the score steps run.
			return;
		}

		case STATE_RESULTS: {
			// The background is drawn only on a full repaint; the backdrop is drawn every time.
			if (DisplayList.fullRepaint) {
				DisplayList.drawBackground();
			}

			DisplayList.drawBackdrop();
			if (showsNotice) {
				DisplayList.drawTitle(DisplayList.titleRect, DisplayList.titleChars, DisplayList.titleWidths);
			}
			break;
		}
		default:
			break;
		}
	}

	// ======== Drawing Helper Methods ========

	/**
	 * Sub-state transition for the play state.
	 */
	private static final void setSubState(byte newSubState) {
		// Sets the sub-state first, then runs that sub-state's setup.
		subState = newSubState;

		switch (newSubState) {
		case SUBSTATE_TITLE:
			// Lays out the title text and sets style 0 to 2.
			DisplayList.layoutPanel(columnBounds, columnWidths);
			DisplayList.setStyle(0, 2);
			return;
		case SUBSTATE_SUMMARY: {
			// Title summary: initialize scroll state and timer
			columnText = null;
			// Clearing the title text here happens before any redraw can use it.
			columnWidths = null;
			scrollState = 0;
			// The scroll starts with the last line at the top: 4 lines at line height 10 give -36,
			// reached in three 12-pixel steps to 0.
			barMetrics[1] = scrollLimit = (short) -((DisplayList.lineCount(labelWidths) - 1) * (Renderer.font.lineHeight + 2));
			DisplayList.labelChars = labelText;
			DisplayList.labelWidths = labelWidths;
			DisplayList.summaryRect = barBounds;
			DisplayList.buttonRect = DisplayList.layoutSummary(DisplayList.buttonRect);
			// The timer handle is allocated once and reset on later entries.
			if (summaryTimer >= 0) {
				DisplayList.resetTimer(summaryTimer);
			} else {
				summaryTimer = DisplayList.allocTimer();
			}
			DisplayList.fullRepaint = true;
			DisplayList.setStyle(0, 0);
			return;
		}
		case SUBSTATE_RUN:
			DisplayList.setStyle(0, 0);
			// Drops any leftover cursor ticks and resets the drain timer.
			speedValues[1] = 0;
			animDuration = 0;
			return;
		case SUBSTATE_SCROLL:
			accumulatedTime = 0;
			// Keeps the start offset; runState ends the scroll one pitch below it.
			lastStopPosition = layoutMetrics[1];
			// Counts lines modulo the line count of the current row, so 0 means that row has
			// scrolled past.
			lineIndex = (byte) (++lineIndex % DisplayList.lineCount(wordWidths[pageIndex]));
			return;
		case SUBSTATE_GAP:
			DisplayList.fullRepaint = true;
			isFinalPhase = false;
			bannerOffset = 0;
			animTimer = 0;
			// The time the cursor needs to cross the gap: width 20 at 50 pixels per 1000 ticks
			// gives 400 ticks.
			phaseDuration = (short) (1000 * wordSpans[wordIndex][2] / speedValues[0]);
			if (stageNumber <= stageTotal) {
				// Fill width for the right picks so far: a 60-pixel icon at 2 of 6 gives 20.
				iconStartX = iconEndX = iconCurrentX = (byte) (DisplayList.getImage(iconBounds[0]).getWidth() * stageNumber / stageTotal);
			}
			levelBarRemainder = 0;
			isAnimating = true;

			// The pick is judged on arrival at the gap; no pick (-1) never equals correctSlot.
			if (pickedSlot == correctSlot) {
				// Right pick
				wordSpans[wordIndex][6] = 2;
				if (++stageNumber <= stageTotal) {
					// A right pick moves the fill end one step of width / stageTotal further.
					iconEndX = (byte) (iconStartX + DisplayList.getImage(iconBounds[0]).getWidth() / stageTotal);
					if (stageNumber == stageTotal) {
						// Reaching the target redraws the multiplier frame.
						dirtyFlags |= 512;
					}
				}
				// Points are multiplier times 5: at multiplier 2 a right pick adds 10.
				scoreTotal += bonusPoints = (short) (multiplier * 5);
				levelCount++;
				// The streak grows by one, and the drain or fill starts from the old count.
				previousLevels = pendingLevels++;
				// 448 sets bits 64, 128 and 256: fill and score, banner, level bar.
				dirtyFlags |= 448;
				DisplayList.formatInt(bonusPoints, pointsDigits, pointsDigits.length - 1);
				pointsWidth = 0;
				for (int i = pointsDigits.length - 1; i >= 0; i--) {
					pointsWidth += DisplayList.charWidth(pointsDigits[i]) + 1;
				}
			} else {
				wordSpans[wordIndex][6] = 3;
				bonusPoints = 0;
				previousLevels = pendingLevels;
				pendingLevels = 0;
				System.arraycopy(pointsTemplate, 0, pointsDigits, 0, pointsDigits.length);
				dirtyFlags |= 256;
			}
			// 56 sets bits 8, 16 and 32: buttons, gaps and top strip.
			dirtyFlags |= 56;
			return;

		default:
			return;
		}
	}

	/**
	 * Moves to the next option row and puts its options in random order;
	 * the correct one gets the randomly chosen slot.
	 */
	private static final void shuffleSlots() {
		// Keeps the option shown for the gap just finished before the pick is cleared.
		if (pickedSlot >= 0) {
			highlightSlot = slotOrder[pickedSlot];
		} else {
			highlightSlot = -1;
		}
		pickedSlot = -1;

		// Skips chunks with no options.
		while ((slotCount = (byte) rowCounts[slotCursor * 3]) == 0) {
			slotCursor++;
		}

		// The chunk's first option goes into a random slot, and the rest follow in the slots after
		// it, wrapping: with 3 options and slot 1, slots 1, 0 and 2 get options k, k + 1 and k +
		// 2.
		correctSlot = (byte) (Math.abs(DisplayList.random.nextInt()) % slotCount);
		slotOrder[correctSlot] = slotIndex;
		slotIndex++;
		for (int i = slotCount - 1; i > 0; i--) {
			slotOrder[(i + correctSlot) % slotCount] = slotIndex;
			slotIndex++;
		}

		dirtyFlags |= 24;
	}

	/**
	 * Clears the whole screen if the clear flag is set.
	 */
	private static final void flushDrawQueue() {
		// Does nothing unless bit 1 is set; the callers set bit 1 just before calling it.
		if ((dirtyFlags & 1) == 0) {
			return;
		}
		DisplayList.emitOp((byte) 19);
		DisplayList.byteArgs[0] = 17;
		DisplayList.pushArg((Object) DisplayList.byteArgs);
		DisplayList.emitOp((byte) 17);
		DisplayList.shortArgs[0] = 0;
		DisplayList.shortArgs[1] = 0;
		DisplayList.shortArgs[2] = (short) GameScreen.canvasWidth;
		DisplayList.shortArgs[3] = (short) GameScreen.canvasHeight;
		DisplayList.shortArgs[4] = 3;
		DisplayList.pushArg((Object) DisplayList.shortArgs);
		// offsetRect is zeroed before the background is drawn, with [4] set to 1.
		DisplayList.offsetRect[0] = 0;
		DisplayList.offsetRect[1] = 0;
		DisplayList.offsetRect[2] = 0;
		DisplayList.offsetRect[3] = 0;
		DisplayList.offsetRect[4] = 1;
		DisplayList.drawBackground();
		DisplayList.emitOp((byte) 18);
		DisplayList.emitOp((byte) 20);
	}

	/**
	 * Tests whether a word span is currently within the visible panel bounds.
	 */
	private static final boolean isInView(short[] span) {
		// True when the span's top, shifted by the scroll, is above the panel's bottom and its
		// bottom is below 0.
		if (layoutMetrics[1] + span[1] < panelBounds[3] && layoutMetrics[1] + span[1] + span[3] > 0) {
			return true;
		}
		return false;
	}

	// ======== State Step Handlers ========

	/**
	 * Loads the white and the black font.
	 */
	private static final boolean cacheFonts() {
		boolean done = false;
		do {
			switch (DisplayList.stepIndex++) {
			// Two fonts, one per colour value, both with the same flags.
			case 1: DisplayList.getFont(16711422, false, true); break;
			case 2: DisplayList.getFont(65793, false, true); break;
			default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
			}
			DisplayList.turnCount++;
		} while (!done && !DisplayList.tryAdvance());
		return !done;
	}

	/**
	 * Picks one text variant for every option, never the same variant twice in a row.
	 */
	private static final boolean pickVariants() {
		boolean done = false;
		do {
			switch (DisplayList.stepIndex++) {
			case 1: scanIndex = 0; lastPick = -1; glyphOffset = 0; break;
			// Past totalLength the step does nothing, but the loop still runs to 108.
			case 2: if (scanIndex < totalLength) {
				byte variants = rowWidths[scanIndex];
				// An option with several variants is rerolled until it differs from the previous
				// option's pick; a single-variant option sets lastPick to -1 so the next option is
				// not held back.
				byte variant = (byte) (Math.abs(DisplayList.random.nextInt()) % variants);
				if (variants > 1) {
					while (lastPick == variant) { variant = (byte) (Math.abs(DisplayList.random.nextInt()) % variants); }
					lastPick = variant;
				} else { lastPick = -1; }
				// glyphOffset goes through the options in the same order as the load, so it lands
				// on each option's first variant.
				rowLabels[scanIndex] = glyphRows[glyphOffset + variant];
				rowLabelWidths[scanIndex] = DisplayList.wrapLinesInto(rowLabels[scanIndex], DisplayList.strLength(rowLabels[scanIndex]), Integer.MAX_VALUE, rowLabelWidths[scanIndex]);
				glyphOffset += variants;
			} break;
			// stepIndex 4 minus 2 returns to step 2 for the next option.
			case 3: scanIndex++; if (scanIndex < 108) { DisplayList.stepIndex -= 2; } break;
			default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
			}
			DisplayList.turnCount++;
		} while (!done && !DisplayList.tryAdvance());
		return !done;
	}

	/**
	 * Computes all component rectangles and resets the play state.
	 */
	private static final boolean initLayout() {
		boolean done = false;
		do {
			switch (DisplayList.stepIndex++) {
			case 1:
				// Step 2 does the same resets and also starts the play state.
				wordSpans[0][6] = 1;
				for (int i1 = wordSpans.length - 1; i1 > 0; i1--) {
					wordSpans[i1][6] = 0;
				}
				layoutMetrics[0] = 0;
				layoutMetrics[1] = 0;
				break;
			case 2:
				wordSpans[0][6] = 1;
				for (int i1 = wordSpans.length - 1; i1 > 0; i1--) {
					wordSpans[i1][6] = 0;
				}
				layoutMetrics[0] = 0;
				layoutMetrics[1] = 0;
				pageIndex = 0;
				lineIndex = 0;
				speedValues[1] = 0;
				wordIndex = 0;
				isAnimating = false;
				accumulatedTime = 0;
				slotCount = 0;
				slotCursor = 0;
				slotIndex = 0;
				// Deals the first gap's options, starting at chunk 0.
				shuffleSlots();
				break;
			case 3:
				panelBounds[0] = 0;
				panelBounds[1] = 17;
				panelBounds[2] = 120;
				// Three lines plus 4 pixels: at line height 10 this gives 3 * 15 - 5 + 4 = 44.
				panelBounds[3] = (short) (3 * (Renderer.getLineHeight() + 5) - 5 + 4);
				panelBounds[4] = 0;
				// Scroll speed: one pitch per 500 ticks, scaled by the board's first level value
				// over 10; at line height 10 and value 10 it is 30.
				speedFactor = 1000 * (Renderer.getLineHeight() + 5) / 500 * Level.instance.rawData[currentEntry * 3] / 10;
				break;
			case 4:
				hudMetrics[0] = 0;
				// Puts the cursor lane right above the text panel.
				hudMetrics[1] = (short) (panelBounds[1] - DisplayList.getImage(DisplayList.resourceIds[3]).getHeight());
				hudMetrics[2] = layoutMetrics[2];
				hudMetrics[3] = (short) DisplayList.getImage(DisplayList.resourceIds[3]).getHeight();
				hudMetrics[4] = 0;
				// The cursor crosses the widest row in 2500 ticks scaled by the same value: width
				// 120 gives 48 pixels per 1000 ticks at value 10.
				speedValues[0] = 1000 * hudMetrics[2] / 2500 * Level.instance.rawData[currentEntry * 3] / 10;
				break;
			case 5:
				titleBounds[0] = 0;
				titleBounds[1] = (short) (panelBounds[1] + panelBounds[3] + 4);
				titleBounds[2] = 118;
				// The buttons use the space down to 30 pixels above the screen's bottom.
				titleBounds[3] = (short) (DisplayList.screenHeight - 30 - titleBounds[1]);
				titleBounds[4] = 0;
				break;
			case 6:
				subtitleBounds[0] = 0;
				subtitleBounds[1] = 0;
				subtitleBounds[2] = titleBounds[2];
				subtitleBounds[3] = 10;
				subtitleBounds[4] = 0;
				break;
			case 7:
				headerBounds[0] = DisplayList.resourceIds[6];
				switch (Level.currentIndex) {
				case 6: case 36: headerBounds[1] = (short) 30; break;
				default: headerBounds[1] = (short) 0; break;
				}
				headerBounds[2] = (short) 0;
				headerBounds[3] = (short) 30;
				headerBounds[4] = (short) 30;
				headerBounds[5] = (short) 0;
				headerBounds[6] = (short) 0;
				headerBounds[7] = (short) 0;
				break;
			case 8:
				iconBounds[0] = DisplayList.resourceIds[5];
				// The icon starts 1 pixel to the right of the 30-pixel header.
				iconBounds[1] = (short) (headerBounds[6] + headerBounds[3] + 1);
				iconBounds[2] = 2;
				animTimer = 0;
				animDuration = 0;
				break;
			case 9:
				bannerBounds[0] = (short) (iconBounds[1] + DisplayList.getImage(iconBounds[0]).getWidth());
				bannerBounds[1] = (short) iconBounds[2];
				// The banner runs from the icon's right edge to the end of the strip.
				bannerBounds[2] = (short) (frameBounds[2] - bannerBounds[0]);
				bannerBounds[3] = (short) DisplayList.getImage(iconBounds[0]).getHeight();
				bannerBounds[4] = 0;
				bannerOffset = 0;
				break;
			case 10:
				levelBarBounds[0] = (short) (headerBounds[6] + headerBounds[3] + 1);
				levelBarBounds[1] = (short) 0;
				levelBarBounds[2] = (short) 45;
				levelBarBounds[3] = (short) 9;
				levelBarBounds[4] = 0;
				break;
			case 11:
				// The cursor starts just off the left edge.
				hudBounds[0] = (short) -DisplayList.getImage(DisplayList.resourceIds[3]).getWidth();
				hudBounds[1] = 0;
				hudBounds[2] = (short) DisplayList.getImage(DisplayList.resourceIds[3]).getWidth();
				hudBounds[3] = (short) DisplayList.getImage(DisplayList.resourceIds[3]).getHeight();
				break;
			case 12:
				levelCount = 0;
				pendingLevels = 0;
				previousLevels = 0;
				stageNumber = 0;
				// Each board has three level values: [0] the speed scale, [1] the stageTargets row
				// plus 1, and [2] the right picks needed.
				stageTotal = Level.instance.rawData[currentEntry * 3 + 2];
				maxTier = (byte) (Level.instance.rawData[currentEntry * 3 + 1] - 1);
				multiplier = 1;
				scoreTotal = 0;
				bonusPoints = 0;
				pointsWidth = 0;
				scoreWidth = 0;
				multiplierWidth = 0;
				break;
			case 13:
				iconEndX = 0;
				iconCurrentX = 0;
				iconStartX = 0;
				break;
			case 14:
				System.arraycopy(pointsTemplate, 0, pointsDigits, 0, pointsDigits.length);
				break;
			case 15:
				System.arraycopy(scoreTemplate, 0, scoreDigits, 0, scoreDigits.length);
				break;
			case 16:
				System.arraycopy(multiplierTemplate, 0, multiplierDigits, 0, multiplierDigits.length);
				break;
			case 17:
				barBounds[0] = 0;
				barBounds[1] = 0;
				barBounds[2] = (short) DisplayList.maxLineWidth(labelWidths);
				barBounds[3] = (short) Renderer.font.lineHeight;
				barBounds[4] = 0;
				break;
			case 18:
				barMetrics[0] = (short) 0;
				barMetrics[1] = (short) -((DisplayList.lineCount(labelWidths) - 1) * (Renderer.font.lineHeight + 2));
				barMetrics[2] = (short) DisplayList.maxLineWidth(labelWidths);
				barMetrics[3] = (short) (DisplayList.lineCount(labelWidths) * (Renderer.font.lineHeight + 2) - 2);
				barMetrics[4] = 1;
				break;
			case 19: // board indicator text
				// Boards up to the header cell show their 1-based number; the others use a loaded
				// text.
				if (currentEntry <= Level.instance.getHeaderCell()) {
					columnParts[0] = String.valueOf(currentEntry + 1).toCharArray();
					break;
				}
				columnParts[0] = DisplayList.loadText(1242);
				break;
			case 20:
				columnParts[1] = String.valueOf(stageTotal).toCharArray();
				break;
			case 21:
				if (currentEntry <= Level.instance.getHeaderCell()) {
					// Fills the template's '_' runs with the number and the pick target; otherwise
					// the target goes into the '_' run of the loaded text.
					columnText = joinWithSeparator(columnTemplate, '_', columnParts);
					break;
				}
				columnText = DisplayList.replaceToken(columnParts[0], '_', columnParts[1]);
				break;
			case 22:
				columnWidths = DisplayList.wrapLines(columnText, columnText.length, DisplayList.getContentWidth());
				break;
			default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
			}
			DisplayList.turnCount++;
		} while (!done && !DisplayList.tryAdvance());
		return !done;
	}

	/**
	 * Draws the static background parts of the board scene.
	 */
	private static final boolean drawFrame() {
		boolean done = false;
		do {
			switch (DisplayList.stepIndex++) {
			case 1: {
				// Each step builds one scene on the background image and runs it with execute, one
				// part per step.
				DisplayList.beginScene(DisplayList.getBgImage());
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 65793;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.emitOp((byte) 0);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = (short) DisplayList.getImage(DisplayList.getBgImage()).getWidth();
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.getBgImage()).getHeight();
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg((Object) DisplayList.byteArgs);

				DisplayList.emitOp((byte) 7);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = (short) (panelBounds[1] + panelBounds[3]);
				DisplayList.shortArgs[2] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[3] = DisplayList.screenHeight;
				DisplayList.pushArg((Object) DisplayList.shortArgs);

				// Tile the border upward from the bottom
				short fr = (short) (DisplayList.getImage(DisplayList.getBgImage()).getHeight() - 1);
				DisplayList.emitOp((byte) 5);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[0];
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = 11;
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[4] = 8;
				DisplayList.shortArgs[5] = 0;
				DisplayList.shortArgs[6] = 0;
				DisplayList.shortArgs[7] = fr;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				do {
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[7] = fr = (short) (fr - 8);
					DisplayList.pushArg((Object) DisplayList.shortArgs);
				} while (fr >= panelBounds[1] + panelBounds[3]);

				DisplayList.emitOp((byte) 15);

				DisplayList.emitOp((byte) 5);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[0];
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = 0;
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[4] = 11;
				DisplayList.shortArgs[5] = 0;
				DisplayList.shortArgs[6] = 0;
				DisplayList.shortArgs[7] = 0;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 7);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[3] = (short) (panelBounds[1] + panelBounds[3]);
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				// Tile the border downward from the top
				short down = 11;
				// Tiles 8-pixel slices downward from y 11 until they reach the bottom row reached
				// above.
				DisplayList.emitOp((byte) 5);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[0];
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = 11;
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[4] = 8;
				DisplayList.shortArgs[5] = 0;
				DisplayList.shortArgs[6] = 0;
				DisplayList.shortArgs[7] = 11;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				do {
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[7] = down = (short) (down + 8);
					DisplayList.pushArg((Object) DisplayList.shortArgs);
				} while (down < fr);
				DisplayList.emitOp((byte) 15);
				DisplayList.emitOp((byte) 5);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[0];
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = 19;
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.resourceIds[0]).getWidth();
				DisplayList.shortArgs[4] = 4;
				DisplayList.shortArgs[5] = 0;
				DisplayList.shortArgs[6] = 0;
				DisplayList.shortArgs[7] = (short) (panelBounds[1] + panelBounds[3]);
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.execute();
				break;
			}
			case 2:
				DisplayList.beginScene(DisplayList.getBgImage());
				drawPanelHeader();
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 65;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) frameBounds);
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 65793;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.emitOp((byte) 0);
				DisplayList.shortArgs[0] = headerBounds[6];
				DisplayList.shortArgs[1] = headerBounds[7];
				DisplayList.shortArgs[2] = headerBounds[3];
				DisplayList.shortArgs[3] = headerBounds[4];
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 5);
				DisplayList.pushArg((Object) headerBounds);
				DisplayList.emitOp((byte) 16);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.execute();
				break;

			case 3:
				DisplayList.beginScene(DisplayList.getBgImage());
				drawPanelHeader();
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 65;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) frameBounds);
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 0x666666;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.emitOp((byte) 0);
				DisplayList.shortArgs[0] = (short) (iconBounds[1] + iconCurrentX);
				DisplayList.shortArgs[1] = iconBounds[2];
				DisplayList.shortArgs[2] = (short) (DisplayList.getImage(iconBounds[0]).getWidth() - iconCurrentX);
				DisplayList.shortArgs[3] = (short) DisplayList.getImage(iconBounds[0]).getHeight();
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 4);
				DisplayList.pushArg((Object) iconBounds);
				DisplayList.emitOp((byte) 16);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.execute();
				break;
			case 4:
				DisplayList.beginScene(DisplayList.getBgImage());
				drawPanelHeader();
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 65;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) frameBounds);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 17;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) levelBarBounds);
				// Draws four empty segments, from source x 9, 12 pixels apart.
				for (int fr = 0; fr < 4; fr++) {
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[9];
					DisplayList.shortArgs[1] = (short) 9;
					DisplayList.shortArgs[2] = (short) 0;
					DisplayList.shortArgs[3] = (short) 9;
					DisplayList.shortArgs[4] = (short) 9;
					DisplayList.shortArgs[5] = (short) 0;
					DisplayList.shortArgs[6] = (short) (fr * 12);
					DisplayList.shortArgs[7] = (short) 0;
					DisplayList.pushArg((Object) DisplayList.shortArgs);
				}
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.execute();
				break;
			case 5:
				DisplayList.beginScene(DisplayList.getBgImage());
				drawPanelHeader();
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 65;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.pushArg((Object) frameBounds);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 20;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.shortArgs[0] = 2;
				DisplayList.shortArgs[1] = (short) 0;
				DisplayList.shortArgs[2] = (short) (DisplayList.getImage(DisplayList.resourceIds[4]).getWidth() + 5 + 1);
				DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[10]).getHeight() + 2);
				DisplayList.shortArgs[4] = (short) 0;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 36;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 5);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[10];
				DisplayList.shortArgs[1] = (short) 5;
				DisplayList.shortArgs[2] = (short) 0;
				DisplayList.shortArgs[3] = (short) 5;
				DisplayList.shortArgs[4] = (short) DisplayList.getImage(DisplayList.resourceIds[10]).getHeight();
				DisplayList.shortArgs[5] = 0;
				DisplayList.shortArgs[6] = 0;
				DisplayList.shortArgs[7] = 0;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 33;
				DisplayList.pushArg((Object) DisplayList.byteArgs);
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 0x666666;
				DisplayList.pushArg((Object) DisplayList.intArgs);
				DisplayList.emitOp((byte) 0);
				DisplayList.shortArgs[0] = 1;
				DisplayList.shortArgs[1] = 1;
				DisplayList.shortArgs[2] = (short) (DisplayList.getImage(DisplayList.resourceIds[4]).getWidth() - 2);
				DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[4]).getHeight() - 2);
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 4);
				DisplayList.shortArgs[0] = DisplayList.resourceIds[4];
				DisplayList.shortArgs[1] = (short) 0;
				DisplayList.shortArgs[2] = (short) 1;
				DisplayList.pushArg((Object) DisplayList.shortArgs);
				DisplayList.emitOp((byte) 16);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 20);
				DisplayList.execute();
				break;
			// Sets frameReady only when the load ran out of time.
			case 6: if (DisplayList.timedOut) { DisplayList.frameReady = true; } break;
			default: done = true; DisplayList.stepsDone++; DisplayList.stepIndex = 1; break;
			}
			DisplayList.turnCount++;
		} while (!done && !DisplayList.tryAdvance());
		return !done;
	}

	// ======== Board Layout Helper Methods ========
	private static void drawPanelHeader() {
		// Pushes the board column as the clip; each drawing part starts with it.
		DisplayList.emitOp((byte) 19);
		DisplayList.byteArgs[0] = 18;
		DisplayList.pushArg((Object) DisplayList.byteArgs);
		DisplayList.emitOp((byte) 17);
		DisplayList.pushArg((Object) footerBounds);
	}

	/**
	 * Checks if a character is a space, punctuation or quote mark:
	 * ! ? " ' , space, non-breaking space, inverted ! and ?, curly quotes and ellipsis.
	 */
	private static boolean isPunctuation(char ch) {
		// Character codes: ! ? " ' , and space, no-break space, inverted ! and ?, curly quotes and
		// ellipsis.
		switch (ch) {
		case 33: case 63: case 34: case 39: case 44:
		case 8220: case 8221: case 8216: case 8217:
		case 32: case 160: case 161: case 191: case 8230:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Replaces each run of '_' in {@code text} with the next element of {@code parts}.
	 */
	public static final char[] joinWithSeparator(char[] text, char separator, char[][] parts) {
		// First counts the '_' runs and their lengths to size the result, then copies the text
		// between runs and puts one part in place of each run; "_ of _" with "3" and "12" gives 7
		// chars, "3 of 12". parts needs at least one entry per run.
		int tcount = 0;
		int removed = 0;
		int total = 0;
		short v;
		byte runLen;
		for (int idx = 0; (v = DisplayList.indexOfChar(text, '_', idx)) >= 0; idx = v + runLen) {
			tcount++;
			removed += runLen = DisplayList.runLength(text, v);
		}
		for (int wi = 0; wi < tcount; wi++) {
			total += parts[wi].length;
		}
		char[] result = new char[text.length + total - removed];
		int from = 0;
		int to = 0;
		int inc = 0;
		int partIndex = 0;
		short at;
		for (; (at = DisplayList.indexOfChar(text, '_', from)) >= 0; from = at + DisplayList.runLength(text, at)) {
			// With a run at index 0 nothing is copied before it and inc stays 0.
			if (at > 0) {
				System.arraycopy(text, from, result, to, inc = at - from);
			}
			int dest = to + inc;
			char[] part;
			System.arraycopy(part = parts[partIndex++], 0, result, dest, inc = part.length);
			to = dest + inc;
		}
		// Copies whatever text comes after the last run.
		if (from <= text.length) {
			System.arraycopy(text, from, result, to, text.length - from);
		}
		return result;
	}

	// ======== Public API Methods ========

	/**
	 * Requests a pause and saves the display state.
	 */
	public static final void requestPause() {
		// Clears any pending resume, so the next resumeFrame restores these styles.
		resumeRequested = false;
		pauseRequested = true;
		saveState = DisplayList.getStyles(saveState);
	}

	/**
	 * Resets the screen state and releases the board resources.
	 */
	public static final void resetGame() {
		// Clears both requests and releases the board data that is still held.
		resumeRequested = false;
		pauseRequested = false;
		if (currentEntry >= 0) {
			DisplayList.removeHandle(tileIds[currentEntry][0]);
		}
		if (cursorView != null) {
			cursorView = Factory.release(cursorView.slot);
		}
		if (textView != null) {
			textView = Factory.release(textView.slot);
		}
	}

	/**
	 * Marks the board to be resumed on the next entry.
	 */
	public static final void resumeGame() {
		// The next resumeFrame will enter STATE_RELOAD and keep the loaded board texts.
		pauseRequested = false;
		resumeRequested = true;
	}

	// ======== Query Methods ========

	/**
	 * Returns the stored tier of an entry, or -1 if none.
	 */
	public static final byte getSlotValue(int slot) {
		// Even entries use the high nibble and odd the low; a nibble of 0 gives -1.
		int index = slot / 2;
		if ((slot & 1) == 0) {
			return (byte) ((tierMap[index] >> 4 & 0xF) - 1);
		}
		return (byte) ((tierMap[index] & 0xF) - 1);
	}

	/**
	 * Returns the best score stored for an entry.
	 */
	private static final short getSlotScore(int slot) {
		int bytePos = slot << 1;
		// The high byte is shifted as a signed value and the low byte masked, rebuilding the
		// stored 16-bit score.
		return (short) (tierScores[bytePos] << 8 | tierScores[bytePos + 1] & 0xFF);
	}

	/**
	 * Calculates the rounded average tier of all entries played so far.
	 */
	public static final byte averageSlotValue() {
		// Averages the stored tiers from the header cell down to 0, skipping entries with none,
		// then rounds half up: tiers 1, 2 and 2 give 50 / 3 = 16, then 1 plus 1 for 6 >= 5, so 2.
		int total = 0;
		byte count = 0;
		int cell = Level.instance.getHeaderCell();
		while (cell >= 0) {
			byte val = getSlotValue(cell);
			if (val != -1) {
				total += val;
				count++;
			}
			cell--;
		}
		total *= 10;
		total /= count;
		return (byte) (total / 10 + ((total % 10) < 5 ? 0 : 1));
	}

	/**
	 * Returns the sum of all stored best scores.
	 */
	public static final short sumSlotScores() {
		// Adds the stored best score of every board, from boardCount - 1 down to 0.
		short total = 0;
		for (int i = Level.instance.boardCount - 1; i >= 0; i--) {
			total += getSlotScore(i);
		}
		return total;
	}

}
