/*
 * Uses a white screen as a light and lets the user set the system screen brightness with a slider.
 * toggleScreenLight switches the layout between a white background with the button hidden and the
 * normal background. The slider value is clamped to at least 20 and written to the system setting
 * and the window when a drag ends. The brightness read in onCreate is written back on every pause,
 * and when started with fromLED true, the screen light comes on without a tap.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;

import java.util.Random;

public class FlashlightNoLED extends Activity {
	
	private boolean screenLightOn; 
	private ToggleButton toggleButton;
	private Button button;
	private RelativeLayout rootLayout;
	private SeekBar brightnessBar;
	/**
	 * Last slider value after clamping, in the system setting's 0 to 255 range.
	 */
	private int brightness;
	/**
	 * System brightness at create time, written back in onPause.
	 */
	private int savedBrightness;
	/**
	 * False when the setting could not be read; then the slider is hidden and nothing is written.
	 */
	private boolean hasBrightnessAccess;
	private ContentResolver resolver;
	private Window window;
	private StartAppAd ad = new StartAppAd(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashlightnoledlayout);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
		button = (Button) findViewById(R.id.button1);
		screenLightOn = false;
		toggleButton.setChecked(false);
		brightnessBar = (SeekBar) findViewById(R.id.seekBar1);
		
		resolver = this.getContentResolver();
		window = this.getWindow();
		// A maximum of 255 matches the system setting's range, so progress maps straight onto it.
		brightnessBar.setMax(255);
		brightnessBar.setKeyProgressIncrement(1);
		hasBrightnessAccess = true;
        try{
        	brightness = Settings.System.getInt(resolver,Settings.System.SCREEN_BRIGHTNESS);
        }catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
            brightnessBar.setVisibility(View.INVISIBLE);
            hasBrightnessAccess = false;
        }     

        // Set before the listener is attached, so the starting value skips the 20 clamp; if the
        // read failed, brightness is still 0 here.
        brightnessBar.setProgress(brightness);
        savedBrightness = brightness;

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar skBar) {
            	// Writes happen only when the finger lifts. The window value is the level divided
            	// by 255, so 200 gives about 0.78.
            	if(hasBrightnessAccess) {
            		Settings.System.putInt(resolver,Settings.System.SCREEN_BRIGHTNESS,brightness);
            	
	                WindowManager.LayoutParams layoutP = window.getAttributes();
	                layoutP.screenBrightness = (float)brightness/255;
	                window.setAttributes(layoutP);	                
            	}
            }

            @Override
            public void onStartTrackingTouch(SeekBar skBar) {
            }

            @Override
            public void onProgressChanged(SeekBar skBar, int progress, boolean fromUser) {
            	if(hasBrightnessAccess) {
	            	// Values at or below 20 become 20, so 15 gives 20, about 0.078 of full, and
	            	// the screen is never set fully dark.
	            	if(progress <=20) {
	            		brightness = 20;
	            	} else {
	            		brightness = progress;
	            	}
            	}
            }
        });
        
        if(getIntent().getExtras() != null) {
        	if(getIntent().getExtras().getBoolean("fromLED")) {
				// Simulates a tap on the toggle so the light comes on when the camera could not be
				// used.
				toggleButton.performClick();

        	}
        }
    }
	
    public void flashClickHandler(View view) {
		toggleScreenLight();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        ad.onResume();
    }
    
    private void toggleScreenLight() {
		// Keep-screen-on follows the light, so the display stays awake only while it is white.
		if(!screenLightOn) {
			rootLayout.setBackgroundColor(Color.WHITE);
			screenLightOn = true;
			button.setVisibility(View.INVISIBLE);
			rootLayout.setKeepScreenOn(true);
		} else {
			rootLayout.setBackgroundColor(Color.BLACK);
			rootLayout.setBackgroundResource(R.drawable.background);
			screenLightOn = false;
			button.setVisibility(View.VISIBLE);
			rootLayout.setKeepScreenOn(false);
		}
	}
    
    public void clickMoreApps(View v) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,
    	Uri.parse("http://more-apps.example/1212"));
    	startActivity(browserIntent);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
        ad.onPause();
    	// Runs on every pause, so leaving the screen writes back the brightness read in onCreate,
    	// when it could be read.
    	if(hasBrightnessAccess) {
    		Settings.System.putInt(resolver,Settings.System.SCREEN_BRIGHTNESS,savedBrightness);
    	}
	}
    
    @Override
    public void onDestroy() {
        if(rootLayout != null)
        	// Detach background callbacks and child views of this activity
        	recycleViews(rootLayout);
    	super.onDestroy();        
    }
    
    /**
     * Depth-first cleanup: each background loses its callback, and children are visited before the
     * group removes them.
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
    
    @Override 
    public void onBackPressed() {
		Random r = new Random();
		// A draw of 0 or 1 out of 12 goes to the ad helper and 2 opens DisplayAd; the normal back
		// action follows in every case.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
}
