package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Server address and account token, the connection states, and the update check. */
public class SettingsActivity extends Activity {
    private SharedPreferences prefs;
    private TextView accountView;
    private TextView taobaoView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("helper", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AppUi.dp(this, 16), AppUi.dp(this, 4), AppUi.dp(this, 16), AppUi.dp(this, 20));
        scroll.addView(root);
        root.addView(AppUi.toolbar(this, "设置", true, false));

        LinearLayout account = AppUi.card(this);
        account.addView(AppUi.text(this, "服务器地址", 15, true));
        EditText server = field(prefs.getString(ApiClient.SERVER_URL, ""), "http://服务器地址:端口");
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        account.addView(server);
        account.addView(AppUi.text(this, "账号令牌", 15, true), AppUi.matchMargins(this, 0, 10, 0, 0));
        EditText token = field(prefs.getString("token", ""), "粘贴账号令牌");
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        account.addView(token);
        Button save = AppUi.button(this, "保存", true);
        save.setOnClickListener(v -> {
            prefs.edit().putString(ApiClient.SERVER_URL, server.getText().toString().trim())
                    .putString("token", token.getText().toString().trim()).apply();
            ConnectionState.markAccountPending(this);
            refreshStates();
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        });
        account.addView(save, AppUi.matchMargins(this, 0, 12, 0, 0));
        root.addView(account, AppUi.matchMargins(this, 0, 8, 0, 12));

        LinearLayout states = AppUi.card(this);
        accountView = AppUi.text(this, "", 16, false);
        taobaoView = AppUi.text(this, "", 16, false);
        states.addView(accountView);
        states.addView(taobaoView, AppUi.matchMargins(this, 0, 10, 0, 0));
        root.addView(states, AppUi.matchMargins(this, 0, 0, 0, 12));

        Button update = AppUi.button(this, "检查更新", false);
        update.setOnClickListener(v -> AppUpdateManager.check(this, true));
        root.addView(update);
        root.addView(AppUi.muted(this, "当前版本 " + versionName(), 14), AppUi.matchMargins(this, 2, 10, 0, 0));
        AppUi.setContentView(this, scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshStates();
    }

    private void refreshStates() {
        accountView.setText(line("账号", ConnectionState.label(ConnectionState.accountState(this)),
                ConnectionState.accountDetail(this)));
        taobaoView.setText(line("淘宝", ConnectionState.label(ConnectionState.taobaoState(this)),
                ConnectionState.taobaoDetail(this)));
    }

    private static String line(String name, String label, String detail) {
        return name + "　" + label + (detail.isEmpty() ? "" : "\n" + detail);
    }

    private EditText field(String value, String hint) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        field.setHint(hint);
        return field;
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception unknown) {
            return "未知";
        }
    }
}
