/*
 * Persists and reports two independent connection states in the private "helper"
 * SharedPreferences: the account link and the link checked through TaobaoSession. Each side keeps
 * a state string, an optional error message and a verification timestamp under its own keys. The
 * mark methods write these values, the state methods read them back, and label and detail turn
 * them into display text. A stored state is reported only while its precondition holds, otherwise
 * DISCONNECTED is returned whatever was stored. Writes use apply(), which commits asynchronously
 * but makes the new values visible to later reads from these preferences.
 */
package wiki.rouge.phonemarkethelper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ConnectionState {
    /**
     * These strings are both stored in preferences and matched with equals in label and detail, so
     * changing one makes already stored states fall through to the default label and an empty
     * detail.
     */
    static final String DISCONNECTED = "disconnected";
    static final String PENDING = "pending";
    static final String VERIFIED = "verified";
    static final String INVALID = "invalid";
    static final String BLOCKED = "blocked";

    /**
     * The key names are the persisted format; renaming one loses the value already stored under
     * it.
     */
    private static final String PREFS = "helper";
    private static final String ACCOUNT_STATE = "account_state";
    private static final String ACCOUNT_ERROR = "account_error";
    private static final String ACCOUNT_OK_AT = "account_verified_at";
    private static final String TAOBAO_STATE = "taobao_state";
    private static final String TAOBAO_ERROR = "taobao_error";
    private static final String TAOBAO_OK_AT = "taobao_verified_at";

    private ConnectionState() {
    }

    /**
     * A missing or empty token yields DISCONNECTED even if an older state is still stored; with a
     * token but no stored state the result is PENDING.
     */
    static String accountState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("token", "").isEmpty()) {
            return DISCONNECTED;
        }
        return prefs.getString(ACCOUNT_STATE, PENDING);
    }

    /**
     * When TaobaoSession.hasLikelyLogin() is false, this returns DISCONNECTED regardless of what
     * was stored; otherwise an unset state reads as PENDING.
     */
    static String taobaoState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!TaobaoSession.hasLikelyLogin()) {
            return DISCONNECTED;
        }
        return prefs.getString(TAOBAO_STATE, PENDING);
    }

    /**
     * Removing the error keeps detail from showing a stale message; the earlier verification time
     * is left in place.
     */
    static void markAccountPending(Context context) {
        edit(context).putString(ACCOUNT_STATE, PENDING).remove(ACCOUNT_ERROR).apply();
    }

    static void markAccountVerified(Context context) {
        edit(context).putString(ACCOUNT_STATE, VERIFIED)
                .putLong(ACCOUNT_OK_AT, System.currentTimeMillis())
                .remove(ACCOUNT_ERROR)
                .apply();
    }

    /**
     * Only a 401 or 403 ApiException counts as INVALID; any other exception, including a null one,
     * is stored as BLOCKED. For example, statusCode 500 gives BLOCKED with that exception's
     * message.
     */
    static void markAccountFailure(Context context, Exception error) {
        boolean invalid = error instanceof ApiClient.ApiException
                && (((ApiClient.ApiException) error).statusCode == 401
                || ((ApiClient.ApiException) error).statusCode == 403);
        edit(context).putString(ACCOUNT_STATE, invalid ? INVALID : BLOCKED)
                .putString(ACCOUNT_ERROR, message(error))
                .apply();
    }

    static void markTaobaoPending(Context context) {
        edit(context).putString(TAOBAO_STATE, PENDING).remove(TAOBAO_ERROR).apply();
    }

    static void markTaobaoVerified(Context context) {
        edit(context).putString(TAOBAO_STATE, VERIFIED)
                .putLong(TAOBAO_OK_AT, System.currentTimeMillis())
                .remove(TAOBAO_ERROR)
                .apply();
    }

    /**
     * A null reason stores a fixed default message, so a null reason never leaves the error empty.
     */
    static void markTaobaoInvalid(Context context, String reason) {
        edit(context).putString(TAOBAO_STATE, INVALID)
                .putString(TAOBAO_ERROR, reason == null ? "淘宝登录已失效" : reason)
                .apply();
    }

    static void markTaobaoBlocked(Context context, String reason) {
        edit(context).putString(TAOBAO_STATE, BLOCKED)
                .putString(TAOBAO_ERROR, reason == null ? "淘宝状态检查受阻" : reason)
                .apply();
    }

    /**
     * The effective state is used, so a missing token yields the not-configured text; an unset
     * time reads as 0 and an unset error as empty.
     */
    static String accountDetail(Context context) {
        return detail(context, accountState(context), context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(ACCOUNT_OK_AT, 0L), context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(ACCOUNT_ERROR, ""));
    }

    static String taobaoDetail(Context context) {
        return detail(context, taobaoState(context), context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(TAOBAO_OK_AT, 0L), context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(TAOBAO_ERROR, ""));
    }

    /**
     * null, DISCONNECTED and any unknown value all map to the final not-connected label.
     */
    static String label(String state) {
        if (VERIFIED.equals(state)) {
            return "已验证";
        }
        if (PENDING.equals(state)) {
            return "待验证";
        }
        if (INVALID.equals(state)) {
            return "已失效";
        }
        if (BLOCKED.equals(state)) {
            return "检查受阻";
        }
        return "未连接";
    }

    /**
     * Checks in order: VERIFIED with a real time shows it formatted as month, day and 24-hour
     * time; INVALID or BLOCKED show the stored error only when it is non-empty; PENDING and
     * DISCONNECTED have fixed texts. Everything else, such as VERIFIED with time 0 or a failure
     * with an empty error, returns an empty string.
     */
    private static String detail(Context context, String state, long verifiedAt, String error) {
        if (VERIFIED.equals(state) && verifiedAt > 0) {
            return "最近验证 " + new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
                    .format(new Date(verifiedAt));
        }
        if ((INVALID.equals(state) || BLOCKED.equals(state)) && !error.isEmpty()) {
            return error;
        }
        if (PENDING.equals(state)) {
            return "已有本地数据，等待真实功能验证";
        }
        if (DISCONNECTED.equals(state)) {
            return "尚未配置";
        }
        return "";
    }

    private static SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    /**
     * A null exception or a null or empty message falls back to a fixed text, so this never
     * returns an empty string.
     */
    private static String message(Exception error) {
        if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
            return error.getMessage();
        }
        return "检查失败";
    }
}
