/*
 * Runs the game's full-screen canvas as a state machine driven by one thread. startThread launches
 * run, which sleeps in 1 ms steps until shouldUpdate finds work. Each pass then drains the key
 * queue filled by keyPressed, advances door tasks and game logic, and calls the draw or update
 * routine picked by the integer state. All data lives in static fields shared with Render, Game,
 * Menu, MessageBox and Overlay, so the constructor must run first to set instance, graphics and
 * the view layout, and text drawing needs fontImage and fontMap from loadAssets. Input moves the
 * target fields; updateMovement steps the camera fields toward them, renders into
 * Render.frameBuffer, and drawMinimap copies that buffer to the screen with any shake offset.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds no per-instance game data: the constructor stores the single canvas in instance, and every
 * routine reads and writes the static fields below.
 */
public final class DoomCanvas extends GameCanvas implements Runnable {
    /**
     * Running total of heap bytes that loadImage measured for each image it created; unloadAssets
     * sets it back to zero.
     */
    public static int imageMemory;
    public static long memoryUsage;
    public static long lastTime;
    public static Image fontImage;
    /**
     * Each row is an inclusive character range {first, last} read from a.map; glyph indexes count
     * through the rows in order, so range order decides where each character sits in fontImage.
     */
    public static char[][] fontMap;
    /**
     * Sheet of 6x6 automap player markers; renderAutomap picks one by facing and blink phase.
     */
    public static Image hudImage;
    /**
     * screenWidth comes from the clip width at construction, while screenHeight is fixed at 208
     * whatever the device reports.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * viewWidth and viewHeight size the view area in view coordinates; viewHeight is 40 rows
     * taller than the rendered image held in Render.viewHeight.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Top-left of the view on the screen; run turns this into the Graphics translation, so other
     * drawing code treats 0,0 as the view's corner.
     */
    public static int screenX;
    public static int screenY;
    /**
     * Midpoint of the view area in view coordinates; intro, ending, credits and text boxes are
     * laid out as a 128x128 box around it.
     */
    public static int centerX;
    public static int centerY;
    public static final String delimiter = String.valueOf('\u007f');
    public static Thread gameThread;
    public static DoomCanvas instance;
    /**
     * The one Graphics every routine draws through; it is taken once from the GameCanvas
     * off-screen buffer and shown by flushGraphics.
     */
    public static Graphics graphics;
    /**
     * Current camera position and view angle that are rendered; updateMovement and animateCamera
     * step them toward targetX, targetY and targetAngle, and camHeight is passed to Render.render
     * as the angle.
     */
    public static int camX;
    public static int camY;
    public static int camHeight;
    /**
     * Destination set by input; 64 world units make one map cell, as the >> 6 cell lookups show.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Angle in 256 units per full turn, masked with 0xFF when indexing sinTable; it is not
     * wrapped, so it can grow past 255.
     */
    public static int targetAngle;
    /**
     * Cached table values for targetAngle; stepX and stepY are the one-cell forward vector built
     * from them.
     */
    public static int sinAngle;
    public static int cosAngle;
    public static int stepX;
    public static int stepY;
    /**
     * Frames per move or turn; moveStep and turnStep are the units advanced per frame, derived in
     * setFrameSteps.
     */
    public static int animSteps;
    public static int moveStep;
    public static int turnStep;
    /**
     * Forces one extra loop pass: shouldUpdate returns true once and clears it.
     */
    public static boolean redrawPending;
    /**
     * updateRequested asks for a new 3D render of the camera; redrawRequested asks for the frame
     * buffer to be copied to the screen.
     */
    public static boolean updateRequested;
    public static boolean redrawRequested;
    /**
     * Marks that the world changed while the automap was shown, so leaving state 3 requests a
     * render.
     */
    public static boolean dirty;
    /**
     * True once the automap has drawn its full map; false makes the next drawAutomap clear and
     * redraw everything.
     */
    public static boolean menuOpen;
    public static boolean showDebug;
    public static boolean showInputDebug;
    public static boolean skipShake = false;
    public static boolean slowDraw = false;
    public static boolean slowBlit = false;
    public static boolean splitBlit = false;
    /**
     * Used differently per state: in state 2 it marks the sequence as finished and waiting for
     * overlay effects, and in the cast roll it marks the shown entity as ready for the next step.
     */
    public static boolean inMenu;
    public static long now;
    /**
     * Selects which routine run calls each frame; lastState starts at -1 so the first pass always
     * counts as a state change.
     */
    public static int state;
    public static int lastState = -1;
    public static String mapName;
    public static String startMap;
    /**
     * When set, moves skip collision and events and the camera is snapped; startBenchmark turns it
     * on.
     */
    public static boolean instantMove;
    public static boolean vibrationSupported = true;
    public static boolean vibrateEnabled = true;
    public static boolean skipIntro;
    public static boolean keyPressedFlag;
    public static boolean pathBlocked;
    /**
     * Screen shake lasts until shakeUntil (milliseconds) with offsets up to shakeAmount; shakeX
     * and shakeY hold the offsets applied in the current frame.
     */
    public static long shakeUntil;
    public static int shakeAmount;
    public static int shakeX;
    public static int shakeY;
    /**
     * Pairs of {start index, length} for each text line, filled by showText; 64 entries give room
     * for 32 lines.
     */
    public static short[] cellData = new short[64];
    public static StringBuffer currentText;
    public static long textTimer;
    /**
     * Index within the four visible rows of the row being typed out; rows before it are drawn in
     * full, rows after it not at all.
     */
    public static int textLetter;
    public static int textLineCount;
    public static int textScroll;
    public static boolean textScrollable;
    /**
     * Time at which a submitted code is checked in run's state 6; zero means no submission is
     * pending and keys are accepted.
     */
    public static long inputDeadline;
    /**
     * Digits typed so far; codeDisplay is the same digits padded with '_' to the code length and
     * is what is drawn.
     */
    public static StringBuffer codeInput = new StringBuffer(4);
    public static StringBuffer codeDisplay = new StringBuffer(4);
    /**
     * Start and end stamps for render, blit, flush and whole frame; the debug overlay turns them
     * into durations.
     */
    public static long updateStart;
    public static long updateEnd;
    public static long flushStart;
    public static long flushEnd;
    public static long blitStart;
    public static long blitEnd;
    public static long frameStart;
    public static long frameEnd;
    public static long debugUpdateMs;
    public static long debugFlushMs;
    public static long debugFrameMs;
    public static long debugBlitMs;
    public static long lastMoveTime;
    public static boolean showHud;
    public static boolean benchmarkMode;
    /**
     * Benchmark sums over the full 64-frame turn, divided by 64 when the results are drawn.
     */
    public static long flushMs;
    public static long updateMs;
    public static long frameMs;
    public static long drawMs;
    /**
     * Action code for each digit key 0-9, read by mapKeyToAction; for example key '5' maps to 7,
     * the same action as the fire key.
     */
    public static final byte[] digitCodes = { 5, 11, 1, 12, 3, 7, 4, 14, 2,
            16 };
    /**
     * Pairs of {raw key code, action} searched by mapKeyToAction when a key is neither a digit,
     * '*', '#' nor a recognised game action.
     */
    public static final short[] keyActionTable = { -6, 8, -7, 6, -8, 6 };
    /**
     * Fixed 8-slot queue shared by the event thread (keyPressed) and the game thread
     * (processKeyQueue), both locking the canvas instance.
     */
    public static final int[] keyQueue = new int[8];
    public static int keyQueueSize;
    /**
     * Intro and ending images; splashA is also the scrolling cloud strip used by drawClouds.
     */
    public static Image splashA;
    public static Image splashB;
    public static Image splashC;
    public static Image splashD;
    /**
     * Start times of the current page and of the current phase; -1 means the timer is started on
     * the next draw.
     */
    public static long pageTimeA;
    public static long pageTimeB;
    public static StringBuffer[] introPagesA;
    public static StringBuffer[] introPagesB;
    public static int introPhase;
    public static int introPage;
    /**
     * Set when the current text page is fully revealed, either by time or by a key press; the next
     * press then moves on.
     */
    public static boolean pageDone;
    public static StringBuffer[] loadingTexts;
    public static int loadingIndex;
    public static long loadingStart;
    public static long blinkNext;
    public static boolean blinkOn;
    /**
     * Shared scratch buffer: drawString and the debug and benchmark lines overwrite it, so it must
     * not hold text across those calls.
     */
    public static StringBuffer tempText = new StringBuffer(100);
    public static long fadeStart;
    public static long creditsStart;
    public static StringBuffer creditsText = null;
    /**
     * The Graphics translation applied in run, passed to drawMinimap so the frame buffer lands at
     * screenX, screenY.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Step 0, 1 or 2 of the weapon pickup in handleUseAction, paced by useItemDeadline in
     * milliseconds.
     */
    public static int useItemStep;
    public static long useItemDeadline;
    /**
     * Cast roll state: the entity being shown, the step within its show, its starting X offset
     * from the camera, and the map cell scanned for the next entity.
     */
    public static Entity focusEntity = null;
    public static int castStep = 0;
    public static int castOffset;
    public static int castColumn = 0;
    public static int castRow = 0;
    /**
     * Labels last passed to drawSoftKeys and a saved copy, so closeSoftkey can redraw them after
     * the pause box.
     */
    public static String savedBottomText;
    public static String savedTopText;
    public static String bottomText;
    public static String topText;
    /**
     * Door lines animated together by runTasks; taskProgress counts frames shared by all of them
     * and taskCount is the number queued.
     */
    public static final Line[] pendingTasks = new Line[8];
    public static int taskProgress;
    public static int taskCount;
    public static int spinnerFrame;
    public static long spinnerTime;
    /**
     * Monitor guarding pauseFlag, which run reads each wait step to stay idle while paused.
     */
    public static Integer pauseLock = new Integer(0);
    public static boolean pauseFlag;

    // Effect: triggers a screen-shake or device vibration.
    public static final void vibrate(final int duration, final int magnitude,
            final int vibrateDuration) {
        // With slowBlit no shake is started (drawMinimap does not shake then); the device vibrates
        // for vibrateDuration, or for duration when that is zero. Otherwise a nonzero magnitude
        // sets a shake window of duration ms from now, and vibration runs only when
        // vibrateDuration is nonzero and vibration is enabled.
        if (slowBlit) {
            if (vibrateEnabled) {
                DoomRPG.display.vibrate((vibrateDuration == 0) ? duration
                        : vibrateDuration);
            }
            return;
        }
        if (magnitude != 0) {
            shakeUntil = now + duration;
            shakeAmount = magnitude;
        }
        if (vibrateDuration != 0 && vibrateEnabled) {
            DoomRPG.display.vibrate(vibrateDuration);
        }
    }

    /**
     * Clears the whole screen to black, then derives the view layout from the screen width or the
     * DoomRPG-ViewSize application property, and reads the remaining tuning properties.
     */
    public DoomCanvas(final MIDlet app) {
        super(false);
        instance = this;
        setFullScreenMode(true);
        graphics = getGraphics();
        screenWidth = graphics.getClipWidth();
        screenHeight = 208;
        // -16777216 is 0xFF000000, which setColor treats as black.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        instance.flushGraphics();
        try {
            // The property lets the view be narrower than the screen; values below 128 are raised
            // to 128.
            final String value = DoomRPG.app.getAppProperty("DoomRPG-ViewSize");
            int underScanSize = screenWidth;
            if (value != null) {
                underScanSize = Integer.parseInt(value);
                if (underScanSize < 128) {
                    underScanSize = 128;
                }
            }
            Render.viewWidth = viewWidth = underScanSize;
            // Computes viewWidth * 176 / 256 rounded up: for a width of 176, 176*176*256 =
            // 7929856, plus 65280 and shifted right by 16 gives 121.
            Render.viewHeight = viewWidth * 176 * 256 + 65280 >> 16; // ceil()
            // An odd height is made even (121 becomes 122), so halfHeight is exact and the two
            // halves drawn by the split blit cover every row.
            if ((Render.viewHeight & 0x1) != 0x0) {
                ++Render.viewHeight;
            }
            Render.halfHeight = Render.viewHeight / 2;
            // Adds 40 rows: drawMinimap draws the frame buffer 20 rows down from the view's top.
            // With height 122 this gives 162, so screenY = (208 - 162) / 2 = 23.
            viewHeight = Render.viewHeight + 40;
            screenX = (screenWidth - viewWidth) / 2;
            screenY = (screenHeight - viewHeight) / 2;
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;
            // With 46 spare rows in that example there is room for the 19-row soft key bar, so the
            // view moves up 9 rows to 14 and drawSoftKeys is enabled.
            if (screenHeight - viewHeight > 19) {
                screenY -= 9;
                showHud = true;
            }
            // Default of 4 frames per step; the property is clamped to 2-64 before setFrameSteps
            // derives the per-frame step sizes.
            int frameSteps = 4;
            final String stepsValue = DoomRPG.app.getAppProperty("DoomRPG-Frames");
            if (stepsValue != null) {
                frameSteps = Integer.parseInt(stepsValue);
                if (frameSteps < 2) {
                    frameSteps = 2;
                } else if (frameSteps > 64) {
                    frameSteps = 64;
                }
            }
            setFrameSteps(frameSteps);
            startMap = DoomRPG.app.getAppProperty("DoomRPG-Map");
            final String introValue = DoomRPG.app
                    .getAppProperty("DoomRPG-SkipIntro");
            if (introValue != null && Integer.parseInt(introValue) != 0) {
                skipIntro = true;
            } else {
                skipIntro = false;
            }
            final String shakeValue = DoomRPG.app
                    .getAppProperty("DoomRPG-SkipShakeX");
            if (shakeValue != null && Integer.parseInt(shakeValue) != 0) {
                skipShake = true;
            }
            // Limits for MidiPlayer are clamped here: prefetched players to 1-3 and realized
            // players to 1-2.
            final String maxPlayingValue = DoomRPG.app
                    .getAppProperty("DoomRPG-S-MaxPrefetched");
            if (maxPlayingValue != null) {
                MidiPlayer.maxPlaying = Integer.parseInt(maxPlayingValue);
                if (MidiPlayer.maxPlaying < 1) {
                    MidiPlayer.maxPlaying = 1;
                } else if (MidiPlayer.maxPlaying > 3) {
                    MidiPlayer.maxPlaying = 3;
                }
            }
            final String maxRealizedValue = DoomRPG.app
                    .getAppProperty("DoomRPG-S-MaxRealized");
            if (maxRealizedValue != null) {
                MidiPlayer.maxRealized = Integer.parseInt(maxRealizedValue);
                if (MidiPlayer.maxRealized < 1) {
                    MidiPlayer.maxRealized = 1;
                } else if (MidiPlayer.maxRealized > 2) {
                    MidiPlayer.maxRealized = 2;
                }
            }
            final String explicitValue = DoomRPG.app
                    .getAppProperty("DoomRPG-S-Explosions");
            if (explicitValue != null && Integer.parseInt(explicitValue) != 0) {
                Game.explosionsEnabled = true;
            }
            final String limitedValue = DoomRPG.app
                    .getAppProperty("DoomRPG-S-Limited");
            if (limitedValue != null && Integer.parseInt(limitedValue) != 0) {
                MidiPlayer.lowMemoryMode = true;
            }
            // SlowDrawRegion, SlowBlit and SplitBlit choose the drawing paths used by drawRegion
            // and drawMinimap.
            final String slowDrawValue = DoomRPG.app
                    .getAppProperty("DoomRPG-SlowDrawRegion");
            if (slowDrawValue != null) {
                slowDraw = (Integer.parseInt(slowDrawValue) != 0);
            }
            final String slowBlitValue = DoomRPG.app
                    .getAppProperty("DoomRPG-SlowBlit");
            if (slowBlitValue != null) {
                slowBlit = (Integer.parseInt(slowBlitValue) != 0);
            }
            final String splitBlitValue = DoomRPG.app
                    .getAppProperty("DoomRPG-SplitBlit");
            if (splitBlitValue != null) {
                splitBlit = (Integer.parseInt(splitBlitValue) != 0);
            }
        } catch (RuntimeException exception) {
            // A malformed number throws NumberFormatException, which ends property reading here;
            // properties after it keep their defaults while values already set stay.
            DoomRPG.log("DoomCanvas:", exception.toString());
        }
    }

    // Effect: pauses the application when the canvas is hidden.
    public final void hideNotify() {
        // The canvas being hidden is handled as an application pause.
        DoomRPG.app.pauseApp();
    }

    // Effect: resumes the application when the canvas is shown.
    public final void showNotify() {
        DoomRPG.app.startApp();
    }

    // Modifies: DoomCanvas.gameThread
    // Effect: creates and starts a new Thread on the instance.
    public final void startThread() {
        // run must not be started twice, since both threads would share every static field.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Switches the state machine and performs each state's entry work: soft key labels, resetting
     * input or timers, and starting the intro, ending or credits screens. The check before the
     * assignment sees the old state, so leaving the automap after the world changed requests a
     * fresh render of the 3D view.
     */
    public static final void setState(final int newState) {
        if (state == 3 && dirty) {
            requestUpdate();
        }
        state = newState;
        if (state == 2) {
            drawSoftKeys(null, null);
            inMenu = false;
        } else if (state == 1) {
            // While the game is busy the soft key labels are left as they are.
            if (!Game.busy) {
                drawSoftKeys(Strings.softKeyLeftGame, Strings.softKeyRightPlay);
            }
            Overlay.restart();
        } else if (state == 5 || state == 6) {
            if (state == 6) {
                drawSoftKeys(null, Strings.softKeyRightInput);
            } else {
                drawSoftKeys(null, Strings.softKeyRightText);
            }
            // Clearing the deadline and the key queue keeps keys pressed before the box opened
            // from scrolling or closing it at once.
            inputDeadline = 0L;
            keyQueueSize = 0;
        } else if (state == 12) {
            drawSoftKeys(null, null);
            // fadeStart anchors drawFade's timeline; both weapon fields are zeroed before the
            // status overlay is redrawn.
            fadeStart = now;
            GameState.currentWeapon = 0;
            GameState.ownedWeapons = 0;
            MessageBox.drawOverlay(graphics);
        } else if (state == 14) {
            drawSoftKeys(null, Strings.softKeyRightText);
            initLoading();
        } else if (state == 16) {
            drawSoftKeys(null, null);
            initCredits();
        } else if (state == 7) {
            drawSoftKeys(null, null);
            showLoadingScreen();
        } else if (state == 4) {
            drawSoftKeys(null, null);
        } else if (state == 13) {
            redrawPending = true;
            Overlay.restart();
        } else if (state == 3) {
            // dirty remembers that tasks, an animation or a render were pending on entry, so
            // setState requests a render when the automap is left.
            if (taskCount > 0 || Game.animating || updateRequested) {
                dirty = true;
            } else {
                dirty = false;
            }
            // Clearing menuOpen makes the next drawAutomap clear the view and draw the full map.
            menuOpen = false;
            requestRedraw();
            drawSoftKeys(Strings.softKeyLeftGame, Strings.softKeyRightAutomap);
        } else if (state == 8 && state != 8) {
            keyQueueSize = 0;
        }
    }

    // Modifies: DoomCanvas.animSteps DoomCanvas.moveStep DoomCanvas.turnStep
    // Effect: sets the number of animation frames per movement step.
    public static final void setFrameSteps(final int steps) {
        // Uses ceiling division so animSteps steps always cover 64 units: 4 gives 16 per frame,
        // while 5 gives 13, whose fifth step would reach 65 and is clamped to the target by the
        // stepping code.
        animSteps = steps;
        moveStep = (64 + animSteps - 1) / animSteps;
        turnStep = (64 + animSteps - 1) / animSteps;
    }

    // Effect: finds the entity the player is focusing on.
    public static final void findTargetEntity() {
        // The test point lies 31 units ahead of the target cell along the facing (one-cell vectors
        // are 64 units), and the trace runs three more cells from there with mask 128767. The
        // first traced entity is kept unless its sprite lies in the same cell as the test point
        // and it is not type 14, not flagged 0x200000 and has nonzero flags; if nothing qualifies
        // targetActor stays null.
        final int testX = targetX + (cosAngle * 31 >> 16);
        final int testY = targetY + (-sinAngle * 31 >> 16);
        Game.trace(testX, testY, testX + 3 * stepX, testY + 3 * stepY, null, 128767);
        GameState.targetActor = null;
        if (Game.traceCount != 0) {
            for (int i = 0; i < Game.traceCount; ++i) {
                final Entity entity = Game.traceEntities[i];
                final Sprite item;
                if (entity.def.type == 14
                        || (entity.flags & 0x200000) != 0x0
                        || entity.flags == 0
                        || (item = Render.sprites[(entity.flags & 0xFFFF) - 1]).x >> 6 != testX >> 6
                        || item.y >> 6 != testY >> 6) {
                    GameState.targetActor = entity;
                    break;
                }
            }
        }
    }

    // Effect: runs the events of the reached cell and updates the automap.
    public static final void moveCamera() {
        // Runs once the camera has reached a new cell: that cell's events fire with the arrival
        // flags and the facing bit, the target and automap are refreshed, the cell is activated
        // and the turn ends, in that order.
        int flags = getFacingFlag();
        Game.runTileEvents(targetX, targetY, Game.eventFlags[1] | 0x400 | flags);
        findTargetEntity();
        markVisited();
        Game.activateCell(targetX, targetY, true);
        Game.endTurn();
    }

    // Effect: returns the direction flag for the current facing angle.
    public static final int getFacingFlag() {
        // Gives one bit per cardinal facing (angle 64, 0, 192 or 128 after masking) for OR-ing
        // into event flags; mid-turn angles give 0, so no facing-specific event fires.
        int flags;
        if ((flags = targetAngle & 0xFF) == 64) {
            return 0x10000000;
        }
        if (flags == 0) {
            return 0x20000000;
        }
        if (flags == 192) {
            return 1073741824;
        }
        if (flags == 128) {
            return Integer.MIN_VALUE;
        }
        return 0;
    }

    // Effect: updates the cached sin/cos and movement step values for the current angle.
    public static final void updateAngle() {
        // cos is read as sin a quarter turn (64 units) ahead. The forward vector scales the table
        // values by 64 and drops 16 fraction bits, and Y is negated so a positive sine moves
        // toward smaller Y. Facing events for the current cell then run, and the target in front
        // is looked up again.
        sinAngle = Render.sinTable[targetAngle & 0xFF];
        cosAngle = Render.sinTable[targetAngle + 64 & 0xFF];
        stepX = cosAngle * 64 >> 16;
        stepY = -sinAngle * 64 >> 16;
        int flags = getFacingFlag();
        Game.runTileEvents(targetX, targetY, flags
                | 0x400);
        findTargetEntity();
    }

    // Effect: maps a key code to an action.
    public static final int mapKeyToAction(final int keyCode) {
        // Digits go through digitCodes, '*' (42) gives 13 and '#' (35) gives 9. Other keys are
        // tried as MIDP game actions: LEFT 3, RIGHT 4, UP 1, DOWN 2, FIRE 7. Then keyActionTable
        // is searched, and 0 means no action.
        if (keyCode >= 48 && keyCode <= 57) {
            return digitCodes[keyCode - 48];
        }
        if (keyCode == 42) {
            return 13;
        }
        if (keyCode == 35) {
            return 9;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code the device does not know;
            // that case falls through to the table search.
            int ga = instance.getGameAction(keyCode);
            if (ga == 2) {
                return 3;
            }
            if (ga == 5) {
                return 4;
            }
            if (ga == 1) {
                return 1;
            }
            if (ga == 6) {
                return 2;
            }
            if (ga == 8) {
                return 7;
            }
        } catch (IllegalArgumentException e) {
        }
        int i = 0,
        n = DoomCanvas.keyActionTable.length;
        // The table is read two entries at a time, so its length must stay even.
        while (i < n) {
            if (DoomCanvas.keyActionTable[i] == keyCode) {
                return DoomCanvas.keyActionTable[i + 1];
            }
            i += 2;
        }
        return 0;
    }

    // Modifies: DoomCanvas.targetX DoomCanvas.targetY
    // Effect: attempts to move the player to the specified world position.
    public static final void moveTo(int newX, int newY) {
        // Outside instant mode a trace from the camera to the new point with mask 62087 decides
        // the move. A hit blocks the move unless noclip is on, and while the automap is open a
        // blocked move still ends the turn. Otherwise the player moves, and events of the cell
        // being left run; they may set pathBlocked, which keeps the old target. Only then does the
        // camera start animating.
        if (instantMove) {
            targetX = newX;
            targetY = newY;
            return;
        }
        Game.trace(camX, camY, newX, newY, null, 62087);
        if (!GameState.noclip && Game.traceCount != 0) {
            if (state == 3) {
                Game.endTurn();
            }
        } else {
            dirty = true;
            Game.movePlayer(camX, camY, newX, newY);
            pathBlocked = false;
            Game.runTileEvents(camX, camY,
                    Game.eventFlags[0] | 0x400);
            if (GameState.noclip || !pathBlocked) {
                targetX = newX;
                targetY = newY;
                requestUpdate();
            }
        }
    }

    /**
     * Runs on the event thread. While the pause box is up any key goes to handleSoftKey; otherwise
     * the key is queued for the game thread, and a ninth pending key is dropped. In state 0 it
     * also sets the flag that lets the splash screens skip ahead.
     */
    public final void keyPressed(final int keyCode) {
        if (DoomRPG.app.softKeyShown) {
            DoomRPG.app.handleSoftKey();
        } else {
            synchronized (this) {
                if (DoomCanvas.keyQueueSize == 8) {
                    return;
                }
                DoomCanvas.keyQueue[DoomCanvas.keyQueueSize++] = keyCode;
            }
            if (DoomCanvas.state == 0) {
                DoomCanvas.keyPressedFlag = true;
            }
        }
    }

    /**
     * Records the map name and stops music. The end-game map frees the current map first and opens
     * the ending text (state 14), whose end leads through state 4 to load it; any other map goes
     * straight to state 4, which run handles with loadLevel.
     */
    public static final void loadMap(final String map) {
        mapName = map;
        MidiPlayer.stopTrack();
        if (map.compareTo("/endgame.bsp") == 0) {
            Render.unloadMap();
            Game.unload();
            System.gc();
            setState(14);
        } else {
            setState(4);
        }
    }

    // Effect: Adds a task to the pending tasks list.
    public static final void addTask(final Line task) {
        // All queued doors share one frame counter, so a half-finished animation is run to
        // completion before a new door is added.
        if (taskProgress != 0) {
            while (runTasks()) {
            }
        }
        pendingTasks[taskCount++] = task;
    }

    // Effect: advances all pending door tasks by one animation frame.
    public static final boolean runTasks() {
        // Advances every queued door by one frame and returns true while frames remain; callers
        // loop on it to finish all doors at once. Each call requests a render because vertex
        // positions change.
        if (taskCount == 0) {
            return false;
        }
        requestUpdate();
        boolean needUpdate = false;
        boolean specialFlagSet = false;
        for (int i = 0; i < taskCount; ++i) {
            final Line pendingTask = pendingTasks[i];

            final int stat = pendingTask.flags;
            final Vertex first = pendingTask.start;
            final Vertex second = pendingTask.end;
            // A type 7 line with bit 0x40 makes Game.onDoorOpened run once the animation ends.
            if (pendingTask.type == 7 && (stat & 0x40) != 0x0) {
                specialFlagSet = true;
            }
            // Lines with bit 0x4 slide every frame in one direction (bit 0x40 picks the sign),
            // moving the start vertex along the axis picked by 0x200 and shifting the end's offset
            // to match.
            if ((stat & 0x4) != 0x0) {
                final int delta = ((stat & 0x40) != 0x0) ? moveStep : -moveStep;
                if ((stat & 0x200) != 0x0) {
                    first.y += delta;
                    second.offset -= delta;
                } else {
                    first.x += delta;
                    second.offset -= delta;
                }
            } else {
                // Other lines move in two phases and count as doors opening, which brings the
                // message, trigger and sound at the end.
                needUpdate = true;
                // First half of the frames shifts both vertices sideways by moveStep, toward the
                // side picked by bit 0x8.
                if (taskProgress < animSteps / 2) {
                    if ((stat & 0x200) != 0x0) {
                        if ((stat & 0x8) != 0x0) {
                            first.x += moveStep;
                            second.x += moveStep;
                        } else {
                            first.x -= moveStep;
                            second.x -= moveStep;
                        }
                    } else if ((stat & 0x8) != 0x0) {
                        first.y += moveStep;
                        second.y += moveStep;
                    } else {
                        first.y -= moveStep;
                        second.y -= moveStep;
                    }
                } else {
                    // Second half slides one vertex along the line. With animSteps 4 the first two
                    // frames shift 2 x 16 = 32 units, then delta = 64 / (4 - 2) = 32 per frame
                    // covers 64 units in the last two.
                    final int delta = 64 / (animSteps - animSteps / 2);
                    if ((stat & 0x200) != 0x0) {
                        if ((stat & 0x8) != 0x0) {
                            first.y += delta;
                            second.offset -= delta;
                        } else {
                            second.y += delta;
                            first.offset -= delta;
                        }
                    } else if ((stat & 0x8) != 0x0) {
                        second.x += delta;
                        first.offset -= delta;
                    } else {
                        first.x += delta;
                        second.offset -= delta;
                    }
                }
            }
        }
        ++taskProgress;
        // After the last frame the lists and counter are reset, so runTasks returns false from
        // then on until addTask queues more.
        if (taskProgress == animSteps) {
            if (needUpdate) {
                MessageBox.addMessage(Strings.doorOpenedMessage);
                GameState.trigger(5);
                MidiPlayer.play(1);
            }
            if (specialFlagSet) {
                Game.onDoorOpened();
            }
            findTargetEntity();
            taskCount = 0;
            taskProgress = 0;
            return false;
        }
        return true;
    }

    // Effect: draws the initial Loading screen and loads the intro assets.
    public static final void showLoadingScreen() {
        // Entry work for state 7: shows a loading title, loads the four intro images, starts the
        // intro music and builds two pages for the first text phase and one for the third.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.setColor(-1);
        drawString(graphics, Strings.loadingTitle, centerX, centerY,
                17);
        instance.flushGraphics();
        try {
            splashA = loadImage("/c.png");
            splashB = loadImage("/d.png");
            splashC = loadImage("/e.png");
            splashD = loadImage("/f.png");
            MidiPlayer.playTrack("/i.mid", true);
            MidiPlayer.play(2);
            introPagesA = new StringBuffer[2];
            introPagesA[0] = new StringBuffer(Strings.introPage1);
            introPagesA[1] = new StringBuffer(Strings.introPage2);
            introPagesB = new StringBuffer[1];
            introPagesB[0] = new StringBuffer(Strings.introPage3);
            pageTimeA = -1L;
            pageTimeB = -1L;
            pageDone = false;
            introPhase = 0;
            introPage = 0;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            graphics.setColor(-1);
            drawSoftKeys(null, Strings.softKeyRightText);
        } catch (IOException exception) {
            // If any intro image fails to load, the intro is skipped and the start map is loaded
            // instead.
            cleanupIntro();
        }
    }

    // Effect: releases intro assets and starts the map.
    public static final void cleanupIntro() {
        // Drops the intro images and pages and restores the full view clip before loading the
        // start map.
        splashD = (splashC = (splashB = (splashA = null)));
        introPagesB = null;
        introPagesA = null;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        loadMap(startMap);
    }

    // Effect: advances to the next intro page.
    public static final void advanceIntro() {
        // In the animated phase a key skips to the next phase. In text phases the first press
        // finishes the current page and the second turns to the next page with a fresh timer.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.setColor(-1);
        if (introPhase == 1) {
            nextIntroPhase();
        } else if (pageDone) {
            ++introPage;
            pageTimeA = -1L;
            pageDone = false;
        } else {
            pageDone = true;
        }
    }

    // Effect: advances to the next intro phase.
    public static final void nextIntroPhase() {
        // Phases run 0 (first pages), 1 (animated splash), 2 (last page); reaching 3 ends the
        // intro.
        ++introPhase;
        if (introPhase == 3) {
            cleanupIntro();
        } else {
            introPage = 0;
            pageTimeB = -1L;
            pageTimeA = -1L;
        }
    }

    // Effect: draws the intro animation and pages.
    public static final void drawIntro() {
        // Both timers start lazily on the first draw after being set to -1.
        if (pageTimeB == -1L) {
            pageTimeB = System.currentTimeMillis();
        }
        if (pageTimeA == -1L) {
            pageTimeA = System.currentTimeMillis();
        }
        // now is taken before this frame's work, so a timer just started from the live clock can
        // be slightly later; the frame is skipped to keep elapsed times from being negative.
        if (now < pageTimeA || now < pageTimeB) {
            return;
        }
        final int drawTimeB = (int) (now - pageTimeB);
        final int drawTime = (int) (now - pageTimeA);
        graphics.setColor(-1);
        graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        if (introPhase == 0 || introPhase == 2) {
            StringBuffer[] introPages;
            if (introPhase == 0) {
                introPages = introPagesA;
            } else {
                introPages = introPagesB;
            }
            // Once the pages of a text phase are used up the next phase starts; if that ends the
            // intro, nothing more is drawn.
            if (introPage >= introPages.length) {
                nextIntroPhase();
                if (introPhase == 3) {
                    return;
                }
            }
            drawClouds();
            if (pageDone) {
                drawTextTimed(graphics, introPages[introPage], centerX - 64,
                        centerY - 64, 0, -1L);
            } else {
                drawTextTimed(graphics, introPages[introPage], centerX - 64,
                        centerY - 64, 0, pageTimeA);
            }
            if (introPage < introPages.length - 1) {
                graphics.drawImage(Menu.cursorImage, centerX + 36 - 4,
                        centerY + 64 - 2, 40);
                drawString(graphics, Strings.promptNext, centerX + 64 - 4,
                        centerY + 64, 40);
            } else {
                graphics.drawImage(Menu.cursorImage, centerX + 8 - 4,
                        centerY + 64 - 2, 40);
                drawString(graphics, Strings.promptDone, centerX + 64 - 4,
                        centerY + 64, 40);
            }
            // Each character takes 25 ms to appear, so a 200-character page counts as done after 5
            // seconds.
            if (drawTime > introPages[introPage].length() * 25) {
                pageDone = true;
            }
            return;
        }
        // The animated phase lasts 10 seconds.
        if (drawTimeB > 10000) {
            nextIntroPhase();
        }
        // Two layers scroll left at different speeds while the marker drifts right and up; at 10
        // seconds the far layer has moved 21 px, the near one 63 px, and the marker 70 px right
        // and 30 px up.
        final int farOffset = drawTimeB / 457;
        final int nearOffset = drawTimeB / 157;
        final int markerX = centerX - 64 + drawTimeB / 142;
        final int markerY = centerY + 22 + drawTimeB / -333;
        graphics.drawImage(splashA, centerX - 64 - farOffset,
                centerY - 64, 0);
        graphics.drawImage(splashB, centerX - 64 - nearOffset,
                centerY - 64, 0);
        graphics.drawImage(splashC, centerX - 64,
                centerY - 64, 0);
        graphics.drawImage(splashD, markerX, markerY, 0);
        // The crosshair lines blink, drawn during even half-second periods.
        final boolean blink = drawTimeB / 500 % 2 == 0;
        if (!blink) {
            return;
        }
        graphics.setColor(-4521984);
        graphics.drawLine(markerX, markerY - 1, markerX + 9, markerY - 1);
        graphics.drawLine(markerX + 4, 0, markerX + 4, markerY - 1);
        graphics.drawLine(markerX, markerY + 9, markerX + 9, markerY + 9);
        graphics.drawLine(markerX + 4, markerY + 9, markerX + 4, DoomCanvas.viewHeight);
        graphics.drawLine(markerX - 1, markerY, markerX - 1, markerY + 9);
        graphics.drawLine(0, markerY + 4, markerX - 1, markerY + 4);
        graphics.drawLine(markerX + 9, markerY, markerX + 9, markerY + 9);
        graphics.drawLine(markerX + 9, markerY + 4, viewWidth, markerY + 4);
    }

    // Effect: advances to the next loading text.
    public static final void advanceLoadingText() {
        // The first press finishes revealing the text; the second moves to the next text, restarts
        // its timer and clears the screen.
        if (!pageDone) {
            pageDone = true;
        } else {
            pageDone = false;
            ++loadingIndex;
            loadingStart = -1L;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics
                    .getClipHeight());
        }
    }

    // Effect: computes the end-of-game score from the player's progress.
    public static final int computeScore() {
        // Each level index whose bit is set in the visited, all-items and all-kills masks adds 2
        // points, and each of 5 lives not lost adds 5. With 10 levels fully completed and no
        // deaths the score is 60 + 25 = 85.
        int score = 0;
        for (int i = 0; i < GameState.levels.length; ++i) {
            if ((GameState.levelsVisited & 1 << i) != 0x0) {
                score += 2;
            }
            if ((GameState.levelsAllItems & 1 << i) != 0x0) {
                score += 2;
            }
            if ((GameState.levelsAllKills & 1 << i) != 0x0) {
                score += 2;
            }
        }
        final int livesLeft = 5 - GameState.deaths;
        if (livesLeft > 0) {
            score += 5 * livesLeft;
        }
        return score;
    }

    // Effect: Initializes Loading data.
    public static final void initLoading() {
        // Entry work for state 14: builds two texts, a rank line formatted from the score and an
        // ending text. Thresholds are 80, 70 and 50; for example 73 picks the second tier. The
        // cloud image and music are also loaded here.
        try {
            loadingIndex = 0;
            pageDone = false;
            final int score = computeScore();
            loadingTexts = new StringBuffer[] { new StringBuffer(), null };
            final TextTemplate buffer = new TextTemplate(Strings.endingFormat);
            if (score >= 80) {
                buffer.addArgument(Strings.rankBest);
                loadingTexts[1] = new StringBuffer(
                        Strings.endingBest);
            } else if (score >= 70) {
                buffer.addArgument(Strings.rankGood);
                loadingTexts[1] = new StringBuffer(
                        Strings.endingGood);
            } else if (score >= 50) {
                buffer.addArgument(Strings.rankFair);
                loadingTexts[1] = new StringBuffer(
                        Strings.endingFair);
            } else {
                buffer.addArgument(Strings.rankPoor);
                loadingTexts[1] = new StringBuffer(
                        Strings.endingPoor);
            }
            buffer.appendTo(loadingTexts[0]);
            splashA = loadImage("/c.png");
            MidiPlayer.playTrack("/i.mid", true);
            MidiPlayer.play(2);
            loadingStart = -1L;
        } catch (IOException exception) {
            // If the cloud image cannot be loaded the ending text is skipped.
            endLoading();
        }
    }

    // Effect: releases loading assets and starts the map.
    public static final void endLoading() {
        // State 4 makes run call loadLevel with mapName, which loadMap left set to the end-game
        // map.
        splashA = null;
        loadingTexts = null;
        MidiPlayer.stopTrack();
        setState(4);
    }

    // Effect: draws the scrolling cloud background.
    public static final void drawClouds() {
        // The strip moves one pixel every 157 ms and wraps every 192 px: at now = 15700, xA = -100
        // and xB = 92, so two copies cover the 128-pixel box.
        int xA = (int) (-(now / 157L % 192L));
        int xB = xA + 192;
        if (xA <= -192) {
            xA = xB + 192;
        }
        graphics.drawImage(splashA, xA, centerY - 64, 0);
        graphics.drawImage(splashA, xB, centerY - 64, 0);
    }

    // Effect: draws the loading phase.
    public static final void drawLoading() {
        // On the first frame the whole screen is cleared and drawing is clipped to the 128x128
        // text box.
        if (loadingStart == -1L) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics
                    .getClipHeight());
            loadingStart = now;
            graphics.setColor(-1);
            graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        }
        // Reaching the end of the text list restores the full clip and hands over to the map load.
        if (loadingIndex == DoomCanvas.loadingTexts.length) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            endLoading();
            return;
        }
        drawClouds();
        if (pageDone) {
            drawTextTimed(graphics, loadingTexts[loadingIndex],
                    centerX - 64, centerY - 64, 0, -1L);
        } else {
            drawTextTimed(graphics, loadingTexts[loadingIndex],
                    centerX - 64, centerY - 64, 0,
                    DoomCanvas.loadingStart);
        }
        if (loadingIndex < loadingTexts.length - 1) {
            graphics.drawImage(Menu.cursorImage, centerX + 36 - 4,
                    centerY + 64, 40);
            drawString(graphics, Strings.promptNext, centerX + 64 - 4,
                    centerY + 64, 40);
        } else {
            graphics.drawImage(Menu.cursorImage, centerX + 8 - 4,
                    centerY + 64, 40);
            drawString(graphics, Strings.promptDone, centerX + 64 - 4,
                    centerY + 64, 40);
        }
        // Same 25 ms per character rule as the intro pages.
        if (now - loadingStart > loadingTexts[loadingIndex].length() * 25) {
            pageDone = true;
        }
    }

    // Effect: initializes end-game credits.
    public static final void initCredits() {
        // Entry work for state 16: loads the cloud image and the credits music; drawCredits starts
        // its timer on the first frame.
        try {
            creditsStart = -1L;
            splashA = loadImage("/c.png");
            MidiPlayer.playTrack("/t.mid", true);
            MidiPlayer.play(2);
        } catch (IOException exception) {
            DoomRPG.log("DoomCanvas.initCredits:", exception.toString());
        }
    }

    // Effect: draws the scrolling end-game credits.
    public static final void drawCredits() {
        // The credits text scrolls up one pixel every 62 ms from the bottom of the 128-pixel box.
        if (creditsStart == -1L) {
            creditsText = new StringBuffer(Strings.creditsText);
            creditsStart = now;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            graphics.setColor(-1);
            graphics.setClip(centerX - 64, centerY - 64, 128, 128);
        }
        // Elapsed time is held at 24 seconds, so scrolling stops 387 px up (24000 / 62).
        if (now - creditsStart > 24000L) {
            creditsStart = now - 24000L;
        }
        drawClouds();
        final int y = centerY + 64 - (int) ((now - creditsStart) / 62L);
        drawTextTimed(graphics, creditsText, centerX - 64, y, 0,
                -1L);
    }

    // Effect: handles key input in the menu.
    public static final void handleMenuKey(final int keyCode) {
        // A digit first tries a direct menu pick; if the menu does not take it, the digit is still
        // mapped, so keys such as 2 and 8 also move the selection.
        if (keyCode >= 48 && keyCode <= 57 && Menu.selectNumber(keyCode - 48)) {
            return;
        }
        final int action = mapKeyToAction(keyCode);
        if (action == 1) {
            Menu.moveUp();
        } else if (action == 2) {
            Menu.moveDown();
        } else if (action == 3) {
            Menu.moveLeft();
        } else if (action == 4) {
            Menu.moveRight();
        } else if (action == 7 || action == 8) {
            Menu.select();
        } else if (action == 6) {
            Menu.back();
        }
    }

    // Effect: handles key input during code entry.
    public static final void handleCodeInput(final int keyCode) {
        // Ignores keys while a submitted code waits to be checked. Digits are appended, and
        // filling the code's length submits at once; LEFT deletes the last digit and fire submits
        // early. codeDisplay is then rebuilt as the digits padded with '_'.
        final int action = mapKeyToAction(keyCode);
        if (inputDeadline != 0L) {
            return;
        }
        boolean submitted = false;
        if (keyCode >= 48 && keyCode <= 57) {
            codeInput.append(keyCode - 48);
            if (codeInput.length() == Game.accessCode.length()) {
                submitted = true;
            }
        } else if (action == 3) {
            if (codeInput.length() != 0) {
                codeInput.setLength(codeInput.length() - 1);
            }
        } else if (action == 7 || action == 8) {
            submitted = true;
        }
        codeDisplay.setLength(0);
        for (int i = 0; i < codeInput.length(); ++i) {
            codeDisplay.append(codeInput.charAt(i));
        }
        for (int i = codeInput.length(); i < Game.accessCode.length(); ++i) {
            codeDisplay.append('_');
        }
        // A full code waits 300 ms so the last digit is seen before run checks it; a short one is
        // checked on the next frame. For a 4-digit code the fourth digit sets the deadline to now
        // + 300.
        if (submitted) {
            if (codeInput.length() == Game.accessCode.length()) {
                inputDeadline = now + 300L;
            } else {
                inputDeadline = now;
            }
        }
    }

    // Effect: handles key input in the text box.
    public static final void handleTextScroll(final int keyCode) {
        // Fire first reveals the rest of the current four-line page, then turns the page, and on
        // the last page closes the box and resumes the waiting event script at its next step. UP
        // scrolls back one line; DOWN scrolls one line and types only the new bottom row. LEFT,
        // RIGHT and action 6 close the box only when it was opened as scrollable.
        final int action = mapKeyToAction(keyCode);
        if (action == 7 || action == 8) {
            // The page is still typing when the typed-row index is below 4 and below the rows
            // remaining from the scroll position.
            if (textLetter < 4 && textLetter < textLineCount - textScroll) {
                textLetter = 4;
            } else if (textScroll < textLineCount - 4) {
                textTimer = now;
                textLetter = 0;
                textScroll += 4;
            } else {
                closeText();
                if (Game.eventScript != 0) {
                    Game.runScript(Game.eventScript, Game.eventIndex + 1, Game.eventArg);
                }
            }
        } else if (action == 1) {
            --textScroll;
            if (textScroll < 0) {
                textScroll = 0;
            }
        } else if (action == 2) {
            ++textScroll;
            // Setting the index to 3 draws the top three rows at once and types out only the row
            // that came into view.
            if (textScroll <= textLineCount - 4) {
                textTimer = now;
                textLetter = 3;
            } else {
                textScroll = textLineCount - 4;
                if (textScroll < 0) {
                    textScroll = 0;
                }
            }
        } else if (textScrollable
                && (action == 3 || action == 4
                        || action == 6)) {
            closeText();
        }
    }

    // Effect: handles gameplay key input.
    public static final void handleGameKey(final int keyCode) {
        // Handles one key in play or automap. A key that arrives mid-move or mid-turn first
        // completes it: doors finish instantly and the camera jumps to its target, running the
        // arrival or facing events. Then, if the state changed, the key goes to the new state's
        // handler; otherwise the action is carried out.
        final int action = mapKeyToAction(keyCode);
        boolean redrawNeeded = false;
        // In instant mode the camera is snapped and its vectors recomputed without events or input
        // checks.
        if (instantMove) {
            camX = targetX;
            camY = targetY;
            camHeight = targetAngle;
            sinAngle = Render.sinTable[targetAngle & 0xFF];
            cosAngle = Render.sinTable[targetAngle + 64 & 0xFF];
            stepX = cosAngle * 64 >> 16;
            stepY = -sinAngle * 64 >> 16;
        } else {
            // Keys are ignored while an event timer runs or an animation plays, and they are not
            // kept for later.
            if (Game.eventTime != 0L) {
                return;
            }
            if (Game.animating) {
                return;
            }
            while (runTasks()) {
                redrawNeeded = true;
            }
            if (camX != targetX || camY != targetY) {
                redrawNeeded = true;
                camX = targetX;
                camY = targetY;
                moveCamera();
                requestUpdate();
                requestRedraw();
            } else if (camHeight != targetAngle) {
                redrawNeeded = true;
                camHeight = targetAngle;
                updateAngle();
                requestUpdate();
                requestRedraw();
            }
            // While the game blocks input only the weapon switch actions 13 and 14 get through.
            if (action != 13 && action != 14 && Game.blocksInput()) {
                return;
            }
            // The arrival events can switch to a dialog or another state; the view is then
            // rendered and the key goes to that state's handler.
            if (state != 1 && state != 3) {
                drawMinimapInit(camX, camY, camHeight);
                drawMinimap(graphics, drawX, drawY);
                dispatchKey(keyCode);
                return;
            }
        }
        switch (action) {
            case 1: {
                moveTo(camX + stepX, camY + stepY);
                break;
            }
            case 2: {
                moveTo(camX - stepX, camY - stepY);
                break;
            }
            case 3:
            case 4: {
                // A turn is a quarter of the 256-unit circle; LEFT adds 64 and RIGHT subtracts 64,
                // and the camera turns toward it over the following frames.
                int delta = 64;
                if (action == 4) {
                    delta = -64;
                }
                targetAngle += delta;
                requestUpdate();
                dirty = true;
                break;
            }
            case 5:
            case 6: {
                MessageBox.lineCount = 0;
                // Actions 5 and 6 clear the message lines and open menu 20.
                Menu.setMenu(20);
                break;
            }
            case 7: {
                dirty = true;
                // First the cell in front gets its use events (flags 1280); if they handle the
                // use, the cell is activated and the turn ends unless the game keeps the turn.
                if (Game.runTileEvents(targetX + stepX, targetY + stepY, 1280)) {
                    if (!Game.keepTurn) {
                        Game.activateCell(targetX, targetY, false);
                        Game.endTurn();
                    }
                    break;
                }
                // Otherwise a trace eight cells ahead with mask 22151 looks for something usable;
                // only the first entity past the skipped ones is considered.
                Game.trace(camX, camY, camX + 8 * stepX, camY + 8 * stepY, null, 22151);
                Entity entity = null;
                boolean found = false;
                int i = 0;
                while (i < Game.traceCount) {
                    final Entity hit = Game.traceEntities[i];
                    Sprite item;
                    // entities standing in the player's own cell are skipped
                    if (hit.def.type != 14
                            && (hit.flags & 0x200000) == 0x0
                            && hit.flags != 0
                            && (item = Render.sprites[(hit.flags & 0xFFFF) - 1]).x >> 6 == camX >> 6
                            && item.y >> 6 == camY >> 6) {
                        found = false;
                        ++i;
                        continue;
                    }
                    // Type 2 stops the search with nothing usable. Type 12 needs the current
                    // weapon's bit in its param, type 10 needs weapon 1, and type 1 is used
                    // directly. Type 0 is used through the next traced type 1 entity with the same
                    // linkId, and any other type gives nothing.
                    if (hit.def.type != 2) {
                        if (hit.def.type == 12) {
                            if ((1 << GameState.currentWeapon & hit.def.param) != 0x0) {
                                entity = hit;
                                found = true;
                            }
                        } else if (hit.def.type == 10) {
                            if (GameState.currentWeapon == 1) {
                                entity = hit;
                                found = true;
                            }
                        } else if (hit.def.type == 1) {
                            entity = hit;
                            found = true;
                        } else if (hit.def.type == 0) {
                            int partner;
                            Entity other;
                            for (partner = i + 1; partner < Game.traceCount
                                    && ((other = Game.traceEntities[partner]).def.type != 1
                                            || other.linkId != hit.linkId); ++partner) {
                            }
                            if (partner != Game.traceCount) {
                                entity = Game.traceEntities[partner];
                                found = true;
                            }
                        } else {
                            found = false;
                        }
                    }
                    break;
                }
                if (found) {
                    GameState.tryUseItem(entity);
                    break;
                }
                MessageBox.addMessage(Strings.nothingToUseMessage);
                break;
            }
            case 8:
            case 9: {
                // Actions 8 and 9 toggle between the automap (3) and play (1).
                setState((state != 3) ? 3 : 1);
                break;
            }
            case 11:
            case 12: {
                int delta = 64;
                if (action == 12) {
                    delta = -64;
                }
                // Strafing takes the vector a quarter turn from the current camera angle, so 11
                // steps one cell to the left and 12 to the right of the view.
                final int sin = Render.sinTable[camHeight + delta & 0xFF];
                final int cos = Render.sinTable[camHeight + delta + 64 & 0xFF];
                moveTo(camX + (cos * 64 >> 16), camY + (-sin * 64 >> 16));
                break;
            }
            case 13: {
                GameState.nextWeapon();
                dirty = true;
                break;
            }
            case 14: {
                GameState.prevWeapon();
                dirty = true;
                break;
            }
            case 16: {
                MessageBox.addMessage(Strings.passTurnMessage);
                Game.activateCell(targetX, targetY, false);
                Game.endTurn();
                break;
            }
            default:
                break;
        }
        // If a finished move or door needed a render and the state is no longer play or automap,
        // the view is drawn here.
        if (redrawNeeded && state != 1 && state != 3) {
            drawMinimapInit(camX, camY, camHeight);
            drawMinimap(graphics, drawX, drawY);
        }
    }

    // Effect: routes a key press to the appropriate state handler.
    public static final void dispatchKey(final int keyCode) {
        // Play (1) and automap (3) fall through to handleGameKey. In automap menuOpen is cleared
        // first so the map is redrawn in full after the key.
        switch (DoomCanvas.state) {
            case 1:
                break;
            case 2: {
                // In state 2 a key only counts once the sequence has finished; it returns to play
                // and, when no attacker is pending, ends the turn and replays the key as a
                // movement key if play is still active.
                if (inMenu) {
                    Overlay.flush();
                    setState(1);
                    if (BattleScreen.attacker == null) {
                        Game.endTurn();
                        if (DoomCanvas.state == 1) {
                            handleGameKey(keyCode);
                            return;
                        }
                    }
                }
                return;
            }
            case 3: {
                menuOpen = false;
                break;
            }
            case 5: {
                handleTextScroll(keyCode);
                return;
            }
            case 6: {
                handleCodeInput(keyCode);
                return;
            }
            case 7: {
                int actionCode = mapKeyToAction(keyCode);
                // Intro pages turn only on actions 7 or 8.
                if (actionCode != 7 && actionCode != 8) {
                    return;
                }
                advanceIntro();
                return;
            }
            case 8: {
                handleMenuKey(keyCode);
                return;
            }
            case 9:
            case 10: {
                // Any key leaves the benchmark screens; setFrameSteps restores the turn step that
                // startBenchmark forced to 4.
                setState(1);
                setFrameSteps(animSteps);
                benchmarkMode = false;
                instantMove = false;
                return;
            }
            case 11:
                return;
            case 12:
                return;
            case 14: {
                int actionCode = mapKeyToAction(keyCode);
                if (actionCode != 7 && actionCode != 8) {
                    return;
                }
                advanceLoadingText();
                return;
            }
            case 16: {
                // The credits accept fire only after more than 31 periods of 750 ms, that is once
                // the scroll has run its 24 seconds.
                if ((now - creditsStart) / 750L > 31L && mapKeyToAction(keyCode) == 7) {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    splashA = null;
                    Menu.setMenu(8);
                }
                return;
            }
            default:
                return;
        }
        handleGameKey(keyCode);
    }

    // Effect: dispatches pending queued key presses.
    public static final void processKeyQueue() {
        // Holds the canvas lock for the whole drain, the same monitor keyPressed takes, so no key
        // is added while the queue is read and reset.
        synchronized (DoomCanvas.instance) {
            for (int i = 0; i < keyQueueSize; ++i) {
                dispatchKey(keyQueue[i]);
            }
            keyQueueSize = 0;
        }
    }

    // Modifies: DoomCanvas.redrawPending
    // Effect: checks if pending changes requires a state update.
    public static final boolean shouldUpdate() {
        // Decides whether run should do a frame. A state change, queued keys, a one-shot redraw or
        // a running animation always count. In play and benchmark a frame also runs for a
        // requested render, a due event timer, active shake, overlay effects or a camera in
        // motion. Once all of these are idle, only pending game updates, messages, door tasks or
        // zero health count. Text, intro, ending and credit states redraw every pass, and the menu
        // only when it asks.
        if (state != lastState) {
            return true;
        }
        if (keyQueueSize > 0) {
            return true;
        }
        if (redrawPending) {
            redrawPending = false;
            return true;
        }
        if (Game.animating) {
            return true;
        }
        switch (state) {
            case 1:
            case 9: {
                if (updateRequested) {
                    return true;
                }
                if (Game.eventTime != 0L && now >= Game.eventTime) {
                    return true;
                }
                // The shake check also waits for the offsets to return to zero, so one more frame
                // clears them.
                if (now >= DoomCanvas.shakeUntil && DoomCanvas.shakeX == 0
                        && DoomCanvas.shakeY == 0) {
                    if (Overlay.effects.next != Overlay.effects) {
                        return true;
                    }
                    if (camX == targetX && camY == targetY
                            && camHeight == targetAngle) {
                        if (Game.updatesPending) {
                            return true;
                        }
                        if (MessageBox.lineCount > 0) {
                            return true;
                        }
                        if (DoomCanvas.taskCount > 0) {
                            return true;
                        }
                        if (GameState.stats.getHealth() <= 0) {
                            return true;
                        }
                        break;
                    }
                    return true;
                }
                return true;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16: {
                return true;
            }
            case 3: {
                return true;
            }
            case 8: {
                return Menu.needsRedraw;
            }
            default:
                break;
        }
        return false;
    }

    // Effect: draws a spinning progress bar.
    public static final void drawProgress() {
        // Throttled to one update per 75 ms, so it can be called often during loading. Five 5x8
        // boxes sit 7 px apart, with the filled one moving along each call.
        final long timeNow = System.currentTimeMillis();
        if (timeNow - spinnerTime < 75L) {
            return;
        }
        spinnerTime = timeNow;
        int x = centerX - 17;
        final int y = centerY - 4;
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, 35, 8);
        graphics.setColor(-5592406);
        for (int i = 0; i < 5; ++i) {
            if (i == spinnerFrame) {
                graphics.fillRect(x, y, 5, 8);
            } else {
                graphics.drawRect(x, y, 4, 7);
            }
            x += 7;
        }
        // Wraps after the fifth box, so the filled box cycles 0 to 4.
        spinnerFrame = (spinnerFrame + 1) % 5;
        instance.flushGraphics();
    }

    // Effect: loads the current map and its assets.
    public static final void loadLevel() throws Exception {
        // Frees the old map, menu caches and (when enabled) the music players before loading the
        // new map, with a collection in between. A loading screen with the map title and spinner
        // is shown next, then the shared images are released while the map is set up.
        Menu.backgroundImage = null;
        Menu.cachedImage = null;
        Render.unloadMap();
        Game.unload();
        if (MidiPlayer.enabled) {
            MidiPlayer.closeAll();
        }
        System.gc();
        Render.loadMap(mapName);
        graphics.setColor(Render.clearColor);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        drawString(graphics, Strings.loadingTitle, centerX, centerY - 48, 17);
        drawTextTimed(graphics, Render.mapTitle, centerX, centerY - 36, 17, -1L);
        spinnerFrame = 0;
        drawProgress();
        if (Game.resumingGame) {
            drawString(graphics, Strings.resumeGameMessage, centerX, viewHeight, 33);
        } else if (Game.loadingSave) {
            drawString(graphics, Strings.loadSaveMessage, centerX, viewHeight, 33);
        }
        instance.flushGraphics();
        unloadAssets(false);
        Render.setupMap();
        drawProgress();
        Game.initMap();
        // A saved game is restored only for save slot 1, after the map's own setup.
        if (Game.loadingSave && Game.saveSlot == 1) {
            drawProgress();
            Game.restoreSave();
        }
        Game.prepareEntities();
        updateAngle();
        MessageBox.lineCount = 0;
        MessageBox.overrideText = null;
        MessageBox.idleText.setLength(0);
        // The junction map gets its own setup in place of marking the start cell as seen.
        if (mapName.equals("/junction.bsp")) {
            Game.setupJunction();
        } else {
            markVisited();
        }
        GameState.selectWeapon(GameState.currentWeapon);
        final boolean isEndGame = mapName.equals("/endgame.bsp");
        // A fresh load of a normal map saves the game at the start position; loading a save or the
        // end-game map reloads the shared images here.
        if (!isEndGame) {
            if (!Game.loadingSave) {
                Game.saveGame(mapName, camX, camY, camHeight, false);
            } else {
                loadAssets(true);
            }
        } else {
            loadAssets(true);
        }
        // Load flags are reset before entering play, and queued keys from the load are dropped.
        Game.loadingSave = false;
        Game.resumingGame = false;
        Game.saveSlot = 0;
        keyQueueSize = 0;
        Overlay.flush();
        requestUpdate();
        setState(1);
        if (MidiPlayer.enabled) {
            MidiPlayer.prefetchDefaults();
        }
        if (isEndGame) {
            MidiPlayer.playTrack("/e.mid", true);
            MidiPlayer.play(2);
        }
        System.gc();
    }

    // Effect: draws the view while a cinematic or overlay animation plays.
    public static final void drawCinematic() {
        // Renders the 3D view again when asked, or refreshes the screen while overlay effects run;
        // with slowBlit the refresh waits until 250 ms after the last overlay update. Overlay.draw
        // gets whether the screen was refreshed.
        boolean redraw = true;
        if (updateRequested) {
            drawMinimapInit(camX, camY, camHeight);
            updateRequested = false;
            requestRedraw();
            drawMinimap(graphics, drawX, drawY);
        } else if (Overlay.effects.next != Overlay.effects) {
            if (slowBlit && now - Overlay.lastUpdate < 250L) {
                redraw = false;
            } else {
                requestRedraw();
                drawMinimap(graphics, drawX, drawY);
            }
        } else {
            redraw = false;
        }
        Overlay.draw(graphics, redraw);
        // A cinematic waiting on its timer holds this state until BattleScreen.cooldownEnd.
        if (BattleScreen.attacker != null && now < BattleScreen.cooldownEnd) {
            return;
        }
        // Once finished, the state waits for the overlay effects to drain, then ends the turn if
        // no attacker was set and returns to play.
        if (inMenu) {
            if (Overlay.effects.next == Overlay.effects) {
                if (BattleScreen.attacker == null) {
                    Game.endTurn();
                }
                setState(1);
            }
        } else if (!BattleScreen.tick(graphics)) {
            if (BattleScreen.attacker == null) {
                Game.activateCell(targetX, targetY, false);
                inMenu = true;
            } else if (BattleScreen.attacker.info.nextEntity != null) {
                BattleScreen.begin(BattleScreen.attacker.info.nextEntity,
                        BattleScreen.attacker.info.nextEntity.info.defender);
            } else {
                Game.activeScript = null;
                Game.resumeScript();
                inMenu = true;
                requestUpdate();
            }
        }
        MessageBox.draw(graphics);
        MessageBox.drawStatusBar(graphics);
        MessageBox.drawOverlay(graphics);
    }

    // Effect: draws the text dialog box.
    public static final void drawTextBox() {
        // Draws nothing until showText has set the text. The box is 128x54 at the bottom of the
        // view and holds four 12-pixel rows.
        if (DoomCanvas.currentText == null) {
            return;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(centerX - 64, viewHeight - 54, 128, 54);
        // A different border color is used when the focused entity has def type 7 and subtype 5.
        if (GameState.targetActor != null
                && GameState.targetActor.def.type == 7 && GameState.targetActor.def.subtype == 5) {
            graphics.setColor(-12599552);
        } else {
            graphics.setColor(-1);
        }
        graphics.drawRect(centerX - 65, viewHeight - 55, 129, 54);
        if (state == 6) {
            // In code entry the slot after the typed digits toggles between '_' and ' ' every 300
            // ms.
            final boolean on = (System.currentTimeMillis() / 300L & 0x1L) == 1L;
            final int length = codeInput.length();
            if (length < codeDisplay.length()) {
                if (on && codeDisplay.charAt(length) == ' ') {
                    codeDisplay.setCharAt(length, '_');
                } else if (!on && codeDisplay.charAt(length) == '_') {
                    codeDisplay.setCharAt(length, ' ');
                }
            }
        }
        int y = viewHeight - 52;
        for (int i = 0; i < 4 && textScroll + i < DoomCanvas.textLineCount; ++i) {
            final int start = DoomCanvas.cellData[(DoomCanvas.textScroll + i) * 2];
            final int length = DoomCanvas.cellData[(DoomCanvas.textScroll + i) * 2 + 1];
            int chars = 0;
            if (i == DoomCanvas.textLetter) {
                // The row being typed shows one more character per 25 ms; once complete, the next
                // row starts from now.
                chars = (int) (now - DoomCanvas.textTimer)
                        / 25;
                if (chars >= length) {
                    chars = length;
                    ++DoomCanvas.textLetter;
                    DoomCanvas.textTimer = now;
                }
            } else if (i < DoomCanvas.textLetter) {
                chars = length;
            }
            drawTextLine(graphics, DoomCanvas.currentText, centerX - 64,
                    y, 0, start, chars);
            y += 12;
        }
        // After all rows are typed, the code is drawn after the last row: a 10-character last row
        // puts it (10 + 1) * 7 = 77 px in, on that row's line.
        if (state == 6 && DoomCanvas.textLetter == DoomCanvas.textLineCount) {
            final int length = DoomCanvas.cellData[(DoomCanvas.textLineCount - 1) * 2 + 1];
            drawTextTimed(graphics, DoomCanvas.codeDisplay, centerX - 64
                    + (length + 1) * 7, y - 12, 0, -1L);
        }
        if (DoomCanvas.textLineCount > 4) {
            // On the last page the bar's end equals the count so the thumb sits at the bottom;
            // otherwise the count is padded by four rows.
            if (DoomCanvas.textScroll + 4 == DoomCanvas.textLineCount) {
                drawScrollBar(graphics, viewHeight - 54, 53,
                        DoomCanvas.textScroll, DoomCanvas.textLineCount,
                        DoomCanvas.textLineCount);
            } else {
                drawScrollBar(graphics, viewHeight - 54, 53,
                        DoomCanvas.textScroll, DoomCanvas.textScroll + 4,
                        DoomCanvas.textLineCount + 4);
            }
        }
    }

    // Effect: draws the automap screen.
    public static final void drawAutomap() {
        // The first frame in the automap (with no doors moving) renders the 3D view once under
        // Render.automapPass, then draws the full map; later frames only redraw the blinking
        // player marker.
        if (!menuOpen && taskCount == 0) {
            menuOpen = true;
            Render.automapPass = true;
            updateMovement();
            Render.automapPass = false;
            renderAutomap(graphics, true);
        } else {
            renderAutomap(graphics, false);
        }
    }

    // Modifies: DoomCanvas.camX DoomCanvas.camY DoomCanvas.camHeight DoomCanvas.lastMoveTime
    // Effect: animates the camera towards its target position and angle.
    public static final void animateCamera() {
        // Used in instant mode: steps position by moveStep and angle by turnStep, clamping at the
        // target, and renders each frame without running any cell events.
        if (camX == targetX && camY == targetY
                && camHeight == targetAngle) {
            return;
        }
        lastMoveTime = now;
        if (camX < targetX) {
            camX += moveStep;
            if (camX > targetX) {
                camX = targetX;
            }
        } else if (camX > targetX) {
            camX -= moveStep;
            if (camX < targetX) {
                camX = targetX;
            }
        }
        if (camY < targetY) {
            camY += moveStep;
            if (camY > targetY) {
                camY = targetY;
            }
        } else if (camY > targetY) {
            camY -= moveStep;
            if (camY < targetY) {
                camY = targetY;
            }
        }
        if (camHeight < targetAngle) {
            camHeight += turnStep;
            if (camHeight > targetAngle) {
                camHeight = targetAngle;
            }
        } else if (camHeight > targetAngle) {
            camHeight -= turnStep;
            if (camHeight < targetAngle) {
                camHeight = targetAngle;
            }
        }
        Render.render(camX, camY, camHeight);
        requestRedraw();
        drawMinimap(graphics, drawX, drawY);
        DoomCanvas.frameEnd = System.currentTimeMillis();
        // Once the benchmark's full turn ends, three lines show total, per-frame and per-second
        // figures for render, draw and flush. Totals below 64 are raised to 64 so the per-frame
        // figure is at least 1; a render total of 3200 ms gives 50 ms per frame and 20 per second.
        if (benchmarkMode && camHeight == targetAngle) {
            final long renderTime = updateMs > 64 ? updateMs : 64;
            tempText.setLength(0);
            TextTemplate.of("Rndr:%1 %2 %3").addArgument(Long.toString(renderTime)).addArgument(
                    Long.toString(renderTime / 64)).addArgument(
                    Long.toString(1000L / (renderTime / 64))).appendTo(tempText);
            drawTextTimed(graphics, tempText, 0, 20, 0, -1L);
            final long drawTime = drawMs > 64 ? drawMs : 64;
            tempText.setLength(0);
            TextTemplate.of("Draw:%1 %2 %3").addArgument(Long.toString(drawTime)).addArgument(
                    Long.toString(drawTime / 64)).addArgument(
                    Long.toString(1000L / (drawTime / 64))).appendTo(tempText);
            drawTextTimed(graphics, tempText, 0, 32, 0, -1L);
            final long flushTime = flushMs > 64 ? flushMs : 64;
            tempText.setLength(0);
            TextTemplate.of("Flsh:%1 %2 %3").addArgument(Long.toString(flushTime)).addArgument(
                    Long.toString(flushTime / 64)).addArgument(
                    Long.toString(1000L / (flushTime / 64))).appendTo(tempText);
            drawTextTimed(graphics, tempText, 0, 44, 0, -1L);
            redrawPending = false;
            benchmarkMode = false;
            instantMove = false;
            // State 10 keeps the figures on screen until a key is pressed.
            setState(10);
        }
    }

    // Effect: updates gameplay logic.
    public static final void updatePlay() {
        // Each frame of play: instant mode only animates, zero health hands over to GameState.die,
        // and a due event timer resumes its script at the next step.
        if (instantMove) {
            animateCamera();
            return;
        }
        if (GameState.stats.getHealth() <= 0) {
            GameState.die();
            return;
        }
        if (Game.eventTime != 0L && now >= Game.eventTime) {
            Game.eventTime = 0L;
            Game.runScript(Game.eventScript, Game.eventIndex + 1, Game.eventArg);
        }
        // The frame proceeds if an animation runs, the game is not busy, or doors are queued; only
        // a busy game with no doors depends on advanceTurn returning true.
        if (Game.animating || (!Game.busy || taskCount != 0 || Game.advanceTurn())) {
            // While the camera is moving, overlay effects are flushed.
            if (camX != targetX || camY != targetY || camHeight != targetAngle) {
                Overlay.flush();
            }
            updateMovement();
            boolean redrawMenu = true;
            // Active overlays force a screen refresh, except that with slowBlit a refresh waits
            // 250 ms after the last overlay update; the overlays are then not drawn this frame
            // either.
            if (Overlay.activeCount > 0) {
                if (slowBlit && now - Overlay.lastUpdate < 250L) {
                    redrawMenu = false;
                } else {
                    requestRedraw();
                }
            }
            drawMinimap(graphics, drawX, drawY);
            if (redrawMenu) {
                Overlay.draw(graphics, true);
            }
            MessageBox.drawStatusBar(graphics);
            MessageBox.drawOverlay(graphics);
            MessageBox.draw(graphics);
        }
    }

    // Effect: handles the animation and prompt for picking up a weapon entity.
    public static final void handleUseAction() {
        // Runs in state 11 and does one step per deadline. Step 0 marks the weapon entity and its
        // sprite as taken, relinks it and waits 100 ms. Step 1 grants one of three weapons chosen
        // by the def param, sets ammo slot 5 to five times the entity's health, and waits 500 ms.
        // Step 2 shows the received-item dialog and ends the turn.
        final Entity entity = GameState.pendingTarget;
        if (now < useItemDeadline) {
            return;
        }
        switch (useItemStep) {
            case 0: {
                final Sprite item = Render.sprites[(entity.flags & 0xFFFF) - 1];
                item.flags |= 0x10000;
                entity.flags |= 0x20000;
                Game.unlinkEntity(entity);
                Game.linkEntity(entity);
                findTargetEntity();
                requestUpdate();
                useItemDeadline = now + 100L;
                useItemStep = 1;
                break;
            }
            case 1: {
                // param 294 gives weapon 9, 467 gives weapon 10, and any other value gives weapon
                // 11, each with its owned bit.
                if (entity.def.param == 294) {
                    GameState.ownedWeapons |= 0x200;
                    GameState.selectWeapon(9);
                } else if (entity.def.param == 467) {
                    GameState.ownedWeapons |= 0x400;
                    GameState.selectWeapon(10);
                } else {
                    GameState.ownedWeapons |= 0x800;
                    GameState.selectWeapon(11);
                }
                GameState.ammo[5] = 0;
                GameState.addAmmo(5, entity.info.stats.getHealth() * 5);
                MidiPlayer.play(1);
                useItemStep = 2;
                useItemDeadline = now + 500L;
                break;
            }
            case 2: {
                final StringBuffer buffer = new StringBuffer();
                TextTemplate.of(Strings.itemReceivedFormat).addArgument(entity.def.name.toString())
                        .appendTo(buffer);
                Game.eventScript = 0;
                showDialog(buffer, false);
                useItemStep = 0;
                useItemDeadline = 0L;
                requestUpdate();
                Game.endTurn();
                break;
            }
            default:
                break;
        }
    }

    // Effect: moves the shown entity to the next entity cell of the map.
    public static final boolean findNextCell() {
        // Looks in the next column of the current cast row, then at column 1 of the next row, for
        // an entity of type 1 or 2. When neither cell has one, the map is unloaded and the credits
        // start. A found entity's def is copied onto the shown entity, so only its look and name
        // change.
        Entity nextEmpty;
        if (null == (nextEmpty = Game.entityAt(++castColumn << 6, castRow << 6))
                || (nextEmpty.def.type != 2 && nextEmpty.def.type != 1)) {
            ++castRow;
            castColumn = 1;
            if (null == (nextEmpty = Game.entityAt(castColumn << 6, castRow << 6))
                    || (nextEmpty.def.type != 2 && nextEmpty.def.type != 1)) {
                Render.unloadMap();
                Game.unload();
                setState(16);
                return false;
            }
        }
        focusEntity.def = nextEmpty.def;
        return true;
    }

    // Effect: steps through the map's entities one by one, showing each with its name.
    public static final void drawCastRoll() {
        // Runs the cast roll in state 15 until castStep is 5. Each frame renders the view and the
        // shown entity's name; setting redrawPending keeps run calling it.
        if (castStep == 5) {
            return;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        requestUpdate();
        requestRedraw();
        drawMinimapInit(camX, camY, camHeight);
        drawMinimap(graphics, drawX, drawY);
        if (null != focusEntity) {
            drawTextTimed(graphics, focusEntity.def.name,
                    viewWidth / 2, viewHeight, 33, -1L);
        }
        redrawPending = true;
        // On the first call the shown entity is the first with info in the cell two right and one
        // up from the camera. Its X offset from the camera is stored and the scan starts on the
        // row below the camera's cell.
        if (null == focusEntity) {
            GameState.invulnerable = true;
            inMenu = true;
            final int cellX = camX >> 6;
            final int cellY = camY >> 6;
            focusEntity = Game.entityAt(cellX + 2 << 6,
                    cellY - 1 << 6);
            while (null != focusEntity && focusEntity.info == null) {
                focusEntity = focusEntity.next;
            }
            if (null != focusEntity) {
                castOffset = camX - focusEntity.info.posX;
                castRow = cellY + 1;
                if (findNextCell()) {
                    focusEntity.moveTo(camX - castOffset,
                            focusEntity.info.posY);
                }
            }
        } else if (!focusEntity.isAnimating() && inMenu) {
            ++castStep;
            switch (castStep) {
                case 1: {
                    focusEntity.info.posX = camX;
                    break;
                }
                case 2: {
                    inMenu = false;
                    focusEntity.activate();
                    BattleScreen.begin(focusEntity, null);
                    setState(15);
                    break;
                }
                case 3: {
                    focusEntity.info.posX = camX + castOffset;
                    break;
                }
                case 5: {
                    break;
                }
                default: {
                    if (findNextCell()) {
                        focusEntity.moveTo(camX - castOffset,
                                focusEntity.info.posY);
                    }
                    castStep = 0;
                    break;
                }
            }
        } else if ((focusEntity.flags & 0x10000) != 0x0) {
            if (!BattleScreen.tick(graphics)) {
                focusEntity.flags &= ~0x10000;
            }
        } else {
            // Any other idle frame marks the entity ready for the next step.
            inMenu = true;
        }
        instance.flushGraphics();
    }

    // Effect: draws the current menu screen and its soft keys.
    public static final void drawMenu() {
        // Menus numbered 20 and above are drawn over the game's status bar. Labels depend on
        // whether an item is selected, on menu 1, and on parent menu 5.
        if (Menu.menuId >= 20) {
            MessageBox.drawStatusBar(graphics);
            MessageBox.drawOverlay(graphics);
        }
        Menu.draw(graphics);
        if (Menu.selection != -1) {
            if (Menu.menuId == 1) {
                drawSoftKeys(Strings.softKeyLeftMain, Strings.softKeyRightMenu);
                return;
            }
            if (Menu.parentMenu == 5) {
                drawSoftKeys(Strings.softKeyLeftMenu, Strings.softKeyRightSubmenu);
                return;
            }
            drawSoftKeys(Strings.softKeyLeftMenu, Strings.softKeyRightMenu);
        } else {
            drawSoftKeys(null, Strings.softKeyRightMenu);
        }
    }

    // Effect: darkens the view for 750 ms, then fades the frame buffer to black
    // until 3 seconds have passed, then opens menu 27.
    public static final void drawFade() {
        // In the first phase fadeLevel goes from 4 at 0 ms to 4 - 32 = -28 at 750 ms. Each frame
        // re-renders the view with the new level.
        if (now < DoomCanvas.fadeStart + 750L) {
            final int fadeTime = (int) (now - DoomCanvas.fadeStart);
            Render.fadeLevel = 4 - (8192 * ((fadeTime << 16) / 192000) >> 16);
            requestUpdate();
            updateMovement();
            drawMinimap(graphics, drawX, drawY);
            instance.flushGraphics();
            return;
        }
        if (now < DoomCanvas.fadeStart + 3000L) {
            final int fadeTime = (int) (now - DoomCanvas.fadeStart
                    - 750L);
            // Each channel is capped at a limit that falls from 255 to 0 over 2250 ms. At 1125 ms
            // (2250 / 2) the fraction is 128, 65280 * 128 >> 16 = 127, and the limit is 128.
            final int index = 255 - (65280 * ((fadeTime << 16) / 576000) >> 16);
            final int size = Render.frameBuffer.length;
            final int[] image = Render.frameBuffer;
            for (int i = 0; i < size; ++i) {
                int red = (image[i] & 0xFF0000) >> 16;
                int green = (image[i] & 0xFF00) >> 8;
                int blue = (image[i] & 0xFF);
                if (red > index) {
                    red = index;
                }
                if (green > index) {
                    green = index;
                }
                if (blue > index) {
                    blue = index;
                }
                // The pixel is rebuilt opaque from the capped channels and written back, so the
                // darkening builds on the previous frame's pixels.
                image[i] = (0xFF000000 | red << 16 | green << 8 | (blue & 0xFF));
            }
            drawMinimap(graphics, drawX, drawY);
            instance.flushGraphics();
        } else {
            Menu.setMenu(27);
        }
    }

    // Effect: the main game loop - handles input, updates, and rendering.
    public final void run() {
        // The game thread. It clears the screen and translates the Graphics to the view's corner,
        // then shows the splash screens and loads all modules. The config load ignores failures.
        // Next it loads the start map directly or opens the title menu, and loops until exit is
        // requested.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics
                .getClipHeight());
        try {
            DoomCanvas.drawX = DoomCanvas.screenX
                    - graphics.getTranslateX();
            DoomCanvas.drawY = DoomCanvas.screenY
                    - graphics.getTranslateY();
            graphics.translate(DoomCanvas.drawX, DoomCanvas.drawY);
            showSplashAndLoad(graphics);
            try {
                Game.loadConfig();
            } catch (Exception ex) {
            }
            if (skipIntro) {
                loadMap(startMap);
            } else {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex2) {
                }
                keyQueueSize = 0;
                Menu.setMenu(10);
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
            while (!DoomRPG.app.exitRequested) {
                // Outside the benchmark the loop waits in 1 ms sleeps while paused or while
                // shouldUpdate finds nothing; now is set only here, so a frame uses one time value
                // throughout.
                if (!benchmarkMode) {
                    while (true) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException exception) {
                        }
                        boolean paused;
                        synchronized (DoomCanvas.pauseLock) {
                            paused = DoomCanvas.pauseFlag;
                        }
                        if (paused && !DoomRPG.app.exitRequested) {
                            continue;
                        }
                        now = System.currentTimeMillis();
                        if (shouldUpdate() || DoomRPG.app.exitRequested) {
                            break;
                        }
                    }
                } else {
                    // In the benchmark there is no waiting, and the previous frame's timings are
                    // added to the totals.
                    updateMs += Render.renderEnd - Render.renderStart;
                    drawMs += blitEnd - blitStart;
                    flushMs += flushEnd - flushStart;
                    frameMs += frameEnd - frameStart;
                }
                // lastState is saved before keys are handled, so a state change made during this
                // frame makes shouldUpdate run the next one at once.
                frameStart = now;
                lastState = state;
                processKeyQueue();
                runTasks();
                Game.update();
                switch (state) {
                    case 1:
                    case 9: {
                        updatePlay();
                        break;
                    }
                    case 2: {
                        drawCinematic();
                        break;
                    }
                    case 3: {
                        drawAutomap();
                        break;
                    }
                    case 4: {
                        // After loading the end-game map the cast roll starts.
                        loadLevel();
                        if (mapName.compareTo("/endgame.bsp") == 0) {
                            setState(15);
                        }
                        break;
                    }
                    case 5: {
                        drawTextBox();
                        break;
                    }
                    case 6: {
                        // A submitted code is checked once its deadline passes: closing the box
                        // returns to play, and a match shows the accepted message and resumes the
                        // event script at its next step. A wrong non-empty code shows the rejected
                        // message; an empty one closes silently.
                        if (inputDeadline != 0L && now > inputDeadline) {
                            closeText();
                            if (codeInput.toString().compareTo(
                                    Game.accessCode.toString()) == 0) {
                                MessageBox.addMessage(Strings.codeAcceptedMessage, true);
                                Game.runScript(Game.eventScript, Game.eventIndex + 1, Game.eventArg);
                                drawTextBox();
                                break;
                            }
                            if (codeInput.length() != 0) {
                                MessageBox.addMessage(Strings.codeRejectedMessage, true);
                            }
                        }
                        drawTextBox();
                        break;
                    }
                    case 7: {
                        drawIntro();
                        break;
                    }
                    case 8: {
                        drawMenu();
                        break;
                    }
                    case 11: {
                        updatePlay();
                        handleUseAction();
                        break;
                    }
                    case 12: {
                        drawFade();
                        break;
                    }
                    case 13: {
                        if (Overlay.effects.next == Overlay.effects) {
                            setState(1);
                        }
                        if (slowBlit && now - Overlay.lastUpdate < 250L) {
                            updatePlay();
                            break;
                        }
                        requestRedraw();
                        updatePlay();
                        break;
                    }
                    case 14: {
                        drawLoading();
                        break;
                    }
                    case 15: {
                        drawCastRoll();
                        break;
                    }
                    case 16: {
                        drawCredits();
                        break;
                    }
                    default:
                        break;
                }
                frameEnd = System.currentTimeMillis();
                // Debug text is drawn on top of the frame except in menus.
                if (showInputDebug && state != 8) {
                    graphics.setColor(-1);
                    MidiPlayer.drawPlayerState(graphics, "neg:", 0, 20);
                    MidiPlayer.drawPlayerState(graphics, "pos:", 1, 32);
                    MidiPlayer.drawPlayerState(graphics, "dyn:", 2, 44);
                }
                if (showDebug && state != 8) {
                    final long updateDelta = updateEnd - updateStart;
                    final long blitDelta = blitEnd - blitStart;
                    final long flushDelta = flushEnd - flushStart;
                    final long frameDelta = frameEnd - frameStart;
                    // Debug timings are copied only on frames where the camera moved or the view
                    // was rendered, so the figures stay readable between moves.
                    if (lastMoveTime == now) {
                        updateStart = 0L;
                        updateEnd = 0L;
                        blitStart = 0L;
                        blitEnd = 0L;
                        debugUpdateMs = updateDelta;
                        debugFlushMs = flushDelta;
                        debugFrameMs = frameDelta;
                        debugBlitMs = blitDelta;
                    }
                    graphics.setColor(-1);
                    tempText.setLength(0);
                    TextTemplate.of("ms:%1/%2/%3/%4").addArgument(Long.toString(debugUpdateMs)).addArgument(
                            Long.toString(debugBlitMs)).addArgument(Long.toString(debugFrameMs - (debugUpdateMs + debugBlitMs)))
                            .addArgument(Long.toString(debugFlushMs)).appendTo(tempText);
                    drawTextTimed(graphics, tempText, 0, 20, 0, -1L);
                    tempText.setLength(0);
                    TextTemplate.of("li:%1/%2/%3").addArgument(Integer.toString(Render.linesDrawn)).addArgument(
                            Integer.toString(Render.linesVisible)).addArgument(Integer.toString(Render.lines.length))
                            .appendTo(tempText);
                    drawTextTimed(graphics, tempText, 0, 32, 0, -1L);
                    tempText.setLength(0);
                    TextTemplate.of("sp:%1/%2/%3").addArgument(Integer.toString(Render.spritesDrawn)).addArgument(
                            Integer.toString(Render.spritesVisible)).addArgument(Integer.toString(Render.lines.length))
                            .appendTo(tempText);
                    drawTextTimed(graphics, tempText, 0, 44, 0, -1L);
                    tempText.setLength(0);
                    TextTemplate.of("nd:%1/%2").addArgument(Integer.toString(Render.nodesVisited)).addArgument(
                            Integer.toString(Render.lines.length)).appendTo(tempText);
                    drawTextTimed(graphics, tempText, 0, 56, 0, -1L);
                }
                flushStart = System.currentTimeMillis();
                // flushGraphics shows everything drawn this pass; drawing routines that need the
                // screen at once flush on their own.
                flushGraphics();
                flushEnd = System.currentTimeMillis();
            }
            // On exit, music, map, game data and images are released before the application is
            // told it is destroyed.
            if (MidiPlayer.enabled) {
                MidiPlayer.stopTrack();
                MidiPlayer.closeAll();
            }
            Render.unloadMap();
            Game.unload();
            unloadAssets(false);
            DoomRPG.app.notifyDestroyed();
        } catch (Error err) {
            unloadAssets(false);
            DoomRPG.log("DoomCanvas.run:", err.toString());
        } catch (Exception ex3) {
            unloadAssets(false);
            DoomRPG.log("DoomCanvas.run:", ex3.toString());
        }
    }

    // Effect: Helper function used to draw a vertical scroll bar.
    public static final void drawScrollBar(final Graphics graphics,
            final int y, final int height, final int begin, final int end,
            final int count) {
        // Draws at the right edge of the 128-pixel text column: 7x7 arrow images at top and
        // bottom, a track between them and a thumb. An empty span draws nothing.
        final int size = end - begin;
        if (size == 0) {
            return;
        }
        int scroll_height = height;
        // The thumb height is height divided by the rounded-up number of pages: for height 53,
        // begin 2, end 6 and count 14, the span is 4, there are (14 + 3) / 4 = 4 pages, and the
        // thumb is 13.
        scroll_height /= (count + size - 1) / size;
        // The offset is begin / (count - 1) in 8 fraction bits, scaled by the free track: (2 <<
        // 16) / (13 << 8) = 39, then 39 * (40 << 8) >> 16 = 6, plus 7 for the top arrow gives 13.
        int scroll_offset = (begin << 16) / (count - 1 << 8);
        scroll_offset = scroll_offset * (height - scroll_height << 8) >> 16;
        // When the span reaches the end, the thumb is pinned against the bottom arrow.
        if (end == count) {
            scroll_offset = height - 7 - 7 - scroll_height;
        }
        scroll_offset += 7;
        drawRegion(Menu.scrollImage, 0, 0, 7, 7, 0, centerX + 64,
                y, 24);
        drawRegion(Menu.scrollImage, 0, 7, 7, 7, 0, centerX + 64,
                y + height, 40);
        graphics.setColor(-7829368);
        graphics.fillRect(centerX + 64 - 7, y + 7,
                7, height - 7 - 7);
        graphics.setColor(-2236963);
        graphics.fillRect(centerX + 64 - 7, y + scroll_offset,
                7, scroll_height);
        graphics.setColor(-16777216);
        graphics.drawRect(centerX + 64 - 7, y + scroll_offset,
                7 - 1, scroll_height - 1);
        graphics.drawRect(centerX + 64 - 7, y,
                7 - 1, height - 1);
    }

    // Effect: Draws a string of characters to the screen via text anchors.
    public static final void drawString(final Graphics g, final String str,
            final int x, final int y, final int anchor) {
        // Copies into the shared tempText, so a string drawn here replaces whatever that buffer
        // held.
        tempText.setLength(0);
        tempText.append(str);
        drawTextTimed(g, tempText, x, y, anchor, -1L);
    }

    // Effect: Draws a timed string of characters to the screen via text anchors.
    public static final void drawTextTimed(final Graphics g,
            final StringBuffer str, final int x, final int y,
            final int anchor, final long time) {
        // Reveals one character per 25 ms since time: 250 ms after time, ten characters are drawn.
        drawTextLine(g, str, x, y, anchor, 0, (int) (now - time) / 25);
    }

    // Effect: Draws up to length characters of a string, starting at begin, via text anchors.
    public static final void drawTextLine(final Graphics g,
            final StringBuffer str, int x, int y, final int anchor,
            final int begin, int length) {
        // A length of 0 draws nothing. A negative length or one past the end draws to the end of
        // the text.
        if (length == 0) {
            return;
        }
        length = ((str.length() - begin > length && length >= 0) ? length
                : (str.length() - begin));
        // The anchor bits follow MIDP Graphics: RIGHT (8) moves left by the full width of 7 px per
        // character, HCENTER (1) by half of it (10 characters: 1280 * 7 >> 8 = 35). BOTTOM (32)
        // moves up a 12-pixel row and VCENTER (2) half a row.
        if ((anchor & 0x8) != 0x0) {
            x -= length * 7;
        } else if ((anchor & 0x1) != 0x0) {
            final int ofs = (length << 16) / 512;
            x -= ofs * 7 >> 8;
        }
        final int xReset = x;
        if ((anchor & 0x20) != 0x0) {
            y -= 12;
        } else if ((anchor & 0x2) != 0x0) {
            y -= 6;
        }
        final int end = begin + length;
        for (int i = begin; i < end; ++i) {
            final char c = str.charAt(i);
            // A newline returns to the starting X and moves down one row; other characters advance
            // 7 px although glyph cells are 9 px wide.
            if (c == '\n') {
                x = xReset;
                y += 12;
            } else {
                // Space and control characters only advance. A glyph's index is the sum of the
                // sizes of the ranges before its own plus its offset in that range. With ranges
                // 33-90 and 97-122, 'b' is 58 + 1 = 59, found at column 11 and row 3 of the
                // 16-column sheet of 9x12 cells.
                if (c > ' ') {
                    int n = 0;
                    int r = 0;
                    while (c > DoomCanvas.fontMap[r][1]) {
                        n += DoomCanvas.fontMap[r][1] - DoomCanvas.fontMap[r][0] + 1;
                        ++r;
                        if (r >= DoomCanvas.fontMap.length) {
                            r = DoomCanvas.fontMap.length - 1;
                            break;
                        }
                    }
                    n += c - DoomCanvas.fontMap[r][0];
                    drawRegion(DoomCanvas.fontImage, (n & 0xF) * 9,
                            ((n & 0xF0) >> 4) * 12, 9, 12, 0, x, y, 0);
                }
                x += 8 - 1;
            }
        }
    }

    // Effect: Marks the grid cell at the player's current world position as visited on the automap.
    public static final void markVisited() {
        // Works on a 32x32 grid of 64-unit cells, ignoring positions off the grid. The first visit
        // to a cell marks it and each neighbour without bit 0x2 as seen (0x10); the cell itself is
        // marked either way.
        final int cellX = targetX >> 6;
        final int cellY = targetY >> 6;
        if (cellX < 0 || cellX >= 32 || cellY < 0 || cellY >= 32) {
            return;
        }
        if ((Render.mapFlags[cellX + cellY * 32] & 0x10) == 0x0) {
            for (int dy = cellY - 1; dy <= cellY + 1; ++dy) {
                if (dy >= 0 && dy < 32) {
                    for (int dx = cellX - 1; dx <= cellX + 1; ++dx) {
                        if (dx >= 0 && dx < 32) {
                            if ((Render.mapFlags[dy * 32 + dx] & 0x2) == 0x0
                                    || (dx == cellX && dy == cellY)) {
                                Render.mapFlags[dy * 32 + dx] |= 0x10;
                            }
                        }
                    }
                }
            }
        }
    }

    // Effect: renders the automap to the screen.
    public static final void renderAutomap(final Graphics g, final boolean full) {
        // Each cell is viewHeight / 32 pixels (162 gives 5), and the 32x32 map is centered in the
        // view. k converts world units to map pixels with 8 fraction bits: 4194304 / 1280 = 3276,
        // so 64 units give (1280 + 128) >> 8 = 5 px.
        final int scroll_height = viewHeight / 32;
        final int begin_x = centerX - scroll_height * 16;
        final int begin_y = centerY - scroll_height * 16;
        final int k = 4194304 / (scroll_height << 8);
        if (full) {
            g.setColor(-16777216);
            g.fillRect(0, 0, viewWidth, viewHeight);
            int n = 0;
            for (int y = 0; y < 32; ++y) {
                for (int x = 0; x < 32; ++x) {
                    final byte cell = Render.mapFlags[n + x];
                    boolean draw = false;
                    // Seen cells without bit 0x1 are filled, with another color for bit 0x4; a
                    // type 2 entity in a filled cell adds a quarter-cell square in its lower
                    // right.
                    if ((cell & 0x10) != 0x0 && (cell & 0x1) == 0x0) {
                        draw = true;
                        if ((cell & 0x4) != 0x0) {
                            g.setColor(-22016);
                        } else {
                            g.setColor(-10092544);
                        }
                        g.fillRect(begin_x + scroll_height * x,
                                begin_y + scroll_height * y,
                                scroll_height, scroll_height);
                    }
                    for (Entity entity = Game.grid[n + x]; entity != null; entity = entity.next) {
                        if (draw && entity.def.type == 2) {
                            g.setColor(-13387008);
                            g.fillRect(begin_x + scroll_height * x
                                    + scroll_height / 2, begin_y + scroll_height * y
                                    + scroll_height / 2, scroll_height / 2, scroll_height / 2);
                        }
                    }
                }
                n += 32;
            }
            n = 0;
            for (int y = 0; y < 32; ++y) {
                for (int x = 0; x < 32; ++x) {
                    for (Entity entity = Game.grid[n + x]; entity != null; entity = entity.next) {
                        Sprite item;
                        // Type 14 and 15 entities whose sprite has bit 0x10000000 are drawn as
                        // 64-unit lines, horizontal when bit 0x80000 or 0x100000 is set and
                        // vertical otherwise; bit 0x40000 picks the brighter color.
                        if ((entity.def.type == 14 || entity.def.type == 15)
                                && ((item = Render.sprites[(entity.flags & 0xFFFF) - 1]).flags & 0x10000000) != 0x0) {
                            if ((item.flags & 0x40000) != 0x0) {
                                g.setColor(-3407872);
                            } else {
                                g.setColor(-7864320);
                            }
                            int mn_x;
                            int mx_x;
                            int mn_y;
                            int mx_y;
                            if ((item.flags & 0x80000) != 0x0) {
                                mn_x = (item.x - 32 << 16) / k;
                                mx_x = (item.x + 32 << 16) / k;
                                mn_y = mx_y = (item.y << 16) / k;
                            } else if ((item.flags & 0x100000) != 0x0) {
                                mn_x = (item.x - 32 << 16) / k;
                                mx_x = (item.x + 32 << 16) / k;
                                mn_y = mx_y = (item.y << 16) / k;
                            } else if ((item.flags & 0x400000) != 0x0) {
                                mn_x = mx_x = (item.x << 16) / k;
                                mn_y = (item.y - 32 << 16) / k;
                                mx_y = (item.y + 32 << 16) / k;
                            } else {
                                mn_x = mx_x = (item.x << 16) / k;
                                mn_y = (item.y - 32 << 16) / k;
                                mx_y = (item.y + 32 << 16) / k;
                            }
                            g.drawLine(begin_x + (mn_x + 128 >> 8),
                                    begin_y + (mn_y + 128 >> 8),
                                    begin_x + (mx_x + 128 >> 8),
                                    begin_y + (mx_y + 128 >> 8));
                        }
                    }
                }
                n += 32;
            }
            g.setColor(-3407872);
            for (int i = 0; i < Render.lines.length; ++i) {
                final Line wall = Render.lines[i];
                // Lines with bit 0x80 are drawn in world position, in another color when bit 0x4
                // is set.
                if ((wall.flags & 0x80) != 0x0) {
                    final int mn_x_ = (wall.start.x << 16) / k;
                    final int mn_y = (wall.start.y << 16) / k;
                    final int mx_x_ = (wall.end.x << 16) / k;
                    final int mx_y = (wall.end.y << 16) / k;
                    if ((wall.flags & 0x4) != 0x0) {
                        g.setColor(-3368704);
                    } else {
                        g.setColor(-3407872);
                    }
                    g.drawLine(begin_x + (mn_x_ + 128
                            >> 8), begin_y + (mn_y + 128
                            >> 8), begin_x + (mx_x_ + 128
                            >> 8), begin_y + (mx_y + 128
                            >> 8));
                }
            }
        }
        // The marker blinks every 333 ms.
        if (now > blinkNext) {
            blinkNext = now + 333L;
            blinkOn = !blinkOn;
        }
        int yofs = 0;
        // Facing selects the marker image's row: angle 0 at 12, 128 at 18, 192 at 6 and 64 at 0,
        // with 24 added on blink.
        switch (targetAngle & 0xFF) {
            case 0: {
                yofs = 12;
                break;
            }
            case 128: {
                yofs = 18;
                break;
            }
            case 192: {
                yofs = 6;
                break;
            }
            default:
                break;
        }
        if (blinkOn) {
            yofs += 24;
        }
        // The marker is centered on the camera's cell position: camX 96 with 5-pixel cells gives 5
        // * 64 / 64 + 2 = 7 px from the map's left edge.
        drawRegion(hudImage, 0, yofs, 6, 6, 0, begin_x
                + scroll_height * (camX - 32) / 64 + scroll_height / 2,
                begin_y + scroll_height * (camY - 32) / 64 + scroll_height
                / 2, 3);
    }

    // Effect: creates an Image from a resource and tracks the memory it used.
    public static final Image loadImage(final String filename)
            throws IOException {
        // The cost is measured as the drop in free memory between collections before and after
        // creation, so it is only an estimate.
        System.gc();
        final long memoryBefore = DoomRPG.runtime.freeMemory();
        final Image image = Image.createImage(filename);
        System.gc();
        DoomCanvas.imageMemory = (int) (DoomCanvas.imageMemory
                + (memoryBefore - DoomRPG.runtime.freeMemory()));
        return image;
    }

    // Modifies: DoomCanvas.fontImage DoomCanvas.fontMap DoomCanvas.hudImage
    // Effect: loads all images needed in the app.
    public static final void loadAssets(final boolean includeModel)
            throws Exception {
        // The font map is built once: skipping reads the resource's size, then a second stream
        // reads one pair of bytes per range.
        if (DoomCanvas.fontImage == null) {
            final InputStream mapIn = Strings.openResource("a.map");
            final int mapSize = (int) mapIn
                    .skip(Integer.MAX_VALUE);
            mapIn.close();
            DoomCanvas.fontMap = new char[mapSize / 2][2];
            final InputStream lengthIn = Strings.openResource("a.map");
            for (int i = 0; i < DoomCanvas.fontMap.length; ++i) {
                DoomCanvas.fontMap[i][0] = (char) lengthIn.read();
                DoomCanvas.fontMap[i][1] = (char) lengthIn.read();
            }
            lengthIn.close();
            DoomCanvas.fontImage = loadImage("/a.png");
        }
        DoomCanvas.hudImage = loadImage("/b.png");
        // The progress spinner is advanced between image groups only when the caller asks.
        if (includeModel) {
            drawProgress();
        }
        MessageBox.barTile = loadImage("/k.png");
        MessageBox.iconSheet = loadImage("/l.png");
        MessageBox.signalIcons = loadImage("/m.png");
        MessageBox.arrowIcons = loadImage("/n.png");
        MessageBox.statusFrame = loadImage("/o.png");
        if (includeModel) {
            drawProgress();
        }
        Menu.cursorImage = loadImage("/p.png");
        Menu.scrollImage = loadImage("/q.png");
        if (includeModel) {
            drawProgress();
        }
        Overlay.image = loadImage("/r.png");
        if (includeModel) {
            drawProgress();
        }
        // Allocates the render target at the rendered size, one int per pixel: 176 x 122 gives
        // 21472 entries.
        Render.frameBuffer = new int[Render.viewWidth * Render.viewHeight];
        requestUpdate();
    }

    // Effect: Unloads all images used in the app.
    public static final void unloadAssets(final boolean isGameOver) {
        // With isGameOver set, the font and menu images are kept so menus can still be drawn;
        // everything else, including the frame buffer, is released.
        if (!isGameOver) {
            DoomCanvas.fontImage = null;
            Menu.cursorImage = null;
            Menu.scrollImage = null;
        }
        DoomCanvas.hudImage = null;
        MessageBox.barTile = null;
        MessageBox.iconSheet = null;
        MessageBox.signalIcons = null;
        MessageBox.arrowIcons = null;
        MessageBox.statusFrame = null;
        Overlay.image = null;
        DoomCanvas.imageMemory = 0;
        Render.frameBuffer = null;
        System.gc();
    }

    // Effect: shows the game splash images, then initializes the game modules.
    public static final void showSplashAndLoad(final Graphics graphics)
            throws Exception {
        // Unless the intro is skipped, four 128x128 frames from a vertical strip are shown for up
        // to 4 seconds each; keyPressed sets keyPressedFlag in state 0 to skip one. The game
        // modules are then initialised in order with collections between them, and the title menu
        // is opened.
        final Runtime runtime = DoomRPG.runtime;
        if (!skipIntro) {
            final Image splash = loadImage("/g.png");
            for (int i = 0; i < 4; ++i) {
                drawRegion(splash, 0, 128 * i, 128, 128, 0, centerX, centerY, 3);
                instance.flushGraphics();
                final long start = System.currentTimeMillis();
                do {
                    Thread.sleep(10L);
                    synchronized (DoomCanvas.instance) {
                        if (DoomCanvas.keyPressedFlag) {
                            keyPressedFlag = false;
                            break;
                        }
                    }
                } while (System.currentTimeMillis() - start < 4000L);
            }
        }
        System.gc();
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        drawProgress();
        runtime.freeMemory();
        Render.init();
        System.gc();
        runtime.freeMemory();
        drawProgress();
        MessageBox.init();
        System.gc();
        runtime.freeMemory();
        drawProgress();
        Entities.loadEntities();
        System.gc();
        runtime.freeMemory();
        Game.init();
        System.gc();
        runtime.freeMemory();
        GameState.init();
        System.gc();
        runtime.freeMemory();
        Overlay.init();
        System.gc();
        runtime.freeMemory();
        loadAssets(true);
        Menu.backgroundImage = loadImage("/j.png");
        Menu.setMenu(10);
    }

    // Effect: closes the text box and returns to play.
    public static final void closeText() {
        // A track left looping by the dialog is stopped, and the current weapon is selected again.
        // The state returns to play and a collection runs.
        if (MidiPlayer.looping) {
            MidiPlayer.stopTrack();
            GameState.selectWeapon(GameState.currentWeapon);
        }
        currentText = null;
        setState(1);
        requestRedraw();
        System.gc();
    }

    // Effect: shows a block of text, split into lines at '|'.
    public static final void showText(final StringBuffer text,
            final boolean scroll) {
        int start = 0;
        int i;
        textLineCount = 0;
        DoomCanvas.currentText = text;
        for (i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '|') {
                DoomCanvas.cellData[DoomCanvas.textLineCount * 2] = (short) start;
                DoomCanvas.cellData[DoomCanvas.textLineCount * 2 + 1] = (short) (i - start);
                ++DoomCanvas.textLineCount;
                start = i + 1;
            }
        }
        DoomCanvas.cellData[DoomCanvas.textLineCount * 2] = (short) start;
        DoomCanvas.cellData[DoomCanvas.textLineCount * 2 + 1] = (short) (i - start);
        // In code entry the display starts as one '_' per digit of the code, so the state has to
        // be set before this call.
        if (state == 6) {
            codeDisplay.setLength(0);
            for (int j = 0; j < Game.accessCode.length(); ++j) {
                codeDisplay.append('_');
            }
        }
        ++DoomCanvas.textLineCount;
        DoomCanvas.textScroll = 0;
        DoomCanvas.textTimer = now;
        DoomCanvas.textLetter = 0;
        DoomCanvas.textScrollable = scroll;
    }

    // Effect: shows a dialog.
    public static final void showDialog(final StringBuffer text,
            final boolean scroll) {
        // setState comes first so the box state is active when the text is split.
        setState(5);
        showText(text, scroll);
    }

    // Effect: shows the input dialog.
    public static final void showInput(final StringBuffer text) {
        // The state must be 6 before showText so the empty code display is built; the typed digits
        // are cleared afterwards.
        setState(6);
        showText(text, false);
        codeInput.setLength(0);
    }

    // Effect: renders the 3D view into the frame buffer and draws the cinematic view on top.
    public static final void drawMinimapInit(final int x, final int y,
            final int angle) {
        // Rendering and the battle layer are timed together for the debug overlay. The cast roll
        // draws no battle layer here, and during the weapon pickup's final wait the layer is
        // raised 10 px.
        lastMoveTime = now;
        updateStart = System.currentTimeMillis();
        Render.render(x, y, angle);
        if (state != 15) {
            BattleScreen.draw(graphics, shakeX, shakeY
                    - ((useItemStep == 2) ? 10 : 0));
        }
        updateEnd = System.currentTimeMillis();
    }

    // Modifies: DoomCanvas.camX, DoomCanvas.camY, DoomCanvas.camHeight
    // Effect: steps the camera towards its target position and angle and renders the view.
    public static final void updateMovement() {
        // Does nothing unless a render was requested, and consumes the request. The camera takes
        // one step toward the target; with animSteps 4 a move from X 96 to 160 passes 112, 128 and
        // 144 and arrives on the fourth frame. The automap snaps the camera instead.
        if (!updateRequested) {
            return;
        }
        updateRequested = false;
        final boolean atX = camX == targetX && camY == targetY;
        final boolean atAngle = camHeight == targetAngle;
        if (camX < targetX) {
            camX += moveStep;
            if (camX > targetX) {
                camX = targetX;
            }
        } else if (camX > targetX) {
            camX -= moveStep;
            if (camX < targetX) {
                camX = targetX;
            }
        }
        if (camY < targetY) {
            camY += moveStep;
            if (camY > targetY) {
                camY = targetY;
            }
        } else if (camY > targetY) {
            camY -= moveStep;
            if (camY < targetY) {
                camY = targetY;
            }
        }
        if (camHeight < targetAngle) {
            camHeight += turnStep;
            if (camHeight > targetAngle) {
                camHeight = targetAngle;
            }
        } else if (camHeight > targetAngle) {
            camHeight -= turnStep;
            if (camHeight < targetAngle) {
                camHeight = targetAngle;
            }
        }
        if (state == 3) {
            camX = targetX;
            camY = targetY;
            camHeight = targetAngle;
        }
        drawMinimapInit(camX, camY, camHeight);
        // Arrival events and facing updates run only on the frame where the camera reaches the
        // target, not on frames that start there.
        if (!atX && camX == targetX && camY == targetY) {
            moveCamera();
        }
        if (!atAngle && camHeight == targetAngle) {
            updateAngle();
        }
        // While the camera is still moving, another render is requested for the next frame.
        if (camHeight != targetAngle || camY != targetY || camX != targetX) {
            requestUpdate();
        }
        requestRedraw();
    }

    // Effect: copies the frame buffer to the screen, applying the screen shake.
    public static final void drawMinimap(final Graphics g, final int x, final int y) {
        // Copies the frame buffer to the screen only when asked, and consumes the request. Outside
        // slowBlit, active shake draws new offsets each time: for amount 3, (random & 0xFFFF) % 6
        // - 3 lies between -3 and 2. skipShake leaves the X offset as it is.
        if (!redrawRequested) {
            return;
        }
        redrawRequested = false;
        if (!slowBlit) {
            if (now < shakeUntil) {
                if (!skipShake) {
                    shakeX = (DoomRPG.random.nextInt() & 0xFFFF) % (shakeAmount * 2) - shakeAmount;
                }
                shakeY = (DoomRPG.random.nextInt() & 0xFFFF) % (shakeAmount * 2) - shakeAmount;
            } else if (shakeX != 0 || shakeY != 0) {
                // After the shake window, the offsets are returned to zero once.
                shakeY = 0;
                shakeX = 0;
            }
        }
        g.translate(-x, -y);
        blitStart = System.currentTimeMillis();
        // Split blit draws the top and bottom halves separately; the even rendered height ensures
        // the halves cover all rows.
        if (splitBlit) {
            final int half = Render.viewHeight / 2;
            g.drawRGB(Render.frameBuffer, 0, Render.viewWidth, shakeX + x, shakeY + y + 20,
                    Render.viewWidth, half, false);
            g.drawRGB(Render.frameBuffer, Render.viewWidth * half, Render.viewWidth, shakeX + x,
                    shakeY + y + 20 + half, Render.viewWidth, half, false);
        } else {
            g.drawRGB(Render.frameBuffer, 0, Render.viewWidth, shakeX + x, shakeY + y + 20,
                    Render.viewWidth, Render.viewHeight, false);
        }
        blitEnd = System.currentTimeMillis();
        if (slowBlit) {
            Overlay.blitTime += blitEnd - blitStart;
        }
        g.translate(x, y);
    }

    // Effect: starts the rendering benchmark (a full turn with timing).
    public static final void startBenchmark() {
        // A full turn of 256 units at 4 units per frame takes 64 frames, which is why the results
        // are divided by 64. State 9 runs updatePlay, which animates in instant mode.
        System.gc();
        turnStep = 4;
        targetAngle += 256;
        instantMove = true;
        benchmarkMode = true;
        flushMs = 0L;
        updateMs = 0L;
        drawMs = 0L;
        frameMs = 0L;
        setState(9);
    }

    // Effect: reads a little-endian 16-bit value.
    public static final short readShort(final byte[] bytes, final int offset) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234, and a high byte of 0xFF gives a negative
        // short.
        return (short) ((bytes[offset] & 0xFF) + (bytes[offset + 1] << 8 & 0xFF00));
    }

    // Effect: reads a little-endian 32-bit value.
    public static final int readInt(final byte[] bytes, final int offset) {
        // Little-endian: bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678, and the top byte keeps
        // its sign bit.
        return bytes[offset + 3] << 24 & ~0xFFFFFF | bytes[offset + 2] << 16 & 0xFF0000
                | bytes[offset + 1] << 8 & 0xFF00 | bytes[offset] & 0xFF;
    }

    // Effect: queries free memory, vibration support and the record stores.
    public static final void initDevice() {
        final Runtime runtime = DoomRPG.runtime;
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        System.gc();
        runtime.freeMemory();
        // MIDP Display.vibrate returns false when the device cannot vibrate, and a duration of 0
        // starts no vibration; without support vibration is also disabled.
        vibrationSupported = DoomRPG.display.vibrate(0);
        if (!vibrationSupported) {
            vibrateEnabled = false;
        }
        System.gc();
        RecordStore.listRecordStores();
        System.gc();
    }

    // Effect: draws a region of an image; with slowDraw it clips and uses drawImage instead.
    public static final void drawRegion(final Image image, int srcX, int srcY, final int width,
            final int height, final int transform, int x, int y, final int anchor) {
        // Fast path passes straight to Graphics.drawRegion. The slow path uses the same anchors
        // but clips to the region and draws the whole image shifted, so the source corner lands on
        // the target. The slow path ignores transform; every call in this class passes 0.
        if (!slowDraw) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Anchors move the target: with anchor 3 a 128x128 region drawn at the view center starts
        // 64 px up and left of it.
        if ((anchor & 0x2) != 0) {
            y -= height / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= height;
        }
        if ((anchor & 0x1) != 0) {
            x -= width / 2;
        } else if ((anchor & 0x8) != 0) {
            x -= width;
        }
        if (x + width > clipX && x < clipX + clipWidth && y + height > clipY && y < clipY + clipHeight) {
            int left = x;
            int top = y;
            int visibleWidth = width;
            int visibleHeight = height;
            // A part outside the clip is cut off by moving the source corner: a region starting 5
            // px left of the clip gains 5 on srcX and loses 5 px of width.
            if (left < clipX) {
                final int cut = clipX - left;
                srcX += cut;
                visibleWidth -= cut;
                left = clipX;
            } else if (left + visibleWidth > clipX + clipWidth) {
                visibleWidth -= left + visibleWidth - (clipX + clipWidth);
            }
            if (top < clipY) {
                final int cut = clipY - top;
                srcY += cut;
                visibleHeight -= cut;
                top = clipY;
            } else if (top + visibleHeight > clipY + clipHeight) {
                visibleHeight -= top + visibleHeight - (clipY + clipHeight);
            }
            if (visibleWidth > 0 && visibleHeight > 0) {
                // The clip is narrowed to the visible part, so the rest of the image stays hidden,
                // and the caller's clip is restored afterwards.
                graphics.setClip(left, top, visibleWidth, visibleHeight);
                graphics.drawImage(image, left - srcX, top - srcY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    // Effect: unloads the map, reloads the common assets and plays the title music.
    public static final void resetToTitle() {
        // Shows a loading message and frees the map, keeping font and menu images
        // (unloadAssets(true)), then reloads the title background and shared images and starts the
        // title music. Load failures are ignored.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        drawString(graphics, Strings.loadingTitle, centerX, centerY - 24, 17);
        drawSoftKeys(null, null);
        instance.flushGraphics();
        Render.unloadMap();
        Game.unload();
        unloadAssets(true);
        try {
            Menu.backgroundImage = loadImage("/j.png");
            loadAssets(true);
        } catch (Exception exception) {
        }
        MidiPlayer.playTrack("/t.mid", true);
        MidiPlayer.play(2);
    }

    // Effect: draws the soft key labels in the bar below the view.
    public static final void drawSoftKeys(final String top, final String bottom) {
        // Only draws when the constructor found room for the bar below the view. Translation and
        // clip are reset so the bar is drawn in screen coordinates at the bottom 19 rows, and both
        // are restored at the end, so it can be called during any drawing.
        if (!showHud) {
            return;
        }
        bottomText = bottom;
        topText = top;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        MessageBox.drawBar(graphics, 0, screenHeight - 12 - 7, screenWidth);
        // The second argument is drawn centered at X 26, left of a divider at X 52; the first is
        // drawn on the right, inside a divider 52 px from the right edge.
        if (bottom != null) {
            graphics.setColor(-13553359);
            graphics.drawLine(52, screenHeight - 12 - 7, 52, screenHeight);
            graphics.setColor(-8354415);
            graphics.drawLine(53, screenHeight - 12 - 7, 53, screenHeight);
            drawString(graphics, bottom, 26, screenHeight - 12 - 3, 17);
        }
        if (top != null) {
            final int lineX = screenWidth - 52;
            graphics.setColor(-13553359);
            graphics.drawLine(lineX, screenHeight - 12 - 7, lineX, screenHeight);
            graphics.setColor(-8354415);
            graphics.drawLine(lineX + 1, screenHeight - 12 - 7, lineX + 1, screenHeight);
            drawString(graphics, top, screenWidth - 2 - 24 - 2, screenHeight - 12 - 3, 17);
        }
        graphics.translate(translateX, translateY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the flag that makes updateMovement and drawCinematic render the 3D view on their next
     * call; shouldUpdate also treats it as work in play states.
     */
    public static final void requestUpdate() {
        updateRequested = true;
    }

    // Effect: easy way to set the boolean redraw.
    public static final void requestRedraw() {
        // Sets the flag that drawMinimap consumes to copy the frame buffer to the screen once.
        redrawRequested = true;
    }

    // Effect: shows the paused box and remembers the current soft key labels.
    public final void fireSoftkey() {
        // Marks the pause box as showing, so keyPressed sends keys to handleSoftKey. The font is
        // loaded if needed, and without it no box is drawn. A 100x30 box with a 2-pixel shadow is
        // drawn mid-view, or above the text box in states 5 and 6. The current labels are saved
        // before the menu label replaces them.
        DoomRPG.app.softKeyShown = true;
        if (fontImage == null) {
            try {
                fontImage = loadImage("/a.png");
            } catch (IOException localIOException) {}
        }
        if (fontImage != null) {
            int l = centerX - 100 / 2;
            int t = (state != 5) && (state != 6) ? centerY - 30 / 2 : viewHeight - 30 - 12;

            graphics.setColor(-5592406);
            graphics.fillRect(l + 2, t + 2, 100, 30);

            graphics.setColor(-16777216);
            graphics.fillRect(l, t, 100, 30);

            graphics.setColor(-1);
            graphics.drawRect(l, t, 100, 30);

            drawString(graphics, Strings.pausedLine1, l + 100 / 2, t + 30 / 2 - 12, 17);
            drawString(graphics, Strings.pausedLine2, l + 100 / 2, t + 30 / 2, 17);

            savedBottomText = bottomText;
            savedTopText = topText;
            drawSoftKeys(null, Strings.softKeyRightMenu);

            instance.flushGraphics();
        }
    }

    // Effect: hides the paused box and restores the soft key labels.
    public final void closeSoftkey() {
        // Clears the pause box flag and asks the current state to redraw: play-type states get a
        // new render and blit, and menus a menu redraw. The saved labels are drawn again.
        DoomRPG.app.softKeyShown = false;
        switch (state) {
            case 1: case 2: case 9: case 10: case 11: case 12: case 13:
                requestUpdate();
                requestRedraw();
                break;
            case 8:
                Menu.needsRedraw = true;
                break;
            default:
                break;
        }
        drawSoftKeys(savedTopText, savedBottomText);
    }
}
