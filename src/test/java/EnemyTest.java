import static org.junit.Assert.*;

import org.junit.Test;

/** Levels, map entries, the hero and the enemies' AI. */
public class EnemyTest {

    /** Level 0 with the hunter out of view behind the wall and the hero below it. */
    private static Enemy hunterBehindWall() throws Exception {
        Phone.start();
        Phone.level(0);
        Sprite.getActorById(61).release();
        Enemy hunter = (Enemy) Sprite.getActorById(60);
        Game.hero.posX = 200 << 8;
        Game.hero.posY = 480 << 8;
        hunter.posX = 300 << 8;
        hunter.posY = 280 << 8;
        return hunter;
    }

    @Test
    public void hunterGoesRoundTheWallAndHitsTheHero() throws Exception {
        Enemy hunter = hunterBehindWall();
        assertTrue(MapEntry.entryCount > 0);
        assertEquals(6, Screen.tileAt(300, 328));
        int health = Game.hero.health;
        int westmost = hunter.posX;
        for (int i = 0; i < 400 && Game.hero.health == health; i++) {
            Phone.frames(1);
            westmost = Math.min(westmost, hunter.posX);
        }
        // the wall ends at x 128, so the way round passes west of it
        assertTrue(westmost < 128 << 8);
        assertTrue(Game.hero.health < health);
        assertTrue(Sprite.distanceBetween(hunter.posX, hunter.posY, Game.hero.posX, Game.hero.posY) < 120);
    }

    @Test
    public void thePauseAfterAnAttackHoldsAndAOneNodePathIsWalked() throws Exception {
        Enemy hunter = hunterBehindWall();
        hunter.posX = Game.hero.posX;
        hunter.posY = Game.hero.posY + (8 << 8);
        for (int i = 0; i < 300 && hunter.counters[4] == 0; i++) {
            Phone.frames(1);
        }
        Enemy.alerted = true;
        Phone.frames(10);
        // in the pause it keeps its pose, and the alert stands
        assertEquals(56, hunter.getAnim());
        assertTrue(Enemy.alerted);
        Enemy.alerted = false;
        // a path of one node, the tile it stands on, is walked and then it hunts again
        hunter = hunterBehindWall();
        hunter.findPath(hunter.posX, hunter.posY, hunter.posX, hunter.posY);
        assertNull(hunter.path.next);
        Phone.frames(3);
        assertNull(hunter.path);
        assertTrue(hunter.posY > 280 << 8);
    }

    @Test
    public void tileCodesSteerTheTrialStep() throws Exception {
        Enemy hunter = hunterBehindWall();
        int below = (284 >> 4) * Screen.cols + (292 >> 4);
        // code 10 is floor like 1: the step is taken
        Screen.tiles[below] = 10;
        Phone.frames(1);
        assertEquals(0, hunter.state);
        assertEquals(284 << 8, hunter.posY);
        // code 15 blocks and turns the pose to 5; the path round starts
        hunter = hunterBehindWall();
        Screen.tiles[below] = 15;
        Phone.frames(1);
        assertEquals(3, hunter.state);
        assertEquals(5, hunter.getAnim());
        assertEquals(280 << 8, hunter.posY);
        assertNotNull(hunter.path);
        // out of sight within 260 it takes the walking hero's speed
        hunter = hunterBehindWall();
        Phone.press(1 << Game.KEY_RIGHT);
        Phone.frames(2);
        Phone.up(1 << Game.KEY_RIGHT);
        assertEquals(768, hunter.dx);
        // out of sight and far above, it is set beside the hero, still on its side above him
        hunter = hunterBehindWall();
        Game.hero.posX = 100 << 8;
        Game.hero.posY = 600 << 8;
        hunter.posX = 400 << 8;
        hunter.posY = 100 << 8;
        Phone.frames(1);
        assertEquals((600 << 8) - 10240, hunter.posY);
    }

    @Test
    public void patrolWalksItsWaypointsRunningTheirScripts() throws Exception {
        Phone.start();
        Phone.level(0);
        Sprite.getActorById(60).release();
        Enemy guard = (Enemy) Sprite.getActorById(61);
        MapEntry first = MapEntry.findById(1);
        assertSame(first, guard.wayPoint);
        for (int i = 0; i < 30 && guard.action == null; i++) {
            Phone.frames(1);
        }
        assertEquals(first.x, guard.posX);
        assertEquals(first.y, guard.posY);
        assertEquals(ScriptPlayer.findIndex(21), guard.action.scriptId_);
        assertSame(MapEntry.findById(2), guard.wayPoint);
        // the script of waypoint 2 shows a bubble over the guard
        for (int i = 0; i < 200 && guard.textBox == null; i++) {
            Phone.frames(1);
        }
        assertEquals(MapEntry.findById(2).x, guard.posX);
        assertTrue(guard.textBox.isReady());
        // a negative next id ends the chain: the guard stops there, idle
        MapEntry.findById(3).state = -1;
        for (int i = 0; i < 300 && guard.wayPoint != null; i++) {
            Phone.frames(1);
        }
        assertNull(guard.wayPoint);
        for (int i = 0; i < 60; i++) {
            Phone.frames(1);
        }
        assertTrue(guard.idle);
        assertEquals(MapEntry.findById(3).x, guard.posX);
    }

    @Test
    public void healthRegeneratesFleesAtZeroAndDrainsInABossFight() throws Exception {
        Enemy hunter = hunterBehindWall();
        hunter.counters[2] = 200;
        Phone.frames(20);
        assertEquals(202, hunter.counters[2]);
        // the hero's strikes take it to 0: it flees, away from the hero
        Game.hero.posX = hunter.posX - (30 << 8);
        Game.hero.posY = hunter.posY;
        for (int i = 0; i < 400 && hunter.state != 4; i++) {
            Phone.press(Game.CONFIRM);
            Phone.frames(2);
        }
        assertEquals(4, hunter.state);
        assertEquals(26, hunter.getAnim());
        assertFalse(hunter.canBeTargeted());
        int away = Sprite.distanceBetween(hunter.posX, hunter.posY, Game.hero.posX, Game.hero.posY);
        Phone.frames(10);
        int health = hunter.counters[2];
        Phone.frames(20);
        assertTrue(Sprite.distanceBetween(hunter.posX, hunter.posY, Game.hero.posX, Game.hero.posY) > away + 40);
        // no regeneration revives it, and the blink of its last hit is over
        assertEquals(health, hunter.counters[2]);
        assertFalse(hunter.hasFlag(256));
        // while a boss is up every enemy loses 5 each 10 ticks
        Phone.level(1);
        Sprite.spawnBoss(200, 200);
        Enemy other = (Enemy) Sprite.getActorById(70);
        int before = other.counters[2];
        Phone.frames(20);
        assertEquals(before - 10, other.counters[2]);
    }

    @Test
    public void aBeatenBossFleesAndItsTimeEnds() throws Exception {
        Phone.start();
        Phone.level(1);
        Sprite.spawnBoss(200, 200);
        Sprite.boss.counters[2] = 0;
        Phone.frames(2);
        assertEquals(4, Sprite.mainBoss.state);
        assertTrue(Game.isBossActive());
        Phone.frames(30);
        assertFalse(Game.isBossActive());
        // the level's timer no longer runs against the hero
        assertFalse(Game.timerActive);
    }

    @Test
    public void anAttackInAScriptRunsOutAndHaltsItForThePause() throws Exception {
        Phone.start();
        Phone.level(0);
        Sprite.getActorById(60).release();
        Enemy guard = (Enemy) Sprite.getActorById(61);
        guard.action = new ScriptPlayer();
        guard.action.startScript(ScriptPlayer.findIndex(20), null);
        guard.action.play();
        Phone.frames(2);
        // the script's strike has 5 ticks of its attack time left
        guard.playAnim(7);
        guard.counters[3] = 5;
        Phone.frames(6);
        assertTrue(guard.action.paused);
        assertEquals(56, guard.getAnim());
        assertTrue(guard.counters[4] > 0);
    }

    @Test
    public void aDeathInsideAnEnemysScriptRestartsTheLevel() throws Exception {
        Phone.start();
        Phone.level(0);
        Sprite guard = Sprite.getActorById(61);
        guard.action = new ScriptPlayer();
        guard.action.startScript(ScriptPlayer.findIndex(21), null);
        guard.action.play();
        Game.hero.health = 0;
        Phone.frames(2);
        assertEquals(2, Game.lives);
        assertEquals(Hero.maxHealth, Game.hero.health);
    }

    @Test
    public void mapEntriesKeepFiveHundredFirstIdWinsAndClear() {
        MapEntry.clearAll();
        short[] rec = new short[14];
        for (int i = 0; i < 501; i++) {
            rec[1] = (short) (i == 500 ? 7 : i % 250);
            rec[5] = (short) i;
            MapEntry.loadEntry(rec);
        }
        assertEquals(500, MapEntry.entryCount);
        assertEquals(7, MapEntry.findById(7).state);
        MapEntry.clearAll();
        assertEquals(0, MapEntry.entryCount);
        assertNull(MapEntry.findById(7));
        assertNull(MapEntry.entries[0]);
    }
}
