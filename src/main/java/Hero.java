/**
 * The player: walks with the arrow keys unless busy or input is locked, and attacks with the
 * confirm key.
 */
final class Hero extends Sprite {
    // attack animations by direction (right, down, left, up), 90 degrees a step
    static int[] turnFrames = {6, 7, 8, 9};
    static int[] altTurnFrames = {88, 89, 90, 91};
    static int angleStep = 90;
    static int maxHealth = 3000;
    static int currentMode2 = 1;
    static int previousMode;
    static int stance;
    static int vehicleType;
    static boolean hasKey;

    boolean waitingScript;
    boolean busy;
    Sprite selected2;
    Sprite pairedUnit;
    Sprite cameraY2;
    Sprite next;
    Object unitCount;
    // the unit put last in list C
    private Sprite lastInListC;
    // walked by the keys last frame
    private boolean walking;

    Hero() {
        this.width = 16;
        this.height = 26;
        this.health = maxHealth;
        this.font = Game.fonts[0];
        this.setAnimation(0, -1);
    }

    static void setTarget(Sprite s) {
        if (Sprite.player != null) {
            Sprite.player.target = s;
        }
    }

    void resumeFromScript() {
        this.waitingScript = false;
    }

    boolean isInteracting() {
        return this.selected2 != null;
    }

    void setMode2(int m) {
        previousMode = currentMode2;
        currentMode2 = m;
    }

    void faceTowardX(int x) {
        this.setFacing(x < this.posX);
    }

    void resetStance() {
        stance = 0;
    }

    /** The screen x of a rectangle's centre, or 0 when it is out of view. */
    int toScreenX(int[] r, boolean b) {
        if (!Sprite.rectIntersects(r, Game.cameraBounds)) {
            return 0;
        }
        return Game.worldToScreenX((r[0] + r[2]) / 2);
    }

    void updateOffset() {
        this.depth = this.posY;
        this.updateScreenPos();
    }

    /** Puts s in list C, chained to the unit put there before it. */
    void insertIntoListC(Sprite s) {
        Sprite.addToList(s, 2);
        s.prev = this.lastInListC;
        this.lastInListC = s;
    }

    /** Reads the keys into the hero's velocity and starts an attack on confirm. */
    void updateState() {
        this.dx = 0;
        this.dy = 0;
        if (this.busy || Game.inputLocked || Game.isCutscene() || this.health <= 0 || Game.script != null && Game.script.isRunning() && Game.script.waitForKey) {
            return;
        }
        // on an arena the hero runs at its speed
        int step = Game.isArenaMode() && this.ammo3 != 0 ? Game.absValue(this.ammo3) : 768;
        if (Game.isHeld(1 << Game.KEY_LEFT)) {
            this.dx = -step;
        } else if (Game.isHeld(1 << Game.KEY_RIGHT)) {
            this.dx = step;
        }
        if (Game.isHeld(1 << Game.KEY_UP)) {
            this.dy = -step;
        } else if (Game.isHeld(1 << Game.KEY_DOWN)) {
            this.dy = step;
        }
        if (Game.isKeyPressed(Game.CONFIRM)) {
            Sprite e = this.nearestEnemy();
            int angle = e == null ? (this.facesRight() ? 0 : 180) : Game.angleBetween(e.posX - this.posX, e.posY - this.posY);
            this.transformCorners(turnFrames[(angle + (angleStep >> 1)) / angleStep % turnFrames.length]);
            if (this.findHitPoint(0, 0)) {
                this.shoot(e != null && Sprite.distanceBetween(e.posX, e.posY, this.posX, this.posY) < 80 ? e : null, this.posX + Sprite.offsets[0], this.posY - 2560, 100);
            }
        }
    }

    private Sprite nearestEnemy() {
        Sprite best = null;
        for (int i = 0; i < Sprite.unitCount; i++) {
            Sprite u = Sprite.units[i];
            if (u instanceof Enemy && u.canBeTargeted() && (best == null || Sprite.distanceBetween(u.posX, u.posY, this.posX, this.posY) < Sprite.distanceBetween(best.posX, best.posY, this.posX, this.posY))) {
                best = u;
            }
        }
        return best;
    }

    /** One step by the velocity; blocked tiles and the map's edge stop it. */
    void moveStep() {
        int nx = this.posX + this.dx;
        int ny = this.posY + this.dy;
        if (Screen.isFloor(Screen.tileAt(nx >> 8, this.posY >> 8))) {
            this.posX = nx;
        }
        if (Screen.isFloor(Screen.tileAt(this.posX >> 8, ny >> 8))) {
            this.posY = ny;
        }
        if (this.dx != 0) {
            this.setFacing(this.dx < 0);
        }
        boolean moving = this.dx != 0 || this.dy != 0;
        // his own walk and strike end in the idle pose; an animation that a script set stays
        // until he walks
        if (this.anim >= 6 && this.anim <= 9 ? this.isAnimFinished() : moving || this.walking && this.anim == 2) {
            this.setAnimation(moving ? 2 : 0, -1);
        }
        this.walking = moving;
        this.updateOffset();
    }

    void transformCorners(int id) {
        this.setAnimation(id, 1);
    }

    void update() {
        this.runAction();
        this.updateState();
        this.moveStep();
    }
}
