/*
 * Tests the parental gate under Robolectric, with the SDK started without an app key. openGate
 * asks the SDK to show the gate, checks that the next started activity is ParentalGateActivity and
 * builds that activity from the intent. button reads the "a x b = ?" equation, computes the
 * product and finds a button whose label does or does not equal it. The gate listener records each
 * outcome in answers, so each test checks the exact sequence of results after leaving the screen.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ParentalGateTest extends WebServiceTest {

    /**
     * The six answer buttons, read in this order by labels and by button.
     */
    private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6};

    private final List<String> answers = new ArrayList<>();
    private final ParentalGateListener gateListener = new ParentalGateListener() {
        @Override
        public void onSuccessAnswer() {
            answers.add("success");
        }

        @Override
        public void onFailureAnswer() {
            answers.add("failure");
        }

        @Override
        public void onError() {
            answers.add("error");
        }
    };

    @Before
    public void startWithoutAppKey() {
        // Before each test: an empty app key still reports success and leaves the status at
        // FloopSdkStatusInitializedWithNoAppKey.
        FloopSDKManager.sharedInstance().startWithAppKey(host, "", listener);

        assertEquals(FloopSDKStatusEnum.FloopSdkStatusInitializedWithNoAppKey, FloopSDKStatus.sharedInstance().status());
        assertEquals(List.of("success"), listener.calls);
    }

    private ActivityController<ParentalGateActivity> openGate() {
        FloopSDKManager.sharedInstance().showParentalGate(host, gateListener);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ParentalGateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ParentalGateActivity.class, intent).setup();
    }

    private static List<String> labels(Activity gate) {
        List<String> labels = new ArrayList<>();
        for (int id : BUTTONS) {
            labels.add(((Button) gate.findViewById(id)).getText().toString());
        }
        return labels;
    }

    private static Button button(Activity gate, boolean right) {
        // Only single-digit factors match; for example, "3 x 4 = ?" gives the answer "12".
        Matcher m = Pattern.compile("(\\d) x (\\d) = \\?").matcher(
                ((TextView) gate.findViewById(R.id.parental_gate_show_equation)).getText());
        assertTrue(m.matches());
        String answer = "" + Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
        for (int id : BUTTONS) {
            Button b = gate.findViewById(id);
            // Comparing the equality with right returns the first button labelled with the answer
            // when right is true, and the first other button when it is false.
            if (b.getText().toString().equals(answer) == right) {
                return b;
            }
        }
        throw new AssertionError("no " + (right ? "right" : "wrong") + " answer among " + labels(gate));
    }

    private static void leave(ActivityController<ParentalGateActivity> gate) {
        gate.pause().stop().destroy();
        // Idling the main looper lets work queued during teardown run before the test reads
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongAnswerAsksAgainAndRightAnswerPasses() {
        ActivityController<ParentalGateActivity> controller = openGate();
        ParentalGateActivity gate = controller.get();
        View tryAgain = gate.findViewById(R.id.parental_gate_result);
        assertNotEquals(View.VISIBLE, tryAgain.getVisibility());
        List<String> before = labels(gate);

        button(gate, false).performClick();

        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        // A wrong answer shows the try-again view and changes the labels, but reports nothing yet.
        assertNotEquals(before, labels(gate));
        assertTrue(answers.isEmpty());

        button(gate, true).performClick();

        assertTrue(gate.isFinishing());
        leave(controller);
        // After teardown, success has been reported exactly once.
        assertEquals(List.of("success"), answers);
    }

    @Test
    public void leavingWithoutAnswerFails() {
        leave(openGate());
        // Destroying the gate without an answer reports failure.
        assertEquals(List.of("failure"), answers);
    }

    @Test
    public void gateIsSkippedWhenTheAppDoesNotUseIt() throws Exception {
        // Restarts with an app key for which the gate is skipped, so no activity starts and
        // success is reported at once.
        TestSupport.resetSdk();
        startInitialized("ab-app-key");

        FloopSDKManager.sharedInstance().showParentalGate(host, gateListener);

        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(List.of("success"), answers);
    }
}
