/*
 * Shows the offline downloads of the active profile in a dialog and lets the user play, resume and
 * delete them. Entry goes through open or openProfile; the latter unlocks a stored offline
 * profile, asking for a PIN if needed, logs in offline and reaches library. library builds the
 * dialog, takes a snapshot of owner and household, and starts refresh. refresh polls
 * app.offline.list about once a second on the request executor and calls render on the UI thread;
 * render builds or updates one DownloadCard per visible entry. The generation counter and
 * authorized() are checked by every background callback and button, so results from a stale dialog
 * or a switched profile are dropped.
 */
package de.brirolio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineUi {
    final MainActivity activity;
    final BrirolioApp app;
    /**
     * Main-thread handler that reschedules refresh; library, the dismiss listener, play and close
     * remove its pending callbacks to stop polling.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds either the PIN dialog or the downloads dialog; library dismisses whatever is here
     * before building a new one.
     */
    AlertDialog dialog;
    LinearLayout rows;
    TextView summary;
    TextView storage;
    ProgressBar storageBar;
    Button activeTab;
    Button completedTab;
    LinearLayout heading;
    TextView downloadTitle;
    LinearLayout footer;
    LinearLayout paging;
    LinearLayout footerActions;
    Button groupBack;
    Button previousPage;
    Button nextPage;
    TextView pageLabel;
    /**
     * At most one delete prompt is tracked; confirmDelete refuses to open another while this one
     * is showing.
     */
    AlertDialog confirmation;
    /**
     * True from dispatching a list request until its result arrives for the current generation, so
     * polls never overlap.
     */
    boolean refreshing;
    boolean launching;
    /**
     * Bumped on every rebuild and every dismiss; background callbacks capture it and discard their
     * result if it has changed since.
     */
    int generation;
    long freeBytes;
    long totalBytes;
    /**
     * Last list passed to render, reused by tab, page and group changes without fetching again.
     */
    JSONArray latest = new JSONArray();
    int page;
    boolean completed;
    /**
     * False until the first render, which then picks the tab automatically.
     */
    boolean tabChosen;
    /**
     * Empty means the top-level list; otherwise render shows only the entries DownloadOverview
     * filters for this group.
     */
    String selectedGroup = "";
    /**
     * File ids whose resume request is in flight; Set.add returning false blocks a second request
     * for the same id.
     */
    final Set<String> resuming = new HashSet<>();
    /**
     * Insertion order matters: render compares this key order with the visible entries to decide
     * whether cards must be rebuilt.
     */
    final Map<String, DownloadCard> cards = new LinkedHashMap<>();
    /**
     * owner and household are snapshots from library time that authorized() compares against the
     * app's current state.
     */
    String owner = "";
    String household = "";
    String lastState = "";

    OfflineUi(MainActivity activity, BrirolioApp app) { this.activity = activity; this.app = app; }

    /**
     * Proceeds only when the given id equals app.activeToken and an active profile exists;
     * otherwise the user is asked to pick a profile first.
     */
    void open(String profileId) {
        if (profileId.isEmpty() || !profileId.equals(app.activeToken) || app.activeProfile.isEmpty()) {
            activity.toast("Bitte zuerst dein Profil wählen."); return;
        }
        library();
    }

    /**
     * Requires a stored device token, then unlocks the first offline profile whose id matches; no
     * match yields a toast.
     */
    void openProfile(String profileId) {
        if (app.store.get("device_token", "").isEmpty()) { activity.toast("Bitte Brirolio zunächst aktivieren."); return; }
        JSONArray profiles = app.offline.profiles();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profileId.equals(profile.optString("id"))) { unlock(profile); return; }
        }
        activity.toast("Dieses Profil ist auf diesem Gerät noch nicht offline verfügbar.");
    }

    void unlock(JSONObject profile) {
        // Clearing rows makes resize, refresh and render ignore the previous downloads views while
        // the PIN dialog is up.
        rows = null;
        // Profiles without a PIN are verified at once with an empty PIN and no dialog, so any
        // error goes to a toast.
        if (!profile.optBoolean("pin_required")) { verify(profile, "", null, null); return; }
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(12));
        EditText pin = new EditText(activity);
        pin.setHint("Profil-PIN"); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The PIN is numeric, masked and limited to eight characters.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)}); pin.setSingleLine(true);
        body.addView(pin);
        TextView error = new TextView(activity); error.setTextColor(0xffff4658); error.setTag("dialog-error"); body.addView(error);
        AlertDialog pinDialog = new PlayerDialogs.Builder(activity)
                .setTitle(profile.optString("name") + " · Offline").setView(body)
                .setPositiveButton("Öffnen", null).setNegativeButton("Abbrechen", null).create();
        // The button is fetched only after show(). Replacing its click listener stops AlertDialog
        // from dismissing on click, so errors can be shown inline.
        dialog = pinDialog; pinDialog.show(); Button open = pinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Disabled to prevent double submits; verify enables it again on failure.
        open.setOnClickListener(view -> { open.setEnabled(false); verify(profile, pin.getText().toString(), pinDialog, error); });
    }

    void verify(JSONObject profile, String pin, AlertDialog pinDialog, TextView error) {
        // The unlock runs on the request executor; all view work is posted back with
        // runOnUiThread.
        app.requests.execute(() -> {
            try {
                JSONObject session = app.offline.unlock(profile.optString("id"), pin);
                activity.runOnUiThread(() -> {
                    if (activity.destroying) return;
                    // The PIN dialog is dismissed only after loginOffline succeeds, then
                    // profileHome opens the library.
                    try { app.loginOffline(session); if (pinDialog != null) pinDialog.dismiss(); profileHome(); }
                    catch (Exception exception) {
                        // With the PIN dialog still visible the message appears inline and the
                        // button is re-enabled; without a dialog it becomes a toast.
                        if (pinDialog != null && pinDialog.isShowing()) { pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); error.setText(exception.getMessage()); }
                        else activity.toast(exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                // Unlock failures are reported exactly like login failures above.
                activity.runOnUiThread(() -> {
                    if (pinDialog != null && pinDialog.isShowing()) { pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); error.setText(exception.getMessage()); }
                    else activity.toast(exception.getMessage());
                });
            }
        });
    }

    void profileHome() {
        // Opens the library only once an offline session is established for a profile.
        if (activity.destroying || !app.offlineSession || app.activeProfile.isEmpty()) return;
        library();
    }

    void library() {
        if (activity.destroying || app.activeProfile.isEmpty()) return;
        // The listener is cleared first so dismissing an earlier downloads dialog does not bump
        // generation again or log out the session being opened.
        if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); }
        handler.removeCallbacks(refresh);
        // Bumping generation drops results still in flight for the old dialog; resetting
        // refreshing lets the new dialog poll at once.
        generation++; refreshing = false;
        // These snapshots define who this dialog belongs to; authorized() fails as soon as the
        // active profile or household differs.
        owner = app.activeProfile; household = app.offline.household(); lastState = "";
        cards.clear(); latest = new JSONArray(); page = 0; completed = false; tabChosen = false; selectedGroup = "";

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        heading = new LinearLayout(activity);
        heading.setOrientation(LinearLayout.VERTICAL);
        body.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        downloadTitle = new TextView(activity);
        downloadTitle.setText("Downloads · " + app.activeProfileData.optString("name"));
        downloadTitle.setTextSize(19); downloadTitle.setTextColor(Color.WHITE); downloadTitle.setMaxLines(1);
        downloadTitle.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(downloadTitle);
        storage = new TextView(activity);
        storage.setTextSize(16); storage.setTextColor(0xff8be0ae); storage.setTypeface(null, Typeface.BOLD);
        storage.setPadding(0, activity.dp(8), 0, 0); storage.setText("Freier Speicher wird ermittelt …");
        heading.addView(storage);
        summary = new TextView(activity);
        summary.setTextSize(12); summary.setTextColor(0xffcccccc); summary.setPadding(0, 0, 0, activity.dp(6));
        body.addView(summary);
        storageBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets render set free space in tenths of a percent.
        storageBar.setMax(1000); storageBar.setProgressTintList(ColorStateList.valueOf(0xff8be0ae));
        storageBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff444444));
        body.addView(storageBar, new LinearLayout.LayoutParams(-1, activity.dp(6)));
        LinearLayout tabs = new LinearLayout(activity);
        // Tabs set completed and reset group and page through chooseTab.
        activeTab = button("Aktiv", () -> chooseTab(false));
        completedTab = button("Fertig", () -> chooseTab(true));
        activeTab.setTag("downloads-active"); completedTab.setTag("downloads-completed");
        addAction(tabs, activeTab); addAction(tabs, completedTab);
        LinearLayout.LayoutParams tabLayout = new LinearLayout.LayoutParams(-1, -2);
        tabLayout.topMargin = activity.dp(10); tabLayout.bottomMargin = activity.dp(10);
        body.addView(tabs, tabLayout);
        // Leaves a group view and returns to the first page of the full completed list.
        groupBack = button("‹ Alle abgeschlossenen Downloads", () -> {
            selectedGroup = ""; page = 0; render(latest); scrollTop();
        });
        groupBack.setVisibility(View.GONE);
        LinearLayout.LayoutParams backLayout = new LinearLayout.LayoutParams(-1, -2);
        backLayout.bottomMargin = activity.dp(10); body.addView(groupBack, backLayout);
        ScrollView scroll = new ScrollView(activity);
        PlayerDialogs.hideScrollbars(scroll);
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        // Zero height with weight 1 lets the list take the remaining space so the footer always
        // stays visible.
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = new LinearLayout(activity); footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, activity.dp(10), 0, 0); body.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        paging = new LinearLayout(activity); paging.setGravity(Gravity.CENTER_VERTICAL);
        // render clamps page into range, and the buttons are disabled at the ends.
        previousPage = button("‹ Zurück", () -> { page--; render(latest); scrollTop(); });
        nextPage = button("Weiter ›", () -> { page++; render(latest); scrollTop(); });
        previousPage.setTag("downloads-previous"); nextPage.setTag("downloads-next");
        pageLabel = new TextView(activity); pageLabel.setTextColor(Color.WHITE); pageLabel.setGravity(Gravity.CENTER);
        paging.addView(previousPage, new LinearLayout.LayoutParams(0, -2, 1));
        paging.addView(pageLabel, new LinearLayout.LayoutParams(0, -2, 1));
        paging.addView(nextPage, new LinearLayout.LayoutParams(0, -2, 1));
        footer.addView(paging, new LinearLayout.LayoutParams(-1, -2));
        footerActions = new LinearLayout(activity);
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(-1, -2);
        actionLayout.topMargin = activity.dp(8); footer.addView(footerActions, actionLayout);
        Button deleteAll = button("Alle löschen", () -> confirmDelete("", true));
        // Dismissing here runs the dismiss listener below, which may log out.
        Button close = button("Schließen", () -> dialog.dismiss());
        styleButton(deleteAll, true); addAction(footerActions, deleteAll); addAction(footerActions, close);

        dialog = new PlayerDialogs.Builder(activity).create();
        // On any dismiss, pending callbacks are invalidated and polling stops; an offline session
        // still owned by this dialog's profile is logged out.
        dialog.setOnDismissListener(dismissed -> {
            generation++; handler.removeCallbacks(refresh);
            if (app.offlineSession && authorized()) app.logout();
        });
        // The window exists only after show(); setContentView replaces the AlertDialog's default
        // content with body.
        dialog.show(); Window window = dialog.getWindow(); window.setWindowAnimations(0);
        window.setContentView(body); body.setBackground(PlayerDialogs.outline(activity, 0xff191919, 0xff505050, 16));
        window.setBackgroundDrawable(PlayerDialogs.shape(0xff191919, activity.dp(16))); window.getDecorView().setClipToOutline(true);
        // Sizes the window, then starts the first poll immediately instead of waiting a second.
        resize(); refresh.run();
    }

    /**
     * Also resizes an open delete prompt. Width is capped at 880 dp in landscape and 560 dp in
     * portrait, and kept 24 dp narrower than the visible frame. Example: portrait, 400 dp wide
     * gives min(560, 376) = 376 dp.
     */
    void resize() {
        PlayerDialogs.resize(activity, confirmation);
        if (dialog == null || !dialog.isShowing() || rows == null) return;
        Rect visible = new Rect(); activity.root.getWindowVisibleDisplayFrame(visible);
        int height = Math.min(activity.root.getHeight(), visible.height());
        int landscape = activity.root.getWidth() > activity.root.getHeight() ? 1 : 0;
        int width = Math.min(activity.dp(landscape != 0 ? 880 : 560), Math.min(activity.root.getWidth(), visible.width()) - activity.dp(24));
        // landscape ^ 1 maps landscape to HORIZONTAL (0) and portrait to VERTICAL (1). The layout
        // is redone only when the orientation actually differs.
        if (heading != null && heading.getOrientation() != (landscape ^ 1)) {
            heading.setOrientation(landscape ^ 1); heading.setGravity(Gravity.CENTER_VERTICAL);
            // In landscape, weight 1 with width 0 shares the row evenly; in portrait, each view
            // spans the full width.
            downloadTitle.setLayoutParams(new LinearLayout.LayoutParams(landscape != 0 ? 0 : -1, -2, landscape != 0 ? 1 : 0));
            storage.setLayoutParams(new LinearLayout.LayoutParams(landscape != 0 ? 0 : -1, -2, landscape != 0 ? 1 : 0));
            storage.setPadding(landscape != 0 ? activity.dp(12) : 0, landscape != 0 ? 0 : activity.dp(8), 0, 0);
            footer.setOrientation(landscape ^ 1); paging.setLayoutParams(new LinearLayout.LayoutParams(landscape != 0 ? 0 : -1, -2, landscape != 0 ? 1 : 0));
            LinearLayout.LayoutParams actions = new LinearLayout.LayoutParams(landscape != 0 ? 0 : -1, -2, landscape != 0 ? 1 : 0);
            actions.topMargin = landscape != 0 ? 0 : activity.dp(8); actions.setMarginStart(landscape != 0 ? activity.dp(12) : 0);
            footerActions.setLayoutParams(actions);
        }
        // The height leaves 32 dp of margin but never drops below 160 dp.
        dialog.getWindow().setLayout(width, Math.max(activity.dp(160), height - activity.dp(32)));
    }

    final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Skips while the dialog is gone, the views are cleared for the PIN dialog, or a
            // request is still in flight.
            if (dialog == null || !dialog.isShowing() || rows == null || refreshing) return;
            if (!authorized()) { dialog.dismiss(); return; }
            // request and requestOwner pin down which dialog and profile this poll belongs to.
            refreshing = true; int request = generation; String requestOwner = owner;
            app.requests.execute(() -> {
                // Listing and disk-space queries run off the main thread.
                JSONArray items = app.offline.list(requestOwner);
                long free = app.offline.directory.getUsableSpace(), total = app.offline.directory.getTotalSpace();
                activity.runOnUiThread(() -> {
                    // A stale result returns without touching refreshing, because library already
                    // reset it for the new dialog.
                    if (request != generation) return; refreshing = false;
                    if (dialog == null || !dialog.isShowing()) return;
                    if (!authorized()) { dialog.dismiss(); return; }
                    // The next poll is scheduled only after a successful render, so polling stops
                    // by itself once the dialog closes or authorization fails.
                    freeBytes = free; totalBytes = total; render(items); handler.postDelayed(this, 1000);
                });
            });
        }
    };

    /**
     * True only while a non-empty snapshot owner is still the active profile and the household has
     * not changed.
     */
    boolean authorized() { return owner.equals(app.activeProfile) && household.equals(app.offline.household()) && !owner.isEmpty(); }

    /**
     * The empty state set matches every state and must come last, because StateListDrawable uses
     * the first match. 0 in the array marks that entry.
     */
    void styleButton(Button button, boolean danger) {
        StateListDrawable states = new StateListDrawable();
        int[] state = {android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_hovered, 0};
        for (int value : state) {
            int[] stateSet = value == 0 ? new int[0] : new int[]{value};
            int fill = danger ? (value == 0 ? 0xffe50914 : 0xffc40812) : (value == 0 ? 0xff303030 : 0xff3a3a3a);
            int border = danger ? (value == 0 ? 0xffe50914 : 0xffc40812) : 0xff5c5c5c;
            states.addState(stateSet, PlayerDialogs.outline(activity, fill, border, 8));
        }
        button.setBackground(states); button.setTextColor(Color.WHITE); button.setAllCaps(false);
    }

    Button button(String text, Runnable action) {
        Button button = new Button(activity); button.setText(text); button.setTextSize(13); styleButton(button, false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(activity.dp(44)); button.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        // Authorization is checked at click time, so buttons left over from a switched profile do
        // nothing.
        button.setOnClickListener(view -> { if (authorized()) action.run(); }); return button;
    }

    void addAction(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, -2, 1);
        // Every button after the first gets a 10 dp start margin, and all share the width equally.
        if (parent.getChildCount() > 0) parameters.setMarginStart(activity.dp(10));
        parent.addView(button, parameters);
    }

    /**
     * Binary units with a German decimal comma: 1610612736 gives "1,5 GB", and 524288 gives "0,5
     * MB".
     */
    static String bytes(long value) {
        if (value >= 1073741824L) return String.format(Locale.GERMANY, "%.1f GB", value / 1073741824.0);
        return String.format(Locale.GERMANY, "%.1f MB", value / 1048576.0);
    }

    /**
     * Skips unchanged text so the once-a-second render does not keep resetting views, including
     * the polite live-region status.
     */
    static void setText(TextView view, String text) {
        CharSequence current = view.getText();
        if (!text.contentEquals(current)) view.setText(text);
    }

    void scrollTop() {
        // rows' parent is the ScrollView created in library.
        if (rows != null) ((ScrollView) rows.getParent()).scrollTo(0, 0);
    }

    /**
     * Marks the tab as chosen, so render stops picking one automatically.
     */
    void chooseTab(boolean showCompleted) {
        completed = showCompleted; tabChosen = true; selectedGroup = ""; page = 0;
        render(latest); scrollTop();
    }

    void render(JSONArray items) {
        if (rows == null || !authorized()) return;
        latest = items;
        int activeCount = 0; int completedCount = 0; long downloaded = 0; int pausedCount = 0;
        // Bytes are summed over all items. "ready" counts as completed; every other state counts
        // as active, and rank 2 additionally counts as paused.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); downloaded += item.optLong("bytes");
            if (item.optString("state").equals("ready")) completedCount++;
            else {
                activeCount++;
                if (DownloadOverview.rank(item.optString("state")) == 2) pausedCount++;
            }
        }
        // On the first render the completed tab is shown only when nothing is active.
        if (!tabChosen) { completed = activeCount == 0; tabChosen = true; }
        setText(storage, bytes(freeBytes) + " frei auf diesem Gerät");
        setText(summary, bytes(downloaded) + " Downloads · " + bytes(totalBytes) + " Gerätespeicher" + (pausedCount > 0 ? " · " + pausedCount + " pausiert" : ""));
        // Free share in tenths of a percent: 25 GB free of 100 GB gives 250. A total of 0 shows an
        // empty bar.
        storageBar.setProgress(totalBytes > 0 ? (int) Math.min(1000, freeBytes * 1000 / totalBytes) : 0);
        storageBar.setContentDescription("Freier Speicher: " + bytes(freeBytes));
        setText(activeTab, "Aktiv (" + activeCount + ")"); setText(completedTab, "Fertig (" + completedCount + ")");
        // The selected tab gets the danger styling; restyling happens only when selection changes.
        if (activeTab.isSelected() != !completed) { activeTab.setSelected(!completed); styleButton(activeTab, !completed); }
        if (completedTab.isSelected() != completed) { completedTab.setSelected(completed); styleButton(completedTab, completed); }
        groupBack.setVisibility(selectedGroup.isEmpty() ? View.GONE : View.VISIBLE);
        List<DownloadOverview.Entry> entries = DownloadOverview.entries(items, completed, selectedGroup);
        // Eight entries per page.
        int pages = Math.max(0, (entries.size() - 1) / 8);
        // Pulls page back into range, for example after deletions shrink the list.
        page = Math.max(0, Math.min(page, pages));
        List<DownloadOverview.Entry> visible = DownloadOverview.page(entries, page);
        List<String> visibleKeys = new ArrayList<>(); for (DownloadOverview.Entry entry : visible) visibleKeys.add(entry.key);
        // Cards are rebuilt only when the visible keys differ in content or order. Otherwise the
        // existing cards are updated in place, which keeps focus, loaded covers and buttons.
        if (!new ArrayList<>(cards.keySet()).equals(visibleKeys)) {
            rows.removeAllViews(); cards.clear();
            for (DownloadOverview.Entry entry : visible) {
                DownloadCard card = new DownloadCard(entry.item.optString("file_id"));
                cards.put(entry.key, card); LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(-1, -2);
                cardLayout.bottomMargin = activity.dp(8); rows.addView(card, cardLayout);
            }
        }
        if (visible.isEmpty()) {
            // The placeholder is created only if it isn't already the first child. Empty visible
            // keys have already cleared any cards above.
            if (rows.getChildCount() == 0 || !"downloads-empty".equals(rows.getChildAt(0).getTag())) {
                rows.removeAllViews(); TextView empty = new TextView(activity); empty.setTag("downloads-empty");
                empty.setTextColor(Color.WHITE); empty.setPadding(0, activity.dp(20), 0, activity.dp(20));
                rows.addView(empty);
            }
            setText((TextView) rows.getChildAt(0), completed ? "Keine abgeschlossenen Downloads in dieser Ansicht." : "Keine laufenden oder pausierten Downloads.");
        } else for (DownloadOverview.Entry entry : visible) cards.get(entry.key).update(entry);
        previousPage.setEnabled(page > 0); nextPage.setEnabled(page < pages);
        // Shows "0 Einträge" when empty; otherwise a one-based page number, e.g. "2 / 3".
        setText(pageLabel, entries.isEmpty() ? "0 Einträge" : (page + 1) + " / " + (pages + 1));
    }

    /**
     * One card per visible entry, tagged with its item's file_id. mode records which action
     * buttons are shown, so they are rebuilt only when it changes.
     */
    final class DownloadCard extends LinearLayout {
        final String id; final ImageView cover; final TextView title; final TextView meta;
        final TextView description; final BrirolioSpinner progress; final TextView status;
        final TextView playback; final LinearLayout actions;
        boolean coverLoaded, coverLoading, highlighted; String mode = "";
        DownloadCard(String fileId) {
            super(activity); id = fileId; setTag("download:" + fileId); setOrientation(VERTICAL);
            setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
            setBackground(PlayerDialogs.outline(activity, 0xff171717, 0xff333333, 11));
            LinearLayout content = new LinearLayout(activity); content.setGravity(Gravity.TOP); addView(content, new LayoutParams(-1, -2));
            FrameLayout thumbnail = new FrameLayout(activity); thumbnail.setBackground(PlayerDialogs.shape(0xff292929, activity.dp(6))); thumbnail.setClipToOutline(true);
            LinearLayout.LayoutParams thumbLayout = new LinearLayout.LayoutParams(activity.dp(42), activity.dp(63)); thumbLayout.setMarginEnd(activity.dp(10));
            content.addView(thumbnail, thumbLayout);
            // The placeholder letter sits under the cover image and stays visible until a bitmap
            // is set.
            TextView initial = new TextView(activity); initial.setText("C"); initial.setTextSize(28); initial.setTextColor(0xffbbbbbb); initial.setGravity(Gravity.CENTER); initial.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); thumbnail.addView(initial, new FrameLayout.LayoutParams(-1, -1));
            cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); thumbnail.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout details = new LinearLayout(activity); details.setOrientation(VERTICAL); content.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            title = text(details, 15, Color.WHITE); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); meta = text(details, 12, 0xffbbbbbb); description = text(details, 13, 0xffaaaaaa); description.setVisibility(View.GONE);
            LinearLayout statusRow = new LinearLayout(activity); statusRow.setGravity(Gravity.CENTER_VERTICAL); LayoutParams statusLayout = new LayoutParams(-1, -2); statusLayout.topMargin = activity.dp(4); addView(statusRow, statusLayout);
            progress = new BrirolioSpinner(activity); statusRow.addView(progress, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
            status = text(statusRow, 12, 0xffcccccc); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            playback = text(this, 12, 0xffdddddd); playback.setTag("playback:" + fileId); playback.setPadding(0, activity.dp(4), 0, 0);
            actions = new LinearLayout(activity); LayoutParams actionLayout = new LayoutParams(-1, -2); actionLayout.topMargin = activity.dp(10); addView(actions, actionLayout);
        }
        TextView text(LinearLayout parent, int size, int color) {
            TextView view = new TextView(activity); view.setTextSize(size); view.setTextColor(color); parent.addView(view, new LayoutParams(-1, -2)); return view;
        }
        /**
         * The background is swapped only when the focus or hover state actually changes.
         */
        void highlight() { boolean hot = hasFocus() || isHovered(); if (hot == highlighted) return; highlighted = hot; setBackground(PlayerDialogs.outline(activity, hot ? 0xff242424 : 0xff171717, 0xff333333, 11)); }
        @Override public void requestChildFocus(View child, View focused) { super.requestChildFocus(child, focused); highlight(); }
        /**
         * The check is posted so it runs after the focus change has finished and hasFocus reflects
         * the new state.
         */
        @Override public void clearChildFocus(View child) { super.clearChildFocus(child); post(this::highlight); }
        @Override public boolean dispatchHoverEvent(MotionEvent event) {
            // The card counts as hovered until a HOVER_EXIT arrives.
            boolean handled = super.dispatchHoverEvent(event); setHovered(event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT); highlight(); return handled;
        }

        void update(DownloadOverview.Entry entry) {
            JSONObject item = entry.item; boolean grouped = entry.grouped(); String state = item.optString("state");
            boolean ready = state.equals("ready"), busy = state.equals("queued") || state.equals("downloading");
            setText(title, entry.title());
            // Groups show their file count; single items show episode or film, and a positive year
            // is appended.
            String kind = grouped ? entry.files.size() + " Folgen" : item.optString("type").equals("series") ? "Folge" : "Film";
            if (item.optInt("year") > 0) kind += " · " + item.optInt("year");
            setText(meta, kind);
            long total = item.optLong("total"), downloaded = item.optLong("bytes");
            // Percent is capped at 99 so an unfinished download never shows 100: 750 of 1000 bytes
            // gives 75.
            int value = total > 0 ? (int) Math.min(99, downloaded * 100 / total) : 0;
            status.setTextColor(ready ? 0xff8be0ae : 0xffcccccc);
            // Combines the state label, the size (summed for groups) and, when not ready, the
            // total size, plus any error on a new line.
            setText(status, (ready ? "✓ Offline verfügbar" : state.equals("queued") ? "Wartet auf Download" : busy ? "Wird heruntergeladen" + (total > 0 ? " · " + value + " %" : "") : "Pausiert")
                    + " · " + bytes(grouped ? entry.bytes() : downloaded) + (!ready && total > 0 ? " / " + bytes(total) : "")
                    + (!item.optString("error").isEmpty() ? "\n" + item.optString("error") : ""));
            // The spinner runs only for queued or downloading items without an error.
            boolean spin = busy && item.optString("error").isEmpty();
            progress.setRunning(spin); status.setPadding(spin ? activity.dp(12) : 0, 0, 0, 0);
            playback.setVisibility(ready ? View.VISIBLE : View.GONE);
            setText(playback, grouped ? entry.playbackSummary() : OfflinePlayback.label(item));
            // Buttons are rebuilt only on a mode change. If focus was among them, it moves to the
            // new first button so keyboard or remote users keep their place.
            String nextMode = grouped ? "group" : ready ? "ready" : busy ? "active" : "paused";
            if (!nextMode.equals(mode)) {
                boolean focusInside = actions.hasFocus(); actions.removeAllViews(); mode = nextMode;
                // Opening a group filters the list to it and starts at page 0.
                if (grouped) addAction(actions, button("Folgen anzeigen", () -> { selectedGroup = DownloadOverview.group(item); page = 0; render(latest); scrollTop(); }));
                else {
                    if (ready) addAction(actions, button("Abspielen", () -> play(id)));
                    else if (!busy) addAction(actions, button("Fortsetzen", () -> resume(id)));
                    Button remove = button(busy ? "Abbrechen" : "Löschen", () -> confirmDelete(id, false));
                    styleButton(remove, true); addAction(actions, remove);
                }
                if (focusInside) actions.getChildAt(0).requestFocus();
            }
            // In paused mode the first button is resume; it stays disabled and relabelled while a
            // request for this id is in flight.
            if (mode.equals("paused")) {
                Button resume = (Button) actions.getChildAt(0); resume.setEnabled(!resuming.contains(id));
                setText(resume, resuming.contains(id) ? "Wird fortgesetzt …" : "Fortsetzen");
            }
            // In ready mode the first button is play; it reads Fortsetzen only for unwatched items
            // with saved progress.
            if (mode.equals("ready")) setText((Button) actions.getChildAt(0), item.optBoolean("watched") || item.optLong("progress_ms") <= 0 ? "Abspielen" : "Fortsetzen");
            // A cover that is no longer ready is cleared so it can load again later.
            if (coverLoaded && !item.optBoolean("cover_ready")) { cover.setImageDrawable(null); coverLoaded = false; }
            // Cover generation is requested again on each update until the item reports
            // cover_ready.
            if (!coverLoaded && !coverLoading && !item.optBoolean("cover_ready")) { final String owner = OfflineUi.this.owner; app.requests.execute(() -> app.offline.requestCover(owner, id)); }
            if (!coverLoaded && !coverLoading && item.optBoolean("cover_ready")) {
                // coverLoading prevents parallel decodes; the owner and generation captured here
                // validate the result.
                coverLoading = true; String owner = OfflineUi.this.owner; int requestGeneration = generation;
                app.requests.execute(() -> {
                    byte[] data = app.offline.coverBytes(owner, id); Bitmap bitmap = null;
                    if (data != null) {
                        // Downsample the cover to at most 192 x 288 pixels.
                        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds); int sampleSize = 1;
                        while (bounds.outWidth / sampleSize > 192 || bounds.outHeight / sampleSize > 288) sampleSize *= 2;
                        bounds.inSampleSize = sampleSize; bounds.inJustDecodeBounds = false; bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    }
                    Bitmap result = bitmap;
                    // coverLoading is always reset. The bitmap is dropped if the dialog was
                    // rebuilt, the profile changed, or the card was removed from rows.
                    activity.runOnUiThread(() -> { coverLoading = false; if (requestGeneration != generation || !authorized() || getParent() == null) return; if (result != null) { cover.setImageBitmap(result); coverLoaded = true; } });
                });
            }
        }
    }

    /**
     * If begin throws, the dialog stays open and the message is shown as a toast.
     */
    void play(String fileId) {
        if (!authorized()) return;
        try {
            activity.playbackLaunch.begin(fileId, app.activeToken);
            // The dismiss listener is cleared first, so starting playback does not log out the
            // offline session.
            dialog.setOnDismissListener(null); dialog.dismiss(); handler.removeCallbacks(refresh);
        } catch (Exception exception) { activity.toast(exception.getMessage()); }
    }

    void resume(String fileId) {
        // Returns early if the id is already resuming.
        if (!authorized() || !resuming.add(fileId)) return;
        // The token is captured too, so a switch between click and request aborts the request.
        String requestOwner = owner; String requestHousehold = household; String requestToken = app.activeToken;
        // Renders at once so the resume button shows its disabled "in progress" state.
        render(latest);
        app.requests.execute(() -> {
            String message = "Download konnte nicht fortgesetzt werden. Bitte die NAS- und Brirolio-Verbindung prüfen.";
            try {
                // Throwing here keeps the generic failure message.
                if (!requestOwner.equals(app.activeProfile) || !requestHousehold.equals(app.offline.household()) || !requestToken.equals(app.activeToken)) throw new IOException("Das Profil wurde gewechselt.");
                JSONObject response = activity.bridge.request(Json.object("path", "/api/local/offline", "method", "POST", "token", requestToken, "body", Json.object("action", "download", "file_id", fileId)));
                if (response.optBoolean("ok")) message = "Download wird fortgesetzt.";
                else message = "Download konnte nicht fortgesetzt werden. Bitte die Verbindung prüfen.";
            } catch (Exception ignored) {}
            String result = message;
            activity.runOnUiThread(() -> {
                // The id is always released, even when the profile changed meanwhile.
                resuming.remove(fileId);
                // No toast or render happens for a profile that is no longer active.
                if (!requestOwner.equals(app.activeProfile) || !requestHousehold.equals(app.offline.household())) return;
                activity.toast(result);
                if (dialog != null && dialog.isShowing() && rows != null) render(latest);
            });
        });
    }

    /**
     * An empty fileId with everything true deletes all of the owner's downloads.
     */
    void confirmDelete(String fileId, boolean everything) {
        if (!authorized() || (confirmation != null && confirmation.isShowing())) return;
        // Snapshots checked again when the delete is confirmed, since the profile may change while
        // the prompt is open.
        String requestOwner = owner; String requestHousehold = household;
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        TextView title = new TextView(activity); title.setText(everything ? "Alle Downloads löschen?" : "Download entfernen?");
        title.setTextSize(20); title.setTypeface(null, Typeface.BOLD); title.setTextColor(Color.WHITE); title.setAccessibilityHeading(true);
        body.addView(title, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        PlayerDialogs.hideScrollbars(scroll);
        TextView message = new TextView(activity); message.setText(everything ? "Alle Downloads deines Profils werden von diesem Gerät gelöscht. Laufende Downloads werden abgebrochen.\n\nDie Dateien auf dem NAS bleiben erhalten." : "Die lokale Kopie wird von diesem Gerät gelöscht.\n\nDie Datei auf dem NAS bleibt erhalten.");
        message.setTextSize(14); message.setTextColor(0xffcccccc); message.setLineSpacing(0, 1.25f); scroll.addView(message, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(-1, 0, 1); messageLayout.topMargin = activity.dp(16); messageLayout.bottomMargin = activity.dp(24); body.addView(scroll, messageLayout);
        LinearLayout actions = new PlayerDialogs.Actions(activity); body.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // confirmation is set before show so a second call is refused while this prompt is up.
        AlertDialog prompt = new PlayerDialogs.Builder(activity).create(); confirmation = prompt;
        Button keep = button("Behalten", prompt::dismiss);
        Button remove = button(everything ? "Alle löschen" : "Löschen", () -> {
            prompt.dismiss();
            if (!requestOwner.equals(app.activeProfile) || !requestHousehold.equals(app.offline.household())) return;
            // A running player is closed if it belongs to the owner and plays an affected file.
            if (activity.player != null && activity.player.profileId.equals(requestOwner) && (everything || activity.player.fileId.equals(fileId))) activity.player.close();
            if (everything) app.offline.removeAll(requestOwner); else app.offline.remove(requestOwner, fileId);
            // Renders the fresh list at once instead of waiting for the next poll; render itself
            // still checks authorization.
            lastState = ""; render(app.offline.list(owner));
        });
        // This listener replaces the wrapped one from button(), so Behalten closes the prompt even
        // when the profile is no longer authorized.
        styleButton(remove, true); keep.setOnClickListener(view -> prompt.dismiss());
        keep.setTag("keep-downloads"); remove.setTag("confirm-delete-downloads");
        for (Button button : new Button[]{keep, remove}) {
            button.setTextSize(14); button.setTypeface(null, Typeface.BOLD); button.setMinHeight(activity.dp(48)); button.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            // Only the second button gets a start margin; both fill the row's height with equal
            // widths.
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0, -1, 1); if (actions.getChildCount() > 0) buttonLayout.setMarginStart(activity.dp(12)); actions.addView(button, buttonLayout);
        }
        // Clears the field only if it still points to this prompt, not to a newer one.
        prompt.setOnDismissListener(dismissed -> { if (confirmation == prompt) confirmation = null; });
        prompt.setCanceledOnTouchOutside(true); prompt.show(); Window window = prompt.getWindow(); window.setWindowAnimations(0);
        window.setContentView(body); body.setBackground(PlayerDialogs.outline(activity, 0xff191919, 0xff505050, 16));
        window.setBackgroundDrawable(PlayerDialogs.shape(0xff191919, activity.dp(16))); window.getDecorView().setClipToOutline(true);
        // A PlayerDialogs.Layout of the body and scroll views is stored on the decor view before
        // the prompt is resized.
        window.getDecorView().setTag(new PlayerDialogs.Layout(body, scroll, null)); PlayerDialogs.resize(activity, prompt);
    }

    /**
     * Removes every pending handler callback, then dismisses both dialogs. Dismissing the
     * downloads dialog runs its listener, which may log out.
     */
    void close() { handler.removeCallbacksAndMessages(null); if (confirmation != null) confirmation.dismiss(); if (dialog != null) dialog.dismiss(); }
}
