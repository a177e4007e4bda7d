/*
 * Drives price search, market details and the app update against a StubServer, starting from
 * MainActivity's tabs as a user would. search types a model, picks a category and follows the
 * PriceSearchActivity it starts; searchAgain reuses that screen's own search bar. Every test
 * starts a server first, and stopServer shuts it down after each one.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wiki.rouge.phonemarkethelper.TestSupport.*;

import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Price search, market details and the app update, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private StubServer server;

    /**
     * Every test here assigns server before anything else, so there is no null check.
     */
    @After public void stopServer() {
        server.stop();
    }

    private static PriceSearchActivity search(String model, String category) {
        MainActivity main = start(MainActivity.class, new Intent());
        type(main, "输入型号，例如 iPhone 13", model);
        // category is the visible label of a category option, such as 手机 or 全部报价.
        tap(main, category);
        tap(main, "查价");
        return follow(main, PriceSearchActivity.class);
    }

    private static void searchAgain(PriceSearchActivity screen, String model) {
        // The bar is found by its hint text.
        EditText bar = (EditText) find(screen.getWindow().getDecorView(), "输入型号");
        bar.setText(model);
        // Fires the keyboard's search action as pressing search would; idle then runs the work
        // that action posts to the main looper.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    @Test public void searchesModelsAgainFromTheBarAndWidensAnEmptyPhoneSearch() throws Exception {
        server = connect(TOKEN);
        PriceSearchActivity results = search("iPhone 13", "手机");
        waitForText(results, "查看历史价格");
        String screen = screen(results);
        assertTrue(screen.contains("手机　·　1 个结果"));
        assertTrue(screen.contains("报价超过 72 小时　手机数据 2026-12-10"));
        assertTrue(screen.contains("[手机 · 128G]\n苹果 iPhone 13\n报价日期 2026-12-10"));
        assertTrue(screen.contains("不开机\n¥1100\n开机屏好\n¥1950"));
        ImageView thumbnail = (ImageView) find(results.getWindow().getDecorView(), "点击查看大图");
        // The thumbnail counts as loaded once its alpha reaches 1.
        waitFor("the thumbnail", () -> thumbnail.getAlpha() == 1f);

        searchAgain(results, "A57");
        waitForText(results, "[手机 · 64G]");
        // A price the app flags as a likely placeholder keeps its value and gets a marker in its
        // label.
        assertTrue(screen(results).contains("开机屏好（疑似占位）\n¥9999"));
        searchAgain(results, "Redmi Note 12");
        waitForText(results, "¥305.50");

        searchAgain(results, "iPad");
        // iPad has no match in the phone category. The widen button repeats the search across all
        // categories, after which the header and the data dates cover both buckets.
        waitForText(results, "没找到对应型号");
        tap(results, "改为全部搜索");
        waitForText(results, "苹果 iPad Air 5");
        assertTrue(screen(results).contains("全部　·　1 个结果"));
        assertTrue(screen(results).contains("手机数据 2026-12-10　其他数据 2026-12-03"));
    }

    @Test public void aRefusedTokenFailsTheSearchAndLeadsToSettings() throws Exception {
        server = connect("wrong-token");
        PriceSearchActivity results = search("iPhone 13", "全部报价");
        waitForText(results, "查询失败");
        assertTrue(screen(results).contains("账号令牌无效，请重新连接账号"));
        // A 401 from the search leaves ConnectionState at INVALID, the state the settings screen
        // reads.
        assertEquals(ConnectionState.INVALID, ConnectionState.accountState(results));
        tap(results, "重新连接账号");
        follow(results, SettingsActivity.class);
        // Retrying with the same wrong token fails again.
        tap(results, "重试");
        waitForText(results, "查询失败");
    }

    @Test public void marketDetailsFilterPageAndOpenAModelSearch() throws Exception {
        server = connect(TOKEN);
        MainActivity main = start(MainActivity.class, new Intent().putExtra("selected_tab", 1));
        waitForText(main, "全部手机");
        tap(main, "全部手机  ›");
        MarketDetailsActivity details = follow(main, MarketDetailsActivity.class);
        // 2 rises plus 9 drops give 11 changed models, which fill 3 pages; the range summary still
        // counts all 13 matched, including the 2 unchanged.
        waitForText(details, "全部变价共 11 款　第 1/3 页");
        String screen = screen(details);
        assertTrue(screen.contains("全部价格和品牌 · 回收底价\n2026-11-10 至 2026-12-10"));
        assertTrue(screen.contains("此范围共匹配 13 款\n涨价 2　降价 9　未变 2"));
        assertTrue(screen.contains("苹果 iPhone 13\n¥1180 → ¥1100　-¥80（-6.78%）"));

        // The spinner's shown item is a child view, so its parent is the spinner itself. The
        // listener is called directly, first with position 1 to show only rises, then with 0 to
        // return to all changes.
        Spinner direction = (Spinner) find(details.getWindow().getDecorView(), "全部变价").getParent();
        direction.getOnItemSelectedListener().onItemSelected(direction, null, 1, 1);
        waitForText(details, "只看涨价共 2 款");
        direction = (Spinner) find(details.getWindow().getDecorView(), "只看涨价").getParent();
        direction.getOnItemSelectedListener().onItemSelected(direction, null, 0, 0);
        waitForText(details, "全部变价共 11 款　第 1/3 页");
        tap(details, "下一页");
        waitForText(details, "第 2/3 页");
        assertTrue(screen(details).contains("华为 Mate 40 Pro 512G\n¥1560 → ¥1600　+¥40（+2.56%）"));

        // Tapping the model row opens a search limited to that capacity, so the 256G listing of
        // the same model does not appear.
        tap(details, "华为 Mate 40 Pro 512G\n¥1560 → ¥1600　+¥40（+2.56%）\n起始属于 1000-2999元　点此查看报价和历史");
        PriceSearchActivity search = follow(details, PriceSearchActivity.class);
        waitForText(search, "查看历史价格");
        assertTrue(screen(search).contains("[手机 · 512G]\n华为 Mate 40 Pro"));
        assertFalse(screen(search).contains("256G"));
    }

    @Test public void updateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        server = connect(TOKEN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("the update dialog", () -> dialog().contains("发现新版本 1.1"));
        tapDialog("下载更新");
        // Without install permission, the app asks first and then sends the user to the system
        // screen for unknown sources.
        waitFor("the install permission dialog", () -> dialog().contains("允许安装更新"));
        File apk = new File(main.getCacheDir(), "updates/phone-helper-2.apk");
        assertEquals(84, apk.length());
        tapDialog("去允许");
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());

        // Granting the permission and cycling pause and resume makes the activity check again. It
        // then hands the downloaded file to the package installer through a content URI rather
        // than a file path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://wiki.rouge.phonemarkethelper.files/updates/phone-helper-2.apk", install.getData().toString());
    }
}
