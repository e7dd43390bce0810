import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The record MC4M (options, slot, best level) and the checkpoint of GameSave, as the game uses them. */
public class SaveTest {

    private static void key(int bits) {
        Phone.press(bits);
        Phone.frames(1);
        Phone.up(bits);
    }

    /** A fresh record of twelve zero bytes in the store and in GameSave. */
    private static void clearStore() {
        Game.writeRecord("MC4M", new byte[3]);
        GameSave.loadFlags();
        GameSave.loadSlot();
    }

    /** The menu flips the music option alone; the store keeps it for the next start. */
    @Test
    public void anOptionSurvivesReopen() throws Exception {
        Phone.start();
        clearStore();
        Game.firstOption = false;
        Game.secondOption = false;
        Phone.level(0);
        key(1 << Game.KEY_SOFT2);
        assertEquals(0, Game.menuLine);
        key(1 << Game.KEY_DOWN);
        key(Game.CONFIRM);
        key(1 << Game.KEY_SOFT2);
        assertEquals(-1, Game.menuLine);
        byte[] r = Game.readRecord("MC4M");
        assertEquals(1, r[2]);
        assertEquals(0, r[3]);
        // as at the next start of the game
        Game.firstOption = false;
        GameSave.loadFlags();
        assertTrue(Game.firstOption);
        assertFalse(Game.secondOption);
        clearStore();
    }

    /** The top pad leads to level 1, which the store keeps; a new game clears it, not the options. */
    @Test
    public void progressSurvivesReopenUntilANewGame() throws Exception {
        Phone.start();
        clearStore();
        Phone.level(0);
        // the hero steps on the pad at the top (script 300: the next level)
        Game.hero.posX = 220 << 8;
        Game.hero.posY = 30 << 8;
        Phone.frames(3);
        assertEquals(1, Game.currentLevel);
        assertTrue(Game.isArenaMode());
        RecordStore rs = RecordStore.openRecordStore("MC4M", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(12, r.length);
        assertEquals(1, r[5]);
        assertEquals(1, r[8]);
        Game.currentLevel = 0;
        GameSave.loadSlot();
        assertEquals(1, Game.currentLevel);
        // new game: level 0 and a cleared slot, the options stay
        Game.secondOption = true;
        GameSave.saveFlags();
        Game.menuLine = 3;
        key(Game.CONFIRM);
        assertEquals(0, Game.currentLevel);
        r = Game.readRecord("MC4M");
        assertEquals(0, r[5] | r[8]);
        assertEquals(1, r[3]);
        clearStore();
    }

    @Test
    public void bestLevelKeptAndWrongLengthReplaced() throws Exception {
        Phone.start();
        clearStore();
        GameSave.writeByte(5, 7);
        Game.currentLevel = 1;
        GameSave.saveSlot();
        byte[] r = Game.readRecord("MC4M");
        assertEquals(7, r[5]);
        assertEquals(1, r[8]);

        Game.writeRecord("MC4M", new byte[] {1, 1, 1, 1, 1});
        GameSave.loadFlags();
        assertFalse(Game.firstOption || Game.secondOption);
        assertArrayEquals(new byte[12], Game.readRecord("MC4M"));
    }

    @Test
    public void deathWithoutCheckpointRestartsLevel() throws Exception {
        Phone.start();
        Phone.level(0);
        assertFalse(GameSave.hasState());
        Game.hero.posX += 40 << 8;
        int count = GameSave.restoreCount;
        GameSave.restoreCheckpoint();
        assertEquals(count, GameSave.restoreCount);
        assertEquals(Game.startX + (40 << 8), Game.hero.posX);

        Game.hero.health = 0;
        Phone.frames(1);
        assertEquals(2, Game.lives);
        assertEquals(Game.startX, Game.hero.posX);
        assertEquals(Hero.maxHealth, Game.hero.health);
        assertFalse(GameSave.hasState());
    }

    /** Hero, guards and camera go back to the checkpoint; a unit skipped on save is released. */
    @Test
    public void checkpointRestoresUnitsAndReleasesSkipped() throws Exception {
        Phone.start();
        Phone.level(0);
        Sprite guard = Sprite.getActorById(60);
        Game.hero.posY -= 200 << 8;
        guard.posX = 300 << 8;
        Sprite.getActorById(61).setFlags(131072);
        Phone.frames(1);
        int heroX = Game.hero.posX;
        int heroY = Game.hero.posY;
        int guardX = Sprite.getActorById(60).posX;
        int guardY = Sprite.getActorById(60).posY;
        int camY = Game.cameraY;
        Game.checkpoint();
        assertTrue(GameSave.hasState());

        Game.hero.posY += 150 << 8;
        guard.posX = 60 << 8;
        Phone.frames(1);
        assertNotEquals(camY, Game.cameraY);
        Game.hero.health = 0;
        Phone.frames(1);
        assertEquals(2, Game.lives);
        assertNotSame(guard, Sprite.getActorById(60));
        assertEquals(guardX, Sprite.getActorById(60).posX);
        assertEquals(guardY, Sprite.getActorById(60).posY);
        assertNull(Sprite.getActorById(61));
        assertEquals(heroX, Game.hero.posX);
        assertEquals(heroY, Game.hero.posY);
        assertEquals(Hero.maxHealth, Game.hero.health);
        assertEquals(camY, Game.cameraY);
        // the restore keeps its checkpoint; the next level start resets it
        assertTrue(GameSave.hasState());
        Game.nextRound();
        assertFalse(GameSave.hasState());
    }

    /** The arena comes back from its start: hero at full health and speed, timer, boss snapshot. */
    @Test
    public void arenaRestore() throws Exception {
        Phone.start();
        Game.currentLevel = 1;
        Game.lives = 3;
        Game.menuLine = -1;
        Game.startLevel(false);
        for (int i = 0; i < 200 && !GameSave.hasState(); i++) {
            Phone.press(Game.CONFIRM);
            Phone.frames(1);
        }
        assertTrue(GameSave.hasState());
        assertNotNull(Sprite.boss);
        int bossHealth = Sprite.boss.counters[2];

        Game.speed = 0;
        Game.hero.posX += 50 << 8;
        Game.timer = 5000;
        Game.hero.health = 0;
        Phone.frames(1);
        assertEquals(2, Game.lives);
        assertEquals(120 << 8, Game.hero.posX);
        assertEquals(Game.startY, Game.hero.posY);
        assertEquals(3000, Game.hero.health);
        assertEquals(4 << 8, Game.speed);
        assertEquals(4 << 8, Game.hero.ammo3);
        assertTrue(Game.timer > 119000);
        assertTrue(Game.timerActive);
        // the script runs again and the boss comes back from the snapshot
        for (int i = 0; i < 200 && Sprite.boss == null; i++) {
            Phone.press(Game.CONFIRM);
            Phone.frames(1);
        }
        assertNotNull(Sprite.boss);
        // its health from the snapshot, less the boss time's drain of its first frame
        assertEquals(bossHealth - 5, Sprite.boss.counters[2]);
        assertEquals(1, Sprite.boss.counters[14]);
        assertTrue(Sprite.boss.hasFlag(960));
        // and shots hurt the hero again
        Sprite.boss.spawnUnitAt(Game.hero, Game.hero.posX, Game.hero.posY, 0, 1);
        Phone.frames(1);
        assertTrue(Game.hero.health < Hero.maxHealth);
    }

    /** A checkpoint taken before the boss came: the boss comes fresh, and after a death again. */
    @Test
    public void checkpointBeforeTheBoss() throws Exception {
        Phone.start();
        Phone.level(1);
        Game.checkpoint();
        Sprite.spawnBoss(200, 200);
        assertEquals(Sprite.boss.counters[10], Sprite.boss.counters[2]);
        Game.hero.health = 0;
        Phone.frames(1);
        assertEquals(2, Game.lives);
        for (int i = 0; i < 200 && Sprite.boss == null; i++) {
            Phone.press(Game.CONFIRM);
            Phone.frames(1);
        }
        // fresh, less the drain of its first frame
        assertEquals(Sprite.boss.counters[10] - 5, Sprite.boss.counters[2]);
    }

    @Test
    public void resetStateBits() throws Exception {
        Phone.start();
        Phone.level(0);
        Game.checkpoint();
        // bit 4 (set by a restore): the next reset only clears it
        Game.stateFlags |= 4;
        GameSave.resetState();
        assertTrue(GameSave.hasState());
        assertEquals(0, Game.stateFlags & 4);
        int count = GameSave.restoreCount;
        GameSave.resetState();
        assertFalse(GameSave.hasState());
        assertEquals(count + 1, GameSave.restoreCount);
        // bit 0x40 sets the count back to 0
        Game.stateFlags |= 0x40;
        GameSave.resetState();
        assertEquals(0, GameSave.restoreCount);
        assertEquals(0, Game.stateFlags & 0x40);
    }
}
