import static org.junit.Assert.*;

import org.junit.Test;

/** Scripts played by the loop: the level's intro, chains, loops, keys, late lines and the timed actions. */
public class ScriptTest {
    // test scripts, added to the file's: tracks of type 2 for the hero (1) or actor 50, in hex
    private static final String EXTRA = "\n"
        // 901: command 2/2 names script 902, which no actor is: Game.pendingId starts it
        + "script 901\ntrack 02000100020000000126020086030500000600\n"
        // 902: no ops, ends at tick 3
        + "script 902\ntrack 0200010001000300000600\n"
        // 903: command 32/0 at tick 0, ends at tick 3
        + "script 903\ntrack 0200010002000000012000000300000600\n"
        // 905: command 32/1 at tick 0, a text panel (op 100, rows 120) at tick 3, ends at 6
        + "script 905\ntrack 02000100030000000120010003000164000078007800000000000600000600\n"
        // 906, actor 50: at tick 2 command 32/11; a second line at tick 2 (so read at 3) with
        // op 22 anim 5, op 23 bits 8, command 1/14 and command 32/0
        + "script 906\ntrack 020032000200020001200b00020004160500001708000000250e002000000600\n"
        // 907: a camera track (ops 12, 41-44) beside a hero track whose first line has ops of every
        // operand length (22-24, 32, 34-39, 106, 107, 119, 120), then op 101 kind 10 at tick 2 and
        // op 102 (201, 202) at tick 42
        + "script 907\ntrack 010002000000010c7800900101000429000000002a0000002b000000002c000000000400\n"
        + "track 02000100030000000e16000001170000000018000000002063002201001100230100110000002401001100"
        + "000000002511002617000000270800000000006a14006b000101780900776400020001650a0000002a000166c900ca000600\n"
        // 908: a camera track easing to (0, 0) until tick 100
        + "script 908\ntrack 010001006400010b000000000400\n"
        // 909: commands 2/26 and 2/35 on actor 50; 910: 1/22 and 2/6 (animation 3); 911: 2/33 on
        // actor 50; 912: op 22 on the hero, animation 5 looped; 913: op 106, track 2 looped
        + "script 909\ntrack 020001000100000002261a00320026230032000600\n"
        + "script 910\ntrack 02000100010000000225160026060003000600\n"
        + "script 911\ntrack 02000100010000000126210032000600\n"
        + "script 912\ntrack 020001000100000001160500010600\n"
        + "script 913\ntrack 0200010001000000016a02000600\n"
        // 914: command 2/5 on actor 77, which is not in the level, then the end at tick 3
        + "script 914\ntrack 0200010002000000012605004d000300000600\n";

    private static int kindSeen;
    private static int promptY;

    private static void setUp() throws Exception {
        Phone.start();
        if (ScriptPlayer.findIndex(901) < 0) {
            Game.loadScripts(new String(Game.readResource("/scripts.txt")) + EXTRA);
        }
        Phone.level(0);
        // the guards keep away, so that only the script moves things
        for (int i = 0; i < Sprite.unitCount; i++) {
            if (Sprite.units[i] instanceof Enemy) {
                Sprite.units[i].release();
            }
        }
        Sprite.sweep();
    }

    private static int running() {
        return Game.script == null ? -1 : Game.scriptIds[Game.script.scriptId_];
    }

    private static void play(int id) {
        Game.jumpToScript(id);
        Phone.frames(1);
        assertEquals(id, running());
    }

    /**
     * The hero stands on a pad of level 0 at (x, y) and 160 frames run; keys go down at frame from
     * and, held, come up at frame to, or else are tapped every 3 frames from..to. The kind of the
     * hero's prompt at frame 50 goes to kindSeen, its place to promptY. Gives the script running at the end.
     */
    private static int act(int x, int y, int keys, int from, int to, boolean hold) throws Exception {
        setUp();
        Game.hero.posX = x << 8;
        Game.hero.posY = y << 8;
        kindSeen = -1;
        for (int i = 0; i < 160; i++) {
            boolean tap = !hold && i >= from && i <= to && (i - from) % 3 == 0;
            if (tap || hold && i == from) {
                Phone.press(keys);
            }
            Phone.frames(1);
            if (tap || hold && i == to) {
                Phone.up(keys);
            }
            if (i == 50 && Game.hero.attackTarget != null) {
                kindSeen = Game.hero.attackTarget.getKind();
                promptY = Game.hero.attackTarget.posY;
            }
        }
        return running();
    }

    @Test
    public void introPlaysFromTheFile() throws Exception {
        setUp();
        Game.startLevel(false);
        Sprite guide = Sprite.getActorById(50);
        int lastY = Game.cameraY;
        int steps = 0;
        while (Game.script.tick_x <= 40) {
            Phone.frames(1);
            assertTrue(Game.cinemaActive || Game.script.tick_x == 0);
            assertTrue(Game.cameraY <= lastY);
            steps += Game.cameraY < lastY ? 1 : 0;
            lastY = Game.cameraY;
        }
        // the camera eased up to its mark, a step a tick, and holds the view
        assertEquals(160 << 8, Game.cameraY);
        assertTrue(steps > 30);
        while (Game.script.tick_x <= 60) {
            Phone.frames(1);
        }
        assertEquals(2, guide.getAnim());
        assertTrue(guide.posX > 120 << 8 && guide.posX < 200 << 8);
        Phone.frames(20);
        // the guide walked to his place and stays there; the panel holds the script
        assertEquals(200 << 8, guide.posX);
        assertEquals(300 << 8, guide.posY);
        assertEquals(0, guide.getAnim());
        assertNotNull(Game.rootMenu);
        assertTrue(Game.hero.busy);
        int held = Game.script.tick_x;
        Phone.frames(20);
        assertEquals(held, Game.script.tick_x);
        for (int i = 0; i < 10 && Game.hero.busy; i++) {
            Phone.press(Game.CONFIRM);
            Phone.frames(10);
        }
        assertTrue(Game.script.tick_x > held);
        Phone.frames(80);
        assertTrue(Game.script.isFinished());
        assertFalse(Game.cinemaActive);
        // the camera follows the hero again
        assertEquals(0, Game.eventState);
        assertEquals(Game.hero.posY - (170 << 8), Game.cameraY);
    }

    @Test
    public void chainsAndLoops() throws Exception {
        setUp();
        play(901);
        Phone.frames(2);
        assertEquals(902, running());
        Phone.frames(6);
        assertTrue(Game.script.isFinished());
        // 32/0 restarts the script at its end, again and again
        play(903);
        Phone.frames(12);
        assertFalse(Game.script.isFinished());
        assertTrue(Game.script.tick_x < 4);
    }

    @Test
    public void aKeySkipsAheadAfterWaitForKey() throws Exception {
        setUp();
        play(905);
        Phone.frames(5);
        assertNotNull(Game.rootMenu);
        setUp();
        play(905);
        Phone.frames(1);
        assertTrue(Game.script.waitForKey);
        assertFalse(Game.script.waitInput);
        int t = Game.script.tick_x;
        Game.script.update(1);
        Game.script.update(1);
        Game.script.update(1);
        assertTrue(Game.script.tick_x <= t + 1);
        Phone.press(Game.CONFIRM);
        Phone.frames(1);
        Phone.up(Game.CONFIRM);
        // no pacing any more, and the text line is passed over
        assertTrue(Game.script.waitInput);
        t = Game.script.tick_x;
        Game.script.update(1);
        Game.script.update(1);
        assertEquals(t + 2, Game.script.tick_x);
        Phone.frames(4);
        assertNull(Game.rootMenu);
        assertTrue(Game.script.isFinished());
    }

    @Test
    public void aReplacedCameraScriptHandsTheCameraBack() throws Exception {
        setUp();
        play(908);
        Phone.frames(3);
        assertEquals(1, Game.eventState);
        play(902);
        assertEquals(0, Game.eventState);
        assertEquals(Game.hero.posY - (170 << 8), Game.cameraY);
        // 2/33 gives the view to actor 50
        play(911);
        Phone.frames(1);
        assertEquals(Sprite.getActorById(50).posY - (170 << 8), Game.cameraY);
    }

    @Test
    public void listCLeavesTheHeroInTheLevel() throws Exception {
        setUp();
        play(909);
        Phone.frames(2);
        assertSame(Game.hero, Sprite.getActorById(1));
        assertNotNull(Sprite.getActorById(50));
        // a command on an actor that is not there is passed over, and the script runs to its end
        play(914);
        Phone.frames(6);
        assertTrue(Game.script.isFinished());
    }

    @Test
    public void theBackLayerAndTheAlternateFigureAreDrawnOnceAnimated() throws Exception {
        setUp();
        int[] before = Phone.shot();
        play(910);
        Phone.frames(2);
        int[] after = Phone.shot();
        // the band at the top of the view and the figure in the corner, in the colour of sheet 7
        for (int p : new int[] {30 * 240 + 120, 290 * 240 + 216}) {
            assertFalse(isSheet7(before[p]));
            assertTrue(isSheet7(after[p]));
        }
    }

    @Test
    public void anEffectLeavesThePanelItsSize() throws Exception {
        setUp();
        // command 1/20's effect on sheet 5, whose slot 0 is the text panel
        Sprite.createSprite(100, 100, 56, 5, 0);
        Phone.frames(1);
        assertEquals(240, Game.fonts[5].slotW[0]);
        assertEquals(76, Game.fonts[5].slotH[0]);
    }

    private static boolean isSheet7(int rgb) {
        int d = (rgb & 0xFFFFFF) - Game.fonts[7].color;
        return d >= 0 && d <= 0x242424 && d % 0x0C0C0C == 0;
    }

    @Test
    public void aScriptsAnimationOnTheHeroHoldsWhileHeStands() throws Exception {
        setUp();
        play(912);
        Phone.frames(10);
        assertEquals(5, Game.hero.getAnim());
        Phone.press(1 << Game.KEY_RIGHT);
        Phone.frames(2);
        assertEquals(2, Game.hero.getAnim());
        Phone.up(1 << Game.KEY_RIGHT);
        Phone.frames(2);
        assertEquals(0, Game.hero.getAnim());
    }

    @Test
    public void musicLoopsUntilTheOptionGoesOff() throws Exception {
        setUp();
        Game.firstOption = true;
        play(913);
        Phone.frames(2);
        assertEquals(javax.microedition.media.Player.STARTED, Game.music.getState());
        Game.chooseMenu(1);
        assertFalse(Game.firstOption);
        assertNull(Game.music);
    }

    @Test
    public void lateLinesRunOnlyTheirLateOps() throws Exception {
        setUp();
        Game.bonusMode = false;
        Sprite guide = Sprite.getActorById(50);
        play(906);
        Phone.frames(6);
        assertTrue(Game.inputLocked);
        assertEquals(5, guide.getAnim());
        assertEquals(8, guide.stateFlags & 8);
        assertFalse(Game.bonusMode);
        assertTrue(Game.script.isFinished());
    }

    @Test
    public void theActionScanFindsOp102PastEveryOp() throws Exception {
        setUp();
        play(907);
        Phone.frames(3);
        Phone.press(Game.CONFIRM);
        Phone.frames(80);
        Phone.up(Game.CONFIRM);
        assertEquals(201, running());
    }

    @Test
    public void holdAndRelease() throws Exception {
        assertEquals(201, act(60, 450, Game.CONFIRM, 25, 90, true));
        assertEquals(192, kindSeen);
        // the ring stays 100 pixels over the hero
        assertEquals(350 << 8, promptY);
        assertNull(Game.hero.attackTarget);
        assertEquals(202, act(60, 450, Game.CONFIRM, 25, 26, true));
        assertEquals(193, kindSeen);
    }

    @Test
    public void keyInACutscene() throws Exception {
        assertEquals(211, act(220, 460, 1 << Game.KEY_DOWN, 45, 45, false));
        // in a cutscene a hit shows no prompt of its own (213 + 2): the kind-2 prompt stays
        assertEquals(13, kindSeen);
        assertEquals(212, act(220, 460, 1 << Game.KEY_UP, 45, 45, false));
        assertFalse(Game.cinemaActive);
        assertNull(Game.hero.attackTarget);
    }

    @Test
    public void comboKey() throws Exception {
        assertEquals(201, act(60, 580, 1 << Game.KEY_UP, 30, 30, false));
        // the hit and miss scripts take the prompt away
        assertNull(Game.hero.attackTarget);
        assertEquals(202, act(60, 580, 1 << Game.KEY_DOWN, 30, 30, false));
        assertNull(Game.hero.attackTarget);
    }

    @Test
    public void chargeHoldRelease() throws Exception {
        assertEquals(211, act(320, 580, Game.CONFIRM, 40, 150, true));
        assertEquals(192, kindSeen);
        // the prompt stands in the middle of the view, 50 pixels over its centre
        assertEquals(110, Game.worldToScreenY(promptY));
        assertEquals(212, act(320, 580, Game.CONFIRM, 40, 45, true));
    }

    @Test
    public void powerMeter() throws Exception {
        assertEquals(211, act(380, 370, Game.CONFIRM, 32, 150, false));
        assertEquals(212, act(380, 370, 0, 0, 0, false));
        assertNull(Game.hero.linked);
    }
}
