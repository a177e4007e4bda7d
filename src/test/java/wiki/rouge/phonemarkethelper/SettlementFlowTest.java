/*
 * Walks the settlement screens as a user would. SettlementActivity records price × quantity items
 * into the current batch. SettlementReconcileActivity compares their sum with the counterparty
 * total and completes the batch, and the 记录 tab reopens completed batches. Each test opens its own
 * SettlementStore on the application, closes it afterwards, and can seed batches directly through
 * addItem, submitCounterpartyTotal and completeBatch. Results that a device would deliver from a
 * finished edit screen are handed over with receiveResult.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wiki.rouge.phonemarkethelper.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settlement jobs from the 结算 and 记录 tabs, on a device without a camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettlementFlowTest {
    private SettlementStore store;

    @Before public void openStore() {
        store = new SettlementStore(RuntimeEnvironment.getApplication());
    }

    @After public void closeStore() {
        store.close();
    }

    private static void keys(Activity activity, String... keys) {
        for (String key : keys) tap(activity, key);
    }

    /** Lets the 450 ms "saved" flash and the delayed returns run. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Records one item; count is the number of items the header shows after it. */
    private static void record(SettlementActivity entry, String price, String quantity, int count) {
        // split("") breaks the price into single characters, so "120" taps 1, 2 and 0 on the
        // keypad.
        keys(entry, price.split(""));
        tap(entry, "下一步  ×");
        keys(entry, quantity.split(""));
        tap(entry, "记一笔");
        waitForText(entry, count + " 笔");
        assertTrue(screen(entry).contains("已保存 ✓"));
        // Settling lets the saved flash end before the next item is typed.
        settle();
    }

    private SettlementActivity openEntry() {
        // The camera permission is granted, but the test device offers no camera, so the entry
        // screen falls back to number-only recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class, new Intent());
        tap(main, "结算");
        return follow(main, SettlementActivity.class);
    }

    @Test public void entryRecordsItemsUndoesDuplicateKeepsDraftRenamesAndAbandons() {
        SettlementActivity entry = openEntry();
        waitForText(entry, "相机不可用，已切换为纯数字记录");
        tap(entry, "结束录入");
        assertEquals("还没有记录", ShadowToast.getTextOfLatestToast());
        tap(entry, "下一步  ×");
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(entry).contains("输入单价"));
        // Neither refused action creates a batch, so the store is still empty.
        assertTrue(store.listBatches().isEmpty());

        record(entry, "120", "2", 1);
        record(entry, "80", "3", 2);
        // The third entry repeats the second, so the screen warns. Undo then removes it, leaving 2
        // items with 80 × 3 = 240 as the last one.
        record(entry, "80", "3", 3);
        assertTrue(screen(entry).contains("与上一笔相同"));
        tap(entry, "撤销");
        assertEquals("已撤销上一笔", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(entry).contains("2 笔"));
        assertTrue(screen(entry).contains("上一笔  80 × 3 = 240"));

        // An unfinished 55 is left on the keypad, and the next entry screen shows it again along
        // with the number-only mode.
        keys(entry, "5", "5");
        entry.finish();
        SettlementActivity back = openEntry();
        assertTrue(screen(back).contains("55"));
        assertTrue(screen(back).contains("纯数字记录"));
        // Opening the camera and closing it leaves the number-only label after settling; opening
        // it again reports the camera unavailable once more.
        find(back.getWindow().getDecorView(), "打开相机").performClick();
        tap(back, "关闭相机");
        settle();
        assertTrue(texts(back.getWindow().getDecorView()).contains("纯数字记录"));
        tap(back, "打开相机");
        waitForText(back, "相机不可用，已切换为纯数字记录");

        // Menu item 0 renames the batch: the dialog's text field is found by the batch's current
        // title and given a new one.
        tap(back, "更多");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        String title = store.getCurrentBatch().title;
        ((TextView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), title)).setText("张老板 上午");
        tapDialog("保存");
        assertTrue(screen(back).contains("张老板 上午"));

        tap(back, "明细");
        SettlementReconcileActivity details = follow(back, SettlementReconcileActivity.class);
        assertTrue(screen(details).contains("本次明细"));
        assertTrue(screen(details).contains("#1   120 × 2"));

        // Menu item 1 abandons the batch; confirming deletes both items and finishes the screen.
        tap(back, "更多");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(dialog().contains("将删除已记录的 2 笔和相关照片，无法恢复。"));
        tapDialog("确认放弃");
        assertTrue(back.isFinishing());
        assertTrue(store.listBatches().isEmpty());
    }

    @Test public void reconciliationFindsAndClearsTheDifference() {
        // The seeded items are 120 × 2 = 240, 80 × 3 = 240 and 50 × 1 = 50, together 530.
        String id = store.createOrGetCurrentBatch().id;
        store.addItem(id, "120", "2", null, false);
        store.addItem(id, "80", "3", null, false);
        store.addItem(id, "50", "1", null, false);
        SettlementActivity entry = openEntry();
        waitForText(entry, "相机不可用，已切换为纯数字记录");
        tap(entry, "结束录入");
        SettlementReconcileActivity reconcile = follow(entry, SettlementReconcileActivity.class);
        assertTrue(screen(reconcile).contains("输入对方总价"));
        keys(reconcile, "5", "0", "0");
        assertTrue(screen(reconcile).contains("¥ 500"));
        tap(reconcile, "提交并核对");
        // Against a counterparty total of 500, the difference is 530 − 500 = +30.
        assertTrue(screen(reconcile).contains("金额不一致"));
        assertTrue(screen(reconcile).contains("+¥30"));

        tap(reconcile, "#1   120 × 2");
        tapDialog("本笔一致");
        tap(reconcile, "#3   50 × 1");
        tapDialog("多记");
        // Marking #3 as extra drops its 50 from the sum, giving 480 − 500 = −20; undo brings back
        // +30.
        assertTrue(screen(reconcile).contains("已标记为多记，该笔不计入合计"));
        assertTrue(screen(reconcile).contains("−¥20"));
        tap(reconcile, "撤销");
        assertTrue(screen(reconcile).contains("+¥30"));

        tap(reconcile, "#3   50 × 1");
        tapDialog("修改");
        SettlementActivity edit = follow(reconcile, SettlementActivity.class);
        assertTrue(screen(edit).contains("50 × 1"));
        // #3 becomes 20 × 1, so the sum is 240 + 240 + 20 = 500 and the amounts match.
        keys(edit, "⌫", "⌫", "⌫", "⌫", "2", "0");
        tap(edit, "下一步  ×");
        keys(edit, "1");
        tap(edit, "保存修改");
        settle();
        assertTrue(edit.isFinishing());
        // The edit screen finishes with its result. receiveResult delivers RESULT_OK to the
        // reconcile screen by hand, and idle runs its refresh.
        shadowOf(reconcile).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertTrue(screen(reconcile).contains("金额一致"));
        assertTrue(screen(reconcile).contains("已修改"));

        tap(reconcile, "补一笔");
        SettlementActivity add = follow(reconcile, SettlementActivity.class);
        // Adding 10 × 1 lifts the sum to 510, so the difference no longer reaches zero.
        record(add, "10", "1", 4);
        assertTrue(add.isFinishing());
        shadowOf(reconcile).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertTrue(screen(reconcile).contains("补录"));
        assertTrue(screen(reconcile).contains("差额未归零"));

        // A new total of 510 is recorded as the second submission. The three items not yet
        // confirmed stay pending, since #1 was confirmed earlier.
        tap(reconcile, "更新对方总价");
        keys(reconcile, "5", "1", "0");
        tap(reconcile, "提交新总价");
        assertTrue(screen(reconcile).contains("对方总价（第 2 次）"));
        assertTrue(screen(reconcile).contains("还有 3 笔待核对"));

        // Searching for 80 keeps only the rows that match by price, quantity or amount; clearing
        // the search shows every row again.
        type(reconcile, "搜索单价、数量或金额", "80");
        assertTrue(screen(reconcile).contains("#2   80 × 3"));
        assertFalse(screen(reconcile).contains("#1   120 × 2"));
        type(reconcile, "搜索单价、数量或金额", "");
        for (String row : new String[]{"#2   80 × 3", "#3   20 × 1", "#4   10 × 1"}) {
            tap(reconcile, row);
            tapDialog("本笔一致");
        }
        tap(reconcile, "确认对账完成");
        assertTrue(screen(reconcile).contains("结算已完成"));
        assertEquals(SettlementStore.STATUS_COMPLETED, store.getBatch(id).status);
    }

    @Test public void completedBatchCopiesRenamesShowsPhotoReopensAndDeletes() throws Exception {
        // The photo file holds PNG data under a .webp name; the last step checks that deleting the
        // batch removes it.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "item.webp");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        String id = store.createOrGetCurrentBatch().id;
        // 99.5 × 2 = 199 and 30 × 1 = 30 make 229, equal to the submitted counterparty total, and
        // completeBatch returns true.
        store.addItem(id, "99.5", "2", photo.getAbsolutePath(), false);
        store.addItem(id, "30", "1", null, false);
        store.submitCounterpartyTotal(id, "229");
        assertTrue(store.completeBatch(id));

        MainActivity main = start(MainActivity.class, new Intent().putExtra("selected_tab", 3));
        tap(main, "已完成");
        SettlementReconcileActivity done = follow(main, SettlementReconcileActivity.class);
        assertTrue(screen(done).contains("最终总价\n¥229\n2 笔 · 已锁定"));

        tap(done, "复制明细");
        ClipboardManager clipboard = (ClipboardManager) done.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.endsWith("1. 99.5 × 2 = 199\n2. 30 × 1 = 30\n\n合计：229"));

        tap(done, "改标题");
        ((TextView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), store.getBatch(id).title)).setText("下午 李老板");
        tapDialog("保存");
        assertTrue(screen(done).contains("下午 李老板"));

        // Only the first item has a photo, so its dialog offers to save a marked copy to the
        // gallery, while the second item's dialog shows a no-photo notice.
        tap(done, "#1   99.5 × 2");
        assertTrue(dialog().contains("#1  99.5 × 2  = 199"));
        tapDialog("保存带标记照片到相册");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(done, "#2   30 × 1");
        assertTrue(dialog().contains("本笔没有照片"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Reopening makes the batch active again and opens the entry screen on that batch id.
        tap(done, "重新打开结算");
        tapDialog("重新打开");
        assertEquals(id, follow(done, SettlementActivity.class).getIntent().getStringExtra("batch_id"));
        assertEquals(SettlementStore.STATUS_ACTIVE, store.getBatch(id).status);

        // The batch is completed again so it can be deleted from the completed screen, which
        // removes both the batch and its photo file.
        store.submitCounterpartyTotal(id, "229");
        store.completeBatch(id);
        SettlementReconcileActivity again = start(SettlementReconcileActivity.class, new Intent().putExtra("batch_id", id));
        tap(again, "删除这次结算");
        tapDialog("确认删除");
        assertTrue(again.isFinishing());
        assertNull(store.getBatch(id));
        assertFalse(photo.exists());
    }
}
