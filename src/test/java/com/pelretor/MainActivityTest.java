/*
 * Launches MainActivity under Robolectric and checks two things: a splash dialog is showing, and
 * the activity's own content is already in place. Both are identified by the app's name string.
 */
package com.pelretor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplashOverReactRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so it has taken effect before the
        // checks.
        shadowOf(getMainLooper()).idle();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The launch screen is the first child of the dialog's content frame, and its first child
        // shows the name as text. The activity's root view carries the same name only as a content
        // description.
        ViewGroup launchScreen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("PelreTor", ((TextView) launchScreen.getChildAt(0)).getText().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("PelreTor", content.getChildAt(0).getContentDescription());
    }
}
