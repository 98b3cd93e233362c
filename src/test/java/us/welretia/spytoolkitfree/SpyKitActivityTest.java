/*
 * Checks the launcher against a table of tools. The buttons must appear in table order with these
 * labels. Pressing each one must open its activity resumed, with the expected intent extras and a
 * known view in its layout. Each screen is paused, stopped and destroyed before the next row is
 * opened.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpyKitActivityTest {

    @Test
    public void eachButtonOpensItsToolWithItsExtrasAndLayout() {
        // Each row holds a label, the activity class expected, and a view id that must exist in
        // the opened layout; 0 means the content root must be a GLSurfaceView instead.
        Object[][] tools = {
            {"Flashlight", Flashlight.class, R.id.toggleButton},
            {"Screen Light", FlashlightNoLED.class, R.id.seekBar1},
            {"Burglar Alarm", BurglarAlarm.class, R.id.alarmButton},
            {"Countdown", Countdown.class, R.id.startButton},
            {"Diversion", DiversionCreator.class, R.id.radio3},
            {"Voice Disguiser", VoiceDisguiserActivity.class, R.id.seekBar1},
            {"Voice Recorder", VoiceRecordingActivity.class, R.id.lockScreen},
            {"Compass", Compass.class, 0},
        };
        SpyKitActivity launcher = Robolectric.setupActivity(SpyKitActivity.class);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The count is checked first, so the label loop below cannot pass while extra buttons go
        // unseen.
        assertEquals(tools.length, buttons.getChildCount());
        for (int i = 0; i < tools.length; i++) {
            assertEquals(tools[i][0], ((Button) buttons.getChildAt(i)).getText().toString());
        }
        for (Object[] tool : tools) {
            // FromLauncher presses the button with this label and checks which screen it starts.
            ActivityController<? extends Activity> controller =
                    FromLauncher.open((String) tool[0], ((Class<?>) tool[1]).asSubclass(Activity.class));
            Activity screen = controller.get();
            Intent started = screen.getIntent();
            // Only Countdown and the voice recorder must get a fromDiversion extra, and from the
            // launcher it must be false. The true default makes a missing or non-boolean value
            // fail.
            boolean readsExtras = tool[1] == Countdown.class || tool[1] == VoiceRecordingActivity.class;
            assertEquals(readsExtras, started.hasExtra("fromDiversion"));
            if (readsExtras) {
                assertFalse(started.getBooleanExtra("fromDiversion", true));
            }
            assertTrue(screen.isResumed());
            int id = (Integer) tool[2];
            if (id == 0) {
                assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);
            } else {
                assertNotNull(screen.findViewById(id));
            }
            controller.pause().stop().destroy();
        }
    }
}
