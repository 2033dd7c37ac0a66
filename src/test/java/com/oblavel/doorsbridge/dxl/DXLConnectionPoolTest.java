/*
 * Exercises a pool of DXL server processes built on a configured connection factory. A process is
 * borrowed per login key and answers commands over its own port. It is reused when returned,
 * replaced once it has died, and ended when the pool closes. setUp gives each test a new temporary
 * local data folder and pool, and tearDown closes the pool and deletes the folder. Further tests
 * check that a command past its timeout ends its process, and that result folders handed out by
 * the manager are evicted once unused.
 */
package com.oblavel.doorsbridge.dxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DXL server processes: started, reused, validated and ended per login, by the pool of the real factory
 */
public class DXLConnectionPoolTest {

	private File localdata;
	private DXLConnectionPool pool;

	@Before
	public void setUp() throws Exception {
		// A new folder per test keeps the local data of one run out of the next.
		localdata = Files.createTempDirectory("doorsbridge-").toFile();
		DXLConnectionFactory factory = new DXLConnectionFactory();
		factory.setDoorsLocaldata(localdata);
		factory.setInstallationHome(new File("stubs/doors").getAbsoluteFile());
		factory.setDoorsClientExe(new File("stubs/doors/doors").getAbsolutePath());
		factory.setDoorsUsername("doorsbridge");
		factory.setDoorsPassword("bridge");
		// The first process listens on this port, so its test command answers "5293".
		factory.setDxlServerPort(5293);
		pool = new DXLConnectionPool(factory);
		pool.setDoorsPoolSize("4");
	}

	@After
	public void tearDown() {
		// The pool is closed first, so its processes are ended before their local data folder is
		// deleted.
		pool.close();
		FileUtils.deleteQuietly(localdata);
	}

	@Test
	public void processesAreReusedValidatedAndEndedPerLogin() throws Exception {
		// A null connection is validated into a key of its own, and processes borrowed with it
		// answer on the configured port.
		RemoteConnection bridge = pool.validateKey(null);
		DXLServerProcess first = (DXLServerProcess) pool.borrowObject(bridge);
		assertEquals("5293", first.execute(1000, DXLServerProcess.TEST_COMMAND));
		pool.returnObject(bridge, first);
		// Borrowing again with the same key hands back the same idle process that was just
		// returned.
		assertSame(first, pool.borrowObject(bridge));

		// A second login gets a process of its own, on another port and run as that user.
		DXLServerProcess other = (DXLServerProcess) pool.borrowObject(pool.validateKey(new RemoteConnection(null, "jdoe", "secret")));
		assertNotEquals(first.getPort(), other.getPort());
		assertEquals("jdoe", other.getUser());

		// a process that died is not handed out again
		Process dead = first.getProcess();
		dead.destroy();
		dead.waitFor(5, TimeUnit.SECONDS);
		pool.returnObject(bridge, first);
		DXLServerProcess next = (DXLServerProcess) pool.borrowObject(bridge);
		assertNotSame(first, next);
		// The replacement answers a real query, and the project list it returns holds Sample
		// Project.
		assertTrue(next.execute(1000, "jsonProjects(%b, %b)", false, false).contains("Sample Project"));

		pool.returnObject(bridge, next);
		Process process = next.getProcess();
		// Closing the pool ends even a process that was returned idle, so waitFor returns true
		// within five seconds.
		pool.close();
		assertTrue(process.waitFor(5, TimeUnit.SECONDS));
	}

	@Test
	public void aCallPastItsTimeoutEndsItsProcess() throws Exception {
		// A socket on a free port that never answers, so the call can only end by timing out.
		try (ServerSocket silent = new ServerSocket(0)) {
			// A long sleep serves as the server process, so the test can see whether the timeout
			// ends it.
			Process process = new ProcessBuilder("sleep", "30").start();
			DXLServerProcess server = new DXLServerProcess("doorsbridge", process, silent.getLocalPort(), new File(localdata, "doors.log"), localdata);
			try {
				server.execute(100, "jsonProjects(%b, %b)", false, false);
				fail("no answer");
			} catch (SocketTimeoutException expected) {
			}
			assertTrue(process.waitFor(5, TimeUnit.SECONDS));
			// Once its process is gone, the server no longer passes its own test.
			assertFalse(server.test());
		}
		// the timeout as the manager reports it reads back as the same duration
		DurationFormat format = new DurationFormat(Locale.US);
		// 100 ms formatted for the US locale and parsed back gives 100 again.
		assertEquals(100L, format.parse(format.format(100)));
	}

	@Test
	public void resultFoldersAreEvictedWhenUnused() throws Exception {
		DoorsBridgeManager manager = new DoorsBridgeManager();
		manager.setDxlConnectionPool(pool);
		// The evictor runs every 100 ms and removes folders that have been unused for 5000 ms.
		manager.setTempDirEvictorInterval(100);
		manager.setTempDirUnusedTimeout(5000);
		String path = manager.connect(null).getObjects("00000010", null, Arrays.asList("text", "attachments"), null, 3, null, false, null)
				.get("objects").get(2).get("attachments").get("diagram.png").asText();
		// Opening the file proves it exists right after the query.
		manager.getFileInputStream(path).close();
		// 5500 ms covers the 5000 ms timeout plus several evictor runs of 100 ms each.
		Thread.sleep(5500);
		try {
			manager.getFileInputStream(path);
			fail("evicted");
		} catch (FileNotFoundException expected) {
		}
		manager.setTempDirEvictorInterval(0);
	}
}
