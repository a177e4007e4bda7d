/*
 * Starts MainActivity under Robolectric with a server address, token and tab taken from system
 * properties. It waits for the loading text to clear, draws the window into a PNG and prints the
 * screen text. The preferences are written before the activity is built because the activity reads
 * them during setup.
 */
package wiki.rouge.phonemarkethelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Plays the host's part, launching MainActivity under
 * Robolectric (server address and token from -Dserver and -Dtoken, tab from -Dtab), then prints
 * the texts on the screen and writes target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void launch() throws Exception {
        // commit() writes synchronously, so the values are in place when MainActivity reads them;
        // a missing property becomes an empty string.
        RuntimeEnvironment.getApplication().getSharedPreferences("helper", Context.MODE_PRIVATE).edit()
                .putString(ApiClient.SERVER_URL, System.getProperty("server", ""))
                .putString("token", System.getProperty("token", "")).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("selected_tab", Integer.getInteger("tab", 0))).setup().get();
        // Drawing before the loading text disappears would capture a half-filled screen.
        TestSupport.waitFor("the screen to settle", () -> !TestSupport.screen(main).contains("正在读取"));
        View screen = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at exactly the display size, so the drawn bitmap
        // covers the whole screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this canvas draw real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        try (FileOutputStream output = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== MainActivity ==\n" + TestSupport.screen(main) + "\n== target/main-activity.png ==");
    }
}
