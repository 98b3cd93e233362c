/*
 * Runs a countdown timer and a stopwatch on one screen, speaking the countdown length aloud and
 * looping alarm sounds when it reaches zero. startClickHandler picks the mode from the current
 * state. TickTimer and stopwatchTask write the shared static hours, minutes and seconds and their
 * three static views, and the adjustment handlers write the same fields while nothing runs. When
 * started with fromDiversion, onResume starts a preset countdown at once, and the activity hands a
 * result back to its caller instead of playing sounds. onPause tears everything down, and onResume
 * sets the screen up again.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class Countdown extends Activity implements TextToSpeech.OnInitListener,
View.OnTouchListener {
/**
 * Index of the last alarm sound played. bombRunnable increments it before use, so the reset to 0
 * in onTick makes the first sound bomb1.
 */
private int bombIndex;
/**
 * Static, like the time fields and the three time views, because the static adjustHandler reads
 * and writes them. It is true while a countdown or stopwatch runs, which locks out every
 * adjustment.
 */
static boolean running = false;
private static int seconds = 0;
private static int minutes = 0;
private static int hours = 0;
/**
 * Counts ticks since the last start click or resume. onPause treats a nonzero value as proof that
 * a countdown was actually under way.
 */
private long tickCount;
/**
 * Read from the launching intent in onResume. When true, the activity runs a preset countdown and
 * reports back through setResult instead of playing the alarm.
 */
private boolean fromDiversion;
private Button secsUpButton;
private Button secsDownButton;
private Button minsUpButton;
private Button minsDownButton;
private Button hoursUpButton;
private Button hoursDownButton;
private static TextView secondsView;
private static TextView minutesView;
private static TextView hoursView;
private TextView startView;
private TextView decimalView;
private boolean fullscreen;
private Handler handler = new Handler();
private TickTimer countdownTimer;
private RelativeLayout rootLayout;
/**
 * Recomputes elapsed hours, minutes and seconds from startTime on each run, then reposts itself at
 * the next whole second counted from startTime so rounding does not drift. At 3400 ms elapsed it
 * shows 00:00:03 and schedules itself for startTime plus 4000.
 */
private Runnable stopwatchTask = new Runnable() {
@Override
public void run() {
  long start = startTime;
  long millis = SystemClock.uptimeMillis() - start;
  long totalSeconds = millis / 1000;
  hours = (int) (totalSeconds / 3600);
  long hoursSeconds = hours * 60 * 60;
  totalSeconds = totalSeconds - hoursSeconds;
  minutes = (int) (totalSeconds / 60);
  totalSeconds = totalSeconds - (minutes * 60);
  seconds = (int) (totalSeconds);
  secondsView.setText(formatTwoDigits(seconds));
  minutesView.setText(formatTwoDigits(minutes));
  hoursView.setText(formatTwoDigits(hours));
  handler.postAtTime(this, start
      + 1000
      * (hours * 3600 + minutes * 60 + seconds + 1));
}
};
/**
 * Elapsed stopwatch time at the moment it was stopped. It stays 0 until then, which initViews uses
 * to choose STOP over RESET.
 */
private long stoppedMillis = 0;
boolean bombPlaying = false;
boolean stopwatchMode = false;
final int initialValue = 0;
long startTime;
private TextToSpeech tts;
boolean ttsAvailable = false;
/**
 * Filled in onInit with the music stream, so speech follows the volume raised in onResume.
 */
private HashMap<String, String> ttsParams = new HashMap<String, String>();
private AudioManager audioManager;
// Repeats the held adjustment every 50 ms until the touch is released.
final static Handler adjustHandler = new Handler() {
@Override
public void handleMessage(Message msg) {
  // Message codes 1 and 2 raise and lower seconds, 3 and 4 minutes, 5 and 6 hours. Seconds and
  // minutes wrap within 0 to 59 and hours within 0 to 23, so holding 1 at 59 gives 0. A message
  // arriving while running does nothing and is not reposted, which ends the repeat.
  if (!running) {
    switch (msg.what) {
    case 1:
      if (seconds == 59) {
        seconds = 0;
      }
      else {
        seconds++;
      }
      adjustHandler.sendEmptyMessageDelayed(1, 50);
      break;
    case 2:
      if (seconds == 0) {
        seconds = 59;
      }
      else {
        seconds--;
      }
      adjustHandler.sendEmptyMessageDelayed(2, 50);
      break;
    case 3:
      if (minutes == 59) {
        minutes = 0;
      }
      else {
        minutes++;
      }
      adjustHandler.sendEmptyMessageDelayed(3, 50);
      break;
    case 4:
      if (minutes == 0) {
        minutes = 59;
      }
      else {
        minutes--;
      }
      adjustHandler.sendEmptyMessageDelayed(4, 50);
      break;
    case 5:
      if (hours == 23) {
        hours = 0;
      }
      else {
        hours++;
      }
      adjustHandler.sendEmptyMessageDelayed(5, 50);
      break;
    case 6:
      if (hours == 0) {
        hours = 23;
      }
      else {
        hours--;
      }
      adjustHandler.sendEmptyMessageDelayed(6, 50);
      break;
    }
    // All three views are refreshed whichever field changed.
    secondsView.setText(formatTwoDigits(seconds));
    minutesView.setText(formatTwoDigits(minutes));
    hoursView.setText(formatTwoDigits(hours));
  }
}
};
private MediaPlayer player;
private StartAppAd ad = new StartAppAd(this);
@Override
public void onCreate(Bundle icicle) {
super.onCreate(icicle);
setContentView(R.layout.inputtimelayout);
rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
initViews();
Intent checkIntent = new Intent();
checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
try {
startActivityForResult(checkIntent, 0);
}
catch (ActivityNotFoundException e) {
ttsAvailable = false;
}
}
/**
 * Restores the start label and screen-on flag from the current state, shows the static time
 * fields, and wires the six adjustment buttons for touch and long press.
 */
public void initViews() {
startView = (TextView) findViewById(R.id.startButton);
decimalView = (TextView) findViewById(R.id.textView8);
if (bombPlaying) {
startView.setText("STOP");
startView.setKeepScreenOn(true);
}
else if (running) {
if (stopwatchMode) {
if (stoppedMillis == 0) {
startView.setText("STOP");
startView.setKeepScreenOn(true);
}
else {
String milliSecs = String.valueOf(stoppedMillis);
decimalView = (TextView) findViewById(R.id.textView8);
// Takes the hundredths from the last three digits, so 12345 ms shows ".34".
decimalView.setText("."
+ milliSecs.substring(milliSecs.length() - 3,
milliSecs.length() - 1));
startView.setText("RESET");
startView.setKeepScreenOn(true);
}
}
else {
startView.setText("RESET");
startView.setKeepScreenOn(true);
}
}
secondsView = (TextView) findViewById(R.id.textView4);
minutesView = (TextView) findViewById(R.id.textView3);
hoursView = (TextView) findViewById(R.id.hourView);
secondsView.setText(formatTwoDigits(seconds));
minutesView.setText(formatTwoDigits(minutes));
hoursView.setText(formatTwoDigits(hours));
// Grab the buttons.
secsUpButton = (Button) findViewById(R.id.Button01);
secsDownButton = (Button) findViewById(R.id.Button04);
minsUpButton = (Button) findViewById(R.id.Button02);
minsDownButton = (Button) findViewById(R.id.Button05);
hoursUpButton = (Button) findViewById(R.id.Button03);
hoursDownButton = (Button) findViewById(R.id.Button06);
// Hook up our click listeners
secsUpButton.setOnTouchListener(this);
// A long press starts the repeating adjustHandler messages for this button. Returning false leaves
// the long press unconsumed by this listener.
secsUpButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(1);
  return false;
}
});
secsDownButton.setOnTouchListener(this);
secsDownButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(2);
  return false;
}
});
minsUpButton.setOnTouchListener(this);
minsUpButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(3);
  return false;
}
});
minsDownButton.setOnTouchListener(this);
minsDownButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(4);
  return false;
}
});
hoursUpButton.setOnTouchListener(this);
hoursUpButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(5);
  return false;
}
});
hoursDownButton.setOnTouchListener(this);
hoursDownButton.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {
  adjustHandler.sendEmptyMessage(6);
  return false;
}
});
}
@Override
public boolean onTouch(View v, MotionEvent event) {
// Releasing any adjustment button removes every pending adjustHandler message, which ends a repeat
// started by a long press. Returning false lets the button still handle the touch itself.
switch (event.getAction()) {
case MotionEvent.ACTION_UP:
  adjustHandler.removeCallbacksAndMessages(null);
}
return false;
}
/**
 * Single-step adjustment with the same wrap rules as adjustHandler, ignored while running. The
 * view id tells up from down.
 */
public void secsClickHandler(View theView) {
if (!running) {
switch (theView.getId()) {
case (R.id.Button01):
  if (seconds == 59) {
    seconds = 0;
  }
  else {
    seconds++;
  }
  break;
case (R.id.Button04):
  if (seconds == 0) {
    seconds = 59;
  }
  else {
    seconds--;
  }
  break;
}
secondsView.setText(formatTwoDigits(seconds));
}
}
/**
 * Same pattern for minutes, wrapping within 0 to 59.
 */
public void minsClickHandler(View theView) {
if (!running) {
switch (theView.getId()) {
case (R.id.Button02):
  if (minutes == 59) {
    minutes = 0;
  }
  else {
    minutes++;
  }
  break;
case (R.id.Button05):
  if (minutes == 0) {
    minutes = 59;
  }
  else {
    minutes--;
  }
  break;
}
minutesView.setText(formatTwoDigits(minutes));
}
}
/**
 * Same pattern for hours, wrapping within 0 to 23.
 */
public void hoursClickHandler(View theView) {
if (!running) {
switch (theView.getId()) {
case (R.id.Button03):
  if (hours == 23) {
    hours = 0;
  }
  else {
    hours++;
  }
  break;
case (R.id.Button06):
  if (hours == 0) {
    hours = 23;
  }
  else {
    hours--;
  }
  break;
}
hoursView.setText(formatTwoDigits(hours));
}
}
/**
 * Pads to at least two digits. Examples: 7 gives "07", 123 gives "123".
 */
public static String formatTwoDigits(int value) {
return String.format("%02d", value);
}
/**
 * Toggles fullscreen. Leaving fullscreen schedules fullscreenRunnable, so the bars are hidden
 * again after 3 seconds.
 */
public void timerClickHandler(View theView) {
if (fullscreen) {
getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
fullscreen = false;
fullscreenHandler.postDelayed(fullscreenRunnable, 3000);
}
else {
getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
fullscreen = true;
}
}
final Handler fullscreenHandler = new Handler();
final Runnable fullscreenRunnable = new Runnable() {
@Override
public void run() {
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  fullscreen = true;
}
};
@Override
public void onWindowFocusChanged(boolean hasFocus) {
super.onWindowFocusChanged(hasFocus);
// Regaining focus restores fullscreen, and losing focus drops any pending re-hide.
if (!fullscreen & hasFocus) {
getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
fullscreen = true;
}
if (!hasFocus) {
fullscreenHandler.removeCallbacks(fullscreenRunnable);
}
}
/**
 * One button drives every mode, checked in this order: stop a playing alarm, stop or reset the
 * stopwatch, start a stopwatch when all fields are zero, cancel a running countdown (or return to
 * the caller in the preset flow), or start a countdown from the set fields.
 */
public void startClickHandler(View theView) {
tickCount = 0;
if (bombPlaying) {
bombPlaying = false;
startView.setText("START");
// The first sound may still be waiting on bombHandler, with nothing prepared yet.
bombHandler.removeCallbacks(bombRunnable);
if (player.isPlaying()) {
player.stop();
}
startView.setKeepScreenOn(false);
}
else if (stopwatchMode) {
if (startView.getText() == "RESET") {
stopwatchMode = false;
running = false;
startView.setText("START");
startView.setKeepScreenOn(false);
seconds = 0;
minutes = 0;
hours = 0;
stoppedMillis = 0;
secondsView.setText("00");
minutesView.setText("00");
hoursView.setText("00");
decimalView.setText("");
}
else {
// Stopping freezes the display where stopwatchTask last left it and adds the hundredths from the
// elapsed time. stopwatchMode stays true, so the next press comes back to this branch.
handler.removeCallbacks(stopwatchTask);
stoppedMillis = SystemClock.uptimeMillis() - startTime;
// Padded to at least three digits, so 50 ms shows ".05".
String milliSecs = String.format(Locale.US, "%03d", stoppedMillis);
decimalView.setText("."
+ milliSecs.substring(milliSecs.length() - 3,
milliSecs.length() - 1));
startView.setText("RESET");
startView.setKeepScreenOn(true);
}
}
else {
// All fields at zero means no countdown was set, so the press starts a stopwatch instead.
if (seconds == 0 && minutes == 0 && hours == 0) {
stopwatchMode = true;
running = true;
startView.setText("STOP");
startView.setKeepScreenOn(true);
startTime = SystemClock.uptimeMillis();
// Removing before posting keeps a single stopwatchTask chain.
handler.removeCallbacks(stopwatchTask);
handler.post(stopwatchTask);
}
else {
if (running) {
  startView.setKeepScreenOn(false);
  if (fromDiversion) {
    // In the preset flow, cancelling hands result code 2 with Play false to the caller and closes
    // the activity.
    Intent returnIntent = new Intent();
    returnIntent.putExtra("Play", false);
    setResult(2, returnIntent);
    finish();
  }
  else {
    countdownTimer.cancel();
    secondsView.setText("00");
    minutesView.setText("00");
    hoursView.setText("00");
    hours = 0;
    minutes = 0;
    seconds = 0;
    startView.setText("START");
    running = false;
  }
}
else {
  // Converts the set time to seconds, then to milliseconds plus 2000, so 0:01:05 gives 65 s and
  // 67000 ms. The extra time lets onTick, which subtracts one second, start its display at the set
  // value and show zero before the timer ends.
  long totalMillis = ((hours * 60) + minutes) * 60 + seconds;
  totalMillis = totalMillis * 1000 + 2000;
  // Any nonzero field makes this true. Above 5000 ms, meaning at least 4 set seconds, the
  // countdown is also announced if speech is ready.
  if (totalMillis > 2000) {
    if (totalMillis > 5000 && ttsAvailable) {
      // Adds phrases for nonzero parts only, so 1 h 2 m 0 s ends with "in 1 hour 2 minutes".
      String ttsString = "THIS device will SELF DESTRUCT in ";
      if (hours > 0) {
        ttsString = ttsString + String.valueOf(hours)
            + " hour";
        if (hours > 1)
          ttsString = ttsString + "s ";
        else
          ttsString = ttsString + " ";
      }
      if (minutes > 0) {
        ttsString = ttsString + String.valueOf(minutes)
            + " minute";
        if (minutes > 1)
          ttsString = ttsString + "s";
        if (seconds > 0)
          ttsString = ttsString + " and ";
      }
      if (seconds > 0) {
        ttsString = ttsString + String.valueOf(seconds)
            + " second";
        if (seconds > 1)
          ttsString = ttsString + "s";
      }
      tts.speak(ttsString, TextToSpeech.QUEUE_FLUSH, ttsParams);
    }
    startView.setText("RESET");
    startView.setKeepScreenOn(true);
    countdownTimer = new TickTimer(totalMillis, 1000);
    countdownTimer.start();
    running = true;
  }
}
}
}
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);
switch (requestCode) {
case 0: {
// If the returned intent reports installed TTS voice files
if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
ttsAvailable = true;
tts = new TextToSpeech(this, this);
}
else {
ttsAvailable = false;
}
break;
}
}
}
@Override
public void onInit(int status) {
if (status == TextToSpeech.SUCCESS) {
int result = tts.setLanguage(Locale.getDefault());
if (result == TextToSpeech.LANG_MISSING_DATA
|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
ttsAvailable = false;
}
else {
ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
String.valueOf(AudioManager.STREAM_MUSIC));
}
}
else {
Log.e("Damn", "Could not initialize TextToSpeech.");
ttsAvailable = false;
}
}
@Override
public void onPause() {
super.onPause();
ad.onPause();
// onResume makes a new player, so this one is released whether or not it plays.
if (player != null) {
player.release();
}
bombHandler.removeCallbacks(bombRunnable);
bombPlaying = false;
if (fromDiversion && tickCount > 0) {
Toast.makeText(this, "TIMER STOPPED", Toast.LENGTH_LONG).show();
finish();
}
if (countdownTimer != null && tickCount > 0) {
countdownTimer.cancel();
Toast.makeText(this, "TIMER STOPPED", Toast.LENGTH_LONG).show();
}
else if (handler.hasMessages(0)) {
Toast.makeText(this, "TIMER STOPPED", Toast.LENGTH_LONG).show();
handler.removeCallbacks(stopwatchTask);
}
running = false;
startView.setKeepScreenOn(false);
stopwatchMode = false;
seconds = 0;
minutes = 0;
hours = 0;
}
@Override
public void onResume() {
super.onResume();
ad.onResume();
setVolumeControlStream(AudioManager.STREAM_MUSIC);
audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
double maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
double curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
// Raises music volume to three quarters of its maximum when it is lower. With a maximum of 15 and
// a current 10, it is set to 11.
if (curVol < (.75 * maxVol)) {
audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
(int) (.75 * maxVol), 0);
}
// A fresh player each resume replaces the one released in onPause.
player = new MediaPlayer();
if (countdownTimer != null) {
countdownTimer.cancel();
}
Bundle bundle = this.getIntent().getExtras();
// The launching intent must carry extras. In the preset flow it also supplies the countdown length
// in millis, which starts at once under the label CANCEL.
fromDiversion = bundle.getBoolean("fromDiversion");
if (fromDiversion) {
long totalMillis = this.getIntent().getExtras().getLong("millis");
countdownTimer = new TickTimer(totalMillis, 1000);
startView.setText("CANCEL");
startView.setKeepScreenOn(true);
countdownTimer.start();
running = true;
}
else {
secondsView.setText("00");
minutesView.setText("00");
hoursView.setText("00");
startView.setText("START");
}
tickCount = 0;
}
@Override
protected void onDestroy() {
// Shuts down speech if it was created, releases the player, and detaches the view tree.
if (tts != null) {
tts.stop();
tts.shutdown();
}
player.release();
if (rootLayout != null) {
recycleViews(rootLayout);
}
super.onDestroy();
}
/**
 * Walks the tree depth first, clearing each background's callback and emptying each group after
 * its children are done.
 */
private void recycleViews(View view) {
if (view.getBackground() != null) {
view.getBackground().setCallback(null);
}
if (view instanceof ViewGroup) {
for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
recycleViews(((ViewGroup) view).getChildAt(i));
}
((ViewGroup) view).removeAllViews();
((ViewGroup) view).removeCallbacks(null);
return;
}
}
@Override
public void onBackPressed() {
// nextInt(12) gives 0 to 11. A 0 or 1 (2 in 12) shows the library's exit ad, a 2 (1 in 12) opens
// DisplayAd, and anything else shows nothing. super.onBackPressed finishes the activity before
// either ad.
Random r = new Random();
int adChance = r.nextInt(12);
super.onBackPressed();
if (adChance == 0 || adChance == 1) { // Chance of ad popping up when exiting
// app
ad.onBackPressed();
}
else {
if (adChance == 2) { // Chance of the in-house ad screen when
// exiting app
Intent intent = new Intent(this, DisplayAd.class);
intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
startActivity(intent);
}
}
}
/**
 * Runs on the main thread. Each tick rewrites the static fields and views, and reaching 00:00:00
 * triggers the alarm or the return to the caller.
 */
public class TickTimer extends CountDownTimer {
public TickTimer(long millisInFuture, long countDownInterval) {
super(millisInFuture, countDownInterval);
}
@Override
public void onFinish() {
tickCount = 0;
}
@Override
public void onTick(long millisUntilFinished) {
// Takes the whole seconds left minus one. With 67000 ms set, the first tick arrives just under
// 67000, giving 66 and then 65, shown as 00:01:05. Zero is shown once fewer than 2000 ms remain.
long totalSeconds = millisUntilFinished / 1000;
totalSeconds = totalSeconds - 1;
tickCount++;
hours = (int) (totalSeconds / 3600);
long hoursSeconds = hours * 60 * 60;
totalSeconds = totalSeconds - hoursSeconds;
minutes = (int) (totalSeconds / 60);
totalSeconds = totalSeconds - (minutes * 60);
seconds = (int) (totalSeconds);
secondsView.setText(formatTwoDigits(seconds));
minutesView.setText(formatTwoDigits(minutes));
hoursView.setText(formatTwoDigits(hours));
if (hours == 0 && minutes == 0 && seconds == 0) {
// The preset flow returns Play true with result code 2 to the caller. Otherwise the alarm begins
// 200 ms later, and running drops so the STOP press lands in the alarm branch.
if (fromDiversion) {
tickCount = 0;
Intent returnIntent = new Intent(getApplicationContext(),
DiversionCreator.class);
returnIntent.putExtra("Play", true);
returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
returnIntent.setAction(Intent.ACTION_MAIN);
returnIntent.addCategory(Intent.CATEGORY_LAUNCHER);
setResult(2, returnIntent);
finish();
}
else {
bombIndex = 0;
bombPlaying = true;
running = false;
startView.setText("STOP");
bombHandler.postDelayed(bombRunnable, 200);
}
}
}
}
final Handler bombHandler = new Handler();
/**
 * Plays bomb1 to bomb9 in turn from raw resources looked up by name, wrapping from 9 back to 1.
 * The completion listener chains the next sound while bombPlaying is true.
 */
final Runnable bombRunnable = new Runnable() {
@Override
public void run() {
bombIndex += 1;
if (bombIndex > 9) {
bombIndex = 1;
}
String theSound = "bomb" + bombIndex;
int mySound = getResources().getIdentifier(theSound, "raw", "us.welretia.spytoolkitfree");
AssetFileDescriptor afd = getResources().openRawResourceFd(mySound);
try {
// reset is needed because the same player is reused for every sound, and prepare blocks until it
// can start.
player.reset();
player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
afd.getDeclaredLength());
player.prepare();
player.start();
afd.close();
player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
@Override
public void onCompletion(MediaPlayer mp) {
if (bombPlaying) {
bombHandler.post(bombRunnable);
}
}
});
}
catch (IOException e) {
Log.v(getString(R.string.app_name), e.getMessage());
}
}
};
}
