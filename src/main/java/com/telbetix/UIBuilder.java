package com.telbetix;

import android.os.Handler;

import com.telbetix.components.AppContainer;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for periodically fetching and parsing App.plist file, to extract AppContainer object.
 *
 */
public class UIBuilder {

	/**	For easier log tag management */
	private static final String TAG = UIBuilder.class.getSimpleName();
	
	/** The handler to execute the refresh and update components runnables */
	private Handler handler;
	
	/** Shows if the refresh timer is activated */
	private boolean updatesActive = false;
	
	/** Changed by each resume and cancel, so that a worker running for an older refresh chain
	 * schedules no further refresh */
	private int refreshChain = 0;
	
	/** Reference for the app container object */
	private AppContainer appContainer;

	public UIBuilder(){
		handler = new Handler();
	}
	
	/**
	 * Starts config updates, if the update interval in more than 0.
	 */
	public synchronized void resumeUpdates(){
		updatesActive = true;
		// Start config updates; there are none before a config has been read
		if (appContainer != null && appContainer.RefreshIntervalSeconds > 0) {
			refreshChain++;
			handler.removeCallbacks(refreshConfig);
			handler.removeCallbacks(updateComponents);
			// Removing both runnables first keeps one refresh chain alive when resume is called
			// repeatedly. The first refresh fires after half the interval plus one second, e.g. 30
			// s gives (15+1)*1000 = 16000 ms.
			handler.postDelayed(refreshConfig, (appContainer.RefreshIntervalSeconds/2+1)*1000);
		}
	}
	
	/**
	 * Stops config updates.
	 */
	public synchronized void cancelUpdates(){
		updatesActive = false;
		refreshChain++;
		handler.removeCallbacks(refreshConfig);
		handler.removeCallbacks(updateComponents);
	}
	
	/**
	 * This function fetches the Radio Gogo configuration through the ContentCache,
	 * parses the configuration and builds AppContainer object (internal representation of the App.plist).
	 * All components used in the generated application will be created inside app container object.
	 * If the refresh interval is > 0, a timed task is started to refresh the XML from server.
	 * @return the app container object that was built, or null if no configuration is available
	 * @throws Exception if any parsing or I/O error occurs
	 */
	public AppContainer generateComponents() throws Exception {
		PListParser parser = new PListParser();		
		ContentCache cc = ContentCache.getInstance();
		// Called with true before reading the config; the flag's meaning lives in ContentCache and
		// is not decided here.
		cc.isModifiedConfig(true);
		if (cc.getConfig() == null)
			return null;
		// Reads the config from the cache a second time rather than reusing the value checked for
		// null just above.
		Map<String, Object> result = parser .parse( ContentCache.getInstance().getConfig());
		AppContainer appContainer = new AppContainer();
		if (result != null)
			appContainer.parse(result);
		// Stored before the timer is posted, because refreshConfig and resumeUpdates read this
		// field.
		this.appContainer = appContainer;
		if (appContainer.RefreshIntervalSeconds > 0)
			handler.postDelayed(refreshConfig, appContainer.RefreshIntervalSeconds*1000);
		return appContainer;
	}
	
	/**
	 * Checks in a background thread whether the config XML has been modified.
	 * If so, "updateComponents" is posted on the UI thread.
	 * If updates are active and the refresh interval is > 0, the task is posted for further updates.
	 */
	private Runnable refreshConfig = new Runnable() {
		public void run() {
			// The modification check runs off the UI thread; only the resulting UI work is posted
			// back through the handler.
			Thread t = new Thread(new Runnable() {
				final int chain = refreshChain;
				
				@Override
				public void run() {
					if (ContentCache.getInstance().isModifiedConfig(false))
						handler.post(updateComponents);
					// The next refresh is scheduled only while updates are active and no later
					// cancel or resume has replaced this chain.
					synchronized (UIBuilder.this) {
						if (updatesActive && chain == refreshChain)
							if (appContainer.RefreshIntervalSeconds > 0 )
								handler.postDelayed(refreshConfig, appContainer.RefreshIntervalSeconds*1000);
					}
				}
			});
			t.start();
		}
	};
	
	/**
	 * Runs {@link #updateComponents()} on the UI thread.
	 */
	private Runnable updateComponents = new Runnable() {
		public void run() {
			updateComponents();
		}
	};
	
	/**
	 * Parses the current config XML.
	 * If the major version of the new XML equals the current one and the minor version differs,
	 * the config is parsed completely and the new minor version is stored in the current app container.
	 */
	private void updateComponents(){
		PListParser parser = new PListParser();		
		try {
			Map<String, Object> result = parser
					.parse(ContentCache.getInstance().getConfig());
			AppContainer appContainer = new AppContainer();
			if (result != null) {				
				// Only the app properties are parsed first, so the version check costs less than a
				// full parse.
				appContainer.parseAppProps(result);
				// A full parse happens only when the major version matches and the minor version
				// differs; a changed major version is ignored here.
				if (appContainer.MajorVersion == this.appContainer.MajorVersion  
					&& appContainer.MinorVersion != this.appContainer.MinorVersion) {
					appContainer.parse(result);
					// Only the minor version is copied into the kept container, so the next
					// identical config is not parsed again.
					this.appContainer.MinorVersion = appContainer.MinorVersion;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Triggers the UI building process. Creation of UI is not done inside this object,
	 * but in the {@code UIController} object.
	 * @param uiController reference to the UI controller object
	 */
	public void generateUI(UIController uiController) {
		if (appContainer != null) {
			// Nothing is built when generateComponents returned null for a missing config.
			uiController.addTabs(appContainer.tabs);		
		}
	}
	
}
