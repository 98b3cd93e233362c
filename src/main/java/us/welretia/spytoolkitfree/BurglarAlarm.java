package us.welretia.spytoolkitfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Once armed, a sensor event, key press or tamper click starts a countdown that ends in a looping
 * siren at full music-stream volume. The siren keeps playing until the hidden button runs
 * alarmClickHandler again.
 */
public class BurglarAlarm extends Activity implements SensorEventListener {
	private AudioManager audioManager;
	private SensorManager sensorManager;
	/**
	 * Set when the countdown posts the siren and cleared only on disarm. While true, neither
	 * sensors nor tamper clicks can start another countdown.
	 */
	private boolean alarmSounding = false;
	private boolean fullscreen;
	private boolean armed = false;
	/**
	 * True from startCountdown until the siren starts or the alarm is disarmed, so a second
	 * countdown is never started over a running one.
	 */
	private boolean alarmTriggered = false;
	private long lastShakeTime;
	private String sensorMode;
	private Sensor proximitySensor;
	private Sensor accelerometerSensor;
	private ImageView imageView4;
	private ImageView imageView3;
	private ImageView imageView6;
	private ImageView imageView2;
	private ImageView imageView1;
	private Button startButton;
	private Button alarmButton;
	private TextView hintText;
	private TextView warningText;
	private TextView countdownText;
	private TextView readyText;
	private TextView statusText;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private Drawable wallpaper;
	private DigitalClock clockView;
	private RelativeLayout rootLayout;
	private AlarmCountdown countdownTimer;
	private Animation fadeAnimation;
	
	static final Handler uiHandler = new Handler();
	final Handler handler = new Handler();
	final Handler fullscreenHandler = new Handler();
	final Handler sirenHandler = new Handler();
	
	int screenWidth;
    int screenHeight;
    int buttonWidth;
    int buttonHeight;
    ViewGroup.MarginLayoutParams buttonParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// set the window type prior to activity creation
    	getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        super.onCreate(savedInstanceState);
      
        setContentView(R.layout.burglaralarmlayout);
        
        // initialise references to frequently used UI widgets
        alarmButton = (Button)this.findViewById(R.id.alarmButton);
        startButton = (Button)this.findViewById(R.id.button1);
        hintText = (TextView)this.findViewById(R.id.textView2);
        warningText = (TextView)this.findViewById(R.id.textView3);
        readyText = (TextView)this.findViewById(R.id.textView5);
        statusText = (TextView)this.findViewById(R.id.textView1);
        clockView = (DigitalClock) this.findViewById(R.id.digitalClock1);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        countdownText = (TextView) this.findViewById(R.id.textView4);
        
        // get access to wallpaper manager
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        
        // attempt to load current wallpaper
        if (wallpaperManager != null) {
        	wallpaper = wallpaperManager.getFastDrawable();
        }
        
        // load default wallpaper drawable if retrieval failed
        if (wallpaper == null)
        	wallpaper = getResources().getDrawable(R.drawable.default_screen);
        
        // get access to layout and imageview object references
        rootLayout = (RelativeLayout)this.findViewById(R.id.relativeLayout1);
        imageView1 = (ImageView)this.findViewById(R.id.imageView1);
        imageView4 = (ImageView)this.findViewById(R.id.imageView4);
        imageView3 = (ImageView)this.findViewById(R.id.imageView3);
        imageView6 = (ImageView)this.findViewById(R.id.imageView6);
        imageView2 = (ImageView)this.findViewById(R.id.imageView2);
        lastShakeTime = System.currentTimeMillis();
        
        // ensure that alarm trigger countdown TextView is blank
        countdownText.setText("");
        
        // start countdown if alarm already armed or triggered
        if (alarmTriggered | armed) {
        	countdownTimer = new AlarmCountdown(4000, 1000);
         	countdownTimer.start();
        }  
    }

	/**
	 * While armed, trackball input is consumed so it cannot reach the UI.
	 */
	public boolean onTrackballEvent (MotionEvent event) {
    	if (armed)
    		return true;
    	else
    		return super.onTrackballEvent(event);
    }
    
    
    /**
     * Returning false while armed blocks the search UI from opening over the alarm.
     */
    public boolean onSearchRequested() {
		return !armed;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// if alarm has been armed then intercept all further key down events
    	if (armed) {   		
    		// Volume down is undone by forcing the music stream back to its maximum, the stream
    		// the siren plays on.
    		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    			// reset volume control to maximum
    			setVolumeControlStream(AudioManager.STREAM_MUSIC);
    			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
     		}
    			
    		// treat key press as tampering
    		tamperClick(rootLayout);
    		
    		// Every key is consumed while armed, including back, so the activity cannot be closed
    		// from the keypad.
    		return true;
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// randomly show an ad on exit
			Random randomGen = new Random();
			boolean launch = false;
			
			if (randomGen.nextInt(2) == 0)
				launch = true;
			
			if (launch) {
				Intent intent = new Intent(this, DisplayAd.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);          
				startActivity(intent);
			}
			
			this.finish();
			return true;
		}
    	else 
    		return false;
    }
    
    /*
     * finish the activity when the user leaves it unless the alarm is armed
     */
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	
    	// Leaving the screen while disarmed ends the activity. While armed it stays, so tampering
    	// keeps being watched.
    	if (!armed)
    		this.finish();
    }

    // toggle the alarm between armed and disarmed on button click
    public void alarmClickHandler(View view) {
		// check if currently sounding alarm then shutdown before tidying up and proceeding as normal
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// Stopping the siren clears the triggered flag here. The cancel block at the end of
			// this method then runs only for a countdown that has not reached the siren yet.
			mediaPlayer.stop();
			alarmTriggered = false;
		}
    	
		if (!armed) {
        	// turn on full screen
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		fullscreen = true;

        	// wait half second for full screen to stabilise then arm
    		handler.postDelayed(armRunnable, 500);
		} else {
			// This branch is the hidden off switch. It resets both flags so sensors and clicks
			// stop triggering.
			alarmSounding = false;
			armed = false;
			
			// clear background image, set alarm relevant text and reposition alarm button
			rootLayout.setBackgroundDrawable(null);
			alarmButton.setText("TURN ON!");
			hintText.setText("Place on a flat suface before pressing button");
			
			uiHandler.post(layoutRunnable);
		
			// hide armed screen items and show alarm config items
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.INVISIBLE);
			clockView.setVisibility(View.INVISIBLE);
			imageView6.setVisibility(View.INVISIBLE);
			imageView3.setVisibility(View.INVISIBLE);
			imageView4.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
			readyText.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.INVISIBLE);
			
			// stop media player instance
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}					
		}
		
		// cancel alarm countdown and any siren it has posted, and reset text display and flag
		if (alarmTriggered) {
			countdownTimer.cancel();
			sirenHandler.removeCallbacks(playSirenRunnable);
			countdownText.setText("");
			alarmTriggered = false;
		}
    }
    
    final Runnable armRunnable = new Runnable() {
    	public void run() {
    		// set main flag and randomly reposition the main button
    		armed = true;
    		
    		Random randomNumber = new Random();
    		
    		// Random.nextInt needs a positive bound. If the button is as wide as the screen (or
    		// both are 0), the bound becomes 1 and the margin is always 0. For example, a 480 px
    		// screen and a 200 px button give a left margin in 0..279.
    		if (screenWidth - buttonWidth <= 0) {
    			screenWidth = 1;
    			buttonWidth = 0;
    		}
    		
    		if (screenHeight - buttonHeight <= 0) {
    			screenHeight = 1;
    			buttonHeight = 0;
    		}
    		
    		int leftMargin = randomNumber.nextInt(screenWidth - buttonWidth);
    		int topMargin = randomNumber.nextInt(screenHeight - buttonHeight);
    		
    		// buttonParams is normally set by layoutRunnable. This covers arming before that has
    		// run.
    		if (buttonParams == null)
    			buttonParams = (ViewGroup.MarginLayoutParams) alarmButton.getLayoutParams();
    		
    		buttonParams.setMargins(leftMargin, topMargin, 0, 0);
    		alarmButton.setLayoutParams(buttonParams);
    		
    		// set on screen alarm button text and instructions
    		alarmButton.setText("TURN OFF");
    		hintText.setText("Hiding OFF Switch - Remember its Location!");
    	
    		// fade away the main alarm button during arming process
    		fadeButton(500, true);
    	}
    };
    
    final Runnable layoutRunnable = new Runnable() {
    	@SuppressLint("NewApi")
		public void run() {
    		Display display = getWindowManager().getDefaultDisplay();
        	Point size = new Point();
    		
        	try {
        		// get screen size using the Point object
        		display.getSize(size);
        		// getSize is missing on older APIs and throws NoSuchMethodError there, which falls
        		// through to the width/height getters.
        		screenWidth = size.x;
        		screenHeight = size.y;
        	} catch (NoSuchMethodError e) {
        		// use deprecated methods on older APIs
        		screenWidth = display.getWidth();
        		screenHeight = display.getHeight();
        	}
    		
    		// centre the button on the screen
    		buttonWidth = alarmButton.getWidth();
    		buttonHeight = alarmButton.getHeight();
    		buttonParams = (ViewGroup.MarginLayoutParams) alarmButton.getLayoutParams();
    		// For example, a 480x800 screen and a 200x100 button give margins of 140 and 350.
    		buttonParams.setMargins((screenWidth - buttonWidth) / 2, (screenHeight - buttonHeight) / 2, 0, 0);
    		alarmButton.setLayoutParams(buttonParams);
    		
    		// A zero-length animation ends at once, so the listener runs straight away and shows
    		// the hint text when disarmed.
    		fadeButton(0, false);
    	}
    };
  
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// enumerate Sensor API to find any supported sensors and register
    	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    	
    	// Sensors are picked by name substring. Each one found is registered again on every
    	// resume, because onPause unregisters all of them.
    	for (Sensor sensor : sensors) {
    		// register for proximity sensor event notifications if available
    		if (sensor.getName().contains("roximit")) {
    			proximitySensor  = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    			
    			// set hybrid flag if accelerometer already detected
    			if (sensorMode == "accelerometer") {
    				sensorMode = "both";
    				break;
    			}
    			else
    				sensorMode = "proximity";
    		}

        	// register for accelerometer event notifications
        	if (sensor.getName().contains("cceler")) {
        		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    			sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

    			// set hybrid flag if proximity sensor already detected
    			if (sensorMode == "proximity") {
    				sensorMode = "both";
    				// Once both kinds are registered there is nothing more to look for.
    				break;
    			}
    			else
    				sensorMode = "accelerometer";
        	}
    	}

    	// display a warning TextView and disable configuration button if no acceptable sensors found
    	if (sensorMode != "accelerometer" && sensorMode != "proximity" && sensorMode != "both") {
    		warningText.setVisibility(View.VISIBLE);
    		alarmButton.setVisibility(View.GONE);
    	}
    	else if (!(alarmTriggered | armed)) {
    		// post layoutRunnable (button placer) to UI thread if sensors OK and not triggered or armed
    		uiHandler.postDelayed(layoutRunnable, 100);
    	}
    		
    	// hide hint text after resume if armed or triggered
    	if (alarmTriggered | armed)
    		hintText.setVisibility(View.INVISIBLE);
    }

    // when not armed toggle full screen; when armed start the alarm countdown
    public void tamperClick(View view) {
    	if (!armed) {
    		// toggle full screen on / off
        	if (fullscreen) {
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		fullscreen = false;
        		
        		// restore fullscreen after a delay
        		fullscreenHandler.postDelayed(restoreFullscreenRunnable, 3000);
        	}
        	else {
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		fullscreen = true;
        	}
    	} else {     	
    		// start the countdown if not already triggered or sounding
    		if (!alarmTriggered & !alarmSounding)
    			startCountdown();
    	}
    }
    
    final Runnable restoreFullscreenRunnable = new Runnable() {
    	public void run() {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		fullscreen = true;
    	}
    };
    
    public void clickMoreApps(View view) {
    	if (!armed)
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://catalog.example/1212")));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

      super.onWindowFocusChanged(hasFocus);

      // restore fullscreen when focus returns
      if (!fullscreen & hasFocus) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		fullscreen = true;
      }
      
      // cancel pending fullscreen restoration when focus is lost
      if (!hasFocus)
    	  fullscreenHandler.removeCallbacks(restoreFullscreenRunnable);
    }

	
    @Override
    protected void onPause() {
    	super.onPause();
    	// unregister all sensor event listeners if any remain active
    	sensorManager.unregisterListener(this);
    }
    
    @Override
    public void onDestroy() {
    	// cancel any countdown timer remaining active
    	if ((alarmTriggered | armed) && countdownTimer != null)
			countdownTimer.cancel();
    	
    	// a siren still posted must not reach the released player
    	sirenHandler.removeCallbacks(playSirenRunnable);

    	// if media player object instance exists release the resources
    	if (mediaPlayer != null)
    		mediaPlayer.release();
    	
    	// manually remove references to widgets and child widgets and background drawables
    	clearViewTree(rootLayout);
    	
    	// call Activity.onDestroy
    	super.onDestroy();
    }
    
    // release all View / widget references recursively and remove drawable callbacks
    private void clearViewTree(View rootView){
    	// Detaching background drawable callbacks before the views are removed keeps the drawables
    	// from holding the destroyed activity.
    	if (rootView.getBackground() != null)
    		rootView.getBackground().setCallback(null);
    		
    	if (rootView instanceof ViewGroup) {
    		for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
    			clearViewTree(((ViewGroup) rootView).getChildAt(i)); 
    		}
    		((ViewGroup) rootView).removeAllViews();
    	}
 
    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// required by Sensor API but not used in this application
	}

	public void onSensorChanged(SensorEvent event) {
		if (armed & !alarmTriggered & !alarmSounding) {
			// check again that alarm is not sounding
			boolean playingAlarm = false;
			
			if (mediaPlayer != null) {
				playingAlarm = mediaPlayer.isPlaying();
			}
			
			if (!playingAlarm) {
				Sensor sensor = event.sensor;
				float[] values;

				// Any proximity event counts, whether the reading is near or far.
				if (sensor.equals(proximitySensor)) {
					startCountdown();
				}
				else if (sensor.equals(accelerometerSensor)) {
					values = event.values;

					float x = values[0];
					float y = values[1];
					float z = values[2];

					long currentTime = System.currentTimeMillis();
					// squared acceleration relative to squared gravity
					float gForce = ((x * x) + (y * y) + (z * z))
							/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
					// At rest x²+y²+z² is about 96.17, so gForce is about 1.0. A gForce of 1.1
					// needs a magnitude of about 10.28 m/s², roughly 5% above gravity. The 200 ms
					// gap stops one jolt from firing repeatedly.
					if (gForce >= 1.1 && currentTime - lastShakeTime >= 200) {
						lastShakeTime = currentTime;
						startCountdown();
					}
				}
			}
		}
	}
	
	// mark the alarm as triggered and start the countdown to the siren
	public void startCountdown() {
		// Set before the timer starts, so sensor events and clicks that arrive meanwhile do not
		// start a second countdown.
		alarmTriggered = true;
		
		// setup the alarm trigger countdown timer and start
		countdownTimer = new AlarmCountdown(5000, 1000);
		countdownTimer.start();
	}
	
	// countdown timer that shows the remaining seconds and posts the siren runnable when done
	public class AlarmCountdown extends CountDownTimer {

		public AlarmCountdown(final long aMillisInFuture, final long aCountDownInterval) {
			super(aMillisInFuture, aCountDownInterval);
		}

		public void onFinish() {
			countdownText.setText("");
		}

		public void onTick(final long millisUntilFinished) {
			long offset = 20; // subtracted before converting to seconds
			
			// With a 5000 ms timer, ticks near 5000, 3999, 2999 and 1999 ms give 3, 2, 1 and 0.
			// The siren is posted only at 0; the last tick, near 999 ms, gives -1 and shows
			// nothing, and onFinish just clears the text. Subtracting 20 ms keeps a tick landing
			// just above a whole second, such as 4010, from showing one second too many.
			long remainingSeconds = ((millisUntilFinished - offset) / 1000 - 1);
			
			// if siren ready to be played then post play runnable to UI thread handler
			if (remainingSeconds == 0) {
				// Set before the delayed post so that sensors stay gated during the 200 ms gap.
				alarmSounding = true;
				sirenHandler.postDelayed(playSirenRunnable, 200);
			}
			else if (remainingSeconds > 0) {
				// otherwise display the number of remaining seconds in the TextView until trigger is ready
				countdownText.setText(String.valueOf(remainingSeconds));
			}
		}
	}
	
	final Runnable playSirenRunnable = new Runnable() {
		public void run() {
			// clear the countdown text and turn up the volume
			countdownText.setText("");
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
			
			// get the file descriptor of the diversion0 raw resource and pass to MediaPlayer
			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.diversion0);
			
			try {
				// reset lets the same player be reused after an earlier stop.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Looping keeps the siren going until alarmClickHandler stops it.
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();
				afd.close();
			} catch (IOException e) {
				Log.v(getString(R.string.app_name), e.getMessage());
			}
			
			// alarmSounding stays true, so triggers remain gated while the siren plays.
			alarmTriggered = false;
		}
	};
	
	// make alarm button flash quickly and update the screen according to alarm state when done
	public void fadeButton(int duration, boolean keepFaded) {
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setInterpolator(new LinearInterpolator());
		// The fade runs 11 times in all, so a 500 ms duration flashes for about 5.5 s.
		fadeAnimation.setRepeatCount(10);
		// When arming, fillAfter holds the final alpha of 0. The button set VISIBLE below then
		// stays touchable at its random spot without being seen.
		fadeAnimation.setFillAfter(keepFaded);
    	
    	alarmButton.setAnimation(fadeAnimation);
    	
    	fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
    		public void onAnimationStart(Animation a) {}
    		public void onAnimationRepeat(Animation a) {}
    		public void onAnimationEnd(Animation a) {
    			if (armed) {
	    			hintText.setVisibility(View.INVISIBLE);		    			
	    			rootLayout.setBackgroundDrawable(wallpaper);
	    			imageView1.setVisibility(View.VISIBLE);
	    			imageView2.setVisibility(View.VISIBLE);
	    			clockView.setVisibility(View.VISIBLE);
	    			imageView6.setVisibility(View.VISIBLE);
	    			imageView3.setVisibility(View.VISIBLE);
	    			imageView4.setVisibility(View.VISIBLE);
	    			readyText.setVisibility(View.INVISIBLE);
	    			statusText.setVisibility(View.VISIBLE);
	    			alarmButton.setVisibility(View.INVISIBLE);
    			}
    			else {
    				hintText.setVisibility(View.VISIBLE);
        		}
    			// Reached in both states: disarmed, the button simply reappears; armed, it is the
    			// invisible off switch.
    			alarmButton.setVisibility(View.VISIBLE);
    			setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
    		}
    	});
	}
}
