package gr.belvitor.wavetask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers: blocking HTTP calls for background tasks, the network check and GPS distance.
 * POST and POSTImage never return null: any failure, including an HTTP status outside 2xx, gives
 * "", which callers fail to parse as JSON.
 */
public class Utils {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Posts body as a UTF-8 JSON text and returns the reply body.
     */
    public static String POST(String url, String body) {
        HttpURLConnection conn = null;
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn = openPost(url, "application/json; charset=utf-8", data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();
            return readReply(conn);
        } catch (Exception ex) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Uploads the file at localFilePath as multipart/form-data, in one part named "file" whose
     * filename is the file's own name (e.g. "1700000000000.jpg"), and returns the reply body. A
     * missing file gives "" without any request.
     */
    public static String POSTImage(String url, String localFilePath) {
        HttpURLConnection conn = null;
        try {
            File file = new File(localFilePath);
            if (!file.isFile()) return "";
            String boundary = "----WaveTask" + System.currentTimeMillis();
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            if (contentType == null) contentType = "application/octet-stream";
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

            conn = openPost(url, "multipart/form-data; boundary=" + boundary, head.length + file.length() + tail.length);
            OutputStream out = conn.getOutputStream();
            out.write(head);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            out.write(tail);
            out.flush();
            out.close();
            return readReply(conn);
        } catch (Exception ex) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // A POST connection for a body of the given type and length.
    private static HttpURLConnection openPost(String url, String contentType, long length) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setFixedLengthStreamingMode(length);
        return conn;
    }

    // The reply body as UTF-8 text, or "" for a status outside 2xx.
    private static String readReply(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        if (code < 200 || code > 299) return "";
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                reply.write(buf, 0, len);
            }
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Great-circle (haversine) distance in metres. Longitude comes before latitude for each point.
     */
    public static double gpsDistance(double lon1, double lat1, double lon2, double lat2) {
        final double earthRadius = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
