/*
 * Starts a new game's first story, then opens the pause menu from it with the right soft key to
 * check Resume, Restart, Main menu and Exit. Each check reads the story's page from
 * Session.prevGroup. The tests run in name order on the same story and depend on where the one
 * before left it.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The pause menu, opened with the right soft key during a story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

	@BeforeClass
	public static void startAStory() {
		Emulator.toMainMenu();
		Emulator.choose(Emulator.panel("mainMenu"), "New game");
		Emulator.waitState(26);
	}

	/**
	 * The session is a static field of GameController, and prevGroup is a byte field of it.
	 */
	private static int page() {
		Object session = Emulator.read(null, GameController.class, "session");
		return ((Byte) Emulator.read(session, Session.class, "prevGroup")).intValue();
	}

	@Test
	public void a_resumeGoesBackToTheSamePage() {
		// Waiting lets the first page settle so that fire turns to page 1, which resuming must
		// then keep.
		Emulator.sleep(1500);
		Emulator.press(Emulator.FIRE);
		Emulator.pause();
		assertEquals(1, page());
		Emulator.choose(Emulator.panel("pauseMenu"), "Resume");
		Emulator.waitState(26);
		Emulator.sleep(1500);
		assertEquals(1, page());
	}

	@Test
	public void b_theRightSoftKeyAndClearAlsoResume() {
		Emulator.pause();
		// Pressing the right soft key again inside the pause menu resumes, as Clear does below.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(26);
		Emulator.pause();
		Emulator.press(Emulator.CLEAR);
		Emulator.waitState(26);
		Emulator.sleep(1500);
		assertEquals(1, page());
	}

	@Test
	public void c_restartPlaysTheStoryFromItsFirstPage() {
		Emulator.pause();
		Emulator.choose(Emulator.panel("pauseMenu"), "Restart");
		Emulator.waitState(26);
		Emulator.sleep(1500);
		assertEquals(0, page());
	}

	@Test
	public void d_mainMenuLeavesTheStory() {
		Emulator.pause();
		Emulator.choose(Emulator.panel("pauseMenu"), "Main menu");
		Emulator.waitState(22);
	}

	@Test
	public void e_exitEndsTheMidlet() {
		// d_ left the game at the main menu, so a story is started again before pausing, and Exit
		// ends the MIDlet as the last test.
		Emulator.choose(Emulator.panel("mainMenu"), "New game");
		Emulator.pause();
		Emulator.choose(Emulator.panel("pauseMenu"), "Exit");
		Emulator.waitForExit();
	}
}
