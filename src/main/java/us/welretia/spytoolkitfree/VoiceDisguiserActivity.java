/*
 * Records microphone audio on a worker thread, passes each chunk through a Sonic stream that
 * changes speed and pitch, collects the processed bytes in recordBuffer and writes them as a
 * 16-bit mono WAV file on external storage. The seek bar sets speed and a derived pitch, which a
 * recording takes up only when it starts. The action button moves mode from "start" to "stop" to
 * "play", while the recording thread reports status and input level to the UI through handlers.
 * The free version stops at about 12 seconds, saves, and may offer an upgrade dialog. onResume
 * creates the buffer and recorder that onPause releases, so a recording needs the activity to be
 * resumed first.
 */
package us.welretia.spytoolkitfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import sonic.Sonic;

public class VoiceDisguiserActivity extends Activity {        

    /**
     * Tried in this order by pickSampleRate; the first rate whose recorder initializes becomes
     * sampleRate.
     */
    private final int[] candidateSampleRates = new int[] { 8000, 11025, 12000, 14700, 16000, 22050, 24000, 44100, 48000 };
    private final int channelMask = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Used only in the WAV header arithmetic, so it has to agree with ENCODING_PCM_16BIT below.
     */
    private final int bitDepth = 16;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int audioSource = MediaRecorder.AudioSource.MIC;	
    /**
     * recordedBytes is both the write offset into recordBuffer and the count of processed bytes;
     * playbackLength is how many of them get saved; bytesRead is the last read count, which
     * processChunk feeds to sonic.
     */
    private int minBufferSize, sampleRate, recordedBytes, playbackLength, bytesRead; 
    private AudioRecord audioRecord;
    private Thread recordingThread = null;
    /**
     * Set by the UI thread, by the limit path and by onPause; the recording loop checks it once
     * per chunk.
     */
    private boolean stopRequested;
    private SeekBar bar;
    /**
     * Six images, indexed 0 to 5 by the level handler in startRecording.
     */
    private final int[] levelImages= {R.drawable.image1,R.drawable.image2,R.drawable.image3,R.drawable.image4,R.drawable.image5,R.drawable.image6};
    /**
     * Holds one of the literals "start", "stop" or "play"; recordClickHandler and onPause branch
     * on it.
     */
    private String mode = "start";
    private Button actionButton,deleteButton,toggleButton;
    /**
     * Both statics are set in onCreate and used by the upgrade dialog in stateHandler, which has
     * no activity reference of its own.
     */
    static PackageManager packageManager = null;
	static Activity currentActivity;
	/**
	 * Carries saveRunnable onto the main thread from the recording thread and from the stop
	 * button.
	 */
	final static Handler mainHandler = new Handler();	
	private StartAppAd startAppAd = new StartAppAd(this);
	private boolean fullscreenOn;
	protected AudioManager audioManager;
	private RelativeLayout layout;
	
	final Handler uiHandler = new Handler();

	/**
	 * Puts the window back into fullscreen; disguiserClick schedules it 3000 ms after a tap leaves
	 * fullscreen.
	 */
	final Runnable fullscreenRunnable = new Runnable() {
		public void run() {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullscreenOn = true;
			}
		};
	
	final Runnable saveRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	// Clears any other pending post of this runnable, so a save already queued does not
	    	// run a second time.
	    	VoiceDisguiserActivity.mainHandler.removeCallbacks(this);
	    	// Hidden before the save, so the status that a failed save shows stays up.
	    	statusText.setVisibility(View.INVISIBLE);
	    	// Writes playbackLength bytes, then resets recordedBytes so the next recording starts
	    	// filling recordBuffer from offset 0.
	    	saveWavFile(playbackLength, recordBuffer);
	    	recordedBytes = 0;	    	
	   	}
	    };	    
	    
    /**
     * Built in onCreate for sampleRate and one channel, so it has to be created after
     * pickSampleRate.
     */
    Sonic sonic;    
    /**
     * Sized in onResume; processChunk appends each processed chunk at offset recordedBytes.
     */
    private byte[] recordBuffer;
    byte[] inputBuffer, outputBuffer;       
    /**
     * speed comes from the seek bar; adjustedSpeed is the pitch factor, placed three quarters as
     * far from 1.0 as speed.
     */
    private float speed, adjustedSpeed;
    float averageLevel;
	short currentSample;
    private ImageView levelImage;
    private TextView statusText, captionText, subtitleText, levelLabel;
    
    /**
     * Runs on the main thread. Code 1 is sent on every loop of the recording thread and shows
     * "Recording" with the screen kept on; 2 and 3 end a recording at the time limit, 3 also
     * opening the upgrade dialog.
     */
    final Handler stateHandler = new Handler() {                          
        public void handleMessage(Message msg) {  
        	switch (msg.what) {
            case 1: 
            	
            	statusText.setText("Recording");
            	statusText.setVisibility(View.VISIBLE);
        		statusText.setKeepScreenOn(true);
               	
            	break;        		
            case 2:
            	
            	actionButton.setText("PLAY/SEND");
            	statusText.setText("Free version - 12 sec limit");
            	statusText.setVisibility(View.VISIBLE);
            	statusText.setKeepScreenOn(false);          
            	
            	break;            
            case 3:       
            	
                actionButton.setText("PLAY/SEND");
            	statusText.setKeepScreenOn(false);          
            	
            	// Built on the static currentActivity.
            	AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
           	    builder.setTitle("Recording limit reached");
	       	    builder.setMessage(Html.fromHtml("Upgrade for extra recording time?"));
	       	    builder.setPositiveButton("Upgrade now", new DialogInterface.OnClickListener() {
	       	        public void onClick(DialogInterface dialog, int which) {
	      
	       	            Intent upgrade = new Intent(Intent.ACTION_VIEW);
	       	            upgrade.setData(Uri.parse("market://details?id=us.welretia.spytoolkit"));
                    	
                    	// Tries the store app's URI first, then the web address, and shows a toast
                    	// only when no activity resolves either one.
                    	if (packageManager.queryIntentActivities(upgrade,PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
	                    currentActivity.startActivityForResult(upgrade,0);
 
	       	    		} else {
	       	    			
		       	            upgrade.setData(Uri.parse("https://play.google.com/store/apps/details?id=us.welretia.spytoolkit"));                      	    			
		                	
	       	    			if (packageManager.queryIntentActivities(upgrade,PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {	    				
		                    currentActivity.startActivityForResult(upgrade,0);
		                    
		       	    		} else {
		       	    			
	       	    			Toast notification = Toast.makeText(currentActivity, "Google Play unavailable. But try again soon!", Toast.LENGTH_LONG);
	       	    			notification.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	       	    			notification.show();   
	       	    			
	       	    			}
	       	    		}
	       	            
	       	        }
	       	    });
	       	    
	       	    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
	       	        public void onClick(DialogInterface dialog, int which) {
	       	        // DO NOTHING
	       	        }
	       	    });
	       	    
	       	    builder.show();
	       	    break;
       	    // Any other code hides the status text and lets the screen turn off.
       	    default:
        	
    		statusText.setVisibility(View.INVISIBLE);
    		statusText.setKeepScreenOn(false);
        	    
    		break;
    		}
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.voicedisguiserlayout);   
        // speed must be set before initViews, which reads it for the bar's starting position.
        speed = 1;        
        currentActivity = this;        
        packageManager = getPackageManager();
        // Must run before new Sonic below, which takes sampleRate; if no rate initializes,
        // sampleRate keeps its default of 0.
        pickSampleRate(candidateSampleRates);				    	
        initViews();
        sonic = new Sonic(sampleRate,1);  
        adjustedSpeed = 1.0F;
    }
    
    public void initViews() {    

        this.toggleButton = (Button) findViewById(R.id.toggleButton1);
        this.statusText = (TextView) findViewById(R.id.textView);   
        this.captionText = (TextView) findViewById(R.id.textView5);
        this.subtitleText = (TextView) findViewById(R.id.textView6);
        this.levelLabel = (TextView) findViewById(R.id.textView3);
        this.actionButton = (Button) findViewById(R.id.button2);        
        this.deleteButton = (Button) findViewById(R.id.button1);
        this.levelImage = (ImageView) findViewById(R.id.imageView);
        this.layout = (RelativeLayout) findViewById(R.id.relativeLayout1);        
    	this.bar = (SeekBar) findViewById(R.id.seekBar1);    
    	        
    	// A range of 0 to 20 with 10 as the neutral point; the starting progress (int) speed * 10
    	// is 10.
    	bar.setMax(20);
    	bar.setKeyProgressIncrement(1); // how much each tick changes speed
    	bar.setProgress((int) speed * 10);
    	        
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			
	    	@Override
			public void onStopTrackingTouch(SeekBar seekBar) { 
	    	// CALLED WHEN TOUCH RELEASED
	    	}

	    	@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
	    	// CALLED WHEN USER STARTS TOUCHING
	    	}

	    	@Override
			public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
		
	    		// Progress is remapped so the left half covers speed 0.7 to 1.0 and the right half
	    		// 1.0 to 1.7. For example 0 gives 7 (0.7), 5 gives 8 after truncating 8.5 (0.8),
	    		// 10 stays 10 (1.0), 15 gives 13 (1.3) and 20 gives 17 (1.7).
	    		if (progress < 10 ) { 
	    		progress = (int)(7 + 0.3*progress); 
		        } // this gives slower
		
	    		if (progress > 10 ) { 
	    		progress = progress - 10; 
	    		progress = (int)(10 + 0.7*progress); 
		        } 
				
	    		speed = progress/10.0f;
	    		// Speed 1.7 gives pitch 0.7 × 0.75 + 1 = 1.525, and speed 0.7 gives 0.775. Both
	    		// values reach sonic only when startRecording next runs.
	    		adjustedSpeed = (float) ((speed - 1.0F) * 0.75 + 1.0);
	    	}
		});   	
    }

    /**
     * A tap in fullscreen shows the status bar for three seconds; a tap outside fullscreen enters
     * it at once.
     */
    public void disguiserClick(View v){ 	
    	if (fullscreenOn) {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
         fullscreenOn = false; 
         uiHandler.postDelayed(fullscreenRunnable,3000);

    	}else{      
             
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreenOn = true;
    	}    	
    }

    @Override 
	public void onWindowFocusChanged(boolean hasFocus){

	   super.onWindowFocusChanged(hasFocus);

	    // Regaining focus restores fullscreen; losing it cancels any pending re-entry from
	    // disguiserClick.
	    if (!fullscreenOn & hasFocus){  
	        // Gains focus and view currently off
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        fullscreenOn = true; // set view on
	    }
	    
	    if (!hasFocus){
		uiHandler.removeCallbacks(fullscreenRunnable);
	    }
	}   

    @Override
    public void onResume() {
    	super.onResume();	
    	startAppAd.onResume();
    	System.gc();
    	// Room for 60 s of 16-bit mono plus 22050 bytes of slack; at 8000 Hz that is 960000 +
    	// 22050 = 982050 bytes, well above the 12 s limit, because the limit is checked only after
    	// a whole chunk is appended.
    	recordBuffer=new byte[(60*sampleRate*2)+22050];    
    	statusText.setText("");

    	minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, audioFormat);    	

 	    // On either error code only a toast is shown; the code goes on to create the recorder.
 	    if (minBufferSize == AudioRecord.ERROR) { 	    	
			Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
    	}
 	   if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) { 	    	
			Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();
   	}  	    	

 	   try {
    	// The recorder's buffer is ten times the minimum, while each read in the recording loop
    	// asks for one minimum-sized block.
    	audioRecord = new AudioRecord(audioSource, sampleRate, channelMask, audioFormat, minBufferSize*10);    	
 	    } catch  (IllegalArgumentException ex) {				
				Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();  
 	}

}    

    /**
     * Creates the level handler on the calling thread, then a worker thread that reads, measures
     * and processes chunks until stopRequested is set.
     */
    public void startRecording() {
    	
    	final Handler levelHandler = new Handler() {       
    	       
	        public void handleMessage(Message msg) {
    	        	
	        	// Thresholds are 8, 32, 128, 512 and 2048, so the index runs from 0 to 5; an
	        	// average of 600 passes four of them and gives index 4.
	        	int levelValue = msg.what;
    	
	        	int levelInd = 0;
	        	for (int j=8; j<8192; j = j * 4) {
	        	if (levelValue > j) {levelInd ++;}
	        	}
    	
	        	if (levelInd >5) { levelInd = 5; }
    	
	        	levelImage.setImageResource(levelImages[levelInd]);
    	
	        	// Any nonzero level shows at least the second image, so the first one appears only
	        	// for a level of exactly 0.
	        	if (levelValue > 0 ) {
	        		if (levelInd==0) {levelImage.setImageResource(R.drawable.image2);}
	        	}        	        	
	        }
    	};
 
    recordingThread = new Thread(new Runnable(){        
        public void run() {
        	
        // The thread restarts the recorder and resets every counter, so each recording fills
        // recordBuffer from the start.
        audioRecord.startRecording();        
        playbackLength = 0;   
        recordedBytes = 0;
        bytesRead = 0;
        inputBuffer = new byte[minBufferSize];	        
        
        // Speed and pitch are copied into sonic once per recording, so seek bar moves during a
        // recording have no effect on it.
        sonic.setSpeed(speed);
        sonic.setPitch(adjustedSpeed);
        sonic.setRate(1.0F);
	
        	while (!stopRequested)   {        		
		        		
		        		stateHandler.sendEmptyMessage(1); 		        	

		        		averageLevel = 0;
		        		currentSample = 0;
		                // Blocks until a chunk of up to minBufferSize bytes arrives.
		                bytesRead = audioRecord.read(inputBuffer, 0, minBufferSize);

		        		for (int i=0; i<minBufferSize; i=i+2) {

		        			// Combines two little-endian bytes into one signed 16-bit sample.
		        			currentSample = (short) ((inputBuffer[i] & 0xff) | inputBuffer[i + 1] << 8);

		        		// Each sample adds its share of the mean over bytesRead / 2 samples; a
		        		// read of 1280 bytes divides by 640.
		        		if (bytesRead != 0) {averageLevel = averageLevel + (Math.abs(currentSample)/(bytesRead/2f));}
		        		}
		             // The mean absolute level is sent as the message code and drives the level
		             // image.
		             levelHandler.sendEmptyMessage((int)averageLevel);

     		    processChunk();
         
		        // 60 s × rate × 2 bytes × 0.20 is 12 s of 16-bit mono; at 8000 Hz that is 192000
		        // bytes.
		        if (recordedBytes > (60*sampleRate*2*.20)) { //limit to 12sec
		        	
		        // The length is captured before recordedBytes is cleared; saveRunnable writes
		        // that many bytes.
		        playbackLength = recordedBytes;		        
		    	recordedBytes = 0;	    	
		    				    	
		        // Ends the loop after this chunk and sets up the "play" state. One time in three
		        // (rand.nextInt(3) == 0) the upgrade dialog is shown; otherwise only the limit
		        // status.
		        stopRequested = true; 
		        mode = "play";
		        mainHandler.post(saveRunnable);		        	
		        
		        Random rand = new Random();
		        int showUpgradeMessage  = rand.nextInt(3);
		        if (showUpgradeMessage==0){
		            	    	 stateHandler.sendEmptyMessage(3); //UPGRADE MESSAGE
			    		    } else {
			    		     stateHandler.sendEmptyMessage(2); //LIMIT REACHED MESSAGE
			    	        }
		        }
        	}
        }
        }, "Voice Detection Thread");

    // Cleared before the thread starts, so a STOP pressed at once is not undone by it.
    stopRequested = false;
    // Starting here returns at once; the UI keeps running while the thread loops.
    recordingThread.start();
    }

    /**
     * Runs on the recording thread during a recording and once more on the UI thread after a stop.
     * It feeds the last read into sonic and appends whatever processed output is ready.
     */
    public void processChunk() {

    sonic.writeBytesToStream(inputBuffer, bytesRead);

    // Sonic may hold back part of the input, so the output of one chunk can be shorter or longer
    // than the input.
    int samplesAvailable = sonic.samplesAvailable();	        

    // Two bytes per 16-bit sample; from here on samplesAvailable counts the bytes moved out.
    outputBuffer = new byte[samplesAvailable * 2];	        
    samplesAvailable = sonic.readBytesFromStream(outputBuffer,samplesAvailable * 2);	        

    	// Copies the processed bytes to the end of the recording.
    	for (int i=0; i<samplesAvailable; i++) {	
    		recordBuffer[recordedBytes + i] = outputBuffer[i];
    	}

     	recordedBytes = recordedBytes + samplesAvailable;
    }

    /**
     * Writes a 44-byte WAV header followed by wavLength bytes of playback to a fixed file name, so
     * each save replaces the previous one.
     */
    public void saveWavFile(int wavLength, byte[]playback) {   	
       
    long totalAudioLen;
    long totalDataLen;

    int lenAudio = wavLength;

    byte[] waveFile;
    byte[] fileHeader = new byte[44];
    
    String strPath = Environment.getExternalStorageDirectory().getPath();
    StatFs stats = new StatFs(strPath);
    
        long availableBlocks;
        long blockSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stats.getBlockSize();
            availableBlocks = stats.getAvailableBlocks();

        } else {
            blockSize = stats.getBlockSizeLong();
            availableBlocks = stats.getAvailableBlocksLong();
        }
        // Both sides of the check are byte counts: available blocks times block size, against the
        // buffer length.
        long availableBytes = availableBlocks * blockSize;
        // The space check uses the whole buffer length, not just the wavLength bytes actually
        // written.
        long spaceRequiredBytes = playback.length;
         
   if (spaceRequiredBytes <= availableBytes) {
	   
   File dirPath = new File(strPath, "VoiceDisguiser");    
   // Creates the folder on the first save.
   if (!dirPath.exists()){dirPath.mkdirs();}

   String filePath =  dirPath.getAbsolutePath() + "/" + "VoiceDisguiser1" + ".wav";
	   
    int channels = 1; //MONO
    int headerOffset = 0; //no header

    totalAudioLen = lenAudio;
    // The RIFF size is everything after its own 8 bytes: data plus 36 header bytes, so 192000
    // bytes of audio give 192036.
    totalDataLen = totalAudioLen + 36;

    waveFile = new byte[lenAudio+44];
    
     // RIFF header
    fileHeader[0] = 'R'; // RIFF/WAVE header
    fileHeader[1] = 'I';
    fileHeader[2] = 'F';
    fileHeader[3] = 'F';
    // Every multi-byte header field is stored little-endian, low byte first.
    fileHeader[4] = (byte) (totalDataLen & 0xff);
    fileHeader[5] = (byte) ((totalDataLen >> 8) & 0xff);
    fileHeader[6] = (byte) ((totalDataLen >> 16) & 0xff);
    fileHeader[7] = (byte) ((totalDataLen >> 24) & 0xff);
    fileHeader[8] = 'W';
    fileHeader[9] = 'A';
    fileHeader[10] = 'V';
    fileHeader[11] = 'E';
    fileHeader[12] = 'f'; // 'fmt ' chunk
    fileHeader[13] = 'm';
    fileHeader[14] = 't';
    fileHeader[15] = ' ';
    fileHeader[16] = 16; // 4 bytes: size of 'fmt ' chunk
    fileHeader[17] = 0;
    fileHeader[18] = 0;
    fileHeader[19] = 0;
    // Format code 1 marks uncompressed PCM.
    fileHeader[20] = 1; // format = 1
    fileHeader[21] = 0;
    fileHeader[22] = (byte) channels;
    fileHeader[23] = 0;
    fileHeader[24] = (byte) (sampleRate & 0xff);
    fileHeader[25] = (byte) ((sampleRate >> 8) & 0xff);
    fileHeader[26] = (byte) ((sampleRate >> 16) & 0xff);
    fileHeader[27] = (byte) ((sampleRate >> 24) & 0xff);
    // Byte rate is rate × bitDepth × channels / 8; at 8000 Hz mono that is 16000 bytes per second.
    fileHeader[28] = (byte) (((sampleRate*bitDepth)*channels/8) & 0xff);
    fileHeader[29] = (byte) ((((sampleRate*bitDepth)*channels/8) >> 8) & 0xff);
    fileHeader[30] = (byte) ((((sampleRate*bitDepth)*channels/8) >> 16) & 0xff);
    fileHeader[31] = (byte) ((((sampleRate*bitDepth)*channels/8) >> 24) & 0xff);
    // 1 channel × 16 bits / 8 gives a block align of 2 bytes per sample frame.
    fileHeader[32] = (byte) (channels * bitDepth / 8); // block align
    fileHeader[33] = 0;
    fileHeader[34] = (byte) bitDepth; // bits per sample
    fileHeader[35] = 0;
    fileHeader[36] = 'd';
    fileHeader[37] = 'a';
    fileHeader[38] = 't';
    fileHeader[39] = 'a';
    // The data chunk size is the audio length alone, without the header.
    fileHeader[40] = (byte) (totalAudioLen & 0xff);
    fileHeader[41] = (byte) ((totalAudioLen >> 8) & 0xff);
    fileHeader[42] = (byte) ((totalAudioLen >> 16) & 0xff);
    fileHeader[43] = (byte) ((totalAudioLen >> 24) & 0xff);

    // Build up the complete recording (wav header + audio data)...

    // First complete the wav header...
    for (int i = 0; i < fileHeader.length; ++i)
        waveFile[i] = fileHeader[i];
    // Then add the suitably offset audio data...
    for (int i = 0; i < lenAudio; ++i)
        waveFile[i + headerOffset + 44] = playback[i];

    // A failed write leaves the text "SD Card full" showing; saveRunnable hid it beforehand so it
    // stays visible.
    try (FileOutputStream newFile = new FileOutputStream(filePath)) {
        newFile.write(waveFile);
    } catch (IOException e) {
        e.printStackTrace();
        statusText.setText("SD Card full");
        statusText.setVisibility(View.VISIBLE);
    }
        	   
   } else {
            //These calls must be invoked on the UI thread
	       
           stopRequested = true;
	       // With too little space no file is written and the UI is put into the "play" state
	       // anyway.
	       mode = "play";    		       
           actionButton.setText("PLAY/SEND");               
           statusText.setText("SD Card full");
   	       statusText.setVisibility(View.VISIBLE);
       
   		}
	}

    /**
     * One click handler for the three buttons, dispatched by view id.
     */
    public void recordClickHandler(View v) throws IOException, InterruptedException {

    	switch (v.getId()) {
    	
    	case R.id.toggleButton1:

    		actionButton.setVisibility(View.VISIBLE);
    		deleteButton.setVisibility(View.VISIBLE);
    		bar.setVisibility(View.INVISIBLE);
    		levelLabel.setVisibility(View.INVISIBLE);   		    
    		subtitleText.setVisibility(View.INVISIBLE);
    		captionText.setVisibility(View.INVISIBLE);
    		toggleButton.setVisibility(View.INVISIBLE);
    		
			// The settings controls are hidden and a recording starts at once, whatever mode was
			// before.
			if (mode != "stop") {
				
	    		actionButton.setText("STOP");
		        mode = "stop";
			}

			startRecording();
			break;
    	
    	case R.id.button1:

		  // Pauses the recorder while the dialog is up; the recording thread keeps looping
		  // meanwhile.
		  audioRecord.stop();
		    
		  new AlertDialog.Builder(this).setTitle("Delete unsaved files and start recording?")
		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        	{
		        public void onClick(DialogInterface dialog, int which) {
                
		        dialog.dismiss();

		        // Cancel resumes the same recording.
		        audioRecord.startRecording();	    
		        
                } 	
            }) 
           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                      dialog.dismiss();
                      // OK ends any running recording thread and returns the screen to its
                      // settings layout in "start" mode; the recorder stays stopped until
                      // startRecording starts it again.
                      stopRequested = true;
                      
                      if(mode == "stop")
                      {
                      recordingThread.interrupt();
                      try {
   					recordingThread.join();
   				} catch (InterruptedException e) {
   					e.printStackTrace();
   				}
                      }
       		    		       		    
                      statusText.setText("");
               		  statusText.setVisibility(View.INVISIBLE);
               		  actionButton.setVisibility(View.INVISIBLE);
    		          deleteButton.setVisibility(View.INVISIBLE);
   		              bar.setVisibility(View.VISIBLE);
   		              levelLabel.setVisibility(View.VISIBLE);
   		              subtitleText.setVisibility(View.VISIBLE);
       		  		  captionText.setVisibility(View.VISIBLE);
       		  		  toggleButton.setVisibility(View.VISIBLE);
       		  		  mode = "start";    
   		                          
                   }
		  }).show();                  

		  break;

    	case R.id.button2:
   		    		    			
			// "start" begins a recording, "stop" ends and saves it, and "play" opens the playback
			// and sharing dialog.
			if (mode == "start") {
				
			   mode = "stop";
			   actionButton.setText("STOP");    		    
			
			   startRecording();
			   }
			else if (mode == "stop") {
		    	
			   stopRequested = true;    
				   		    
			   mode = "play";
			   actionButton.setText("PLAY/SEND");    
	   		    
			   // The recording thread ends first, so that only this thread touches the buffers and
			   // sonic. One more chunk is read after stopRequested so the tail of the recording is
			   // kept. playbackLength is taken only after it has been appended.
			   recordingThread.interrupt();
			   // join waits for the loop to notice stopRequested and exit before the last chunk is
			   // read here.
			   try {
				   recordingThread.join();
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   bytesRead = audioRecord.read(inputBuffer, 0, minBufferSize);
			   processChunk();
			   playbackLength = recordedBytes;		   		    

			   // The save runs on the main thread 100 ms later; saveRunnable's removeCallbacks
			   // keeps it to one run.
			   mainHandler.postDelayed(saveRunnable,100);
	   		    			
			} else if (mode == "play") {
	    		    		    
	    // Every option uses the file that saveWavFile last wrote.
	    new AlertDialog.Builder(this).setTitle("Select Action:") 
	    .setPositiveButton("PlayBack", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {	
	                   
	    			dialog.dismiss();
	    			setVolumeControlStream(AudioManager.STREAM_MUSIC);//make sure right stream is set by media playing device

	    			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    			
	    	    	// Raises music volume to 75% of the maximum only when it is lower; with a
	    	    	// maximum of 15 that is 11.25, set as 11.
	    	    	double setVol = ((double)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))*0.75); //75% of max volume
	    	    	
	    	    	if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < setVol) {
	    	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) setVol, 0); //0 for no flag
	     	
	    	    	 }

	    			Intent intent = new Intent(Intent.ACTION_VIEW); 

	    			// Plays the fixed path that saveWavFile writes to; a toast is shown if no app
	    			// handles it.
	    			intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceDisguiser/VoiceDisguiser1.wav"), "audio/wav"); 
	    			
				    try {
			        startActivity(intent);
			        } catch (ActivityNotFoundException anfe) {
					Toast.makeText(VoiceDisguiserActivity.this, "NO AUDIO PLAYER FOUND - TRY SAVING TO SD CARD", Toast.LENGTH_LONG).show();
					}

	    		} 	
            })     
	    .setNegativeButton("Send/Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
 
                   dialog.dismiss();
                   
                   Intent share = new Intent(Intent.ACTION_SEND);                               
                   share.setType("audio/wav");  
                   share.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceDisguiser/VoiceDisguiser1.wav"));
                   // The chooser lists apps that accept an audio/wav stream.
                   startActivity(Intent.createChooser(share, null));
             
               } 	
           })    
           .setNeutralButton("Save to SD Card", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {

                     dialog.dismiss();	
                     // Copies the current recording into a separate folder under a new numbered
                     // name.
                     saveToSdCard();

           }
      }).show();            
             
    }    
    		
    }    	
    }   

	private void saveToSdCard() {
		
	   int spyToolBoxFileCount = 0;
	   // Created if missing, so listFiles below works on an existing folder.
	   File targetDir = new File(Environment.getExternalStorageDirectory().getPath(), "SpyToolKit");
	   if(!targetDir.exists()){targetDir.mkdirs();	}

	   File sourceWav = new File(Environment.getExternalStorageDirectory().getPath(), "VoiceDisguiser/VoiceDisguiser1.wav");
       File currentFiles[] = targetDir.listFiles();
       // The new file number is one more than the count of names containing "Disguiser"; with two
       // such files, the copy is VoiceDisguiser3.wav, or the next number whose file is not there.
       for (int j=0; j<currentFiles.length; j++) {
       boolean matchFound = currentFiles[j].toString().contains("Disguiser");	   	   
       if (matchFound) {spyToolBoxFileCount = spyToolBoxFileCount + 1;}
       }
	   
       spyToolBoxFileCount = spyToolBoxFileCount + 1;
       
       // Steps past numbers that are already taken, so an existing copy is never overwritten.
       File newFile = new File(targetDir, "VoiceDisguiser" + spyToolBoxFileCount + ".wav");
       while (newFile.exists()) {
           spyToolBoxFileCount = spyToolBoxFileCount + 1;
           newFile = new File(targetDir, "VoiceDisguiser" + spyToolBoxFileCount + ".wav");
       }

       // Both streams close when the block ends; any failure is logged and the success toast is
       // skipped.
       try (InputStream in = new FileInputStream(sourceWav);
               OutputStream out = new FileOutputStream(newFile)) {
           
           copyStream(in, out);
           
           out.flush();
           
       } catch (Exception e) {
           Log.e("tag", e.getMessage());
           return;
       }

		// Shown after the try block, which returns when the copy threw.
		Toast.makeText(this,"SAVED TO " + newFile, Toast.LENGTH_LONG).show();    

	}
	
	private void copyStream(InputStream input, OutputStream output) throws IOException
	{
	    // Copies in 1024-byte chunks until read returns -1 at end of stream.
	    byte[] buffer = new byte[1024];
	    int bytesRead;
	    while ((bytesRead = input.read(buffer)) != -1)
	    {
	        output.write(buffer, 0, bytesRead);
	    }		
	}
	    
	public void pickSampleRate(int[] sampleRates) {

	    // Stops at the first rate whose test recorder reaches STATE_INITIALIZED, releasing the
	    // recorder either way.
	    for (int rate :  sampleRates) {
	    	
   	try {
        
	    	int bufferSize = AudioRecord.getMinBufferSize(rate, channelMask, audioFormat);

            // Only ERROR_BAD_VALUE is skipped here; a recorder that fails to initialize is released
            // and the loop moves on to the next rate.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
    		AudioRecord recorder = new AudioRecord(audioSource, rate,  channelMask, audioFormat, bufferSize);

    		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) { 
    	    recorder.release();
    		sampleRate = rate;
    		return;
    		}
    		recorder.release();
            }
   	   } catch  (IllegalArgumentException ex) {
 			// A rate the recorder rejects with IllegalArgumentException shows a toast, and the
 			// loop goes on to the next rate.
 			Toast.makeText(this, "Sorry, no microphone detected", Toast.LENGTH_LONG).show();     			
   	   } 	
	    }	
	} 
            
    @Override
    public void onPause() {    	
    super.onPause();

    startAppAd.onPause();
        
    
	// Stops the recording thread and waits for it before the recorder it reads from is released.
	stopRequested = true;
		
	if (recordingThread != null) {
	recordingThread.interrupt();
	try {
		recordingThread.join();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	}
	
	if(audioRecord != null) {	
	// A recording cut off by leaving the screen is discarded: mode goes back to "start" unless it
	// had already reached "play".
	if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	if(mode != "play") {
		mode = "start";
		actionButton.setText("START");
		Toast.makeText(VoiceDisguiserActivity.this, "VOICE DISGUISER RECORDING STOPPED", Toast.LENGTH_LONG).show();	
		}
	}	
	// The recorder is released and set to null; onResume creates a new one.
	audioRecord.stop();
	audioRecord.release();
    audioRecord = null;
    }	

    // Drops the audio buffers while paused; onResume and startRecording allocate them again.
    if(recordBuffer != null) {
	recordBuffer = null;
    }    

    if(inputBuffer != null) {    	
	inputBuffer = null;
    }    
 
    System.gc();
}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    // Lists the launcher activities installed on the device.
	    Intent main = new Intent(Intent.ACTION_MAIN, null);
	    main.addCategory(Intent.CATEGORY_LAUNCHER);

	    PackageManager manager = getPackageManager();
	    List<ResolveInfo> list = manager.queryIntentActivities(main, 0);
	    for (ResolveInfo info : list) {
	        // If a launcher activity's name contains the paid app's activity class, uninstalling
	        // this app is offered; the loop stops after the first match.
	        if (info.activityInfo.name.contains("us.welretia.spytoolkit.SpyKitActivity")) {
	        	   
		    	new AlertDialog.Builder(this).setTitle("Uninstall Spy Tool Kit Free?")
		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		               
		         dialog.dismiss();
				        	  
		         Uri packageUri = Uri.parse("package:us.welretia.spytoolkitfree");
		         Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		         startActivity(uninstallIntent);
		         // The activity finishes after starting the uninstall screen.
		         finish();				                            
		              }
		         }).setNegativeButton("No", new DialogInterface.OnClickListener() {
  		         public void onClick(DialogInterface dialog, int which) {
			           
				    dialog.dismiss();
				        	  	         
			              }
			      }).show();
		    	    
	    	break;
	    	}
	    }

}

    @Override
    public void onDestroy() {

	// Drops the buffers and detaches the layout's views before the activity is destroyed.
	if(recordBuffer != null) {
		recordBuffer = null;
	    }    

	    if(inputBuffer != null) {    	
		inputBuffer = null;
	    }    

	    if(layout != null) {
	    	this.recycleView(layout);
	    }
	    
    	super.onDestroy();
    }
    
    /**
     * Walks the tree depth first, detaching each background's drawable callback and recycling
     * children before removing them from their parent.
     */
    private void recycleView(View view){
        if(view.getBackground()!=null){
             view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
             for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                  recycleView(((ViewGroup)view).getChildAt(i));
             ((ViewGroup)view).removeAllViews();
             ((ViewGroup)view).removeCallbacks(null);
        }
    }
    
	 @Override
	 public void onBackPressed(){

	 Random rand = new Random();
	 // rand.nextInt(12) gives 0 to 11, so 2 in 12 presses go through the ad library's back
	 // handling and 1 in 12 opens DisplayAd.
	 int showAdd  = rand.nextInt(12);
	 
	 if (showAdd==0 || showAdd==1){
		 
		 startAppAd.onBackPressed();

	} else if (showAdd==2){
		 
		 Intent myIntent = new Intent(VoiceDisguiserActivity.this, DisplayAd.class);
         myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(myIntent); 	
	}
	// The normal back action runs after either ad path, and also when no ad is shown.
	super.onBackPressed();
	}

}
