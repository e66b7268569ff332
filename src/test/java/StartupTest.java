import org.junit.Test;

import static org.junit.Assert.*;

/** Start-up on the shipped data: the splash screens, the title, then the main menu. */
public class StartupTest {

	@Test
	public void theSplashAndTheTitleLeadToTheMainMenu() {
		Emulator.start();
		assertEquals(20, Emulator.state());
		Emulator.waitState(21);
		assertEquals(3, GameController.instance.splashIndex);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(22);
		// a fresh save: continue and level select stay hidden
		assertEquals("New game|Intro|Credits|Exit", Emulator.labels(Emulator.panel("mainMenu")));
	}
}
