package com.alnevia.android.sdk.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Reads a field of the host app's BuildConfig, found by the context's package name. Returns
     * null when the class or the field does not exist.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Each item is the JSON text of one object.
     */
    public static JSONArray arrayListOfStringToJsonArray(ArrayList list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(new JSONObject((String) item));
        }
        return array;
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }
}
