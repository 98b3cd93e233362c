/*
 * Opens a tool activity the way a user would: it clicks the launcher button with a given label and
 * builds the activity from the Intent the launcher then started. The activity's class must match
 * the expected one. follow does the same for an Intent another activity asked for. Both return a
 * controller that has already been set up.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a tool the way a user does: the launcher's button with that label. */
final class FromLauncher {

    static <T extends Activity> ActivityController<T> open(String label, Class<T> tool) {
        SpyKitActivity launcher = Robolectric.setupActivity(SpyKitActivity.class);
        // Takes the first child of the launcher's content root as the container of the buttons,
        // and casts every child in it to Button.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // A button is clicked only if its label matches exactly. If none matches, no Intent is
            // started, and the lookup that follows gets nothing to check.
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        // Building from the launcher's own Intent keeps any extras it added, such as
        // fromDiversion.
        return Robolectric.buildActivity(tool, intent).setup();
    }

    /** Starts what an activity asked for, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Intent intent, Class<T> tool) {
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tool, intent).setup();
    }
}
