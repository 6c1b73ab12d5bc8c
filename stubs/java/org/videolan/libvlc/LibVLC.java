// Stand-in for libVLC's LibVLC (libvlc-all is served only as an Android AAR whose native engine
// cannot load on the JVM). There is no engine behind it, so the media made from it parse nothing.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
