/**
 * Plays one animation (a slot of a sheet) at a screen position: the panel frames, prompts and the
 * overlays of the HUD.
 */
final class Entity {
    Font sheet;
    int x;
    int y;
    private int slot = -1;
    private int loops;
    private int frame;
    private int time;

    Entity(Font sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Plays slot a; l < 0 loops for ever, otherwise it plays l times. It starts from its first frame
     * only when the slot or the loop count changes, so that a slot set every frame runs on.
     */
    void setSlot(int a, int l) {
        if (a != this.slot || l != this.loops) {
            this.frame = 0;
            this.time = 0;
        }
        this.slot = a;
        this.loops = l;
    }

    int getIndex() {
        return this.slot;
    }

    /** Changes the slot but keeps the running frame; -1 shows nothing. */
    void select(int a) {
        this.slot = a;
    }

    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void show() {
        if (this.slot >= 0 && this.frame >= 0 && this.sheet != null) {
            this.sheet.drawFrame(Game.graphics, this.slot, this.frame, this.x, this.y, 255);
        }
    }

    void setFrame(int f) {
        this.frame = f;
    }

    void update(int dt) {
        if (this.slot < 0 || this.frame < 0 || this.sheet == null) {
            return;
        }
        this.time += dt;
        while (this.time >= this.sheet.frameTime) {
            this.time -= this.sheet.frameTime;
            if (this.frame < this.sheet.frames - 1) {
                this.frame++;
            } else if (this.loops != 1) {
                // the last run stops on its last frame
                this.frame = 0;
                if (this.loops > 1) {
                    this.loops--;
                }
            }
        }
    }

    /** Restarts the HUD overlay i. */
    static void resetSlot(int i) {
        Entity e = Sprite.overlays[i];
        if (e != null) {
            e.frame = 0;
            e.time = 0;
        }
    }
}
