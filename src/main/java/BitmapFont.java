/*
 * Draws text from one font image by clipping a cell around each glyph, placing it with per-glyph x
 * offsets, widths and advances read from a font definition resource. Text is held as byte codes: 0
 * ends a string, 1 breaks a line, 2 is a space, and 4 upward selects glyph code minus 4; charMap
 * turns characters into these codes. loadData fills a table of pre-encoded strings, addressed by
 * id through glyphOffsets, which the id-based drawing and measuring methods walk until a
 * terminator. The constructor runs first, and loadData or copyFrom must run before any id-based
 * call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Decimal place values for writeNumber, largest first; seven places cap printable magnitudes at
   * 9,999,999.
   */
  private static final int[] digitPlaces = new int[]
  {
    1000000, 100000, 10000, 1000, 100, 10, 1
  };
  public byte[] glyphData;
  public short[] glyphOffsets;
  private Image image;
  /**
   * Per-glyph tables indexed by code minus 4: xOffsets locate the glyph in the image, widths size
   * its clip cell, and advances move the pen after it.
   */
  private short[] xOffsets;
  private byte[] widths;
  private byte[] advances;
  private byte yOffset;
  /**
   * Glyph code of the digit zero; writeNumber adds each digit to it, so the ten digit codes must
   * be consecutive.
   */
  private byte digitBase;
  public byte spaceWidth;
  public byte lineHeight;
  /**
   * Indexed by character value, so only characters below 256 can be encoded; unmapped characters
   * give 0, the terminator.
   */
  public byte[] charMap = new byte[256];
  private byte[] reverseCharMap = new byte[255];
  /**
   * Scratch space shared by measureString and drawCentered; their text must be at most 49
   * characters to leave room for the terminator.
   */
  private byte[] buffer = new byte[50];

  public BitmapFont(String imgResource, String fontDef, String charMap)
  {
    try
    {
      this.image = GameImages.loadImage(imgResource);
      DataInputStream input = new DataInputStream(ResourceCache.openStream(this.getClass(), fontDef));
      // Header bytes in order: glyph count, y offset, widths length, line height, advances length,
      // space width, digit base, then one skipped byte.
      int charCount = input.readByte();
      this.xOffsets = new short[charCount];
      this.yOffset = input.readByte();
      this.widths = new byte[input.readByte()];
      this.lineHeight = input.readByte();
      byte advCount;
      // An advances length of 0 makes advances share the widths array, so each glyph then advances
      // by exactly its width.
      if ((advCount = input.readByte()) == 0)
        this.advances = this.widths;
      else
        this.advances = new byte[advCount];
      this.spaceWidth = input.readByte();
      this.digitBase = input.readByte();
      input.skipBytes(1);
      int i;
      for (i = 0; i < this.xOffsets.length; ++i)
        this.xOffsets[i] = input.readShort();
      input.readFully(this.widths);
      if (advCount != 0)
        input.readFully(this.advances);
      input.close();
      DataInputStream mapInput = new DataInputStream(ResourceCache.openStream(this.getClass(), charMap));
      // Codes are handed out in file order from 4, so the n-th byte of the map file, counting from
      // 0, becomes code n+4; a map file holding A then B gives A code 4 and B code 5, and a
      // character listed twice keeps its later code.
      final int mapOffset = 4 /* first glyph code */;
      // Space and line break get fixed codes 2 and 1 apart from the map file; a space listed in
      // the file would overwrite its code.
      this.charMap[' '] = 2 /* #SPACE_CHAR */;
      this.reverseCharMap[2 /* #SPACE_CHAR */] = (byte) 32; /* space */
      this.reverseCharMap[1 /* #LINE_BREAK */] = (byte) 10; /* new-line */
      int value;
      i = mapOffset;
      while ((value = mapInput.read()) != -1)
      {
        this.charMap[value] = (byte) i;
        this.reverseCharMap[i] = (byte) value;
        ++i;
      }
      mapInput.close();
    } catch (IOException ste)
    {
      // On a read failure the error is logged and the font is left partly filled.
      Log.logException(ste);
    }
  }

  /**
   * Shares, rather than copies, the other font's string table, so both fonts draw the same ids and
   * in-place changes made by drawTextAt show in both.
   */
  public final void copyFrom(BitmapFont other)
  {
    this.glyphData = other.glyphData;
    this.glyphOffsets = other.glyphOffsets;
  }

  /**
   * Returns a copy of stored string glyphId including its terminating 0; stored bytes 7, 9, 0 give
   * a three-byte array.
   */
  public final byte[] getGlyphs(int glyphId)
  {
    byte b1 = 0;
    int len = 0;
    do
    {
      b1 = this.glyphData[this.glyphOffsets[glyphId] + len];
      ++len;
    } while (b1 != 0);
    byte[] bytes = new byte[len];
    System.arraycopy(this.glyphData, this.glyphOffsets[glyphId], bytes, 0, len);
    return bytes;
  }

  /**
   * Layout: 4 skipped bytes, a short byte count, a short offset count, the string bytes, then one
   * short start offset per id. Read errors are swallowed, so the tables may be missing or partly
   * filled.
   */
  public final void loadData(String dataFile)
  {
    try
    {
      DataInputStream input = new DataInputStream(ResourceCache.openStream(this.getClass(), dataFile));
      input.skipBytes(4);
      final short glyphDataSize = input.readShort();
      final short offsetCount = input.readShort();
      this.glyphData = new byte[glyphDataSize];
      input.readFully(this.glyphData);
      this.glyphOffsets = new short[offsetCount];
      for (int i = 0; i < this.glyphOffsets.length; ++i)
        this.glyphOffsets[i] = input.readShort();
      input.close();
    } catch (IOException ste)
    {
    }
  }

  /**
   * Writes value as font codes into byteArr from offset, follows them with a 0 terminator and
   * returns the terminator's index, so the caller can append more codes there.
   */
  public final int writeNumber(int value, byte[] byteArr, int offset)
  {
    int idx = offset;
    if (value < 0)
    {
      value = -value;
      byteArr[idx] = charMap['-'];
      ++idx;
    }
    // Too-large values are rejected after any minus sign is written, and then no terminator is
    // written.
    if (value >= digitPlaces[0] * 10)
    {
      Log.printError("num too big");
      return idx;
    }
    // canWrite suppresses leading zeros: byteArr[idx] is reused as a counter until the first
    // nonzero place, or until the units place so that 0 still prints one digit. For 305 the higher
    // places write nothing, then digitBase+3, digitBase and digitBase+5 are written and offset+3
    // is returned.
    boolean canWrite = false;
    for (int i = 0; i < digitPlaces.length; ++i)
    {
      byteArr[idx] = 0;
      if (value >= digitPlaces[i])
      {
        // Repeated subtraction leaves the digit for this place in byteArr[idx].
        while (value >= digitPlaces[i])
        {
          ++byteArr[idx];
          value -= digitPlaces[i];
        }
        canWrite = true;
      } else
      {
        if (i == digitPlaces.length - 1)
          canWrite = true;
      }
      if (canWrite)
      {
        byteArr[idx] += digitBase;
        ++idx;
      }
    }
    byteArr[idx] = 0;
    return idx;
  }

  /**
   * Returns the codes plus a 0 terminator; a character without a mapping also yields 0 and so ends
   * the string early for the drawing methods.
   */
  public final byte[] encode(String s)
  {
    byte[] bytes = new byte[s.length() + 1];
    int idx = 0;
    while (idx < s.length())
    {
      bytes[idx] = this.charMap[s.charAt(idx)];
      ++idx;
    }
    bytes[idx] = 0;
    return bytes;
  }

  /**
   * Draws one stored string on one line, stopping at its terminator or a line break, or once the
   * pen passes the screen width.
   */
  public final void drawGlyphsAt(Graphics g, int x, int y, int glyphId)
  {
    int xPos = x;
    int b;
    int i = 0;
    int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    while (xPos < GameCanvas.screenWidth)
      if ((b = this.glyphData[this.glyphOffsets[glyphId] + i]) >= 4 /* first glyph code */)
      {
        b -= 4;
        // The caller's clip is restored before each glyph because clipRect intersects; otherwise
        // each cell would be cut by the previous one and later glyphs would vanish.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(xPos, y, this.widths[b], this.lineHeight);
        // The whole font image is drawn shifted so that only this glyph's region falls inside the
        // clip cell.
        g.drawImage(this.image, xPos - this.xOffsets[b], y - this.yOffset, Graphics.TOP | Graphics.LEFT);
        xPos += this.advances[b];
        ++i;
      } else if (b == 2 /* #SPACE_CHAR */)
      {
        xPos += this.spaceWidth;
        ++i;
      } else
      {
        break;
      }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Encodes into the shared buffer and measures it the way measureBytes does, first glyph by width
   * and the rest by advance.
   */
  public final int measureString(String text)
  {
    int idx = 0;
    while (idx < text.length())
    {
      this.buffer[idx] = this.charMap[text.charAt(idx)];
      ++idx;
    }
    this.buffer[idx] = 0;
    return measureBytes(this.buffer);
  }

  /**
   * x is the centre: half the measured width is taken off before drawing.
   */
  public final void drawCentered(Graphics g, int x, int y, String text)
  {
    int idx = 0;
    while (idx < text.length())
    {
      this.buffer[idx] = this.charMap[text.charAt(idx)];
      ++idx;
    }
    this.buffer[idx] = 0;
    drawBytes(g, x - (measureBytes(this.buffer) >> 1), y, this.buffer);
  }

  public final void drawTextCentered(Graphics g, int x, int y, int glyphId)
  {
    drawGlyphsAt(g, x - (measureGlyph(glyphId, 0) >> 1), y, glyphId);
  }

  public final void drawBytesCentered(Graphics g, int x, int y, byte[] bytes)
  {
    drawBytes(g, x - (measureBytes(bytes) >> 1), y, bytes);
  }

  /**
   * Same drawing as drawGlyphsAt but over a caller's code array, also stopping at the array's end,
   * so an array needs no terminator.
   */
  public final void drawBytes(Graphics g, int x, int y, byte[] bytes)
  {
    int b;
    int idx = 0;
    int xPos = x;
    int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    while (xPos < GameCanvas.screenWidth && idx < bytes.length)
      if ((b = bytes[idx]) >= 4 /* first glyph code */)
      {
        b -= 4;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(xPos, y, this.widths[b], this.lineHeight);
        g.drawImage(this.image, xPos - this.xOffsets[b], y - this.yOffset, Graphics.TOP | Graphics.LEFT);
        xPos += this.advances[b];
        ++idx;
      } else if (b == 2 /* #SPACE_CHAR */)
      {
        xPos += this.spaceWidth;
        ++idx;
      } else
      {
        break;
      }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws stored string glyphId from byteOffset over at most maxLines lines and returns the
   * offset, relative to the string's start, where the next unseen line begins, or 0 when the text
   * ran out; passing that value back as byteOffset pages through long text.
   */
  public final int drawTextAt(Graphics g, int x, int y, int maxLines, int glyphId, int byteOffset, boolean centered, int lineSpacing)
  {
    int i;
    // String 12 is patched in place in glyphData before drawing, so the change stays for later
    // calls and for any font sharing the table through copyFrom; the scan stops after three
    // replacements or at the terminator.
    if (glyphId == 12)
    {
      // fills up to three placeholder bytes with characters of the version string
      boolean found = false;
      int idx = 0, arrIdx = 0;
      while (found == false)
      {
        if (this.glyphData[byteOffset + this.glyphOffsets[glyphId] + idx] == 50)
        {
          // Takes version characters at indices 0, 2 and 4 in turn.
          this.glyphData[byteOffset + this.glyphOffsets[glyphId] + idx] = (byte) (JewelQuestdbi.version.charAt(arrIdx * 2) - 35);
          if (++arrIdx > 2)
            break;
        } else
        {
          if ((this.glyphData[byteOffset + this.glyphOffsets[glyphId] + idx]) == /* #TERMINATOR_CHAR */0)
            found = true;
        }
        ++idx;
      }
    }
    if ((i = drawSequence(g, x, y, maxLines, glyphData, byteOffset + this.glyphOffsets[glyphId], centered, lineSpacing)) == 0)
      return 0;
    return i - this.glyphOffsets[glyphId];
  }

  /**
   * Draws codes from lookupTable[start]; each line break counts a line, moves down by lineSpacing
   * and, when centred, re-measures the next line from just after the break. Codes below 4 other
   * than 0, 1 and 2 are passed over without drawing.
   */
  public final int drawSequence(Graphics g, int x, int y, int maxLines, byte[] lookupTable, int start, boolean centered, int lineSpacing)
  {
    byte b = -1;
    int i = start;
    int xPos = centered ? x - (measureFrom(lookupTable, start) >> 1) : x;
    int yPos = y;
    int cnt = 0;
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    // Ends after the line break that completes maxLines lines, or after the terminator.
    while (cnt < maxLines && b != /* #TERMINATOR_CHAR */0)
    {
      b = lookupTable[i];
      if (b >= 4 /* first glyph code */)
      {
        int glyphId = b - 4;
        // Unlike drawBytes, the clip is set to the glyph cell outright instead of being
        // intersected with the caller's clip, and there is no screen-width cut-off.
        g.setClip(xPos, yPos, this.widths[glyphId], this.lineHeight);
        g.drawImage(this.image, xPos - this.xOffsets[glyphId], yPos - this.yOffset, Graphics.TOP | Graphics.LEFT);
        xPos += this.advances[glyphId];
      } else if (b == 2 /* #SPACE_CHAR */)
      {
        xPos += this.spaceWidth;
      } else if (b == 1 /* #LINE_BREAK */)
      {
        ++cnt;
        yPos += lineSpacing;
        xPos = centered ? x - (measureFrom(lookupTable, i + 1) >> 1) : x;
      }
      ++i;
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    // i is one past the last byte read. For maxLines 2 over A, 1, B, 1, C, 0 the loop ends at the
    // second break with i on C, so i is returned; when the terminator ended the loop, or the byte
    // after the last break is the terminator, 0 means nothing is left.
    if (b != 0 && lookupTable[i] != /* #TERMINATOR_CHAR */0)
        return i;
    return 0;
  }

  public final int measureBytes(byte[] textBytes)
  {
    return measureFrom(textBytes, 0);
  }

  /**
   * The first code counts its full width and every later one its advance, ending at the first code
   * that is neither glyph nor space; a string starting with such a code measures 0. With A of
   * width 7 and advance 8 and B of width 6 and advance 7, A then B measures 7 + 7 = 14.
   */
  public final int measureFrom(byte[] textBytes, int start)
  {
    byte b;
    int i = start;
    int width = 0;

    if (textBytes.length - i > 0)
    {
      if ((b = textBytes[i]) >= 4 /* first glyph code */)
      {
        b = (byte) (b - 4);
        width += this.widths[b];
      } else
      {
        if (b == 2 /* #SPACE_CHAR */)
          width += this.spaceWidth;
        else
          return 0;
      }
    }
    ++i;

    while (i < textBytes.length)
    {
      if ((b = textBytes[i]) >= 4 /* first glyph code */)
      {
        b = (byte) (b - 4);
        width += this.advances[b];
      } else
      {
        if (b == 2 /* #SPACE_CHAR */)
          width += this.spaceWidth;
        else
          return width;
      }
      ++i;
    }
    return width;
  }

  /**
   * Sums advances only, the first glyph's included, from byteOffset in stored string glyphId to
   * its first terminator or line break, so it can differ from measureFrom over the same codes.
   */
  public final int measureGlyph(int glyphId, int byteOffset)
  {
    int b;
    int i = byteOffset;
    int width = 0;
    for (;; ++i)
      if ((b = this.glyphData[this.glyphOffsets[glyphId] + i]) >= 4 /* first glyph code */)
      {
        b -= 4;
        width += this.advances[b];
      } else if (b == 2 /* #SPACE_CHAR */)
      {
        width += this.spaceWidth;
      } else
      {
        break;
      }
    return width;
  }

  public final int measureIndex(int index)
  {
    return measureGlyph(index, 0);
  }

  /**
   * Index of the first 0 byte, or the array length when there is none.
   */
  public final int findLength(byte[] arr)
  {
    for (int i = 0; i < arr.length; ++i)
    {
      final int v = arr[i];
      if (v == 0)
        return i;
    }
    return arr.length;
  }
}
