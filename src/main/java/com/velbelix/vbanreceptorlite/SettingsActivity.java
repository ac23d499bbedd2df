/*
 * Shows and edits the receiver's settings: the network port and network quality, a stored synchro
 * delay, and the Wi-Fi IP address, display size and app version. onCreate binds AudioService and
 * wires the views. Once the service connects, loadSettings fills the fields from SharedPreferences
 * and starts a timer. Every 500 ms the timer hops to the UI thread to show the output sample rate,
 * the buffer size and whether the listening socket works. Port and quality edits are written to
 * the preferences and, when the binder reports the library loaded, pushed to the service.
 */
package com.velbelix.vbanreceptorlite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbelix.vbanreceptorlite.Services.AudioService;
import com.velbelix.vbanreceptorlite.Services.AudioServiceBinder;

import java.util.Timer;
import java.util.TimerTask;

import androidx.appcompat.app.AppCompatActivity;

import velbelix.vbanreceptorlite.R;

public class SettingsActivity extends AppCompatActivity
{
    public AudioServiceBinder audioBinder = null;
    /**
     * The first load waits for the binder, because the timer that loadSettings starts polls the
     * service. connected turns true only after that load, and onStart uses it to reload on later
     * starts.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioBinder = (AudioServiceBinder)iBinder;
            loadSettings();
            connected = true;
        }

        // Leaves audioBinder and connected as they were.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    public TextView ipAddressView;
    public TextView audioInfoView;
    public TextView resolutionView;
    public TextView densityView;
    public TextView appVersionView;
    public EditText portEdit;
    public EditText synchroEdit;
    public Button closeButton;
    public Spinner networkQualitySpinner;
    /**
     * Null while no polling runs; onStart relies on that to decide whether to start it again.
     */
    public Timer refreshTimer;

    public LinearLayout portWarningLayout;
    public TextView portWarningView;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public int networkQuality;
    public int port;
    public int synchroDelay;

    /**
     * True while the port field holds input focus; the poller then leaves the port warning
     * unchanged.
     */
    public Boolean portFocused;
    public Boolean connected;


    /**
     * BIND_AUTO_CREATE creates the service if it is not running; once a binder is held, no second
     * bind is made.
     */
    public final void bindAudioService() {
        if (audioBinder == null) {
            bindService(new Intent(this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbindAudioService() {

        // audioBinder is only set in onServiceConnected, so nothing is unbound if the service
        // never connected.
        if (audioBinder != null) {
            unbindService(serviceConnection);

        }
    }

    public String updateIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Turns the int address reported for the current Wi-Fi connection into dotted text.
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        ipAddressView.setText(ipAddress);
        return ipAddress;
    }

    public void loadSettings()
    {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionView.setText(getString(R.string.stringAppVersion, info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When no value has been saved yet, the default comes from the integer resources; the port
        // below works the same way.
        networkQuality = preferences.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultNetworkQuality), getResources().getInteger(R.integer.VBAN_DEFAULT_NETWORK_QUALITY));
        networkQualitySpinner.setSelection(networkQuality);

        port = preferences.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultPort), getResources().getInteger(R.integer.VBAN_DEFAULT_PORT));
        // The synchro delay defaults to 0 and is only displayed; nothing in this activity writes
        // it back.
        synchroDelay = preferences.getInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultSynchroDelay), 0);

        portEdit.setText(port + "");
        networkQualitySpinner.setSelection(networkQuality);
        synchroEdit.setText(synchroDelay + "");

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.densityDpi;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        resolutionView.setText("Resolution: " + width + "x" + height);
        // Shows the width in density-independent pixels: for example, a width of 1080 px at
        // densityDpi 480 gives 480 / 160 = 3, so 1080 / 3 = 360.
        densityView.setText("Density: " + (int)(width / (density / DisplayMetrics.DENSITY_DEFAULT)));

        // A new timer is created each time settings load, firing every 500 ms from now on. onStop
        // cancels it, and onStart loads the settings again to resume polling.
        refreshTimer = new Timer();
        // An initial delay of 0 makes the first poll run at once rather than after 500 ms.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                scheduleAudioInfoUpdate();
            }
        }, 0, 500);
    }

    private void updateAudioInfo()
    {
        if (audioBinder != null) {
            // Nothing is read from the binder until the library reports loaded, that is, a result
            // above zero.
            if (audioBinder.isLibLoaded() > 0) {
                int sr = audioBinder.getCurrentSamplingRateOut();
                int buffsize = audioBinder.getCurrentBufferSizeOut();
                String currentSR = "SR / Buffering : " + sr + " Hz / " + buffsize + " smp";
                audioInfoView.setText(currentSR);

                if (!portFocused) {
                    // A zero result shows the in-use warning with the port from the field, or the
                    // default port while the field is empty.
                    if (audioBinder.listeningSocketWorking() == 0) {
                        int showPort = getResources().getInteger(R.integer.VBAN_DEFAULT_PORT);

                        if (!portEdit.getText().toString().isEmpty()) {
                            showPort = Integer.parseInt(portEdit.getText().toString());
                        }

                        portWarningLayout.setVisibility(View.VISIBLE);
                        portWarningView.setText(getString(R.string.portAlreadyInUse, showPort));
                    }
                    else {
                        portWarningLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public final void scheduleAudioInfoUpdate() {
        // TimerTask runs on the timer's own thread, so the view updates are posted to the UI
        // thread.
        runOnUiThread(() -> updateAudioInfo());
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Done hides the keyboard and clears focus, which fires onPortFocusChange and commits the
        // port; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            portEdit.clearFocus();
            return true;
        }

        return false;
    }

    private void onPortFocusChange(View v, boolean focused)
    {
        // The port is committed on focus loss, and only after the service connected. Empty,
        // non-digit or too long text reverts the field to the last accepted port.
        if (audioBinder == null) return;
        if (!v.hasFocus()) {

            if (connected) {
                if (!portEdit.getText().toString().isEmpty()) {
                    // Capping the length at nine digits keeps parseInt within int range:
                    // "999999999" fits, while ten digits could exceed 2147483647.
                    if (TextUtils.isDigitsOnly(portEdit.getText()) && portEdit.length() < 10) {
                        int showPort = Integer.parseInt(portEdit.getText().toString());
                        editor.putInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultPort), showPort);
                        // The preference is saved even when the library is not loaded; in that
                        // case the service is not told of the new port.
                        editor.commit();

                        if (audioBinder != null) {
                            if (audioBinder.isLibLoaded() > 0) {
                                audioBinder.setNuPort(showPort, 1);
                            }
                        }

                        // The last accepted port is kept so that rejected input can be reverted to
                        // it.
                        port = showPort;
                    }
                    else {
                        portEdit.setText(getString(R.string.stringInt, port));
                    }
                }
                else {
                    portEdit.setText(getString(R.string.stringInt, port));
                }
            }

            portFocused = false;
        }
        else {
            portFocused = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        bindAudioService();

        // A null timer means no polling has started yet; the flags start false until the service
        // connects and the user focuses the port field.
        refreshTimer = null;
        portFocused = connected = false;

        // The editor is created once and reused; commit writes each change synchronously.
        preferences = getSharedPreferences(getString(R.string.APPDATA_VBAN_RECEPTORLITE_SharedPreferences_files), MODE_PRIVATE);
        editor = preferences.edit();

        closeButton = findViewById(R.id.VBANButtonCloseSetting);
        ipAddressView = findViewById(R.id.VBANSettingIpAddress);
        portEdit = findViewById(R.id.VBANSettingPort);
        synchroEdit = findViewById(R.id.VBANSettingSynchro);
        networkQualitySpinner = findViewById(R.id.VBANSettingNetworkQuality);
        audioInfoView = findViewById(R.id.VBANAudioDeviceInfo);
        resolutionView = findViewById(R.id.VBANDisplayResolution);
        densityView = findViewById(R.id.VBANDisplayDensity);
        appVersionView = findViewById(R.id.VBANAppInfo);
        portWarningLayout = findViewById(R.id.VBANLayoutPortAlreadyInUse);
        portWarningView = findViewById(R.id.VBANPortAlreadyInUse);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        portEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        portEdit.setOnFocusChangeListener((v, hasFocus) -> onPortFocusChange(v, hasFocus));

        networkQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected position indexes a string array of values; for example, position 2
                // takes the third entry and parses it as the int to store and send.
                String[] networkQualityStr = getResources().getStringArray(R.array.network_quality_values);
                int nuNetworkQuality = Integer.parseInt(networkQualityStr[position]);
                editor.putInt(getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultNetworkQuality), nuNetworkQuality);
                editor.commit();

                if (audioBinder != null) {
                    if (audioBinder.isLibLoaded() > 0) {
                        audioBinder.setNetworkQuality(nuNetworkQuality, 1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateIpAddress();
        // On the first start connected is still false, so loading waits for onServiceConnected.
        // After an onStop, this reloads the fields and restarts polling.
        if (connected && refreshTimer == null) {
            loadSettings();
        }
    }

    @Override
    public void onStop() {

        // cancel stops the timer's thread; clearing the field lets onStart start polling again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unbinding happens before super.onDestroy so the activity releases the service connection
        // while it is still valid.
        unbindAudioService();
        super.onDestroy();
    }
}
