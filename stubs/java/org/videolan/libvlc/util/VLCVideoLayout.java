// Stand-in for libVLC's util.VLCVideoLayout (libvlc 3.x names). The real one holds the surfaces
// that the engine draws video and subtitles into; without an engine it stays an empty FrameLayout.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
