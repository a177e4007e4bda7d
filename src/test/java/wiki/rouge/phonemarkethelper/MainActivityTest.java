/*
 * Checks MainActivity's tabs, its search entry, its market overview and its records list. Each
 * test works through TestSupport helpers that tap, type and follow started intents. Tests that
 * need network start a StubServer, which stopServer shuts down afterwards. Settlement data lives
 * in a SettlementStore on the shared application, so the records test seeds batches directly
 * before it opens the 记录 tab.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wiki.rouge.phonemarkethelper.TestSupport.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    /**
     * Only some tests start a server, hence the null check.
     */
    @After public void stopServer() {
        if (server != null) server.stop();
    }

    @Test public void startsOnPriceTabAndSwitchesTabsFromAnyBottomBar() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(screen(main).contains("识价"));
        assertTrue(screen(main).contains("查询一次后显示报价数据的更新时间"));
        tap(main, "记录");
        assertTrue(screen(main).contains("还没有结算记录"));
        tap(main, "结算");
        SettlementActivity settlement = follow(main, SettlementActivity.class);
        // Main is paused and stopped as it would be with the settlement screen in front, so the
        // way back goes through newIntent and restart.
        controller.pause().stop();
        tap(settlement, "行情");
        // Tapping 行情 in the settlement bottom bar starts MainActivity again and finishes the
        // settlement screen. That intent is fed back to the stopped main, which then shows the
        // market tab.
        Intent back = shadowOf(settlement).getNextStartedActivity();
        assertTrue(settlement.isFinishing());
        controller.newIntent(back).restart().resume();
        assertTrue(screen(main).contains("连接账号后查看整体行情"));
    }

    @Test public void searchNeedsModelAndTokenThenOpensResultsAndShowsDataStatus() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, "查价");
        // With no model typed, the search stops at a toast.
        assertEquals("请先输入型号", ShadowToast.getTextOfLatestToast());
        type(main, "输入型号，例如 iPhone 13", "iPhone 13");
        tap(main, "查价");
        // With a model but no token, the user is sent to settings instead of getting a search.
        follow(main, SettingsActivity.class);

        server = connect(TOKEN);
        // Choosing the phone category sets the category and category_label extras checked below.
        tap(main, "手机");
        tap(main, "查价");
        PriceSearchActivity search = follow(main, PriceSearchActivity.class);
        assertEquals("iPhone 13", search.getIntent().getStringExtra("query"));
        assertEquals("phone", search.getIntent().getStringExtra("category"));
        assertEquals("手机", search.getIntent().getStringExtra("category_label"));
        waitForText(search, "查看历史价格");
        // A fresh MainActivity shows the data update times that the completed search left behind.
        MainActivity again = start(MainActivity.class, new Intent());
        assertTrue(screen(again).contains("报价数据更新：手机 2026-12-10　其他 2026-12-03"));
    }

    @Test public void marketOverviewListsSegmentsAndBrandsForBothBucketsAndOpensDetails() throws Exception {
        server = connect(TOKEN);
        // The selected_tab extra 1 opens the market tab directly.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("selected_tab", 1));
        waitForText(main, "按品牌");
        String screen = screen(main);
        assertTrue(screen.contains("2026-11-10 至 2026-12-10"));
        assertTrue(screen.contains("全部手机  ›\n共 13 款　涨价 2　降价 9　未变 2"));
        assertTrue(screen.contains("1000元以下  ›"));
        // The highest price segment is missing from the default bucket and period. It appears only
        // after switching to the 开机屏好 bucket and the 7-day range.
        assertFalse(screen.contains("3000元以上"));
        tap(main, "开机屏好");
        tap(main, "近 7 天");
        waitForText(main, "按品牌");
        assertTrue(screen(main).contains("3000元以上  ›"));
        // A brand row opens the details screen with an empty segment, direction changed and the 7
        // days chosen above.
        tap(main, "华为  ›");
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MarketDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("开机屏好", details.getStringExtra("bucket"));
        assertEquals("华为", details.getStringExtra("brand"));
        assertEquals("", details.getStringExtra("segment"));
        assertEquals("changed", details.getStringExtra("direction"));
        assertEquals(7, details.getIntExtra("days", 0));
    }

    @Test public void recordsListBatchesOpensEachAndDropsEmptyActiveOnes() {
        // Seeds a completed batch of 100 × 2 with counterparty total 200, and an active batch of
        // 12.5 × 4 = 50; the two rows checked below show these totals.
        SettlementStore store = new SettlementStore(RuntimeEnvironment.getApplication());
        String done = store.createOrGetCurrentBatch().id;
        store.addItem(done, "100", "2", null, false);
        store.submitCounterpartyTotal(done, "200");
        assertTrue(store.completeBatch(done));
        String open = store.createOrGetCurrentBatch().id;
        store.addItem(open, "12.5", "4", null, false);

        MainActivity main = start(MainActivity.class, new Intent().putExtra("selected_tab", 3));
        String screen = screen(main);
        assertTrue(screen.contains("录入中\n1 笔　合计 ¥50"));
        assertTrue(screen.contains("已完成\n1 笔　合计 ¥200"));
        tap(main, "录入中");
        assertEquals(open, follow(main, SettlementActivity.class).getIntent().getStringExtra("batch_id"));
        tap(main, "已完成");
        assertEquals(done, follow(main, SettlementReconcileActivity.class).getIntent().getStringExtra("batch_id"));

        // After the active batch is deleted, typing and then erasing one digit in a new entry
        // screen leaves an active batch with no items, so the store briefly holds two batches.
        store.deleteBatch(open);
        SettlementActivity entry = start(SettlementActivity.class, new Intent());
        tap(entry, "5");
        tap(entry, "⌫");
        assertEquals(2, store.listBatches().size());
        // Opening the records tab drops the empty active batch, leaving only the completed one.
        MainActivity records = start(MainActivity.class, new Intent().putExtra("selected_tab", 3));
        assertFalse(screen(records).contains("录入中"));
        assertEquals(1, store.listBatches().size());
        store.close();
    }
}
