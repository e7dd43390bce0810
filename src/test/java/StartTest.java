import static org.junit.Assert.*;

import org.junit.Test;

/** The phone starts the MIDlet, pauses, resumes and ends it; the record MC4M is written. */
public class StartTest {

    @Test
    public void startPauseResumeExit() throws Exception {
        // the phone calls startApp, and the game runs from there alone
        Phone.boot();
        assertSame(Game.hero, Sprite.player);
        int tick = Game.script.tick_x;
        Thread.sleep(300);
        assertTrue(Game.script.tick_x > tick);
        GloftMC4M.instance.pauseApp();
        Thread.sleep(100);
        int frozen = Game.script.tick_x;
        Thread.sleep(300);
        assertEquals(frozen, Game.script.tick_x);
        GloftMC4M.instance.startApp();
        Thread.sleep(300);
        assertTrue(Game.script.tick_x > frozen);
        Game.currentLevel = 1;
        GloftMC4M.instance.destroyApp(true);
        Thread.sleep(100);
        assertFalse(Game.running);
        byte[] record = Game.readRecord("MC4M");
        assertEquals(12, record.length);
        assertEquals(1, record[8]);
    }
}
