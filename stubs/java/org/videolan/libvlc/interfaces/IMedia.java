// Stand-in for libVLC's IMedia interface with the track and event types that MetadataProbe and
// the player read (libvlc 3.x names).
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();

    Track getTrack(int index);

    long getDuration();

    /**
     * These fields can be changed and carry no type, unlike libVLC's Track, whose fields are final
     * and include its type.
     */
    abstract class Track {
        public int id;
        public String codec;
        public int profile;
        public int bitrate;
        public String language;
        public String description;
    }

    class VideoTrack extends Track {
        public int width;
        public int height;
        public int frameRateNum;
        public int frameRateDen;
    }

    class AudioTrack extends Track {
        public int channels;
        public int rate;
    }

    class SubtitleTrack extends Track {}

    class Event {
        public final int type;
        private final long parsedStatus;

        public Event(int type, long parsedStatus) {
            this.type = type;
            this.parsedStatus = parsedStatus;
        }

        public int getParsedStatus() {
            return (int) parsedStatus;
        }
    }

    interface EventListener {
        void onEvent(Event event);
    }
}
