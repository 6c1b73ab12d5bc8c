/*
 * Turns AlertDialogs into dark, custom-laid-out dialogs and popup menus. Builder records the
 * title, message and view it is given, and when the dialog is shown, surface() lifts that content
 * and the visible buttons out of the stock layout and rebuilds them as a title, a scrollable body
 * and an Actions row. menu() builds its own shell of selectable rows instead. Both store a Layout
 * as the window's decor view tag; resize() reads that tag to fit the window to the activity's
 * visible area, and surface() reads it to avoid rebuilding a dialog twice.
 */
package de.brirolio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class PlayerDialogs {
    /**
     * Everything resize needs, kept as the decor view's tag: the shell whose children are
     * measured, the scrolling body, and the anchor. A null anchor means a centered dialog capped
     * at 440dp wide; a non-null anchor means a menu capped at 360dp and placed beside that view.
     */
    static final class Layout {
        final LinearLayout shell;
        final View scroll;
        final View anchor;

        Layout(LinearLayout shell, View scroll, View anchor) {
            this.shell = shell;
            this.scroll = scroll;
            this.anchor = anchor;
        }
    }

    /**
     * Keeps its own copies of title, message and view, because create() passes them to surface()
     * once the dialog is shown.
     */
    static final class Builder extends AlertDialog.Builder {
        final MainActivity activity;
        CharSequence title, message;
        View content;

        Builder(MainActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            this.title = title;
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            this.message = message;
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setView(View view) {
            content = view;
            super.setView(view);
            return this;
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            // Copied into locals so that setter calls made on this builder after create() do not
            // change what an already created dialog shows.
            CharSequence savedTitle = title;
            CharSequence savedMessage = message;
            View savedContent = content;
            // The custom surface replaces the stock dialog layout once the window exists.
            dialog.setOnShowListener(ignored -> {
                // Runs over the whole stock decor view first, so views that surface() reuses, such
                // as the list, also lose their scrollbars.
                hideScrollbars(dialog.getWindow().getDecorView());
                surface(activity, dialog, savedTitle, savedMessage, savedContent);
            });
            return dialog;
        }
    }

    /**
     * The radius is taken in pixels here, while outline() takes it in dp and converts it.
     */
    static GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static GradientDrawable outline(MainActivity activity, int color, int border, int radius) {
        // Only the radius is converted from dp; the stroke is always 1dp wide.
        GradientDrawable drawable = shape(color, activity.dp(radius));
        drawable.setStroke(activity.dp(1), border);
        return drawable;
    }

    /**
     * Recurses through the whole subtree, not just direct children.
     */
    static void hideScrollbars(View view) {
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) hideScrollbars(group.getChildAt(i));
        }
    }

    /**
     * A view can have only one parent, so it must be removed before it is added elsewhere, or
     * addView throws IllegalStateException.
     */
    static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }

    /**
     * The instanceof checks run from most to least specific: EditText, CheckBox and Button are all
     * TextViews, and CheckBox is itself a Button, so moving the TextView branch up would give them
     * plain text styling.
     */
    static void styleControl(MainActivity activity, View control) {
        if (control instanceof EditText) {
            EditText edit = (EditText) control;
            edit.setTextColor(Color.WHITE);
            edit.setHintTextColor(0xFFAAAAAA);
            edit.setTextSize(16);
            edit.setBackground(outline(activity, 0xFF101010, 0xFF505050, 8));
            edit.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            edit.setMinHeight(activity.dp(48));
        } else if (control instanceof CheckBox) {
            CheckBox check = (CheckBox) control;
            check.setTextColor(0xFFCCCCCC);
            check.setTextSize(14);
            check.setMinHeight(activity.dp(44));
            check.setButtonTintList(ColorStateList.valueOf(0xFFE50914));
        } else if (control instanceof Button) {
            Button button = (Button) control;
            styleButton(activity, button);
            button.setTextSize(14);
            button.setTypeface(null, Typeface.BOLD);
            button.setMinHeight(activity.dp(48));
            button.setMinimumHeight(activity.dp(48));
            button.setAllCaps(false);
        } else if (control instanceof TextView) {
            TextView text = (TextView) control;
            // Text tagged "dialog-error" keeps its own color; every other TextView becomes light
            // grey.
            if (!"dialog-error".equals(text.getTag())) text.setTextColor(0xFFCCCCCC);
            text.setTextSize(14);
            text.setLineSpacing(0, 1.25f);
        } else if (control instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) control;
            progress.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF444444));
        }
        control.setVerticalScrollBarEnabled(false);
        control.setHorizontalScrollBarEnabled(false);
        // Containers are styled recursively, so a custom view with nested layouts is themed all
        // the way down.
        if (control instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) control;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                styleControl(activity, child);
                // Keep a minimum gap between stacked children of vertical layouts.
                if (i > 0 && group instanceof LinearLayout
                        && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL
                        && child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            child.getLayoutParams();
                    // Math.max only ever raises a margin: a 4dp gap becomes 10dp, while a 16dp gap
                    // stays at 16dp. The first child is skipped, so no gap appears above it.
                    params.topMargin = Math.max(params.topMargin, activity.dp(10));
                }
            }
        }
    }

    /**
     * Wraps the list's current adapter and forwards every call to it, but styles each row view as
     * getView returns it. Recycled views pass through getView again, so they are restyled each
     * time they come back.
     */
    static void styleList(MainActivity activity, ListView list) {
        final ListAdapter source = list.getAdapter();
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return source.getCount(); }
            @Override public Object getItem(int position) { return source.getItem(position); }
            @Override public long getItemId(int position) { return source.getItemId(position); }
            @Override public boolean areAllItemsEnabled() { return source.areAllItemsEnabled(); }
            @Override public boolean hasStableIds() { return source.hasStableIds(); }
            @Override public boolean isEnabled(int position) { return source.isEnabled(position); }
            @Override public int getItemViewType(int position) { return source.getItemViewType(position); }
            @Override public int getViewTypeCount() { return source.getViewTypeCount(); }

            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                View item = source.getView(position, convert, parent);
                styleControl(activity, item);
                // A 48dp minimum height and 12dp padding are applied to every row, whether it is
                // new or recycled.
                item.setMinimumHeight(activity.dp(48));
                item.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
                if (item instanceof TextView) {
                    TextView text = (TextView) item;
                    text.setSingleLine(false);
                    // Long row labels wrap onto more lines instead of being cut off with an
                    // ellipsis.
                    text.setEllipsize(null);
                }
                return item;
            }
        });
    }

    static void surface(MainActivity activity, AlertDialog dialog, CharSequence title,
            CharSequence message, View content) {
        Window window = dialog.getWindow();
        // A Layout tag means this window was already rebuilt, so a second show does not wrap the
        // content again.
        if (window.getDecorView().getTag() instanceof Layout) return;
        ListView listContent = dialog.getListView();
        // With nothing to rebuild, the stock layout is left in place.
        if (title == null && message == null && content == null && listContent == null) return;

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        if (title != null) {
            TextView text = new TextView(activity);
            text.setText(title);
            text.setTextColor(Color.WHITE);
            text.setTextSize(20);
            text.setTypeface(null, Typeface.BOLD);
            text.setAccessibilityHeading(true);
            root.addView(text, new LinearLayout.LayoutParams(-1, -2));
        }

        // Only one body is shown. A custom view wins over the list, and the message appears only
        // when there is neither.
        View body = content;
        if (content != null) {
            detach(content);
            // The root already adds 20dp of padding on each side, so padding from the stock layout
            // is cleared, including on a ScrollView's single child.
            content.setPadding(0, 0, 0, 0);
            if (content instanceof ScrollView && ((ScrollView) content).getChildCount() > 0)
                ((ScrollView) content).getChildAt(0).setPadding(0, 0, 0, 0);
            styleControl(activity, content);
        } else if (listContent != null) {
            detach(listContent);
            body = listContent;
            listContent.setBackgroundColor(Color.TRANSPARENT);
            listContent.setCacheColorHint(Color.TRANSPARENT);
            listContent.setSelector(selection(activity, true));
            listContent.setDivider(null);
            styleList(activity, listContent);
        } else if (message != null) {
            TextView text = new TextView(activity);
            body = text;
            text.setText(message);
            styleControl(activity, body);
        }
        if (body != null) {
            // Anything that does not scroll on its own is wrapped in a ScrollView, so long content
            // scrolls instead of pushing the buttons off the window.
            if (!(body instanceof ScrollView) && !(body instanceof ListView)) {
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
                body = scroll;
            }
            hideScrollbars(body);
            // Zero height with weight 1 gives the body only the space left after the title and
            // buttons, so the action row stays visible when the content is tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1);
            params.topMargin = title == null ? 0 : activity.dp(16);
            root.addView(body, params);
        }

        Actions actions = new Actions(activity);
        // The order of roles sets the order of the buttons, which places the positive button last.
        int[] roles = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_POSITIVE};
        for (int role : roles) {
            Button button = dialog.getButton(role);
            // Roles with no button, or with a button that is not visible, add nothing to the row.
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            detach(button);
            styleButton(activity, button);
            if (role == DialogInterface.BUTTON_POSITIVE) stylePrimaryButton(activity, button);
            button.setTextSize(14);
            button.setTypeface(null, Typeface.BOLD);
            // Minimum widths are cleared so that Actions can share the width evenly, or stack the
            // buttons, even when one label is short.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(activity.dp(48));
            button.setMinimumHeight(activity.dp(48));
            button.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            button.setSingleLine(false);
            button.setEllipsize(null);
            actions.addView(button, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (actions.getChildCount() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = activity.dp(24);
            root.addView(actions, params);
        }

        // Animations are turned off because the window's content is replaced while the dialog is
        // already on screen.
        window.setWindowAnimations(0);
        // The stock dialog layout is discarded here; only the buttons and body views detached
        // above carry over.
        window.setContentView(root);
        root.setBackground(outline(activity, 0xFF191919, 0xFF505050, 16));
        window.setBackgroundDrawable(shape(0xFF191919, activity.dp(16)));
        // Clipping the decor view to its outline keeps children inside the rounded corners.
        window.getDecorView().setClipToOutline(true);
        // The body is recorded as the scroll view and the anchor is null, so resize treats this as
        // a centered dialog.
        window.getDecorView().setTag(new Layout(root, body, null));
        resize(activity, dialog);

        // Re-fit the dialog whenever the activity's root changes size, until the dialog goes away.
        View.OnLayoutChangeListener listener =
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        resize(activity, dialog);
        // Removed again once the decor view detaches, so a dismissed dialog no longer gets
        // resized, and added back when it attaches again, so a dialog shown anew is re-fitted;
        // resize also returns early when the dialog is not showing.
        activity.root.addOnLayoutChangeListener(listener);
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                activity.root.addOnLayoutChangeListener(listener);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                activity.root.removeOnLayoutChangeListener(listener);
            }
        });
    }

    /**
     * Only Buttons may be added, since onMeasure casts every child to Button.
     */
    static final class Actions extends LinearLayout {
        final MainActivity activity;

        Actions(MainActivity activity) {
            super(activity);
            this.activity = activity;
        }

        // Lays the buttons out side by side, or stacks them when their labels don't fit.
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // natural is the widest label's text width plus that button's horizontal padding.
            // Every button is assumed to need that much room.
            int width = MeasureSpec.getSize(widthSpec);
            int count = getChildCount();
            int natural = 0;
            for (int i = 0; i < count; i++) {
                Button button = (Button) getChildAt(i);
                natural = Math.max(natural, (int) Math.ceil(
                        button.getPaint().measureText(button.getText().toString()))
                        + button.getPaddingLeft() + button.getPaddingRight());
            }
            // Example at 3x density: three buttons with natural 100px need 300 + 2 × 36 = 372px;
            // in a 300px row they are stacked. A single button is never stacked.
            boolean stacked = count > 1
                    && natural * count + activity.dp(12) * (count - 1) > width;
            setOrientation(stacked ? VERTICAL : HORIZONTAL);
            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        getChildAt(i).getLayoutParams();
                // Stacked buttons fill the width and wrap their height. Side-by-side buttons share
                // the width through equal weights and match the row's height.
                params.width = stacked ? -1 : 0;
                params.height = stacked ? -2 : -1;
                params.weight = stacked ? 0 : 1;
                // Margins are reset on every measure, so switching between the two orientations
                // leaves no gap from the previous one.
                params.setMarginStart(!stacked && i > 0 ? activity.dp(12) : 0);
                params.topMargin = stacked && i > 0 ? activity.dp(10) : 0;
            }
            // The orientation and params must be set before super.onMeasure, which lays out using
            // them.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so the empty state set has to
     * come last as the fallback. Pressed, focused and hovered all share the lighter fill.
     */
    static void styleButton(MainActivity activity, Button button) {
        StateListDrawable state = new StateListDrawable();
        int[] states = {android.R.attr.state_pressed, android.R.attr.state_focused,
                android.R.attr.state_hovered, 0};
        for (int value : states) {
            state.addState(value == 0 ? new int[0] : new int[] {value},
                    outline(activity, value == 0 ? 0xFF242424 : 0xFF383838,
                            0xFF606060, 8));
        }
        button.setBackground(state);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
    }

    /**
     * Same state order as styleButton, but with the accent color. Fill and border match, and a
     * darker shade is used for every interactive state.
     */
    static void stylePrimaryButton(MainActivity activity, Button button) {
        StateListDrawable state = new StateListDrawable();
        int[] states = {android.R.attr.state_pressed, android.R.attr.state_focused,
                android.R.attr.state_hovered, 0};
        for (int value : states) {
            state.addState(value == 0 ? new int[0] : new int[] {value},
                    outline(activity, value == 0 ? 0xFFE50914 : 0xFFC40812,
                            value == 0 ? 0xFFE50914 : 0xFFC40812, 8));
        }
        button.setBackground(state);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
    }

    /**
     * A menu with no anchor: it is centered, has a heading and a close button, and scrolls through
     * its rows.
     */
    static AlertDialog choices(MainActivity activity, String title, String[] labels, int selectedIndex,
            IntConsumer choose) {
        return menu(activity, null, title, labels, selectedIndex, choose);
    }

    static Drawable selection(MainActivity activity, boolean highlighted) {
        // A plain dark rounded shape, used where a row is not highlighted.
        if (!highlighted) return shape(0xFF111111, activity.dp(8));
        // Highlighted rows get a thin accent bar on the leading edge.
        LayerDrawable layer = new LayerDrawable(new Drawable[] {
                shape(0xFF2A2A2A, activity.dp(8)), shape(0xFFE50914, 0) });
        // The second layer is 4dp wide, sits at the start edge, fills the height minus a 5dp inset
        // at the top and bottom, and draws over the rounded background.
        layer.setLayerWidth(1, activity.dp(4));
        layer.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
        layer.setLayerInset(1, 0, activity.dp(5), 0, activity.dp(5));
        return layer;
    }

    static AlertDialog menu(MainActivity activity, View anchor, String title, String[] labels,
            int selectedIndex, IntConsumer choose) {
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        shell.setContentDescription(title);
        // Only a centered menu shows a visible heading; an anchored menu relies on the shell's
        // content description for the title.
        if (anchor == null) {
            TextView heading = new TextView(activity);
            heading.setText(title);
            heading.setTextSize(18);
            heading.setTextColor(Color.WHITE);
            heading.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(10));
            shell.addView(heading);
        }

        ScrollView scroll = new ScrollView(activity);
        hideScrollbars(scroll);
        // With fillViewport off, the scroll view takes the height of its rows, which lets resize
        // shrink the window to short menus.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        LinearLayout choices = new LinearLayout(activity);
        choices.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(choices);
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The dialog is created before the rows so that each row's click listener can capture it
        // and dismiss it.
        AlertDialog dialog = new Builder(activity).create();
        for (int i = 0; i < labels.length; i++) {
            Button row = new Button(activity);
            row.setText(labels[i]);
            row.setTextSize(14);
            row.setAllCaps(false);
            row.setTextColor(Color.WHITE);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(16), activity.dp(10), activity.dp(12), activity.dp(10));
            row.setMinHeight(activity.dp(44));
            // Selection drives the state_selected entry below, so the current choice looks
            // highlighted even when it is not pressed or focused.
            row.setSelected(i == selectedIndex);
            // Screen readers hear a selected marker after the label of the current choice.
            row.setContentDescription(labels[i] + (i == selectedIndex ? " · ausgewählt" : ""));
            StateListDrawable state = new StateListDrawable();
            int[] states = {android.R.attr.state_pressed, android.R.attr.state_focused,
                    android.R.attr.state_hovered, android.R.attr.state_selected, 0};
            for (int value : states) {
                // Every state except the default fallback gets the highlighted background with the
                // accent bar.
                state.addState(value == 0 ? new int[0] : new int[] {value},
                        selection(activity, value != 0)); }
            row.setBackground(state);
            final int index = i;
            row.setOnClickListener(view -> {
                // The dialog is dismissed before the callback runs, so the callback can open
                // another dialog without this one still on screen.
                dialog.dismiss();
                choose.accept(index);
            });
            choices.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }

        if (anchor == null) {
            Button close = new Button(activity);
            close.setText("Schließen");
            styleButton(activity, close);
            close.setOnClickListener(view -> dialog.dismiss());
            LinearLayout.LayoutParams closeParams =
                    new LinearLayout.LayoutParams(-1, activity.dp(48));
            closeParams.topMargin = activity.dp(10);
            shell.addView(close, closeParams);
        }
        dialog.setCanceledOnTouchOutside(true);
        // The window's content is replaced only after show(). The show listener that Builder
        // installs runs inside show(), before the Layout tag below exists.
        dialog.show();
        Window window = dialog.getWindow();
        window.setWindowAnimations(0);
        window.setContentView(shell);
        shell.setBackground(outline(activity, 0xFF111111, 0xFF606060, 12));
        window.setBackgroundDrawable(shape(0xFF111111, activity.dp(12)));
        window.getDecorView().setClipToOutline(true);
        if (anchor != null) {
            // An anchored menu does not dim the screen behind it, and top-left gravity makes the x
            // and y set in resize offsets from the screen's top-left corner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        // The anchor stored here is what switches resize between centering and placement next to
        // the anchor.
        window.getDecorView().setTag(new Layout(shell, scroll, anchor));
        resize(activity, dialog);
        return dialog;
    }

    static void resize(MainActivity activity, AlertDialog dialog) {
        // Windows that are not showing, or were not built by surface or menu, are left unchanged.
        if (dialog == null || !dialog.isShowing()) return;
        Object tag = dialog.getWindow().getDecorView().getTag();
        if (!(tag instanceof Layout)) return;
        Layout layout = (Layout) tag;
        Rect area = new Rect();
        activity.root.getWindowVisibleDisplayFrame(area);
        // Taking the smaller of the root's size and the visible frame keeps the dialog clear of
        // system bars and of a keyboard that shrinks the frame.
        int width = Math.min(activity.root.getWidth(), area.width());
        int height = Math.min(activity.root.getHeight(), area.height());
        // Example at 2x density: on a 1080px-wide root the cap is min(880, 1032) = 880px; on a
        // 600px-wide root it is min(880, 552) = 552px, keeping 12dp on each side.
        int targetWidth = Math.min(activity.dp(layout.anchor == null ? 440 : 360),
                width - activity.dp(24));
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        WindowInsets insets = activity.root.getRootWindowInsets();
        // In pan mode the visible frame shrinks with the keyboard; use the full usable height instead.
        if ((attributes.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN && insets != null) {
            int usable;
            // From API 30 the system bar insets are subtracted from the window metrics; older
            // versions use the decor view's height minus the stable insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars());
                usable = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height()
                        - system.top - system.bottom;
            } else {
                usable = activity.getWindow().getDecorView().getHeight()
                        - insets.getStableInsetTop() - insets.getStableInsetBottom();
            }
            height = Math.min(activity.root.getHeight(), usable);
        }
        // The window is not resized when there is no room for a usable dialog.
        if (targetWidth <= 0 || height <= activity.dp(24)) return;
        int contentWidth = targetWidth - layout.shell.getPaddingLeft()
                - layout.shell.getPaddingRight();
        int contentHeight = layout.shell.getPaddingTop() + layout.shell.getPaddingBottom();
        for (int i = 0; i < layout.shell.getChildCount(); i++) {
            View child = layout.shell.getChildAt(i);
            // Every child is measured at the final content width. A ListView gets the available
            // height as an upper bound, and other children report their full natural height.
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(child instanceof ListView ? height : 0,
                            child instanceof ListView ? View.MeasureSpec.AT_MOST
                                    : View.MeasureSpec.UNSPECIFIED));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    child.getLayoutParams();
            // The heights are added up, each with its top and bottom margins, on top of the
            // shell's vertical padding.
            contentHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
        // Short content wraps tightly. Content taller than the space is capped 24dp below the
        // available height, and the weighted body then scrolls within what is left.
        int targetHeight = Math.min(height - activity.dp(24), contentHeight);
        Window window = dialog.getWindow();
        window.setLayout(targetWidth, targetHeight);
        // Centered dialogs keep the window's default position; only anchored menus are moved.
        if (layout.anchor == null) return;
        // Place an anchored menu just above its anchor, kept inside the visible frame.
        int[] origin = new int[2];
        layout.anchor.getLocationOnScreen(origin);
        WindowManager.LayoutParams placed = window.getAttributes();
        // Starts at the anchor's left edge, but never closer than 12dp to either side of the
        // visible frame. If the frame is too narrow for both rules, the left margin wins.
        placed.x = Math.max(area.left + activity.dp(12), Math.min(origin[0],
                area.right - targetWidth - activity.dp(12)));
        // Puts the menu's bottom 8dp above the anchor's top. Example: anchor at y 1500, height
        // 400px, 8dp = 16px gives y 1084, which is then clamped to 12dp inside the frame's top and
        // bottom.
        placed.y = Math.max(area.top + activity.dp(12), Math.min(
                origin[1] - targetHeight - activity.dp(8), area.bottom - targetHeight
                        - activity.dp(12)));
        window.setAttributes(placed);
    }
}
