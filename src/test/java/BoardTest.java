import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The first board, played with right and then with wrong answers chosen by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

	private static final int[] BUTTON_KEYS = { Emulator.LEFT, Emulator.RIGHT, Emulator.UP };

	@BeforeClass
	public static void playTheStoriesBeforeTheFirstBoard() {
		Emulator.toMainMenu();
		Emulator.toBoard("New game");
		assertEquals(2, Level.currentIndex);
	}

	static int board(String name) {
		return ((Number) Emulator.read(null, GameScreen2.class, name)).intValue();
	}

	/** Plays the board on show to its results, picking the right answer or a wrong one at each gap. */
	static int play(boolean right) {
		int buttonsSeen = 0;
		long end = System.currentTimeMillis() + 180000;
		while (board("state") != 3 && board("state") != 4) {
			assertTrue("the board did not end", System.currentTimeMillis() < end);
			int subState = board("subState");
			if (board("state") == 2 && subState == 0) {
				Emulator.press(Emulator.FIRE); // title
			} else if (board("state") == 2 && (subState == 2 || subState == 3)) {
				int buttons = board("slotCount");
				buttonsSeen |= 1 << buttons;
				int pick = right ? board("correctSlot") : (board("correctSlot") + 1) % buttons;
				if (board("pickedSlot") != pick) {
					Emulator.press(BUTTON_KEYS[pick]);
				}
			}
			Emulator.sleep(20);
		}
		return buttonsSeen;
	}

	/** Waits for the board's results and leaves them with fire, to the next state. */
	static void leaveResults(int next) {
		Emulator.waitFor("the results", new Emulator.Condition() {
			public boolean holds() {
				return board("state") == 4;
			}
		});
		while (Emulator.state() == 25) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitState(next);
	}

	@Test
	public void a_rightAnswersScoreRaiseTheMultiplierAndPass() {
		int buttonsSeen = play(true);
		assertEquals("2 and 3 buttons", (1 << 2) | (1 << 3), buttonsSeen);
		// +5 times the multiplier a right answer; every fourth in a row raises the multiplier
		int gaps = board("wordCount"), score = 0;
		for (int i = 0; i < gaps; i++) {
			score += 5 * (1 + i / 4);
		}
		assertEquals(1 + (gaps - 1) / 4, board("multiplier"));
		assertEquals(score, board("scoreTotal"));
		assertEquals(0, board("tierIndex"));
		leaveResults(31);
		assertEquals(0, GameScreen2.getSlotValue(0));
		assertEquals(score, storedScore());
		assertEquals(2, GameScreen2.selectedOption);
		assertTrue(Util.getBit(MenuPanel.stateBytes, 1));
	}

	@Test
	public void b_wrongAnswersFail() {
		Emulator.choose(Emulator.panel("levelEndMenu"), "Replay");
		Emulator.waitState(25);
		play(false);
		assertEquals(1, board("multiplier"));
		assertEquals(0, board("scoreTotal"));
		assertEquals(5, board("tierIndex"));
		leaveResults(31);
		// the best result stays stored
		assertEquals(0, GameScreen2.getSlotValue(0));
		assertTrue(storedScore() > 0);
	}

	static int storedScore() {
		return (GameScreen2.tierScores[0] << 8) | (GameScreen2.tierScores[1] & 255);
	}
}
