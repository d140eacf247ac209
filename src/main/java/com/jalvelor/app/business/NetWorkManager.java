/*
 * Fetches text from a fixed update endpoint. getHttpURLConnection sets up a POST connection with
 * 15-second connect and read timeouts. getVersion opens it, reads the body through
 * convertStreamToString when the status is 200, and closes the stream and connection in finally.
 * It returns null after an IOException or any other status.
 */
package com.jalvelor.app.business;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkManager {
    public static HttpURLConnection getHttpURLConnection() throws IOException {
        URL url = new URL("https://update.audio-vendor.example/upinfo_test.aspx?proj_name=pd400_android");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    public static String getVersion() {

        String res = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {

            conn = getHttpURLConnection();
            conn.connect();
            is = conn.getInputStream();
            // The status is read after getInputStream; for anything but 200, res stays null.
            int type = conn.getResponseCode();
            if (type == 200) {
                Log.e("AudioApp", "useHttp: " + type);
                res = convertStreamToString(is);
                Log.e("AudioApp", "result: " + res);

            }
        } catch (IOException e) {
            Log.e("AudioApp", "IOException: ", e);
            e.printStackTrace();
        } finally {
            // These closes run whether the read succeeded or threw, and each one is null-checked
            // because failure can happen before either object exists.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return res;
    }

    /**
     * Decodes with the platform default charset and appends "\n" after every line, so a non-empty
     * result always ends with a newline and any original line terminators become "\n". Returns
     * null on a read error.
     */
    public static String convertStreamToString(InputStream is) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
