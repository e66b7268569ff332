/*
 * Runs the game as a numbered state machine. setState sets a state and runs its entry action; many
 * of these actions only route on to another state by calling setState again. update is called each
 * frame: it handles the pressed key for the current state and advances incremental loading. render
 * emits display-list ops for the current state and runs them. Loading is split into numbered steps
 * (DisplayList.stepsDone) and substeps (DisplayList.stepIndex). Each substep counts a turn, and
 * work stops when DisplayList.tryAdvance() returns true, so it resumes on a later frame. Static
 * fields carry the splash, loader and text-scroll state between these methods.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the live controller through instance; start must be called before the
 * first update so that state leaves -1.
 */
public final class GameController {
	
	/**
	 * Set by the constructor, so it holds the most recently constructed controller.
	 */
	public static GameController instance = null;
	
	/**
	 * Created on entry to state 26 if it is absent. It is dropped in state 11, in state 22 when
	 * Level.currentIndex is not 0, in state 27, and when a finished session leads to state 35.
	 */
	private static Session session;
	
	/**
	 * Set true on the paths that start play from a menu (states 0 and 1, the selection in state
	 * 28, and a level choice in 39). When a session step ends, true leads to the level-end or text
	 * states and false leads back to the main menu.
	 */
	private boolean pendingAction = false;
	
	/**
	 * Scratch text and its wrap offsets, shared across the substeps that turn one text into an
	 * image; they are nulled when that step completes.
	 */
	private static char[] textChars = null;
	private static int[] textOffsets = null;
	
	/**
	 * Stays -1 until start enters state 20.
	 */
	public int state = -1;
	
	public MIDlet midlet;
	
	/**
	 * -1 means no timer has been allocated yet; update allocates one lazily once the first splash
	 * is on screen.
	 */
	private byte splashTimer = -1;
	/**
	 * True once progress text has been laid out over the loading screen; render draws the menu
	 * layer in states 20 and 21 only while this is set.
	 */
	private boolean slotSet = false;
	
	/**
	 * Entries before the last become image names: id 0 gives "0.png" and id 1 gives "1.png". The
	 * last index draws text instead of an image.
	 */
	private static final byte[] splashIds = {0, 1, 2};
	
	/**
	 * Background fill colour for each splash, indexed by the same splashIndex as splashIds.
	 */
	private static final int[] splashColors = {0xFEFEFE, 0x010101, 0x010101};
	
	/**
	 * Index of the next splash to draw; loadImageStep increments it, and it stays -1 until state
	 * 20 sets it to 0.
	 */
	public byte splashIndex = -1;
	
	/**
	 * Holds stepsDone while it is replaced by the sentinel 32767, so loadImageStep can restore the
	 * step that was interrupted.
	 */
	private short resumeStep = -1;
	
	/**
	 * Added to the four fixed menus when panel instances are allocated.
	 */
	private static byte dialogPanels = 0x01;
	
	/**
	 * Panel indexes returned by MenuPanel.obtain in loadResources step 3; they stay -1 until then.
	 */
	private int mainMenu = -1;
	public int pauseMenu = -1;
	public int levelEndMenu = -1;
	private int levelSelectMenu = -1;
	
	/**
	 * Full text that is split into scroll rows; null makes loadRows reload it in substeps 2 to 4.
	 */
	private static char[] textBuffer = null;
	
	/**
	 * One char array per wrapped line, filled lazily by loadRows; lineLengths is the wrap result
	 * those rows are copied from.
	 */
	private static char[][] rowNames = null;
	private static int[] lineLengths = null;
	
	/**
	 * Per-row data from lineInfo; render leaves a gap for rows whose entry is still null.
	 */
	private static int[][] rowData = null;
	
	/**
	 * Rows that fit between the two arrow bands, computed once by loadRows.
	 */
	private static byte visibleCount = 0;
	/**
	 * Pixel offset of the rows during a scroll; it is negative while moving down and positive
	 * while moving up, and render adds it to each row's y.
	 */
	private static short scrollRemainder = 0;
	/**
	 * Ticks accumulated since the last whole pixel of movement.
	 */
	private static int scrollFrames = 0;
	/**
	 * Pixels per 1000 ticks; its sign follows the scroll direction.
	 */
	private static int scrollSpeed = 0;
	/**
	 * Pixels still to travel in the current scroll.
	 */
	private static int scrollTarget = 0;
	/**
	 * Row counter used only by the render loop.
	 */
	private static short cursorRow = 0;
	/**
	 * Number of rows copied so far, which is the next row index loadRows fills.
	 */
	private static short loadedCount = 0;
	/**
	 * Loading stops at this row count; it starts at visibleCount+3 and is raised to all rows after
	 * the first pass.
	 */
	private static short rowLimit = 0;
	/**
	 * Index of the top visible row.
	 */
	private static short scrollPos = 0;
	/**
	 * Top row to land on when the current scroll animation ends.
	 */
	private static short scrollNext = 0;
	private static boolean scrollDown = true;
	private static boolean loadDone = false;
	/**
	 * 0 means idle, 1 means animating, and 2 means loading further rows before idling again.
	 */
	private static short scrollPhase = 0;
	
	/**
	 * Level-select labels, passed back into buildLabels so the array can be reused.
	 */
	private char[][] menuItems = null;
	
	/**
	 * Hand text from loadRows substep 2 to 3 and then 3 to 4; each is nulled once consumed.
	 */
	private static char[] tempChars = null;
	private static String tempString = null;
	
	/**
	 * Set when the boot steps in state 20 run past their last step; later frames then call
	 * loadResources instead.
	 */
	private boolean finished = false;
	/**
	 * Keeps the progress-text layout in state 20 to a single run.
	 */
	private boolean progressLaidOut = false;
	
	public GameController(MIDlet midlet) {
		instance = this;
		this.midlet = midlet;
	}
	
	/**
	 * Each call first resets the display flags and clears both soft-key style slots, then runs the
	 * state's entry action. Routing states recurse, so the state finally stored can differ from
	 * the one requested: setState(2) ends in state 39, and setState(32) ends in 25 or 26 depending
	 * on Level.instance.currentFlag.
	 */
	public final void setState(int state) {
		this.state = state;
		DisplayList.active = true;
		DisplayList.fullRepaint = true;
		DisplayList.started = false;
		DisplayList.setStyle(0x00, 0x00);
		DisplayList.setStyle(0x01, 0x00);
		switch(state) {
		
		case 0: {
			pendingAction = true;
			// State 27 then moves on from the index set here and starts play when a next cell
			// exists.
			Level.instance.setIndex(GameScreen2.selectedOption);
			setState(27);
			return;
		}
		
		case 1:
			// The save is rebuilt before state 32 starts play.
			DisplayList.recreateSave();
			pendingAction = true;
			setState(32);
			return;
			
		case 2:
			setState(39);
			return;
			
		case 3:
			// Bit 11 is read back in state 10 to decide whether the main menu keeps its focus.
			Util.setBit(MenuPanel.stateBytes, 11, true);
			setState(26);
			return;
			
		case 4:
			setState(34);
			return;
			
		case 6:
			setState(40);
			return;
			
		case 7:
			setState(32);
			return;
			
		case 8:
			// With play started from a menu, the session resumes behind the level-end menu.
			// Otherwise it is cancelled and control returns to the main menu.
			if(pendingAction) {
				MenuPanel.getInstance(levelEndMenu).resetToFirstEnabled();
				if(session != null) {
					session.resume();
				}
				setState(31);
				return;
			}
			if(session != null) {
				session.cancel();
			}
			setState(22);
			return;
			
		case 9:
			// currentFlag 1 selects the GameScreen2 path, matching the choice made in state 32;
			// any other value goes through the Session.
			if(Level.instance.currentFlag == 0x1) {
				GameScreen2.resumeGame();
			}
			else if(session != null) {
				session.resume();
			}
			setState(32);
			return;
			
		case 10:
			if(Level.instance.currentFlag == 0x1) {
				GameScreen2.resetGame();
			}
			else if(session != null) {
				session.cancel();
			}
			if(!Util.getBit(MenuPanel.stateBytes, 11)) {
				MenuPanel.getInstance(mainMenu).resetToFirstEnabled();
			}
			setState(22);
			return;
			
		case 11:
			if(Level.instance.currentFlag == 0x1) {
				GameScreen2.resetGame();
			}
			else {
				// Besides cancelling, this path also drops the session before quitting through
				// state 40.
				session.cancel();
				session = null;
			}
			setState(40);
			return;
			
		case 12:
			setState(27);
			return;
			
		case 13:
			setState(39);
			return;
			
		case 14:
			if(Level.instance.currentFlag == 0x1) {
				GameScreen2.resumeGame();
			}
			else if(session != null) {
				session.resume();
			}
			setState(32);
			return;
			
		case 15:
			if(!Util.getBit(MenuPanel.stateBytes, 9)) {
				MenuPanel.getInstance(mainMenu).resetToFirstEnabled();
			}
			setState(22);
			return;
			
		case 16:
			setState(40);
			return;
		
		case 20:
			DisplayList.reset();
			DisplayList.ensureBgImage();
			// Allows 23 turns, one per splash and one more; with three splashes that is 27.
			DisplayList.setTurnLimit(23 + splashIds.length + 0x1);
			splashIndex = 0x0;
			return;
		
		case 21:
			// The gradient uses the current cell's colour. Loading is marked as started only while
			// turns remain in the budget.
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			if(DisplayList.getTurnLimit() - DisplayList.turnCount > 0) {
				DisplayList.started = true;
			}
			DisplayList.setStyle(0x00, 0x02);
			return;
			
		case 22: {
			textBuffer = null;
			lineLengths = null;
			// visibleCount+3 is the first-screen row count that loadRows keeps. This relies on
			// loadRows having built rowNames with more entries than that.
			int row = visibleCount + 3;
			// drop the rows that were loaded beyond the first screen
			if(rowNames[row] != null) {
				int length = rowNames.length;
				for(; row < length; row++) {
					rowNames[row] = null;
					rowData[row] = null;
				}
			}
			DisplayList.getFont(0xFEFEFE, false, true);
			DisplayList.getFont(0x010101, false, true);
			MenuPanel.clearFlags();
			MenuPanel.getInstance(mainMenu).load((byte) 0x1, 355, null);
			// A session survives the return to the menu only when the level index is 0.
			if(session != null && Level.currentIndex != 0) {
				session = null;
			}
			Level.instance.reset();
			// Cleared so that a session ending later sends play back to this menu.
			pendingAction = false;
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			// Both soft keys take their icons from the menu that is now showing.
			DisplayList.setStyle(0x00, MenuPanel.getInstance(mainMenu).getCenterIcon());
			DisplayList.setStyle(0x01, MenuPanel.getInstance(mainMenu).getRightIcon());
			return;
		}
		
		case 23:
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			MenuPanel.getInstance(pauseMenu).load((byte) 0x1, 379, null);
			DisplayList.setStyle(0x00, MenuPanel.getInstance(pauseMenu).getCenterIcon());
			DisplayList.setStyle(0x01, MenuPanel.getInstance(pauseMenu).getRightIcon());
			return;
			
		case 24:
			DisplayList.resetConfirmFocus();
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			DisplayList.setStyle(0x00, 0x01);
			return;
			
		case 25:
			GameScreen2.resumeFrame();
			return;
			
		case 26: {
			// An existing session is reused; it gets the current cell before start is called.
			if(session == null) {
				session = new Session();
			}
			Session.currentIndex = Level.instance.getCurrentCell();
			session.start();
			return;
		}
		
		case 27: {
			if(session != null) {
				session = null;
			}
			Level current = Level.instance;
			// previousIndex lets state 26 step back when a session is abandoned from the level-end
			// menu.
			Level.previousIndex = Level.currentIndex;
			short next;
			// From offset onward, play continues only while the index is inside cellCount and bits
			// 3 and 9 are both set. For example, with cellCount 10 and offset 7, index 8 needs
			// both bits, and index 10 always ends play.
			if(++Level.currentIndex >= current.offset && (Level.currentIndex >= Level.cellCount || !Util.getBit(MenuPanel.stateBytes, 3) || !Util.getBit(MenuPanel.stateBytes, 9))) {
				next = -1;
			}
			else {
				// The top bit of the cell byte marks board cells when the level is parsed; it
				// becomes the flag that state 32 dispatches on.
				current.currentFlag = (byte) (current.cells[Level.currentIndex] >> 7 & 0x1);
				next = Level.currentIndex;
			}
			if(next != -1) {
				setState(32);
				return;
			}
			// With no next cell, the menu focus is reset and the scrolling text in state 35 is
			// shown.
			pendingAction = false;
			MenuPanel.getInstance(mainMenu).resetToFirstEnabled();
			setState(35);
			return;
		}
		
		case 29:
			DisplayList.setStyle(0x00, 0x02);
			return;
			
		case 30:
			DisplayList.setStyle(0x00, 0x02);
			return;
			
		case 31:
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			MenuPanel.getInstance(levelEndMenu).load((byte) 0x1, 404, null);
			DisplayList.setStyle(0x00, MenuPanel.getInstance(levelEndMenu).getCenterIcon());
			DisplayList.setStyle(0x01, MenuPanel.getInstance(levelEndMenu).getRightIcon());
			return;
			
		case 32:
			// Flag 1 runs the level in GameScreen2 (state 25); any other value runs it in the
			// Session (state 26).
			if(Level.instance.currentFlag == 0x1) {
				setState(25);
				return;
			}
			setState(26);
			return;
		
		case 34:
		case 35:
			// Any previous scroll is discarded; loading resumes after the first screen of rows.
			loadDone = false;
			loadedCount = (short) (visibleCount + 0x3);
			cursorRow = 0x0;
			scrollFrames = 0x0;
			scrollPos = 0x0;
			scrollNext = 0x0;
			scrollTarget = 0x0;
			scrollSpeed = 0x0;
			scrollRemainder = 0x0;
			scrollPhase = 0x0;
			// 12 turns plus 3 per row not yet loaded; with 20 rows and visibleCount 7 that gives
			// 12 + 10*3 = 42.
			DisplayList.setTurnLimit(0xC + (rowNames.length - (visibleCount + 0x3)) * 0x3);
			DisplayList.setStyle(0x00, 0x05);
			// Only state 34 sets the second soft key; state 35 keeps the 0 set by the reset at the
			// top.
			if(state == 34) {
				DisplayList.setStyle(0x01, 0x04);
				return;
			}
			break;
		
		case 36:
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[Level.currentIndex], 0x010101, (byte) 1);
			if(DisplayList.getTurnLimit() - DisplayList.turnCount > 0) {
				DisplayList.started = true;
			}
			DisplayList.setStyle(0x00, 0x02);
			return;
			
		case 37:
			// The bonus title gets a larger turn budget. update is called at once so the first
			// steps run on entry.
			if(!GameScreen2.isBonusActive) {
				DisplayList.setTurnLimit(20);
			}
			else {
				DisplayList.titleTextBank = GameScreen2.bonusTextBank;
				DisplayList.titleTextId = GameScreen2.bonusTextId;
				DisplayList.setTurnLimit(24);
			}
			DisplayList.fullRepaint = false;
			DisplayList.layoutText(0x2, null);
			update();
			return;
			
		case 38:
			DisplayList.setStyle(0x00, 0x02);
			return;
			
		case 39:
			// Level select is always painted with the first cell's colour.
			DisplayList.drawGradientRect(DisplayList.resourceIds[13], DisplayList.screenHeight, Level.cellColors[0], 0x010101, (byte) 1);
			menuItems = MenuPanel.getInstance(levelSelectMenu).buildLabels(menuItems);
			MenuPanel.getInstance(levelSelectMenu).setLabels((byte) 0x2, menuItems);
			// Bit 9 is set and bits 10 and 12 are cleared on every entry to level select; the
			// selection handler in update sets bit 10 again for option 0.
			Util.setBit(MenuPanel.stateBytes, 9, true);
			Util.setBit(MenuPanel.stateBytes, 10, false);
			Util.setBit(MenuPanel.stateBytes, 12, false);
			pendingAction = false;
			DisplayList.setStyle(0x00, 0x01);
			DisplayList.setStyle(0x01, 0x04);
			return;
			
		case 40:
			// Ends the game loop; update and render also return early in state 40.
			GameScreen.running = false;
			break;
			
		default:
			break;
		}
	}

	/**
	 * Does nothing while the screen is inactive.
	 */
	public final void update() {
		if(!GameScreen.active) {
			return;
		}
		
		// After the screen was hidden, a full repaint is forced and the synthetic key
		// Integer.MAX_VALUE is injected; states 25 and 26 treat it as a pause when the second
		// style is 3.
		if(GameScreen.wasHidden) {
			DisplayList.fullRepaint = true;
			GameScreen.pressedAction = Integer.MAX_VALUE;
			if(DisplayList.active) {
				GameScreen.wasHidden = false;
			}
		}
	
		// setState sets this flag true again, so at the next frame it shows whether any transition
		// happened during this one.
		DisplayList.active = false;
		boolean endBlock = false;
		switch(state) {
		
		case 20:
			// Key 97 quits during the splash screens.
			if(GameScreen.pressedAction == 97) {
				setState(40);
				return;
			}
			// each logo stays at least three seconds before the next one is drawn
			if(splashIndex != 0
					&& (splashIndex >= splashIds.length || (splashTimer < 0 || DisplayList.updateTimer(splashTimer) < 3000) && (splashTimer >= 0 || (splashTimer = DisplayList.allocTimer()) >= 0))) {
				// Once the last splash has stayed three seconds, finished boot steps go to state
				// 21 if a save was loaded and to state 36 if not. Otherwise the progress text is
				// laid out, only once.
				if(splashIndex == splashIds.length && DisplayList.updateTimer(splashTimer) >= 3000) {
					if(finished) {
						if(DisplayList.saveLoaded) {
							setState(21);
						}
						else {
							setState(36);
						}
						slotSet = false;
						break;
					}
					if(!progressLaidOut) {
						// layoutText moves the step counters, so they are saved and restored
						// around it; the turn limit is cut to the turns still unused.
						short buffer = DisplayList.stepsDone;
						short count = DisplayList.stepIndex;
						DisplayList.setTurnLimit(DisplayList.getTurnLimit() - DisplayList.turnCount);
						DisplayList.layoutText(0x2, null);
						DisplayList.stepsDone = buffer;
						DisplayList.stepIndex = count;
						slotSet = true;
						progressLaidOut = true;
					}
				}
			}
			else {
				// Reached first with splashIndex 0, or when the shown splash has expired. Setting
				// stepsDone to 32767 makes the step switch call loadImageStep. If no timer can be
				// allocated, this branch is taken again on the next frame, so splashes follow at
				// once.
				if(splashIndex != 0) {
					DisplayList.resetTimer(splashTimer);
				}
				resumeStep = DisplayList.stepsDone;
				DisplayList.stepsDone = 32767;
			}
			
			if(!finished) {
				if(DisplayList.started) {
					boolean stepDone = false;
					// Each pass runs one numbered step. Its substeps start at stepIndex 1, and the
					// default substep moves stepsDone on and resets stepIndex. stepDone true means
					// tryAdvance stopped a step midway, which ends this frame's work so the step
					// resumes next frame.
					do {
						switch(DisplayList.stepsDone) {
						case 1: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1:
									Factory.loadPackaged((short) 0x0, 0x5);
									break;
								case 2:
									DisplayList.addHandle((short) 0x1);
									break;
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 2: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1:
									Renderer.font = DisplayList.getFont(0xFEFEFE, false, true);
									break;
								case 2:
									DisplayList.getFont(0x010101, false, true);
									break;
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 3: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1:
									Level.instance = new Level();
									break;
									
								case 2: {
									Level current = Level.instance;
									// Only the reader is kept from the packaged entry; its cache
									// slot is released at once.
									CacheEntry entry = Factory.loadPackaged((short) 3, 11);
									current.reader = (ByteStream) entry.data;
									Factory.release(entry.slot);
									break;
								}
								
								case 3: {
									Level current = Level.instance;
									// Two header shorts are read. Data offsets below start at byte
									// 24, and indexes[0] and indexes[1] mark where the first and
									// second record regions end.
									current.indexes = new short[2];
									for(int i = 0; i < 2; i++) {
										current.indexes[i] = current.reader.readShort();
									}
									break;
								}
								
								case 4: {
									Level level = Level.instance;
									// Both counts are rounded up: indexes[0] = 10 gives (10+3)/4 =
									// 3 story cells, and indexes[1] = 31 gives (21+6)/7 = 3 board
									// cells, so cellCount is 6 and offset is 3.
									level.storyCount = (byte) ((level.indexes[0] + 4 - 1) / 4);
									level.boardCount = (byte) ((level.indexes[1] - level.indexes[0] + 7 - 1) / 7);
									Level.cellCount = (short) (level.boardCount + level.storyCount);
									level.offset = (short) (Level.cellCount - 3);
									level.rawData = new byte[level.boardCount * 3];
									level.cells = new byte[Level.cellCount];
									level.boardCells = new short[level.boardCount];
									level.extraData = new byte[level.boardCount];
									
									// regular cells use 2/4 byte records, the others 5/7 byte records
									int inRegular = 0;
									short max;
									int smallSize;
									int largeSize;
									if(level.indexes[0] > 0) {
										max = (short) (level.indexes[0] + 24);
										smallSize = 2;
										largeSize = 4;
										inRegular = 1;
									}
									else {
										max = (short) (level.indexes[1] + 24);
										smallSize = 5;
										largeSize = 7;
									}
									// Scans for the first record whose link field is zero: byte 1
									// in a short record, byte 3 in a long one. A first byte of 0
									// picks the short size. If none is found before max, first is
									// -1 and no cells are filled.
									short offset = 24;
									byte[] header = new byte[7];
									short first;
									while(true) {
										if(offset >= max) {
											first = -1;
											break;
										}
										byte[] peek;
										int size;
										if((peek = level.reader.copyBytes(offset, 1, header))[0] == 0) {
											if((header = level.reader.copyBytes(offset, smallSize, peek))[1] == 0) {
												first = offset;
												break;
											}
											size = smallSize;
										}
										else {
											if((header = level.reader.copyBytes(offset, largeSize, peek))[3] == 0) {
												first = offset;
												break;
											}
											size = largeSize;
										}
										offset += size;
										// On crossing into the second region, the record sizes and
										// the scan limit switch to that region.
										if(inRegular != 0 && offset >= 24 + level.indexes[0]) {
											max = (short) (level.indexes[1] + 24);
											smallSize = 5;
											largeSize = 7;
											inRegular = 0;
										}
									}
									
									// Follows the chain from the record found. A record in the
									// first region adds a plain cell numbered in order. A record
									// in the second region copies its last three bytes into
									// rawData and adds a cell carrying rawIndex with the top bit
									// set, mapped back through boardCells. For example, a chain of
									// regular, regular and board records gives cells 0, 1 and
									// 0x80.
									short position = first;
									byte rawIndex = 0;
									byte index = 0;
									short cellIndex = 0;
									byte[] buffer = new byte[7];
									while(position != -1) {
										byte[] peek;
										if((peek = level.reader.copyBytes(position, 1, buffer))[0] == 0) {
											if(position < level.indexes[0] + 24) {
												buffer = level.reader.copyBytes(position, 2, peek);
												level.cells[cellIndex] = (byte) (index & 0x7F);
												index++;
											}
											else {
												buffer = level.reader.copyBytes(position, 5, peek);
												level.rawData[rawIndex * 3] = buffer[2];
												level.rawData[rawIndex * 3 + 1] = buffer[3];
												level.rawData[rawIndex * 3 + 2] = buffer[4];
												level.cells[cellIndex] = (byte) (rawIndex & 0x7F | 0x80);
												level.boardCells[rawIndex] = cellIndex;
												level.extraData[rawIndex] = -1;
												rawIndex++;
											}
											// A record whose first byte is 0 is stored and ends
											// the chain without advancing cellIndex.
											position = -1;
											continue;
										}
										if(position < level.indexes[0] + 24) {
											buffer = level.reader.copyBytes(position, 4, peek);
											level.cells[cellIndex] = (byte) (index & 0x7F);
											index++;
										}
										else {
											buffer = level.reader.copyBytes(position, 7, peek);
											level.rawData[rawIndex * 3] = buffer[4];
											level.rawData[rawIndex * 3 + 1] = buffer[5];
											level.rawData[rawIndex * 3 + 2] = buffer[6];
											level.cells[cellIndex] = (byte) (rawIndex & 0x7F | 0x80);
											level.boardCells[rawIndex] = cellIndex;
											level.extraData[rawIndex] = -1;
											rawIndex++;
										}
										// next record offset is stored big-endian in bytes 1 and 2
										position = (short) ((short) ((buffer[1] & 0xFF) << 8 | buffer[2] & 0xFF) + 24);
										cellIndex++;
									}
									break;
								}
								
								case 5:
									// The reader is dropped once parsing is done.
									Level.instance.reader = null;
									Level.instance.reset();
									break;
									
								case 6:
									// One gradient colour is made per cell; states index this with
									// Level.currentIndex.
									Level.cellColors = DisplayList.gradientColors(10776606, 11410196, Level.cellCount);
									break;
									
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 4: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1:
									DisplayList.initSave();
									break;
								case 2:
									DisplayList.readSave();
									break;
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 5: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1:
									DisplayList.resourceIds[12] = DisplayList.allocImage((byte) 0x2, 17, null);
									break;
								case 2:
									// The background strip is 8 pixels wide and screen height
									// tall; the gradient rectangles drawn in setState use it.
									DisplayList.resourceIds[13] = DisplayList.allocImage((byte) 0x0, 4, new short[] { 8, DisplayList.screenHeight });
									break;
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 6: {
							int stepEnd = 0;
							do {
								switch(DisplayList.stepIndex++) {
								case 1: {
									// The text is wrapped with no width limit, so the image is one
									// line high and as wide as the first line.
									textChars = DisplayList.loadText(867);
									textOffsets = DisplayList.wrapLines(textChars, textChars.length, Integer.MAX_VALUE);
									break;
								}
								case 2:
									DisplayList.iconIds[2] = DisplayList.allocImage((byte) 0, -1, new short[] { (short) DisplayList.lineWidth(textOffsets, 0), (short) Renderer.font.lineHeight });
									break;
								case 3:
									DisplayList.drawWrapped(DisplayList.iconIds[2], textChars, textOffsets);
									break;
								default:
									stepEnd = 1;
									DisplayList.stepsDone++;
									DisplayList.stepIndex = 1;
									textChars = null;
									textOffsets = null;
									break;
								}
								DisplayList.turnCount++;
							} while(stepEnd == 0 && !DisplayList.tryAdvance());
							stepDone = stepEnd == 0;
							break;
						}
						case 7:
							DisplayList.stepsDone++;
							// When the step budget has timed out, the frame is flagged ready.
							if(DisplayList.timedOut) {
								DisplayList.frameReady = true;
							}
							break;
						// The sentinel set when a splash is due; loadImageStep restores the real
						// step.
						case 32767:
							stepDone = loadImageStep();
							break;
						default:
							finished = true;
							// Boot is done; the budget becomes 153 plus one per splash still to
							// show, plus one.
							DisplayList.setTurnLimit(153 + (splashIds.length - splashIndex) + 1);
							break;
						}
					} while(!stepDone && !finished && !DisplayList.tryAdvance());
				}
				break;
			}
			loadResources();
			break;
			
		case 21:
			// The first key-8 press shows the progress text while loading is still running, or
			// goes straight to the main menu if loading has finished. Once the text is shown, the
			// main menu opens when loading finishes.
			switch(GameScreen.pressedAction) {
			case 8:
				if(!slotSet) {
					if(DisplayList.started) {
						short buffer = DisplayList.stepsDone;
						short count = DisplayList.stepIndex;
						DisplayList.setTurnLimit(DisplayList.getTurnLimit() - DisplayList.turnCount);
						DisplayList.layoutText(0x2, null);
						DisplayList.stepsDone = buffer;
						DisplayList.stepIndex = count;
						slotSet = true;
					}
					else {
						MenuPanel.getInstance(mainMenu).resetToFirstEnabled();
						setState(22);
					}
				}
				break;
			case 97:
				setState(40);
				break;
			default:
				if(slotSet && !DisplayList.started) {
					MenuPanel.getInstance(mainMenu).resetToFirstEnabled();
					setState(22);
					break;
				}
				loadResources();
				break;
			}
			break;
			
		case 22:
			MenuPanel.getInstance(mainMenu).handleKey();
			break;
			
		case 23:
			MenuPanel.getInstance(pauseMenu).handleKey();
			break;
			
		case 24:
			if(GameScreen.wasHidden) {
				DisplayList.resetConfirmFocus();
			}
			// Keys 2 and 5 both toggle focus between the two choices. Key 8 follows the focused
			// choice, and 96 or 97 cancel to returnState.
			switch(GameScreen.pressedAction) {
			case 2:
				DisplayList.moveConfirmFocus();
				DisplayList.needsRedraw = true;
				break;
			case 5:
				DisplayList.moveConfirmFocus();
				DisplayList.needsRedraw = true;
				break;
			case 8:
				if(DisplayList.isConfirmed()) {
					setState(DisplayList.confirmState);
					break;
				}
				setState(DisplayList.returnState);
				break;
			case 96:
			case 97:
				setState(DisplayList.returnState);
				break;
			default:
				break;
			}
			break;
			
		case 25:
			// With second style 3, back keys and the injected hide key pause into the pause menu,
			// and other keys run a frame. Otherwise key 97 leaves to the state GameScreen2
			// chooses, and a false runState moves to GameScreen2.actionCode.
			if(DisplayList.getSecondStyle() == 3) {
				switch(GameScreen.pressedAction) {
				case -7:
				case 96:
				case 97:
				case Integer.MAX_VALUE:
					GameScreen2.requestPause();
					MenuPanel.getInstance(pauseMenu).resetToFirstEnabled();
					setState(23);
					break;
				default:
					GameScreen2.runState();
					break;
				}
				break;
			}
			if(GameScreen.pressedAction == 97) {
				setState(GameScreen2.getNextState());
				break;
			}
			if(!GameScreen2.runState()) {
				setState(GameScreen2.actionCode);
			}
			break;
			
		case 26:
			if(DisplayList.getSecondStyle() == 3) {
				switch(GameScreen.pressedAction) {
				case -7:
				case 96:
				case 97:
				case Integer.MAX_VALUE:
					session.pause();
					MenuPanel.getInstance(pauseMenu).resetToFirstEnabled();
					setState(23);
					break;
				default:
					// A false step ends the session. Play started from a menu with bit 12 set and
					// bit 9 clear clears bit 12 and shows the text in state 35; otherwise the
					// level-end menu opens. Without a pending start, control returns to the main
					// menu.
					if(!session.step()) {
						if(pendingAction) {
							if(Util.getBit(MenuPanel.stateBytes, 12) && !Util.getBit(MenuPanel.stateBytes, 9)) {
								Util.setBit(MenuPanel.stateBytes, 12, false);
								session = null;
								setState(35);
							}
							else {
								MenuPanel.getInstance(this.levelEndMenu).resetToFirstEnabled();
								setState(31);
							}
						}
						else {
							setState(22);
						}
					}
					break;
				}
				break;
			}
			if(GameScreen.pressedAction == 97) {
				// With bit 8 set, leaving drops the session, and returning to the level-end menu
				// first restores the previous cell.
				if(Util.getBit(MenuPanel.stateBytes, 8)) {
					if(MenuPanel.lastState == 31) {
						Level.instance.setIndex(Level.previousIndex);
					}
					session = null;
				}
				// A return to the confirm dialog goes on to the dialog's own return state.
				if(MenuPanel.lastState == 24) {
					setState(DisplayList.returnState);
					break;
				}
				setState(MenuPanel.lastState);
				break;
			}
			if(!session.step()) {
				if(pendingAction) {
					if(Util.getBit(MenuPanel.stateBytes, 12) && !Util.getBit(MenuPanel.stateBytes, 9)) {
						Util.setBit(MenuPanel.stateBytes, 12, false);
						session = null;
						setState(35);
						break;
					}
					MenuPanel.getInstance(this.levelEndMenu).resetToFirstEnabled();
					setState(31);
					break;
				}
				setState(22);
			}
			break;
			
		case 28:
			switch(GameScreen.pressedAction) {
			case 1:
				// Moves with wrap-around: with cellCount 6, index 5 plus one gives 0, and index 0
				// with key 6 gives (−1+6)%6 = 5.
				Level.currentIndex = (byte) (++Level.currentIndex % Level.cellCount);
				DisplayList.fullRepaint = true;
				break;
			case 6:
				Level.currentIndex = (byte) ((--Level.currentIndex + Level.cellCount) % Level.cellCount);
				DisplayList.fullRepaint = true;
				break;
			case 8: {
				Level.instance.setIndex(Level.currentIndex);
				pendingAction = true;
				setState(32);
				break;
			}
			default:
				break;
			}
			break;
			
		case 29:
		case 30:
			// Both states wait for key 8 and then open the level-end menu.
			switch(GameScreen.pressedAction) {
			case 8:
				MenuPanel.getInstance(this.levelEndMenu).resetToFirstEnabled();
				setState(31);
				break;
			default:
				break;
			}
			break;
			
		case 31:
			MenuPanel.getInstance(this.levelEndMenu).handleKey();
			break;
			
		case 34:
		case 35: {
			// Rows are one pixel taller than the font line.
			int rowHeight = Renderer.getLineHeight() + 1;
			switch(GameScreen.pressedAction) {
			case -7:
			case 96:
				// Keys -7 and 96 leave only from state 34; key 97 leaves from either state.
				if(state == 34) {
					setState(22);
				}
				break;
			case 97:
				setState(22);
				break;
			default:
				switch(scrollPhase) {
				case 0:
					switch(GameScreen.pressedAction) {
					case 1:
						if(scrollPos > 0) {
							scrollFrames = 0;
							// One row up over 333 ticks: with rowHeight 12, the target is -12 and
							// the speed is 1000*-12/333 = -36.
							scrollTarget = -rowHeight;
							scrollSpeed = 1000 * scrollTarget / 333;
							scrollRemainder = 0;
							scrollNext = (short) (scrollPos - 1);
							scrollPhase = 1;
							scrollDown = false;
						}
						break;
					case 6:
						if(scrollPos + visibleCount < rowNames.length) {
							scrollFrames = 0;
							scrollTarget = rowHeight;
							scrollSpeed = 1000 * scrollTarget / 333;
							scrollRemainder = 0;
							scrollNext = (short) (scrollPos + 1);
							scrollPhase = 1;
							scrollDown = true;
						}
						break;
					case 8:
						// page down by up to one screen of rows
						if(scrollPos + visibleCount < rowNames.length) {
							scrollFrames = 0;
							// Scrolls by the smaller of one screen and the rows left below. A full
							// screen takes 667 ticks and a partial one takes its share: 3 of 7
							// rows at 12 pixels gives a 36-pixel target over 285 ticks, a speed of
							// 126.
							scrollTarget = (scrollNext = (short) Math.min(visibleCount, rowNames.length - (scrollPos + visibleCount))) * rowHeight;
							scrollSpeed = 1000 * scrollTarget / (667 * scrollNext / visibleCount);
							scrollNext += scrollPos;
							scrollRemainder = 0;
							scrollPhase = 1;
							scrollDown = true;
							break;
						}
						// At the bottom, key 8 closes the text only in state 35.
						if(state == 35) {
							setState(22);
						}
						break;
					default:
						// While idle, the rows not yet loaded keep loading in the background.
						if(!loadDone) {
							loadRows();
						}
						break;
					}
					break;
				case 1: {
					int travelled;
					int moved;
					// ticks × speed / 1000 gives whole pixels moved; nothing changes until at
					// least one pixel is due.
					if((moved = (travelled = (scrollFrames += DisplayList.getTicks()) * scrollSpeed) / 1000) != 0) {
						// While the target is not yet reached, each whole row moved is folded into
						// scrollPos. For example, remainder -13 with target 24 becomes remainder
						// -1, target 12 and scrollPos + 1. Ticks left over from a fractional pixel
						// carry into scrollFrames.
						if(scrollDown && (scrollRemainder -= moved) + scrollTarget > 0 || !scrollDown && (scrollRemainder -= moved) + scrollTarget < 0) {
							int rows;
							if((rows = scrollRemainder / rowHeight) != 0) {
								int shift = -rows;
								scrollRemainder += shift * rowHeight;
								scrollTarget -= shift * rowHeight;
								scrollPos += shift;
							}
							scrollFrames = (travelled - moved * 1000) / scrollSpeed;
						}
						else {
							// The target is reached: the rows snap to scrollNext and the soft-key
							// style changes when the bottom is reached or left.
							scrollFrames = 0;
							scrollRemainder = 0;
							if(scrollDown) {
								if(scrollNext + visibleCount >= rowNames.length) {
									if(state == 34) {
										DisplayList.setStyle(0x00, 0x00);
									}
									else {
										DisplayList.setStyle(0x00, 0x02);
									}
								}
							}
							else if(scrollPos + visibleCount == rowNames.length) {
								DisplayList.setStyle(0x00, 0x05);
							}
							scrollPos = scrollNext;
							scrollPhase = 0;
							// After scrolling down, phase 2 loads until one row below the screen
							// exists.
							if(scrollDown) {
								int min = Math.min(scrollPos + visibleCount + 1, rowNames.length);
								if(loadedCount < min) {
									scrollPhase = 2;
								}
							}
						}
						DisplayList.needsRedraw = true;
					}
					break;
				}
				case 2: {
					loadRows();
					// Back to idle once the row below the screen, or the last row, is loaded.
					if(loadedCount >= Math.min(scrollPos + visibleCount + 1, rowNames.length)) {
						scrollPhase = 0;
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
		
		case 36:
			// Key 8 moves on to state 21 and key 97 quits; any other key lets loading continue.
			switch(GameScreen.pressedAction) {
			case 8:
				setState(21);
				break;
			case 97:
				setState(40);
				break;
			default:
				loadResources();
				break;
			}
			break;
			
		case 37:
			do {
				switch(DisplayList.stepsDone) {
				case 1: {
					int stepEnd = 0;
					do {
						switch(DisplayList.stepIndex++) {
						case 1:
							// With bonus text active, bit 5 is set if bit 3 is clear, or bit 4 is
							// set if bit 3 is set, and the save is packed and committed.
							if(GameScreen2.isBonusActive) {
								if(!Util.getBit(MenuPanel.stateBytes, 3)) {
									if(!Util.getBit(MenuPanel.stateBytes, 5)) {
										Util.setBit(MenuPanel.stateBytes, 5, true);
									}
								}
								else if(!Util.getBit(MenuPanel.stateBytes, 4)) {
									Util.setBit(MenuPanel.stateBytes, 4, true);
								}
								DisplayList.packSaveData();
								DisplayList.commitSave();
							}
							break;
						case 2:
							DisplayList.nameChars = DisplayList.loadText(1038);
							break;
						case 3:
							DisplayList.pathChars = DisplayList.loadText(1056);
							break;
						case 4:
							// Both indexes come from the same average, and hintIndex picks the
							// hint text id.
							DisplayList.colorIndex = GameScreen2.averageSlotValue();
							DisplayList.hintIndex = GameScreen2.averageSlotValue();
							DisplayList.numberValue = GameScreen2.sumSlotScores();
							break;
						case 5:
							DisplayList.hintChars = DisplayList.loadText(GameScreen2.hintTextIds[DisplayList.hintIndex]);
							break;
						case 6:
							DisplayList.textLines = DisplayList.wrapLines(DisplayList.hintChars, DisplayList.hintChars.length, 2147483646);
							break;
						case 7:
							DisplayList.initScroll();
							break;
						default:
							stepEnd = 1;
							DisplayList.stepsDone++;
							DisplayList.stepIndex = 1;
							break;
						}
						DisplayList.turnCount++;
					} while(stepEnd == 0 && !DisplayList.tryAdvance());
					endBlock = stepEnd == 0;
					break;
				}
				case 2:
					DisplayList.selectedIndex = 0;
					endBlock = DisplayList.stepRender();
					break;
				case 3:
					// Step 3 lays out the title only when bonus text is active; otherwise it is
					// skipped.
					if(!GameScreen2.isBonusActive) {
						DisplayList.stepsDone++;
						endBlock = false;
						break;
					}
					endBlock = DisplayList.stepLayout();
					break;
				default:
					setState(38);
					break;
				}
			} while(!endBlock && !DisplayList.tryAdvance() && state == 37);
			break;
			
		case 38:
			switch(GameScreen.pressedAction) {
			case 8:
				// Without bonus text, bit 10 chooses level select (39) over the level-end menu
				// (31). With bonus text, the first press only hides it, and a later press
				// continues.
				if(!GameScreen2.isBonusActive) {
					if(!Util.getBit(MenuPanel.stateBytes, 10)) {
						setState(31);
						break;
					}
					setState(39);
					break;
				}
				GameScreen2.isBonusActive = false;
				DisplayList.fullRepaint = true;
				break;
			case 97:
				// Key 97 hides any bonus text and continues at once.
				GameScreen2.isBonusActive = false;
				if(!Util.getBit(MenuPanel.stateBytes, 10)) {
					setState(31);
					break;
				}
				setState(39);
				break;
			default:
				if(!GameScreen2.isBonusActive) {
					DisplayList.updateScroll();
				}
				break;
			}
			break;
			
		case 39:
			switch(GameScreen.pressedAction) {
			case -7:
			case 96:
			case 97:
				setState(22);
				break;
			case 1:
				MenuPanel.getInstance(levelSelectMenu).moveUp();
				DisplayList.needsRedraw = true;
				break;
			case 6:
				MenuPanel.getInstance(levelSelectMenu).moveDown();
				DisplayList.needsRedraw = true;
				break;
			case 8: {
				byte option;
				if((option = MenuPanel.getInstance(levelSelectMenu).getFocusIndex()) != -1) {
					// Option 0 sets bit 10 and may arm bonus text. If bit 3 is clear, bit 5 being
					// clear gives text id 1123; if bit 3 is set, bit 4 being clear gives text id
					// 1098.
					if(option == 0) {
						Util.setBit(MenuPanel.stateBytes, 10, true);
						GameScreen2.isBonusActive = false;
						if(!Util.getBit(MenuPanel.stateBytes, 3)) {
							if(!Util.getBit(MenuPanel.stateBytes, 5)) {
								GameScreen2.isBonusActive = true;
								GameScreen2.bonusTextBank = 1;
								GameScreen2.bonusTextId = 1123;
							}
						}
						else if(!Util.getBit(MenuPanel.stateBytes, 4)) {
							GameScreen2.isBonusActive = true;
							GameScreen2.bonusTextBank = 1;
							GameScreen2.bonusTextId = 1098;
						}
						setState(37);
					}
					else {
						Level level = Level.instance;
						// Other options map to board index option-1. Index 0 starts at cell 0;
						// otherwise it starts at the previous board's cell, or at offset-1 once
						// this board's cell is at or past offset. State 27 then steps forward from
						// that cell.
						byte index = (byte) (option - 1);
						short startCell = index > 0 ? level.boardCells[index] < level.offset ? level.boardCells[index - 1] : (short) (level.offset - 1)
								: (short) 0;
						Level.instance.setIndex(startCell);
						pendingAction = true;
						setState(27);
					}
				}
				break;
			}
			default:
				MenuPanel.getInstance(levelSelectMenu).handleKey();
				break;
			}
			break;
			
		case 40:
			return;
			
		default:
			break;
		}
		
		// A full repaint needs both the layout pass and a redraw in render.
		if(DisplayList.fullRepaint) {
			DisplayList.layoutDirty = true;
			DisplayList.needsRedraw = true;
		}
		GameScreen.wasHidden = false;
	}
	
	public final void render() {
		// Builds an op list into the current scene and runs it, only when a redraw is pending and
		// the screen is active; both repaint flags are cleared afterwards.
		if(DisplayList.needsRedraw && GameScreen.active) {
			DisplayList.beginScene((short) -1);
			
			if(DisplayList.fullRepaint) {
				DisplayList.beginFrame();
			}
			
			if(DisplayList.layoutDirty) {
				DisplayList.drawPanel();
			}
			
			// Cleared every frame; only state 20 sets the last entry.
			DisplayList.offsetRect[0] = 0;
			DisplayList.offsetRect[1] = 0;
			DisplayList.offsetRect[2] = 0;
			DisplayList.offsetRect[3] = 0;
			DisplayList.offsetRect[4] = 0;
			
			switch(state) {
			case 20:
				DisplayList.offsetRect[4] = 1;
				DisplayList.drawBackground();
				if(slotSet) {
					DisplayList.drawMenu();
				}
				break;
				
			case 21:
				DisplayList.drawHeaderBar();
				if(slotSet) {
					DisplayList.drawMenu();
				}
				break;
				
			case 22:
				MenuPanel.getInstance(mainMenu).paint();
				break;
				
			case 23:
				MenuPanel.getInstance(pauseMenu).paint();
				break;
				
			case 24:
				DisplayList.paintConfirm();
				break;
				
			case 25:
				GameScreen2.renderFrame();
				break;
				
			case 26:
				session.render();
				break;
				
			case 31:
				MenuPanel.getInstance(levelEndMenu).paint();
				break;
				
			case 34:
			case 35: {
				// The ops here nest like brackets: each 17 is closed by an 18 and each 19 by a 20.
				// That is why the text region and the full-screen region are closed by the three
				// ops at the end.
				DisplayList.emitOp((byte) 11);
				DisplayList.intArgs[0] = 0x010101;
				DisplayList.pushArg(DisplayList.intArgs);
				DisplayList.emitOp((byte) 0);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = DisplayList.screenWidth;
				DisplayList.shortArgs[3] = DisplayList.screenHeight;
				DisplayList.pushArg(DisplayList.shortArgs);
				DisplayList.emitOp((byte) 17);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = 0;
				DisplayList.shortArgs[2] = DisplayList.screenWidth;
				DisplayList.shortArgs[3] = DisplayList.screenHeight;
				DisplayList.shortArgs[4] = 0;
				DisplayList.pushArg(DisplayList.shortArgs);
				
				// arrow at the top when rows are hidden above
				if(scrollPos > 0) {
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = DisplayList.screenWidth;
					// Each arrow band is the arrow image height plus 2. Both arrows are 7 by 7
					// cells of resourceIds[2], taken from x 0 for the top arrow and x 7 for the
					// bottom one.
					DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[2]).getHeight() + 2);
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg(DisplayList.shortArgs);
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 34;
					DisplayList.pushArg(DisplayList.byteArgs);
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[2];
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = 0;
					DisplayList.shortArgs[3] = 7;
					DisplayList.shortArgs[4] = 7;
					DisplayList.shortArgs[5] = 0;
					DisplayList.shortArgs[6] = 0;
					DisplayList.shortArgs[7] = 0;
					DisplayList.pushArg(DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 18);
				}
				
				// arrow at the bottom when rows are hidden below
				if(scrollPos + visibleCount < rowNames.length) {
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 65;
					DisplayList.pushArg(DisplayList.byteArgs);
					DisplayList.emitOp((byte) 17);
					DisplayList.shortArgs[0] = 0;
					DisplayList.shortArgs[1] = 0;
					DisplayList.shortArgs[2] = DisplayList.screenWidth;
					DisplayList.shortArgs[3] = (short) (DisplayList.getImage(DisplayList.resourceIds[2]).getHeight() + 2);
					DisplayList.shortArgs[4] = 0;
					DisplayList.pushArg(DisplayList.shortArgs);
					DisplayList.emitOp((byte) 19);
					DisplayList.byteArgs[0] = 34;
					DisplayList.pushArg(DisplayList.byteArgs);
					DisplayList.emitOp((byte) 5);
					DisplayList.shortArgs[0] = DisplayList.resourceIds[2];
					DisplayList.shortArgs[1] = 7;
					DisplayList.shortArgs[2] = 0;
					DisplayList.shortArgs[3] = 7;
					DisplayList.shortArgs[4] = 7;
					DisplayList.shortArgs[5] = 0;
					DisplayList.shortArgs[6] = 0;
					DisplayList.shortArgs[7] = 0;
					DisplayList.pushArg(DisplayList.shortArgs);
					DisplayList.emitOp((byte) 20);
					DisplayList.emitOp((byte) 18);
					DisplayList.emitOp((byte) 20);
				}
				
				DisplayList.emitOp((byte) 17);
				DisplayList.shortArgs[0] = 0;
				DisplayList.shortArgs[1] = (short) (DisplayList.getImage(DisplayList.resourceIds[2]).getHeight() + 2);
				DisplayList.shortArgs[2] = DisplayList.screenWidth;
				// The text area lies between the two arrow bands, matching the height loadRows
				// used to compute visibleCount.
				DisplayList.shortArgs[3] = (short) (DisplayList.screenHeight - (DisplayList.shortArgs[1] << 1));
				DisplayList.shortArgs[4] = 0;
				DisplayList.pushArg(DisplayList.shortArgs);
				DisplayList.emitOp((byte) 19);
				DisplayList.byteArgs[0] = 18;
				DisplayList.pushArg(DisplayList.byteArgs);
				
				DisplayList.emitOp((byte) 13);
				DisplayList.intArgs[0] = 0xFEFEFE;
				DisplayList.pushArg(DisplayList.intArgs);
				DisplayList.boolArgs[0] = false;
				DisplayList.boolArgs[1] = true;
				DisplayList.pushArg(DisplayList.boolArgs);
				
				// Drawing starts one row above scrollPos and covers visibleCount+3 rows, so rows
				// sliding in during a scroll are drawn. Row -1 is skipped, but its y slot is still
				// counted.
				cursorRow = (short) (scrollPos - 1);
				int drawn = 0;
				int rowHeight = Renderer.getLineHeight() + 1;
				int y = scrollRemainder - rowHeight;
				while(drawn < visibleCount + 3 && cursorRow < rowNames.length) {
					if(cursorRow >= 0 && rowData[cursorRow] != null) {
						DisplayList.emitOp((byte) 14);
						DisplayList.pushArg(rowNames[cursorRow]);
						DisplayList.pushArg(rowData[cursorRow]);
						DisplayList.shortArgs[0] = 0;
						DisplayList.shortArgs[1] = (short) y;
						DisplayList.shortArgs[2] = 1;
						DisplayList.pushArg(DisplayList.shortArgs);
					}
					y += rowHeight;
					drawn++;
					cursorRow++;
				}
				DisplayList.emitOp((byte) 20);
				DisplayList.emitOp((byte) 18);
				DisplayList.emitOp((byte) 18);
				break;
			}
			
			case 36: {
				DisplayList.drawTiles(DisplayList.resourceIds[13], (short) 0, (short) 0, DisplayList.screenWidth, DisplayList.screenHeight, (short) 1);
				// The text is loaded and wrapped again on every redraw of this state.
				char[] textChars = DisplayList.loadText(1065);
				int[] textOffsets = DisplayList.wrapLines(textChars, textChars.length, DisplayList.getContentWidth());
				DisplayList.drawTitle(DisplayList.layoutPanel(null, textOffsets), textChars, textOffsets);
				break;
			}
			
			case 38:
				if(DisplayList.fullRepaint) {
					DisplayList.drawBackground();
				}
				DisplayList.drawBackdrop();
				if(GameScreen2.isBonusActive) {
					DisplayList.drawTitle(DisplayList.titleRect, DisplayList.titleChars, DisplayList.titleWidths);
				}
				break;
				
			case 39:
				MenuPanel.getInstance(levelSelectMenu).paint();
				break;
				
			case 40:
				return;
				
			default:
				break;
			}
			
			DisplayList.execute();
			DisplayList.needsRedraw = false;
			DisplayList.fullRepaint = false;
			return;
		}
	}
	
	public final void start() {
		setState(20);
	}

	public final void stop() {
		setState(40);
	}
	
	/**
	 * Copies wrapped text into rowNames and rowData a few substeps at a time. It returns true when
	 * stopped early, and false once its last substep advances stepsDone. The first pass stops at
	 * visibleCount+3 rows; a later call reloads the text and fills the rest.
	 */
	private static boolean loadRows() {
		int stepEnd = 0;
		do {
			switch(DisplayList.stepIndex++) {
			case 1:
				if(rowNames == null) {
					loadedCount = 0;
					// Here + binds before <<, so the height removed is (arrow height + 2) × 2. For
					// a 320-pixel screen, a 7-pixel arrow and a 15-pixel font, that gives 302/16 =
					// 18 rows.
					rowLimit = (short) ((visibleCount = (byte) ((DisplayList.screenHeight - (DisplayList.getImage(DisplayList.resourceIds[2]).getHeight() + 2 << 1)) / (Renderer.getLineHeight() + 1)))
							+ 3);
					// Adjusts the turn budget for the first screen size: 18 visible rows give
					// (21-13)*3 = 24 turns.
					DisplayList.addTurns((visibleCount + 3 - 1 - 12) * 3);
				}
				break;
				
			case 2:
				if(textBuffer == null) {
					tempChars = DisplayList.loadText(24);
				}
				break;
				
			case 3:
				if(textBuffer == null) {
					tempString = String.valueOf(tempChars);
					tempChars = null;
				}
				break;
				
			case 4:
				if(textBuffer == null) {
					textBuffer = DisplayList.expandAppName(tempString);
					tempString = null;
				}
				break;
				
			case 5:
				lineLengths = DisplayList.wrapLines(textBuffer, textBuffer.length, DisplayList.screenWidth);
				break;
				
			case 6:
				if(rowNames == null) {
					rowNames = new char[DisplayList.lineCount(lineLengths)][];
				}
				break;
				
			case 7:
				if(rowData == null) {
					rowData = new int[DisplayList.lineCount(lineLengths)][];
				}
				break;
				
			case 8:
				rowNames[loadedCount] = DisplayList.copyLine(textBuffer, lineLengths, loadedCount);
				break;
				
			case 9:
				rowData[loadedCount] = DisplayList.lineInfo(lineLengths, loadedCount);
				break;
				
			case 10:
				// repeat steps 8 and 9 until the row limit is reached
				if(++loadedCount < rowLimit) {
					// stepIndex is already 11 here, so subtracting 3 makes substeps 8 and 9 run
					// for the next row.
					DisplayList.stepIndex -= 3;
				}
				// During a scroll, control returns after each row so update can end phase 2 as
				// soon as enough rows exist.
				if(scrollPhase == 2) {
					DisplayList.needsRedraw = true;
					return stepEnd == 0;
				}
				break;
				
			case 11:
				// When rows remain, rowLimit is raised to all of them and the text is dropped, so
				// the next call rebuilds it and continues from loadedCount.
				if(loadedCount >= rowNames.length) {
					textBuffer = null;
					break;
				}
				rowLimit = (short) rowNames.length;
				textBuffer = null;
				lineLengths = null;
				break;
				
			default:
				loadDone = true;
				stepEnd = 1;
				DisplayList.stepsDone++;
				DisplayList.stepIndex = 1;
				break;
			}
			DisplayList.turnCount++;
		} while(stepEnd == 0 && !DisplayList.tryAdvance());
		return stepEnd == 0;
	}
	
	/**
	 * Runs while loading is started, or when a splash is due (stepsDone is 32767 and splashes
	 * remain). Clearing started in the default step ends the loading.
	 */
	private void loadResources() {
		if(DisplayList.started || splashIndex < splashIds.length && DisplayList.stepsDone == 32767) {
			boolean endBlock = false;
			do {
				switch(DisplayList.stepsDone) {
				case 1: {
					int stepEnd = 0;
					do {
						switch(DisplayList.stepIndex++) {
						case 1:
							// Each substep loads one packaged image into a fixed slot of
							// resourceIds; other code reads these slots by number, such as slot 2
							// for the scroll arrows and slot 13 for the gradient.
							DisplayList.resourceIds[6] = DisplayList.allocImage((byte) 0x2, 4, null);
							break;
						case 2:
							DisplayList.resourceIds[0] = DisplayList.allocImage((byte) 0x2, 5, null);
							break;
						case 3:
							DisplayList.resourceIds[7] = DisplayList.allocImage((byte) 0x2, 12, null);
							break;
						case 4:
							DisplayList.resourceIds[8] = DisplayList.allocImage((byte) 0x2, 13, null);
							break;
						case 5:
							DisplayList.resourceIds[5] = DisplayList.allocImage((byte) 0x2, 11, null);
							break;
						case 6:
							DisplayList.resourceIds[4] = DisplayList.allocImage((byte) 0x2, 10, null);
							break;
						case 7:
							DisplayList.resourceIds[11] = DisplayList.allocImage((byte) 0x2, 16, null);
							break;
						case 8:
							DisplayList.resourceIds[2] = DisplayList.allocImage((byte) 0x2, 8, null);
							break;
						case 9:
							DisplayList.resourceIds[9] = DisplayList.allocImage((byte) 0x2, 14, null);
							break;
						case 10:
							DisplayList.resourceIds[10] = DisplayList.allocImage((byte) 0x2, 15, null);
							break;
						case 11:
							DisplayList.resourceIds[1] = DisplayList.allocImage((byte) 0x2, 7, null);
							break;
						case 12:
							DisplayList.resourceIds[3] = DisplayList.allocImage((byte) 0x2, 9, null);
							break;
						case 13:
							DisplayList.resourceIds[14] = DisplayList.allocImage((byte) 0x2, 6, null);
							break;
						default:
							stepEnd = 1;
							DisplayList.stepsDone++;
							DisplayList.stepIndex = 1;
							break;
						}
						DisplayList.turnCount++;
					} while(stepEnd == 0 && !DisplayList.tryAdvance());
					endBlock = stepEnd == 0;
					break;
				}
				
				case 2:
					endBlock = MenuPanel.initialize();
					break;
					
				case 3: {
					int stepEnd = 0;
					do {
						switch(DisplayList.stepIndex++) {
						case 1:
							// Four panels are obtained below from this pool.
							MenuPanel.allocateInstances(4 + dialogPanels);
							break;
						case 2:
							mainMenu = MenuPanel.obtain().getIndex();
							// The first load passes an empty byte array; later reloads in setState
							// pass null.
							MenuPanel.getInstance(mainMenu).load((byte) 0x1, 355, new byte[] {});
							break;
						case 3:
							pauseMenu = MenuPanel.obtain().getIndex();
							MenuPanel.getInstance(pauseMenu).load((byte) 0x1, 379, new byte[] {});
							break;
						case 4:
							levelEndMenu = MenuPanel.obtain().getIndex();
							MenuPanel.getInstance(levelEndMenu).load((byte) 0x1, 404, new byte[] {});
							break;
						case 5:
							levelSelectMenu = MenuPanel.obtain().getIndex();
							menuItems = MenuPanel.getInstance(levelSelectMenu).buildLabels(null);
							MenuPanel.getInstance(levelSelectMenu).setLabels((byte) 0x2, menuItems);
							break;
						case 6:
							DisplayList.openConfirm((byte) 0x0, new char[0], 40);
							break;
						default:
							stepEnd = 1;
							DisplayList.stepsDone++;
							DisplayList.stepIndex = 1;
							break;
						}
						DisplayList.turnCount++;
					} while(stepEnd == 0 && !DisplayList.tryAdvance());
					endBlock = stepEnd == 0;
					break;
				}
				
				case 4: {
					int stepEnd = 0;
					do {
						switch(DisplayList.stepIndex++) {
						case 1: {
							textChars = DisplayList.loadText(858);
							textOffsets = DisplayList.wrapLines(textChars, textChars.length, Integer.MAX_VALUE);
							break;
						}
						case 2:
							DisplayList.iconIds[1] = DisplayList.allocImage((byte) 0, -1, new short[] { (short) DisplayList.lineWidth(textOffsets, 0), (short) Renderer.font.lineHeight });
							break;
						case 3:
							DisplayList.drawWrapped(DisplayList.iconIds[1], textChars, textOffsets);
							break;
						case 4:
							// Icon 3 reuses the image already loaded into resourceIds[14] rather
							// than drawing text.
							DisplayList.iconIds[3] = DisplayList.resourceIds[14];
							break;
						case 5: {
							textChars = DisplayList.loadText(874);
							textOffsets = DisplayList.wrapLines(textChars, textChars.length, Integer.MAX_VALUE);
							break;
						}
						case 6:
							DisplayList.iconIds[4] = DisplayList.allocImage((byte) 0, -1, new short[] { (short) DisplayList.lineWidth(textOffsets, 0), (short) Renderer.font.lineHeight });
							break;
						case 7:
							DisplayList.drawWrapped(DisplayList.iconIds[4], textChars, textOffsets);
							break;
						case 8: {
							textChars = DisplayList.loadText(878);
							textOffsets = DisplayList.wrapLines(textChars, textChars.length, Integer.MAX_VALUE);
							break;
						}
						case 9:
							DisplayList.iconIds[5] = DisplayList.allocImage((byte) 0, -1, new short[] { (short) DisplayList.lineWidth(textOffsets, 0), (short) Renderer.font.lineHeight });
							break;
						case 10:
							DisplayList.drawWrapped(DisplayList.iconIds[5], textChars, textOffsets);
							break;
						default:
							textChars = null;
							textOffsets = null;
							stepEnd = 1;
							DisplayList.stepsDone++;
							DisplayList.stepIndex = 1;
							break;
						}
						DisplayList.turnCount++;
					} while(stepEnd == 0 && !DisplayList.tryAdvance());
					endBlock = stepEnd == 0;
					break;
				}
				
				case 5:
					endBlock = GameScreen2.runInit();
					break;
					
				case 6:
					endBlock = Session.initialize();
					break;
					
				case 7:
					// Scroll rows are preloaded as part of startup.
					endBlock = loadRows();
					break;
					
				case 8:
					DisplayList.stepsDone++;
					if(DisplayList.timedOut) {
						DisplayList.frameReady = true;
					}
					break;
					
				case 32767:
					endBlock = loadImageStep();
					break;
					
				default:
					DisplayList.started = false;
					break;
				}
			} while(!endBlock && !DisplayList.tryAdvance() && DisplayList.started);
			return;
		}
	}
	
	/**
	 * Draws the next splash into the background image and moves splashIndex on. stepsDone is
	 * restored first so the interrupted step resumes next time. Returning true ends the caller's
	 * loop for this frame.
	 */
	private boolean loadImageStep() {
		
		DisplayList.stepsDone = resumeStep;
		
		short handle;
		if(splashIndex < splashIds.length - 1) {
			// For splashes before the last, the image is loaded from a file named by its id.
			handle = DisplayList.allocImage((byte) 0x1, -0x1, new StringBuffer().append(splashIds[splashIndex]).append(".png").toString());
		}
		else {
			char[] textChars = DisplayList.loadText(832);
			
			Renderer.font = DisplayList.getFont(0xFEFEFE, false, true);

			int[] textOffsets = DisplayList.wrapLines(textChars, textChars.length, DisplayList.getImage(DisplayList.getBgImage()).getWidth());
			short[] textRect = { 0, 0 };
			for(int i = DisplayList.lineCount(textOffsets) - 1; i >= 0; i--) {
				textRect[0] = (short) Math.max(textRect[0], DisplayList.lineWidth(textOffsets, i));
			}
			
			// Lines are spaced with 4 pixels between them and none after the last: 3 lines at
			// height 12 give 3*16-4 = 44.
			textRect[1] = (short) (DisplayList.lineCount(textOffsets) * (Renderer.getLineHeight() + 4) - 4);
			
			DisplayList.beginScene(handle = DisplayList.allocImage((byte) 0x0, 0x3, textRect));

			DisplayList.emitOp((byte) 0xB);
			DisplayList.intArgs[0] = 0x010101;
			DisplayList.pushArg(DisplayList.intArgs);
			DisplayList.emitOp((byte) 0x0);
			DisplayList.shortArgs[0] = 0x0;
			DisplayList.shortArgs[1] = 0x0;
			DisplayList.shortArgs[2] = textRect[0];
			DisplayList.shortArgs[3] = textRect[1];
			DisplayList.pushArg(DisplayList.shortArgs);
			DisplayList.emitOp((byte) 0x13);
			DisplayList.byteArgs[0] = 0x12;
			DisplayList.pushArg(DisplayList.byteArgs);
			
			DisplayList.emitOp((byte) 0xE);
			DisplayList.pushArg(textChars);
			DisplayList.pushArg(textOffsets);
			
			// shortArgs[0] and [1] still hold the zero position written for the fill rectangle
			// above.
			DisplayList.shortArgs[2] = 4;
			DisplayList.pushArg(DisplayList.shortArgs);
			DisplayList.execute();
		}
		
		DisplayList.beginScene(DisplayList.getBgImage());
		
		DisplayList.emitOp((byte) 0xB);
		// The post-increment makes a later call draw the next splash.
		DisplayList.intArgs[0] = splashColors[splashIndex++];
		DisplayList.pushArg(DisplayList.intArgs);
		DisplayList.emitOp((byte) 0x0);
		
		DisplayList.shortArgs[0] = 0x0;
		DisplayList.shortArgs[1] = 0x0;
		DisplayList.shortArgs[2] = (short) DisplayList.getImage(DisplayList.getBgImage()).getWidth();
		DisplayList.shortArgs[3] = (short) DisplayList.getImage(DisplayList.getBgImage()).getHeight();
		DisplayList.pushArg(DisplayList.shortArgs);
		
		DisplayList.emitOp((byte) 0x13);
		DisplayList.byteArgs[0] = 0x22;
		DisplayList.pushArg(DisplayList.byteArgs);
		DisplayList.emitOp((byte) 0x4);

		DisplayList.shortArgs[0] = handle;
		DisplayList.shortArgs[1] = 0x0;
		DisplayList.shortArgs[2] = 0x0;
		DisplayList.pushArg(DisplayList.shortArgs);
		DisplayList.execute();
		
		// The splash image is released once it has been copied into the background.
		DisplayList.releaseImage(handle);
		
		DisplayList.fullRepaint = true;
		return true;
	}
}
