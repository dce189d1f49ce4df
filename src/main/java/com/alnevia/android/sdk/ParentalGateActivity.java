/*
 * Hosts a ParentalGateFragment in a single-fragment activity and passes button taps on to it as
 * numeric answers.
 */
package com.alnevia.android.sdk;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.alnevia.android.sdk.utils.SingleFragmentActivity;

public class ParentalGateActivity extends SingleFragmentActivity {

    private static final String TAG = "ParentalGateActivity.";

    private ParentalGateFragment fragment;

    @Override
    protected Fragment createFragment() {
        return new ParentalGateFragment();
    }

    /**
     * Each button wired to this handler must show an integer label, because parseInt throws on any
     * other text. The parsed answer goes to the fragment found in the container.
     */
    public void onClick(View v) {

        Button b = (Button)v;
        String selectedAnswer =  b.getText().toString();
        int answer = Integer.parseInt(selectedAnswer);

        fragment = (ParentalGateFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
        fragment.onClick(answer);
    }
}
