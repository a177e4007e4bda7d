/*
 * Drives one settlement batch through its screens: typing the counterparty's total on a keypad,
 * reconciling that total against the locally computed one item by item, and viewing or managing a
 * completed batch. All persistent state lives in SettlementStore; the activity keeps only the
 * loaded batch, in-progress keypad input, the search filter, the last voided item and a pending
 * scroll position. Every change writes to the store, reloads or keeps the batch, and calls
 * render(), which discards the whole view tree and rebuilds the screen matching the batch status.
 * Item editing and adding go to SettlementActivity and come back through onActivityResult. Photos
 * can be exported with a burned-in caption through MediaStore or, on older systems, a public
 * Pictures folder.
 */
package wiki.rouge.phonemarkethelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/** Single hub for the item list, counterparty total, reconciliation, and completed state. */
public class SettlementReconcileActivity extends Activity {
    /**
     * Intent extra holding the batch id; when absent, onCreate falls back to the store's current
     * batch.
     */
    public static final String EXTRA_BATCH_ID = "batch_id";
    /**
     * When true and the batch is active, render() shows a read-only item list instead of the
     * reconciliation flow.
     */
    public static final String EXTRA_ITEMS_ONLY = "items_only";
    /**
     * Request codes for onActivityResult and onRequestPermissionsResult; only the edit and add
     * codes trigger a reload.
     */
    private static final int REQUEST_EDIT = 6201;
    private static final int REQUEST_ADD = 6202;
    private static final int REQUEST_SAVE_PHOTO = 6203;

    /**
     * Opened in onCreate and closed in onDestroy; every read and write of batch data goes through
     * it.
     */
    private SettlementStore store;
    /**
     * In-memory copy of the batch; it is reloaded from the store after each change that can alter
     * status, title or totals.
     */
    private SettlementStore.Batch batch;
    /**
     * Rebuilt on every render(), so views created by an earlier render are detached and must not
     * be reused.
     */
    private LinearLayout root;
    /**
     * Keypad text for the counterparty total, kept across re-renders; an empty string means
     * nothing typed yet.
     */
    private String totalInput = "";
    /**
     * Trimmed search text; it survives re-renders so the filter and the search box stay in step
     * after a checkbox tap or undo.
     */
    private String search = "";
    /**
     * Id of the most recently voided item, used only to show the undo notice; null hides it.
     */
    private String undoVoidedItemId;
    /**
     * Read once from the intent in onCreate.
     */
    private boolean itemsOnly;
    /**
     * Item whose photo export is waiting on the storage permission request; cleared when the
     * result arrives.
     */
    private SettlementStore.Item pendingGalleryItem;
    /**
     * Scroll view of the current workspace list, read by rememberWorkspaceScroll before a
     * re-render replaces it.
     */
    private ScrollView workspaceScroll;
    /**
     * Scroll offset to reapply after the next workspace render; 0 means none and Integer.MAX_VALUE
     * asks for the end of the list.
     */
    private int restoreWorkspaceScrollY;

    @Override protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        store = new SettlementStore(this);
        String id = getIntent().getStringExtra(EXTRA_BATCH_ID);
        batch = id == null ? store.getCurrentBatch() : store.getBatch(id);
        itemsOnly = getIntent().getBooleanExtra(EXTRA_ITEMS_ONLY, false);
        // Finishes before render() when the id matches no batch, since every render path
        // dereferences batch.
        if (batch == null) { finish(); return; }
        render();
    }
    /**
     * Reloads the batch so later actions see changes made elsewhere; the views are not rebuilt
     * here, so the screen keeps showing the previous render until the next render() call.
     */
    @Override protected void onResume() {
        super.onResume();
        if (store != null && batch != null) {
            SettlementStore.Batch latest = store.getBatch(batch.id);
            if (latest != null) batch = latest;
        }
    }
    @Override protected void onDestroy() { store.close(); super.onDestroy(); }

    /**
     * Only edit and add results that report RESULT_OK reload the batch and rebuild the screen;
     * cancelled returns leave the current views in place.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if ((request == REQUEST_EDIT || request == REQUEST_ADD) && result == RESULT_OK) {
            batch = store.getBatch(batch.id); render();
        }
    }

    /**
     * Picks one screen from the batch status, checked in this order: items-only view for an active
     * batch when requested, completed summary, first total entry for an active batch with no
     * counterparty total, revision entry for a reconciling batch holding a non-empty draft, and
     * otherwise the reconciliation workspace. For example, a reconciling batch whose draft is
     * empty falls through to the workspace.
     */
    private void render() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(SettlementUi.dp(this, 16), SettlementUi.dp(this, 4), SettlementUi.dp(this, 16),
                SettlementUi.dp(this, 18)); root.setBackgroundColor(SettlementUi.BACKGROUND);
        // Wraps the new root in the app's bottom navigation and replaces the content view,
        // dropping every view from the previous render.
        AppUi.setContentView(this, AppUi.withBottomNavigation(this, root, 2));
        if (itemsOnly && SettlementStore.STATUS_ACTIVE.equals(batch.status)) renderItemsOnly();
        else if (SettlementStore.STATUS_COMPLETED.equals(batch.status)) renderCompleted();
        else if (SettlementStore.STATUS_ACTIVE.equals(batch.status) && batch.counterpartyTotalCents == null) renderTotalInput(false);
        else if (SettlementStore.STATUS_RECONCILING.equals(batch.status)
                && batch.draftCounterpartyTotal != null
                && !batch.draftCounterpartyTotal.isEmpty()) renderTotalInput(true);
        else renderWorkspace();
    }

    /**
     * Adds a back button that finishes the activity, a title, and a muted subtitle that is omitted
     * when null or empty.
     */
    private void addHeader(String title, String subtitle) {
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = AppUi.iconButton(this, AppIconView.BACK, "返回");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(SettlementUi.dp(this, 44), SettlementUi.dp(this, 44)));
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(SettlementUi.text(this, title, 21, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = SettlementUi.text(this, subtitle, 13, false); sub.setTextColor(SettlementUi.MUTED); texts.addView(sub);
        }
        header.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
    }

    /**
     * Builds the keypad screen for the counterparty total; revision selects the wording for a
     * re-entered total and the submit label.
     */
    private void renderTotalInput(boolean revision) {
        // Seeds the input from the stored draft only when nothing is typed in memory, so a
        // re-render does not overwrite what the user is typing.
        if (totalInput.isEmpty() && batch.draftCounterpartyTotal != null
                && !batch.draftCounterpartyTotal.isEmpty()) {
            totalInput = batch.draftCounterpartyTotal;
        }
        addHeader(revision ? "更新对方总价" : "输入对方总价", batch.title);
        TextView instruction = SettlementUi.text(this, revision
                ? "收购方重新计算后，输入新的最终总价。原总价会自动保留。"
                : "先输入收购方给出的最终总价。提交前不会显示本机计算结果。",
                15, false);
        instruction.setTextColor(SettlementUi.MUTED);
        root.addView(instruction, SettlementUi.matchMargins(this, 4, 22, 4, 14));

        LinearLayout totalCard = SettlementUi.card(this);
        TextView total = SettlementUi.text(this, "对方最终总价", 13, true);
        total.setTextColor(SettlementUi.GREEN);
        TextView display = SettlementUi.text(this, "", 36, true); display.setGravity(Gravity.CENTER); display.setMinHeight(SettlementUi.dp(this, 90));
        totalCard.addView(total); totalCard.addView(display); root.addView(totalCard);

        // Shows a dash placeholder while empty, otherwise the raw typed string prefixed with the
        // currency sign.
        Runnable refresh = () -> display.setText(totalInput.isEmpty() ? "¥ —" : "¥ " + totalInput);
        refresh.run();
        // Keypad rules: backspace drops the last character; the point inserts "0." when empty and
        // is ignored if one exists; a digit is appended only while the text is under 12 characters
        // and has fewer than 2 decimals, and a digit typed over a lone "0" replaces it. For
        // example "12.3" then "4" gives "12.34", a further "5" is ignored, and "0" then "7" gives
        // "7".
        root.addView(SettlementUi.keypad(this, true, (key) -> {
            if ("⌫".equals(key)) { if (!totalInput.isEmpty()) totalInput = totalInput.substring(0, totalInput.length() - 1); }
            else if (".".equals(key)) { if (totalInput.isEmpty()) totalInput = "0."; else if (!totalInput.contains(".")) totalInput += "."; }
            else if (totalInput.length() < 12 && decimalPlaces(totalInput) < 2) totalInput = "0".equals(totalInput) ? key : totalInput + key;
            // Persists the draft after every key so reopening the screen restores the partial
            // entry and render() keeps routing a reconciling batch back here.
            store.saveCounterpartyDraft(batch.id, totalInput);
            refresh.run();
        }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = SettlementUi.button(this, revision ? "提交新总价" : "提交并核对", true);
        // The store validates the text; an IllegalArgumentException is shown as a toast and the
        // typed input stays so it can be corrected.
        save.setOnClickListener(v -> {
            try {
                store.submitCounterpartyTotal(batch.id, totalInput);
                batch = store.getBatch(batch.id);
                // Cleared after a successful submit so the next entry does not start from the old
                // draft.
                totalInput = "";
                render();
            }
            catch (IllegalArgumentException error) { toast(error.getMessage()); }
        });
        root.addView(save);
    }

    /**
     * Shows the local total, the counterparty total and their difference, then either a completion
     * prompt or the item list with review checkboxes, search, add and revise actions.
     */
    private void renderWorkspace() {
        SettlementStore.Reconciliation reconciliation = store.reconciliation(batch.id);
        // A zero difference counts as a match even while items are still unreviewed; completion
        // additionally requires pendingCount to be zero.
        boolean matched = reconciliation.differenceCents == 0;
        addHeader(matched ? "金额一致" : "金额不一致", batch.title);

        LinearLayout comparison = SettlementUi.card(this);
        comparison.addView(summaryLine("本机计算", SettlementStore.formatMoney(reconciliation.systemTotalCents), true));
        // More than one submitted total switches the label to show which submission this is, such
        // as the third.
        int counterpartyCount = store.counterpartyTotalCount(batch.id);
        comparison.addView(summaryLine(counterpartyCount > 1
                        ? "对方总价（第 " + counterpartyCount + " 次）"
                        : "对方总价",
                reconciliation.counterpartyTotalCents == null ? "未输入" : SettlementStore.formatMoney(reconciliation.counterpartyTotalCents), false));
        // Difference is local minus counterparty: a local 10,000 cents against a counterparty
        // 9,850 cents shows as a plus 150-cent amount and is drawn emphasised because it is
        // nonzero.
        comparison.addView(summaryLine("差额（本机－对方）", signedMoney(reconciliation.differenceCents), !matched));
        root.addView(comparison, SettlementUi.matchMargins(this, 0, 12, 0, 10));
        // With matching totals and nothing pending, only the confirmation notice and button are
        // shown and the method returns before building the list.
        if (matched && reconciliation.pendingCount == 0) {
            LinearLayout ok = notice("两边总价完全一致。确认后本次结算将锁定。", SettlementUi.GREEN_SOFT);
            root.addView(ok, SettlementUi.matchMargins(this, 0, 4, 0, 12));
            Button complete = SettlementUi.button(this, "确认对账完成", true);
            complete.setOnClickListener(v -> { if (store.completeBatch(batch.id)) { batch = store.getBatch(batch.id); render(); } });
            root.addView(complete); return;
        }
        if (!matched) {
            TextView hint = SettlementUi.text(this, "差额只表示两边结果不同，不预判哪一方算错。", 13, false); hint.setTextColor(SettlementUi.MUTED);
            root.addView(hint, SettlementUi.matchMargins(this, 2, 0, 2, 8));
        }

        LinearLayout topActions = new LinearLayout(this);
        Button add = SettlementUi.button(this, "补一笔", false);
        add.setOnClickListener(v -> {
            // Asks the next workspace render to scroll to the end, where the newly added item is
            // expected; ScrollView clamps the oversized offset to its bottom.
            restoreWorkspaceScrollY = Integer.MAX_VALUE;
            Intent intent = new Intent(this, SettlementActivity.class)
                    .putExtra(EXTRA_BATCH_ID, batch.id)
                    .putExtra(SettlementActivity.EXTRA_RETURN_AFTER_SAVE, true);
            startActivityForResult(intent, REQUEST_ADD);
        });
        topActions.addView(add, new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1));
        Button revise = SettlementUi.button(this, "更新对方总价", false);
        // Clears the draft both in memory and in the store, then builds the revision screen
        // directly, because render() would route a reconciling batch with an empty draft back to
        // this workspace.
        revise.setOnClickListener(v -> {
            totalInput = "";
            store.saveCounterpartyDraft(batch.id, "");
            root.removeAllViews();
            renderTotalInput(true);
        });
        LinearLayout.LayoutParams reviseParams = new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1);
        reviseParams.setMargins(SettlementUi.dp(this, 8), 0, 0, 0);
        topActions.addView(revise, reviseParams);
        root.addView(topActions);

        // Only the latest void can be undone from here; voiding another item replaces the
        // remembered id.
        if (undoVoidedItemId != null) {
            LinearLayout undo = notice("已标记为多记，该笔不计入合计", SettlementUi.AMBER_SOFT);
            Button undoButton = SettlementUi.button(this, "撤销", false);
            undoButton.setOnClickListener(v -> {
                // Scroll is captured before the store change because render() replaces the scroll
                // view.
                rememberWorkspaceScroll();
                store.restoreVoidedItem(undoVoidedItemId);
                undoVoidedItemId = null;
                render();
            });
            undo.addView(undoButton, new LinearLayout.LayoutParams(SettlementUi.dp(this, 76), SettlementUi.dp(this, 40)));
            root.addView(undo, SettlementUi.matchMargins(this, 0, 8, 0, 0));
        }

        // Shown when every item is reviewed yet the totals still differ, so the only remaining
        // step is a new counterparty total.
        if (!matched && reconciliation.pendingCount == 0) {
            LinearLayout help = notice("本机明细已全部核对，差额仍存在。请让收购方重新计算后更新对方总价。", SettlementUi.AMBER_SOFT);
            root.addView(help, SettlementUi.matchMargins(this, 0, 8, 0, 0));
        }

        // Number-only input matches the digits and points in the formatted row text that
        // populateRows filters on.
        EditText searchInput = new EditText(this);
        searchInput.setHint("搜索单价、数量或金额"); searchInput.setText(search);
        searchInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        searchInput.setSingleLine(true);
        root.addView(searchInput, SettlementUi.matchMargins(this, 0, 8, 0, 4));

        ScrollView scroll = new ScrollView(this);
        workspaceScroll = scroll;
        final LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        populateRows(list, search, true);
        // Scrolling is posted so it runs after layout, when the list has its final height; the
        // request is reset so later renders start at the top.
        if (restoreWorkspaceScrollY > 0) {
            int restoredY = restoreWorkspaceScrollY;
            restoreWorkspaceScrollY = 0;
            scroll.post(() -> scroll.scrollTo(0, restoredY));
        }
        // The listener is attached after setText(search) so restoring the saved filter does not
        // trigger an extra repopulation.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { search = s.toString().trim(); populateRows(list, search, true); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The label names what blocks completion: a nonzero difference first, then the number of
        // unreviewed items; the button is enabled only when neither blocks.
        String completeLabel = !matched ? "差额未归零" : reconciliation.pendingCount > 0 ? "还有 " + reconciliation.pendingCount + " 笔待核对" : "确认对账完成";
        Button complete = SettlementUi.button(this, completeLabel, matched && reconciliation.pendingCount == 0);
        complete.setEnabled(matched && reconciliation.pendingCount == 0);
        complete.setOnClickListener(v -> { if (store.completeBatch(batch.id)) { batch = store.getBatch(batch.id); render(); } });
        root.addView(complete, SettlementUi.matchMargins(this, 0, 8, 0, 0));
    }

    /**
     * Read-only list of all items for an active batch; rows open the detail dialog without review
     * actions.
     */
    private void renderItemsOnly() {
        addHeader("本次明细", batch.title);
        TextView subtitle = SettlementUi.text(this, store.itemCount(batch.id) + " 笔 · 点击任意一笔查看照片", 14, false);
        subtitle.setTextColor(SettlementUi.MUTED); root.addView(subtitle, SettlementUi.matchMargins(this, 2, 10, 2, 8));
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        populateRows(list, "", false); scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Summary for a locked batch with copy, rename, reopen and delete actions and a read-only item
     * list.
     */
    private void renderCompleted() {
        addHeader("结算已完成", batch.title);
        SettlementStore.Reconciliation reconciliation = store.reconciliation(batch.id);
        LinearLayout total = SettlementUi.card(this);
        TextView label = SettlementUi.text(this, "最终总价", 13, true); label.setTextColor(SettlementUi.GREEN); total.addView(label);
        // Shows the local total as the final price; this activity offers completion only when the
        // difference is zero, so it then equals the counterparty total.
        TextView amount = SettlementUi.text(this, SettlementStore.formatMoney(reconciliation.systemTotalCents), 32, true);
        total.addView(amount);
        total.addView(SettlementUi.text(this, store.itemCount(batch.id) + " 笔 · 已锁定", 13, false));
        root.addView(total, SettlementUi.matchMargins(this, 0, 12, 0, 8));

        LinearLayout actions = new LinearLayout(this);
        Button copy = SettlementUi.button(this, "复制明细", false);
        copy.setOnClickListener(v -> copySummary());
        actions.addView(copy, new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1));
        Button rename = SettlementUi.button(this, "改标题", false);
        rename.setOnClickListener(v -> renameBatch());
        LinearLayout.LayoutParams renameParams = new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1);
        renameParams.setMargins(SettlementUi.dp(this, 8), 0, 0, 0); actions.addView(rename, renameParams);
        root.addView(actions);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        populateRows(list, "", false); scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button reopen = SettlementUi.button(this, "重新打开结算", false);
        reopen.setOnClickListener(v -> confirmReopen());
        root.addView(reopen, SettlementUi.matchMargins(this, 0, 8, 0, 0));

        Button delete = SettlementUi.button(this, "删除这次结算", false); delete.setTextColor(SettlementUi.RED);
        delete.setOnClickListener(v -> confirmDelete());
        root.addView(delete, SettlementUi.matchMargins(this, 0, 8, 0, 0));
    }

    /**
     * Refills the list from the store on each call, which lets the search watcher call it on every
     * keystroke; interactive adds review checkboxes and detail actions.
     */
    private void populateRows(LinearLayout list, String filter, boolean interactive) {
        // Clearing first keeps rows from an earlier filter from piling up.
        list.removeAllViews();
        List<SettlementStore.Item> items = store.listItems(batch.id);
        for (SettlementStore.Item item : items) {
            // Joins formatted unit price, quantity and subtotal with spaces, and the filter is a
            // plain substring test; for example "12" matches a quantity of 12 or any price
            // containing those digits.
            String all = SettlementStore.formatUnitPrice(item.unitPriceCents) + " " + item.quantity
                    + " " + SettlementStore.formatPlainMoney(item.subtotalCents);
            if (!filter.isEmpty() && !all.contains(filter)) continue;
            list.addView(itemRow(item, interactive), SettlementUi.matchMargins(this, 0, 3, 0, 3));
        }
        // The empty message distinguishes a batch with no items from a filter that matches none.
        if (list.getChildCount() == 0) {
            TextView empty = SettlementUi.text(this, filter.isEmpty() ? "还没有明细" : "没有匹配的明细", 15, false);
            empty.setTextColor(SettlementUi.MUTED); empty.setGravity(Gravity.CENTER);
            list.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SettlementUi.dp(this, 100)));
        }
    }

    /**
     * Builds one row: position, unit price and quantity, subtotal, tags for added, modified or
     * voided items and for a missing photo, plus a review checkbox or a chevron.
     */
    private View itemRow(SettlementStore.Item item, boolean interactive) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(SettlementUi.dp(this, 14), SettlementUi.dp(this, 9), SettlementUi.dp(this, 6), SettlementUi.dp(this, 9));
        // Voided items get a grey background and struck-through muted text, and never get a
        // checkbox, so they cannot be marked reviewed.
        row.setBackground(SettlementUi.rounded(SettlementStore.CHANGE_VOIDED.equals(item.changeType)
                ? Color.rgb(238, 238, 238) : Color.WHITE, SettlementUi.dp(this, 12)));
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        TextView main = SettlementUi.text(this, "#" + item.position + "   "
                + SettlementStore.formatUnitPrice(item.unitPriceCents)
                + " × " + item.quantity, 17, true);
        if (SettlementStore.CHANGE_VOIDED.equals(item.changeType)) {
            main.setPaintFlags(main.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            main.setTextColor(SettlementUi.MUTED);
        }
        texts.addView(main);
        LinearLayout sub = new LinearLayout(this);
        TextView total = SettlementUi.text(this, "= " + SettlementStore.formatPlainMoney(item.subtotalCents), 13, false); total.setTextColor(SettlementUi.MUTED); sub.addView(total);
        if (SettlementStore.CHANGE_ADDED.equals(item.changeType)) sub.addView(SettlementUi.pill(this, "补录", SettlementUi.AMBER_SOFT));
        else if (SettlementStore.CHANGE_MODIFIED.equals(item.changeType)) sub.addView(SettlementUi.pill(this, "已修改", SettlementUi.AMBER_SOFT));
        else if (SettlementStore.CHANGE_VOIDED.equals(item.changeType)) sub.addView(SettlementUi.pill(this, "多记", SettlementUi.RED_SOFT));
        if (item.photoPath == null) sub.addView(SettlementUi.pill(this, "无照片", Color.rgb(235, 235, 235)));
        texts.addView(sub); row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (interactive && !SettlementStore.CHANGE_VOIDED.equals(item.changeType)) {
            CheckBox match = new CheckBox(this); match.setContentDescription("本笔一致");
            match.setChecked(SettlementStore.REVIEW_MATCHED.equals(item.reviewStatus));
            match.setGravity(Gravity.CENTER);
            match.setButtonTintList(ColorStateList.valueOf(SettlementUi.GREEN));
            // By the time the click fires the checkbox has already toggled, so isChecked is the
            // new state; the full re-render then refreshes the difference, pending count and
            // button label.
            match.setOnClickListener(v -> {
                rememberWorkspaceScroll();
                store.markMatched(item.id, match.isChecked());
                render();
            });
            row.addView(match, new LinearLayout.LayoutParams(SettlementUi.dp(this, 56), SettlementUi.dp(this, 56)));
        } else {
            TextView chevron = SettlementUi.text(this, "›", 27, false);
            chevron.setGravity(Gravity.CENTER);
            row.addView(chevron, new LinearLayout.LayoutParams(SettlementUi.dp(this, 42), SettlementUi.dp(this, 48)));
        }
        // Tapping anywhere on the row opens the detail dialog with the same interactive flag, so
        // read-only lists never show review actions.
        row.setOnClickListener(v -> showItemDetail(item, interactive));
        return row;
    }

    /**
     * Dialog showing the item's formula, its photo with an export button when the file exists,
     * and, for interactive non-voided items, buttons to confirm, edit or void it.
     */
    private void showItemDetail(SettlementStore.Item item, boolean interactive) {
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        int padding = SettlementUi.dp(this, 16); content.setPadding(padding, padding, padding, padding);
        content.addView(SettlementUi.text(this, "#" + item.position + "   "
                + SettlementStore.formatUnitPrice(item.unitPriceCents)
                + " × " + item.quantity + " = "
                + SettlementStore.formatPlainMoney(item.subtotalCents), 20, true));
        // The file is checked on disk as well as the stored path, so a deleted photo file falls
        // back to the no-photo text.
        if (item.photoPath != null && new File(item.photoPath).isFile()) {
            content.addView(photoFrame(item), SettlementUi.matchMargins(this, 0, 12, 0, 8));
            Button saveGallery = SettlementUi.button(this, "保存带标记照片到相册", false);
            saveGallery.setOnClickListener(v -> saveWatermarkedPhoto(item));
            content.addView(saveGallery);
        } else {
            TextView noPhoto = SettlementUi.text(this, "本笔没有照片", 14, false); noPhoto.setTextColor(SettlementUi.MUTED);
            content.addView(noPhoto, SettlementUi.matchMargins(this, 0, 14, 0, 8));
        }
        // The dialog is created before the action buttons so their listeners can dismiss it; views
        // added to content afterwards still appear because the same view was passed to setView.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content)
                .setNegativeButton("关闭", null).create();
        if (interactive && !SettlementStore.CHANGE_VOIDED.equals(item.changeType)) {
            LinearLayout actions = new LinearLayout(this);
            Button match = SettlementUi.button(this, "本笔一致", true);
            // Confirming here always marks the item reviewed, unlike the row checkbox, which can
            // also clear it.
            match.setOnClickListener(v -> {
                rememberWorkspaceScroll();
                store.markMatched(item.id, true); dialog.dismiss(); render();
            });
            actions.addView(match, new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1));
            Button edit = SettlementUi.button(this, "修改", false);
            // The edit result comes back through onActivityResult with REQUEST_EDIT, which reloads
            // and re-renders only on RESULT_OK.
            edit.setOnClickListener(v -> {
                rememberWorkspaceScroll();
                dialog.dismiss();
                Intent intent = new Intent(this, SettlementActivity.class)
                        .putExtra(EXTRA_BATCH_ID, batch.id)
                        .putExtra(SettlementActivity.EXTRA_EDIT_ITEM_ID, item.id);
                startActivityForResult(intent, REQUEST_EDIT);
            });
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1);
            editParams.setMargins(SettlementUi.dp(this, 6), 0, 0, 0); actions.addView(edit, editParams);
            Button voided = SettlementUi.button(this, "多记", false); voided.setTextColor(SettlementUi.RED);
            // Voiding remembers the id so the next workspace render shows the undo notice.
            voided.setOnClickListener(v -> {
                rememberWorkspaceScroll();
                store.voidItem(item.id);
                undoVoidedItemId = item.id; dialog.dismiss(); render();
            });
            LinearLayout.LayoutParams voidParams = new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 48), 1);
            voidParams.setMargins(SettlementUi.dp(this, 6), 0, 0, 0); actions.addView(voided, voidParams);
            content.addView(actions, SettlementUi.matchMargins(this, 0, 10, 0, 0));
        }
        dialog.show();
    }

    /**
     * Preview of the photo with a translucent caption bar along the bottom carrying the same
     * formula text that export burns into the image.
     */
    private FrameLayout photoFrame(SettlementStore.Item item) {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(BitmapFactory.decodeFile(item.photoPath));
        frameLayout.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView watermark = SettlementUi.text(this, "#" + item.position + "  "
                + SettlementStore.formatUnitPrice(item.unitPriceCents) + " × " + item.quantity
                + "  = " + SettlementStore.formatPlainMoney(item.subtotalCents), 14, true);
        watermark.setTextColor(Color.WHITE);
        watermark.setBackgroundColor(Color.argb(175, 0, 0, 0));
        watermark.setPadding(SettlementUi.dp(this, 10), SettlementUi.dp(this, 7), SettlementUi.dp(this, 10), SettlementUi.dp(this, 7));
        FrameLayout.LayoutParams watermarkParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        frameLayout.addView(watermark, watermarkParams);
        // Sizes the frame at three quarters of the screen width less 64 dp; if the screen is 1080
        // px wide and dp(64) gives 168 px, the height is 912 * 3 / 4 = 684 px.
        int size = getResources().getDisplayMetrics().widthPixels - SettlementUi.dp(this, 64);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size * 3 / 4));
        return frameLayout;
    }

    /**
     * Label on the left taking the spare width, value right-aligned; strong values are larger and
     * bold.
     */
    private View summaryLine(String label, String value, boolean strong) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = SettlementUi.text(this, label, 14, false); left.setTextColor(SettlementUi.MUTED);
        row.addView(left, new LinearLayout.LayoutParams(0, SettlementUi.dp(this, 38), 1));
        TextView right = SettlementUi.text(this, value, strong ? 20 : 17, strong); right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(right); return row;
    }

    /**
     * Rounded coloured banner whose message takes the spare width, so callers can append a button
     * at the end, as the undo notice does.
     */
    private LinearLayout notice(String message, int color) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(SettlementUi.dp(this, 12), SettlementUi.dp(this, 8), SettlementUi.dp(this, 8), SettlementUi.dp(this, 8));
        row.setBackground(SettlementUi.rounded(color, SettlementUi.dp(this, 10)));
        TextView label = SettlementUi.text(this, message, 13, false); row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Puts the store's text summary of the batch on the system clipboard as plain text.
     */
    private void copySummary() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("结算明细", store.copyableSummary(batch.id)));
        toast("明细已复制");
    }

    /**
     * Prefills the current title, selected on focus; saving writes through the store, then reloads
     * and re-renders to show the stored title.
     */
    private void renameBatch() {
        EditText input = new EditText(this); input.setText(batch.title); input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle("修改结算标题").setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    store.renameBatch(batch.id, input.getText().toString());
                    batch = store.getBatch(batch.id); render();
                }).show();
    }

    private void confirmReopen() {
        new AlertDialog.Builder(this).setTitle("重新打开结算？")
                .setMessage("结算会恢复为录入状态，之后需要重新输入对方总价并完成核对。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重新打开", (dialog, which) -> {
                    // A refusal from the store arrives as IllegalStateException and is shown as a
                    // toast; on success the entry screen opens for the batch and this activity
                    // closes.
                    try {
                        store.reopenBatch(batch.id);
                        startActivity(new Intent(this, SettlementActivity.class)
                                .putExtra(EXTRA_BATCH_ID, batch.id));
                        finish();
                    } catch (IllegalStateException error) { toast(error.getMessage()); }
                }).show();
    }

    /**
     * The item count in the message is read when the dialog is built; confirming deletes through
     * the store and closes the activity.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle("删除这次结算？")
                .setMessage("将删除 " + store.itemCount(batch.id) + " 笔明细和相关照片，无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", (dialog, which) -> { store.deleteBatch(batch.id); finish(); })
                .show();
    }

    /**
     * Burns the item's formula into a copy of its photo and saves it as a JPEG in the shared
     * gallery.
     */
    private void saveWatermarkedPhoto(SettlementStore.Item item) {
        // Before Android 10 writing to public storage needs WRITE_EXTERNAL_STORAGE; the item is
        // parked and the save resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingGalleryItem = item;
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_SAVE_PHOTO);
            return;
        }
        // A null decode is treated as the photo having disappeared since the dialog opened.
        Bitmap source = BitmapFactory.decodeFile(item.photoPath);
        if (source == null) {
            toast("照片文件已不存在");
            return;
        }
        // Decoded bitmaps are immutable by default and Canvas needs a mutable one, so the caption
        // is drawn on a mutable ARGB_8888 copy.
        Bitmap watermarked = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(watermarked);
        float scale = getResources().getDisplayMetrics().density;
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar.setColor(Color.argb(185, 0, 0, 0));
        // Sizes follow display density: at density 3 the bar is 144 px tall and the text baseline
        // sits 45 px above the bottom, 36 px in from the left.
        canvas.drawRect(0, watermarked.getHeight() - 48 * scale,
                watermarked.getWidth(), watermarked.getHeight(), bar);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextSize(16 * scale);
        String label = "#" + item.position + "  "
                + SettlementStore.formatUnitPrice(item.unitPriceCents) + " × " + item.quantity
                + "  = " + SettlementStore.formatPlainMoney(item.subtotalCents);
        canvas.drawText(label, 12 * scale, watermarked.getHeight() - 15 * scale, text);
        // Both save paths recycle source and watermarked on every outcome, so neither bitmap may
        // be used after this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveModernGalleryPhoto(item, source, watermarked);
        else saveLegacyGalleryPhoto(item, source, watermarked);
    }

    /**
     * Saves through MediaStore with a relative path, so no storage permission is requested on
     * Android 10 and later.
     */
    private void saveModernGalleryPhoto(SettlementStore.Item item,
                                        Bitmap source, Bitmap watermarked) {
        ContentValues values = new ContentValues();
        // Position plus the current time in milliseconds keeps repeated exports of the same item
        // from sharing a name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "结算-" + item.position + "-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/数码回收查价");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert leaves nothing to clean up in MediaStore, so only the bitmaps are freed.
        if (uri == null) {
            source.recycle();
            watermarked.recycle();
            toast("保存到相册失败");
            return;
        }
        try (OutputStream output = getContentResolver().openOutputStream(uri)) {
            // A null stream or failed encode is turned into an exception so the catch removes the
            // inserted entry instead of leaving an empty image in the gallery.
            if (output == null || !watermarked.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                throw new IllegalStateException("encode failed");
            }
            toast("已保存到相册");
        } catch (Exception error) {
            getContentResolver().delete(uri, null, null);
            toast("保存到相册失败");
        } finally {
            source.recycle();
            watermarked.recycle();
        }
    }

    /**
     * Writes the JPEG straight into a folder under the public Pictures directory, then asks the
     * media scanner to index it.
     */
    private void saveLegacyGalleryPhoto(SettlementStore.Item item,
                                        Bitmap source, Bitmap watermarked) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "数码回收查价");
        File target = new File(directory, "结算-" + item.position + "-"
                + System.currentTimeMillis() + ".jpg");
        try {
            // mkdirs returning false with the folder still absent is treated as failure.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("mkdir failed");
            }
            try (FileOutputStream output = new FileOutputStream(target)) {
                if (!watermarked.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                    throw new IllegalStateException("encode failed");
                }
            }
            // Without a scan the new file would not show up in gallery apps until the system
            // indexes it.
            MediaScannerConnection.scanFile(this,
                    new String[]{target.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            toast("已保存到相册");
        } catch (Exception error) {
            // Removes a partially written file so a failed save leaves no broken image behind.
            target.delete();
            toast("保存到相册失败");
        } finally {
            source.recycle();
            watermarked.recycle();
        }
    }

    /**
     * Resumes the export parked by saveWatermarkedPhoto once storage access is granted.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_SAVE_PHOTO) return;
        SettlementStore.Item item = pendingGalleryItem;
        // The parked item is cleared before acting so a later callback cannot reuse it.
        pendingGalleryItem = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && item != null) {
            // With the permission now held, the check in saveWatermarkedPhoto passes and the save
            // runs.
            saveWatermarkedPhoto(item);
        } else {
            toast("未获得相册写入权限");
        }
    }

    /**
     * Counts characters after the first point; "12.3" gives 4 - 2 - 1 = 1, and text without a
     * point gives 0.
     */
    private static int decimalPlaces(String value) {
        int index = value.indexOf('.');
        return index < 0 ? 0 : value.length() - index - 1;
    }
    /**
     * Saves the current workspace offset for the next render; does nothing when no workspace has
     * been built.
     */
    private void rememberWorkspaceScroll() {
        if (workspaceScroll != null) restoreWorkspaceScrollY = workspaceScroll.getScrollY();
    }

    /**
     * Prefixes a plus for positive and a Unicode minus for negative differences; zero is formatted
     * unsigned, so 150 gives plus 1.50 and -150 gives minus 1.50 in the store's money format.
     */
    private static String signedMoney(long cents) {
        if (cents == 0) return SettlementStore.formatMoney(0);
        return (cents > 0 ? "+" : "−") + SettlementStore.formatMoney(Math.abs(cents));
    }
    /**
     * Short toast used for every success and failure message on this screen.
     */
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
