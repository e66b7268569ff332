import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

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
			Headless.main(new String[] { "--rms", System.getProperty("emulator.rms", "memory"), "--appclassloader", "system", "App",
					"--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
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

	/** Waits for the state, then for the frame that entered it to end, so its screen is built. */
	static void waitState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return state() == state;
			}
		});
		waitFrame();
	}

	/** Waits for the next frame to start, so the frame running now is done. */
	static void waitFrame() {
		final long frame = Util.lastTime;
		waitFor("the next frame", new Condition() {
			public boolean holds() {
				return Util.lastTime != frame;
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

	/**
	 * From the main menu, chooses an item that starts play (New game, Continue) and plays the two
	 * stories that follow up to the board after them; New game reaches the first board (cell 2).
	 */
	static void toBoard(String item) {
		choose(panel("mainMenu"), item);
		playStory();
		choose(panel("levelEndMenu"), "Next");
		playStory();
		choose(panel("levelEndMenu"), "Next");
		waitState(25);
	}

	/** Lets the screen on show settle, then opens the pause menu with the right soft key. */
	static void pause() {
		sleep(1500);
		press(SOFT_RIGHT);
		waitState(23);
	}

	/** Waits until the MIDlet has ended. */
	static void waitForExit() {
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() {
				return Util.midlet == null;
			}
		});
	}

	/** Turns the pages of the story on show with fire until the story ends. */
	static void playStory() {
		waitState(26);
		long end = System.currentTimeMillis() + 60000;
		while (state() == 26 && System.currentTimeMillis() < end) {
			press(FIRE);
		}
		if (state() == 26) {
			fail("the story did not end");
		}
		waitFrame();
	}

	/** How many pixels of the phone's screen have this colour. */
	static int pixels(int rgb) {
		Image image = ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int count = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				count++;
			}
		}
		return count;
	}

	/** The menu panel that GameController keeps in the named slot field (mainMenu, pauseMenu, levelEndMenu or levelSelectMenu). */
	static MenuPanel panel(String slot) {
		return MenuPanel.getInstance(((Integer) read(GameController.instance, GameController.class, slot)).intValue());
	}

	/** The labels of a panel's items, and a '-' before each one that cannot be chosen. */
	static String labels(MenuPanel panel) {
		char[][] labels = (char[][]) read(panel, MenuPanel.class, "labels");
		boolean[] greyed = (boolean[]) read(panel, MenuPanel.class, "disabled");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < labels.length; i++) {
			text.append(i == 0 ? "" : "|").append(greyed[i] ? "-" : "").append(labels[i]);
		}
		return text.toString();
	}

	/** Moves the focus of the shown menu down to the item with this label and presses fire. */
	static void choose(MenuPanel panel, String label) {
		char[][] labels = (char[][]) read(panel, MenuPanel.class, "labels");
		for (int i = 0; i <= labels.length && !new String(labels[panel.focusIndex]).equals(label); i++) {
			press(DOWN);
		}
		if (!new String(labels[panel.focusIndex]).equals(label)) {
			fail("no item " + label + " in " + labels(panel));
		}
		press(FIRE);
	}

	static Object read(Object owner, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
