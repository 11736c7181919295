/*
 * Runs the game as a MIDlet: the constructor turns application properties into static flags and
 * builds one game canvas, startApp starts and shows it, and destroyApp releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class JewelQuestdbi extends MIDlet
{
  /** The one and only game canvas. */
  private GameCanvas gameCanvas;

  /** Display. */
  private Display display;

  public boolean started = false;
  public static String version;

  public static boolean lobbyEnabled;

  public static boolean cheatsEnabled;

  public JewelQuestdbi()
  {
    version = getAppProperty("MIDlet-Version");
    lobbyEnabled = getAppProperty("PCS-Game-Lobby-URI") != null;
    cheatsEnabled = getAppProperty("Cheats") != null;
    // AppConfig is set up only when a lobby URI property exists, so otherwise its language stays
    // empty.
    if (lobbyEnabled)
      AppConfig.init(this);
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(this);
  }

  public final void startApp() throws MIDletStateChangeException
  {
    // startApp can be called again after a pause, and this flag keeps the canvas from starting
    // twice.
    if (started)
      return;
    started = true;
    gameCanvas.start();

    display.setCurrent(gameCanvas);
    gameCanvas.showNotify();
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean param)
  {
    if (gameCanvas != null)
    {
      gameCanvas.destroy();
      gameCanvas = null;
    }
  }
}
