import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Progress kept in the record store from one run of the MIDlet to the next. Each run is a JVM of
 * its own, with the emulator's file record store in a fresh home folder.
 */
public class RestartTest {

	private File home;

	@Before
	public void newHome() throws Exception {
		home = Files.createTempDirectory("restart").toFile();
	}

	/** Runs one scenario of main in a new JVM and returns what it printed. */
	private String run(String scenario) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-XX:-UseOnStackReplacement", "-Duser.home=" + home,
				"-Demulator.rms=file", "-cp", System.getProperty("java.class.path"), "RestartTest", scenario);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		String output = out.toString();
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void aPassedBoardShowsContinueAfterARestart() throws Exception {
		run("pass-first-board");
		assertTrue(run("main-menu").contains("menu: Continue|Levels|New game|Intro|Credits|Exit"));
	}

	@Test
	public void theFinalBoardAtTheBestTierUnlocksTheExtraBoard() throws Exception {
		run("save-before-final-board");
		run("final-board-unlocks-extra");
	}

	@Test
	public void aFinishedCampaignGivesOverallResultsBonusAndEndCredits() throws Exception {
		run("save-finished-campaign");
		run("overall-results-and-end-credits");
	}

	/** The scenarios, each in a JVM of its own; an assertion that fails ends it with status 1. */
	public static void main(String[] args) {
		try {
			Emulator.toMainMenu();
			if (args[0].equals("pass-first-board")) {
				Emulator.toBoard("New game");
				BoardTest.play(true);
				BoardTest.leaveResults(31);
			} else if (args[0].equals("main-menu")) {
				System.out.println("menu: " + Emulator.labels(Emulator.panel("mainMenu")));
			} else if (args[0].equals("save-finished-campaign")) {
				save(1 << 1 | 1 << 2, 45, 15, 1, 100);
			} else if (args[0].equals("save-before-final-board")) {
				save(1 << 1, 42, 14, 0, 120);
			} else if (args[0].equals("final-board-unlocks-extra")) {
				finalBoardUnlocksTheExtraBoard();
			} else {
				overallResultsAndEndCredits();
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Saves the flags of the first state byte (1: a board passed, 2: the final board passed), the cell of
	 * the last passed board, and boards 0 to boards - 1 passed at a tier with a score each.
	 */
	private static void save(int flags, int cell, int boards, int tier, int score) {
		byte[] record = new byte[44];
		record[0] = (byte) flags;
		record[2] = (byte) cell;
		for (int board = 0; board < boards; board++) {
			record[3 + board / 2] |= (board & 1) == 0 ? (tier + 1) << 4 : tier + 1;
			record[11 + 2 * board + 1] = (byte) score;
		}
		record[43] = new ByteStream(record, 0, 44).sumBytes((byte) 72);
		assertTrue(new ByteStream(record, 0, 44).saveToRecordStore("brsave"));
	}

	/** Continues to the board at cell 45 and passes it with right answers, after boards 0 to 13 at the best tier. */
	private static void finalBoardUnlocksTheExtraBoard() {
		Emulator.toBoard("Continue");
		assertEquals(45, Level.currentIndex);
		BoardTest.play(true);
		assertEquals(0, BoardTest.board("tierIndex"));
		BoardTest.leaveResults(38);
		assertTrue("the extra board is unlocked", Util.getBit(MenuPanel.stateBytes, 3));
		assertTrue(GameScreen2.isBonusActive);
		assertEquals(1098, GameScreen2.bonusTextId);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(31);
		Emulator.choose(Emulator.panel("levelEndMenu"), "Levels");
		Emulator.waitState(39);
		String[] items = Emulator.labels(Emulator.panel("levelSelectMenu")).split("\\|");
		assertTrue(items[16], items[16].startsWith("Ext."));
	}

	private static void overallResultsAndEndCredits() {
		assertEquals(45, GameScreen2.selectedOption);
		Emulator.choose(Emulator.panel("mainMenu"), "Levels");
		Emulator.waitState(39);
		String totals = Emulator.labels(Emulator.panel("levelSelectMenu")).split("\\|")[0];
		Emulator.choose(Emulator.panel("levelSelectMenu"), totals);
		Emulator.waitState(38);
		assertEquals(1500, DisplayList.numberValue);
		assertEquals(1, DisplayList.colorIndex);
		assertTrue("the completion bonus is due", GameScreen2.isBonusActive);
		assertTrue(Util.getBit(MenuPanel.stateBytes, 5));
		Emulator.press(Emulator.FIRE);
		assertFalse(GameScreen2.isBonusActive);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(39);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitState(22);

		// continue after the final board: the epilogue story, then the end credits
		Emulator.choose(Emulator.panel("mainMenu"), "Continue");
		Emulator.waitState(26);
		assertEquals(46, Level.currentIndex);
		Emulator.playStory();
		Emulator.waitState(35);
		for (int i = 0; i < 20 && Emulator.state() == 35; i++) {
			Emulator.press(Emulator.FIRE);
			Emulator.sleep(700);
		}
		Emulator.waitState(22);
	}
}
