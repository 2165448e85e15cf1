public final class GameState
{
	public static Actor targetActor;
	public static Actor pendingTarget;
	/**
	 * Indexed by powerup id minus 25, so ids 25-29.
	 */
	public static final byte[] powerups = new byte[5];
	public static final byte[] ammo = new byte[6];
	/**
	 * Bit i set means weapon i (0-11) is owned. Mask 0xe00 covers weapons 9-11.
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
	public static int savedWeapons;

	public static int tintTimer;
	public static int savedTint;
	public static int savedFog;

	public static long levelStartTime;
	public static long elapsedTime;

	public static int levelTicks;
	public static int totalTicks;

	public static int levelsVisited;
	public static int levelsAllItems;
	public static int levelsAllKills;
	public static int xpGained;
	public static int deaths;

	public static StringBuffer textBuffer;

	public static final void tick()
	{
		++levelTicks;
		// When the timer reaches zero, every level's fog and tint returns to the values saved when
		// the tint began.
		if (tintTimer != 0 && --tintTimer == 0) {
			MessageLog.post(Strings.tintEndedMessage, true);
			for (int i = 0; i < Level.count; i++) {
				Level.fogs[i] = savedFog;
				Level.tints[i] = savedTint;
			}
			GameCanvas.refreshHud();
		}
	}

	public static final void resetTurnTimer()
	{
		levelStartTime = System.currentTimeMillis();
		levelTicks = 0;
		xpGained = 0;
		tintTimer = 0;
		pendingTarget = null;

		textBuffer = new StringBuffer(128);

		if (savedWeapons != 0)
			resumeMoves();
	}

	public static final void finishLevel(boolean success)
	{
		elapsedTime += System.currentTimeMillis() - levelStartTime;
		totalTicks += levelTicks;

		// Bit (depth - 1) marks each level, so depth 1 sets bit 0. Depth 2 is never recorded.
		if (success && Level.depth != 2)
			levelsVisited |= 1 << (Level.depth - 1);

		if (success && Level.depth != 2) {
			int[] stats = countFlaggedEntities();
			// A level with no flagged entities also counts as fully cleared, because 0 == 0.
			if (stats[0] == stats[1])
				levelsAllKills |= 1 << (Level.depth - 1);

			stats = countFlaggedItems();
			if (stats[0] == stats[1])
				levelsAllItems |= 1 << (Level.depth - 1);
		}

		tintTimer = 0;
		pendingTarget = null;
	}

	/**
	 * Counts entities with flag 8 and, among them, those also flagged 0x40. Returns {flagged 0x40,
	 * flagged 8}.
	 */
	public static final int[] countFlaggedEntities()
	{
		Entity ent;
		int kills = 0;
		int killers = 0;
		for (int i = 0; i < Level.entities.length; i++) {
			ent = Level.entities[i];
			if ((ent.flags & 8) != 0) {
				++killers;
				if ((ent.flags & 0x40) != 0)
					++kills;
			}
		}
		return new int[] { kills, killers };
	}

	public static final int[] countFlaggedItems()
	{
		int weapons = 0;
		int others = 0;

		for (int i = 0; i < MonsterList.count; i++) {
			if (null != MonsterList.actors[i].item) {
				++others;
				// The low 16 bits of tileRef are a 1-based index into Level.tiles.
				final Tile tile = Level.tiles[(MonsterList.actors[i].tileRef & 0xFFFF) - 1];
				if ((tile.flags & 0x1000000) != 0 || (MonsterList.actors[i].tileRef & 0x20000) != 0)
					++weapons;
			}
		}

		return new int[] { weapons, others };
	}

	public static final void suspendMoves()
	{
		// While savedWeapons is non-zero, tryUseItem refuses weapons that are no longer owned.
		savedWeapons = ownedWeapons;
		ownedWeapons = 0;
		currentWeapon = 0;
		GameCanvas.refreshHud();
	}

	public static final void resumeMoves()
	{
		// OR keeps any weapons gained while moves were suspended.
		ownedWeapons |= savedWeapons;
		savedWeapons = 0;
		// If the current weapon is not owned, prevWeapon searches upward and then wraps to find a
		// usable one.
		if ((ownedWeapons & (1 << currentWeapon)) == 0)
			prevWeapon();
		GameCanvas.refreshHud();
	}

	/**
	 * Switches the current weapon and queues that weapon's numbered track ("/<index>.mid").
	 */
	public static final void playLevelMusic(int weaponIndex)
	{
		MusicPlayer.queueTrack("/" + weaponIndex + ".mid", false);

		if (currentWeapon != weaponIndex)
			GameCanvas.refreshHud();

		currentWeapon = weaponIndex;
	}

	/**
	 * Effect types are 0 health, 1 stamina, 2 bonus, 3 xp. A negative health amount also plays the
	 * hit feedback.
	 */
	public static final void applyEffect(int effectType, int amount)
	{
		switch (effectType) {
			case 0:
				heal(amount);
				if (amount < 0)
					attack(null);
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

	/**
	 * Types other than 0-3 are always affordable.
	 */
	public static final boolean canAfford(int effectType, int amount)
	{
		switch (effectType) {
			case 0:
				if (stats.getHealth() < amount) {
					MessageLog.post(Strings.notEnoughHealth);
					return false;
				}

				break;

			case 1:
				if (stats.getStamina() < amount) {
					MessageLog.post(Strings.notEnoughStamina);
					return false;
				}

				break;

			case 2:
				if (bonusPoints < amount) {
					MessageLog.post(Strings.notEnoughBonus);
					return false;
				}

				break;

			case 3:
				if (xp < amount) {
					MessageLog.post(Strings.notEnoughXp);
					return false;
				}

				break;
		}

		return true;
	}

	public static final void gainXp(int n)
	{
		MessageBuilder.with(Strings.xpGainedFormat).add(Integer.toString(n))
				.appendTo(MessageLog.beginEntry());
		MessageLog.flush();

		xp += n;
		xpGained += n;

		// One large gain can level up several times, and the remainder carries over. At level 1
		// with 0 xp, gaining 170 spends 80 and leaves 90, which is short of the 100 needed for
		// level 3.
		while (xp >= xpForNextLevel) {
			xp -= xpForNextLevel;
			levelUp();
		}
	}

	public static final void levelUp()
	{
		++playerLevel;
		xpForNextLevel = xpForLevel(playerLevel);
		MusicPlayer.queueTrack("/e.mid", true);
		MusicPlayer.playTrack(2);

		StringBuffer text = new StringBuffer(100);
		text.append(TextResources.get(Strings.levelUpTitle));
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
		// Health is refilled to the new maximum even when the gain was clamped to 0.
		stats.setHealth(maxHealth + healthGain);

		int staminaGain = 3 + (DoomRPG.random.nextInt() & 0xFF) % 3;
		int maxStamina = stats.getMaxStamina();
		if (maxStamina + staminaGain > 99)
			staminaGain = 99 - maxStamina;
		if (staminaGain != 0) {
			stats.setMaxStamina(maxStamina + staminaGain);
			appendStatLine(text, Strings.maxStaminaFormat, staminaGain);
		}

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

		// On screen 8 the stats still rise, but no dialog is shown.
		if (GameCanvas.screen != 8) {
			MonsterList.turnIndex = 0;
			GameCanvas.showDialog(text, false);
		}
	}

	private static void appendStatLine(StringBuffer text, String format, int value)
	{
		MessageBuilder.with(format).add(Integer.toString(value)).appendTo(text);
		text.append('|');
	}

	public static final int xpForLevel(int levelNumber)
	{
		// Level 1 needs 80, and each further level needs 20 more, so level 5 needs 160.
		return 4 * 20 + (levelNumber - 1) * 20;
	}

	public static final boolean addBonus(int amount)
	{
		bonusPoints += amount;
		return true;
	}

	public static final void newGame()
	{
		stats = new PlayerStats();
		resetState(true);
	}

	public static final void heal(int amount)
	{
		if (amount > 0)
			setMessageDelay();

		int a = stats.getHealth();

		// Only the upper bound is clamped here. Negative amounts can take health below zero, and
		// takeDamage resets it to 0.
		if (a + amount > stats.getMaxHealth())
			stats.setHealth(stats.getMaxHealth());
		else
			stats.setHealth(a + amount);

		if (stats.getHealth() > a)
			MessageBuilder.with(Strings.healedFormat).add(Integer.toString(stats.getHealth() - a)).appendTo(MessageLog.beginEntry());
	}

	public static final void resetState(boolean newGame)
	{
		MessageLog.log.setLength(0);
		MessageLog.logCount = 0;

		targetActor = null;
		levelEnded = false;

		playerLevel = 1;
		xp = 0;
		xpForNextLevel = xpForLevel(playerLevel);
		killCount = 0;
		bonusPoints = 0;

		for (int i = 0; i < ammo.length; ++i)
			ammo[i] = 0;

		// Powerups survive unless this is a new game. Ammo is always cleared.
		if (newGame)
			for (int i = 0; i < powerups.length; ++i)
				powerups[i] = 0;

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
		deaths = 0;
	}

	public static final void restoreStamina(int amount)
	{
		if (amount > 0)
			setMessageDelay();

		int s = stats.getStamina();

		if (stats.getStamina() + amount > stats.getMaxStamina())
			stats.setStamina(stats.getMaxStamina());
		else
			stats.setStamina(s + amount);

		if (stats.getStamina() > s) {
			MessageBuilder.with(Strings.restoredFormat).add(Integer.toString(stats.getStamina() - s)).appendTo(MessageLog.beginEntry());
			MessageLog.flush();
		}
	}

	public static final void setMessageDelay()
	{
		// Messages are delayed for 500 ms of game time.
		MessageLog.messageDelayEnd = GameCanvas.gameTime + 500L;
		MessageLog.messageMode = -1;
	}

	/**
	 * Returns a direction 0-3 relative to the yaw, using only yaw values 0, 64, 128 and 192 in the
	 * low byte. Any other yaw, or a target on the same cell, gives 0.
	 */
	public static final int directionTo(int px, int py, int yaw, int tx, int ty)
	{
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

	public static final void attack(Actor target)
	{
		if (movesSuspended)
			return;

		MessageLog.messageDelayEnd = GameCanvas.gameTime + 500L;

		if (target != null) {
			Tile targetTile = Level.tiles[(target.tileRef & 0xffff) - 1];
			MessageLog.messageDirection = directionTo(GameCanvas.playerX, GameCanvas.playerY, GameCanvas.playerFacing, targetTile.x,
					targetTile.y);
		} else {
			MessageLog.messageDirection = 0;
		}

		MessageLog.messageMode = 1;
		GameCanvas.startAnimation(500, 1, 250);
	}

	public static final void takeDamage(int amount, int stamina)
	{
		if (movesSuspended)
			return;

		StringBuffer targetName = MessageLog.beginEntry();
		if (Combat.lockedOn == null && Combat.autoAim)
			targetName.append(Strings.autoAimPrefix).append(' ');

		boolean spentAmmo = false;
		// Weapons 9-11 draw on ammo slot 5 as a pool that absorbs the whole hit. The player then
		// takes no damage, and any excess beyond the pool is discarded.
		if ((currentWeapon == 9 || currentWeapon == 10 || currentWeapon == 11) && ammo[5] > 0) {
			Combat.fire();
			ammo[5] -= (amount + stamina);

			// special ammo used up
			if (ammo[5] <= 0) {
				if (pendingTarget != null) {
					Tile tile = Level.tiles[(pendingTarget.tileRef & 0xffff) - 1];

					// The pending target's tile takes the entity's flags, loses bit 0x20000, and
					// is moved to the current tile coordinates.
					tile.flags = (tile.flags & ~0x11fff) | 0x1000000;
					tile.flags |= 0x400;
					tile.flags |= pendingTarget.entity.flags;
					pendingTarget.tileRef &= ~0x20000;
					tile.x = GameCanvas.tileX;
					tile.y = GameCanvas.tileY;

					Level.refreshTile(tile);
				} else {
					// With no pending target, an entity of type 20, 21 or 22 is spawned, chosen by
					// weapon 9, 10 or 11.
					int type;
					if (currentWeapon == 11)
						type = 22;
					else if (currentWeapon == 10)
						type = 21;
					else
						type = 20;

					MonsterList.spawn((byte) type, (byte) 0x2, GameCanvas.tileX, GameCanvas.tileY);
				}

				ammo[5] = 0;
				ownedWeapons &= ~0xe00;

				prevWeapon();
				spentAmmo = true;
			}

			MessageBuilder.with(Strings.ammoSpentFormat).add(Integer.toString(amount + stamina)).appendTo(targetName);
			amount = stamina = 0;
		} else {
			MessageBuilder.with(Strings.damageFormat).add(Integer.toString(amount + stamina)).appendTo(targetName);
		}

		if (spentAmmo)
			targetName.append(' ').append(Strings.switchNote);
		MessageLog.flush();

		if (amount + stamina == 0)
			return;

		int oldStamina = stats.getStamina();
		// A stamina shortfall spills into health. With stamina 3, a stamina hit of 5 and an amount
		// of 4, stamina drops to 0 and health loses 6.
		if (oldStamina < stamina) {
			amount += stamina - stats.getStamina();
			stats.setStamina(0);
		} else {
			stats.setStamina(oldStamina - stamina);
		}

		// (h << 16) / (max << 8) is health in 1/256ths of max, so 26 is about 10% and 78 about
		// 30%. At 8/30 the value is 68. Critical is checked first, so one hit crossing both
		// thresholds shows only that warning, and a lethal hit shows none.
		int oldHealthFraction = (stats.getHealth() << 16) / (stats.getMaxHealth() << 8);
		int newHealthFraction = ((stats.getHealth() - amount) << 16) / (stats.getMaxHealth() << 8);

		if (newHealthFraction > 0) {
			if (oldHealthFraction > 26 && newHealthFraction <= 26) {    // droppedCritical
				StringBuffer targetName2 = MessageLog.beginEntry(true);
				targetName2.append(TextResources.get(Strings.criticalHealthWarning));
				MessageLog.setAlert(true);
			} else if (oldHealthFraction > 78 && newHealthFraction <= 78) {   // droppedLow
				StringBuffer targetName2 = MessageLog.beginEntry(true);
				targetName2.append(TextResources.get(Strings.lowHealthWarning));
				MessageLog.setAlert(true);
			} else if (oldStamina > 0 && stats.getStamina() == 0) {  // staminaLost
				StringBuffer targetName2 = MessageLog.beginEntry(true);
				targetName2.append(TextResources.get(Strings.outOfStaminaWarning));
				MessageLog.setAlert(true);
			}
		}

		heal(-amount);

		if (GameCanvas.screen == 3)
			GameCanvas.setScreen(1);

		if (stats.getHealth() <= 0) {
			stats.setHealth(0);
			die();
		}
	}

	public static final void die()
	{
		// Screen 12 is set below, so a second call does not count the death or the time twice.
		if (GameCanvas.screen == 12)
			return;

		elapsedTime += System.currentTimeMillis() - levelStartTime;
		totalTicks += levelTicks;
		++deaths;

		MusicPlayer.playTrack(0);
		GameCanvas.startAnimation(0, 0, 750);
		GameCanvas.setScreen(12);
	}

	public static final boolean tryUseItem(Actor target)
	{
		if (savedWeapons != 0 && (ownedWeapons & (1 << currentWeapon)) == 0)
			return false;   // weapons are suspended

		ItemDef item = ItemDef.defs[currentWeapon];
		final byte ammoCount = ammo[item.ammoType];

		// don't allow using item if player lacks ammo
		if (item.ammoCost > 0 && ammoCount - item.ammoCost < 0) {
			MessageLog.post(Strings.outOfAmmo, true);
			return false;
		}

		ammo[item.ammoType] = (byte) (ammoCount - item.ammoCost);

		Combat.strike(null, target);
		return true;
	}

	public static final boolean tryStairs()
	{
		int x = GameCanvas.playerX + GameCanvas.facingDx;
		int y = GameCanvas.playerY + GameCanvas.facingDy;

		MonsterList.scanArea(GameCanvas.playerX, GameCanvas.playerY, x, y, null, 22151);

		if (MonsterList.hitCount == 0) {
			MessageLog.post(Strings.noStairsFound);
			return false;
		}

		final Actor stairs = MonsterList.hits[0];
		if (stairs.entity.type != 1) {
			MessageLog.post(Strings.notStairs);
			return false;
		}

		if (stairs.entity.subtype != 1) {
			MessageBuilder.with(Strings.blockedMessage).add(stairs.entity.name.toString()).add(
					GameCanvas.currentLevelName).appendTo(MessageLog.beginEntry());
			MessageLog.flush();
			return false;
		}

		pendingTarget = stairs;

		ownedWeapons &= ~0xe00;
		Combat.cycle(-1);

		GameCanvas.transitionStep = 0;
		GameCanvas.transitionEnd = GameCanvas.gameTime + 200L;

		GameCanvas.setScreen(11);

		return true;
	}

	public static final void useItem(byte powerupID)
	{
		Effect effect = Effect.lookup((byte) 4, powerupID);
		// Powerup ids 25-29 map to indexes 0-4.
		byte index = (byte) (powerupID - 25);

		if (powerups[index] == 0)
			return;

		switch (effect.kind) {
			case 25:
			case 26:
				heal(effect.amount);
				MusicPlayer.playTrack(1);
				break;
			case 27:
				heal(200);
				restoreStamina(200);
				MusicPlayer.playTrack(1);
				break;
			case 28:
				MessageLog.post(Strings.effectTint);
				// The originals are saved only when no tint is active, so a second use extends the
				// timer by 31 ticks without losing them.
				if (tintTimer == 0) {
					savedTint = Level.tints[0];
					savedFog = Level.fogs[0];
					// Masking each channel's low bit stops carries between channels, so this
					// averages the colour with 0xfe0000 and forces full alpha. For example,
					// 0x808080 becomes 0xBF4040.
					Level.tints[0] = ((Level.tints[0] & 0xfefefe) + 0xfe0000 >> 1) | 0xff000000;
					Level.fogs[0] = ((Level.fogs[0] & 0xfefefe) + 0xfe0000 >> 1) | 0xff000000;
					for (int i = 1; i < Level.count; i++) {
						Level.tints[i] = Level.tints[0];
						Level.fogs[i] = Level.fogs[0];
					}
				}

				tintTimer += 31;
				GameCanvas.refreshHud();
				MusicPlayer.playTrack(1);
				break;
			case 29:
				// This item is consumed only if the stairs are used. Returning early skips
				// MonsterList.update.
				if (tryStairs())
					powerups[index]--;
				return;
			default:
				;
		}

		powerups[index]--;
		MonsterList.update();
	}

	public static final boolean addItemCount(int itemID, int amount)
	{
		int index = itemID - 25;

		// Counts are capped at 99, so the byte cast cannot overflow. A full slot returns false.
		if (powerups[index] == 99)
			return false;

		int total = powerups[index] + amount;
		if (total > 99)
			total = 99;

		powerups[index] = (byte) total;
		return true;
	}

	public static final boolean addStatPoints(int type, int amount)
	{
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
	 * Searches lower indexes first, then wraps down from 11. A weapon qualifies if it is owned and
	 * has ammo or needs none. If nothing qualifies, the weapon is unchanged.
	 */
	public static final void nextWeapon()
	{
		ItemDef item;
		int startWeapon = currentWeapon;
		byte ammoCount;

		for (int i = currentWeapon - 1; i >= 0; --i) {
			item = ItemDef.defs[i];
			ammoCount = ammo[item.ammoType];
			if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || item.ammoCost == 0)) {
				playLevelMusic(i);
				return;
			}
		}

		if (currentWeapon == startWeapon && startWeapon != 11) {
			for (int i = 11; i > startWeapon; --i) {
				item = ItemDef.defs[i];
				ammoCount = ammo[item.ammoType];
				if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || item.ammoCost == 0)) {
					playLevelMusic(i);
					return;
				}
			}
		}
	}

	public static final void prevWeapon()
	{
		ItemDef item;
		int startWeapon = currentWeapon;
		byte ammoCount;

		// Same rule as nextWeapon, but searching upward and then wrapping from 0.
		for (int i = currentWeapon + 1; i <= 11; ++i) {
			item = ItemDef.defs[i];
			ammoCount = ammo[item.ammoType];
			if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || item.ammoCost == 0)) {
				playLevelMusic(i);
				return;
			}
		}

		if (currentWeapon == startWeapon && startWeapon != 0) {
			for (int i = 0; i < startWeapon; ++i) {
				item = ItemDef.defs[i];
				ammoCount = ammo[item.ammoType];
				if (((ownedWeapons & (1 << i)) != 0) && (ammoCount > 0 || item.ammoCost == 0)) {
					playLevelMusic(i);
					return;
				}
			}
		}
	}

	/**
	 * Formats as HH:MM, dropping seconds, so 3,725,000 ms gives "01:02". Hours are not capped, and
	 * the shared buffer is overwritten on each call.
	 */
	public static final String formatTime(long ms)
	{
		long m = ms / 60000;
		long h = m / 60;
		m = m % 60;

		StringBuffer time = GameCanvas.timeBuffer;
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
