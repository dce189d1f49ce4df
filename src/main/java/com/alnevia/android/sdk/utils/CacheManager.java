package com.alnevia.android.sdk.utils;

import android.content.Context;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;

import java.io.File;

/**
 * Tracks how much of the app's files directory holds files named with STORAGE_PREFIXE_FILENAME,
 * and compares that total with a cap fixed at construction time.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final String STORAGE_PREFIXE_FILENAME = "_FLOOP_VideoAds_";

    //Default upper bound of the video cache, capped by the free disk space when known
    private static final long FLOOP_CACHE_VIDEO_MAX_SIZE = 5552580;

    private long videoCacheSize;
    private long availableDiskSize;
    private long floopCacheVideoMaxSize;
    private Context context;
    public CacheManager(Context context) {
        this.context = context;
        this.initCache();
    }

    private void initCache() {
        File dirFiles = context.getFilesDir();

        logger().d(TAG, "context.getFilesDir()" + context.getFilesDir());

        // Only prefixed files count, including those in subdirectories; other app files are
        // ignored.
        videoCacheSize = folderSize(dirFiles);
        availableDiskSize = fileSystemFreeSize(dirFiles);

        logger().d(TAG,"---- videoCacheSize: " + videoCacheSize);
        logger().d(TAG,"---- availableDiskSize: " + availableDiskSize);

        //If the available disk space is unknown, fall back to the default max size
        if (availableDiskSize != 0) {
            // The cap is the smaller of the default and the free space, e.g. 3,000,000 bytes free
            // gives a cap of 3,000,000.
            floopCacheVideoMaxSize = FLOOP_CACHE_VIDEO_MAX_SIZE < availableDiskSize ? FLOOP_CACHE_VIDEO_MAX_SIZE : availableDiskSize;
        } else {
            floopCacheVideoMaxSize = FLOOP_CACHE_VIDEO_MAX_SIZE;
        }

        logger().d(TAG,"---- cache available for video: " + floopCacheVideoMaxSize);
    }

    /**
     * Calculates the size of the cached videos
     * @param f file to search video inside
     * @return total cache size taken by floop advertising videos
     */
    private long folderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += folderSize(file);
            }
        } else if (f.getName().startsWith(STORAGE_PREFIXE_FILENAME)) {
            size = f.length();
        }
        return size;
    }

    private long fileSystemFreeSize(File f) {
        long size = 0;

        // Takes the free space from the first entry that reports a nonzero value. It stays 0 for
        // an empty directory, which makes the default cap apply.
        for (File file : f.listFiles()) {
            size = file.getFreeSpace();
            if (size == 0) {
                continue;
            }
            break;
        }
        return size;
    }

    /**
     *
     * @return true if the total video cache is lower than the computed max cache size
     */
    public boolean isUnderMaxCacheSize() {
        // Both sizes are read once in the constructor and are not refreshed after freeDiskSpace. A
        // cache exactly at the cap counts as full.
        return this.floopCacheVideoMaxSize > videoCacheSize;
    }

    /**
     *
     * @param fileName name of the file in the app's files directory
     * @return true if the file exists at the passed location fileName
     */
    public boolean fileExistsAtPath(String fileName) {
        File file = context.getFileStreamPath(fileName);
        return file.exists();
    }


    public void freeDiskSpace() {
        final long SIZE_TO_REMOVED_FROM_CACHE = 7005160L;

        long  size = 0;
        File dirFiles = context.getFilesDir();

        for (File f :  dirFiles.listFiles()) {

            // The limit is checked before each file, so the last deletion can push the removed
            // total past 7005160 bytes. Only top-level files are scanned.
            if (SIZE_TO_REMOVED_FROM_CACHE < size) {
                return;
            }

            if (f.getName().startsWith(STORAGE_PREFIXE_FILENAME)) {
                long length = f.length();
                boolean res = this.context.deleteFile(f.getName());
                if (!res) {
                    logger().d(TAG, "error while deleting downloaded videos");
                } else {
                    logger().d(TAG, "file size going to be removed: " + length);
                    size += length;
                }
            }
        }

        logger().d(TAG, "size removed from cache: " + size);
    }

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
