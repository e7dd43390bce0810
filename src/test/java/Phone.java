import javax.microedition.lcdui.Image;

/**
 * Runs the game in MicroEmulator's headless phone, as the README's start command does; start()
 * then stops its loop so that a test plays frames one by one.
 */
final class Phone {
    static void start() throws Exception {
        boot();
        Game.shutdown();
        Thread.sleep(120);
    }

    /** Starts the phone with the game, once a test class (each runs in a JVM of its own). */
    static void boot() throws Exception {
        if (Game.instance == null) {
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                        "--appclassloader", "system", "GloftMC4M"});
                }
            };
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 200 && (Game.instance == null || !Game.running); i++) {
                Thread.sleep(50);
            }
        }
    }

    /** Plays n frames of 40 ms, drawing each. */
    static void frames(int n) {
        javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < n; i++) {
            Game.frameDelta = 40;
            Game.update();
            Game.instance.paint(g);
        }
    }

    /** The screen as the game draws it now, pixel by pixel. */
    static int[] shot() {
        Image img = Image.createImage(240, 320);
        Game.instance.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** Presses keys (bits as Game reads them) for the next frame; held ones stay down until up(). */
    static void press(int bits) {
        Game.press(bits);
    }

    static void up(int bits) {
        Game.releaseKeys(bits);
    }

    /** Starts level n afresh with no checkpoint and no script. */
    static void level(int n) {
        Game.currentLevel = n;
        Game.lives = 3;
        Game.startLevel(false);
        Game.script = null;
        Game.menuLine = -1;
    }
}
