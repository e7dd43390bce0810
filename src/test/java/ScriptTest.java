import static org.junit.Assert.*;
import org.junit.Test;

public class ScriptTest {
    static String id() { return Game.script == null ? "null" : "" + Game.scriptIds[Game.script.scriptId_]; }
    void run(int pad, int x, int y, int key, int from, int to, boolean hold) throws Exception {
        Phone.start();
        Phone.level(0);
        Game.hero.posX = x << 8; Game.hero.posY = y << 8;
        System.out.println("=== pad " + pad + " key " + key + " " + from + ".." + to + " hold " + hold);
        for (int i = 0; i < 200; i++) {
            if (i >= from && i <= to) { if (hold) { if (i == from) Phone.press(key); } else if ((i - from) % 3 == 0) Phone.press(key); }
            if (hold && i == to) Phone.up(key);
            Phone.frames(1);
            Sprite f = Game.hero.attackTarget;
            System.out.println(i + " s=" + id() + " tick=" + (Game.script == null ? -9 : Game.script.tick_x) + " pend=" + (Game.pendingScript != null)
                + " f=" + (f == null ? "-" : f.kind + "/" + f.anim + "/" + f.frame + (f.isAnimFinished() ? "F" : "") + "@" + (f.posX >> 8) + "," + (f.posY >> 8))
                + " L=" + (Game.hero.linked == null ? "-" : Game.hero.linked.kind + ":" + Game.hero.linked.stats[14]) + " cin=" + Game.cinemaActive + " t=" + Game.timer + (Game.timerActive ? "A" : "") + " hp=" + Game.hero.health + " tb=" + (Game.hero.textBox == null ? "-" : Game.hero.textBox.currentText()));
        }
        Phone.up(-1);
    }
    @Test
    public void trace() throws Exception {
        String w = System.getProperty("which", "200");
        if (w.equals("210")) { run(210, 220, 460, 1 << Game.KEY_DOWN, 45, 46, false); run(210, 220, 460, 1 << Game.KEY_UP, 45, 46, false); }
        if (w.equals("220")) { run(220, 60, 580, 1 << Game.KEY_UP, 30, 31, false); run(220, 60, 580, 1 << Game.KEY_DOWN, 30, 31, false); }
        if (w.equals("230")) { run(230, 320, 580, Game.CONFIRM, 40, 150, true); run(230, 320, 580, Game.CONFIRM, 40, 50, true); }
        if (w.equals("240")) { run(240, 400, 460, Game.CONFIRM, 32, 150, false); run(240, 400, 460, Game.CONFIRM, 32, 33, false); }
        if (w.equals("200")) { run(200, 60, 450, Game.CONFIRM, 25, 90, true); run(200, 60, 450, Game.CONFIRM, 25, 30, true); }
    }
}
