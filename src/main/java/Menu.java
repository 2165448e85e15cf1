/*
 * Builds and runs the game's menus as one static screen. setMenu fills parallel text and action
 * arrays for a menu id, picks the menu that back leads to, and switches DoomCanvas to state 8;
 * draw then paints the box, and the move, number and select methods answer keys. Choosing an entry
 * dispatches on its action code: it opens another menu through setMenu, returns to play, starts or
 * loads a game, or flips a setting and saves the configuration. All state is static, so only one
 * menu exists at a time, and only the first entryCount slots are valid after the latest setMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus: 10 title, 1 exit, 5 options with its sub-menus 6 (sound) and 7 (debug), 20 during
 * play with 21 (items) and 22 (status), 27 after death, 8 after the credits. State 8 of
 * DoomCanvas shows them.
 */
public final class Menu {
    /**
     * The id given to the latest setMenu; back and toggle read it to decide where to go and which
     * menu to rebuild.
     */
    public static int menuId;
    /**
     * Where back leads; 0 means back stays put, except for menus 20 and 1, which back handles on
     * its own.
     */
    public static int parentMenu;
    // The highlighted entry, or -1 when the menu has nothing to choose.
    public static int selection;
    /**
     * Set by every change that alters the picture and cleared at the start of draw.
     */
    public static boolean needsRedraw;
    public static Image cursorImage;
    public static Image scrollImage;
    public static Image backgroundImage;
    public static Image cachedImage;
    private static String title;
    /**
     * Parallel to actions, 12 slots each: a menu can hold at most 12 entries, since add throws
     * ArrayIndexOutOfBoundsException past that, so the items menu needs no more than 12 powerup
     * slots.
     */
    private static final String[] texts = new String[12];
    private static final int[] actions = new int[12];
    /**
     * Number of filled slots; setMenu resets it to 0 before adding.
     */
    private static int entryCount;
    /**
     * Index of the first visible entry when the list is longer than rows().
     */
    private static int top;
    // The menu the options were opened from, 10 or 20.
    private static int optionsFrom = 10;

    /**
     * Action codes stored per entry. Status rows use 0, which no case matches. SOUND, VIBRATION,
     * DEBUG, SOUND_DEBUG and NOCLIP reach toggle through the default branch of select, because
     * that branch takes every code from SOUND up that has no case of its own.
     */
    private static final int NEW_GAME = 1, CONTINUE = 2, OPTIONS = 3, EXIT = 4, QUIT = 5,
            RESUME = 6, ITEMS = 7, STATUS = 8, TO_TITLE = 9, LOAD = 10, SOUND_MENU = 11,
            DEBUG_MENU = 12, SOUND = 13, VIBRATION = 14, BENCHMARK = 15, DEBUG = 16,
            SOUND_DEBUG = 17, NOCLIP = 18, USE_ITEM = 19, TITLE = 20;

    /**
     * Appends one entry; the caller sets title and entries between the resets in setMenu and the
     * final state change.
     */
    private static void add(final String text, final int action) {
        texts[entryCount] = text;
        actions[entryCount++] = action;
    }

    /**
     * Fills the single argument of the format with the on or off word.
     */
    private static String onOff(final String format, final boolean on) {
        return TextTemplate.of(format).addArgument(on ? Strings.menuOn : Strings.menuOff).toString();
    }

    /**
     * Fills two numeric arguments; callers with a single figure pass 0 as the second.
     */
    private static String figure(final String format, final int a, final int b) {
        return TextTemplate.of(format).addArgument(Integer.toString(a)).addArgument(Integer.toString(b))
                .toString();
    }

    // Effect: opens menu id in state 8 with its entries.
    public static final void setMenu(final int id) {
        menuId = id;
        entryCount = 0;
        top = 0;
        // Sub-menus 6 and 7 lead back to options, 21 and 22 to the play menu 20, options to
        // whichever menu opened it, the exit menu to the title, and every other menu to 0.
        parentMenu = id == 6 || id == 7 ? 5 : id == 21 || id == 22 ? 20 : id == 5 ? optionsFrom : id == 1 ? 10 : 0;
        switch (id) {
            case 10:
                title = Strings.menuTitleMain;
                add(Strings.menuNewGame, NEW_GAME);
                // Continue appears only when a saved map exists; select's action codes, not
                // positions, decide what each entry does, so optional entries can shift the
                // others.
                if (Game.savedMap != null) {
                    add(Strings.menuContinue, CONTINUE);
                }
                add(Strings.menuOptions, OPTIONS);
                add(Strings.menuExit, EXIT);
                break;
            case 1:
                title = Strings.menuExit;
                add(Strings.menuExit, QUIT);
                add(Strings.menuTitleMain, TITLE);
                break;
            case 5:
                title = Strings.menuTitleOptions;
                add(Strings.menuSoundTitle, SOUND_MENU);
                add(Strings.menuDebugTitle, DEBUG_MENU);
                // The benchmark entry exists only when options were opened from the play menu.
                if (optionsFrom == 20) {
                    add(Strings.menuBenchmark, BENCHMARK);
                }
                break;
            case 6:
                title = Strings.menuSoundTitle;
                add(onOff(Strings.menuSound, MidiPlayer.enabled), SOUND);
                add(onOff(Strings.menuVibration, DoomCanvas.vibrateEnabled), VIBRATION);
                break;
            case 7:
                title = Strings.menuDebugTitle;
                add(onOff(Strings.menuDebug, DoomCanvas.showDebug), DEBUG);
                add(onOff(Strings.menuSoundDebug, DoomCanvas.showInputDebug), SOUND_DEBUG);
                add(onOff(Strings.menuNoclip, GameState.noclip), NOCLIP);
                break;
            case 20:
                title = Render.mapTitle.toString();
                add(Strings.menuResume, RESUME);
                add(Strings.menuItems, ITEMS);
                add(Strings.menuStatus, STATUS);
                add(Strings.menuOptions, OPTIONS);
                add(Strings.menuToTitle, TO_TITLE);
                break;
            case 21:
                title = Strings.menuTitleItems;
                // Entry i names the powerup with entity type 4 and subtype 25 + i; select uses the
                // same 25 + chosen offset, so entry order must match the powerups array.
                for (int i = 0; i < GameState.powerups.length; ++i) {
                    add(TextTemplate.of("%1 x%2")
                            .addArgument(Entities.getByType((byte) 4, (byte) (25 + i)).name.toString())
                            .addArgument(Integer.toString(GameState.powerups[i])).toString(), USE_ITEM);
                }
                break;
            case 22:
                title = Strings.menuTitleStatus;
                final PlayerStats s = GameState.stats;
                add(figure(Strings.statusLevel, GameState.playerLevel, 0), 0);
                add(figure(Strings.statusXp, GameState.xp, GameState.xpForNextLevel), 0);
                add(figure(Strings.statusHealth, s.getHealth(), s.getMaxHealth()), 0);
                add(figure(Strings.statusStamina, s.getStamina(), s.getMaxStamina()), 0);
                add(figure(Strings.statusDefense, s.getDefense(), 0), 0);
                add(figure(Strings.statusStrength, s.getStrength(), 0), 0);
                add(figure(Strings.statusAccuracy, s.getAccuracy(), 0), 0);
                add(figure(Strings.statusAgility, s.getAgility(), 0), 0);
                add(figure(Strings.statusKills, GameState.killCount, 0), 0);
                // Shown time is the stored total plus the time since the level started, e.g. 60000
                // stored and a level started 5000 ms ago gives 65000 ms before formatting.
                add(TextTemplate.of(Strings.statusTime).addArgument(GameState.formatTime(
                        GameState.elapsedTime + System.currentTimeMillis() - GameState.levelStartTime))
                        .toString(), 0);
                break;
            case 27:
                title = Strings.menuTitleDead;
                if (Game.savedMap != null) {
                    add(Strings.menuLoadSave, LOAD);
                }
                add(Strings.menuToTitle, TO_TITLE);
                break;
            default:
                title = Strings.menuTitleEnd;
                add(Strings.menuToTitle, TO_TITLE);
                break;
        }
        // The status menu has nothing to pick, so -1 makes draw hide the numbers, the move methods
        // scroll instead of moving a cursor, and select act as back.
        selection = id == 22 ? -1 : 0;
        needsRedraw = true;
        DoomCanvas.setState(8);
    }

    private static int rows() {
        // Visible rows: the 40 pixels of margin are removed, then one 12-pixel row for the title;
        // e.g. viewHeight 208 gives 168 / 12 - 1 = 13.
        return (DoomCanvas.viewHeight - 40) / 12 - 1;
    }

    // Effect: draws the box with the title, the visible entries, the cursor and the scroll bar.
    public static final void draw(final Graphics g) {
        // Cleared first, so a redraw requested while drawing is not lost.
        needsRedraw = false;
        final int x = DoomCanvas.centerX - 64;
        // Play menus (20 and up) are drawn over the minimap whenever a frame exists and ask for
        // another redraw so it keeps refreshing; otherwise the background image, or black when it
        // is missing.
        if (menuId >= 20 && Render.frameBuffer != null) {
            DoomCanvas.requestRedraw();
            DoomCanvas.drawMinimap(g, DoomCanvas.drawX, DoomCanvas.drawY);
        } else if (backgroundImage != null) {
            g.drawImage(backgroundImage, DoomCanvas.centerX, DoomCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
        }
        final int rows = rows();
        final int shown = entryCount < rows ? entryCount : rows;
        final int y = 20;
        g.setColor(0xFF000000);
        // Box height is a title row plus one row per shown entry at 12 pixels, plus 4; e.g. 5
        // entries give 6 * 12 + 4 = 76.
        g.fillRect(x, y, 128, (shown + 1) * 12 + 4);
        g.setColor(0xFFFFFFFF);
        g.drawRect(x - 1, y - 1, 129, (shown + 1) * 12 + 5);
        DoomCanvas.drawString(g, title, DoomCanvas.centerX, y + 1, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < shown; ++i) {
            final int row = y + 14 + i * 12;
            if (top + i == selection && cursorImage != null) {
                g.drawImage(cursorImage, x + 2, row + 2, Graphics.LEFT | Graphics.TOP);
            }
            // Labels run 1 to 9 only, matching the digits selectNumber accepts, and are blank when
            // nothing can be selected.
            final String number = selection >= 0 && top + i < 9 ? Integer.toString(top + i + 1) : " ";
            DoomCanvas.drawString(g, number, x + 11, row, Graphics.LEFT | Graphics.TOP);
            DoomCanvas.drawString(g, texts[top + i], x + 25, row, Graphics.LEFT | Graphics.TOP);
        }
        if (entryCount > rows) {
            DoomCanvas.drawScrollBar(g, y + 13, shown * 12, top, top + shown, entryCount);
        }
    }

    public static final void moveUp() {
        // With no selection, up scrolls the list; otherwise it moves the cursor and pulls top back
        // so the cursor stays visible.
        if (selection < 0) {
            top = top > 0 ? top - 1 : 0;
        } else if (selection > 0) {
            --selection;
        }
        if (selection >= 0 && selection < top) {
            top = selection;
        }
        needsRedraw = true;
    }

    public static final void moveDown() {
        // Scrolling down stops once the last entry is on screen.
        if (selection < 0) {
            if (top + rows() < entryCount) {
                ++top;
            }
        } else if (selection < entryCount - 1) {
            ++selection;
        }
        // Keeps the cursor on the last visible row; e.g. with 13 rows, moving to entry 13 sets top
        // to 1.
        if (selection >= top + rows()) {
            top = selection - rows() + 1;
        }
        needsRedraw = true;
    }

    // Effect: left and right change a setting of the option sub-menus.
    public static final void moveLeft() {
        // Only sub-menus of options (6 and 7) have parent 5, and their entries are toggles, so
        // left and right flip the highlighted setting.
        if (parentMenu == 5) {
            select();
        }
    }

    public static final void moveRight() {
        moveLeft();
    }

    // Effect: a digit picks the numbered entry; returns false when there is none.
    public static final boolean selectNumber(final int digit) {
        // Fails on a status menu or a digit beyond the entries; digits are otherwise the entry's
        // 1-based position.
        if (selection < 0 || digit < 1 || digit > entryCount) {
            return false;
        }
        selection = digit - 1;
        select();
        return true;
    }

    // Effect: play comes back with a fresh frame over the menu box.
    private static void play() {
        DoomCanvas.setState(1);
        // Requests a fresh frame so the game view covers the menu box.
        DoomCanvas.requestUpdate();
    }

    public static final void back() {
        // The play menu returns to play and the exit menu ends the program; any other menu opens
        // its parent when it has one.
        if (menuId == 20) {
            play();
        } else if (menuId == 1) {
            DoomRPG.exitRequested = true;
        } else if (parentMenu != 0) {
            setMenu(parentMenu);
        }
    }

    private static void continueGame(final boolean resume) {
        // Resets the game state before marking the load; resume is true for Continue from the
        // title and false for Load after death, and both read slot 1.
        GameState.newGame();
        Game.loadingSave = true;
        Game.resumingGame = resume;
        Game.saveSlot = 1;
        DoomCanvas.loadMap(Game.savedMap);
    }

    // Effect: does the job of the highlighted entry.
    public static final void select() {
        if (selection < 0) {
            back();
            return;
        }
        // Read before any branch calls setMenu, which resets selection.
        final int chosen = selection;
        switch (actions[chosen]) {
            case NEW_GAME:
                GameState.newGame();
                // Either loads the first map at once or goes through state 7 first.
                if (DoomCanvas.skipIntro) {
                    DoomCanvas.loadMap(DoomCanvas.startMap);
                } else {
                    DoomCanvas.setState(7);
                }
                break;
            case CONTINUE:
                continueGame(true);
                break;
            case LOAD:
                continueGame(false);
                break;
            case OPTIONS:
                // Remembered so setMenu(5) can show the benchmark entry and point back to the
                // right menu.
                optionsFrom = menuId;
                setMenu(5);
                break;
            case EXIT:
                setMenu(1);
                break;
            case QUIT:
                DoomRPG.exitRequested = true;
                break;
            case TITLE:
                setMenu(10);
                break;
            case RESUME:
                play();
                break;
            case ITEMS:
                setMenu(21);
                break;
            case STATUS:
                setMenu(22);
                break;
            case TO_TITLE:
                // Clears the running game before the title menu is rebuilt, so Continue reflects
                // the saved map.
                DoomCanvas.resetToTitle();
                setMenu(10);
                break;
            case SOUND_MENU:
                setMenu(6);
                break;
            case DEBUG_MENU:
                setMenu(7);
                break;
            case BENCHMARK:
                play();
                DoomCanvas.startBenchmark();
                break;
            case USE_ITEM:
                play();
                // chosen is the entry index, turned back into the powerup subtype with the same
                // offset setMenu used.
                GameState.useItem((byte) (25 + chosen));
                break;
            default:
                if (actions[chosen] >= SOUND) {
                    toggle(actions[chosen]);
                }
                break;
        }
    }

    private static void toggle(final int action) {
        if (action == SOUND) {
            MidiPlayer.enabled = !MidiPlayer.enabled;
        } else if (action == VIBRATION) {
            // Vibration can only turn on when the device supports it; switching it off always
            // works.
            DoomCanvas.vibrateEnabled = !DoomCanvas.vibrateEnabled && DoomCanvas.vibrationSupported;
        } else if (action == DEBUG) {
            DoomCanvas.showDebug = !DoomCanvas.showDebug;
        } else if (action == SOUND_DEBUG) {
            DoomCanvas.showInputDebug = !DoomCanvas.showInputDebug;
        } else {
            GameState.noclip = !GameState.noclip;
        }
        // Every toggle saves the configuration at once.
        Game.saveConfig();
        // setMenu rebuilds the labels so on and off show the new value, but it resets the
        // selection to 0, so the highlighted row is put back afterwards.
        final int keep = selection;
        setMenu(menuId);
        selection = keep;
    }
}
