package com.telbetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.telbetix.AudioStreamApi;
import com.telbetix.AudioStreamService;
import com.telbetix.clients.antenazg.R;
import com.telbetix.contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the device's part for a client under Robolectric, no more: serves a station folder through
 * the content server in stubs/ at the address of path_URL, creates AudioStreamService and hands
 * bindService its binder, gives MediaPlayer media info for any data source, then starts the client
 * and runs the main looper past its 500 ms start.
 */
public class ClientHost {
	/** The sample station that the content server serves. */
	public static final File STATION = new File("stubs/content");
	/** Where the sample station keeps its files for a 480x800 screen. */
	public static final String STATION_PATH = "demo/android-480x800/";

	public final Application app = RuntimeEnvironment.getApplication();
	public final String contentUrl;
	public ServiceController<AudioStreamService> service;
	public ActivityController<? extends Activity> client;
	private final ContentServer server;

	public ClientHost(File root) throws IOException {
		Uri pathUrl = Uri.parse(app.getString(R.string.path_URL));
		contentUrl = pathUrl + "/" + STATION_PATH;
		server = new ContentServer(root, pathUrl.getHost(), pathUrl.getPort());
	}

	/** Copies the sample station into the folder, for a test that changes its files. */
	public static File copyOfStation(File folder) throws IOException {
		Path from = STATION.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = folder.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(to);
				else
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return folder;
	}

	/** Starts the client; the service, created for the first client, serves the later ones too. */
	public <T extends Activity> T start(Class<T> clientClass) {
		if (service == null) {
			service = Robolectric.buildService(AudioStreamService.class).create();
			Intent intent = new Intent(AudioStreamService.ACTION_START);
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, AudioStreamService.class), service.get().onBind(intent));
		}
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ActivityController<T> controller = Robolectric.buildActivity(clientClass).setup();
		client = controller;
		idle(600);
		return controller.get();
	}

	public AudioStreamApi api() {
		return AudioStreamApi.Stub.asInterface(service.get().onBind(null));
	}

	/** Runs the main looper over the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets other threads do their part, then runs the main looper over the given time. */
	public static void settle(long millis) throws InterruptedException {
		Thread.sleep(300);
		idle(millis);
	}

	/** Runs the main looper until the condition holds, while other threads do their part. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle(10);
			if (condition.call())
				return true;
		}
		return false;
	}

	public TabHost tabHost() {
		return (TabHost) client.get().findViewById(R.id.tabhost);
	}

	/** Taps the tab's button. */
	public void showTab(int tab) {
		tabHost().getTabWidget().getChildTabViewAt(tab).performClick();
	}

	/** The i-th view of the shown tab, in Z-Index order. */
	public View view(int i) {
		return ((ViewGroup) tabHost().getCurrentView()).getChildAt(i);
	}

	/** The colour at the top left of a drawable's bitmap, which tells the sample's images apart. */
	public static int colorOf(Drawable drawable) {
		return ((BitmapDrawable) drawable.getCurrent()).getBitmap().getPixel(1, 1) & 0xffffff;
	}

	public static int colorOf(View imageView) {
		return colorOf(((ImageView) imageView).getDrawable());
	}

	public void close() {
		if (service != null)
			service.destroy();
		server.stop();
	}
}
