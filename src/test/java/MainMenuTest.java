/*
 * Checks the main menu's Credits, Intro and Exit items by pressing keys in the emulator and
 * reading the game's static fields through reflection. The methods run in name order on one
 * running MIDlet. Each returns to the main menu except c_, which ends the MIDlet and so has to run
 * last.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The main menu's items, chosen with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	@BeforeClass
	public static void toMainMenu() {
		Emulator.toMainMenu();
	}

	/**
	 * scrollPos is a static short field of GameController, so it is unboxed from Short.
	 */
	private static int scrollPos() {
		return ((Short) Emulator.read(null, GameController.class, "scrollPos")).intValue();
	}

	@Test
	public void a_creditsScrollByRowAndPageAndGoBack() {
		Emulator.choose(Emulator.panel("mainMenu"), "Credits");
		Emulator.waitState(34);
		char[][] rows = (char[][]) Emulator.read(null, GameController.class, "rowNames");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < rows.length && rows[i] != null; i++) {
			text.append(rows[i]).append('\n');
		}
		// The credits text holds ~GAMENAME~ and ~GAMEVERSION~, and these must be replaced by the
		// MIDlet-Name and MIDlet-Version properties.
		assertTrue(text.toString(), text.indexOf("~GAME") < 0);
		assertTrue(text.toString(), text.indexOf(Util.midlet.getAppProperty("MIDlet-Name")) >= 0);
		assertTrue(text.toString(), text.indexOf(Util.midlet.getAppProperty("MIDlet-Version")) >= 0);
		// the rows are drawn in the white font on the black screen
		Emulator.sleep(500);
		// The pause lets a frame draw the rows, then the near-white pixels are counted; more than
		// 500 means text is on the screen.
		assertTrue(Emulator.pixels(0xFEFEFE) > 500);

		Emulator.press(Emulator.DOWN);
		Emulator.sleep(500);
		assertEquals(1, scrollPos());
		Emulator.press(Emulator.UP);
		Emulator.sleep(500);
		assertEquals(0, scrollPos());
		// Fire pages down by the number of visible rows, so from 0 the position must equal
		// visibleCount.
		Emulator.press(Emulator.FIRE);
		Emulator.sleep(1000);
		assertEquals(((Byte) Emulator.read(null, GameController.class, "visibleCount")).intValue(), scrollPos());

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);
	}

	@Test
	public void b_introStoryReturnsToTheMainMenu() {
		Emulator.choose(Emulator.panel("mainMenu"), "Intro");
		Emulator.waitState(26);
		Emulator.playStory();
		assertEquals(22, Emulator.state());
	}

	@Test
	public void c_exitAsksFirstThenEndsTheMidlet() {
		// On the first pass, fire on the dialog's initial focus goes back to the main menu without
		// quitting.
		Emulator.choose(Emulator.panel("mainMenu"), "Exit");
		Emulator.waitState(24);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(22);

		Emulator.choose(Emulator.panel("mainMenu"), "Exit");
		Emulator.waitState(24);
		// Left moves the dialog's focus to its other answer, and fire on it ends the MIDlet.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForExit();
		assertEquals(40, Emulator.state());
	}
}
