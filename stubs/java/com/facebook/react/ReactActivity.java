/*
 * Stand-in for React Native's ReactActivity (com.facebook.react:react-android is not served, and React Native is a
 * whole engine). A plain activity: onCreate sets a root view for the main component; no JavaScript runs.
 */
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

    /**
     * The name of the JavaScript component that the root view would render.
     */
    @Nullable
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        // Keeping the component name as content description is this stub's own; React Native's
        // activity does not.
        rootView.setContentDescription(getMainComponentName());
        setContentView(rootView);
    }
}
