package com.alnevia.android.sdk;

/**
 * Interface to implement if you want to listen successful video completion using Floop component.
 */
public interface FloopAdsListener {
    /**
     * Method call each time ad is truly complete
     * @param completed - true: the player completed the video
     *                  - false: the player closed the video (the user did not see the whole video to the end)
     * @param rewarded - true: user watched an incentivised video and got rewarded for this ad (current setup of ad is of type incentivised)
     *                  - false: user watched a non-incentivised video or close the video before the end
     */
    void onVideoCompleted(boolean completed, boolean rewarded);

}
