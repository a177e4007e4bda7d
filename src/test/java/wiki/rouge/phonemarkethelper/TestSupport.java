package wiki.rouge.phonemarkethelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Drives the app's screens as a user would: the stub server, taps by visible text, waiting. */
final class TestSupport {
    static final String TOKEN = "test-token";

    private TestSupport() {
    }

    /** Starts the stub server of stubs/ and points the app's settings at it. */
    static StubServer connect(String token) throws Exception {
        StubServer server = StubServer.start(0, TOKEN, Paths.get("stubs"));
        RuntimeEnvironment.getApplication().getSharedPreferences("helper", Context.MODE_PRIVATE).edit()
                .putString(ApiClient.SERVER_URL, "http://127.0.0.1:" + server.port())
                .putString("token", token).commit();
        return server;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        }
        return start(type, next);
    }

    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result, null);
        return result;
    }

    static String screen(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** The first view whose text, hint or content description equals the text; a clickable one first. */
    static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
            if ((text.equals(String.valueOf(label)) || text.equals(String.valueOf(hint))) && view.isShown()) found.add(view);
        });
        if (found.isEmpty()) throw new AssertionError("no view reads \"" + text + "\" in:\n" + String.join("\n", texts(root)));
        return found.stream().filter(View::isClickable).findFirst().orElse(found.get(0));
    }

    static void tap(Activity activity, String text) {
        tapIn(activity.getWindow().getDecorView(), text);
    }

    /** Types into the field that shows the given hint. */
    static void type(Activity activity, String hint, String value) {
        ((TextView) find(activity.getWindow().getDecorView(), hint)).setText(value);
        idle();
    }

    static void tapDialog(String text) {
        tapIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    static void tapIn(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void waitForText(Activity activity, String text) {
        try {
            waitFor("\"" + text + "\"", () -> screen(activity).contains(text));
        } catch (AssertionError timeout) {
            throw new AssertionError(timeout.getMessage() + " on a screen that shows:\n" + screen(activity));
        }
    }

    interface Visitor {
        void visit(View view);
    }

    private static void collect(View view, List<String> texts, Visitor visitor) {
        if (visitor != null) visitor.visit(view);
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts, visitor);
        }
    }
}
