/**
 * Runs one enemy's per-tick behaviour and its drawing. update advances animation, then adjusts
 * health in counters[2] against the maximum in counters[10]. It then either drives a state machine
 * (0 roam or chase, 1 finish an animation and go back, 2 attack, 3 walk a path, 4 flee, 6 wait, 7
 * frozen) or advances the attached ScriptPlayer. After that it applies the checks for idling,
 * death and close range. setPhaseState keeps the previous state in pending, and state 1 uses it to
 * go back. Attack timing comes from the difficultyTable row chosen by stats[13]. The static
 * alerted flag is shared by every Enemy.
 */
final class Enemy extends Sprite {
    /**
     * Stays -1 until the state-0 hunter branch with counters[9] nonzero measures the distance to
     * the hero. The close-range check at the end of update also reads it.
     */
    private int playerDistance = -1;
    /**
     * Set from camera-bounds tests in state 0. It gates idle target handling and the close-range
     * check at the end of update.
     */
    private boolean sighted;
    /**
     * endWalk sets this, and state 1 skips updateState while it is set. stopMoving and several
     * state-0 branches clear it.
     */
    private boolean searching;
    /**
     * When true, state 0 locks onto the nearest sprite from Sprite.findNearest and attacks it.
     * When false, the hunter branch moves or stands relative to the hero instead.
     */
    boolean idle;
    /**
     * Read only in state 0. Together with hunting and no path, it makes the enemy look up a type-5
     * map entry to walk to. It is cleared there and by stopMoving.
     */
    boolean pursuing;
    /**
     * Needed along with pursuing for the type-5 lookup in state 0. endWalk and stopMoving clear
     * it.
     */
    boolean hunting;
    /**
     * Static, so one value is shared by all enemies. Hunters clear it when they finish a walk or
     * drop a script, and stopMoving(false) reads it to decide whether a hunter stays idle.
     */
    public static boolean alerted;
    /**
     * Loaded with 1000 when a hunter's health runs out, then reduced by Game.frameDelta each tick
     * in state 4. At or below zero the actor is released.
     */
    private int fleeTimer;
    /**
     * Counts the ticks between health changes and is reloaded to 10 after each change.
     */
    private int cooldown4;
    /**
     * updatePose sets 5120 for attack-pose animations and 12800 otherwise. 5120 picks the
     * alternate animation ids: 88 instead of 0, 5 instead of 2, 101 instead of 56, and
     * altTurnFrames instead of turnFrames.
     */
    int pose;
    
    // per-type values indexed by stats[13]: {max health, attack duration, pause after attacking}
    static int[][] difficultyTable = {
        {400, 100, 30},
        {400, 100, 30},
        {400, 100, 30}
    };

    /**
     * stopMoving(false) loads the attack timer and sets state 0 before the actor is added to
     * list 0.
     */
    public static Sprite createActor(int dataIndex, int variant, short[] mapFrames) {
        Enemy actor = new Enemy();
        // stopMoving reads stats[13] and writes counters, so the actor's data is loaded before it
        // is called.
        actor.loadFromData(dataIndex, mapFrames);
        actor.stopMoving(false);
        Sprite.addToList(actor, 0);
        return actor;
    }

    /**
     * update proceeds in four steps: animation, health upkeep, then the state machine or the
     * running script, and finally the shared checks. State 7 returns from the switch and skips
     * everything after it.
     */
    @Override
    final void update() {
        Enemy enemy = this;
        // An open, ready root menu freezes animation, but the logic below still runs.
        if (enemy.font != null && (Game.rootMenu == null || !Game.rootMenu.isReady())) {
            enemy.animate(Game.frameDelta);
            if (enemy.attachment != null) {
                enemy.attachment.update(Game.frameDelta);
            }
        }
        // Maximum health is filled in lazily from column 0 of the stats[13] row whenever it is not
        // positive. Every row shown gives 400.
        if (enemy.counters[10] <= 0) {
            enemy.counters[10] = difficultyTable[enemy.stats[13]][0];
        }
        // Outside a boss fight, a hunter with health strictly between 0 and the maximum regains 1
        // point every 10 ticks. For example, 390 reaches 400 after 10 gains and then stops,
        // because 400 < 400 fails. Health at 0 never regenerates.
        if (!Game.isBossActive()) {
            if (enemy.cooldown4 > 0) {
                --enemy.cooldown4;
            }
            if (enemy.cooldown4 <= 0 && enemy.isHunter() && enemy.counters[2] > 0 && enemy.counters[2] < enemy.counters[10]) {
                enemy.cooldown4 = 10;
                ++enemy.counters[2];
            }
        }
        else {
            // During a boss fight every enemy loses 5 health every 10 ticks, hunter or not. 400
            // health needs 80 drains, roughly 800 ticks, after which a hunter flees through the
            // check near the end of update.
            if (enemy.cooldown4 > 0) {
                --enemy.cooldown4;
            }
            if (enemy.cooldown4 <= 0) {
                enemy.cooldown4 = 10;
                enemy.counters[2] -= 5;
            }
        }
        // The state machine runs when no script is attached, when the script is paused and the
        // pause counter counters[4] has run out, or when a hunter is in state 4, so fleeing
        // continues even with a script. Otherwise the script is advanced instead.
        if (enemy.action == null || (enemy.action.paused && enemy.counters[4] <= 0) || (enemy.isHunter() && enemy.state == 4)) {
            switch (enemy.state) {
                case 0: {
                    // isPausing() counts down counters[4] on each call. Because of the
                    // short-circuit, the pause only advances when stats[12] is 0.
                    if (!enemy.isHunter() || !enemy.isPausing()) {
                        if (enemy.pursuing) {
                            // Only with no current path: pursuing is dropped and the nearest
                            // type-5 entry is taken, with no reach test and no distance limit.
                            if (enemy.hunting && enemy.path == null) {
                                enemy.pursuing = false;
                                enemy.wayPoint = enemy.findTarget(5, true);
                                if (enemy.wayPoint != null) {
                                    // Within 10 of the entry the walk ends at once, which may
                                    // start the entry's script. Otherwise a path is built and the
                                    // enemy switches to state 3.
                                    if (Sprite.distanceBetween(enemy.posX, enemy.posY, enemy.wayPoint.x, enemy.wayPoint.y) < 10) {
                                        enemy.endWalk();
                                        break;
                                    }
                                    enemy.findPath(enemy.posX, enemy.posY, enemy.wayPoint.x, enemy.wayPoint.y);
                                    enemy.moveTo(enemy.wayPoint.x, enemy.wayPoint.y);
                                    enemy.setPhaseState(3);
                                }
                            }
                        }
                        else {
                            enemy.searching = false;
                        }
                        // For hunters with no path, counters[9] picks the mode. Zero only tests
                        // camera overlap; nonzero tracks the hero directly.
                        if (enemy.isHunter() && enemy.path == null) {
                            if (enemy.counters[9] == 0) {
                                // In this mode a visible, non-idle hunter picks a type-6 waypoint
                                // through updateState.
                                enemy.sighted = Sprite.rectIntersects(enemy.bounds, Game.cameraBounds);
                                if (enemy.counters[9] == 0 && !enemy.idle && enemy.sighted) {
                                    enemy.updateState();
                                }
                            }
                            else {
                                // This mode has three cases: fully inside the camera, outside it
                                // but within 260 of the hero, or farther away.
                                enemy.playerDistance = Sprite.distanceBetween(Game.hero.posX, Game.hero.posY, enemy.posX, enemy.posY);
                                enemy.sighted = Sprite.rectContains(enemy.bounds, Game.cameraBounds);
                                if (enemy.sighted) {
                                    // On screen, a finished animation is replaced by the standing
                                    // one, 88 in attack pose and 0 otherwise.
                                    if (enemy.isAnimFinished()) {
                                        if (enemy.pose == 5120) {
                                            enemy.transformCorners(88);
                                        }
                                        else {
                                            enemy.transformCorners(0);
                                        }
                                    }
                                    // An on-screen hunter keeps walking sideways at 1024 only
                                    // while it is already moving and at least 1024 from the hero
                                    // on x. Touching the hero stops it. For example, at x 0 with
                                    // the hero at 5000 it gets dx 1024 and setFacing(false).
                                    if (!enemy.idle && (enemy.dx != 0 || enemy.dy != 0) && Game.absValue(enemy.posX - Game.hero.posX) >= 1024) {
                                        if (Sprite.rectIntersects(enemy.bounds, Game.hero.bounds)) {
                                            enemy.dx = 0;
                                            enemy.dy = 0;
                                            if (enemy.pose == 5120) {
                                                enemy.transformCorners(88);
                                            }
                                            else {
                                                enemy.transformCorners(0);
                                            }
                                        }
                                        else {
                                            if (enemy.posX < Game.hero.posX) {
                                                enemy.dx = 1024;
                                                enemy.setFacing(false);
                                            }
                                            else {
                                                enemy.dx = -1024;
                                                enemy.setFacing(true);
                                            }
                                            enemy.transformCorners(2);
                                        }
                                    }
                                    else if (!enemy.idle) {
                                        if (enemy.pose == 5120) {
                                            enemy.transformCorners(88);
                                        }
                                        else {
                                            enemy.transformCorners(0);
                                        }
                                        enemy.dx = 0;
                                        enemy.dy = 0;
                                    }
                                }
                                else if (enemy.playerDistance <= 260) {
                                    enemy.searching = false;
                                    enemy.moveTo(Game.hero.posX, Game.hero.posY);
                                    // The walk animation restarts only if it is not already 2 or
                                    // 5, or has finished, so it is not reset every tick.
                                    if ((enemy.getAnim() != 2 && enemy.getAnim() != 5) || enemy.isAnimFinished()) {
                                        if (enemy.pose == 5120) {
                                            enemy.transformCorners(5);
                                        }
                                        else {
                                            enemy.transformCorners(2);
                                        }
                                    }
                                    if (Game.hero.dx != 0) {
                                        enemy.dx = Game.hero.dx;
                                    }
                                    else if (enemy.posX < Game.hero.posX) {
                                        enemy.dx = 2048;
                                    }
                                    else {
                                        enemy.dx = -2048;
                                    }
                                    if (Game.absValue(enemy.posY - Game.hero.posY) < 10240) {
                                        enemy.dy = 0;
                                    }
                                    else if (enemy.posY < Game.hero.posY) {
                                        enemy.dy = 1024;
                                    }
                                    else {
                                        enemy.dy = -1024;
                                    }
                                }
                                else {
                                    // Farther away, the enemy is placed 260 (240 + 20) to the
                                    // hero's side it was on, and y is clamped to within 10240. For
                                    // example, x 100 with the hero at 1000 becomes 740, and y 0
                                    // with the hero at 20000 becomes 9760.
                                    enemy.searching = false;
                                    enemy.moveTo(Game.hero.posX, Game.hero.posY);
                                    if (enemy.posX < Game.hero.posX) {
                                        enemy.posX = Game.hero.posX - 240 - 20;
                                    }
                                    else {
                                        enemy.posX = Game.hero.posX + 240 + 20;
                                    }
                                    if (Game.absValue(enemy.posY - Game.hero.posY) >= 10240) {
                                        if (enemy.posY < Game.hero.posY) {
                                            enemy.posY = Game.hero.posY - 10240;
                                        }
                                        else {
                                            enemy.posY = Game.hero.posY + 10240;
                                        }
                                    }
                                    enemy.dx = 0;
                                    enemy.dy = 0;
                                }
                                if (enemy.dx != 0 || enemy.dy != 0) {
                                    // trial step to inspect the tile reached; the position is restored afterwards
                                    int startX = enemy.posX;
                                    int startY = enemy.posY;
                                    int startDx = enemy.dx;
                                    int startDy = enemy.dy;
                                    // The checks below read actionBounds[8] after getCurrentTile
                                    // runs at the trial position.
                                    enemy.move();
                                    enemy.getCurrentTile();
                                    // Code 1 drops an attack pose back to 0. Codes where code - 6
                                    // is a multiple of 9, such as 6 or 15, switch to 5 unless the
                                    // animation is already an attack pose.
                                    if (enemy.actionBounds[8] == 1) {
                                        if (isAttackPose(enemy.getAnim())) {
                                            enemy.transformCorners(0);
                                        }
                                    }
                                    else if ((enemy.actionBounds[8] - 6) % 9 == 0 && !isAttackPose(enemy.getAnim())) {
                                        enemy.transformCorners(5);
                                    }
                                    // Each of the six tests holds exactly when code - 1 is a
                                    // multiple of 9, for example 1, 10 or 19. Codes 6 and 15 fail
                                    // all of them.
                                    boolean passable = (enemy.actionBounds[8] - 1) % 9 == 0 || (enemy.actionBounds[8] - 10) % 9 == 0 || (enemy.actionBounds[8] - 19) % 9 == 0 || (enemy.actionBounds[8] - 28) % 9 == 0 || (enemy.actionBounds[8] - 37) % 9 == 0 || (enemy.actionBounds[8] - 46) % 9 == 0;
                                    // When the trial tile fails the test, the velocity is
                                    // discarded. A path is then searched from the starting point
                                    // to the hero. If it has a next node, the enemy walks there in
                                    // state 3; otherwise it heads straight at the hero.
                                    if (!passable) {
                                        startDx = 0;
                                        startDy = 0;
                                        enemy.findPath(startX, startY, Game.hero.posX, Game.hero.posY);
                                        if (enemy.path != null && enemy.path.next != null) {
                                            enemy.moveTo(enemy.path.next.x, enemy.path.next.y);
                                            enemy.setPhaseState(3);
                                        }
                                        else {
                                            enemy.moveTo(Game.hero.posX, Game.hero.posY);
                                        }
                                    }
                                    // The position is restored so the trial step does not count.
                                    // The real move then uses either the kept velocity or zero
                                    // when the tile failed.
                                    enemy.posX = startX;
                                    enemy.posY = startY;
                                    enemy.dx = startDx;
                                    enemy.dy = startDy;
                                    enemy.move();
                                }
                            }
                            // State 3, entered above, ends this tick's state-0 work.
                            if (enemy.state == 3) {
                                break;
                            }
                            // An idle enemy drops a target that is capture-ready or not fully on
                            // camera, then looks for the nearest one. If there is none, it leaves
                            // idle and resumes a paused script with facing false and animation 0.
                            if (enemy.idle && enemy.target != null && (Sprite.isCaptureReady(enemy.target) || !Sprite.rectContains(enemy.target.bounds, Game.cameraBounds))) {
                                enemy.target = null;
                                enemy.target = Sprite.findNearest(enemy);
                                if (enemy.target == null) {
                                    enemy.idle = false;
                                    if (enemy.action != null && enemy.action.paused) {
                                        enemy.setFacing(false);
                                        enemy.setAnimation(0, 1);
                                        enemy.action.paused = false;
                                    }
                                }
                            }
                            // The target handling below runs only for an idle enemy that was
                            // sighted.
                            if (!enemy.idle || !enemy.sighted) {
                                break;
                            }
                            if (enemy.target == null) {
                                enemy.target = Sprite.findNearest(enemy);
                            }
                            if (enemy.target == null) {
                                enemy.idle = false;
                                if (enemy.pose == 5120) {
                                    enemy.playAnim(88);
                                }
                                else {
                                    enemy.playAnim(0);
                                }
                                if (enemy.action != null && enemy.action.paused) {
                                    enemy.setFacing(false);
                                    enemy.setAnimation(0, 1);
                                    enemy.action.paused = false;
                                }
                                break;
                            }
                            // If the target is already dead, the enemy switches to the nearest one
                            // and attacks it on a later tick.
                            if (enemy.target.health <= 0) {
                                enemy.target = null;
                                enemy.target = Sprite.findNearest(enemy);
                                break;
                            }
                            // moveStep turns to face the target, lands hits and counts the attack
                            // timer.
                            enemy.resetCounters();
                            enemy.moveStep();
                            break;
                        }
                        else {
                            // This branch runs when isPausing returned true for a hunter. It
                            // forces walk animation 2 and steps along the waypoint, ending the
                            // walk once advanceWaypoint returns true.
                            if (enemy.getAnim() != 2) {
                                enemy.transformCorners(2);
                            }
                            if (enemy.advanceWaypoint(2048)) {
                                enemy.endWalk();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    // Frozen: nothing else in update runs, including the health and flee checks.
                    return;
                }
                case 1: {
                    // pending holds the state before the last setPhaseState, and nothing in this
                    // case runs while that value is 1.
                    if (enemy.pending == 1) {
                        break;
                    }
                    // Holds the post-switch logic for 3 ticks; counters[8] is consumed near the
                    // end of update.
                    enemy.counters[8] = 3;
                    // Once the animation finishes, the one saved in lastAnim is played again.
                    if (enemy.isAnimFinished()) {
                        if (enemy.lastAnim >= 0) {
                            if (enemy.lastAnim == 86) {
                                enemy.transformCorners(0);
                            }
                            enemy.transformCorners(enemy.lastAnim);
                        }
                        // Non-hunters return straight to state 0.
                        if (!enemy.isHunter()) {
                            enemy.setPhaseState(0);
                            break;
                        }
                        // XOR with true negates the test. A hunter with no counters or no health
                        // starts fleeing: state 4, animation 26, and a fleeTimer of 1000.
                        if ((enemy.counters != null && enemy.counters[2] > 0) ^ true) {
                            enemy.setPhaseState(4);
                            enemy.transformCorners(26);
                            enemy.fleeTimer = 1000;
                            break;
                        }
                        // With no path, pending 0 and not searching, the hunter picks a type-6
                        // waypoint. It then returns to the state it came from. For example, coming
                        // from state 2, pending is 2, so the state becomes 2 again and pending
                        // becomes 1.
                        if (enemy.path == null && enemy.pending == 0 && !enemy.searching) {
                            enemy.updateState();
                        }
                        if (enemy.pending != -1) {
                            enemy.setPhaseState(enemy.pending);
                        }
                    }
                    break;
                }
                case 2: {
                    // Each tick, a hunter that is not pausing attacks through moveStep until its
                    // animation ends, then goes back to state 0.
                    if (enemy.isHunter() && !enemy.isPausing()) {
                        enemy.moveStep();
                        if (enemy.isAnimFinished()) {
                            enemy.setPhaseState(0);
                        }
                    }
                    break;
                }
                case 3: {
                    // Only hunters follow paths, so any other enemy drops to state 0.
                    if (!enemy.isHunter()) {
                        enemy.setPhaseState(0);
                        break;
                    }
                    if (enemy.getAnim() != 2 || enemy.isAnimFinished()) {
                        enemy.transformCorners(2);
                    }
                    // When advanceWaypoint returns true, the enemy stops and drops any script. If
                    // the waypoint has a script, that script is started, and wayPoint.state names
                    // the next entry by id, with a negative value ending the chain. Then it waits
                    // in state 6. Otherwise it follows the next path node, or with none calls
                    // resetCounters.
                    if (enemy.advanceWaypoint(2048)) {
                        enemy.stopMoving(true);
                        if (enemy.wayPoint != null && enemy.wayPoint.scriptId > 0) {
                            if (enemy.isHunter()) {
                                Enemy.alerted = false;
                            }
                            enemy.action = null;
                            enemy.action = new ScriptPlayer();
                            enemy.action.startScript(ScriptPlayer.findIndex(enemy.wayPoint.scriptId), null);
                            enemy.action.play();
                            if (enemy.wayPoint.state < 0) {
                                enemy.wayPoint = null;
                            }
                            else {
                                enemy.wayPoint = MapEntry.findById(enemy.wayPoint.state);
                            }
                        }
                        enemy.counters[0] = 5000;
                        enemy.setPhaseState(6);
                    }
                    else if (enemy.path != null && enemy.path.next != null) {
                        enemy.moveTo(enemy.path.next.x, enemy.path.next.y);
                    }
                    else {
                        enemy.resetCounters();
                    }
                    break;
                }
                case 4: {
                    // While a boss is active, sound 15 is played on every tick spent in state 4.
                    if (Game.isBossActive()) {
                        Game.playSfx(15);
                    }
                    if (enemy.isHunter()) {
                        // For example, with a frameDelta of 50 the 1000 loaded on death lasts 20
                        // ticks. Non-hunters stay in state 4 without being released.
                        enemy.fleeTimer -= Game.frameDelta;
                        // the flight over, the enemy is gone
                        if (enemy.fleeTimer <= 0) {
                            enemy.release();
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    // The 5000 loaded on arrival counts down by frame time while the enemy stands
                    // in animation 0. For example, 40 per tick gives 125 ticks before state 0.
                    enemy.resetCounters();
                    enemy.transformCorners(0);
                    enemy.counters[0] -= Game.frameDelta;
                    if (enemy.counters[0] <= 0) {
                        enemy.counters[0] = 0;
                        enemy.setPhaseState(0);
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            // With a script attached, stopMoving(false) only clears path, flags and velocity,
            // leaving timers and state alone.
            enemy.action.update(Game.frameDelta);
            enemy.stopMoving(false);
            int attacking;
            // Animations 6 to 23 count as attacking, so the enemy re-targets the nearest sprite
            // and steps its attack, which may pause the script.
            switch (enemy.getAnim()) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    attacking = 1;
                    break;
                default:
                    attacking = 0;
                    break;
            }
            if (attacking != 0) {
                enemy.target = Sprite.findNearest(enemy);
                enemy.moveStep();
            }
            // isPausing also counts counters[4] down. Once it returns false, a script paused by
            // moveStep resumes with facing false and animation 0.
            if (!enemy.isPausing() && enemy.action.paused) {
                enemy.setFacing(false);
                enemy.setAnimation(0, 1);
                enemy.action.paused = false;
            }
            // A finished animation is restarted so it loops while the script runs.
            if (enemy.isAnimFinished()) {
                enemy.setAnimation(enemy.getAnim(), 1);
            }
            // Once the script ends it is dropped, and the state machine takes over on the next
            // tick.
            if (enemy.action.isFinished()) {
                enemy.action = null;
            }
        }
        // The checks below are skipped while fleeing, and state 7 has already returned.
        if (enemy.state != 4) {
            // A hunter with no script and no pending game script counts ticks in animation 0. At
            // 150 it restarts that animation and the count starts again; any other animation
            // resets the count.
            if (enemy.action == null && Game.pendingScript == null && enemy.isHunter()) {
                if (enemy.getAnim() == 0) {
                    ++enemy.counters[5];
                    if (enemy.counters[5] >= 150) {
                        enemy.transformCorners(0);
                        enemy.counters[5] = 0;
                    }
                }
                else {
                    enemy.counters[5] = 0;
                }
            }
            // Non-hunters without a script stop here.
            if (!enemy.isHunter() && enemy.action == null) {
                return;
            }
            enemy.updatePose();
            // A hunter whose health has reached 0 starts fleeing here, the same way state 1 does.
            if (enemy.counters[2] <= 0 && enemy.isHunter()) {
                enemy.fleeTimer = 1000;
                enemy.transformCorners(26);
                enemy.setPhaseState(4);
                return;
            }
            int hitAnim;
            // Animations 72, 75 and 83 end the tick here.
            switch (enemy.getAnim()) {
                case 72:
                case 75:
                case 83:
                    hitAnim = 1;
                    break;
                default:
                    hitAnim = 0;
                    break;
            }
            if (hitAnim != 0) {
                return;
            }
            // State 1 reloads counters[8] with 3, so three ticks return here while it goes 3, 2,
            // 1, and the fourth tick gets past.
            if (enemy.counters[8] > 0) {
                --enemy.counters[8];
                return;
            }
            // Nothing more happens during state 1 or while a state-0 path is being walked.
            if (enemy.state == 1 || (enemy.state == 0 && enemy.path != null)) {
                return;
            }
            // A visible hunter with no script in state 0, with lives left and within 120 of the
            // hero, takes the hero's target and picks a waypoint. setPhaseState(0) then records
            // pending as 0.
            if (enemy.state == 0 && enemy.action == null && enemy.isHunter() && Game.lives > 0) {
                if (enemy.sighted && enemy.playerDistance <= 120) {
                    enemy.target = Game.hero.target;
                    enemy.updateState();
                    enemy.setPhaseState(0);
                }
            }
        }
    }

    /**
     * Finishes a walk. searching is set, which blocks updateState in state 1, and hunting and the
     * path are dropped. A waypoint with a script starts that script and moves along the waypoint
     * chain. Otherwise the enemy goes idle with no target, so state 0 looks for the nearest
     * sprite.
     */
    private void endWalk() {
        this.searching = true;
        this.hunting = false;
        if (this.isHunter()) {
            Enemy.alerted = false;
        }
        this.path = null;
        if (this.wayPoint != null && this.wayPoint.scriptId > 0) {
            if (this.isHunter()) {
                Enemy.alerted = false;
            }
            this.action = null;
            this.action = new ScriptPlayer();
            this.action.startScript(ScriptPlayer.findIndex(this.wayPoint.scriptId), null);
            this.action.play();
            if (this.wayPoint.state < 0) {
                this.wayPoint = null;
            }
            else {
                this.wayPoint = MapEntry.findById(this.wayPoint.state);
            }
        }
        else {
            this.idle = true;
            this.target = null;
        }
    }

    /**
     * Takes the nearest reachable type-6 entry within 15360. If there is none, if it lies within
     * 4, or if moveTowards returns true, the waypoint and path are cleared and the enemy goes idle
     * with no target. Otherwise it moves toward the entry.
     */
    private void updateState() {
        this.wayPoint = this.findTarget(6, false);
        if (this.wayPoint == null || Sprite.distanceBetween(this.posX, this.posY, this.wayPoint.x, this.wayPoint.y) <= 4 || this.moveTowards(this.wayPoint.x, this.wayPoint.y, 1024)) {
            this.wayPoint = null;
            this.clearPath();
            this.idle = true;
            this.target = null;
            return;
        }
        this.moveTo(this.wayPoint.x, this.wayPoint.y);
    }

    /**
     * True when stats[12] is 0: the enemy hunts the hero and fights; one with stats[12] set only
     * walks its waypoints.
     */
    private boolean isHunter() {
        return this.stats[12] == 0;
    }

    /**
     * Clears path and velocity in both modes. Passing false with no script running also restarts
     * the attack timer, ends any pause and returns to state 0, so a running script keeps its
     * timers and state. The enemy stays idle only when stats[12] is 0 and the shared alerted flag
     * is set.
     */
    private void stopMoving(final boolean dropScript) {
        this.path = null;
        this.searching = false;
        this.pursuing = false;
        this.hunting = false;
        this.counters[5] = 0;
        this.dx = 0;
        super.dy = 0;
        // With true and a script present, the script is stopped and dropped; hunters also clear
        // the shared alerted flag.
        if (dropScript && this.action != null) {
            this.action.stop();
            this.action = null;
            if (this.isHunter()) {
                Enemy.alerted = false;
            }
        }
        else if (!dropScript && this.action == null) {
            // Column 1 of the row reloads the attack timer, for example 100, and column 2 is used
            // later for the pause.
            this.counters[3] = difficultyTable[this.stats[13]][1];
            this.counters[4] = 0;
            if (this.isHunter() && Enemy.alerted) {
                this.idle = true;
            }
            else {
                this.target = null;
                this.idle = false;
            }
            this.setPhaseState(0);
        }
    }

    /**
     * In a game-over state the base drawing is used. Otherwise the body is drawn with its layer
     * from stats[11] and an alpha from stats[10], followed by a health bar during a boss fight.
     */
    @Override
    public final void draw() {
        if (Game.isGameOver()) {
            super.draw();
            return;
        }
        this.font.setRenderState(7);
        // In phase 10, an enemy that cannot be targeted is animated here and calls selectAction.
        if (Game.phase == 10 && !this.canBeTargeted() && this.font != null) {
            this.animate(Game.frameDelta);
            if (this.attachment != null) {
                this.attachment.update(Game.frameDelta);
            }
            this.selectAction();
        }
        if (this.attachment != null && !Game.paused) {
            // The attachment is placed 2560 above the top of the bounds and shown only when the
            // game is not paused.
            this.attachment.moveTo(this.toScreenX(this.posX, true), Sprite.toScreenY(this.bounds[1] - 2560, true));
            this.attachment.show();
        }
        if (this.effect != null) {
            Sprite.sortKey(this.effect);
        }
        if (Game.isSlowMotion()) {
            this.font.setRenderState(1);
        }
        this.updateScreenPos();
        this.setFrame(3);
        this.font.setFlag(true);
        this.setLayer(this.stats[11]);
        boolean opaque = false;
        // An alpha strictly between 0 and 255 moves the layer to depth - 1 and sets its alpha. The
        // layers are swapped back after drawing.
        if (this.stats[10] > 0 && this.stats[10] < 255) {
            opaque = true;
        }
        if (opaque) {
            this.font.swapLayers(this.getLayer(), this.font.getDepth() - 1);
            this.font.setLayerAlpha(this.getLayer(), this.stats[10]);
        }
        this.drawBody();
        // The oval is drawn only for animations not listed in Sprite.angleTable.
        if (Sprite.indexOfShort(this.getAnim(), Sprite.angleTable) == -1) {
            this.drawOval();
        }
        if (opaque) {
            this.font.swapLayers(this.font.getDepth() - 1, this.getLayer());
        }
        this.font.setFlag(false);
        this.font.setRenderState(-1);
        if (Game.isBossActive()) {
            Game.graphics.setColor(16777215);
            Game.drawBar(Game.graphics, Game.worldToScreenX(this.posX) - 12, Game.worldToScreenY(this.posY) - 60, 24, 4);
            Game.graphics.setColor(16711680);
            // The red fill is 22 * health / max wide. For example, 200 of 400 gives 11 inside the
            // 24-wide white frame.
            Game.drawBar(Game.graphics, Game.worldToScreenX(this.posX) - 12 + 1, Game.worldToScreenY(this.posY) - 60 + 1, 22 * this.counters[2] / this.counters[10], 2);
        }
    }

    /**
     * Scans MapEntry.entries linearly and stops at the first null. A candidate must match the type
     * and be either unchecked or reachable. A tie keeps the earlier index, because only a strictly
     * smaller distance replaces the best. For example, distances 300, 200, 200 pick index 1. The
     * 15360 limit applies only when obstacles are considered.
     */
    private MapEntry findTarget(final int targetType, final boolean ignoreObstacles) {
        int nearestIndex = -1;
        int nearestDistance = -1;
        // A temporary entry at the enemy's position lets distanceFixed compare two entries.
        final MapEntry targetEntry = new MapEntry(this.posX, this.posY);
        for (int i = 0; i < MapEntry.entries.length; ++i) {
            if (MapEntry.entries[i] == null) {
                break;
            }
            if (MapEntry.entries[i].type == targetType && (ignoreObstacles || this.canReach(MapEntry.entries[i].x, MapEntry.entries[i].y))) {
                final int currentDistance = Sprite.distanceFixed(MapEntry.entries[i], targetEntry);
                if (nearestDistance == -1) {
                    nearestDistance = currentDistance;
                    nearestIndex = i;
                }
                if (nearestDistance > currentDistance) {
                    nearestDistance = currentDistance;
                    nearestIndex = i;
                }
            }
        }
        if (nearestIndex == -1 || (!ignoreObstacles && nearestDistance > 15360)) {
            return null;
        }
        return MapEntry.entries[nearestIndex];
    }

    /**
     * The box passed to isBetween lies on one side of the point, 15360 wide and 15360 above and
     * below. With facesRight it is on the lower-x side, otherwise on the higher-x side.
     */
    public final boolean canReach(final int x, final int y) {
        // For example, with a point at x 20000 the box spans x 4640 to 20000 when facing right,
        // and 20000 to 35360 otherwise.
        if (this.facesRight()) {
            if (Sprite.isBetween(this.posX, this.posY, x - 15360, y - 15360, x, y + 15360)) {
                return true;
            }
        }
        else if (!this.facesRight() && Sprite.isBetween(this.posX, this.posY, x, y - 15360, x + 15360, y + 15360)) {
            return true;
        }
        return false;
    }

    /**
     * Animation ids treated as attack poses. updatePose maps them to pose 5120, and the tile check
     * in state 0 leaves them in place.
     */
    private static boolean isAttackPose(final int animId) {
        switch (animId) {
            case 3:
            case 5:
            case 15:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 101:
            case 148:
            case 156:
                return true;
            default:
                return false;
        }
    }

    private void updatePose() {
        if (isAttackPose(this.getAnim())) {
            this.pose = 5120;
            return;
        }
        this.pose = 12800;
    }

    /**
     * pending keeps the state being left. For example, calling with 1 from state 2 sets pending to
     * 2, which state 1 later returns to.
     */
    private void setPhaseState(final int state) {
        super.pending = super.state;
        super.state = state;
    }

    /**
     * While counters[4] is positive, each call counts it down and shows the rest animation, 101 in
     * attack pose and 56 otherwise. For example, 30 gives 30 true results, the last of which sets
     * state 0, and the 31st call returns false.
     */
    private boolean isPausing() {
        if (this.counters[4] > 0) {
            --this.counters[4];
            if (this.getAnim() != 56 && this.getAnim() != 101) {
                if (this.pose == 5120) {
                    this.transformCorners(101);
                }
                else {
                    this.transformCorners(56);
                }
            }
            if (this.counters[4] == 0) {
                this.setPhaseState(0);
            }
            else if (this.isAnimFinished()) {
                this.setAnimation(this.getAnim(), 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Faces and hits the target, then counts the attack timer. The facing index rounds the angle
     * to the nearest Hero.angleStep: (angle + step / 2) / step, wrapped by the table length.
     */
    private void moveStep() {
        this.drawPart(1);
        if (this.target == null) {
            switch (this.getAnim()) {
                case 7:
                case 16: {
                    if (this.facesRight()) {
                        break;
                    }
                    break;
                }
                case 14:
                case 23: {
                    if (this.facesRight()) {
                        break;
                    }
                    break;
                }
                default: {
                    if (this.facesRight()) {
                        break;
                    }
                    break;
                }
            }
        }
        else {
            this.moveTo(this.target.posX, this.target.posY);
            final int angle = Game.angleBetween(this.target.posX - this.posX, this.target.posY - this.posY);
            this.updatePose();
            if (this.pose == 5120) {
                this.transformCorners(Hero.altTurnFrames[(angle + (Hero.angleStep >> 1)) / Hero.angleStep % Hero.turnFrames.length]);
            }
            else {
                this.transformCorners(Hero.turnFrames[(angle + (Hero.angleStep >> 1)) / Hero.angleStep % Hero.turnFrames.length]);
            }
        }
        // A landing hit spawns a unit at posX + offsets[0]. The target is passed only if it lacks
        // flag 16384.
        if (this.attackLands(0)) {
            final int hitX = this.posX + Sprite.offsets[0];
            Sprite hitTarget = null;
            if (this.target != null && !this.target.hasFlag(16384)) {
                hitTarget = this.target;
            }
            this.spawnUnitAt(hitTarget, hitX, this.posY, -Sprite.offsets[1], 1);
            this.createEffect();
        }
        // The attack timer counts down only outside a pause. When it runs out, the animation is
        // saved for state 1, any script is paused, and both timers reload: for example, 100 attack
        // ticks followed by a 30-tick pause.
        if (this.counters[4] <= 0) {
            --this.counters[3];
            if (this.counters[3] <= 0) {
                this.lastAnim = this.getAnim();
                if (this.action != null) {
                    this.action.paused = true;
                }
                this.counters[3] = difficultyTable[this.stats[13]][1];
                this.counters[4] = difficultyTable[this.stats[13]][2];
            }
        }
    }

    /**
     * Stores the current animation in lastAnim so that state 1 can restore it later. Animation 86 is
     * never stored here, although moveStep can store it directly.
     */
    final void transformCorners(final int id) {
        // For example, calling with 0 while animation 2 plays stores 2 in lastAnim and then starts
        // 0.
        switch (this.getAnim()) {
            case 86: {
                break;
            }
            default: {
                this.lastAnim = this.getAnim();
                break;
            }
        }
        this.setAnimation(id, 1);
    }
}
