/*
 * Runs the MIDlet lifecycle. The first startApp builds the game objects, shows the screen and
 * starts its render thread; later calls only reactivate the screen. pauseApp marks the screen
 * hidden and inactive, and destroyApp stops the controller.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

    public static long protection = 5498699738305874252L;

    private boolean started = false;
    private boolean threadStarted = false;

    public App() {
        Util.midlet = this;
    }

    protected void startApp() {
        // A null screen instance means first launch, and any later startApp is treated as a
        // resume.
        if (GameScreen.instance == null) {
            Factory.reset();
            new GameController(Util.midlet);
            started = true;

            new GameScreen();
            // This reads GameController.instance right after construction, so building the
            // controller must leave that field set.
            GameController.instance.start();

            Display.getDisplay(Util.midlet).setCurrent(GameScreen.instance);
            GameScreen.setActive(true);
            new Thread(GameScreen.instance).start();
            threadStarted = true;
        } else {
            GameScreen.setActive(true);
        }
    }

    protected void pauseApp() {
        GameScreen.wasHidden = true;
        GameScreen.setActive(false);
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        if (started) {
            GameController.instance.stop();
        }

        // Only when no screen thread was started does this method clear the display and report
        // destruction itself.
        if (!threadStarted) {
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();
        }
    }
}
