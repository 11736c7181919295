/*
 * Opens resources as in-memory streams and caches images by path and Graphics objects by image, so
 * repeated requests return the same instance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceCache
{

  private static Hashtable graphicsCache;

  public static Hashtable imageCache;

  static
  {
    graphicsCache = new Hashtable<>();
    imageCache = new Hashtable<>();
  }

  public static final InputStream openStream(Class cl, String name)
  {
    // The class argument is not used; the whole resource is read into memory before the stream is
    // made.
    byte[] data = ResourceLoader.readResource(name);
    return new ByteArrayStream(data);
  }

  public static final Graphics getGraphics(Image img)
  {
    Graphics g;
    // Every caller asking for the same image shares one Graphics, including its clip.
    if (graphicsCache.containsKey(img))
    {
      g = (Graphics) graphicsCache.get(img);
      return g;
    } else
    {
      g = img.getGraphics();
      graphicsCache.put(img, g);
      return g;
    }
  }

  /**
   * Synchronized so two threads loading one path create and store a single image.
   */
  public static final synchronized Image loadImage(String path) throws IOException
  {
    Image image;
    if (imageCache.containsKey(path))
    {
      image = (Image) imageCache.get(path);
    } else
    {
      image = Image.createImage(path);
      imageCache.put(path, image);
    }
    return image;
  }

  public static final Image createImage(int width, int height) throws IOException
  {
    return Image.createImage(width, height);
  }
}
