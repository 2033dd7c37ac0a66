/*
 * Runs the bridge webapp in an embedded Jetty on a free port and drives it through the REST client
 * that DoorsBridgeManager returns for that URL. The class-level start sets up the server, a
 * temporary local-data folder and the client once, and stop tears them down; every test shares
 * these three statics. The tests cover hierarchy, node, baseline and attribute reads, and
 * attachment downloads that must leave no temp file behind. They also cover file extraction from
 * download responses, module lock and unlock, and async requests polled through their status.
 */
package com.oblavel.doorsbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestFileExtractor;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpResponse;

/**
 * The REST client against the bridge served by an embedded Jetty
 */
public class DoorsBridgeRestClientTest {

	/**
	 * Set once by start and read by every test, so each test relies on start having succeeded.
	 */
	private static Server server;
	private static File localdata;
	private static DoorsBridge client;

	@BeforeClass
	public static void start() throws Exception {
		// apart from the other web context of the tests: its own DXL ports and local data
		localdata = Files.createTempDirectory("doorsbridge-").toFile();
		// The webapp reads its DXL port and data folder from these system properties while it
		// starts.
		System.setProperty("DOORS.port", "5193");
		System.setProperty("DOORS.localdata", localdata.getPath());
		try {
			// Port 0 makes Jetty bind any free port; the real port is read back from the connector
			// below.
			server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// Parent-first class loading lets the webapp use the classes already on the test
			// classpath.
			webapp.setParentLoaderPriority(true);
			// A failing webapp start makes server.start() throw, so the test class fails in setup
			// instead of running against an unavailable context.
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
		} finally {
			// Cleared even when startup fails, so other web contexts started later in the same JVM
			// do not pick up this port or folder.
			System.clearProperty("DOORS.port");
			System.clearProperty("DOORS.localdata");
		}
		// With port 0 the URL needs the port the first connector actually bound.
		String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		client = new DoorsBridgeManager().connect(new RemoteConnection(url, "doorsbridge", "bridge"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// The temp folder is removed after the server stops, so the webapp no longer writes into
		// it.
		FileUtils.deleteQuietly(localdata);
	}

	@Test
	public void hierarchyNodesBaselinesAndAttributes() throws Exception {
		assertTrue(client instanceof DoorsBridgeRestClient);
		assertEquals("Sample Project", client.getProjects(false, false).get("projects").get(0).get("name").asText());
		assertEquals("Sample Folder", client.getHierarchy(false, false).get("projects").get(0).get("name").asText());
		assertEquals(2, client.getChildren("00000002", false, false).get("children").size());
		assertEquals("/Sample Folder/Sample Project/System Requirements", client.getNode("00000010", false, false).get("path").asText());
		assertEquals("Releases", client.getBaselineSets("00000002", false).get("baselineSets").get(0).get("name").asText());
		assertEquals("1.0", client.getBaselineSet("00000002", "Releases", "1", true).get("version").asText());
		assertEquals(8, client.getAttributes("00000010", "1.0", false, null).get("attributes").size());
		JsonNode baselines = client.getBaselines("00000010", false, null);
		// DOORS dates are seconds on the DOORS clock
		long shift = ((DoorsBridgeRestClient) client).getTimeShift();
		// The expected value subtracts the shift the client measured, so the assertion holds for
		// any offset between the DOORS clock and this machine.
		assertEquals(new Date(1710000000000L - shift), client.getDate(baselines.get("baselines").get(0), "Created On"));
	}

	@Test
	public void objectsWithAnAttachmentDownloadedAsATempFile() throws Exception {
		JsonNode objects = client.getObjects("00000010", null, Arrays.asList("text", "attachments"),
				Collections.singletonMap("satisfies", Collections.<String>emptyList()), 2, new Date(1717000000000L), false, null).get("objects");
		// The request must return exactly two objects; the second carries the picture attachment
		// under its file name.
		assertEquals(2, objects.size());
		String path = objects.get(1).get("attachments").get("diagram.png").asText();
		// Counts temp files named like the picture download before fetching it, so the final
		// assertion can show that closing the stream removed its temp file.
		File[] before = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("picture-T3"));
		byte[] png;
		try (InputStream in = client.getAttachment(path)) {
			png = IOUtils.toByteArray(in);
		}
		JsonNode database = new ObjectMapper().readTree(new File("stubs/doors/database.json"));
		// The downloaded bytes must equal the base64 "png" value found under "picture" in the stub
		// data file.
		assertArrayEquals(Base64.getDecoder().decode(database.findValue("picture").get("png").asText()), png);
		assertEquals(before.length, new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("picture-T3")).length);
	}

	@Test
	public void downloadsOfShortOrMissingNames() throws Exception {
		// The file name comes from Content-Disposition; even the short name "12.png" must yield a
		// file whose name starts with "12" and ends with ".png".
		File file = new RestFileExtractor().extractData(download("attachment; filename=\"12.png\""));
		// DeleteOnClose makes closing the stream delete the file, which the assertion after the
		// block checks.
		try (InputStream in = new AutoClosingInputStream(file).setOnClose(AutoClosingInputStream.DeleteOnClose)) {
			assertTrue(file.getName().startsWith("12") && file.getName().endsWith(".png"));
			assertArrayEquals(new byte[] { 0, 1 }, IOUtils.toByteArray(in));
		}
		assertFalse(file.exists());
		File folder = Files.createTempDirectory("download-").toFile();
		try {
			// Without a Content-Disposition header the data lands in a file named "download"
			// inside the given folder.
			assertEquals(new File(folder, "download"), new RestFileExtractor(folder).extractData(download(null)));
		} finally {
			FileUtils.deleteQuietly(folder);
		}
		// a zero byte, read while the wrapped stream has nothing more at hand, is data
		try (InputStream in = new AutoClosingInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { 0 }), new ByteArrayInputStream(new byte[] { 1 })))) {
			assertEquals(0, in.read());
			assertEquals(1, in.read());
			// Both source streams are read through before -1, so the wrapper does not stop when
			// the first one runs out.
			assertEquals(-1, in.read());
		}
	}

	/**
	 * Builds a two-byte OK response, adding Content-Disposition only for a non-null value, so the
	 * extractor can be tested without a server.
	 */
	static MockClientHttpResponse download(String disposition) {
		MockClientHttpResponse response = new MockClientHttpResponse(new byte[] { 0, 1 }, HttpStatus.OK);
		if (disposition != null) {
			response.getHeaders().set(HttpHeaders.CONTENT_DISPOSITION, disposition);
		}
		return response;
	}

	@Test
	public void lockUnlockAndAsyncRequests() throws Exception {
		try {
			// A single blank as link URL together with item ids is rejected with
			// IllegalArgumentException.
			client.lockModule("00000010", null, null, null, " ", Arrays.asList(1), false, null);
			fail("item ids without a link URL");
		} catch (IllegalArgumentException expected) {
		}
		JsonNode locked = client.lockModule("00000010", Arrays.asList("text"), null, null, "http://cb/issue/", Arrays.asList(0, 42), false, null);
		// The second object's lock records 42, the second item id given.
		assertEquals(42, locked.get("objects").get(1).get("lock").get("item").asInt());
		// Releases the lock taken above so the module is free again.
		client.unlockModule("00000010");
		try {
			// A callback cannot be passed over HTTP, so an async call with one throws
			// UnsupportedOperationException.
			client.getBaselines("00000010", true, result -> { });
			fail("no callbacks over HTTP");
		} catch (UnsupportedOperationException expected) {
		}
		// Without a callback the async call returns only a request id, polled every 50 ms until
		// its status is no longer "running".
		String request = client.getBaselines("00000010", true, null).get("request").asText();
		JsonNode status;
		do {
			Thread.sleep(50);
			status = client.getRequestStatus(request);
		} while ("running".equals(status.get("status").asText()));
		assertEquals("finished", status.get("status").asText());
		assertFalse(status.get("baselines").isEmpty());
	}
}
