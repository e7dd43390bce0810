/*
 * Runs the game on a 240 by 320 canvas. start loads the strings, the scripts and the placeholder
 * sheets, restores the saved flags and slot, builds the level and starts a thread whose run loop
 * calls update and then repaints, about every 40 ms. Key events from the system thread only set
 * bits; update latches them once per frame and advances, in order, the menu, the game-over wait,
 * queued scripts, units, pads, the camera, the timer and the fades. paint then draws the tiles,
 * pads, depth-sorted units, text boxes and overlays from the statics that update left. Levels are
 * parsed from text resources, and a death goes through setScene(15) to the checkpoint or a fresh
 * startLevel.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and the loop: the game's statics, its data, records, input, camera, drawing helpers
 * and levels. Positions are fixed point with 8 fraction bits.
 */
final class Game extends Canvas implements Runnable {
    // key bits: 0 to 9 the number keys, with the arrows on 2, 4, 6 and 8 as on a keypad; 5 and
    // the centre key (14) confirm; 16 the left soft key skips, 17 the right one opens the menu
    static final int KEY_UP = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 6;
    static final int KEY_DOWN = 8;
    static final int KEY_FIRE = 14;
    static final int KEY_SOFT1 = 16;
    static final int KEY_SOFT2 = 17;
    /**
     * 16416 is 1 << 5 (32) plus 1 << 14 (16384), so isConfirmPressed is true for a press of key 5
     * or of the centre key.
     */
    static final int CONFIRM = 16416;
    // level flags
    static final int ARENA = 1;
    static final int REVERSED = 2;
    static final int BOSS = 4;
    static final int TIMER = 8;
    // the journal's row in the strings file: a page shows one row
    static final int JOURNAL = 500;

    static Game instance;
    private static final java.util.Random RANDOM = new java.util.Random();
    static boolean running;
    private Display display;
    private long lastFrame;

    static Graphics graphics;
    static Font[] fonts;
    static String[] strings = new String[0];
    static short[] scriptIds = new short[0];
    static byte[][][] scripts = new byte[0][][];
    /**
     * setVar and changeVar mask the index with & 2047, so any index lands in 0..2047; 2050, for
     * example, reaches vars[2].
     */
    static int[] vars = new int[2048];

    // input
    private static int heldBits;
    /**
     * Collects presses from the event thread until update copies it into framePressed and clears
     * it, so a press made between two frames counts in exactly one frame, even if the key is
     * already up.
     */
    private static int pressedBits;
    private static int framePressed;
    /**
     * Rebuilt from heldBits at the start of every update, indexed by key bit; its 18 entries cover
     * bits 0 to 17.
     */
    static boolean[] keyHeld = new boolean[18];
    static boolean inputLocked;
    static int[] comboKeys = {CONFIRM, 1 << KEY_UP, 1 << KEY_DOWN, 1 << KEY_LEFT, 1 << KEY_RIGHT};

    // the level
    static int currentLevel;
    static byte[] levelData;
    static int levelFlags;
    static int levelTime;
    static int firstScript;
    static int startX;
    static int startY;
    static Hero hero;
    /**
     * The running script; pendingScript replaces it at the start of the next update, and
     * pendingId, when above 0, is first turned into a pendingScript through jumpToScript.
     */
    static ScriptPlayer script;
    static ScriptPlayer pendingScript;
    static int pendingId;
    static int pendingEvent = -1;
    static ChoiceMenu rootMenu;
    private static ChoiceMenu journal;
    /**
     * Starts at 3; setScene(15) takes one, and at 0 or below isGameOver holds until confirm
     * restores 3.
     */
    static int lives = 3;
    static int progress;
    static int stateFlags;
    static int flags;
    static int playMode;
    static int phase;
    static int gameState;
    static int eventState;
    static int speed;
    static int baseSpeed;
    static int turnSpeed;
    static int prevTurn;
    static int timeOfDay;
    /**
     * 0 makes the view follow the hero; any other value is an actor id looked up again on every
     * refreshView, with the hero as the fallback when no actor has it.
     */
    static short cameraTarget;
    static boolean bonusMode;
    static boolean mirrorMode;
    static boolean firstOption;
    static boolean secondOption;
    // the music playing, until stopMusic
    static Player music;

    // time
    static int frameDelta;
    static boolean paused;
    /**
     * Milliseconds left: startTimerAndScript sets levelTime * 1000, and update subtracts
     * frameDelta and stops at 0.
     */
    static int timer;
    static boolean timerActive;
    static int timerTicks;
    static int skillTimer;

    // camera: the top left of the view, and its right limit
    static int cameraX;
    static int cameraY;
    static int cameraLimit;
    /**
     * The view's left, top, right and bottom in fixed point, always 240 by 320 pixels, rewritten
     * by every refreshView.
     */
    static int[] cameraBounds = new int[4];

    // screen overlays
    static boolean cinemaActive;
    static boolean interfaceHidden;
    static int hudMode;
    static int activeLayers = 1;
    /**
     * Black over everything at this alpha, 0 to 255; update adds curtainStep each frame and
     * clamps, so openCurtain clears in 16 frames (255 - 15 * 16 = 15, then clamped to 0).
     */
    private static int curtain;
    private static int curtainStep;
    private static boolean titleShown;
    private static int statusIcon = -1;
    private static int statusTime;
    /**
     * 0 means no tint; tintTime counts frames down, and at 0 it stays as it is, so a tint set with
     * time 0 lasts until it is changed.
     */
    private static int tintColor;
    private static int tintTime;
    private static int fillColor;
    // the in-game menu: -1 closed, else the chosen line
    static int menuLine = -1;

    /**
     * Publishes the canvas as instance, which the static code reaches; the display is kept for
     * start.
     */
    Game(MIDlet m, Display d) {
        this.display = d;
        instance = this;
        this.setFullScreenMode(true);
    }

    // ---- start and loop ----

    void start() {
        // Data goes first: the level parser looks scripts up by id and creates actors on the
        // sheets, so loadData must come before loadSlot and startLevel. running is true before the
        // thread starts, because run exits as soon as it reads false, and lastFrame is set so the
        // first frameDelta is near 0.
        this.display.setCurrent(this);
        loadData();
        GameSave.loadFlags();
        GameSave.loadSlot();
        startLevel(false);
        running = true;
        this.lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    /** Strings, scripts and sheets. */
    static void loadData() {
        // Each line is "id text"; a first pass finds the highest id to size the array, a second
        // fills it. Lines starting with '#', with no space or with a leading space are skipped,
        // and ids with no line stay null, which getString turns into "".
        String text = new String(readResource("/strings.txt"));
        String[] lines = split(text);
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int sp = lines[i].indexOf(' ');
            if (sp > 0 && lines[i].charAt(0) != '#') {
                max = Math.max(max, Integer.parseInt(lines[i].substring(0, sp)));
            }
        }
        strings = new String[max + 1];
        for (int i = 0; i < lines.length; i++) {
            int sp = lines[i].indexOf(' ');
            if (sp > 0 && lines[i].charAt(0) != '#') {
                strings[Integer.parseInt(lines[i].substring(0, sp))] = lines[i].substring(sp + 1);
            }
        }
        loadScripts(new String(readResource("/scripts.txt")));
        // Eight placeholder sheets of a colour and a default slot size; the Font constructor
        // anchors every slot at its bottom centre (dx = -w / 2, dy = -h).
        fonts = new Font[8];
        fonts[0] = new Font(0x3060E0, 16, 26);
        fonts[1] = new Font(0xFFFFFF, 8, 8);
        fonts[2] = new Font(0xE0C040, 16, 24);
        fonts[3] = new Font(0xC03030, 16, 24);
        fonts[4] = new Font(0xFFA020, 12, 12);
        // Sheet 4 runs 8 frames of 150 ms each, so one loop takes 1200 ms.
        fonts[4].frames = 8;
        fonts[4].frameTime = 150;
        fonts[5] = new Font(0x202840, 48, 48);
        fonts[6] = new Font(0xE0E0E0, 12, 12);
        fonts[7] = new Font(0x8020A0, 24, 32);
        // the panel: its frame, the key prompt, and portraits 2 to 9
        fonts[5].setSlotSize(0, 240, 76, -117, -37);
        fonts[5].setSlotSize(1, 10, 8, -10, -8);
        fonts[5].slotColor[1] = 0xE0C040;
        // a portrait sits left of the text, above its hint label
        int[] faces = {0xC08040, 0xA03030, 0x802020, 0x4080C0, 0x40A060, 0x808080, 0x6040A0, 0xB0A070};
        for (int i = 2; i < 10; i++) {
            fonts[5].slotColor[i] = faces[i - 2];
            fonts[5].setSlotSize(i, 48, 48, -24, -37);
        }
        GameSave.entityBuffer = new int[8 * 512];
        // Every HUD overlay gets sheet 6, so Sprite.overlays[1], which setStatus and paint use,
        // exists from loadData on.
        for (int i = 0; i < Sprite.overlays.length; i++) {
            Sprite.overlays[i] = new Entity(fonts[6], 0, 0);
        }
    }

    /**
     * "script ID" starts a script, each "track" line after it one track in hex; spaces and '|'
     * between the bytes are for the reader.
     */
    static void loadScripts(String text) {
        // A first pass counts the "script " headers so both arrays can be sized. The second pass
        // gathers tracks in the vector and, at each header, moves them into the script before it.
        // For example, "script 7", "track 01 02|0A", "script 9" gives scriptIds {7, 9}, scripts[0]
        // holding the one track {1, 2, 10} and scripts[1] holding none.
        String[] lines = split(text);
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("script ")) {
                count++;
            }
        }
        scriptIds = new short[count];
        scripts = new byte[count][][];
        int s = -1;
        java.util.Vector tracks = new java.util.Vector();
        for (int i = 0; i <= lines.length; i++) {
            // The loop runs one line past the end with a made-up header, so the last script's
            // tracks are flushed; s then equals count, so no id is parsed from "end".
            String line = i < lines.length ? lines[i] : "script end";
            if (line.startsWith("script ")) {
                if (s >= 0) {
                    scripts[s] = new byte[tracks.size()][];
                    tracks.copyInto(scripts[s]);
                    tracks.removeAllElements();
                }
                if (++s < count) {
                    scriptIds[s] = (short) Integer.parseInt(line.substring(7).trim());
                }
            } else if (line.startsWith("track ")) {
                tracks.addElement(hex(line.substring(6)));
            }
        }
    }

    /**
     * Pairs hex digits and skips every other character; "0a|FF" gives {0x0A, 0xFF}, and a last
     * digit with no partner is dropped.
     */
    private static byte[] hex(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int digit = -1;
        for (int i = 0; i < s.length(); i++) {
            int v = Character.digit(s.charAt(i), 16);
            if (v < 0) {
                continue;
            }
            if (digit < 0) {
                digit = v;
            } else {
                out.write(digit << 4 | v);
                digit = -1;
            }
        }
        return out.toByteArray();
    }

    /** Lines of a text, without '\r'. */
    static String[] split(String text) {
        // The <= in the loop keeps the text after the last '\n', so "a\r\nb\n" gives {"a", "b",
        // ""} and an empty text gives one empty line.
        java.util.Vector v = new java.util.Vector();
        int from = 0;
        while (from <= text.length()) {
            int nl = text.indexOf('\n', from);
            if (nl < 0) {
                nl = text.length();
            }
            String line = text.substring(from, nl);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            v.addElement(line);
            from = nl + 1;
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * A missing resource or a read error gives an empty array rather than null; startLevel and
     * nextRound take length 0 to mean that level does not exist.
     */
    static byte[] readResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public void showNotify() {
        // lastFrame is reset so the time spent hidden does not arrive as one long frameDelta.
        paused = false;
        this.lastFrame = System.currentTimeMillis();
    }

    public void hideNotify() {
        // The run loop goes on sleeping but skips update and paint while this is set.
        paused = true;
    }

    static void shutdown() {
        // The run loop ends at its next check, after the frame in progress.
        running = false;
    }

    /**
     * Aims at 40 ms frames: a frame that took 30 ms sleeps 10, one that took 50 still sleeps 5,
     * which leaves the event thread time to deliver keys. frameDelta is capped at 200 so that
     * after a stall, timers and animations move at most 200 ms in one frame.
     */
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - this.lastFrame);
            this.lastFrame = now;
            if (!paused) {
                if (frameDelta > 200) {
                    frameDelta = 200;
                }
                update();
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of the game. */
    static void update() {
        // The presses of this frame are latched here; everything below, including the menu and the
        // scripts, reads framePressed through isKeyPressed.
        framePressed = pressedBits;
        pressedBits = 0;
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = (heldBits & 1 << i) != 0;
        }
        // Opening the menu ends the frame at once, so nothing else acts on the press of the right
        // soft key.
        if ((framePressed & 1 << KEY_SOFT2) != 0 && menuLine < 0) {
            openMenu();
            return;
        }
        if (menuLine >= 0) {
            updateMenu();
            return;
        }
        // While the game is over only confirm counts: lives go back to 3 and the current level is
        // reloaded from its start.
        if (isGameOver()) {
            if (isConfirmPressed()) {
                lives = 3;
                startLevel(false);
            }
            return;
        }
        if (pendingId > 0) {
            jumpToScript(pendingId);
            pendingId = 0;
        }
        // A queued script takes over here rather than where it was queued, so the swap never
        // happens in the middle of the old script's update.
        if (pendingScript != null) {
            // the replaced script ends first, so that it hands back what it holds (the camera)
            if (script != null) {
                script.stop();
            }
            script = pendingScript;
            pendingScript = null;
            script.play();
        }
        // True while the root box is ready for the key and the hero is busy; the script and all
        // units then hold still, but the box itself still updates.
        boolean boxWaits = rootMenu != null && rootMenu.isReady() && hero != null && hero.busy;
        if (rootMenu != null) {
            rootMenu.update();
        }
        // the level's script waits while a box waits for the key
        if (script != null && !boxWaits) {
            script.update(frameDelta);
        }
        // the level waits while a box waits for the key, and enemies wait through a cutscene
        for (int i = 0; i < Sprite.unitCount; i++) {
            Sprite u = Sprite.units[i];
            if ((u.flags & Sprite.DEAD) == 0 && (!Sprite.freezeAll || u == hero) && !boxWaits && !(u instanceof Enemy && isCutscene())) {
                u.update();
                u.updateScreenPos();
            }
            // a hit shows for 12 frames
            if (u.hasFlag(256) && ++u.counters[60] > 12) {
                u.clearFlags(256);
                u.counters[60] = 0;
            }
            if (u.textBox != null) {
                u.textBox.update();
            }
        }
        Sprite.sweep();
        Sprite.backLayer.animate(frameDelta);
        Sprite.altSprite.animate(frameDelta);
        // a pad (map entry type 7) starts its script once when the hero steps on it
        for (int i = 0; i < MapEntry.entryCount && hero != null; i++) {
            MapEntry e = MapEntry.entries[i];
            if (e.type == 7 && e.param2 == 0 && Sprite.isBetween(hero.posX, hero.posY, e.x, e.y, e.x + (e.width << 8), e.y + (e.height << 8))) {
                e.param2 = 1;
                jumpToScript(e.scriptId);
            }
        }
        // The camera is placed after the units have moved, so the frame is drawn around their new
        // positions.
        refreshView();
        if (timerActive) {
            timer -= frameDelta;
            if (timer <= 0) {
                timer = 0;
                timerActive = false;
                // With the level's timer flag, the hero's health drops to 0 when time runs out,
                // and the death check at the end of this method can then act in the same frame.
                if (hasLevelTimer() && hero != null) {
                    hero.health = 0;
                }
            }
        }
        curtain = Sprite.clamp(curtain + curtainStep, 0, 255);
        if (statusTime > 0) {
            statusTime--;
        }
        if (tintTime > 0 && --tintTime == 0) {
            tintColor = 0;
        }
        // A death waits until no script is running and no cutscene is shown, so a scripted
        // sequence can finish before the life is taken.
        if (hero != null && hero.health <= 0 && (script == null || !script.isRunning()) && !isCutscene()) {
            setScene(15);
        }
    }

    // ---- levels ----

    /** Loads the current level afresh, spawns the hero and starts the level's first script. */
    static void startLevel(boolean keep) {
        // The old scene is stopped and the units reset before the new level is read; a missing
        // level file falls back to level 0.
        resetScene();
        Sprite.resetGame();
        unloadLevel();
        levelData = readResource("/level" + currentLevel + ".txt");
        if (levelData.length == 0) {
            currentLevel = 0;
            levelData = readResource("/level0.txt");
        }
        loadLevel(levelData, 0);
        if (keep) {
            // the reset in spawnPlayer keeps the checkpoint
            stateFlags |= 4;
        }
        if (isArenaMode()) {
            // toFixed(4) is 1024, that is 4 pixels in fixed point; a reversed arena runs at -1024.
            baseSpeed = speed = isReversed() ? -toFixed(4) : toFixed(4);
        }
        spawnPlayer();
        // The timer is cleared first, so a level without a timer flag starts with none running.
        timer = 0;
        timerActive = false;
        startTimerAndScript();
    }

    /** The level's timer and its first script, from their start. */
    private static void startTimerAndScript() {
        // levelTime is in seconds; a "timer 90" line gives 90000 ms.
        if (hasLevelTimer()) {
            timer = levelTime * 1000;
            timerActive = true;
        }
        // With no script of that id the level has none, since resetScene has already set script to
        // null.
        if (ScriptPlayer.findIndex(firstScript) >= 0) {
            script = new ScriptPlayer();
            script.startScript(ScriptPlayer.findIndex(firstScript));
            script.play();
        }
    }

    /**
     * Reads a level file: "size", "flags", "start", "script" and "timer" lines, the tile rows
     * after "tiles" ('.' floor, ',' grass, '#' wall, '~' water), and records of 14 numbers.
     * Record [0] is 0 for a map entry, 1 for an enemy and 2 for a plain actor.
     */
    static void loadLevel(byte[] d, int section) {
        // Flags, time and first script are reset on every load, so a level that omits those lines
        // gets 0. row stays -1 until "tiles"; then each line up to Screen.rows lines is a tile
        // row, which is why '#' only marks a comment outside that block, and why the "size" line
        // must come before "tiles".
        String[] lines = split(new String(d));
        int row = -1;
        levelFlags = 0;
        levelTime = 0;
        firstScript = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Empty lines are skipped even inside the tile block, so they add no row.
            if (line.length() == 0 || line.charAt(0) == '#' && (row < 0 || row >= Screen.rows)) {
                continue;
            }
            if (row >= 0 && row < Screen.rows) {
                for (int c = 0; c < Screen.cols; c++) {
                    // A short row is filled out with wall: '.' gives tile 1, ',' 10, '~' 15, and
                    // any other character 6.
                    char t = c < line.length() ? line.charAt(c) : '#';
                    Screen.tiles[row * Screen.cols + c] = (byte) (t == '.' ? 1 : t == ',' ? 10 : t == '~' ? 15 : 6);
                }
                row++;
                continue;
            }
            int[] n = numbers(line);
            if (line.startsWith("size")) {
                Screen.cols = n[0];
                Screen.rows = n[1];
                Screen.tiles = new byte[n[0] * n[1]];
            } else if (line.startsWith("flags")) {
                levelFlags = n[0];
            } else if (line.startsWith("start")) {
                startX = n[0] << 8;
                startY = n[1] << 8;
            } else if (line.startsWith("script")) {
                firstScript = n[0];
            } else if (line.startsWith("timer")) {
                levelTime = n[0];
            } else if (line.startsWith("tiles")) {
                row = 0;
            } else if (n.length == 14) {
                short[] rec = new short[14];
                for (int k = 0; k < 14; k++) {
                    rec[k] = (short) n[k];
                }
                if (rec[0] == 0) {
                    MapEntry.loadEntry(rec);
                } else if (rec[0] == 1) {
                    // The cast takes createActor to return an Enemy for record type 1; only the
                    // first enemy read is kept in firstEnemy.
                    Sprite e = Enemy.createActor(rec[7], 0, rec);
                    if (Sprite.firstEnemy == null) {
                        Sprite.firstEnemy = (Enemy) e;
                    }
                } else {
                    loadActor(rec);
                }
            }
        }
        // The view's furthest left edge in fixed point: a map 400 pixels wide gives (400 - 240) <<
        // 8 = 40960, and a map narrower than 240 gives 0.
        cameraLimit = Math.max(0, Screen.getMapWidth(0) - 240) << 8;
        // A new hero is made on every load, with id 1, at the start point, with depth taken from
        // its start row, and is put in the unit list.
        Hero h = new Hero();
        h.id = 1;
        h.posX = startX;
        h.posY = startY;
        h.depth = startY;
        hero = h;
        Sprite.player = h;
        Sprite.heroActor = h;
        Sprite.addToList(h, 0);
    }

    /** A plain actor: id, place, type, sheet and the script it runs on its own. */
    private static void loadActor(short[] rec) {
        Sprite s = new Sprite();
        s.loadFromData(rec[7], rec);
        // rec[6] is the script the actor runs by itself; a missing or unknown id leaves it without
        // one, and waitForTime is set only after play.
        if (rec[6] > 0 && ScriptPlayer.findIndex(rec[6]) >= 0) {
            s.action = new ScriptPlayer();
            s.action.startScript(ScriptPlayer.findIndex(rec[6]), null);
            s.action.play();
            s.action.waitForTime = true;
        }
        // commands 1/25 and 1/26 act on the actor of type 108
        if (s.type == 108) {
            Sprite.specialActor = s;
        }
        Sprite.addToList(s, 0);
    }

    /**
     * Collects each run of digits, with a leading '-', as one int; "start 12 -3" gives {12, -3},
     * and digits inside a word are picked up as well.
     */
    private static int[] numbers(String line) {
        java.util.Vector v = new java.util.Vector();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '-' || c >= '0' && c <= '9') {
                int j = i + 1;
                while (j < line.length() && line.charAt(j) >= '0' && line.charAt(j) <= '9') {
                    j++;
                }
                v.addElement(new Integer(Integer.parseInt(line.substring(i, j))));
                i = j;
            } else {
                i++;
            }
        }
        int[] out = new int[v.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = ((Integer) v.elementAt(k)).intValue();
        }
        return out;
    }

    static void unloadLevel() {
        MapEntry.clearAll();
    }

    /**
     * Puts the hero in the unit list and the view on it. As the level's start it resets the
     * checkpoint; a restore sets state bit 4 before it comes here, so that reset keeps it.
     */
    static void spawnPlayer() {
        if (hero == null) {
            return;
        }
        // The reset comes first, so the flag set by a restore or by startLevel(true) is already in
        // place when it runs.
        GameSave.resetState();
        Sprite.player = hero;
        hero.clearFlags(Sprite.DEAD);
        Sprite.addToList(hero, 0);
        hero.busy = false;
        hero.resetCounters();
        if (isArenaMode()) {
            // In an arena the hero's ammo3 starts equal to the level speed that startLevel set.
            hero.ammo3 = speed;
        }
        refreshView();
    }

    /** The view follows the actor that command 2/33 names, else the hero, within the map. */
    static void refreshView() {
        // The view keeps the followed actor 120 pixels from its left and 170 from its top. While
        // eventState is 1 (set by moveCamera) it stops following, and only the limits below apply.
        Sprite followed = cameraTarget != 0 ? Sprite.getActorById(cameraTarget) : null;
        if (followed == null) {
            followed = hero;
        }
        if (eventState != 1 && followed != null) {
            cameraX = followed.posX - (120 << 8);
            cameraY = followed.posY - (170 << 8);
        }
        // Shift ranks below minus, so the term is (width - 240) << 8; with the hero at 100 pixels
        // on a 400-pixel map, cameraX comes to -20 pixels and is clamped to 0.
        cameraX = Sprite.clamp(cameraX, 0, Math.max(0, Math.min(cameraLimit, Screen.getMapWidth(0) - 240 << 8)));
        cameraY = Sprite.clamp(cameraY, 0, Math.max(0, Screen.getMapHeight() - 320 << 8));
        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + (240 << 8);
        cameraBounds[3] = cameraY + (320 << 8);
    }

    static void moveCamera(int x, int y) {
        // Takes pixels, not fixed point; eventState 1 holds the view there until resetScene puts
        // eventState back to 0.
        cameraX = x << 8;
        cameraY = y << 8;
        eventState = 1;
        refreshView();
    }

    /** Scene 15 is the hero's death: a life goes, then the checkpoint or the level's start. */
    static void setScene(int s) {
        // Any other scene number is ignored.
        if (s != 15) {
            return;
        }
        lives--;
        // At 0 lives nothing is reloaded; update then waits on the game-over screen for confirm.
        if (isGameOver()) {
            return;
        }
        if (GameSave.hasState()) {
            resetScene();
            GameSave.restoreCheckpoint();
            // an arena comes back from its start, so its timer and its script run again and the
            // script brings the boss
            if (isArenaMode()) {
                startTimerAndScript();
            }
        } else {
            startLevel(false);
        }
    }

    static void resetScene() {
        // The script is stopped rather than just dropped, and slow motion ends, since
        // setScale(100) makes isSlowMotion false.
        if (script != null) {
            script.stop();
        }
        script = null;
        pendingScript = null;
        rootMenu = null;
        cinemaActive = false;
        interfaceHidden = false;
        inputLocked = false;
        eventState = 0;
        cameraTarget = 0;
        curtain = 0;
        curtainStep = 0;
        Sprite.setScale(100);
    }

    static void checkpoint() {
        GameSave.saveCheckpoint();
    }

    static void restartStage() {
        startLevel(false);
    }

    /** The next level; the slot keeps the level reached. */
    static void nextRound() {
        // After the last level that exists the count wraps to 0; the slot is saved once
        // currentLevel has moved on.
        currentLevel++;
        if (readResource("/level" + currentLevel + ".txt").length == 0) {
            currentLevel = 0;
        }
        GameSave.saveSlot();
        startLevel(false);
    }

    static void jumpToScript(int id) {
        // Unknown ids are ignored. A known one is only queued, and it starts at the next update,
        // after the running script has been stopped.
        int index = ScriptPlayer.findIndex(id);
        if (index < 0) {
            return;
        }
        pendingScript = new ScriptPlayer();
        pendingScript.startScript(index);
    }

    static boolean isArenaMode() {
        return (levelFlags & ARENA) != 0;
    }

    static boolean isReversed() {
        return (levelFlags & REVERSED) != 0;
    }

    static boolean isBossActive() {
        // Both the level's boss flag and a boss actor are needed.
        return (levelFlags & BOSS) != 0 && Sprite.boss != null;
    }

    static boolean hasLevelTimer() {
        return (levelFlags & TIMER) != 0;
    }

    static boolean isCutscene() {
        return cinemaActive;
    }

    static boolean isGameOver() {
        return lives <= 0;
    }

    static boolean isSkipping() {
        return script != null && script.waitInput;
    }

    static boolean isSlowMotion() {
        return Sprite.getScale() < 100;
    }

    static boolean isTimeUp() {
        return timer <= 0;
    }

    static void setPhase(int p) {
        phase = p;
    }

    static void setState(int s) {
        gameState = s;
    }

    static void setEventState(int s) {
        eventState = s;
    }

    static void setVar(int a, int b) {
        vars[a & 2047] = b;
    }

    static void changeVar(int delta, int a) {
        vars[a & 2047] += delta;
    }

    // ---- overlays ----

    static void openCurtain() {
        // From full black, the fade clears at 16 a frame; closeCurtain darkens from wherever the
        // curtain is.
        curtain = 255;
        curtainStep = -16;
    }

    static void closeCurtain() {
        curtainStep = 16;
    }

    static void showTitle() {
        titleShown = true;
    }

    static void hideTitle() {
        titleShown = false;
    }

    /** Takes every overlay off the screen. */
    static void clearScreen() {
        // The HUD mode and the cinema bars are left as they are.
        titleShown = false;
        statusTime = 0;
        tintTime = 0;
        tintColor = 0;
        curtain = 0;
        curtainStep = 0;
    }

    static void hideInterface() {
        hudMode = -1;
    }

    static void setHud(int h) {
        hudMode = h;
    }

    static void openCinema(int i) {
        cinemaActive = true;
    }

    /** Status icon a on the HUD overlay, run b times, shown for c ticks. */
    static void setStatus(int a, int b, int c) {
        // c is in ticks of 4 frames: c = 10 shows the icon for 40 frames, about 1.6 s at 40 ms a
        // frame. The icon is masked to one of 16 slots, and b is the loop count of Entity.setSlot.
        statusIcon = a;
        statusTime = c * 4;
        Sprite.overlays[1].setSlot(a & 15, b);
    }

    /** A tint of colour b at alpha d over the view for c ticks (0: until changed). */
    static void setPalette(int a, int b, int c, int d) {
        // d becomes the alpha byte; with b and d both 0 the colour is 0, which paint takes as no
        // tint.
        tintColor = (d << 24) | (b & 0xFFFFFF);
        tintTime = c;
    }

    static void openJournal() {
        // The journal is remembered so that paint dims the view only behind it, and not behind
        // other boxes.
        rootMenu = journal = new ChoiceMenu();
        rootMenu.start(null, fonts[1], JOURNAL, JOURNAL, 0, 1);
    }

    // ---- the in-game menu: resume, the two options, new game, exit ----

    static void openMenu() {
        menuLine = 0;
    }

    private static void updateMenu() {
        if (isKeyPressed(1 << KEY_UP)) {
            menuLine = (menuLine + 4) % 5;
        } else if (isKeyPressed(1 << KEY_DOWN)) {
            menuLine = (menuLine + 1) % 5;
        } else if (isKeyPressed(1 << KEY_SOFT2)) {
            menuLine = -1;
        } else if (isConfirmPressed()) {
            chooseMenu(menuLine);
        }
    }

    static void chooseMenu(int line) {
        switch (line) {
            case 0:
                menuLine = -1;
                break;
            case 1:
                firstOption = !firstOption;
                // Switching the music off also stops the track that is playing.
                if (!firstOption) {
                    stopMusic(0);
                }
                GameSave.saveFlags();
                break;
            case 2:
                secondOption = !secondOption;
                GameSave.saveFlags();
                break;
            case 3:
                menuLine = -1;
                GameSave.clearRecord();
                // the options are no progress: they stay as they are shown
                GameSave.saveFlags();
                GameSave.slot = 0;
                currentLevel = 0;
                lives = 3;
                startLevel(false);
                break;
            default:
                menuLine = -1;
                if (GloftMC4M.instance != null) {
                    GloftMC4M.instance.destroyApp(true);
                    GloftMC4M.instance.notifyDestroyed();
                }
        }
    }

    // ---- sound through MMAPI: music behind the first option, effect tones behind the second ----

    /**
     * Music track i: a tone sequence of four notes up from note 48 + i, looped when asked, until
     * stopMusic. It goes as a one-track MIDI file: the phone gives no player for the tone device.
     */
    static void playSound(int i, boolean loop) {
        // Builds a standard MIDI file in memory. Each event starts with its delta time: a note on
        // with velocity 100, then 96 ticks later, one beat, its note off. For i = 0 the notes are
        // 48, 52, 56 and 60. The four events take 32 bytes and the end-of-track meta event 4, so
        // the track length is 36.
        if (!firstOption) {
            return;
        }
        try {
            ByteArrayOutputStream notes = new ByteArrayOutputStream();
            for (int k = 0; k < 4; k++) {
                // note on at once, note off a beat later
                notes.write(new byte[] {0, (byte) 0x90, (byte) (48 + i + 4 * k), 100, 96, (byte) 0x80, (byte) (48 + i + 4 * k), 0}, 0, 8);
            }
            notes.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.write("MThd".getBytes());
            // length 6, format 0, one track, 96 ticks a beat
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.write("MTrk".getBytes());
            out.writeInt(notes.size());
            out.write(notes.toByteArray());
            music = Manager.createPlayer(new ByteArrayInputStream(file.toByteArray()), "audio/midi");
            // A loop count of -1 repeats for ever.
            music.setLoopCount(loop ? -1 : 1);
            music.start();
        } catch (Exception e) {
            // a phone without a synthesizer plays no music
        }
    }

    static void playSfx(int i) {
        if (secondOption) {
            // The note is 60 plus i mod 24, for 80 ms; effect 30, for example, plays note 66.
            tone(60 + i % 24, 80);
        }
    }

    static void stopMusic(int m) {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                // a player that never started has nothing to stop
            }
            // close frees the player; the null lets later code see that no music is playing.
            music.close();
            music = null;
        }
    }

    private static void tone(int note, int ms) {
        try {
            // Volume 60 on the MMAPI scale of 0 to 100.
            Manager.playTone(note, ms, 60);
        } catch (Throwable e) {
            // a phone without a tone generator plays nothing
        }
    }

    // ---- input ----

    static int bitOf(int keyCode, int action) {
        // Number keys are matched by code before the game action, so key 2 sets bit 2 just as UP
        // does. The soft keys arrive as codes -6 and -7, and any key with no mapping gives 0,
        // which press ignores.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            return 1 << KEY_SOFT1;
        }
        if (keyCode == -7) {
            return 1 << KEY_SOFT2;
        }
        switch (action) {
            case UP:
                return 1 << KEY_UP;
            case DOWN:
                return 1 << KEY_DOWN;
            case LEFT:
                return 1 << KEY_LEFT;
            case RIGHT:
                return 1 << KEY_RIGHT;
            case FIRE:
                return 1 << KEY_FIRE;
        }
        return 0;
    }

    static void press(int bits) {
        pressedBits |= bits;
        // Both sets: the press counts for one frame, and the hold lasts until keyReleased.
        heldBits |= bits;
    }

    static void releaseKeys(int bits) {
        // Only the hold is cleared, so a key pressed and released between two frames still counts
        // as pressed in the next one.
        heldBits &= ~bits;
    }

    private int actionOf(int keyCode) {
        try {
            // getGameAction throws for an invalid key code; such a key is treated as having no
            // action.
            return this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        press(bitOf(keyCode, this.actionOf(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        releaseKeys(bitOf(keyCode, this.actionOf(keyCode)));
    }

    static boolean isKeyPressed(int k) {
        return (framePressed & k) != 0;
    }

    static boolean isHeld(int k) {
        return (heldBits & k) != 0;
    }

    static boolean isConfirmPressed() {
        return isKeyPressed(CONFIRM);
    }

    static void consumeInput() {
        // Clears this frame's presses, so any check made later in the same frame sees none.
        framePressed = 0;
    }

    // ---- numbers, bytes, strings, records ----

    static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int toFixed(int v) {
        return v << 8;
    }

    static int randomRange(int a, int b) {
        // Both ends are included, and b must be at least a, or nextInt gets a count of 0 or less
        // and throws.
        return a + RANDOM.nextInt(b - a + 1);
    }

    /** The angle in degrees (0 right, 90 down) of a vector, from its octant. */
    static int angleBetween(int x, int y) {
        int ax = absValue(x);
        int ay = absValue(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // Within an octant the angle grows in a straight line: (10, 10) gives 45, (-10, 0) gives
        // 180, (0, -5) gives 270 and (10, -10) gives 315.
        int a = ax >= ay ? 45 * ay / ax : 90 - 45 * ax / ay;
        if (x < 0) {
            a = 180 - a;
        }
        if (y < 0) {
            a = 360 - a;
        }
        // Turns 360 into 0: (100, -1) gives 45 / 100 = 0, then 360 - 0 = 360, then 0.
        return a % 360;
    }

    static int getByte(byte[] b, int o) {
        return b[o] & 0xFF;
    }

    static void setByte(byte[] b, int o, byte v) {
        b[o] = v;
    }

    static byte readByte(byte[] b, int o) {
        return b[o];
    }

    static short readShort(byte[] b, int o) {
        // Little endian with the sign from the high byte: {0x34, 0x12} gives 0x1234, and {0x00,
        // 0x80} gives -32768; readInt reads four bytes the same way.
        return (short) ((b[o] & 0xFF) | (b[o + 1] << 8));
    }

    static int readInt(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | b[o + 3] << 24;
    }

    /** The operand bytes of each op from 100 up, as executeOp and the track loop read them. */
    static int opLength(int op) {
        // Any op not listed, and every op under 100, has no operand bytes.
        switch (op) {
            case 100:
            case 112:
            case 114:
                return 10;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 111:
            case 113:
            case 117:
            case 118:
            case 124:
            case 126:
                return 4;
            case 106:
            case 108:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 125:
            case 127:
                return 2;
            case 107:
                return 3;
            case 116:
                return 5;
        }
        return 0;
    }

    static String getString(int i) {
        return i >= 0 && i < strings.length && strings[i] != null ? strings[i] : "";
    }

    static byte[] readRecord(String n) {
        try {
            // Only record 1 is used. With false, a store that does not exist makes openRecordStore
            // throw, which gives null, as an empty store does.
            RecordStore rs = RecordStore.openRecordStore(n, false);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String n, byte[] b) {
        try {
            // The store is created if needed; its first write adds record 1, and later writes
            // replace it.
            RecordStore rs = RecordStore.openRecordStore(n, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // a phone with no room keeps the game running without the record
        }
    }

    // ---- drawing ----

    static int worldToScreenX(int v) {
        // Subtracts the camera and the shift, then drops the fraction bits; with v at 300 pixels
        // and the camera at 100, x is 200, or 40 when mirrored around the 240-pixel width.
        int x = (v - cameraX - Sprite.shiftX) >> 8;
        return mirrorMode ? 240 - x : x;
    }

    static int worldToScreenY(int v) {
        return (v - cameraY - Sprite.shiftY) >> 8;
    }

    /** -1 is white and 0 black. */
    static void setHighlight(int c) {
        graphics.setColor(c & 0xFFFFFF);
    }

    /** The colour with alpha that fillBackdrop blends. */
    static void setFillColor(int argb) {
        // The RGB part is also set on graphics, so any plain fill after this uses the same colour
        // without its alpha.
        fillColor = argb;
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.fillRoundRect(x, y, w, h, aw, ah);
    }

    static void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.drawRoundRect(x, y, w, h, aw, ah);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Blends the fill colour over a rectangle. */
    static void fillBackdrop(Graphics g, int x, int y, int w, int h) {
        // the phone refuses pixels outside the clip
        int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = x1 - x;
        h = y1 - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the colour with its alpha is made into an image once and drawn h times, one
        // line at a time.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = fillColor;
        }
        // drawn as an image: MicroEmulator copies drawRGB's pixels unblended, but blends images
        javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawBar(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    protected void paint(Graphics g) {
        graphics = g;
        // The order of the steps below is the stacking order: tiles, pads, the back layer, units,
        // the other sprite, text boxes, the tint, the cinema bars, the box, the HUD, the curtain,
        // then the title, the status icon, game over and the menu, each over the steps before it.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Screen.draw(g, cameraX + Sprite.shiftX, cameraY + Sprite.shiftY);
        for (int i = 0; i < MapEntry.entryCount; i++) {
            MapEntry e = MapEntry.entries[i];
            if (e.type == 7) {
                // A pad is light until used and dim afterwards; mirrored, its screen x marks its
                // right edge, hence the shift by its width.
                g.setColor(e.param2 == 0 ? 0x60E0FF : 0x406070);
                g.drawRect(worldToScreenX(e.x) - (mirrorMode ? e.width : 0), worldToScreenY(e.y), e.width, e.height);
            }
        }
        // nearer the bottom is drawn later, and effects over the rest
        Sprite[] order = new Sprite[Sprite.unitCount];
        System.arraycopy(Sprite.units, 0, order, 0, order.length);
        for (int i = 1; i < order.length; i++) {
            Sprite s = order[i];
            int j = i - 1;
            while (j >= 0 && (order[j].zOrder > s.zOrder || order[j].zOrder == s.zOrder && order[j].posY > s.posY)) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = s;
        }
        // the back layer once a script has animated it, behind the units
        if (Sprite.backLayer != null && Sprite.backLayer.anim >= 0) {
            Sprite.backLayer.draw();
        }
        for (int i = 0; i < order.length; i++) {
            if ((order[i].flags & Sprite.DEAD) == 0) {
                order[i].draw();
            }
        }
        if (Sprite.altMode) {
            Sprite.altSprite.draw();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i].textBox != null) {
                order[i].textBox.draw();
            }
        }
        if (tintColor != 0) {
            setFillColor(tintColor);
            fillBackdrop(g, 0, 0, 240, 320);
        }
        if (cinemaActive) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 30);
            g.fillRect(0, 290, 240, 30);
        }
        if (rootMenu != null) {
            // the journal is a page over the dimmed view
            if (rootMenu == journal) {
                setFillColor(0xC0000000);
                fillBackdrop(g, 0, 0, 240, 320);
            }
            rootMenu.draw();
        }
        // a text box leaves its clip behind
        g.setClip(0, 0, 240, 320);
        if (hudMode == 0 && !interfaceHidden && !cinemaActive) {
            drawHud(g);
        }
        if (curtain > 0) {
            // The curtain value is used as the alpha of black.
            setFillColor(curtain << 24);
            fillBackdrop(g, 0, 0, 240, 320);
        }
        fonts[1].setStyle(0);
        if (titleShown) {
            // Level N's title is string 10 + N.
            fonts[1].drawText(g, getString(10 + currentLevel), 120, 150, Graphics.HCENTER | Graphics.TOP);
        }
        if (statusTime > 0 && statusIcon >= 0) {
            Sprite.overlays[1].moveTo(120, 120);
            Sprite.overlays[1].show();
        }
        if (isGameOver()) {
            fonts[1].drawText(g, getString(20), 120, 150, Graphics.HCENTER | Graphics.TOP);
        }
        if (menuLine >= 0) {
            drawMenu(g);
        }
    }

    private static void drawHud(Graphics g) {
        if (hero != null) {
            g.setColor(0x400000);
            g.fillRect(4, 4, 62, 6);
            g.setColor(0xE02020);
            // A 60-pixel bar scaled by health: 30 of 120 gives 15 pixels. A negative health shows
            // as empty, and a maxHealth of 0 or less is taken as 1, so the division always works.
            g.fillRect(5, 5, 60 * Math.max(0, hero.health) / Math.max(1, Hero.maxHealth), 4);
        }
        fonts[1].setStyle(0);
        fonts[1].drawText(g, getString(21) + lives, 236, 2, Graphics.RIGHT | Graphics.TOP);
        if (timerActive || hasLevelTimer()) {
            // Seconds rounded up: 1500 ms shows 2, and 0 shows 0.
            fonts[1].drawText(g, "" + (timer + 999) / 1000, 120, 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawMenu(Graphics g) {
        setFillColor(0xC0000000);
        fillBackdrop(g, 30, 90, 180, 130);
        fonts[1].setStyle(0);
        for (int i = 0; i < 5; i++) {
            // Strings 30 to 34 are the five lines; the two option lines add string 35 when their
            // option is set and 36 when it is not.
            String s = getString(30 + i);
            if (i == 1 || i == 2) {
                s = s + getString((i == 1 ? firstOption : secondOption) ? 35 : 36);
            }
            // The chosen line starts with the escape for colour 6 of style 0, which Font draws as
            // that colour and not as text.
            fonts[1].drawText(g, (i == menuLine ? "\\6" : "") + s, 120, 100 + i * 22, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
