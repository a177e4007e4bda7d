/*
 * Runs the on-site entry screen that records one settlement item at a time: a unit price is typed
 * on a keypad, then a quantity, and each entry is saved to SettlementStore, optionally with a
 * snapshot of the live back-camera preview. onCreate resolves the batch from the intent or the
 * store's current batch, sends reconciling or completed batches to the reconciliation screen, and
 * restores either the batch draft or the item being edited. Keystrokes change the price, quantity
 * and stage strings, save them as the draft and rebuild the keypad. onAction either advances from
 * price to quantity or calls saveEntry. saveEntry grabs the preview bitmap on the UI thread,
 * compresses it on a single background thread, and hands the path back to finishAdd or finishEdit
 * on the UI thread, with the saving flag blocking input until then.
 */
package wiki.rouge.phonemarkethelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettlementActivity extends ComponentActivity {
    /**
     * Intent extras: a batch id selects a specific batch and closes the screen if it no longer
     * exists; an edit item id switches to editing that stored item; the return flag makes the
     * screen finish with RESULT_OK shortly after one add.
     */
    public static final String EXTRA_BATCH_ID = "batch_id";
    public static final String EXTRA_EDIT_ITEM_ID = "edit_item_id";
    public static final String EXTRA_RETURN_AFTER_SAVE = "return_after_save";

    /**
     * Request code checked in onRequestPermissionsResult to recognise the camera permission
     * answer.
     */
    private static final int REQUEST_CAMERA = 6101;

    /**
     * One worker thread, so photo compressions run one at a time and their results reach the UI
     * thread in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService photoExecutor = Executors.newSingleThreadExecutor();
    private SettlementStore store;

    /**
     * Stays null until the store has a current batch or the first keystroke creates one through
     * ensureBatch.
     */
    private SettlementStore.Batch batch;
    /**
     * Non-null means edit mode: the labels differ, the draft is never written, and the camera
     * starts off so the original photo is kept.
     */
    private SettlementStore.Item editingItem;
    private boolean returnAfterSave;
    /**
     * Raw keypad text. price and quantity are only checked by SettlementStore's parsers when the
     * action button is pressed; stage is either "price" or "quantity".
     */
    private String price = "";
    private String quantity = "";
    private String stage = "price";

    private TextView titleView;
    private TextView countView;
    private TextView stageView;
    private TextView expressionView;
    private Button actionButton;
    private LinearLayout duplicateNotice;
    private TextView lastItemView;
    private LinearLayout keypadSlot;

    private Button cameraToggle;
    private TextView cameraBanner;
    private FrameLayout cameraFrame;
    private PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    /**
     * cameraEnabled is the user's choice. cameraReady becomes true only after the preview is
     * bound. saving stays true from capture until finishAdd or finishEdit, and it blocks keys,
     * back navigation and repeated saves.
     */
    private boolean cameraEnabled;
    private boolean cameraReady;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while items are being recorded.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While a save is in progress, back only shows a toast. Otherwise the callback disables
        // itself and re-dispatches, so the default back handling closes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (saving) {
                    toast("正在保存这一笔");
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        store = new SettlementStore(this);

        // Without an explicit id, the store's current batch is used, and it may be null. With an
        // id, a missing batch closes the screen at once.
        String requestedBatchId = getIntent().getStringExtra(EXTRA_BATCH_ID);
        batch = requestedBatchId == null
                ? store.getCurrentBatch()
                : store.getBatch(requestedBatchId);
        if (requestedBatchId != null && batch == null) {
            finish();
            return;
        }
        String editId = getIntent().getStringExtra(EXTRA_EDIT_ITEM_ID);
        returnAfterSave = getIntent().getBooleanExtra(EXTRA_RETURN_AFTER_SAVE, false);
        // Editing an item, or adding one and then returning, is how entries reach a batch already
        // in reconciliation. Only those launches may stay on a reconciling batch.
        boolean addingAfterReconcile = editId != null || returnAfterSave;
        if (batch != null && SettlementStore.STATUS_RECONCILING.equals(batch.status)
                && !addingAfterReconcile) {
            openReconciliation();
            finish();
            return;
        }
        // Completed batches always redirect, even when an edit id was given.
        if (batch != null && SettlementStore.STATUS_COMPLETED.equals(batch.status)) {
            openReconciliation();
            finish();
            return;
        }

        // There are three starting states. A new entry in an existing batch restores its saved
        // draft. No batch gives empty input with the camera on. Editing prefills the item's price
        // and quantity, opens at the quantity stage and turns the camera off.
        editingItem = editId == null ? null : store.getItem(editId);
        if (editingItem == null && batch != null) {
            price = batch.draftPrice == null ? "" : batch.draftPrice;
            quantity = batch.draftQuantity == null ? "" : batch.draftQuantity;
            // Any stored stage other than "quantity", including null, restarts at the price stage.
            stage = "quantity".equals(batch.draftStage)
                    ? "quantity" : "price";
            cameraEnabled = batch.photoEnabled;
        } else if (editingItem == null) {
            price = "";
            quantity = "";
            stage = "price";
            cameraEnabled = true;
        } else {
            price = SettlementStore.formatUnitPrice(editingItem.unitPriceCents);
            quantity = Integer.toString(editingItem.quantity);
            stage = "quantity";
            cameraEnabled = false;
        }

        // buildContent has to run before the refresh calls, because they write into the views it
        // assigns to the fields.
        AppUi.setContentView(this, AppUi.withBottomNavigation(this, buildContent(), 2));
        refreshInput();
        refreshSummary();
        // This can start the camera, ask for permission, or fall back to number-only entry.
        applyCameraState();
    }

    @Override
    protected void onDestroy() {
        // A queued photo task still finishes writing its file, but finishAdd and finishEdit return
        // early once the activity is destroyed.
        photoExecutor.shutdown();
        store.close();
        super.onDestroy();
    }

    /**
     * Builds the whole view tree once and stores the views that later refresh methods update.
     * Everything sits inside a ScrollView so small screens can reach the footer.
     */
    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(SettlementUi.dp(this, 14), SettlementUi.dp(this, 12),
                SettlementUi.dp(this, 14), SettlementUi.dp(this, 12));
        root.setBackgroundColor(SettlementUi.BACKGROUND);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = AppUi.iconButton(this, AppIconView.BACK, "返回");
        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 44), SettlementUi.dp(this, 44)));
        LinearLayout headings = new LinearLayout(this);
        headings.setOrientation(LinearLayout.VERTICAL);
        // Shows a placeholder title until ensureBatch creates a batch and replaces it.
        titleView = SettlementUi.text(this, batch == null ? "现场结算" : batch.title, 19, true);
        countView = SettlementUi.text(this, "", 13, false);
        countView.setTextColor(SettlementUi.MUTED);
        headings.addView(titleView);
        headings.addView(countView);
        header.addView(headings, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout settings = AppUi.iconButton(this, AppIconView.SETTINGS, "设置");
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        header.addView(settings, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 44), SettlementUi.dp(this, 44)));

        FrameLayout more = AppUi.iconButton(this, AppIconView.MORE, "更多");
        more.setOnClickListener(v -> showBatchMenu());
        header.addView(more, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 44), SettlementUi.dp(this, 44)));
        root.addView(header);

        cameraFrame = new FrameLayout(this);
        cameraFrame.setBackground(SettlementUi.rounded(Color.BLACK, SettlementUi.dp(this, 12)));
        // Clipping to the rounded background's outline gives the preview the same rounded corners.
        cameraFrame.setClipToOutline(true);
        previewView = new PreviewView(this);
        // COMPATIBLE mode draws the preview inside the normal view hierarchy, so the rounded clip
        // applies to it. FILL_CENTER crops to fill the frame, which matches the overlay hint that
        // the visible picture is what gets saved.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        cameraFrame.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView frameHint = SettlementUi.text(this, "画面即保存范围", 12, true);
        frameHint.setTextColor(Color.WHITE);
        frameHint.setBackgroundColor(Color.argb(130, 0, 0, 0));
        frameHint.setPadding(SettlementUi.dp(this, 8), SettlementUi.dp(this, 4),
                SettlementUi.dp(this, 8), SettlementUi.dp(this, 4));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        hintParams.setMargins(SettlementUi.dp(this, 8), 0, 0, SettlementUi.dp(this, 8));
        cameraFrame.addView(frameHint, hintParams);
        // The width is the screen width minus the root's 14 dp side padding on each side, and the
        // height is 3/4 of that to match the 4:3 preview. Example: 1080 px at density 3 gives 1080
        // − 84 = 996 px wide and 747 px tall.
        int previewWidth = getResources().getDisplayMetrics().widthPixels
                - SettlementUi.dp(this, 28);
        LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(
                previewWidth, previewWidth * 3 / 4);
        cameraParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(cameraFrame, cameraParams);

        LinearLayout cameraRow = new LinearLayout(this);
        cameraRow.setGravity(Gravity.CENTER_VERTICAL);
        cameraBanner = SettlementUi.text(this, "", 12, false);
        cameraBanner.setTextColor(SettlementUi.MUTED);
        cameraRow.addView(cameraBanner, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Its label comes from applyCameraState and degradeCamera, depending on mode and camera
        // state.
        cameraToggle = SettlementUi.button(this, "", false);
        cameraToggle.setTextSize(13);
        cameraToggle.setOnClickListener(v -> toggleCamera());
        cameraRow.addView(cameraToggle, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 98), SettlementUi.dp(this, 42)));
        root.addView(cameraRow);

        LinearLayout inputCard = new LinearLayout(this);
        inputCard.setOrientation(LinearLayout.VERTICAL);
        inputCard.setPadding(SettlementUi.dp(this, 14), SettlementUi.dp(this, 7),
                SettlementUi.dp(this, 14), SettlementUi.dp(this, 7));
        inputCard.setBackground(SettlementUi.rounded(Color.WHITE, SettlementUi.dp(this, 14)));
        stageView = SettlementUi.text(this, "", 13, true);
        stageView.setTextColor(SettlementUi.GREEN);
        expressionView = SettlementUi.text(this, "", 31, true);
        expressionView.setGravity(Gravity.CENTER);
        expressionView.setMinHeight(SettlementUi.dp(this, 44));
        inputCard.addView(stageView);
        inputCard.addView(expressionView);
        root.addView(inputCard, SettlementUi.matchMargins(this, 0, 4, 0, 2));

        // refreshInput empties and refills this slot each time, because the keypad differs between
        // the price and quantity stages.
        keypadSlot = new LinearLayout(this);
        keypadSlot.setOrientation(LinearLayout.VERTICAL);
        root.addView(keypadSlot, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        actionButton = SettlementUi.button(this, "", true);
        actionButton.setTextSize(20);
        actionButton.setOnClickListener(v -> onAction());
        root.addView(actionButton);

        // Stays hidden until finishAdd sees a new entry matching the previous one. Its tag holds
        // the saved item's id, which undoDuplicate reads.
        duplicateNotice = new LinearLayout(this);
        duplicateNotice.setGravity(Gravity.CENTER_VERTICAL);
        duplicateNotice.setPadding(SettlementUi.dp(this, 12), SettlementUi.dp(this, 5),
                SettlementUi.dp(this, 5), SettlementUi.dp(this, 5));
        duplicateNotice.setBackground(SettlementUi.rounded(
                SettlementUi.AMBER_SOFT, SettlementUi.dp(this, 10)));
        TextView duplicateText = SettlementUi.text(this, "与上一笔相同", 13, true);
        duplicateNotice.addView(duplicateText, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button undo = SettlementUi.button(this, "撤销", false);
        undo.setOnClickListener(v -> undoDuplicate());
        duplicateNotice.addView(undo, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 76), SettlementUi.dp(this, 40)));
        duplicateNotice.setVisibility(View.GONE);
        root.addView(duplicateNotice, SettlementUi.matchMargins(this, 0, 5, 0, 0));

        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        lastItemView = SettlementUi.text(this, "", 13, false);
        lastItemView.setTextColor(SettlementUi.MUTED);
        footer.addView(lastItemView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button details = SettlementUi.button(this, "明细", false);
        // Opens the reconciliation screen in items-only mode to list the batch; without a batch
        // there is nothing to show.
        details.setOnClickListener(v -> {
            if (batch == null) {
                toast("还没有记录");
                return;
            }
            startActivity(new Intent(this, SettlementReconcileActivity.class)
                    .putExtra(SettlementReconcileActivity.EXTRA_BATCH_ID, batch.id)
                    .putExtra(SettlementReconcileActivity.EXTRA_ITEMS_ONLY, true));
        });
        footer.addView(details, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 82), SettlementUi.dp(this, 44)));
        Button finish = SettlementUi.button(this, "结束录入", false);
        finish.setOnClickListener(v -> finishRecording());
        footer.addView(finish, new LinearLayout.LayoutParams(
                SettlementUi.dp(this, 104), SettlementUi.dp(this, 44)));
        root.addView(footer, SettlementUi.matchMargins(this, 0, 6, 0, 0));

        scroll.addView(root);
        return scroll;
    }

    /**
     * Redraws the stage label, the price × quantity expression and the action label, then rebuilds
     * the keypad with a flag saying whether the price stage is active.
     */
    private void refreshInput() {
        // An empty value is shown as a dash, so the expression never looks blank.
        String displayPrice = price.isEmpty() ? "—" : price;
        if ("price".equals(stage)) {
            stageView.setText(editingItem == null ? "输入单价" : "修改单价");
            expressionView.setText(displayPrice);
            actionButton.setText("下一步  ×");
        } else {
            stageView.setText("输入数量");
            expressionView.setText(displayPrice + " × "
                    + (quantity.isEmpty() ? "—" : quantity));
            actionButton.setText(editingItem == null ? "记一笔" : "保存修改");
        }

        keypadSlot.removeAllViews();
        keypadSlot.addView(SettlementUi.keypad(this,
                "price".equals(stage), this::onKey),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Edits the in-memory strings, then saves the draft and redraws. Backspace on an empty
     * quantity steps back to the price stage. In the price stage, "." on empty input gives "0.",
     * and a second dot is ignored. A digit is appended only while the text is under 9 characters
     * with fewer than 2 decimals, and a lone "0" is replaced: "12.3" + "4" gives "12.34", a
     * further "5" is dropped, and "0" + "5" gives "5". Quantity ignores ".", takes at most 6
     * digits and also replaces a lone "0".
     */
    private void onKey(String key) {
        if (saving) return;
        if ("⌫".equals(key)) {
            if ("quantity".equals(stage)) {
                if (!quantity.isEmpty()) {
                    quantity = quantity.substring(0, quantity.length() - 1);
                } else {
                    stage = "price";
                }
            } else if (!price.isEmpty()) {
                price = price.substring(0, price.length() - 1);
            }
        } else if ("price".equals(stage)) {
            if (".".equals(key)) {
                if (price.isEmpty()) price = "0.";
                else if (!price.contains(".")) price += ".";
            } else if (price.length() < 9
                    && decimalPlaces(price) < 2) {
                if ("0".equals(price)) price = key;
                else price += key;
            }
        } else if (!".".equals(key) && quantity.length() < 6) {
            if ("0".equals(quantity)) quantity = key;
            else quantity += key;
        }
        // The batch is only created once something has actually been typed.
        if ((!price.isEmpty() || !quantity.isEmpty()) && !ensureBatch()) return;
        persistDraft();
        refreshInput();
    }

    /**
     * At the price stage the price is only validated: the parser's IllegalArgumentException
     * message is shown as a toast and the stage does not change. At the quantity stage the entry
     * is saved.
     */
    private void onAction() {
        if ("price".equals(stage)) {
            try {
                SettlementStore.parseMoneyToCents(price);
                stage = "quantity";
                persistDraft();
                refreshInput();
            } catch (IllegalArgumentException error) {
                toast(error.getMessage());
            }
            return;
        }
        saveEntry();
    }

    /**
     * Validates both strings, then takes one of two paths. Edit mode with the camera on needs a
     * ready preview and a non-null bitmap, otherwise it stops with a toast; with the camera off it
     * finishes synchronously without a photo. New entries take a photo only when the camera is on
     * and ready, so a camera that is still starting produces a photo-less entry.
     */
    private void saveEntry() {
        if (saving) return;
        try {
            SettlementStore.parseMoneyToCents(price);
            SettlementStore.parseQuantity(quantity);
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
            return;
        }

        if (editingItem != null) {
            Bitmap replacement = null;
            if (cameraEnabled) {
                if (!cameraReady) {
                    toast("相机画面还没准备好，请稍等一下");
                    return;
                }
                // getBitmap returns the frame the preview currently shows, or null when no frame
                // is available yet.
                replacement = previewView.getBitmap();
                if (replacement == null) {
                    toast("相机画面还没准备好，请稍等一下");
                    return;
                }
            }
            saving = true;
            // Disabling the button together with the saving flag prevents a second save while the
            // photo is written.
            actionButton.setEnabled(false);
            if (replacement == null) {
                finishEdit(null);
            } else {
                Bitmap captured = replacement;
                photoExecutor.execute(() -> {
                    String path = savePhoto(captured);
                    runOnUiThread(() -> finishEdit(path));
                });
            }
            return;
        }

        Bitmap bitmap = null;
        if (cameraEnabled && cameraReady) {
            bitmap = previewView.getBitmap();
            if (bitmap == null) {
                toast("相机画面还没准备好，请稍等一下");
                return;
            }
        }
        saving = true;
        actionButton.setEnabled(false);
        Bitmap captured = bitmap;
        photoExecutor.execute(() -> {
            // Even with no photo the work goes through the executor, so finishAdd always runs on
            // the UI thread after any earlier photo task.
            String path = captured == null ? null : savePhoto(captured);
            runOnUiThread(() -> finishAdd(path));
        });
    }

    /**
     * Runs on the UI thread after the photo task. The photo check uses the camera flags as they
     * are at this moment. A missing photo while the camera is on and ready leaves the entry
     * unrecorded and re-enables the button.
     */
    private void finishAdd(String photoPath) {
        if (isFinishing() || isDestroyed()) return;
        if (cameraEnabled && cameraReady && photoPath == null) {
            saving = false;
            actionButton.setEnabled(true);
            toast("照片保存失败，本笔尚未记录");
            return;
        }
        if (!ensureBatch()) {
            saving = false;
            actionButton.setEnabled(true);
            return;
        }
        // The previous non-voided item is read before the add, so the comparison is with the entry
        // before this one. Example: a last item of 12.50 × 3 followed by a new 12.50 × 3 shows the
        // duplicate notice.
        List<SettlementStore.Item> existing = store.listItems(batch.id);
        SettlementStore.Item previous = lastEffectiveItem(existing);
        SettlementStore.Item saved = store.addItem(batch.id, price, quantity,
                photoPath, returnAfterSave);
        boolean duplicate = previous != null
                && previous.unitPriceCents == saved.unitPriceCents
                && previous.quantity == saved.quantity;
        // Input returns to an empty price stage for the next entry.
        price = "";
        quantity = "";
        stage = "price";
        saving = false;
        actionButton.setEnabled(true);
        // Reloads the batch so later code sees the stored batch state after the add.
        batch = store.getBatch(batch.id);
        duplicateNotice.setTag(saved.id);
        duplicateNotice.setVisibility(duplicate ? View.VISIBLE : View.GONE);
        refreshInput();
        successFeedback();
        refreshSummary();
        if (returnAfterSave) {
            // The 450 ms delay matches successFeedback, so the confirmation is visible before the
            // screen closes.
            getWindow().getDecorView().postDelayed(() -> {
                setResult(RESULT_OK);
                finish();
            }, 450);
        }
    }

    /**
     * With the camera on, a new photo is required; otherwise the numbers are updated and the old
     * photo is kept. saving stays true after success, so input and back stay blocked until the
     * delayed finish.
     */
    private void finishEdit(String newPhotoPath) {
        if (isFinishing() || isDestroyed()) return;
        if (cameraEnabled && newPhotoPath == null) {
            saving = false;
            actionButton.setEnabled(true);
            toast("照片保存失败，本次修改尚未保存");
            return;
        }
        store.updateItem(editingItem.id, price, quantity);
        if (newPhotoPath != null) {
            store.replacePhoto(editingItem.id, newPhotoPath);
        }
        successFeedback();
        getWindow().getDecorView().postDelayed(() -> {
            setResult(RESULT_OK);
            finish();
        }, 450);
    }

    /**
     * Runs on the photo executor. It writes a randomly named WebP file under the app's private
     * files directory and returns its absolute path. It returns null when the directory can't be
     * made, when compress reports false, or when an exception occurs.
     */
    private String savePhoto(Bitmap bitmap) {
        File dir = new File(getFilesDir(), "settlements/photos");
        if (!dir.exists() && !dir.mkdirs()) return null;
        File file = new File(dir, UUID.randomUUID() + ".webp");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Android R (API 30) and later take the explicit lossy WebP format, and older versions
            // use the older WEBP constant. Quality is 84 in both cases.
            Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Bitmap.CompressFormat.WEBP_LOSSY
                    : Bitmap.CompressFormat.WEBP;
            if (!bitmap.compress(format, 84, stream)) return null;
            stream.flush();
            return file.getAbsolutePath();
        } catch (Exception error) {
            // Removes a partly written file when writing throws.
            file.delete();
            return null;
        } finally {
            // The bitmap is recycled on every path, so callers must not use it after passing it
            // in.
            bitmap.recycle();
        }
    }

    /**
     * For 450 ms the button turns a brighter green with a saved label, together with a 35 ms
     * vibration when the device has a vibrator. After that the normal colour returns and
     * refreshInput restores the label for the current stage.
     */
    private void successFeedback() {
        actionButton.setBackground(SettlementUi.rounded(
                Color.rgb(30, 151, 76), SettlementUi.dp(this, 12)));
        actionButton.setText("已保存 ✓");
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(35, 90));
        }
        actionButton.postDelayed(() -> {
            actionButton.setBackground(SettlementUi.rounded(
                    SettlementUi.GREEN, SettlementUi.dp(this, 12)));
            refreshInput();
        }, 450);
    }

    /**
     * The count comes from the store's itemCount, and the last line shows the most recent
     * non-voided item as price × quantity = subtotal, using the store's formatters.
     */
    private void refreshSummary() {
        if (batch == null) {
            countView.setText("尚未开始");
            lastItemView.setText("输入后自动开始，不会因浏览页面留下记录");
            return;
        }
        List<SettlementStore.Item> items = store.listItems(batch.id);
        countView.setText(store.itemCount(batch.id) + " 笔");
        SettlementStore.Item last = lastEffectiveItem(items);
        if (last == null) {
            lastItemView.setText("还没有记录");
            return;
        }
        lastItemView.setText("上一笔  " + SettlementStore.formatUnitPrice(last.unitPriceCents)
                + " × " + last.quantity + " = "
                + SettlementStore.formatPlainMoney(last.subtotalCents));
    }

    /**
     * Scans from the end and skips voided entries. Example: [A, B, voided C] returns B. It returns
     * null for an empty list or when every item is voided.
     */
    private static SettlementStore.Item lastEffectiveItem(List<SettlementStore.Item> items) {
        for (int index = items.size() - 1; index >= 0; index--) {
            SettlementStore.Item item = items.get(index);
            if (!SettlementStore.CHANGE_VOIDED.equals(item.changeType)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Closing input needs a batch with at least one counted item; the screen then hands over to
     * reconciliation and closes.
     */
    private void finishRecording() {
        if (batch == null) {
            toast("还没有记录");
            return;
        }
        if (store.itemCount(batch.id) == 0) {
            toast("至少记录一笔后再结束");
            return;
        }
        openReconciliation();
        finish();
    }

    private void openReconciliation() {
        if (batch == null) return;
        startActivity(new Intent(this, SettlementReconcileActivity.class)
                .putExtra(SettlementReconcileActivity.EXTRA_BATCH_ID, batch.id));
    }

    /**
     * Choice 0 renames the batch, and any other choice starts the abandon confirmation.
     */
    private void showBatchMenu() {
        if (batch == null) {
            toast("输入第一笔后才会创建结算");
            return;
        }
        String[] choices = {"修改标题", "放弃本次结算"};
        new AlertDialog.Builder(this)
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        renameBatch();
                    } else {
                        confirmAbandon();
                    }
                })
                .show();
    }

    private void renameBatch() {
        EditText input = new EditText(this);
        input.setText(batch.title);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle("修改结算标题")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // The title shown is read back from the store rather than taken from the typed
                    // text.
                    store.renameBatch(batch.id, input.getText().toString());
                    batch = store.getBatch(batch.id);
                    titleView.setText(batch.title);
                })
                .show();
    }

    private void confirmAbandon() {
        // The count in the warning is read when the dialog opens.
        int count = store.itemCount(batch.id);
        new AlertDialog.Builder(this)
                .setTitle("放弃本次结算？")
                .setMessage("将删除已记录的 " + count + " 笔和相关照片，无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认放弃", (dialog, which) -> {
                    // Deletes the batch, then closes the screen, since there is no batch left to
                    // add to.
                    store.deleteBatch(batch.id);
                    finish();
                })
                .show();
    }

    /**
     * Uses the id stored in the notice's tag. The notice is hidden only when the store reports the
     * removal succeeded, and any non-String tag is ignored.
     */
    private void undoDuplicate() {
        Object itemId = duplicateNotice.getTag();
        if (!(itemId instanceof String)) return;
        if (store.removeLastActiveItem(batch.id, (String) itemId)) {
            duplicateNotice.setVisibility(View.GONE);
            refreshSummary();
            toast("已撤销上一笔");
        }
    }

    /**
     * Flips the camera choice, stores it in the draft (new-entry mode only) and applies it.
     */
    private void toggleCamera() {
        if (editingItem != null && !cameraEnabled) {
            cameraEnabled = true;
        } else {
            cameraEnabled = !cameraEnabled;
        }
        persistDraft();
        applyCameraState();
    }

    /**
     * Camera off hides the frame and unbinds the camera. Camera on starts it when permission is
     * already granted. Otherwise the system prompt is requested once, tracked in the "settlement"
     * preferences, and later launches fall back to number-only entry.
     */
    private void applyCameraState() {
        cameraToggle.setText(cameraEnabled
                ? "关闭相机"
                : editingItem == null ? "打开相机" : "重拍照片");
        if (!cameraEnabled) {
            cameraFrame.setVisibility(View.GONE);
            cameraBanner.setText(editingItem == null
                    ? "纯数字记录" : "修改数字时保留原照片");
            stopCamera();
            return;
        }
        cameraFrame.setVisibility(View.VISIBLE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraBanner.setText("正在启动相机…");
            startCamera();
            return;
        }
        // The flag is written before the request, so even a dismissed prompt counts as asked.
        boolean asked = getSharedPreferences("settlement", MODE_PRIVATE)
                .getBoolean("camera_permission_asked", false);
        if (!asked) {
            getSharedPreferences("settlement", MODE_PRIVATE).edit()
                    .putBoolean("camera_permission_asked", true).apply();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            degradeCamera("相机权限未开启，已切换为纯数字记录");
        }
    }

    private void startCamera() {
        // The listener runs on the main executor, so the view and field updates inside it happen
        // on the UI thread.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // The camera may have been turned off while the provider was loading.
            if (!cameraEnabled) return;
            try {
                cameraProvider = future.get();
                // Unbinding first leaves only this preview bound. Binding to the activity's
                // lifecycle lets CameraX stop the camera when the activity goes away.
                cameraProvider.unbindAll();
                Preview preview = new Preview.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                cameraProvider.bindToLifecycle(this,
                        CameraSelector.DEFAULT_BACK_CAMERA, preview);
                // Only now will saveEntry capture frames.
                cameraReady = true;
                cameraBanner.setText("每次“记一笔”自动保存当前画面");
            } catch (Exception error) {
                // Any failure while getting the provider or binding switches the screen to
                // number-only entry.
                degradeCamera("相机不可用，已切换为纯数字记录");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * cameraReady is cleared first, so no save tries to capture from an unbound preview.
     */
    private void stopCamera() {
        cameraReady = false;
        if (cameraProvider != null) cameraProvider.unbindAll();
    }

    /**
     * Turns the camera off and writes that to the draft, so a restored draft starts without the
     * camera.
     */
    private void degradeCamera(String message) {
        cameraEnabled = false;
        cameraFrame.setVisibility(View.GONE);
        cameraBanner.setText(message);
        cameraToggle.setText(editingItem == null ? "打开相机" : "重拍照片");
        persistDraft();
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            degradeCamera("相机权限未开启，已切换为纯数字记录");
        }
    }

    /**
     * Only new entries in an existing batch write a draft, so editing an item never overwrites the
     * batch's draft.
     */
    private void persistDraft() {
        if (editingItem == null && batch != null) {
            store.saveDraft(batch.id, price, quantity, stage, cameraEnabled);
        }
    }

    /**
     * Creates or fetches the current batch on first use. A thrown exception and a null result both
     * show a toast and return false, and on success the header title is updated.
     */
    private boolean ensureBatch() {
        if (batch != null) return true;
        try {
            batch = store.createOrGetCurrentBatch();
        } catch (Exception error) {
            toast("无法创建结算：" + error.getMessage());
            return false;
        }
        if (batch == null) {
            toast("无法创建结算");
            return false;
        }
        titleView.setText(batch.title);
        return true;
    }

    /**
     * Counts the characters after the dot. Example: "12.3" has its dot at index 2 and length 4,
     * giving 1. "12." gives 0, and "12" with no dot gives 0.
     */
    private static int decimalPlaces(String value) {
        int index = value.indexOf('.');
        return index < 0 ? 0 : value.length() - index - 1;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
