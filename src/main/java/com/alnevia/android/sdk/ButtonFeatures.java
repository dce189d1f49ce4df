/*
 * Fetches a launcher image and either shows it on an ImageButton or writes it to a PNG file,
 * reporting the outcome to a feature status listener and to analytics. One init overload sets the
 * target, a button or a file path, and the setUp methods supply the resource path, funnel name and
 * web view feature before loading. load reuses a bitmap this object already holds, otherwise
 * downloads one, and makes the button open WebViewActivity. loadForGameEngine always downloads.
 * After an image is processed successfully, the listener given at load time is removed from the
 * SDK manager.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

public class ButtonFeatures {

    private static final String TAG = "ButtonFeatures";

    /**
     * Prefers PNG, then any image, then anything else; JSON is also listed.
     */
    private static final String HTTP_ACCEPT_HEADER = "image/png, image/*;q=0.8,*/*;q=0.5, application/json";

    private String analyticsFunnelName;

    private FloopSDKFeatureStatusListener status;
    private FloopSDKApiManager api;
    private String resourcePath;
    private String saveIconToPath;
    private ImageButton launcherBtn;
    private FloopSDKListener listener;
    /**
     * Last decoded bitmap. Once it is set, later load calls on this object take the cache path,
     * while a failed decode leaves it null.
     */
    private Bitmap bmp;
    private WebViewFeaturesEnum webViewFeaturesEnum;
    private Context context;

    ButtonFeatures(FloopSDKFeatureStatusListener status) {
        this.status = status;
        this.api = FloopSDKApiManager.sharedInstance();
    }

    /**
     * Path mode: launcherBtn stays as it was, and onFinishProcessImage writes to saveIconToPath
     * only when launcherBtn is null.
     */
    void init(Context context, String path){
        this.context = context;
        this.saveIconToPath = path;
    }

    /**
     * Button mode: load and setBtn need this button, because the cache path and the click listener
     * use it directly.
     */
    void init(Context context, ImageButton btn){
        this.context = context;
        this.launcherBtn = btn;
    }

    void setUpResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    void setUpAnalyticsFunnelName(String funnelName) {
        this.analyticsFunnelName = funnelName;
    }

    void setUpWebViewFeaturesEnum(WebViewFeaturesEnum features) {
        this.webViewFeaturesEnum = features;
    }


    // === Normal Flow

    void load(FloopSDKListener listener)
    {
        // -- Display button (from cache or remote)
        setBtn();
        // -- setOnButton Click
        setEventListener();
        // -- set listener (for remove from queue)
        this.listener = listener;
    }

    // === Game Engine Flow

    void loadForGameEngine(FloopSDKListener listener)
    {
        // The listener is assigned after the request starts; the response is handled later on a
        // posted Runnable.
        loadFromRemote();
        this.listener = listener;
    }

    // === Private Methods

    private void setBtn() {
        // The cache path reports success without removing the listener, unlike the remote path.
        if (bmp == null) {
            // -- load via fetch and show
            loadFromRemote();
        } else {
            loadFromCache();
        }
    }

    private void loadFromCache() {
        launcherBtn.setImageBitmap(bmp);
        status.onSuccessFeature();
        analyticsManager().trackSdkEvent("Button.init.cache", analyticsFunnelName);
        analyticsManager().trackSdkEvent("Button.show", analyticsFunnelName);
    }

    private void loadFromRemote() {
        analyticsManager().trackSdkEvent("Button.init.remote", analyticsFunnelName);
        // resourcePath is passed to get as given; it must be set before this call.
        Header[] headers = api.prepareHttpHeaders(getRequestHeaders());
        this.api.get(null, resourcePath, headers, null, getBinaryResponseHandler());
    }

    private void setEventListener() {
        launcherBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click opens WebViewActivity with the feature enum in the "feature" extra;
                // context must be set by init.
                Intent i = new Intent(ButtonFeatures.this.context, WebViewActivity.class);
                i.putExtra("feature", webViewFeaturesEnum);
                context.startActivity(i);
            }
        });
    }

    private Map<String,String> getRequestHeaders() {
        // Overrides any Accept entry with the image-first value above.
        Map<String, String> headers = api.getRequestHeaders();
        headers.put("Accept", HTTP_ACCEPT_HEADER);
        return headers;
    }

    private ResponseHandlerInterface getBinaryResponseHandler() {

        // BinaryHttpResponseHandler sends responses with content types outside this list to
        // onFailure.
        String[] types = new String[] { "image/png","image/jpeg","image/gif","image/tiff", "application/json"};

        return new BinaryHttpResponseHandler( types ) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                FloopSDKApiManager.debugHeaders(headers);
                logger().i(TAG,"sync ButtonFeatures= "+ webViewFeaturesEnum +" success - response statusCode= " + statusCode + " /// detail= " + binaryData);
                // decodeByteArray returns null when the bytes are not a decodable image, such as a
                // JSON body, and the feature then fails.
                bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                //  Put the image on the button or save it
                // new Handler() binds to the looper of the thread running onSuccess, so the image
                // is handled on that thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishProcessImage(bmp);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
                // On failure the feature fails and the listener stays registered with the SDK
                // manager.
                FloopSDKApiManager.debugHeaders(headers);
                logger().e(TAG,"sync ButtonFeatures= "+ webViewFeaturesEnum +" failed - response statusCode= " + statusCode + " error="+ error);
                analyticsManager().trackSdkEvent("Button.init.failed", analyticsFunnelName);
                status.onFailureFeature();
            }
        };
    }

    // === callbacks ===
    private void onFinishProcessImage(Bitmap img) {
        // With a button the image is displayed. Otherwise it is written as PNG, which is lossless,
        // so the quality value 100 has no effect. No image, or a file not written, is a failure.
        boolean processed = img != null;
        // In button mode, a null image clears the button, and processed stays false, so the
        // feature fails.
        if (launcherBtn != null)
            launcherBtn.setImageBitmap(img);
        else if (processed) {
            // === Save to file
            logger().e(TAG, "inside button response to saved in file");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(saveIconToPath);
                // compress returns false if the bitmap could not be written, which counts as a
                // failure.
                processed = img.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                processed = false;
            } finally {
                // Closing happens on every path. A close error is printed but does not change
                // processed.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!processed) {
            analyticsManager().trackSdkEvent("Button.init.failed", analyticsFunnelName);
            status.onFailureFeature();
            return;
        }
        // The success event and the status callback come before the listener is removed.
        analyticsManager().trackSdkEvent("Button.show", analyticsFunnelName);
        status.onSuccessFeature();
        // # Remove from queue
        floopSDKManager().removeListener(listener);
    }


    private FloopSDKManager floopSDKManager(){
        return FloopSDKManager.sharedInstance();
    }

    private AnalyticsManager analyticsManager() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private static FloopSDKLogger logger(){
        return FloopSDKManager.sharedInstance().logger();
    }

}
