/*
 * Drives the voice recorder against the scripted microphone. Here each read is a quarter second,
 * 2000 samples or 4000 bytes, so file sizes follow from the number of buffers fed. The tests cover
 * a plain record, stop and play cycle, and the free version stopping after two segment files that
 * merge into one copy. They also cover voice activation staying off, the level meter, a full card,
 * and a lock popup that swallows taps until long-pressed. Segments go to VoiceDetection and copies
 * to SpyToolKit.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.welretia.spytoolkitfree.Host.idle;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    /** 2.5 minutes of 8000 Hz samples, in reads of a quarter second. */
    private static final int SEGMENT = 600;
    private final File storage = Environment.getExternalStorageDirectory();
    private final File segments = new File(storage, "VoiceDetection");
    private final File copies = new File(storage, "SpyToolKit");
    private Microphone microphone;
    private ActivityController<VoiceRecordingActivity> controller;
    private VoiceRecordingActivity recorder;

    @Before
    public void setUp() {
        microphone = Microphone.install();
        Host.freeSpace(10000);
        controller = FromLauncher.open("Voice Recorder", VoiceRecordingActivity.class);
        recorder = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause();
    }

    private void click(int id) {
        recorder.findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) recorder.findViewById(id)).getText().toString();
    }

    private void record(int buffers) throws Exception {
        click(R.id.button2);
        assertEquals("STOP", text(R.id.button2));
        microphone.feed(buffers);
        idle(0);
        click(R.id.button2);
        // STOP can leave the thread blocked on its next read; finish releases reads until it ends.
        microphone.finish();
        idle(100);
    }

    private AlertDialog playSend() {
        click(R.id.button2);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void recordsStopsAndOffersTheFile() throws Exception {
        record(8);
        assertEquals("PLAY/SEND", text(R.id.button2));
        File first = new File(segments, "VoiceDetection1.wav");
        // 8 buffers of 4000 bytes give 32000 data bytes after the 44-byte header, and a peak over
        // 7000 shows the 8000-high tone came through.
        assertEquals(8 * 4000, VoiceDisguiserTest.wav(first).capacity() - 44);
        assertTrue(VoiceDisguiserTest.peak(VoiceDisguiserTest.wav(first)) > 7000);

        AlertDialog files = playSend();
        assertEquals("Select File:", shadowOf(files).getTitle().toString());
        assertTrue(files.getListView().getAdapter().getItem(0).toString().startsWith("File 1 "));
        Uri uri = Uri.parse("file://" + first.getAbsolutePath());
        // Positive plays the file, negative shares it through a chooser, and neutral copies it to
        // SpyToolKit as VoiceRecorder1.wav.
        press(files, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());

        press(playSend(), AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        press(playSend(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(first.toPath()),
                Files.readAllBytes(new File(copies, "VoiceRecorder1.wav").toPath())));
    }

    @Test
    public void freeVersionStopsAfterTheSecondSegmentAndSavesThemMerged() throws Exception {
        click(R.id.button2);
        // 600 quarter-second reads make 150 s, one full segment; the first segment file must exist
        // while recording goes on.
        microphone.feed(SEGMENT);
        idle(0);
        assertTrue(new File(segments, "VoiceDetection1.wav").exists());
        assertEquals("STOP", text(R.id.button2));
        microphone.feed(SEGMENT);
        idle(0);
        microphone.finish();
        idle(0);
        // The second segment is 600 × 4000 + 44 = 2,400,044 bytes, after which the free version
        // stops and the button reads PLAYBACK.
        assertEquals(SEGMENT * 4000 + 44, new File(segments, "VoiceDetection2.wav").length());
        assertEquals("PLAYBACK", text(R.id.button2));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(R.id.textView3).equals("Free version - recording limit reached")
                || upgrade != null && shadowOf(upgrade).getTitle().toString().equals("Recording limit reached"));

        // Copying two segments asks a second question; its negative answer yields the single
        // merged file.
        press(playSend(), AlertDialog.BUTTON_NEUTRAL);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        File merged = new File(copies, "VoiceRecorder1.wav");
        // Waits up to about ten seconds, 1000 passes of 10 ms with idling each pass, for the toast
        // that names the merged file.
        for (int i = 0; i < 1000 && !("Saved to " + merged).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle(0);
        }
        ByteBuffer wav = VoiceDisguiserTest.wav(merged);
        // The merged copy holds both segments, 4,800,000 data bytes, and the segment folder is
        // left empty.
        assertEquals(2 * SEGMENT * 4000, wav.capacity() - 44);
        assertEquals(0, segments.listFiles().length);
        assertEquals("RECORD", text(R.id.button2));
        // A new two-buffer recording starts numbering again at VoiceDetection1, with 8000 data
        // bytes plus the header.
        record(2);
        assertEquals(2 * 4000 + 44, new File(segments, "VoiceDetection1.wav").length());
    }

    @Test
    public void voiceActivationStaysOffAndDeleteAsksFirst() throws Exception {
        click(R.id.toggleButton1);
        // The toggle must spring back to off; a toast or a dialog may explain why, and either
        // passes.
        assertFalse(((ToggleButton) recorder.findViewById(R.id.toggleButton1)).isChecked());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("Free version - Voice Activation disabled".equals(ShadowToast.getTextOfLatestToast())
                || offer != null && shadowOf(offer).getTitle().toString().equals("Free version - Voice Activation disabled"));

        record(4);
        // With unsaved segments present, RECORD asks first; agreeing deletes them and starts
        // recording at once.
        click(R.id.button1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete unsaved files and start recording?", shadowOf(ask).getTitle().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, segments.listFiles().length);
        assertEquals("STOP", text(R.id.button2));
        microphone.feed(2);
        click(R.id.button2);
        microphone.finish();
        idle(100);
        assertEquals(2 * 4000 + 44, new File(segments, "VoiceDetection1.wav").length());
    }

    /** A 4000-high tone's mean level is 2546, past the meter's top cut point of 2048. */
    @Test
    public void meterReadsEachSampleWhole() throws Exception {
        // Set before RECORD so that the first buffer already carries the quieter tone.
        microphone.amplitude = 4000;
        click(R.id.button2);
        microphone.feed(1);
        idle(0);
        ImageView meter = recorder.findViewById(R.id.imageView);
        assertEquals(R.drawable.image6, shadowOf(meter.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saysWhenTheCardIsFull() throws Exception {
        Host.freeSpace(100);
        record(4);
        assertEquals("SD Card full", text(R.id.textView3));
    }

    /**
     * Sends a real down and up pair to the window at the view's centre instead of calling
     * performClick. Whatever lies on top at that point, here the lock popup, gets the touch first.
     */
    private void tap(View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = recorder.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    @Test
    public void lockCoversTheButtonsUntilALongPress() throws Exception {
        click(R.id.lockScreen);
        assertTrue(LockPopup.isVisible());
        View record = recorder.findViewById(R.id.button2);
        tap(record);
        // While locked, the tap must not reach the record button.
        assertEquals("RECORD", text(R.id.button2));

        // A long press on the popup unlocks it, after which the same tap starts recording.
        LockPopup.getLockPopup().performLongClick();
        assertFalse(LockPopup.isVisible());
        tap(record);
        assertEquals("STOP", text(R.id.button2));
        microphone.feed(1); // the recording thread is under way before the screen pauses
    }
}
