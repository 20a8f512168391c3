package com.telbetix;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telbetix.components.AppContainer;
import com.telbetix.components.Image;
import com.telbetix.components.StreamButtonImage;
import com.telbetix.components.Tab;
import com.telbetix.components.VolumeController;
import com.telbetix.components.XListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements {@link OnUserActionListener} for UI controlling.
 * It holds references to the elements which play a role in UI control and interaction.
 * <p>Implements singleton pattern, so that there is only one {@code UIController} object during application lifespan.
 * Use {@code init} static method to create the controller.</p>
 *
 */
public class UIController implements OnUserActionListener {

	/** For easier logging */
	private static final String TAG = UIController.class.getSimpleName();
	
	/** Reference to the activity script we are running in */
	private Activity activity;
	
	/** Reference to the current application context, so that we can make toasts and
	 * retrieve resources */
	private Context context;
	
	/** Holds the list of all created tabs in the application */
	private List<Tab> tabs;
	
	/** Holds the list of all created stream buttons in the application */
	private List<StreamButtonImage> streamButtons;
	
	/** Holds the list of all created stream headers in the application */
	private List<Image> streamHeaders;
	
	/** Holds the list of all registered listeners for X updates */
	private List<XListener> xUpdatelisteners;
	
	/** Holds the list of all components that need to be updated from time to time */
	private Map<String, UpdatableComponent> updatableComponents;

	/** Reference to the tab host, used to display view for each tab and track
	 * tab listener */
	private TabHost tabHost;
	
	/** The app container generated from the configuration */
	public AppContainer appContainer;
	
	/** The reference to the currently used stream API object */
	private AudioStreamApi api;
	
	/** UI handler that runs async code when planned by another thread */
	private Handler handler;

	/** Remembers currently created tab, so that the parent tab can be passed to each child component */
	private Tab tabBeingCreated;
	
	/** Currently simultaneously available singleton instance of this class */
	private static UIController singleton;
	
	/** Currently simultaneously available singleton instance of the UI builder */
	private static UIBuilder uiBuilder;
	
	/** Reference to the tracker object */
	private GoogleAnalyticsTracker tracker;
	
	/** The url of the XML describing the current stream (empty if no current XML) */
	private String currentSongXmlUrl = null;
	
	/** Envisaged amount of second between two XML refreshes */
	private int currentSongXmlRefreshSeconds = 15;

	/** Shows whether any stream is being played */
	private boolean streamPlaying = false;
	
	/**
	 * Refreshes the current stream XML, and sends update events to all components that
	 * implement {@link XListener} interface.
	 */
	private Runnable refreshCurrentSongXml = new Runnable() {
		public void run() {
			Thread t = new Thread(new Runnable() {
				final int chain = songXmlChain;
				
				@Override
				public void run() {
					// The returned flag is ignored; listeners are updated on every tick while a
					// stream with a song XML URL plays.
					ContentCache.getInstance().isModifiedCurrentSongXML(currentSongXmlUrl);
					if (streamPlaying && !TextUtils.isEmpty(currentSongXmlUrl))
						handler.post(updateListeners);
					// The next tick is scheduled only while updates are active and no later
					// start, stop, resume or cancel has replaced this chain.
					synchronized (UIController.this) {
						if (updatesActive && chain == songXmlChain)
							if (currentSongXmlRefreshSeconds > 0 )
								handler.postDelayed(refreshCurrentSongXml, currentSongXmlRefreshSeconds*1000);
					}
				}
			});
			t.start();
		}
	};
	
	/**
	 * Notifies all registered {@link XListener} objects that their source was updated.
	 */
	private Runnable updateListeners = new Runnable() {
		public void run() {
			for (XListener l : xUpdatelisteners)
				l.onSourceUpdated();
		}
	};
	
	private boolean updatesActive = false;	
	
	/** Changed wherever the song XML ticks are removed, so that a worker running for an older
	 * chain schedules no further tick */
	private int songXmlChain = 0;
	
	/**
	 * Resumes config updates.
	 */
	public void resumeConfigUpdates(){		
		uiBuilder.resumeUpdates();
	}
	
	/**
	 * Resumes config updates and starts current song XML updates, if the refresh interval is more than 0.
	 */
	public synchronized void resumeUpdates(){
		resumeConfigUpdates();
		// The shown tab's parts go on where cancelUpdates stopped them.
		if (!tabs.isEmpty())
			tabs.get(tabHost.getCurrentTab()).onActivated();
		
		// The guard keeps a second call from starting a second parallel song XML polling chain.
		if (!updatesActive) {
			updatesActive = true;
			// Start current song XML updates
			if (currentSongXmlRefreshSeconds > 0) {
				// Removing pending runnables before posting leaves exactly one polling chain on
				// the handler.
				songXmlChain++;
				handler.removeCallbacks(refreshCurrentSongXml);
				handler.removeCallbacks(updateListeners);
				handler.post(refreshCurrentSongXml);
			}
		}
	}
	
	/**
	 * Stops current song XML and config updates.
	 */
	public synchronized void cancelUpdates(){
		updatesActive = false;
		songXmlChain++;
		handler.removeCallbacks(refreshCurrentSongXml);
		handler.removeCallbacks(updateListeners);
		uiBuilder.cancelUpdates();
		// Every tab's image loops and page refreshes stop with the screen.
		for (Tab tab : tabs)
			tab.onDeactivated();
	}

	private UIController(Activity activity, TabHost tabHost) {
		this.activity = activity;
		this.context = activity;
		this.tabHost = tabHost;
		this.handler = new Handler();
		tabs = new ArrayList<Tab>();
		streamButtons = new ArrayList<StreamButtonImage>();
		streamHeaders = new ArrayList<Image>();
		xUpdatelisteners = new ArrayList<XListener>();
		updatableComponents = new HashMap<String, UpdatableComponent>();
		volumeControllers = new ArrayList<VolumeController>();
	}
	
	/**
	 * Initializes the singleton instance of this class. 
	 * Creates the UIBuilder, which generates the AppContainer and triggers the UI building process.
	 * UI building process is triggered at the end of this class creation.
	 * @param activity the activity object from which the function is called
	 * @param tabHost the tabHost of our dynamic application
	 * @throws Exception if any parsing or I/O error occurs
	 */
	public static UIController init(Activity activity, TabHost tabHost) throws Exception {
		// Calling init again replaces both the singleton and the builder without cancelling the
		// handlers of the old ones.
		singleton = new UIController(activity, tabHost);
		uiBuilder = new UIBuilder();
		// May be null when no config is cached; setApi and generateUI both check for that.
		singleton.appContainer = uiBuilder.generateComponents();
		uiBuilder.generateUI(singleton);
		return singleton;
	}
	
	public static UIController getInstance() {
		return singleton;
	}
	
	/**
	 * Returns the reference to the activity object
	 * @return the activity object associated with this class
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Returns the reference to the current application context
	 * @return the actual application context
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * Adds an active listener to the currently created tab
	 * @param l {@link OnActiveListener} to add
	 */
	public void addOnActiveListener(OnActiveListener l) {
		if (tabBeingCreated != null)
			tabBeingCreated.onActiveListeners.add(l);
	}
	
	/**
	 * Sets the reference to the current stream API object, used for starting and stopping streams.
	 * <p>If the API is set, the currently playign stream is checked, and if playing, the corresponding
	 * callbacks are called.</p>
	 * @param api the reference to the current stream API object
	 */
	public void setApi(AudioStreamApi api) {
		this.api = api;
		// Passing true here shows the no-network toast as a side effect.
		if (api != null && isNetworkAvailable(true)) {
			try {
				String playingStreamUrl = api.getPlayingStream();
				// A stream already playing in the service takes precedence over the configured
				// autostart stream.
				if (playingStreamUrl != null) {
					StreamButtonImage stream = getStream(playingStreamUrl);
					if (stream != null)
						initStreamPlayingState(stream);
				} else if (appContainer != null) {
					StreamButtonImage stream = getStream(appContainer.AutostartStream);
					if (stream != null) 
						onStartStream(stream);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Remote exception occured when checking the curent playing stream");
			}
		}
	}
	
	/**
	 * Used to find the provided stream button in the list of existing ones.
	 * @param streamUrl url of the stream button to find
	 * @return the matching stream button, or null if not found
	 */
	private StreamButtonImage getStream(String streamUrl) {
		// Returns null for a null or empty URL, so an unset AutostartStream never matches a
		// button.
		if (!TextUtils.isEmpty(streamUrl)) {
			for (StreamButtonImage streamButton: streamButtons)
				if (streamButton.StreamOptions.Stream.equals(streamUrl))
					return streamButton;
		}
		return null;
	}
	
	/**
	 * Sets the reference to the current tracker object used for analytics
	 * @param tracker the reference to the current tracker 
	 */
	public void setTracker(GoogleAnalyticsTracker tracker) {
		this.tracker = tracker;
	}
	
	/**
	 * Returns the reference to the current tracker
	 * @return the reference to the current tracker
	 */
	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	/**
	 * Builds the tab hosts taking into account the relative widths of tabs.<br/>
	 * <em>Currently applied rule is that all tab have the same width.</em>
	 * @param tabs list of tabs to add
	 */
	public void addTabs(List<Tab> tabs) {
		// The list passed in replaces the one created in the constructor and is used by every tab
		// click handler.
		this.tabs = tabs;
		
		int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Integer division; for example 480 px over 3 tabs gives 160 px each. An empty list throws
		// an arithmetic exception here.
		int tabWidth = displayWidth/tabs.size();
		int leftSpace = displayWidth;
		
		for(final Tab tab: tabs) {
			// Min against the remaining width keeps the last button from exceeding the display.
			int width = Math.min(tabWidth, leftSpace);
			addTab(tab, width);
			// Subtracting tabWidth rather than width lets leftSpace go negative without affecting
			// earlier tabs.
			leftSpace -= tabWidth;
		}

		TabWidget tabWidget = tabHost.getTabWidget();
		// Tab widget children follow the order in which addTab added them, so index i matches
		// tabs.get(i).
		for(int i=0; i < tabWidget.getChildCount(); i++) {
			final int tabIndex = i;
			View tab = tabWidget.getChildAt(tabIndex);
			
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The previous tab is deactivated before switching, so activation callbacks
					// never overlap.
					tabs.get(tabHost.getCurrentTab()).onDeactivated();
					tabHost.setCurrentTab(tabIndex);
					final Tab clickedTab = tabs.get(tabIndex);
					clickedTab.onActivated();
					if (tracker != null) {
						Log.v("GATracker","Sent event: app_tab_click, tab_show, " + clickedTab.Key);
						tracker.trackEvent("app_tab_click", "tab_show", clickedTab.Key, -1);
					}
				}
			});
		}
		// The first tab is selected and activated explicitly because no click listener runs for
		// the initial selection.
		tabHost.setCurrentTab(0);
		tabs.get(0).onActivated();
	}
	
	/**
	 * Adds a single tab to the tab host, creating associated view and button (when necessary)
	 * @param tab the tab to add
	 * @param width the width of the tab button
	 */
	public void addTab(final Tab tab, int width){
		// Set only while createView runs, so addOnActiveListener calls made during view creation
		// attach to this tab.
		tabBeingCreated = tab;
		final View view = tab.createView(this);
		tabBeingCreated = null;
		final TabHost.TabSpec spec = tabHost.newTabSpec("Tab-" + tab.Title);
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return view;
			}
		});
		final View tabButton = tab.getTabButton(this);
		if (tabButton != null) {
			// The button height is fixed at 80; only the width varies per tab.
			tabButton.setLayoutParams(new ViewGroup.LayoutParams(width, 80));
			spec.setIndicator(tabButton);
		}
		else
			spec.setIndicator(null, tab.getTabIcon());
		
		tabHost.addTab(spec);
	}

	
	/**
	 * Toast object to use for displaying no network message
	 */
	private Toast noNetworkToast = null;
	
	/**
	 * Checks if any network is available. If not and the flag warnUser is set, displays
	 * a toast to warn.
	 * @param warnUser if set, a toast is displayed in case no connection
	 * @return {@code true} if there is an active network connection, {@code false} otherwise
	 */
	private boolean isNetworkAvailable(boolean warnUser) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Any previous toast is cancelled on every check, so warnings do not stack.
		if (noNetworkToast != null) {
			noNetworkToast.cancel();
			noNetworkToast = null;
		}
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else {
			if (warnUser) {
				noNetworkToast = Toast.makeText(context, "No network connection", Toast.LENGTH_LONG);
				noNetworkToast.show();
			}
			return false;
		}
	}
	
	/**
	 * Sets the matching stream buttons to "playing" state, sets the icons of all stream headers
	 * and starts refreshing the current song XML of the provided stream.
	 * @param stream the reference to the currently started stream 
	 */
	private synchronized void initStreamPlayingState(StreamButtonImage stream) {
		streamPlaying = true;
		for (StreamButtonImage streamButton: streamButtons) {
			// Every button with the same stream URL enters playing state, not just the button that
			// was pressed.
			if (stream.StreamOptions.Stream.equals(streamButton.StreamOptions.Stream))
				streamButton.toPlayingState();
		}
		for(Image streamHeaderImage: streamHeaders)
			streamHeaderImage.setDrawable(stream.imageHeader);
		// Listeners get onStreamStopped before the new URL is set, clearing data from the previous
		// stream.
		for (XListener l : xUpdatelisteners)
			l.onStreamStopped();
		currentSongXmlUrl = stream.StreamOptions.CurrentSongXML;
		currentSongXmlRefreshSeconds = stream.StreamOptions.CurrentSongRefreshSeconds;
		// Setting updatesActive here lets the polling chain keep running even if resumeUpdates was
		// never called.
		updatesActive = true;
		songXmlChain++;
		handler.removeCallbacks(refreshCurrentSongXml);
		handler.post(refreshCurrentSongXml);
	}

	/**
	 * Called on the main thread when a user wants to start a stream or when
	 * the stream is started in the very beginning of the application start. 
	 * @param stream the stream to play
	 */
	@Override
	public void onStartStream(StreamButtonImage stream) {
		try {
			// With no API or no network the UI is reset to stopped rather than left half started.
			if (api != null && isNetworkAvailable(true)) {
				api.startStream(stream.StreamOptions.Stream, stream.StreamOptions.StreamType);
				initStreamPlayingState(stream);
			} else
				onStopStream();

		} catch (RemoteException e) {
			Log.e(TAG, "Could not start streaming", e);
		}
	}

	
	/**
	 * Called on the main thread when a user wants to stop the stream. 
	 */
	@Override
	public synchronized void onStopStream() {
		try {
			// Flags are cleared and the polling runnable removed before touching the API, so the
			// UI is stopped even if stopStream throws.
			streamPlaying = false;
			currentSongXmlUrl = null;
			songXmlChain++;
			handler.removeCallbacks(refreshCurrentSongXml);
			for (StreamButtonImage streamButton: streamButtons)
				streamButton.toStoppedState();
			for(Image streamHeaderImage: streamHeaders)
				streamHeaderImage.resetDrawable();
			for (XListener l : xUpdatelisteners)
				l.onStreamStopped();
			if (api != null)
				api.stopStream();
		} catch (RemoteException e) {
			Log.e(TAG, "Could not stop streaming", e);
		}
	}
	
	
	/**
	 * Registers the created stream button, so that we can tell them when a stream is started and stopped
	 * @param streamButton stream button to register
	 */
	public void addStreamButton(StreamButtonImage streamButton) {
		streamButtons.add(streamButton);
	}
	
	/**
	 * Registers the created stream header image, so that we can tell them 
	 * 	when a stream is started and the icon should be changed.
	 * @param streamHeaderImage {@link Image} to add to the list of components which will be updated
	 */
	public void addStreamHeader(Image streamHeaderImage) {
		streamHeaders.add(streamHeaderImage);
	}
	
	/**
	 * Registers the created listener for X updates.
	 * @param listener {@link XListener} to add to the list of components which will be updated
	 */
	public void addXListener(XListener listener) {
		xUpdatelisteners.add(listener);
	}
	
	/**
	 * Registers the provided updatable component under its component id.
	 * @param updatableComponent component to add to the map of components to refresh
	 */
	public void addUpdatableComponent(UpdatableComponent updatableComponent){
		// A second component with the same id replaces the first in the map.
		updatableComponents.put(updatableComponent.getComponentId(), updatableComponent);
	}
	
	/**
	 * Retrieves the updatable component using the component id of the provided component.
	 * @param updatableComponent component for which the component id should be searched
	 * @return the retrieved component or null, if not found
	 */
	public UpdatableComponent getUpdatableComponent(UpdatableComponent updatableComponent){
		return updatableComponents.get(updatableComponent.getComponentId());
	}
	
	/**
	 * List used to remember all created {@link VolumeController} sliders
	 */
	private List<VolumeController> volumeControllers;
	
	
	/**
	 * Passes the volume value to the API    
	 */
	@Override
	public void onVolumeChangedByUser(float volume) {
		try {
			if (api != null) 
				api.setVolume(volume);
		} catch (RemoteException re) {
			Log.e(TAG, "Could not notify the remote service", re);
		}
	}
	
	/**
	 * Adds the provider volume controller to the list. This is used for updating them in case the 
	 * volume changes.
	 * @param volumeController volume controller to register
	 */
	public void addVolumeController(VolumeController volumeController){
		volumeControllers.add(volumeController);
	}
	
	/**
	 * Updates all created volume controllers with the new volume value.
	 * @param volume the current volume value
	 */
	public void onVolumeChanged(final float volume) {
		// Posted to the handler so the controllers are updated on the thread that created this
		// controller; callers may be on another thread.
		handler.post(new Runnable() {
			public void run() {
				try {
					for (VolumeController volumeController: volumeControllers) 
						volumeController.setVolume(volume);
				} catch (Throwable t) {
					Log.e(TAG, "Error while updating the volume controls", t);
				}
			}
		});
	}										
}
