/*
 * Drives LevelPlayer through a headless phone, pressing its keys and reading or writing its
 * private fields by reflection through Phone. Each test first calls play, which runs a new game up
 * to level 1 of world 1 and keeps the LevelPlayer object in level. Helpers then rig board and
 * cellFlags, both indexed [column][row], make swaps, and wait for the board to settle before the
 * tests check cells, score, lives and states. A swap briefly replaces GameCanvas's random with a
 * fixed sequence so that refills make no new line, then puts back a fresh Random.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The jobs of LevelPlayer, played with the phone's keys. */
public class LevelPlayerTest
{
  /**
   * Set anew by play in every test, so no phone is shared between tests.
   */
  private Phone phone;
  /**
   * Later steps keep reading the level through this reference after startLevel and after level
   * changes; only after a MIDlet restart is it fetched again.
   */
  private Object level;

  /** A new game on level 1 of world 1. */
  private void play(String... jad) throws Exception
  {
    // Extra JAD lines, such as "Cheats: on", are appended to the built JAD. newGame returns with
    // the board taking keys.
    phone = TitleScreenTest.newGame(new Phone(jad).menu());
    level = phone.level();
  }

  private byte[][] board() throws Exception
  {
    // Reflection hands back the live array, so writes through it change the game's board directly.
    return (byte[][]) Phone.get(level, "board");
  }

  private byte[][] flags() throws Exception
  {
    // Zero marks a hole with no cell. The tests below also read a layer count in the low bits,
    // 0x80 as gold and 0x20 as silver.
    return (byte[][]) Phone.get(level, "cellFlags");
  }

  private int number(String field) throws Exception
  {
    // Unboxes an Integer field; this throws if the field holds another type.
    return (Integer) Phone.get(level, field);
  }

  /**
   * Colours in 2x2 blocks, which make no line and no move, but for two moves of colour 5:
   * (3,6) down lines up row 7 at columns 1 to 3, and (7,1) down lines up row 2 at columns 5 to 7.
   */
  private void setBoard() throws Exception
  {
    // The pattern 1 + c%2 + 2*(r%2) gives (0,0)=1, (1,0)=2, (0,1)=3 and (1,1)=4. Neighbours in a
    // row or a column always differ, so no three in a line can match. Holes are kept at 0.
    byte[][] board = board();
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        board[c][r] = (byte) (flags()[c][r] == 0 ? 0 : 1 + c % 2 + 2 * (r % 2));
    // (1,7),(2,7) and (5,2),(6,2) are pairs, and (3,6) and (7,1) each sit one row above the cell
    // that completes their line. A cell that is a hole in this level stays 0.
    for (int[] cell : new int[][] {{1, 7}, {2, 7}, {3, 6}, {5, 2}, {6, 2}, {7, 1}})
      if (flags()[cell[0]][cell[1]] != 0)
        board[cell[0]][cell[1]] = 5;
  }

  /** Moves the cursor with the arrows, picks the jewel and swaps it with an arrow. */
  private void swap(int col, int row, ButtonName arrow) throws Exception
  {
    // Row first, then column. The cursor is read again after each press, so the loop stops
    // wherever the game actually puts it.
    while (number("cursorY") != row)
      phone.press(number("cursorY") < row ? Phone.DOWN : Phone.UP);
    while (number("cursorX") != col)
      phone.press(number("cursorX") < col ? Phone.RIGHT : Phone.LEFT);
    // Installed just before the swap, so only this swap's refills use the fixed sequence.
    Phone.set(phone.cls("GameCanvas"), "random", new Random()
    {
      // Counts calls from 0.
      int next;

      /** The refills take the colours 1 to 5 in turn, so that they line up with nothing. */
      public int nextInt()
      {
        // Calls give 0, 0x10000, 0x20000, 0x30000, 0x40000, then wrap back to 0 on the sixth call.
        return (next++ % 5) << 16;
      }
    });
    // Fire picks the jewel under the cursor and the arrow swaps it with its neighbour that way.
    // settle waits until the state is 0 or below, after falls and refills.
    phone.press(Phone.FIRE, arrow);
    phone.settle();
    // From here on, refills in the same test are random again.
    Phone.set(phone.cls("GameCanvas"), "random", new Random());
  }

  private void matchRow7() throws Exception
  {
    // Needs setBoard first, so that (1,7) and (2,7) hold colour 5 and this swap drops a 5 into
    // (3,7).
    swap(3, 6, Phone.DOWN);
  }

  /** Starts a level as Level Select does. */
  private void start(int levelIndex, int world) throws Exception
  {
    // The frame wait puts the call between two frames of the game loop. Indexes are zero-based, so
    // start(1, 1) is level 2 of world 2.
    phone.frame();
    Phone.call(level, "startLevel", levelIndex, world);
    phone.settle();
  }

  /** Turns every cell gold but three in row 7, and plays the last match. */
  private void completeLevel() throws Exception
  {
    // The condition is false only for row 7, columns 1 to 3, the three cells matchRow7 clears.
    // Everything else is gilded, so that match turns the last cells gold. Holes stay 0.
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        if ((r != 7 || c > 3 || c == 0) && flags()[c][r] != 0)
          flags()[c][r] |= 0x80;
    setBoard();
    matchRow7();
  }

  @Test
  public void playMovesSwapsClearsAndScores() throws Exception
  {
    play();
    // Ending at 0 after four rights shows that the cursor started at column 4 of the 8.
    phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals("wraps round", 0, number("cursorX"));
    // Four lefts bring the cursor back to column 4.
    phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    phone.press(Phone.STAR);
    assertEquals("no cheat without the Cheats attribute", 0, phone.levelState());

    setBoard();
    byte[][] before = Phone.copy(board());
    // State 1 means a jewel is picked and the game waits for an arrow.
    phone.press(Phone.FIRE);
    assertEquals(1, phone.levelState());
    // Swaps with column 5 on the cursor's row. The pattern makes no line there, so the game swaps
    // the pair back.
    phone.press(Phone.RIGHT);
    phone.settle();
    assertArrayEquals("no line: swapped back", before, board());
    assertEquals("mismatch sound", 4, Phone.get(Phone.get(phone.cls("GameCanvas"), "sound"), "currentIndex"));
    // After the swap back, the cursor stays on the picked cell.
    assertEquals(4, number("cursorX"));

    matchRow7();
    for (int c = 1; c < 4; c++)
      assertTrue("gold", (flags()[c][7] & 0x80) != 0);
    // (0,7) was outside the line, so it stays ungilded.
    assertEquals(0, flags()[0][7] & 0x80);
    assertEquals("3 x 50 points and a combo of 1 for each", 153, Phone.get(level, "score"));
    // Clearing (1,7) drops column 1 by one cell: the jewel from (1,6) lands at (1,7), and the one
    // from (1,0) lands at (1,1).
    assertEquals("column 1 fell by one", before[1][6], board()[1][7]);
    assertEquals(before[1][0], board()[1][1]);
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        assertNotEquals("refilled", 0, board()[c][r]);

    // With countdown set to 2, the hint comes within a couple of ticks. Once countdown is below
    // zero, matchX1..matchY2 hold the pair it flashes.
    Phone.set(level, "countdown", 2);
    phone.waitFor(() -> number("countdown") < 0, 2000);
    assertEquals("hint sound", 6, Phone.get(Phone.get(phone.cls("GameCanvas"), "sound"), "currentIndex"));
    // Swapping that pair by hand on the live board, then asking isInMatch about the second cell,
    // proves the pair is a real move.
    int x1 = number("matchX1"), y1 = number("matchY1"), x2 = number("matchX2"), y2 = number("matchY2");
    byte[][] board = board();
    byte keep = board[x1][y1];
    board[x1][y1] = board[x2][y2];
    board[x2][y2] = keep;
    assertTrue("the flashing pair is a move", (Boolean) Phone.call(level, "isInMatch", x2, y2));
  }

  @Test
  public void cursorSkipsHolesAndLayersPeelInWorld2() throws Exception
  {
    play();
    start(1, 1); // level 2 of world 2: holes in the corners, two layers in row 6
    // Three downs reach row 7. From column 4 the lefts go to 3, 2 and 1, then skip the hole at
    // column 0 and, wrapping, the one at column 7, ending on 6.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals("(0,7) and (7,7) are holes", 6, number("cursorX"));
    assertEquals(7, number("cursorY"));
    assertEquals(2, flags()[2][6]);
    setBoard();
    // With (2,6) and (3,6) set to 5, swapping (1,5) down puts a 5 at (1,6) and lines up row 6,
    // columns 1 to 3.
    board()[1][5] = board()[2][6] = board()[3][6] = 5;
    swap(1, 5, Phone.DOWN);
    // (1,6) has a single layer, so it turns gold at once, while its two-layer neighbours only lose
    // one layer.
    assertTrue((flags()[1][6] & 0x80) != 0);
    assertEquals("one layer peeled, not gold yet", 1, flags()[2][6]);
    assertEquals(1, flags()[3][6]);
  }

  @Test
  public void world4TurnsCellsSilverThenGoldAndWorld3HasCursedJewels() throws Exception
  {
    play();
    // World 4, level 1.
    start(0, 3);
    setBoard();
    matchRow7();
    // A first match on (1,7) sets only 0x20.
    assertEquals("silver", 0x20, flags()[1][7] & 0xa0);
    // The board is laid out again because the match and refill changed it. setBoard leaves
    // cellFlags alone, so the silver bit stays.
    setBoard();
    matchRow7();
    assertEquals("gold", 0xa0, flags()[1][7] & 0xa0);

    // World 3, level 1.
    start(0, 2);
    // With buriedCount at 30, at least one of 500 draws must come out as colour 10.
    Phone.set(level, "buriedCount", 30);
    boolean cursed = false;
    for (int i = 0; i < 500; i++)
      cursed |= (Byte) Phone.call(level, "randomColor") == 10;
    assertTrue(cursed);
  }

  @Test
  public void completingLevelsGivesBonusRelicNextLevelAndNextWorld() throws Exception
  {
    play();
    // 49990 + 153 = 50143 passes 50000, which is where the extra life checked below comes from.
    Phone.set(level, "score", 49990);
    completeLevel();
    assertEquals(-3, phone.levelState());
    int bonus = number("timeBonus");
    assertTrue(bonus > 0);
    assertEquals(49990 + 153 + bonus, Phone.get(level, "score"));
    assertEquals("extra life", 6, number("livesLeft"));
    // The first fire moves from the bonus screen (-3) to the relic (-5). The second starts the
    // next level, and SaveStore records it as level index 1.
    phone.press(Phone.FIRE);
    assertEquals("relic", -5, phone.levelState());
    phone.press(Phone.FIRE);
    phone.settle();
    assertEquals(1, number("levelIndex"));
    assertEquals(1, Phone.call(phone.cls("SaveStore"), "getLevel"));

    // Index 24 is level 25. Completing it leads through the world story to world index 1, level
    // index 0.
    Phone.set(level, "levelIndex", 24);
    completeLevel();
    phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals("world story", -1, phone.levelState());
    assertEquals(69, number("pendingMenu"));
    phone.press(Phone.FIRE);
    phone.settle();
    assertEquals(1, number("worldIndex"));
    assertEquals(0, number("levelIndex"));
  }

  @Test
  public void losingOffersToSkipAfterThreeLosses() throws Exception
  {
    play();
    for (int loss = 1; loss <= 3; loss++)
    {
      // One frame and a short sleep put the field writes between frames.
      phone.frame();
      Thread.sleep(20);
      Phone.set(level, "timeLeft", 1);
      phone.tap(Phone.FIRE); // the time runs out on the frame that takes the key: one life, no pick
      // -4 is the loss screen. Each loss takes one of the 5 lives.
      phone.waitFor(() -> phone.levelState() == -4, 2000);
      assertEquals(5 - loss, number("livesLeft"));
      phone.press(Phone.FIRE);
    }
    assertEquals("skip offer", 22, phone.titleState());
    // Down then fire picks No.
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.settle();
    assertEquals("No plays it again", 0, number("levelIndex"));

    // With three lives and no time left, a fourth loss comes at once. Yes then goes to the relic:
    // 3, minus 1 for the loss, minus 1 for the skip, leaves 1.
    Phone.set(level, "livesLeft", 3);
    Phone.set(level, "timeLeft", 0);
    phone.waitFor(() -> phone.levelState() == -4, 2000);
    phone.press(Phone.FIRE);
    assertEquals(22, phone.titleState());
    phone.press(Phone.FIRE);
    assertEquals(-5, phone.levelState());
    assertEquals("Yes costs a life", 1, number("livesLeft"));
    phone.press(Phone.FIRE);
    phone.settle();
    assertEquals(1, number("levelIndex"));
  }

  @Test
  public void gameOverPutsTheScoreInTheHighScores() throws Exception
  {
    play();
    // With one life left, this loss ends the game.
    Phone.set(level, "livesLeft", 1);
    Phone.set(level, "score", 5500);
    Phone.set(level, "timeLeft", 0);
    phone.waitFor(() -> phone.levelState() == -4, 2000);
    phone.press(Phone.FIRE);
    assertEquals(-1, phone.levelState());
    assertEquals(74, number("pendingMenu"));
    phone.press(Phone.FIRE);
    assertEquals(0, phone.canvasState());
    assertEquals(1, phone.titleState());
    Object scores = Phone.get(phone.titleScreen(), "highScores");
    // The defaults run 10000, 9000, 8000, 7000, 6000, 5000, ..., so 5500 lands at index 5, below
    // 6000.
    assertEquals(5500, ((int[]) Phone.get(scores, "scores"))[5]);
    assertEquals(23, ((byte[][]) Phone.get(scores, "names"))[5][0]); // A
    assertFalse((Boolean) Phone.call(phone.cls("SaveStore"), "isGameSaved"));
  }

  @Test
  public void pauseResumesAndPoundSwitchesSound() throws Exception
  {
    play();
    // Left soft pauses (-2) and fire resumes. Two left softs pause and then unpause.
    phone.press(Phone.LEFT_SOFT);
    assertEquals(-2, phone.levelState());
    phone.press(Phone.FIRE);
    assertEquals(0, phone.levelState());
    phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
    assertEquals(0, phone.levelState());
    Object sound = Phone.get(phone.cls("GameCanvas"), "sound");
    // Pound turns sound off and clears option 1 in SaveStore. A second press turns it back on.
    phone.press(Phone.POUND);
    assertFalse((Boolean) Phone.get(sound, "enabled"));
    assertFalse((Boolean) Phone.call(phone.cls("SaveStore"), "hasOption", 1));
    phone.press(Phone.POUND);
    assertTrue((Boolean) Phone.get(sound, "enabled"));
  }

  @Test
  public void backSavesAndContinueRestoresTheBoard() throws Exception
  {
    play();
    setBoard();
    matchRow7();
    byte[][] board = Phone.copy(board()), flags = Phone.copy(flags());
    int score = (Integer) Phone.get(level, "score");
    // Right soft saves the game and goes back to the main menu.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, phone.titleState());
    int time = number("timeLeft");

    phone.start(); // a restart keeps the record stores
    phone.menu();
    level = phone.level();
    // 5 is Continue. The two fires then resume the saved game.
    TitleScreenTest.choose(phone, 5);
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.settle();
    assertArrayEquals(board, board());
    assertArrayEquals(flags, flags());
    assertEquals(score, Phone.get(level, "score"));
    // Five lives: the new game's count, which a match does not change.
    assertEquals(5, number("livesLeft"));
    // The restored time is at most the saved time and within 50 of it.
    assertTrue(number("timeLeft") <= time && number("timeLeft") > time - 50);
  }

  @Test
  public void interruptionSavesAndShowsTheHighScores() throws Exception
  {
    play();
    Object canvas = Phone.get(phone.cls("GameCanvas"), "instance");
    javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.midlet);
    // Showing another screen makes the game save and set exitRequested.
    display.setCurrent(new javax.microedition.lcdui.Form("Call"));
    phone.waitFor(() -> (Boolean) Phone.get(level, "exitRequested"), 2000);
    assertTrue((Boolean) Phone.call(phone.cls("SaveStore"), "isGameSaved"));
    display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
    // Coming back to the canvas shows title state 24, the high scores. Right soft leaves it for
    // the main menu.
    phone.waitFor(() -> phone.titleState() == 24, 2000);
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, phone.titleState());
  }

  @Test
  public void cheatsCompleteFreezeAndEndTheLevel() throws Exception
  {
    play("Cheats: on");
    // 9 freezes the clock and a second 9 frees it again. 0 then ends the level as a loss, with the
    // no-moves image.
    phone.digit(9);
    int time = number("timeLeft");
    phone.frames(3);
    assertEquals("frozen", time, number("timeLeft"));
    phone.digit(9);
    phone.frames(2);
    assertTrue(number("timeLeft") < time);
    phone.digit(0);
    phone.waitFor(() -> phone.levelState() == -4, 2000);
    assertSame(Phone.call(phone.cls("GameImages"), "getNoMoves"), Phone.get(phone.cls("LevelPlayer"), "lossImage"));
    phone.press(Phone.FIRE);
    phone.settle();
    // After that loss, star completes the level that follows, reaching -3.
    phone.press(Phone.STAR);
    phone.waitFor(() -> phone.levelState() == -3, 2000);
  }
}
