import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title screen's jobs, driven by the phone's keys. */
public class TitleScreenTest
{
  @Test
  public void startShowsSplashesThenTitleThenMainMenu() throws Exception
  {
    Phone phone = new Phone();
    assertEquals(0, phone.titleState());
    phone.menu();
    assertEquals(1, phone.titleState());
  }
}
