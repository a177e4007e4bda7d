/*
 * Draws a price history as a line chart and lets the user scrub along it by touch. setPoints
 * parses JSON arrays of objects with "date" and "price" into Point entries, merges an optional
 * second series by exact date, computes one vertical range for both, and preselects the last point
 * that has any price. onDraw lays out a plot area with fixed margins and draws the grid, range
 * labels, the dashed secondary series, an optional split marker and the main series, then
 * highlights the selection. Touches map the x position to an index, snap it to the nearest priced
 * point, redraw and report the selection to the listener.
 */
package wiki.rouge.phonemarkethelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryChartView extends View {
    public interface OnPointSelectedListener {
        void onPointSelected(String date, Double price);
    }

    private static final class Point {
        final String date;
        final Double price;
        final Double legacyPrice;

        Point(String date, Double price, Double legacyPrice) {
            this.date = date;
            this.price = price;
            this.legacyPrice = legacyPrice;
        }

        /**
         * Falls back to the legacy price, so dates covered only by the legacy series can still be
         * selected and highlighted.
         */
        Double displayPrice() {
            return price != null ? price : legacyPrice;
        }
    }

    private final List<Point> points = new ArrayList<>();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legacyLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint splitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPointSelectedListener listener;
    /**
     * -1 means nothing is selected; setPoints sets it to the last priced point and touches move
     * it.
     */
    private int selectedIndex = -1;
    /**
     * Vertical range shared by both series; setPoints leaves minimum strictly below maximum, so
     * yFor never divides by zero.
     */
    private double minimum = 0;
    private double maximum = 1;
    private String valuePrefix = "¥";
    /**
     * -1 means no split marker is drawn.
     */
    private int splitIndex = -1;

    public HistoryChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        gridPaint.setColor(Color.rgb(220, 225, 220));
        gridPaint.setStrokeWidth(dp(1));
        linePaint.setColor(AppUi.GREEN);
        linePaint.setStrokeWidth(dp(2.5f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        legacyLinePaint.setColor(Color.rgb(128, 136, 128));
        legacyLinePaint.setStrokeWidth(dp(2.5f));
        legacyLinePaint.setStyle(Paint.Style.STROKE);
        legacyLinePaint.setStrokeJoin(Paint.Join.ROUND);
        // The legacy series uses a dashed gray stroke, which sets it apart from the solid main
        // line.
        legacyLinePaint.setPathEffect(new DashPathEffect(new float[] {dp(8), dp(6)}, 0));
        splitPaint.setColor(Color.rgb(214, 111, 35));
        splitPaint.setStrokeWidth(dp(1.5f));
        splitPaint.setPathEffect(new DashPathEffect(new float[] {dp(5), dp(4)}, 0));
        textPaint.setColor(Color.rgb(92, 98, 92));
        textPaint.setTextSize(dp(12));
        selectedPaint.setColor(Color.rgb(214, 111, 35));
        selectedPaint.setStrokeWidth(dp(1.5f));
    }

    public HistoryChartView(Context context) {
        this(context, null);
    }

    /**
     * Single-series form: no legacy values and an empty split date, which turns the split marker
     * off.
     */
    public void setPoints(JSONArray values) {
        setPoints(values, null, "");
    }

    /**
     * splitDate is dereferenced for every point, so it must be non-null when values has entries.
     * Only dates present in values become points: legacy entries whose date is absent are ignored,
     * and a later legacy entry with the same date overwrites an earlier one.
     */
    public void setPoints(JSONArray values, JSONArray legacyValues, String splitDate) {
        points.clear();
        selectedIndex = -1;
        splitIndex = -1;
        // Starting at the infinities lets the first finite price set both bounds; they stay
        // infinite only when no price at all was seen.
        minimum = Double.POSITIVE_INFINITY;
        maximum = Double.NEGATIVE_INFINITY;
        Map<String, Double> legacyByDate = new HashMap<>();
        if (legacyValues != null) {
            for (int index = 0; index < legacyValues.length(); index++) {
                JSONObject value = legacyValues.optJSONObject(index);
                // Entries without a usable price are skipped instead of being put in the map.
                if (value == null || !value.has("price") || value.isNull("price")) {
                    continue;
                }
                legacyByDate.put(value.optString("date"), value.optDouble("price"));
            }
        }
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value == null) {
                    continue;
                }
                String date = value.optString("date");
                // A point with a null price is still added, so gaps keep their position along the
                // x axis.
                Double price = value.has("price") && !value.isNull("price") ? value.optDouble("price") : null;
                Double legacyPrice = legacyByDate.get(date);
                points.add(new Point(date, price, legacyPrice));
                if (price != null) {
                    minimum = Math.min(minimum, price);
                    maximum = Math.max(maximum, price);
                }
                if (legacyPrice != null) {
                    minimum = Math.min(minimum, legacyPrice);
                    maximum = Math.max(maximum, legacyPrice);
                }
                // Tracks the last point with any price, so after loading, the newest priced date
                // is selected.
                if (price != null || legacyPrice != null) {
                    selectedIndex = points.size() - 1;
                }
                // If several points share the split date, the last one wins.
                if (!splitDate.isEmpty() && splitDate.equals(date)) {
                    splitIndex = points.size() - 1;
                }
            }
        }
        // With no prices at all the range falls back to 0 to 1, so the labels and yFor still get
        // usable numbers.
        if (!Double.isFinite(minimum)) {
            minimum = 0;
            maximum = 1;
        } else if (minimum == maximum) {
            // Widen a flat range so the single price level is not drawn on the axis edge.
            minimum = Math.max(0, minimum - Math.max(5, minimum * 0.05));
            // For example, a flat 3000 becomes 2850 to 3150 (5 percent each side), a flat 40
            // becomes 35 to 45 because 5 exceeds 2, and the lower bound is clamped at 0.
            maximum += Math.max(5, maximum * 0.05);
        }
        invalidate();
        // Reports the new default selection at once, so a listener can show the latest price
        // before any touch.
        notifySelection();
    }

    public void setOnPointSelectedListener(OnPointSelectedListener value) {
        listener = value;
        // Fires immediately for the current selection, so attaching the listener after setPoints
        // still delivers the initial point.
        notifySelection();
    }

    public void setValuePrefix(String value) {
        valuePrefix = value == null ? "" : value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Margins: 48dp on the left for value labels, 12dp right, 18dp top and 34dp bottom for
        // date labels; a view too small for them draws nothing.
        float left = dp(48);
        float right = getWidth() - dp(12);
        float top = dp(18);
        float bottom = getHeight() - dp(34);
        if (right <= left || bottom <= top) {
            return;
        }
        // Five horizontal grid lines at 0, 1/4, 1/2, 3/4 and the full height of the plot area.
        for (int line = 0; line <= 4; line++) {
            float y = top + (bottom - top) * line / 4f;
            canvas.drawLine(left, y, right, y, gridPaint);
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Only the two ends of the range are labeled, rounded and prefixed by valueText.
        canvas.drawText(valueText(maximum), left - dp(6), top + dp(5), textPaint);
        canvas.drawText(valueText(minimum), left - dp(6), bottom, textPaint);
        if (points.isEmpty()) {
            return;
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(shortDate(points.get(0).date), left, getHeight() - dp(10), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(shortDate(points.get(points.size() - 1).date), right, getHeight() - dp(10), textPaint);

        // The legacy series is drawn first, so the split line and the main series paint over it.
        drawSeries(canvas, true, legacyLinePaint, left, right, top, bottom);
        if (splitIndex >= 0) {
            float splitX = xFor(splitIndex, left, right);
            canvas.drawLine(splitX, top, splitX, bottom, splitPaint);
            // textPaint is shared with the other labels, so its color is restored after the split
            // caption.
            textPaint.setColor(Color.rgb(176, 92, 24));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("容量拆分", splitX, top + dp(14), textPaint);
            textPaint.setColor(Color.rgb(92, 98, 92));
        }
        drawSeries(canvas, false, linePaint, left, right, top, bottom);
        // The highlight uses displayPrice, so a point with only a legacy price is marked on the
        // dashed line.
        if (selectedIndex >= 0 && selectedIndex < points.size()) {
            Point selected = points.get(selectedIndex);
            Double selectedPrice = selected.displayPrice();
            if (selectedPrice == null) {
                return;
            }
            float x = xFor(selectedIndex, left, right);
            float y = yFor(selectedPrice, top, bottom);
            selectedPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, top, x, bottom, selectedPaint);
            selectedPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, dp(5), selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE both reselect, so dragging scrubs through the points; other actions go to
        // the default handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (points.isEmpty()) {
                return true;
            }
            float left = dp(48);
            float right = getWidth() - dp(12);
            // Clamps the touch to the plot width and rounds to the nearest index; with 5 points, a
            // touch at 60 percent of the width gives round(4 × 0.6) = 2. Math.max(1, ...) guards
            // against a zero or negative width.
            float ratio = Math.max(0, Math.min(1, (event.getX() - left) / Math.max(1, right - left)));
            int target = Math.round((points.size() - 1) * ratio);
            selectedIndex = nearestPricedPoint(target);
            invalidate();
            notifySelection();
            // performClick runs only on DOWN, so a whole drag produces one click.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Searches outward from target, checking the earlier neighbor before the later one at each
     * distance, so ties go to the earlier date. Returns -1 when no point has any price, which
     * clears the selection and stops the highlight.
     */
    private int nearestPricedPoint(int target) {
        if (points.get(target).displayPrice() != null) {
            return target;
        }
        for (int distance = 1; distance < points.size(); distance++) {
            int left = target - distance;
            int right = target + distance;
            if (left >= 0 && points.get(left).displayPrice() != null) {
                return left;
            }
            if (right < points.size() && points.get(right).displayPrice() != null) {
                return right;
            }
        }
        return -1;
    }

    private void notifySelection() {
        // The listener is not called when nothing is selected, so it is not told when a selection
        // is cleared.
        if (listener != null && selectedIndex >= 0 && selectedIndex < points.size()) {
            Point selected = points.get(selectedIndex);
            listener.onPointSelected(selected.date, selected.displayPrice());
        }
    }

    /**
     * Builds one Path per series; each run of consecutive priced points becomes its own subpath,
     * and an isolated priced point adds only a moveTo, which draws no visible segment.
     */
    private void drawSeries(Canvas canvas, boolean legacy, Paint paint, float left, float right, float top, float bottom) {
        Path path = new Path();
        boolean drawing = false;
        for (int index = 0; index < points.size(); index++) {
            Point point = points.get(index);
            Double price = legacy ? point.legacyPrice : point.price;
            if (price == null) {
                // A missing price breaks the line into separate segments.
                drawing = false;
                continue;
            }
            float x = xFor(index, left, right);
            float y = yFor(price, top, bottom);
            if (!drawing) {
                path.moveTo(x, y);
                drawing = true;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Spaces indices evenly from left to right and centers a single point; for example, 3 points
     * between 100 and 300 sit at 100, 200 and 300.
     */
    private float xFor(int index, float left, float right) {
        if (points.size() <= 1) {
            return (left + right) / 2f;
        }
        return left + (right - left) * index / (points.size() - 1f);
    }

    private float yFor(double price, float top, float bottom) {
        // Maps minimum to bottom and maximum to top linearly; with a range of 2850 to 3150, a
        // price of 3000 lands halfway up.
        return bottom - (float) ((price - minimum) / (maximum - minimum)) * (bottom - top);
    }

    private String shortDate(String value) {
        // Values of 10 or more characters drop their first five, so a yyyy-MM-dd date shows as
        // MM-dd; shorter values are shown unchanged.
        return value.length() >= 10 ? value.substring(5) : value;
    }

    private String valueText(double value) {
        // Rounds to whole units, so 2849.6 with the default prefix shows as ¥2850.
        return valuePrefix + Math.round(value);
    }

    private float dp(float value) {
        // Reads the density on every call, so the conversions follow the current display metrics.
        float density = getResources().getDisplayMetrics().density;
        return value * density;
    }
}
