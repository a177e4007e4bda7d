/*
 * Checks how SettingsActivity reports the account, Taobao and the update status. Saving a token
 * only marks the account as pending. The state changes when a later search succeeds or is refused,
 * because the search path writes ConnectionState and a freshly started settings screen reads it.
 * Taobao's row follows the WebView cookie that TaobaoSession.hasLikelyLogin looks for.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wiki.rouge.phonemarkethelper.TestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private StubServer server;

    @After public void stopServer() {
        if (server != null) server.stop();
    }

    /** Opens 设置 from the 识价 toolbar and saves the given server address and token. */
    private static SettingsActivity save(String address, String token) {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, "设置");
        SettingsActivity settings = follow(main, SettingsActivity.class);
        type(settings, "http://服务器地址:端口", address);
        type(settings, "粘贴账号令牌", token);
        tap(settings, "保存");
        return settings;
    }

    /**
     * Waits for either outcome, so the same helper serves both the valid and the refused token.
     */
    private static void searchOnce() {
        PriceSearchActivity search = start(PriceSearchActivity.class, new Intent().putExtra("query", "X90"));
        waitFor("the search", () -> screen(search).contains("查看历史价格") || screen(search).contains("查询失败"));
    }

    @Test public void savedTokenIsVerifiedByASearch() throws Exception {
        server = StubServer.start(0, TOKEN, Paths.get("stubs"));
        // This test's address ends in a slash and the next test's does not; both are accepted.
        SettingsActivity settings = save("http://127.0.0.1:" + server.port() + "/", TOKEN);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // After a save alone, the account reads as pending, not verified.
        assertTrue(screen(settings).contains("账号　待验证\n已有本地数据，等待真实功能验证"));
        assertTrue(screen(settings).contains("淘宝　未连接\n尚未配置"));
        searchOnce();
        // A new settings screen reads the verified state that the search left.
        SettingsActivity again = start(SettingsActivity.class, new Intent());
        assertTrue(screen(again).contains("账号　已验证\n最近验证 "));
        assertTrue(screen(again).contains("当前版本 1.0"));
    }

    @Test public void wrongTokenReadsInvalidAndEmptyTokenDisconnected() throws Exception {
        server = StubServer.start(0, TOKEN, Paths.get("stubs"));
        save("http://127.0.0.1:" + server.port(), "stale-token");
        searchOnce();
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        assertTrue(screen(settings).contains("账号　已失效\n账号令牌无效，请重新连接账号"));
        // Saving an empty token resets the account to not connected, even though it was invalid
        // before.
        type(settings, "粘贴账号令牌", "");
        tap(settings, "保存");
        assertTrue(screen(settings).contains("账号　未连接\n尚未配置"));
    }

    @Test public void taobaoReadsPendingOnceItsLoginCookieIsStored() {
        // unb= is one of the two cookie names TaobaoSession takes as a sign of login, so the
        // Taobao row reads as pending.
        CookieManager.getInstance().setCookie("https://www.taobao.com", "unb=2200; domain=.taobao.com");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        assertTrue(screen(settings).contains("淘宝　待验证"));
    }

    @Test public void checkForUpdatesReportsNewerOrLatestVersion() throws Exception {
        server = connect(TOKEN);
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        tap(settings, "检查更新");
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        waitFor("the update dialog", () -> dialog().contains("发现新版本 1.1\n修复问题并优化使用体验"));
        server.stop();

        // A new data directory holds the same data and package files, but its update.properties
        // declares version 1.0, the current version shown earlier, so the check finds nothing
        // newer.
        Path data = Files.createTempDirectory("stub");
        for (String file : new String[]{"market-data.csv", "phone-helper-update.apk"}) Files.copy(Paths.get("stubs", file), data.resolve(file));
        Files.writeString(data.resolve("update.properties"), "version_code=1\nversion_name=1.0\nnotes=-\nfile=phone-helper-update.apk\n");
        server = StubServer.start(0, TOKEN, data);
        // The new server has a new port, so the saved address is rewritten before the second
        // check; the settings screen already open reads it on the next tap.
        RuntimeEnvironment.getApplication().getSharedPreferences("helper", Context.MODE_PRIVATE).edit()
                .putString(ApiClient.SERVER_URL, "http://127.0.0.1:" + server.port()).commit();
        tap(settings, "检查更新");
        waitFor("the answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
