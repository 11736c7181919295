import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator headless, with record stores in memory,
 * running JewelQuestdbi through its own MIDlet class loader. The game's objects are
 * reached by reflection through that loader.
 */
final class Phone
{
  static final ButtonName FIRE = ButtonName.SELECT, UP = ButtonName.UP, DOWN = ButtonName.DOWN, LEFT = ButtonName.LEFT,
      RIGHT = ButtonName.RIGHT, LEFT_SOFT = ButtonName.SOFT1, RIGHT_SOFT = ButtonName.SOFT2, STAR = ButtonName.KEY_STAR,
      POUND = ButtonName.KEY_POUND;

  private final Common emulator;
  MIDlet midlet;

  /** Starts the MIDlet with the built JAD's attributes and any extra JAD lines. */
  Phone(String... jadLines) throws Exception
  {
    // The built JAD, plus the test's own lines, goes in a temp file under target.
    List<String> lines = new ArrayList<>(Files.readAllLines(new File("target/JewelQuest.jad").toPath()));
    lines.addAll(Arrays.asList(jadLines));
    File jad = File.createTempFile("test", ".jad", new File("target"));
    jad.deleteOnExit();
    Files.write(jad.toPath(), lines);
    // MIDletBridge keeps the current MIDlet in a static, so the MIDlet of the last test in this
    // JVM is still there.
    if (MIDletBridge.getMIDletAccess() != null)
      try
      {
        MIDletBridge.getMIDletAccess().destroyApp(true); // the last test's phone
      } catch (ConcurrentModificationException e)
      {
        // its game thread, once ended, calls notifyDestroyed, and MicroEmulator drops the same context there
      }
    // Headless is used only for its emulator field.
    emulator = (Common) get(new Headless(), "emulator");
    // The record stores are kept in memory and the screen is 208 x 208. The classes come from
    // target/classes, and the last argument is the MIDlet class.
    emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "208", "208",
        "--appclasspath", "target/classes", "--propertiesjad", jad.getPath(), "JewelQuestdbi")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    start();
  }

  /** Starts the MIDlet again on the same phone, with the same record stores. */
  void start()
  {
    emulator.initMIDlet(true);
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  /** Starts it and lets the splash screens pass to the "press fire" title. */
  Phone title() throws Exception
  {
    // The splash screens take a while; 20 s is allowed.
    waitFor(() -> titleState() == 21, 20000);
    return this;
  }

  /** From the "press fire" title to the main menu. */
  Phone menu() throws Exception
  {
    title();
    press(FIRE);
    assertTrue(titleState() == 1);
    return this;
  }

  int titleState() throws Exception
  {
    return (Integer) get(cls("TitleScreen"), "state");
  }

  /** GameCanvas' state: 0 the title, 1 the game. */
  int canvasState() throws Exception
  {
    return (Byte) get(cls("GameCanvas"), "state");
  }

  Object level() throws Exception
  {
    return get(cls("GameCanvas"), "levelPlayer");
  }

  int levelState() throws Exception
  {
    return (Integer) get(level(), "state");
  }

  /** Waits until the board takes keys again. */
  void settle() throws Exception
  {
    // Returns once the state is 0 or negative. A positive state, such as 1 with a jewel picked,
    // times out after 5 s.
    waitFor(() -> levelState() <= 0, 5000);
  }

  /** The title screen object. */
  Object titleScreen() throws Exception
  {
    return get(cls("GameCanvas"), "titleScreen");
  }

  /** A copy of a board, row arrays and all. */
  static byte[][] copy(byte[][] board)
  {
    // clone of a 2D array copies only the outer array, so each column is cloned too.
    byte[][] copy = board.clone();
    for (int c = 0; c < copy.length; c++)
      copy[c] = copy[c].clone();
    return copy;
  }

  Class<?> cls(String name) throws Exception
  {
    // Through the MIDlet's loader, so the statics read are those of the running game. A class from
    // another loader is a separate class with its own static fields.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  /** Presses and releases a key as the phone's keypad does, between two frames of the game loop. */
  void press(ButtonName... keys) throws Exception
  {
    for (ButtonName key : keys)
    {
      tap(key);
      // The loop takes the key on one frame and acts on it by the next.
      frame();
      frame();
    }
  }

  /** Presses a key without waiting for the game to take it. */
  void tap(ButtonName key) throws Exception
  {
    // Starting just after a frame keeps press and release from being split by a frame.
    frame();
    Thread.sleep(20);
    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    J2SEButton button = J2SEDeviceButtonsHelper.getButton(key);
    input.buttonPressed(button, '\0');
    input.buttonReleased(button, '\0');
  }

  /** Types a digit key. */
  void digit(int d) throws Exception
  {
    // Only 0 to 9: other values have no KEY_NUM field and throw.
    press((ButtonName) ButtonName.class.getField("KEY_NUM" + d).get(null));
  }

  /** Waits for the game loop's next frame. */
  void frame() throws Exception
  {
    // lastFrameTime changes each frame. This waits up to 300 x 5 ms = 1.5 s before it takes the
    // loop as stopped.
    Object start = get(cls("GameCanvas"), "lastFrameTime");
    for (int i = 0; i < 300 && start.equals(get(cls("GameCanvas"), "lastFrameTime")); i++)
      Thread.sleep(5);
    if (start.equals(get(cls("GameCanvas"), "lastFrameTime")))
      fail("the game loop stopped");
  }

  void frames(int n) throws Exception
  {
    for (int i = 0; i < n; i++)
      frame();
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  void waitFor(Check check, int millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    // The check runs at least once and is polled every 20 ms.
    while (!check.ok())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      Thread.sleep(20);
    }
  }

  /** A field of an object, or a static field of a class. */
  static Object get(Object target, String name) throws Exception
  {
    // getDeclaredField looks only at the class itself, so inherited fields are not found.
    return field(target, name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target, name).set(target, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    // The first declared method with this name and argument count is taken; invoke unboxes the
    // arguments.
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Object target, String name) throws Exception
  {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
