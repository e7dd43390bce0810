import javax.microedition.lcdui.Graphics;

/**
 * The tile map of the level: 16-pixel tiles holding a code each. Codes 1, 10, 19, ... are floor
 * that can be walked; the others (6 wall, 15 ...) block, and 0 lies outside the map.
 */
final class Screen {
    static final int TILE = 16;
    static int cols;
    static int rows;
    static byte[] tiles = new byte[0];

    static int getMapWidth(int layer) {
        return cols * TILE;
    }

    static int getMapHeight() {
        return rows * TILE;
    }

    /** The tile code at a point in pixels. */
    static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= cols * TILE || py >= rows * TILE) {
            return 0;
        }
        return tiles[(py / TILE) * cols + px / TILE];
    }

    static boolean isFloor(int code) {
        return (code - 1) % 9 == 0;
    }

    /** Draws the tiles in view; camera in fixed point. */
    static void draw(Graphics g, int camX, int camY) {
        int ox = camX >> 8;
        int oy = camY >> 8;
        for (int r = Math.max(0, oy / TILE); r < rows && r * TILE - oy < 320; r++) {
            for (int c = Math.max(0, ox / TILE); c < cols && c * TILE - ox < 240; c++) {
                int code = tiles[r * cols + c];
                // the map mirrors with the actors
                int x = Game.mirrorMode ? 240 - TILE - (c * TILE - ox) : c * TILE - ox;
                g.setColor(isFloor(code) ? ((r + c & 1) == 0 ? 0x3C6E3C : 0x377037) : code == 6 ? 0x707070 : 0x5A4632);
                g.fillRect(x, r * TILE - oy, TILE, TILE);
                if (!isFloor(code)) {
                    g.setColor(0x404040);
                    g.drawRect(x, r * TILE - oy, TILE - 1, TILE - 1);
                }
            }
        }
    }
}
