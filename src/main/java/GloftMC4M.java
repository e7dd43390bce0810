/*
 * Entry point for the MIDlet: startApp creates and starts the Game only once, then show and hide
 * events are forwarded to it, and on destroy the slot record is written before the Game shuts
 * down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMC4M extends MIDlet {
	private static Game game;
    public static GloftMC4M instance;

	public GloftMC4M() {
        instance = this;
	}

	public final void startApp() {
		if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.start();
		}
		game.showNotify();
	}

	public final void pauseApp() {
		game.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
        GameSave.saveSlot();
		if (game != null) {
            Game.shutdown();
        }
    }
}
