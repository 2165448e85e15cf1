/**
 * Holds the player's whole-session state in static fields and applies the rules that change it:
 * health, stamina, experience and level-ups, damage and death, powerup and ammo counts, and weapon
 * cycling. startLevel and finishLevel bracket each map. They time the map and, at the end, set bit
 * depth-1 in the levelsVisited, levelsAllKills and levelsAllItems masks. tick advances the map
 * tick count and ends the tint effect. stats stays null until newGame builds a PlayerStats and
 * resetState fills it, so init must run before any method that reads stats. Owned weapons form a
 * bitmask indexed by weapon number. currentWeapon indexes LevelTemplate.levels, and each
 * template's row picks the ammo slot it draws from.
 */
public final class GameState
{
	public static Entity targetActor;
	public static Entity pendingTarget;
	/**
	 * Count per powerup, indexed by item id minus 25; addItemCount keeps each count at 99 or
	 * below.
	 */
	public static final byte[] powerups = new byte[5];
	/**
	 * Ammo per row, capped at 99 by addAmmo; slot 5 absorbs hits in takeDamage while weapon 9, 10
	 * or 11 is held.
	 */
	public static final byte[] ammo = new byte[6];
	/**
	 * Bit n set means weapon n is owned; resetState starts it at 1 << 2.
	 */
	public static int ownedWeapons;

	public static int killCount;
	public static int playerLevel;
	public static int xp;
	public static int xpForNextLevel;
	public static int currentWeapon;
	public static int bonusPoints;

	public static PlayerStats stats;
	public static boolean levelEnded;

	public static boolean movesSuspended;
	/**
	 * Owned-weapon bits parked by suspendMoves; a nonzero value is what startLevel and tryUseItem
	 * read as weapons being suspended.
	 */
	public static int savedWeapons;

	/**
	 * Ticks left on the tint effect started in useItem; 0 means no tint is running.
	 */
	public static int tintTimer;
	public static int savedTint;
	public static int savedFog;

	public static long levelStartTime;
	public static long elapsedTime;

	public static int levelTicks;
	public static int totalTicks;

	/**
	 * Bit depth-1 of this and the next two masks is set by finishLevel for a successful map.
	 */
	public static int levelsVisited;
	public static int levelsAllItems;
	public static int levelsAllKills;
	public static int xpGained;
	public static int deaths;

	public static StringBuffer textBuffer;

	// The maps whose results count for the ending's score, by depth - 1.
	public static final String[] levels = { "/start.bsp", "/junction.bsp" };
	public static boolean noclip;
	/**
	 * While set, takeDamage returns at once; newGame clears it.
	 */
	public static boolean invulnerable;

	public static final void init()
	{
		newGame();
	}

	/**
	 * Runs the current map's script for trigger id ("t5" for 5), if the map has one.
	 */
	public static final void trigger(int id)
	{
		Game.runNamed("t" + id);
	}

	public static final void tick()
	{
		++levelTicks;
		// Only a running timer counts down; when it reaches exactly 0, every area's fog and tint
		// go back to the colours saved when the effect began.
		if (tintTimer != 0 && --tintTimer == 0) {
			MessageBox.addMessage(Strings.tintEndedMessage, true);
			for (int i = 0; i < Render.areaCount; i++) {
				Render.fogs[i] = savedFog;
				Render.tints[i] = savedTint;
			}
			DoomCanvas.requestUpdate();
		}
	}

	public static final void startLevel()
	{
		levelStartTime = System.currentTimeMillis();
		levelTicks = 0;
		xpGained = 0;
		tintTimer = 0;
		pendingTarget = null;

		textBuffer = new StringBuffer(128);

		// Weapons parked by suspendMoves are given back when the next map starts.
		if (savedWeapons != 0)
			resumeMoves();
	}

	public static final void finishLevel(boolean success)
	{
		// Adds this map's wall time and ticks to the session totals; die does the same when the
		// player falls.
		elapsedTime += System.currentTimeMillis() - levelStartTime;
		totalTicks += levelTicks;

		// Depth 2 never sets a bit; depth d sets bit d-1, so depth 3 sets the value 4.
		if (success && Render.depth != 2)
			levelsVisited |= 1 << (Render.depth - 1);

		if (success && Render.depth != 2) {
			// Equal counts, including 0 of 0, mark the depth as fully cleared.
			int[] stats = countFlaggedEntities();
			if (stats[0] == stats[1])
				levelsAllKills |= 1 << (Render.depth - 1);

			stats = countFlaggedItems();
			if (stats[0] == stats[1])
				levelsAllItems |= 1 << (Render.depth - 1);
		}

		tintTimer = 0;
		pendingTarget = null;
	}

	/**
	 * Counts entities with flag 8 and, among them, those that also have flag 0x40; returns {both
	 * flags, flag 8}.
	 */
	public static final int[] countFlaggedEntities()
	{
		Entity ent;
		int kills = 0;
		int killers = 0;
		for (int i = 0; i < Render.entities.length; i++) {
			ent = Render.entities[i];
			if ((ent.flags & 8) != 0) {
				++killers;
				if ((ent.flags & 0x40) != 0)
					++kills;
			}
		}
		return new int[] { kills, killers };
	}

	/**
	 * Counts actors that have info and, among them, those with sprite flag 0x1000000 or actor flag
	 * 0x20000; returns {matching, with info}.
	 */
	public static final int[] countFlaggedItems()
	{
		int weapons = 0;
		int others = 0;

		for (int i = 0; i < Game.actorCount; i++) {
			if (null != Game.actors[i].info) {
				++others;
				// The low 16 bits of flags are a 1-based index into Render.sprites.
				final Sprite tile = Render.sprites[(Game.actors[i].flags & 0xFFFF) - 1];
				if ((tile.flags & 0x1000000) != 0 || (Game.actors[i].flags & 0x20000) != 0)
					++weapons;
			}
		}

		return new int[] { weapons, others };
	}

	public static final void suspendMoves()
	{
		// Parks the owned bits and selects weapon 0; resumeMoves restores them.
		savedWeapons = ownedWeapons;
		ownedWeapons = 0;
		currentWeapon = 0;
		DoomCanvas.requestUpdate();
	}

	public static final void resumeMoves()
	{
		// ORs the parked bits back so weapons gained meanwhile are kept; if the current weapon is
		// not owned, prevWeapon looks upward for one with ammo or no cost.
		ownedWeapons |= savedWeapons;
		savedWeapons = 0;
		if ((ownedWeapons & (1 << currentWeapon)) == 0)
			prevWeapon();
		DoomCanvas.requestUpdate();
	}

	public static final void selectWeapon(int weaponIndex)
	{
		// Each weapon has its own track, "/n.mid", which is queued without looping.
		MidiPlayer.playTrack("/" + weaponIndex + ".mid", false);

		// Repaints only when the selection actually changes.
		if (currentWeapon != weaponIndex)
			DoomCanvas.requestUpdate();

		currentWeapon = weaponIndex;
	}

	public static final void applyEffect(int effectType, int amount)
	{
		// Effect types: 0 health, with a negative amount also flashing an undirected hit; 1
		// stamina; 2 bonus points; 3 experience; other types do nothing.
		switch (effectType) {
			case 0:
				heal(amount);
				if (amount < 0)
					registerHit(null);
				break;

			case 1:
				restoreStamina(amount);
				break;

			case 2:
				addBonus(amount);
				break;

			case 3:
				gainXp(amount);
				break;
		}
	}

	public static final boolean canAfford(int effectType, int amount)
	{
		// Uses the same type codes as applyEffect; a short pool shows a message and returns false,
		// and unknown types pass.
		switch (effectType) {
			case 0:
				if (stats.getHealth() < amount) {
					MessageBox.addMessage(Strings.notEnoughHealth);
					return false;
				}

				break;

			case 1:
				if (stats.getStamina() < amount) {
					MessageBox.addMessage(Strings.notEnoughStamina);
					return false;
				}

				break;

			case 2:
				if (bonusPoints < amount) {
					MessageBox.addMessage(Strings.notEnoughBonus);
					return false;
				}

				break;

			case 3:
				if (xp < amount) {
					MessageBox.addMessage(Strings.notEnoughXp);
					return false;
				}

				break;
		}

		return true;
	}

	/**
	 * Carries surplus experience across levels: with xp 70 and n 30 at threshold 80, xp reaches
	 * 100. levelUp then runs and leaves 20 against the new threshold of 100.
	 */
	public static final void gainXp(int n)
	{
		TextTemplate.of(Strings.xpGainedFormat).addArgument(Integer.toString(n))
				.appendTo(MessageBox.beginMessage());
		MessageBox.commitMessage();

		xp += n;
		xpGained += n;

		// levelUp updates xpForNextLevel before the loop re-checks, so each pass compares against
		// the new threshold.
		while (xp >= xpForNextLevel) {
			xp -= xpForNextLevel;
			levelUp();
		}
	}

	public static final void levelUp()
	{
		++playerLevel;
		xpForNextLevel = xpForLevel(playerLevel);
		MidiPlayer.playTrack("/e.mid", true);
		MidiPlayer.play(2);

		StringBuffer text = new StringBuffer(100);
		text.append(Strings.levelUpTitle);
		text.append('|');
		appendStatLine(text, Strings.levelFormat, playerLevel);

		// raise each stat by a small random amount, capped at 99
		int healthGain = 3 + (DoomRPG.random.nextInt() & 0xFF) % 3;
		int maxHealth = stats.getMaxHealth();
		if (maxHealth + healthGain > 99)
			healthGain = 99 - maxHealth;
		if (healthGain != 0) {
			stats.setMaxHealth(maxHealth + healthGain);
			appendStatLine(text, Strings.maxHealthFormat, healthGain);
		}
		// Health refills to the new maximum even when the gain was capped to 0.
		stats.setHealth(maxHealth + healthGain);

		int staminaGain = 3 + (DoomRPG.random.nextInt() & 0xFF) % 3;
		int maxStamina = stats.getMaxStamina();
		if (maxStamina + staminaGain > 99)
			staminaGain = 99 - maxStamina;
		if (staminaGain != 0) {
			stats.setMaxStamina(maxStamina + staminaGain);
			appendStatLine(text, Strings.maxStaminaFormat, staminaGain);
		}

		// Defense, strength, accuracy and agility each gain 1 or 2 under the same cap.
		int defenseGain = 1 + (DoomRPG.random.nextInt() & 0xFF) % 2;
		if (stats.getDefense() + defenseGain > 99)
			defenseGain = 99 - stats.getDefense();
		if (defenseGain != 0) {
			stats.setDefense(stats.getDefense() + defenseGain);
			appendStatLine(text, Strings.defenseFormat, defenseGain);
		}

		int strengthGain = 1 + (DoomRPG.random.nextInt() & 0xFF) % 2;
		if (stats.getStrength() + strengthGain > 99)
			strengthGain = 99 - stats.getStrength();
		if (strengthGain != 0) {
			stats.setStrength(stats.getStrength() + strengthGain);
			appendStatLine(text, Strings.strengthFormat, strengthGain);
		}

		int accuracyGain = 1 + (DoomRPG.random.nextInt() & 0xFF) % 2;
		if (stats.getAccuracy() + accuracyGain > 99)
			accuracyGain = 99 - stats.getAccuracy();
		if (accuracyGain != 0) {
			stats.setAccuracy(stats.getAccuracy() + accuracyGain);
			appendStatLine(text, Strings.accuracyFormat, accuracyGain);
		}

		int agilityGain = 1 + (DoomRPG.random.nextInt() & 0xFF) % 2;
		if (stats.getAgility() + agilityGain > 99)
			agilityGain = 99 - stats.getAgility();
		if (agilityGain != 0) {
			stats.setAgility(stats.getAgility() + agilityGain);
			appendStatLine(text, Strings.agilityFormat, agilityGain);
		}

		text.append('|');
		text.append(Strings.levelUpFooter);

		// In canvas state 8 the stats still rise but no dialog is shown; otherwise turnIndex is
		// reset before the dialog opens.
		if (DoomCanvas.state != 8) {
			Game.turnIndex = 0;
			DoomCanvas.showDialog(text, false);
		}
	}

	private static void appendStatLine(StringBuffer text, String format, int value)
	{
		// Fills the format's argument with value and ends the line with '|', the dialog's line
		// separator.
		TextTemplate.of(format).addArgument(Integer.toString(value)).appendTo(text);
		text.append('|');
	}

	public static final int xpForLevel(int levelNumber)
	{
		// 80 at level 1 plus 20 for each later level, so level 3 needs 120.
		return 4 * 20 + (levelNumber - 1) * 20;
	}

	public static final boolean addBonus(int amount)
	{
		// Has no upper bound and always reports success.
		bonusPoints += amount;
		return true;
	}

	public static final void newGame()
	{
		stats = new PlayerStats();
		resetState(true);
		// The cast roll of the last game left the player unhurtable.
		invulnerable = false;
	}

	public static final void heal(int amount)
	{
		// A real heal starts a 500 ms flash at level -1; damage passes a negative amount and skips
		// this.
		if (amount > 0)
			setMessageDelay();

		int a = stats.getHealth();

		// Capped at the maximum but not floored at 0; takeDamage clamps and handles death itself.
		if (a + amount > stats.getMaxHealth())
			stats.setHealth(stats.getMaxHealth());
		else
			stats.setHealth(a + amount);

		// Reports only the real rise: health 28 of 30 healed by 5 shows 2.
		if (stats.getHealth() > a)
			TextTemplate.of(Strings.healedFormat).addArgument(Integer.toString(stats.getHealth() - a)).appendTo(MessageBox.beginMessage());
		if (stats.getHealth() > a)
			MessageBox.commitMessage();
	}

	public static final void resetState(boolean newGame)
	{
		MessageBox.lineCount = 0;

		targetActor = null;
		levelEnded = false;

		playerLevel = 1;
		xp = 0;
		xpForNextLevel = xpForLevel(playerLevel);
		killCount = 0;
		bonusPoints = 0;

		for (int i = 0; i < ammo.length; ++i)
			ammo[i] = 0;

		// Powerups carry over unless a new game is started.
		if (newGame)
			for (int i = 0; i < powerups.length; ++i)
				powerups[i] = 0;

		// The starting loadout is weapon 2 with 8 in ammo row 1; stamina starts at 0 of 30.
		ammo[1] = (byte) (8);
		currentWeapon = 2;
		ownedWeapons = 1 << currentWeapon;
		stats.setMaxHealth(30);
		stats.setHealth(30);
		stats.setMaxStamina(30);
		stats.setStamina(0);

		stats.setDefense(16);
		stats.setStrength(12);
		stats.setAccuracy(14);
		stats.setAgility(16);

		stats.lastItem = -1;

		// reset session stats, too
		elapsedTime = 0;
		totalTicks = 0;
		levelsVisited = 0;
		levelsAllItems = 0;
		levelsAllKills = 0;
		deaths = 0;
	}

	public static final void restoreStamina(int amount)
	{
		if (amount > 0)
			setMessageDelay();

		int s = stats.getStamina();

		// Mirrors heal: capped at the maximum, and the message shows only the real gain.
		if (stats.getStamina() + amount > stats.getMaxStamina())
			stats.setStamina(stats.getMaxStamina());
		else
			stats.setStamina(s + amount);

		if (stats.getStamina() > s) {
			TextTemplate.of(Strings.restoredFormat).addArgument(Integer.toString(stats.getStamina() - s)).appendTo(MessageBox.beginMessage());
			MessageBox.commitMessage();
		}
	}

	public static final void setMessageDelay()
	{
		// Shares the flash timer with registerHit, which uses level 1 instead of -1.
		MessageBox.flashEndTime = DoomCanvas.now + 500L;
		MessageBox.flashLevel = -1;
	}

	public static final int directionTo(int px, int py, int yaw, int tx, int ty)
	{
		// Rotates four relative slots by view yaw, checking y before x: for ty > py, yaw 0 gives
		// 1, 64 gives 2, 128 gives 3 and 192 gives 0. Other yaws and an equal position give 0.
		switch (yaw & 0xFF) {
			case 0:
				if (ty > py)
					return 1;
				else if (ty < py)
					return 3;
				else if (tx < px)
					return 2;
				else if (tx > px)
					return 0;
				break;

			case 64:
				if (ty > py)
					return 2;
				else if (ty < py)
					return 0;
				else if (tx < px)
					return 3;
				else if (tx > px)
					return 1;
				break;

			case 128:
				if (ty > py)
					return 3;
				else if (ty < py)
					return 1;
				else if (tx < px)
					return 0;
				else if (tx > px)
					return 2;
				break;

			case 192:
				if (ty > py)
					return 0;
				else if (ty < py)
					return 2;
				else if (tx < px)
					return 1;
				else if (tx > px)
					return 3;
				break;
		}
		return 0;
	}

	public static final void registerHit(Entity target)
	{
		// While moves are suspended, no flash, icon or vibration is shown.
		if (movesSuspended)
			return;

		MessageBox.flashEndTime = DoomCanvas.now + 500L;

		// With a source, the icon slot points from the camera toward its sprite; without one, slot
		// 0 is used.
		if (target != null) {
			Sprite targetTile = Render.sprites[(target.flags & 0xffff) - 1];
			MessageBox.iconSlot = directionTo(DoomCanvas.camX, DoomCanvas.camY, DoomCanvas.targetAngle, targetTile.x,
					targetTile.y);
		} else {
			MessageBox.iconSlot = 0;
		}

		MessageBox.flashLevel = 1;
		DoomCanvas.vibrate(500, 1, 250);
	}

	public static final void takeDamage(int amount, int stamina)
	{
		if (invulnerable)
			return;
		if (movesSuspended)
			return;

		StringBuffer targetName = MessageBox.beginMessage();
		if (BattleScreen.lockedOn == null && BattleScreen.autoAim)
			targetName.append(Strings.autoAimPrefix).append(' ');

		boolean spentAmmo = false;
		// While weapon 9, 10 or 11 is held with ammo left, the whole hit is charged to ammo slot 5
		// and then zeroed. Health and stamina are left untouched, and the message reports the
		// absorbed total.
		if ((currentWeapon == 9 || currentWeapon == 10 || currentWeapon == 11) && ammo[5] > 0) {
			BattleScreen.fire();
			ammo[5] -= (amount + stamina);

			// special ammo used up
			if (ammo[5] <= 0) {
				// With a pendingTarget from tryCapture, its sprite is rewritten, moved to the
				// target cell and redrawn. Otherwise an entity of type 22 for weapon 11, 21 for
				// weapon 10, or 20 for any other is spawned there.
				if (pendingTarget != null) {
					Sprite tile = Render.sprites[(pendingTarget.flags & 0xffff) - 1];

					tile.flags = (tile.flags & ~0x11fff) | 0x1000000;
					tile.flags |= 0x400;
					tile.flags |= pendingTarget.def.param;
					pendingTarget.flags &= ~0x20000;
					tile.x = DoomCanvas.targetX;
					tile.y = DoomCanvas.targetY;

					Render.refreshTile(tile);
				} else {
					int type;
					if (currentWeapon == 11)
						type = 22;
					else if (currentWeapon == 10)
						type = 21;
					else
						type = 20;

					Game.spawn((byte) type, (byte) 0x2, DoomCanvas.targetX, DoomCanvas.targetY);
				}

				ammo[5] = 0;
				// Drops weapon bits 9 to 11 (0xe00) and moves to another usable weapon, and the
				// switch note is appended to the message.
				ownedWeapons &= ~0xe00;

				prevWeapon();
				spentAmmo = true;
			}

			TextTemplate.of(Strings.ammoSpentFormat).addArgument(Integer.toString(amount + stamina)).appendTo(targetName);
			amount = stamina = 0;
		} else {
			TextTemplate.of(Strings.damageFormat).addArgument(Integer.toString(amount + stamina)).appendTo(targetName);
		}

		if (spentAmmo)
			targetName.append(' ').append(Strings.switchNote);
		MessageBox.commitMessage();

		// Nothing remains to apply after absorption, or for a zero hit.
		if (amount + stamina == 0)
			return;

		int oldStamina = stats.getStamina();
		// Stamina damage beyond the stamina held spills into health: with stamina 3 and a stamina
		// hit of 5, amount grows by 2.
		if (oldStamina < stamina) {
			amount += stamina - stats.getStamina();
			stats.setStamina(0);
		} else {
			stats.setStamina(oldStamina - stamina);
		}

		// Health over max scaled to 256, so 26 is about 10% and 78 about 30%. Health 30 of 30 hit
		// by 22 goes from 256 to 68, crosses 78, and shows the low-health warning.
		int oldHealthFraction = (stats.getHealth() << 16) / (stats.getMaxHealth() << 8);
		int newHealthFraction = ((stats.getHealth() - amount) << 16) / (stats.getMaxHealth() << 8);

		// A fatal hit shows no warning, and only the first matching warning is shown: critical,
		// then low, then out of stamina.
		if (newHealthFraction > 0) {
			if (oldHealthFraction > 26 && newHealthFraction <= 26) {    // droppedCritical
				StringBuffer warning = MessageBox.beginMessage(true);
				warning.append(Strings.criticalHealthWarning);
				MessageBox.commitMessage(true);
			} else if (oldHealthFraction > 78 && newHealthFraction <= 78) {   // droppedLow
				StringBuffer warning = MessageBox.beginMessage(true);
				warning.append(Strings.lowHealthWarning);
				MessageBox.commitMessage(true);
			} else if (oldStamina > 0 && stats.getStamina() == 0) {  // staminaLost
				StringBuffer warning = MessageBox.beginMessage(true);
				warning.append(Strings.outOfStaminaWarning);
				MessageBox.commitMessage(true);
			}
		}

		heal(-amount);

		// A hit that reaches health moves canvas state 3 to state 1.
		if (DoomCanvas.state == 3)
			DoomCanvas.setState(1);

		if (stats.getHealth() <= 0) {
			// Clamps negative health to 0 before die runs.
			stats.setHealth(0);
			die();
		}
	}

	public static final void die()
	{
		// Already in state 12, so repeated fatal hits add only one death and one time charge.
		if (DoomCanvas.state == 12)
			return;

		elapsedTime += System.currentTimeMillis() - levelStartTime;
		totalTicks += levelTicks;
		++deaths;

		MidiPlayer.play(0);
		DoomCanvas.vibrate(0, 0, 750);
		DoomCanvas.setState(12);
	}

	public static final boolean tryUseItem(Entity target)
	{
		// Suspended weapons block use only while the current weapon itself is not owned.
		if (savedWeapons != 0 && (ownedWeapons & (1 << currentWeapon)) == 0)
			return false;   // weapons are suspended

		LevelTemplate weapon = LevelTemplate.levels[currentWeapon];
		final byte ammoCount = ammo[weapon.row];

		// don't allow using item if player lacks ammo
		if (weapon.cost > 0 && ammoCount - weapon.cost < 0) {
			MessageBox.addMessage(Strings.outOfAmmo, true);
			return false;
		}

		ammo[weapon.row] = (byte) (ammoCount - weapon.cost);

		BattleScreen.begin(null, target);
		return true;
	}

	public static final boolean tryCapture()
	{
		// Traces one step ahead of the camera and takes the first entity found.
		int x = DoomCanvas.camX + DoomCanvas.stepX;
		int y = DoomCanvas.camY + DoomCanvas.stepY;

		Game.trace(DoomCanvas.camX, DoomCanvas.camY, x, y, null, 22151);

		if (Game.traceCount == 0) {
			MessageBox.addMessage(Strings.nothingToCapture);
			return false;
		}

		final Entity monster = Game.traceEntities[0];
		// Only def type 1 can be captured, and only subtype 1 of it; other subtypes get the
		// blocked message naming the monster and map.
		if (monster.def.type != 1) {
			MessageBox.addMessage(Strings.cannotCapture);
			return false;
		}

		if (monster.def.subtype != 1) {
			TextTemplate.of(Strings.blockedMessage).addArgument(monster.def.name.toString()).addArgument(
					Render.mapTitle.toString()).appendTo(MessageBox.beginMessage());
			MessageBox.commitMessage();
			return false;
		}

		// Remembered so that takeDamage can place this sprite when the special ammo runs out.
		pendingTarget = monster;

		// Drops weapon bits 9 to 11 and cycles BattleScreen back. It then enters state 11 with a
		// 200 ms deadline.
		ownedWeapons &= ~0xe00;
		BattleScreen.cycle(-1);

		DoomCanvas.useItemStep = 0;
		DoomCanvas.useItemDeadline = DoomCanvas.now + 200L;

		DoomCanvas.setState(11);

		return true;
	}

	public static final void useItem(byte powerupID)
	{
		Entities effect = Entities.getByType((byte) 4, powerupID);
		// Powerup ids start at 25, so id 27 uses slot 2; an empty slot does nothing.
		byte index = (byte) (powerupID - 25);

		if (powerups[index] == 0)
			return;

		switch (effect.subtype) {
			case 25:
			case 26:
				heal(effect.param);
				MidiPlayer.play(1);
				break;
			case 27:
				// Refills both pools, since heal and restoreStamina cap at the maximum and levelUp
				// keeps maxima at 99 or below.
				heal(200);
				restoreStamina(200);
				MidiPlayer.play(1);
				break;
			case 28:
				MessageBox.addMessage(Strings.effectTint);
				// Colours are saved only when no tint is running, so repeated uses keep the
				// original colours and each adds 31 ticks.
				if (tintTimer == 0) {
					savedTint = Render.tints[0];
					savedFog = Render.fogs[0];
					// Averages the colour with pure red. Clearing each channel's low bit keeps the
					// shift from leaking between channels, so 0x204060 becomes 0x8F2030 with full
					// alpha.
					Render.tints[0] = ((Render.tints[0] & 0xfefefe) + 0xfe0000 >> 1) | 0xff000000;
					Render.fogs[0] = ((Render.fogs[0] & 0xfefefe) + 0xfe0000 >> 1) | 0xff000000;
					for (int i = 1; i < Render.areaCount; i++) {
						Render.tints[i] = Render.tints[0];
						Render.fogs[i] = Render.fogs[0];
					}
				}

				tintTimer += 31;
				DoomCanvas.requestUpdate();
				MidiPlayer.play(1);
				break;
			case 29:
				// This item is consumed only if the capture starts. Returning early skips
				// Game.update.
				if (tryCapture())
					powerups[index]--;
				return;
			default:
				;
		}

		powerups[index]--;
		Game.update();
	}

	public static final boolean addItemCount(int itemID, int amount)
	{
		int index = itemID - 25;

		// Fails only at the cap; otherwise it adds and clamps, so 97 + 5 stores 99.
		if (powerups[index] == 99)
			return false;

		int total = powerups[index] + amount;
		if (total > 99)
			total = 99;

		powerups[index] = (byte) total;
		return true;
	}

	public static final boolean addAmmo(int type, int amount)
	{
		// Same clamp as addItemCount: fails only when the row is already 99.
		if (ammo[type] == 99)
			return false;

		int total = ammo[type] + amount;
		if (total > 99)
			total = 99;
		ammo[type] = (byte) total;
		return true;
	}

	public static final String[] itemNames = { Strings.itemName1, Strings.itemName2, Strings.itemName3, Strings.itemName4, Strings.itemName5, Strings.itemName6, Strings.itemName7, Strings.itemName8, Strings.itemName9, Strings.itemName2, Strings.itemName10 };

	/**
	 * Searches downward from the current weapon for one that is owned and has ammo or costs
	 * nothing. It then wraps from 11 down to just above the start, and keeps the current weapon if
	 * none qualifies.
	 */
	public static final void nextWeapon()
	{
		LevelTemplate weapon;
		int startWeapon = currentWeapon;
		byte ammoCount;

		for (int i = currentWeapon - 1; i >= 0; --i) {
			weapon = LevelTemplate.levels[i];
			ammoCount = ammo[weapon.row];
			if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || weapon.cost == 0)) {
				selectWeapon(i);
				return;
			}
		}

		if (currentWeapon == startWeapon && startWeapon != 11) {
			for (int i = 11; i > startWeapon; --i) {
				weapon = LevelTemplate.levels[i];
				ammoCount = ammo[weapon.row];
				if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || weapon.cost == 0)) {
					selectWeapon(i);
					return;
				}
			}
		}
	}

	/**
	 * Mirror of nextWeapon: searches upward to 11, then wraps from 0 to just below the start.
	 */
	public static final void prevWeapon()
	{
		LevelTemplate weapon;
		int startWeapon = currentWeapon;
		byte ammoCount;

		for (int i = currentWeapon + 1; i <= 11; ++i) {
			weapon = LevelTemplate.levels[i];
			ammoCount = ammo[weapon.row];
			if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || weapon.cost == 0)) {
				selectWeapon(i);
				return;
			}
		}

		if (currentWeapon == startWeapon && startWeapon != 0) {
			for (int i = 0; i < startWeapon; ++i) {
				weapon = LevelTemplate.levels[i];
				ammoCount = ammo[weapon.row];
				if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || weapon.cost == 0)) {
					selectWeapon(i);
					return;
				}
			}
		}
	}

	/**
	 * Formats whole minutes as HH:MM and drops seconds: 3,725,000 ms is 62 minutes, giving 01:02.
	 * It fills the shared DoomCanvas.tempText buffer and returns a new String from it.
	 */
	public static final String formatTime(long ms)
	{
		long m = ms / 60000;
		long h = m / 60;
		m = m % 60;

		StringBuffer time = DoomCanvas.tempText;
		time.setLength(0);

		if (h < 10)
			time.append('0');
		time.append(h);
		time.append(':');
		if (m < 10)
			time.append('0');
		time.append(m);

		return time.toString();
	}
}
