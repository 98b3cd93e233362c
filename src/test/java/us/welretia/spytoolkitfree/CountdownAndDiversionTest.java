/*
 * Tests the countdown timer, its stopwatch mode and the diversion sound screen, each opened from
 * the launcher. Countdown keeps its time in static fields, so every controller opened is saved and
 * paused after each test to clear that state. DiversionCreator's timer starts Countdown for a
 * result, and the result is handed back by hand before the diversion screen resumes. Time advances
 * only through Host.idle. Sounds last one second each, so they can be told apart by their data
 * source.
 */
package us.welretia.spytoolkitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.welretia.spytoolkitfree.Host.idle;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CountdownAndDiversionTest {

    /**
     * Every controller from open or follow, paused in turn by pauseAll.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Host.installMedia();
    }

    /** Countdown keeps its time in static fields, which only its onPause clears. */
    @After
    public void pauseAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause();
        }
    }

    private <T extends Activity> T open(String label, Class<T> tool) {
        ActivityController<T> controller = FromLauncher.open(label, tool);
        opened.add(controller);
        return controller.get();
    }

    private Countdown follow(Intent timer) {
        ActivityController<Countdown> controller = FromLauncher.follow(timer, Countdown.class);
        opened.add(controller);
        shadowOf(controller.get()).getNextStartedActivityForResult(); // its text-to-speech check, unanswered
        return controller.get();
    }

    private static String time(Activity countdown) {
        // Hours, minutes and seconds come from three separate text views and are joined as
        // HH:MM:SS.
        return text(countdown, R.id.hourView) + ":" + text(countdown, R.id.textView3) + ":" + text(countdown, R.id.textView4);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private static MediaPlayer player(Activity activity) {
        // Both activities keep their current MediaPlayer in a field named player.
        return ReflectionHelpers.getField(activity, "player");
    }

    @Test
    public void countdownSpeaksCountsDownAndPlaysTheBombsInTurn() throws Exception {
        Countdown countdown = open("Countdown", Countdown.class);
        // The first request is the speech-data check. Answering it with PASS and idling lets the
        // text-to-speech engine be set up before Start speaks.
        ShadowActivity.IntentForResult check = shadowOf(countdown).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(countdown).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        idle(0);

        // Judging by the expected 00:01:05, Button02 adds a minute and Button01 adds a second.
        click(countdown, R.id.Button02, 1);
        click(countdown, R.id.Button01, 5);
        assertEquals("00:01:05", time(countdown));
        click(countdown, R.id.startButton, 1);
        assertEquals("RESET", text(countdown, R.id.startButton));
        TextToSpeech tts = ReflectionHelpers.getField(countdown, "tts");
        assertEquals("THIS device will SELF DESTRUCT in 1 minute and 5 seconds", shadowOf(tts).getLastSpokenText());
        // The display still shows 1:05 after one second and 1:04 after two, so the first tick
        // comes one second late.
        idle(1000);
        assertEquals("00:01:05", time(countdown));
        idle(1000);
        assertEquals("00:01:04", time(countdown));

        // The remaining 64 s plus 300 ms of slack reach zero. Then bomb1 plays, and because each
        // sound lasts one second, bomb2 follows a second later.
        idle(64000 + 300);
        assertEquals("00:00:00", time(countdown));
        assertEquals("STOP", text(countdown, R.id.startButton));
        assertTrue(player(countdown).isPlaying());
        assertEquals(Host.raw("bomb1"), shadowOf(player(countdown)).getDataSource());
        idle(1000);
        assertEquals(Host.raw("bomb2"), shadowOf(player(countdown)).getDataSource());

        // STOP halts playback, and nothing starts again during the next two seconds.
        click(countdown, R.id.startButton, 1);
        assertFalse(player(countdown).isPlaying());
        assertEquals("START", text(countdown, R.id.startButton));
        idle(2000);
        assertFalse(player(countdown).isPlaying());
    }

    @Test
    public void buttonsWrapRepeatWhileHeldAndResetCancels() {
        Countdown countdown = open("Countdown", Countdown.class);
        // Stepping each unit down from zero wraps to 23:59:59. Stepping each unit up then wraps
        // back to 00:00:00.
        click(countdown, R.id.Button04, 1);
        click(countdown, R.id.Button05, 1);
        click(countdown, R.id.Button06, 1);
        assertEquals("23:59:59", time(countdown));
        click(countdown, R.id.Button01, 1);
        click(countdown, R.id.Button02, 1);
        click(countdown, R.id.Button03, 1);
        assertEquals("00:00:00", time(countdown));

        // After a long press, Button01 is held for 500 ms and then released. The seconds reach 11,
        // and they stay at 11 once the button is up.
        countdown.findViewById(R.id.Button01).performLongClick();
        idle(500);
        long now = SystemClock.uptimeMillis();
        countdown.findViewById(R.id.Button01).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("00:00:11", time(countdown));
        idle(500);
        assertEquals("00:00:11", time(countdown));

        // From 11, three seconds later the display reads 9 because the first tick comes late.
        // RESET clears the time, and no alarm sounds once the twelve seconds are past.
        click(countdown, R.id.startButton, 1);
        idle(3000);
        assertEquals("00:00:09", time(countdown));
        click(countdown, R.id.startButton, 1);
        assertEquals("00:00:00", time(countdown));
        assertEquals("START", text(countdown, R.id.startButton));
        idle(12000);
        assertEquals("00:00:00", time(countdown));
        assertFalse(player(countdown).isPlaying());
    }

    @Test
    public void stopwatchRunsStopsWithHundredthsAndResets() {
        Countdown countdown = open("Countdown", Countdown.class);
        // With the time at zero, Start runs a stopwatch that counts up.
        click(countdown, R.id.startButton, 1);
        assertEquals("STOP", text(countdown, R.id.startButton));
        idle(3250);
        assertEquals("00:00:03", time(countdown));
        click(countdown, R.id.startButton, 1);
        // Stopping at 3250 ms shows 3 whole seconds plus .25. RESET empties the hundredths field.
        assertEquals(".25", text(countdown, R.id.textView8));
        assertEquals("RESET", text(countdown, R.id.startButton));
        idle(2000);
        assertEquals("00:00:03", time(countdown));
        click(countdown, R.id.startButton, 1);
        assertEquals("00:00:00", time(countdown));
        assertEquals("", text(countdown, R.id.textView8));
        assertEquals("START", text(countdown, R.id.startButton));

        click(countdown, R.id.startButton, 1);
        idle(50);
        click(countdown, R.id.startButton, 1);
        assertEquals(".05", text(countdown, R.id.textView8));
    }

    /**
     * Checking a radio button in code fires its change listener just as a tap would.
     */
    private static void check(Activity diversion, int radio) {
        ((android.widget.RadioButton) diversion.findViewById(radio)).setChecked(true);
    }

    @Test
    public void previewPlaysTheCheckedSoundInItsModeOnTheAlarmStream() throws Exception {
        DiversionCreator diversion = open("Diversion", DiversionCreator.class);
        // With the default first sound, PREVIEW plays diversion0 on a loop through the alarm
        // stream at full volume.
        click(diversion, R.id.button2, 1);
        idle(0);
        assertEquals("STOP", text(diversion, R.id.button2));
        MediaPlayer player = player(diversion);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(Host.raw("diversion0"), shadowOf(player).getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        AudioManager audio = (AudioManager) diversion.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        click(diversion, R.id.button2, 1);
        assertFalse(player.isPlaying());
        assertEquals("PREVIEW", text(diversion, R.id.button2));

        // Checking radio2 unchecks radio0. Its sound does not loop: it ends after one second and
        // plays again four seconds later.
        check(diversion, R.id.radio2);
        assertFalse(((android.widget.RadioButton) diversion.findViewById(R.id.radio0)).isChecked());
        click(diversion, R.id.button2, 1);
        idle(0);
        assertEquals(Host.raw("diversion2"), shadowOf(player).getDataSource());
        assertFalse(player.isLooping());
        idle(1000);
        assertFalse(player.isPlaying());
        idle(4000);
        assertTrue(player.isPlaying());

        // Choosing another sound stops the preview, resets the label and drops the pending replay,
        // so nothing plays for ten seconds.
        check(diversion, R.id.radio1);
        assertFalse(player.isPlaying());
        assertFalse(((android.widget.RadioButton) diversion.findViewById(R.id.radio2)).isChecked());
        assertEquals("PREVIEW", text(diversion, R.id.button2));
        idle(10000);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSoundThatFailsToLoadStopsAndLeavingEndsAWaitingReplay() throws Exception {
        ActivityController<DiversionCreator> controller = FromLauncher.open("Diversion", DiversionCreator.class);
        DiversionCreator diversion = controller.get();
        // Loading diversion0 now throws an IOException. The preview falls back to PREVIEW and
        // stops keeping the screen on.
        ShadowMediaPlayer.addException(Host.raw("diversion0"), new IOException());
        click(diversion, R.id.button2, 1);
        idle(0);
        assertEquals("PREVIEW", text(diversion, R.id.button2));
        assertFalse(diversion.findViewById(R.id.button2).getKeepScreenOn());

        check(diversion, R.id.radio2);
        click(diversion, R.id.button2, 1);
        idle(1000);
        MediaPlayer player = player(diversion);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The second sound has played and its replay is queued when the activity is destroyed. The
        // idle that follows runs past that replay time.
        controller.pause().stop().destroy();
        idle(5000); // the replay queued for 4000 ms after the sound must not start the released player
    }

    @Test
    public void fourthRadioOpensTheStoreOrSaysItIsUnavailable() {
        DiversionCreator diversion = open("Diversion", DiversionCreator.class);
        check(diversion, R.id.radio3);
        assertEquals("Google Play unavailable. But try again soon!", ShadowToast.getTextOfLatestToast());
        click(diversion, R.id.button2, 1);
        idle(0);
        assertFalse(player(diversion).isPlaying());

        Uri page = Uri.parse("market://details?id=us.welretia.spytoolkit");
        Host.installStore();
        // radio3 is still checked, so checking it again would not fire its listener. radio0 is
        // checked first to make the next check a real change.
        check(diversion, R.id.radio0);
        check(diversion, R.id.radio3);
        assertEquals(page, shadowOf(diversion).getNextStartedActivityForResult().intent.getData());
    }

    /** TIMER, then the picker set the given minutes ahead of the time it shows. */
    private static Intent pickTimer(DiversionCreator diversion, int minutesAhead) {
        // Empties the queue of requests already made, so the next one taken comes from this timer.
        while (shadowOf(diversion).getNextStartedActivityForResult() != null) {
            // requests already answered
        }
        click(diversion, R.id.button1, 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker view = picker.findViewById(com.android.internal.R.id.timePicker);
        // Adds minutes to the picker's time and wraps past midnight. For example, 23:59 + 2 gives
        // 1441 minutes, which becomes 00:01.
        int minutes = view.getHour() * 60 + view.getMinute() + minutesAhead;
        picker.updateTime(minutes / 60 % 24, minutes % 60);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult started = shadowOf(diversion).getNextStartedActivityForResult();
        // Null means confirming the picker started no Countdown.
        return started == null ? null : started.intent;
    }

    @Test
    public void timerCountsDownInCountdownThenPlaysOrCancels() throws Exception {
        ActivityController<DiversionCreator> controller = FromLauncher.open("Diversion", DiversionCreator.class);
        DiversionCreator diversion = controller.get();
        for (boolean play : new boolean[] {true, false}) {
            Intent timer = pickTimer(diversion, 2);
            assertTrue(timer.getBooleanExtra("fromDiversion", false));
            // Two minutes ahead becomes a 120000 ms countdown, flagged as coming from the
            // diversion screen.
            assertEquals(120000L, timer.getLongExtra("millis", 0));
            // The diversion screen is paused as if Countdown now covered it.
            controller.pause();
            Countdown countdown = follow(timer);
            assertEquals("CANCEL", text(countdown, R.id.startButton));
            if (play) {
                // Countdown is still running after one minute and finishes when the two minutes
                // are up.
                idle(60000);
                assertFalse(countdown.isFinishing());
                idle(60000);
            } else {
                click(countdown, R.id.startButton, 1);
            }
            assertTrue(countdown.isFinishing());
            // Both endings return result code 2. Play is true when time ran out and false after
            // CANCEL; the default !play makes a missing extra fail the check.
            assertEquals(2, shadowOf(countdown).getResultCode());
            Intent result = shadowOf(countdown).getResultIntent();
            assertEquals(play, result.getBooleanExtra("Play", !play));
            // The result is handed back before resuming, so on resume the sound plays only if Play
            // was true.
            shadowOf(diversion).receiveResult(timer, 2, result);
            controller.resume();
            idle(0);
            assertEquals(play, player(diversion).isPlaying());
            assertEquals(play ? "STOP" : "PREVIEW", text(diversion, R.id.button2));
            if (play) {
                // Stops the sound so the cancel round starts with nothing playing.
                click(diversion, R.id.button2, 1);
            }
        }
        // Choosing the current time starts no Countdown and plays the sound at once.
        assertNull(pickTimer(diversion, 0));
        assertTrue(player(diversion).isPlaying());
    }
}
