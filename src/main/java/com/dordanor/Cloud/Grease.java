package com.dordanor.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Core.FileUtils;
import com.dordanor.base.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The transport to the company's server: a command is posted as a JSON object to
 * "<server_url><endpoint>" together with the session of this device, and the reply is a JSON object
 * whose "Status" is "OK". Any other reply throws a GreaseException that carries it. All calls block,
 * so they must run off the main thread.
 */
public class Grease {

    private static final String TAG = "Grease";
    static final String SESSION_HEADER = "X-Session-Token";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 120000;

    /**
     * A reply of the server that is not "OK". getResJSON() is the whole reply, e.g.
     * {"Status":"Error","Details":{"Reason":"INVALID_COUPON","Message":"..."}}.
     */
    public static class GreaseException extends Exception {
        private final JSONObject mResJSON;

        GreaseException(String message, JSONObject resJSON) {
            super(message);
            mResJSON = resJSON;
        }

        public JSONObject getResJSON() {
            return mResJSON;
        }

        /**
         * The "Details.Reason" of the reply, or "UNKNOWN" when it has none.
         */
        public String getReason() {
            JSONObject details = mResJSON != null ? mResJSON.optJSONObject("Details") : null;
            return details != null ? details.optString("Reason", "UNKNOWN") : "UNKNOWN";
        }
    }

    /**
     * Sends the command with the given key/value pairs, e.g.
     * executeCommand("api/push", "UnregisterApnsToken", "ApnsToken", token).
     */
    public static JSONObject executeCommand(String endpoint, String command, Object... keyValues) throws Exception {
        JSONObject params = new JSONObject();
        params.put("Command", command);
        // Keys must be Strings, or the cast throws. A trailing key without a value is skipped, and
        // null values are sent as JSON null.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
        }
        return executeCommand(endpoint, params);
    }

    /**
     * Sends params as they are; they must hold the "Command". A session the server no longer knows
     * is dropped and the command is sent once more with a new one.
     */
    public static JSONObject executeCommand(String endpoint, JSONObject params) throws Exception {
        CloudUploader cloud = CloudUploader.getInstance();
        // The token is read before the post, so the one reported lost is the one the server
        // refused.
        String session = cloud.getSessionToken();
        try {
            return post(endpoint, params, session);
        } catch (GreaseException e) {
            // Only INVALID_SESSION is retried, and only once. A second failure goes to the caller.
            if (!e.getReason().equals("INVALID_SESSION"))
                throw e;
            cloud.sessionLost(session);
            return post(endpoint, params, cloud.getSessionToken());
        }
    }

    /**
     * Sends the photo at localPath to be colourised and returns the colourised photo, or null on
     * any failure.
     */
    public static Bitmap colorize(String localPath) {
        try {
            File file = new File(localPath);
            byte[] photo = readFile(file);
            JSONObject res = executeCommand("api/colorize", "Colorize",
                    "Key", CloudUploader.keyForFile(file),
                    "Photo", Base64.encodeToString(photo, Base64.NO_WRAP));
            byte[] colorized = Base64.decode(res.getString("Photo"), Base64.DEFAULT);
            // The decode gives null for bytes that aren't an image, so such replies also end in
            // null.
            return BitmapFactory.decodeByteArray(colorized, 0, colorized.length);
        } catch (Exception e) {
            Log.e(TAG, "colorize failed: " + e);
            return null;
        }
    }

    static String serverUrl() {
        String url = Application.get().getString(R.string.server_url);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * One request; session may be null for the commands that create one.
     */
    static JSONObject post(String endpoint, JSONObject params, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + endpoint).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            // A reply may take up to 120 s before the read fails.
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Without a session, no session header is sent at all.
            if (session != null)
                connection.setRequestProperty(SESSION_HEADER, session);

            byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The body must be written and closed before the response code is read.
                out.close();
            }

            int code = connection.getResponseCode();
            // For codes of 400 and up, the body is in the error stream, because getInputStream
            // throws for them.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new IOException("No reply from the server (" + code + ")");

            JSONObject res;
            try {
                res = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Non-JSON replies become IOException, not GreaseException, so executeCommand
                // never retries them.
                throw new IOException("Unreadable reply from the server (" + code + ")");
            }

            // An HTTP error throws even when "Status" is "OK", and a 2xx reply throws unless
            // "Status" is "OK".
            if (code >= 400 || !"OK".equals(res.optString("Status"))) {
                JSONObject details = res.optJSONObject("Details");
                // The message falls back from Message to Reason to a generic text with the code.
                String message = details != null ? details.optString("Message", details.optString("Reason")) : "";
                if (message.length() == 0)
                    message = "The server refused the request (" + code + ")";
                throw new GreaseException(message, res);
            }
            return res;
        } finally {
            // The connection is disconnected on every path, thrown or not.
            connection.disconnect();
        }
    }

    static byte[] readFile(File file) throws IOException {
        byte[] data = FileUtils.loadFile(file);
        // A null from loadFile becomes an IOException naming the file.
        if (data == null)
            throw new IOException("cannot read " + file);
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
