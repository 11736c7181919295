/*
 * Reads bytes from the slice of an array that starts at offset and runs for length bytes, with
 * mark and reset support. position is an absolute index into buffer, so every limit is checked
 * against offset + length.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ByteArrayStream extends InputStream
{

  public byte[] buffer;
  public int offset;
  public int length;
  public int position;
  public int markPosition;


  public final int available() throws IOException
  {
    // Bytes left before the end of the slice.
    return length - (position - offset);
  }

  public final void close() throws IOException
  {
    // Drops the array reference so its memory can be reclaimed.
    buffer = null;
    System.gc();
  }

  /**
   * readLimit is ignored; the mark holds until replaced, and reset before any mark returns to
   * offset.
   */
  public final synchronized void mark(int readLimit)
  {
    markPosition = position;
  }

  public final boolean markSupported()
  {
    return true;
  }

  public final int read() throws IOException
  {
    int value;
    if (!isEof())
    {
      position++;
      // Masked to 0–255, as InputStream requires for single-byte reads.
      value = buffer[position - 1] & 0xff;
    } else
      value = -1;
    return value;
  }

  public final int read(byte[] bs, int off, int len) throws IOException
  {
    int count = 0;
    for (int k = 0; k < len && !isEof(); k++)
    {
      bs[off + k] = buffer[position++];
      count++;
    }
    // Gives -1 only when nothing was copied at the end; hitting the end partway returns the short
    // count.
    if (isEof() && count == 0)
      return -1;
    return count;
  }

  public final int read(byte[] bs) throws IOException
  {
    return read(bs, 0, bs.length);
  }

  public final synchronized void reset() throws IOException
  {
    position = markPosition;
  }

  public final long skip(long n) throws IOException
  {
    // Skips past the end are clamped: with 10 bytes left, n = 25 moves to the end and returns 10.
    if (position + n > offset + length)
    {
      long skipped = offset + length - position;
      position = offset + length;
      return skipped;
    } else
    {
      position = (int) (position + n);
      return n;
    }
  }

  private boolean isEof()
  {
    if (position >= offset + length)
      return true;
    return false;
  }

  public ByteArrayStream(byte[] data)
  {
    this(data, 0, data.length);
  }

  public ByteArrayStream(byte[] buf, int off, int len)
  {
    buffer = buf;
    offset = off;
    length = len;
    position = off;
    markPosition = off;
  }
}
