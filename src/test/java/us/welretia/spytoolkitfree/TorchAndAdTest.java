/*
 * Exercises the flashlight, the screen light and the full-screen ad. The flashlight tests press
 * the real toggle and read the activity's private camera field to check flash mode, preview and
 * release. A Camera shadow that refuses to open checks the fallback to the screen light. The
 * screen-light tests check its lit state and its brightness bar against the system setting. The ad
 * tests pair each ad image with its store page and check what closing does.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorchAndAdTest {

    /** The host with no usable camera: opening it fails. */
    @Implements(Camera.class)
    public static class NoCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void flashlightTurnsTheFlashToTorchAndBackAndReleasesTheCamera() {
        Flashlight torch = FromLauncher.open("Flashlight", Flashlight.class).get();
        View toggle = torch.findViewById(R.id.toggleButton);
        View root = torch.findViewById(R.id.relativeLayout1);

        toggle.performClick();
        // Read by reflection from the activity's private field; the same Camera object is checked
        // again after the second click, once the field is cleared.
        Camera camera = ReflectionHelpers.getField(torch, "camera");
        assertEquals("torch", camera.getParameters().get("flash-mode"));
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(root.getKeepScreenOn());

        // The second click must turn the flash off, stop the preview, release the camera, null the
        // field and let the screen sleep.
        toggle.performClick();
        assertEquals("off", camera.getParameters().get("flash-mode"));
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getField(torch, "camera"));
        assertFalse(root.getKeepScreenOn());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraTheScreenLightOpensLit() {
        Flashlight torch = FromLauncher.open("Flashlight", Flashlight.class).get();
        torch.findViewById(R.id.toggleButton).performClick();
        // With no camera, the toggle starts the screen light instead, flagged with fromLED so that
        // it opens already lit.
        Intent intent = shadowOf(torch).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("fromLED", false));

        FlashlightNoLED light = FromLauncher.follow(intent, FlashlightNoLED.class).get();
        assertLit(light, true);
    }

    @Test
    public void screenLightTogglesWhiteAndHidesMoreApps() {
        FlashlightNoLED light = FromLauncher.open("Screen Light", FlashlightNoLED.class).get();
        assertLit(light, false);
        light.findViewById(R.id.toggleButton).performClick();
        assertLit(light, true);
        light.findViewById(R.id.toggleButton).performClick();
        assertLit(light, false);

        light.findViewById(R.id.button1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(light).getNextStartedActivity().getAction());
    }

    /**
     * Lit means a plain white ColorDrawable background, the screen kept on and the more-apps
     * button hidden; unlit is the reverse of all three, so any mix of them fails.
     */
    private static void assertLit(FlashlightNoLED light, boolean lit) {
        View root = light.findViewById(R.id.relativeLayout1);
        boolean white = root.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) root.getBackground()).getColor() == Color.WHITE;
        assertEquals(lit, white);
        assertEquals(lit, root.getKeepScreenOn());
        assertEquals(lit ? View.INVISIBLE : View.VISIBLE, light.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void brightnessBarHasAFloorAndIsWrittenBackOnPause() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Seeds the system brightness so the bar's starting position can be compared with it.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<FlashlightNoLED> controller = FromLauncher.open("Screen Light", FlashlightNoLED.class);
        FlashlightNoLED light = controller.get();
        SeekBar bar = light.findViewById(R.id.seekBar1);
        assertEquals(100, bar.getProgress());

        // Moving the bar alone writes nothing; the setting changes only when tracking stops.
        bar.setProgress(5);
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        // A release at 5 is raised to the floor of 20. That value is written to the setting and
        // applied to the window as 20/255, about 0.078.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(20, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(20 / 255f, light.getWindow().getAttributes().screenBrightness, 1e-6);

        bar.setProgress(200);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        // Pausing restores the brightness found on opening, 100 here, not the last bar value of
        // 200.
        controller.pause();
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    /**
     * The test passes only if the final read throws. With no brightness setting seeded, the bar is
     * hidden, and neither the end of tracking nor the pause may create the setting.
     */
    @Test(expected = Settings.SettingNotFoundException.class)
    public void withoutABrightnessSettingTheBarIsHiddenAndWritesNothing() throws Exception {
        ActivityController<FlashlightNoLED> controller = FromLauncher.open("Screen Light", FlashlightNoLED.class);
        FlashlightNoLED light = controller.get();
        SeekBar bar = light.findViewById(R.id.seekBar1);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        bar.setProgress(150);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        controller.pause();
        Settings.System.getInt(light.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void adImageAndItsStorePageAgree() {
        // The two arrays pair by index: the image at position i belongs to the app id at position
        // i.
        int[] images = {R.drawable.circular_logo_worlds_first, R.drawable.full_screen_pro_stars,
                R.drawable.bored_button_full, R.drawable.pillow_full};
        String[] apps = {"roids", "spytoolkit", "boredbutton", "pilow"};
        // Twelve fresh ads give the four images room to turn up. Each round checks the image shown
        // against the page its click opens, and that the ad finishes.
        for (int round = 0; round < 12; round++) {
            DisplayAd ad = Robolectric.setupActivity(DisplayAd.class);
            assertEquals(View.VISIBLE, ad.findViewById(R.id.closeButton).getVisibility());
            int image = shadowOf(ad.findViewById(R.id.ads_layout).getBackground()).getCreatedFromResId();
            ad.findViewById(R.id.ads_layout).performClick();
            Uri page = shadowOf(ad).getNextStartedActivity().getData();
            assertEquals("https://play.google.com/store/apps/details?id=us.welretia."
                    + apps[indexOf(images, image)], page.toString());
            assertTrue(ad.isFinishing());
        }
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // Fails the test when the ad shows a background that is not in the table.
        throw new AssertionError("not an ad image: " + value);
    }

    @Test
    public void adOpensTheMarketPageWhenAStoreAppAnswersAndCloseOnlyCloses() {
        // With a store app installed, clicking the ad starts a market: URI instead of the web
        // page.
        Host.installStore();
        DisplayAd ad = Robolectric.setupActivity(DisplayAd.class);
        ad.findViewById(R.id.ads_layout).performClick();
        assertEquals("market", shadowOf(ad).getNextStartedActivity().getData().getScheme());

        DisplayAd closed = Robolectric.setupActivity(DisplayAd.class);
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        // The close button finishes the ad without starting any activity.
        assertNull(shadowOf(closed).getNextStartedActivity());
    }
}
