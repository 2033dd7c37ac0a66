/*
 * Exercises the bridge's HTTP endpoints through MockMvc on the real Spring web context from
 * doorsbridge-servlet.xml, with the module data served from the stub database. The small helpers
 * build requests: perform runs one, json also requires 200 and parses the body, as adds
 * credentials, and body attaches JSON. Tests cover server info, hierarchy and nodes, baseline
 * sets, attributes, object queries with rich text and attachments, error answers, module locking,
 * async requests with a callback or polled status, and login failures. The runner reuses one
 * application context for all tests, so state kept in it, such as a module lock, carries from one
 * test to the next. Each test therefore undoes what it locks.
 */
package com.oblavel.doorsbridge.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The endpoints of the bridge, through the real web context and the DOORS stand-in started by the real factory
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/doorsbridge-servlet.xml")
public class DoorsBridgeControllerTest {

	/**
	 * The module most tests query; the unknown-module tests use 00000099 instead.
	 */
	static final String MODULE = "/module/00000010";

	@Autowired
	private WebApplicationContext context;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// A fresh MockMvc is built for each test, but on the same cached context, so bridge state
		// is shared.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request);
	}

	private JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		// A non-200 answer fails the test here, before any parsing.
		return new ObjectMapper().readTree(perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	private static MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, String user, String password) {
		// Requests without this header still succeed; the lock test expects such requests to act
		// as the user doorsbridge.
		return request.header("Authorization", EnDecrypt.encodeCredentials(user, password));
	}

	private static MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder request, String json) {
		return request.contentType(MediaType.APPLICATION_JSON).content(json);
	}

	@Test
	public void serverAnswersVersionBuildAndTime() throws Exception {
		perform(get("/server"))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.version").value("1.0-SNAPSHOT"))
			.andExpect(jsonPath("$.build").isNumber())
			.andExpect(jsonPath("$.time").isNumber());
	}

	@Test
	public void projectsAndHierarchy() throws Exception {
		// With baselineSets the projects carry their sets but no children, since recursion was not
		// asked for.
		perform(get("/projects").param("baselineSets", "true"))
			.andExpect(jsonPath("$.projects[0].name").value("Sample Project"))
			.andExpect(jsonPath("$.projects[0].baselineSets[0].name").value("Releases"))
			.andExpect(jsonPath("$.projects[0].children").doesNotExist());
		// Recursion fills children down to the modules, two levels below the top folder.
		perform(get("/hierarchy").param("recursively", "true"))
			.andExpect(jsonPath("$.projects[0].name").value("Sample Folder"))
			.andExpect(jsonPath("$.projects[0].children[0].children[*].name", hasItem("Software Requirements")));
	}

	@Test
	public void childrenAndNodeByIdOrPath() throws Exception {
		perform(get("/node/00000002/children"))
			.andExpect(jsonPath("$.children[*].id", hasItem("00000010")))
			.andExpect(jsonPath("$.children", hasSize(2)));
		perform(get("/node/00000010")).andExpect(jsonPath("$.typeName").value("Formal"));
		// A path works in place of an id: "Sample Folder" resolves to 00000001, and recursion
		// returns two children below its first child.
		perform(get("/node/Sample Folder").param("recursively", "true"))
			.andExpect(jsonPath("$.id").value("00000001"))
			.andExpect(jsonPath("$.children[0].children", hasSize(2)));
	}

	@Test
	public void baselineSets() throws Exception {
		// The listing names each set without its baselines; fetching one set by name, or by name
		// and id, adds the baselines with their module ids.
		perform(get("/folder/00000002/baselineSets"))
			.andExpect(jsonPath("$.baselineSets[0].sets[0].name").value("1.0"))
			.andExpect(jsonPath("$.baselineSets[0].sets[0].baselines").doesNotExist());
		perform(get("/folder/00000002/baselineSet/Releases"))
			.andExpect(jsonPath("$.sets[0].id").value("1"));
		perform(get("/folder/00000002/baselineSet/Releases/1"))
			.andExpect(jsonPath("$.version").value("1.0"))
			.andExpect(jsonPath("$.baselines[*].module", hasItem("00000011")));
	}

	@Test
	public void attributesAndBaselines() throws Exception {
		perform(get(MODULE + "/attributes").param("baseline", "1.0"))
			.andExpect(jsonPath("$.attributes[?(@.name == 'Priority')].options[0]").value("High"));
		perform(get(MODULE + "/baselines"))
			.andExpect(jsonPath("$.baselines[0].name").value("1.0"))
			.andExpect(jsonPath("$.baselines[0].pid").value("00000010"));
	}

	@Test
	public void unknownModuleOrBaselineIsABadRequest() throws Exception {
		// An unknown module answers 400 with the exception's simple name and its message as JSON.
		perform(get("/module/00000099/objects"))
			.andExpect(status().isBadRequest())
			.andExpect(jsonPath("$.exception").value("IllegalArgumentException"))
			.andExpect(jsonPath("$.message").value("Unknown module \"00000099\""));
		// An unknown baseline is also a bad request, not an empty result.
		perform(get(MODULE + "/attributes").param("baseline", "9.9")).andExpect(status().isBadRequest());
	}

	@Test
	public void objectsWithRichTextNamesHistoryAndUsers() throws Exception {
		// Attributes go as one comma list, mixing names such as Owner with "history".
		JsonNode result = json(get(MODULE + "/objects").param("attributes", "name,text,Owner,Created By,history"));
		JsonNode login = result.get("objects").get(1);
		assertEquals("Introduction", result.get("objects").get(0).get("name").asText());
		// Formatting in the DOORS text comes back as markup in the returned text.
		assertEquals("The system __shall__ let a user log in ''quickly''.", login.get("text").asText());
		assertEquals("The system lets a user log in.", login.get("history").get(0).get("old").asText());
		assertEquals("asmith", login.get("Owner").asText());
		// findValue searches at any depth, so this only needs one user entry named Anna Smith.
		assertEquals("Anna Smith", result.get("users").findValue("name").asText());
		// Only the listed attributes are returned; Status was not asked for, so it is missing.
		assertTrue(login.get("Status") == null);
	}

	@Test
	public void outlineObjectsStayOutUnlessAskedFor() throws Exception {
		// Object 11 is expected only when "outline" is among the attributes.
		perform(get(MODULE + "/objects").param("attributes", "name"))
			.andExpect(jsonPath("$.objects[*].id", not(hasItem(11))));
		perform(get(MODULE + "/objects").param("attributes", "name,outline"))
			.andExpect(jsonPath("$.objects[*].id", hasItem(11)));
	}

	@Test
	public void objectsOfABaselineLimitedAndModifiedAfter() throws Exception {
		// The limit caps the result at one object, and the answer names the baseline it was read
		// from.
		perform(get(MODULE + "/objects").param("baseline", "1.0").param("limit", "1"))
			.andExpect(jsonPath("$.objects", hasSize(1)))
			.andExpect(jsonPath("$.baseline").value("1.0"));
		// The POST form takes the same query as a JSON body with modifiedAfter in milliseconds;
		// contains requires exactly 2, 3 and 12 in that order.
		perform(body(post(MODULE + "/objects"), "{\"attributes\": [\"text\"], \"links\": {\"satisfies\": []}, \"modifiedAfter\": 1717000000000}"))
			.andExpect(jsonPath("$.objects[*].id", contains(2, 3, 12)))
			.andExpect(jsonPath("$.objects[0].links[0].object").value(1));
	}

	@Test
	public void pictureIsAnAttachmentThatCanBeDownloaded() throws Exception {
		// With limit 3, the third object (index 2) is the one holding the picture.
		JsonNode picture = json(get(MODULE + "/objects").param("attributes", "text,attachments").param("limit", "3")).get("objects").get(2);
		String path = picture.get("attachments").get("diagram.png").asText();
		// The picture is replaced in the text by an Image macro that points at the attachment key.
		assertTrue(picture.get("text").asText().endsWith("[{Image wiki='[!diagram.png!]' width=32 height=16 }]"));
		byte[] png = perform(get("/attachment/" + path)).andExpect(status().isOk())
			.andExpect(header().string("Content-disposition", containsString("picture-T3.png")))
			.andReturn().getResponse().getContentAsByteArray();
		JsonNode database = new ObjectMapper().readTree(new File("stubs/doors/database.json"));
		assertArrayEquals(Base64.getDecoder().decode(database.findValue("picture").get("png").asText()), png);
		// Inserting "/../" after each slash makes the path climb directories, which the endpoint
		// answers with 400.
		perform(get("/attachment/" + path.replace("/", "/../"))).andExpect(status().isBadRequest());
		// jdoe with an empty password gets 401 even for a valid attachment path.
		perform(as(get("/attachment/" + path), "jdoe", "")).andExpect(status().isUnauthorized());
	}

	@Test
	public void richTextWithATableAListAndAPicture() throws Exception {
		// modifiedAfter here is a formatted date-time string instead of milliseconds; the first
		// object after it holds a table, a list and a picture.
		JsonNode sessions = json(get(MODULE + "/objects").param("attributes", "text,attachments").param("modifiedAfter", "2024-07-02 00:00:00"))
				.get("objects").get(0);
		String path = sessions.get("attachments").get("12-1.png").asText();
		// The converted text must match exactly: table cells with their style, list items and the
		// picture link, with the mixed line endings the converter emits.
		assertEquals("The limits of a session:\\\\\r\n[{Table\n\r\n"
				+ "|(width:125px;font-weight:bold;background-color:#c0c0c0;)Setting\r\n|(width:125px;font-weight:bold;background-color:#c0c0c0;)Value\r\n\r\n"
				+ "|(width:125px;)Timeout\r\n|(width:125px;)30 min\r\n}]\r\n"
				+ "* Sessions end on logout\r\n* Sessions end on timeout\r\nThe session states: [!12-1.png!]\r\n", sessions.get("text").asText());
		// The served content type is image/png.
		perform(get("/attachment/" + path)).andExpect(status().isOk()).andExpect(header().string("Content-type", "image/png"));
	}

	@Test
	public void lockAndUnlock() throws Exception {
		// Item ids without a linkUrl are refused with 400.
		perform(body(post(MODULE + "/lock"), "{\"attributes\": [\"text\"], \"itemIds\": [7]}"))
			.andExpect(status().isBadRequest());
		// Each returned object is marked locked, and the lock records the link URL and the item id
		// at the same position.
		perform(body(post(MODULE + "/lock"), "{\"attributes\": [\"text\"], \"linkUrl\": \"http://cb/issue/\", \"itemIds\": [0, 42]}"))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.objects[0].locked").value(true))
			.andExpect(jsonPath("$.objects[1].lock.url").value("http://cb/issue/"))
			.andExpect(jsonPath("$.objects[1].lock.item").value(42));
		// The lock taken without credentials belongs to doorsbridge, so jdoe is refused with a
		// message naming the module and its holder.
		perform(as(body(post(MODULE + "/lock"), "{}"), "jdoe", "secret"))
			.andExpect(status().isBadRequest())
			.andExpect(jsonPath("$.message").value("Module \"System Requirements\" is locked by doorsbridge"));
		// Once the default user unlocks, jdoe can lock and must unlock again, so later tests on
		// the shared context find the module free.
		perform(delete(MODULE + "/lock")).andExpect(status().isOk());
		perform(as(body(post(MODULE + "/lock"), "{}"), "jdoe", "secret")).andExpect(status().isOk());
		perform(as(delete(MODULE + "/lock"), "jdoe", "secret")).andExpect(status().isOk());
	}

	@Test
	public void asyncRequestPostsItsResultToTheCallback() throws Exception {
		// Completed by the hook handler with the body the bridge posts.
		CompletableFuture<String> posted = new CompletableFuture<String>();
		// Port 0 binds any free local port, and the callback URL is built from the port actually
		// bound.
		HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		hook.createContext("/hook", exchange -> {
			String result = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			// A length of -1 sends no response body; the exchange is closed before the future
			// completes, so the bridge's POST finishes.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			posted.complete(result);
		});
		hook.start();
		try {
			// With async and a callback the answer comes at once, with status running and a
			// request id.
			JsonNode running = json(get(MODULE + "/objects").param("async", "true").param("attributes", "text")
				.param("callback", "http://localhost:" + hook.getAddress().getPort() + "/hook"));
			assertEquals("running", running.get("status").asText());
			// Waits at most 30 seconds for the callback; otherwise get throws TimeoutException and
			// the test fails.
			JsonNode result = new ObjectMapper().readTree(posted.get(30, TimeUnit.SECONDS));
			assertEquals("finished", result.get("status").asText());
			assertEquals(running.get("request"), result.get("request"));
			// The sixth object's text, index 5, must be "Input".
			assertEquals("Input", result.get("objects").get(5).get("text").asText());
			// The request's status stays queryable after the callback and reports the duration.
			perform(get("/request/" + running.get("request").asText() + "/status"))
				.andExpect(jsonPath("$.status").value("finished"))
				.andExpect(jsonPath("$.duration").isNumber());
		} finally {
			// Stopped even when an assertion fails, with no delay, so the port is released.
			hook.stop(0);
		}
	}

	@Test
	public void failedAsyncRequestAndUnknownRequest() throws Exception {
		// An async request for an unknown module is still accepted with 200; the failure only
		// shows in its status.
		String request = json(get("/module/00000099/baselines").param("async", "true")).get("request").asText();
		JsonNode status;
		do {
			Thread.sleep(50);
			status = json(get("/request/" + request + "/status"));
		} while ("running".equals(status.get("status").asText()));
		assertEquals("failed", status.get("status").asText());
		assertTrue(status.get("exception").asText().contains("Unknown module"));
		// An unknown request id answers 400.
		perform(get("/request/unknown/status")).andExpect(status().isBadRequest());
	}

	@Test
	public void loginsWithoutAndWithCredentials() throws Exception {
		// Valid credentials are accepted like requests without any.
		perform(as(get("/projects"), "jdoe", "secret")).andExpect(status().isOk());
		// A wrong password gives 401 with a Basic challenge for the realm "DOORS Bridge" and
		// FailedLoginException in the body.
		perform(as(get("/projects"), "jdoe", "wrong"))
			.andExpect(status().isUnauthorized())
			.andExpect(header().string("WWW-Authenticate", "Basic realm=\"DOORS Bridge\""))
			.andExpect(jsonPath("$.exception").value("FailedLoginException"));
		// An unknown user with an empty password gets AuthenticationRequiredException, not
		// FailedLoginException.
		perform(as(get("/projects"), "nobody", ""))
			.andExpect(status().isUnauthorized())
			.andExpect(jsonPath("$.exception").value("AuthenticationRequiredException"));
	}
}
