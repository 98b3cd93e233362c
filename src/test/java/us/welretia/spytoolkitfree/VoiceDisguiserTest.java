/*
 * Drives the voice disguiser against the scripted microphone. Each recording is fed a set number
 * of tone buffers and then stopped, and the saved WAV is read back and checked field by field,
 * then by its peak sample. Other tests cover the automatic stop after twelve seconds of output,
 * the play, share and copy actions, and that nothing is saved when space is short. The microphone
 * is installed before the screen opens.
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
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceDisguiserTest {
    private Microphone microphone;
    private ActivityController<VoiceDisguiserActivity> controller;
    private VoiceDisguiserActivity disguiser;
    /**
     * The disguiser's save path, which record and the other tests read back.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "VoiceDisguiser/VoiceDisguiser1.wav");

    @Before
    public void setUp() {
        microphone = Microphone.install();
        Host.freeSpace(10000);
        controller = FromLauncher.open("Voice Disguiser", VoiceDisguiserActivity.class);
        disguiser = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause();
    }

    private void click(int id) {
        disguiser.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) disguiser.findViewById(id)).getText().toString();
    }

    /** RECORD, buffers of the tone, STOP: returns the saved data chunk. */
    private ByteBuffer record(int buffers) throws Exception {
        click(R.id.toggleButton1);
        assertEquals("STOP", text(R.id.button2));
        // feed returns once the recording thread has used these buffers, has died, or ten seconds
        // have passed, so the amount recorded is settled before STOP.
        microphone.feed(buffers);
        click(R.id.button2);
        // STOP must end the recording thread at once; finish then only clears the microphone's
        // hold on it.
        assertFalse(((Thread) ReflectionHelpers.getField(disguiser, "recordingThread")).isAlive());
        microphone.finish();
        idle(100);
        assertEquals("PLAY/SEND", text(R.id.button2));
        return wav(saved);
    }

    /**
     * Checks a 16-bit mono PCM WAV at 8000 Hz. The RIFF size is the length less 8, the byte rate
     * 16000 is 8000 samples of 2 bytes, and block align is 2. The data chunk starts at byte 44
     * with the length less 44 as its size. Returns the buffer in little-endian order for reading
     * samples.
     */
    static ByteBuffer wav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        assertEquals(16000, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        return wav;
    }

    /** The loudest sample: the tone is 8000 high, and noise or a misaligned byte goes far past it. */
    static int peak(ByteBuffer wav) {
        int peak = 0;
        // Starts past the 44-byte header and reads two-byte samples; an odd trailing byte is
        // skipped.
        for (int i = 44; i + 1 < wav.capacity(); i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        return peak;
    }

    private void delete() {
        click(R.id.button1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void recordsTheToneAndSavesItFasterWithTheBarAtItsTop() throws Exception {
        ByteBuffer normal = record(8);
        int peak = peak(normal);
        assertTrue("peak " + peak, peak > 6000 && peak < 9000);

        // Deleting returns the screen to RECORD with the play button hidden before the second
        // recording.
        delete();
        assertEquals(View.VISIBLE, disguiser.findViewById(R.id.toggleButton1).getVisibility());
        assertEquals(View.INVISIBLE, disguiser.findViewById(R.id.button2).getVisibility());
        SeekBar bar = disguiser.findViewById(R.id.seekBar1);
        bar.setProgress(20);
        ByteBuffer fast = record(8);
        peak = peak(fast);
        // The sped-up file must keep the tone's height, so the bar changes length, not level.
        assertTrue("peak " + peak, peak > 6000 && peak < 9000);
        // At bar 20 the same 8 buffers must give under 70% of the normal size; a 100000-byte
        // normal file would allow under 70000.
        assertTrue(fast.capacity() + " < " + normal.capacity(), fast.capacity() < normal.capacity() * 0.7);
    }

    @Test
    public void stopsBySelfAfterTwelveSecondsOfOutput() throws Exception {
        click(R.id.toggleButton1);
        // No STOP is pressed: finish releases reads one at a time until the recording thread ends
        // on its own.
        microphone.feed(60);
        microphone.finish();
        idle(100);
        // Over 12 seconds at 16000 bytes a second means more than 192000 data bytes.
        assertTrue(wav(saved).capacity() - 44 > 12 * 16000);
        assertEquals("PLAY/SEND", text(R.id.button2));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // Either the status line or an upgrade dialog may report the limit, and either one passes.
        assertTrue(text(R.id.textView).equals("Free version - 12 sec limit")
                || upgrade != null && shadowOf(upgrade).getTitle().toString().equals("Recording limit reached"));
    }

    private void playSend(int button) {
        click(R.id.button2);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Action:", shadowOf(actions).getTitle().toString());
        actions.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void playSendOffersPlaybackSharingAndNumberedCopies() throws Exception {
        record(4);
        Uri file = Uri.parse("file://" + saved.getAbsolutePath());
        playSend(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(disguiser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertEquals("audio/wav", view.getType());

        playSend(AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(disguiser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

        File copies = new File(Environment.getExternalStorageDirectory(), "SpyToolKit");
        playSend(AlertDialog.BUTTON_NEUTRAL);
        // Of two copies, the first must match the saved file byte for byte and the second must be
        // numbered 2.
        playSend(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(saved.toPath()),
                Files.readAllBytes(new File(copies, "VoiceDisguiser1.wav").toPath())));
        assertTrue(new File(copies, "VoiceDisguiser2.wav").exists());
        assertEquals("SAVED TO " + new File(copies, "VoiceDisguiser2.wav"), ShadowToast.getTextOfLatestToast());

        // After copy 1 is deleted, the next copy is numbered 3, so the freed number 1 is not
        // reused.
        assertTrue(new File(copies, "VoiceDisguiser1.wav").delete());
        playSend(AlertDialog.BUTTON_NEUTRAL);
        String third = "SAVED TO " + new File(copies, "VoiceDisguiser3.wav");
        assertEquals(third, ShadowToast.getTextOfLatestToast());
        // With the recording itself gone, another copy attempt must leave the latest toast naming
        // copy 3.
        assertTrue(saved.delete());
        playSend(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(third, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTooLittleRoomNothingIsWritten() throws Exception {
        // Set before RECORD, so the save finds too little room.
        Host.freeSpace(10);
        click(R.id.toggleButton1);
        microphone.feed(4);
        click(R.id.button2);
        microphone.finish();
        idle(100);
        assertFalse(saved.exists());
        assertEquals("SD Card full", text(R.id.textView));
        assertEquals(View.VISIBLE, disguiser.findViewById(R.id.textView).getVisibility());
    }
}
