/*
 * Tests Compass's renderer with no real GL by passing a dynamic-proxy GL10 that records every
 * call. Each recorded call is its method name followed by its arguments. The test compares frames
 * by the element counts passed to glDrawElements and by how often textures are created. A heading
 * event, taps and long presses then show how the drawing follows the sensor and the user's
 * gestures.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    /**
     * Shared by the proxy and the helpers. frame clears it, so onSurfaceChanged's calls are
     * counted before the first frame starts.
     */
    private final List<Object[]> calls = new ArrayList<>();

    /** A GL10 that records each call as its name followed by its arguments. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                if (args != null) {
                    call.addAll(Arrays.asList(args));
                }
                calls.add(call.toArray());
                Class<?> type = method.getReturnType();
                // GL methods that return int or boolean need a non-null value. Returning null for
                // them would fail when it is unboxed.
                return type == int.class ? 0 : type == boolean.class ? false : null;
            });

    private List<Object[]> frame(Compass compass) {
        calls.clear();
        compass.onDrawFrame(gl);
        // The copy keeps a returned frame unchanged when the next frame clears calls.
        return new ArrayList<>(calls);
    }

    private static List<Integer> drawCounts(List<Object[]> frame) {
        List<Integer> counts = new ArrayList<>();
        for (Object[] call : frame) {
            if (call[0].equals("glDrawElements")) {
                // Arguments start at index 1, so index 2 is glDrawElements' count argument, which
                // comes after its mode.
                counts.add((Integer) call[2]);
            }
        }
        return counts;
    }

    private static long count(List<Object[]> frame, String name) {
        return frame.stream().filter(call -> call[0].equals(name)).count();
    }

    @Test
    public void dialTurnsToTheHeadingAndFollowsTapsAndLongPresses() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        Compass compass = FromLauncher.open("Compass", Compass.class).get();
        View glView = ((ViewGroup) compass.findViewById(android.R.id.content)).getChildAt(0);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {123f, 0f, 0f}).setTimestamp(1).build());
        compass.onSurfaceChanged(gl, 480, 800);
        assertEquals(1, count(calls, "glViewport"));
        List<Object[]> first = frame(compass);
        boolean turned = first.stream().anyMatch(call -> call[0].equals("glRotatef")
                && Arrays.asList(call).subList(1, 5).equals(Arrays.asList(123f, 0f, 1f, 0f)));
        assertEquals(true, turned);
        // At level 0 one frame makes three draws, with 180, 17 and 90 elements.
        assertEquals(Arrays.asList(15 * 2 * 6, 17, 15 * 1 * 6), drawCounts(first));
        // The first frame creates the label texture once. Each Buffer handed to glTexImage2D, its
        // ninth argument, must start at position 0.
        assertEquals(1, count(first, "glGenTextures"));
        for (Object[] call : first) {
            if (call[0].equals("glTexImage2D")) {
                assertEquals(0, ((java.nio.Buffer) call[9]).position());
            }
        }

        glView.performLongClick();
        List<Object[]> second = frame(compass);
        // One long press moves to level 1, with 450, 27 and 450 elements. Changing the level does
        // not create a new texture.
        assertEquals(Arrays.asList(25 * 3 * 6, 27, 25 * 3 * 6), drawCounts(second));
        assertEquals(0, count(second, "glGenTextures"));

        glView.performClick();
        // A tap reverses the labels, and the next frame creates the texture again.
        assertEquals(1, count(frame(compass), "glGenTextures"));

        // Two more long presses go 1 → 2 → 0, bringing back the level-0 counts.
        glView.performLongClick();
        glView.performLongClick();
        assertEquals(Arrays.asList(15 * 2 * 6, 17, 15 * 1 * 6), drawCounts(frame(compass)));
    }
}
