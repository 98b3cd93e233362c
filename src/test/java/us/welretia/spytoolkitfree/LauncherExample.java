/*
 * Runs the launcher as a demo. It prints the app name and every launcher button's label, and
 * presses the button whose label matches the button system property. It then builds whatever
 * activity that press started and prints its view tree, indented two spaces a level.
 */
package us.welretia.spytoolkitfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not part of the test suite: starts the launcher, prints its buttons
 * and, given -Dbutton=label, presses that button and prints the views of the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void start() throws Exception {
        SpyKitActivity launcher = Robolectric.setupActivity(SpyKitActivity.class);
        // The launcher's buttons are the direct children of its layout root, which is the content
        // frame's first child; the cast inside the loop needs every child to be a TextView.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Without -Dbutton the label is empty, so no button with visible text is pressed.
        String label = System.getProperty("button", "");
        System.out.println(launcher.getString(R.string.app_name) + ":");
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            System.out.println("  [" + button.getText() + "]");
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
        // Null when no press started anything, and then only the button list is printed.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println(label + " opens " + screen.getClass().getSimpleName() + ":");
            print(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0), "  ");
        }
    }

    /**
     * Prints one line per view: simple class name, then #entryName if the view has an id, then the
     * quoted text for a TextView, then " (hidden)" for INVISIBLE or GONE. A ViewGroup's children
     * follow two spaces deeper.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
