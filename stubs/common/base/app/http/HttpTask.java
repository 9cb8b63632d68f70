// Stand-in for the maker's shared HTTP helper: an AsyncTask that GETs a URL and parses the JSON body.
package common.base.app.http;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class HttpTask<T> extends AsyncTask<String, Void, HttpResult> {
    /** When set (e.g. "http://127.0.0.1:8123"), every request goes to this base with the original path and query. */
    public static final String SERVER_PROPERTY = "birdsinfo.server";

    protected Context context;

    public HttpTask(Context context) {
        this.context = context;
    }

    @Override
    protected HttpResult doInBackground(String... urls) {
        return request(urls[0], null);
    }

    /**
     * Sends a GET, or a JSON POST when body is not null. Any I/O or parse failure gives an
     * unsuccessful result with null data.
     */
    static HttpResult request(String url, String body) {
        HttpURLConnection connection = null;
        int status = 0;
        try {
            URL target = new URL(url);
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null && !server.isEmpty()) {
                connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + target.getFile()).openConnection();
                connection.setRequestProperty("X-Original-Host", target.getHost());
            } else {
                connection = (HttpURLConnection) target.openConnection();
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return new HttpResult(false, status, null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            Object data = text.isEmpty() ? null : new JSONTokener(text).nextValue();
            return new HttpResult(true, status, data == JSONObject.NULL ? null : data);
        } catch (IOException | JSONException e) {
            return new HttpResult(false, status, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
