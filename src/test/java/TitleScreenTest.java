/*
 * Tests the title screen by pressing keys on a fresh phone in each test and reading TitleScreen's
 * static fields by reflection, such as state, the main menu's items and its cursor. choose presses
 * down until the wanted item is under the cursor, then fire. newGame, which LevelPlayerTest also
 * uses, goes from the main menu through slot 0 and the initials to the first story and the board.
 * Items are compared by number: choosing 4 starts Play Game, and 5, Continue, shows only once a
 * profile exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title screen's jobs, driven by the phone's keys. */
public class TitleScreenTest
{
  static int[] menu(Phone phone) throws Exception
  {
    // The menu's items in screen order; cursor indexes into this array.
    return (int[]) Phone.get(phone.cls("TitleScreen"), "menuItems");
  }

  static int cursor(Phone phone) throws Exception
  {
    return (Integer) Phone.get(phone.cls("TitleScreen"), "cursor");
  }

  static String initials(Phone phone) throws Exception
  {
    return Phone.get(phone.cls("TitleScreen"), "initialsBuffer").toString();
  }

  /** Main menu item at the cursor, pressed with fire. */
  static void choose(Phone phone, int item) throws Exception
  {
    // Down wraps past the last item, so an item in the menu is always reached.
    while (menu(phone)[cursor(phone)] != item)
      phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
  }

  /** Play Game in slot 0 with the initials typed on key 2: the first story, then the board. */
  static Phone newGame(Phone phone) throws Exception
  {
    // Fire on slot 0, then key 2 types one letter, and down plus fire confirm it.
    choose(phone, 4);
    phone.press(Phone.FIRE);
    phone.digit(2);
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(1, phone.canvasState());
    assertEquals(67, Phone.get(phone.level(), "pendingMenu"));
    phone.press(Phone.FIRE);
    assertEquals(0, phone.levelState());
    return phone;
  }

  @Test
  public void startShowsSplashesThenTitleThenMainMenu() throws Exception
  {
    Phone phone = new Phone();
    // State 0 right after start is the splash screens.
    assertEquals(0, phone.titleState());
    phone.menu();
    assertEquals(1, phone.titleState());
  }

  @Test
  public void mainMenuOffersContinueOnlyWithAProfileAndWraps() throws Exception
  {
    Phone phone = new Phone().menu();
    // No profile yet, so 5 is missing and there are seven items.
    assertArrayEquals(new int[] {4, 6, 7, 8, 49, 9, 10}, menu(phone));
    // Up from the top wraps to index 6, and down wraps back to 0.
    phone.press(Phone.UP);
    assertEquals(6, cursor(phone));
    phone.press(Phone.DOWN);
    assertEquals(0, cursor(phone));
    newGame(phone);
    // Back from the board leaves a profile, so 5 now appears at index 1.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, phone.titleState());
    assertArrayEquals(new int[] {4, 5, 6, 7, 8, 49, 9, 10}, menu(phone));
  }

  @Test
  public void newGameTakesInitialsByMultiTapAndSavesTheName() throws Exception
  {
    Phone phone = new Phone().menu();
    choose(phone, 4);
    // 17, then fire leads to 20, the initials entry.
    assertEquals(17, phone.titleState());
    phone.press(Phone.FIRE);
    assertEquals(20, phone.titleState());
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("refuses empty initials", 20, phone.titleState());
    phone.press(Phone.UP);
    // Two taps of 2 within the multi-tap time make B. Twelve frames let that letter settle, so the
    // next 2 starts a new letter, A, and 7 adds P.
    phone.digit(2);
    phone.digit(2);
    assertEquals("B", initials(phone));
    phone.frames(12);
    phone.digit(2);
    phone.digit(7);
    assertEquals("BAP", initials(phone));
    // Left deletes the last letter.
    phone.press(Phone.LEFT);
    assertEquals("BA", initials(phone));
    phone.press(Phone.DOWN, Phone.FIRE);
    byte[] name = ((byte[][]) Phone.call(phone.cls("SaveStore"), "getProfiles"))[0];
    assertEquals(24, name[0]); // B
    assertEquals(23, name[1]); // A
    // pendingMenu 67 with level state -1 is the first story, shown before level 1.
    assertEquals(67, Phone.get(phone.level(), "pendingMenu"));
    assertEquals(-1, phone.levelState());
    phone.press(Phone.FIRE);
    assertEquals(0, phone.levelState());
    assertEquals(0, Phone.get(phone.level(), "levelIndex"));
  }

  @Test
  public void usedSlotAsksToOverwrite() throws Exception
  {
    Phone phone = newGame(new Phone().menu());
    phone.press(Phone.RIGHT_SOFT);
    choose(phone, 4);
    phone.press(Phone.FIRE);
    // Slot 0 is in use, so fire on it leads to 16 instead of 17.
    assertEquals(16, phone.titleState());
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(17, phone.titleState());
    phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals(20, phone.titleState());
  }

  @Test
  public void continueResumesAndLevelSelectPlaysWithoutSaving() throws Exception
  {
    Phone phone = newGame(new Phone().menu());
    Object level = phone.level();
    Class<?> store = phone.cls("SaveStore");
    Phone.call(store, "recordBest", 1, 3); // progress: world 2, level 4
    // This is the value Back saves and Continue brings back.
    Phone.set(level, "levelIndex", 2);
    phone.press(Phone.RIGHT_SOFT);
    choose(phone, 5);
    phone.press(Phone.FIRE);
    // Fire on 5 leads to 18, and the next fire resumes level index 2.
    assertEquals(18, phone.titleState());
    phone.press(Phone.FIRE);
    phone.settle();
    assertEquals(2, Phone.get(level, "levelIndex"));

    phone.press(Phone.RIGHT_SOFT);
    choose(phone, 5);
    // Down and fire open Level Select (19), which starts at the recorded progress, shown from 1.
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(19, phone.titleState());
    assertEquals(2, Phone.get(phone.cls("TitleScreen"), "world"));
    assertEquals(4, Phone.get(phone.cls("TitleScreen"), "level"));
    phone.press(Phone.RIGHT);
    assertEquals("world wraps to 1", 1, Phone.get(phone.cls("TitleScreen"), "world"));
    // Down moves to the level row. Four lefts from 4 go 3, 2, 1, then wrap to 25.
    phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals("level wraps to 25 before the last world", 25, Phone.get(phone.cls("TitleScreen"), "level"));
    // Title world 1, level 25 become indexes 0 and 24. The game is played as a restored one, and
    // the saved level is left as it was.
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(0, phone.levelState());
    assertEquals(0, Phone.get(level, "worldIndex"));
    assertEquals(24, Phone.get(level, "levelIndex"));
    assertTrue((Boolean) Phone.get(level, "restored"));
    assertEquals("the saved game keeps its level", 2, Phone.call(store, "getLevel"));
  }

  @Test
  public void optionsSwitchSoundAndKeepItAfterARestart() throws Exception
  {
    Phone phone = new Phone().menu();
    // 6 is Options (13). Fire switches items[0] from 46 to 47 and turns sound off.
    choose(phone, 6);
    assertEquals(13, phone.titleState());
    int[] items = (int[]) Phone.get(phone.titleScreen(), "optionItems");
    assertEquals(46, items[0]);
    phone.press(Phone.FIRE);
    assertEquals(47, items[0]);
    Object sound = Phone.get(phone.cls("GameCanvas"), "sound");
    assertFalse((Boolean) Phone.get(sound, "enabled"));
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(1, phone.titleState());

    // A restart keeps the record stores, so sound stays off.
    phone.start();
    phone.menu();
    assertFalse((Boolean) Phone.get(Phone.get(phone.cls("GameCanvas"), "sound"), "enabled"));
    choose(phone, 6);
    items = (int[]) Phone.get(phone.titleScreen(), "optionItems");
    assertEquals(47, items[0]);
    // Fire turns sound back on and saves option 1.
    phone.press(Phone.FIRE);
    assertTrue((Boolean) Phone.call(phone.cls("SaveStore"), "hasOption", 1));
  }

  @Test
  public void howToPlayPagesForwardAndBack() throws Exception
  {
    Phone phone = new Phone().menu();
    // 7 is How to Play (3). Down and up turn the page.
    choose(phone, 7);
    assertEquals(3, phone.titleState());
    phone.press(Phone.DOWN);
    assertEquals(1, Phone.get(phone.cls("TitleScreen"), "helpPage"));
    phone.press(Phone.UP);
    assertEquals(0, Phone.get(phone.cls("TitleScreen"), "helpPage"));
    short[] pages = (short[]) Phone.get(phone.cls("TitleScreen"), "textOffsets");
    // The pages end at the first 0 offset. Fire on each page but the last turns the page; the
    // final fire returns to the menu.
    for (int page = 0; pages[page + 1] != 0; page++)
      phone.press(Phone.FIRE);
    assertEquals(3, phone.titleState());
    phone.press(Phone.FIRE);
    assertEquals(1, phone.titleState());
  }

  @Test
  public void highScoresAndReloadScoresScrollTheTen() throws Exception
  {
    Phone phone = new Phone().menu();
    // Both 8 and 49 show the ten scores (4), and scrollY falls frame by frame.
    for (int item : new int[] {8, 49})
    {
      choose(phone, item);
      assertEquals(4, phone.titleState());
      Object scores = Phone.get(phone.titleScreen(), "highScores");
      assertEquals(10, ((int[]) Phone.get(scores, "scores")).length);
      assertEquals(10000, ((int[]) Phone.get(scores, "scores"))[0]);
      byte[] name = ((byte[][]) Phone.get(scores, "names"))[9];
      assertEquals(32, name[0]); // J of the default name, text 77
      int top = (Integer) Phone.get(phone.titleScreen(), "scrollY");
      phone.frames(3);
      assertTrue(top > (Integer) Phone.get(phone.titleScreen(), "scrollY"));
      phone.press(Phone.FIRE);
      assertEquals(1, phone.titleState());
    }
  }

  @Test
  public void lobbyLoadsHighScoresThroughItsThread() throws Exception
  {
    // With the lobby attribute, 8 starts a loader thread. Joining it shows scrollY set above 150.
    Phone phone = new Phone("PCS-Game-Lobby-URI: http://localhost/lobby").menu();
    choose(phone, 8);
    phone.waitFor(() -> phone.titleState() == 4, 2000);
    Thread loader = (Thread) Phone.get(phone.cls("TitleScreen"), "loader");
    loader.join(2000);
    assertTrue("set by the loader", (Integer) Phone.get(phone.titleScreen(), "scrollY") > 150);
    phone.press(Phone.FIRE);
    assertEquals(1, phone.titleState());
  }

  @Test
  public void aboutScrollsTheCreditsWithTheVersion() throws Exception
  {
    Phone phone = new Phone().menu();
    // 9 is About (2). Text 12's glyphs carry the version as 1, 10, 0, 10, 0.
    choose(phone, 9);
    assertEquals(2, phone.titleState());
    phone.frames(3);
    Object font = Phone.get(phone.cls("GameCanvas"), "font");
    byte[] text = (byte[]) Phone.call(font, "getGlyphs", 12);
    String codes = new String(text, "ISO-8859-1");
    assertTrue("1.0.0 in place of the placeholders", codes.contains(new String(new byte[] {14, 10, 13, 10, 13}, "ISO-8859-1")));
    assertTrue((Integer) Phone.get(phone.titleScreen(), "scrollY") < 208);
    phone.press(Phone.FIRE);
    assertEquals(1, phone.titleState());
  }

  @Test
  public void exitAsksThenEndsTheMidlet() throws Exception
  {
    Phone phone = new Phone().menu();
    // 10 is Exit (15). Down and fire go back to the menu, while fire alone ends the game thread
    // and the MIDlet.
    choose(phone, 10);
    assertEquals(15, phone.titleState());
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(1, phone.titleState());
    choose(phone, 10);
    phone.tap(Phone.FIRE);
    Object canvas = Phone.get(phone.cls("GameCanvas"), "instance");
    phone.waitFor(() -> (Boolean) Phone.get(canvas, "threadDone"), 3000);
    phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet, 3000);
    assertNotSame(phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}
