/*
 * Drives ApiClient against a stub server and hands each failure to ConnectionState, checking which
 * account state each kind of error becomes. The calls run in a fixed order: first a request with
 * no saved address, then authorised, refused and missing requests while the stub runs, and last a
 * request after the stub stops. ConnectionState keeps its verdict on the application context, so
 * each markAccountFailure replaces the one before it.
 */
package wiki.rouge.phonemarkethelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** ApiClient's error paths and what ConnectionState makes of them. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Robolectric's application; ConnectionState reads and writes its state through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void refusesToRequestWithoutAServerAddress() {
        // No address has been saved yet in this method, so the client fails before it makes any
        // network call.
        Exception error = assertThrows(Exception.class, () -> ApiClient.request("GET", "/app-update.json", "", null));
        assertEquals("请先在设置中填写服务器地址", error.getMessage());
    }

    @Test public void refusedTokensAndOtherErrorsCarryTheServersStatusAndMessage() throws Exception {
        // The bare paths below reach the stub, so connect leaves the stub's address saved where
        // ApiClient reads it.
        StubServer server = TestSupport.connect(TestSupport.TOKEN);
        try {
            JSONObject found = ApiClient.request("GET", "/api/market-helper/prices/search?q=X90&category=all", TestSupport.TOKEN, null);
            assertEquals("vivo X90", found.getJSONArray("records").getJSONObject(0).getString("model"));

            ApiClient.ApiException refused = assertThrows(ApiClient.ApiException.class,
                    () -> ApiClient.request("GET", "/api/market-helper/prices/search?q=X90", "other", null));
            // A 401 carries the server's message, which becomes INVALID; accountDetail then
            // returns that same message.
            assertEquals(401, refused.statusCode);
            assertEquals("账号令牌无效，请重新连接账号", refused.getMessage());
            ConnectionState.markAccountFailure(context, refused);
            assertEquals(ConnectionState.INVALID, ConnectionState.accountState(context));
            assertEquals("账号令牌无效，请重新连接账号", ConnectionState.accountDetail(context));
            assertEquals("缺少账号令牌", assertThrows(ApiClient.ApiException.class,
                    () -> ApiClient.request("GET", "/api/market-helper/prices/search?q=X90", "", null)).getMessage());

            ApiClient.ApiException missing = assertThrows(ApiClient.ApiException.class,
                    () -> ApiClient.request("GET", "/api/none", TestSupport.TOKEN, null));
            // A 404 is not a token problem, so the state moves to BLOCKED rather than INVALID.
            assertEquals(404, missing.statusCode);
            ConnectionState.markAccountFailure(context, missing);
            assertEquals(ConnectionState.BLOCKED, ConnectionState.accountState(context));

            // The empty token is not refused on this path; the call fails because the body does
            // not parse as JSON.
            assertEquals("服务器返回的不是有效数据", assertThrows(Exception.class,
                    () -> ApiClient.request("GET", "/detail/p01", "", null)).getMessage());

            String base = "http://127.0.0.1:" + server.port();
            byte[] image = ApiClient.download(base + "/images/p01.png");
            // The first four bytes are the start of the PNG signature, showing that download
            // returns raw bytes and does not parse JSON.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image, 4));
            assertEquals(404, assertThrows(ApiClient.ApiException.class,
                    () -> ApiClient.download(base + "/files/other.apk", 1000)).statusCode);
        } finally {
            server.stop();
        }
        // The address is still saved but nothing listens on that port, so the call ends in an
        // IOException, which ConnectionState also treats as BLOCKED.
        IOException down = assertThrows(IOException.class, () -> ApiClient.request("GET", "/app-update.json", "", null));
        ConnectionState.markAccountFailure(context, down);
        assertEquals(ConnectionState.BLOCKED, ConnectionState.accountState(context));
    }
}
