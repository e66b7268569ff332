/*
 * Plays the first story after New game to the menu between cells, then checks that menu's items in
 * name order. Next moves Level.currentIndex from 0 to 1, Replay keeps it at 1, and Main menu
 * leaves. The tests share one running game, so each one has to end where the next begins.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The menu between two cells, reached at the end of the first story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetweenLevelsMenuTest {

	@BeforeClass
	public static void playTheFirstStory() {
		Emulator.toMainMenu();
		Emulator.choose(Emulator.panel("mainMenu"), "New game");
		Emulator.playStory();
		Emulator.waitState(31);
	}

	@Test
	public void a_nextPlaysTheFollowingCell() {
		assertEquals(0, Level.currentIndex);
		Emulator.choose(Emulator.panel("levelEndMenu"), "Next");
		Emulator.waitState(26);
		assertEquals(1, Level.currentIndex);
		Emulator.playStory();
		// Ending on the menu between cells again is what b_ relies on, because the game's state
		// carries over between tests.
		Emulator.waitState(31);
	}

	@Test
	public void b_replayPlaysTheSameCellAgain() {
		Emulator.choose(Emulator.panel("levelEndMenu"), "Replay");
		Emulator.waitState(26);
		assertEquals(1, Level.currentIndex);
		Emulator.playStory();
		Emulator.waitState(31);
	}

	@Test
	public void c_mainMenuGoesBack() {
		Emulator.choose(Emulator.panel("levelEndMenu"), "Main menu");
		Emulator.waitState(22);
	}
}
