/*
 * Starts playback and switches episodes without blocking the UI thread. Both entry points capture
 * the current session in a Ticket, run the Provider on the app's playbackPreparation executor, and
 * apply the result on the UI thread through start. valid compares a ticket with live activity and
 * app state, and check runs it before and after every blocking step, so work that has gone stale
 * stops with an IOException instead of touching a newer player or session. Failures become dialogs
 * that offer a retry or closing the player.
 */
package de.brirolio.app;

import java.io.IOException;

import org.json.JSONObject;

final class PlaybackLaunch {
    private final MainActivity activity;
    private final BrirolioApp app;
    /**
     * Supplies the prepared playback data; tests or callers can swap out the built-in network,
     * offline and NAS preparation.
     */
    private final Provider provider;

    PlaybackLaunch(MainActivity activity, BrirolioApp app) {
        this(activity, app, null);
    }

    PlaybackLaunch(MainActivity activity, BrirolioApp app, Provider provider) {
        this.activity = activity;
        this.app = app;
        // A null provider selects the built-in prepare method.
        this.provider = provider == null ? this::prepare : provider;
    }

    JSONObject begin(String fileId, String token) throws Exception {
        // Only 1 to 80 letters, digits, underscores or hyphens pass, and this check runs before
        // any state changes.
        if (!fileId.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException("Ungültige Datei.");
        // Refuses while the activity is being torn down, the household is switching, the token is
        // not the active one, or no profile is active.
        if (activity.destroying || app.householdChanging || token.isEmpty() || !token.equals(app.activeToken) || app.activeProfile.isEmpty())
            throw new IOException("Bitte dein Profil erneut öffnen.");
        // An already open player makes this call a no-op that returns the same pending shape, so
        // no second ticket is started.
        if (activity.player != null) return Json.object("ok", true, "pending", true, "message", "Die Wiedergabe ist bereits geöffnet.");
        var player = activity.createPlayer(); player.waitForSource();
        app.playing = true;
        // The ticket snapshots every value valid compares later; the player generation lets a
        // reused player invalidate older tickets.
        var ticket = new Ticket(fileId, token, app.activeProfile, app.householdGeneration, player, player.generation);
        app.playbackPreparation.execute(() -> {
            try {
                // Validity is checked around prepare because it can block for a long time while
                // the session changes.
                check(ticket); var prepared = provider.prepare(ticket); check(ticket);
                activity.runOnUiThread(() -> {
                    // A stale result closes the player only if it is still the activity's open
                    // player, so a newer one is left alone.
                    if (!valid(ticket)) { if (activity.player == player && !player.closed) player.close(); return; }
                    try { start(player, prepared, ticket.token(), 1); }
                    catch (Exception e) { failed(ticket, e); }
                });
            } catch (Exception e) { activity.runOnUiThread(() -> failed(ticket, e)); }
        });
        // Returns at once; success or failure arrives later on the UI thread.
        return Json.object("ok", true, "pending", true, "message", "Wiedergabe wird vorbereitet …");
    }

    void change(PlayerOverlay player, String fileId, String token, int attempts) {
        // Profile and household come from the player, not the app, so a session change since the
        // player opened invalidates the switch.
        var ticket = new Ticket(fileId, token, player.profileId, player.householdGeneration, player, player.generation);
        player.switching = true;
        app.playbackPreparation.execute(() -> {
            try {
                check(ticket); var prepared = provider.prepare(ticket); check(ticket);
                activity.runOnUiThread(() -> {
                    if (!valid(ticket)) { discard(ticket); return; }
                    // The current stream is stopped first, and validity is checked again inside
                    // the callback because the session can change before it runs.
                    player.stopThen(() -> {
                        if (!valid(ticket)) { discard(ticket); return; }
                        try { start(player, prepared, token, attempts); }
                        catch (Exception e) { changeFailed(ticket, attempts, e); }
                    });
                });
            } catch (Exception e) { activity.runOnUiThread(() -> changeFailed(ticket, attempts, e)); }
        });
    }

    private void start(PlayerOverlay player, Prepared prepared, String token, int attempts) throws Exception {
        // Progress from an offline download, set by prepare, takes precedence over the app's
        // stored pending progress for this profile and file.
        var pending = prepared.info.optJSONObject("download_pending_progress");
        if (pending == null) pending = app.pendingProgress(prepared.profile.optString("id"), prepared.info.optString("file_id"));
        if (pending != null) {
            var completed = pending.optBoolean("completed");
            // A completed entry restarts at 0; otherwise the stored position is used, so
            // position_ms 120000 resumes at 120000.
            prepared.info.put("resume_ms", completed ? 0 : pending.optLong("position_ms"));
            // A finished title also queues a reset entry with position 0 and completed false,
            // keeping the known duration.
            if (completed) app.queueProgress(Json.object("file_id", prepared.info.optString("file_id"), "position_ms", 0, "duration_ms", pending.optLong("duration_ms"), "completed", false), token, prepared.profile.optString("id"));
        }
        player.start(prepared.info, prepared.profile, prepared.source, token, attempts);
    }

    private void discard(Ticket ticket) { if (activity.player == ticket.player && !ticket.player.closed) ticket.player.close(); }

    /**
     * PreparationFailure messages are shown as they are; other exceptions use the "error" field of
     * PlaybackFailure.response, with a fallback text.
     */
    private String message(Exception e) { return e instanceof PreparationFailure ? e.getMessage() : PlaybackFailure.response(e).optString("error", "Die Wiedergabe konnte nicht vorbereitet werden."); }

    /**
     * The switch failed: the open player leaves switching mode and offers to retry the same file
     * or go back to the library.
     */
    private void changeFailed(Ticket ticket, int attempts, Exception e) {
        if (!valid(ticket)) { discard(ticket); return; }
        var player = ticket.player;
        player.switching = false; player.errorShowing = true;
        player.loading.setVisibility(android.view.View.GONE); player.controlsVisibility(true);
        // The retry button checks the ticket again, restores the loading text and calls change
        // with the same attempts count.
        player.prompt = new PlayerDialogs.Builder(activity).setTitle("Folge konnte nicht geöffnet werden").setMessage(message(e)).setCancelable(false)
            .setPositiveButton("Erneut versuchen", (d, w) -> { if (!valid(ticket)) { discard(ticket); return; } player.prompt = null; player.errorShowing = false; player.loading.setText("Folge wird geladen …"); player.loading.setVisibility(android.view.View.VISIBLE); change(player, ticket.file, ticket.token, attempts); })
            .setNegativeButton("Zur Bibliothek", (d, w) -> player.close()).show();
    }

    private boolean valid(Ticket ticket) {
        // Every condition must hold, including a matching player generation, an unchanged
        // household generation, and the same token and profile as when the ticket was made.
        return !activity.destroying && !ticket.player.closed && activity.player == ticket.player && ticket.generation == ticket.player.generation && !app.householdChanging && ticket.household == app.householdGeneration && ticket.token.equals(app.activeToken) && ticket.profile.equals(app.activeProfile);
    }

    private void check(Ticket ticket) throws IOException { if (!valid(ticket)) throw new IOException("Der Wiedergabestart wurde beendet."); }

    private Prepared prepare(Ticket ticket) throws Exception {
        check(ticket);
        // Offline sessions use locally stored info and a copy of the active profile made by
        // serializing and parsing it, with no network source.
        if (app.offlineSession) {
            var info = app.offline.info(ticket.profile, ticket.file); check(ticket);
            return new Prepared(info, Json.parse(app.activeProfileData.toString()), null);
        }
        var profile = app.api.require("/api/me", ticket.token).getJSONObject("profile"); check(ticket);
        // The server's profile must be the one the ticket was issued for.
        if (!profile.getString("id").equals(ticket.profile)) throw new PreparationFailure("Bitte dein Profil erneut öffnen.");
        var info = app.api.playInfo(ticket.file, ticket.token); check(ticket);
        // A downloaded copy takes precedence over the NAS and carries its path and any pending
        // download progress.
        var local = app.offline.file(ticket.profile, ticket.file);
        if (local != null) {
            info.put("offline_file", local.getAbsolutePath());
            var pending = app.offline.pendingForPlayback(ticket.profile, ticket.file, info.getString("file_id"));
            if (pending != null) info.put("download_pending_progress", pending);
            return new Prepared(info, profile, null);
        }
        NasConnections.Target target;
        // An IllegalArgumentException from target resolution becomes a user message about the NAS
        // login.
        try { target = app.resolvePlaybackTarget(info.getString("file_id"), info.getString("path"), ticket.token); } catch (IllegalArgumentException e) { throw new PreparationFailure("Bitte als Admin unter Medienquellen die NAS-Anmeldung prüfen."); }
        check(ticket);
        if (!app.smb.configured(target.path(), target.scope())) throw new PreparationFailure("Bitte einen Administrator um die NAS-Anmeldung bitten.");
        info.put("nas_scope", target.scope());
        // The file is opened and its information fetched so an unreachable file fails here, then
        // VideoDecoderPolicy inspects it; both resources close on exit.
        try (var smb = app.smb.open(target.path(), target.scope()); var file = smb.file(target.path().path)) { check(ticket); file.getFileInformation(); VideoDecoderPolicy.inspect(info, file); }
        check(ticket);
        // Only this NAS branch returns a source path.
        return new Prepared(info, profile, target.path());
    }

    private void failed(Ticket ticket, Exception e) {
        if (!valid(ticket)) { if (activity.player == ticket.player && !ticket.player.closed) ticket.player.close(); return; }
        // The playing flag is cleared and the activity notified before the error dialog is shown.
        app.playing = false; activity.playbackEnded(ticket.player);
        var text = message(e);
        ticket.player.loading.setText(text); ticket.player.errorShowing = true;
        ticket.player.prompt = new PlayerDialogs.Builder(activity).setTitle("Wiedergabe nicht möglich").setMessage(text).setCancelable(false)
            .setPositiveButton("Erneut versuchen", (d, w) -> {
                if (!valid(ticket)) return;
                ticket.player.close();
                // A retry closes this player and runs begin again from scratch; an exception from
                // it becomes a toast.
                try { begin(ticket.file, ticket.token); } catch (Exception retry) { activity.toast("Bitte die Wiedergabe erneut öffnen."); }
            }).setNegativeButton("Zur Bibliothek", (d, w) -> ticket.player.close()).show();
    }

    interface Provider { Prepared prepare(Ticket ticket) throws Exception; }

    record Ticket(String file, String token, String profile, long household, PlayerOverlay player, int generation) {}

    /**
     * source is null for offline sessions and local files.
     */
    record Prepared(JSONObject info, JSONObject profile, SmbPath source) {}

    /**
     * Marks errors whose message is meant for the user.
     */
    private static final class PreparationFailure extends IOException {
        PreparationFailure(String message) { super(message); }
    }
}
