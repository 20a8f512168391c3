package com.telbetix.clients.smoothjazz;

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

/**
 * Main screen of the app: shows a splash and a loading dialog, builds the tabbed UI from the
 * remote config, binds the streaming service and starts analytics.
 */
public class AudioStreamActivity extends Activity {  

    private static final String TAG = AudioStreamActivity.class.getSimpleName();

    private AudioStreamApi api;
    private UIController uiController;
    /** Runs the delayed build, which onDestroy takes off if it has not run yet. */
    private Handler handler;
    private GoogleAnalyticsTracker tracker;
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);     

    	setContentView(R.layout.main);
    	final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        pd.getWindow().setGravity(Gravity.BOTTOM);
        pd.getWindow().getAttributes().verticalMargin = 0.1f; 
        int deviceWidth = pd.getWindow().getWindowManager(). 
        getDefaultDisplay().getWidth(); 
        int deviceHeight = pd.getWindow().getWindowManager(). 
        getDefaultDisplay().getHeight();
        
        int layoutWidth = 320;
        int layoutHeight = 480;
        // The checks run from smallest to largest and each overrides the last, so the largest
        // matching bucket wins; for example a 768x1280 display gets 720x1280.
        if (deviceWidth >= 480 && deviceHeight >= 750) {
        	layoutWidth = 480;
        	layoutHeight = 800;
        } 
        if (deviceWidth >= 720 && deviceHeight >= 1200) {
            layoutWidth = 720;
            layoutHeight = 1280;
        }
        if (deviceWidth >= 800 && deviceHeight >= 1200) {
        	layoutWidth = 800;
        	layoutHeight = 1280;
        }

        // The resolution string becomes part of the content URL path, so it must match a layout
        // folder the server provides.
        final String deviceResolution = layoutWidth+"x"+layoutHeight;
        
        pd.show();
        handler = new Handler();
        // Building the UI is delayed 500 ms so the splash image and loading dialog can show first;
        // the runnable runs on the main thread.
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		try {
        			// Populate the activity layout with contents
        			generateContents(deviceResolution);        	

        			pd.dismiss();
        			// Hide the splashscreen
        			findViewById(R.id.splashsimage).setVisibility(View.GONE);
        		} catch (Exception e) {
        			// On failure the dialog is dismissed and the splash stays visible; only a short
        			// toast is shown.
        			pd.dismiss();
        			e.printStackTrace();
        			Toast.makeText(AudioStreamActivity.this, "Could not generate the UI",
        					1000).show();
        		}      
        	}   
        }, 500);   
    }
    
    /**
     * Generates activity Content for the app. 
     * Creates the necessary Objects and the layout.
     * @param deviceResolution
     * 
     * @throws Exception
     */
    public void generateContents(String deviceResolution) throws Exception {

        /** TabHost will have Tabs. */
    	TabHost tabs = (TabHost)findViewById(R.id.tabhost);
        tabs.setup(); 
        
        
        String username = getString(R.string.path_username);
                
        // This string is never empty, so the device segment is always added to the path.
        String device = "android-"+deviceResolution;
        String urlPath = getString(R.string.path_URL) + "/" + username + "/";
        
        if (!TextUtils.isEmpty(device))
        	urlPath += device + "/";
        
        Log.v(TAG, "URL Path: " +urlPath);
                
        // Preload the app config
        ContentCache.init(this, urlPath, deviceResolution);

        // Initialize the dynamic purge
        ContentCache.getInstance().initDynamicPurge();
        
        // Create the uicontroller
        uiController = UIController.init(this, tabs);
        
        // Authorize the dynamic purge
        ContentCache.getInstance().authorizeDynamicPurge();

        // Start and bind the streaming service
		Intent service = new Intent(AudioStreamService.ACTION_START);			
		// The service is started as well as bound, so it keeps playing after the activity unbinds;
		// flag 0 means binding does not create it.
		startService(service);
        bindService(service, serviceConnection, 0);

        // Config updates resume only after the controller exists and the service bind is
        // requested.
        uiController.resumeConfigUpdates();
        
        // Start Analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        uiController.setTracker(tracker);
        tracker.startNewSession(getString(R.string.google_analytics_account_id), 10, this);
        tracker.trackPageView("/app_launched");
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// uiController is null until the delayed generateContents has run, so every lifecycle hook
		// checks it first.
		if (uiController != null) uiController.resumeUpdates();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (uiController != null) uiController.cancelUpdates();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if (uiController != null) uiController.cancelUpdates();
		if (tracker != null) tracker.stopSession();	
		// The purge is best effort; if it fails, the rest of teardown must still run.
		try {ContentCache.getInstance().executeDynamicPurge();}
		catch (Exception ex) { /* Ignored */}
		try {
			// api is null if the service never connected; then there is no listener to remove,
			// only the binding.
			if (api != null)
				api.removeOnVolumeChangeListener(volumeChangeListener);			
			unbindService(serviceConnection);
		} catch (Throwable t) {
			// ignore - we just want to be sure that everything's unbound
			Log.w(TAG, "Failed to unbind from the service", t);
		}
		Log.i(TAG, "Activity destroyed");
	}
    
    /**
     * Defines callbacks for service binding, passed to bindService() 
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Service connection established: " +className);
            // The listener is registered only after api is set, because volume callbacks go
            // straight to the controller.
            api = AudioStreamApi.Stub.asInterface(service);
            uiController.setApi(api);
            try {
				api.setOnVolumeChangeListener(volumeChangeListener);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to add listener", e);
				// nothing to do
			}
        }

        // api keeps pointing at the dead binder after a disconnect; it is not cleared.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "Service connection closed: " +className);
        }
    };
    
    /**
	 * This listener will deliver volume changes of the media stream.
	 */
	private VolumeChangeListener.Stub volumeChangeListener = new VolumeChangeListener.Stub() {		

		@Override
		public void onVolumeChange(float volume) throws RemoteException {
			// This is called on a binder thread, not the main thread.
			uiController.onVolumeChanged(volume);
		}
	};
}
