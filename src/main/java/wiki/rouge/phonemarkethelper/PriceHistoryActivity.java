package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The dated prices of one search record, drawn by HistoryChartView. */
public class PriceHistoryActivity extends Activity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String recordId, model, category, token;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordId = getIntent().getStringExtra("record_id");
        model = getIntent().getStringExtra("model");
        category = getIntent().getStringExtra("category");
        token = getSharedPreferences("helper", MODE_PRIVATE).getString("token", "");
        // Like the search screen, nothing can be requested without a record or a token.
        if (recordId == null || recordId.isEmpty() || token.isEmpty()) { finish(); return; }
        load();
    }

    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private void load() {
        LinearLayout root = baseRoot(); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(AppUi.text(this, "正在读取历史价格…", 22, true));
        root.addView(new ProgressBar(this), AppUi.matchMargins(this, 0, 24, 0, 0));
        showScreen(root);
        executor.execute(() -> {
            try {
                JSONObject response = ApiClient.request("GET", "/api/market-helper/prices/history?id="
                        + URLEncoder.encode(recordId, StandardCharsets.UTF_8.name()) + "&category="
                        + URLEncoder.encode(category == null ? "" : category, StandardCharsets.UTF_8.name()), token, null);
                runOnUiThread(() -> showHistory(response.optJSONObject("history")));
            } catch (Exception error) {
                runOnUiThread(() -> showFailure(error.getMessage()));
            }
        });
    }

    private void showHistory(JSONObject history) {
        if (history == null) { showFailure("服务器没有返回历史价格"); return; }
        ScrollView scroll = new ScrollView(this); LinearLayout root = baseRoot(); scroll.addView(root);
        root.addView(AppUi.toolbar(this, "历史价格", true, false));
        root.addView(AppUi.text(this, history.optString("model", model == null ? "" : model), 22, true), AppUi.matchMargins(this, 0, 4, 0, 0));
        root.addView(AppUi.muted(this, history.optString("bucket") + " · 每个日期一个报价", 14));
        TextView selected = AppUi.text(this, "暂无报价", 20, true);
        selected.setTextColor(AppUi.GREEN);
        root.addView(selected, AppUi.matchMargins(this, 0, 12, 0, 4));
        HistoryChartView chart = new HistoryChartView(this);
        String splitDate = history.optString("split_date");
        chart.setPoints(history.optJSONArray("points"), history.optJSONArray("legacy_points"), splitDate);
        chart.setOnPointSelectedListener((date, price) -> selected.setText(date + "　"
                + (price == null ? "暂无报价" : SettlementMath.formatMoney(Math.round(price * 100)))));
        chart.setBackground(AppUi.rounded(AppUi.CARD, AppUi.dp(this, 14), AppUi.BORDER, AppUi.dp(this, 1)));
        root.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUi.dp(this, 280)));
        if (!splitDate.isEmpty()) {
            root.addView(AppUi.muted(this, "虚线为 " + splitDate + " 容量拆分前的合并报价", 14), AppUi.matchMargins(this, 2, 10, 2, 0));
        }
        root.addView(AppUi.muted(this, "按住折线左右移动查看每天的价格。", 14), AppUi.matchMargins(this, 2, 8, 2, 0));
        showScreen(scroll);
    }

    private void showFailure(String message) {
        LinearLayout root = baseRoot();
        root.addView(AppUi.text(this, "历史价格读取失败", 25, true));
        TextView detail = AppUi.text(this, message == null ? "服务器请求失败" : message, 18, false);
        detail.setTextColor(AppUi.RED);
        root.addView(detail, AppUi.matchMargins(this, 0, 14, 0, 18));
        Button retry = AppUi.button(this, "重试", true); retry.setOnClickListener(v -> load()); root.addView(retry);
        Button back = AppUi.button(this, "返回", false); back.setOnClickListener(v -> finish());
        root.addView(back, AppUi.matchMargins(this, 0, 10, 0, 0));
        showScreen(root);
    }

    private LinearLayout baseRoot() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(AppUi.dp(this, 16), AppUi.dp(this, 4), AppUi.dp(this, 16), AppUi.dp(this, 20)); return root; }
    private void showScreen(View content) { AppUi.setContentView(this, AppUi.withBottomNavigation(this, content, 0)); }
}
