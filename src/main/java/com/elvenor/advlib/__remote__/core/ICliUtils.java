package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ICliUtils {

    /** Address of the ad report server; by default the stand-in of stubs/ReportServer.java. */
    public static String report_address = "http://127.0.0.1:8099/report";

    public static class PixelUtils {
        public static int dp2px(Context context, int dp) {
            // The + 0.5f rounds to the nearest pixel before the int cast: 3 dp at density 1.5
            // gives 4.5 + 0.5 = 5.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    /** "app.apk" and 1 give "app(1).apk"; a name without an extension takes the suffix at its end. */
    public static String alternative_filename(String filename, int count) {
        int dot = filename.lastIndexOf('.');
        // dot <= 0 also covers a leading dot, so ".apk" and 1 give ".apk(1)".
        if (dot <= 0)
            return filename + "(" + count + ")";
        return filename.substring(0, dot) + "(" + count + ")" + filename.substring(dot);
    }

    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /** MD5 of the stream's bytes from offset, length bytes or all of them when length is -1, as lowercase hex. */
    public static String streamMD5(InputStream stream, long offset, long length) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        long skipped = 0;
        while (skipped < offset) {
            long n = stream.skip(offset - skipped);
            // skip may return 0 at the end of the stream, and stopping here prevents an endless
            // loop. A stream shorter than offset is hashed from where it ended.
            if (n <= 0) break;
            skipped += n;
        }
        byte[] buf = new byte[4096];
        long left = length;
        int read_len;
        while ((length == -1 || left > 0)
                && (read_len = stream.read(buf, 0, (length == -1) ? buf.length : (int) Math.min(buf.length, left))) > -1) {
            md.update(buf, 0, read_len);
            left -= read_len;
        }
        return hexString(md.digest());
    }

    /** Sends one report to the report server on the calling thread; a failure is logged, never thrown. */
    public static void SingleReport(Map<String, String> data) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (query.length() > 0) query.append('&');
                // Keys and values are URL-encoded, and a null value becomes an empty one.
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            connection = (HttpURLConnection) new URL(report_address + "?" + query).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request and blocks up to the two 5 s timeouts.
            int rcode = connection.getResponseCode();
            if (rcode != HttpURLConnection.HTTP_OK)
                Log.e("ICliUtils", "report answered with code " + rcode);
        } catch (Exception e) {
            Log.e("ICliUtils", "failed to send report: " + e);
        } finally {
            // The connection is always disconnected, on success or failure.
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
