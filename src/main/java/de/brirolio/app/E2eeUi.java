/*
 * Runs the household encryption dialogs on top of MainActivity. It fetches state from
 * app.encrypted and routes it by phase and mode into recovery-code import, setup migration,
 * conflict review or key rotation. At most one AlertDialog is held at a time, and every background
 * step goes through work or workProgress. These show a spinner dialog, run the task on
 * app.requests, and pass the result to the next screen only while the sequence counter, the closed
 * flag and the household generation and id are unchanged. Showing or closing a dialog bumps
 * sequence, so results of superseded steps are dropped. A shared pause flag lets long prepare
 * steps stop early from the spinner or by closing.
 */
package de.brirolio.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class E2eeUi implements AutoCloseable {
    private final MainActivity activity;
    private final BrirolioApp app;
    /**
     * The one dialog currently on screen. display, importCode and profileSelection dismiss it
     * before replacing it. show() refuses to open over it while it is showing, which is why
     * several callers dismiss it first.
     */
    AlertDialog dialog;
    /**
     * Flag handed to a prepare task as paused::get. It is set to true by Pausieren, Schließen,
     * cancel, profileSelection and close(). It is reset to null when the result of the task that
     * captured it arrives.
     */
    private AtomicBoolean pause;
    /**
     * Counter that only ever grows. A step records its value after its spinner opens and drops its
     * result on a mismatch. Example: the spinner opens at 5, so opened is 5; the user closes the
     * dialog, the counter becomes 6, and the late result is ignored.
     */
    private long sequence;
    /**
     * Set only by close(). After that, show and showCode return at once and every pending result
     * is discarded.
     */
    private boolean closed;
    // "Erneut öffnen" after a failed step starts its flow again: the household's state, or the
    // administrator profiles of a key rotation, which no longer shows as a phase before it begins.
    private Runnable reopen = this::show;

    E2eeUi(MainActivity activity, BrirolioApp app) {
        this.activity = activity;
        this.app = app;
    }

    void show() {
        // The guard is needed because a second show() while a dialog is up would otherwise stack a
        // new step over it.
        if (closed || dialog != null && dialog.isShowing()) return;
        reopen = this::show;
        // The state arrives on the UI thread through work and is routed by overview. A failure
        // shows the retry screen, whose button calls reopen, which is this::show here.
        work("Bibliothek öffnen …", () -> app.encrypted.state(), this::overview);
    }

    private void overview(JSONObject state) {
        String phase = state.optString("phase");
        String mode = state.optString("mode");
        JSONObject setup = state.optJSONObject("setup");
        JSONObject migration = setup == null ? null : setup.optJSONObject("migration");
        // This check comes before the key_required branch. An empty setup whose migration already
        // requested activation is finished without asking for a code, and the refreshed state is
        // then routed again.
        if (phase.equals("key_required")
                && setup != null && setup.optBoolean("empty_setup")
                && migration != null
                && Set.of("activation_requested", "active")
                .contains(migration.optString("phase"))) {
            work("Einrichtung abschließen …",
                    () -> { app.encrypted.finishMigration(); return app.encrypted.state(); },
                    this::overview);
            return;
        }
        // Legacy and cipher_verified modes go to the migration flow whatever the phase, so this
        // check must precede the phase checks below.
        if (mode.equals("legacy") || mode.equals("legacy_frozen")
                || mode.equals("cipher_verified")) {
            migrationOverview(state.optJSONObject("setup"));
            return;
        }
        // Both phases use the same import screen. The flag only tells importRecovery which of the
        // two cases applies.
        if (phase.equals("key_required") || phase.equals("recovery_required")) {
            importCode(phase.equals("recovery_required"));
        } else if (phase.equals("conflict")) {
            work("Änderung prüfen …", () -> app.encrypted.conflictProfiles(),
                    this::chooseAdministrator);
        } else if (phase.equals("rotation")) {
            LinearLayout layout = column();
            text(layout, "Eine bereits begonnene Änderung am Wiederherstellungscode muss noch abgeschlossen werden.");
            action(layout, "Änderung abschließen", () -> maintenance(true));
            display("Haushalt öffnen", layout, false);
        } else {
            profileSelection();
        }
    }

    void showCode() {
        if (closed) return;
        reopen = this::show;
        // reopen is reset to show, so a failed lookup retries the full state flow rather than the
        // code lookup.
        work("Wiederherstellungscode öffnen …",
                () -> {
                    try {
                        return app.encrypted.recoveryCode(app.activeToken);
                    } catch (RecoveryAnchor.Missing ignored) {
                        return null;
                    }
                },
                code -> {
            if (code != null) {
                reveal(code);
                return;
            }
            LinearLayout layout = column();
            text(layout, "Der ursprüngliche Code ist auf diesem Gerät nicht gespeichert. Du kannst deine gesicherte Kopie übernehmen. Danach wählst du dein Profil erneut.");
            action(layout, "Gesicherten Code eingeben", () -> importCode(false));
            display("Dein Wiederherstellungscode", layout, false);
        });
    }

    private void migrationOverview(JSONObject setup) {
        // Without setup data there is nothing to route, so the state is fetched again through
        // show(), which does not stack on the step's dialog, so that one closes first.
        if (setup == null) {
            dialog.dismiss();
            show();
            return;
        }
        JSONObject migration = setup.optJSONObject("migration");
        // A missing migration object is treated as not_started.
        String phase = migration == null ? "not_started" : migration.optString("phase");
        LinearLayout layout = column();
        // An obsolete or restart-required preparation only gets an explanation, with no action
        // offered.
        if (phase.equals("obsolete_preparation")
                || migration != null && migration.optBoolean("restart_required")) {
            text(layout, "Diese frühere Vorbereitung wird nicht mehr unterstützt. Gespeicherte Daten bleiben erhalten.");
        } else if (phase.equals("not_started") || phase.equals("aborted")) {
            // Only a legacy household the server reports as unconfigured is prepared here. A
            // configured one gets an information dialog. getBoolean throws if the key is absent,
            // which ends on the error screen.
            if (setup.optString("mode").equals("legacy")) {
                work("Haushalt prüfen …",
                        () -> app.api.require("/api/setup/status", "").getBoolean("configured"),
                        configured -> {
                    if (!configured) {
                        prepareEmptyHousehold();
                        return;
                    }
                    LinearLayout safe = column();
                    text(safe, "Diese vorhandene Bibliothek kann hier nicht neu eingerichtet werden.");
                    display("Haushalt einrichten", safe, false);
                });
                return;
            }
            // A not_started or aborted migration in any non-legacy mode only points to the device
            // that prepared it.
            text(layout, "Setze die begonnene Einrichtung auf dem Gerät fort, auf dem sie vorbereitet wurde.");
        } else if (setup.optBoolean("resume_empty_required")) {
            prepareEmptyHousehold();
            return;
        } else if (phase.equals("readback_verified")) {
            // After a verified readback, the code is shown for backup. Its verification then loops
            // back into this method with the new migration state.
            work("Wiederherstellungscode vorbereiten …", app.encrypted::migrationCode, this::migrationRecovery);
            return;
        } else if (phase.equals("cipher_verified")) {
            work("Haushalt einrichten …",
                    () -> { app.encrypted.activateMigration(app.encrypted.migrationHead());
                            return app.encrypted.state(); },
                    this::overview);
            return;
        } else if (phase.equals("activation_requested") || phase.equals("active")) {
            work("Einrichtung abschließen …",
                    () -> { app.encrypted.finishMigration(); return app.encrypted.state(); },
                    this::overview);
            return;
        } else {
            text(layout, "Die Einrichtung ist gespeichert und kann fortgesetzt werden.");
            action(layout, "Fortsetzen", this::prepareEmptyHousehold);
        }
        display("Haushalt einrichten", layout, false);
    }

    /**
     * Leaves the encrypted flow entirely. It bypasses display, so it invalidates pending work,
     * pauses a prepare and ends maintenance itself.
     */
    private void profileSelection() {
        sequence += 1;
        if (pause != null) pause.set(true);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        endMaintenance();
        // Logout runs only when a profile or token is set, then the web view reloads to show
        // profile selection.
        if (!app.activeProfile.isEmpty() || !app.activeToken.isEmpty()) {
            app.logout();
        }
        reload();
    }

    private void prepareEmptyHousehold() {
        // The flag is created before work, so the spinner offers Pausieren. The task polls it
        // through paused::get. The resulting migration state routes back into migrationOverview,
        // which forms the resume loop.
        AtomicBoolean paused = pause = new AtomicBoolean();
        work("Haushalt einrichten und prüfen …",
                () -> { app.encrypted.prepareEmptyHousehold(paused::get);
                         return app.encrypted.migrationState(); },
                this::migrationOverview);
    }

    private void migrationRecovery(String code) {
        LinearLayout layout = column();
        text(layout, "Bewahre diesen Code sicher auf. Gib deine gesicherte Kopie zur Prüfung erneut ein.");
        TextView codeText = new TextView(activity);
        codeText.setText(code);
        codeText.setTextIsSelectable(true);
        // Turning off state saving keeps the code out of saved instance state. The dialog is
        // secret, so it gets FLAG_SECURE.
        codeText.setSaveEnabled(false);
        layout.addView(codeText);
        EditText input = secret(layout, "Gesicherten Wiederherstellungscode eingeben", false);
        action(layout, "Gesicherten Code prüfen", () -> {
            // The typed copy is trimmed and the field cleared before the background check, so the
            // text does not stay in the view while the check runs.
            String recovery = input.getText().toString().trim();
            input.setText("");
            work("Wiederherstellung prüfen …", () -> {
                app.encrypted.verifyMigrationRecovery(recovery);
                return app.encrypted.migrationState();
            }, this::migrationOverview);
        });
        display("Wiederherstellungscode sichern", layout, true);
    }

    void maintenance(boolean rotation) {
        // Setting reopen here makes a failed step in the rotation flow return to this admin list
        // and not to the household state.
        reopen = () -> maintenance(rotation);
        work("Verwaltungsprofile laden …", () -> app.encrypted.maintenanceProfiles(), profiles -> {
            LinearLayout layout = column();
            text(layout, "Bestätige ein Verwaltungsprofil, um fortzufahren.");
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                // Only administrator profiles that are not child profiles get a button. An empty
                // list shows just the prompt, unlike chooseAdministrator.
                if (profile != null && profile.optBoolean("is_admin")
                        && !profile.optBoolean("is_child")) {
                    action(layout, profile.optString("name"),
                            () -> maintenanceUnlock(profile, rotation));
                }
            }
            display("Haushalt öffnen", layout, false);
        });
    }

    private void maintenanceUnlock(JSONObject profile, boolean rotation) {
        LinearLayout layout = column();
        text(layout, profile.optString("name"));
        EditText input = secret(layout, "PIN", true);
        // Without a PIN the field is hidden, and its empty text is sent as the PIN.
        if (!profile.optBoolean("has_pin")) input.setVisibility(View.GONE);
        action(layout, "Weiter", () -> {
            String pin = input.getText().toString();
            input.setText("");
            // Chained steps: the unlock yields the maintenance token, which loads the rotation
            // state. Each nested work opens its own spinner and bumps sequence.
            work("Verwaltungsprofil prüfen …",
                    () -> app.encrypted.unlockMaintenance(profile.optString("id"), pin),
                    token -> work("Schlüsselwechsel öffnen …",
                            () -> app.encrypted.rotationState(token),
                            state -> rotationOverview(token, state)));
        });
        display("Verwaltungsprofil bestätigen", layout, true);
    }

    /**
     * The token argument is the maintenance token from unlockMaintenance. Every later rotation
     * call is made with it.
     */
    private void rotationOverview(String token, JSONObject state) {
        LinearLayout layout = column();
        String phase = state.optString("phase");
        // restart_required is checked before the phase and restarts the preparation with restart
        // set to true.
        if (state.optBoolean("restart_required")) {
            text(layout, "Während der Vorbereitung wurde eine weitere Gerätefreigabe geändert. Bereite den Schlüsselwechsel mit dem aktuellen Stand erneut vor.");
            action(layout, "Erneut vorbereiten", () -> prepareRotation(token, true));
        } else if (phase.equals("not_started")) {
            text(layout, "Erstelle einen neuen Wiederherstellungscode für den Haushalt. Die Bibliothek wird vollständig übernommen und geprüft. Andere freigegebene Geräte benötigen anschließend den neuen Code. Bereits auf einem entfernten Gerät gespeicherte Kopien bleiben dort bestehen.");
            action(layout, "Schlüsselwechsel vorbereiten", () -> prepareRotation(token, false));
        } else if (phase.equals("readback_verified")) {
            text(layout, "Die Bibliothek wurde mit dem neuen Schlüssel vollständig zurückgelesen und geprüft.");
            Runnable next;
            String label;
            // The backed-up code must be confirmed before the commit is offered. Until then the
            // button leads to rotationRecovery.
            if (state.optBoolean("recovery_verified")) {
                label = "Schlüsselwechsel abschließen";
                next = () -> work("Geprüften Stand laden …",
                        () -> app.encrypted.rotationHead(token),
                        head -> rotationConfirmation(token, head));
            } else {
                label = "Neuen Wiederherstellungscode sichern";
                next = () -> work("Wiederherstellungscode vorbereiten …",
                        () -> app.encrypted.rotationCode(token),
                        code -> rotationRecovery(token, code));
            }
            action(layout, label, next);
        } else if (Set.of("commit_requested", "committed", "promoted").contains(phase)) {
            text(layout, "Prüfe den gespeicherten Abschluss des Schlüsselwechsels.");
            action(layout, "Abschluss prüfen", () -> work("Schlüsselwechsel prüfen …",
                    () -> app.encrypted.finishRotation(token), this::maintenanceComplete));
        } else {
            // optInt yields 0 for a missing field, so a fresh record reads "0 / 0". Twelve of
            // forty uploaded sections read "12 / 40".
            text(layout, "Die Vorbereitung ist gespeichert. Übertragene Abschnitte: "
                    + state.optInt("uploaded") + " / " + state.optInt("objects"));
            action(layout, "Fortsetzen", () -> prepareRotation(token, false));
        }
        display("Gerätefreigaben erneuern", layout, false);
    }

    private void prepareRotation(String token, boolean restart) {
        // Same pause pattern as prepareEmptyHousehold. A paused run returns a state that lands in
        // the Fortsetzen branch of rotationOverview.
        AtomicBoolean paused = pause = new AtomicBoolean();
        work("Bibliothek neu verschlüsseln und prüfen …",
                () -> app.encrypted.prepareRotation(token, restart, paused::get),
                state -> rotationOverview(token, state));
    }

    private void rotationRecovery(String token, String code) {
        LinearLayout layout = column();
        text(layout, "Sichere diesen neuen Code und gib deine gesicherte Kopie zur Prüfung erneut ein.");
        TextView codeText = new TextView(activity);
        codeText.setText(code);
        codeText.setTextIsSelectable(true);
        codeText.setSaveEnabled(false);
        layout.addView(codeText);
        EditText input = secret(layout, "Gesicherten Wiederherstellungscode eingeben", false);
        action(layout, "Gesicherten Code prüfen", () -> {
            String recovery = input.getText().toString().trim();
            input.setText("");
            // The returned state goes back to rotationOverview. Once it carries recovery_verified,
            // the next button offers to finish the rotation.
            work("Wiederherstellung prüfen …",
                    () -> app.encrypted.confirmRotationCode(token, recovery),
                    state -> rotationOverview(token, state));
        });
        display("Neuen Wiederherstellungscode sichern", layout, true);
    }

    private void rotationConfirmation(String token, String head) {
        LinearLayout layout = column();
        text(layout, "Den geprüften neuen Schlüssel jetzt aktivieren? Andere freigegebene Geräte benötigen danach den neuen Wiederherstellungscode.");
        action(layout, "Neuen Schlüssel aktivieren",
                () -> work("Schlüsselwechsel abschließen …",
                        () -> app.encrypted.commitRotation(token, head),
                        this::maintenanceComplete));
        display("Schlüsselwechsel bestätigen", layout, false);
    }

    /**
     * After a rotation the session is ended and the web view reloaded, because the household key
     * has changed. The finishing spinner closes first, as show() does not stack on it.
     */
    private void maintenanceComplete(JSONObject ignored) {
        app.logout();
        reload();
        dialog.dismiss();
        show();
    }

    private void reloadSignedOutProfiles() {
        // Reloads the web view only while no profile is active.
        if (app.activeProfile.isEmpty()) reload();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(LinearLayout layout, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        layout.addView(view);
        return view;
    }

    private EditText secret(LinearLayout layout, String hint, boolean pin) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        // PINs use a numeric password field. Codes use a multi-line text password field, so a long
        // code wraps.
        input.setInputType(pin
                ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        // The field is kept out of autofill, instance-state saving and keyboard personalised
        // learning, so entered secrets are neither suggested nor stored by these paths.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setSaveEnabled(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    private void action(LinearLayout layout, String label, Runnable task) {
        Button button = new Button(activity);
        button.setText(label);
        // The click listener runs the task directly on the UI thread. Background work happens only
        // when the task itself calls work.
        button.setOnClickListener(ignored -> task.run());
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Closing such a dialog invalidates pending work and pauses a prepare. An administrator
     * session without a begun rotation ends with it, so the library synchronises again.
     */
    private void display(String title, LinearLayout layout, boolean secret) {
        // Passes endMaintenance as the close action, so every dialog built through this method
        // ends an administrator session when the user closes it.
        display(title, layout, secret, this::endMaintenance);
    }

    /**
     * The administrator session ends with E2eeUi's dialogs, whichever way they end, so the
     * background synchronisation runs again; a begun rotation stays open.
     */
    private void endMaintenance() {
        app.requests.execute(() -> {
            // Errors are swallowed because this runs fire-and-forget from close paths, which have
            // no screen left to report to.
            try {
                app.encrypted.endMaintenance();
            } catch (Exception ignored) {
            }
        });
    }

    private void display(String title, LinearLayout layout, boolean secret, Runnable onClose) {
        ScrollView scroll;
        // Bumping before dismissing invalidates whatever step was tied to the previous dialog.
        // dismiss() alone does not run the cancel listener below.
        sequence += 1;
        if (dialog != null) dialog.dismiss();
        scroll = new ScrollView(activity);
        PlayerDialogs.hideScrollbars(scroll);
        scroll.addView(layout);
        PlayerDialogs.Builder builder = new PlayerDialogs.Builder(activity)
                .setTitle(title).setView(scroll);
        // The Close button and the cancel listener do the same three things. Back-key and
        // outside-tap cancels are then treated like Schließen.
        builder.setNegativeButton("Schließen", (ignored, which) -> {
            sequence += 1;
            if (pause != null) pause.set(true);
            onClose.run();
        });
        dialog = builder.create();
        dialog.setOnCancelListener(ignored -> {
            sequence += 1;
            if (pause != null) pause.set(true);
            onClose.run();
        });
        // FLAG_SECURE keeps screens showing codes or PIN fields out of screenshots and non-secure
        // displays.
        if (secret) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
    }

    private <T> void work(String status, Callable<T> task, java.util.function.Consumer<T> done) {
        // Adapts a plain Callable to ProgressTask by ignoring the status callback.
        workProgress(status, ignored -> task.call(), done);
    }

    private <T> void workProgress(String status, ProgressTask<T> task,
            java.util.function.Consumer<T> done) {
        LinearLayout layout = column();
        TextView label = text(layout, status);
        BrirolioSpinner spinner = new BrirolioSpinner(activity);
        LinearLayout.LayoutParams busy = new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32));
        busy.gravity = Gravity.CENTER_HORIZONTAL;
        busy.topMargin = activity.dp(12);
        layout.addView(spinner, busy);
        spinner.setRunning(true);
        // The current flag is captured. A Pausieren button appears only when a prepare has just
        // created one, and only that task's flag is set by it.
        AtomicBoolean paused = pause;
        if (paused != null) {
            action(layout, "Pausieren", () -> {
                paused.set(true);
                text(layout, "Der laufende Schritt wird noch abgeschlossen. Danach kannst du später fortsetzen.");
            });
        }
        display("Haushalt öffnen", layout, false);
        // Read after display, because display itself bumps sequence. Reading before it would make
        // this step's own result look stale.
        long opened = sequence;
        long generation = app.householdGeneration;
        // The household id and generation are captured here. A household switch during the task
        // makes both the progress updates and the result be ignored.
        String expectedHouseholdId = app.store.get("household_id", "");
        // Results only apply while this dialog is current and the household is unchanged.
        java.util.function.Consumer<String> update = value -> activity.runOnUiThread(() -> {
            if (!closed && !activity.destroying && !activity.isDestroyed()
                    && sequence == opened && !app.householdChanging
                    && generation == app.householdGeneration
                    && expectedHouseholdId.equals(app.store.get("household_id", "")))
                label.setText(value);
        });
        // Runs on the request executor, and UI changes go back through runOnUiThread. A null
        // exception message falls back to a generic text. Otherwise the message is shown as is,
        // with a button that starts its flow again.
        app.requests.execute(() -> {
            // result and error are assigned once into value and message, because lambdas can
            // capture only effectively final locals.
            T result = null;
            String error = null;
            try {
                result = task.call(update);
            } catch (Exception failure) {
                error = failure.getMessage() == null
                        ? "Die Aktion konnte nicht abgeschlossen werden."
                        : failure.getMessage();
            }
            T value = result;
            String message = error;
            activity.runOnUiThread(() -> {
                // Clears the shared pause flag before the staleness check, so even a dropped
                // result leaves no Pausieren button for the next unrelated task. The check against
                // paused keeps a newer prepare's flag, set meanwhile, in place.
                if (pause == paused) pause = null;
                if (closed || activity.destroying || activity.isDestroyed()
                        || sequence != opened || app.householdChanging
                        || generation != app.householdGeneration
                        || !expectedHouseholdId.equals(app.store.get("household_id", ""))) return;
                if (message == null) {
                    done.accept(value);
                    return;
                }
                LinearLayout failed = column();
                text(failed, message);
                // show() does not stack on a dialog that is showing, so this one closes first.
                action(failed, "Erneut öffnen", () -> { dialog.dismiss(); reopen.run(); });
                display("Haushalt öffnen", failed, false);
            });
        });
    }

    private interface ProgressTask<T> {
        /**
         * The consumer posts a status text to the spinner label through the UI thread, subject to
         * the same staleness checks as the result.
         */
        T call(java.util.function.Consumer<String> update) throws Exception;
    }

    /**
     * Builds its own branded dialog without display. Closing it therefore clears the field and
     * bumps sequence, but does not call endMaintenance or set pause.
     */
    private void importCode(boolean recoveryRequired) {
        LinearLayout dialogLayout = column();
        dialogLayout.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.brirolio_logo);
        logo.setContentDescription("Brirolio");
        header.addView(logo, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        TextView brand = new TextView(activity);
        brand.setText("Brirolio");
        brand.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams brandParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        brandParams.setMarginStart(activity.dp(12));
        header.addView(brand, brandParams);
        dialogLayout.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = text(dialogLayout, "Haushalt verbinden");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = activity.dp(24);
        title.setLayoutParams(titleParams);
        title.setIncludeFontPadding(false);
        title.setAccessibilityHeading(true);
        title.setPadding(0, 0, 0, 0);
        title.setGravity(Gravity.START);
        TextView intro = text(dialogLayout, "Gib den Wiederherstellungscode deines Haushalts ein.");
        intro.setIncludeFontPadding(false);
        intro.setPadding(0, 0, 0, 0);
        intro.setGravity(Gravity.START);
        EditText input = secret(dialogLayout, "Wiederherstellungscode", false);
        input.setTag("household-recovery-code");
        TextView error = text(dialogLayout, "");
        error.setVisibility(View.GONE);
        LinearLayout actions = new PlayerDialogs.Actions(activity);
        Button back = new Button(activity);
        Button connect = new Button(activity);
        back.setText("Zurück");
        connect.setText("Verbinden");
        actions.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        gap.setMarginStart(activity.dp(12));
        actions.addView(connect, gap);
        dialogLayout.addView(actions);
        // Same invalidation as in display, so a step waiting on the previous dialog cannot
        // overwrite this one.
        sequence += 1;
        if (dialog != null) dialog.dismiss();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(dialogLayout);
        dialog = new PlayerDialogs.Builder(activity).setView(scroll).create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnCancelListener(ignored -> {
                    sequence += 1;
                    input.setText("");
                });
        // Styling runs once the window exists, because surface and resize work on the shown
        // dialog.
        dialog.setOnShowListener(ignored -> {
            PlayerDialogs.hideScrollbars(dialog.getWindow().getDecorView());
            PlayerDialogs.surface(activity, dialog, null, null, scroll);
            title.setTextColor(Color.WHITE);
            title.setTextSize(24);
            title.setTypeface(null, Typeface.BOLD);
            brand.setTextSize(22);
            brand.setTextColor(Color.WHITE);
            PlayerDialogs.stylePrimaryButton(activity, connect);
            PlayerDialogs.resize(activity, dialog);
        });
        dialog.show();
        // Zurück clears the field and drops the dialog reference, so a later show() is not blocked
        // by it.
        back.setOnClickListener(ignored -> {
            sequence += 1;
            input.setText("");
            dialog.dismiss();
            dialog = null;
        });
        connect.setOnClickListener(ignored -> {
            String recovery = input.getText().toString().trim();
            // An empty or whitespace-only code is rejected on the spot without starting any
            // background work.
            if (recovery.isEmpty()) {
                error.setText("Bitte gib deinen Wiederherstellungscode ein.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The field is cleared and both controls disabled before the import starts, so the
            // code is not left in the view and cannot be submitted twice.
            input.setText("");
            input.setEnabled(false);
            connect.setEnabled(false);
            // The error line doubles as the progress line. The polite live region lets
            // accessibility services announce each phase label.
            error.setText(RecoveryProgress.Phase.DEVICE.label);
            error.setVisibility(View.VISIBLE);
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            long opened = sequence;
            long generation = app.householdGeneration;
            String expectedHouseholdId = app.store.get("household_id", "");
            java.util.function.Consumer<RecoveryProgress.Phase> progress =
                    phase -> activity.runOnUiThread(() -> {
                        if (!closed && !activity.destroying && !activity.isDestroyed()
                                && sequence == opened && !app.householdChanging
                                && generation == app.householdGeneration
                                && expectedHouseholdId.equals(
                                app.store.get("household_id", "")))
                            error.setText(phase.label);
                    });
            app.requests.execute(() -> {
                boolean success;
                try {
                    // Any exception counts as failure. Its message is never shown, and the user
                    // gets one generic text instead.
                    app.encrypted.importRecovery(recovery, recoveryRequired, progress);
                    success = true;
                } catch (Exception failure) {
                    success = false;
                }
                boolean imported = success;
                activity.runOnUiThread(() -> {
                    if (closed || activity.destroying || activity.isDestroyed()
                            || sequence != opened || app.householdChanging
                            || generation != app.householdGeneration
                            || !expectedHouseholdId.equals(
                            app.store.get("household_id", ""))) return;
                    if (imported) {
                        // A successful import ends the encrypted dialogs and returns to profile
                        // selection in the web view.
                        profileSelection();
                    } else {
                        // On failure the controls are enabled again, but the field stays empty
                        // because it was cleared before the import.
                        input.setEnabled(true);
                        connect.setEnabled(true);
                        error.setText("Der Code konnte nicht bestätigt werden. Prüfe den Code und deine Verbindung.");
                    }
                });
            });
        });
    }

    private void reveal(String code) {
        LinearLayout layout = column();
        text(layout, "Bewahre diesen Code sicher auf. Er ermöglicht den Zugriff auf die Bibliothek deines Haushalts.");
        TextView codeText = new TextView(activity);
        codeText.setText(code);
        codeText.setTextIsSelectable(true);
        codeText.setSaveEnabled(false);
        layout.addView(codeText);
        display("Wiederherstellungscode", layout, true);
    }

    private void chooseAdministrator(JSONArray profiles) {
        LinearLayout layout = column();
        text(layout, "Bestätige ein Verwaltungsprofil, um die ausstehende Änderung zu prüfen.");
        int count = 0;
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile != null && profile.optBoolean("is_admin")
                    && !profile.optBoolean("is_child")) {
                count++;
                // Each admin button captures its own profile object for unlock.
                action(layout, profile.optString("name"), () -> unlock(profile));
            }
        }
        // With no eligible profile, the dialog keeps only its close button, so the conflict cannot
        // be resolved from here.
        if (count == 0) text(layout, "Es ist kein Verwaltungsprofil verfügbar.");
        display("Änderung prüfen", layout, false);
    }

    private void unlock(JSONObject profile) {
        LinearLayout layout = column();
        text(layout, profile.optString("name"));
        EditText pin = secret(layout, "PIN", true);
        // A hidden field leaves its text empty, so a profile without a PIN sends an empty string.
        pin.setVisibility(profile.optBoolean("has_pin") ? View.VISIBLE : View.GONE);
        action(layout, "Weiter", () -> {
            String value = pin.getText().toString();
            pin.setText("");
            // The token returned by unlockConflict is passed to review and used for both the
            // review and the decision.
            work("Profil prüfen …", () -> app.encrypted.unlockConflict(profile.optString("id"), value),
                    this::review);
        });
        display("Verwaltungsprofil bestätigen", layout, true);
    }

    private void review(String token) {
        work("Ausstehende Änderung prüfen …", () -> app.encrypted.conflictReview(token), conflict -> {
            // A null review means no conflict is pending any more, so the flow starts again from
            // show(), after the review's spinner closes.
            if (conflict == null) {
                dialog.dismiss();
                show();
                return;
            }
            LinearLayout layout = column();
            text(layout, "Eine Änderung von „" + conflict.optString("profile")
                    + "“ widerspricht dem inzwischen gespeicherten Stand.");
            // The raw action key goes through label, so for example "watched" reads "Bereich:
            // Wiedergabe".
            text(layout, "Bereich: " + label(conflict.optString("action")));
            JSONArray details = conflict.optJSONArray("details");
            if (details != null) {
                for (int index = 0; index < details.length(); index++) {
                    text(layout, details.optString(index));
                }
            }
            action(layout, "Neueren Stand behalten", () -> work("Entscheidung speichern …",
                    () -> {
                        // The binding from the review tells keepConfirmed which conflict is
                        // resolved. A missing binding throws and ends on the error screen.
                        app.encrypted.keepConfirmed(token, conflict.getString("binding"));
                        return app.encrypted.state();
                    },
                    state -> {
                        overview(state);
                        // The web view reloads after overview has routed the new state, so the
                        // page reflects the kept state.
                        reload();
                    }));
            display("Änderung prüfen", layout, false);
        });
    }

    private void reload() {
        // The reload is skipped when the activity has no web view.
        if (activity.web != null) activity.web.reload();
    }

    /**
     * Maps a conflict's action key to the German area shown to the user. "settings" gets its own
     * longer label, while any unknown key falls back to "Einstellungen".
     */
    static String label(String value) {
        switch (value) {
            case "inventory":
            case "metadata":
            case "match":
            case "movie_remove":
            case "movie_repair":
            case "movie_relocate":
                return "Bibliothek";
            case "home_dismiss":
            case "home_preferences":
                return "Startseite";
            case "progress":
            case "replay":
            case "watched":
                return "Wiedergabe";
            case "collection":
            case "collection_reset":
            case "collection_header":
            case "collection_manage":
                return "Filmreihen";
            case "favorite":
                return "Meine Liste";
            case "access":
                return "Freigaben";
            case "history_reset":
                return "Wiedergabeverlauf";
            case "setup":
            case "profile_create":
            case "profile_delete":
            case "profile_avatar":
            case "profile_update":
                return "Profile";
            case "nas_connection":
            case "settings":
                return "Medienquellen und Einstellungen";
            default:
                return "Einstellungen";
        }
    }

    /**
     * Ends all activity for good. Pending results are dropped through the closed flag and
     * sequence, any prepare is paused, the dialog closes and maintenance ends.
     */
    @Override public void close() {
        closed = true;
        sequence += 1;
        if (pause != null) pause.set(true);
        if (dialog != null) dialog.dismiss();
        dialog = null;
        endMaintenance();
    }
}
