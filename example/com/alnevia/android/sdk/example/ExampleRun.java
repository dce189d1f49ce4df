package com.alnevia.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.WebService;

/**
 * Not a test: runs the example app under Robolectric against the stand-in web service for a few
 * seconds, then prints what the app logged. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        WebService server = new WebService(Integer.parseInt(System.getProperty("example.port", "8089"))).start();
        try {
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            app.get().logHasVideo();
            app.pause().stop().destroy();
        } finally {
            server.stop();
        }
        System.out.println("---- what the example app logged ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
    }
}
