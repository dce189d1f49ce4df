/*
 * Subclasses supply the fragment. onCreate sets the container layout and adds the fragment only
 * when the container holds none yet.
 */
package com.alnevia.android.sdk.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.alnevia.android.sdk.R;

/**
 * An activity that shows the single fragment made by createFragment().
 */
public abstract class SingleFragmentActivity extends Activity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getFragmentManager();
        // After a recreation the fragment manager restores the earlier fragment, and this check
        // keeps a second copy from being added.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
        }
    }
}
