package wiki.rouge.phonemarkethelper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON requests to the server whose address is saved in the "helper" preferences under
 * SERVER_URL, and plain downloads of absolute URLs. A non-2xx answer is an ApiException.
 */
final class ApiClient {
    static final String SERVER_URL = "server_url";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static Context context;

    private ApiClient() {
    }

    static void init(Context app) {
        context = app.getApplicationContext();
    }

    /**
     * path starts with "/" and is appended to the saved server address. An empty token sends no
     * Authorization header.
     */
    static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        String server = context == null ? "" : context.getSharedPreferences("helper", Context.MODE_PRIVATE)
                .getString(SERVER_URL, "").trim().replaceAll("/+$", "");
        if (server.isEmpty()) throw new Exception("请先在设置中填写服务器地址");
        HttpURLConnection connection = open(server + path, READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String text = new String(read(connection), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new Exception("服务器返回的不是有效数据");
        }
    }

    static byte[] download(String url) throws Exception {
        return download(url, READ_TIMEOUT_MS);
    }

    static byte[] download(String url, int timeoutMs) throws Exception {
        return read(open(url, timeoutMs));
    }

    private static HttpURLConnection open(String url, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(timeoutMs);
        return connection;
    }

    /**
     * The server's message is taken from an "error" or "message" field of a JSON error body, or
     * the body itself, or the status line.
     */
    private static byte[] read(HttpURLConnection connection) throws Exception {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                String body = new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8).trim();
                String message = body;
                try {
                    JSONObject json = new JSONObject(body);
                    message = json.optString("error", json.optString("message", body));
                } catch (Exception ignored) {
                }
                throw new ApiException(status, message.isEmpty() ? "服务器错误 " + status : message);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (input == null) return output.toByteArray();
        try (InputStream stream = input) {
            byte[] buffer = new byte[16384];
            for (int count; (count = stream.read(buffer)) > 0; ) output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static final class ApiException extends Exception {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
