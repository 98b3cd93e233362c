/*
 * Shows an OpenGL dial that turns with the compass heading. The orientation sensor writes the
 * latest azimuth into a field, and the GL render thread reads it on every frame to rotate
 * CompassDial about its vertical axis. A tap and a long press change the dial's label direction
 * and its level of detail. onResume and onPause start and stop the sensor listener together with
 * the GL view, so headings arrive only while the surface is rendering.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows CompassDial turned to the heading from the orientation sensor. A tap reverses the
 * direction labels and a long press steps the level of detail 0, 1, 2.
 */
public class Compass extends Activity implements GLSurfaceView.Renderer, SensorEventListener {
	private final CompassDial dial = new CompassDial();
	private GLSurfaceView glView;
	private SensorManager sensorManager;
	/**
	 * Written by the sensor callback and read by the render thread in onDrawFrame, so volatile
	 * makes each new value visible there without a lock.
	 */
	private volatile float heading;
	private boolean reversed;
	private int level;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		glView = new GLSurfaceView(this);
		glView.setRenderer(this);
		glView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reversed = !reversed;
				dial.setReversed(reversed);
			}
		});
		glView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Cycles 0 → 1 → 2 → 0; from 2, (2 + 1) % 3 = 0. Returning true consumes the long
				// press, so the tap listener does not also fire and flip the labels.
				level = (level + 1) % 3;
				dial.setLevel(level);
				return true;
			}
		});
		setContentView(glView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		// SENSOR_DELAY_UI sets the update rate, and values[0] of an orientation event is the
		// azimuth in degrees.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is removed before the GL view pauses, so no headings arrive while nothing
		// is drawn.
		sensorManager.unregisterListener(this);
		glView.onPause();
	}

	public void onSensorChanged(SensorEvent event) {
		heading = event.values[0];
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Depth testing and back-face culling let the near faces of the dial hide the far ones.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_CULL_FACE);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Sets a 45° vertical field of view, the screen's aspect ratio (480 × 800 gives 0.6), and
		// a near plane of 1 and far plane of 20. The dial placed at z = -5 lies between them.
		GLU.gluPerspective(gl, 45, (float) width / height, 1, 20);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Resetting the matrix each frame keeps the rotations from piling up frame after frame.
		gl.glLoadIdentity();
		// Back from the eye and tilted toward it, so the rose on top and the strip both show.
		gl.glTranslatef(0, 0, -5);
		gl.glRotatef(30, 1, 0, 0);
		// The last transform given is applied to the model first. The dial therefore spins about
		// its own vertical axis by the heading, and only then is tilted and pushed back.
		gl.glRotatef(heading, 0, 1, 0);
		dial.draw(gl);
	}
}
