/*
 * Runs a multiplication check as a parental gate. onCreateView draws two factors from 1 to 9,
 * shows the equation, and labels six buttons with the product plus five random values, shuffled.
 * onClick compares a tapped value with the stored product. A wrong value shows the error text and
 * relabels the buttons with new values for the same equation; the right one sets msg.what to 1 and
 * finishes the host activity. Every tap is tracked with a running try count, and onDestroy reports
 * the final msg.what and hands msg to the shared ParentalGate handler.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ParentalGateFragment extends Fragment {
    private static final String TAG = "ParentalGateActivity";

    /**
     * Product of the two factors. It is set once per onCreateView and kept through wrong taps, so
     * retries keep the same equation.
     */
    private int answer;
    /**
     * Starts at 1 so the first tracked tap reports try 1.
     */
    private int tryCount = 1;
    /**
     * Holds the correct product plus five random values. The same list is cleared and refilled, so
     * it must hold exactly six entries before the buttons are labelled.
     */
    private List<Integer> answers = new ArrayList<>();
    private Activity activity = null;

    /**
     * Obtained once. Its what field stays 0 unless a correct tap sets it to 1, and it is sent to
     * the handler in onDestroy.
     */
    private Message msg = Message.obtain();

    private TextView parentalGateShowQuestion;
    private TextView parentalGateShowError;

    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // 0 is the default outcome, kept if the gate is destroyed before a correct tap.
        msg.what = 0;
        Log.d(TAG, "msg.what="+msg.what);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_parental_gate, container, false);
        // Views are looked up first because the setup below writes the equation and labels into
        // them.
        parentalGateShowQuestion = (TextView) v.findViewById(R.id.parental_gate_show_equation);
        parentalGateShowError = (TextView) v.findViewById(R.id.parental_gate_result);

        button1 = (Button) v.findViewById(R.id.button1);
        button2 = (Button) v.findViewById(R.id.button2);
        button3 = (Button) v.findViewById(R.id.button3);
        button4 = (Button) v.findViewById(R.id.button4);
        button5 = (Button) v.findViewById(R.id.button5);
        button6 = (Button) v.findViewById(R.id.button6);

        setUpComputationForParentalGate();

        ParentalGate.sharedInstance().trackParentalGateEvent("show");

        return v;
    }

    /**
     * Tracking runs after the outcome is set. A correct tap is logged with success "1" before the
     * activity finishes; a wrong tap is logged with "0" after the buttons have been relabelled.
     */
    public void onClick(int userAnswer) {
        if (answer != userAnswer) {
            displayTryAgain();
            refreshLayoutOfAnswers();
            onAnswerTapped(userAnswer);
        } else {
            msg.what = 1;
            onAnswerTapped(userAnswer);
            closeParentalGate();
        }
    }

    private void setUpComputationForParentalGate() {
        // Order matters: the product must exist before it is added to the list, and the list must
        // be full before the buttons read indices 0 to 5.
        buildComputation();
        buildListOfPossibleAnswers();
        fillLayoutWithAnswers();
    }

    private void buildComputation() {
        // Factors run from 1 to 9, so the product runs from 1 to 81; for example 7 and 8 give 56
        // and the text "7 x 8 = ?".
        int firstFactor = randInt(1, 9);
        int secondFactor = randInt(1, 9);

        answer = firstFactor * secondFactor;
        setQuestionInLayout(firstFactor, secondFactor);
    }

    private void displayTryAgain() {
        parentalGateShowError.setVisibility(View.VISIBLE);
    }

    private void setQuestionInLayout(int firstFactor, int secondFactor) {
        String equation = "" + firstFactor + " x " + secondFactor + " = ?";
        parentalGateShowQuestion.setText(equation);
    }

    private List buildListOfPossibleAnswers() {
        // Appends to the existing list, so the list must be empty here; it starts empty, and
        // refreshLayoutOfAnswers clears it first.
        answers.add(answer);
        // listFill adds five values from 1 to 99 to the same list and returns it, giving six
        // entries such as [56, 12, 3, 87, 40, 9] before shuffling.
        answers = listFill(answers, 5, 1, 99);
        Collections.shuffle(answers);
        Log.d(TAG, "buildListOfPossibleAnswers="+Arrays.toString(answers.toArray()));
        return answers;
    }

    private void fillLayoutWithAnswers() {
        // Needs at least six entries; fewer would throw IndexOutOfBoundsException.
        button1.setText(""+answers.get(0));
        button2.setText(""+answers.get(1));
        button3.setText(""+answers.get(2));
        button4.setText(""+answers.get(3));
        button5.setText(""+answers.get(4));
        button6.setText(""+answers.get(5));
    }

    private void refreshLayoutOfAnswers() {
        // Clearing keeps the list at six entries. answer is not changed, so the shown equation
        // stays the same.
        answers.clear();
        buildListOfPossibleAnswers();
        fillLayoutWithAnswers();
        ParentalGate.sharedInstance().trackParentalGateEvent("updateQuestionAndAnswers");
    }

    private void closeParentalGate() {
        // Finishing the host activity destroys this fragment, which triggers the report and the
        // message in onDestroy.
        activity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HashMap params = new HashMap();
        // Reports "1" after a correct tap and "0" otherwise.
        params.put("success", ""+msg.what);
        ParentalGate.sharedInstance().trackParentalGateEvent("close", params);

        ParentalGate.sharedInstance()._handler.sendMessage(msg);
    }

    /**
     * Mutates and returns the given list; each of the length values is drawn independently from
     * min to max inclusive.
     */
    private List listFill(List<Integer> list, int length, int min, int max) {
        for (int i = 0; i < length; i++) {
            int nb = randInt(min, max);
            list.add(nb);
        }

        return list;
    }

    /**
     * For randInt(1, 9), nextInt(9) gives 0 to 8, and adding 1 gives 1 to 9.
     */
    private static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    private void onAnswerTapped(int userAnswer) {
        HashMap params = new HashMap();
        params.put("success", ""+msg.what);
        params.put("expectedAnswer", ""+answer);
        // Unlike the other values, selectedAnswer is put as an Integer rather than a string.
        params.put("selectedAnswer", userAnswer);
        params.put("tryCount", ""+tryCount);

        ParentalGate.sharedInstance().trackParentalGateEvent("onAnswerTapped", params);
        // Incremented after tracking, so the second tap reports tryCount "2".
        tryCount++;
    }
}
