/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, the phone's
 * tone player (a device), which no registry serves. It plays nothing.
 * On a phone the class comes from the phone; here it goes on MicroEmulator's
 * classpath and stays out of the MIDlet jar.
 */
package com.nokia.mid.sound;

public class Sound
{
  public Sound(byte[] data, int type)
  {
  }

  /**
   * Ignores loop, unlike Nokia's player.
   */
  public void play(int loop)
  {
  }

  public void stop()
  {
  }

  public void release()
  {
  }
}
