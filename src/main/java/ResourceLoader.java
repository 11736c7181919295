/*
 * Reads a named resource into a byte array in 1024-byte chunks, returning null when it cannot be
 * found or reading fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader
{

  public static final byte[] readResource(String resName)
  {
    byte[] data = null;
    InputStream input;
    // Looked up through the current thread's class, so names beginning with '/' are absolute on
    // the classpath.
    if ((input = Thread.currentThread().getClass().getResourceAsStream(resName)) != null)
      try
      {
        byte[] chunk = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while ((count = input.read(chunk)) > 0)
          out.write(chunk, 0, count);
        data = out.toByteArray();
        out.close();
      } catch (IOException ex)
      {
        ex.printStackTrace();
      } finally
      {
        try
        {
          input.close();
        } catch (IOException ex)
        {
        }
      }
    return data;
  }
}
