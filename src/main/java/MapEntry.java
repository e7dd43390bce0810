/**
 * Holds map entries in a static table of up to 500, each built from a short array with x and y
 * shifted left by 8, so the upper bits give the tile. findById scans only the filled part of the
 * table and returns the first matching id. clearAll empties the table. Entries can be chained
 * through next, which release unlinks down the whole chain.
 */
public final class MapEntry {
    public int type;
    public int id;
    public int state;
    public int scriptId;
    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public int param;
    public int param2;
    public MapEntry next;
    public int linkIndex;
    static int entryCount;
    static MapEntry[] entries = new MapEntry[500];

    public MapEntry() {
        this.x = -1;
        this.y = -1;
        this.state = -1;
        this.linkIndex = -1;
        this.next = null;
    }

    public MapEntry(int x, int y) {
        this.x = x;
        this.y = y;
        this.state = -1;
        this.linkIndex = -1;
        this.next = null;
    }

    public final boolean isSameTile(MapEntry entry) {
        // Shifting by 8 drops the fine offset: x values 0x0350 and 0x03FF both fall on tile 3.
        return (this.x >> 8) == (entry.x >> 8) && (this.y >> 8) == (entry.y >> 8);
    }

    public final void release() {
        if (this.next != null) {
            this.next.release();
            this.next = null;
        }
    }

    static MapEntry findById(int id) {
        if (entryCount <= 0) {
            return null;
        }
        for (int i = 0; i < entryCount; ++i) {
            if (entries[i].id == id) {
                return entries[i];
            }
        }
        return null;
    }

    public static void loadEntry(short[] data) {
        // Once 500 entries are held, further entries are dropped without notice.
        if (entryCount >= 500) {
            return;
        }
        MapEntry entry = new MapEntry();
        entry.x = data[2] << 8;
        entry.y = data[3] << 8;
        entry.id = data[1];
        entry.type = data[4];
        entry.state = data[5];
        entry.scriptId = data[6];
        entry.kind = data[8];
        entry.height = data[10];
        entry.width = data[9];
        entry.param = data[12];
        entry.param2 = data[13];
        entries[entryCount++] = entry;
    }

    public static void clearAll() {
        // Only the filled slots are nulled, and the count goes back to 0 so that new loads start
        // at index 0.
        for (int i = 0; i < entryCount; ++i) {
            entries[i] = null;
        }
        entryCount = 0;
    }
}
