package wiki.rouge.phonemarkethelper;

import android.webkit.CookieManager;

/** The Taobao login as the WebView cookie store holds it. */
final class TaobaoSession {
    private TaobaoSession() {
    }

    /**
     * True when the store has a cookie that Taobao sets only for a signed-in user. Without a
     * WebView on the device there is no login.
     */
    static boolean hasLikelyLogin() {
        try {
            String cookies = CookieManager.getInstance().getCookie("https://www.taobao.com");
            return cookies != null && (cookies.contains("unb=") || cookies.contains("_nk_="));
        } catch (RuntimeException noWebView) {
            return false;
        }
    }
}
