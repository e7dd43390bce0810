import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet that can also write text. No art ships with the game, so a slot is a blank
 * placeholder: a frame of the slot's size in the sheet's colour. Text uses the phone's own font;
 * an escape such as "\\5" picks colour 5 of the current style and is not drawn.
 */
final class Font {
    // colours by style: 0 light text on dark boxes, 1 dark text on light bubbles
    private static final int[][] PALETTES = {
        {0xFFFFFF, 0xC0C0C0, 0xFF6060, 0x60FF60, 0x80A0FF, 0xFFFFFF, 0xFFE040, 0xFF80FF},
        {0x000000, 0x404040, 0xC00000, 0x008000, 0x0000C0, 0x000000, 0x806000, 0x800080}
    };
    private static final javax.microedition.lcdui.Font FACE = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL);
    private static int textWidth;

    int color;
    int frames = 4;
    int frameTime = 100;
    // slot geometry: size and the offset of the frame's top-left from the draw point
    int[] slotW = new int[16];
    int[] slotH = new int[16];
    int[] slotDx = new int[16];
    int[] slotDy = new int[16];
    // a slot's own colour (the panel's prompt and portraits); 0 takes the sheet's
    int[] slotColor = new int[16];
    int renderState = -1;
    boolean flag;
    int[] layerAlpha = {255, 255, 255, 255};
    private int style;

    Font(int color, int w, int h) {
        this.color = color;
        for (int i = 0; i < 16; i++) {
            this.setSlotSize(i, w, h, -w / 2, -h);
        }
    }

    void setSlotSize(int slot, int w, int h, int dx, int dy) {
        this.slotW[slot] = w;
        this.slotH[slot] = h;
        this.slotDx[slot] = dx;
        this.slotDy[slot] = dy;
    }

    /** Draws frame f of a slot at (x, y) with the layer's alpha. */
    void drawFrame(Graphics g, int slot, int f, int x, int y, int alpha) {
        slot &= 15;
        this.drawBox(g, this.slotColor[slot] != 0 ? this.slotColor[slot] : this.color, f, x + this.slotDx[slot],
                y + this.slotDy[slot], this.slotW[slot], this.slotH[slot], alpha);
    }

    /**
     * Draws frame f as a w by h box of colour base from its top left (x, y); later frames are drawn
     * lighter so an animation can be seen running on the placeholder.
     */
    void drawBox(Graphics g, int base, int f, int x, int y, int w, int h, int alpha) {
        int rgb = 0;
        for (int c = 0; c < 24; c += 8) {
            rgb |= Math.min(255, (base >> c & 0xFF) + (f & 3) * 12) << c;
        }
        if (alpha >= 255) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        } else {
            Game.setFillColor((alpha << 24) | (rgb & 0xFFFFFF));
            Game.fillBackdrop(g, x, y, w, h);
        }
    }

    void setStyle(int s) {
        this.style = s;
    }

    int getLineHeight() {
        return FACE.getHeight();
    }

    int getSpacing() {
        return 1;
    }

    private static boolean isEscape(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    /** The width of a piece of text with its escapes left out. */
    private static int widthOf(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (isEscape(s, i)) {
                i++;
            } else {
                w += FACE.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * Wraps s at spaces to the width; returns the line count at [0], then the start and end of
     * each line.
     */
    short[] layoutText(String s, int width, int f) {
        short[] out = new short[2 * s.length() + 3];
        int lines = 0;
        int start = 0;
        int n = s.length();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (widthOf(s, start, end + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            if (end < n && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            out[1 + 2 * lines] = (short) start;
            out[2 + 2 * lines] = (short) end;
            lines++;
            start = end;
            while (start < n && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                start++;
            }
        }
        out[0] = (short) lines;
        return out;
    }

    /** Draws lines first to first + n - 1 of a layout, one under the other, at the anchor. */
    void drawPage(Graphics g, String s, short[] layout, int x, int y, int first, int n, int anchor) {
        if (first + n > layout[0]) {
            n = layout[0] - first;
        }
        // a short page has no line there
        if (n <= 0) {
            return;
        }
        int step = this.getLineHeight() + this.getSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= n * step / 2;
        }
        int colour = this.colourAt(s, first > 0 ? layout[1 + 2 * first] : 0);
        for (int i = 0; i < n; i++) {
            int from = layout[1 + 2 * (first + i)];
            if (i == 0 && first > 0) {
                colour = this.colourAt(s, from);
            }
            colour = this.drawLine(g, s, from, layout[2 + 2 * (first + i)], x, y + i * step, anchor, colour);
        }
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int step = this.getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= step / 2;
        }
        this.drawLine(g, s, 0, s.length(), x, y, anchor, PALETTES[this.style & 1][0]);
    }

    // the colour in force at index i after the escapes before it
    private int colourAt(String s, int i) {
        int c = PALETTES[this.style & 1][0];
        for (int k = 0; k < i; k++) {
            if (isEscape(s, k)) {
                c = PALETTES[this.style & 1][(s.charAt(k + 1) - '0') & 7];
                k++;
            }
        }
        return c;
    }

    private int drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor, int colour) {
        int w = widthOf(s, from, to);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        g.setFont(FACE);
        int i = from;
        while (i < to) {
            if (isEscape(s, i)) {
                colour = PALETTES[this.style & 1][(s.charAt(i + 1) - '0') & 7];
                i += 2;
                continue;
            }
            int j = i;
            while (j < to && !isEscape(s, j)) {
                j++;
            }
            g.setColor(colour);
            g.drawSubstring(s, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
            x += widthOf(s, i, j);
            i = j;
        }
        return colour;
    }

    void setText(String s) {
        textWidth = s == null ? 0 : widthOf(s, 0, s.length());
    }

    static int getTextWidth() {
        return textWidth;
    }

    /** The hit point of a frame: half the slot's width ahead, half its height up. */
    int[] getAnchor(int f, int i, int[] out) {
        out[0] = this.slotW[i & 15] / 2 << 8;
        out[1] = -(this.slotH[i & 15] / 2) << 8;
        return out;
    }

    void setRenderState(int s) {
        this.renderState = s;
    }

    void setFlag(boolean f) {
        this.flag = f;
    }

    void swapLayers(int a, int b) {
        int t = this.layerAlpha[a];
        this.layerAlpha[a] = this.layerAlpha[b];
        this.layerAlpha[b] = t;
    }

    int getDepth() {
        return this.layerAlpha.length;
    }

    void setLayerAlpha(int l, int a) {
        this.layerAlpha[l] = a;
    }
}
