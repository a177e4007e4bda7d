/*
 * Static helpers that build this app's screens in code from a fixed palette, with no XML layouts.
 * setContentView makes the window draw edge to edge behind transparent system bars, then pads a
 * wrapper by the bar and cutout insets so content stays clear of them. The other builders return
 * styled views that callers place: text, buttons, cards, chips, pills, a toolbar and a four-tab
 * bottom bar. Sizes are given in dp and converted through dp(). rounded() is the shared background
 * maker for most of these views.
 */
package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.function.IntConsumer;

final class AppUi {
    static final int BACKGROUND = Color.rgb(249, 250, 249);
    static final int CARD = Color.WHITE;
    static final int TEXT = Color.rgb(25, 31, 27);
    static final int MUTED = Color.rgb(91, 103, 95);
    static final int BORDER = Color.rgb(224, 228, 225);
    static final int GREEN = Color.rgb(20, 112, 76);
    static final int GREEN_DARK = Color.rgb(13, 82, 54);
    static final int GREEN_SOFT = Color.rgb(229, 245, 236);
    static final int AMBER = Color.rgb(171, 92, 19);
    static final int AMBER_SOFT = Color.rgb(255, 244, 218);
    static final int RED = Color.rgb(174, 52, 45);
    static final int RED_SOFT = Color.rgb(255, 235, 232);

    private AppUi() {
    }

    /**
     * Must be called instead of Activity.setContentView, because the window is told not to fit
     * system windows and only the inset listener below keeps content out from under the bars.
     */
    static void setContentView(Activity activity, View content) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Light appearance makes the status and navigation bar icons dark so they show against the
        // light BACKGROUND behind the transparent bars.
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightNavigationBars(true);

        FrameLayout safeArea = new FrameLayout(activity);
        safeArea.setBackgroundColor(BACKGROUND);
        safeArea.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The system bar and cutout insets become padding on the wrapper, so the content view is
        // laid out inside them. The insets are returned unconsumed, so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(safeArea, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        });
        activity.setContentView(safeArea);
        // Asks for an inset pass right away, so the padding is applied on first layout rather than
        // after some later inset change.
        ViewCompat.requestApplyInsets(safeArea);
    }

    /**
     * Scales by display density and rounds to whole pixels, so 16 at density 2.75 gives
     * Math.round(44.0) = 44 px.
     */
    static int dp(Activity activity, int value) {
        Resources resources = activity.getResources();
        return Math.round(value * resources.getDisplayMetrics().density);
    }

    static TextView text(Activity activity, String value, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(TEXT);
        // Keeps the font's line spacing and multiplies it by 1.16, giving multi-line text a little
        // more room.
        view.setLineSpacing(0, 1.16f);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Built from text() so size, spacing and gravity match, with only the color swapped to MUTED.
     */
    static TextView muted(Activity activity, String value, int size) {
        TextView view = text(activity, value, size, false);
        view.setTextColor(MUTED);
        return view;
    }

    static Button button(Activity activity, String value, boolean primary) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : TEXT);
        // Primary buttons get a solid green fill with no stroke (width 0 skips it in rounded).
        // Other buttons get a pale grey fill with a 1dp BORDER outline.
        button.setBackground(rounded(primary ? GREEN : Color.rgb(235, 239, 236), dp(activity, 14),
                primary ? GREEN : BORDER, primary ? 0 : dp(activity, 1)));
        button.setMinHeight(dp(activity, 54));
        button.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        return button;
    }

    /**
     * A clickable frame with a centered 24dp icon. The content description gives screen readers a
     * label, since the button shows no text.
     */
    static FrameLayout iconButton(Activity activity, int icon, String description) {
        FrameLayout button = new FrameLayout(activity);
        button.setContentDescription(description);
        button.setClickable(true);
        button.setFocusable(true);
        // A foreground drawable gives the press and focus highlight without replacing any
        // background.
        button.setForeground(activity.getDrawable(android.R.drawable.list_selector_background));

        AppIconView iconView = new AppIconView(activity, icon);
        iconView.setTint(TEXT);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(activity, 24), dp(activity, 24), Gravity.CENTER);
        button.addView(iconView, iconParams);
        return button;
    }

    /**
     * Lays out, left to right, an optional back button, the title and an optional settings button.
     */
    static LinearLayout toolbar(Activity activity, String title, boolean showBack, boolean showSettings) {
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 12), dp(activity, 8));

        if (showBack) {
            FrameLayout back = iconButton(activity, AppIconView.BACK, "返回");
            // Back simply finishes the current activity, so it returns to whatever activity
            // launched this one.
            back.setOnClickListener(view -> activity.finish());
            toolbar.addView(back, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        }

        TextView titleView = text(activity, title, 23, true);
        // Width 0 with weight 1 makes the title take all the space left over by the 44dp icon
        // buttons, pushing settings to the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, dp(activity, 48), 1);
        if (showBack) {
            titleParams.leftMargin = dp(activity, 4);
        }
        toolbar.addView(titleView, titleParams);

        if (showSettings) {
            FrameLayout settings = iconButton(activity, AppIconView.SETTINGS, "设置");
            settings.setOnClickListener(view -> activity.startActivity(
                    new Intent(activity, SettingsActivity.class)
            ));
            toolbar.addView(settings, new LinearLayout.LayoutParams(
                    dp(activity, 44), dp(activity, 44)));
        }
        return toolbar;
    }

    /**
     * Builds the four-tab bar. Tab indices 0 to 3 follow the order of the labels and icons arrays,
     * and both arrays must stay the same length. selectedTab is drawn green and bold. An index
     * outside 0 to 3 leaves every tab unselected.
     */
    static LinearLayout bottomNavigation(
            Activity activity,
            int selectedTab,
            IntConsumer listener
    ) {
        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(dp(activity, 6), dp(activity, 5), dp(activity, 6), dp(activity, 4));
        nav.setBackground(rounded(CARD, 0, BORDER, dp(activity, 1)));

        String[] labels = {"识价", "行情", "结算", "记录"};
        int[] icons = {AppIconView.TAG, AppIconView.TREND, AppIconView.CALCULATOR, AppIconView.RECORDS};
        for (int index = 0; index < labels.length; index++) {
            // Copied into an effectively final local so each click lambda captures its own tab
            // index.
            int tab = index;
            boolean selected = tab == selectedTab;
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setFocusable(true);
            item.setContentDescription(labels[index]);
            item.setOnClickListener(view -> {
                // Tapping the tab that is already shown does nothing, so it neither notifies nor
                // relaunches.
                if (tab == selectedTab) {
                    return;
                }
                // A listener lets the host switch tabs itself. Without one, navigation goes
                // through MainActivity.
                if (listener != null) {
                    listener.accept(tab);
                } else {
                    navigateToTab(activity, tab);
                }
            });

            AppIconView icon = new AppIconView(activity, icons[index]);
            icon.setTint(selected ? GREEN : TEXT);
            item.addView(icon, new LinearLayout.LayoutParams(dp(activity, 25), dp(activity, 25)));

            TextView label = text(activity, labels[index], 12, selected);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(selected ? GREEN : TEXT);
            item.addView(label, matchMargins(activity, 0, 1, 0, 0));

            // Each item gets width 0 and weight 1, so the four tabs share the bar width equally at
            // a fixed 62dp height.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    0, dp(activity, 62), 1);
            nav.addView(item, itemParams);
        }
        return nav;
    }

    /**
     * Puts content above the bottom bar. Content has height 0 and weight 1, so it fills whatever
     * height the bar leaves. No listener is passed, so tab taps always go through navigateToTab.
     */
    static LinearLayout withBottomNavigation(Activity activity, View content, int selectedTab) {
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(BACKGROUND);
        shell.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        shell.addView(bottomNavigation(activity, selectedTab, null));
        return shell;
    }

    static void navigateToTab(Activity activity, int tab) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top and hands it
        // the intent, instead of stacking a new copy. The extra tells it which tab to show.
        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_SELECTED_TAB, tab);
        activity.startActivity(intent);
        // Other screens close themselves after handing off, so they do not stay behind
        // MainActivity. MainActivity is never finished here, because it is the target.
        if (!(activity instanceof MainActivity)) {
            activity.finish();
        }
    }

    static LinearLayout card(Activity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 18), dp(activity, 17), dp(activity, 18), dp(activity, 17));
        card.setBackground(rounded(CARD, dp(activity, 18), BORDER, dp(activity, 1)));
        card.setElevation(dp(activity, 1));
        return card;
    }

    static TextView chip(Activity activity, String value, boolean selected) {
        TextView chip = text(activity, value, 14, selected);
        chip.setGravity(Gravity.CENTER);
        chip.setTextColor(selected ? Color.WHITE : TEXT);
        chip.setPadding(dp(activity, 15), dp(activity, 9), dp(activity, 15), dp(activity, 9));
        // A 99dp radius is larger than half the chip's height, which gives it fully rounded
        // capsule ends.
        chip.setBackground(rounded(selected ? GREEN : CARD, dp(activity, 99),
                selected ? GREEN : BORDER, dp(activity, 1)));
        return chip;
    }

    static TextView pill(Activity activity, String value, int color, int softColor) {
        TextView pill = text(activity, value, 12, true);
        pill.setTextColor(color);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(activity, 9), dp(activity, 5), dp(activity, 9), dp(activity, 5));
        // Fill and stroke share softColor and the stroke width is 0, so the pill is a plain
        // soft-colored capsule.
        pill.setBackground(rounded(softColor, dp(activity, 99), softColor, 0));
        return pill;
    }

    /**
     * radius and strokeWidth are already in pixels, so callers convert them with dp() first. A
     * strokeWidth of 0 or less leaves the shape without an outline.
     */
    static GradientDrawable rounded(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Full-width, wrap-height params. The four margins are given in dp and each is converted here.
     */
    static LinearLayout.LayoutParams matchMargins(Activity activity, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dp(activity, left), dp(activity, top), dp(activity, right), dp(activity, bottom));
        return params;
    }
}
