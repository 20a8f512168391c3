/*
 * Shows the splash layout and a loading dialog, picks a resolution from the display size, and half
 * a second later builds the tabbed UI. The build joins a content URL with that resolution, sets up
 * the content cache and the UI controller, starts and binds the streaming service, and opens an
 * analytics session. Once the build has run, a random banner image from externally fetched XML
 * replaces the splash, and a tap dismisses it. The service connection passes the remote API and
 * volume callbacks to the controller, and lifecycle callbacks pause, resume and tear down as in
 * onDestroy.
 */
package com.telbetix.clients.antenazg;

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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telbetix.AudioStreamApi;
import com.telbetix.AudioStreamService;
import com.telbetix.ContentCache;
import com.telbetix.UIController;
import com.telbetix.VolumeChangeListener;

import java.util.Random;

public class AudioStreamActivity extends Activity {
	private final static String TAG = AudioStreamActivity.class.getSimpleName();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(TAG, "Service connection established: " + className);
			api = AudioStreamApi.Stub.asInterface(binder);
			// uiController is assigned before bindService, so it is set when this fires.
			uiController.setApi(api);
			try {
				// A RemoteException only loses volume callbacks; it is logged.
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
	 * A binder stub the service calls; each slider position is handed on to the controller.
	 */
	private VolumeChangeListener.Stub volumeChangeListener = new VolumeChangeListener.Stub() {

		@Override
		public void onVolumeChange(float sliderPos) throws RemoteException {
			uiController.onVolumeChanged(sliderPos);
		}
	};
	/**
	 * Null until connection; onDestroy then only unbinds.
	 */
	private AudioStreamApi api;
	private UIController uiController;
	/** Runs the delayed build, which onDestroy takes off if it has not run yet. */
	private Handler handler = new Handler();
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
		// Undimmed and placed at the bottom so the splash stays visible.
		pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		pd.getWindow().setGravity(Gravity.BOTTOM);
		pd.getWindow().getAttributes().verticalMargin = 0.1f;
		// The checks run in ascending order and the last match wins: 540x960 passes only the first
		// and gives 480x800, 800x1280 gives 800x1280, and 720x1184 stays at 480x800. A landscape
		// 800x480 display fails all three and keeps 320x480.
		int deviceWidth = pd.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		int deviceHeight = pd.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		int xResolution = 320, yResolution = 480;
		if ((deviceWidth >= 480) && (deviceHeight >= 750)) {
			xResolution = 480;
			yResolution = 800;
		}
		if ((deviceWidth >= 720) && (deviceHeight >= 1200)) {
			xResolution = 720;
			yResolution = 1280;
		}
		if ((deviceWidth >= 800) && (deviceHeight >= 1200)) {
			xResolution = 800;
			yResolution = 1280;
		}
		// Used both as the URL's device segment and as the cache's third init argument.
		final String deviceResolution = xResolution + "x" + yResolution;
		pd.show();
		// The Handler belongs to the main thread; after 500 ms the UI is built, then the banner
		// step runs even if the build failed.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					generateContents(deviceResolution);
					pd.dismiss();
				} catch (Exception e) {
					pd.dismiss();
					// String.valueOf turns a null message into "null".
					Log.e(TAG, String.valueOf(e.getMessage()));
					Toast.makeText(AudioStreamActivity.this,
							"Could not generate the UI",
							1000).show();
				}
				try {
					// Depends on both singletons from generateContents; if the build failed early,
					// the exception lands in the catch below and the splash is hidden.
					ContentCache cc = ContentCache.getInstance();
					UIController uic = UIController.getInstance();
					String xSplashXML = cc
							.fetchExternalXML(uic.appContainer.SplashBannerXML);
					String[] imagePaths = cc
							.getXPaths(
									uic.appContainer.SplashBannerImagesXPath,
									xSplashXML);
					// With three paths nextInt picks index 0 to 2; an empty array makes nextInt
					// throw, which hides the splash.
					Random r = new Random();
					String imagePath = imagePaths[r.nextInt(imagePaths.length)];
					Drawable drawable = cc.getDrawable(imagePath);
					ImageView splashImage = (ImageView) findViewById(R.id.splashsimage);
					splashImage.setImageDrawable(drawable);
					// The banner stays until tapped.
					splashImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							findViewById(R.id.splashsimage).setVisibility(
									View.GONE);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "exception: " + e.getMessage());
					// Any failure hides the splash so it does not cover the tabs.
					findViewById(R.id.splashsimage).setVisibility(View.GONE);
				}
			}
		}, 500);
	}

	// populate all tabs and UI elements
	public void generateContents(String deviceResolution) throws Exception {
		TabHost tabs = ((TabHost) findViewById(R.id.tabhost));
		// setup() is needed before tabs can be added to a TabHost taken from a layout.
		tabs.setup();

		// check which username is defined
		String username = this.getString(R.string.path_username); // current
																	// XML
																	// username
		String device = "android-" + deviceResolution;// current device
		// username comes only from resources, and device is never empty because of its prefix, so
		// the segment is always added: path_URL + "/" + username + "/android-480x800/".
		String urlPath = this.getString(R.string.path_URL) + "/" + username
				+ "/";
		if (!TextUtils.isEmpty(device)) {
			urlPath += device + "/";
		}

		Log.v(TAG, "URL Path: " + urlPath);
		// The cache singleton must exist before any getInstance call; keep UIController.init
		// between initDynamicPurge and authorizeDynamicPurge.
		ContentCache.init(this, urlPath, deviceResolution);
		ContentCache.getInstance().initDynamicPurge();

		uiController = UIController.init(this, tabs);
		ContentCache.getInstance().authorizeDynamicPurge();

		Intent intent = new Intent(AudioStreamService.ACTION_START);
		// Binding with flags 0 does not create the service, so startService must come first.
		this.startService(intent);
		this.bindService(intent, serviceConnection, 0);

		uiController.resumeConfigUpdates();

		tracker = GoogleAnalyticsTracker.getInstance();
		uiController.setTracker(tracker);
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
		// Only controller updates stop; the service is left bound.
		if (uiController != null)
			uiController.cancelUpdates();
	};

	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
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
			// With a null api there is no listener to remove, only the binding.
			if (api != null)
				api.removeOnVolumeChangeListener(volumeChangeListener);
			this.unbindService(serviceConnection);
		} catch (Throwable t) {
			Log.w(TAG, "Failed to unbind from the service", t);
		}
		Log.i(TAG, "Activity destroyed");
	};
}
