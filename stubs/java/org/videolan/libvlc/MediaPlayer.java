// Stand-in for libVLC's MediaPlayer (libvlc 3.x names). There is no engine behind it: nothing is
// decoded, heard or drawn. It keeps whether a media is set and playing and which subtitle track is
// chosen, and reports changes as libVLC does, as events delivered on the main thread: play gives
// Playing, pause Paused, setTime TimeChanged. What only the engine can know (the length, the time
// as it runs, the end, a failure, a video output, a track selection) arrives through report, which
// the host that plays the engine's part (tests) calls. It has no tracks, so the track lists are
// null as libVLC gives them for a media without tracks.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESSelected = 278;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Equalizer {
        public static Equalizer create() {
            return new Equalizer();
        }

        public boolean setPreAmp(float preAmp) {
            return true;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;
    private volatile IMedia media;
    private volatile boolean playing;
    private volatile int spuTrack = -1;

    public MediaPlayer(ILibVLC library) {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {}

    public void detachViews() {}

    public void updateVideoSurfaces() {}

    public void setMedia(IMedia media) {
        this.media = media;
        playing = false;
    }

    public void play() {
        if (media == null) return;
        playing = true;
        post(Event.Playing, 0);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused, 0);
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long setTime(long time) {
        post(Event.TimeChanged, time);
        return time;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public boolean setAudioOutputDevice(String id) {
        return true;
    }

    public boolean setEqualizer(Equalizer equalizer) {
        return true;
    }

    /**
     * What the engine would report: TimeChanged and LengthChanged carry the new value, EndReached
     * and EncounteredError end playing.
     */
    public void report(int type, long value) {
        if (type == Event.EndReached || type == Event.EncounteredError) playing = false;
        post(type, value);
    }

    private void post(int type, long value) {
        Event event = new Event(type, value);
        main.post(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(event);
        });
    }
}
