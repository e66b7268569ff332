import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per JVM, and presses the
 * phone's keys through the emulator's display, as its window does.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	interface Condition {
		boolean holds();
	}

	static void start() {
		if (GameScreen.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "App" });
		}
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return GameController.instance != null && GameController.instance.state >= 20;
			}
		});
	}

	static int state() {
		return GameController.instance.state;
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; state is "
						+ (GameController.instance == null ? "none" : "" + GameController.instance.state));
			}
			sleep(20);
		}
	}

	static void waitState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return state() == state;
			}
		});
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(50);
		display.keyReleased(key);
		sleep(200);
	}

	/** Starts the game and goes past the splash and the title to the main menu. */
	static void toMainMenu() {
		start();
		waitState(21);
		press(FIRE);
		waitState(22);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
