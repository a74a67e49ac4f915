/*
 * Launches the main activity under Robolectric and prints what appears at start: whether a splash
 * dialog is showing, the texts inside it, and the content description of the activity's root view.
 * The texts helper flattens the dialog's view tree into one string for printing.
 */
package com.pelretor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: launches MainActivity under Robolectric and prints what it shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() {
        // setup() drives the activity through create, start and resume. Idling the main looper
        // then runs work posted during start-up, so a dialog shown from a posted task exists
        // before it is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        // getLatestDialog gives null when no dialog was ever shown, which is why both uses below
        // are guarded.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash dialog showing: " + (splash != null && splash.isShowing()));
        if (splash != null) {
            System.out.println("Splash shows: " + texts(splash.getWindow().getDecorView()));
        }
        // The first child of the content frame is the view the activity set as its content.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("React root view for component: " + root.getContentDescription());
    }

    /**
     * Walks the tree depth first and joins every TextView's text in quotes, e.g. a panel holding
     * labels Hi and Loading gives "Hi""Loading". A view that is neither a TextView nor a group
     * gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
