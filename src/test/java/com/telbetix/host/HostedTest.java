package com.telbetix.host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A test that serves its own copy of the sample station, which it may change, through ClientHost.
 */
public abstract class HostedTest {
	/** The views of the sample station's first tab, in Z-Index order. */
	public static final int HEADER = 1, SONG = 3, COVER = 4, BUY = 5, AAC = 7, MP3 = 8, VOLUME = 9;
	/** The colours of a stream button's stopped and playing images. */
	public static final int PLAY = 0x2e7d32, STOP = 0xc62828;
	/** How the content cache names the station's files that it keeps. */
	public static final String CACHED = "127.0.0.1:18080_-_demo_-_android-480x800_-_";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	public File station;
	public ClientHost host;
	/** The sample station's folder on the content server, and its two streams. */
	public String url, aac, mp3;

	@Before
	public void startHost() throws Exception {
		station = ClientHost.copyOfStation(folder.newFolder("station"));
		host = new ClientHost(station);
		url = host.contentUrl;
		aac = url + "stream.aac";
		mp3 = url + "stream.mp3";
	}

	@After
	public void closeHost() {
		host.close();
	}

	/** A file of the station as the content server serves it. */
	public File file(String name) {
		return new File(station, ClientHost.STATION_PATH + name);
	}

	public String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	/** Replaces text in a file of the station. */
	public void edit(String name, String from, String to) throws Exception {
		Files.write(file(name).toPath(), read(name).replace(from, to).getBytes("UTF-8"));
	}
}
