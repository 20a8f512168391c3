/*
 * Shows the splash layout and a loading dialog, then half a second later builds the tabbed UI on
 * the main thread. The build joins a content URL from resource and saved preference values, sets
 * up the content cache and the UI controller, starts and binds the streaming service, and opens an
 * analytics session. When the service connects, its remote API goes to the UI controller and a
 * volume listener is registered whose callbacks are passed on to the controller. Lifecycle
 * callbacks pause and resume controller updates, and destruction stops analytics, runs the cache's
 * dynamic purge and unbinds.
 */
package com.telbetix.clients.admin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
	private final static String TAG = AudioStreamActivity.class.getSimpleName();

	/**
	 * Only fires after bindService in generateContents, which assigns uiController beforehand, so
	 * setApi never sees a null controller.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(TAG, "Service connection established: " + className);
			api = AudioStreamApi.Stub.asInterface(binder);
			uiController.setApi(api);
			try {
				// A RemoteException is only logged, so the UI keeps working without volume
				// callbacks.
				api.setOnVolumeChangeListener(volumeChangeListener);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to add listener", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Service connection closed: " + className);
		}
	};

	/**
	 * A binder stub, so the service can call it; each slider position is handed unchanged to the
	 * controller.
	 */
	private VolumeChangeListener.Stub volumeChangeListener = new VolumeChangeListener.Stub() {

		@Override
		public void onVolumeChange(float sliderPos) throws RemoteException {
			uiController.onVolumeChanged(sliderPos);
		}
	};
	/**
	 * Null until the service connects; onDestroy then only unbinds.
	 */
	private AudioStreamApi api;
	/**
	 * Null until the delayed build has run, which is why every lifecycle callback checks it.
	 */
	private UIController uiController;
	/** Runs the delayed build, which onDestroy takes off if it has not run yet. */
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// Clearing the dim flag and anchoring the dialog at the bottom with a 0.1 vertical margin
		// keeps the splash image visible behind it.
		pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		pd.getWindow().setGravity(Gravity.BOTTOM);
		pd.getWindow().getAttributes().verticalMargin = 0.1f;
		pd.show();
		// The Handler belongs to the main thread, so the build runs there after 500 ms, after the
		// dialog has been shown.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					generateContents();
					pd.dismiss();
					findViewById(R.id.splashsimage)
							.setVisibility(View.GONE);
				} catch (Exception e) {
					pd.dismiss();
					e.printStackTrace();
					Toast.makeText(AudioStreamActivity.this,
							"Could not generate the UI",
							1000).show();
				}
			}
		}, 500);
	}

	// populate all tabs and UI elements
	public void generateContents() throws Exception {
		TabHost tabs = ((TabHost) findViewById(R.id.tabhost));
		// setup() must run before tabs can be added to a TabHost taken from a layout.
		tabs.setup();

		// check which username is defined
		String username = this.getString(R.string.path_username); // current
																	// XML
																	// username
		String device = "android-480x800";// current device
		// Saved username and device override the resource username and the built-in device; e.g.
		// "u" and "android-480x800" give path_URL + "/u/android-480x800/", while an empty saved
		// device drops that segment.
		SharedPreferences settings = getSharedPreferences(
				"audiostream_preferences", MODE_PRIVATE);
		username = settings.getString(
				this.getString(R.string.preference_key_username), username);
		device = settings.getString(
				this.getString(R.string.preference_key_device), device);
		String urlPath = this.getString(R.string.path_URL) + "/" + username
				+ "/";
		if (!TextUtils.isEmpty(device)) {
			urlPath += device + "/";
		}

		Log.v(TAG, "URL Path: " + urlPath);
		// The cache singleton must exist before any getInstance call; UIController.init runs
		// between initDynamicPurge and authorizeDynamicPurge, so keep this order.
		ContentCache.init(this, urlPath, "");
		ContentCache.getInstance().initDynamicPurge();

		uiController = UIController.init(this, tabs);
		ContentCache.getInstance().authorizeDynamicPurge();

		Intent intent = new Intent(AudioStreamService.ACTION_START);
		// Binding with flags 0 does not create the service, so startService must come first; it
		// also keeps the service alive after unbind.
		this.startService(intent);
		this.bindService(intent, serviceConnection, 0);

		uiController.resumeConfigUpdates();

		tracker = GoogleAnalyticsTracker.getInstance();
		uiController.setTracker(tracker);
		// The 10 is the tracker's dispatch interval in seconds.
		tracker.startNewSession(
				this.getString(R.string.google_analytics_account_id), 10, this);
		tracker.trackPageView("/app_launched");
	}

	/**
	 * On first launch this runs before the delayed build, so the null check skips it.
	 */
	protected void onStart() {
		super.onStart();
		if (uiController != null)
			uiController.resumeUpdates();
	};

	// do not stop streaming when application moves to the background
	protected void onStop() {
		super.onStop();
		// Only controller updates stop here; the service stays bound and running.
		Log.v(TAG, "OnStop");
		if (uiController != null)
			uiController.cancelUpdates();
	};

	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		Log.v(TAG, "OnDestroy");
		if (uiController != null)
			uiController.cancelUpdates();
		if (tracker != null)
			tracker.stopSession();

		try {
			// Purge errors are swallowed so that unbinding still runs.
			ContentCache.getInstance().executeDynamicPurge();
		} catch (Exception e) {
		}
		try {
			// With api still null there is no listener to remove, only the binding.
			if (api != null)
				api.removeOnVolumeChangeListener(volumeChangeListener);
			this.unbindService(serviceConnection);
		} catch (Throwable t) {
			Log.w(TAG, "Failed to unbind from the service", t);
		}
		Log.i(TAG, "Activity destroyed");
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_options, menu);
		Intent prefsIntent = new Intent(getApplicationContext(),
				AudioStreamPreferencesActivity.class);
		MenuItem pref = menu.findItem(R.id.menu_item_preferences);
		// The item carries its target intent, so selecting it only has to start that intent.
		pref.setIntent(prefsIntent);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_preferences:
			startActivity(item.getIntent());
			break;
		case R.id.menu_item_purge:
			ContentCache.getInstance().purgeCache();
			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ones.
		return true;
	}

	/**
	 * Set during the delayed build; onDestroy checks it for null.
	 */
	private GoogleAnalyticsTracker tracker;
}
