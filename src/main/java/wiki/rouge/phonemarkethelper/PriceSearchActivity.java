/*
 * Shows price search results for a model query. It reads the query, category and stored token,
 * shows a loading view, runs the search on a background pool and then swaps in either result cards
 * or a failure view. Every screen is built fresh and installed through showScreen. Retry, the
 * search bar and the widen-to-all button all change the query or category fields and then rerun
 * the same loading-then-load path. Thumbnails and large images are fetched on the same pool,
 * cached as raw bytes per URL, downsampled, and applied on the UI thread only while the activity
 * is alive.
 */
package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceSearchActivity extends Activity {
    /**
     * One pool of four threads runs both the search request and every image load, so a long list
     * of thumbnails can queue behind or alongside a search; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Holds downloaded bytes rather than decoded bitmaps, keyed by URL, so a thumbnail and its
     * large view can decode the same data at different sizes without a second download; entries
     * live as long as the activity.
     */
    private final ConcurrentHashMap<String, byte[]> imageCache = new ConcurrentHashMap<>();
    /**
     * query and category are reassigned by the search bar and the widen-to-all button before
     * loadResults runs again, and the background task reads whatever values they hold when it
     * executes.
     */
    private String query, category, categoryLabel, token;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getIntent().getStringExtra("query");
        category = getIntent().getStringExtra("category");
        categoryLabel = getIntent().getStringExtra("category_label");
        token = getSharedPreferences("helper", MODE_PRIVATE).getString("token", "");
        // Without a non-blank query or a saved token there is nothing to request, so the screen
        // closes at once; the return stops the loading view and the request from starting.
        if (query == null || query.trim().isEmpty() || token.isEmpty()) { finish(); return; }
        if (category == null || category.isEmpty()) category = "all";
        if (categoryLabel == null || categoryLabel.isEmpty()) categoryLabel = "全部报价";
        showScreen(buildLoading());
        loadResults();
    }

    /**
     * shutdownNow interrupts running downloads and drops queued image tasks, so no new work starts
     * after the activity is gone.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private LinearLayout buildLoading() {
        LinearLayout root = baseRoot(); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(text("正在查询“" + query + "”…", 23, true));
        ProgressBar progress = new ProgressBar(this); root.addView(progress, margins(0, 26, 0, 0));
        return root;
    }

    /**
     * Runs the search off the main thread. Both parameters are URL-encoded as UTF-8, so spaces and
     * Chinese characters form a valid query string; for example "Core i7" becomes "Core+i7".
     */
    private void loadResults() {
        executor.execute(() -> {
            try {
                String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
                String encodedCategory = URLEncoder.encode(category, StandardCharsets.UTF_8.name());
                JSONObject response = ApiClient.request("GET", "/api/market-helper/prices/search?q=" + encodedQuery + "&category=" + encodedCategory, token, null);
                ConnectionState.markAccountVerified(this);
                JSONObject status = response.optJSONObject("data_status");
                // Saves the response's data_status as a JSON string under price_data_status, or an
                // empty string when it is absent; apply writes in the background.
                getSharedPreferences("helper", MODE_PRIVATE).edit().putString("price_data_status", status == null ? "" : status.toString()).apply();
                // Views may only be touched on the main thread, so the result is posted there.
                runOnUiThread(() -> showResults(response));
            } catch (Exception error) {
                // Any failure, whether network, encoding or JSON, is recorded through
                // ConnectionState before the failure screen is shown, and the account-state check
                // in showFailure depends on that order.
                ConnectionState.markAccountFailure(this, error);
                runOnUiThread(() -> showFailure(error.getMessage()));
            }
        });
    }

    private void showFailure(String message) {
        LinearLayout root = baseRoot();
        root.addView(text("查询失败", 26, true));
        // getMessage can be null, in which case a generic server-failure text is shown instead.
        TextView detail = text(message == null ? "服务器请求失败" : message, 18, false);
        detail.setTextColor(Color.rgb(180, 55, 45));
        root.addView(detail, margins(0, 16, 0, 18));
        // Retry sends the same query and category again after putting the loading view back.
        Button retry = button("重试"); retry.setOnClickListener(v -> { showScreen(buildLoading()); loadResults(); });
        root.addView(retry);
        Button back = button("返回重新输入"); back.setOnClickListener(v -> finish());
        root.addView(back, margins(0, 10, 0, 0));
        // The reconnect button appears only when the recorded account state is INVALID.
        if (ConnectionState.INVALID.equals(ConnectionState.accountState(this))) {
            Button reconnect = button("重新连接账号");
            reconnect.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
            root.addView(reconnect, margins(0, 10, 0, 0));
        }
        showScreen(root);
    }

    private void showResults(JSONObject response) {
        // A missing records array is treated as empty, so the count reads 0 and the empty-state
        // hint appears.
        JSONArray records = response.optJSONArray("records");
        if (records == null) records = new JSONArray();
        // The content root sits inside a ScrollView so that long result lists can scroll.
        ScrollView scroll = new ScrollView(this); LinearLayout root = baseRoot(); scroll.addView(root);

        root.addView(AppUi.toolbar(this, "查价", false, false));
        root.addView(searchBar(), margins(0, 4, 0, 12));

        TextView resultInfo = text(categoryLabel + "　·　" + records.length() + " 个结果", 14, false);
        resultInfo.setTextColor(Color.DKGRAY); root.addView(resultInfo, margins(2, 0, 0, 4));
        JSONObject dataStatus = response.optJSONObject("data_status");
        if (dataStatus != null) {
            String freshness = dataDates(dataStatus);
            if (!freshness.isEmpty()) {
                TextView data = text(freshness, 13, false);
                // Age thresholds: 3 or more days shows a red over-72-hours warning, 1 to 2 days
                // shows an amber not-latest note, and 0 or the -1 returned for an unparsable date
                // stays gray. A date two days old, for example, gives amber.
                long days = dataAgeDays(dataStatus);
                if (days >= 3) { data.setText("报价超过 72 小时　" + freshness); data.setTextColor(AppUi.RED); }
                else if (days >= 1) { data.setText("非最新报价　" + freshness); data.setTextColor(AppUi.AMBER); }
                else data.setTextColor(Color.GRAY);
                root.addView(data, margins(0, 0, 0, 12));
            }
        }

        if (records.length() == 0) {
            TextView empty = text("没找到对应型号。\n\n可以返回后只输入型号主体，例如把“Intel Core i7-9700F”改成“9700F”。", 19, false);
            empty.setPadding(dp(16), dp(18), dp(16), dp(18)); empty.setBackground(cardBackground());
            root.addView(empty, margins(0, 12, 0, 16));
            // Offered only when the search was limited to one category; it switches to all,
            // updates the label and searches again.
            if (!"all".equals(category)) { Button all = button("改为全部搜索"); all.setOnClickListener(v -> { category = "all"; categoryLabel = "全部"; showScreen(buildLoading()); loadResults(); }); root.addView(all); }
        } else {
            for (int index = 0; index < records.length(); index++) {
                // Null entries are skipped. The list index is passed along so only the first 12
                // cards load images.
                JSONObject record = records.optJSONObject(index); if (record != null) root.addView(resultCard(record, index), margins(0, 10, 0, 0));
            }
        }
        TextView notice = text("仅展示回收网原始报价，不计算收购建议。显示“疑似占位”的价格请人工确认。", 14, false);
        notice.setTextColor(Color.DKGRAY); root.addView(notice, margins(2, 20, 2, 14));

        Button back = button("返回继续查价"); back.setOnClickListener(v -> finish()); root.addView(back);
        showScreen(scroll);
    }

    private LinearLayout resultCard(JSONObject record, int index) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(cardBackground());
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        String imageUrl = record.optString("image_url");
        // Images load only for the first 12 records, which caps the number of downloads. Each
        // starts as a dimmed gallery icon until its bitmap arrives.
        if (!imageUrl.isEmpty() && index < 12) {
            ImageView image = new ImageView(this); image.setImageResource(android.R.drawable.ic_menu_gallery); image.setAlpha(0.4f); image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); image.setContentDescription("点击查看大图");
            image.setOnClickListener(v -> showLargeImage(imageUrl, record.optString("model"))); top.addView(image, new LinearLayout.LayoutParams(dp(84), dp(84))); loadImage(imageUrl, image, false);
        }
        LinearLayout textColumn = new LinearLayout(this); textColumn.setOrientation(LinearLayout.VERTICAL);
        String recordCategory = record.optString("category_label"); String subcategory = record.optString("subcategory");
        // The tag joins category and subcategory when both exist, so labels A and B give "[A ·
        // B]"; with no subcategory only "[A]" is shown.
        String tag = subcategory.isEmpty() ? recordCategory : recordCategory + " · " + subcategory; TextView categoryText = text("[" + tag + "]", 14, true); categoryText.setTextColor(AppUi.GREEN); textColumn.addView(categoryText);
        textColumn.addView(text(record.optString("model"), 22, true), margins(0, 3, 0, 0));
        String quoteDate = record.optString("quote_date");
        if (!quoteDate.isEmpty()) { TextView date = text("报价日期 " + quoteDate, 13, false); date.setTextColor(Color.GRAY); textColumn.addView(date, margins(0, 3, 0, 0)); }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // The gap is added only when an image was placed, using the same condition as above.
        if (!imageUrl.isEmpty() && index < 12) textParams.leftMargin = dp(12);
        top.addView(textColumn, textParams); card.addView(top);

        JSONArray priceBuckets = record.optJSONArray("price_buckets");
        // A missing or empty bucket list shows an orange no-numeric-price line instead of rows.
        if (priceBuckets == null || priceBuckets.length() == 0) {
            TextView noPrice = text("暂无数字报价", 18, false); noPrice.setTextColor(Color.rgb(180, 92, 24)); card.addView(noPrice, margins(0, 12, 0, 0));
        } else {
            for (int priceIndex = 0; priceIndex < priceBuckets.length(); priceIndex++) {
                JSONObject bucket = priceBuckets.optJSONObject(priceIndex); if (bucket == null) continue;
                boolean suspicious = bucket.optBoolean("suspicious");
                LinearLayout bucketRow = new LinearLayout(this); bucketRow.setGravity(Gravity.CENTER_VERTICAL);
                // The first bucket is emphasized with a bold 17sp label and a 27sp price under a
                // 12dp top margin. Later rows use 16sp and 17sp with 8dp of top padding.
                // Suspicious buckets turn amber and get a placeholder suffix.
                TextView label = text(bucket.optString("label") + (suspicious ? "（疑似占位）" : ""), priceIndex == 0 ? 17 : 16, priceIndex == 0);
                label.setTextColor(suspicious ? AppUi.AMBER : AppUi.TEXT);
                bucketRow.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                TextView value = text(money(bucket.opt("price")), priceIndex == 0 ? 27 : 17, true);
                value.setTextColor(suspicious ? AppUi.AMBER : AppUi.GREEN);
                value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); bucketRow.addView(value);
                if (priceIndex > 0) bucketRow.setPadding(0, dp(8), 0, 0);
                card.addView(bucketRow, margins(0, priceIndex == 0 ? 12 : 0, 0, 0));
            }
        }
        // The history link appears only when the record has an id, which is passed along with the
        // model and category.
        if (!record.optString("id").isEmpty()) {
            TextView historyLink = text("查看历史价格  ›", 15, true);
            historyLink.setTextColor(AppUi.GREEN); historyLink.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); historyLink.setPadding(0, dp(12), 0, dp(2));
            historyLink.setOnClickListener(v -> {
                Intent intent = new Intent(this, PriceHistoryActivity.class);
                intent.putExtra("record_id", record.optString("id"));
                intent.putExtra("model", record.optString("model"));
                intent.putExtra("category", record.optString("category"));
                startActivity(intent);
            });
            card.addView(historyLink);
        }
        String detailUrl = record.optString("product_detail_url");
        if (!detailUrl.isEmpty()) {
            TextView detail = text("点此查看来源详情页", 14, false); detail.setTextColor(Color.rgb(45, 88, 155)); detail.setPadding(0, dp(12), 0, 0);
            // Starting a view intent can throw when no app handles the URL, so the failure becomes
            // a toast instead of a crash.
            detail.setOnClickListener(v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl))); } catch (Exception e) { toast("无法打开详情页"); } });
            card.addView(detail);
        }
        return card;
    }

    private void showLargeImage(String url, String model) {
        ImageView image = new ImageView(this);
        image.setImageResource(android.R.drawable.ic_menu_gallery); image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); image.setAdjustViewBounds(true);
        // The large view asks for a 1600-pixel limit instead of the thumbnail's 360, and fills the
        // same placeholder once decoding finishes.
        image.setMinimumHeight(dp(360)); image.setPadding(dp(10), dp(10), dp(10), dp(10)); loadImage(url, image, true);
        new AlertDialog.Builder(this).setTitle(model + "（图片仅供核对）").setView(image).setPositiveButton("关闭", null).show();
    }

    private void loadImage(String url, ImageView target, boolean fullSize) {
        // Any failure in download or decode is swallowed, which leaves the placeholder in place.
        executor.execute(() -> {
            try {
                // A cached copy is reused, so opening the large view after its thumbnail has
                // loaded decodes the stored bytes without downloading again.
                byte[] data = imageCache.get(url);
                if (data == null) { data = ApiClient.download(url); imageCache.put(url, data); }
                // This first pass reads only the dimensions, without allocating pixel memory.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Example: a 2000×1500 image with limit 360 tries sample 1, 2 and 4 (width 500
                // still too wide) and stops at 8, giving 250×187. Powers of two match how the
                // decoder applies inSampleSize.
                int maximum = fullSize ? 1600 : 360; int sample = 1;
                // Double the sample size until both dimensions fit within the limit.
                while (bounds.outWidth / sample > maximum || bounds.outHeight / sample > maximum) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
                // Data that cannot be decoded yields null, and the placeholder stays.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); if (bitmap == null) return;
                // The check skips updating views of an activity that is finishing or destroyed.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { target.setImageBitmap(bitmap); target.setAlpha(1f); } });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Builds the freshness text from the first 10 characters of each timestamp, its date part. The
     * phone date is shown for all and phone, and the general date for every category except phone.
     * A full-width space separates them when both appear.
     */
    private String dataDates(JSONObject status) {
        String phone = status.optString("phone_generated_at"); String general = status.optString("general_generated_at");
        StringBuilder result = new StringBuilder();
        if (!phone.isEmpty() && (category.equals("all") || category.equals("phone"))) result.append("手机数据 ").append(phone.substring(0, Math.min(10, phone.length())));
        if (!general.isEmpty() && !category.equals("phone")) { if (result.length() > 0) result.append("　"); result.append("其他数据 ").append(general.substring(0, Math.min(10, general.length()))); }
        return result.toString();
    }

    /**
     * Picks the timestamp matching the category. For all it takes the older of the two, the larger
     * age, and because a missing date scores -1 the other one wins.
     */
    private long dataAgeDays(JSONObject status) {
        String value = "phone".equals(category) ? status.optString("phone_generated_at") : status.optString("general_generated_at");
        if ("all".equals(category)) {
            String phone = status.optString("phone_generated_at"); String general = status.optString("general_generated_at");
            value = parseAgeDays(phone) >= parseAgeDays(general) ? phone : general;
        }
        return parseAgeDays(value);
    }

    private long parseAgeDays(String value) {
        // The value needs at least a yyyy-MM-dd prefix. Shorter values and parse failures return
        // -1, and dates in the future clamp to 0.
        if (value == null || value.length() < 10) return -1;
        try { LocalDate date = LocalDate.parse(value.substring(0, 10)); return Math.max(0, ChronoUnit.DAYS.between(date, LocalDate.now())); }
        catch (Exception ignored) { return -1; }
    }

    private LinearLayout baseRoot() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(4), dp(16), dp(20)); root.setBackgroundColor(AppUi.BACKGROUND); return root; }
    private View searchBar() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), 0, dp(8), 0);
        row.setBackground(AppUi.rounded(Color.WHITE, dp(12), AppUi.BORDER, dp(1)));
        AppIconView magnifier = new AppIconView(this, AppIconView.SEARCH); magnifier.setTint(AppUi.MUTED);
        row.addView(magnifier, new LinearLayout.LayoutParams(dp(24), dp(24)));
        // The field is prefilled with the current query and the cursor is placed at the end for
        // editing.
        EditText input = new EditText(this); input.setSingleLine(true); input.setText(query); input.setSelection(input.getText().length());
        input.setTextSize(16f); input.setHint("输入型号"); input.setBackgroundColor(Color.TRANSPARENT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, actionId, event) -> {
            // Only the search key is handled. Blank input is consumed without searching; otherwise
            // the new query runs with the current category.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            String next = input.getText().toString().trim(); if (next.isEmpty()) return true;
            query = next; showScreen(buildLoading()); loadResults(); return true;
        });
        row.addView(input, new LinearLayout.LayoutParams(0, dp(52), 1f));
        return row;
    }
    /**
     * Every screen is wrapped with the bottom navigation, passing index 0, before it replaces the
     * content view.
     */
    private void showScreen(View content) { AppUi.setContentView(this, AppUi.withBottomNavigation(this, content, 0)); }
    private GradientDrawable cardBackground() { GradientDrawable background = new GradientDrawable(); background.setColor(Color.WHITE); background.setCornerRadius(dp(14)); background.setStroke(dp(1), Color.rgb(214, 219, 214)); return background; }
    private Button button(String value) { Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(18f); button.setMinHeight(dp(54)); return button; }
    private TextView text(String value, int sp, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(Color.rgb(25, 29, 25)); view.setLineSpacing(0, 1.18f); if (bold) view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Margins are given in dp and converted here. Children fill the parent's width.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * A non-numeric price, including a missing one, shows a to-be-confirmed text. Whole numbers
     * drop the decimals, so 1299.0 gives "¥1299" while 1299.5 gives "¥1299.50".
     */
    private String money(Object value) { if (!(value instanceof Number)) return "待确认"; double number = ((Number) value).doubleValue(); return "¥" + (number == Math.rint(number) ? String.valueOf((long) number) : String.format("%.2f", number)); }
    /**
     * Rounds the scaled value. With density 2.75, for example, 14dp becomes 38.5 and rounds to 39
     * pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
