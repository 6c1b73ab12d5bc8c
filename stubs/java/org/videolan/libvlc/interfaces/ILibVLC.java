// Stand-in for libVLC's ILibVLC interface (libvlc 3.x names): the type that Media and MediaPlayer
// take their library as. It has no members here, since nothing calls one.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {}
