// Stand-in for libVLC's Media. Without the native engine a media has no tracks and no known
// duration, and parseAsync answers false, so MetadataProbe goes on to its own native readers.
// Options and the decoder choice are taken and have no effect.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public Media(ILibVLC library, Uri uri) {}

    public Media(ILibVLC library, String path) {}

    public void addOption(String option) {}

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void setEventListener(EventListener listener) {}

    public boolean parseAsync(int flags, int timeout) {
        return false;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public Track getTrack(int index) {
        return null;
    }

    @Override
    public long getDuration() {
        return -1;
    }

    public void release() {}
}
