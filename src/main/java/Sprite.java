import javax.microedition.lcdui.Graphics;

/**
 * Every actor of the level: position (fixed point, 8 fraction bits, at the feet), bounds,
 * animation on its sheet, state, stats and counters. The statics hold the unit list and the
 * helpers the actors share.
 */
class Sprite {
    // flags bits: 1 faces right, 64 and 192 picked or selected, 256 hurt, 0x80000 moved by a
    // script, DEAD released and swept from the list at the end of the frame
    static final int FACES_RIGHT = 1;
    static final int SCREEN_SPACE = 1 << 29;
    static final int DEAD = 1 << 30;
    // kinds of the units the game itself makes
    static final int KIND_SHOT = 7001;
    static final int KIND_EFFECT = 7002;
    static final int KIND_PICKUP = 7004;
    static final int KIND_METER = 43;

    // the length of a script tick in milliseconds, as ScriptPlayer paces it
    static int TICK_MS = 40;
    static Sprite[] units = new Sprite[96];
    static int unitCount;
    static Hero player;
    static Enemy firstEnemy;
    static short[] angleTable = {26};
    static int[] offsets = new int[2];
    static Entity[] overlays = new Entity[5];
    static MapEntry[] soundEffects = new MapEntry[8];
    static int alertLevel;
    static int bossPhase;
    static int cameraZ;
    static int cursor2;
    static int cursor3;
    static int focusIndex;
    static int globalFlags;
    static int spawnCount2;
    static boolean allowSkip;
    static boolean altMode;
    static boolean dirty2;
    static boolean freezeAll;
    static boolean isAutoPlay;
    static Sprite altSprite;
    static Sprite backLayer;
    static Sprite banner;
    static Enemy boss;
    static Sprite enemyActor;
    static Sprite goalActor;
    static Sprite itemActor;
    static Sprite heroActor;
    static Sprite focusActor;
    static Sprite focusActor2;
    static Sprite mainBoss;
    static Sprite specialActor;
    // script time in percent, and the view shift of command 3/3 in fixed point
    private static int scale = 100;
    static int shiftX;
    static int shiftY;

    int posX;
    int posY;
    int dx;
    int dy;
    int state;
    int pending = -1;
    int health = 100;
    int kind;
    int type;
    int flags = FACES_RIGHT;
    int id;
    int ammo3;
    int depth;
    int lastAnim;
    int stateFlags;
    int zOrder;
    int cursorX;
    int list;
    int width = 16;
    int height = 24;
    int[] counters = new int[64];
    int[] bounds = new int[4];
    int[] bounds2 = new int[4];
    int[] actionBounds = new int[9];
    short[] stats = new short[24];
    ScriptPlayer action;
    ChoiceMenu textBox;
    Font font;
    Entity attachment;
    Sprite effect;
    Entity animation;
    Sprite target;
    Sprite attackTarget;
    Sprite linked;
    Sprite prev;
    MapEntry wayPoint;
    MapEntry path;
    int anim = -1;
    int frame;
    private int loops;
    private int animTime;
    private boolean finished;
    private boolean frameChanged;
    private int layer;
    private int part;
    private int border;
    private int destX;
    private int destY;

    // ---- the unit list ----

    /** Registers a unit in list l (0 the level's units, 2 the hero's companions). */
    static void addToList(Sprite s, int l) {
        s.list = l;
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == s) {
                return;
            }
        }
        if (unitCount == units.length) {
            Sprite[] bigger = new Sprite[unitCount * 2];
            System.arraycopy(units, 0, bigger, 0, unitCount);
            units = bigger;
        }
        units[unitCount++] = s;
        s.updateScreenPos();
    }

    /** Drops the units released this frame; the list keeps its order. */
    static void sweep() {
        int k = 0;
        for (int i = 0; i < unitCount; i++) {
            if ((units[i].flags & DEAD) == 0) {
                units[k++] = units[i];
            }
        }
        for (int i = k; i < unitCount; i++) {
            units[i] = null;
        }
        unitCount = k;
    }

    static Sprite getActorById(int id) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].id == id && (units[i].flags & DEAD) == 0) {
                return units[i];
            }
        }
        return null;
    }

    /** Releases every unit and forgets the level's actors. */
    static void resetGame() {
        for (int i = 0; i < unitCount; i++) {
            units[i].flags |= DEAD;
        }
        sweep();
        boss = null;
        mainBoss = null;
        firstEnemy = null;
        // the level's back layer, a band over the top of the view, and the alternate figure in the
        // corner: plain sprites on the screen that commands 2/6 and 1/22 animate
        backLayer = onScreen(120, 40, 240, 40);
        specialActor = null;
        altSprite = onScreen(216, 300, 24, 32);
        focusActor = null;
        focusActor2 = null;
        freezeAll = false;
    }

    /** A sprite of sheet 7 that stands on the screen, its feet at (x, y), outside the unit list. */
    private static Sprite onScreen(int x, int y, int w, int h) {
        Sprite s = new Sprite();
        s.font = Game.fonts[7];
        s.flags = SCREEN_SPACE;
        s.posX = x << 8;
        s.posY = y << 8;
        s.width = w;
        s.height = h;
        return s;
    }

    static void resetAll() {
        for (int i = 0; i < unitCount; i++) {
            units[i].target = null;
            units[i].resetCounters();
        }
    }

    // ---- geometry ----

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Distance in whole pixels between two fixed-point points. */
    static int distanceBetween(int x1, int y1, int x2, int y2) {
        long ddx = (x1 - x2) >> 8;
        long ddy = (y1 - y2) >> 8;
        return (int) Math.sqrt((double) (ddx * ddx + ddy * ddy));
    }

    /** Distance in fixed point between two entries. */
    static int distanceFixed(MapEntry a, MapEntry b) {
        long ddx = a.x - b.x;
        long ddy = a.y - b.y;
        return (int) Math.sqrt((double) (ddx * ddx + ddy * ddy));
    }

    static boolean isBetween(int x, int y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1;
    }

    /** Rectangles are {left, top, right, bottom}. */
    static boolean rectIntersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** True when a lies wholly inside b. */
    static boolean rectContains(int[] a, int[] b) {
        return a[0] >= b[0] && a[2] <= b[2] && a[1] >= b[1] && a[3] <= b[3];
    }

    static int indexOfShort(int v, short[] t) {
        for (int i = 0; i < t.length; i++) {
            if (t[i] == v) {
                return i;
            }
        }
        return -1;
    }

    static boolean testFlag(int f, int b) {
        return (f & b) != 0;
    }

    static int toScreenY(int y, boolean b) {
        return Game.worldToScreenY(y);
    }

    int toScreenX(int x, boolean b) {
        return Game.worldToScreenX(x);
    }

    /** Bounds from the position and size; bounds2 is the reach around them; cursorX the screen x. */
    void updateScreenPos() {
        this.bounds[0] = this.posX - (this.width << 7);
        this.bounds[1] = this.posY - (this.height << 8);
        this.bounds[2] = this.posX + (this.width << 7);
        this.bounds[3] = this.posY;
        this.bounds2[0] = this.bounds[0] - 4096;
        this.bounds2[1] = this.bounds[1] - 4096;
        this.bounds2[2] = this.bounds[2] + 4096;
        this.bounds2[3] = this.bounds[3] + 4096;
        this.cursorX = this.toScreenX(this.posX, true);
    }

    // ---- targets ----

    /** Beaten or gone; an enemy keeps its health in counters[2]. */
    static boolean isCaptureReady(Sprite s) {
        return (s instanceof Enemy ? s.counters[2] : s.health) <= 0 || (s.flags & DEAD) != 0;
    }

    boolean canBeTargeted() {
        return !isCaptureReady(this) && this.kind < KIND_SHOT && this.kind != KIND_METER;
    }

    /** The nearest unit that s may attack: any live actor that is not an enemy. */
    static Sprite findNearest(Sprite s) {
        Sprite best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < unitCount; i++) {
            Sprite u = units[i];
            if (u == s || u instanceof Enemy || !u.canBeTargeted() || u.list != 0 || u.type != 0) {
                continue;
            }
            int d = distanceBetween(u.posX, u.posY, s.posX, s.posY);
            if (d < bestDistance) {
                bestDistance = d;
                best = u;
            }
        }
        return best;
    }

    /** Picks the enemy, item (type 11) and goal (type 12) nearest to the hero; the hero stands in. */
    static void rankTargets() {
        heroActor = player;
        enemyActor = player;
        itemActor = player;
        goalActor = player;
        int[] best = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        for (int i = 0; i < unitCount; i++) {
            Sprite u = units[i];
            int slot = u instanceof Enemy ? 0 : u.type == 11 ? 1 : u.type == 12 ? 2 : -1;
            int d;
            if (slot < 0 || player == null || (d = distanceBetween(u.posX, u.posY, player.posX, player.posY)) >= best[slot]) {
                continue;
            }
            best[slot] = d;
            if (slot == 0) {
                enemyActor = u;
            } else if (slot == 1) {
                itemActor = u;
            } else {
                goalActor = u;
            }
        }
    }

    // ---- flags, state ----

    void setFlags(int f) {
        this.flags |= f;
    }

    void clearFlags(int f) {
        this.flags &= ~f;
    }

    boolean hasFlag(int f) {
        return (this.flags & f) != 0;
    }

    boolean facesRight() {
        return (this.flags & FACES_RIGHT) != 0;
    }

    void setFacing(boolean left) {
        if (left) {
            this.flags &= ~FACES_RIGHT;
        } else {
            this.flags |= FACES_RIGHT;
        }
    }

    void setState(int s) {
        this.state = s;
    }

    int getKind() {
        return this.kind;
    }

    boolean isCarrying() {
        return this.linked != null;
    }

    boolean isControllable() {
        return this == player;
    }

    boolean isFlying() {
        return (this.flags & 0x1000) != 0;
    }

    boolean isSwimming() {
        return (this.flags & 0x2000) != 0;
    }

    void handleCommand(int k) {
        this.state = k;
    }

    void handleActionKey(int k) {
        this.setAnimation(k, -1);
    }

    void markAttacked() {
        this.setFlags(256);
    }

    void endInteraction() {
        this.clearFlags(192);
    }

    void beginSpecial() {
        this.setAnimation(this.anim, -1);
    }

    void endSpecial() {
        this.setAnimation(0, -1);
    }

    /** Brings actor id to this one's side. */
    void summon(int id) {
        Sprite u = getActorById(id);
        if (u != null) {
            u.posX = this.posX + (this.facesRight() ? 8192 : -8192);
            u.posY = this.posY;
            u.clearFlags(DEAD);
            u.updateScreenPos();
        }
    }

    static void setFlagValue(int bit, int value) {
        if (value != 0) {
            globalFlags |= 1 << bit;
        } else {
            globalFlags &= ~(1 << bit);
        }
    }

    static int getScale() {
        return scale;
    }

    static void setScale(int s) {
        scale = s;
    }

    static void setScaleShift(int x, int y) {
        shiftX = x;
        shiftY = y;
    }

    static void initEffects(int n) {
        soundEffects = new MapEntry[n];
    }

    // ---- animation ----

    /**
     * Plays animation a; loop below zero repeats it, otherwise it plays once. The same animation
     * keeps running unless it has finished.
     */
    void setAnimation(int a, int loop) {
        if (a != this.anim || this.finished) {
            this.anim = a;
            this.frame = 0;
            this.animTime = 0;
            this.finished = false;
        }
        this.loops = loop;
    }

    void playAnim(int a) {
        this.setAnimation(a, -1);
    }

    void resetPose() {
        this.resetCounters();
        this.setAnimation(0, -1);
    }

    int getAnim() {
        return this.anim;
    }

    int getIndex() {
        return this.frame;
    }

    /** The frame drawn round the body, in pixels (Enemy.draw asks for 3). */
    void setFrame(int f) {
        this.border = f;
    }

    int frameCount() {
        return this.font == null ? 1 : this.font.frames;
    }

    boolean isAnimFinished() {
        return this.finished;
    }

    /**
     * Advances the animation by dt milliseconds. The flee animation (26) carries the actor away
     * from the hero over floor tiles.
     */
    void animate(int dt) {
        this.frameChanged = false;
        if (this.anim == 26 && player != null) {
            int x = this.posX + (this.posX < player.posX ? -768 : 768);
            int y = this.posY + (this.posY < player.posY ? -768 : 768);
            if (Screen.isFloor(Screen.tileAt(x >> 8, this.posY >> 8))) {
                this.posX = x;
            }
            if (Screen.isFloor(Screen.tileAt(this.posX >> 8, y >> 8))) {
                this.posY = y;
            }
        }
        if (this.font == null || this.finished) {
            return;
        }
        this.animTime += dt;
        while (this.animTime >= this.font.frameTime) {
            this.animTime -= this.font.frameTime;
            this.frameChanged = true;
            if (this.frame < this.font.frames - 1) {
                this.frame++;
            } else if (this.loops < 0) {
                this.frame = 0;
            } else {
                this.finished = true;
                return;
            }
        }
    }

    void setLayer(int l) {
        this.layer = l & 3;
    }

    int getLayer() {
        return this.layer;
    }

    /** Parts to draw at the next draw: 2 the mark of a speaker. */
    void drawPart(int p) {
        this.part |= p;
    }

    void selectAction() {
        if (this.isAnimFinished()) {
            this.setAnimation(0, -1);
        }
    }

    /** The hit point of this frame, turned to the facing, in offsets. */
    boolean findHitPoint(int i, int f) {
        if (this.font == null || this.font.getAnchor(f, i, offsets) == null) {
            return false;
        }
        if (!this.facesRight()) {
            offsets[0] = -offsets[0];
        }
        return true;
    }

    /** An attack lands on the middle frame of its animation, once per run. */
    boolean attackLands(int i) {
        return this.frameChanged && this.frame == this.frameCount() / 2 && this.findHitPoint(i, this.frame);
    }

    // ---- movement ----

    void move() {
        this.posX += this.dx;
        this.posY += this.dy;
    }

    void getCurrentTile() {
        this.actionBounds[8] = Screen.tileAt(this.posX >> 8, this.posY >> 8);
    }

    void moveTo(int x, int y) {
        this.destX = x;
        this.destY = y;
    }

    /** Stops: no velocity and no walk goal. */
    void resetCounters() {
        this.dx = 0;
        this.dy = 0;
        this.destX = this.posX;
        this.destY = this.posY;
    }

    /**
     * One step of sp toward a point, facing it; true once there (the position lands on it).
     */
    boolean moveTowards(int x, int y, int sp) {
        int ddx = x - this.posX;
        int ddy = y - this.posY;
        if (ddx != 0) {
            this.setFacing(ddx < 0);
        }
        this.posX += ddx > sp ? sp : ddx < -sp ? -sp : ddx;
        this.posY += ddy > sp ? sp : ddy < -sp ? -sp : ddy;
        return this.posX == x && this.posY == y;
    }

    /**
     * Walks toward the next node of the path, else toward the waypoint; true on
     * arrival, or at once when there is nowhere to go.
     */
    boolean advanceWaypoint(int sp) {
        MapEntry n = this.path != null ? this.path.next : null;
        if (n == null) {
            this.path = null;
            n = this.wayPoint;
        }
        if (n == null) {
            return true;
        }
        if (!this.moveTowards(n.x, n.y, sp)) {
            return false;
        }
        if (n == this.wayPoint) {
            return true;
        }
        // the reached node becomes the head of the rest of the path
        this.path.next = null;
        this.path = n;
        return n.next == null && this.wayPoint == null;
    }

    void clearPath() {
        if (this.path != null) {
            this.path.release();
        }
        this.path = null;
    }

    void setPath(MapEntry e) {
        this.clearPath();
        this.wayPoint = e;
    }

    /**
     * A path over floor tiles from (sx, sy) to (tx, ty), found breadth first; path holds
     * it as a chain of tile centres from the start, or null when none leads there.
     */
    void findPath(int sx, int sy, int tx, int ty) {
        this.clearPath();
        int cols = Screen.cols;
        int rows = Screen.rows;
        int start = (sy >> 12) * cols + (sx >> 12);
        int goal = (ty >> 12) * cols + (tx >> 12);
        if (start < 0 || goal < 0 || start >= cols * rows || goal >= cols * rows) {
            return;
        }
        int[] from = new int[cols * rows];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int[] queue = new int[cols * rows];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        from[start] = start;
        while (head < tail && from[goal] < 0) {
            int t = queue[head++];
            for (int d = 0; d < 4; d++) {
                int c = t % cols + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int r = t / cols + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int n = r * cols + c;
                if (c < 0 || r < 0 || c >= cols || r >= rows || from[n] >= 0 || !Screen.isFloor(Screen.tiles[n])) {
                    continue;
                }
                from[n] = t;
                queue[tail++] = n;
            }
        }
        if (from[goal] < 0) {
            return;
        }
        MapEntry chain = null;
        for (int t = goal; ; t = from[t]) {
            MapEntry e = new MapEntry(((t % cols) << 12) + 2048, ((t / cols) << 12) + 2048);
            e.next = chain;
            chain = e;
            if (t == start) {
                break;
            }
        }
        this.path = chain;
    }

    // ---- actors of the game's own ----

    static Sprite make(Font f, int kind, int x, int y, int a, int loop) {
        Sprite s = new Sprite();
        s.font = f;
        s.kind = kind;
        s.posX = x;
        s.posY = y;
        s.setAnimation(a, loop);
        addToList(s, 0);
        return s;
    }

    /** An effect on the screen at (x, y) pixels, anim a of sheet f, run once. */
    static void createSprite(int x, int y, int a, int f, int e) {
        make(Game.fonts[f % Game.fonts.length], KIND_EFFECT, Game.cameraX + (x << 8), Game.cameraY + (y << 8), a, 1);
    }

    static void spawnEffect(int a, int x, int y) {
        make(Game.fonts[4], KIND_EFFECT, x << 8, y << 8, a, 1);
    }

    void createEffect() {
        this.effect = make(Game.fonts[4], KIND_EFFECT, this.posX + offsets[0], this.posY + offsets[1], 99, 1);
    }

    static void sortKey(Sprite e) {
        e.zOrder = 1;
    }

    /** A unit of the game's own, e.g. the power meter of op 111. */
    static Sprite createUnit(int x, int y, int kind, int id, int a, int w, int h) {
        Sprite s = make(Game.fonts[4], kind, x, y, a, -1);
        s.zOrder = 2;
        s.id = id;
        s.width = w / 10;
        s.height = h / 10;
        return s;
    }

    /** n pickups around the hero; each heals the hero when touched. */
    static void spawnPickup(int n) {
        for (int i = 0; i < n && player != null; i++) {
            Sprite s = make(Game.fonts[4], KIND_PICKUP, player.posX + (Game.randomRange(-48, 48) << 8),
                    player.posY + (Game.randomRange(-48, 48) << 8), 98, -1);
            s.width = 8;
            s.height = 8;
        }
    }

    static void spawnAt(int x, int y) {
        short[] rec = {1, 0, (short) (x >> 8), (short) (y >> 8), 0, -1, 1, 3, 0, 16, 24, 0, 0, 0};
        Enemy.createActor(3, 0, rec);
    }

    static void spawnBoss(int x, int y) {
        short[] rec = {1, 900, (short) (x >> 8), (short) (y >> 8), 0, -1, 1, 7, 0, 24, 32, 0, 0, 0};
        boss = (Enemy) Enemy.createActor(7, 0, rec);
        mainBoss = boss;
        // a fight restarted after a restore takes the boss from the checkpoint's snapshot
        if (GameSave.restoreCount > 0 && GameSave.hasState()) {
            GameSave.restoreSnapshot();
        }
    }

    /** A shot from here toward t (or straight ahead) that takes damage from what it hits. */
    void shoot(Sprite t, int x, int y, int damage) {
        Sprite s = make(Game.fonts[4], KIND_SHOT, x, y, 97, -1);
        s.width = 6;
        s.height = 6;
        s.target = t;
        s.prev = this;
        s.ammo3 = damage;
        s.moveTo(t != null ? t.posX : x + (this.facesRight() ? 40960 : -40960), t != null ? t.posY : y);
    }

    void spawnUnitAt(Sprite t, int x, int y, int z, int d) {
        this.shoot(t, x, y, 25);
    }

    void spawnUnit(Sprite t, int x, int y, int z, int a, int b, int c, int d, int e, int f) {
        this.shoot(t, x, y, a);
    }

    void launchUnit(Sprite t, int x, int y, int a, int b, int c, int d, int e, int f) {
        this.shoot(t, x, y, d);
    }

    // ---- the hero's follower: the prompt of a timed action ----

    /**
     * Shows follower kind k at (x, y); fresh replaces the one there, otherwise a follower of
     * another kind changes to k and one of the same kind runs on. Always true.
     */
    boolean followTarget(int k, int x, int y, int loop, boolean fresh) {
        if (this.attackTarget != null && fresh) {
            this.clearFollower();
        }
        if (this.attackTarget == null) {
            this.attackTarget = new Sprite();
            this.attackTarget.font = Game.fonts[4];
            this.attackTarget.width = 20;
            this.attackTarget.height = 20;
            // prompts show over the actors
            this.attackTarget.zOrder = 2;
            // in a cutscene op 101 puts a fresh prompt in the middle of the screen; the other ops
            // give places in the world
            this.attackTarget.flags = Game.isCutscene() && fresh ? SCREEN_SPACE | FACES_RIGHT : FACES_RIGHT;
        }
        Sprite f = this.attackTarget;
        f.posX = x;
        f.posY = y;
        f.moveTo(x, y);
        if (f.kind != k) {
            f.kind = k;
            f.anim = -1;
        }
        f.setAnimation(k, loop);
        return true;
    }

    /** Puts the follower on screen, pushed (flag 32) and linked to this actor. */
    void pushFollower() {
        if (this.attackTarget != null) {
            this.attackTarget.setFlags(32);
            this.linked = this.attackTarget;
            addToList(this.attackTarget, 1);
        }
    }

    void stopFollower() {
        if (this.attackTarget != null) {
            this.attackTarget.resetCounters();
            this.attackTarget.finished = true;
        }
    }

    void clearFollower() {
        if (this.attackTarget != null) {
            if (this.linked == this.attackTarget) {
                this.linked = null;
            }
            this.attackTarget.release();
            this.attackTarget = null;
        }
    }

    void moveToward(int k, int x, int y) {
        this.followTarget(k, x, y, -1, true);
        this.attackTarget.clearFlags(SCREEN_SPACE);
        this.pushFollower();
    }

    void release() {
        this.flags |= DEAD;
        this.clearPath();
        this.action = null;
        if (this == boss) {
            boss = null;
            // the boss beaten, its time is over: the level's timer stops
            Game.timerActive = false;
        }
        if (this == mainBoss) {
            mainBoss = null;
        }
    }

    /**
     * Takes a level record: [1] id, [2] [3] place in pixels, [4] type, [5] first waypoint id, [6]
     * chases the hero when not 0, [8] kind, [9] [10] size, [11] alpha, [12] walks its waypoints
     * only, [13] row of the difficulty table; sheet i draws it.
     */
    void loadFromData(int i, short[] f) {
        this.id = f[1];
        this.posX = f[2] << 8;
        this.posY = f[3] << 8;
        this.type = f[4];
        this.kind = f[8];
        this.width = f[9] > 0 ? f[9] : 16;
        this.height = f[10] > 0 ? f[10] : 24;
        this.stats[10] = f[11];
        this.stats[11] = 0;
        this.stats[12] = f[12];
        this.stats[13] = f[13];
        this.counters[9] = f[6];
        this.counters[10] = Enemy.difficultyTable[f[13]][0];
        this.counters[2] = this.counters[10];
        this.font = Game.fonts[i & 7];
        this.wayPoint = f[5] >= 0 ? MapEntry.findById(f[5]) : null;
        this.setAnimation(0, -1);
        this.resetCounters();
        this.updateScreenPos();
    }

    // ---- each frame ----

    /** Runs the actor's own script and its animation for a frame. */
    final void runAction() {
        if (this.action != null) {
            this.action.update(Game.frameDelta);
            if (this.action != null && this.action.isFinished()) {
                this.action = null;
            }
        }
        this.animate(Game.frameDelta);
    }

    /** Logic of a plain actor: its script, its walk, and the behaviour of the game's own kinds. */
    void update() {
        this.runAction();
        switch (this.kind) {
            case KIND_SHOT:
                if (this.target != null) {
                    this.moveTo(this.target.posX, this.target.posY - (this.target.height << 7));
                }
                if (this.target != null && rectIntersects(this.bounds, this.target.bounds)) {
                    // an enemy keeps its health in counters[2] (an arena restore sets the hero's
                    // counters[10] too, so that is no sign of an enemy)
                    if (this.target instanceof Enemy) {
                        this.target.counters[2] -= this.ammo3;
                    } else {
                        this.target.health -= this.ammo3;
                    }
                    this.target.setFlags(256);
                    this.release();
                } else if (this.moveTowards(this.destX, this.destY, 2048)) {
                    this.release();
                }
                break;
            case KIND_EFFECT:
                if (this.isAnimFinished()) {
                    this.release();
                }
                break;
            case KIND_PICKUP:
                if (player != null && rectIntersects(this.bounds, player.bounds)) {
                    player.health = Math.min(Hero.maxHealth, player.health + 100);
                    this.release();
                }
                break;
            case KIND_METER:
                // the power falls by itself and the confirm key pushes it up
                this.stats[14] -= 1;
                if (Game.isKeyPressed(Game.CONFIRM)) {
                    this.stats[14] += 12;
                }
                break;
            default:
                // a unit that a script track moved stays where the track put it
                if (this.hasFlag(0x80000)) {
                    this.clearFlags(0x80000);
                    this.moveTo(this.posX, this.posY);
                }
                if (this.moveTowards(this.destX, this.destY, 1024)) {
                    this.dx = 0;
                }
        }
    }

    /** Draws the frame, its shadow and, while it talks, its mark. */
    void draw() {
        this.updateScreenPos();
        if ((this.flags & SCREEN_SPACE) == 0) {
            this.drawOval();
        }
        this.drawBody();
    }

    void drawOval() {
        Graphics g = Game.graphics;
        g.setColor(0x203020);
        g.fillArc(this.toScreenX(this.posX, true) - this.width / 2, Game.worldToScreenY(this.posY) - 3, this.width, 6, 0, 360);
    }

    void drawBody() {
        if (this.font == null) {
            return;
        }
        int x = this.toScreenX(this.posX, true);
        int y = Game.worldToScreenY(this.posY);
        if ((this.flags & SCREEN_SPACE) != 0) {
            x = this.posX >> 8;
            y = this.posY >> 8;
        }
        Graphics g = Game.graphics;
        int w = this.width;
        int h = this.height;
        int alpha = this.font.layerAlpha[this.layer];
        // a live actor blinks while hurt
        if (this.hasFlag(256) && (System.currentTimeMillis() & 128) != 0) {
            alpha = 96;
        }
        // a unit draws at its own size; the sheet's slots stay as they are
        this.font.drawBox(g, this.font.color, this.frame, x - w / 2, y - h, w, h, alpha);
        // the facing: an eye on the side it looks to
        g.setColor(0x000000);
        g.fillRect(x + (this.facesRight() ? w / 2 - 5 : -w / 2 + 2), y - h + 4, 3, 3);
        if (this.kind == KIND_METER) {
            g.setColor(0xFFFF00);
            g.fillRect(x - w / 2, y - h, w * Math.max(0, Math.min(100, this.stats[14])) / 100, h);
        }
        if (this.border > 0) {
            g.setColor(0x000000);
            g.drawRect(x - w / 2, y - h, w - 1, h - 1);
        }
        // a bubble marks its speaker each frame it draws, so the mark goes with the bubble
        if ((this.part & 2) != 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(x - w / 2 - 2, y - h - 2, w + 3, h + 3);
        }
        this.part = 0;
    }
}
