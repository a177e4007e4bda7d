/*
 * Fetches a paged list of per-model price changes for the price bucket, segment, brand, direction
 * and day window passed in the launching intent, and renders the list as tappable cards. onCreate
 * reads the saved token and the extras, then loadDetails shows a loading screen and runs the
 * request on a background thread, posting either showDetails or showFailure back to the UI thread.
 * The direction and page fields are shared state: the filter spinner and the paging buttons change
 * them and call loadDetails again, which rebuilds the whole screen. Tapping a card opens
 * PriceSearchActivity for that brand and model.
 */
package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 按范围查看具体型号的价格变化列表。 */
public class MarketDetailsActivity extends Activity {
    /**
     * Parallel to DIRECTION_VALUES: label i describes value i, and indexOf plus directionLabel
     * depend on both arrays keeping the same order and length.
     */
    private static final String[] DIRECTION_LABELS = {"全部变价", "只看涨价", "只看降价", "全部型号（含未变）"};
    private static final String[] DIRECTION_VALUES = {"changed", "up", "down", "all"};

    private String token;
    private String bucket;
    private String segment;
    private String brand;
    private String direction;
    private int days;
    /**
     * One-based page number, reset to 1 when the direction changes and replaced by the page the
     * server reports.
     */
    private int page = 1;

    /**
     * A single worker thread runs requests one after another in submission order, and it is shut
     * down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing token reads as an empty string, which the check below uses to close the screen
        // without sending any request.
        token = getSharedPreferences("helper", MODE_PRIVATE).getString("token", "");
        // Defaults when an extra is absent: bucket "不开机", empty segment and brand, direction
        // "changed" and 30 days.
        bucket = valueOr(getIntent().getStringExtra("bucket"), "不开机");
        segment = valueOr(getIntent().getStringExtra("segment"), "");
        brand = valueOr(getIntent().getStringExtra("brand"), "");
        direction = valueOr(getIntent().getStringExtra("direction"), "changed");
        days = getIntent().getIntExtra("days", 30);
        if (token.isEmpty()) { finish(); return; }
        loadDetails();
    }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private void loadDetails() {
        showScreen(loadingView());
        executor.execute(() -> {
            try {
                // String parameters are URL-encoded as UTF-8, and the int parameters are appended
                // as they are. An empty segment or brand is still sent, as an empty value.
                String path = "/api/market-helper/prices/market/details?bucket=" + encode(bucket)
                        + "&days=" + days + "&direction=" + encode(direction)
                        + "&segment=" + encode(segment) + "&brand=" + encode(brand)
                        + "&page=" + page;
                JSONObject payload = ApiClient.request("GET", path, token, null);
                // View changes must happen on the main thread, so the parsed payload is handed
                // over through runOnUiThread.
                runOnUiThread(() -> showDetails(payload));
            } catch (Exception error) {
                // Any exception, from encoding, the network or parsing, becomes a failure screen.
                // Its message may be null, and showFailure handles that case.
                runOnUiThread(() -> showFailure(error.getMessage()));
            }
        });
    }

    private LinearLayout loadingView() {
        LinearLayout root = baseRoot();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(text("正在读取具体型号变化…", 22, true));
        ProgressBar progress = new ProgressBar(this);
        root.addView(progress, margins(0, 22, 0, 0));
        return root;
    }

    private void showDetails(JSONObject payload) {
        // Only a missing details object counts as a failure. A missing summary or rows array
        // becomes empty, so the counts show 0 and the empty-state card appears.
        JSONObject details = payload.optJSONObject("details");
        if (details == null) { showFailure("服务器没有返回型号明细"); return; }
        JSONObject summary = details.optJSONObject("summary");
        if (summary == null) summary = new JSONObject();
        JSONArray rows = details.optJSONArray("rows");
        if (rows == null) rows = new JSONArray();
        // Keeps the current page if the server omits it. pageCount defaults to 0, which hides both
        // the page indicator and the paging buttons.
        page = details.optInt("page", page);
        int pageCount = details.optInt("page_count");
        int total = details.optInt("total");

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = baseRoot();
        scroll.addView(root);
        root.addView(AppUi.toolbar(this, "具体型号变化", true, false));

        // Scope precedence is brand, then segment, then the all-ranges label.
        String scope = !brand.isEmpty() ? brand : (!segment.isEmpty() ? segment : "全部价格和品牌");
        TextView subtitle = text(scope + " · " + bucketLabel() + "\n"
                + details.optString("start_date") + " 至 " + details.optString("as_of"), 16, false);
        subtitle.setTextColor(Color.DKGRAY);
        root.addView(subtitle, margins(0, 5, 0, 14));

        TextView counts = text("此范围共匹配 " + summary.optInt("matched") + " 款\n"
                + "涨价 " + summary.optInt("up") + "　降价 " + summary.optInt("down")
                + "　未变 " + summary.optInt("flat"), 19, true);
        counts.setPadding(dp(14), dp(13), dp(14), dp(13));
        counts.setBackground(cardBackground(Color.WHITE));
        root.addView(counts, margins(0, 0, 0, 14));

        root.addView(text("筛选", 17, true));
        Spinner directionSpinner = spinner(Arrays.asList(DIRECTION_LABELS));
        // Spinner reports its initial selection through the listener after layout. The equality
        // guard in onItemSelected skips that callback, so opening the screen does not trigger a
        // second load.
        directionSpinner.setSelection(indexOf(DIRECTION_VALUES, direction), false);
        directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View item, int index, long id) {
                String selected = DIRECTION_VALUES[index];
                // Example: switching from "changed" to "up" sets direction to "up" and page to 1,
                // then reloads. An unrecognised direction from the intent shows as index 0, so its
                // first callback reloads with "changed".
                if (!selected.equals(direction)) { direction = selected; page = 1; loadDetails(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        root.addView(directionSpinner, margins(0, 5, 0, 12));

        root.addView(text(directionLabel() + "共 " + total + " 款"
                + (pageCount > 0 ? "　第 " + page + "/" + pageCount + " 页" : ""), 20, true));
        TextView sortTip = text("按照涨跌金额排序；点击型号可继续查看当前报价和历史折线。", 14, false);
        sortTip.setTextColor(Color.DKGRAY);
        root.addView(sortTip, margins(0, 4, 0, 7));

        // The empty-state card appears only when the rows array has no entries. Entries that are
        // not objects are skipped below, so they add no card.
        if (rows.length() == 0) {
            TextView empty = text("这个筛选条件下没有型号变化。", 18, false);
            empty.setPadding(dp(14), dp(15), dp(14), dp(15));
            empty.setBackground(cardBackground(Color.WHITE));
            root.addView(empty);
        } else {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null) root.addView(modelCard(row), margins(0, 7, 0, 0));
            }
        }

        // Paging buttons appear only for two or more pages. The enabled flags keep page within
        // 1..pageCount, since each click only steps by one and then reloads.
        if (pageCount > 1) {
            LinearLayout pages = new LinearLayout(this);
            pages.setOrientation(LinearLayout.HORIZONTAL);
            Button previous = button("上一页"); previous.setEnabled(page > 1); previous.setOnClickListener(view -> { page--; loadDetails(); });
            Button next = button("下一页"); next.setEnabled(page < pageCount); next.setOnClickListener(view -> { page++; loadDetails(); });
            // Zero width with weight 1 on both buttons splits the row evenly, and the second
            // button gets an 8dp gap.
            pages.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nextParams.leftMargin = dp(8); pages.addView(next, nextParams);
            root.addView(pages, margins(0, 15, 0, 0));
        }

        Button close = button("返回整体行情");
        close.setOnClickListener(view -> finish());
        root.addView(close, margins(0, 16, 0, 0));
        showScreen(scroll);
    }

    private View modelCard(JSONObject row) {
        // optDouble gives NaN for a missing or non-numeric field, and that value flows unchanged
        // into the formatters below.
        double startPrice = row.optDouble("start_price");
        double endPrice = row.optDouble("end_price");
        double changeYuan = row.optDouble("change_yuan");
        double changePct = row.optDouble("change_pct");
        // optString yields "" for a missing field, and the trim removes the stray space when the
        // brand or the model is absent.
        String query = (row.optString("brand") + " " + row.optString("model")).trim();
        TextView card = text(query + "\n"
                + money(startPrice) + " → " + money(endPrice) + "　"
                + signedMoney(changeYuan) + "（" + signedPercent(changePct) + "）\n"
                + "起始属于 " + row.optString("segment") + "　点此查看报价和历史", 18, true);
        // Text colour follows the sign of the yuan change: red for a rise, green for a drop, grey
        // for no change.
        card.setTextColor(changeColor(changeYuan));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(cardBackground(Color.WHITE));
        // The search screen receives the brand-plus-model text as its query, with the category
        // fixed to phone.
        card.setOnClickListener(view -> {
            Intent intent = new Intent(this, PriceSearchActivity.class)
                    .putExtra("query", query).putExtra("category", "phone").putExtra("category_label", "手机");
            startActivity(intent);
        });
        return card;
    }

    private void showFailure(String message) {
        LinearLayout root = baseRoot();
        root.addView(text("型号变化读取失败", 25, true));
        // Falls back to a generic message because exception messages can be null.
        TextView detail = text(message == null ? "服务器请求失败" : message, 18, false);
        detail.setTextColor(Color.rgb(180, 55, 45));
        root.addView(detail, margins(0, 14, 0, 18));
        // Retry reloads with the current direction and page, so the same request is sent again.
        Button retry = button("重试"); retry.setOnClickListener(view -> loadDetails()); root.addView(retry);
        Button close = button("返回"); close.setOnClickListener(view -> finish()); root.addView(close, margins(0, 10, 0, 0));
        showScreen(root);
    }

    /**
     * Only "开机屏好" maps to the usable-phone label. Every other bucket, including the default, shows
     * the recycle-floor label.
     */
    private String bucketLabel() { return "开机屏好".equals(bucket) ? "可用机" : "回收底价"; }
    private String directionLabel() { return DIRECTION_LABELS[indexOf(DIRECTION_VALUES, direction)]; }
    private String money(double value) { return "¥" + decimal(value); }
    /**
     * The sign is written before the currency mark: -35.5 gives "-¥35.50", 12 gives "+¥12" and 0
     * gives "¥0".
     */
    private String signedMoney(double value) { return (value > 0 ? "+¥" : value < 0 ? "-¥" : "¥") + decimal(Math.abs(value)); }
    /**
     * Only positive values get an explicit plus, while negatives keep the minus from decimal: 3
     * gives "+3%" and -2.5 gives "-2.50%".
     */
    private String signedPercent(double value) { return (value > 0 ? "+" : "") + decimal(value) + "%"; }
    /**
     * Whole values print without decimals through a long cast, so 1200.0 gives "1200". Other
     * values get two decimals, so 1200.5 gives "1200.50".
     */
    private String decimal(double value) { return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.CHINA, "%.2f", value); }
    private int changeColor(double value) { return value > 0 ? Color.rgb(190, 62, 45) : value < 0 ? Color.rgb(20, 125, 76) : Color.rgb(55, 61, 55); }
    private Spinner spinner(List<String> values) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(54)); return spinner;
    }
    /**
     * Returns 0 when the target is absent, so an unknown direction falls back to the first option.
     */
    private int indexOf(String[] values, String target) { for (int i = 0; i < values.length; i++) if (values[i].equals(target)) return i; return 0; }
    /**
     * The checked exception here is allowed to propagate into the try block in loadDetails.
     */
    private String encode(String value) throws Exception { return URLEncoder.encode(value, StandardCharsets.UTF_8.name()); }
    private String valueOr(String value, String fallback) { return value == null ? fallback : value; }
    /**
     * Shared vertical container used by the loading, details and failure screens.
     */
    private LinearLayout baseRoot() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(4), dp(16), dp(22)); root.setBackgroundColor(AppUi.BACKGROUND); return root; }
    private GradientDrawable cardBackground(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(14)); drawable.setStroke(dp(1), Color.rgb(214, 219, 214)); return drawable; }
    private Button button(String value) { Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(18); button.setMinHeight(dp(54)); return button; }
    /**
     * setTextSize without a unit uses sp, and strong text is made bold.
     */
    private TextView text(String value, int sp, boolean strong) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(Color.rgb(25, 29, 25)); view.setLineSpacing(0, 1.16f); if (strong) view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Margins are given in dp and converted. Each child fills the width and wraps its height.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * Converts dp to pixels with rounding: 14dp at a density of 2.75 is 38.5, which becomes 39px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Each state replaces the whole content view, wrapped in the shared bottom navigation with
     * index 1.
     */
    private void showScreen(View content) { AppUi.setContentView(this, AppUi.withBottomNavigation(this, content, 1)); }
}
