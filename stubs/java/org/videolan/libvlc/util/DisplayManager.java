// Stand-in for libVLC's util.DisplayManager (libvlc 3.x names). It only gives
// MediaPlayer.attachViews its parameter type; the player passes null, as for a single display.
package org.videolan.libvlc.util;

public class DisplayManager {}
