/*
 * Stores JSON objects as private files in the app's internal storage and reads them back.
 * writeFile serializes a JSONObject into a named file, readFile returns that file's text, and get
 * parses the text and pulls out one string property. Errors are logged, not thrown, and reads that
 * fail return null.
 */
package com.alnevia.android.sdk.utils;

import android.content.Context;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    private final static String TAG = FileManager.class.getName();

    public static void writeFile(Context context, String fileName, JSONObject json) {
        FileOutputStream outputStream = null;

        try {
            // Without MODE_APPEND, MODE_PRIVATE replaces any existing content, so each write
            // stores only the latest object.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes() encodes with the platform default charset, while readFile decodes as
            // UTF-8.
            outputStream.write(json.toString().getBytes());
        } catch (IOException e) {
            logger().e(TAG, e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    logger().e(TAG, e.getMessage());
                }
            }
        }
    }

    public static String readFile(Context context, String fileName) {
        FileInputStream fis = null;

        try{

            fis = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line gets a newline, so the text ends with "\n" even if the file did not;
                // JSON parsing ignores this whitespace.
                sb.append(line).append("\n");
            }

            return sb.toString();

        } catch (FileNotFoundException notFoundEx) {
                // A missing file is an expected case, logged at info level, and leads to the null
                // return below.
                logger().i(TAG, "file not found - will be created | " + notFoundEx.getMessage());

        } catch (UnsupportedEncodingException e) {
                logger().e(TAG, e.getMessage());
        } catch (IOException e) {
            logger().e(TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger().e(TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    public static String get(Context context, String fileName, String prop) {
        String file = FileManager.readFile(context, fileName);
        if (file == null) {
            return null;
        }
        try {
            JSONObject jObject = new JSONObject(file);
            // A missing key throws JSONException, which gives null; the value must be a JSON
            // string for the cast to succeed.
            return (String)jObject.get(prop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void delete(Context context, String fileName) {
        // The boolean result is ignored, so deleting a missing file does nothing.
        context.deleteFile(fileName);
    }

    private static FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }

}
