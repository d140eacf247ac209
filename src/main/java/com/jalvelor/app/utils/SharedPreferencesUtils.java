/*
 * Static helpers that read and write one private preferences file, named by SP_NAME, which most
 * methods reach through the application singleton and the scene-map pair through a passed Context.
 * Simple values use typed getters with fixed defaults. Lists, scene settings and byte maps are
 * turned into JSON strings and parsed back: Gson for the string list, org.json for the rest.
 * Writes go through apply(), except deleteJsonData, which uses commit() to report success.
 * ClearAll wipes the whole file when the stored app version differs from the running one, then
 * records the new version.
 */
package com.jalvelor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvelor.app.bis.Jalvelor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences工具类
 * */
public class SharedPreferencesUtils {

    public static final String SP_NAME = "jalvelor";

    public static final String LANGUAGE = "language";
    /**
     * Key under which putList and getList keep the device list as one JSON array string.
     */
    public static final String DEVICESSLIST = "devicesList";
    public static String getString(String key){
        return Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key,null);
    }

    public static void putString(String key,String value){
        Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }

    public static boolean getBoolean(String key){
        return Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key,false);
    }

    public static void putBoolean(String key,boolean value){
        Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key,value).apply();
    }

    public static void putInt(String key, int value) {
        Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        // A missing key reads as -1, so a file with no saved version compares as -1 in ClearAll.
        return Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static void putList( List<String> devicesList) {
        SharedPreferences sp = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(devicesList);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DEVICESSLIST, json);
        editor.apply();
    }
    public static  List<String>  getList() {
        List<String> getList = new ArrayList<>();
        SharedPreferences sp = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String json = sp.getString(DEVICESSLIST, "");
        // An absent key returns null rather than an empty list, so callers must null-check; the
        // initial ArrayList is discarded either way.
        if (!json.equals("")) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
            // List<String> instead of a raw list.
            getList = gson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            return getList;
        }
        return null;
    }

    public static void ClearAll() {
        int versionCode = ViewUtil.getVersionCode();
        // Example: stored 3, running 4, so the file is cleared and 4 is saved; the next call finds
        // 4 equal to 4 and keeps everything.
        if(versionCode!=SharedPreferencesUtils.getInt("SaveAppVersion")){
            Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            // Runs after the clear so the version survives it; in the other order the clear would
            // erase the marker and every launch would wipe again.
            SharedPreferencesUtils.putInt("SaveAppVersion",versionCode);
        }
    }



    /**
     * 保存模式数据
     */
    public static void saveSceneData(
            String key,
            int DenoiseSwitch,
            int DenoiseLevel,
            int ReverbSwitch,
            int ReverbLevel,
            int VocalEffect
    ) {
        SharedPreferences prefs = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("DenoiseSwitch", DenoiseSwitch);
            jsonData.put("DenoiseLevel", DenoiseLevel);
            jsonData.put("ReverbSwitch", ReverbSwitch);
            jsonData.put("ReverbLevel", ReverbLevel);
            jsonData.put("VocalEffect", VocalEffect);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored under the caller's key, so getJsonData with the same key reads it back as an
        // object.
        prefs.edit().putString(key, jsonData.toString()).apply();
    }

    /**
     * 设置 JSON 数据
     */
    public static void setJsonData(String key, JSONObject json) {
        // A null key or object is silently ignored and nothing is written.
        if (key == null || json == null) return;
        SharedPreferences prefs = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, json.toString()).apply();
    }

    /**
     * 获取 JSON 数据
     */
    public static JSONObject getJsonData(String key) {
        SharedPreferences prefs = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(key, null);
        if (jsonStr != null) {
            try {
                // Malformed text prints a stack trace and falls through to null, the same result
                // as an absent key.
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 删除 JSON 数据（根据 key）
     * @return true 表示写入成功
     */
    public static boolean deleteJsonData(String key) {
        SharedPreferences prefs = Jalvelor.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously and returns whether it succeeded.
        return prefs.edit().remove(key).commit();
    }


    /**
     * 保存 Map<Integer, Byte> 到 SharedPreferences 中
     * @param context 上下文
     * @param map 要保存的 Map
     */
    public static void saveSceneMap(Context context, Map<Integer, Byte> map) {
        // Same file name as the singleton-based methods, so these entries share that store and are
        // removed by ClearAll.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // 将 Map 转换为 JSONObject
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<Integer, Byte> entry : map.entrySet()) {
                // JSON keys are strings, so Integer keys become decimal text, for example 5
                // becomes "5".
                jsonObject.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 保存到 SharedPreferences
        editor.putString("scene_map", jsonObject.toString());
        editor.apply();
    }

    /**
     * 从 SharedPreferences 中获取 Map<Integer, Byte>
     * @param context 上下文
     * @return 返回读取到的 Map
     */
    public static Map<Integer, Byte> getSceneMap(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String json = sp.getString("scene_map", null);
        Map<Integer, Byte> map = new HashMap<>();
        if (json != null) {
            try {
                // 将存储的 String 解析为 JSONObject
                JSONObject jsonObject = new JSONObject(json);
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Values came from Byte, so getInt and the cast round-trip exactly; for
                    // example, a stored -3 returns as (byte) -3.
                    byte value = (byte) jsonObject.getInt(key);
                    // parseInt reverses String.valueOf. A non-numeric key would throw
                    // NumberFormatException, which this catch does not cover.
                    map.put(Integer.parseInt(key), value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Never null; the map is empty when nothing is stored, and holds the entries read before a
        // parse error.
        return map;
    }
}
