/**
 * Shows game strings from a range of string ids, from firstRow up to lastRow. With a target sprite
 * they appear as a speech bubble above it; without one they appear in a panel that slides in, and
 * mode 1 shows a full page of text with a blinking prompt. start must run first, because draw and
 * update do nothing until ready is set. Each frame, draw renders the current state and update
 * advances timers, input and paging. Text is revealed line by line through static counters, and
 * three static entities are shared by every instance, including a nested subMenu. Rows marked with
 * '#' and a digit choose the cursor frame and hint, and they make the cursor pass between this
 * menu, its subMenu and Game.rootMenu.
 */
final class ChoiceMenu {


    /**
     * Static, so a subMenu and its parent move and show the same title, hint and cursor entities;
     * start replaces all three whenever it runs without a target.
     */
    static Entity titleSlot;
    static Entity hintSlot;
    /**
     * Its index is read back to choose the wrap width: -1 means no cursor frame, so text gets 225
     * px starting at x 0 instead of 169 px starting at x 66.
     */
    static Entity cursorSlot;
    private Sprite target;
    private Font textFont;
    private ChoiceMenu subMenu;
    /**
     * Number of update calls a page stays up before it advances automatically; 0 means the page
     * waits for the confirm key.
     */
    private int timeLimit;
    private int mode;
    private int tick;
    private int scrollPos;
    private int rowOffset;
    private boolean open;
    /**
     * In bubble mode this is the bubble width, growing from 0 to 120; in panel mode it is the
     * panel's vertical position, moving between -67 and 37.
     */
    private int slide;
    /**
     * firstRow, currentRow and lastRow are string ids passed to Game.getString; currentRow is the
     * row being shown and lastRow ends the sequence.
     */
    private int lastRow;
    private int firstRow;
    private int currentRow;
    /**
     * Element 0 is compared with line positions in update, so it is used as the number of laid-out
     * lines.
     */
    private short[] lineWidths; // layout data from Font.layoutText
    private short[] pageLines; // layout data from Font.layoutText
    private boolean ready;
    private boolean cursorActive = true;
    /**
     * Set by scheduleClose so that the panel slides out and then comes back at pendingRow instead
     * of being dismissed.
     */
    private boolean pendingClose = false;
    private int pendingRow;
    private String hint;
    /**
     * Prepended to the text before it is laid out and drawn in the draw paths, so those line
     * counts include it.
     */
    private String fontPrefix = "\\5";
    private static int windowWidth = 80;
    /**
     * fullyVisible, charOffset, lineh and fullylines hold the line-by-line reveal state, shared by
     * all instances.
     */
    private static boolean fullyVisible = true;
    private static int charOffset;
    private static int lineh;
    private static int fullylines = 0;
    /**
     * When the text is dimmed or fully revealed, this draws `lines` lines from scrollPos.
     * Otherwise it draws fullylines whole lines and then the next line clipped to charOffset
     * pixels wide. The caller's clip is saved first and restored at the end.
     */
    private void drawScrolled(int x, int y, boolean dimmed, int lines) {
        this.textFont.setStyle(0);
        int wrapWidth = 169;
        if(cursorSlot.getIndex() == -1)
            wrapWidth = 225;

        this.lineWidths = this.textFont.layoutText(new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), wrapWidth, 0);
        int clipX = Game.graphics.getClipX();
        int clipY = Game.graphics.getClipY();
        int clipWidth = Game.graphics.getClipWidth();
        int clipHeight = Game.graphics.getClipHeight();
        // The partly revealed line sits just below the whole ones; for example, with fullylines 2,
        // a line height of 12 and spacing 2, it is drawn 28 px below y.
        int scrollY = y + fullylines * (this.textFont.getLineHeight() + this.textFont.getSpacing());
        if(!dimmed && !fullyVisible) {
            int fadeX;
            // lines already revealed are drawn whole, the current one is clipped to the revealed width
            if(fullylines > 0) {
                this.textFont.drawPage(Game.graphics, new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), this.lineWidths, x, y, this.scrollPos, fullylines, 20);
            }

            // The clip starts 2 px left of x and is one line high, so only the first charOffset
            // pixels of the line show.
            Game.graphics.setClip(x - 2, scrollY, charOffset, lineh);
            this.textFont.drawPage(Game.graphics, new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), this.lineWidths, x, scrollY, this.scrollPos + fullylines, 1, 20);
            if((fadeX = x + charOffset - windowWidth) > x) {
                Game.graphics.setClip(fadeX, scrollY, windowWidth, lineh);
            }

            Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            this.textFont.drawPage(Game.graphics, new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), this.lineWidths, x, y, this.scrollPos, lines, 20);
        }
    }

    /**
     * Called once per update. Each call reveals 20 more pixels of the current line, so a line
     * completes after 8 calls (0 to 160 > 159). With lineCount 4, the fourth completed line makes
     * fullylines 4 > 3, which marks the page fully visible and clears the counters.
     */
    private void advanceScroll(int lineCount) {
        if(fullyVisible) {
            return;
        }
        if((charOffset += 20) > 159) {
            ++fullylines;
            charOffset = 0;
            if(fullylines > lineCount - 1) {
                fullyVisible = true;
                this.resetScroll();
            }
        }
    }

    /**
     * Restarts the reveal at the first line and reads lineh from the current font, so textFont
     * must already be set.
     */
    private void resetScroll() {
        fullylines = 0;
        lineh = this.textFont.getLineHeight() + this.textFont.getSpacing();
        charOffset = 0;
    }




    /**
     * Clears any previous state, then sets up either a bubble over target or a panel when target
     * is null. timeLimit values of 0 or less are stored as 0, meaning the page waits for the
     * confirm key.
     */
    final void start(Sprite target, Font font, int firstRow, int lastRow, int timeLimit, int mode) {
        this.reset();
        this.subMenu = null;
        this.target = target;
        this.mode = mode;
        this.textFont = font;
        this.firstRow = firstRow;
        this.currentRow = firstRow;
        this.lastRow = lastRow;
        if(timeLimit <= 0) {
            this.timeLimit = 0;
        } else {
            this.timeLimit = timeLimit;
        }
        this.tick = 0;
        this.scrollPos = 0;
        this.rowOffset = 0;
        this.open = true;
        this.slide = -67;
        this.cursorActive = true;
        if(this.target != null) {
            // Bubbles always advance on a timer: an untimed bubble gets 30 ticks per two-line
            // page, and it grows from width 0.
            this.pageLines = this.textFont.layoutText(this.currentText(), 100, 0);
            if(this.timeLimit == 0)
                this.timeLimit = 30;

            this.slide = 0;
        } else {
            // Panels begin hidden at slide -67 with the reveal restarted, and the three shared
            // entities are recreated on slots 0, 1 and 2.
            fullyVisible = false;
            this.resetScroll();
            this.pendingClose = false;
            titleSlot = null;
            (titleSlot = new Entity(Game.fonts[5], 0, 0)).setSlot(0, -1);
            hintSlot = null;
            (hintSlot = new Entity(Game.fonts[5], 0, 0)).setSlot(1, -1);
            cursorSlot = null;
            (cursorSlot = new Entity(Game.fonts[5], 0, 0)).setSlot(2, -1);
            this.lineWidths = this.textFont.layoutText(this.currentText(), 159, 0);
            this.cursorActive = true;
            // An untimed panel marks the hero busy; update clears the flag again when a non-root
            // panel finishes sliding out.
            if(this.timeLimit == 0 && Game.hero != null)
                Game.hero.busy = true;
        }

        this.ready = true;
    }

    /**
     * Clearing ready turns draw and update into no-ops until start runs again.
     */
    final void reset() {
        this.target = null;
        this.textFont = null;
        this.pageLines = null;
        this.lineWidths = null;
        this.ready = false;
    }

    // a leading '#' with a digit 0-7 selects the cursor slot frame and the hint string
    private String currentText() {
        // Has side effects on every call: it sets cursorSlot's slot and the hint field from the
        // row's marker. Callers that read cursorSlot.getIndex() before calling it therefore see
        // the state left by the previous call.
        String text = Game.getString(this.currentRow);
        if(cursorSlot == null)
            cursorSlot = new Entity(Game.fonts[5], 0, 0);
        if(text.startsWith("#")) {
            char marker;
            // For example, "#3Hi" (with '3' being char 51) selects slot 5 and hint string 350, and
            // returns "Hi". A '#' followed by something other than a digit keeps the whole text,
            // only trimmed.
            if((marker = text.charAt(1)) >= 48 && marker <= 55) {
                cursorSlot.setSlot((marker + 2) - 48, -1);
                text = text.substring(2);
                this.hint = Game.getString((marker + 347) - 48);
            } else {
                cursorSlot.select(-1);
                this.hint = null;
            }

            return text.trim();
        } else {
            cursorSlot.select(-1);
            this.hint = null;
            return text.trim();
        }
    }


    final boolean isReady() {
        return this.ready;
    }

    final boolean isUntimed() {
        // After start this can only mean timeLimit is 0, because negative limits are stored as 0.
        if(this.timeLimit <= 0) {
            return true;
        }
        return false;
    }

    private boolean isRootMenu() {
        // True when this instance is the subMenu held by Game.rootMenu.
        if(this == Game.rootMenu.subMenu)
            return true;
        return false;
    }

    // closes the box and reopens it at the given row once it has slid out
    private void scheduleClose(int row) {
        this.open = false;
        this.pendingClose = true;
        this.pendingRow = row;
    }

    /**
     * Unlike scheduleClose, the menu slides out and is not reopened.
     */
    private void cancelClose() {
        this.open = false;
        this.pendingClose = false;
    }




    final void draw() {
        if(!this.ready) {
            return;
        }
        // The subMenu is drawn before this menu, so this menu is painted over it.
        if(this.subMenu != null)
            this.subMenu.draw();
        switch(this.mode) {
            case 0:
                if(this.target != null) {
                    int left;
                    // Keeps the 120 px bubble centred on the cursor but within x 0..240; for
                    // example, cursorX 200 gives 140, which is clamped to 120.
                    if((left = -60 + this.target.cursorX) < 0) {
                        left = 0;
                    } else if(left + 120 > 240) {
                        left = 120;
                    }
                    this.target.drawPart(2);
                    int top;
                    // The bubble sits 44 px above the sprite's screen top and is clamped so its 32
                    // px height stays within y 0..320.
                    if((top = Sprite.toScreenY(this.target.bounds[1], true) - 44) + 32 > 320) {
                        top = 288;
                    } else if(top < 0) {
                        top = 0;
                    }

                    // The grow and shrink animation moves 20 px per frame and keeps the box
                    // centred. At slide 60, the height is 60*32/120 = 16 and the box starts 30 px
                    // right of left.
                    if(this.open && this.slide < 120) {
                        this.slide += 20;
                        if(this.slide >= 120) {
                            this.slide = 120;
                        }

                        Game.setHighlight(-1);
                        int height;
                        Game.fillRoundRect(left + (120 - this.slide >> 1), top + 32 - (height = (this.slide << 5) / 120), this.slide, height, 20, 15);
                        Game.setHighlight(0);
                        Game.drawRoundRect(left + (120 - this.slide >> 1), top + 32 - height, this.slide, height, 20, 15);
                    } else if(!this.open) {
                        if(this.slide > 0) {
                            this.slide -= 20;
                            // When shrinking would pass below 0, the bubble is finished and the
                            // menu resets without drawing.
                            if(this.slide < 0) {
                                this.slide = 0;
                                this.reset();
                                return;
                            }

                            Game.setHighlight(-1);
                            int height;
                            Game.fillRoundRect(left + (120 - this.slide >> 1), top + 32 - (height = (this.slide << 5) / 120), this.slide, height, 20, 15);
                            Game.setHighlight(0);
                            Game.drawRoundRect(left + (120 - this.slide >> 1), top + 32 - height, this.slide, height, 20, 15);
                        } else {
                            this.reset();
                        }
                    } else {
                        Game.setHighlight(-1);
                        Game.fillRoundRect(left, top, 120, 32, 20, 15);
                        Game.setHighlight(0);
                        Game.drawRoundRect(left, top, 120, 32, 20, 15);
                        // The tail runs from a 12 px base on the box bottom to a point 12 px
                        // below, at the target's cursorX.
                        int tailX = left + 60;
                        int tailY = top + 32;
                        int pointX = this.target.cursorX;
                        Game.setHighlight(-1);
                        Game.fillTriangle(tailX, tailY, tailX + 12, tailY, pointX, tailY + 12);
                        Game.setHighlight(0);
                        Game.drawLine(tailX, tailY, pointX, tailY + 12);
                        Game.drawLine(tailX + 12, tailY, pointX, tailY + 12);
                        this.textFont.setStyle(1);
                        this.pageLines = this.textFont.layoutText(new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), 100, 0);
                        // Draws two lines starting at rowOffset, centred on the box; update pages
                        // rowOffset two lines at a time.
                        this.textFont.drawPage(Game.graphics, new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), this.pageLines, left + 60, top + 16, this.rowOffset, 2, 3);
                    }
                } else {
                    int wrapWidth = 169;
                    if(cursorSlot.getIndex() == -1)
                        wrapWidth = 225;
                    // The layout is rebuilt every frame, because the wrap width depends on whether
                    // the current row shows a cursor frame.
                    this.lineWidths = this.textFont.layoutText(new StringBuffer().append(this.fontPrefix).append(this.currentText()).toString(), wrapWidth, 0);
                    titleSlot.moveTo(117, this.slide);
                    cursorSlot.moveTo(26, this.slide + 6);
                    hintSlot.moveTo(225, 67);
                    titleSlot.show();
                    if(!this.cursorActive) {
                        cursorSlot.setFrame(0);
                    }

                    cursorSlot.show();
                    if(this.hint != null) {
                        this.textFont.setText(this.hint);
                        int labelWidth;
                        // Labels narrower than 62 px are centred at x 31; wider ones start at x 0.
                        // For example, a width of 40 starts at 11.
                        int labelX = (labelWidth = Font.getTextWidth() + 4) < 62 ? 31 : labelWidth / 2;
                        int labelY = cursorSlot.y + 16;
                        Game.setFillColor(0xa0000000);
                        Game.graphics.fillRoundRect(labelX - (labelWidth >> 1), labelY, labelWidth, 13, 4, 4);
                        Game.setFillColor(0xff000000);
                        this.textFont.setStyle(0);
                        this.textFont.drawText(Game.graphics, this.hint, labelX, labelY, 17);
                    }

                    // Text appears only once the panel has fully slid in to 37, where it starts at
                    // y 6.
                    if(this.slide >= 37) {
                        int textX = 66;
                        if(cursorSlot.getIndex() == -1)
                            textX = 0;
                        this.drawScrolled(textX, 43 - this.slide, !this.cursorActive, 4);
                        if(this.timeLimit <= 0 && this.cursorActive)
                            hintSlot.show();

                        // An inactive menu is dimmed by a translucent backdrop over the panel
                        // area.
                        if(!this.cursorActive) {
                            Game.setFillColor(0xa0000000);
                            Game.fillBackdrop(Game.graphics, 0, 0, 240, 76);
                        }
                    }
                }
                break;
            case 1:
                ChoiceMenu menu = this;

                menu.lineWidths = menu.textFont.layoutText(new StringBuffer().append(menu.fontPrefix).append(menu.currentText()).toString(), 220, 0);
                menu.drawScrolled(10, 20, !menu.cursorActive, 20);
                // blinking prompt
                if((System.currentTimeMillis() & 512L) != 0L) {
                    menu.textFont.setStyle(0);
                    menu.textFont.drawText(Game.graphics, Game.getString(38), 120, 290, 3);
                }
                break;
            case 2:
                break;
        }

    }

    final void update() {
        if(!this.ready) {
            return;
        }

        // The subMenu is updated first, so any change it makes to its own cursorActive is visible
        // in the check that follows.
        if(this.subMenu != null)
            this.subMenu.update();
        // The else belongs to the inner if. An inactive menu with no pending close takes the
        // cursor back once its subMenu is inactive; otherwise, while it is open, it skips this
        // update.
        if(!this.cursorActive && !this.pendingClose)
            if(this.subMenu != null && !this.subMenu.cursorActive)
                this.cursorActive = true;

            else if(this.open)
                return;

        switch(this.mode) {
            case 0:
                ChoiceMenu menu;
                if(this.target != null) {
                    menu = this;
                    // No timing happens while the bubble animates; that animation advances in
                    // draw, not here.
                    if(this.open && menu.slide < 120 || !menu.open && menu.slide > 0) {
                        return;
                    }
                    if(++this.tick > this.timeLimit)
                        this.tick = this.timeLimit;
                    // At the time limit, the bubble pages by two lines, then moves to the next
                    // row, and after lastRow it closes.
                    if(this.tick == this.timeLimit) {
                        this.pageLines = this.textFont.layoutText(this.currentText(), 100, 0);
                        if(this.rowOffset + 2 < this.pageLines[0]) {
                            this.rowOffset += 2;
                            this.tick = 0;
                            return;
                        }
                        if(this.currentRow < this.lastRow) {
                            ++this.currentRow;
                            this.rowOffset = 0;
                            this.tick = 0;
                            this.pageLines = this.textFont.layoutText(this.currentText(), 100, 0);
                            return;
                        }
                        this.open = false;
                    }
                } else {
                    menu = this;
                    titleSlot.update(Game.frameDelta);
                    cursorSlot.update(Game.frameDelta);
                    hintSlot.update(Game.frameDelta);
                    // The panel slides 12 px per update, so it moves from -67 to 37 in 9 updates,
                    // with the last step clamped.
                    if(menu.open && menu.slide < 37) {
                        menu.slide += 12;
                        if(menu.slide >= 37) {
                            menu.slide = 37;
                        }
                    } else if(!menu.open) {
                        if(menu.slide > -67)
                            menu.slide -= 12;

                        else if(menu.pendingClose) {
                            // The reopen starts from 0 rather than -67, so the return trip to 37
                            // is shorter.
                            menu.slide = 0;
                            menu.open = true;
                            menu.currentRow = menu.pendingRow;
                            menu.tick = 0;
                            menu.scrollPos = 0;
                        } else if(!this.isRootMenu()) {
                            // Only a panel that is not the root's subMenu fully tears down here,
                            // together with its own subMenu.
                            menu.reset();
                            if(menu.subMenu != null) {
                                menu.subMenu.reset();
                            }
                            menu.subMenu = null;
                            if(menu.timeLimit == 0 && Game.hero != null) {
                                Game.hero.busy = false;
                            }
                        }
                    } else {
                        if(++menu.tick > menu.timeLimit) {
                            menu.tick = menu.timeLimit;
                        }
                        menu.advanceScroll(4);
                        // A timed panel advances when tick reaches the limit; an untimed one
                        // advances on the confirm key, with a sound.
                        if(menu.timeLimit > 0 && menu.tick == menu.timeLimit || menu.timeLimit <= 0 && Game.isKeyPressed(Game.CONFIRM)) {
                            if(menu.timeLimit <= 0) {
                                Game.playSfx(35);
                            }
                            int wrapWidth = 169;
                            if(cursorSlot.getIndex() == -1) {
                                wrapWidth = 225;
                            }
                            menu.lineWidths = menu.textFont.layoutText(new StringBuffer().append(menu.fontPrefix).append(menu.currentText()).toString(), wrapWidth, 0);
                            fullyVisible = false;
                            menu.resetScroll();
                            // If more than four lines are left, the panel scrolls by four and
                            // restarts the reveal instead of changing rows. For example, scrollPos
                            // 4 with 10 lines goes to 8.
                            if(menu.scrollPos + 4 < menu.lineWidths[0]) {
                                menu.scrollPos += 4;
                                menu.tick = 0;
                                return;
                            }
                            // There are no rows left, so the menus close without reopening.
                            if(menu.currentRow >= menu.lastRow || menu.firstRow >= menu.lastRow) {
                                if(menu.isRootMenu()) {
                                    menu.cancelClose();
                                    Game.rootMenu.cancelClose();
                                    return;
                                }
                                menu.cancelClose();
                                if(menu.subMenu != null) {
                                    menu.subMenu.cancelClose();
                                }
                                return;
                            }
                            // firstRow becomes the row after the later of firstRow and currentRow,
                            // and the marker of that next row decides what happens below.
                            if(menu.firstRow < menu.currentRow) {
                                menu.firstRow = menu.currentRow;
                            }
                            ++menu.firstRow;
                            if(menu.isRootMenu()) {
                                if(Game.getString(menu.firstRow).startsWith("#") && Game.getString(menu.firstRow).charAt(0) != '#') {
                                    ++menu.currentRow;
                                    menu.tick = 0;
                                    menu.scrollPos = 0;
                                    menu.lineWidths = menu.textFont.layoutText(menu.currentText(), 159, 0);
                                    return;
                                }
                                // The root's subMenu passes the cursor to Game.rootMenu and marks
                                // itself inactive.
                                menu.cursorActive = false;
                                Game.rootMenu.cursorActive = true;
                                // the character at index 1 of the next row is compared with the
                                // root's current row; on a mismatch the root slides out and back
                                // in at that row, otherwise it switches rows in place
                                if(Game.getString(menu.firstRow).charAt(1) != Game.getString(Game.rootMenu.currentRow).charAt(1)) {
                                    Game.rootMenu.scheduleClose(menu.firstRow);
                                    return;
                                }
                                Game.rootMenu.currentRow = menu.firstRow;
                                return;
                            }
                            if(Game.getString(menu.firstRow).startsWith("#")) {
                                if(Game.getString(menu.firstRow).charAt(0) != '#') {
                                    if(menu.subMenu == null) {
                                        menu.subMenu = new ChoiceMenu();
                                        menu.subMenu.start(null, menu.textFont, menu.firstRow, menu.lastRow, menu.timeLimit, 0);
                                    } else {
                                        menu.subMenu.cursorActive = true;
                                        if(Game.getString(menu.firstRow).charAt(1) != Game.getString(menu.firstRow - 1).charAt(1)) {
                                            menu.subMenu.scheduleClose(menu.firstRow);
                                            menu.cursorActive = false;
                                            return;
                                        }
                                        menu.subMenu.currentRow = menu.firstRow;
                                    }
                                    menu.cursorActive = false;
                                    return;
                                }
                                // A row without a '#' prefix gives the cursor back to this menu
                                // and makes any subMenu inactive.
                                if(menu.subMenu != null) {
                                    menu.cursorActive = true;
                                    menu.subMenu.cursorActive = false;
                                }
                                // A row whose second character differs from the previous row's
                                // makes this panel slide out and return at the new row, so the
                                // cursor frame and hint change.
                                if(Game.getString(menu.firstRow).charAt(1) != Game.getString(menu.firstRow - 1).charAt(1)) {
                                    menu.cursorActive = true;
                                    menu.scheduleClose(menu.firstRow);
                                    return;
                                }
                            }
                            // By default, the panel moves to the next row and shows it from the
                            // top.
                            ++menu.currentRow;
                            menu.scrollPos = 0;
                            menu.tick = 0;
                            menu.lineWidths = menu.textFont.layoutText(menu.currentText(), 159, 0);
                            return;
                        }
                    }
                }
                break;
            case 1:
                menu = this;
                if(++this.tick > menu.timeLimit) {
                    this.tick = menu.timeLimit;
                }
                // Mode 1 reveals up to 20 lines, using a 220 px wrap width.
                this.advanceScroll(20);
                this.lineWidths = menu.textFont.layoutText(new StringBuffer().append(menu.fontPrefix).append(menu.currentText()).toString(), 220, 0);
                if(Game.isKeyPressed(Game.CONFIRM)) {
                    Game.playSfx(36);
                    // first press reveals all lines, the next one closes
                    if(fullylines < menu.lineWidths[0]) {
                        fullyVisible = false;
                        menu.resetScroll();
                        // Sets the revealed count to the total line count, so every line is drawn
                        // whole on the next frame.
                        fullylines = menu.lineWidths[0];
                    } else {
                        fullyVisible = false;
                        menu.resetScroll();
                        // a second press ends the page; Game.hero must be set here
                        Game.rootMenu = null;
                        Game.hero.busy = false;
                    }
                }
                break;
            case 2:
                break;
        }

    }
}
