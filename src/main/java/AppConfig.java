/*
 * Keeps the running MIDlet and a trimmed language code taken from its UNITYLANGUAGE property.
 */
import javax.microedition.midlet.MIDlet;

public final class AppConfig
{

  public static MIDlet midlet;
  /** Language code from the UNITYLANGUAGE application property. */
  public static String language = "";

  /**
   * Initialize configuration. 
   */
  public static final void init(MIDlet app)
  {
    AppConfig.midlet = app;
    AppConfig.language = AppConfig.midlet.getAppProperty("UNITYLANGUAGE");
    // An absent property gives null, which becomes an empty string so readers never see null.
    if (language != null)
      AppConfig.language = AppConfig.language.trim();
    else
      AppConfig.language = "";
  }
}
