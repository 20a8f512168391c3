package com.telbetix.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A test that serves its own copy of the sample station, which it may change, through ClientHost.
 */
public abstract class HostedTest {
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

	/** Replaces text in a file of the station. */
	public void edit(String name, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
		Files.write(file(name).toPath(), text.replace(from, to).getBytes("UTF-8"));
	}
}
