/*
 * Plays one of several bundled sounds, or a recorded file on external storage, on the alarm stream
 * at full volume, either right away or after a countdown. The radio options and the play button
 * lead to startDiversion, which loads the chosen sound into one shared MediaPlayer and posts
 * loopRunnable. The completion listener that loopRunnable installs reads loopMode to decide
 * whether to replay after a fixed or random pause or to stop. The timer button turns a picked
 * clock time into milliseconds and hands it to the Countdown activity, whose result code, read in
 * onActivityResult, starts or stops playback. The stopped flag and the button label change
 * together throughout, and tapping the screen leaves full screen, which returns by itself after
 * three seconds.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class DiversionCreator extends Activity {

    /**
     * Whether FLAG_FULLSCREEN is set on the window; diversionClick, onWindowFocusChanged and
     * fullScreenRunnable keep it in step with the flag.
     */
    public boolean fullScreen;
    private Button playButton;
    private RelativeLayout rootLayout;
    private List<RadioButton> radioButtons;
    /**
     * Index into durations and into the raw resource names. The radio buttons set it to 0 to 3,
     * and onActivityResult sets it to 8 only for the length of one startDiversion call.
     */
    private int selectedIndex;
    private AudioManager audioManager;
    /**
     * Copied from durations at each start and read by the completion listener. Stopping sets it to
     * 0, so a later completion ends as play-once instead of queueing a replay.
     */
    private int loopMode;
    /**
     * Clock time when the timer dialog opened; onTimeSet measures the countdown from here, not
     * from the moment the time is confirmed.
     */
    private int startHour;
    private int startMinute;
    private int alarmHour;
    private int alarmMinute;
    /**
     * Path below storageRoot of the recorded file. It is set only in onActivityResult and read
     * when selectedIndex is above 6.
     */
    private String customPath;
    private String storageRoot;
    /**
     * Blocks a second countdown from starting; onResume clears it.
     */
    private boolean timerSet;
    /**
     * True while the button reads PREVIEW; the play button uses it to choose between starting and
     * stopping.
     */
    private boolean stopped = true;
    /**
     * Single player reused for every sound; startDiversion resets it before each new source and
     * onDestroy releases it.
     */
    private MediaPlayer player = new MediaPlayer();
    // Playback mode per sound: 1 loops, 2 random pause, above 2 pause in ms, 0 plays once
    private int[] durations = new int[] {
    		1,
    		2,
    		4000,
    		3,
    		5000,
    		2,
    		2,
    		7000,
    		0	//recorded voice detection file
    };
    final int initialIndex = 0;// Radio option selected at start


    private StartAppAd ad = new StartAppAd(this);

    final Handler fullScreenHandler = new Handler();
    /**
     * Posted by diversionClick to restore full screen three seconds after leaving it;
     * onWindowFocusChanged cancels it when focus is lost.
     */
    final Runnable fullScreenRunnable = new Runnable() {
        @Override
        public void run() {
        	DiversionCreator.this.getWindow().addFlags(
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	DiversionCreator.this.fullScreen = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diversionlayout);
        // Views must be looked up before anything else touches playButton.
        setupViews();
        selectedIndex = initialIndex;
        storageRoot = Environment.getExternalStorageDirectory().getPath();
    }

    public void setupViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        playButton = (Button) findViewById(R.id.button2);
        // On a fresh create stopped is still true, so STOP shows only if the player is already
        // playing; the single | evaluates both sides.
        if (player.isPlaying()|!stopped) {
            playButton.setText("STOP");
        }

        radioButtons = new ArrayList<RadioButton>();
        radioButtons.add((RadioButton) findViewById(R.id.radio0));
        radioButtons.add((RadioButton) findViewById(R.id.radio1));
        radioButtons.add((RadioButton) findViewById(R.id.radio2));
        radioButtons.add((RadioButton) findViewById(R.id.radio3));
        // Only a change to checked is acted on, so unchecking the other buttons in selectRadio
        // calls this listener with false and does nothing.
        for (RadioButton radioButton : radioButtons) {
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectRadio(buttonView);
                    }
                }
            });
        }
    }

    /**
     * Choosing any option first halts playback and any queued replay. It then unchecks the other
     * buttons so one stays checked, and records the chosen button's list position in
     * selectedIndex.
     */
    private void selectRadio(CompoundButton buttonView) {
        stopped = true;
        loopMode = 0;
        loopHandler.removeCallbacks(loopRunnable);
        if (player.isPlaying()) {
            player.stop();
        }
        playButton.setText("PREVIEW");
        selectedIndex = 0;
        int index = 0;
        for (RadioButton radioButton : radioButtons) {
        	if (radioButton != buttonView) {
        		radioButton.setChecked(false);
        	} else {
        		selectedIndex = index;
        	}
        	index++;
        	// Position 3 is not a sound: it leads to the store page, and the play and timer
        	// buttons ignore it. It is the last of the four buttons, so selectedIndex becomes 3
        	// only on the final pass and the store opens once.
        	if (selectedIndex == 3){
        		openMarket();
        	}
        }
    }

    /**
     * Tries the market scheme first and then the web store page, checking each time that some
     * activity can handle the intent. If neither resolves, a toast is shown and nothing is
     * launched.
     */
    private void openMarket() {
        Intent chkIntent = new Intent( Intent.ACTION_VIEW );
        chkIntent.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
        String storeUrl = null;
        // First search market://
        if ( getPackageManager().queryIntentActivities( chkIntent, PackageManager.MATCH_DEFAULT_ONLY ).size() > 0 )
        {
            storeUrl = "market://details?id=us.welretia.spytoolkit";
        } else {
            // Second check http://
            chkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.spytoolkit"));
            if ( getPackageManager().queryIntentActivities( chkIntent, PackageManager.MATCH_DEFAULT_ONLY ).size() > 0 )
            {
                storeUrl = "https://play.google.com/store/apps/details?id=us.welretia.spytoolkit";
                // Third load fail
            } else {
                Toast myToast = Toast.makeText(this, "Google Play unavailable. But try again soon!", Toast.LENGTH_LONG);
                myToast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
                myToast.show();
            }
        }

        if ( storeUrl != null )
        {
            // Open the store page of the full Spy Tool Kit
            chkIntent.setData(Uri.parse(storeUrl));
            // Started for a result with request code 0, so returning from the store lands in
            // onActivityResult, whose last branch handles any result code other than 1 or 2.
            startActivityForResult(chkIntent, 0);
        }

    }

    /**
     * Goes by the result code only, never the request code. Code 1 plays the recorded file once,
     * and code 2 comes from the countdown with a Play extra. Any other code scans launcher
     * activities for the full kit's main activity and, if it is installed, offers to uninstall
     * this one.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            customPath = "/VoiceDetection/VoiceDetection1.wav";
            stopped = false;
            playButton.setText("STOP");
            // selectedIndex is switched to 8 just for this call, so startDiversion picks
            // durations[8], which is 0 and plays once, and reads the file under storageRoot; the
            // radio choice is put back right after.
            int preserveIndex = selectedIndex;
            selectedIndex = 8;
            startDiversion();
            selectedIndex = preserveIndex;
        } else if (resultCode == 2) {
            // Play true starts the chosen sound; false or missing puts everything back in the
            // stopped state.
            Bundle b = data.getExtras();
            if (b != null) {
                if (b.getBoolean("Play")) {
                    stopped = false;
                    playButton.setText("STOP");
                    startDiversion();
                } else {
                    stopped = true;
                    loopMode = 0;
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    playButton.setText("PREVIEW");
                }
            }
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            final PackageManager pm = getPackageManager();
            List<ResolveInfo> launchables = pm.queryIntentActivities(i, 0);
            for (ResolveInfo info : launchables) {
                Log.i("object", String.valueOf(info));
                // Matched by a substring of the activity class name; the first match shows the
                // dialog and returns, so the dialog appears at most once.
                if (info.activityInfo.name.contains("us.welretia.spytoolkit.SpyKitActivity")) {
                    new AlertDialog.Builder(this)
                            .setTitle("Uninstall Spy Tool Kit Free?")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Uri packageURI = Uri.parse("package:us.welretia.spytoolkitfree");
                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                    startActivity(uninstallIntent);
                                    finish();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
            }
        }
    }

    /**
     * Shared click handler for the timer and play buttons, chosen by view id. Keep-screen-on is
     * cleared on every click, and startDiversion sets it again when playback begins.
     */
    public void diversionClickHandler(View view) throws IOException, InterruptedException {
        if (playButton.getKeepScreenOn()) {
            playButton.setKeepScreenOn(false);
        }
        switch (view.getId()) {
            case R.id.button1://timer
                // Opening the timer stops any playback and queued replay and records the current
                // time that onTimeSet counts from. Nothing happens while a timer is already set or
                // the store option is selected.
                if (selectedIndex != 3 && !timerSet) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    loopHandler.removeCallbacks(loopRunnable);
                    stopped = true;
                    playButton.setText("PREVIEW");
                    Calendar calendar = Calendar.getInstance();
                    startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    startMinute = calendar.get(Calendar.MINUTE);

                    // The final true gives a 24-hour picker, which matches the hour arithmetic in
                    // onTimeSet.
                    new TimePickerDialog(this, timeSetListener,
                            startHour, startMinute, true).show();
                }
                break;
            case R.id.button2://start/stop
                // A second click while playing stops it: loopMode 0 and removing loopRunnable keep
                // a pending replay from restarting the sound.
                if (selectedIndex != 3) {
                    if (stopped) {
                        stopped = false;
                        playButton.setText("STOP");
                        startDiversion();
                        break;
                    } else {
                        stopped = true;
                        loopMode = 0;
                        loopHandler.removeCallbacks(loopRunnable);
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        playButton.setText("PREVIEW");
                    }
                }
                break;
        }
    }

    /**
     * Turns the picked clock time into a delay from startHour:startMinute, wrapping past midnight
     * when the picked time is earlier. Picking exactly the start time plays at once without a
     * countdown.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            alarmHour = hour;
            alarmMinute = minute;
            stopped = false;
            playButton.setText("STOP");
            if (alarmHour == startHour && alarmMinute == startMinute) {
                startDiversion();
            } else {
                if(!timerSet) {
                    timerSet = true;
                    long millis;
                    // An earlier clock time means tomorrow. From 22:30 to 01:15, the hour part is
                    // (24 - 21) h = 10,800,000 ms and the minute step adds (15 - 30) min =
                    // -900,000 ms, for 9,900,000 ms, or 2 h 45 min. The same hour with fewer
                    // minutes, 10:30 to 10:20, gives 24 h less 10 min.
                    if (alarmHour < startHour | (alarmHour == startHour && alarmMinute < startMinute)) {
                        millis = ((24-(startHour-alarmHour))*60*60*1000);
                    } else {
                        millis = ((alarmHour-startHour)*60*60*1000);
                    }
                    // Minutes may be negative because the hour part already covers them: 10:50 to
                    // 11:10 is 3,600,000 - 2,400,000 = 1,200,000 ms, or 20 minutes.
                    millis = millis+((alarmMinute-startMinute)*60*1000);
                    // The countdown is started for a result; onActivityResult handles its result
                    // code 2 and the Play extra.
                    Intent intent = new Intent(getApplicationContext(), Countdown.class);
                    intent.putExtra("fromDiversion", true);
                    intent.putExtra("millis", millis);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 2);
                }
            }
        }
    };

    final Handler loopHandler = new Handler();
    /**
     * Starts the prepared player and installs the completion listener that decides what follows. A
     * mode above 2 replays after that many ms, mode 2 replays after a random 0 to 7,999 ms, and
     * mode 0 returns the button to PREVIEW. Mode 1 has no branch here because setLooping makes the
     * player repeat by itself.
     */
    final Runnable loopRunnable = new Runnable() {

        @Override
        public void run() {
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (loopMode > 2) {//play with custom delay
                        // Replays go back through this same runnable, so a stop must remove it
                        // from loopHandler to end the cycle; for example, index 2 waits 4000 ms
                        // between plays.
                        loopHandler.postDelayed(loopRunnable, loopMode);
                    }else if (loopMode == 2) {//play with random delay
                        int max = 8000;
                        Random rand = new Random();
                        int n = rand.nextInt(max);
                        loopHandler.postDelayed(loopRunnable, n);
                    } else if (loopMode == 0) {//play once
                        stopped = true;
                        playButton.setText("PREVIEW");
                        playButton.setKeepScreenOn(false);
                    }
                }
            });
        }
    };

    /**
     * Loads the sound for selectedIndex into the shared player and prepares it synchronously
     * before posting loopRunnable, so start is never called on an unprepared player. Indexes above
     * 6 read storageRoot plus customPath, and lower ones open the raw resource named diversion
     * plus the index, such as diversion2 for index 2. The alarm volume is forced to its maximum on
     * every start.
     */
    private void startDiversion() {
		playButton.setKeepScreenOn(true);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        loopMode = durations[selectedIndex];

        String name = "diversion" + selectedIndex;
        AssetFileDescriptor afd = null;
        String rawPath = null;
        
        try {
            if (selectedIndex > 6) {
                rawPath = storageRoot + customPath;
            } else {
                int id = getResources().getIdentifier(name, "raw", "us.welretia.spytoolkitfree");
                afd = getResources().openRawResourceFd(id);
            }

            // reset returns the reused player to the idle state that setDataSource requires after
            // an earlier sound or a stop.
            player.reset();
            if (selectedIndex > 6) {
                player.setDataSource(rawPath);
            } else {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            }
            // Only mode 1 repeats inside the player; every other mode relies on the completion
            // listener.
            if (loopMode == 1) {
                player.setLooping(true);
            } else {
                player.setLooping(false);
            }
            // Set before prepare, so the sound goes to the alarm stream whose volume was just
            // raised.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();//void prepare() Prepares the player for playback, synchronously
            if (afd != null) {
                afd.close();
            }
        } catch (IOException e) {
            Log.v(getString(R.string.app_name), String.valueOf(e.getMessage()));
            // Nothing was prepared, so nothing plays and the button goes back to PREVIEW.
            stopped = true;
            playButton.setText("PREVIEW");
            playButton.setKeepScreenOn(false);
            return;
        }
        // Posted rather than run directly, so start runs on a later pass of the main thread's
        // message loop.
        loopHandler.post(loopRunnable);
    }

    /**
     * Tapping the screen leaves full screen and schedules fullScreenRunnable to bring it back
     * after 3000 ms; tapping while not in full screen enters it at once.
     */
    public void diversionClick(View view) {
    	if (fullScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = false;
            fullScreenHandler.postDelayed(fullScreenRunnable, 3000);
    	} else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = true;
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Uses & to evaluate both operands; gaining focus outside full screen always enters full
    	// screen.
    	if(!fullScreen & hasFocus) {
            getWindow().addFlags(
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = true;
    	}

    	// Losing focus, such as to a dialog or another activity, cancels a pending return to full
    	// screen.
    	if(!hasFocus) {
    		fullScreenHandler.removeCallbacks(fullScreenRunnable);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        ad.onResume();
    	// Clearing timerSet here lets a new countdown be set after returning from one.
    	timerSet = false;
        // The hardware volume keys then adjust the alarm stream that the sounds play on.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Because | binds tighter than &&, the null check guards both tests. A playing player or a
        // message with code 0 waiting on loopHandler restores the STOP state that onPause dropped.
        if(player != null && player.isPlaying()|loopHandler.hasMessages(0)) {
        	stopped = false;
        	playButton.setText("STOP");
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
        ad.onPause();
        // Only the flag and the label change here; the player keeps running, and onResume shows
        // STOP again if it still is.
        if(!stopped) {
        	stopped = true;
        	playButton.setText("PREVIEW");
        }
    }
    
    @Override
    public void onDestroy() {
        // The player cannot be used again after release, so this must stay the last use of it, and
        // a replay still queued must not reach it.
        loopHandler.removeCallbacks(loopRunnable);
        player.release();
        if(rootLayout != null)
        	// Detach background callbacks and child views of this activity
        	recycleViews(rootLayout);
    	super.onDestroy();        
    }
    
    /**
     * Walks the tree depth first, clearing each background's callback and recursing into the
     * children before the group removes them; removing them first would leave the loop nothing to
     * visit.
     */
    private void recycleViews(View v) {
    	if(v.getBackground() != null)
    		v.getBackground().setCallback(null);    	
    	
    	if(v instanceof ViewGroup) {
    	  for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
    		  recycleViews(((ViewGroup) v).getChildAt(i));
    	  }
    	  ((ViewGroup)v).removeAllViews();
    	  ((ViewGroup)v).removeCallbacks(null);
    	}
    }
    
	/**
	 * Draws 0 to 11. A draw of 0 or 1 passes the press to the ad helper, 2 opens DisplayAd, and 3
	 * to 11 add nothing; in every case super.onBackPressed then does the normal back handling.
	 */
	@Override 
	public void onBackPressed() {
		Random r = new Random();
		int n = r.nextInt(12);//show 2 startapp ads out of every 12 backbuttons
		switch(n) {
		case 0:
		case 1:
			ad.onBackPressed();
			break;
		case 2:
			Intent intent = new Intent(this, DisplayAd.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
    	super.onBackPressed();
	}

}
