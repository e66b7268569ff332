/*
 * Passes the first board once in setup, then checks what that progress changes from the main menu.
 * Continue resumes at the cell after the board, an interruption opens the pause menu, level select
 * offers the passed board, and New game clears it all. The tests run in name order and share
 * state: b_ interrupts the story a_ started, and each later test ends at the main menu.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Progress within one run, once the first board is passed: continue, level select, new game, interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	@BeforeClass
	public static void passTheFirstBoard() {
		Emulator.toMainMenu();
		Emulator.toBoard("New game");
		BoardTest.play(true);
		BoardTest.leaveResults(31);
		Emulator.choose(Emulator.panel("levelEndMenu"), "Main menu");
		Emulator.waitState(22);
	}

	/**
	 * Leaves play through the pause menu so the next test starts from the main menu.
	 */
	private static void toMainMenuFromPlay() {
		Emulator.pause();
		Emulator.choose(Emulator.panel("pauseMenu"), "Main menu");
		Emulator.waitState(22);
	}

	@Test
	public void a_continueResumesAfterTheLastPassedBoard() {
		// Labels of items that cannot be chosen carry a '-', so here no item is greyed out.
		assertEquals("Continue|Levels|New game|Intro|Credits|Exit", Emulator.labels(Emulator.panel("mainMenu")));
		Emulator.choose(Emulator.panel("mainMenu"), "Continue");
		Emulator.waitState(26);
		// The passed board is at cell 2, so continuing starts at cell 3.
		assertEquals(3, Level.currentIndex);
	}

	@Test
	public void b_anInterruptionOpensThePauseMenu() throws Exception {
		// The wait lets the story settle first, and pausing then restarting the app must land on
		// the pause menu rather than on the story.
		Emulator.sleep(1500);
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.sleep(500);
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.waitState(23);
		Emulator.choose(Emulator.panel("pauseMenu"), "Main menu");
		Emulator.waitState(22);
	}

	@Test
	public void c_levelSelectListsTheBoardsAndReplaysAPassedOne() {
		Emulator.choose(Emulator.panel("mainMenu"), "Levels");
		Emulator.waitState(39);
		String labels = Emulator.labels(Emulator.panel("levelSelectMenu"));
		String[] items = labels.split("\\|");
		// There are 17 items: item 0 first, then one item for each board.
		assertEquals(labels, 17, items.length);
		assertTrue(labels, items[0].startsWith("-"));
		// the first board is passed at the best tier, whose name is line 0 of text 1006
		String best = new String(DisplayList.loadText(1006)).split("\n")[0];
		// Only item 1, the passed board, can be chosen, and it shows the tier it was passed at.
		assertTrue(labels, !items[1].startsWith("-") && items[1].indexOf(best) >= 0);
		for (int i = 2; i < items.length; i++) {
			assertTrue(labels, items[i].startsWith("-"));
		}

		Emulator.choose(Emulator.panel("levelSelectMenu"), items[1]);
		Emulator.playStory();
		// Bit 9 of the shared state bytes must be set once the story chosen from level select has
		// been played.
		assertTrue(Util.getBit(MenuPanel.stateBytes, 9));
		Emulator.choose(Emulator.panel("levelEndMenu"), "Next");
		Emulator.waitState(25);
		assertEquals(2, Level.currentIndex);
		// The test waits until the board shows its title before pausing it.
		Emulator.waitFor("the board's title", new Emulator.Condition() {
			public boolean holds() {
				return BoardTest.board("state") == 2;
			}
		});
		toMainMenuFromPlay();
	}

	@Test
	public void d_newGameClearsTheProgress() {
		Emulator.choose(Emulator.panel("mainMenu"), "New game");
		Emulator.waitState(26);
		assertEquals(0, Level.currentIndex);
		// New game resets the first slot value to -1 and the selected option to 0.
		assertEquals(-1, GameScreen2.getSlotValue(0));
		assertEquals(0, GameScreen2.selectedOption);
		toMainMenuFromPlay();
		// With the progress gone, Continue and Levels are hidden again.
		assertEquals("New game|Intro|Credits|Exit", Emulator.labels(Emulator.panel("mainMenu")));
	}
}
