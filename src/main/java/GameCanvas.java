/*
 * Runs the game on its own thread: each frame updates either the title screen (state 0) or the
 * level (state 1), renders into an off-screen image, then repaints, which copies that image to the
 * display. The constructor builds the back buffer, fonts, title screen, key input and sound; start
 * launches the loop, which sleeps to hold about 83 ms per frame. Pausing, hiding and exiting are
 * flagged from platform callbacks and acted on inside the loop, which at exit stops sound and
 * tells the MIDlet it is destroyed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas and game loop.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

  /** Game loop thread. */
  public Thread gameThread;

  /**
   * Screen size.
   */
  public static int screenWidth;

  public static int screenHeight;

  /**
   * Graphics of the back buffer.
   */
  public static Graphics graphics;

  /**
   * All drawing goes here through graphics; paintFrame copies it to the screen.
   */
  private static Image backBuffer;

  /**
   * Random for game logic.
   */
  public static Random random = new Random(System.currentTimeMillis());

  /**
   * The MIDlet.
   */
  public static JewelQuestdbi midlet;

  /** Fonts. */
  public static BitmapFont font;
  public static BitmapFont smallFont;
  /** The title screen and the level being played. */
  public static LevelPlayer levelPlayer;
  public static TitleScreen titleScreen;
  /** Keys. */
  public static KeyInput controller;
  public static GameCanvas instance;
  /** Flags. */
  private static boolean stopped = false;

  private boolean shown;

  /**
   * While set, the loop skips update, render and repaint but still handles pause requests and
   * exit; showNotify clears it.
   */
  private boolean paused;

  private boolean hideRequested;

  /**
   * Set by pause so that levelPlayer.pauseGame and the key clear run on the loop thread, once per
   * pause.
   */
  private boolean pauseRequested;

  /**
   * These two are volatile so the thread spinning in destroy and the loop thread see each other's
   * writes.
   */
  private volatile boolean threadDone;

  private volatile boolean exitFlag;

  /**
   * 0 is the title screen and 1 a level; update and render do nothing for other values.
   */
  public static byte state;

  /** Last time captured so we can calculate sleep time. */
  public static long lastFrameTime;

  public static SoundPlayer sound;

  /**
   * Read only when a level exits, where pendingAlternate is checked before this flag and each is
   * cleared when used.
   */
  public static boolean pendingLevelStart;

  public static boolean pendingAlternate;

  public GameCanvas(JewelQuestdbi m)
  {
    shown = false;

    paused = false;
    hideRequested = false;
    pauseRequested = false;
    threadDone = false;
    exitFlag = false;

    try
    {
      // the reported size is queried but a fixed size is used
      this.getWidth();
      screenWidth = 208;
      this.getHeight();
      screenHeight = 208;
      instance = this;
      pendingLevelStart = false;

      backBuffer = ResourceCache.createImage(screenWidth, screenHeight);
      graphics = ResourceCache.getGraphics(backBuffer);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      midlet = m;

      font = new BitmapFont("/pics/fnt1.png", "/fnt1.font", "/fnt1.def");
      font.loadData("/data/en.dat");
      // IOExceptions are caught inside the BitmapFont constructor, so this fallback to the main
      // font covers other failures; copyFrom makes the small font draw the main font's string
      // table.
      try
      {
        smallFont = new BitmapFont("/pics/numbers.png", "/numbers.font", "/fnt1.def");
        smallFont.copyFrom(font);
      } catch (Exception ex)
      {
        smallFont = font;
      }

      titleScreen = new TitleScreen();
      titleScreen.reset();
      setStateMenu();

      // Created here but started only by start.
      gameThread = new Thread(this);
      controller = new KeyInput(this);

      sound = GameImages.getSounds();

      // Sound starts on or off according to the saved option.
      if (SaveStore.hasOption(TitleScreen.OPTION_SOUND))
        sound.setEnabled(true);
      else
        sound.setEnabled(false);

      SaveStore.selectProfile(-1);
    } catch (Throwable th)
    {
      // Rethrows the original throwable unchanged, so a checked exception escapes without a
      // wrapper.
      throw sneakyThrow(th);
    }
  }

  public static final void initLevelPlayer()
  {
    levelPlayer = new LevelPlayer();
  }

  /**
   * Main game loop.
   */
  public final void run()
  {
    stopped = false;
    while (!stopped)
    {
      if (!paused)
      {
        update();
        render();

        // Checked again because hideNotify can pause from another thread during update or render,
        // and then nothing is repainted.
        if (!paused)
        {
          this.repaint();
          this.serviceRepaints();
        }
      }

      if (pauseRequested)
      {
        pauseRequested = false;
        if (levelPlayer != null)
          levelPlayer.pauseGame();
        controller.clearKeys();
      }

      // The loop ends only after this iteration's sleep.
      if (exitFlag)
        stopped = true;
      sleepFrame(83); // ~12 FPS
    }

    // Sound stops and threadDone is set before notifyDestroyed, which releases the spin in
    // destroy.
    sound.stopPlayback();

    threadDone = true;

    midlet.notifyDestroyed();
  }

  /**
   * Synchronized with render, so the copy never happens while a frame is being drawn.
   */
  public final synchronized void paintFrame(Graphics g)
  {
    // copies the back buffer to the screen
    if (!paused)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static final void drawImage(Image img, int x, int y)
  {
    graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final void setClip(int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);
  }

  public final void hideNotify()
  {
    hideRequested = true;
    if (sound != null)
      sound.stopPlayback();
    pause();
  }

  /**
   * Resets the frame timer and resumes the loop.
   */
  public final void showNotify()
  {
    lastFrameTime = System.currentTimeMillis();

    shown = true;
    paused = false;
  }

  public final void handleKey(int key)
  {
    controller.keyPressed(key);
  }

  /**
   * Starts the thread only before the first showNotify, since shown stays true afterwards and a
   * Thread cannot be started twice.
   */
  public final void start()
  {
    controller.clearKeys();

    if (!paused && !shown)
    {
      gameThread.start();
    }
  }

  public final void pause()
  {
    if (!paused)
    {
      paused = true;
      pauseRequested = true;
    }
  }

  /**
   * Blocks, yielding, until run has finished its last iteration.
   */
  public final void destroy()
  {
    pause();
    exitFlag = true;
    while (!threadDone)
      Thread.yield();
    gameThread = null;
  }

  public static final void requestExit()
  {
    instance.pauseRequested = true;
    instance.exitFlag = true;
  }

  /**
   * Game logic.
   */
  private void update()
  {
    lastFrameTime = System.currentTimeMillis();
    switch (state)
    {
      // Leaving a level returns to the menu and picks the title-screen state: a hide while playing
      // wins, then pendingAlternate, then pendingLevelStart, else the main menu.
      case 1:
        levelPlayer.processInput();

        if (levelPlayer.exitRequested)
        {
          levelPlayer.exitRequested = false;
          setStateMenu();

          if (hideRequested)
          {
            hideRequested = false;
            TitleScreen.setState(TitleScreen.TS_MAIN_MENU);
            TitleScreen.setState(TitleScreen.TS_HIGHSCORES);
          } else if (pendingAlternate)
          {
            pendingAlternate = false;
            TitleScreen.setState(TitleScreen.TS_LOAD_GAME_CONFIRM);
          } else if (pendingLevelStart)
          {
            pendingLevelStart = false;
            TitleScreen.setState(TitleScreen.TS_MAIN_MENU);
            titleScreen.submitEntry();
          } else
          {
            TitleScreen.setState(TitleScreen.TS_MAIN_MENU);
          }
          // The full-screen clip is restored for the title screen, which draws through the same
          // graphics.
          graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        break;

      case 0:
        if (hideRequested)
        {
          hideRequested = false;
          TitleScreen.setState(TitleScreen.TS_HIGHSCORES);
        }
        titleScreen.update();

        if (titleScreen.switching)
        {
          titleScreen.switching = false;
          sound.stopPlayback();
          GameCanvas.setStateGame();
        }
        break;

      default:
        break;
    }

    // Keys are cleared every frame, so each press is seen by only one update.
    controller.clearKeys();
  }

  /**
   * Sleeps for whatever is left of delay since lastFrameTime, which update sets at frame start: a
   * frame taking 30 ms sleeps 53 ms of 83. While paused, update does not refresh it, so the loop
   * stops sleeping once the time has passed, until showNotify resets it.
   */
  private void sleepFrame(int delay)
  {
    try
    {
      int remaining;
      if ((remaining = (int) (delay - (System.currentTimeMillis() - lastFrameTime))) > 0)
        Thread.sleep(remaining);
    } catch (InterruptedException ste)
    {
      Log.logException(ste);
    }
  }

  /**
   * Render game.
   */
  private synchronized void render()
  {
    switch (state)
    {
      case 0:
        titleScreen.paint();
        return;

      case 1:
        levelPlayer.updateFrame();
        break;
    }
  }

  public static final void setStateGame()
  {
    state = 1;
  }

  public static final void setStateMenu()
  {
    state = 0;
  }


  public final void paint(Graphics g)
  {
    // paintFrame replaces this clip with the 208-square one whenever it draws.
    g.setClip(0, 0, 176, 208);
    paintFrame(g);
  }

  /**
   * Maps device key codes to the game's key codes.
   *
   * @param keyCode
   */
  public final void keyPressed(int keyCode)
  {
    // Three codes are remapped, for example -5 becomes -10; all others pass through unchanged.
    switch (keyCode)
    {
      case -5:
        keyCode = -10;
        break;
      case -8:
        keyCode = -4;
        break;
      case -50:
        keyCode = -3;
        break;
    }
    handleKey(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
  }

  /** Rethrows any throwable without wrapping it. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The unchecked cast lets any throwable leave without a throws clause, and the
    // RuntimeException return type lets callers write throw so the compiler sees the path end.
    throw (T) thrown;
  }

}
