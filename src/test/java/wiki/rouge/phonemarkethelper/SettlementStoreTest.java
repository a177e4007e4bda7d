package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules that entry, reconciliation and the records list rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettlementStoreTest {
    private SettlementStore store;
    private String batch;

    @Before public void open() {
        store = new SettlementStore(RuntimeEnvironment.getApplication());
        batch = store.createOrGetCurrentBatch().id;
    }

    @After public void close() {
        store.close();
    }

    @Test public void onlyTheLastItemOfAnActiveBatchCanBeUndone() {
        String first = store.addItem(batch, "10", "1", null, false).id;
        String last = store.addItem(batch, "10", "1", null, false).id;
        assertFalse(store.removeLastActiveItem(batch, first));
        assertTrue(store.removeLastActiveItem(batch, last));
        assertEquals(1, store.itemCount(batch));
        assertEquals(2, store.addItem(batch, "5", "1", null, false).position);
        store.submitCounterpartyTotal(batch, "15");
        assertFalse(store.removeLastActiveItem(batch, first));
    }

    @Test public void aMatchingTotalCompletesAtOnceAndADifferentOneNeedsReview() {
        String item = store.addItem(batch, "12.5", "3", null, false).id;
        SettlementStore.Reconciliation equal = store.submitCounterpartyTotal(batch, "37.5");
        assertEquals(0, equal.differenceCents);
        assertEquals(0, equal.pendingCount);
        assertTrue(store.completeBatch(batch));
        assertThrows(IllegalStateException.class, () -> store.updateItem(item, "1", "1"));

        String other = store.createOrGetCurrentBatch().id;
        String line = store.addItem(other, "100", "2", null, false).id;
        SettlementStore.Reconciliation higher = store.submitCounterpartyTotal(other, "150");
        assertEquals(5000, higher.differenceCents);
        assertEquals(1, higher.pendingCount);
        assertFalse(store.completeBatch(other));
        store.markMatched(line, true);
        assertFalse(store.completeBatch(other));
        store.submitCounterpartyTotal(other, "200");
        assertTrue(store.completeBatch(other));
    }

    @Test public void voidedItemsLeaveTotalsAndComeBackPending() {
        store.addItem(batch, "50", "2", null, false);
        String extra = store.addItem(batch, "30", "1", null, false).id;
        assertThrows(IllegalStateException.class, () -> store.voidItem(extra));
        store.submitCounterpartyTotal(batch, "100");
        store.voidItem(extra);
        assertEquals(10000, store.systemTotalCents(batch));
        assertEquals(1, store.itemCount(batch));
        assertFalse(store.copyableSummary(batch).contains("30 × 1"));
        store.restoreVoidedItem(extra);
        assertEquals(SettlementStore.REVIEW_PENDING, store.getItem(extra).reviewStatus);
        assertEquals(13000, store.systemTotalCents(batch));
        String late = store.addItem(batch, "20", "1", null, true).id;
        store.voidItem(late);
        store.voidItem(late);
        store.restoreVoidedItem(late);
        assertEquals(SettlementStore.CHANGE_ADDED, store.getItem(late).changeType);
    }

    @Test public void reopeningWaitsUntilNoOtherBatchIsInProgress() {
        store.addItem(batch, "8", "1", null, false);
        store.submitCounterpartyTotal(batch, "8");
        assertTrue(store.completeBatch(batch));
        String current = store.createOrGetCurrentBatch().id;
        store.addItem(current, "1", "1", null, false);
        assertEquals("请先处理当前进行中的结算",
                assertThrows(IllegalStateException.class, () -> store.reopenBatch(batch)).getMessage());
        store.deleteBatch(current);
        store.reopenBatch(batch);
        assertEquals(SettlementStore.STATUS_ACTIVE, store.getBatch(batch).status);
        assertNull(store.getBatch(batch).counterpartyTotalCents);
        assertEquals(1, store.counterpartyTotalCount(batch));
    }

    @Test public void cleanupDropsOnlyEmptyActiveBatchesAndOldPhotos() throws Exception {
        store.saveDraft(batch, "12", "", "price", true);
        assertEquals(0, store.cleanupEmptyActiveBatches());
        store.saveDraft(batch, "", "", "quantity", true);
        assertEquals(1, store.cleanupEmptyActiveBatches());

        File photo = File.createTempFile("item", ".webp");
        String done = store.createOrGetCurrentBatch().id;
        String item = store.addItem(done, "20", "1", photo.getAbsolutePath(), false).id;
        store.submitCounterpartyTotal(done, "20");
        store.completeBatch(done);
        store.cleanupExpiredPhotos();
        assertTrue(photo.exists());
        ContentValues old = new ContentValues();
        old.put("completed_at", System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000);
        store.getWritableDatabase().update("settlement_batches", old, "id = ?", new String[]{done});
        store.cleanupExpiredPhotos();
        assertFalse(photo.exists());
        assertNull(store.getItem(item).photoPath);
        assertEquals(0, store.cleanupEmptyActiveBatches());
    }
}
