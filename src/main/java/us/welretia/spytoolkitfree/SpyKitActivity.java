/*
 * Launcher screen that starts one tool activity for each button in its layout. openTool receives
 * the clicked view and builds an Intent from that view's id.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: one button per tool, each opening that tool's screen.
 */
public class SpyKitActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spykitlayout);
	}

	public void openTool(View view) {
		Intent intent;
		// Only the listed ids are matched. Any other view reaching openTool falls to the default
		// case and opens Compass.
		switch (view.getId()) {
		case R.id.flashlightButton:
			intent = new Intent(this, Flashlight.class);
			break;
		case R.id.screenLightButton:
			intent = new Intent(this, FlashlightNoLED.class);
			break;
		case R.id.burglarAlarmButton:
			intent = new Intent(this, BurglarAlarm.class);
			break;
		case R.id.countdownButton:
			// Countdown and the voice recorder read getExtras() in onResume, so both get one.
			intent = new Intent(this, Countdown.class);
			intent.putExtra("fromDiversion", false);
			break;
		case R.id.diversionButton:
			intent = new Intent(this, DiversionCreator.class);
			break;
		case R.id.voiceDisguiserButton:
			intent = new Intent(this, VoiceDisguiserActivity.class);
			break;
		case R.id.voiceRecorderButton:
			intent = new Intent(this, VoiceRecordingActivity.class);
			intent.putExtra("fromDiversion", false);
			break;
		default:
			intent = new Intent(this, Compass.class);
			break;
		}
		// Each tool is started as a new activity on top of the launcher, which stays in the back
		// stack.
		startActivity(intent);
	}
}
