/*
 * A microphone recorder screen that captures 16-bit mono PCM into one large in-memory buffer on a
 * background thread, saves stretches of it as numbered WAV files, and then offers playback,
 * sharing, copying or merging of those files. onCreate picks a working sample rate. onResume
 * allocates the buffer and the AudioRecord, and must run before startMonitoring. The record thread
 * appends blocks and posts silenceTimeout to the UI thread, where writeWavSegment saves the first
 * markPos bytes and rewinds writePos. The two threads share writePos, markPos, capturing,
 * silenceTimerPending, stopRequested and fileCount without locks. The mode string decides what the
 * main button does next.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Also listens to the sensitivity bar, turning its 0..64 position into the loudness threshold that
 * decides when a block starts a capture.
 */
public class VoiceRecordingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar sensitivitySeek;
    private ToggleButton voiceToggle;
    private Button actionButton, lockButton;
    /**
     * Static so that the static statusHandler can reach it; each onCreate replaces it with the new
     * screen's view.
     */
    private static TextView statusText;
    private RelativeLayout rootLayout;
    private int sampleRate; // chosen from sampleRates
    private ImageView levelImage;
    /**
     * Created in onResume and stopped and released in onPause, so it exists only while the screen
     * is resumed.
     */
    private AudioRecord recorder;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int sampleRates[] = new int[] {8000,11025,12000,14700,16000,22050,24000,44100};
    /**
     * Size in bytes of each read, taken from AudioRecord.getMinBufferSize for the chosen rate.
     */
    private int minBufferSize;
    /**
     * Result of the last read; appendToBuffer copies exactly this many bytes from readBuffer.
     */
    private int bytesRead;
    private final int bitsPerSample = 16;
    private Thread recordThread = null;
    /**
     * Mean absolute sample value above which a block counts as sound; set by onProgressChanged and
     * never below 2.
     */
    private int threshold;
    /**
     * Loudness summed by the record thread and cleared by the meter runnable on the UI thread
     * after each display.
     */
    float level;
    short currentSample;
    /**
     * Holds sampleRate * 300 bytes plus 22050 spare bytes, allocated in onResume; at 8000 Hz that
     * is 2,422,050 bytes, or 2.5 minutes of 16-bit mono.
     */
    private byte[] recordBuffer;
    byte[] readBuffer;
    private final int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Six meter images, indexed 0..5 by the level bands computed in startMonitoring.
     */
    private final int[] levelImages = {R.drawable.image1, R.drawable.image2, R.drawable.image3, 
    		R.drawable.image4, R.drawable.image5, R.drawable.image6};
    /**
     * Number of WAV files written in this session; file N is VoiceDetectionN.wav and its time is
     * in fileTimestamps[N].
     */
    private int fileCount;
    /**
     * capturing means blocks are being appended; silenceTimerPending means a 4.5 s silence timer
     * is posted and has not been cancelled.
     */
    private boolean capturing, voiceActivationOn, launchedFromDiversion, silenceTimerPending;
    private String storageRoot;
    private Toast toast;
    private String mode = "start"; // start, play, stop
    private boolean speechStarted;
	/**
	 * writePos is the end of captured data in recordBuffer; markPos is the length that the next
	 * write will save.
	 */
	private int writePos, markPos;
	CharSequence[] fileNames;
	/**
	 * One-based: slot N holds the clock time of file N, so slot 0 stays empty and at most 49 files
	 * can be labelled.
	 */
	private String[] fileTimestamps;
	/**
	 * Ends the record loop when true and silences statusHandler; startMonitoring clears it.
	 */
	private static boolean stopRequested;
	private static LockPopup lockScreenOverlay;
	/**
	 * Tracks whether FLAG_FULLSCREEN is currently set on the window.
	 */
	private boolean fullscreen = true;
	private StartAppAd ad = new StartAppAd(this);
	private ProgressBar saveProgress;
	/**
	 * Source folder and output file of a merge, kept in fields so that SaveTask can read them.
	 */
	private File recordingsDir, mergedFile;
	private File[] files;
	/**
	 * 44-byte WAV header built by mergeRecordings for the combined audio length and written first
	 * by SaveTask.
	 */
	byte[] mergedHeader;
	protected AudioManager audioManager;
	
	/**
	 * Takes status codes from the record thread: 0 shows Waiting, 1 shows Recording and any other
	 * code hides the label. Once stopRequested is true every code is ignored, so a late message
	 * cannot overwrite the text set on stop or when storage is full.
	 */
	static final Handler statusHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
		      if (msg.what == 0) {
		          if (!stopRequested) {
		  	       statusText.setText("Waiting");
		  	       statusText.setVisibility(View.VISIBLE);
		          }
		      } else if (msg.what == 1) {
		          if (!stopRequested) {
		  	       statusText.setText("Recording");
		  	       statusText.setVisibility(View.VISIBLE);
		          }
		      } else {
		          if (!stopRequested) {
		  	       statusText.setVisibility(View.INVISIBLE);
		          }
		      }
		   }
	};		
		
   /**
    * Binds the views and chooses the sample rate; the buffer and recorder are left to onResume.
    */
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.voicerecordinglayout);
        voiceToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        statusText = (TextView) findViewById(R.id.textView3);
        statusText.setVisibility(View.INVISIBLE);
        actionButton = (Button) findViewById(R.id.button2);
        lockButton = (Button) findViewById(R.id.lockScreen);
        levelImage = (ImageView) findViewById(R.id.imageView);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // The lock overlay is attached to the parent of the root layout so it can cover the whole
        // screen.
        lockScreenOverlay = new LockPopup(this, (ViewGroup) rootLayout.getParent());
        saveProgress = (ProgressBar) findViewById(R.id.progressBar1);
        
		// 300 holds until the bar first moves; it equals the value that progress 32 gives.
		threshold = 300;
		level = 0;
		
		storageRoot = Environment.getExternalStorageDirectory().getPath();
		
		// Must run before onResume, which sizes recordBuffer and the recorder from sampleRate.
		selectSampleRate(sampleRates);
		
	    sensitivitySeek = (SeekBar) findViewById(R.id.seekBar1);
		sensitivitySeek.setMax(64);
		sensitivitySeek.setProgress(0);
		sensitivitySeek.setOnSeekBarChangeListener(this);
    }

    /**
     * Letting go snaps the bar back to 0, which through onProgressChanged sets threshold to the
     * floor of 2.
     */
    public void onStopTrackingTouch(SeekBar seek) {
    	seek.setProgress(0);
    }
    
    public void onStartTrackingTouch(SeekBar seek) {
    }
    
	/**
	 * Maps progress to threshold in four linear bands of 16 steps, each band steeper than the
	 * last. For example 10 gives 50, 20 gives 80 + 4 * 13.75 = 135, 40 gives 300 + 8 * 37.5 = 600
	 * and 60 gives 900 + 12 * 70.25 = 1743.
	 */
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		if (progress < 16) {
			threshold = progress * 5;
		} else if (progress < 32) {
			threshold = (int) (80 + (progress - 16) * 13.75);
		} else if (progress < 48) {
			threshold = (int) (300 + (progress - 32) * 37.50);
		} else {
			threshold = (int) (900 + (progress - 48) * 70.25);
		}
		// Progress 0 would give 0; the floor keeps silence from counting as sound.
		if (threshold < 2)
		threshold = 2;
	}
    
	/**
	 * Prepares a fresh capture buffer and recorder each time the screen returns, since onPause
	 * releases both.
	 */
	public void onResume() {
	    super.onResume();
	    
	    ad.onResume();
		 
	 	System.gc();
	 	
	 	// ~2.5 minutes buffer
	 	recordBuffer = new byte[(int) (sampleRate * 60 * 2 * 2.5 + 22050)];
        levelImage.setImageResource(R.drawable.image1);
        
        // Error codes mean the rate cannot be used with this channel and format; the user is told,
        // but the code still goes on to build the recorder.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
    	    Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
        }
        if (minBufferSize == AudioRecord.ERROR) {
      	    Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
        }
		try {
	        // The recorder's internal buffer is ten times the read size, so with a minimum of 640
	        // bytes it holds 6400 bytes, which leaves room while the thread processes a block.
	        recorder = new AudioRecord(audioSource, sampleRate, channelConfig,
	    			audioFormat, minBufferSize * 10);
        } catch (IllegalArgumentException e) {
        	Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
        }

        // Reads the fromDiversion flag from the launching intent's extras; when it is set,
        // recording starts at once with STOP shown and old files cleared.
        launchedFromDiversion = getIntent().getExtras().getBoolean("fromDiversion");

        if (launchedFromDiversion == true) {
        	mode = "stop";
        	actionButton.setText("STOP");
        	deleteRecordings();
        	startMonitoring();
        }		
	}	
	 
	/**
	 * Starts a new record thread that reads blocks, measures their loudness, appends loud or
	 * manual audio and schedules segment writes; the meter runnable shows each captured block's
	 * level on the UI thread.
	 */
	public void startMonitoring() {
		// Created on the calling UI thread, so the meter runnable posted from the record thread
		// runs there.
		final Handler handler = new Handler();

		final Runnable runnable = new Runnable() {
			public void run() {
				int imageLevel = 0;
				double levelMultiplier = 8;
			  	    // Compares level with 8, 32, 128, 512 and 2048 and counts how many it exceeds;
			  	    // a level of 200 passes the first three and gives index 3.
			  	    while (levelMultiplier < 8192) {
			  	    if (level > levelMultiplier) {
			  	        imageLevel = imageLevel + 1;
			  		}
			            levelMultiplier = levelMultiplier * 4;			
			  	    }
	  	        // Five thresholds give at most 5, so the clamp only guards the array bound.
	  	        if (imageLevel > 5)
	  	        	imageLevel = 5;
		  	        levelImage.setImageResource(levelImages[imageLevel]);
		  	        // Any nonzero level below 8 still shows the second image, so faint sound is
		  	        // not displayed as silence.
		  	        if ((level > 0) && (imageLevel == 0)) {
		  	        	levelImage.setImageResource(R.drawable.image2);
		  	        }
		  	        // Clearing level here starts the next measurement from zero after each
		  	        // display.
		  	        level = 0;
		  	        currentSample = 0;
			    }
		 };
				      
		// Capture loop. A block whose level is at or below threshold is dropped while capturing is
		// false; the first louder block sets capturing true, and from then on every block is appended
		// to recordBuffer until writeWavSegment sets capturing back to false. In manual mode capturing
		// is forced true each pass, so every block is kept.
		recordThread = new Thread(new Runnable() {
			 			
			public void run() {
							
				// Uses the recorder created in onResume; the thread must not start before that.
				recorder.startRecording();
						
				fileTimestamps = new String[50];
				bytesRead = 0;
				readBuffer = new byte[minBufferSize];
				capturing = false;
				silenceTimerPending = false;
				stopRequested = false;
				voiceActivationOn = voiceToggle.isChecked();
				fileCount = 0;
		
				// In manual mode, file 1's time is stamped at start, because capture is forced on
				// and the loud-branch stamp never runs.
				if (!voiceActivationOn) {
					fileTimestamps[fileCount + 1] = android.text.format.DateFormat
							.getTimeFormat(getApplicationContext()).format(new Date());
				}
				
				fileCount = 0;
				speechStarted = false;
				writePos = 0;
				markPos = 0;
				// silenceTime holds the uptime when the current file's first loud block arrived; 0
				// means no clock is running.
				long silenceTime = 0, recordingTime;
				
				while (!stopRequested) {
						
					// Manual mode marks every pass as capturing, so the quiet branch below is
					// never taken.
					if (!voiceActivationOn) {				
			    		statusHandler.sendEmptyMessage(1);
			    	    capturing = true;
					}
								
					// Blocks until minBufferSize bytes or an error arrive from the microphone.
					bytesRead = recorder.read(readBuffer, 0, minBufferSize);
					     
					// Joins each little-endian byte pair into a signed sample; bytes 0x10 and 0xFF
					// give -240, because the high byte sign-extends before the shift.
					for (int x = 0; x < minBufferSize; x = x + 2) {
						currentSample = (short) ((readBuffer[x] & 0xff) | (readBuffer[x + 1] << 8));
					    if (bytesRead != 0) {
					    	// Each sample adds its magnitude divided by the sample count, so a
					    	// full block adds its mean absolute amplitude; 1024 bytes read give
					    	// 512 samples, each divided by 512.
					    	level = level + (Math.abs(currentSample) / (bytesRead / 2f));
					    }
					}
												    			
					// A quiet block while not capturing is dropped; it only updates the status and
					// the 15-minute check.
					if ((level >= 0) && (level <= threshold) && (!capturing)) {
						if (!speechStarted) {
				    		statusHandler.sendEmptyMessage(0);
					   	    speechStarted = true;
						}
												
				        recordingTime = SystemClock.uptimeMillis();
															
				        if (silenceTime != 0) {
					       // After 900,000 ms since the current file's first loud block, the audio
					       // captured so far is saved even without the silence timer.
					       if ((recordingTime - silenceTime) > 15 * 60 * 1000) { // 15 min
						      markPos = writePos;
						      silenceTimerPending = false;
						      silenceHandler.post(silenceTimeout);
						      silenceTime = 0;
					       }
				        }

					} else {
						// The first loud block turns capturing on; from then on every block is
						// appended until a write turns it off.
						if (!capturing) {
				    		statusHandler.sendEmptyMessage(1);
						    capturing = true;
						
						    // Only the first loud block of a file stamps its time and starts the
						    // 15-minute clock; later ones find the slot filled.
						    if (fileTimestamps[fileCount + 1] == null) {
							    fileTimestamps[fileCount + 1] = android.text.format.DateFormat
									.getTimeFormat(getApplicationContext()).format(new Date());
								silenceTime = SystemClock.uptimeMillis();
						    }
						}
												
					    // Sound returning cancels a pending silence timer, so the segment keeps
					    // growing.
					    if ((level > threshold) && (silenceTimerPending)) {
					    	silenceHandler.removeCallbacks(silenceTimeout);	    	   	
					    	silenceTimerPending = false;
					    }
									    	
				    	// A quiet block during voice-activated capture starts one 4.5 s timer and
				    	// marks the current end as the segment length.
				    	if ((level >= 0) && (level <= threshold) && (!silenceTimerPending)
				    			&& (voiceActivationOn)) {
			    	    	silenceTimerPending = true;
			    	    	markPos = writePos;
					        silenceHandler.postDelayed(silenceTimeout, 4500); // write segment after 4.5 sec of silence
				    	}

						appendToBuffer();

						// 2.5 minutes, then write the segment
						if (writePos >= sampleRate * 60 * 2 * 2.5) { 
						   // The buffer holds sampleRate * 300 bytes of audio, for example
						   // 2,400,000 at 8000 Hz; markPos takes all of it and clearing the flag
						   // makes silenceTimeout write.
						   markPos = writePos;
						   silenceTimerPending = false;
						   silenceHandler.post(silenceTimeout);			        		        		
						}
													
						// One meter refresh is posted for each captured block.
						handler.post(runnable);
					}
				}
			}
		}, "Voice Detection Thread");
		recordThread.start();
	}	
	
	/**
	 * Tapping the screen shows the status bar for 3 seconds, and tapping again hides it at once.
	 */
	public void recorderScreenClick(View v) {

	    if (fullscreen) { 

	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        fullscreen = false;
	        // fullscreenRunnable restores fullscreen after 3 s unless focus is lost first.
	        fullscreenHandler.postDelayed(fullscreenRunnable, 3000);

	    } else {

	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        fullscreen = true;
	    }
	}
	
	final Handler fullscreenHandler = new Handler();
	
	final Runnable fullscreenRunnable = new Runnable() {
		
		public void run() {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        fullscreen = true;
		}
	};
	
	/**
	 * Regaining focus restores fullscreen at once; losing it cancels the pending restore.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    if (!fullscreen & hasFocus) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        fullscreen = true;
	    }
	    if (!hasFocus) {
	    	fullscreenHandler.removeCallbacks(fullscreenRunnable);
	    }
	}
	
	/**
	 * The 2.5-minute flush in the record loop keeps writePos bounded. A read that would run past
	 * the end while that flush waits for the UI thread is dropped; it lies after markPos, which the
	 * flush discards anyway.
	 */
	public void appendToBuffer() {
		if (writePos + bytesRead > recordBuffer.length) {
			return;
		}
		// Copies the block just read to the end of captured data and advances writePos by the
		// bytes read.
		for (int x = 0; x < bytesRead; x++) {
			recordBuffer[writePos + x] = readBuffer[x];
		}
		writePos = writePos + bytesRead;
	}

	/**
	 * Created on the UI thread with the activity, so silenceTimeout and writeWavSegment run there
	 * rather than on the record thread.
	 */
	final Handler silenceHandler = new Handler();
	  
	/**
	 * Writes a segment only when the poster cleared silenceTimerPending first, as the 2.5-minute,
	 * 15-minute and stop paths do. A timer that fires with the flag still true only resets capturing
	 * and speechStarted, so nothing is written.
	 */
	final Runnable silenceTimeout = new Runnable() {
			   
		public void run() {
		    	   		    	   		    	
			// The record thread may post this several times before it runs, for example on each
			// block past the 2.5-minute mark; removing queued copies makes one run save one
			// segment.
			silenceHandler.removeCallbacks(this);
		    // Code 2 hides the status label while a segment ends.
		    statusHandler.sendEmptyMessage(2);
				    	        		        		
			if (!silenceTimerPending) {
				writeWavSegment(markPos, recordBuffer);
			} else {
				capturing = false;
				speechStarted = false;
			}
		}
	};
		
	/**
	 * Prefixes the first usedBufferLength bytes of buffer with a 44-byte PCM WAV header and writes
	 * them as VoiceDetectionN.wav, with N the incremented fileCount. It then stops recording if
	 * storage is low or the second file has been written.
	 */
	public void writeWavSegment(int usedBufferLength, byte[] buffer) {

		// After a stop the flags are left alone, so the stop handler's state stays as it set it.
		if (!stopRequested) {
			capturing = false;
			silenceTimerPending = false;
			speechStarted = false;
		}
		// The record thread resumes appending at 0; audio between markPos and the old writePos is
		// discarded.
		writePos = 0;
				    	       
		File dir = new File(storageRoot, "VoiceDetection");
		if(!dir.exists()){
		    dir.mkdirs();
		}
		fileCount = fileCount + 1;		
		String path = dir.getAbsolutePath() + "/" + "VoiceDetection" + fileCount
		+ ".wav";
		long longSampleRate = sampleRate;
	    int channels = 1;
	    // Bytes per second of 16-bit mono: 16 * 8000 / 8 = 16000 at 8000 Hz.
	    long byteRate = bitsPerSample * sampleRate * channels / 8;
		long totalAudioLen = usedBufferLength;
		// The RIFF size counts everything after its own field: 36 header bytes plus the audio, so
		// 2,400,000 audio bytes give 2,400,036.
		long totalDataLen = totalAudioLen + 36;
		// For 2,400,000 bytes of audio the file is 2,400,044 bytes.
		byte[] outputBuffer16 = new byte[usedBufferLength + 44];
		outputBuffer16[0] = 'R';  // RIFF.wav file header
		outputBuffer16[1] = 'I';  // 44 bytes long
		outputBuffer16[2] = 'F';
		outputBuffer16[3] = 'F';
		outputBuffer16[4] = (byte) (totalDataLen & 0xff);
		outputBuffer16[5] = (byte) ((totalDataLen >> 8) & 0xff);
		outputBuffer16[6] = (byte) ((totalDataLen >> 16) & 0xff);
		outputBuffer16[7] = (byte) ((totalDataLen >> 24) & 0xff);
		outputBuffer16[8] = 'W';
		outputBuffer16[9] = 'A';
		outputBuffer16[10] = 'V';
		outputBuffer16[11] = 'E';
		outputBuffer16[12] = 'f';  // 'fmt ' chunk
		outputBuffer16[13] = 'm';
		outputBuffer16[14] = 't';
		outputBuffer16[15] = ' ';
		outputBuffer16[16] = 16;  // 4 bytes: size of 'fmt ' chunk
		outputBuffer16[17] = 0;
		outputBuffer16[18] = 0;
		outputBuffer16[19] = 0;
		outputBuffer16[20] = 1;  // format = 1 for PCM
		outputBuffer16[21] = 0;
        outputBuffer16[22] = (byte) channels;  // channels
        outputBuffer16[23] = 0;
        outputBuffer16[24] = (byte) (longSampleRate & 0xff);  // sample rate
        outputBuffer16[25] = (byte) ((longSampleRate >> 8) & 0xff);
        outputBuffer16[26] = (byte) ((longSampleRate >> 16) & 0xff);
        outputBuffer16[27] = (byte) ((longSampleRate >> 24) & 0xff);
        outputBuffer16[28] = (byte) (byteRate & 0xff);  // byte rate
        outputBuffer16[29] = (byte) ((byteRate >> 8) & 0xff);
        outputBuffer16[30] = (byte) ((byteRate >> 16) & 0xff);
        outputBuffer16[31] = (byte) ((byteRate >> 24) & 0xff);
        outputBuffer16[32] = (byte) (channels * bitsPerSample / 8);  // block align
        outputBuffer16[33] = 0;
        outputBuffer16[34] = (byte) bitsPerSample;  // bits per sample
        outputBuffer16[35] = 0;
		outputBuffer16[36] = 'd';  // beginning of the data chunk
        outputBuffer16[37] = 'a';
        outputBuffer16[38] = 't';
        outputBuffer16[39] = 'a';
        outputBuffer16[40] = (byte) (totalAudioLen & 0xff); // used buffer length
        outputBuffer16[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        outputBuffer16[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        outputBuffer16[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        
        for (int x = 0; x < usedBufferLength; x++) {
        	outputBuffer16[x + 44] = buffer[x];
        }
        		
	    FileOutputStream fStream16;
		try {
			// A failed open or write is only logged; fileCount has already advanced, so the number
			// is used even if no file exists.
			fStream16 = new FileOutputStream(path);
			try {
				fStream16.write(outputBuffer16);
				fStream16.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// Free space is block size times available blocks; the long-returning methods are used
		// from API 18 on.
		StatFs stats = new StatFs(storageRoot);			
		long availableBytes;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableBytes = ((long) stats.getBlockSize() * stats.getAvailableBlocks());
		} else {
			availableBytes = (stats.getBlockSizeLong() * stats.getAvailableBlocksLong());
		}
		// Recording stops when less than twice the buffer size is free, for example 4,844,100
		// bytes at 8000 Hz.
		if (availableBytes < (buffer.length * 2)) {
	  		stopRequested = true;
    	    mode = "play";
        	actionButton.setText("PLAYBACK");
        	statusText.setText("SD Card full");
        	statusText.setVisibility(TextView.VISIBLE);
	 		writePos = 0;			
		} else if ((fileCount > 1) & (!stopRequested)) {
	    	stopRequested = true;
	    	mode = "play";
        	actionButton.setText("PLAYBACK");
			Random r = new Random();
			if (r.nextInt(3) == 0) {
				AlertDialog.Builder freeVersionPrompt = new AlertDialog.Builder(this);
				freeVersionPrompt.setTitle("Recording limit reached");
				freeVersionPrompt.setMessage(Html.fromHtml("Upgrade for up to 4 hours recording time?"));
				freeVersionPrompt.setPositiveButton("Upgrade now",
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	// Tries the store app's scheme first, then the web address, and
					        	// shows a toast when no activity can handle either.
					        	Intent i = new Intent(Intent.ACTION_VIEW);
					            i.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
					            PackageManager manager = getPackageManager();
					            List<ResolveInfo> infos = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
					            if (infos.size() > 0) {
					                startActivityForResult(i, 0);
					            } else {
						            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.spytoolkit"));
						            if (manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
							        	startActivityForResult(i, 0);
						            } else {
						        		Toast toast = Toast.makeText(VoiceRecordingActivity.this, "Google Play unavailable. But try again soon!", Toast.LENGTH_LONG);
					        			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
									    toast.show();	                                
						            }	
					            }
					        }
					    });
				freeVersionPrompt.setNegativeButton("Later",
						    new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        }
						    });
				freeVersionPrompt.show();
			} else {
	        	statusText.setText("Free version - recording limit reached");
	        	statusText.setVisibility(TextView.VISIBLE);
			}
	    } else {
	        // In manual mode the next file's time is stamped here, since the record thread only
	        // stamps in its not-yet-capturing branch.
	        if (!voiceActivationOn) {
	   		    fileTimestamps[fileCount + 1] = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext()).format(new Date());
		    }
	    }
	}
		    	   
	@Override
	protected void onActivityResult(int request, int result, Intent intent) {
	    super.onActivityResult(request, result, intent);
	    
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    PackageManager manager = getPackageManager();
	    List<ResolveInfo> ri = manager.queryIntentActivities(mainIntent, 0);
	    for (ResolveInfo r : ri){
	           if (r.activityInfo.name.contains("us.welretia.spytoolkit.SpyKitActivity")) {
	        	   new AlertDialog.Builder(this)
	               .setTitle("Uninstall Spy Tool Kit Free?")
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialogInterface, int i) {
	                       dialogInterface.dismiss();
	                       Uri packageUri = Uri.parse("package:us.welretia.spytoolkitfree");
	                       Intent uninstallIntent = 
	                               new Intent(Intent.ACTION_DELETE, packageUri);
	                       startActivity(uninstallIntent);
                           finish();
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which) {
	                       dialog.dismiss();
	                   }
	               })
	               .show();
	        	   break;
	           }
	    }
	}	
	
	// main recording control - 4 buttons
	public void recordClickHandler(View v) throws IOException, InterruptedException {
		    	    
		// Dispatches the four controls: restart, the mode-driven main button, the voice-activation
		// toggle and the screen lock.
		switch(v.getId()) {
		    			    	
    		case R.id.button1:    
           	    // Pauses the recorder while asking; Cancel resumes it only if a capture was in
           	    // progress.
           	    recorder.stop();
    	        // Asks for confirmation when any file exists, a capture is in progress or the
    	        // waiting state has begun.
    	        if ((fileCount > 0) | (capturing) | (speechStarted)) {
    	        		    		    	   		        		
    	        	AlertDialog.Builder clearDialog = new AlertDialog.Builder(VoiceRecordingActivity.this);
                    clearDialog.setTitle("Delete unsaved files and start recording?")
    	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                	dialog.dismiss();            
   	                        if (capturing) {
  	                            recorder.startRecording();
  	                        }
    	                }
    	            })
    	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog,int id) {
    	                	dialog.dismiss();
  	                	    lockButton.setVisibility(View.VISIBLE);
    	                    // Clears every file and starts a fresh record thread through
    	                    // stopRecording.
    	                    stopRecording();
    	                }
    	            }).show();
    	        } else {
	                lockButton.setVisibility(View.VISIBLE);
   	                stopRecording();
    	        }
    			break;
    			
    		case R.id.button2:
    			// Start: old files are deleted before the new thread begins numbering from 1.
    			if (mode == "start") {
    	    		mode = "stop";
        	    	actionButton.setText("STOP");
    			    lockButton.setVisibility(View.VISIBLE);
        	    	deleteRecordings();
        	    	startMonitoring();
    			} else if (mode == "stop") {   	    
		            // Stop: the pending silence write is cancelled, the loop ends and the
		            // microphone stops.
		            silenceHandler.removeCallbacks(silenceTimeout);	    	   	
		    		stopRequested = true;
                    recorder.stop(); 
    	    		// capturing is forced true while a capture is in progress so that the fileCount
    	    		// check below chooses "play", even though fileCount only increases when the
    	    		// delayed write runs 100 ms later. markPos is taken before writePos is
    	    		// cleared.
    	    		if (capturing | silenceTimerPending) {
    	    	   		capturing = true;
    	    	   		silenceTimerPending = false;
    	    	   		markPos = writePos;
				        silenceHandler.postDelayed(silenceTimeout, 100);
    	    		}
        	        // In a diverted launch the buttons are left as they are, because the screen
        	        // finishes below.
        	        if (!launchedFromDiversion) {
        		        lockButton.setVisibility(View.INVISIBLE);
    	    		    // Nothing written and no capture pending goes back to RECORD, otherwise
    	    		    // the button offers the files.
    	    		    if ((fileCount == 0) & (!capturing)) {
    	    			    mode = "start";
    	       	    	    actionButton.setText("RECORD");
    	    		    } else {
    	    		    	mode = "play";
       	    	            actionButton.setText("PLAY/SEND");
    	    		    }
    	    		    statusText.setVisibility(TextView.INVISIBLE);
       	        	}
    	    		writePos = 0;

                    // The diverted launch returns result code 1 to its caller and closes.
                    if (launchedFromDiversion) {
		        	    Intent i = new Intent();
		        		setResult(1,i);
		        	    finish();                             	
                    }
    			} else if (mode == "play") {
    				// The list appears only when at least one file exists; labels read, for
    				// example, File 2 followed by its stamped time.
    				if (fileCount > 0) {
    	    		    fileNames = new String[fileCount];
    	    			
					    for (int i = 0; i < fileCount; i ++) {
						    fileNames[i] = "File " + (i + 1) + " " + fileTimestamps[i+1];
					    }

					    AlertDialog.Builder playbackDialog = new AlertDialog.Builder(VoiceRecordingActivity.this);
                        playbackDialog.setTitle("Select File:")
					    .setSingleChoiceItems(fileNames, 0, null)
					    .setPositiveButton("PlayBack", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
						        dialog.dismiss();
						        // List position p stands for VoiceDetection(p + 1).wav, matching
						        // writeWavSegment's numbering.
						        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					            setVolumeControlStream(AudioManager.STREAM_MUSIC);
					            
					            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
								// Raises music volume to three quarters of its maximum when lower;
								// a maximum of 15 gives 11.25, set as 11.
								double audioLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75;
								if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioLevel)
					 		        audioManager.setStreamVolume
					 		    	    (AudioManager.STREAM_MUSIC, (int) audioLevel, 0);
					            
					            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					            viewIntent.setDataAndType(Uri.parse("file://" + storageRoot + "/VoiceDetection/VoiceDetection"
		        		    		+ (position + 1) + ".wav"), "audio/wav");
			        	        
					            try {
			        	            startActivity(viewIntent);
			        	        } catch (ActivityNotFoundException e) {
			        	        	Toast.makeText(VoiceRecordingActivity.this,
			        	        			"NO AUDIO PLAYER FOUND - TRY SAVING TO SD CARD",
			        	        			Toast.LENGTH_LONG).show();
			        	        }
                            }
                        }).setNegativeButton("Send/Share", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            	dialog.dismiss();
    					        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            	Intent i = new Intent(Intent.ACTION_SEND);
                            	i.setType("audio/wav");
                            	i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory()
                            			.getAbsolutePath() + "/VoiceDetection" + "/VoiceDetection" + (position + 1) + ".wav"));
                            	startActivity(Intent.createChooser(i, null));
                            }
                        }).setNeutralButton("Save to SD Card", new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog,int id) {
                        		dialog.dismiss();
                        		int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        		// With a single file the choice is skipped and file 1 is copied
                        		// directly.
                        		if (fileNames.length == 1) {
                        			saveRecording(1);
                        		} else {
                        		    promptSaveFile(position + 1);
                        		}
                        	}
                        })
                        .show();
    				}
    			}
    			break;
    				    		
    		// Every click unchecks the toggle and turns voice activation off; one click in three
    		// opens the upgrade dialog, the others show a toast.
    		case R.id.toggleButton1:
    		    voiceToggle.setChecked(false);
        	    voiceActivationOn = false;
				Random r = new Random();
				if (r.nextInt(3) == 0) {
					AlertDialog.Builder freeVersionPrompt = new AlertDialog.Builder(this);
					freeVersionPrompt.setTitle("Free version - Voice Activation disabled");
					freeVersionPrompt.setMessage(Html.fromHtml("Upgrade?"));
					freeVersionPrompt.setPositiveButton("Upgrade now",
						    new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	Intent i = new Intent(Intent.ACTION_VIEW);
						            i.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
						            PackageManager manager = getPackageManager();
						            List<ResolveInfo> infos = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
						            if (infos.size() > 0) {
						                startActivityForResult(i, 0);
						            } else {
							            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.spytoolkit"));
							            if (manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
								        	startActivityForResult(i, 0);
							            } else {
							        		Toast toast = Toast.makeText(VoiceRecordingActivity.this, "Google Play unavailable. But try again soon!", Toast.LENGTH_LONG);
	    						    		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	    								    toast.show();	                                
							            }	
						            }
						        }
						    });
					freeVersionPrompt.setNegativeButton("Later",
							    new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        }
							    });
					freeVersionPrompt.show();
				} else {
					Toast.makeText(VoiceRecordingActivity.this, "Free version - Voice Activation disabled", Toast.LENGTH_LONG).show();
				}
        	    break;
        	    
    		// Shows the lock overlay only if none is showing.
    		case R.id.lockScreen:        	 
    			if (!LockPopup.isVisible()) {

    				lockScreenOverlay.show();
    				
    				// prevent clicks on underlying buttons
    				LockPopup.getLockPopup().setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    					}
    				});
    			}
		}
	}
	
	/**
	 * Clears all files and starts a new record thread. If one is running (mode stop) it is
	 * interrupted and joined first, so the old loop has ended before the new one resets the shared
	 * fields.
	 */
	private void stopRecording() {
		stopRequested = true;
		deleteRecordings();
		// From start or play this only switches the button to STOP before the new thread starts.
		if (mode != "stop") {
            actionButton.setText("STOP");
            mode = "stop";
		} else {					
			recordThread.interrupt();
	    	try {
	    		recordThread.join();
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	}
		}
   		statusText.setVisibility(TextView.INVISIBLE);
   		startMonitoring();
	}
	
	/**
	 * Save File N copies that one file; Save ALL passes 0, which merges every file.
	 */
	private void promptSaveFile(final int fileNum) {
		AlertDialog.Builder saveFileDialog = new AlertDialog.Builder(VoiceRecordingActivity.this);
		saveFileDialog.setPositiveButton("Save File " + fileNum + "?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
            	saveRecording(fileNum);
            }
        }).setNegativeButton("Save ALL Files?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
            	saveRecording(0);
            }
        }).show();
	}
	
	/**
	 * SpyToolKit/VoiceRecorderN.wav, where N is 1 + the number of existing names containing
	 * "Recorder"; with two already present, N is 3, or the next number whose file is not there.
	 */
	private File nextRecorderFile(File dir) {
	    // Counting every name containing Recorder gives a first guess; the loop below then moves
	    // past any number already taken.
	    File[] fileArray = dir.listFiles();
	    int number = 1;
	    for (int i = 0; i < fileArray.length; i++) {
	        if (fileArray[i].toString().contains("Recorder")) {
	        	number = number + 1;
	        }
	    }
	    File file = new File(dir, "VoiceRecorder" + number + ".wav");
	    while (file.exists()) {
	    	number = number + 1;
	    	file = new File(dir, "VoiceRecorder" + number + ".wav");
	    }
	    return file;
	}

	/**
	 * Copies one segment to the next free SpyToolKit/VoiceRecorderN.wav.
	 */
	private void saveRecording(int fileNumToSave) {
        File dir = new File(storageRoot, "SpyToolKit");
        if(!dir.exists()) {
            dir.mkdirs();
        }   			    	        		    		    	        	
        
    	if (fileNumToSave > 0) {
    		
		    File f1 = new File(storageRoot, "VoiceDetection" + "/" + "VoiceDetection" + fileNumToSave + ".wav");
		    File f2 = nextRecorderFile(dir);

		    // Both streams close when the block ends, whether the copy succeeds or fails.
		    try (InputStream input = new FileInputStream(f1);
		    		OutputStream output = new FileOutputStream(f2)) {
		    	copyStream(input, output);
		    	output.flush();
		    } catch (Exception e) {
		    	// On failure the error is logged and no toast appears.
		    	Log.e("tag", e.getMessage());
		    	return;
		    }
	    	toast = Toast.makeText(VoiceRecordingActivity.this, "SAVED TO " + f2, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.NO_GRAVITY, 0, 17);
			toast.show();			    		
		    	
    	} else { // merge files           	   			    	
		    this.mergeRecordings();
    	}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copyStream(InputStream input, OutputStream output)  
	        throws IOException {  
    	byte[] buffer = new byte[1024];  
    	int bytesRead;  
    	while (true) {
   	        bytesRead = input.read(buffer);  
	        if (bytesRead == -1) {
	        	break;  
	        }
	    	output.write(buffer, 0, bytesRead);  
	    }  
	}
		
	/**
	 * Builds one header for the combined audio of every file in VoiceDetection, then hands the
	 * copying to SaveTask off the UI thread.
	 */
	private void mergeRecordings() {
		
		// Both capture buffers are dropped here; readBuffer comes back only when startMonitoring
		// runs again.
		if (recordBuffer != null) {
		    recordBuffer = null;
		}
		if (readBuffer != null) {
   		    readBuffer = null;
		}
	
	    File dir = new File(storageRoot, "SpyToolKit");
	    
	    recordingsDir = new File(storageRoot, "VoiceDetection");
	    // Every entry in the folder is taken and each is assumed to carry a 44-byte WAV header.
	    files = recordingsDir.listFiles();
	    
	    int n = files.length;
	    mergedFile = nextRecorderFile(dir);

	    // Only the audio is counted: every file without its 44-byte header.
	    long fileSizes = files[0].length() - 44;
	    // Two files of 2,400,044 bytes give 4,800,000 audio bytes.
	    for (int i = 1; i < n; i = i + 1){
	    	fileSizes = fileSizes + files[i].length() - 44;
	    }
	    
		long longSampleRate = sampleRate;
	    int channels = 1;
	    long byteRate = bitsPerSample * sampleRate * channels / 8;
	    long totalAudioLen = fileSizes;
		// For 4,800,000 audio bytes the RIFF size is 4,800,036.
		long totalDataLen = totalAudioLen + 36;
		mergedHeader = new byte[44];
		mergedHeader[0] = 'R';  // RIFF.wav file header
		mergedHeader[1] = 'I';  // 44 bytes long
		mergedHeader[2] = 'F';
		mergedHeader[3] = 'F';
		mergedHeader[4] = (byte) (totalDataLen & 0xff);
		mergedHeader[5] = (byte) ((totalDataLen >> 8) & 0xff);
		mergedHeader[6] = (byte) ((totalDataLen >> 16) & 0xff);
		mergedHeader[7] = (byte) ((totalDataLen >> 24) & 0xff);
		mergedHeader[8] = 'W';
		mergedHeader[9] = 'A';
		mergedHeader[10] = 'V';
		mergedHeader[11] = 'E';
		mergedHeader[12] = 'f';  // 'fmt ' chunk
		mergedHeader[13] = 'm';
		mergedHeader[14] = 't';
		mergedHeader[15] = ' ';
		mergedHeader[16] = 16;  // 4 bytes: size of 'fmt ' chunk
		mergedHeader[17] = 0;
		mergedHeader[18] = 0;
		mergedHeader[19] = 0;
		mergedHeader[20] = 1;  // format = 1 for PCM
		mergedHeader[21] = 0;
		mergedHeader[22] = (byte) channels;  // channels
		mergedHeader[23] = 0;
		mergedHeader[24] = (byte) (longSampleRate & 0xff);  // sample rate
		mergedHeader[25] = (byte) ((longSampleRate >> 8) & 0xff);
		mergedHeader[26] = (byte) ((longSampleRate >> 16) & 0xff);
		mergedHeader[27] = (byte) ((longSampleRate >> 24) & 0xff);
		mergedHeader[28] = (byte) (byteRate & 0xff);  // byte rate
		mergedHeader[29] = (byte) ((byteRate >> 8) & 0xff);
		mergedHeader[30] = (byte) ((byteRate >> 16) & 0xff);
		mergedHeader[31] = (byte) ((byteRate >> 24) & 0xff);
		mergedHeader[32] = (byte) (channels * bitsPerSample / 8);  // block align
		mergedHeader[33] = 0;
		mergedHeader[34] = (byte) bitsPerSample;  // bits per sample
		mergedHeader[35] = 0;
		mergedHeader[36] = 'd';  // beginning of the data chunk
        mergedHeader[37] = 'a';
        mergedHeader[38] = 't';
        mergedHeader[39] = 'a';
        mergedHeader[40] = (byte) (totalAudioLen & 0xff);
        mergedHeader[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        mergedHeader[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        mergedHeader[43] = (byte) ((totalAudioLen >> 24) & 0xff);

    	toast = Toast.makeText(VoiceRecordingActivity.this, "Saving File...", Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.NO_GRAVITY, 0, 17);
	    toast.show();    

		// SaveTask reads files, mergedFile and mergedHeader from the fields set above.
		new SaveTask().execute();
	}

	/**
	 * Writes the merged header and then each file's audio into mergedFile on a worker thread; each
	 * file is deleted on the UI thread after its audio is written, and completion resets the
	 * session.
	 */
	private class SaveTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {
			// The bar's maximum is the file count; progress reports carry the index just written.
			saveProgress.setMax(files.length);
			saveProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			FileOutputStream os = null;
            try {
				os = new FileOutputStream(mergedFile);
				try {
					os.write(mergedHeader);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

    		// Files are written from the last array index to the first, in the array's reverse
    		// order.
    		for (int i = files.length - 1; i >= 0; i = i - 1){
    			long length = files[i].length();
                // Each file is read whole into memory, sized by its length cast to int.
                byte[] bytes = new byte[(int) length];
                try {
                    RandomAccessFile f = new RandomAccessFile(files[i], "r");
        	        f.read(bytes);
        	        f.close();
                } catch (FileNotFoundException e1) {
    				e1.printStackTrace();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}				    				

    	        // Drops the 44-byte header so only audio follows the single merged header.
    	        byte[] data = new byte[bytes.length - 44]; // new byte array without header

    	    	int x = 0;
  			    for (int y = 44; y < length; y++) {
			    	data[x] = bytes[y];
			    	x++;
	            }
  			    
	            try {
					os.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Reported after the write, so onProgressUpdate deletes a file only once its audio
				// is in the output.
				publishProgress(i);
    		}

            try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

            return null;
		}
 
        @Override
		protected void onProgressUpdate(Integer... progress) {
			saveProgress.setProgress(progress[0]);
			files[progress[0]].delete();   		       	   		       			
		}   

		@Override
		protected void onPostExecute(Void v) {
            toast = Toast.makeText(VoiceRecordingActivity.this, "Saved to " + mergedFile, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.NO_GRAVITY, 0, 17);
            toast.show();           
            // Merging resets the session to a fresh RECORD state, with the capture buffer that
            // mergeRecordings dropped.
            recordBuffer = new byte[(int) (sampleRate * 60 * 2 * 2.5 + 22050)];
            // With fileCount 0 and mode start, the main button begins a new session next.
            fileCount = 0;
    		mode = "start";
    	    actionButton.setText("RECORD");
			saveProgress.setVisibility(View.INVISIBLE);
		}
		
	}
		
	/**
	 * Deletes every entry in VoiceDetection; listFiles returns null when the folder does not
	 * exist, and then nothing happens.
	 */
	private void deleteRecordings() {
		File recordingsDir = new File(storageRoot, "VoiceDetection");
		File[] files = recordingsDir.listFiles();
    	if (files != null) {
		   for (int i = 0; i < files.length; i++) {
			  files[i].delete();
		   }
    	}
	}
	
    /**
     * Picks the first rate, in ascending order, at which a probe AudioRecord initializes. Every
     * probe is released. If none does, sampleRate stays 0 and onResume reports no microphone.
     */
    public void selectSampleRate(int sampleRates[]) {
                    	
    	// Rates are tried in array order, lowest first.
    	for (int i=0; i < sampleRates.length; i++) {
    		try {
    			int bufferSize = AudioRecord.getMinBufferSize(sampleRates[i], channelConfig, audioFormat);
    			if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
    				AudioRecord probe = new AudioRecord(audioSource, sampleRates[i], channelConfig,
    		    			audioFormat, bufferSize);
						// Construction can succeed yet leave the recorder uninitialized, so the
						// state is checked before the rate is accepted.
						if (probe.getState() == AudioRecord.STATE_INITIALIZED) {
							probe.release();
							sampleRate = sampleRates[i];
							return;
						}
						probe.release();
    			}
    		} catch (IllegalArgumentException e) {
    			// A rejected rate shows a toast and the loop moves on to the next one.
    			Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
    		}
    		
    	}
       	
    	return;
    }

    /**
     * Stops recording in a fixed order: the flag and join end the thread's reads before the
     * recorder is stopped and released.
     */
    public void onPause() {
        super.onPause();
        
        ad.onPause();
       
	    stopRequested = true;
	    	    
	    if (recordThread != null) {
		    recordThread.interrupt();   	    		    				    		    		                        	             
		    try {
		    	recordThread.join();
		    } catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
	    }
	    if (recorder != null) {
	    	// A live recording outside play mode resets the button to START and tells the user
	    	// that recording stopped.
	    	if ((recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) && (mode != "play")) {
	    		mode = "start";
	    		actionButton.setText("START");
	    		Toast.makeText(this, "VOICE RECORDING STOPPED", Toast.LENGTH_LONG).show();
	    	}
	    	recorder.stop();
		    recorder.release();
		    recorder = null;
	    }
	    // In a diverted launch the buffer stays, so the write posted 100 ms after STOP still has
	    // its data.
	    if ((recordBuffer != null) & (!launchedFromDiversion)) {
	        recordBuffer = null;
	    }
	    if (readBuffer != null) {
		    readBuffer = null;
	    }

	    statusText.setText("");
	    
	    // A diverted launch does not survive losing the foreground.
	    if (launchedFromDiversion) {
	        finish();
	    }

	    System.gc();
    }
    
    /**
     * Releases the recorder and buffers, then detaches the view tree before the base class
     * finishes destroying.
     */
    public void onDestroy() {
        if(recordBuffer != null){
            recordBuffer = null;
        }
        if(readBuffer != null){
   		    readBuffer = null;
        }
        if(recorder != null){
        	recorder.release();
            recorder = null;
        }
        
        if(rootLayout != null){
        	releaseViews(rootLayout);
        }
        
        super.onDestroy();
    }

    /**
     * Depth first, clears each background drawable's callback and then removes the children of
     * every group.
     */
    private void releaseViews(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }         
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
            ((ViewGroup) v).removeCallbacks(null);
        } 
    }
    
    @Override
    public void onBackPressed() {
		Random r = new Random();
		// Values 0 and 1 (2 in 12) go to the ad's back handling; 2 (1 in 12) starts DisplayAd and
		// falls through; every case ends in the normal back action.
		switch (r.nextInt(12)) {
		    case 0:
		    case 1:
		       ad.onBackPressed();
		       break;
		    case 2:
		       Intent intent = new Intent(this, DisplayAd.class);
		       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       startActivity(intent);
		    default:
		}
	    super.onBackPressed();
    }
    
}
