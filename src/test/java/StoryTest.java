import org.junit.Test;

import static org.junit.Assert.*;

/** A story cell played page by page with fire, to the menu between cells. */
public class StoryTest {

	@Test
	public void newGamePlaysTheFirstStoryToItsEnd() {
		Emulator.toMainMenu();
		Emulator.choose(Emulator.panel("mainMenu"), "New game");
		Emulator.waitState(26);
		assertEquals(0, Level.currentIndex);
		Object session = Emulator.read(null, GameController.class, "session");
		int pages = ((Byte) Emulator.read(session, Session.class, "groupCount")).intValue();
		assertTrue("pages: " + pages, pages > 1);

		for (int page = 0; page < pages; page++) {
			Emulator.sleep(1000);
			assertEquals(26, Emulator.state());
			assertEquals(page, ((Byte) Emulator.read(session, Session.class, "prevGroup")).intValue());
			// the page stays on the screen while it waits for fire
			assertTrue("page " + page + " is blank", Emulator.pixels(0x010101) < 176 * 220 / 4);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitState(31);
		assertEquals("Next|Replay|Main menu|Exit", Emulator.labels(Emulator.panel("levelEndMenu")));
	}
}
