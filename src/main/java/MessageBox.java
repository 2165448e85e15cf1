/*
 * Keeps a queue of up to five message lines for the top bar and draws that bar, a status bar along
 * the bottom and a flashing border overlay. Messages enter through addMessage, or through a
 * beginMessage and commitMessage pair. draw shows the oldest line for displayTime milliseconds
 * from lastShownTime, then removes it, which restarts the timer for the next line. With the queue
 * empty, the bar falls back to overrideText, then idleText, then the targeted actor's name. init
 * must run first, because it sets charsPerLine and allocates the line buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
  /**
   * Set in init at 7 pixels per character with a 4-pixel margin; for example, a width of 176 gives
   * (176 - 4) / 7 = 24.
   */
  public static int charsPerLine;
  public static Image barTile;
  public static Image iconSheet;
  public static Image signalIcons;
  public static Image arrowIcons;
  public static Image statusFrame;
  /**
   * Works as a FIFO queue: lines[0] is the oldest line and the one on screen, and only the first
   * lineCount slots hold messages.
   */
  public static final StringBuffer[] lines = new StringBuffer[5];
  public static int lineCount;
  public static long lastShownTime;
  public static int displayTime;
  public static StringBuffer idleText;
  public static StringBuffer overrideText;
  public static long lastHitTime;
  public static long flashEndTime;
  public static int flashLevel;
  public static int iconSlot;
  public static StringBuffer healthText = new StringBuffer(3);
  public static StringBuffer manaText = new StringBuffer(3);
  public static StringBuffer itemText = new StringBuffer(2);

  /**
   * Copies text down one slot rather than moving the buffers, so each slot keeps its own
   * StringBuffer. Callers call it only with lineCount > 0, from draw or from a full queue.
   */
  public static final void removeFirstLine() {
    for (int i = 0; i < lineCount - 1; i++) {

      lines[i].setLength(0);
      lines[i].append((Object)lines[i + 1]);
    }
    lineCount--;
    if (lineCount > 0)
      updateDisplayTime();
  }

  /**
   * A line that fits gets 1200 ms; a longer one gets 100 ms per character, so a 30-character line
   * gets 3000 ms.
   */
  public static final void updateDisplayTime() {
    lastShownTime = DoomCanvas.now;
    if (lines[0].length() <= charsPerLine)
      displayTime = 1200;
    else
      displayTime = lines[0].length() * 100;
  }

  public static final void addMessage(String message, boolean isPriority) {
    // A priority message clears the queue, so it shows at once, and its display time is doubled
    // below.
    if (isPriority)
      lineCount = 0;

    // Skip if this message matches the last one
    if (lineCount > 0 && message.compareTo(lines[lineCount - 1].toString()) == 0)
      return;

    // A full queue drops its oldest line to make room.
    if (lineCount == lines.length)
      removeFirstLine();

    lines[lineCount].setLength(0);
    lines[lineCount].append(message);
    lineCount++;
    // Only a message that lands at the head starts its timer now; later lines get timed when
    // removeFirstLine moves them to the head.
    if (lineCount == 1) {
      updateDisplayTime();
      if (isPriority)
        displayTime *= 2;
    }
  }

  public static final void addMessage(String message) {
    addMessage(message, false);
  }

  /**
   * Returns the slot buffer for the caller to fill. The line is not counted until commitMessage
   * runs, so commitMessage must follow before any other add or begin, or the slot is reused.
   */
  public static final StringBuffer beginMessage(boolean isPriority) {
    if (isPriority)
      lineCount = 0;

    if (lineCount == lines.length)
      removeFirstLine();

    lines[lineCount].setLength(0);
    return lines[lineCount];
  }

  public static final StringBuffer beginMessage() {
    return beginMessage(false);
  }

  public static final void commitMessage(boolean isPriority) {
    lineCount++;
    if (lineCount == 1) {
      updateDisplayTime();
      if (isPriority)
        displayTime *= 2;
    }
  }

  public static final void commitMessage() {
    commitMessage(false);
  }

  public static final void drawBar(Graphics graphics, int xOff, int yOff, int length) {
    // Ceiling division by the 20-pixel tile width; a length of 176 gives (20 + 175) / 20 = 9
    // tiles, covering 180 pixels.
    int tileCount = (20 + length - 1) / 20;
    for (int i = 0; i < tileCount; i++) {

      graphics.drawImage(barTile, xOff, yOff, 0);
      xOff += 20;
    }
  }

  public static final void draw(Graphics graphics) {
    drawBar(graphics, 0, 0, DoomCanvas.viewWidth);
    // Removal waits 150 ms past expiry, and the return below leaves the bar blank in that gap.
    if (lineCount > 0 && DoomCanvas.now - lastShownTime > displayTime + 150)
      removeFirstLine();

    int scroll = 0;
    StringBuffer text;
    if (lineCount > 0) {
      text = lines[0];
      if (DoomCanvas.now - lastShownTime > displayTime)
        return;

      // Long lines start scrolling after a short delay
      int overflow;
      int elapsed;
      // After 750 ms, the scroll moves one character every 100 ms, capped at overflow - 1. For
      // example, with 24 characters per line and a 30-character text, overflow is 6; at 1050 ms
      // scroll is 3, and from 1250 ms on it stays at 5.
      if (0 < (overflow = text.length() - charsPerLine)
                && (elapsed = (int)(DoomCanvas.now - lastShownTime)) > 750
                && ((scroll = (elapsed - ( 750 ))
                     / 100) > overflow - 1))
        scroll = overflow - 1;
    } else if (overrideText != null) {
      text = overrideText;
    } else if (idleText.length() != 0) {
      text = idleText;
    } else {
      // The actor name shows only in canvas state 1, with a target whose def type is not 9.
      if (DoomCanvas.state != 1 || GameState.targetActor == null
                || GameState.targetActor.def.type == 9)
        return;

      text = GameState.targetActor.def.name;
    }
    DoomCanvas.drawTextLine(graphics, text, 1, 5, 0, scroll, -1);
  }

  public static final void init() throws Exception {
    charsPerLine = (DoomCanvas.viewWidth - 4) / 7;
    for (int i = 0; i < lines.length; i++) {

      lines[i] = new StringBuffer(charsPerLine);
    }
    idleText = new StringBuffer(charsPerLine);
  }

  public static final void drawOverlay(Graphics graphics) {
    // During a flash, a 2-pixel frame is drawn around the view from y = 20, in one colour when
    // flashLevel > 0 and white otherwise.
    if (DoomCanvas.now < flashEndTime) {
      if (flashLevel > 0)
        graphics.setColor(-4521984);
      else
        graphics.setColor(-1);
      graphics.fillRect(0, 20, 2, Render.viewHeight - 1);
      graphics.fillRect(DoomCanvas.viewWidth - 2, 20, 2, Render.viewHeight - 1);
      graphics.fillRect(0, 20, DoomCanvas.viewWidth - 1, 2);
      graphics.fillRect(0, 20 + Render.viewHeight - 2, DoomCanvas.viewWidth - 1, 2);
      if (iconSlot != 0 && flashLevel > 0) {
        int srcY = 0;
        int x;
        int y;
        // iconSlot chooses where the arrow goes and which 18-pixel row of the arrow sheet it uses:
        // 1 is the right edge at row 36, 3 is the left edge at row 18, and any other value is
        // bottom centre at row 0.
        if (iconSlot == 1) {
          x = DoomCanvas.viewWidth - 20;
          y = DoomCanvas.viewHeight >> 1;
          srcY = 36;
        } else if (iconSlot == 3) {
          x = 20;
          y = DoomCanvas.viewHeight >> 1;
          srcY = 18;
        } else {
          x = DoomCanvas.viewWidth >> 1;
          y = DoomCanvas.viewHeight - 20 - 20;
        }
        DoomCanvas.drawRegion(arrowIcons, 0, srcY, 18, 18, 0, x, y, 3);
      }
    } else if (flashEndTime != 0L) {
      // Resets flashEndTime to 0 once the flash has expired.
      flashEndTime = 0L;
    }

    if (GameState.tintTimer != 0)
      DoomCanvas.drawString(graphics,
                         Integer.toString(GameState.tintTimer),
                         DoomCanvas.viewWidth - 2, 22, 24);
  }

  public static final void drawStatusBar(Graphics graphics) {
    PlayerStats stats = GameState.stats;
    drawBar(graphics, 0, DoomCanvas.viewHeight - 20, DoomCanvas.viewWidth);

    // The layout is 128 pixels wide and centred with centerX - 64; each divider is a dark line
    // plus a lighter line one pixel to its right.
    int dividerX1 = 33 + (DoomCanvas.centerX - 64);
    int dividerX2 = 115 + (DoomCanvas.centerX - 64);
    graphics.setColor(-13553359);
    graphics.drawLine(dividerX1, DoomCanvas.viewHeight - 20, dividerX1,
                      DoomCanvas.viewHeight);
    graphics.drawLine(dividerX2, DoomCanvas.viewHeight - 20, dividerX2,
                      DoomCanvas.viewHeight);
    graphics.setColor(-8354415);
    graphics.drawLine(dividerX1 + 1, DoomCanvas.viewHeight - 20, dividerX1 + 1,
                      DoomCanvas.viewHeight);
    graphics.drawLine(dividerX2 + 1, DoomCanvas.viewHeight - 20, dividerX2 + 1,
                      DoomCanvas.viewHeight);
    graphics.setColor(-1);

    int textY = DoomCanvas.viewHeight - 10 - 6 + 1;
    int x = 2 + (DoomCanvas.centerX - 64);
    DoomCanvas.drawRegion(iconSheet, 0, 0, 13, 13, 0, x,
                         DoomCanvas.viewHeight - 10, 6);
    x += 28;
    healthText.setLength(0);
    healthText.append(stats.getHealth());
    DoomCanvas.drawTextTimed(graphics, healthText, x, textY, 24, -1L);
    x += 5;
    DoomCanvas.drawRegion(iconSheet, 0, 13, 13, 13, 0, x,
                         DoomCanvas.viewHeight - 10, 6);
    x += 27;
    manaText.setLength(0);
    manaText.append(stats.getStamina());
    DoomCanvas.drawTextTimed(graphics, manaText, x, textY, 24, -1L);
    x += 3;

    // Picks a 20-pixel row of signalIcons. Row 8 shows within 500 ms of the last hit; rows 4 to 7
    // show during a flash, chosen by iconSlot. Otherwise the row follows the health fraction: for
    // example, with max health 100, a health of 30 fails the check against 25 but passes the check
    // against 33, giving row 2. Health of zero or below skips the first two cases.
    int iconIndex = 0;
    int health;
    if ((health = stats.getHealth()) > 0
            && DoomCanvas.now - lastHitTime < 500L)
      iconIndex = 8;
    else if (health > 0 && DoomCanvas.now < flashEndTime){
      iconIndex = iconSlot == 2? 7 : (iconSlot == 1? 6 : (iconSlot == 3? 5 : 4));
    }
    else {
      int maxHealth = stats.getMaxHealth();
      if (health <= maxHealth / 4){
        iconIndex = 3;
      }
      else if (health <= maxHealth / 3){
        iconIndex = 2;
      }
      else if (health <= maxHealth / 2){
        iconIndex = 1;
      }
    }

    graphics.setColor(-13487566);
    graphics.drawLine(x, DoomCanvas.viewHeight - 20, x,
                      DoomCanvas.viewHeight);
    x++;
    DoomCanvas.drawRegion(signalIcons, 0, iconIndex * 20, 18, 20, 0, x,
                         DoomCanvas.viewHeight - 10, 6);
    x += 18;
    graphics.setColor(-8224126);
    graphics.drawLine(x, DoomCanvas.viewHeight - 20, x,
                      DoomCanvas.viewHeight);
    x++;

    // The weapon slot is drawn only if any weapon is owned. A nonzero currentWeapon indexes
    // LevelTemplate.levels, and that entry's row picks both icon row 3 + row and the item name.
    if (GameState.ownedWeapons != 0) {
      itemText.setLength(0);
      if (GameState.currentWeapon != 0) {
        LevelTemplate level =
                LevelTemplate.levels[GameState.currentWeapon];
        DoomCanvas.drawRegion(iconSheet, 0,
                             (3 + level.row) * 13, 13, 13, 0, x,
                             DoomCanvas.viewHeight - 10, 6);
        itemText.append(GameState.itemNames[level.row]);
      } else {
        DoomCanvas.drawRegion(iconSheet, 0, 26, 13, 13, 0, x,
                             DoomCanvas.viewHeight - 10, 6);
        itemText.append("--");
      }
      x += 27;

      DoomCanvas.drawTextTimed(graphics, itemText, x, textY, 24, -1L);
    }

    String modeText = null;

    // Only the low 8 bits of targetAngle count: 0, 0xc0 and 0x80 each have their own label, and
    // every other value gets the default one.
    switch (DoomCanvas.targetAngle & 0xff) {
    case 0:
      modeText = Strings.string121;
      break;
    case 0xc0:
      modeText = Strings.string123;
      break;
    case 0x80:
      modeText = Strings.string124;
      break;
    default:
      modeText = Strings.string122;
      break;
    }

    graphics.drawImage(statusFrame, DoomCanvas.centerX + 64 - 1, textY - 3, 24);
    DoomCanvas.drawString(graphics, modeText, DoomCanvas.centerX + 64 - 3, textY + 2, 24);
  }

  public static final void showFormatted(String prefix, boolean isHit) {
    // Joins the prefix and one of two fixed strings with a space, chosen by isHit.
    addMessage(TextTemplate.of("%1 %2")
            .addArgument(prefix)
            .addArgument(isHit ? Strings.string119 : Strings.string118)
            .toString());
  }
}
