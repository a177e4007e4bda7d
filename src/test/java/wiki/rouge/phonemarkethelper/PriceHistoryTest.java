/*
 * Opens PriceHistoryActivity from a phone search against the stub server. It checks the
 * split-capacity layout, the single-line layout and the error path, then drives HistoryChartView
 * directly with hand-built points. Touches are sent through dispatchTouchEvent as ACTION_DOWN
 * only. The chart reports each selection through its listener, and the activity turns that into
 * the date and price line on screen.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wiki.rouge.phonemarkethelper.TestSupport.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PriceHistoryTest {
    private StubServer server;

    @After public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * The history link exists only after the search has loaded, so the helper waits for the link
     * text before tapping it.
     */
    private static PriceHistoryActivity openHistory(String model) {
        PriceSearchActivity search = start(PriceSearchActivity.class,
                new Intent().putExtra("query", model).putExtra("category", "phone"));
        waitForText(search, "查看历史价格  ›");
        tap(search, "查看历史价格  ›");
        return follow(search, PriceHistoryActivity.class);
    }

    /**
     * Walks the view tree depth-first and returns the first HistoryChartView it finds, or null if
     * there is none.
     */
    private static HistoryChartView chart(View view) {
        if (view instanceof HistoryChartView) return (HistoryChartView) view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            HistoryChartView found = chart(((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    private static void touch(View view, float x) {
        // A single ACTION_DOWN at height 10 is enough to move the chart's selection; x is in view
        // pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    @Test public void splitModelShowsOlderListingAndTouchMovesTheSelection() throws Exception {
        server = connect(TOKEN);
        PriceHistoryActivity history = openHistory("Mate 40 Pro");
        waitForText(history, "容量拆分");
        String screen = screen(history);
        assertTrue(screen.contains("华为 Mate 40 Pro 256G\n不开机 · 每个日期一个报价\n2026-12-10　¥1300"));
        // A split model draws its older combined listing as a dashed line and labels it.
        assertTrue(screen.contains("虚线为 2026-09-01 容量拆分前的合并报价"));
        HistoryChartView chart = chart(history.getWindow().getDecorView());
        assertTrue(chart.getWidth() > 0);
        // x = 0 is the left edge and selects the earliest point; half the width selects a point in
        // the middle of the range.
        touch(chart, 0);
        assertTrue(screen(history).contains("2026-06-01　¥1500"));
        touch(chart, chart.getWidth() / 2f);
        assertTrue(screen(history).contains("2026-10-01　¥1380"));
    }

    @Test public void anotherModelHasOneLineAndAnUnknownRecordShowsTheServersMessage() throws Exception {
        server = connect(TOKEN);
        PriceHistoryActivity history = openHistory("Redmi Note 12");
        waitForText(history, "2026-12-10　¥305.50");
        assertFalse(screen(history).contains("容量拆分"));

        // p99 is an id the stub does not know, so the page shows the server's message; retry
        // repeats the request and shows the message again.
        PriceHistoryActivity unknown = start(PriceHistoryActivity.class, new Intent().putExtra("record_id", "p99"));
        waitForText(unknown, "历史价格读取失败");
        assertTrue(screen(unknown).contains("找不到这个型号的历史价格"));
        tap(unknown, "重试");
        waitForText(unknown, "找不到这个型号的历史价格");
    }

    private static JSONArray points(Object... dateAndPrice) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < dateAndPrice.length; index += 2) {
            // A null price becomes JSONObject.NULL, so the chart gets an explicit null rather than
            // a missing key.
            result.put(new JSONObject().put("date", dateAndPrice[index]).put("price", dateAndPrice[index + 1] == null ? JSONObject.NULL : dateAndPrice[index + 1]));
        }
        return result;
    }

    @Test public void chartSelectsTheNearestPricedPointFallsBackToLegacyAndIgnoresEmptyData() throws Exception {
        HistoryChartView chart = new HistoryChartView(RuntimeEnvironment.getApplication());
        chart.layout(0, 0, 1000, 300);
        List<String> selected = new ArrayList<>();
        chart.setOnPointSelectedListener((date, price) -> selected.add(date + "=" + price));
        // Current prices exist only at d3, and the legacy line has only d1; passing "d3" as the
        // selected date fires the listener at once.
        chart.setPoints(points("d1", null, "d2", null, "d3", 300, "d4", null, "d5", null), points("d1", 100), "d3");
        assertEquals("d3=300.0", selected.get(selected.size() - 1));
        // The five points span the width between a 48 dp left margin and a 12 dp right margin in
        // four steps. At density 1 one step is (1000 − 60) / 4 = 235 px, which puts d2 at x = 283.
        float step = (1000 - 12 * density() - 48 * density()) / 4f;
        // d2 has no current price, and the selection lands on the legacy d1 price one step away.
        touch(chart, 48 * density() + step);
        assertEquals("d1=100.0", selected.get(selected.size() - 1));
        // At d5 the nearest priced point is d3, two steps to the left, which wins over legacy d1
        // four steps away.
        touch(chart, 48 * density() + 4 * step);
        assertEquals("d3=300.0", selected.get(selected.size() - 1));

        selected.clear();
        // With no priced points and no legacy line, a touch selects nothing and the listener is
        // not called.
        chart.setPoints(points("d1", null, "d2", null), null, "");
        touch(chart, 500);
        assertTrue(selected.isEmpty());
    }

    private static float density() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }
}
