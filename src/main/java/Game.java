import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The world the keys act on: the grid of entities, traces through it, map events and their
 * scripts, the monsters' turn, and the saved game and settings in the record store.
 */
public final class Game {
    // Entities by cell (x + y * 32), chained by Entity.next.
    public static final Entity[] grid = new Entity[32 * 32];
    public static int traceCount;
    public static final Entity[] traceEntities = new Entity[16];
    // Event trigger bits for leaving and for arriving at a cell; 0x100 is using it.
    public static final int[] eventFlags = { 0x1, 0x2 };
    public static boolean busy;
    public static boolean animating;
    public static boolean keepTurn;
    public static boolean updatesPending;
    public static boolean explosionsEnabled;
    // The waiting script: its number (1-based, 0 none), the step it waits on and its event cell.
    public static long eventTime;
    public static int eventScript;
    public static int eventIndex;
    public static int eventArg;
    // What a chain of battles interrupted; DoomCanvas drops it when the chain ends.
    public static Object activeScript;
    public static String accessCode = "";
    public static boolean loadingSave;
    public static boolean resumingGame;
    public static int saveSlot;
    // The map of the saved game, or null when there is none.
    public static String savedMap;
    public static final int[] structureHealth = new int[2];
    // The monsters of the map.
    public static Entity[] actors = new Entity[0];
    public static int actorCount;
    public static int turnIndex;
    public static int playerCell;
    // Stands for a solid cell in traces; it has no sprite.
    public static Entity wall;
    private static String[] scriptNames = new String[0];
    private static String[][] scripts = new String[0][];
    // Per event: cell, trigger mask, script number.
    private static int[] events = new int[0];

    public static final void init() {
        wall = new Entity();
        wall.def = Entities.getByType((byte) 15, (byte) 0);
    }

    public static final void unload() {
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = null;
        }
        actors = new Entity[0];
        actorCount = 0;
        busy = animating = updatesPending = false;
        eventScript = 0;
        eventTime = 0L;
        activeScript = null;
        scripts = new String[0][];
        scriptNames = new String[0];
        events = new int[0];
    }

    // Effect: links the map's entities, gives the living their stats and reads the events and
    // scripts of the map.
    public static final void initMap() {
        final Vector living = new Vector();
        for (int i = 0; i < Render.entities.length; ++i) {
            final Entity e = Render.entities[i];
            if (e.def.type == 1) {
                e.info = new EntityInfo();
                e.info.posX = e.sprite().x;
                e.info.posY = e.sprite().y;
                final PlayerStats s = e.info.stats;
                final int kind = e.def.subtype;
                s.maxHealth = s.health = 8 + kind * 5;
                s.defense = 4 + kind * 2;
                s.strength = 4 + kind * 2;
                s.accuracy = 10 + kind;
                s.agility = 6 + kind;
                e.flags |= 0x40000;
                living.addElement(e);
            } else if (e.def.type == 10 || e.def.type == 12) {
                e.flags |= 0x40000;
            }
            linkEntity(e);
        }
        actors = new Entity[living.size()];
        living.copyInto(actors);
        actorCount = actors.length;
        structureHealth[0] = structureHealth[1] = 60;
        final Vector text = Render.mapText;
        final Vector names = new Vector();
        final Vector steps = new Vector();
        final Vector ev = new Vector();
        for (int i = 0; i < text.size(); ++i) {
            final String line = (String) text.elementAt(i);
            if (line.startsWith("script ")) {
                final int at = line.indexOf(' ', 7);
                names.addElement(line.substring(7, at));
                final Vector parts = new Vector();
                int start = at + 1;
                for (int j = start; j <= line.length(); ++j) {
                    if (j == line.length() || line.charAt(j) == ';') {
                        parts.addElement(line.substring(start, j).trim());
                        start = j + 1;
                    }
                }
                final String[] list = new String[parts.size()];
                parts.copyInto(list);
                steps.addElement(list);
            } else if (line.startsWith("event ")) {
                ev.addElement(Render.words(line));
            }
        }
        scriptNames = new String[names.size()];
        names.copyInto(scriptNames);
        scripts = new String[steps.size()][];
        steps.copyInto(scripts);
        events = new int[ev.size() * 3];
        for (int i = 0; i < ev.size(); ++i) {
            final String[] words = (String[]) ev.elementAt(i);
            events[i * 3] = Render.number(words[1]) + Render.number(words[2]) * 32;
            events[i * 3 + 1] = Render.number(words[3]);
            events[i * 3 + 2] = findScript(words[4]);
        }
        playerCell = (Render.startX >> 6) + (Render.startY >> 6) * 32;
        busy = false;
        GameState.startLevel();
    }

    private static int findScript(final String name) {
        for (int i = 0; i < scriptNames.length; ++i) {
            if (scriptNames[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    // Effect: runs the map's script of that name, if it has one.
    public static final void runNamed(final String name) {
        final int script = findScript(name);
        if (script != 0) {
            runScript(script, 0, 0);
        }
    }

    // Effect: the living start where their sprites stand.
    public static final void prepareEntities() {
        for (int i = 0; i < actorCount; ++i) {
            final Sprite s = actors[i].sprite();
            actors[i].info.posX = s.x;
            actors[i].info.posY = s.y;
        }
        playerCell = (DoomCanvas.targetX >> 6) + (DoomCanvas.targetY >> 6) * 32;
    }

    public static final void linkEntity(final Entity e) {
        if ((e.flags & 0x20000) != 0) {
            e.cell = -1;
            return;
        }
        final Sprite s = e.sprite();
        final int x = e.info != null ? e.info.posX : s.x;
        final int y = e.info != null ? e.info.posY : s.y;
        e.cell = (x >> 6) + (y >> 6) * 32;
        e.next = grid[e.cell];
        grid[e.cell] = e;
    }

    public static final void unlinkEntity(final Entity e) {
        if (e.cell < 0) {
            return;
        }
        if (grid[e.cell] == e) {
            grid[e.cell] = e.next;
        } else {
            for (Entity p = grid[e.cell]; p != null; p = p.next) {
                if (p.next == e) {
                    p.next = e.next;
                    break;
                }
            }
        }
        e.next = null;
        e.cell = -1;
    }

    public static final Entity entityAt(final int x, final int y) {
        if (x < 0 || y < 0 || x >= 32 * 64 || y >= 32 * 64) {
            return null;
        }
        return grid[(x >> 6) + (y >> 6) * 32];
    }

    // Effect: the first entity at world x, y whose type bit is in mask.
    public static final Entity findAt(final int x, final int y, final int mask) {
        for (Entity e = entityAt(x, y); e != null; e = e.next) {
            if ((mask & 1 << e.def.type) != 0) {
                return e;
            }
        }
        return null;
    }

    public static final void placeUnit(final Entity e, final int cellX, final int cellY) {
        final Sprite s = e.sprite();
        s.x = e.info.posX = cellX * 64 + 32;
        s.y = e.info.posY = cellY * 64 + 32;
        linkEntity(e);
    }

    // Effect: collects into traceEntities the entities whose type bit is in mask along the
    // straight path from x1, y1 to x2, y2, cell by cell, leaving out skip and the entities of the
    // cell it starts in. A solid cell ends the trace; with bit 15 in mask it is reported as the
    // wall entity. Returns traceCount.
    public static final int trace(final int x1, final int y1, final int x2, final int y2,
            final Entity skip, final int mask) {
        traceCount = 0;
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int steps = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) / 16 + 1;
        int last = -1;
        for (int i = 0; i <= steps; ++i) {
            final int x = x1 + dx * i / steps;
            final int y = y1 + dy * i / steps;
            final int cell = (x >> 6) + (y >> 6) * 32;
            if (cell == last) {
                continue;
            }
            last = cell;
            if (x < 0 || y < 0 || x >= 32 * 64 || y >= 32 * 64 || (Render.mapFlags[cell] & 0x1) != 0) {
                if ((mask & 1 << 15) != 0 && traceCount < traceEntities.length) {
                    traceEntities[traceCount++] = wall;
                }
                break;
            }
            for (Entity e = i == 0 ? null : grid[cell]; e != null && traceCount < traceEntities.length; e = e.next) {
                if (e != skip && (mask & 1 << e.def.type) != 0) {
                    traceEntities[traceCount++] = e;
                }
            }
        }
        return traceCount;
    }

    // Effect: the player now stands in the cell of x2, y2.
    public static final void movePlayer(final int x1, final int y1, final int x2, final int y2) {
        playerCell = (x2 >> 6) + (y2 >> 6) * 32;
    }

    // Effect: runs what the cell of x, y holds for the trigger bits of flags (eventFlags, 0x100
    // use) and, for a use, opens a closed door there. Returns whether something ran.
    public static final boolean runTileEvents(final int x, final int y, final int flags) {
        keepTurn = false;
        if (x < 0 || y < 0 || x >= 32 * 64 || y >= 32 * 64) {
            return false;
        }
        final int cell = (x >> 6) + (y >> 6) * 32;
        for (int i = 0; i < events.length; i += 3) {
            final int mask = events[i + 1];
            if (events[i] == cell && (mask & flags & 0x0FFFF & ~0x400) != 0
                    && ((mask & 0xF0000000) == 0 || (mask & flags & 0xF0000000) != 0)) {
                final int state = DoomCanvas.state;
                runScript(events[i + 2], 0, cell);
                keepTurn = DoomCanvas.state != state;
                return true;
            }
        }
        if ((flags & 0x100) != 0) {
            final Entity door = findAt(x, y, 1 << 14);
            if (door != null && door.def.subtype == 0) {
                openDoor(door);
                return true;
            }
        }
        return false;
    }

    // Effect: starts the door's line sliding open and takes the door out of the grid.
    public static final void openDoor(final Entity door) {
        final Sprite s = door.sprite();
        for (int i = 0; i < Render.lines.length; ++i) {
            final Line l = Render.lines[i];
            if ((l.start.x + l.end.x) / 2 == s.x && (l.start.y + l.end.y) / 2 == s.y) {
                DoomCanvas.addTask(l);
            }
        }
        unlinkEntity(door);
        door.flags |= 0x4000000;
    }

    // Effect: on arrival, picks up the items of the cell.
    public static final void activateCell(final int x, final int y, final boolean arrived) {
        if (!arrived) {
            return;
        }
        Entity e = entityAt(x, y);
        while (e != null) {
            final Entity next = e.next;
            final int type = e.def.type;
            final int sub = e.def.subtype;
            boolean taken = true;
            if (type == 3) {
                GameState.ownedWeapons |= 1 << sub;
                GameState.addAmmo(LevelTemplate.levels[sub].row, e.def.param);
                GameState.selectWeapon(sub);
            } else if (type == 4 && sub == 16) {
                GameState.heal(e.def.param);
            } else if (type == 4 && sub == 17) {
                GameState.restoreStamina(e.def.param);
            } else if (type == 4) {
                taken = GameState.addItemCount(sub, 1);
            } else if (type == 5) {
                taken = GameState.addAmmo(sub, e.def.param);
            } else {
                taken = false;
            }
            if (taken) {
                MessageBox.addMessage(TextTemplate.of(Strings.itemPickedFormat)
                        .addArgument(e.def.name.toString()).toString());
                e.sprite().flags |= 0x10000;
                e.flags |= 0x4020000;
                unlinkEntity(e);
                MidiPlayer.play(1);
                DoomCanvas.requestUpdate();
            }
            e = next;
        }
    }

    // Effect: the player's turn is over; the monsters act in advanceTurn.
    public static final void endTurn() {
        GameState.tick();
        busy = true;
        turnIndex = 0;
        updatesPending = true;
    }

    public static final boolean blocksInput() {
        return busy || animating;
    }

    private static boolean free(final int cell, final Entity self) {
        if (cell == playerCell || (Render.mapFlags[cell] & 0x1) != 0) {
            return false;
        }
        for (Entity e = grid[cell]; e != null; e = e.next) {
            if (e != self && (62087 & 1 << e.def.type) != 0) {
                return false;
            }
        }
        return true;
    }

    // Effect: each awake monster attacks the player when in reach and in sight, or steps a cell
    // towards the player; the attacks then run one after another as battles. Returns true, so the
    // frame is drawn.
    public static final boolean advanceTurn() {
        busy = false;
        Entity first = null;
        Entity last = null;
        final int px = DoomCanvas.targetX;
        final int py = DoomCanvas.targetY;
        for (turnIndex = 0; turnIndex < actorCount; ++turnIndex) {
            final Entity a = actors[turnIndex];
            if (a.def.type != 1 || (a.flags & 0x40000) == 0 || a.cell < 0) {
                continue;
            }
            final Sprite s = a.sprite();
            final int dist = a.distanceSquared(px, py);
            final boolean seen = dist < 6 * 64 * 6 * 64
                    && trace(s.x, s.y, px, py, a, 1 << 14 | 1 << 15) == 0;
            // A monster that has seen the player hunts from then on. The player has no entity, so
            // the monster's target is itself.
            if (seen) {
                a.info.target = a;
            }
            if (a.info.target == null) {
                continue;
            }
            final LevelTemplate attack = LevelTemplate.levels[PlayerStats.levelIndexByKind[a.def.subtype * 2]];
            if (seen && dist <= attack.computeSpan()) {
                a.info.nextEntity = null;
                a.info.defender = null;
                if (last == null) {
                    first = a;
                } else {
                    last.info.nextEntity = a;
                }
                last = a;
                a.activate();
                continue;
            }
            // One step along the axis that closes the larger gap, else the other one.
            final int cx = s.x >> 6;
            final int cy = s.y >> 6;
            final int gx = (px >> 6) - cx;
            final int gy = (py >> 6) - cy;
            int nx = cx + (gx > 0 ? 1 : gx < 0 ? -1 : 0);
            int ny = cy;
            if (Math.abs(gy) > Math.abs(gx) || gx == 0 || !free(nx + ny * 32, a)) {
                nx = cx;
                ny = cy + (gy > 0 ? 1 : gy < 0 ? -1 : 0);
            }
            if ((nx != cx || ny != cy) && free(nx + ny * 32, a)) {
                unlinkEntity(a);
                a.moveTo(nx * 64 + 32, ny * 64 + 32);
                linkEntity(a);
            }
        }
        if (first != null) {
            BattleScreen.begin(first, null);
        }
        updatesPending = false;
        return true;
    }

    // Effect: moves every walking sprite a step towards its goal.
    public static final void update() {
        boolean moving = false;
        for (int i = 0; i < actorCount; ++i) {
            final Entity a = actors[i];
            if (a.isAnimating()) {
                final Sprite s = a.sprite();
                s.x += step(a.info.posX - s.x);
                s.y += step(a.info.posY - s.y);
                moving = true;
            }
        }
        if (moving) {
            DoomCanvas.requestUpdate();
        }
        animating = moving;
        updatesPending = busy || moving;
        // Play runs the monsters' turn in updatePlay; the automap, which ends turns too, here.
        if (busy && !moving && DoomCanvas.state == 3 && DoomCanvas.taskCount == 0) {
            advanceTurn();
        }
    }

    private static int step(final int gap) {
        final int m = DoomCanvas.moveStep;
        return gap > m ? m : gap < -m ? -m : gap;
    }

    // Effect: runs the steps of a script from index until one waits (a dialog, a code, a pause)
    // or the script ends. arg is the cell of the event.
    public static final void runScript(final int script, int index, final int arg) {
        eventScript = script;
        eventArg = arg;
        if (script == 0) {
            return;
        }
        final String[] steps = scripts[script - 1];
        for (; index < steps.length; ++index) {
            eventIndex = index;
            final String step = steps[index];
            final String[] words = Render.words(step);
            final String rest = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1);
            if (words[0].equals("say")) {
                DoomCanvas.showDialog(new StringBuffer(rest), false);
                return;
            } else if (words[0].equals("code")) {
                accessCode = words[1];
                DoomCanvas.showInput(new StringBuffer(rest.substring(words[1].length() + 1)));
                return;
            } else if (words[0].equals("wait")) {
                eventTime = DoomCanvas.now + Render.number(words[1]);
                return;
            } else if (words[0].equals("msg")) {
                MessageBox.addMessage(rest);
            } else if (words[0].equals("open")) {
                final Entity door = findAt(Render.number(words[1]) * 64, Render.number(words[2]) * 64,
                        1 << 14);
                if (door != null) {
                    openDoor(door);
                }
            } else if (words[0].equals("cost")) {
                final int type = Render.number(words[1]);
                final int amount = Render.number(words[2]);
                if (!GameState.canAfford(type, amount)) {
                    break;
                }
                GameState.applyEffect(type, -amount);
            } else if (words[0].equals("give")) {
                GameState.applyEffect(Render.number(words[1]), Render.number(words[2]));
            } else if (words[0].equals("item")) {
                GameState.addItemCount(Render.number(words[1]), Render.number(words[2]));
            } else if (words[0].equals("ammo")) {
                GameState.addAmmo(Render.number(words[1]), Render.number(words[2]));
            } else if (words[0].equals("exit")) {
                eventScript = 0;
                GameState.finishLevel(true);
                DoomCanvas.loadMap(words[1]);
                return;
            }
        }
        eventScript = 0;
    }

    // Effect: the monsters' turn is over once the last of its battles ends: the chain of
    // attackers is undone and none of them is acting any more.
    public static final void resumeScript() {
        for (int i = 0; i < actorCount; ++i) {
            actors[i].info.nextEntity = null;
            actors[i].flags &= ~0x10000;
        }
    }

    public static final void onDoorOpened() {
        runNamed("door");
    }

    // Effect: the junction shows its whole plan on the automap and opens the ways of the levels
    // already finished.
    public static final void setupJunction() {
        for (int i = 0; i < Render.mapFlags.length; ++i) {
            Render.mapFlags[i] |= 0x10;
        }
        for (int i = 0; i < GameState.levels.length; ++i) {
            if ((GameState.levelsVisited & 1 << i) != 0) {
                runNamed("done" + i);
            }
        }
    }

    // Effect: a marker sprite of the given type at x, y.
    public static final Sprite spawnMarker(final int type, final int x, final int y) {
        final Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.flags = 0x1000000 | (8000 + type);
        final Sprite[] grown = new Sprite[Render.sprites.length + 1];
        System.arraycopy(Render.sprites, 0, grown, 0, Render.sprites.length);
        grown[Render.sprites.length] = s;
        Render.sprites = grown;
        return s;
    }

    // Effect: a new entity of the def (type, subtype), standing at x, y.
    public static final Entity spawn(final byte subtype, final byte type, final int x, final int y) {
        final Entity e = new Entity();
        e.def = Entities.getByType(type, subtype);
        spawnMarker(0, x, y).flags = e.def.id & 0x1FFF;
        e.flags = Render.sprites.length;
        final Entity[] grown = new Entity[Render.entities.length + 1];
        System.arraycopy(Render.entities, 0, grown, 0, Render.entities.length);
        grown[Render.entities.length] = e;
        Render.entities = grown;
        linkEntity(e);
        return e;
    }

    // Effect: the monsters in the cells around x, y (two cells out when wide) take the damage;
    // those left without health die.
    public static final void spreadDamage(final int x, final int y, final int health,
            final int stamina, final boolean wide, final boolean byPlayer) {
        final int r = wide ? 2 : 1;
        for (int cy = (y >> 6) - r; cy <= (y >> 6) + r; ++cy) {
            for (int cx = (x >> 6) - r; cx <= (x >> 6) + r; ++cx) {
                if ((cx == x >> 6 && cy == y >> 6) || cx < 0 || cy < 0 || cx > 31 || cy > 31) {
                    continue;
                }
                Entity e = grid[cx + cy * 32];
                while (e != null) {
                    final Entity next = e.next;
                    if (e.def.type == 1 && (e.flags & 0x40000) != 0) {
                        e.takeDamage(health, stamina);
                        if (e.info.stats.health <= 0) {
                            e.destroy();
                        }
                    }
                    e = next;
                }
            }
        }
        if (explosionsEnabled && byPlayer) {
            BattleScreen.configureRing(0xFFA000);
        }
    }

    private static RecordStore open(final String name) throws Exception {
        return RecordStore.openRecordStore(name, true);
    }

    private static void write(final RecordStore store, final byte[] data) throws Exception {
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static DataInputStream read(final String name) throws Exception {
        final RecordStore store = open(name);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    // Effect: stores the map, the player's place and figures, and the state of the map's
    // entities, sprites and lines, then loads the images again (DoomCanvas.loadLevel dropped them
    // to make room).
    public static final void saveGame(final String map, final int x, final int y, final int angle,
            final boolean flag) throws Exception {
        // A door still sliding, as the junction's opened while the map loads, is saved open.
        while (DoomCanvas.runTasks()) {
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(map);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(angle);
            final PlayerStats s = GameState.stats;
            final int[] figures = { s.health, s.maxHealth, s.stamina, s.maxStamina, s.defense,
                    s.strength, s.accuracy, s.agility, GameState.playerLevel, GameState.xp,
                    GameState.xpForNextLevel, GameState.ownedWeapons, GameState.currentWeapon,
                    GameState.killCount, GameState.bonusPoints, GameState.levelsVisited,
                    GameState.levelsAllItems, GameState.levelsAllKills, GameState.deaths,
                    (int) GameState.elapsedTime, GameState.totalTicks };
            out.writeInt(figures.length);
            for (int i = 0; i < figures.length; ++i) {
                out.writeInt(figures[i]);
            }
            out.write(GameState.ammo);
            out.write(GameState.powerups);
            out.write(Render.mapFlags);
            out.writeInt(Render.entities.length);
            for (int i = 0; i < Render.entities.length; ++i) {
                final Entity e = Render.entities[i];
                out.writeInt(e.flags);
                out.writeInt(e.info != null ? e.info.stats.health : 0);
                final Sprite sp = e.sprite();
                out.writeInt(sp.x);
                out.writeInt(sp.y);
                out.writeInt(sp.flags);
            }
            out.writeInt(Render.lines.length);
            for (int i = 0; i < Render.lines.length; ++i) {
                final Line l = Render.lines[i];
                out.writeInt(l.start.x);
                out.writeInt(l.start.y);
                out.writeInt(l.end.x);
                out.writeInt(l.end.y);
            }
            write(open("save"), bytes.toByteArray());
            savedMap = map;
        } catch (Exception e) {
            DoomRPG.log("Game.saveGame:", e.toString());
        }
        DoomCanvas.loadAssets(true);
    }

    // Effect: puts the player and the loaded map back as saved.
    public static final void restoreSave() throws Exception {
        final DataInputStream in = read("save");
        if (in == null) {
            return;
        }
        in.readUTF();
        DoomCanvas.camX = DoomCanvas.targetX = in.readInt();
        DoomCanvas.camY = DoomCanvas.targetY = in.readInt();
        DoomCanvas.camHeight = DoomCanvas.targetAngle = in.readInt();
        final int[] figures = new int[in.readInt()];
        for (int i = 0; i < figures.length; ++i) {
            figures[i] = in.readInt();
        }
        final PlayerStats s = GameState.stats;
        s.health = figures[0];
        s.maxHealth = figures[1];
        s.stamina = figures[2];
        s.maxStamina = figures[3];
        s.defense = figures[4];
        s.strength = figures[5];
        s.accuracy = figures[6];
        s.agility = figures[7];
        GameState.playerLevel = figures[8];
        GameState.xp = figures[9];
        GameState.xpForNextLevel = figures[10];
        GameState.ownedWeapons = figures[11];
        GameState.currentWeapon = figures[12];
        GameState.killCount = figures[13];
        GameState.bonusPoints = figures[14];
        GameState.levelsVisited = figures[15];
        GameState.levelsAllItems = figures[16];
        GameState.levelsAllKills = figures[17];
        GameState.deaths = figures[18];
        GameState.elapsedTime = figures[19];
        GameState.totalTicks = figures[20];
        in.readFully(GameState.ammo);
        in.readFully(GameState.powerups);
        in.readFully(Render.mapFlags);
        final int n = in.readInt();
        for (int i = 0; i < n && i < Render.entities.length; ++i) {
            final Entity e = Render.entities[i];
            unlinkEntity(e);
            e.flags = in.readInt();
            final int health = in.readInt();
            final Sprite sp = e.sprite();
            sp.x = in.readInt();
            sp.y = in.readInt();
            sp.flags = in.readInt();
            if (e.info != null) {
                e.info.stats.health = health;
                e.info.posX = sp.x;
                e.info.posY = sp.y;
            }
            if ((e.flags & 0x4000000) == 0) {
                linkEntity(e);
            }
        }
        final int lines = in.readInt();
        for (int i = 0; i < lines && i < Render.lines.length; ++i) {
            final Line l = Render.lines[i];
            l.start.x = in.readInt();
            l.start.y = in.readInt();
            l.end.x = in.readInt();
            l.end.y = in.readInt();
        }
    }

    // Effect: reads the settings and the saved game's map name.
    public static final void loadConfig() throws Exception {
        final DataInputStream save = read("save");
        savedMap = save != null ? save.readUTF() : null;
        final DataInputStream in = read("config");
        if (in == null) {
            return;
        }
        MidiPlayer.enabled = in.readBoolean();
        DoomCanvas.vibrateEnabled = in.readBoolean() && DoomCanvas.vibrationSupported;
        DoomCanvas.showDebug = in.readBoolean();
        DoomCanvas.showInputDebug = in.readBoolean();
        GameState.noclip = in.readBoolean();
    }

    // Effect: stores the settings.
    public static final void saveConfig() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(MidiPlayer.enabled);
            out.writeBoolean(DoomCanvas.vibrateEnabled);
            out.writeBoolean(DoomCanvas.showDebug);
            out.writeBoolean(DoomCanvas.showInputDebug);
            out.writeBoolean(GameState.noclip);
            write(open("config"), bytes.toByteArray());
        } catch (Exception e) {
            DoomRPG.log("Game.saveConfig:", e.toString());
        }
    }
}
