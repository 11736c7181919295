/*
 * Checks single game rules by calling LevelPlayer, SaveStore, HighScores, the font and KeyInput
 * directly through reflection, while one phone shared by the whole class waits on the title
 * screen. startPhone boots that phone once. levelOne runs before each test: it reloads level 1,
 * paints the 2x2 pattern with no line and no move, and zeroes comboCount and the score. Tests then
 * put colours with put, call methods such as isInMatch, applyGravity, findMove and resolveMatches,
 * and read board and cellFlags, indexed [column][row].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** The rules that the jobs rest on, run inside the MIDlet while the title shows. */
public class RulesTest
{
  /**
   * One phone serves the whole class, so record stores written by one test remain for the next.
   */
  private static Phone phone;
  private static Object level;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    phone = new Phone().title();
    level = phone.level();
  }

  @Before
  public void levelOne() throws Exception
  {
    // Reloading level 1 restores its cell flags, which earlier tests change.
    Phone.call(level, "loadLevel", 0);
    byte[][] board = board();
    // Unlike LevelPlayerTest's setBoard, this paints every cell, holes included.
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        board[c][r] = (byte) (1 + c % 2 + 2 * (r % 2)); // no line, no move
    Phone.set(level, "comboCount", 0);
    // score is a static field of LevelPlayer, so it is cleared on the class.
    Phone.set(phone.cls("LevelPlayer"), "score", 0);
  }

  private static byte[][] board() throws Exception
  {
    return (byte[][]) Phone.get(level, "board");
  }

  private static byte[][] flags() throws Exception
  {
    return (byte[][]) Phone.get(level, "cellFlags");
  }

  /**
   * (column,row) pairs follow the colour. For example, put(5, 5,3, 6,3, 7,3) sets three cells of
   * row 3.
   */
  private static void put(int value, int... cells) throws Exception
  {
    for (int i = 0; i < cells.length; i += 2)
      board()[cells[i]][cells[i + 1]] = (byte) value;
  }

  private static boolean call(String method, Object... args) throws Exception
  {
    return (Boolean) Phone.call(level, method, args);
  }

  private static int score() throws Exception
  {
    return (Integer) Phone.get(phone.cls("LevelPlayer"), "score");
  }

  @Test
  public void linesOfThreeMatchInRowsAndColumnsUpToTheEdges() throws Exception
  {
    // Row 3, columns 5 to 7, reaching the right edge. (4,3) keeps its pattern colour.
    put(5, 5, 3, 6, 3, 7, 3);
    assertTrue(call("isInMatch", 7, 3));
    assertTrue(call("isInMatch", 5, 3));
    assertFalse(call("isInMatch", 4, 3));
    // Column 0, rows 0 to 2, at the top edge.
    put(6, 0, 0, 0, 1, 0, 2);
    assertTrue(call("isInMatch", 0, 0));
    assertTrue(call("isInMatch", 0, 2));
    // (4,6) still has its pattern colour, leaving a gap until it is filled.
    put(6, 4, 7, 4, 5);
    assertFalse("two and a gap", call("isInMatch", 4, 7));
    put(6, 4, 6);
    assertTrue(call("isInMatch", 4, 7));
  }

  @Test
  public void aLevelWithAHoleRightOfTheCentreStartsTheCursorOnACell() throws Exception
  {
    // As indexed here, cell (c,r) is at 2 + 8r + c, after two header bytes, which makes 66 bytes
    // in all.
    byte[] data = new byte[66];
    java.util.Arrays.fill(data, (byte) 1);
    data[0] = 5;
    for (int c = 4; c < 8; c++)
      data[2 + 4 * 8 + c] = 0; // row 4, from the centre to the right edge
    // This loader serves the fake bytes for levels/1.dat. The finally block puts the old loader
    // back, so later loads read the real files.
    ClassLoader midlet = MIDletResourceLoader.classLoader;
    MIDletResourceLoader.classLoader = new ClassLoader(midlet)
    {
      public InputStream getResourceAsStream(String name)
      {
        return name.endsWith("levels/1.dat") ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
      }
    };
    try
    {
      Phone.call(level, "loadLevel", 0);
    } finally
    {
      MIDletResourceLoader.classLoader = midlet;
    }
    // (4,4), a hole, is where the cursor would sit; it must land on a cell instead.
    assertEquals(0, flags()[4][4]);
    assertNotEquals(0, flags()[(Integer) Phone.get(level, "cursorX")][(Integer) Phone.get(level, "cursorY")]);
  }

  @Test
  public void byteArrayStreamReadsMarksAndResetsWithinItsWindow() throws Exception
  {
    // A window of 5 bytes starting at index 2: it reads 2 to 6, then -1.
    InputStream in = (InputStream) phone.cls("ByteArrayStream").getConstructor(byte[].class, int.class, int.class)
        .newInstance(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 2, 5);
    assertEquals(2, in.read());
    assertEquals(3, in.read());
    // mark comes after two reads, so reset goes back to 4.
    in.mark(8);
    assertEquals(4, in.read());
    assertEquals(5, in.read());
    in.reset();
    assertArrayEquals(new int[] {4, 5, 6, -1}, new int[] {in.read(), in.read(), in.read(), in.read()});
  }

  @Test
  public void jewelsFallIntoClearedCellsAndRefillFromTheTop() throws Exception
  {
    byte[][] before = Phone.copy(board());
    // Clearing (3,5) makes rows 0 to 4 of column 3 fall by one and refills (3,0), while (3,6)
    // below stays.
    put(0, 3, 5);
    // Column 6 is cleared at rows 3 and 4; with (6,3) a hole, nothing falls into (6,4).
    flags()[6][3] = 0; // no cell: nothing falls through it
    put(0, 6, 3, 6, 4);
    // (2,4) below the layered (2,3) stays empty.
    flags()[2][3] = 2; // two layers: its jewel stays put
    put(0, 2, 4);
    assertFalse(call("applyGravity"));
    for (int r = 1; r <= 5; r++)
      assertEquals(before[3][r - 1], board()[3][r]);
    assertEquals(before[3][6], board()[3][6]);
    assertNotEquals("refilled", 0, board()[3][0]);
    assertEquals(0, board()[6][4]);
    assertEquals(0, board()[2][4]);
    assertEquals(before[2][3], board()[2][3]);
  }

  @Test
  public void findMoveFindsTheSwapThatMakesALine() throws Exception
  {
    assertFalse(call("findMove"));
    // (0,7) and (1,7) with (2,6): swapping (2,6) down lines up row 7.
    put(5, 0, 7, 1, 7, 2, 6);
    assertTrue(call("findMove"));
    assertArrayEquals(new int[] {2, 6, 2, 7}, new int[] {(Integer) Phone.get(level, "matchX1"),
        (Integer) Phone.get(level, "matchY1"), (Integer) Phone.get(level, "matchX2"), (Integer) Phone.get(level, "matchY2")});
    // Two layers on (2,6) make that jewel unmovable, so no move is left.
    flags()[2][6] = 2;
    assertFalse("a layered jewel can't be moved", call("findMove"));
    levelOne();
    // (4,0) and (4,1) with (5,2): moving (5,2) into (4,2) lines up column 4.
    put(6, 4, 0, 4, 1, 5, 2);
    assertTrue("in a column", call("findMove"));
    // findMove returns false once and then true again, so one call uses up the request.
    Phone.set(level, "skipRequested", true);
    assertFalse(call("findMove"));
    assertTrue(call("findMove"));
  }

  @Test
  public void matchesScoreFiftyACellPlusCombos() throws Exception
  {
    // Set high so that no extra life comes during the matches below.
    Phone.set(level, "nextBonusScore", 1000000);
    // 3 × 50 + 3 × 1 combo = 153; the cell's own score is 50 + 1 = 51.
    put(5, 0, 7, 1, 7, 2, 7);
    assertTrue(call("resolveMatches"));
    assertEquals(153, score());
    assertEquals(51, ((byte[][]) Phone.get(level, "cellScores"))[1][7]);
    assertEquals(0xa0, flags()[1][7] & 0xa0);
    assertEquals("cleared", 0, board()[1][7]);

    // Four cells: 4 × 50 = 200, plus 3 combo points each, 12.
    put(6, 4, 0, 4, 1, 4, 2, 4, 3);
    assertTrue("a chain of four", call("resolveMatches"));
    assertEquals(153 + 200 + 4 * 3, score());

    // These cells are already gold, so they give no 50s, only 4 combo points each: 365 + 12 = 377.
    put(6, 0, 7, 1, 7, 2, 7);
    assertTrue("gold cells again: combo points only", call("resolveMatches"));
    assertEquals(365 + 3 * 4, score());
    assertFalse(call("resolveMatches"));
    assertEquals(0, Phone.get(level, "comboCount"));

    // Colour 10: 3 × -75 = -225, plus 1 combo point each: 377 - 225 + 3 = 155.
    put(10, 5, 5, 6, 5, 7, 5);
    assertTrue(call("resolveMatches"));
    assertEquals("cursed jewels cost 75", 377 - 225 + 3, score());
    assertEquals("locked, not gold", 0x10, flags()[5][5] & 0x90);

    // 49999 + 50002 = 100001 passes both 50000 and 100000 yet gives one life. The next addScore,
    // even of 2, gives the second, so one call pays one threshold.
    Phone.set(phone.cls("LevelPlayer"), "score", 49999);
    Phone.set(level, "nextBonusScore", 50000);
    int lives = (Integer) Phone.get(level, "livesLeft");
    Phone.call(level, "addScore", 50002);
    assertEquals("an extra life at 50,000", lives + 1, Phone.get(level, "livesLeft"));
    Phone.call(level, "addScore", 2);
    assertEquals("and at 100,000", lives + 2, Phone.get(level, "livesLeft"));
  }

  @Test
  public void savedGameRoundTripsTheBoardAndCellFlags() throws Exception
  {
    Class<?> store = phone.cls("SaveStore");
    byte[][] cells = new byte[8][8], jewels = new byte[8][8];
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
      {
        // c*16 + r is different for every cell, so any shift or transposition shows up. Jewels
        // cycle through 1 to 10.
        cells[c][r] = (byte) (c * 16 + r);
        jewels[c][r] = (byte) ((c * 3 + r) % 10 + 1);
      }
    Phone.call(store, "selectProfile", 1);
    // Lives 3, score 123456, level 7, world 2, streak 1, time 3000, in the same order the getters
    // are checked below.
    Phone.call(store, "saveGame", 3, 123456, 7, 2, 1, 3000, cells, jewels);
    Phone.call(store, "selectProfile", -1);
    Phone.call(store, "selectProfile", 1);
    assertTrue((Boolean) Phone.call(store, "isGameSaved"));
    byte[][] cells2 = new byte[8][8], jewels2 = new byte[8][8];
    Phone.call(store, "loadCellFlags", (Object) cells2);
    Phone.call(store, "loadBoard", (Object) jewels2);
    assertArrayEquals(cells, cells2);
    assertArrayEquals(jewels, jewels2);
    assertArrayEquals(new int[] {3, 123456, 7, 2, 1, 3000},
        new int[] {(Integer) Phone.call(store, "getLives"), (Integer) Phone.call(store, "getScore"),
            (Integer) Phone.call(store, "getLevel"), (Integer) Phone.call(store, "getWorld"),
            (Integer) Phone.call(store, "getStreak"), (Integer) Phone.call(store, "getTimeLeft")});
    // Leaves no profile selected for the tests that follow.
    Phone.call(store, "selectProfile", -1);
  }

  @Test
  public void highScoresStayInOrder() throws Exception
  {
    Object scores = phone.cls("HighScores").getConstructor().newInstance();
    byte[] name = java.util.Arrays.copyOf(new byte[] {23, 24, 25}, 16); // a profile's name: 16 bytes
    // Returns the 0-based place. 9500 goes below 10000 at index 1, or -1 when the score makes no
    // place.
    assertEquals(1, Phone.call(scores, "addScore", name, 9500));
    assertEquals("a tie goes below", 2, Phone.call(scores, "addScore", name, 9500));
    assertEquals(-1, Phone.call(scores, "addScore", name, 500));
    int[] list = (int[]) Phone.get(scores, "scores");
    // The two 9500s push the last two defaults off the end of the ten.
    assertArrayEquals(new int[] {10000, 9500, 9500, 9000, 8000, 7000, 6000, 5000, 4000, 3000}, list);
    Object again = phone.cls("HighScores").getConstructor().newInstance();
    assertArrayEquals("saved", list, (int[]) Phone.get(again, "scores"));
    assertEquals(25, ((byte[][]) Phone.get(again, "names"))[2][2]);
  }

  @Test
  public void writeNumberWritesDigitCodes() throws Exception
  {
    Object font = Phone.get(phone.cls("GameCanvas"), "font");
    byte[] digits = new byte[12];
    // Digit d is written as code 13 + d, followed by a 0. The result is the index just after the
    // digits: 0 gives 1, 1205 gives 4.
    assertEquals(1, Phone.call(font, "writeNumber", 0, digits, 0));
    assertArrayEquals(new byte[] {13, 0}, java.util.Arrays.copyOf(digits, 2));
    assertEquals(4, Phone.call(font, "writeNumber", 1205, digits, 0));
    assertArrayEquals(new byte[] {14, 15, 13, 18, 0}, java.util.Arrays.copyOf(digits, 5));
    // Written from index 2: 9 for the minus, then 4 as 17 and 2 as 15, ending at index 5.
    assertEquals(5, Phone.call(font, "writeNumber", -42, digits, 2));
    assertArrayEquals(new byte[] {9, 17, 15, 0}, java.util.Arrays.copyOfRange(digits, 2, 6));
    assertEquals(7, Phone.call(font, "writeNumber", 9999999, digits, 0));
    assertEquals("too big: nothing written", 0, Phone.call(font, "writeNumber", 10000000, digits, 0));
  }

  /** The key bits of one key code, pressed between two frames of the game loop. */
  private static int bits(int keyCode) throws Exception
  {
    Object canvas = Phone.get(phone.cls("GameCanvas"), "instance");
    Object keys = Phone.get(phone.cls("GameCanvas"), "controller");
    // The sleep places the key between frames. clearKeys leaves only this key's bits set.
    phone.frame();
    Thread.sleep(20);
    Phone.call(keys, "clearKeys");
    Phone.call(canvas, "keyPressed", keyCode);
    return (Integer) Phone.call(phone.cls("KeyInput"), "testKeys", -1);
  }

  @Test
  public void keysSetTheirBits() throws Exception
  {
    // Each key gives a direction or action bit, and some give a second bit. Up (-1) sets 0x1 with
    // 0x100000, and '2' sets 0x1 with 0x200.
    assertEquals("select is fire", 0x10000010, bits(-5));
    assertEquals("5 fires too", 0x1010, bits('5'));
    assertEquals("2 is up and a letter key", 0x201, bits('2'));
    assertEquals(0x100001, bits(-1));
    assertEquals(0x200002, bits(-2));
    assertEquals("left clears", 0x400004, bits(-3));
    assertEquals(0x800008, bits(-4));
    assertEquals("left soft: pause", 0x20000, bits(-6));
    assertEquals("right soft: back", 0x40000, bits(-7));
    assertEquals(0x80, bits('#'));
    assertEquals(0x20, bits('*'));
    assertEquals(0x40, bits('0'));
    assertEquals(0x10000, bits('9'));
  }
}
