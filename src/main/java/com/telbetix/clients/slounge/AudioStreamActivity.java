/*
 * Shows a non-cancelable loading dialog over a splash image, maps the screen size to one of three
 * layout sizes, and after a short delay builds the tabbed UI, sets up the content cache, starts
 * and binds the audio stream service and starts an analytics session. The fields uiController,
 * tracker and api stay null until the delayed build or the service connection sets them, so the
 * lifecycle methods check them before use. Volume changes from the service reach the UI controller
 * through a listener registered on connection. onDestroy cancels updates, stops analytics, purges
 * the cache, removes the listener and unbinds.
 */
package com.telbetix.clients.slounge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telbetix.AudioStreamApi;
import com.telbetix.AudioStreamService;
import com.telbetix.ContentCache;
import com.telbetix.UIController;
import com.telbetix.VolumeChangeListener;
import com.telbetix.clients.antenazg.R;

public class AudioStreamActivity extends Activity {

  private static final String TAG = AudioStreamActivity.class.getSimpleName();

  private AudioStreamApi api;
  private UIController uiController;
  /** Runs the delayed build, which onDestroy takes off if it has not run yet. */
  private Handler handler = new Handler();
  private GoogleAnalyticsTracker tracker;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.i(TAG, "Service connection established: " + name);
      // Set only here, so api stays null until the service connects; onDestroy then only
      // unbinds.
      api = AudioStreamApi.Stub.asInterface(service);
      uiController.setApi(api);
      try {
        api.setOnVolumeChangeListener(volumeChangeListener);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to add listener", e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "Service connection closed: " + name);
    }
  };

  private VolumeChangeListener.Stub volumeChangeListener = new VolumeChangeListener.Stub() {

      @Override
      public void onVolumeChange(float volume) throws RemoteException {
        uiController.onVolumeChanged(volume);
      }
    };

  @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    //loading dialog
    final ProgressDialog pd = new ProgressDialog(AudioStreamActivity.this);
    pd.setMessage("Loading...");
    pd.setIndeterminate(true);
    pd.setCancelable(false);
    // Clearing the dim flag leaves the splash behind the dialog at full brightness, and the
    // vertical margin lifts the bottom-aligned dialog by a tenth of the screen height.
    pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    pd.getWindow().setGravity(Gravity.BOTTOM);
    pd.getWindow().getAttributes().verticalMargin = 0.1F;

    //--fetching width and height of device screen
    int appWidth = 320;
    int appHeight = 480;
    int displayWidth = pd.getWindow().getWindowManager().getDefaultDisplay().getWidth();
    int displayHeight = pd.getWindow().getWindowManager().getDefaultDisplay().getHeight();
    // The checks run in ascending order, so the last one that fits wins: a 720x1280 screen passes
    // only the first and gets 480x800, an 800x1280 screen gets 800x1280, and anything smaller than
    // 480x750 keeps 320x480.
    if (displayWidth >= 480 && displayHeight >= 750) {
      appWidth = 480;
      appHeight = 800;
    }
    if (displayWidth >= 800 && displayHeight >= 1200) {
      appWidth = 800;
      appHeight = 1280;
    }
    final String deviceResolution = appWidth + "x" + appHeight;

    pd.show();
    // The 500 ms delay lets the splash and dialog appear before the UI build runs. On failure the
    // non-cancelable dialog is dismissed.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          generateContents(deviceResolution);
          pd.dismiss();
          findViewById(R.id.splashsimage).setVisibility(View.GONE);
        }
        catch (Exception e) {
          pd.dismiss();
          e.printStackTrace();
          Toast.makeText(AudioStreamActivity.this, "Could not generate the UI", 1000).show();
        }
      }
    }, 500);

  }

  public void generateContents(String deviceResolution) throws Exception{

    //-- inflating tab host
    TabHost tabs = (TabHost) findViewById(R.id.tabhost);
    tabs.setup();

    // Use the configured path
    String path_username = getString(R.string.path_username);
    String path_URL = getString(R.string.path_URL);
    String path_device = "android-" + deviceResolution;

    // For a resolution of 480x800 this yields path_URL + "/" + path_username +
    // "/android-480x800/", which is the base that ContentCache.init receives.
    String urlPath = path_URL+"/"+path_username+"/";
    if (!TextUtils.isEmpty(path_device)) {
      urlPath = urlPath + path_device + "/";
    }
    Log.v(TAG, "URL Path: " + urlPath);

    // Set up the ContentCache
    ContentCache.init(this, urlPath, deviceResolution);
    ContentCache.getInstance().initDynamicPurge();

    // Set up the UI controller
    uiController = UIController.init(this, tabs);

    // Authorize the dynamic purge
    ContentCache.getInstance().authorizeDynamicPurge();

    // Start and bind the audio stream service
    final Intent intent = new Intent(AudioStreamService.ACTION_START);

    // The service is started before binding because bindService with flags 0 does not create it.
    // The controller is created above, before the bind, so onServiceConnected and the volume
    // callbacks find it set.
    startService(intent);
    bindService(intent, serviceConnection, 0);

    //-- Scheduling checking config and content updates
    uiController.resumeConfigUpdates();

    //-- Analytics
    tracker = GoogleAnalyticsTracker.getInstance();
    uiController.setTracker(tracker);
    tracker.startNewSession(getString(R.string.google_analytics_account_id), 10, this);
    tracker.trackPageView("/app_launched");

  }

  @Override
    protected void onStart() {
    super.onStart();
    // On first launch onStart runs before the delayed build, so uiController is still null and
    // nothing resumes until a later start.
    if (uiController != null){
        uiController.resumeUpdates();
    }
  }

  @Override
    protected void onStop() {
        super.onStop();
        if (uiController != null){
            uiController.cancelUpdates();
        }
    }

  @Override
    protected void onDestroy() {
    super.onDestroy();
    // Dropping a build that has not run yet keeps it from starting and binding the service after
    // the activity is gone.
    handler.removeCallbacksAndMessages(null);
    if (uiController != null){
        uiController.cancelUpdates();
    }
    if (tracker != null) {
      	tracker.stopSession();
    }
    // Any exception from the purge is ignored, so teardown still reaches the listener removal and
    // the unbind.
    try {
    ContentCache.getInstance().executeDynamicPurge();
    } catch (Exception npe){
    	// Nothing to do
    }
    try {
      // If api is still null, there is no listener to remove, only the binding.
      if (api != null)
        api.removeOnVolumeChangeListener(volumeChangeListener);
      // Unbinding runs even when the service never connected; if no bind was ever made, the
      // framework's IllegalArgumentException is caught and logged below.
      unbindService(serviceConnection);
    } catch (Throwable t) {
      Log.w(TAG, "Failed to unbind from the service", t);
    }
    Log.i(TAG, "Activity destroyed");
  }

}
