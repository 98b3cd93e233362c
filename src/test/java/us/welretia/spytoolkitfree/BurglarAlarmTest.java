/*
 * Drives the burglar alarm through Robolectric, opening it from the launcher as a user would.
 * Sensors are faked through the shadow SensorManager, time moves only through Host.idle, and the
 * alarm's private countdownTimer and mediaPlayer fields are read by reflection. The tests check
 * arming, the 3-2-1 countdown, the siren, and which events may start a countdown. They also cover
 * the warning shown when no suitable sensor exists.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.welretia.spytoolkitfree.Host.idle;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BurglarAlarmTest {
    private SensorManager sensors;
    private Sensor proximity;
    private Sensor accelerometer;
    private BurglarAlarm alarm;

    @Before
    public void setUp() {
        // Lets the siren's data source be compared with Host.raw and makes every sound last one
        // second.
        Host.installMedia();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setName("Proximity sensor");
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accelerometer sensor");
    }

    /**
     * Sensors must be added before the alarm opens. With none, the screen shows its warning
     * instead, as the last test shows. idle(200) then runs the work the alarm posts at startup.
     */
    private void open(Sensor... present) {
        for (Sensor sensor : present) {
            shadowOf(sensors).addSensor(sensor);
        }
        alarm = FromLauncher.open("Burglar Alarm", BurglarAlarm.class).get();
        idle(200);
    }

    /**
     * Every event has timestamp 1 and goes to each listener registered for that sensor.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    private Button button() {
        return alarm.findViewById(R.id.alarmButton);
    }

    private String countdownText() {
        return ((TextView) alarm.findViewById(R.id.textView4)).getText().toString();
    }

    /**
     * Null means no countdown has been started. These field names must match BurglarAlarm's, or
     * the reflection lookup fails.
     */
    private Object countdown() {
        return ReflectionHelpers.getField(alarm, "countdownTimer");
    }

    private MediaPlayer siren() {
        return ReflectionHelpers.getField(alarm, "mediaPlayer");
    }

    private void arm() {
        button().performClick();
        // Advances 500 + 11 × 500 + 100 = 6100 ms of looper time, which these tests treat as long
        // enough for arming to finish.
        idle(500 + 11 * 500 + 100);
    }

    @Test
    public void armTriggerSirenAndDisarm() throws Exception {
        open(proximity, accelerometer);
        arm();
        assertEquals("TURN OFF", button().getText().toString());
        Animation fade = button().getAnimation();
        Transformation now = new Transformation();
        // Samples the button's animation at the current time. An ended fade with alpha 0 means the
        // button is invisible, yet it is still clicked later to turn the alarm off.
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), now);
        assertTrue(fade.hasEnded());
        assertEquals(0f, now.getAlpha(), 0f);
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.digitalClock1).getVisibility());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.textView2).getVisibility());

        // A proximity reading of 0 triggers the alarm. The loop then polls every 100 ms for 6 s
        // and keeps each new non-empty text, so the list holds exactly the digits that were shown.
        send(proximity, 0f);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            idle(100);
            String text = countdownText();
            if (!text.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
        }
        assertEquals(List.of("3", "2", "1"), shown);
        assertTrue(siren().isPlaying());
        assertTrue(siren().isLooping());
        // The siren is the first diversion sound, played through the music stream at that stream's
        // full volume.
        assertEquals(Host.raw("diversion0"), shadowOf(siren()).getDataSource());
        AudioManager audio = (AudioManager) alarm.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        button().performClick();
        assertFalse(siren().isPlaying());
        assertEquals("TURN ON!", button().getText().toString());
    }

    @Test
    public void onlyAJoltAKeyOrAProximityEventWhileArmedStartsOneCountdown() throws Exception {
        open(proximity, accelerometer);
        send(proximity, 0f);
        // Before arming, neither a near proximity reading nor a large acceleration starts a
        // countdown.
        send(accelerometer, 0f, 0f, 20f);
        assertNull(countdown());

        arm();
        // A vector of length 9.80665, which is standard gravity alone, does not count as a jolt.
        send(accelerometer, 0f, 0f, 9.80665f);
        assertNull(countdown());
        Thread.sleep(250); // one jolt counts once per 200 ms of the device's clock
        // The length is √(0² + 3² + 10²) ≈ 10.44, which counts as a jolt and starts the countdown.
        send(accelerometer, 0f, 3f, 10f);
        Object first = countdown();
        assertNotNull(first);
        // A proximity event and Volume Up while counting keep the same countdown object, and the
        // key is reported as handled.
        send(proximity, 0f);
        assertTrue(alarm.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertSame(first, countdown());

        // Once the siren plays, further proximity events and other keys still do not replace the
        // countdown.
        idle(6000);
        assertTrue(siren().isPlaying());
        send(proximity, 0f);
        alarm.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertSame(first, countdown());

        button().performClick();
        idle(1000);
        arm();
        // While armed, Back is swallowed instead of closing the screen, and the countdown is no
        // longer the first one.
        assertTrue(alarm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(alarm.isFinishing());
        assertNotSame(first, countdown());
    }

    @Test
    public void withoutASuitableSensorItWarnsAndHidesTheButton() {
        open();
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.textView3).getVisibility());
        assertEquals(View.GONE, button().getVisibility());
        // With no sensor, Back is not swallowed: it closes the screen.
        assertTrue(alarm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(alarm.isFinishing());
    }
}
