package com.alnevia.android.sdk;

import android.util.Log;

/**
 * Logger facility for Floop's SDK
 */
public class FloopSDKLogger {

    /**
     * These values match the android.util.Log priorities VERBOSE=2 through ASSERT=7. OFF=8 sits
     * above all of them.
     */
    private final int LOG_LEVEL_VERBOSE = 2;
    private final int LOG_LEVEL_DEBUG = 3;
    private final int LOG_LEVEL_ERROR = 6;
    private final int LOG_LEVEL_INFO = 4;
    private final int LOG_LEVEL_WARNING = 5;
    private final int LOG_LEVEL_ASSERT = 7;
    private final int LOG_LEVEL_OFF = 8;
    /**
     * Starts at OFF, so v, d, i, w and e log nothing until setLogLevel lowers it.
     */
    private int currentLogLevel = LOG_LEVEL_OFF;
    private static final String TAG = FloopSDKLogger.class.getSimpleName();
    private static FloopSDKLogger instance;

    /**
     * Log messages are suppressed by default
     * @return instance of the the logger
     */
    public static FloopSDKLogger sharedInstance()
    {
        if(instance == null) {
            instance = new FloopSDKLogger();
        }
        return instance;
    }

    /**
     * Ensure that the level is between VERBOSE and OFF (2 and 8)
     * @param logLevel set a specif log level from this list :
    	LOG_LEVEL_VERBOSE   = 2
    	LOG_LEVEL_DEBUG     = 3
    	LOG_LEVEL_INFO      = 4
    	LOG_LEVEL_WARNING   = 5
    	LOG_LEVEL_ERROR     = 6
    	LOG_LEVEL_ASSERT    = 7
    	LOG_LEVEL_OFF       = 8
     */
    public void setLogLevel(int logLevel) {
        // Values outside 2 to 8 are rejected with a direct Log.d that ignores the level, and the
        // current level is kept.
        if (logLevel < LOG_LEVEL_VERBOSE || logLevel > LOG_LEVEL_OFF) {
            Log.d(TAG, "setLogLevel wrong value=" + logLevel + "(2 to 8 only accepted value)");
        } else {
            currentLogLevel = logLevel;
        }
    }

    String getLogLevel() {
        try {
            // The level only changes through the range check in setLogLevel, so it is always 2 to
            // 8 and the exception branch is not reached.
            return logLevelDescription(currentLogLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String logLevelDescription(int logLevel) throws Exception {
        switch(logLevel) {
            case LOG_LEVEL_VERBOSE:
                return "LOG_LEVEL_VERBOSE";
            case LOG_LEVEL_DEBUG:
                return "LOG_LEVEL_DEBUG";
            case LOG_LEVEL_INFO:
                return "LOG_LEVEL_INFO";
            case LOG_LEVEL_WARNING:
                return "LOG_LEVEL_WARNING";
            case LOG_LEVEL_ERROR:
                return "LOG_LEVEL_ERROR";
            case LOG_LEVEL_ASSERT:
                return "LOG_LEVEL_ASSERT";
            case LOG_LEVEL_OFF:
                return "LOG_LEVEL_OFF";
            default:
                throw new Exception();
        }
    }

    /**
     * Provide a custom visibility to log messages
     * @param tag tag used for the class
     * @param msg the message you would like logged.
     */
    public void v(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_VERBOSE)) {
            Log.v(tag, "[Floop SDK] " + msg);
        }
    }

    /**
     * Provide a custom visibility to log messages
     * @param tag tag used for the class
     * @param msg the message you would like logged.
     */
    public void d(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_DEBUG)) {
            Log.d(tag, "[Floop SDK] " + msg);
        }
    }

    /**
     * Provide a custom visibility to log messages
     * @param tag tag used for the class
     * @param msg the message you would like logged.
     */
    public void i(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_INFO)) {
            Log.i(tag, "[Floop SDK] " + msg);
        }
    }

    /**
     * Provide a custom visibility to log messages
     * @param tag tag used for the class
     * @param msg the message you would like logged.
     */
    public void w(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_WARNING)) {
            Log.w(tag, msg);
        }
    }

    /**
     * Provide a custom visibility to log messages
     * @param tag tag used for the class
     * @param msg the message you would like logged.
     */
    public void e(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_ERROR)) {
            Log.e(tag, "[Floop SDK] " + msg);
        }
    }

    /**
     * Logs at debug whenever shouldLog is true, whatever the configured level.
     */
    void logIf(String tag, String msg, boolean shouldLog) {
        if (shouldLog) {
            Log.d(tag, "[Floop SDK] " + msg);
        }
    }

    /**
     * A message logs when its level is at or above the configured one. For example, level 4 lets
     * i, w and e through but drops v and d. OFF logs nothing.
     */
    private boolean isLoggable(int logLevel) {
        switch(currentLogLevel) {
            case LOG_LEVEL_OFF:
                return false;
            default:
                return logLevel >= currentLogLevel;
        }
    }
}
