/*
 * Shows the state of incoming network audio streams received through a bound AudioService and lets
 * the user start, pause and connect playback. onStart binds the service, and once it connects
 * initAudioService configures the audio engine from stored preferences, starts the stream and
 * starts five self-reposting runnables that poll the service for LED flags, channel levels, stream
 * lists, stream info and a usage counter. Broadcasts from the service and headset plug events
 * restart or stop parts of this polling and re-select the output device. Every poll and every
 * button first checks that audioService is set and reports a loaded library before calling into
 * it.
 */
package com.velbelix.vbanreceptorlite;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velbelix.vbanreceptorlite.IldevWidget.IldevBarGauge;
import com.velbelix.vbanreceptorlite.Services.AudioService;
import com.velbelix.vbanreceptorlite.Services.AudioServiceBinder;
import com.velbelix.vbanreceptorlite.classes.VBANStream;

import velbelix.vbanreceptorlite.R;

public class MainActivity extends AppCompatActivity {
	//Attributes for service.
	AudioServiceBinder audioService = null;
    /**
     * Receives the binder once bindService succeeds and keeps it in audioService, which every
     * other method reads as the gate for talking to the service.
     */
    ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			// The cast holds only if the service's onBind returns an AudioServiceBinder, otherwise
			// this throws ClassCastException.
			audioService = (AudioServiceBinder) service;
			// Configuration and polling start only from here, so nothing is polled before the
			// binder exists.
			initAudioService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name){}
	};
    /**
     * Listens on the "AudioServiceEvent" action registered in onStart and keeps the play button
     * and level polling in step with streams the service starts or stops.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//Handle here action sent by service.
			String message = intent.getStringExtra("message");
			// A start event resumes the 50 ms level polling; a stop event cancels it and drops all
			// gauges to their floor so they do not freeze on the last levels.
			if(message.equals("RECEPTOR_StartAudioStream")){
				refreshPlayButton();
				levelHandler.post(levelRunnable);
			}
			else if(message.equals("RECEPTOR_StopAudioStream")){
				// The button is refreshed before the callbacks are removed, so the icon reflects
				// isPlaying at the moment the event arrives.
				refreshPlayButton();
				levelHandler.removeCallbacks(levelRunnable);
				runGaugesReset();
			}
		}
	};

	/**
	 * One Handler per polling loop, so each loop can be cancelled on its own with removeCallbacks
	 * without touching the others.
	 */
	private Handler ledHandler, levelHandler, timeHandler, streamHandler, receiverHandler;

	/**
	 * Polls the error flags every 50 ms by posting itself again after each update.
	 */
	private Runnable ledRunnable = new Runnable() {
		public void run() {
			runLedsUpdate();
			ledHandler.postDelayed(this, 50);
		}
	};
	/**
	 * Refreshes the eight gauges every 50 ms; the broadcast receiver and onPauseClicked add or
	 * remove this loop as playback starts and stops.
	 */
	private Runnable levelRunnable = () -> {
		runGaugesUpdate();
		levelHandler.postDelayed(this.levelRunnable, 50);
	};
	/**
	 * Schedules the next tick before counting, so the removeCallbacks in updateTimeUse cancels
	 * that tick; posting after the count would put the loop back after it had been stopped.
	 */
	private Runnable timeRunnable = () -> {
		timeHandler.postDelayed(this.timeRunnable, 1000);
		updateTimeUse();
	};
	/**
	 * Redraws the selected stream's details once per second.
	 */
	private Runnable streamInfoRunnable = () -> {
		runStreamInfoUpdate();
		streamHandler.postDelayed(this.streamInfoRunnable, 1000);
	};
	/**
	 * Reads the stream list every 500 ms, which is what keeps streams and selectedStream current
	 * for the other methods.
	 */
	private Runnable receiverRunnable = () -> {
		runReceiverStatusUpdate();
		receiverHandler.postDelayed(this.receiverRunnable, 500);
	};

	/**
	 * Last stream list copied from the service by updateReceiverStatus; connectStream searches
	 * this cached array rather than asking the service again.
	 */
	VBANStream [] streams;
	/**
	 * Stream chosen by connectStream, or null when none matched; null makes the stream panel show
	 * the connect prompt and the LED loop reset to black.
	 */
	VBANStream selectedStream;
	int sampleRate;//This is in HZ.
	int framesPerBuffer;

	/**
	 * Stores the usage counter and the network, port, delay and buffer settings read in
	 * initAudioService.
	 */
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	//To detect change of an headset connection.
	private HeadsetPlugReceiver headsetReceiver;
	/**
	 * Reacts to ACTION_HEADSET_PLUG by stopping the stream, re-selecting the output device and
	 * starting the stream again, so audio follows the headset.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events that arrive before the service is bound and its library is loaded are
			// ignored.
			if (audioService != null && audioService.isLibLoaded() > 0) {
				//Check that the intent is what we expect
				if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
					// A missing "state" extra yields -1 and so takes the default branch.
					int state = intent.getIntExtra("state", -1);
					switch (state) {
						// For plug (1) and unplug (0) the device output rate may change, so the
						// rate is read again from AudioManager and passed to the service before
						// the restart.
						case 0:
						case 1:
							audioService.stopAudioStream();
							sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
							framesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
							audioService.setSamplingRate(sampleRate, 0);
							break;
						// Any other state only stops the stream; it is still restarted below after
						// the device selection.
						default:
							audioService.stopAudioStream();
							break;
					}
					// Device selection runs while the stream is stopped; selectOutputDevice itself
					// may stop and start it again for each device it picks.
					selectOutputDevice();
					audioService.startAudioStream();
				}
			}
		}
	}

	AudioManager audioManager;
	Button menuButton, connectButton, buyButton, cancelAdvertButton;
	TextView ipFromText, streamNameText, sampleRateText, nbChannelText, formatText;
	TextView rcvLed, overloadLed, corruptLed, disorderLed, missingLed, underrunLed;
	TextView label0db, label12db, label24db, label36db, label48db;
	ImageButton pauseButton;
	IldevBarGauge vuMeter1, vuMeter2, vuMeter3, vuMeter4, vuMeter5, vuMeter6, vuMeter7, vuMeter8;
	LinearLayout vuMetersLayout, levelVuMeterLayout;
	RelativeLayout overlayLayout, advertLayout;

	/**
	 * Finds all views, creates the polling handlers and shrinks the meters on wide but short
	 * screens; service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// prefsEditor is created once here and reused by updateTimeUse for every write.
		prefs = getSharedPreferences(getString(R.string.APPDATA_VBAN_RECEPTORLITE_SharedPreferences_files), MODE_PRIVATE);
        prefsEditor = prefs.edit();

		vuMetersLayout = findViewById(R.id.layoutVuMeters);
		levelVuMeterLayout = findViewById(R.id.layoutLevelVuMeter);
		overlayLayout = findViewById(R.id.fullOverlay);
		advertLayout = findViewById(R.id.viewAdvert);
		buyButton = findViewById(R.id.buttonBuyVBAN);
		cancelAdvertButton = findViewById(R.id.buttonCancelAdvert);
		label0db = findViewById(R.id.label0db);
		label12db = findViewById(R.id.label12db);
		label24db = findViewById(R.id.label24db);
		label36db = findViewById(R.id.label36db);
		label48db = findViewById(R.id.label48db);

		vuMeter1 = findViewById(R.id.vumeter1);
		vuMeter2 = findViewById(R.id.vumeter2);
		vuMeter3 = findViewById(R.id.vumeter3);
		vuMeter4 = findViewById(R.id.vumeter4);
		vuMeter5 = findViewById(R.id.vumeter5);
		vuMeter6 = findViewById(R.id.vumeter6);
		vuMeter7 = findViewById(R.id.vumeter7);
		vuMeter8 = findViewById(R.id.vumeter8);
		rcvLed = findViewById(R.id.VBANLabelRcvLed);
		overloadLed = findViewById(R.id.VBANLabelOverloadLed);
		corruptLed = findViewById(R.id.VBANLabelCorruptLed);
		disorderLed = findViewById(R.id.VBANLabelDisorderLed);
		missingLed = findViewById(R.id.VBANLabelMissingLed);
		underrunLed = findViewById(R.id.VBANLabelUnderrunLed);
		menuButton = findViewById(R.id.VBANButtonMenu);
		connectButton = findViewById(R.id.VBANButtonConnect);
		ipFromText = findViewById(R.id.VBANValueIPFrom);
		streamNameText = findViewById(R.id.VBANValueStreamName);
		sampleRateText = findViewById(R.id.VBANValueSampleRate);
		nbChannelText = findViewById(R.id.VBANValueNbChannel);
		formatText = findViewById(R.id.VBANValueFormat);
		pauseButton = findViewById(R.id.VBANButtonPause);

		// Each Handler is created on the main thread and so runs its runnables on the main looper;
		// the runOnUiThread calls inside them therefore run at once.
		ledHandler = new Handler();
		levelHandler = new Handler();
		timeHandler = new Handler();
		streamHandler = new Handler();
		receiverHandler = new Handler();

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		//Check how many screen units there are in width.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density  = getResources().getDisplayMetrics().densityDpi;
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Converts pixels to density-independent units, e.g. 1440 px at 320 dpi gives 1440 / (320
		// / 160) = 720 dp.
		int dpWidth = (int) (width / (density / DisplayMetrics.DENSITY_DEFAULT));
		// Only screens at least 720 dp wide and under 1000 px high are adjusted; e.g. 1440 x 900
		// px at 320 dpi gives 720 dp with 900 px of height and qualifies.
		if (dpWidth >= 720 && height < 1000) {//In case screen is too small.
			//Reducing the vu meter heights.
			ViewGroup.LayoutParams layoutParams = vuMetersLayout.getLayoutParams();
			// Both meter containers lose 100 px of height, so the dB labels must move up to stay
			// aligned with the gauges.
			layoutParams.height = layoutParams.height - 100;
			vuMetersLayout.setLayoutParams(layoutParams);

			ViewGroup.LayoutParams layoutLevelParams = levelVuMeterLayout.getLayoutParams();
			layoutLevelParams.height = layoutLevelParams.height - 100;
			levelVuMeterLayout.setLayoutParams(layoutLevelParams);

			//Modifying label position.
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) label0db.getLayoutParams();
			// The 0 dB label is lifted by 2 px and each lower label by 26 px, in step with the
			// shorter gauges.
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin - 2, marginParams.rightMargin, marginParams.bottomMargin);
			label0db.setLayoutParams(marginParams);

			marginParams = (ViewGroup.MarginLayoutParams) label12db.getLayoutParams();
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin - 26, marginParams.rightMargin, marginParams.bottomMargin);
			label12db.setLayoutParams(marginParams);

			marginParams = (ViewGroup.MarginLayoutParams) label24db.getLayoutParams();
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin - 26, marginParams.rightMargin, marginParams.bottomMargin);
			label24db.setLayoutParams(marginParams);

			marginParams = (ViewGroup.MarginLayoutParams) label36db.getLayoutParams();
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin - 26, marginParams.rightMargin, marginParams.bottomMargin);
			label36db.setLayoutParams(marginParams);

			marginParams = (ViewGroup.MarginLayoutParams) label48db.getLayoutParams();
			marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin - 26, marginParams.rightMargin, marginParams.bottomMargin);
			label48db.setLayoutParams(marginParams);
		}
	}

	/**
	 * Receivers are unregistered first so no broadcast reaches the activity while it is being torn
	 * down.
	 */
	@Override
	public void onDestroy(){
		if (headsetReceiver != null){
			unregisterReceiver(headsetReceiver);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		// Polling is stopped before the service is ended, so no runnable calls into a service that
		// has been shut down.
		stopPostedUpdates();
		if (audioService != null && audioService.isLibLoaded() > 0) {
			audioService.stopAudioStream();
			audioService.end();
		}
		unbindAudioService();
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Runs on each return to the foreground: registers the service event receiver, clears the
	 * stream LED, may open the battery settings request, wires the buttons and binds the service.
	 */
	@Override
	public void onStart(){
		super.onStart();

		//Register Broadcast receiver.
		IntentFilter intentFilter= new IntentFilter("AudioServiceEvent");
		// Must happen before binding, so start and stop events sent by the service during
		// initAudioService are not missed.
		registerReceiver(receiver, intentFilter);

		resetRcvLed();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // From API 23 the system screen asking to exempt the hard-coded package from battery
	    // optimisation is opened whenever that package is not yet exempt, on every onStart.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	      Intent intent = new Intent();
	      if (!pm.isIgnoringBatteryOptimizations("org.traccar.client")) {
	        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	        intent.setData(Uri.parse("package:" + "org.traccar.client"));
	        startActivity(intent);
	      }
	    }

		bindClickListeners();

    	//Bind the mobile app with the service.
        bindAudioService();
	}

	@Override
    public void onStop(){
    	super.onStop();
    }

	/**
	 * Starts all five loops at once; each one keeps itself alive by reposting, so this is called
	 * once the service is ready.
	 */
	public void startPostedUpdates(){
		ledHandler.post(ledRunnable);
		levelHandler.post(levelRunnable);
		timeHandler.post(timeRunnable);
		streamHandler.post(streamInfoRunnable);
		receiverHandler.post(receiverRunnable);
	}

	/**
	 * Each removal is guarded for null, so this is harmless even when called before the handlers
	 * exist.
	 */
	public void stopPostedUpdates(){
		if (ledHandler != null && ledRunnable != null) {
			ledHandler.removeCallbacks(ledRunnable);
		}
		if (levelHandler != null && levelRunnable != null) {
			levelHandler.removeCallbacks(levelRunnable);
		}
		if (timeHandler != null && timeRunnable != null) {
			timeHandler.removeCallbacks(timeRunnable);
		}
		if (streamHandler != null && streamInfoRunnable != null) {
			streamHandler.removeCallbacks(streamInfoRunnable);
		}
		if (receiverHandler != null && receiverRunnable != null) {
			receiverHandler.removeCallbacks(receiverRunnable);
		}
	}

	/**
	 * Releases the binding made in bindAudioService.
	 */
	private void unbindAudioService() {
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}

	/**
	 * Shows the pause icon while the service reports playing and the green play icon otherwise;
	 * nothing changes while the library is not loaded.
	 */
	private void refreshPlayButton(){
		if (audioService != null && audioService.isLibLoaded() > 0) {
			if (audioService.isPlaying() > 0) {
				pauseButton.setImageResource(R.drawable.pause);
				pauseButton.setBackgroundResource(R.drawable.vban_button_border);
				runGaugesReset();
			} else {
				pauseButton.setImageResource(R.drawable.play_green);
				pauseButton.setBackgroundResource(R.drawable.vban_button_border_green);
			}
		}
	}

	/**
	 * Mirrors socket and stream error state on the five LEDs and the menu button, on the UI
	 * thread.
	 */
	private void runLedsUpdate(){
		runOnUiThread(() -> {
            if (audioService == null || audioService.isLibLoaded() <= 0) return;
            // The menu button is put back to its normal look on every tick, so the red look lasts
            // only while the socket check keeps failing.
            menuButton.setTextColor(getResources().getColor(R.color.vban_textColor));
            menuButton.setBackgroundResource(R.drawable.vban_button_border);
            // A value of 0 from listeningSocketWorking lights all five LEDs and turns the menu
            // button red.
            if (audioService.listeningSocketWorking() == 0) {
                setOverloadLed(true);
                setCorruptLed(true);
                setDisorderLed(true);
                setMissingLed(true);
                setUnderrunLed(true);
                menuButton.setTextColor(Color.RED);
                menuButton.setBackgroundResource(R.drawable.vban_button_border_red);
            } else {
                // With no stream selected, or one with a negative index, the LEDs go black instead
                // of showing flags.
                if (selectedStream == null || selectedStream.getIndex() < 0) {
                    runLedsResetOnUi();
                    return;
                }
                //Entry 4 holds the error flag bits of the stream.
                int[] streamStats = audioService.getErrorInStream(0);
                // Each LED follows one bit of entry 4: 0x10000 overload, 0x20000 corrupt, 0x40000
                // disorder, 0x80000 missing, 0x100000 underrun; e.g. a value of 0x50000 lights
                // overload and disorder only.
                if ((streamStats[4] & 0x10000L) != 0) setOverloadLed(true);
                else setOverloadLed(false);
                if ((streamStats[4] & 0x20000L) != 0) setCorruptLed(true);
                else setCorruptLed(false);
                if ((streamStats[4] & 0x40000L) != 0) setDisorderLed(true);
                else setDisorderLed(false);
                if ((streamStats[4] & 0x80000L) != 0) setMissingLed(true);
                else setMissingLed(false);
                if ((streamStats[4] & 0x100000L) != 0) setUnderrunLed(true);
                else setUnderrunLed(false);
            }
        });
	}

	/**
	 * Runs through runOnUiThread so it can be called from any thread.
	 */
	private void runLedsResetOnUi() {
		runOnUiThread(this::resetLeds);
	}

	/**
	 * Only the five error LEDs are reset; the stream count LED is handled by resetRcvLed.
	 */
	private void resetLeds() {
		overloadLed.setBackgroundResource(R.drawable.vban_led_black);
		corruptLed.setBackgroundResource(R.drawable.vban_led_black);
		disorderLed.setBackgroundResource(R.drawable.vban_led_black);
		missingLed.setBackgroundResource(R.drawable.vban_led_black);
		underrunLed.setBackgroundResource(R.drawable.vban_led_black);
	}

	private void runGaugesUpdate(){
		runOnUiThread(this::updateGauges);
	}

	/**
	 * Copies eight level values to the eight gauges in order; getLevel must return at least eight
	 * entries or this throws.
	 */
	private void updateGauges() {
		if (audioService != null && audioService.isLibLoaded() > 0) {
			float[] levels = audioService.getLevel();
			vuMeter1.setLevel(levels[0]);
			vuMeter2.setLevel(levels[1]);
			vuMeter3.setLevel(levels[2]);
			vuMeter4.setLevel(levels[3]);
			vuMeter5.setLevel(levels[4]);
			vuMeter6.setLevel(levels[5]);
			vuMeter7.setLevel(levels[6]);
			vuMeter8.setLevel(levels[7]);
		}
	}

	private void runReceiverStatusUpdate(){
		runOnUiThread(this::updateReceiverStatus);
	}

	/**
	 * Refreshes the stream count LED and the cached stream list, then pushes fresh details of the
	 * selected stream to the screen.
	 */
	private void updateReceiverStatus() {
		if (audioService == null || audioService.isLibLoaded() <= 0) {
			return;
		}
		// The count and the list are read in two separate calls, so the LED follows
		// getStreamListNumber while the loop below walks whatever getListStream returned.
		int nbStreams = audioService.getStreamListNumber();

		streams = audioService.getListStream();

		// Green when at least one stream is seen, black at zero; the text shows the count in both
		// cases.
		if (nbStreams > 0){
			rcvLed.setBackgroundResource(R.drawable.vban_led_green);
		}
		else{
			rcvLed.setBackgroundResource(R.drawable.vban_led_black);
		}
		rcvLed.setText(getString(R.string.stringInt, nbStreams));
		// Entries are matched with VBANStream.equals, and a match copies its current details into
		// selectedStream.
		if (selectedStream != null) {
			for (int i = 0; i < streams.length; i++) {
				if (selectedStream.equals(streams[i])) {
					selectedStream.updateStreamInfo(streams[i]);
				}
			}
		}
		// This gives the stream panel a 500 ms refresh on top of its own one-second loop.
		if (selectedStream != null)
			runStreamInfoUpdate();
	}

	/**
	 * Used in onStart so the LED shows zero until the first poll arrives.
	 */
	private void resetRcvLed(){
		rcvLed.setBackgroundResource(R.drawable.vban_led_black);
		rcvLed.setText("0");
	}

	private void runGaugesReset(){
		runOnUiThread(this::resetGauges);
	}

	/**
	 * All gauges fall to -48, the same value as the lowest dB label on the meter scale.
	 */
	private void resetGauges() {
		vuMeter1.setLevel(-48.0f);
		vuMeter2.setLevel(-48.0f);
		vuMeter3.setLevel(-48.0f);
		vuMeter4.setLevel(-48.0f);
		vuMeter5.setLevel(-48.0f);
		vuMeter6.setLevel(-48.0f);
		vuMeter7.setLevel(-48.0f);
		vuMeter8.setLevel(-48.0f);
	}

	private void runStreamInfoUpdate(){
		runOnUiThread(this::updateStreamInfo);
	}

	/**
	 * Fills the stream panel and colours it and the connect button green or red depending on the
	 * service's stream check; with no selected stream it shows the connect prompt and keeps the
	 * default connect colour.
	 */
	private void updateStreamInfo() {
		int colorConnect = R.color.vban_textColor;
		if (selectedStream != null){
			streamNameText.setText(selectedStream.getStreamName());
			ipFromText.setText(selectedStream.getStreamIp());
			sampleRateText.setText(getString(R.string.streamSelectedSamplingRate, selectedStream.getStreamSamplingRate()));
			nbChannelText.setText(getString(R.string.stringInt, selectedStream.getStreamNbChannel()));
			formatText.setText(selectedStream.getStringFormat());
			// The text fields are filled before this check, so stream details still show while the
			// library is not loaded.
			if (audioService.isLibLoaded() <= 0) return;
			// A positive result from checkStreamSpec with 44100, 2 and 16 gives the green colours;
			// any other result gives the red ones.
			if (audioService.checkStreamSpec(44100, 2, 16) > 0) {
				// Parameter 1 is only changed while the advert is hidden; while it is shown the
				// call is skipped.
				if (advertLayout.getVisibility() == View.GONE) {
					audioService.setParameters(1, 0.0f);
				}
				colorConnect = R.color.VBAN_COLOR_LABEL_GREEN;
				streamNameText.setTextColor(ContextCompat.getColor(this, R.color.vban_whiteColor));
				ipFromText.setTextColor(ContextCompat.getColor(this, R.color.vban_whiteColor));
				sampleRateText.setTextColor(ContextCompat.getColor(this, R.color.vban_textColor));
				nbChannelText.setTextColor(ContextCompat.getColor(this, R.color.vban_textColor));
				formatText.setTextColor(ContextCompat.getColor(this, R.color.vban_textColor));
			}
			else{
				if (advertLayout.getVisibility() == View.GONE) {
					audioService.setParameters(1, 1.0f);
				}
				colorConnect = R.color.VBAN_COLOR_LABEL_RED;
				streamNameText.setTextColor(ContextCompat.getColor(this, R.color.VBAN_COLOR_LABEL_RED));
				ipFromText.setTextColor(ContextCompat.getColor(this, R.color.VBAN_COLOR_LABEL_RED));
				sampleRateText.setTextColor(ContextCompat.getColor(this, R.color.VBAN_COLOR_LABEL_RED));
				nbChannelText.setTextColor(ContextCompat.getColor(this, R.color.VBAN_COLOR_LABEL_RED));
				formatText.setTextColor(ContextCompat.getColor(this, R.color.VBAN_COLOR_LABEL_RED));
			}
		}
		else{
			streamNameText.setText(R.string.clickOnConnect);
			ipFromText.setText(R.string.clickOnConnect);
			sampleRateText.setText("");
			nbChannelText.setText("");
			formatText.setText("");
		}
		// colorConnect keeps its default text colour when no stream is selected or when the method
		// returned early.
		connectButton.setBackgroundColor(ContextCompat.getColor(this, colorConnect));
	}

	/**
	 * Binding only happens while no binder is held, and BIND_AUTO_CREATE creates the service when
	 * needed.
	 */
	private void bindAudioService() {
		if (audioService == null) {
			Intent audioServiceIntent = new Intent(this, AudioService.class);
			bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Sets up the service once it is bound: engine, audio API, headset listener, stored settings,
	 * then playback and polling.
	 */
	private void initAudioService() {
    	if (audioService != null && audioService.isLibLoaded() > 0) {
    		audioService.init();
			// API 27 and above use audio API 2 and pick an output device at once; older versions
			// use API 1 and skip device selection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
				audioService.setAudioApi(2);
				selectOutputDevice();
			}
			else{
				audioService.setAudioApi(1);
			}
    		// A new headset receiver is registered each time this runs; onDestroy unregisters the
    		// one held at that time.
    		headsetReceiver = new HeadsetPlugReceiver();
    		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    		registerReceiver(headsetReceiver, headsetFilter);

            // Each setting falls back to its resource default when it was never saved; the synchro
            // delay falls back to 0.
            int quality = prefs.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultNetworkQuality), getResources().getInteger(R.integer.VBAN_DEFAULT_NETWORK_QUALITY));
            audioService.setNetworkQuality(quality, 0);
            int port = prefs.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultPort), getResources().getInteger(R.integer.VBAN_DEFAULT_PORT));
            audioService.setNuPort(port, 0);
            int synchroDelay = prefs.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultSynchroDelay), 0);
            audioService.setMsDelay(synchroDelay);
            // The rate comes from the device's native output rate, parsed from the string
            // AudioManager returns.
            sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
    		audioService.setSamplingRate(sampleRate, 0);
            int bufferSize = prefs.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_buffersize), getResources().getInteger(R.integer.VBAN_DEFAULT_BUFFERSIZE));
            audioService.setBufferSize(bufferSize, 0);
            // Every setting is applied before the stream starts, so playback begins with the
            // stored configuration.
            audioService.startAudioStream();
            // Parameters 0, 4, 5 and 6 are set to 0 after the stream has started.
            audioService.setParameters(0, 0.0f);
            audioService.setParameters(4, 0.0f);
            audioService.setParameters(5, 0.0f);
            audioService.setParameters(6, 0.0f);

			// Polling starts only when the library is loaded; otherwise only the gauge reset below
			// runs.
			startPostedUpdates();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				audioService.getService().refreshService();
			}
		}

	    // Runs in both cases, so the gauges start at their floor.
	    runGaugesReset();
    }

	/**
	 * Called from onStart, so the listeners are set again each time the activity returns to the
	 * foreground.
	 */
	private void bindClickListeners(){
		pauseButton.setOnClickListener(view -> onPauseClicked(view));
		menuButton.setOnClickListener(view -> onMenuClicked(view));
		connectButton.setOnClickListener(view -> onConnectClicked(view));
		cancelAdvertButton.setOnClickListener(view -> onCancelAdvertClicked(view));
		buyButton.setOnClickListener(view -> onBuyClicked(view));
	}

	/**
	 * Toggles playback: pausing stops the level loop before the stream so the gauges are not
	 * refreshed after the reset, and resuming restarts both.
	 */
	private void onPauseClicked(View view) {
		if (audioService == null || audioService.isLibLoaded() <= 0) return;
		if (audioService.isPlaying() > 0) {
			levelHandler.removeCallbacks(levelRunnable);
			audioService.stopAudioStream();
			runGaugesReset();
		} else {
			audioService.startAudioStream();
			levelHandler.post(levelRunnable);
		}
		refreshPlayButton();
	}

	/**
	 * Opens the settings screen in a new task.
	 */
	private void onMenuClicked(View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	private void onConnectClicked(View view) {
		connectStream();
	}

	/**
	 * Restarts playback stopped by updateTimeUse, hides the advert and restarts the usage timer.
	 */
	private void onCancelAdvertClicked(View view) {
		audioService.startAudioStream();
		runGaugesReset();
		refreshPlayButton();
		hideOverlayAndStartTimer();
	}

	/**
	 * Opens the store app first and falls back to a browser page when no app handles the market
	 * URI.
	 */
	private void onBuyClicked(View view) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=velbelix.vbanreceptor")));
		} catch (ActivityNotFoundException anfe){
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=velbelix.vbanreceptor")));
		}
	}

	/**
	 * Leaving the body empty without calling super makes the back button do nothing.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Hides the overlay and restarts the one-second counting loop that updateTimeUse stopped.
	 */
	public void hideOverlayAndStartTimer(){
		hideOverlay();
		timeHandler.post(timeRunnable);
	}

	/**
	 * Shows the overlay and advert together on the UI thread.
	 */
	public void showOverlay(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overlayLayout.setVisibility(RelativeLayout.VISIBLE);
				advertLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		});
	}

	public void hideOverlay(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overlayLayout.setVisibility(RelativeLayout.GONE);
				advertLayout.setVisibility(RelativeLayout.GONE);
			}
		});
	}

	/**
	 * Adds one to a counter stored in preferences on each call, so it keeps growing across
	 * launches.
	 */
	private void updateTimeUse(){
		int timeUse = prefs.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_TimeUse), 0);
		timeUse++;
		// With the loop posting every 1000 ms, 7200 ticks is about two hours of counted time
		// before the advert appears and playback stops.
		if (audioService != null && audioService.isLibLoaded() > 0 && timeUse >= 7200){
			showOverlay();
			//Stop audio streaming.
			audioService.stopAudioStream();
			timeHandler.removeCallbacks(timeRunnable);
			timeUse = 0;
		}
		// commit writes synchronously on every tick, so the count survives even if the app is
		// killed.
		prefsEditor.putInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_TimeUse), timeUse);
        prefsEditor.commit();
	}

	/**
	 * Connects to the first stream named "Stream1" in the cached list and starts the info and time
	 * loops; if none exists it clears the selection and shows a dialog.
	 */
	private void connectStream() {
		boolean foundStream = false;
		if (audioService != null && audioService.isLibLoaded() > 0 && audioService.getStreamListNumber() > 0) {
            // The loop does not break, so when several entries share the name each one connects in
            // turn and the last one remains selected.
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].getStreamName().equals("Stream1")) {
					foundStream = true;
                    selectedStream = streams[i];
                    // The fixed name "Stream1" is passed together with the IP of the matching
                    // entry.
                    audioService.connectToStream(streams[i].getStreamIp(), "Stream1");
					streamHandler.post(streamInfoRunnable);
					timeHandler.post(timeRunnable);
                    runStreamInfoUpdate();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						audioService.getService().refreshService();
					}
                }
            }
        }
		// Also reached when the service is missing, its library is not loaded or it reports no
		// streams.
		if (!foundStream) {
			selectedStream = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_vbanlite_nostream_message)
					.setTitle(R.string.dialog_vbanlite_nostream_title)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create();
			builder.show();
		}
	}

	/**
	 * Get device has an external device like headphone or bluetooth output.
	 * 
	 * @param context Context used to get the audio service
	 * @return true when external device is connected.
	 */
	private boolean isExternalOutputConnected(Context context){
		boolean value = false;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null){
			return value;
		}

		// Before API 23 the legacy wired and Bluetooth status checks are used, and from API 23 the
		// output device list is scanned instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			value = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
		}
		else{
			// The scan stops at the first wired headset, wired headphones or Bluetooth A2DP/SCO
			// output.
			AudioDeviceInfo[] deviceList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for(AudioDeviceInfo device : deviceList){
				if(device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ){
					value = true;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Select the device to use when playing audio (headset for example).
	 */
	private void selectOutputDevice(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && audioService != null && audioService.isLibLoaded() > 0){//API v24 and above.
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			int channels = 0;
			// An empty device list leaves the current output unchanged.
			if (devices.length > 0){
				if (isExternalOutputConnected(MainActivity.this)){
					// The stream is switched for each matching external device in list order, so
					// the last match is the one left in use.
					for (AudioDeviceInfo deviceInfo : devices) {
						if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
								deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
								deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
								deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ) {

							int[] channelCounts = deviceInfo.getChannelCounts();
							if (channelCounts.length > 0) {
								channels = channelCounts[channelCounts.length - 1];//Last channel count reported by the device.
								// The stream is stopped before the device and channel count change
								// and started again afterwards, so the new settings apply on
								// restart.
								audioService.stopAudioStream();
								audioService.setCurrentOutputDev(deviceInfo.getId(), 0);
								audioService.setNChannelOut(channels, 0);
								audioService.startAudioStream();
							}
						}
					}
				}
				else{
					// With no external output, the built-in speaker is chosen in the same way.
					for (AudioDeviceInfo deviceInfo : devices) {
						if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {

							int[] channelCounts = deviceInfo.getChannelCounts();
							if (channelCounts.length > 0) {
								channels = channelCounts[channelCounts.length - 1];//Last channel count reported by the device.
								audioService.stopAudioStream();
								audioService.setCurrentOutputDev(deviceInfo.getId(), 0);
								audioService.setNChannelOut(channels, 0);
								audioService.startAudioStream();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each LED setter shows red for true and black for false.
	 */
	private void setOverloadLed(boolean state){
		if (state) overloadLed.setBackgroundResource(R.drawable.vban_led_red);
		else overloadLed.setBackgroundResource(R.drawable.vban_led_black);
	}

	private void setCorruptLed(boolean state){
		if (state) corruptLed.setBackgroundResource(R.drawable.vban_led_red);
		else corruptLed.setBackgroundResource(R.drawable.vban_led_black);
	}

	private void setDisorderLed(boolean state){
		if (state) disorderLed.setBackgroundResource(R.drawable.vban_led_red);
		else disorderLed.setBackgroundResource(R.drawable.vban_led_black);
	}

	private void setMissingLed(boolean state){
		if (state) missingLed.setBackgroundResource(R.drawable.vban_led_red);
		else missingLed.setBackgroundResource(R.drawable.vban_led_black);
	}

	private void setUnderrunLed(boolean state){
		if (state) underrunLed.setBackgroundResource(R.drawable.vban_led_red);
		else underrunLed.setBackgroundResource(R.drawable.vban_led_black);
	}
}
