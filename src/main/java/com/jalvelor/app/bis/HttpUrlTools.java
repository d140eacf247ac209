/*
 * Talks to the app's update, catalogue and support servers and reports most results to the rest of
 * the app as broadcast intents rather than return values. Update files are fetched on new threads
 * by downLoad, saved in the app's files directory through createFile, and read back later with
 * readUpdateLocal, while GetLastVersion parses a version list and broadcasts its first entry.
 * SearchCatalogue first calls PostToken, stores the reply in the shared token field, then passes a
 * product id to GetProductInformationF, which reads that same field, so the two must run in that
 * order. One shared instance is reached through getInstance, and server lets a system property
 * redirect the download and version addresses.
 */
package com.jalvelor.app.bis;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.jalvelor.app.R;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUrlTools {
    /**
     * Raw reply of the last PostToken call, written by SearchCatalogue's worker thread and read by
     * GetProductInformationF; it is null when login failed or has not yet run.
     */
    private String token;
    public static final String InformationFileName = "JalvelorUpdataInformation.json";
    private static final String Website = "https://apps.example/WebService1.asmx/";
    public static final String UpdateInformationFileUrl = "http://203.0.113.10/dnfile_test.aspx?f_sn=96";
    /**
     * Each version and binary address below picks one of two strings from Jalvelor.isRelease,
     * fixed once when the class loads.
     */
    public static final String TX_VersionUrl = Jalvelor.isRelease ? "http://203.0.113.10/upinfo_test.aspx?proj_name=WaveT5_TX" : "http://203.0.113.10/upinfo_local_test.aspx?proj_name=WM650_TX";
    public static final String TX_BinFileUrl = Jalvelor.isRelease ? "https://firmware.example/upgrade/WM650UpdateBin/WM650-TX-OTA.bin" : "http://203.0.113.10/dnfile_local_test.aspx?f_sn=67";
    public static final String RX_TypeC_VersionUrl = Jalvelor.isRelease ? "http://203.0.113.10/upinfo_test.aspx?proj_name=WaveT5_TypeC_RX" : "http://203.0.113.10/upinfo_local_test.aspx?proj_name=WM650_TypeC_RX";
    public static final String RX_TypeC_BinFileUrl = Jalvelor.isRelease ? "https://firmware.example/upgrade/WM650UpdateBin/WM650-Type-C-RX-OTA.bin" : "http://203.0.113.10/dnfile_local_test.aspx?f_sn=65";
    public static final String RX_Camera_VersionUrl = Jalvelor.isRelease ? "http://203.0.113.10/upinfo_test.aspx?proj_name=WaveT5_Camera_RX" : "http://203.0.113.10/upinfo_local_test.aspx?proj_name=WM650_Camera_RX";
    public static final String RX_Camera_BinFileUrl = Jalvelor.isRelease ? "https://firmware.example/upgrade/WM650UpdateBin/WM650-Camera-RX-OTA.bin" : "http://203.0.113.10/dnfile_local_test.aspx?f_sn=66";
    public static final String RX_Lightning_VersionUrl = Jalvelor.isRelease ? "http://203.0.113.10/upinfo_test.aspx?proj_name=WaveT5_Lighting_RX" : "http://203.0.113.10/upinfo_local_test.aspx?proj_name=WM650_lighting_rx_ota";
    public static final String RX_Lightning_BinFileUrl = Jalvelor.isRelease ? "https://firmware.example/upgrade/WM650UpdateBin/WM650-Lighting-RX-OTA.bin" : "http://203.0.113.10/dnfile_local_test.aspx?f_sn=70";

    public static final String DGM20WHelpSupport_EN = "https://docs.example/docs/DGM20W-Mobile-User-Guide";
    public static final String DGM20WHelpSupport_CN = "https://docs-cn.example/docs/DGM20W-APP-shi-yong-bang-zhu";

    public static final String PD100WHelpSupport_EN = "https://docs.example/docs/PD100W-T1-Plus-Mobile-User-Guide#Configuration_1:";
    public static final String PD100WHelpSupport_CN = "https://docs-cn.example/docs/PD100W-T1-Plus-APP-shi-yong-bang-zhu";

    public static final String PD200WHelpSupport_EN = "https://update.example/Html/pd200w/user_manual.html";
    public static final String PD200WHelpSupport_CN = "https://docs-cn.example/docs/PD200W-T1-Plus-APP-shi-yong-bang-zhu-4fxX";

    public static final String T1PlusHelpSupport_EN = "https://update.example/Html/pd200w/user_manual.html";
    public static final String T1PlusHelpSupport_CN = "https://docs-cn.example/docs/PD200W-T1-Plus-APP-shi-yong-bang-zhu-4fxX";

    public static final String WM650HelpSupport_EN = "https://update.example/Html/WM650/WM650.html";
    public static final String WM650HelpSupport = "https://docs-cn.example/docs/Wave-T5-shou-ji-duan-APP-shi-yong-bang-zhu";

    public static final String WM622HelpSupport_EN = "https://update.example/Html/WM622/wave%20t1%20mini.html";
    public static final String WM622HelpSupport = "https://docs-cn.example/docs/Wave-T1-mini";

    public static final String WM621HelpSupport_EN = "https://update.example/Html/WM621/wave%20t1.html";
    public static final String WM621HelpSupport = "https://docs-cn.example/wireless/wa80c0e76fvet1";

    public static final String Dm40LiveHelpSupport_EN = "https://docs.example/docs/DM40-Live-Mobile-User-Guide";
    public static final String Dm40LiveHelpSupport_CN = "https://docs-cn.example/docs/DM40-Live-APP-shi-yong-bang-zhu";


    public static final String DiscordUrl = "https://chat.example/invite";

    /**
     * Follows the same isRelease switch as TX_VersionUrl.
     */
    public static final String proj_name = Jalvelor.isRelease ? "WaveT5_TX" : "WM650_TX";

    /**
     * downLoad compares its file name against this exact string to choose the _LOG variants of its
     * success and failure broadcasts.
     */
    public static final String UpdateLogfileName = "WM650_UpdateLog.json";
    public static final String UpdateLogFileUrl = "http://203.0.113.10/dnfile_test.aspx?f_sn=68";

    /**
     * Actions are broadcast through Jalvelor.getInstance(), so receivers must register for these
     * exact strings; of them, only the POST and DOWNLOAD actions are sent from this class.
     */
    public static final String ACTION_VERSION_SUCCESS = "com.android.version_success";
    public static final String ACTION_POST_SUCCESS = "com.android.post_success";
    public static final String ACTION_POST_INFORMATION = "com.android.post_information";
    public static final String ACTION_NETWORK_DISCONNECT = "com.android.network_disconnect";
    public static final String ACTION_NETWORK_CONNECT = "com.android.network_connect";
    public static final String ACTION_DOWNLOAD_SUCCEED = "com.android.download_succeed";
    public static final String ACTION_DOWNLOAD_SUCCEED_LOG = "com.android.download_succeed_log";
    public static final String ACTION_DOWNLOAD_FAILED = "com.android.download_failed";
    public static final String ACTION_DOWNLOAD_FAILED_LOG = "com.android.download_failed_Log";

    /**
     * Holder class: the JVM creates instance on the first getInstance call, once, even when
     * several threads call it together.
     */
    private static class NetworkInstance {
        public static final HttpUrlTools instance = new HttpUrlTools();
    }

    public static HttpUrlTools getInstance() {
        return NetworkInstance.instance;
    }

    /**
     * The server the app fetches from: the system property "jalvelor.server" (for example
     * http://127.0.0.1:8080) takes the place of the scheme and host of {@code url}; unset, the
     * address stays as written.
     */
    public static String server(String url) {
        String server = System.getProperty("jalvelor.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Fetches path on a new thread and writes the body to FileName in the files directory,
     * replacing any earlier copy; the call returns at once and the outcome arrives only as a
     * broadcast.
     */
    public void downLoad(final String path, final String FileName, final int UpdateStyle) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(server(path));
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Five seconds each for connecting and for every read; a longer stall throws
                    // and ends in the catch, which reports a failure.
                    httpURLConnection.setReadTimeout(5000);
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.setRequestMethod("GET");
                    // Any status other than 200 skips writing and falls through to the failure
                    // broadcast below.
                    if (httpURLConnection.getResponseCode() == 200) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        FileOutputStream fileOutputStream = null;
                        if (inputStream != null) {
                            File file = HttpUrlTools.this.createFile(FileName);
                            fileOutputStream = new FileOutputStream(file);
                            // Copies 1024 bytes at a time until read returns -1 at the end of the
                            // body.
                            byte[] bArr = new byte[1024];
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        Tools.loge("文件下载成功");
                        Intent intent;
                        // UpdateStyle -100 sends ACTION_POST_INFORMATION on success and no
                        // broadcast on failure; otherwise the update log name picks the _LOG
                        // action, and any other file carries UpdateStyle as an extra so the
                        // receiver can tell which download finished.
                        if (UpdateStyle == -100) {
                            intent = new Intent(ACTION_POST_INFORMATION);
                        } else if (FileName.equals(UpdateLogfileName)) {
                            intent = new Intent(ACTION_DOWNLOAD_SUCCEED_LOG);
                        } else {
                            intent = new Intent(ACTION_DOWNLOAD_SUCCEED);
                            intent.putExtra("UpdateStyle", UpdateStyle);
                        }
                        Jalvelor.getInstance().sendBroadcast(intent);
                        // Returning here skips the failure path; the finally block still
                        // disconnects.
                        return;
                    }
                    Tools.loge("文件下载失败");
                    if (UpdateStyle != -100) {
                        Intent intent2;
                        if (FileName.equals(UpdateLogfileName)) {
                            intent2 = new Intent(ACTION_DOWNLOAD_FAILED_LOG);
                        } else {
                            intent2 = new Intent(ACTION_DOWNLOAD_FAILED);
                        }
                        Jalvelor.getInstance().sendBroadcast(intent2);
                    }
                } catch (Exception e) {
                    // URL, connection, timeout and file errors all give the same failure broadcast
                    // as a non-200 reply, with the same -100 and log-name rules.
                    if (UpdateStyle != -100) {
                        Intent intent3;
                        if (FileName.equals(UpdateLogfileName)) {
                            intent3 = new Intent(ACTION_DOWNLOAD_FAILED_LOG);
                        } else {
                            intent3 = new Intent(ACTION_DOWNLOAD_FAILED);
                        }
                        Jalvelor.getInstance().sendBroadcast(intent3);
                    }
                    e.printStackTrace();
                } finally {
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Requests url on a new thread and expects a JSON array; only element 0 is read. A non-2xx
     * reply, an empty array or a missing key sends nothing, so a receiver waiting for
     * ACTION_POST_SUCCESS must allow for no answer.
     */
    public void GetLastVersion(final String url) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(server(url))
                            .build();
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        Tools.loge("GetLastVersion:=" + responseData);
                        JSONArray jsonArray = new JSONArray(responseData);
                        if (jsonArray.length() > 0) {
                            JSONObject firstObject = jsonArray.getJSONObject(0);
                            String f_ver = firstObject.getString("f_ver");
                            // The local f_sn holds the reply's proj_name field and is sent under
                            // the proj_name extra.
                            String f_sn = firstObject.getString("proj_name");
                            Intent intent = new Intent(ACTION_POST_SUCCESS);
                            intent.putExtra("f_ver", f_ver);
                            intent.putExtra("proj_name", f_sn);
                            Jalvelor.getInstance().sendBroadcast(intent);
                            Tools.loge("GetLastVersion:f_ver=" + f_ver + "--" + "proj_name=" + f_sn);
                        }
                    } else {
                        Tools.loge("GetLastVersion:isFailed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocking login POST, so it must run off the main thread, as SearchCatalogue does. Returns
     * the raw body on a 2xx reply and null on any other status or exception. The address is not
     * passed through server, so the property does not redirect it.
     */
    public String PostToken() {
        String url = Website + "UserLogin";
        String postData = "user_name=YOUR_USER_NAME&user_password=YOUR_PASSWORD";
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(postData, MediaType.parse("application/x-www-form-urlencoded"));
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String responseData = response.body().string();
                Tools.loge("PostToken:isSuccessful");
                return responseData;
            } else {
                Tools.loge("PostToken:isFailed");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * contextStr is posted as an already form-encoded body, unchanged, so the caller must encode
     * it. Results appear only in the log; nothing is broadcast or returned.
     */
    public void SearchCatalogue(String contextStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Replaces the shared token before GetProductInformationF reads it later on this
                // same thread.
                token = PostToken();
                if (token == null) {
                    Tools.loge("SearchCatalogue:token.isEmpty()");
                    return;
                }

                String url = Website + "SearchCatalogue";
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    // The reply may be a quoted JSON string; removing every double quote turns
                    // "abc" into abc for the Bearer header.
                    String cleanToken = token.replace("\"", "");
                    RequestBody requestBody = RequestBody.create(contextStr, MediaType.parse("application/x-www-form-urlencoded"));
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Bearer " + cleanToken)
                            .post(requestBody)
                            .build();
                    Response response = okHttpClient.newCall(request).execute();

                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseData);

                        // Only a reply holding a Table key counts; the first row's product_id
                        // builds the next body, so product_id 42 gives product_id=42&identifier=1.
                        if (jsonResponse.has("Table")) {
                            Tools.loge("SearchCatalogue:responseData = " + responseData);
                            JSONArray dataArray = jsonResponse.getJSONArray("Table");
                            if (dataArray.length() > 0) {
                                JSONObject firstObject = dataArray.getJSONObject(0);
                                String product_id = firstObject.getString("product_id");
                                Tools.loge("product_id = " + product_id);
                                String Body = "product_id=" + product_id + "&identifier=1";
                                // Runs synchronously on this worker thread, reusing the token just
                                // fetched; its boolean result is not used here.
                                GetProductInformationF(contextStr, Body);
                            }
                        } else {
                            Tools.loge("SearchCatalogue:catalogue_id = null");
                        }
                    } else {
                        Tools.loge("SearchCatalogue:isFailed=" + response.code());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocking; returns true only for a 2xx reply whose JSON has a non-empty Table array. A null
     * token returns false before any request is made, and a non-2xx status, a missing Table or any
     * exception also gives false.
     */
    public boolean GetProductInformationF(String contextStr, String Body) {
        if (token == null) {
            Tools.loge("GetProductInformationF:token.isEmpty()");
            return false;
        }

        String url = Website + "GetProductInformation";
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            String cleanToken = token.replace("\"", ""); // 去除引号
            RequestBody requestBody = RequestBody.create(Body, MediaType.parse("application/x-www-form-urlencoded"));
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + cleanToken)
                    .post(requestBody)
                    .build();
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseData = response.body().string();
                JSONObject jsonResponse = new JSONObject(responseData);

                if (jsonResponse.has("Table")) {
                    Tools.loge("GetProductInformationF:responseData = " + responseData);
                    JSONArray dataArray = jsonResponse.getJSONArray("Table");
                    if (dataArray.length() > 0) {
                        dataArray.getJSONObject(0);
                        return true;
                    }
                } else {
                    Tools.loge("GetProductInformationF:catalogue_id = null");
                }
            } else {
                Tools.loge("GetProductInformationF:isFailed=" + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes sure the files directory exists and returns a File inside it without creating the file
     * itself; downLoad's FileOutputStream creates or truncates it.
     */
    public File createFile(String fileName) {
        String path = Jalvelor.getInstance().getFilesDir().getAbsolutePath() + "/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File result = new File(path, fileName);
        return result;
    }

    /**
     * True only when an active network both offers internet and has been validated by the system,
     * so a link stuck behind a captive portal, which lacks VALIDATED, counts as offline.
     * getActiveNetwork needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isConnectedAvailableNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network nw = cm.getActiveNetwork();
        if(nw == null) return false;
        NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
        return actNw != null && (
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    /**
     * Reads the whole named file from the files directory as one string; returns null when the
     * file is missing or reading fails, so callers must test for null.
     */
    public static String readUpdateLocal(String fileName) {
        String result = null;
        try {
            String filePath = Jalvelor.getInstance().getFilesDir().getAbsolutePath() + "/" + fileName;
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                // openFileInput resolves the same name relative to the files directory, and
                // try-with-resources closes the stream even when a read throws.
                try (FileInputStream inputStream = Jalvelor.getInstance().openFileInput(fileName)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[64];          // 创建 字节类型 容器
                    int length = 0;
                    while ((length = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, length);
                    }

                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    result = byteArrayOutputStream.toString();
                }
                Tools.loge("readBinFile:jsonData Success");
            } else {
                Tools.loge("readBinFile:file.exists()?");
            }
        } catch (IOException e) {
            Tools.loge("readBinFile fail");
            e.printStackTrace();
        }
        return result;
    }

    public void jumpToUserService() {
        // getLanguage returns only the language code, so zh_CN and zh_TW both take the first
        // branch.
        boolean language = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");
        if (language) {
            // A saved ServiceUrl preference takes precedence over the built-in chat address; null
            // falls back to it.
            String kfid = SharedPreferencesUtils.getString("ServiceUrl");
            // A new API object is created against the current top activity on each call.
            IWXAPI api = WXAPIFactory.createWXAPI(Jalvelor.getInstance().getTopActivity(), "YOUR_WECHAT_APP_ID");
            int wxAppSupportAPI = api.getWXAppSupportAPI();
            // minimum WeChat API level for the customer service chat
            if (wxAppSupportAPI >= 671090490) {
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                req.corpId = "YOUR_CORP_ID";//企业ID
                req.url = kfid != null ? kfid : "https://work.weixin.qq.com/kfid/YOUR_KFID";//客服URL
                api.sendReq(req);
                Tools.logd("微信App启动---");
            } else {
                // An installed WeChat below the required level gets the service_tips message
                // instead of a chat.
                Tools.makeText(R.string.service_tips);
            }
        } else {
            // Every language other than zh opens DiscordUrl in the app's web view.
            Jalvelor.getInstance().jumpToWebview(DiscordUrl);
        }
    }
}
