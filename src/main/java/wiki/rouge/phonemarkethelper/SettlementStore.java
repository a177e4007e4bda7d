/*
 * Stores on-site settlement batches and their line items in a local SQLite database, and moves
 * each batch through an active, reconciling and completed lifecycle. Items are entered while a
 * batch is active. Submitting the other party's total moves the batch to reconciling, where items
 * are matched, edited, added or voided until the system total equals that total and nothing is
 * pending; only then can completeBatch finish it. Edits and photo replacements leave history rows,
 * and superseded photo files are removed from disk when a batch completes or is deleted. Current
 * photos of long-completed batches are purged later. The current batch is whichever non-completed
 * batch has the latest updated_at, so many writes bump that timestamp, and money is kept as
 * integer cents with parsing and formatting delegated to SettlementMath.
 */
package wiki.rouge.phonemarkethelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class SettlementStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "settlements.sqlite3";
    private static final int DATABASE_VERSION = 1;
    /**
     * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000. The L suffixes keep
     * the product in long arithmetic, since the result exceeds the int range; cleanupExpiredPhotos
     * counts this span back from the current time and compares completed_at against it.
     */
    private static final long PHOTO_RETENTION_MS = 90L * 24L * 60L * 60L * 1000L;

    /**
     * Batch status values stored in settlement_batches.status. A new batch is active, the first
     * counterparty total moves it to reconciling, completeBatch moves it to completed, and
     * reopenBatch sets it back to active.
     */
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_RECONCILING = "reconciling";
    public static final String STATUS_COMPLETED = "completed";
    /**
     * Item review states: none while a batch is being entered, pending while an item still needs
     * checking, matched once checked; countPending counts pending items that are not voided.
     */
    public static final String REVIEW_NONE = "none";
    public static final String REVIEW_PENDING = "pending";
    public static final String REVIEW_MATCHED = "matched";
    /**
     * Item change markers: added for items created during reconciliation (kept when such an item
     * is edited), modified for other edited items, voided for struck-out items, which are left out
     * of totals and counts.
     */
    public static final String CHANGE_NONE = "none";
    public static final String CHANGE_ADDED = "added";
    public static final String CHANGE_MODIFIED = "modified";
    public static final String CHANGE_VOIDED = "voided";

    public SettlementStore(Context context) {
        // Hands the application context to the helper rather than the caller's context, and turns
        // on write-ahead logging so readers do not block the writer.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off per connection by default; enabling them here is what
        // makes the ON DELETE CASCADE clauses remove items, revisions and counterparty totals
        // along with their batch or item.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Builds the version-1 schema. Batches own items and counterparty totals, and items own price
     * and photo revision rows, all linked by cascading deletes. The draft_* columns hold
     * half-typed input so it survives a restart.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settlement_batches (" +
                "id TEXT PRIMARY KEY," +
                "title TEXT NOT NULL," +
                "status TEXT NOT NULL," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "completed_at INTEGER," +
                "counterparty_total_cents INTEGER," +
                "photo_enabled INTEGER NOT NULL DEFAULT 1," +
                "draft_price TEXT NOT NULL DEFAULT ''," +
                "draft_quantity TEXT NOT NULL DEFAULT ''," +
                "draft_stage TEXT NOT NULL DEFAULT 'price'," +
                "draft_counterparty_total TEXT NOT NULL DEFAULT ''" +
                ")");
        db.execSQL("CREATE TABLE settlement_items (" +
                "id TEXT PRIMARY KEY," +
                "batch_id TEXT NOT NULL REFERENCES settlement_batches(id) ON DELETE CASCADE," +
                "position INTEGER NOT NULL," +
                "unit_price_cents INTEGER NOT NULL," +
                "quantity INTEGER NOT NULL," +
                "subtotal_cents INTEGER NOT NULL," +
                "photo_path TEXT," +
                "previous_photo_path TEXT," +
                "review_status TEXT NOT NULL DEFAULT 'none'," +
                "change_type TEXT NOT NULL DEFAULT 'none'," +
                "change_before_void TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL" +
                ")");
        // Serves the per-batch lookups ordered by position in listItems and the MAX(position)
        // query in nextPosition.
        db.execSQL("CREATE INDEX idx_settlement_items_batch_position ON settlement_items(batch_id, position)");
        db.execSQL("CREATE TABLE settlement_counterparty_totals (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "batch_id TEXT NOT NULL REFERENCES settlement_batches(id) ON DELETE CASCADE," +
                "total_cents INTEGER NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ")");
        db.execSQL("CREATE TABLE settlement_item_revisions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "item_id TEXT NOT NULL REFERENCES settlement_items(id) ON DELETE CASCADE," +
                "old_unit_price_cents INTEGER NOT NULL," +
                "old_quantity INTEGER NOT NULL," +
                "new_unit_price_cents INTEGER NOT NULL," +
                "new_quantity INTEGER NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ")");
        db.execSQL("CREATE TABLE settlement_photo_revisions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "item_id TEXT NOT NULL REFERENCES settlement_items(id) ON DELETE CASCADE," +
                "photo_path TEXT NOT NULL," +
                "created_at INTEGER NOT NULL" +
                ")");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so any version change that reaches here throws instead of
        // migrating.
        throw new IllegalStateException("Unsupported settlement database migration");
    }

    /**
     * Returns the current non-completed batch when one exists. Otherwise it inserts a fresh active
     * batch with a time-based default title and reads the row back, so the returned object carries
     * the column defaults such as empty drafts and the price draft stage.
     */
    public Batch createOrGetCurrentBatch() {
        Batch existing = getCurrentBatch();
        if (existing != null) return existing;

        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", defaultTitle(now));
        values.put("status", STATUS_ACTIVE);
        values.put("created_at", now);
        values.put("updated_at", now);
        values.put("photo_enabled", 1);
        getWritableDatabase().insertOrThrow("settlement_batches", null, values);
        return getBatch(id);
    }

    /**
     * Picks the most recently updated batch that is not completed, so both active and reconciling
     * batches qualify; returns null when every batch is completed or the table is empty.
     */
    public Batch getCurrentBatch() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM settlement_batches WHERE status != ? ORDER BY updated_at DESC LIMIT 1",
                new String[]{STATUS_COMPLETED})) {
            return cursor.moveToFirst() ? batchFrom(cursor) : null;
        }
    }

    /**
     * Deletes active batches that hold nothing worth keeping: no price or quantity draft, no
     * counterparty total and no items. It returns the number of rows removed, and reconciling and
     * completed batches are never touched.
     */
    public int cleanupEmptyActiveBatches() {
        return getWritableDatabase().delete("settlement_batches",
                "status = ? AND COALESCE(draft_price, '') = '' AND COALESCE(draft_quantity, '') = '' " +
                        "AND counterparty_total_cents IS NULL AND NOT EXISTS (SELECT 1 FROM settlement_items " +
                        "WHERE settlement_items.batch_id = settlement_batches.id)",
                new String[]{STATUS_ACTIVE});
    }

    public Batch getBatch(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM settlement_batches WHERE id = ?", new String[]{batchId})) {
            return cursor.moveToFirst() ? batchFrom(cursor) : null;
        }
    }

    /**
     * Every batch, newest created first, whatever its status.
     */
    public List<Batch> listBatches() {
        List<Batch> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM settlement_batches ORDER BY created_at DESC", null)) {
            while (cursor.moveToNext()) result.add(batchFrom(cursor));
        }
        return result;
    }

    /**
     * Items in entry order. Voided items are included, so callers that need only live items filter
     * on changeType.
     */
    public List<Item> listItems(String batchId) {
        List<Item> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM settlement_items WHERE batch_id = ? ORDER BY position",
                new String[]{batchId})) {
            while (cursor.moveToNext()) result.add(itemFrom(cursor));
        }
        return result;
    }

    public Item getItem(String itemId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM settlement_items WHERE id = ?", new String[]{itemId})) {
            return cursor.moveToFirst() ? itemFrom(cursor) : null;
        }
    }

    /**
     * Adds a line item. A normal addition needs an active batch, while a reconcilingAddition needs
     * a reconciling batch and enters as added and pending, so it must be matched before
     * completion.
     */
    public Item addItem(
            String batchId,
            String priceText,
            String quantityText,
            String photoPath,
            boolean reconcilingAddition) {
        Batch batch = requireBatch(batchId);
        if (reconcilingAddition ? !STATUS_RECONCILING.equals(batch.status) : !STATUS_ACTIVE.equals(batch.status))
            throw new IllegalStateException("当前结算状态不能新增明细");

        // Parsing happens before any write, so malformed text throws without touching the
        // database. multiplyExact throws ArithmeticException if the subtotal overflows a long; for
        // example, 1999 cents × 3 stores a subtotal of 5997.
        long price = parseMoneyToCents(priceText);
        int quantity = parseQuantity(quantityText);
        long subtotal = Math.multiplyExact(price, quantity);
        long now = System.currentTimeMillis();
        // Positions are the batch maximum plus one, so the first item gets 1; see nextPosition.
        int position = nextPosition(batchId);
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("batch_id", batchId);
        values.put("position", position);
        values.put("unit_price_cents", price);
        values.put("quantity", quantity);
        values.put("subtotal_cents", subtotal);
        // A null or empty path leaves photo_path NULL rather than storing an empty string.
        if (photoPath != null && !photoPath.isEmpty()) values.put("photo_path", photoPath);
        values.put("review_status", reconcilingAddition ? REVIEW_PENDING : REVIEW_NONE);
        values.put("change_type", reconcilingAddition ? CHANGE_ADDED : CHANGE_NONE);
        values.put("created_at", now);
        values.put("updated_at", now);

        SQLiteDatabase db = getWritableDatabase();
        // The insert, the timestamp bump and the draft reset commit together, so a failure leaves
        // neither the item nor a cleared draft behind.
        db.beginTransaction();
        try {
            db.insertOrThrow("settlement_items", null, values);
            touchBatch(db, batchId, now);
            clearDraft(db, batchId, now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getItem(id);
    }

    /**
     * Edits the price and quantity of an item in an active or reconciling batch; completed batches
     * are refused. The old and new values are written to settlement_item_revisions in the same
     * transaction as the update.
     */
    public void updateItem(String itemId, String priceText, String quantityText) {
        Item item = requireItem(itemId);
        Batch batch = requireBatch(item.batchId);
        if (STATUS_COMPLETED.equals(batch.status)) throw new IllegalStateException("已完成的结算不能修改");
        long price = parseMoneyToCents(priceText);
        int quantity = parseQuantity(quantityText);
        long subtotal = Math.multiplyExact(price, quantity);
        long now = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues revision = new ContentValues();
            revision.put("item_id", itemId);
            revision.put("old_unit_price_cents", item.unitPriceCents);
            revision.put("old_quantity", item.quantity);
            revision.put("new_unit_price_cents", price);
            revision.put("new_quantity", quantity);
            revision.put("created_at", now);
            db.insertOrThrow("settlement_item_revisions", null, revision);

            ContentValues values = new ContentValues();
            values.put("unit_price_cents", price);
            values.put("quantity", quantity);
            values.put("subtotal_cents", subtotal);
            // Any edit puts the item back to pending, even while the batch is still active, so it
            // has to be checked again.
            values.put("review_status", REVIEW_PENDING);
            // An item that entered as an addition stays added. Every other type becomes modified,
            // including a voided one, which therefore counts in totals again.
            values.put("change_type", CHANGE_ADDED.equals(item.changeType) ? CHANGE_ADDED : CHANGE_MODIFIED);
            values.put("updated_at", now);
            db.update("settlement_items", values, "id = ?", new String[]{itemId});
            touchBatch(db, item.batchId, now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Swaps an item's photo in any batch that is not completed. The outgoing path is archived in
     * settlement_photo_revisions rather than deleted, so its file stays on disk until
     * completeBatch, deleteBatch or removeLastActiveItem removes it.
     */
    public void replacePhoto(String itemId, String newPhoto) {
        Item item = requireItem(itemId);
        if (STATUS_COMPLETED.equals(requireBatch(item.batchId).status)) throw new IllegalStateException("已完成的结算不能修改");
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // No history row is written when the item had no photo, because photo_path in the
            // revision table is NOT NULL.
            if (item.photoPath != null) {
                ContentValues history = new ContentValues();
                history.put("item_id", itemId);
                history.put("photo_path", item.photoPath);
                history.put("created_at", now);
                db.insertOrThrow("settlement_photo_revisions", null, history);
            }
            ContentValues values = new ContentValues();
            values.put("photo_path", newPhoto);
            values.putNull("previous_photo_path");
            values.put("updated_at", now);
            db.update("settlement_items", values, "id = ?", new String[]{itemId});
            touchBatch(db, item.batchId, now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets an item to matched, or back to pending when matched is false. The call does nothing
     * outside reconciling or for voided items, and it does not bump the batch's updated_at.
     */
    public void markMatched(String itemId, boolean matched) {
        Item item = requireItem(itemId);
        if (!STATUS_RECONCILING.equals(requireBatch(item.batchId).status)) return;
        if (CHANGE_VOIDED.equals(item.changeType)) return;
        ContentValues values = new ContentValues();
        values.put("review_status", matched ? REVIEW_MATCHED : REVIEW_PENDING);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_items", values, "id = ?", new String[]{itemId});
    }

    /**
     * The prior change_type is saved so restoreVoidedItem can bring it back; voiding again keeps
     * it. Voided items count as matched, and are excluded from totals, counts and pending checks.
     */
    public void voidItem(String itemId) {
        Item item = requireItem(itemId);
        // Unlike markMatched, which returns silently, this throws when the batch is not
        // reconciling.
        if (!STATUS_RECONCILING.equals(requireBatch(item.batchId).status))
            throw new IllegalStateException("当前结算状态不能标记多记");
        ContentValues values = new ContentValues();
        if (!CHANGE_VOIDED.equals(item.changeType)) values.put("change_before_void", item.changeType);
        values.put("change_type", CHANGE_VOIDED);
        values.put("review_status", REVIEW_MATCHED);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_items", values, "id = ?", new String[]{itemId});
        touchBatch(getWritableDatabase(), item.batchId, System.currentTimeMillis());
    }

    /**
     * Undoes voidItem. It restores the saved change type, or none when nothing was saved, clears
     * the saved value and returns the item to pending so it must be matched again. The call is
     * ignored outside reconciling or when the item is not voided.
     */
    public void restoreVoidedItem(String itemId) {
        Item item = requireItem(itemId);
        if (!STATUS_RECONCILING.equals(requireBatch(item.batchId).status)) return;
        if (!CHANGE_VOIDED.equals(item.changeType)) return;
        ContentValues values = new ContentValues();
        values.put("change_type", item.changeBeforeVoid == null ? CHANGE_NONE : item.changeBeforeVoid);
        values.putNull("change_before_void");
        values.put("review_status", REVIEW_PENDING);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_items", values, "id = ?", new String[]{itemId});
        touchBatch(getWritableDatabase(), item.batchId, System.currentTimeMillis());
    }

    /**
     * Removes an item only when the batch is active, the item belongs to that batch and the item
     * holds the highest position; otherwise it returns false. Because only the last item can go,
     * nextPosition reuses its number: with positions 1 to 3, removing 3 makes the next item 3
     * again.
     */
    public boolean removeLastActiveItem(String batchId, String itemId) {
        Batch batch = requireBatch(batchId);
        Item item = requireItem(itemId);
        if (!STATUS_ACTIVE.equals(batch.status) || !batchId.equals(item.batchId)) return false;
        int last = nextPosition(batchId) - 1;
        if (item.position != last) return false;

        // Archived photo paths are read before the delete, because the cascade removes the
        // revision rows together with the item.
        List<String> historicalPhotos = photoPaths(getReadableDatabase(),
                "SELECT photo_path FROM settlement_photo_revisions WHERE item_id = ?",
                new String[]{itemId});
        int deleted = getWritableDatabase().delete("settlement_items", "id = ?", new String[]{itemId});
        // Files are removed only after the row is gone, so a delete that removes nothing leaves
        // the files alone.
        if (deleted <= 0) return false;
        deleteFile(item.photoPath);
        deleteFile(item.previousPhotoPath);
        for (String path : historicalPhotos) deleteFile(path);
        touchBatch(getWritableDatabase(), batchId, System.currentTimeMillis());
        return true;
    }

    /**
     * Records the other party's total and moves the batch to reconciling; completed batches are
     * refused. Each submission adds a history row that counterpartyTotalCount counts, while the
     * batch row keeps only the latest value.
     */
    public Reconciliation submitCounterpartyTotal(String batchId, String totalText) {
        long total = parseMoneyToCents(totalText);
        Batch beforeBatch = requireBatch(batchId);
        if (STATUS_COMPLETED.equals(beforeBatch.status)) throw new IllegalStateException("已完成的结算不能更新总价");
        // Captured before the writes, so the incoming total is compared with the system total as
        // it stood when this call began.
        long beforeTotal = systemTotalCents(batchId);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("batch_id", batchId);
            values.put("total_cents", total);
            values.put("created_at", now);
            db.insertOrThrow("settlement_counterparty_totals", null, values);
            ContentValues batch = new ContentValues();
            batch.put("status", STATUS_RECONCILING);
            batch.put("counterparty_total_cents", total);
            batch.put("draft_counterparty_total", "");
            batch.put("updated_at", now);
            db.update("settlement_batches", batch, "id = ?", new String[]{batchId});
            // Non-voided items are forced to pending only on the first move into reconciling, and
            // only when the totals disagree. Example: a system total of 5997 against a submitted
            // 5997 leaves reviews untouched, so completeBatch can succeed at once if nothing was
            // already pending; a submitted 6000 marks every live item pending. Resubmitting while
            // already reconciling never resets reviews.
            if (!STATUS_RECONCILING.equals(beforeBatch.status) && total != beforeTotal) {
                ContentValues pending = new ContentValues();
                pending.put("review_status", REVIEW_PENDING);
                db.update("settlement_items", pending,
                        "batch_id = ? AND change_type != ?", new String[]{batchId, CHANGE_VOIDED});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return reconciliation(batchId);
    }

    /**
     * Builds the current figures: the non-voided sum, the stored counterparty total, their
     * difference and the pending count. A missing counterparty total counts as 0 in the difference
     * but stays null in the result; for example, a system total of 5997 against 6000 gives -3.
     */
    public Reconciliation reconciliation(String batchId) {
        Batch batch = requireBatch(batchId);
        long system = systemTotalCents(batchId);
        long counterparty = batch.counterpartyTotalCents == null ? 0L : batch.counterpartyTotalCents;
        long difference = system - counterparty;
        return new Reconciliation(system, batch.counterpartyTotalCents, difference, countPending(batchId));
    }

    /**
     * Completes a reconciling batch only when a counterparty total exists, the difference is zero
     * and no non-voided item is pending; otherwise it returns false and changes nothing.
     */
    public boolean completeBatch(String batchId) {
        if (!STATUS_RECONCILING.equals(requireBatch(batchId).status)) return false;
        Reconciliation reconciliation = reconciliation(batchId);
        if (reconciliation.counterpartyTotalCents == null
                || reconciliation.differenceCents != 0
                || reconciliation.pendingCount != 0) return false;

        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        List<String> files;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", STATUS_COMPLETED);
            values.put("completed_at", now);
            values.put("updated_at", now);
            // Drafts are reset to the same empty values and price stage that the column defaults
            // use.
            values.put("draft_price", "");
            values.put("draft_quantity", "");
            values.put("draft_stage", "price");
            values.put("draft_counterparty_total", "");
            db.update("settlement_batches", values, "id = ?", new String[]{batchId});
            // Collects only superseded photos, meaning archived revisions and previous paths,
            // while current photo_path files stay until cleanupExpiredPhotos. The query runs on
            // the same handle inside the transaction.
            files = photoPaths(db,
                    "SELECT p.photo_path FROM settlement_photo_revisions p " +
                            "JOIN settlement_items i ON i.id = p.item_id WHERE i.batch_id = ? " +
                            "UNION ALL SELECT previous_photo_path FROM settlement_items " +
                            "WHERE batch_id = ? AND previous_photo_path IS NOT NULL",
                    new String[]{batchId, batchId});
            // The revision rows go only after their paths were read above, within the same
            // transaction.
            db.delete("settlement_photo_revisions", "item_id IN (SELECT id FROM settlement_items WHERE batch_id = ?)",
                    new String[]{batchId});
            ContentValues previous = new ContentValues();
            previous.putNull("previous_photo_path");
            db.update("settlement_items", previous, "batch_id = ?", new String[]{batchId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Files are deleted only after the transaction ends, and an exception above propagates
        // before this loop runs, so a failed completion deletes no files.
        for (String path : files) deleteFile(path);
        return true;
    }

    /**
     * Sets a batch back to active, dropping its completion time and counterparty total and
     * resetting non-voided items to none. Voided items keep matched, and counterparty total
     * history rows are kept. The call is refused when a different batch is current, and an unknown
     * id updates nothing.
     */
    public void reopenBatch(String batchId) {
        Batch current = getCurrentBatch();
        if (current != null && !current.id.equals(batchId))
            throw new IllegalStateException("请先处理当前进行中的结算");
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", STATUS_ACTIVE);
            values.putNull("completed_at");
            values.putNull("counterparty_total_cents");
            values.put("draft_counterparty_total", "");
            values.put("updated_at", now);
            db.update("settlement_batches", values, "id = ?", new String[]{batchId});
            ContentValues review = new ContentValues();
            review.put("review_status", REVIEW_NONE);
            db.update("settlement_items", review,
                    "batch_id = ? AND change_type != ?", new String[]{batchId, CHANGE_VOIDED});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Persists the in-progress entry form. The photo flag is stored as 1 or 0 to match the == 1
     * test in batchFrom, and updating updated_at keeps this batch current.
     */
    public void saveDraft(String batchId, String price, String quantity, String stage, boolean photo) {
        ContentValues values = new ContentValues();
        values.put("draft_price", price);
        values.put("draft_quantity", quantity);
        values.put("draft_stage", stage);
        values.put("photo_enabled", photo ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_batches", values, "id = ?", new String[]{batchId});
    }

    public void saveCounterpartyDraft(String batchId, String value) {
        ContentValues values = new ContentValues();
        // A null value becomes an empty string because the column is NOT NULL.
        values.put("draft_counterparty_total", value == null ? "" : value);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_batches", values, "id = ?", new String[]{batchId});
    }

    /**
     * A null or blank title is ignored. Otherwise the trimmed title is cut to its first 80 UTF-16
     * chars, so a 100-char title keeps chars 0 to 79.
     */
    public void renameBatch(String batchId, String title) {
        String normalized = title == null ? "" : title.trim();
        if (normalized.isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("title", normalized.substring(0, Math.min(normalized.length(), 80)));
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("settlement_batches", values, "id = ?", new String[]{batchId});
    }

    /**
     * Deletes a batch of any status. Current, previous and archived photo paths are gathered
     * first, because the cascade removes the item and revision rows; the files go after the row.
     * Duplicate paths do no harm, because deleteFile skips files that no longer exist.
     */
    public void deleteBatch(String batchId) {
        List<String> files = photoPaths(getWritableDatabase(),
                "SELECT photo_path FROM settlement_items WHERE batch_id = ? AND photo_path IS NOT NULL " +
                        "UNION ALL SELECT previous_photo_path FROM settlement_items " +
                        "WHERE batch_id = ? AND previous_photo_path IS NOT NULL " +
                        "UNION ALL SELECT p.photo_path FROM settlement_photo_revisions p " +
                        "JOIN settlement_items i ON i.id = p.item_id WHERE i.batch_id = ?",
                new String[]{batchId, batchId, batchId});
        getWritableDatabase().delete("settlement_batches", "id = ?", new String[]{batchId});
        for (String path : files) deleteFile(path);
    }

    public void cleanupExpiredPhotos() {
        // The cutoff is now minus 90 days; only completed batches finished before it qualify.
        long cutoff = System.currentTimeMillis() - PHOTO_RETENTION_MS;
        SQLiteDatabase db = getWritableDatabase();
        // Only current photos are collected, since completeBatch already removed archived and
        // previous ones. The rows are nulled before the files are deleted.
        List<String> files = photoPaths(db,
                "SELECT i.photo_path FROM settlement_items i JOIN settlement_batches b ON b.id = i.batch_id " +
                        "WHERE b.status = ? AND b.completed_at < ? AND i.photo_path IS NOT NULL",
                new String[]{STATUS_COMPLETED, Long.toString(cutoff)});
        ContentValues values = new ContentValues();
        values.putNull("photo_path");
        db.update("settlement_items", values,
                "batch_id IN (SELECT id FROM settlement_batches WHERE status = ? AND completed_at < ?)",
                new String[]{STATUS_COMPLETED, Long.toString(cutoff)});
        for (String path : files) deleteFile(path);
    }

    /**
     * Builds shareable text: the title, a blank line, one line per non-voided item showing
     * position, unit price, quantity and subtotal, then a total line. Voided items are skipped but
     * keep their positions, so the numbering can show gaps such as 1, 3.
     */
    public String copyableSummary(String batchId) {
        Batch batch = requireBatch(batchId);
        StringBuilder result = new StringBuilder();
        result.append(batch.title).append("\n\n");
        for (Item item : listItems(batchId)) {
            if (CHANGE_VOIDED.equals(item.changeType)) continue;
            result.append(item.position).append(". ")
                    .append(formatUnitPrice(item.unitPriceCents)).append(" × ")
                    .append(item.quantity).append(" = ")
                    .append(formatPlainMoney(item.subtotalCents)).append("\n");
        }
        result.append("\n合计：").append(formatPlainMoney(systemTotalCents(batchId)));
        return result.toString();
    }

    /**
     * COALESCE turns the empty sum of a batch with no live items into 0, and an aggregate query
     * always yields one row, so moveToFirst always finds a row here.
     */
    public long systemTotalCents(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(subtotal_cents), 0) FROM settlement_items " +
                        "WHERE batch_id = ? AND change_type != ?",
                new String[]{batchId, CHANGE_VOIDED})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Counts non-voided items only.
     */
    public int itemCount(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM settlement_items WHERE batch_id = ? AND change_type != ?",
                new String[]{batchId, CHANGE_VOIDED})) {
            cursor.moveToFirst(); return cursor.getInt(0);
        }
    }

    /**
     * Counts every submitted counterparty total, including ones a later submission replaced.
     */
    public int counterpartyTotalCount(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM settlement_counterparty_totals WHERE batch_id = ?",
                new String[]{batchId})) {
            cursor.moveToFirst(); return cursor.getInt(0);
        }
    }

    /**
     * Static delegates to SettlementMath, which does all the parsing and formatting.
     */
    public static long parseMoneyToCents(String value) { return SettlementMath.parseMoneyToCents(value); }
    public static int parseQuantity(String value) { return SettlementMath.parseQuantity(value); }
    public static String formatMoney(long cents) { return SettlementMath.formatMoney(cents); }
    public static String formatPlainMoney(long cents) { return SettlementMath.formatPlainMoney(cents); }
    public static String formatUnitPrice(long cents) { return SettlementMath.formatUnitPrice(cents); }

    /**
     * Returns one past the highest position in the batch, or 1 for an empty batch because COALESCE
     * turns the missing maximum into 0.
     */
    private int nextPosition(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(position), 0) + 1 FROM settlement_items WHERE batch_id = ?",
                new String[]{batchId})) {
            cursor.moveToFirst(); return cursor.getInt(0);
        }
    }

    /**
     * Counts the pending items that block completeBatch; voided items never count, even if their
     * row says pending.
     */
    private int countPending(String batchId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM settlement_items WHERE batch_id = ? " +
                        "AND review_status = ? AND change_type != ?",
                new String[]{batchId, REVIEW_PENDING, CHANGE_VOIDED})) {
            cursor.moveToFirst(); return cursor.getInt(0);
        }
    }

    /**
     * Bumping updated_at is what makes getCurrentBatch pick this batch. Callers pass their own
     * handle so the update can join their transaction.
     */
    private void touchBatch(SQLiteDatabase db, String batchId, long now) {
        ContentValues values = new ContentValues();
        values.put("updated_at", now);
        db.update("settlement_batches", values, "id = ?", new String[]{batchId});
    }

    /**
     * Resets the price and quantity drafts and the stage after an item is saved, and leaves the
     * counterparty draft and the photo flag as they were.
     */
    private void clearDraft(SQLiteDatabase db, String batchId, long now) {
        ContentValues values = new ContentValues();
        values.put("draft_price", "");
        values.put("draft_quantity", "");
        values.put("draft_stage", "price");
        values.put("updated_at", now);
        db.update("settlement_batches", values, "id = ?", new String[]{batchId});
    }

    /**
     * Throws IllegalArgumentException for an unknown id, so callers can use the result without a
     * null check.
     */
    private Batch requireBatch(String id) {
        Batch batch = getBatch(id);
        if (batch == null) throw new IllegalArgumentException("结算批次不存在");
        return batch;
    }

    /**
     * Same contract as requireBatch, for items.
     */
    private Item requireItem(String id) {
        Item item = getItem(id);
        if (item == null) throw new IllegalArgumentException("结算明细不存在");
        return item;
    }

    /**
     * Reads the first column of each row and skips nulls and empty strings. It takes a handle so
     * completeBatch can run it inside its transaction.
     */
    private List<String> photoPaths(SQLiteDatabase db, String sql, String[] args) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && !path.isEmpty()) result.add(path);
            }
        }
        return result;
    }

    /**
     * Deletes only regular files. Missing paths and directories are skipped, and a failed delete
     * is ignored.
     */
    private static void deleteFile(String path) {
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        if (file.isFile()) file.delete();
    }

    private static String defaultTitle(long now) {
        // Formats the month and day, the 24-hour time and a fixed suffix, using the China locale.
        return new SimpleDateFormat("M月d日 HH:mm 现场结算", Locale.CHINA).format(new Date(now));
    }

    /**
     * Nullable integer columns are checked with isNull first because getLong returns 0 for NULL,
     * so completed_at and counterparty_total_cents map to null rather than 0. photoEnabled is true
     * only for exactly 1.
     */
    private Batch batchFrom(Cursor cursor) {
        int counterpartyIndex = cursor.getColumnIndexOrThrow("counterparty_total_cents");
        return new Batch(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("status")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                cursor.isNull(cursor.getColumnIndexOrThrow("completed_at")) ? null
                        : cursor.getLong(cursor.getColumnIndexOrThrow("completed_at")),
                cursor.isNull(counterpartyIndex) ? null : cursor.getLong(counterpartyIndex),
                cursor.getInt(cursor.getColumnIndexOrThrow("photo_enabled")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("draft_price")),
                cursor.getString(cursor.getColumnIndexOrThrow("draft_quantity")),
                cursor.getString(cursor.getColumnIndexOrThrow("draft_stage")),
                cursor.getString(cursor.getColumnIndexOrThrow("draft_counterparty_total")));
    }

    /**
     * Maps an item row; the photo paths and change_before_void stay null when their columns are
     * NULL.
     */
    private Item itemFrom(Cursor cursor) {
        int photo = cursor.getColumnIndexOrThrow("photo_path");
        int previous = cursor.getColumnIndexOrThrow("previous_photo_path");
        return new Item(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("batch_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                cursor.getLong(cursor.getColumnIndexOrThrow("unit_price_cents")),
                cursor.getInt(cursor.getColumnIndexOrThrow("quantity")),
                cursor.getLong(cursor.getColumnIndexOrThrow("subtotal_cents")),
                cursor.isNull(photo) ? null : cursor.getString(photo),
                cursor.isNull(previous) ? null : cursor.getString(previous),
                cursor.getString(cursor.getColumnIndexOrThrow("review_status")),
                cursor.getString(cursor.getColumnIndexOrThrow("change_type")),
                cursor.isNull(cursor.getColumnIndexOrThrow("change_before_void")) ? null
                        : cursor.getString(cursor.getColumnIndexOrThrow("change_before_void")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
    }

    /**
     * Immutable snapshot of one batch row; completedAt and counterpartyTotalCents are null until
     * set.
     */
    public static final class Batch {
        public final String id; public final String title; public final String status;
        public final long createdAt; public final long updatedAt; public final Long completedAt;
        public final Long counterpartyTotalCents; public final boolean photoEnabled;
        public final String draftPrice; public final String draftQuantity;
        public final String draftStage; public final String draftCounterpartyTotal;
        Batch(String id, String title, String status, long createdAt, long updatedAt, Long completedAt,
              Long counterpartyTotalCents, boolean photoEnabled, String draftPrice,
              String draftQuantity, String draftStage, String draftCounterpartyTotal) {
            this.id = id; this.title = title; this.status = status; this.createdAt = createdAt;
            this.updatedAt = updatedAt; this.completedAt = completedAt;
            this.counterpartyTotalCents = counterpartyTotalCents; this.photoEnabled = photoEnabled;
            this.draftPrice = draftPrice; this.draftQuantity = draftQuantity;
            this.draftStage = draftStage; this.draftCounterpartyTotal = draftCounterpartyTotal;
        }
    }

    /**
     * Immutable snapshot of one item row. subtotalCents is the value stored at write time, not
     * recomputed on read.
     */
    public static final class Item {
        public final String id; public final String batchId; public final int position;
        public final long unitPriceCents; public final int quantity; public final long subtotalCents;
        public final String photoPath; public final String previousPhotoPath;
        public final String reviewStatus; public final String changeType;
        public final String changeBeforeVoid; public final long createdAt; public final long updatedAt;
        Item(String id, String batchId, int position, long unitPriceCents, int quantity,
             long subtotalCents, String photoPath, String previousPhotoPath, String reviewStatus,
             String changeType, String changeBeforeVoid, long createdAt, long updatedAt) {
            this.id = id; this.batchId = batchId; this.position = position;
            this.unitPriceCents = unitPriceCents; this.quantity = quantity;
            this.subtotalCents = subtotalCents; this.photoPath = photoPath;
            this.previousPhotoPath = previousPhotoPath; this.reviewStatus = reviewStatus;
            this.changeType = changeType; this.changeBeforeVoid = changeBeforeVoid;
            this.createdAt = createdAt; this.updatedAt = updatedAt;
        }
    }

    /**
     * Result of reconciliation. differenceCents is the system total minus the counterparty total,
     * so it is positive when the items add up to more than the other party's figure.
     */
    public static final class Reconciliation {
        public final long systemTotalCents; public final Long counterpartyTotalCents;
        public final long differenceCents; public final int pendingCount;
        Reconciliation(long systemTotalCents, Long counterpartyTotalCents, long differenceCents,
                       int pendingCount) {
            this.systemTotalCents = systemTotalCents;
            this.counterpartyTotalCents = counterpartyTotalCents;
            this.differenceCents = differenceCents; this.pendingCount = pendingCount;
        }
    }
}
