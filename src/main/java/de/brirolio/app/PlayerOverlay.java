/*
 * The native video player, laid full screen over the WebView by MainActivity.createPlayer and fed
 * by PlaybackLaunch: waitForSource shows the preparing state, start plays the prepared file with
 * libVLC, stopThen ends the current stream before an episode switch, and close ends everything.
 * Views are built in code. Progress goes to the app's queue, periodically as interim snapshots and
 * once more whenever a stream stops, so a retry or switch resumes where this player left off.
 */
package de.brirolio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

final class PlayerOverlay extends FrameLayout {
    /**
     * A stream that fails while playing is prepared again up to this many times in all.
     */
    private static final int ATTEMPTS = 3;
    private static final long SNAPSHOT_MS = 30_000;
    private static final long SEEK_MS = 10_000;
    final MainActivity activity;
    final BrirolioApp app;
    // Profile and household are fixed when the player opens; PlaybackLaunch.change compares them
    // with the app's session.
    final String profileId;
    final long householdGeneration;
    // Read on the preparation thread: close bumps the generation so that tickets made before it
    // stop matching.
    volatile int generation;
    volatile boolean closed;
    boolean switching;
    boolean errorShowing;
    String fileId = "";
    AlertDialog prompt;
    AlertDialog tracksDialog;
    AlertDialog optionsDialog;
    AlertDialog formatDialog;
    final TextView loading;
    final VLCVideoLayout video;
    final LinearLayout controls;
    final TextView title;
    final TextView positionLabel;
    final TextView durationLabel;
    final SeekBar seek;
    final ImageButton previous;
    final ImageButton playPause;
    final ImageButton next;
    final Button tracksButton;
    final Button formatButton;
    final Button optionsButton;
    final LinearLayout autoplayBar;
    final Button autoplayContinue;
    LibVLC vlc;
    MediaPlayer mp;
    Media media;
    String streamUrl;
    JSONObject info = new JSONObject();
    JSONObject profile = new JSONObject();
    String token = "";
    int attempts = 1;
    PlayerAudioOutput.Output audio;
    boolean attached;
    boolean played;
    boolean ended;
    boolean dragging;
    boolean autoplayPending;
    boolean autoplayDeclined;
    boolean backHides;
    long position;
    long duration;
    /**
     * 0 removes black borders and fits the picture, 1 fills the screen, 2 shows the picture as it
     * is encoded.
     */
    int formatMode;
    FrameBorders.Crop crop = new FrameBorders.Crop(0, 0);
    FrameBorders.Crop lastSample;
    private final Runnable hide = () -> controlsVisibility(false);
    private final Runnable snapshot = this::snapshot;
    private final Runnable sample = this::sample;

    PlayerOverlay(MainActivity activity, BrirolioApp app) {
        super(activity);
        this.activity = activity;
        this.app = app;
        profileId = app.activeProfile;
        householdGeneration = app.householdGeneration;
        setBackgroundColor(Color.BLACK);
        video = new VLCVideoLayout(activity);
        addView(video, new LayoutParams(-1, -1));

        loading = new TextView(activity);
        loading.setTextColor(Color.WHITE);
        loading.setTextSize(18);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        loading.setBackground(PlayerDialogs.shape(0xCC000000, activity.dp(12)));
        LayoutParams loadingLayout = new LayoutParams(-2, -2, Gravity.CENTER);
        loadingLayout.leftMargin = loadingLayout.rightMargin = activity.dp(24);
        addView(loading, loadingLayout);

        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(16));
        controls.setBackgroundColor(0xCC000000);
        // Taps on the bar itself must not reach the overlay, which would hide it.
        controls.setClickable(true);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        title.setSingleLine(true);
        controls.addView(title);
        LinearLayout timeline = new LinearLayout(activity);
        timeline.setGravity(Gravity.CENTER_VERTICAL);
        positionLabel = label();
        durationLabel = label();
        seek = new SeekBar(activity);
        seek.setKeyProgressIncrement((int) SEEK_MS);
        seek.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFE50914));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF666666));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                positionLabel.setText(OfflinePlayback.time(progress));
                // Keys move the bar a step at a time and seek at once; a drag seeks when it ends.
                if (!dragging) seekTo(progress);
                controlsVisibility(true);
            }

            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }

            @Override public void onStopTrackingTouch(SeekBar bar) { dragging = false; seekTo(bar.getProgress()); }
        });
        timeline.addView(positionLabel);
        timeline.addView(seek, new LinearLayout.LayoutParams(0, -2, 1));
        timeline.addView(durationLabel);
        controls.addView(timeline, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        previous = icon("Vorherige Folge", () -> episode(info.optString("previous_file_id")));
        previous.setImageResource(R.drawable.player_previous_arrow);
        playPause = icon("Wiedergabe", this::toggle);
        next = icon("Nächste Folge", () -> episode(info.optString("next_file_id")));
        // The next arrow is the previous arrow mirrored.
        next.setImageResource(R.drawable.player_previous_arrow);
        next.setScaleX(-1);
        buttons.addView(previous, slot(56));
        buttons.addView(playPause, slot(56));
        buttons.addView(next, slot(56));
        buttons.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        tracksButton = button("Ton & Untertitel", this::tracks);
        formatButton = button("Format", this::format);
        optionsButton = button("Optionen", this::options);
        buttons.addView(tracksButton, slot(-2));
        buttons.addView(formatButton, slot(-2));
        buttons.addView(optionsButton, slot(-2));
        controls.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        addView(controls, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // A tap anywhere outside the controls shows or hides them.
        setOnClickListener(view -> controlsVisibility(controls.getVisibility() != VISIBLE));

        autoplayBar = new LinearLayout(activity);
        autoplayBar.setGravity(Gravity.CENTER_VERTICAL);
        autoplayBar.setPadding(activity.dp(14), activity.dp(10), activity.dp(10), activity.dp(10));
        autoplayBar.setBackground(PlayerDialogs.outline(activity, 0xEE191919, 0xFF505050, 12));
        TextView upNext = label();
        upNext.setText("Nächste Folge");
        autoplayBar.addView(upNext);
        autoplayContinue = button("Jetzt ansehen", () -> autoplayChoice(true));
        PlayerDialogs.stylePrimaryButton(activity, autoplayContinue);
        autoplayBar.addView(autoplayContinue, slot(-2));
        autoplayBar.addView(button("Abspann ansehen", () -> autoplayChoice(false)), slot(-2));
        LayoutParams barLayout = new LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        barLayout.topMargin = barLayout.rightMargin = activity.dp(24);
        autoplayBar.setVisibility(GONE);
        addView(autoplayBar, barLayout);
        playing(false);
    }

    void waitForSource() {
        loading.setText("Wiedergabe wird vorbereitet …");
        loading.setVisibility(VISIBLE);
        controlsVisibility(false);
    }

    /**
     * Plays the prepared file on the UI thread. A downloaded copy in offline_file wins; otherwise
     * the NAS file is served to libVLC by the app's MediaServer under nas_scope's credentials.
     */
    void start(JSONObject info, JSONObject profile, SmbPath source, String token, int attempts) {
        switching = false;
        errorShowing = false;
        prompt = null;
        this.info = info;
        this.profile = profile;
        this.token = token;
        this.attempts = attempts;
        fileId = info.optString("file_id");
        position = info.optLong("resume_ms");
        duration = info.optLong("duration_ms");
        played = ended = autoplayPending = autoplayDeclined = false;
        crop = new FrameBorders.Crop(0, 0);
        lastSample = null;
        autoplayBar.setVisibility(GONE);
        title.setText(info.optString("player_title"));
        previous.setVisibility(info.optString("previous_file_id").isEmpty() ? GONE : VISIBLE);
        next.setVisibility(info.optString("next_file_id").isEmpty() ? GONE : VISIBLE);
        times();
        if (vlc == null) {
            vlc = new LibVLC(activity, List.of("--no-video-title-show"));
            mp = new MediaPlayer(vlc);
            mp.setEventListener(this::event);
            mp.attachViews(video, null, true, true);
            attached = true;
        }
        var offline = info.optString("offline_file");
        if (!offline.isEmpty()) media = new Media(vlc, offline);
        else media = new Media(vlc, Uri.parse(streamUrl = app.media.register(source, info.optString("nas_scope"))));
        // VideoDecoderPolicy has found files that the hardware decoders of this device mishandle.
        media.setHWDecoderEnabled(!info.optBoolean("software_video_required"), false);
        if (position > 0) media.addOption(":start-time=" + position / 1000.0);
        // "first" keeps the file's own order; "system" follows the device language.
        var language = profile.optString("audio_language", "system");
        if (language.equals("system")) language = Locale.getDefault().getLanguage();
        if (!language.equals("first")) media.addOption(":audio-language=" + language);
        // "forced" leaves the choice to the file's flags; "none" keeps every subtitle track off.
        var subtitles = profile.optString("subtitle_preference", "forced");
        if (!subtitles.equals("forced")) media.addOption(":sub-language=" + (subtitles.equals("off") ? "none" : subtitles));
        audio = PlayerAudioOutput.current((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE), "pcm".equals(app.store.get("audio_mode", "auto")));
        mp.setMedia(media);
        mp.setAudioOutputDevice(audio.device());
        mp.play();
        loading.setVisibility(VISIBLE);
        removeCallbacks(snapshot);
        postDelayed(snapshot, SNAPSHOT_MS);
    }

    /**
     * Stops the current stream for an episode switch: its progress is queued first, the native
     * stop runs on the cleanup thread, and then the callback runs on the UI thread.
     */
    void stopThen(Runnable next) {
        save(false);
        removeCallbacks(snapshot);
        removeCallbacks(sample);
        var player = mp;
        var old = media;
        var url = streamUrl;
        media = null;
        streamUrl = null;
        app.playerCleanup.execute(() -> {
            if (player != null) player.stop();
            if (old != null) old.release();
            if (url != null) app.media.revoke(url);
            activity.runOnUiThread(next);
        });
    }

    /**
     * Safe to call again. The activity hears of the end at once, and playerClosed runs before
     * this returns, because a retry opens the next player right after it; the native release
     * follows on the cleanup thread.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        removeCallbacks(hide);
        removeCallbacks(snapshot);
        removeCallbacks(sample);
        for (var dialog : new AlertDialog[] {prompt, tracksDialog, optionsDialog, formatDialog})
            if (dialog != null) dialog.dismiss();
        save(false);
        var player = mp;
        var library = vlc;
        var old = media;
        var url = streamUrl;
        if (player != null) {
            player.setEventListener(null);
            if (attached) player.detachViews();
        }
        app.playing = false;
        activity.playbackEnded(this);
        activity.playerClosed(this);
        app.playerCleanup.execute(() -> {
            if (player != null) { player.stop(); player.release(); }
            if (old != null) old.release();
            if (library != null) library.release();
            if (url != null) app.media.revoke(url);
        });
    }

    JSONObject status() {
        return Json.object("ok", true, "open", !closed, "file_id", fileId, "title", title.getText().toString(),
                "position_ms", position, "duration_ms", duration, "playing", !closed && mp != null && mp.isPlaying(),
                "loading", loading.getVisibility() == VISIBLE, "switching", switching, "error", errorShowing,
                "autoplay_pending", autoplayPending, "next_file_id", info.optString("next_file_id"));
    }

    /**
     * Answers the offer shown at the season's end point; without a pending offer it does nothing.
     */
    void autoplayChoice(boolean continueNext) {
        if (!autoplayPending) return;
        autoplayPending = false;
        autoplayBar.setVisibility(GONE);
        if (!continueNext) { autoplayDeclined = true; return; }
        // The rest is the season's closing part, so the episode counts as watched.
        ended = true;
        episode(info.optString("next_file_id"));
    }

    void controlsVisibility(boolean visible) {
        removeCallbacks(hide);
        controls.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) return;
        if (!playPause.hasFocus() && findFocus() == null) playPause.requestFocus();
        // While playing the controls hide again after a while; paused or with an error they stay.
        if (!closed && !errorShowing && mp != null && mp.isPlaying()) postDelayed(hide, 5000);
    }

    void suspend() {
        if (closed) return;
        if (mp != null && mp.isPlaying()) mp.pause();
        save(false);
    }

    void detachVideoOutput() {
        if (closed || mp == null || !attached) return;
        mp.detachViews();
        attached = false;
    }

    void restoreVideoOutput() {
        if (closed || mp == null || attached) return;
        mp.attachViews(video, null, true, true);
        attached = true;
    }

    void resize() {
        if (closed || mp == null) return;
        if (attached) mp.updateVideoSurfaces();
        post(this::zoom);
    }

    /**
     * Remote and media keys. Back first hides visible controls; with them hidden it is left to
     * onBackPressed, which closes the player. Direction keys move focus while the controls show
     * and otherwise seek or bring them up.
     */
    boolean key(KeyEvent event) {
        if (closed) return false;
        var down = event.getAction() == KeyEvent.ACTION_DOWN;
        var first = down && event.getRepeatCount() == 0;
        var shown = controls.getVisibility() == VISIBLE;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Decided on the press, so the release of the same Back is consumed as well.
                if (down) backHides = shown;
                if (backHides && !down) controlsVisibility(false);
                return backHides;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (first) toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (first && mp != null && !mp.isPlaying()) toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (first && mp != null && mp.isPlaying()) toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down) seekTo(position + SEEK_MS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) seekTo(position - SEEK_MS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (first) episode(info.optString("next_file_id"));
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (first) episode(info.optString("previous_file_id"));
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (first) close();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (shown || autoplayBar.getVisibility() == VISIBLE) {
                    if (shown) controlsVisibility(true);
                    return false;
                }
                if (down && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) seekTo(position - SEEK_MS);
                else if (down && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) seekTo(position + SEEK_MS);
                else if (first) controlsVisibility(true);
                return true;
            default:
                return false;
        }
    }

    private void event(MediaPlayer.Event event) {
        // Events of a stream that is being replaced belong to the old file.
        if (closed || switching) return;
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                played = true;
                loading.setVisibility(GONE);
                playing(true);
                controlsVisibility(true);
                headroom();
                removeCallbacks(sample);
                post(sample);
                break;
            case MediaPlayer.Event.Paused:
                playing(false);
                controlsVisibility(true);
                break;
            case MediaPlayer.Event.LengthChanged:
                if (event.getLengthChanged() > 0) duration = event.getLengthChanged();
                times();
                break;
            case MediaPlayer.Event.TimeChanged:
                position = event.getTimeChanged();
                if (!dragging) times();
                var offset = info.optLong("season_end_offset_seconds") * 1000;
                if (offset > 0 && duration > 0 && position >= duration - offset) offerNext();
                break;
            case MediaPlayer.Event.ESSelected:
                headroom();
                break;
            case MediaPlayer.Event.Vout:
                post(this::zoom);
                break;
            case MediaPlayer.Event.EndReached:
                ended = true;
                position = Math.max(position, duration);
                playing(false);
                // With an error dialog up, its buttons decide what follows.
                if (errorShowing) break;
                if (autoplay() && !autoplayDeclined) episode(info.optString("next_file_id"));
                else close();
                break;
            case MediaPlayer.Event.EncounteredError:
                failed();
                break;
            default:
                break;
        }
    }

    /**
     * A stream that broke off is prepared again from where it stopped; after ATTEMPTS tries the
     * user decides.
     */
    private void failed() {
        playing(false);
        if (attempts < ATTEMPTS) {
            loading.setText("Wiedergabe wird wiederhergestellt …");
            loading.setVisibility(VISIBLE);
            activity.playbackLaunch.change(this, fileId, token, attempts + 1);
            return;
        }
        var text = "Die Wiedergabe wurde unterbrochen. Bitte die Datei und ihre Erreichbarkeit prüfen.";
        loading.setText(text);
        loading.setVisibility(VISIBLE);
        errorShowing = true;
        controlsVisibility(true);
        prompt = new PlayerDialogs.Builder(activity).setTitle("Wiedergabe unterbrochen").setMessage(text).setCancelable(false)
                .setPositiveButton("Erneut versuchen", (d, w) -> {
                    prompt = null;
                    errorShowing = false;
                    loading.setText("Folge wird geladen …");
                    activity.playbackLaunch.change(this, fileId, token, 1);
                })
                .setNegativeButton("Zur Bibliothek", (d, w) -> close()).show();
    }

    /**
     * Switches to another file of the series through PlaybackLaunch.change; stopThen queues this
     * file's progress before the next one starts.
     */
    private void episode(String id) {
        if (closed || switching || id.isEmpty()) return;
        autoplayPending = false;
        autoplayBar.setVisibility(GONE);
        loading.setText("Folge wird geladen …");
        loading.setVisibility(VISIBLE);
        activity.playbackLaunch.change(this, id, token, 1);
    }

    private boolean autoplay() {
        return info.optBoolean("autoplay_episodes", profile.optBoolean("autoplay_episodes"))
                && !info.optString("next_file_id").isEmpty();
    }

    /**
     * Offered once a file reaches its season's end point; the page can answer it too through
     * /api/local/autoplay. Left unanswered, the next file follows at the end.
     */
    private void offerNext() {
        if (autoplayPending || autoplayDeclined || errorShowing || !autoplay()) return;
        autoplayPending = true;
        autoplayBar.setVisibility(VISIBLE);
        autoplayContinue.requestFocus();
    }

    private void save(boolean interim) {
        if (!played) return;
        app.queueProgress(Json.object("file_id", fileId, "position_ms", position, "duration_ms", duration, "completed", ended), token, profileId, interim);
    }

    private void snapshot() {
        if (closed) return;
        if (!switching && mp != null && mp.isPlaying()) save(true);
        postDelayed(snapshot, SNAPSHOT_MS);
    }

    private void toggle() {
        if (closed || switching || mp == null || !played) return;
        if (mp.isPlaying()) mp.pause();
        else mp.play();
    }

    private void seekTo(long time) {
        if (closed || switching || mp == null || !played) return;
        position = Math.max(0, duration > 0 ? Math.min(time, duration) : time);
        mp.setTime(position);
        times();
    }

    private void playing(boolean playing) {
        if (playing) playPause.setImageDrawable(pauseIcon());
        else playPause.setImageResource(R.drawable.player_play_arrow);
        playPause.setContentDescription(playing ? "Pause" : "Wiedergabe");
    }

    private void times() {
        seek.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0, duration)));
        seek.setProgress((int) Math.min(Integer.MAX_VALUE, position));
        positionLabel.setText(OfflinePlayback.time(position));
        durationLabel.setText(OfflinePlayback.time(duration));
    }

    /**
     * A downmix to stereo gets the preamp that AudioHeadroom gives for the selected track's
     * channel count.
     */
    private void headroom() {
        if (mp == null || media == null) return;
        int channels = 0;
        var selected = mp.getAudioTrack();
        for (int index = 0; index < media.getTrackCount(); index++)
            if (media.getTrack(index) instanceof IMedia.AudioTrack track && track.id == selected) channels = track.channels;
        var gain = AudioHeadroom.preamp(channels, audio.stereo());
        MediaPlayer.Equalizer equalizer = null;
        if (gain != null) { equalizer = MediaPlayer.Equalizer.create(); equalizer.setPreAmp(gain); }
        mp.setEqualizer(equalizer);
    }

    /**
     * Samples the picture every two seconds; black borders that two samples in a row agree on
     * become the crop, so a dark scene or a fade does not change the zoom.
     */
    private void sample() {
        if (closed || switching) return;
        var texture = texture(video);
        if (texture != null && texture.isAvailable() && mp.isPlaying()) {
            Bitmap frame = texture.getBitmap(160, 90);
            if (frame != null) {
                int[] pixels = new int[160 * 90];
                frame.getPixels(pixels, 0, 160, 0, 0, 160, 90);
                frame.recycle();
                var found = FrameBorders.detect(pixels, 160, 90);
                if (FrameBorders.similar(found, lastSample) && !FrameBorders.similar(found, crop)) { crop = found; zoom(); }
                lastSample = found;
            }
        }
        postDelayed(sample, 2000);
    }

    private void zoom() {
        var texture = texture(video);
        if (texture == null) return;
        // The engine fits the video view into the layout; the zoom scales it around its centre.
        var scale = formatMode == 2 ? 1f : FrameBorders.zoom(crop, texture.getWidth(), texture.getHeight(), video.getWidth(), video.getHeight(), formatMode == 1);
        texture.setScaleX(scale);
        texture.setScaleY(scale);
    }

    private static TextureView texture(View view) {
        if (view instanceof TextureView texture) return texture;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                var found = texture(group.getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    private void tracks() {
        if (mp == null) return;
        String[] kinds = {"Tonspur", "Untertitel"};
        tracksDialog = PlayerDialogs.menu(activity, tracksButton, "Ton & Untertitel", kinds, -1, kind -> {
            var list = kind == 0 ? mp.getAudioTracks() : mp.getSpuTracks();
            if (list == null || list.length == 0) { activity.toast("Keine " + kinds[kind] + " verfügbar."); return; }
            var current = kind == 0 ? mp.getAudioTrack() : mp.getSpuTrack();
            var labels = new String[list.length];
            var selected = -1;
            for (int index = 0; index < list.length; index++) {
                // libVLC lists "off" as id -1 under an English name.
                labels[index] = list[index].id == -1 ? "Aus" : list[index].name;
                if (list[index].id == current) selected = index;
            }
            tracksDialog = PlayerDialogs.menu(activity, tracksButton, kinds[kind], labels, selected, index -> {
                if (kind == 0) mp.setAudioTrack(list[index].id);
                else mp.setSpuTrack(list[index].id);
            });
        });
    }

    private void format() {
        formatDialog = PlayerDialogs.menu(activity, formatButton, "Format", new String[] {"Automatisch", "Bild füllen", "Original"}, formatMode, mode -> {
            formatMode = mode;
            zoom();
        });
    }

    private void options() {
        optionsDialog = PlayerDialogs.menu(activity, optionsButton, "Optionen", new String[] {"Von vorn beginnen", "Zur Bibliothek"}, -1, option -> {
            if (option == 0) seekTo(0);
            else close();
        });
    }

    private TextView label() {
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(14);
        text.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        return text;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        PlayerDialogs.styleButton(activity, button);
        button.setMinHeight(activity.dp(48));
        button.setOnClickListener(view -> { action.run(); controlsVisibility(controls.getVisibility() == VISIBLE); });
        return button;
    }

    private ImageButton icon(String description, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setContentDescription(description);
        button.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        StateListDrawable state = new StateListDrawable();
        // As in PlayerDialogs.styleButton, the empty state set matches everything and stays last.
        int[] states = {android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_hovered, 0};
        for (int value : states)
            state.addState(value == 0 ? new int[0] : new int[] {value},
                    PlayerDialogs.outline(activity, value == 0 ? 0xFF242424 : 0xFF383838, value == 0 ? 0xFF606060 : 0xFFE50914, 24));
        button.setBackground(state);
        button.setOnClickListener(view -> { action.run(); controlsVisibility(true); });
        return button;
    }

    /**
     * A width of -2 wraps the content; any other width is in dp.
     */
    private LinearLayout.LayoutParams slot(int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width < 0 ? width : activity.dp(width), activity.dp(48));
        params.setMarginStart(activity.dp(8));
        return params;
    }

    /**
     * No pause art exists, so the symbol is two white bars drawn here.
     */
    private Drawable pauseIcon() {
        LayerDrawable icon = new LayerDrawable(new Drawable[] {
                PlayerDialogs.shape(Color.WHITE, 0), PlayerDialogs.shape(Color.WHITE, 0) });
        for (int index = 0; index < 2; index++) {
            icon.setLayerSize(index, activity.dp(7), activity.dp(22));
            icon.setLayerInset(index, index * activity.dp(14), 0, 0, 0);
        }
        return icon;
    }
}
