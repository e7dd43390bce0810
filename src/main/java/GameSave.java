/**
 * Keeps two kinds of saved data: a 12-byte persistent record and an in-memory checkpoint. The
 * record holds the two option flags in bytes 2 and 3, a best level per slot at 5+slot, a current
 * level per slot at 8+slot and the chosen slot in byte 11. saveCheckpoint copies camera, player,
 * hero counters and level units into stateValues and entityBuffer, or only the boss fields when in
 * arena mode. restoreCheckpoint reloads the level and writes those values back, and resetState
 * discards them. loadRecord must run before readByte and writeByte have any effect.
 */
public final class GameSave {
    /**
     * Null until loadRecord runs; readByte, writeByte and clearRecord do nothing while it is null.
     */
    private static byte[] recordBuffer;
    static int stage;
    static int bonus;
    static int restoreCount;
    static int savedMode;
    static int slot;
    /**
     * Back-layer animation taken at the last normal-mode checkpoint, passed to setAnimation with
     * -1 on restore; it stays -1 until such a checkpoint.
     */
    private static int savedCount = -1;
    /**
     * Timer value put back into Game.timer on restore; a checkpoint taken while the timer is 0
     * keeps the earlier value.
     */
    private static int savedLevel;
    static boolean stateSaved;
    /**
     * Checkpoint values: camera in 0 to 2, player motion and position in 3 to 8, twin player in 9
     * to 14, hero counters and modes in 16 to 29, progress in 30.
     */
    private static int[] stateValues;
    private static int[] fieldSnapshot;
    static int[] entityBuffer;
    private static int entityCount;

    private static void loadRecord() {
        recordBuffer = Game.readRecord("MC4M");
        // A missing record or one of any other length is replaced by a zeroed 12-byte record and
        // written back, so offsets 0 to 11 are always in range afterwards.
        if (recordBuffer != null && recordBuffer.length == 12) {
            return;
        }
        recordBuffer = new byte[12];
        Game.writeRecord("MC4M", recordBuffer);
    }

    // record write helper
    private static void saveRecord() {
        Game.writeRecord("MC4M", recordBuffer);
    }

    public static int readByte(int offset) {
        if (recordBuffer == null) {
            // A -1 result means the record was never loaded; loadFlags treats it as false because
            // it is not 1.
            return -1;
        }
        return Game.getByte(recordBuffer, offset);
    }

    public static void writeByte(int offset, int b) {
        if (recordBuffer == null) {
            return;
        }
        Game.setByte(recordBuffer, offset, (byte)b);
    }

    public static void saveFlags() {
        // Each option is stored as 1 or 0 and the whole 12-byte buffer is written at once.
        writeByte(3, Game.secondOption ? 1 : 0);
        writeByte(2, Game.firstOption ? 1 : 0);
        saveRecord();
    }

    public static void loadFlags() {
        loadRecord();
        Game.firstOption = readByte(2) == 1;
        Game.secondOption = readByte(3) == 1;
    }

    public static void saveSlot() {
        // With slot 0, 1 or 2 the best-level bytes 5 to 7 and current-level bytes 8 to 10 do not
        // overlap each other or the slot byte 11.
        writeByte(8 + slot, Game.currentLevel);
        // The best level only grows: a stored best of 7 and a current level of 4 leaves 7, while a
        // current level of 9 stores 9.
        writeByte(5 + slot, Game.max(Game.currentLevel, readByte(5 + slot)));
        writeByte(11, slot);
        saveRecord();
    }

    public static void loadSlot() {
        loadRecord();
        // On a freshly zeroed record this gives slot 0 and current level 0.
        slot = readByte(11);
        Game.currentLevel = readByte(8 + slot);
    }

    // clears the record buffer and stores it
    public static void clearRecord() {
        if (recordBuffer == null) {
            return;
        }
        for (int i = 0; i < 12; i++) {
            recordBuffer[i] = 0;
        }
        // A failing write is swallowed, so the in-memory buffer is zeroed even if the stored
        // record is not.
        try {
            Game.writeRecord("MC4M", recordBuffer);
        } catch (Exception e) {
            /* ignore */
        }
    }

    // snapshot of the current state as a checkpoint
    public static void saveCheckpoint() {
        // Arena checkpoints save only the boss, and only while a boss fight is active; the
        // snapshot array is allocated once and reused.
        if (Game.isArenaMode()) {
            if (Game.isBossActive()) {
                if (fieldSnapshot == null) {
                    fieldSnapshot = new int[4];
                }
                // With no boss the snapshot keeps its earlier values, or zeros if just allocated.
                if (Sprite.boss != null) {
                    fieldSnapshot[0] = Sprite.boss.depth;
                    fieldSnapshot[1] = Sprite.boss.state;
                    fieldSnapshot[2] = Sprite.boss.stats[11];
                    fieldSnapshot[3] = Sprite.boss.counters[2];
                }
            }
        } else {
            if (Game.hasLevelTimer() && Game.timer != 0) {
                savedLevel = Game.timer;
            }
            // Records are keyed by id in slot 0. entityBuffer is not allocated in this
            // class and must hold eight ints per unit. Slots 3 to 5 are written only for kinds 15
            // and 104, and slot 7 only for kind 1005. Other units leave stale values there, which
            // the restore reads only for those same kinds.
            entityCount = 0;
            int idx = 0;
            // eight values per stored unit
            for (int i = 0; i < Sprite.unitCount; i++) {
                Sprite unit = Sprite.units[i];
                // Skipped units get no record, so restoreCheckpoint finds no id match for them and
                // releases them.
                if (unit.kind == Sprite.KIND_SHOT) continue;
                if (unit.hasFlag(131072)) continue;
                if (unit.isCarrying() && unit.health == 0) continue;
                entityBuffer[idx] = unit.id;
                entityBuffer[idx + 1] = unit.posX;
                entityBuffer[idx + 2] = unit.posY;
                entityBuffer[idx + 6] = unit.flags;
                if (unit.kind == 15 || unit.kind == 104) {
                    if (unit.animation != null) {
                        entityBuffer[idx + 3] = unit.state;
                        entityBuffer[idx + 4] = unit.getAnim();
                        entityBuffer[idx + 5] = unit.getIndex();
                    }
                }
                if (unit.kind == 1005) {
                    entityBuffer[idx + 7] = unit.stats[4];
                }
                // entityCount is the number of stored records; idx is always entityCount times 8.
                entityCount++;
                idx += 8;
            }
            savedCount = (Sprite.backLayer == null) ? 0 : Sprite.backLayer.getAnim();
        }
        // The array outlives one checkpoint, so in arena mode values from an earlier normal-mode
        // checkpoint are kept unless they are zero.
        if (stateValues == null) {
            stateValues = new int[31];
        }
        if (!Game.isArenaMode()) {
            stateValues[0] = Game.cameraX;
            stateValues[1] = Game.cameraY;
            stateValues[2] = Game.cameraLimit;
            stateValues[3] = Sprite.player.dx;
            stateValues[4] = Sprite.player.dy;
            stateValues[5] = Sprite.player.ammo3;
            stateValues[6] = Sprite.player.posX;
            stateValues[7] = Sprite.player.posY;
            stateValues[8] = Sprite.player.depth;
            stateValues[15] = Sprite.player.health;
            stateValues[16] = Sprite.player.getAnim();
            stateValues[17] = Sprite.player.flags;
            stateValues[18] = stage;
            stateValues[19] = bonus;
            stateValues[21] = Hero.vehicleType;
            stateValues[20] = savedMode;
            stateValues[23] = Hero.currentMode2;
            stateValues[24] = Game.hero.counters[55];
            stateValues[25] = Game.hero.counters[56];
            stateValues[28] = Hero.previousMode;
            stateValues[26] = Game.hero.counters[53];
            stateValues[27] = Game.hero.counters[54];
            stateValues[22] = Sprite.player.counters[27];
            stateValues[29] = Game.pendingEvent;
        } else {
            // only fill in values that are not set yet
            if (stateValues[2] == 0) stateValues[2] = Game.cameraLimit;
            if (stateValues[7] == 0) stateValues[7] = Sprite.player.posY;
            if (stateValues[8] == 0) stateValues[8] = Sprite.player.depth;
            if (stateValues[17] == 0) stateValues[17] = Sprite.player.flags;
        }
        // Progress is stored in both modes.
        stateValues[30] = Game.progress;
        stateSaved = true;
    }

    public static void restoreCheckpoint() {
        // Nothing happens until saveCheckpoint has run; resetState clears this flag again.
        if (!stateSaved) return;
        if (Game.isArenaMode()) {
            // Bit 4 makes the next resetState clear just that bit and return, so the checkpoint
            // survives the reset that follows a restore.
            Game.stateFlags |= 4;
            Sprite.dirty2 = false;
            Sprite.banner = null;
            Sprite.alertLevel = 15;
            Game.setPhase(0);
            Game.resetScene();
            if (Game.hero != null) Game.hero.release();
            Sprite.player = null;
            Game.hero = null;
            Sprite.resetGame();
            if (Game.levelData != null) {
                Game.unloadLevel();
                Game.loadLevel(Game.levelData, 0);
            }
            if (stateValues != null) {
                Game.hero.depth = stateValues[8];
            }
            // Kind 96 units with stats[6] of 5 or 11 that lie behind the saved depth lose flag 64.
            // Behind means a smaller depth when not reversed and a larger one when reversed.
            for (int i = 0; i < Sprite.unitCount; i++) {
                Sprite u = Sprite.units[i];
                if (u != null && u.kind == 96) {
                    if (Game.isReversed()) {
                        if (Game.hero.depth < u.depth && u.stats[6] == 5) u.clearFlags(64);
                        if (Game.hero.depth < u.depth && u.stats[6] == 11) u.clearFlags(64);
                    } else {
                        if (Game.hero.depth > u.depth && u.stats[6] == 5) u.clearFlags(64);
                        if (Game.hero.depth > u.depth && u.stats[6] == 11) u.clearFlags(64);
                    }
                }
            }
            Game.spawnPlayer();
            if (stateValues != null) {
                Game.cameraLimit = stateValues[2];
                // The hero is placed at a fixed X of toFixed(120); only Y and depth come from the
                // checkpoint.
                Game.hero.posX = Game.toFixed(120);
                Game.hero.posY = stateValues[7];
                Game.hero.depth = stateValues[8];
                // Reversed play gives 1000 health and a speed of minus toFixed(4); otherwise 3000
                // health and plus toFixed(4).
                if (Game.isReversed()) {
                    Hero.maxHealth = 1000;
                } else {
                    Hero.maxHealth = 3000;
                }
                Game.hero.health = Hero.maxHealth;
                Game.hero.flags = stateValues[17];
                if (Game.isReversed()) {
                    Game.hero.setMode2(10);
                    Game.hero.counters[4] = 1;
                } else {
                    Game.hero.counters[10] = 33;
                    Game.hero.setMode2(1);
                }
                Game.baseSpeed = (Game.speed = Game.isReversed() ? -Game.toFixed(4) : Game.toFixed(4));
                // The hero starts moving at the same speed stored in baseSpeed and speed.
                Game.hero.ammo3 = Game.speed;
            }
            Game.refreshView();
            restoreCount++;
            return;
        }
        // With no saved values the level is not reloaded and the code goes straight to spawning
        // the player.
        if (stateValues != null) {
            Sprite.resetGame();
            Game.unloadLevel();
            Game.loadLevel(Game.levelData, 0);
            // Each unit of the reloaded level is matched to a saved record by id, and the
            // first match wins. The search is linear, so the cost is units times saved records.
            for (int i = 0; i < Sprite.unitCount; i++) {
                boolean matched = false;
                Sprite unit = Sprite.units[i];
                int j = 0;
                int idx = 0;
                while (j < entityCount) {
                    if (unit.id == entityBuffer[idx]) {
                        unit.posX = entityBuffer[idx + 1];
                        unit.posY = entityBuffer[idx + 2];
                        unit.flags = entityBuffer[idx + 6];
                        if (unit.kind == 15 || unit.kind == 104) {
                            if (unit.animation != null) {
                                unit.state = entityBuffer[idx + 3];
                                unit.setAnimation(entityBuffer[idx + 4], entityBuffer[idx + 5]);
                            }
                        }
                        if (unit.kind == 1005) {
                            // The cast to short wraps any saved value outside the short range.
                            unit.stats[4] = (short) entityBuffer[idx + 7];
                        }
                        if (unit.isCarrying()) {
                            unit.clearFlags(64);
                        }
                        matched = true;
                        break;
                    }
                    j++;
                    idx += 8;
                }
                // Targets are cleared on every unit, matched or not, so no unit keeps pointing at
                // one that was released.
                unit.target = null;
                if (!matched) {
                    unit.release();
                }
            }
            Game.cameraX = stateValues[0];
            Game.cameraY = stateValues[1];
            Game.cameraLimit = stateValues[2];
            Sprite.player.dx = stateValues[3];
            Sprite.player.dy = stateValues[4];
            Sprite.player.ammo3 = stateValues[5];
            Sprite.player.posX = stateValues[6];
            Sprite.player.posY = stateValues[7];
            Sprite.player.depth = stateValues[8];
            Sprite twinPlayer;
            if (Game.isArenaMode() && (twinPlayer = Sprite.getActorById(Sprite.player.stats[13])) != null) {
                twinPlayer.dx = stateValues[9];
                twinPlayer.dy = stateValues[10];
                twinPlayer.ammo3 = stateValues[11];
                twinPlayer.posX = stateValues[12];
                twinPlayer.posY = stateValues[13];
                twinPlayer.depth = stateValues[14];
            }
            // Health is refilled to the maximum rather than taken from the saved index 15.
            Sprite.player.health = Hero.maxHealth;
            Sprite.player.setAnimation(stateValues[16], 1);
            Hero.hasKey = false;
            stage = stateValues[18];
            bonus = stateValues[19];
            savedMode = stateValues[20];
            Hero.vehicleType = stateValues[21];
            Hero.currentMode2 = stateValues[23];
            Game.hero.counters[55] = stateValues[24];
            Game.hero.counters[56] = stateValues[25];
            Hero.previousMode = stateValues[28];
            Game.hero.counters[53] = stateValues[26];
            Game.hero.counters[54] = stateValues[27];
            Game.hero.counters[27] = stateValues[22];
            Game.pendingEvent = stateValues[29];
            Game.progress = stateValues[30];
        }
        Game.stateFlags |= 4;
        if (Game.isArenaMode()) {
            Game.startLevel(stateValues != null);
        } else {
            Game.spawnPlayer();
        }
        // After the player is placed, the back layer goes back to its saved animation and the view
        // is refreshed.
        Sprite.player.drawPart(100);
        if (Sprite.backLayer != null) {
            Sprite.backLayer.setAnimation(savedCount, -1);
        }
        // When toScreenX of bounds2 returns 0, the player is moved one step.
        if (Sprite.player.toScreenX(Sprite.player.bounds2, false) == 0) {
            Sprite.player.moveStep();
        }
        Game.refreshView();
        restoreCount++;
        // Entity slots 0 to 4 are reset on each restore.
        for (int i = 0; i < 5; i++) {
            Entity.resetSlot(i);
        }
        // The timer is restored from savedLevel with its tick count zeroed and is switched on only
        // for a positive value.
        if (Game.hasLevelTimer()) {
            Game.timerTicks = 0;
            if ((Game.timer = savedLevel) > 0) {
                Game.timerActive = true;
            }
        }
        // -1 means no pending event; the value is cleared after the jump so the script runs once
        // per restore.
        if (Game.pendingEvent != -1) {
            Game.jumpToScript(Game.pendingEvent);
            Game.pendingEvent = -1;
        }
    }

    // true if a checkpoint exists
    static boolean hasState() {
        return stateSaved;
    }

    // clears the checkpoint state and counts the attempt (bit 0x40 resets the count)
    static void resetState() {
        // Set by restoreCheckpoint; consuming the bit here keeps the checkpoint and the counters
        // unchanged for this one call.
        if ((Game.stateFlags & 4) != 0) {
            Game.stateFlags &= ~4;
            return;
        }
        // Bit 6 set: the count drops to 0 and the bit is cleared; otherwise a reset after 2
        // restores gives 3.
        if ((Game.stateFlags & 1 << 6) != 0) {
            Game.stateFlags &= ~(1 << 6);
            restoreCount = 0;
        } else {
            restoreCount++;
        }
        savedMode = (bonus = 0);
        stage = 0;
        // With stateSaved false, restoreCheckpoint does nothing until a new checkpoint is saved.
        stateSaved = false;
        stateValues = null;
        fieldSnapshot = null;
        Game.timer = 0;
    }

    // restores the boss snapshot
    public static void restoreSnapshot() {
        // fieldSnapshot comes from a saveCheckpoint made during a boss fight; a checkpoint taken
        // before the boss came has none, and the boss stays fresh.
        if (!Game.isBossActive() || Sprite.boss == null || fieldSnapshot == null) {
            return;
        }
        // Snapshot index 2 goes back to stats[11] and index 3 to counters[2], matching the order
        // used when saving.
        Sprite.boss.depth = fieldSnapshot[0];
        Sprite.boss.state = fieldSnapshot[1];
        Sprite.boss.counters[2] = fieldSnapshot[3];
        Sprite.boss.stats[11] = (short) fieldSnapshot[2];
        // The boss is always put into animation 10 with flags 960 and counters[14] set to 1,
        // whatever state it was saved in.
        Sprite.boss.setAnimation(10, -1);
        Sprite.boss.setFlags(960);
        Sprite.boss.counters[14] = 1;
    }
}
