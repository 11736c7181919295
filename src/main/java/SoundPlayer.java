/*
 * Keeps raw sound data in numbered slots and at most one platform Sound, built from the slot last
 * prepared; playing a slot stops the current sound, rebuilds the Sound if the slot changed, and
 * starts it. setCapacity must run before loadSound, and disabling releases the Sound.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer
{

  public Sound sound;
  /**
   * Slot that sound was built from, or -1 when none; prepare skips rebuilding when the requested
   * slot matches.
   */
  private int currentIndex;
  private byte[] soundTypes;
  private byte[][] soundData;
  private int capacity;
  public boolean playing;
  public boolean enabled;

  public SoundPlayer()
  {
    this.sound = null;
    this.playing = false;
    this.enabled = true;
    this.currentIndex = -1;
    this.soundTypes = null;
    this.soundData = null;
    this.capacity = 0;
  }

  /**
   * Copies the first capacity old slots into new arrays and clears the rest, so loaded sounds
   * survive growth.
   */
  public final void setCapacity(int newCapacity)
  {
    byte[][] oldData = this.soundData;
    byte[] oldTypes = this.soundTypes;
    this.soundData = new byte[newCapacity][];
    this.soundTypes = new byte[newCapacity];
    if (oldData != null)
    {
      for (int i = 0; i < this.capacity; ++i)
      {
        this.soundData[i] = oldData[i];
        this.soundTypes[i] = oldTypes[i];
      }
    }
    for (int k = this.capacity; k < newCapacity; ++k)
    {
      this.soundData[k] = null;
      this.soundTypes[k] = 0;
    }
    this.capacity = newCapacity;
  }

  public final void setEnabled(boolean enabled)
  {
    // release runs while enabled is still true, because stopPlayback does nothing once disabled.
    if (!enabled)
      this.release();
    this.enabled = enabled;
  }

  public final void release()
  {
    this.stopPlayback();
    this.currentIndex = -1;
    this.playing = false;
    if (this.sound != null)
    {
      this.sound.release();
      this.sound = null;
    }
  }

  public final boolean loadSound(int index, String soundName)
  {
    soundData[index] = ResourceLoader.readResource(soundName + ".ton");
    // Every slot is given format type 1 for the Sound constructor.
    this.soundTypes[index] = 1;
    return true;
  }

  public final void prepare(int index)
  {
    // Does nothing when disabled, when the slot is empty, or when that slot's Sound already
    // exists; otherwise the previous Sound is released first.
    if (!this.enabled || this.soundData[index] == null || this.currentIndex == index)
      return;
    this.release();
    this.sound = new Sound(this.soundData[index], this.soundTypes[index]);
    this.currentIndex = index;
  }

  public final void playSound(int index, boolean loop)
  {
    // A NullPointerException, as when slots are used before setCapacity, is caught and ignored.
    try
    {
      if (!this.enabled)
        return;
      if (this.soundData[index] == null)
        return;
      this.stopPlayback();
      this.prepare(index);
      if (this.sound != null)
      {
        // 0 repeats forever, 1 plays once
        if (loop)
          this.sound.play(0);
        else
          this.sound.play(1);
        this.playing = true;
      }
    } catch (NullPointerException ignored)
    {
    }
  }

  public final void playSimple(int index)
  {
    playSound(index, false);
  }

  public final void stopPlayback()
  {
    try
    {
      if (!this.enabled)
        return;
      // playing guards the stop, so stop is called only after a play has started.
      if (this.playing)
      {
        if (this.sound != null)
          this.sound.stop();
        this.playing = false;
      }
    } catch (NullPointerException ignored)
    {
    }
  }
}
