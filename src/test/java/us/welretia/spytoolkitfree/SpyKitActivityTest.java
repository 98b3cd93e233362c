package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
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
        assertEquals(tools.length, buttons.getChildCount());
        for (int i = 0; i < tools.length; i++) {
            Button button = (Button) buttons.getChildAt(i);
            assertEquals(tools[i][0], button.getText().toString());
            assertTrue(button.performClick());
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(((Class<?>) tools[i][1]).getName(), started.getComponent().getClassName());
            boolean readsExtras = tools[i][1] == Countdown.class || tools[i][1] == VoiceRecordingActivity.class;
            assertEquals(readsExtras, started.hasExtra("fromDiversion"));
            assertFalse(started.getBooleanExtra("fromDiversion", true) && readsExtras);

            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(((Class<?>) tools[i][1]).asSubclass(Activity.class), started).setup();
            Activity tool = controller.get();
            assertTrue(tool.isResumed());
            int id = (Integer) tools[i][2];
            View content = ((ViewGroup) tool.findViewById(android.R.id.content)).getChildAt(0);
            if (id == 0) {
                assertTrue(content instanceof GLSurfaceView);
            } else {
                assertNotNull(tool.findViewById(id));
            }
            controller.pause().stop().destroy();
        }
    }
}
