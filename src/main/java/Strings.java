/*
 * Holds the game's text as static constants filled from the base.str resource while the class
 * initializes, and reads other .str tables that callers open through openStream or openResource.
 * Each constant initializer calls loadString with its index. The first call opens base.str and
 * parses the whole table through readStringArray into the shared strings array, and later calls
 * only index into it. All readers take counts and lengths from readShort and entries from
 * readString, and readString reuses one static byte buffer, so two reads must not run at the same
 * time. Callers own the streams they pass in; loadString closes only the stream it opens itself.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text constants loaded from base.str when the class initializes, plus readers for the .str
 * format: a little-endian 16-bit count, then for each string a 16-bit length and that many bytes.
 */
public final class Strings {
  /**
   * Each constant takes the entry at its own index, so base.str must hold at least 270 entries; a
   * shortfall throws during class initialization and leaves Strings unusable. Constants are
   * assigned in textual order, and the first one loads the whole table.
   */
  public static final String errorTitle = loadString(0);
  /**
   * From here on each constant reads from the table cached by the errorTitle call, so base.str is
   * opened and parsed once for the whole class.
   */
  public static final String errorFormat = loadString(1);
  public static final String loadingTitle = loadString(2);
  public static final String loadSaveMessage = loadString(3);
  public static final String resumeGameMessage = loadString(4);
  public static final String pausedLine1 = loadString(5);
  public static final String pausedLine2 = loadString(6);
  public static final String promptNext = loadString(7);
  public static final String promptDone = loadString(8);
  public static final String softKeyLeftGame = loadString(9);
  public static final String softKeyRightPlay = loadString(10);
  public static final String softKeyRightAutomap = loadString(11);
  public static final String softKeyRightText = loadString(12);
  public static final String softKeyRightInput = loadString(13);
  public static final String softKeyLeftMain = loadString(14);
  public static final String softKeyLeftMenu = loadString(15);
  public static final String softKeyRightMenu = loadString(16);
  public static final String softKeyRightSubmenu = loadString(17);
  public static final String playerAttack = loadString(18);
  public static final String playerAttackLowAmmo = loadString(19);
  public static final String ammoCritical = loadString(20);
  public static final String ammoVeryLow = loadString(21);
  public static final String ammoLow = loadString(22);
  public static final String ammoReduced = loadString(23);
  public static final String shotMissed = loadString(24);
  public static final String shotNoEffect = loadString(25);
  public static final String damageDealt = loadString(26);
  public static final String criticalDamageDealt = loadString(27);
  public static final String targetDestroyed = loadString(28);
  public static final String criticalKill = loadString(29);
  public static final String structureDamaged = loadString(30);
  public static final String structureDestroyed = loadString(31);
  public static final String enemyAttack = loadString(32);
  public static final String enemyMissed = loadString(33);
  public static final String enemySpecialAttack = loadString(34);
  public static final String specialSucceeded = loadString(35);
  public static final String specialFailed = loadString(36);
  public static final String damageFormat = loadString(37);
  public static final String autoAimPrefix = loadString(38);
  public static final String ammoSpentFormat = loadString(39);
  public static final String switchNote = loadString(40);
  public static final String criticalHealthWarning = loadString(41);
  public static final String lowHealthWarning = loadString(42);
  public static final String outOfStaminaWarning = loadString(43);
  public static final String healedFormat = loadString(44);
  public static final String restoredFormat = loadString(45);
  public static final String xpGainedFormat = loadString(46);
  public static final String notEnoughHealth = loadString(47);
  public static final String notEnoughStamina = loadString(48);
  public static final String notEnoughBonus = loadString(49);
  public static final String notEnoughXp = loadString(50);
  public static final String outOfAmmo = loadString(51);
  public static final String nothingToCapture = loadString(52);
  public static final String cannotCapture = loadString(53);
  public static final String blockedMessage = loadString(54);
  public static final String effectTint = loadString(55);
  public static final String tintEndedMessage = loadString(56);
  public static final String doorOpenedMessage = loadString(57);
  public static final String nothingToUseMessage = loadString(58);
  public static final String passTurnMessage = loadString(59);
  public static final String codeAcceptedMessage = loadString(60);
  public static final String codeRejectedMessage = loadString(61);
  public static final String itemReceivedFormat = loadString(62);
  public static final String string63 = loadString(63);
  public static final String levelUpTitle = loadString(64);
  public static final String levelFormat = loadString(65);
  public static final String maxHealthFormat = loadString(66);
  public static final String maxStaminaFormat = loadString(67);
  public static final String defenseFormat = loadString(68);
  public static final String strengthFormat = loadString(69);
  public static final String accuracyFormat = loadString(70);
  public static final String agilityFormat = loadString(71);
  public static final String levelUpFooter = loadString(72);
  public static final String rankBest = loadString(73);
  public static final String rankGood = loadString(74);
  public static final String rankFair = loadString(75);
  public static final String rankPoor = loadString(76);
  public static final String itemName1 = loadString(77);
  public static final String itemName2 = loadString(78);
  public static final String itemName3 = loadString(79);
  public static final String itemName4 = loadString(80);
  public static final String itemName5 = loadString(81);
  public static final String itemName6 = loadString(82);
  public static final String itemName7 = loadString(83);
  public static final String itemName8 = loadString(84);
  public static final String itemName9 = loadString(85);
  public static final String itemName10 = loadString(86);
  public static final String string87 = loadString(87);
  public static final String string88 = loadString(88);
  public static final String string89 = loadString(89);
  public static final String string90 = loadString(90);
  public static final String string91 = loadString(91);
  public static final String string92 = loadString(92);
  public static final String string93 = loadString(93);
  public static final String string94 = loadString(94);
  public static final String string95 = loadString(95);
  public static final String string96 = loadString(96);
  public static final String string97 = loadString(97);
  public static final String string98 = loadString(98);
  public static final String string99 = loadString(99);
  public static final String string100 = loadString(100);
  public static final String string101 = loadString(101);
  public static final String string102 = loadString(102);
  public static final String string103 = loadString(103);
  public static final String string104 = loadString(104);
  public static final String string105 = loadString(105);
  public static final String string106 = loadString(106);
  public static final String string107 = loadString(107);
  public static final String string108 = loadString(108);
  public static final String string109 = loadString(109);
  public static final String string110 = loadString(110);
  public static final String string111 = loadString(111);
  public static final String string112 = loadString(112);
  public static final String string113 = loadString(113);
  public static final String string114 = loadString(114);
  public static final String string115 = loadString(115);
  public static final String string116 = loadString(116);
  public static final String string117 = loadString(117);
  public static final String string118 = loadString(118);
  public static final String string119 = loadString(119);
  public static final String string120 = loadString(120);
  public static final String string121 = loadString(121);
  public static final String string122 = loadString(122);
  public static final String string123 = loadString(123);
  public static final String string124 = loadString(124);
  public static final String string125 = loadString(125);
  public static final String string126 = loadString(126);
  public static final String string127 = loadString(127);
  public static final String string128 = loadString(128);
  public static final String string129 = loadString(129);
  public static final String string130 = loadString(130);
  public static final String string131 = loadString(131);
  public static final String string132 = loadString(132);
  public static final String string133 = loadString(133);
  public static final String string134 = loadString(134);
  public static final String string135 = loadString(135);
  public static final String string136 = loadString(136);
  public static final String string137 = loadString(137);
  public static final String string138 = loadString(138);
  public static final String string139 = loadString(139);
  public static final String string140 = loadString(140);
  public static final String string141 = loadString(141);
  public static final String string142 = loadString(142);
  public static final String string143 = loadString(143);
  public static final String string144 = loadString(144);
  public static final String string145 = loadString(145);
  public static final String string146 = loadString(146);
  public static final String string147 = loadString(147);
  public static final String string148 = loadString(148);
  public static final String string149 = loadString(149);
  public static final String string150 = loadString(150);
  public static final String string151 = loadString(151);
  public static final String string152 = loadString(152);
  public static final String string153 = loadString(153);
  public static final String string154 = loadString(154);
  public static final String string155 = loadString(155);
  public static final String string156 = loadString(156);
  public static final String string157 = loadString(157);
  public static final String string158 = loadString(158);
  public static final String string159 = loadString(159);
  public static final String string160 = loadString(160);
  public static final String string161 = loadString(161);
  public static final String string162 = loadString(162);
  public static final String string163 = loadString(163);
  public static final String string164 = loadString(164);
  public static final String string165 = loadString(165);
  public static final String string166 = loadString(166);
  public static final String string167 = loadString(167);
  public static final String string168 = loadString(168);
  public static final String string169 = loadString(169);
  public static final String string170 = loadString(170);
  public static final String string171 = loadString(171);
  public static final String string172 = loadString(172);
  public static final String string173 = loadString(173);
  public static final String string174 = loadString(174);
  public static final String string175 = loadString(175);
  public static final String string176 = loadString(176);
  public static final String string177 = loadString(177);
  public static final String string178 = loadString(178);
  public static final String string179 = loadString(179);
  public static final String string180 = loadString(180);
  public static final String string181 = loadString(181);
  public static final String string182 = loadString(182);
  public static final String string183 = loadString(183);
  public static final String string184 = loadString(184);
  public static final String string185 = loadString(185);
  public static final String string186 = loadString(186);
  public static final String string187 = loadString(187);
  public static final String string188 = loadString(188);
  public static final String string189 = loadString(189);
  public static final String string190 = loadString(190);
  public static final String string191 = loadString(191);
  public static final String string192 = loadString(192);
  public static final String string193 = loadString(193);
  public static final String string194 = loadString(194);
  public static final String string195 = loadString(195);
  public static final String string196 = loadString(196);
  public static final String string197 = loadString(197);
  public static final String string198 = loadString(198);
  public static final String string199 = loadString(199);
  public static final String string200 = loadString(200);
  public static final String string201 = loadString(201);
  public static final String string202 = loadString(202);
  public static final String string203 = loadString(203);
  public static final String string204 = loadString(204);
  public static final String string205 = loadString(205);
  public static final String string206 = loadString(206);
  public static final String string207 = loadString(207);
  public static final String string208 = loadString(208);
  public static final String string209 = loadString(209);
  public static final String string210 = loadString(210);
  public static final String string211 = loadString(211);
  public static final String string212 = loadString(212);
  public static final String string213 = loadString(213);
  public static final String string214 = loadString(214);
  public static final String string215 = loadString(215);
  public static final String string216 = loadString(216);
  public static final String string217 = loadString(217);
  public static final String string218 = loadString(218);
  public static final String string219 = loadString(219);
  public static final String string220 = loadString(220);
  public static final String string221 = loadString(221);
  public static final String string222 = loadString(222);
  public static final String string223 = loadString(223);
  public static final String string224 = loadString(224);
  public static final String string225 = loadString(225);
  public static final String string226 = loadString(226);
  public static final String string227 = loadString(227);
  public static final String string228 = loadString(228);
  public static final String string229 = loadString(229);
  public static final String string230 = loadString(230);
  public static final String string231 = loadString(231);
  public static final String string232 = loadString(232);
  public static final String string233 = loadString(233);
  public static final String string234 = loadString(234);
  public static final String string235 = loadString(235);
  public static final String string236 = loadString(236);
  public static final String string237 = loadString(237);
  public static final String string238 = loadString(238);
  public static final String string239 = loadString(239);
  public static final String string240 = loadString(240);
  public static final String string241 = loadString(241);
  public static final String string242 = loadString(242);
  public static final String string243 = loadString(243);
  public static final String string244 = loadString(244);
  public static final String string245 = loadString(245);
  public static final String string246 = loadString(246);
  public static final String string247 = loadString(247);
  public static final String string248 = loadString(248);
  /**
   * Entries 249 to 264 store line breaks as '|', turned into '\n' here.
   */
  public static final String introPage1 = expandNewlines(loadString(249));
  /**
   * Each entry is loaded first and converted second, so an index past the table throws inside
   * loadString before replace ever runs.
   */
  public static final String introPage2 = expandNewlines(loadString(250));
  public static final String introPage3 = expandNewlines(loadString(251));
  public static final String endingFormat = expandNewlines(loadString(252));
  public static final String endingBest = expandNewlines(loadString(253));
  public static final String endingGood = expandNewlines(loadString(254));
  public static final String endingFair = expandNewlines(loadString(255));
  public static final String endingPoor = expandNewlines(loadString(256));
  public static final String creditsText = expandNewlines(loadString(257));
  public static final String string258 = expandNewlines(loadString(258));
  public static final String string259 = expandNewlines(loadString(259));
  public static final String string260 = expandNewlines(loadString(260));
  public static final String string261 = expandNewlines(loadString(261));
  public static final String string262 = expandNewlines(loadString(262));
  public static final String string263 = expandNewlines(loadString(263));
  public static final String string264 = expandNewlines(loadString(264));
  /**
   * From this entry on the text is kept as stored, so a '|' in these entries stays a literal
   * character.
   */
  public static final String string265 = loadString(265);
  public static final String string266 = loadString(266);
  public static final String string267 = loadString(267);
  public static final String string268 = loadString(268);
  public static final String string269 = loadString(269);
  /**
   * Entries from 270 on are read by the menus and the map code.
   */
  public static final String menuNewGame = loadString(270);
  public static final String menuContinue = loadString(271);
  public static final String menuOptions = loadString(272);
  public static final String menuExit = loadString(273);
  public static final String menuResume = loadString(274);
  public static final String menuItems = loadString(275);
  public static final String menuStatus = loadString(276);
  public static final String menuToTitle = loadString(277);
  public static final String menuLoadSave = loadString(278);
  public static final String menuSound = loadString(279);
  public static final String menuVibration = loadString(280);
  public static final String menuBenchmark = loadString(281);
  public static final String menuDebug = loadString(282);
  public static final String menuSoundDebug = loadString(283);
  public static final String menuNoclip = loadString(284);
  public static final String menuOn = loadString(285);
  public static final String menuOff = loadString(286);
  public static final String menuTitleMain = loadString(287);
  public static final String menuTitleOptions = loadString(288);
  public static final String menuTitleItems = loadString(289);
  public static final String menuTitleStatus = loadString(290);
  public static final String menuTitleDead = loadString(291);
  public static final String menuTitleEnd = loadString(292);
  public static final String statusLevel = loadString(293);
  public static final String statusXp = loadString(294);
  public static final String statusHealth = loadString(295);
  public static final String statusStamina = loadString(296);
  public static final String statusDefense = loadString(297);
  public static final String statusStrength = loadString(298);
  public static final String statusAccuracy = loadString(299);
  public static final String statusAgility = loadString(300);
  public static final String statusKills = loadString(301);
  public static final String statusTime = loadString(302);
  public static final String noSaveMessage = loadString(303);
  public static final String gameSavedMessage = loadString(304);
  public static final String itemPickedFormat = loadString(305);
  public static final String playerName = loadString(306);
  public static final String menuSoundTitle = loadString(307);
  public static final String menuDebugTitle = loadString(308);
  /**
   * Declared after the constants with no initializer, so the values loadString stores while the
   * constants initialize are kept; an initializer here would run afterwards and replace them.
   */
  private static String[] strings;
  /**
   * Scratch space for readString. It has no initializer for the same reason as strings, so the
   * buffer made while the constants load is kept. Because it is static, every reader in this class
   * writes into the same array.
   */
  private static byte[] stringBuffer;

  /**
   * Maps a path to a .str resource at the root, so "/entities.db" opens "/entities.str".
   */
  public static final InputStream openStream(String name) {
    // The stream comes back unread and still open, and the caller passes it to one of the read
    // methods and must close it. A name with no matching resource gives null, and the readers then
    // throw NullPointerException on their first read.
    return openResource(resourceNameFor(name));
  }

  /**
   * Drops the directory and the last extension; the name needs a '.' after its last '/', otherwise
   * substring throws.
   */
  private static String resourceNameFor(String name) {
    // For "/data/maps/level1.map", lastIndexOf('/') is 10 so the name starts at 11, and it runs up
    // to the final '.', giving "level1.str". With no '/' at all, lastIndexOf gives -1 and the
    // start becomes 0, so "items.db" maps to "items.str".
    return name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')) + ".str";
  }

  /**
   * Uses String's Class only as a handle for getResourceAsStream; the leading '/' makes the name
   * absolute. Returns null when no such resource exists.
   */
  public static final InputStream openResource(String name) {
    // Resources.loaderClass holds this same String class, so both classes resolve resource names
    // through the same Class object.
    return "a".getClass().getResourceAsStream("/" + name);
  }

  /**
   * Skips the first index strings and returns the next, or null when index is not below the stored
   * count. The stream is left just past that string and is not closed.
   */
  public static final String readStringAt(InputStream stream, int index) throws IOException {
    // A new DataInputStream wraps the caller's stream on each call. It adds no buffering of its
    // own, so after the call the caller's stream sits exactly past the bytes consumed here.
    DataInputStream dis = new DataInputStream(stream);
    // The count is read from the current position, so the stream must be at the start of a table
    // and not part of the way into one.
    int count = readShort((DataInput)dis);
    // With a count of 3, index 2 skips two entries and returns the third, and index 3 returns null
    // without reading past the count. A negative index passes this test whenever the count is
    // non-negative, runs no skips and returns entry 0. A count read as negative makes every
    // non-negative index return null.
    if (count > index) {
      // Each skipped entry is read and decoded in full, so the time taken grows with index.
      for (int i = 0; i < index; i++) {
        readString(dis);
      }
      return readString(dis);
    }
    return null;
  }

  /**
   * Same layout as readStringArray, but each entry is a mutable buffer, as used for entity names.
   */
  public static final StringBuffer[] readStringBufferArray(InputStream stream) throws IOException {
    DataInputStream dis = new DataInputStream(stream);
    // Each buffer starts as a copy of the decoded string, so later edits to a name never touch the
    // shared byte buffer or the other entries.
    StringBuffer[] buffers = new StringBuffer[readShort((DataInput)dis)];
    for (int i = 0; i < buffers.length; i++) {
      buffers[i] = new StringBuffer(readString(dis));
    }
    return buffers;
  }

  /**
   * A count with its high bit set reads as negative, and the array allocation then throws.
   */
  public static final String[] readStringArray(InputStream stream) throws IOException {
    DataInputStream dis = new DataInputStream(stream);
    // The array is sized before any entry is read. A stream that ends early throws EOFException
    // from readShort or readFully and does not return a short array. A count of 0 gives an empty
    // array after only two bytes are read.
    String[] result = new String[readShort((DataInput)dis)];
    for (int i = 0; i < result.length; i++) {
      result[i] = readString(dis);
    }
    return result;
  }

  /**
   * Replaces every '|' in s, and a string without one comes back with the same content.
   */
  private static String expandNewlines(String s) {
    return s.replace('|', '\n');
  }

  /**
   * Loads the whole table on first use. An IOException is swallowed and leaves strings null, so
   * the lookup then throws NullPointerException; a missing base.str reaches the reader as a null
   * stream and also throws.
   */
  private static String loadString(int index) {
    // This null check lets only the first constant open base.str. If that first load fails, the
    // NullPointerException from the lookup escapes the static initializer, so the JVM reports
    // ExceptionInInitializerError and later uses of Strings fail with NoClassDefFoundError.
    if (strings == null) {
      try {
        InputStream in = openResource("base.str");
        strings = readStringArray(in);
        // Reached only after a full parse; an IOException from the parse jumps to the catch block
        // before this line runs.
        in.close();
      }
      catch (IOException ioe) {
        /* empty */
      }
    }
    // Indexes the table shared by all constants. An index at or past its length throws
    // ArrayIndexOutOfBoundsException while the class initializes, which ends initialization the
    // same way a failed load does.
    return strings[index];
  }

  // Little-endian 16-bit value
  private static short readShort(DataInput input) throws IOException {
    // The low byte is masked so its sign does not spread into the high byte; the high byte keeps
    // its sign, so bytes 0x34 0x12 give 4660 and 0xFF 0xFF give -1.
    int low = input.readByte();
    int high = input.readByte();
    // The cast keeps the low 16 bits, so non-negative results run from 0 to 32767. Counts and
    // lengths whose high bit is set come back negative to readStringArray and readString.
    return (short)(high << 8 | low & 0xff);
  }

  /**
   * Reads a 16-bit length and that many bytes, decoded with the platform default encoding.
   */
  private static String readString(DataInputStream input) throws IOException {
    // A negative length skips the growth test and then makes readFully or the String constructor
    // throw an IndexOutOfBoundsException. A length of 0 reads no bytes and yields an empty string.
    int length = readShort((DataInput)input);
    // One shared buffer is kept across calls and never shrinks, so strings must not be read from
    // two places at once.
    if (stringBuffer == null)
      stringBuffer = new byte[256];
    // Grows to a multiple of the current size that holds length: 256 becomes 512 for length 300
    // and 768 for length 512.
    if (stringBuffer.length < length) {
      // The division rounds down, and adding one makes the new size larger than length. With a
      // 512-byte buffer and length 1500, 1500 / 512 is 2, so the new size is 512 * 3 = 1536. The
      // most a non-negative 16-bit length can ask for is 32767, so the multiplication cannot
      // overflow. The old contents are dropped because readFully refills the buffer from offset 0.
      stringBuffer = new byte[stringBuffer.length * (1 + length / stringBuffer.length)];
    }
    // readFully blocks until all length bytes arrive and throws EOFException if the stream ends
    // first, so a truncated table never yields a partial string.
    input.readFully(stringBuffer, 0, length);
    // Only the first length bytes are decoded, because the buffer may still hold bytes from a
    // longer earlier entry. The new String copies those bytes, so the next call can overwrite the
    // buffer safely.
    return new String(stringBuffer, 0, length);
  }
}
