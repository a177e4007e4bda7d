package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** The settlement screens' look: AppUi's pieces under the names they call, plus the keypad. */
final class SettlementUi {
    static final int BACKGROUND = AppUi.BACKGROUND;
    static final int MUTED = AppUi.MUTED;
    static final int GREEN = AppUi.GREEN;
    static final int GREEN_SOFT = AppUi.GREEN_SOFT;
    static final int AMBER_SOFT = AppUi.AMBER_SOFT;
    static final int RED = AppUi.RED;
    static final int RED_SOFT = AppUi.RED_SOFT;

    private SettlementUi() {
    }

    static int dp(Activity activity, int value) {
        return AppUi.dp(activity, value);
    }

    static TextView text(Activity activity, String value, int size, boolean bold) {
        return AppUi.text(activity, value, size, bold);
    }

    static Button button(Activity activity, String value, boolean primary) {
        return AppUi.button(activity, value, primary);
    }

    static LinearLayout card(Activity activity) {
        return AppUi.card(activity);
    }

    /**
     * The text takes the strong colour of its soft background: amber, red, or muted for any other.
     */
    static TextView pill(Activity activity, String value, int softColor) {
        int color = softColor == AMBER_SOFT ? AppUi.AMBER : softColor == RED_SOFT ? RED : MUTED;
        TextView pill = AppUi.pill(activity, value, color, softColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(activity, 6);
        pill.setLayoutParams(params);
        return pill;
    }

    static GradientDrawable rounded(int color, int radius) {
        return AppUi.rounded(color, radius, color, 0);
    }

    static LinearLayout.LayoutParams matchMargins(Activity activity, int left, int top, int right, int bottom) {
        return AppUi.matchMargins(activity, left, top, right, bottom);
    }

    /**
     * Digits in a phone-style grid, with "." in the price stage and "⌫" last; each press sends
     * the key's text.
     */
    static LinearLayout keypad(Activity activity, boolean priceStage, Consumer<String> onKey) {
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", priceStage ? "." : "", "0", "⌫"};
        LinearLayout pad = new LinearLayout(activity);
        pad.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) {
                String key = keys[row * 3 + column];
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 58), 1);
                params.setMargins(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3));
                if (key.isEmpty()) {
                    line.addView(new View(activity), params);
                    continue;
                }
                Button button = button(activity, key, false);
                button.setTextSize(24);
                button.setContentDescription("⌫".equals(key) ? "删除" : key);
                button.setOnClickListener(view -> onKey.accept(key));
                line.addView(button, params);
            }
            pad.addView(line);
        }
        return pad;
    }
}
