/*
 * Shows a bottom-anchored loading dialog, picks one of three content resolutions from the display
 * size and, 500 ms later on the main thread, builds the tabbed UI and then swaps the splash image
 * for a randomly chosen banner. generateContents sets up ContentCache before UIController, starts
 * and binds the streaming service and opens an analytics session. Once the binding connects, the
 * service API goes to UIController and a volume listener forwards hardware volume changes there.
 * onStart and onStop resume and cancel updates, and onDestroy drops a pending build, ends
 * analytics, runs the cache purge, unregisters the listener and unbinds.
 */
package com.telbetix.clients.irsyad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telbetix.AudioStreamApi;
import com.telbetix.AudioStreamService;
import com.telbetix.ContentCache;
import com.telbetix.UIController;
import com.telbetix.VolumeChangeListener;
import com.telbetix.clients.antenazg.R;

import java.util.Random;

/**
 * This is the main activity.
 */
public class AudioStreamActivity extends Activity {

    private static final String TAG = AudioStreamActivity.class.getSimpleName();

    private UIController uiController;
    /** Runs the delayed build, which onDestroy takes off if it has not run yet. */
    private Handler handler = new Handler();
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //Launch a dialog. This will show while we are loading the app UI
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        pd.getWindow().setGravity(android.view.Gravity.BOTTOM);
        pd.getWindow().getAttributes().verticalMargin = 0.1f;
        int width = pd.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = pd.getWindow().getWindowManager().getDefaultDisplay().getHeight();

        // Starts at 320x480 and only moves up; the second check runs after the first, so a larger
        // display ends on the largest match. For example, 600x1024 passes the first check
        // (600>=480, 1024>=750) and fails the second (600<800), giving "480x800".
        int xResolution = 320;
        int yResolution = 480;
        if (width >= 480 && height >= 750){
        	xResolution = 480;
        	yResolution = 800;
        }
        if (width >= 800 && height >= 1200){
        	xResolution = 800;
        	yResolution = 1280;
        }

        final String deviceResolution = xResolution + "x" + yResolution;
        pd.show();
        handler.postDelayed(new Runnable(){
            public void run() {
                try {
                    generateContents(deviceResolution);
                    pd.dismiss();
				} catch (Exception e) {
					pd.dismiss();
					Log.e(TAG, String.valueOf(e.getMessage()));
	                Toast.makeText(AudioStreamActivity.this,"Could not generate the UI",1000).show();
				}
				// Runs whether or not the build succeeded; any exception here, including
				// nextInt(0) when no image paths are found, just hides the splash.
				try {
					//Change Splash Screen
					ContentCache cc = ContentCache.getInstance();
					UIController uic = UIController.getInstance();
					String xSplashXML = cc.fetchExternalXML(uic.appContainer.SplashBannerXML);
			        String[] imagePaths =
			                cc.getXPaths(uic.appContainer.SplashBannerImagesXPath, xSplashXML);
			        Random r = new Random();
			        // Picks one path uniformly from the list, so the splash can differ on each
			        // launch.
			        String imagePath = imagePaths[r.nextInt(imagePaths.length)];
			        Drawable drawable = cc.getDrawable(imagePath);
			        
					ImageView splashImage = (ImageView)findViewById(R.id.splashsimage);
			        splashImage.setImageDrawable(drawable);
			        // Once the banner is set, the splash stays up until the user taps it.
			        splashImage.setOnClickListener(new View.OnClickListener() {			                    
			        	public void onClick(View v) {
			        		findViewById(R.id.splashsimage).setVisibility(View.GONE);			        		
			        	}
			                });
			        
				} catch (Exception e) {
					Log.e(TAG, "exception: " + e.getMessage());
	        		findViewById(R.id.splashsimage).setVisibility(View.GONE);
				}
			}
		}, 500L);
    }

	public void generateContents(String deviceResolution)
			throws Exception {

		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setup();

		String username = getString(R.string.path_username);
		String device = "android-" + deviceResolution;
		// Gives "<path_URL>/<username>/android-<resolution>/", e.g. ".../android-480x800/" for a
		// mid-size display.
		String urlPath = getString(R.string.path_URL) + "/" + username + "/";
		if (!TextUtils.isEmpty(device)) {
			urlPath += device + "/";
		} 
        Log.v(TAG, "URL Path: " + urlPath);
        
        
        ContentCache.init(this, urlPath, deviceResolution);
        // The dynamic purge is set up before UIController.init and authorized only after it
        // returns; onDestroy runs it.
        ContentCache.getInstance().initDynamicPurge();
        
        uiController = UIController.init(this, tabs);
		        
        ContentCache.getInstance().authorizeDynamicPurge();
        
                
        //start streaming service
        Intent streamService = new Intent(AudioStreamService.ACTION_START); 
        // The service is started explicitly because the bind below passes flag 0 rather than
        // BIND_AUTO_CREATE, so the binding does not create the service itself.
        startService(streamService);
        
        //bind to the service in order to listen for volume change from hardware keys
        bindService(streamService, serviceConnection, 0);
              
        
        //update the contents
        uiController.resumeConfigUpdates();
        
        //now set up the Google Analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        uiController.setTracker(tracker);
        // The second argument sets the dispatch period, so queued hits are sent every 10 seconds.
        tracker.startNewSession(getString(R.string.google_analytics_account_id), 10, this);
        tracker.trackPageView("/app_launched");
	}

    @Override
    protected void onStart() {
        super.onStart();
        // uiController stays null until the delayed build has run, so an early onStart or onStop
        // does nothing.
        if(uiController != null){
            uiController.resumeUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(uiController != null){
            uiController.cancelUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token clears every pending callback, so a destroy within the first 500 ms keeps
        // the build from running on a finished activity.
        handler.removeCallbacksAndMessages(null);
        if(uiController != null){
            uiController.cancelUpdates();
        }
        if(tracker != null){
            tracker.stopSession();
        }
        
        try{
        	// Any failure of the purge is swallowed so that the rest of the teardown still runs.
        	ContentCache.getInstance().executeDynamicPurge();
        }
        catch(Exception e){        	
        }
        
        try {
            // api is null if the service never connected; then there is no listener to remove,
            // only the binding.
            if (api != null)
                api.removeOnVolumeChangeListener(volumeChangeListener);
            // unbindService throws if this activity never bound, for example when destroyed before
            // the build ran; the catch logs that case instead.
            unbindService(serviceConnection);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to unbind from the service", t);
        }
        
        Log.i(TAG, "Activity destroyed");
    }

    private AudioStreamApi api;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service connection established: " + name);
            api = AudioStreamApi.Stub.asInterface(service);
            // uiController is assigned before bindService is called, so it is set by the time this
            // callback runs.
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
}
