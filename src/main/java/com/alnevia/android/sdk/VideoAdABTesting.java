/*
 * Holds the A/B testing settings parsed from a server response and runs the scheduler that decides
 * when a video ad may play. It has three checks: time since SDK start against the start delay,
 * time since the last viewed video against the video interval, and time since the last loop
 * against the loop interval. Each check passes when its setting is zero or when enough time has
 * passed, and isScheduled needs all three. The last-view and last-loop times are kept as JSON
 * files through FileManager; a missing or unreadable file counts as no earlier event. Each check
 * stores its result and elapsed time for getSchedulerState.
 */
package com.alnevia.android.sdk;

import android.content.Context;

import com.alnevia.android.sdk.utils.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B testing settings of video ads, including the scheduler that spaces video ads out
 * (start delay, interval between videos and loop interval).
 */
class VideoAdABTesting {

    /**
     * Debug
     */
    private final String TAG = "VideoAdABTesting";

    // ab testing info
    private final String AB_TESTING_ENABLED 		= "is_ab_testing_enabled";
    private final String SCHEDULER 					= "scheduler";
    private final String INTERACTION 				= "interaction";
    private final String SKIPPABLE_DURATION 		= "skippable_duration";
    private final String REPLAY_ENABLED				= "replay_enabled";

    // ab testing scheduler
    private final String SCHEDULER_VIDEO_INTERVAL   = "video_interval";
    private final String SCHEDULER_START_DELAY      = "start_delay";
    private final String SCHEDULER_LOOP_INTERVAL    = "loop_interval";
    /**
     * File name and JSON key for the time of the last viewed video, saved as a millisecond
     * timestamp string; setLastVideoView writes it and getTimeInMilliSinceLastVideoPlay reads it.
     */
    private static final String SCHEDULER_FILE_LAST_PLAY      = "__scheduler_last_play_video_timestamp";
    private static final String SCHEDULER_FILE_LAST_PLAY_PROPERTY     = "videoViewTimestamp";

    /**
     * File name and JSON key for the last loop time; setLastLoopView writes it and
     * getTimeInMilliSinceLastLoop reads it.
     */
    private static final String SCHEDULER_FILE_LOOP   = "__scheduler_last_loop_timestamp";
    private static final String SCHEDULER_FILE_LOOP_PROPERTY     = "lastVideoLoopTimestamp";

    private JSONObject scheduler = null;
    private String interaction;
    private String skippable_duration;
    private String replay_enabled;
    private boolean is_ab_testing_enabled = false;

    // values
    private long video_interval; // in milliseconds
    private long start_delay; // in milliseconds
    private long loop_interval; // in milliseconds

    /**
     * Results of each check's last run; getSchedulerState prints them without running the checks
     * again.
     */
    private boolean isVideoIntervalReady;
    private boolean isStartDelayReady;
    private boolean isLoopIntervalReady;

    // time elapsed beyond each constraint, in milliseconds
    private long timeElapsedSinceLastVideo;
    /**
     * Elapsed time minus the setting, so a positive value means the check passed; it is left
     * unchanged when a zero setting or a nonzero counter bypasses the check.
     */
    private long timeElapsedSinceStartSDK;
    private long timeElapsedSinceLastLoop;

    /**
     * Captured when the instance is created and used only for deleting files; the read and write
     * methods fetch the context from FloopSDKManager on every call.
     */
    private Context context = FloopSDKManager.sharedInstance().getContext();

    /**
     * Static Class attributes
     */
    private static VideoAdABTesting instance = null;

    static VideoAdABTesting sharedInstance(){
        if(instance == null){
            instance = new VideoAdABTesting();
        }
        return instance;
    }

    void setABTestingSettings(JSONObject response) throws JSONException {
        this.scheduler = response.getJSONObject(SCHEDULER);
        // Values arrive as strings of whole seconds and are stored in milliseconds, so "30"
        // becomes 30000. A missing scheduler throws before any field changes, and a non-numeric
        // value throws NumberFormatException.
        this.loop_interval = Integer.parseInt(this.scheduler.getString(SCHEDULER_LOOP_INTERVAL))*1000;
        this.video_interval = Integer.parseInt(this.scheduler.getString(SCHEDULER_VIDEO_INTERVAL))*1000;
        this.start_delay = Integer.parseInt(this.scheduler.getString(SCHEDULER_START_DELAY))*1000;

        this.interaction = response.getString(INTERACTION);
        // Only "skippable" has a duration; any other interaction gets "-1" and the
        // skippable_duration key is not read.
        if(!this.interaction.equals("skippable")) this.skippable_duration = "-1";
        else this.skippable_duration = response.getString(SKIPPABLE_DURATION);
        this.replay_enabled = response.getString(REPLAY_ENABLED);

        // Read last, so a missing flag throws after the fields above have already been replaced.
        this.is_ab_testing_enabled = response.getBoolean(AB_TESTING_ENABLED);

        StringBuilder debugValuesAB = new StringBuilder();
        debugValuesAB.append("[Debug-infos] VideoAdABTesting:");
        debugValuesAB.append("\n === AB TESTING VALUES ===");
        debugValuesAB.append("\n - interaction: ").append(this.interaction);
        debugValuesAB.append("\n - skippable_duration: ").append(this.skippable_duration);
        debugValuesAB.append("\n - replay_enabled: ").append(this.replay_enabled);
        debugValuesAB.append("\n - loop_interval: ").append(this.loop_interval);
        debugValuesAB.append("\n - video_interval: ").append(this.video_interval);
        debugValuesAB.append("\n - start_delay: ").append(this.start_delay);
        debugValuesAB.append("\n - scheduler: ").append(this.scheduler);

        logger().d(TAG, debugValuesAB.toString());
    }

    void resetABTestingSettings() {
        // delete data if AB testing (only AB testing)
        if(this.interaction != null) {
            this.scheduler = null;
            this.interaction = null;
            this.skippable_duration = null;
            this.replay_enabled = null;

            // Files to delete
            try {
                FileManager.delete(this.context, SCHEDULER_FILE_LAST_PLAY);
                FileManager.delete(this.context, SCHEDULER_FILE_LOOP);
            }catch (Exception e) {
                logger().d(TAG, "files was not found when trying to delete them.");
            }
        }
    }

    boolean startDelay() {
        // bypass start_delay
        if(getStartDelay() == 0) {
            isStartDelayReady = true;

        }else {
            // Example: a start delay of 30000 with 45000 reported since start leaves 15000 elapsed
            // and passes; at exactly 30000 it fails, because the test is strictly greater.
            long timestampSinceStart = FloopSDKManager.sharedInstance().getTimestampSinceStart();
            this.timeElapsedSinceStartSDK = timestampSinceStart - getStartDelay();
            isStartDelayReady = this.timeElapsedSinceStartSDK > 0;
        }

        return isStartDelayReady;
    }

    boolean videoInterval() {
        // bypass video_interval
        if(getVideoInterval() == 0) {
            isVideoIntervalReady = true;

        }else{
            long timestampLastVideoPlay = getTimeInMilliSinceLastVideoPlay();
            this.timeElapsedSinceLastVideo = timestampLastVideoPlay - getVideoInterval();
            // A result of 0 means there is no readable timestamp, which counts as ready, so the
            // first video is not held back. An interval of 60000 with a view 20000 ms ago gives
            // -40000, which is not ready.
            isVideoIntervalReady = timestampLastVideoPlay == 0 || this.timeElapsedSinceLastVideo > 0;
        }

        return isVideoIntervalReady;
    }

    boolean loopInterval() {
        // A nonzero download-url counter passes the loop check at once, without reading the loop
        // file.
        if(VideoAdDownloadUrl.sharedInstance().getCounter() != 0) {
            isLoopIntervalReady = true;

        } else {
            if(getLoopInterval() == 0) {
                isLoopIntervalReady = true;
            }else {
                long timestampLastLoop = getTimeInMilliSinceLastLoop();
                this.timeElapsedSinceLastLoop = timestampLastLoop - getLoopInterval();
                isLoopIntervalReady = timestampLastLoop == 0 || this.timeElapsedSinceLastLoop > 0;
            }
        }

        return isLoopIntervalReady;
    }

    long getTimeInMilliSinceLastVideoPlay(){
        try {
            long videoViewTimestamp = Long.parseLong(FileManager.get(FloopSDKManager.sharedInstance().getContext(), SCHEDULER_FILE_LAST_PLAY, SCHEDULER_FILE_LAST_PLAY_PROPERTY));
            // Any exception while reading or parsing returns 0, which the checks treat as no
            // earlier view.
            return System.currentTimeMillis() - videoViewTimestamp;
        }catch (Exception e) {
            return 0;
        }
    }

    long getTimeInMilliSinceLastLoop(){
        try {
            long lastVideoLoopTimestamp = Long.parseLong(FileManager.get(FloopSDKManager.sharedInstance().getContext(), SCHEDULER_FILE_LOOP, SCHEDULER_FILE_LOOP_PROPERTY));
            return System.currentTimeMillis() - lastVideoLoopTimestamp;
        }catch (Exception e) {
            return 0;
        }
    }

    void setLastVideoView(){
        JSONObject obj = new JSONObject();
        try {
            // Saved as a string, the form Long.parseLong in the reader expects.
            obj.put(SCHEDULER_FILE_LAST_PLAY_PROPERTY, String.valueOf(System.currentTimeMillis()));
            FileManager.writeFile(FloopSDKManager.sharedInstance().getContext(), SCHEDULER_FILE_LAST_PLAY, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void setLastLoopView(){
        JSONObject obj = new JSONObject();
        try {
            obj.put(SCHEDULER_FILE_LOOP_PROPERTY, String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileManager.writeFile(FloopSDKManager.sharedInstance().getContext(), SCHEDULER_FILE_LOOP, obj);
    }

    /**
     * Set only by setABTestingSettings and false until then, so VideoAd skips all scheduler logic
     * before that.
     */
    boolean isABTestingApp(){
        return this.is_ab_testing_enabled;
    }

    /**
     * Constraint scheduler
     * @return true if start delay, video interval and loop interval are all ready
     */
    boolean isScheduled() {
        // Stops at the first failing check, so later checks do not run and their flags keep their
        // earlier values.
        return this.startDelay()
                && this.videoInterval()
                && this.loopInterval();
    }

    String getSchedulerState() {
        String res = "";
        res += "(lazy evaluation)\n";
        // Settings print in milliseconds while elapsed times are divided by 1000, so 15000 shows
        // as 15 seconds.
        res += "\t * start delay="+isStartDelayReady+"(constraint="+this.start_delay +" | time elapsed="+(this.timeElapsedSinceStartSDK/1000)+ " seconds)\n";
        res += "\t * video interval="+isVideoIntervalReady+"(constraint="+this.video_interval +" | time elapsed="+(this.timeElapsedSinceLastVideo/1000)+ " seconds)\n";
        res += "\t * loop interval="+isLoopIntervalReady+"(constraint="+this.loop_interval +" | time elapsed="+(this.timeElapsedSinceLastLoop/1000)+ " seconds)";

        return res;
    }

    JSONObject getScheduler() {
        return this.scheduler;
    }
    String getInteraction() {
        return this.interaction;
    }

    String getSkippableDuration() {
        return this.skippable_duration;
    }

    String getReplayEnabled() {
        return this.replay_enabled;
    }

    long getVideoInterval() {
        return this.video_interval;
    }

    long getStartDelay() {
        return this.start_delay;
    }

    long getLoopInterval() {
        return this.loop_interval;
    }

    FloopSDKLogger logger() { return FloopSDKManager.sharedInstance().logger(); }
}
