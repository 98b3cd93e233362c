/*
 * Checks the free version's upgrade and uninstall prompts. The upgrade offer is reached by
 * toggling voice activation on the voice recorder. Its positive button must prefer a market: link,
 * then the web store page, then a toast when nothing can open either. Coming back from the store
 * with the full version installed must bring an uninstall offer that starts package deletion.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.welretia.spytoolkitfree.Host.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeOfferTest {
    private static final String PAGE = "details?id=us.welretia.spytoolkit";

    private static void installFullVersion() {
        // Registers a launcher activity under the full version's package, so that app counts as
        // installed.
        Host.installApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                "us.welretia.spytoolkit", "us.welretia.spytoolkit.SpyKitActivity");
    }

    /** Toggles voice activation until the upgrade offer, shown one time in three, comes up. */
    private static AlertDialog upgradeOffer(VoiceRecordingActivity recorder) {
        // Clears earlier dialogs, so any dialog found below was caused by this loop.
        ShadowAlertDialog.reset();
        // After 60 toggles with no offer the test fails.
        for (int i = 0; i < 60; i++) {
            recorder.findViewById(R.id.toggleButton1).performClick();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            if (offer != null) {
                return offer;
            }
        }
        throw new AssertionError("no upgrade offer");
    }

    private static Uri upgradeNow(VoiceRecordingActivity recorder) {
        upgradeOffer(recorder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent started = shadowOf(recorder).getNextStartedActivity();
        // Null when nothing was started, as happens when no app can open the page.
        return started == null ? null : started.getData();
    }

    @Test
    public void upgradeNowPrefersTheStoreThenTheWebPageThenSaysUnavailable() {
        VoiceRecordingActivity recorder = FromLauncher.open("Voice Recorder", VoiceRecordingActivity.class).get();
        assertEquals("Free version - Voice Activation disabled", shadowOf(upgradeOffer(recorder)).getTitle().toString());
        // With nothing installed, no activity starts and a toast tells the user.
        assertNull(upgradeNow(recorder));
        assertEquals("Google Play unavailable. But try again soon!", ShadowToast.getTextOfLatestToast());

        // A browser that answers the https store page makes that page the target; the store app
        // installed next takes precedence with a market: URI.
        Host.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + PAGE)),
                "com.android.browser", "com.android.browser.BrowserActivity");
        assertEquals("https://play.google.com/store/apps/" + PAGE, upgradeNow(recorder).toString());

        Host.installStore();
        assertEquals("market://" + PAGE, upgradeNow(recorder).toString());
    }

    private static AlertDialog uninstallOffer() {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstall Spy Tool Kit Free?", shadowOf(offer).getTitle().toString());
        return offer;
    }

    @Test
    public void onReturnFromTheStoreTheFullVersionBringsTheUninstallOffer() {
        Host.installStore();
        DiversionCreator diversion = FromLauncher.open("Diversion", DiversionCreator.class).get();
        ((RadioButton) diversion.findViewById(R.id.radio3)).setChecked(true);
        // Checking radio3 sends the user to the store for a result; the canceled result is then
        // delivered as the return from it.
        Intent store = shadowOf(diversion).getNextStartedActivityForResult().intent;
        shadowOf(diversion).receiveResult(store, Activity.RESULT_CANCELED, null);
        // Without the full version installed, coming back shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        installFullVersion();
        shadowOf(diversion).receiveResult(store, Activity.RESULT_CANCELED, null);
        uninstallOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent delete = shadowOf(diversion).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:us.welretia.spytoolkitfree"), delete.getData());
        // Agreeing to uninstall also finishes the diversion screen.
        assertTrue(diversion.isFinishing());
    }

    @Test
    public void theVoiceScreensMakeTheSameOffer() {
        installFullVersion();
        VoiceDisguiserActivity disguiser = FromLauncher.open("Voice Disguiser", VoiceDisguiserActivity.class).get();
        // The result is delivered by calling onActivityResult directly, with request code 0 and no
        // data.
        disguiser.onActivityResult(0, Activity.RESULT_CANCELED, null);
        uninstallOffer();

        // Reset so the second check reads the recorder's dialog, not the one the disguiser left.
        ShadowAlertDialog.reset();
        VoiceRecordingActivity recorder = FromLauncher.open("Voice Recorder", VoiceRecordingActivity.class).get();
        recorder.onActivityResult(0, Activity.RESULT_CANCELED, null);
        uninstallOffer();
    }
}
