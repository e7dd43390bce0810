import static org.junit.Assert.*;

import org.junit.Test;

/** Text boxes: the panel, the bubble and the journal page, as the loop runs and draws them. */
public class TextTest {

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = ChoiceMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int get(Object box, String name) throws Exception {
        return field(name).getInt(box);
    }

    private static ChoiceMenu panel(int first, int last, int time) {
        Game.rootMenu = new ChoiceMenu();
        Game.rootMenu.start(null, Game.fonts[1], first, last, time, 0);
        return Game.rootMenu;
    }

    private static void tap(int keys) {
        Phone.press(keys);
        Phone.frames(1);
        Phone.up(keys);
    }

    @Test
    public void hashMarkerPicksPortraitAndHint() throws Exception {
        Phone.start();
        Phone.level(0);
        java.lang.reflect.Method text = ChoiceMenu.class.getDeclaredMethod("currentText");
        text.setAccessible(true);
        java.lang.reflect.Field hint = field("hint");
        ChoiceMenu box = panel(101, 101, 0);
        assertEquals("Walk with the arrows or 2, 4, 6, 8. Strike with 5.", text.invoke(box));
        assertEquals(2, ChoiceMenu.cursorSlot.getIndex());
        assertEquals("Guide", hint.get(box));
        // the speaking portrait runs its frames: a later frame is drawn lighter
        Phone.frames(10);
        int portrait = Phone.shot()[30 * 240 + 26];
        Phone.frames(3);
        assertNotEquals(portrait, Phone.shot()[30 * 240 + 26]);
        // no marker, or '#' without a digit: no portrait
        box = panel(40, 40, 0);
        assertEquals(-1, ChoiceMenu.cursorSlot.getIndex());
        Game.strings[41] = "#x Hi";
        box = panel(41, 41, 0);
        assertEquals("#x Hi", text.invoke(box));
        assertEquals(-1, ChoiceMenu.cursorSlot.getIndex());
        assertNull(hint.get(box));
        Game.strings[41] = null;
        // a row without a marker after one with it drops the hint
        Game.strings[104] = "Done.";
        box = panel(103, 104, 0);
        Phone.frames(12);
        tap(Game.CONFIRM);
        Phone.frames(2);
        assertEquals(104, get(box, "currentRow"));
        assertNull(hint.get(box));
        Game.strings[104] = null;
    }

    @Test
    public void timedPanelTurnsPagesThenRowsThenCloses() throws Exception {
        Phone.start();
        Phone.level(0);
        ChoiceMenu box = panel(100, 101, 10);
        assertFalse(Game.hero.busy);
        StringBuffer pages = new StringBuffer();
        String last = "";
        for (int i = 0; i < 200 && box.isReady(); i++) {
            String page = get(box, "currentRow") + ":" + get(box, "scrollPos") + " ";
            if (!page.equals(last)) {
                pages.append(page);
                last = page;
            }
            Phone.frames(1);
        }
        assertEquals("100:0 100:4 101:0 ", pages.toString());
        assertFalse(box.isReady());
        assertFalse(Game.hero.busy);
    }

    @Test
    public void untimedPanelKeepsTheHeroBusyUntilClosed() throws Exception {
        Phone.start();
        Phone.level(0);
        ChoiceMenu box = panel(103, 103, 0);
        assertTrue(box.isUntimed());
        assertTrue(Game.hero.busy);
        Phone.frames(12);
        tap(Game.CONFIRM);
        Phone.frames(12);
        assertFalse(box.isReady());
        assertFalse(Game.hero.busy);
    }

    @Test
    public void journalPadOpensAPageTheSecondPressCloses() throws Exception {
        Phone.start();
        Phone.level(0);
        Game.hero.posX = 216 << 8;
        Game.hero.posY = 592 << 8;
        Phone.frames(3);
        ChoiceMenu page = Game.rootMenu;
        assertEquals(1, get(page, "mode"));
        assertTrue(Game.hero.busy);
        // the first press shows every line at once
        tap(Game.CONFIRM);
        assertSame(page, Game.rootMenu);
        short[] layout = (short[]) field("lineWidths").get(page);
        assertEquals(layout[0], get(null, "fullylines"));
        Phone.frames(3);
        tap(Game.CONFIRM);
        assertNull(Game.rootMenu);
        assertFalse(Game.hero.busy);
        // the closing key is not also a strike
        assertFalse(Game.hero.anim >= 6 && Game.hero.anim <= 9);
    }

    @Test
    public void aShortPageDrawsAndClosesAndTheClipComesBack() throws Exception {
        Phone.start();
        Phone.level(0);
        Game.strings[41] = "The end.";
        Game.rootMenu = new ChoiceMenu();
        Game.rootMenu.start(null, Game.fonts[1], 41, 41, 0, 1);
        // while the line is revealed, the page gives back the clip it found
        Phone.frames(2);
        Game.graphics.setClip(10, 0, 200, 320);
        Game.rootMenu.draw();
        assertEquals(10, Game.graphics.getClipX());
        // the reveal runs on past the one line, up to the page's 20
        Phone.frames(170);
        Phone.shot();
        assertEquals(240, Game.graphics.getClipX() + Game.graphics.getClipWidth());
        tap(Game.CONFIRM);
        Phone.frames(2);
        tap(Game.CONFIRM);
        assertNull(Game.rootMenu);
        Game.strings[41] = null;
    }

    @Test
    public void bubbleGrowsTurnsPagesOnItsTimerAndShrinksAway() throws Exception {
        Phone.start();
        Phone.level(0);
        Hero hero = Game.hero;
        ChoiceMenu box = new ChoiceMenu();
        hero.textBox = box;
        // row 110 wraps to three lines at 100 pixels: two pages of 10 ticks
        box.start(hero, Game.fonts[1], 110, 110, 10, 0);
        assertFalse(hero.busy);
        Phone.frames(6);
        // grown: the box, and its tail down to the top of the actor
        int[] px = Phone.shot();
        int tip = Sprite.toScreenY(hero.bounds[1], true);
        assertEquals(0xFFFFFF, px[(tip - 4) * 240 + hero.cursorX + 2] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[(tip - 28) * 240 + hero.cursorX - 57] & 0xFFFFFF);
        Phone.frames(9);
        assertEquals(0, get(box, "rowOffset"));
        Phone.frames(1);
        assertEquals(2, get(box, "rowOffset"));
        Phone.frames(12);
        assertTrue(box.isReady());
        // the speaker is framed in white while the bubble marks him
        px = Phone.shot();
        assertEquals(0xFFFFFF, px[(tip - 2) * 240 + hero.cursorX] & 0xFFFFFF);
        Phone.frames(8);
        assertFalse(box.isReady());
        // and no more once it has closed
        Phone.frames(1);
        px = Phone.shot();
        assertNotEquals(0xFFFFFF, px[(tip - 2) * 240 + hero.cursorX] & 0xFFFFFF);
        // untimed, a bubble keeps 30 ticks a page
        box.start(hero, Game.fonts[1], 40, 40, 0, 0);
        assertFalse(box.isUntimed());
        hero.textBox = null;
    }
}
