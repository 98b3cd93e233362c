/*
 * Turns the camera LED on and off as a torch through the legacy Camera API, with a SurfaceView as
 * the preview target. toggleTorch opens the camera on each switch-on, sets the flash mode to torch
 * and starts the preview. The next tap turns the flash off and releases the camera. If opening
 * fails, it hands over to FlashlightNoLED, which lights the screen instead, and pause and resume
 * release any camera still held.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;

import java.util.List;
import java.util.Random;

public class Flashlight extends Activity implements SurfaceHolder.Callback {
    /**
     * Preview target passed to setPreviewDisplay; its surface callbacks do nothing.
     */
    SurfaceView previewView;
    SurfaceHolder previewHolder;
    /**
     * Null whenever the torch is off, since switching off, pausing and resuming all release it.
     */
    private Camera camera;
	private boolean torchOn; //Whether the torch is currently lit
	private ToggleButton torchToggle;
	private RelativeLayout rootLayout;
	private StartAppAd ad = new StartAppAd(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashlightlayout);
		getWindow().setFormat(PixelFormat.UNKNOWN);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		torchToggle = (ToggleButton) findViewById(R.id.toggleButton);
		previewView = (SurfaceView) findViewById(R.id.preview);
		previewHolder = previewView.getHolder();
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	} 
	
    @Override
    protected void onResume() {
    	super.onResume();
        ad.onResume();
    	// Whatever the torch state was before the pause, the toggle and torchOn are reset to off
    	// here so they match the released camera.
    	if(camera != null) {
    		camera.release();
    		camera = null;   		
    	}
    	torchOn = false;
    	torchToggle.setChecked(false);
    }
	
    @Override
	protected void onPause() {
		super.onPause();
        ad.onPause();
		if(camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	} 
	
	public void flashClickHandler(View view) {
		toggleTorch();
	}	

	private void toggleTorch() {
		// Falls back to the screen light when no camera can be opened
		if(camera == null) {
			try {
				// Any exception while opening the camera or attaching the preview ends in the
				// catch below.
				camera = Camera.open();
				camera.setPreviewDisplay(previewHolder);
			} catch (Exception e) {
				Log.e("FlashLight","Cannot open camera.");
				Intent intent = new Intent(this, FlashlightNoLED.class);
				// fromLED tells the screen light to switch itself on when it starts.
				intent.putExtra("fromLED", true);
				startActivity(intent);
				return;
			}
		}
		if(camera == null) {
			Log.e("FlashLight","Camera object is NULL");
			Intent intent = new Intent(this, FlashlightNoLED.class);
			intent.putExtra("fromLED", true);
			startActivity(intent);
		} else {			
			Camera.Parameters parameters = camera.getParameters();
			if(!torchOn)  {
				// Flash mode is set through its raw parameter key, and none of these settings take
				// effect until setParameters is called below.
				parameters.set("flash-mode", "torch");
				// request far focus if supported
				List<String> focusModes = parameters.getSupportedFocusModes();
				// getSupportedFocusModes can return null, in which case the search is skipped;
				// otherwise the first mode containing infinity selects infinity focus.
				if(focusModes != null) {
					for(int i=0; i<focusModes.size(); i++) {
						if(focusModes.get(i).contains("infinity")) {
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
							break;
						}
					}
				}
				camera.setParameters(parameters);				
				camera.startPreview();				
				torchOn = true;
				// The display stays awake only while the torch is lit.
				rootLayout.setKeepScreenOn(true);
			} else {
				parameters.set("flash-mode", "off");
				camera.setParameters(parameters);
				camera.stopPreview();
				// Releasing on every switch-off frees the camera, so the next tap opens it again
				// from scratch.
				camera.release();
				camera = null;
				torchOn = false;
				rootLayout.setKeepScreenOn(false);
			}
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
     * Same depth-first cleanup as the other screens: backgrounds lose their callbacks, and
     * children are visited before the group drops them.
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
    
}
