/*
 * Checks for, downloads, verifies and installs Android app updates, and keeps a JSON state
 * snapshot that publish pushes to the web page and request returns. check fetches release metadata
 * on the app's request executor and posts the result to the main-thread handler. offer and
 * maybeOffer then show a prompt. startInstall runs prepareDownload, which reuses a cached or
 * partial download, checks size, SHA-256 and signing certificates, and renames the file into
 * place. launchInstaller opens the system installer, or first sends the user to the
 * unknown-sources settings screen. A persisted "update-install-pending" flag and ready.json let
 * resume restore a verified download when state starts fresh.
 */
package de.brirolio.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManager {
    /**
     * Interval after a successful check before the next automatic check (one hour, in
     * elapsedRealtime milliseconds).
     */
    static final long CHECK_INTERVAL = 60L * 60L * 1000L;
    /**
     * RESUME_INTERVAL lets resume keep the schedule if the last check was under 10 minutes ago.
     * RETRY_INTERVAL follows a failed check, and BUSY_RETRY reschedules while playback is busy.
     * REMIND_INTERVAL is added to wall-clock time by snooze.
     */
    static final long RESUME_INTERVAL = 10L * 60L * 1000L, RETRY_INTERVAL = 5L * 60L * 1000L, BUSY_RETRY = 60L * 1000L, REMIND_INTERVAL = 24L * 3_600_000L;
    /**
     * Main-looper handler: the automatic check and every result posted from the executor run on
     * the main thread.
     */
    final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    final BrirolioApp app;
    /**
     * Performs the byte copy in prepareDownload; cancelDownload calls its cancel().
     */
    final PriorityDownload transfer;

    /**
     * Replaced as a whole by setState. It is volatile because the job status supplier in
     * startInstall reads its message from another thread.
     */
    volatile JSONObject state = Json.object("ok", true, "stage", "idle", "available", false, "message", "Android-Updates prüfen");
    /**
     * Newest release whose version code exceeds 83, or null. A later failed check leaves it
     * unchanged.
     */
    UpdateRelease release;
    boolean checking;
    boolean restoring;
    boolean manualCheckRequested;
    /**
     * Volatile because executor code reads them through checkDownload and the cancel predicate
     * passed to transfer.copy.
     */
    volatile boolean downloading, cancelDownload, closed;
    /**
     * Incremented by each startInstall, so job callbacks bound for an earlier attempt see a
     * different value and do nothing.
     */
    volatile long downloadAttempt;
    /**
     * installRequested asks for the installer to open once a verified file is ready and nothing
     * obstructs. waitingPermission marks a trip to the settings screen that the next resume
     * completes.
     */
    boolean installRequested, waitingPermission;
    /**
     * nextCheck and lastChecked are elapsedRealtime milliseconds, with 0 meaning never checked.
     * stateRevision grows on every uiState call, so the page can order snapshots.
     */
    long nextCheck, lastChecked, stateRevision;
    /**
     * Version code already prompted in this process; maybeOffer will not prompt for it again
     * automatically.
     */
    int promptedVersion;
    MainActivity activity;
    AlertDialog prompt, progressDialog;
    TextView progressText;
    BrirolioSpinner progressBar;
    final Runnable automatic = () -> check(false);

    UpdateManager(MainActivity activity, BrirolioApp app) {
        this.activity = activity;
        this.app = app;
        transfer = new PriorityDownload(app.playbackPriority);
    }

    void attach(MainActivity value) { activity = value; }

    /**
     * Acts only for the activity currently attached, so a late detach from an old activity cannot
     * clear a newer one. Dialogs are dismissed because they belong to that activity.
     */
    void detach(MainActivity value) {
        if (activity != value) return;
        if (prompt != null) prompt.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
        activity = null;
        pause();
    }

    /**
     * Silently drops the message when no activity is attached or the app is in the background.
     */
    void toast(String message) { if (activity != null && app.foreground) activity.toast(message); }

    <T> T ui(Callable<T> work) throws Exception {
        // Runs directly on the main thread; posting and then waiting there would block the looper
        // that must run the task.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return work.call();
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        handler.post(task);
        // Waits at most 15 seconds. On timeout get throws, but the posted task can still run
        // later.
        return task.get(15, java.util.concurrent.TimeUnit.SECONDS);
    }

    JSONObject request(JSONObject body) throws Exception {
        return ui(() -> {
            // With no action given, {"install":true} maps to "install" and anything else maps to
            // "check". "status" only returns the state, and an unknown action returns an error
            // object instead of the state.
            String action = body.optString("action", body.optBoolean("install") ? "install" : "check");
            if (action.equals("install")) startInstall();
            else if (action.equals("cancel")) cancelDownload();
            else if (action.equals("check")) check(true);
            else if (!action.equals("status")) return Json.error("Unbekannte Updateaktion.");
            return uiState();
        });
    }

    void resume() {
        if (closed || activity == null) return;
        // Restores only from the initial idle state with the persisted flag set, which happens
        // after a fresh start that interrupted a pending install.
        if ("idle".equals(state.optString("stage")) && app.store.get("update-install-pending", "").equals("yes")) {
            restorePending();
            return;
        }
        publish();
        // Returning from the unknown-sources settings: install if the permission was granted,
        // otherwise show the permission state again.
        if (waitingPermission) {
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) launchInstaller();
            else setState("permission", "Bitte die Installation aus Brirolio erlauben.", 0);
        } else if (installRequested && "ready".equals(state.optString("stage"))) launchInstaller();
        long now = android.os.SystemClock.elapsedRealtime();
        // Example: last check 5 minutes ago keeps nextCheck. A check 20 minutes ago, or none at
        // all, makes the check due now.
        nextCheck = resumeDue(now, lastChecked, nextCheck);
        handler.removeCallbacks(automatic);
        // The check runs at least 1.5 seconds after resume, even when it is already overdue.
        handler.postDelayed(automatic, Math.max(1_500, nextCheck - now));
        maybeOffer();
    }

    // Keeps the scheduled check after a recent check, otherwise makes it due immediately.
    static long resumeDue(long now, long lastChecked, long nextCheck) {
        // lastChecked 0 means never checked, so it falls to min(nextCheck, now), which is never
        // later than now.
        return lastChecked != 0 && now - lastChecked < RESUME_INTERVAL
                ? nextCheck
                : Math.min(nextCheck, now);
    }

    /**
     * Re-reads ready.json and fully re-verifies the cached APK off the main thread. restoring
     * blocks a second restore, and checking keeps check from fetching meanwhile.
     */
    void restorePending() {
        if (restoring) return;
        restoring = true;
        checking = true;
        setState("checking", "Geprüftes Update wird wiederhergestellt …", -1);
        app.requests.execute(() -> {
            UpdateRelease restored = null;
            try (java.io.InputStream input = new java.io.FileInputStream(new java.io.File(apk().getParentFile(), "ready.json"))) {
                restored = UpdateRelease.parse(Json.parse(new String(ApiClient.readBytes(input, 65_536), StandardCharsets.UTF_8)));
                // Metadata with a code of 83 or lower is discarded without verification.
                if (restored.code() > 83) verifyFile(apk(), restored);
                else restored = null;
            } catch (Exception ignored) {
                restored = null;
            }
            UpdateRelease verified = restored;
            handler.post(() -> {
                restoring = false;
                checking = false;
                if (closed) return;
                if (verified == null) {
                    // Clearing the flag first makes the nested resume take the normal path instead
                    // of restoring again.
                    app.store.put("update-install-pending", "");
                    setState("idle", "Android-Updates prüfen", 0);
                    resume();
                } else {
                    release = verified;
                    // Marks this version as already offered, so maybeOffer launches the installer
                    // instead of prompting again.
                    promptedVersion = verified.code();
                    setState("ready", "Update geprüft. Bereit zur Installation", 100);
                    if (!app.getPackageManager().canRequestPackageInstalls()) setState("permission", "Bitte die Installation aus Brirolio erlauben.", 100);
                    else {
                        installRequested = true;
                        if (unobstructed()) launchInstaller();
                    }
                }
            });
        });
    }

    void pause() { handler.removeCallbacks(automatic); }
    /**
     * Sets closed first so results posted by running executor work exit early.
     * removeCallbacksAndMessages(null) also drops the automatic check and any posts still queued.
     */
    void close() {
        closed = true;
        cancelDownload();
        handler.removeCallbacksAndMessages(null);
        if (prompt != null) prompt.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
    }
    void publish() {
        // Pushes a snapshot only to the foreground attached activity's WebView, and only if the
        // page defines androidUpdateState.
        if (!closed && activity != null && app.foregroundActivity == activity && activity.web != null)
            activity.web.evaluateJavascript("window.androidUpdateState&&androidUpdateState(" + uiState() + ")", null);
    }

    JSONObject uiState() {
        // Works on a copy, so the extra fields never end up in the shared state object.
        JSONObject result = Json.parse(state.toString());
        try {
            // While playback keeps the download busy, the page sees a paused message instead of
            // the stored progress text.
            if (downloading && app.playbackPriority.busy())
                result.put("message", "Pausiert während der Wiedergabe").put("paused", true);
            boolean dialogVisible = prompt != null && prompt.isShowing() || progressDialog != null && progressDialog.isShowing();
            result.put("dialog_visible", dialogVisible).put("revision", ++stateRevision);
            return result;
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    void setState(String stage, String message, int progress) {
        // ok is false only for the "error" stage. available and version reflect release at this
        // moment, and progress -1 means indeterminate.
        state = Json.object("ok", !stage.equals("error"), "stage", stage, "available", release != null, "version", release == null ? "" : release.version(), "message", message, "progress", progress);
        publish();
        if (progressText != null) progressText.setText(message);
        if (progressBar != null) progressBar.setRunning(stage.equals("checking") || stage.equals("downloading"));
        // Also updates the progress dialog, if one is showing, so it tracks every state change.
        if (progressDialog != null) PlayerDialogs.resize(activity, progressDialog);
    }

    void check(boolean manual) {
        if (closed || app.offlineSession) return;
        // Checks run in this order: playback busy, download running, check running, automatic
        // check not due, verified update already waiting. A manual request during playback is
        // dropped; an automatic one retries after one minute while in the foreground.
        if (app.playbackPriority.busy()) {
            if (manual) return;
            handler.removeCallbacks(automatic);
            if (app.foreground) handler.postDelayed(automatic, BUSY_RETRY);
            return;
        }
        if (downloading) {
            // A manual check during a download just reopens the progress dialog.
            if (manual) showProgress();
            return;
        }
        if (checking) {
            // Marks the running check as explicit, so its result will toast or prompt.
            if (manual) manualCheckRequested = true;
            return;
        }
        // Automatic checks run only in the foreground and once nextCheck is reached; otherwise
        // they only try to offer a known release.
        if (!manual && (!app.foreground || android.os.SystemClock.elapsedRealtime() < nextCheck)) {
            maybeOffer();
            return;
        }
        // A verified update is already waiting, so no fetch is made; a manual check re-offers it.
        if (release != null && Set.of("ready", "permission").contains(state.optString("stage"))) {
            if (manual) offer(true);
            return;
        }
        checking = true;
        manualCheckRequested = manual;
        setState("checking", "Suche nach Android-Updates …", -1);
        if (manual) toast("Suche nach Android-Updates …");
        app.requests.execute(() -> {
            UpdateRelease available = null;
            Exception failure = null;
            // Exceptions are captured here and handled on the main thread, never thrown on the
            // executor.
            try { available = fetchRelease(); } catch (Exception caught) { failure = caught; }
            UpdateRelease checked = available;
            Exception checkFailure = failure;
            handler.post(() -> {
                boolean explicit = manualCheckRequested;
                manualCheckRequested = false;
                checking = false;
                // Set even when the check fails, so a resume within 10 minutes does not force an
                // immediate retry.
                lastChecked = android.os.SystemClock.elapsedRealtime();
                if (closed) return;
                // Example: a success at 1,000,000 ms sets nextCheck to 4,600,000; a failure sets
                // it to 1,300,000.
                nextCheck = android.os.SystemClock.elapsedRealtime() + (checkFailure == null ? CHECK_INTERVAL : RETRY_INTERVAL);
                handler.removeCallbacks(automatic);
                if (app.foreground) handler.postDelayed(automatic, checkFailure == null ? CHECK_INTERVAL : RETRY_INTERVAL);
                // Only an explicit check reports a failure. An automatic failure restores the idle
                // or available view.
                if (checkFailure != null) {
                    if (explicit) {
                        setState("error", "Updateprüfung nicht erreichbar. Bitte später erneut versuchen.", 0);
                        toast(state.optString("message"));
                    } else setState(release == null ? "idle" : "available", release == null ? "Android-Updates prüfen" : "Android-Update " + release.version() + " verfügbar", 0);
                    return;
                }
                // A null result overwrites any earlier release and shows the installed version as
                // current.
                release = checked;
                setState(checked == null ? "current" : "available", checked == null ? "Brirolio 1.0.82 ist aktuell." : "Android-Update " + checked.version() + " verfügbar", 0);
                if (explicit && checked == null) toast(state.optString("message"));
                if (checked != null) {
                    if (explicit) offer(true); else maybeOffer();
                }
            });
        });
    }

    UpdateRelease fetchRelease() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example/downloads/android/release.json").openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so any 3xx response reaches the non-200 branch and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Brirolio-Android/1.0.82");
        try {
            // 404 means no release is published and counts as "no update", not as a failure.
            if (connection.getResponseCode() == 404) return null;
            if (connection.getResponseCode() != 200) throw new IOException("Updateprüfung derzeit nicht erreichbar.");
            try (InputStream input = connection.getInputStream()) {
                String body = new String(ApiClient.readBytes(input, 65_536), StandardCharsets.UTF_8);
                UpdateRelease found = UpdateRelease.parse(Json.parse(body));
                // Releases with a version code of 83 or lower are treated as no update.
                return found.code() > 83 ? found : null;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * True only when an activity is attached, the app is in the foreground and online, and no
     * player, custom view or network-settings dialog is showing.
     */
    boolean unobstructed() {
        return activity != null && app.foreground && !app.offlineSession && !activity.isFinishing() && activity.player == null
                && activity.customView == null && activity.networkSettingsDialog == null;
    }

    void maybeOffer() {
        if (closed) return;
        // A pending install takes priority over prompting.
        if (installRequested && "ready".equals(state.optString("stage")) && unobstructed()) {
            launchInstaller();
            return;
        }
        if (release == null || checking || downloading || closed || !unobstructed() || promptedVersion == release.code()) return;
        long until = 0;
        // A missing or unparseable reminder time becomes 0, so the prompt is due at once.
        try { until = Long.parseLong(app.store.get("update-remind:" + release.code(), "0")); } catch (NumberFormatException ignored) {}
        if (System.currentTimeMillis() >= until) offer(false);
    }

    void offer(boolean explicit) {
        // Never stacks a second prompt on one that is showing.
        if (release == null || closed || prompt != null && prompt.isShowing()) return;
        if (!unobstructed()) {
            if (explicit) toast("Das Update ist nach der Wiedergabe verfügbar.");
            return;
        }
        // Set before showing, so dismissing the prompt still stops automatic re-prompts for this
        // version.
        promptedVersion = release.code();
        // Example: 15,728,640 bytes gives "15,0 MB", with a German decimal comma.
        String size = String.format(Locale.GERMANY, "%.1f MB", release.size() / (1024.0 * 1024.0));
        prompt = new PlayerDialogs.Builder(activity)
                .setTitle("Brirolio " + release.version() + " verfügbar")
                .setMessage("Eine neue Android-Version ist verfügbar (" + size + "). Deine Aktivierung und Einstellungen bleiben erhalten.\n\nJetzt herunterladen und anschließend die Installation in Android bestätigen?")
                .setPositiveButton("Jetzt aktualisieren", (dialog, which) -> startInstall())
                .setNegativeButton("Später", (dialog, which) -> snooze())
                .setOnCancelListener(dialog -> snooze())
                .create();
        // Clears the reference and republishes so dialog_visible turns false.
        prompt.setOnDismissListener(dialog -> {
            prompt = null;
            publish();
        });
        prompt.show();
        publish();
    }

    void snooze() {
        // Stores a per-version wall-clock deadline, for example now + 86,400,000 ms. maybeOffer
        // stays quiet until then.
        if (release != null) app.store.put("update-remind:" + release.code(), Long.toString(System.currentTimeMillis() + REMIND_INTERVAL));
    }

    /**
     * Final verified APK; the partial file and both metadata files live in the same directory.
     */
    File apk() { return new File(app.getCacheDir(), "updates/Brirolio-update.apk"); }

    void showProgress() {
        // At most one progress dialog shows at a time, and only while in the foreground.
        if (activity == null || !app.foreground || closed || progressDialog != null && progressDialog.isShowing()) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dp(24);
        layout.setPadding(pad, pad, pad, pad);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = new BrirolioSpinner(activity);
        LinearLayout.LayoutParams indicatorSize = new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32));
        indicatorSize.setMarginEnd(activity.dp(12));
        row.addView(progressBar, indicatorSize);
        progressBar.setRunning(Set.of("checking", "downloading").contains(state.optString("stage")));
        progressText = new TextView(activity);
        // Polite live region so screen readers announce message changes.
        progressText.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progressText.setText(state.optString("message"));
        row.addView(progressText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The negative button has no listener, so it only dismisses the dialog and the download
        // continues. The neutral button cancels the download.
        progressDialog = new PlayerDialogs.Builder(activity)
                .setTitle("Brirolio aktualisieren")
                .setView(layout)
                .setNegativeButton("Im Hintergrund laden", null)
                .setNeutralButton("Abbrechen", (dialog, which) -> cancelDownload())
                .create();
        // Dropping the view references stops setState from writing to a dismissed dialog.
        progressDialog.setOnDismissListener(dialog -> {
            progressDialog = null;
            progressText = null;
            progressBar = null;
            publish();
        });
        progressDialog.show();
        publish();
    }

    void startInstall() {
        if (closed || activity == null || !app.foreground) return;
        if (downloading) { showProgress(); return; }
        // No release is known yet, so a manual check runs instead of a download.
        if (release == null) { check(true); return; }
        // This check uses activity.toast directly, not the foreground-guarded toast.
        if (app.playbackPriority.busy() || activity.player != null || activity.customView != null) { activity.toast("Bitte die Wiedergabe zuerst beenden."); return; }
        BackgroundJobs.Task job;
        try {
            // A failure to register the background job aborts the install and shows its message as
            // an error.
            job = app.backgroundJobs.begin("update", "Android-Update", null, false);
        } catch (IOException error) {
            setState("error", error.getMessage(), 0);
            return;
        }
        installRequested = true;
        downloading = true;
        cancelDownload = false;
        long myAttempt = ++downloadAttempt;
        // The status supplier reports work only for this attempt. The cancel callback hops to the
        // main thread and is ignored once a newer attempt has started.
        job.bind(() -> Json.object("working", downloading && myAttempt == downloadAttempt, "phase", app.playbackPriority.busy() ? "Pausiert während der Wiedergabe" : state.optString("message")),
                () -> handler.post(() -> { if (myAttempt == downloadAttempt) cancelDownload(); }));
        // Captured so a later check that replaces release cannot change what this download
        // verifies.
        UpdateRelease selected = release;
        setState("downloading", "Update wird vorbereitet …", 0);
        showProgress();
        app.requests.execute(() -> {
            Exception failure = null;
            try {
                prepareDownload(selected);
                checkDownload();
                // ready.json is written only after the APK is verified and not cancelled;
                // restorePending depends on this.
                try (OutputStream output = new FileOutputStream(new File(apk().getParentFile(), "ready.json"))) {
                    output.write(selected.json().toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception caught) { failure = caught; }
            Exception downloadFailure = failure;
            handler.post(() -> {
                downloading = false;
                if (closed) return;
                if (progressDialog != null) progressDialog.dismiss();
                if (downloadFailure != null) {
                    installRequested = false;
                    // A user cancel returns to "available"; other failures show their own message
                    // or a generic one.
                    setState(cancelDownload ? "available" : "error", cancelDownload ? "Update-Download abgebrochen." : downloadFailure.getMessage() == null ? "Update konnte nicht geladen werden. Bitte erneut versuchen." : downloadFailure.getMessage(), 0);
                    toast(state.optString("message"));
                    return;
                }
                setState("ready", "Update geprüft. Bereit zur Installation", 100);
                if (unobstructed()) launchInstaller();
            });
        });
    }

    /**
     * installRequested is cleared as well, so a cancelled download never opens the installer.
     */
    void cancelDownload() { cancelDownload = true; installRequested = false; transfer.cancel(); }

    void checkDownload() throws IOException {
        if (closed || cancelDownload) throw new IOException("Update-Download abgebrochen.");
    }

    void prepareDownload(UpdateRelease selected) throws Exception {
        File cached = apk();
        File directory = cached.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Kein Speicherplatz für das Update verfügbar.");
        // Reuses an already verified APK. An invalid one is deleted unless verification stopped
        // because of a cancel.
        if (cached.isFile()) {
            try { verifyFile(cached, selected); return; }
            catch (Exception invalid) { if (cancelDownload || closed) throw invalid; if (!cached.delete()) throw new IOException("Die alte Update-Datei kann nicht ersetzt werden."); }
        }
        // Requires the update size plus 32 MiB free; for example, a 20 MiB update needs 52 MiB.
        if (directory.getUsableSpace() < selected.size() + 32L * 1024 * 1024) throw new IOException("Für das Update ist zu wenig freier Speicher vorhanden.");
        File partial = new File(directory, "Brirolio-update.part");
        File metadata = new File(directory, "partial.json");
        // The partial file is kept only if partial.json describes exactly this release. Otherwise
        // it is deleted and new metadata is written before the copy starts.
        boolean reusable = false;
        try (InputStream input = new java.io.FileInputStream(metadata)) {
            reusable = UpdateRelease.parse(Json.parse(new String(ApiClient.readBytes(input, 65_536), StandardCharsets.UTF_8))).equals(selected);
        } catch (Exception ignored) {}
        if (!reusable) {
            if (partial.exists() && !partial.delete()) throw new IOException("Die vorherige Update-Datei kann nicht ersetzt werden.");
            try (OutputStream output = new FileOutputStream(metadata)) {
                output.write(selected.json().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String update = selected.url();
        try {
            int[] lastPercent = { -1 };
            transfer.copy(() -> (HttpURLConnection) new URL(update).openConnection(), partial, selected.size(),
                    () -> closed || cancelDownload, written -> {
                        // Example: 5,000,000 of 20,000,000 bytes gives 25. Repeated percentages
                        // are skipped to avoid posting for every chunk.
                        int percent = (int) (written * 100 / selected.size());
                        if (percent == lastPercent[0]) return;
                        lastPercent[0] = percent;
                        handler.post(() -> {
                            if (!closed) setState("downloading", "Update wird geladen … " + percent + " %", percent);
                        });
                    });
            handler.post(() -> {
                if (!closed) setState("downloading", "Download vollständig. Signatur wird geprüft …", 100);
            });
            try { verifyFile(partial, selected); }
            catch (Exception invalid) {
                // A cancel keeps the partial file and its metadata so a later attempt can reuse
                // them.
                if (!cancelDownload && !closed) { partial.delete(); metadata.delete(); }
                throw invalid;
            }
            checkDownload();
            // The file reaches the final path only after verification, so apk() holds only checked
            // content.
            if (!partial.renameTo(cached)) throw new IOException("Die geprüfte Update-Datei konnte nicht gespeichert werden.");
            metadata.delete();
        } finally { app.backgroundJobs.refresh(); }
    }

    /**
     * Size is compared first, before hashing the whole file. Each 64 KiB chunk waits on
     * playbackPriority.awaitIdle with checkDownload, so a cancel or close aborts hashing.
     */
    void verifyFile(File file, UpdateRelease selected) throws Exception {
        if (file.length() != selected.size()) throw new IOException("Die Größe des Updates stimmt nicht.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                app.playbackPriority.awaitIdle(this::checkDownload);
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder actual = new StringBuilder();
        // Formats each byte as two lowercase hex digits, with negatives as unsigned (-1 becomes
        // "ff"), to match the published sha256 string.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value));
        if (!actual.toString().equals(selected.sha256())) throw new IOException("Die Prüfsumme des Updates stimmt nicht. Bitte erneut laden.");
        PackageManager packageManager = app.getPackageManager();
        PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must have this app's package name, exactly the announced version code (above
        // 83) and version name, and the same signing certificates as the installed app.
        if (candidate == null || !app.getPackageName().equals(candidate.packageName)
                || candidate.getLongVersionCode() != selected.code()
                || candidate.getLongVersionCode() <= 83L
                || !selected.version().equals(candidate.versionName)
                || candidate.signingInfo == null || installed.signingInfo == null
                || !Arrays.equals(installed.signingInfo.getApkContentsSigners(), candidate.signingInfo.getApkContentsSigners()))
            throw new IOException("Das Update hat keine passende Brirolio-Signatur oder Version.");
    }

    void launchInstaller() {
        // Does nothing while obstructed or without a cached APK; maybeOffer and resume retry
        // later.
        if (closed || !unobstructed() || !apk().isFile()) return;
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Persisted so a fresh start can restore the verified update after the user grants
                // the permission.
                app.store.put("update-install-pending", "yes");
                waitingPermission = true;
                setState("permission", "Bitte die Installation aus Brirolio erlauben und zur App zurückkehren.", 100);
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            // The flag and installRequested are cleared before handing off, so a cancelled system
            // install does not reopen automatically.
            app.store.put("update-install-pending", "");
            installRequested = false;
            setState("ready", "Bitte die Android-Installation bestätigen. Bei Abbruch kannst du sie erneut starten.", 100);
            // Shares the cached APK through the FileProvider authority package name + ".files",
            // with read permission granted to the installer.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk());
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (ActivityNotFoundException | SecurityException failure) {
            // Resets both install flags so only a new install action retries.
            waitingPermission = false;
            installRequested = false;
            setState("error", "Android konnte die Installation nicht öffnen. Bitte das Update erneut starten.", 0);
            toast(state.optString("message"));
        }
    }
}
