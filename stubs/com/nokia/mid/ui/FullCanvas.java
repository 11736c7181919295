/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry serves. On a phone the class comes from the phone; here it goes on
 * MicroEmulator's classpath and stays out of the MIDlet jar.
 * A Canvas that covers the whole screen, so the soft keys reach keyPressed
 * as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
