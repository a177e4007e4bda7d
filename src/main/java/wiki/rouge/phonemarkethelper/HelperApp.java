package wiki.rouge.phonemarkethelper;

import android.app.Application;

/** Hands the application context to ApiClient, which reads the server address from settings. */
public class HelperApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
