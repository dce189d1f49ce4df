/*
 * Bridges Unity scripts to the SDK on Android. The constructor looks up
 * UnityPlayer.UnitySendMessage by reflection. Each public FPBridge call then makes a random event
 * ID, posts its work to the UI thread of the stored Activity and returns the ID at once. Results
 * arrive later through UnitySendMessage as "<eventID>.<argument>", so the Unity side can match
 * each reply to its call. FPBridgeStart must run first, since it stores the context that the other
 * UI calls cast to Activity; without it those calls throw NullPointerException.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class UnityBridge {
    static final String TAG = "FloopUnityBridge";

    /**
     * Shared instance, replaced by every constructor call, including direct calls to the public
     * constructor.
     */
    private static UnityBridge instance;
    /**
     * Stays null if the reflective lookup or the check call failed; UnitySendMessage then logs and
     * sends nothing.
     */
    private Method mUnitySendMessage;
    /**
     * Set only by FPBridgeStart. The UI calls cast it to Activity, so it must be an Activity.
     */
    private Context context;

    public UnityBridge() {
        Log.e(TAG, "Create");
        instance = this;
        Log.e(TAG, "setupUSM");
        setupUnitySendMessage();
    }

    public static UnityBridge instance() {
        // Creates the bridge on first use; the constructor already assigns instance itself, so
        // this assignment stores the same object.
        if (instance == null) {
            instance = new UnityBridge();
        }
        return instance;
    }

    private void setupUnitySendMessage() {

        Log.e(TAG, "setupUSM");

        // This ID only tags the check message below and is never returned.
        String eventID = FPBridgeGenEventID();

        try {

            // Look up UnityPlayer.UnitySendMessage through reflection
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            // Matches the static UnitySendMessage(String, String, String) signature: game object
            // name, method name and message.
            Class[] argTypes = new Class[] { String.class, String.class, String.class };
            Method m = c.getDeclaredMethod("UnitySendMessage", argTypes);

            // Lets invoke succeed even if the method is not public.
            m.setAccessible(true);

            // Call
            String eventData = eventID + ".success";
            // Sends one check message before storing the method, so if this call throws,
            // mUnitySendMessage stays null and later replies are dropped.
            m.invoke(null, "FloopSdk", "FireCheckMessageCompleted", eventData);

            mUnitySendMessage = m;

        } catch (ClassNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (NoSuchMethodException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (InvocationTargetException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        Log.e(TAG, "endTestUSM");

    }

    /**
     * Builds the message as the event ID, a dot and the argument, so ID X with argument "true"
     * gives "X.true", and a null argument leaves "X.". A UUID string holds only hex digits and
     * hyphens, so the first dot always separates the ID from the argument.
     */
    private void UnitySendMessage(String method, String eventID, String eventArg) {

        try {
            String eventData = eventID + ".";
            if (eventArg != null) {
                eventData += eventArg;
            }
            Log.e(TAG, "UnitySendMessage:" + method + " with eventData:" + eventData);

            if (mUnitySendMessage != null) {
                // The method is static, so the receiver is null; the first argument names the
                // Unity game object that receives the call.
                mUnitySendMessage.invoke(null, "FloopSdk", method, eventData);
            }
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (InvocationTargetException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    // PUBLIC API

    // FPBridgeStart

    public String FPBridgeStart(Context context, String appKey) {
        // Returns the event ID at once; the start result reaches Unity later as
        // FireStartCompleted.
        Log.e(TAG, "----- start - FPBridgeStart");
        final String eventID = FPBridgeGenEventID();

        Log.e(TAG, "start - setContext");
        // Every later UI call depends on this stored context.
        this.context = context;
        Log.e(TAG, "end - setContext");
        // The platform flavor is set on every start, before startWithAppKey runs.
        FPBridgeUpdatePlatform();

        // Forces the verbose log level on every start.
        FloopSDKManager.sharedInstance().setLogLevel(Log.VERBOSE);

        // Null and empty keys both become "", so the manager never receives null.
        final String key = (appKey == null || appKey.length() == 0) ? "" : appKey;

        // Catches a ClassCastException when context is not an Activity. runOnUiThread runs the
        // Runnable at once when already on the UI thread, so in that case errors from
        // startWithAppKey are caught here too; from another thread they surface on the UI thread
        // instead.
        try {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloopSDKManager.sharedInstance().startWithAppKey(context, key, new FloopSDKListener() {

                        @Override
                        public void onSuccessFloopClient() {
                            Log.e(TAG, "onSuccessFloopClient");

                            // Success and failure send the same message with the current status
                            // description, so Unity tells them apart by the status text, not by
                            // the message name.
                            UnitySendMessage("FireStartCompleted", eventID,
                                    FPBridgeCurrentStatusString());
                        }

                        @Override
                        public void onFailureFloopClient(int code, String message) {
                            Log.e(TAG, "onFailureFloopClient");

                            UnitySendMessage("FireStartCompleted", eventID,
                                    FPBridgeCurrentStatusString());
                        }

                        @Override
                        public void onInitializingFloopClient() {
                            // Initializing sends nothing to Unity; only success or failure
                            // completes the event.
                            Log.e(TAG, "onInitializingFloopClient");
                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        Log.e(TAG, "----- end - FPBridgeStart");

        return eventID;
    }

    // FPBridgeShowParentalGate

    public String FPBridgeShowParentalGate() {
        // Unlike FPBridgeStart, the cast and post are not wrapped in try, so a missing or
        // non-Activity context throws to the caller.
        Log.e(TAG, "FPBridgeShowParentalGate");
        final String eventID = FPBridgeGenEventID();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloopSDKManager.sharedInstance().showParentalGate(context, new ParentalGateListener() {
                    @Override
                    public void onSuccessAnswer() {
                        Log.e(TAG, "onSuccessAnswer");

                        // Only a correct answer sends "true". Failure and error both send "false",
                        // so Unity receives the same reply for either.
                        UnitySendMessage("FireShowParentalGateCompleted", eventID,
                                "true");
                    }

                    @Override
                    public void onFailureAnswer() {
                        Log.e(TAG, "onFailureAnswer");

                        UnitySendMessage("FireShowParentalGateCompleted", eventID,
                                "false");
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG, "onError");

                        UnitySendMessage("FireShowParentalGateCompleted", eventID,
                                "false");

                    }
                });
            }
        });
        return eventID;
    }

    // FPBridgeShowVideo

    public String FPBridgeShowVideo() {
        Log.d(TAG, "[sdk] FPBridgeShowVideo");

        final String eventID = FPBridgeGenEventID();

        ((Activity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FloopSDKManager.sharedInstance().showVideo(new FloopAdsListener() {
                    @Override
                    public void onVideoCompleted(boolean videoCompleted, boolean ctaClicked) {
                        // For a watched video with no tap, Unity receives
                        // "<eventID>.videoCompleted:true,ctaClicked:false".
                        String eventData = "videoCompleted:" + videoCompleted
                                + ",ctaClicked:" + ctaClicked;

                        UnitySendMessage("FireShowVideoCompleted", eventID, eventData);
                    }
                });
            }
        });

        return eventID;
    }

    // FPBridgeHasVideo

    public String FPBridgeHasVideo() {
        Log.d(TAG, "[sdk] FPBridgeHasVideo");

        final String eventID = FPBridgeGenEventID();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs on the UI thread, so the result is sent to Unity as "true" or
                // "false" rather than returned; the caller only gets the event ID.
                boolean hasVideo = FloopSDKManager.sharedInstance().hasVideo();
                UnitySendMessage("FireHasVideoCompleted", eventID,
                        FPBridgeBoolString(hasVideo));
            }
        });

        return eventID;
    }

    // FPBridgeSaveWebFeatureLauncherButtonToPath

    public String FPBridgeSaveWebFeatureLauncherButtonToPath(final String featureNameUtf8, final String featureIDUtf8, final String destPathUtf8) {
        Log.d(TAG, "FPBridgeSaveWebFeatureLauncherButtonToPath:" + featureNameUtf8 + " - "
                + featureIDUtf8 + " - " + destPathUtf8);

        final String eventID = FPBridgeGenEventID();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // An uninitialized SDK fails the event at once, without touching the feature
                // objects.
                if (FloopSDKManager.sharedInstance().floopSDKStatus().isNotInitialized()) {
                    UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "false");
                }
                else {
                    // Names are compared case-sensitively and must not be null; only
                    // "CrossPromotion" and "VideoGallery" are handled.
                    if (featureNameUtf8.equals("CrossPromotion")) {

                        // The group name is set on the shared group before the button is
                        // initialized and loaded. The listener's success or failure then completes
                        // the event.
                        CrossPromotionGroup.sharedInstance().setCrossPromotionGroupName(featureIDUtf8);

                        CrossPromotionGroupButton xpBtn = CrossPromotionGroupButton.sharedInstance();
                        xpBtn.init(context, featureIDUtf8, destPathUtf8, new GameEngineButtonListener() {

                            @Override
                            public void onSuccess() {
                                UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "true");
                            }

                            @Override
                            public void onFailure() {
                                UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "false");
                            }
                        });
                        // Loading starts only after init has received the context, ID, destination
                        // path and listener.
                        xpBtn.loadForGameEngine();
                    }
                    else if (featureNameUtf8.equals("VideoGallery")) {

                        // Same sequence as the cross promotion branch, using the shared video
                        // gallery objects.
                        VideoGallery.sharedInstance().setVideoGalleryID(featureIDUtf8);

                        VideoGalleryButton vgBtn = VideoGalleryButton.sharedInstance();
                        vgBtn.init(context, featureIDUtf8, destPathUtf8, new GameEngineButtonListener() {

                            @Override
                            public void onSuccess() {
                                UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "true");
                            }

                            @Override
                            public void onFailure() {
                                UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "false");
                            }
                        });
                        vgBtn.loadForGameEngine();
                    }
                    else {
                        Log.e(TAG, "FPBridgeSaveWebFeatureLauncherButtonToPath - featureName:" + featureNameUtf8);
                        // Unknown feature names still complete the event, with "false".
                        UnitySendMessage("FireSaveWebFeatureLauncherButtonToPathCompleted", eventID, "false");
                    }
                }
            }
        });

        return eventID;
    }

    // FPBridgeShowWebFeature

    public String FPBridgeShowWebFeature(final String featureNameUtf8, final String featureIDUtf8) {
        Log.e(TAG, "FPBridgeShowWebFeature:" + featureNameUtf8 + " - " + featureIDUtf8);

        final String eventID = FPBridgeGenEventID();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (featureNameUtf8.equals("CrossPromotion")) {

                    // The listener is registered before the activity starts. Only closing the web
                    // view replies to Unity: page start and finish are only logged, and a failure
                    // sends nothing.
                    CrossPromotionGroup.sharedInstance().setListener(new WebViewListener() {
                        @Override
                        public void onPageStartedWebView() {
                            Log.e(TAG, "onPageStartedWebView");
                        }

                        @Override
                        public void onPageFinishedWebView() {
                            Log.e(TAG, "onPageFinishedWebView");
                        }

                        @Override
                        public void onCloseWebView() {
                            Log.e(TAG, "onCloseWebView");

                            UnitySendMessage("FireShowWebFeatureCompleted", eventID, "completed");
                        }

                        @Override
                        public void onFailureWebView(String url, int status, String message) {

                        }
                    });

                    Intent i = new Intent(context, WebViewActivity.class);
                    i.putExtra("feature", WebViewFeaturesEnum.CrossPromotionGroup);
                    context.startActivity(i);
                }
                else if (featureNameUtf8.equals("VideoGallery")) {
                    VideoGallery.sharedInstance().setListener(new WebViewListener() {
                        @Override
                        public void onPageStartedWebView() {
                            Log.e(TAG, "onPageStartedWebView");
                        }

                        @Override
                        public void onPageFinishedWebView() {
                            Log.e(TAG, "onPageFinishedWebView");
                        }

                        @Override
                        public void onCloseWebView() {
                            Log.e(TAG, "onCloseWebView");

                            // Closing the gallery sends a fixed string instead of "completed".
                            UnitySendMessage("FireShowWebFeatureCompleted", eventID, "0123456789");
                        }

                        @Override
                        public void onFailureWebView(String url, int status, String message) {

                        }
                    });

                    Intent i = new Intent(context, WebViewActivity.class);
                    i.putExtra("feature", WebViewFeaturesEnum.VideoGallery);
                    context.startActivity(i);
                }
                else {
                    // Unsupported names only log. No completion is sent, so Unity never gets a
                    // reply for this event ID.
                    Log.e(TAG, "FPBridgeShowWebFeature - feature not implemented=" + featureNameUtf8);
                }
            }
        });

        return eventID;
    }

    // PRIVATE API

    // FPBridgeGenEventID

    private String FPBridgeGenEventID()
    {
        // A random UUID string of 36 hex digits and hyphens, so IDs from separate calls do not
        // collide in practice.
        return String.valueOf(UUID.randomUUID());
    }


    // FPBridgeCurrentStatusString

    private String FPBridgeCurrentStatusString() {
        // Shared by the start callbacks and FPBridgeCurrentStatus.
        return FloopSDKManager.sharedInstance().floopSDKStatus().statusDesc();
    }

    // FPBridgeBoolString

    private String FPBridgeBoolString(boolean success) {
        return success ? "true" : "false";
    }

    // FPBridgeCurrentStatus

    public String FPBridgeCurrentStatus() {
        // Returns synchronously, without an event ID or the UI thread, so it does not use the
        // stored context.
        return FPBridgeCurrentStatusString();
    }

    // FPBridgeVersion

    public String FPBridgeVersion() {
        // Synchronous like FPBridgeCurrentStatus; no event ID or stored context is involved.
        return FloopSDKManager.sharedInstance().getClientVersion();
    }

    private void FPBridgeUpdatePlatform() {
        // Called at each start, so the flavor is in place before startWithAppKey.
        FloopSDKManager.sharedInstance().setPlatformFlavor("unity");
    }

    /**
     * Shows a title and message in an AlertDialog built on the UI thread from the stored context.
     * Nothing is sent to Unity, and no event ID is returned.
     */
    void FPBridgeShowNativeDialog(final String titleUtf8, final String messageUtf8) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(messageUtf8).setTitle(titleUtf8);
                AlertDialog dialog = builder.create();
                // The listener does nothing, so tapping OK only dismisses the dialog.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog , int id) {

                            }
                        });
                dialog.show();
            }
        });
    }
}
