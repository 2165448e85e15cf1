/*
 * Runs one attack exchange as a timed state machine that tick drives each frame. begin picks the
 * attack row and the shot count. Then update (the player attacks, attacker is null) or advance (an
 * entity attacks) steps through three states: state 0 sets up, state 1 alternates on and off
 * phases that each fire one shot, and state 2 applies the totals and posts messages. Progress is
 * kept in static fields timed against DoomCanvas.now, so begin must run before the first tick and
 * only one exchange runs at a time. Hits trigger particle presets that write ParticleConfig
 * statics before emitting, and draw places the weapon sprite from the same stepData rows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle sequence state machine: plays the attack animation, resolves
 * the damage and posts the result messages.
 */
public final class BattleScreen {

    public static Entity attacker;
    public static Entity defender;
    /**
     * Phase of the sequence: 0 sets up, 1 fires shots, 2 applies the result. nextState is where
     * state 1 goes once pauseUntil has passed.
     */
    public static int state;
    public static int nextState;
    /**
     * Nonzero while state 1 waits out the end of a volley, and reset to zero when that wait ends,
     * so zero means no wait is pending.
     */
    public static long pauseUntil;
    /**
     * Damage of the current shot in two parts, taken from computeDamage; the Total fields sum
     * these over every shot of the volley.
     */
    public static int primaryHits;
    public static int primaryTotal;
    public static int secondaryHits;
    public static int secondaryTotal;
    /**
     * Roll result of the latest shot: 0 is a miss, any nonzero value a hit, and 2 on the first
     * shot turns on critical.
     */
    public static int resultCode;
    /**
     * Time the current on or off phase ends; the next toggle waits for it.
     */
    public static long phaseEnd;
    public static int levelIndex;
    /**
     * Shots still to fire, counting down from the row's shot count, so comparing it with that
     * count detects the first shot.
     */
    public static int shotsLeft;
    public static boolean critical;
    /**
     * True during an on phase, when a shot is fired; draw also uses it as the weapon sprite frame.
     */
    public static boolean toggle;
    /**
     * Cleared at set-up; while it is true, a hit on a type 1 defender sets bit 0x10000 on the
     * defender's sprite.
     */
    public static boolean flagged;
    /**
     * Set one second ahead when a player attack ends without a follow-up pause.
     */
    public static long cooldownEnd;
    /**
     * The shot resolves when this time passes, 150 ms after its on phase began; zero means no shot
     * is pending.
     */
    public static long shotEnd;
    /**
     * Chosen once per volley from the defender's subtype and param, then passed to maybeFlash on
     * hits.
     */
    public static int tintColor;

    // Six bytes per attack type: shot count, shot interval (x10 ms),
    // sprite offset x/y and alternate sprite offset x/y.
    public static final byte[] stepData = new byte[] {
        1, 30, 20, 25, 20, 0,
        1, 50, 0, 15, 0, 0,
        1, 35, 0, 15, 0, 0,
        1, 35, 0, 12, 0, 0,
        3, 15, 0, 15, 0, 0,
        1, 40, 0, 15, 0, 0,
        3, 10, 0, 15, 0, 0,
        1, 50, 0, 15, 0, 0,
        1, 50, 0, 13, 0, 5,
        1, 40, 20, 15, 20, 8,
        1, 40, 20, 15, 20, 8,
        1, 40, 20, 15, 20, 8
    };

    // Two bytes per attacker kind: shot count and shot interval (x10 ms).
    public static final byte[] frameData = new byte[] {
        1, 50,  1, 50,  3, 20,  1, 50,  3, 25,  1, 50,  3, 25,
        1, 30,  1, 50,  1, 50,  1, 50,  1, 50,  1, 50,  3, 25
    };

    /**
     * Size class 1 to 4 from pickSizeClass, or -1 beyond 256 units, which skips hit effects; it is
     * also passed as the second argument of emit.
     */
    public static int spriteIndex;
    /**
     * Squared distance from the camera to the defender, passed into the attack and damage rolls.
     */
    public static int rollValue;
    // The monster the player's attacks stay on, and whether the attack picks one by itself.
    public static Entity lockedOn;
    public static boolean autoAim;

    // Effect: the captured creature's pool answers a hit with a burst.
    public static final void fire() {
        // Uses spin value 1 with the same color that maybeFlash uses.
        configureBurst(1, -3355444);
    }

    // Effect: switches to the next usable weapon downwards (dir < 0) or upwards.
    public static final void cycle(final int dir) {
        if (dir < 0) {
            GameState.nextWeapon();
        } else {
            GameState.prevWeapon();
        }
    }

    /**
     * Must run before tick: it stores both sides, picks levelIndex and the shot count, clears
     * messages and puts the canvas in state 2, which draw checks. A null attacker means the player
     * attacks with the current weapon.
     */
    public static final void begin(Entity attacker, Entity defender) {
        BattleScreen.attacker = attacker;
        BattleScreen.defender = defender;

        if (attacker == null) {
            levelIndex = GameState.currentWeapon;
        } else if ((attacker.flags & 0x1000000) != 0) {
            // Attackers with bit 0x1000000 use entry 18, the all-zero template, which advance
            // resolves as the special move in state 2.
            levelIndex = 18;
        } else if ((attacker.flags & 0x800000) != 0) {
            // levelIndexByKind holds two entries per subtype and bit 0x800000 picks the odd one;
            // for example, subtype 3 reads index 7 with the bit and 6 without.
            levelIndex = PlayerStats.levelIndexByKind[attacker.def.subtype * 2 + 1];
        } else {
            levelIndex = PlayerStats.levelIndexByKind[attacker.def.subtype * 2];
        }

        state = 0;
        phaseEnd = 0;
        toggle = false;
        // Enemies take their count from frameData by subtype, the player from the stepData row of
        // the weapon.
        if (attacker != null) {
            shotsLeft = frameData[attacker.def.subtype * 2 + 0];
        } else {
            shotsLeft = stepData[levelIndex * 6 + 0];
        }
        MessageBox.lineCount = 0;
        DoomCanvas.setState(2);
    }

    /**
     * Player side of the exchange, one step per call; returns true once the result is posted and
     * any follow-up pause is over, and false while it is still running.
     */
    public static final boolean update() {
        LevelTemplate level;
        int[] battleResult;
        if (state == 0) {
            toggle = false;
            flagged = false;
            state = 1;
            phaseEnd = DoomCanvas.now + 250;
            shotEnd = 0L;
            primaryTotal = secondaryTotal = 0;
            resultCode = 0;
            critical = false;
            if (!DoomCanvas.slowBlit) DoomCanvas.requestRedraw();
            // Sets rollValue and spriteIndex once per volley; every shot's roll and hit effect in
            // state 1 reads them.
            pickSizeClass();
            level = LevelTemplate.levels[levelIndex];
            if (defender.def.type == 1) {
                // needsAmmo picks the low-ammo template when ammo covers fewer than four times the
                // weapon's cost.
                TextTemplate.of(needsAmmo(level)
                         ? Strings.playerAttackLowAmmo : Strings.playerAttack)
                    .addArgument(Strings.playerName)
                    .addArgument(statusText(level))
                    .appendTo(MessageBox.beginMessage());
                MessageBox.commitMessage();
                if (defender.def.subtype == 6 && defender.def.param == 467) {
                    tintColor = -16777029;
                } else if (defender.def.subtype == 11 && defender.def.param == 467) {
                    tintColor = -16728064;
                } else {
                    tintColor = -4521984;
                }
            } else if (needsAmmo(level)) {
                MessageBox.addMessage(statusText(level));
            }
        } else if (state == 1) {
            // End-of-volley wait: once phaseEnd passes the last off phase is drawn, and the state
            // moves on only after pauseUntil.
            if (pauseUntil != 0L) {
                if (DoomCanvas.now > phaseEnd) {
                    if (toggle) {
                        if (!DoomCanvas.slowBlit) DoomCanvas.requestRedraw();
                        toggle = false;
                    }
                    if (DoomCanvas.now > pauseUntil) {
                        state = nextState;
                        pauseUntil = 0L;
                    }
                }
                return false;
            }
            // A new phase starts only when no shot is pending, so a phase never begins inside a
            // shot's 150 ms resolve window.
            if (shotEnd == 0L && DoomCanvas.now > phaseEnd) {
                toggle = !toggle;
                // With slowBlit set, only the first shot's on phase requests a redraw.
                if (!DoomCanvas.slowBlit || (toggle && shotsLeft == stepData[levelIndex * 6 + 0])) {
                    DoomCanvas.requestRedraw();
                }
                if (toggle) {
                    shotEnd = DoomCanvas.now + 150L;
                    secondaryHits = primaryHits = 0;
                    // Damage scale in 1/256 units: 256 normally, 768 while tintTimer runs; a
                    // critical doubles it through n*512>>8, so 768 becomes 1536.
                    int n = ((GameState.tintTimer != 0) ? 768 : 256);
                    if (defender.def.type == 1) {
                        resultCode = PlayerStats.rollAttack(GameState.stats,
                            LevelTemplate.levels[levelIndex], defender.info.stats,
                            rollValue);
                        if (resultCode != 0) {
                            // A critical needs result 2 on the first shot; once set it stays for
                            // the rest of the volley and for the final message.
                            if (resultCode == 2 && shotsLeft == stepData[levelIndex * 6 + 0]) {
                                critical = true;
                            }
                            battleResult = PlayerStats.computeDamage(GameState.stats,
                                LevelTemplate.levels[levelIndex], defender.info.stats,
                                critical ? (n * 512 >> 8) : n,
                                rollValue);
                            primaryHits = battleResult[0];
                            secondaryHits = battleResult[1];
                        }
                    } else {
                        // Defenders that are not type 1 roll through rewardFor, which counts a hit
                        // only for matching weapon and target kinds.
                        resultCode = rewardFor(defender, rollValue);
                        // Subtype 4 is resolved against the shared structureTarget stats, other
                        // kinds against defaultTarget.
                        if (defender.def.subtype == 4) {
                            battleResult = PlayerStats.computeDamage(GameState.stats,
                                LevelTemplate.levels[levelIndex],
                                PlayerStats.structureTarget,
                                critical ? (n * 512 >> 8) : n,
                                rollValue);
                            primaryHits = battleResult[0];
                            secondaryHits = battleResult[1];
                        } else {
                            // Sets defaultTarget's defense to 176/256 of the player's, so 100
                            // becomes 68.
                            PlayerStats.defaultTarget.setDefense((GameState.stats.getDefense() << 8) * 176 >> 16);
                            battleResult = PlayerStats.computeDamage(GameState.stats,
                                LevelTemplate.levels[levelIndex],
                                PlayerStats.defaultTarget,
                                critical ? (n * 512 >> 8) : n,
                                rollValue);
                            primaryHits = battleResult[0];
                            secondaryHits = battleResult[1];
                        }
                    }
                    primaryTotal += primaryHits;
                    secondaryTotal += secondaryHits;
                }
                // Each phase lasts ten times the row's interval byte, so 30 gives 300 ms; one on
                // phase and one off phase make up one shot.
                phaseEnd = DoomCanvas.now + 10 * stepData[levelIndex * 6 + 1];
            }
            if (shotEnd != 0L && DoomCanvas.now > shotEnd) {
                // Vibrates on the first shot only.
                if (shotsLeft == stepData[levelIndex * 6 + 0]) {
                    DoomCanvas.vibrate(150, 2, 0);
                }
                if (resultCode != 0) {
                    // Spawn a marker on the defender's tile.
                    int markerType = -1;
                    // Weapon rows 7 and 8 mark every hit, row 6 only its last shot.
                    if (levelIndex == 7) {
                        markerType = 1;
                    } else if (levelIndex == 8) {
                        markerType = 4;
                    } else if (levelIndex == 6 && shotsLeft == 1) {
                        markerType = 5;
                    }
                    if (markerType != -1) {
                        // The low 16 bits of a unit's flags hold a 1-based index into
                        // Render.sprites.
                        Sprite dest = Render.sprites[(defender.flags & 0xFFFF) - 1];
                        Sprite marker = Game.spawnMarker(markerType, dest.x, dest.y);
                        marker.flags |= 4;
                    }
                    // Effects play only within 256 units, where pickSizeClass found a size class.
                    if (spriteIndex != -1) {
                        if (defender.def.type == 1) {
                            // Row 6 flashes only on its last shot, and row 4 marks the sprite only
                            // on its last shot.
                            if (levelIndex != 6 || shotsLeft == 1) {
                                maybeFlash(spriteIndex, tintColor, -1);
                                if (flagged && (levelIndex != 4 || shotsLeft == 1)) {
                                    Sprite dest = Render.sprites[(defender.flags & 0xFFFF) - 1];
                                    dest.flags |= 0x10000;
                                    if (!DoomCanvas.slowBlit) DoomCanvas.requestRedraw();
                                }
                            }
                        } else if (defender.def.type == 12) {
                            if (defender.def.subtype == 3) {
                                configureBlast(-4473925);
                            } else if (defender.def.subtype == 4 || defender.def.subtype == 2) {
                                configureSpark(spriteIndex);
                            }
                        } else if (defender.def.type == 10) {
                            configureBurst(spriteIndex, -3355648);
                        }
                    }
                } else if (levelIndex == 4 && flagged && defender.def.type == 1 && shotsLeft == 1) {
                    maybeFlash(spriteIndex, tintColor, -1);
                    Sprite dest = Render.sprites[(defender.flags & 0xFFFF) - 1];
                    dest.flags |= 0x10000;
                    DoomCanvas.requestRedraw();
                }
                // The last shot ends the volley: wait until 200 ms past the last phase end, then
                // resolve in state 2.
                if (--shotsLeft == 0) {
                    pauseUntil = phaseEnd + 200L;
                    nextState = 2;
                }
                shotEnd = 0L;
            }
        } else if (state == 2) {
            // The resolution runs once; it then either ends at once or waits a second through
            // pauseUntil and ends on a later call.
            toggle = false;
            if (pauseUntil == 0L) {
                DoomCanvas.requestRedraw();
                if (primaryTotal + secondaryTotal == 0) {
                    // Against a type 1 defender, weapon 1 reports no effect instead of a miss.
                    if (defender.def.type == 1 && GameState.currentWeapon != 1) {
                        MessageBox.addMessage(Strings.shotMissed);
                    } else {
                        MessageBox.addMessage(Strings.shotNoEffect);
                    }
                } else {
                    if (defender.def.type == 1) {
                        // Totals from every shot are applied here once, not shot by shot.
                        defender.takeDamage(primaryTotal, secondaryTotal);
                        if (defender.info.stats.getHealth() <= 0) {
                            TextTemplate.of(
                                    critical ? Strings.criticalKill : Strings.targetDestroyed)
                                .addArgument(Integer.toString(primaryTotal + secondaryTotal))
                                .addArgument(defender.def.name.toString())
                                .appendTo(MessageBox.beginMessage());
                            MessageBox.commitMessage();
                            defender.destroy();
                        } else {
                            TextTemplate.of(
                                    critical ? Strings.criticalDamageDealt : Strings.damageDealt)
                                .addArgument(Integer.toString(primaryTotal + secondaryTotal))
                                .appendTo(MessageBox.beginMessage());
                            MessageBox.commitMessage();
                        }
                    } else if (resultCode != 0) {
                        if (defender.def.subtype == 4) {
                            // Bit 0x400000 selects which of the two structureHealth entries this
                            // structure uses. Example: with health 10, 4 damage posts the damaged
                            // message and leaves 6, while 12 damage posts destroyed, leaves -2 and
                            // destroys the defender.
                            int n = ((defender.flags & 0x400000) != 0) ? 1 : 0;
                            if (Game.structureHealth[n] > primaryTotal + secondaryTotal) {
                                TextTemplate.of(Strings.structureDamaged)
                                    .addArgument(defender.def.name.toString())
                                    .addArgument(Integer.toString(
                                        primaryTotal + secondaryTotal))
                                    .appendTo(MessageBox.beginMessage());
                            } else {
                                TextTemplate.of(Strings.structureDestroyed)
                                    .addArgument(defender.def.name.toString())
                                    .appendTo(MessageBox.beginMessage());
                            }
                            MessageBox.commitMessage();
                            Game.structureHealth[n] -= primaryTotal + secondaryTotal;
                            if (Game.structureHealth[n] <= 0) {
                                defender.destroy();
                            }
                        } else {
                            // Any other defender that was hit is destroyed outright.
                            defender.destroy();
                        }
                    } else if (levelIndex == 1) {
                        MessageBox.addMessage(Strings.shotNoEffect);
                    } else {
                        MessageBox.addMessage(Strings.shotMissed);
                    }
                    // Rows 7 and 8 spread half of each total, rounded down (5 becomes 2), around
                    // the defender's tile; the last argument tells spreadDamage that the player
                    // attacked, and bit 0x200000 on the defender skips this.
                    if (resultCode != 0 && (defender.flags & 0x200000) == 0) {
                        Sprite dest = Render.sprites[(defender.flags & 0xFFFF) - 1];
                        if (levelIndex == 7) {
                            Game.spreadDamage(dest.x, dest.y,
                                primaryTotal / 2, secondaryTotal / 2,
                                false, attacker == null);
                        } else if (levelIndex == 8) {
                            Game.spreadDamage(dest.x, dest.y,
                                primaryTotal / 2, secondaryTotal / 2,
                                true, attacker == null);
                        }
                    }
                }
                // Only a living type 1 defender gets the one-second pause; anything else ends now
                // and starts the one-second cooldown.
                if (defender.def.type != 1 || defender.info.stats.getHealth() <= 0) {
                    cooldownEnd = DoomCanvas.now + 1000L;
                    return true;
                }
                pauseUntil = DoomCanvas.now + 1000L;
            } else if (DoomCanvas.now > pauseUntil) {
                pauseUntil = 0L;
                return true;
            }
        }
        return false;
    }

    /**
     * Low ammo means a nonzero cost and less than four times that cost left in the weapon's ammo
     * row; with cost 3, 10 ammo gives true and 12 gives false.
     */
    private static boolean needsAmmo(final LevelTemplate levelTemplate) {
        if (levelTemplate.cost != 0 && GameState.ammo[levelTemplate.row] < levelTemplate.cost * 4) {
            return true;
        }
        return false;
    }

    /**
     * Grades ammo by how many times it covers the cost; with cost 3, 2 is critical, 5 very low, 8
     * low, 11 reduced, and 12 or more returns null.
     */
    private static String statusText(final LevelTemplate levelTemplate) {
        final byte byte1;
        if ((byte1 = GameState.ammo[levelTemplate.row]) < levelTemplate.cost) {
            return Strings.ammoCritical;
        }
        if (byte1 < levelTemplate.cost * 2) {
            return Strings.ammoVeryLow;
        }
        if (byte1 < levelTemplate.cost * 3) {
            return Strings.ammoLow;
        }
        if (byte1 < levelTemplate.cost * 4) {
            return Strings.ammoReduced;
        }
        return null;
    }

    /**
     * Entity-attacker side of the exchange; a null defender means the target is the player.
     * Returns true as soon as state 2 has run, with no closing pause.
     */
    public static final boolean advance() {
        int[] array;
        switch (state) {
        case 0:
            toggle = false;
            state = 1;
            phaseEnd = DoomCanvas.now + 250;
            shotEnd = 0L;
            primaryTotal = secondaryTotal = 0;
            resultCode = 0;
            critical = false;
            // Entry 18 marks the special move and selects its own message template.
            TextTemplate.of((levelIndex == 18) ? Strings.enemySpecialAttack : Strings.enemyAttack)
                .addArgument(
                    attacker.def.name.toString())
                .addArgument(Strings.playerName)
                .appendTo(MessageBox.beginMessage());
            MessageBox.commitMessage();
            break;
        case 1:
            // While waiting after the last shot, the attacker's sprite leaves its attack frame
            // once phaseEnd passes.
            if (pauseUntil != 0L) {
                if (DoomCanvas.now > phaseEnd) {
                    final Sprite tile = Render.sprites[(attacker.flags & 0xFFFF) - 1];
                    tile.flags &= 0xFFFFE1FF;
                    if (DoomCanvas.now > pauseUntil) {
                        state = nextState;
                        pauseUntil = 0L;
                    }
                }
                return false;
            }
            if (shotEnd == 0L && DoomCanvas.now > phaseEnd) {
                toggle = !toggle;
                if (toggle) {
                    final Sprite sprite = Render.sprites[(attacker.flags & 0xFFFF) - 1];
                    // Clears bits 9 to 12 of the sprite flags and sets bit 9 for this on phase;
                    // the off phase clears them again.
                    sprite.flags = (sprite.flags & 0xFFFFE1FF) | 0x200;
                    shotEnd = DoomCanvas.now + 150L;
                    if (defender == null) {
                        // Against the player the roll gets 0 instead of a distance, and a
                        // first-shot critical doubles the 256 scale to 512.
                        resultCode = PlayerStats.rollAttack(attacker.info.stats,
                            LevelTemplate.levels[levelIndex], GameState.stats, 0);
                        if (resultCode != 0) {
                            if (resultCode == 2 && shotsLeft == frameData[attacker.def.subtype * 2 + 0]) {
                                critical = true;
                            }
                            array = PlayerStats.computeDamage(attacker.info.stats,
                                LevelTemplate.levels[levelIndex], GameState.stats,
                                critical ? 512 : 256, 0);
                            primaryHits = array[0];
                            secondaryHits = array[1];
                        } else {
                            secondaryHits = (primaryHits = 0);
                        }
                    } else {
                        // Against another entity the shot always hits for 1; state 2 does not use
                        // these totals and only destroys or converts that target.
                        resultCode = 1;
                        primaryHits = 1;
                        secondaryHits = 0;
                    }
                    primaryTotal += primaryHits;
                    secondaryTotal += secondaryHits;
                } else {
                    Render.sprites[(attacker.flags & 0xFFFF) - 1].flags &= 0xFFFFE1FF;
                }
                DoomCanvas.requestRedraw();
                // Phase length comes from the attacker's frameData interval, so 25 gives 250 ms.
                phaseEnd = DoomCanvas.now + 10 * frameData[attacker.def.subtype * 2 + 1];
            }
            if (shotEnd != 0L && DoomCanvas.now > shotEnd) {
                if (defender == null && resultCode != 0) {
                    // Each successful shot on the player is reported as it lands, while the damage
                    // waits for state 2.
                    GameState.registerHit(attacker);
                }
                if (--shotsLeft == 0) {
                    // Unlike update, this wait runs 350 ms from now rather than from phaseEnd.
                    pauseUntil = DoomCanvas.now + 350L;
                    nextState = 2;
                }
                shotEnd = 0L;
                break;
            }
            break;
        case 2:
            toggle = false;
            // Clears bit 0x10000 on the attacker as the exchange ends.
            attacker.flags &= 0xFFFEFFFF;
            if (defender == null) {
                if (primaryTotal + secondaryTotal == 0) {
                    MessageBox.addMessage(Strings.enemyMissed);
                } else {
                    GameState.takeDamage(primaryTotal, secondaryTotal);
                }
            } else if (levelIndex == 18) {
                final Sprite tile3 = Render.sprites[(defender.flags & 0xFFFF) - 1];
                // The special move succeeds only when Game.findAt finds nothing at the defender's
                // tile for this argument.
                if (Game.findAt(tile3.x, tile3.y, 16263) == null) {
                    tile3.flags &= 0xFEFFE1FF;
                    defender.flags |= 0x40000;
                    defender.flags &= 0xFDFFFFFF;
                    // The converted defender returns to full health and stamina and drops its
                    // target.
                    defender.info.stats.setHealth(defender.info.stats.getMaxHealth());
                    defender.info.stats.setStamina(defender.info.stats.getMaxStamina());
                    defender.info.target = null;
                    Game.unlinkEntity(defender);
                    // Relinking at its own cell places it on a grid 32 cells wide, so cell 70
                    // gives column 6, row 2.
                    Game.placeUnit(defender, defender.cell % 32, defender.cell / 32);
                    TextTemplate.of(Strings.specialSucceeded)
                        .addArgument(defender.def.name.toString())
                        .appendTo(MessageBox.beginMessage());
                    MessageBox.commitMessage();
                    DoomCanvas.requestUpdate();
                } else {
                    MessageBox.addMessage(Strings.specialFailed);
                }
            } else {
                defender.destroy();
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the weapon sprite shifted by n and n2, and only when some weapon is owned.
     */
    public static final void draw(final Graphics graphics, final int n, final int n2) {
        if (GameState.ownedWeapons != 0) {
            int n3 = 0;
            int n4;
            int n5;
            // While the player is attacking and not yet resolving, the alternate offsets and the
            // toggle frame are used; otherwise the resting offsets and frame 0.
            if (DoomCanvas.state == 2 && BattleScreen.attacker == null && BattleScreen.state != 2) {
                n4 = stepData[GameState.currentWeapon * 6 + 4];
                n5 = stepData[GameState.currentWeapon * 6 + 5];
                n3 = (BattleScreen.toggle ? 1 : 0);
            } else {
                n4 = stepData[GameState.currentWeapon * 6 + 2];
                n5 = stepData[GameState.currentWeapon * 6 + 3];
            }
            // n6 is twice Render.scale, so each offset below is scaled by scale/128, and adding
            // 65280, just under 1<<16, rounds fractions up. Example: offset 10 at scale 128 gives
            // 10, and offset 1 at scale 64 gives 1 rather than 0.
            final int n6 = (Render.scale << 16) / 32768;
            // x is centred on the view with 32 as the horizontal origin; y sits above baseY by the
            // scaled value of 64 minus the vertical offset.
            Render.drawSprite(
                240 + GameState.currentWeapon, n3, Render.viewWidth / 2 + ((((n4 + n - 32) << 8) * n6 + 65280) >> 16),
                Render.baseY - ((((64 - (n5 + n2)) << 8) * n6 + 65280) >> 16));
        }
    }

    /**
     * Returns true while the exchange still runs and false once update or advance reports it done;
     * graphics is not used.
     */
    public static final boolean tick(final Graphics graphics) {
        boolean b;
        if (BattleScreen.attacker == null) {
            b = update();
        } else {
            b = advance();
        }
        if (!b) {
            return true;
        }
        return false;
    }

    /**
     * Rolls a player hit against defaultTarget after setting its accuracy to 204/256 of the
     * player's, so 100 becomes 79. A failed roll gives 0; a success counts only for units with bit
     * 0x40000, where type 10 needs weapon 1, subtype 3 needs weapon 0, and others take any weapon
     * but 1.
     */
    public static final int rewardFor(final Entity unit, final int distanceSquared) {
        final LevelTemplate levelTemplate = LevelTemplate.levels[GameState.currentWeapon];
        PlayerStats.defaultTarget.setAccuracy((GameState.stats.getAccuracy() << 8) * 204 >> 16);
        final int result;
        if ((result = PlayerStats.rollAttack(GameState.stats, levelTemplate, PlayerStats.defaultTarget,
                distanceSquared)) == 0) {
            return 0;
        }
        // With a null unit or without bit 0x40000, even a successful roll returns 0.
        if (unit != null && (unit.flags & 0x40000) != 0x0) {
            if (unit.def.type == 10) {
                if (GameState.currentWeapon == 1) {
                    return 1;
                }
                return 0;
            } else if (unit.def.subtype == 3) {
                if (GameState.currentWeapon == 0) {
                    return 1;
                }
                return 0;
            } else {
                if (GameState.currentWeapon == 1) {
                    return 0;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Each preset overwrites the ParticleConfig statics it sets and then calls emit with 15 and
     * its second argument; any field a preset leaves out keeps the value an earlier call gave it.
     */
    public static final void configureBurst(int spinSpeed, int color) {
        ParticleConfig.minVelX = -85;
        ParticleConfig.maxVelX = 85;
        ParticleConfig.minVelY = -160;
        ParticleConfig.maxVelY = -100;
        ParticleConfig.minOffsetX = -16;
        ParticleConfig.maxOffsetX = 16;
        ParticleConfig.minOffsetY = -9;
        ParticleConfig.maxOffsetY = 11;
        ParticleConfig.color = color;
        ParticleConfig.style = 1;
        ParticleConfig.minSize = 1;
        ParticleConfig.maxSize = 4;
        ParticleConfig.mode = 0;
        ParticleConfig.sparkMode = false;
        ParticleConfig.emit(15, spinSpeed, false);
    }

    /**
     * Blast preset: a horizontal speed range leaning left and a tight 12-unit offset box.
     */
    public static final void configureBlast(int color) {
        ParticleConfig.minVelX = -150;
        ParticleConfig.maxVelX = 100;
        ParticleConfig.minVelY = -200;
        ParticleConfig.maxVelY = -100;
        ParticleConfig.minOffsetX = -6;
        ParticleConfig.maxOffsetX = 6;
        ParticleConfig.minOffsetY = -6;
        ParticleConfig.maxOffsetY = 6;
        ParticleConfig.color = color;
        ParticleConfig.style = 10;
        ParticleConfig.minSize = 1;
        ParticleConfig.maxSize = 4;
        ParticleConfig.mode = 0;
        ParticleConfig.sparkMode = false;
        ParticleConfig.emit(15, 1, false);
    }

    /**
     * The second maxOffsetY assignment wins, so particles start in the 9 to 10 vertical band;
     * among these presets only this one turns sparkMode on.
     */
    public static final void configureSpark(int angleSpread) {
        ParticleConfig.minVelX = -75;
        ParticleConfig.maxVelX = 75;
        ParticleConfig.minVelY = -150;
        ParticleConfig.maxVelY = -75;
        ParticleConfig.minOffsetX = -6;
        ParticleConfig.maxOffsetX = 6;
        ParticleConfig.minOffsetY = 9;
        ParticleConfig.maxOffsetY = 15 + 11;
        ParticleConfig.maxOffsetY = ParticleConfig.minOffsetY + 1;
        ParticleConfig.color = -4473925;
        ParticleConfig.style = 12;
        ParticleConfig.minSize = 1;
        ParticleConfig.maxSize = 4;
        ParticleConfig.mode = 0;
        ParticleConfig.sparkMode = true;
        ParticleConfig.emit(15, angleSpread, false);
    }

    /**
     * Emits a burst only when count is -1, a defender exists, weapon row 1 is active and the
     * defender is subtype 4; any other case returns without effect.
     */
    public static final void maybeFlash(int spinSpeed, int color, int count) {
        if (count != -1 || defender == null || levelIndex != 1) {
            return;
        }
        if (defender.def.subtype == 4) {
            configureBurst(spinSpeed, -3355444);
        }
    }

    public static final void configureHeavy() {
        ParticleConfig.minVelX = -150;
        ParticleConfig.maxVelX = 75;
        ParticleConfig.minVelY = -100;
        ParticleConfig.maxVelY = -50;
        ParticleConfig.minOffsetX = 10;
        ParticleConfig.maxOffsetX = 30;
        ParticleConfig.minOffsetY = 15;
        ParticleConfig.maxOffsetY = 35;
        // passThrough returns its argument unchanged, so the color is used as written.
        ParticleConfig.color = passThrough(-7864320);
        ParticleConfig.style = 8;
        ParticleConfig.minSize = 1;
        ParticleConfig.maxSize = 4;
        ParticleConfig.mode = 0;
        ParticleConfig.sparkMode = false;
        ParticleConfig.emit(15, 1, false);
    }

    /**
     * Sets no velocity bounds, so those stay as the previous preset left them; it also differs
     * from the other presets with mode 6, range 0 to 15 and an emit count of 45.
     */
    public static final void configureRing(int color) {
        ParticleConfig.minOffsetX = -44;
        ParticleConfig.maxOffsetX = 44;
        ParticleConfig.minOffsetY = -44;
        ParticleConfig.maxOffsetY = 44;
        ParticleConfig.color = color;
        ParticleConfig.style = 0;
        ParticleConfig.minSize = 1;
        ParticleConfig.maxSize = 4;
        ParticleConfig.mode = 6;
        ParticleConfig.rangeStart = 0;
        ParticleConfig.rangeEnd = 15;
        ParticleConfig.sparkMode = false;
        ParticleConfig.emit(45, 1, false);
    }

    // Picks the effect size class from the squared distance to the defender.
    public static final void pickSizeClass() {
        // Example: a distance of 100 gives 10000, above 4096 and within 16384, so class 2;
        // anything beyond 65536 leaves -1.
        rollValue = defender.distanceSquared(DoomCanvas.camX, DoomCanvas.camY);
        spriteIndex = -1;
        if (rollValue <= 64 * 64) {
            spriteIndex = 1;
        } else if (rollValue <= 128 * 128) {
            spriteIndex = 2;
        } else if (rollValue <= 192 * 192) {
            spriteIndex = 3;
        } else if (rollValue <= 256 * 256) {
            spriteIndex = 4;
        }
    }

    private static int passThrough(final int n) {
        return n;
    }
}
