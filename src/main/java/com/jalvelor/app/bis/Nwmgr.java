/*
 * Fetches version information from an update server over HTTP. getHttpURLConnection builds a POST
 * connection with 15-second connect and read timeouts. getVersion connects, reads the body of a
 * 200 response through convertStreamToString, and closes the stream and the connection in its
 * finally block. Any exception is logged and getVersion returns null.
 */
package com.jalvelor.app.bis;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
    网络管理器：从服务器获取版本信息
 */
public class Nwmgr {
    /**
     * Returns a connection that is not yet connected; the address first passes through
     * HttpUrlTools.server. getVersion calls connect() itself and writes no request body, even
     * though output is enabled.
     */
    public static HttpURLConnection getHttpURLConnection() throws IOException {
        URL url = new URL(HttpUrlTools.server("http://203.0.113.10/upinfo_test.aspx?proj_name=ExampleLink_Android"));
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setReadTimeout(15000);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        return httpURLConnection;
    }

    public static String getVersion() {
        String result = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = getHttpURLConnection();
            conn.connect();

            in = conn.getInputStream();
            // The input stream is opened before the status is read. HttpURLConnection throws there
            // for error statuses, so those end in the catch with result null, and any status other
            // than 200 that does not throw also leaves result null.
            int code = conn.getResponseCode();
            if (code == 200) {
                Log.e("Jalvelor", "useHttp: " + code);
                result = convertStreamToString(in);
                Log.e("Jalvelor", "result: " + result);
            }
        } catch (Exception e) {
            Log.e("Jalvelor", "IOException: ", e);
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Every line, including the last, gets a trailing "\n", so "a\r\nb" becomes "a\nb\n"; an empty
     * stream gives "". On a read error null is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            // Decodes with the platform default charset, because no charset is given.
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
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
