/*
 * Robolectric tests that run the reporting code against a local HTTP receiver and a temporary
 * files directory. Before each test, setUp starts an HttpServer on a free loopback port, builds
 * the endpoint from its /mint/ URL and resets the static Settings and Config state the tests
 * share, so no test sees another's transactions, opt-out flag or callback. The receiver gunzips
 * and records each request, and stored reads back what was saved to disk. Each test checks one
 * path: a crash report, a good post, an error status, a refused connection, opt-out, ping timing
 * and a request event's payload.
 */
package mint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MintTest {

	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private final String host = InetAddress.getLoopbackAddress().getHostAddress();
	/**
	 * The handler runs on the server's thread, not the test's, so the list is synchronized.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	/**
	 * The status the receiver answers with; the 500 test sets it before sending.
	 */
	private int answer = 200;

	@Before
	public void setUp() throws IOException {
		// The receiver: records "<path> <gunzipped body>" of each POST.
		server = HttpServer.create(new InetSocketAddress(host, 0), 0);
		server.createContext("/", ex -> {
			String body = new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes(), "UTF-8");
			received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
			// A length of 2 matches the two bytes of "ok" written next.
			ex.sendResponseHeaders(answer, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		// The object is dropped; the tests rely on posts then reaching this server under /mint/,
		// e.g. /mint/1/0.
		new EndpointBuilder("http://" + host + ":" + server.getAddress().getPort() + "/mint/", null, null);
		Settings.filesPath = dir.getRoot().getPath();
		Settings.transactions.clear();
		Settings.optOut = false;
		Config.sendCallback = null;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Only files named "mint…" count, so crashes.log in the same directory is left out.
	 */
	private List<String> stored() throws IOException {
		List<String> out = new ArrayList<String>();
		for (File f : dir.getRoot().listFiles((d, name) -> name.startsWith("mint")))
			out.add(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return out;
	}

	private static JSONObject json(String payload) throws Exception {
		// Cuts from the first '{' up to the last "{^", dropping the recorded method, path and
		// trailing suffix: "POST /mint/0/1 {\"a\":1}{^1^event^…" gives {"a":1}.
		return new JSONObject(payload.substring(payload.indexOf('{'), payload.lastIndexOf("{^")));
	}

	@Test
	public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
		Settings.transactions.put("open", new DefaultTransactionEvent());
		Throwable[] handedOn = new Throwable[1];
		RuntimeException boom = new RuntimeException("boom");
		new CrashHandler((t, e) -> handedOn[0] = e).uncaughtException(Thread.currentThread(), boom);

		assertSame(boom, handedOn[0]);
		assertEquals(1, received.size());
		assertTrue(received.get(0).startsWith("POST /mint/1/0 "));
		JSONObject report = json(received.get(0));
		assertTrue(report.getString("stacktrace").contains("RuntimeException: boom"));
		String id = report.getString("report_id");
		// the open transaction is closed as failed by this report and stored for a later send
		assertEquals(1, stored().size());
		assertEquals(id, json(stored().get(0)).getString("reason"));
		// The report id is also written to crashes.log in the files directory.
		assertTrue(new String(Files.readAllBytes(new File(dir.getRoot(), "crashes.log").toPath())).contains(id));
	}

	@Test
	public void netSenderGzipsAndPostsPayload() {
		NetSenderResponse r = NetSender.send(null, "{\"a\":1}" + Settings.getSuffix((byte) 1), true);
		assertTrue(r.getSendSuccessfully());
		assertEquals("ok", r.getServerResponse());
		assertEquals(1, received.size());
		assertTrue(received.get(0).startsWith("POST /mint/0/1 {\"a\":1}{^1^event^"));
	}

	@Test
	public void errorAnswerIsOneFailedResponseNotSaved() throws IOException {
		answer = 500;
		int[] responses = new int[1];
		Config.sendCallback = new SendCallback() {
			public void onResponse(NetSenderResponse response) { responses[0]++; }
			public void onError(Exception e) {}
			public void onEvent(Event event) {}
		};
		assertFalse(NetSender.send(null, "x", true).getSendSuccessfully());
		// A 500 still reaches onResponse, once, and nothing is saved for a later send.
		assertEquals(1, responses[0]);
		assertTrue(stored().isEmpty());
	}

	@Test
	public void failedConnectionSavesPayload() throws IOException {
		// Binding an ephemeral port and closing it leaves an address with nothing listening, so
		// the connection fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		NetSenderResponse r = NetSender.send("http://" + host + ":" + closed.getLocalPort() + "/", "x", true);
		assertFalse(r.getSendSuccessfully());
		assertEquals(Collections.singletonList("x"), stored());
	}

	@Test
	public void optOutSendsNothing() throws IOException {
		Settings.optOut = true;
		assertFalse(NetSender.send(null, "x", true).getSendSuccessfully());
		assertTrue(received.isEmpty());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void forcedPingAndTimeout() {
		Context c = RuntimeEnvironment.getApplication();
		PingManager.saveLastPingTime(c);
		assertFalse(PingManager.shouldSendPing(c));
		PingManager.requestForcePingOnNextStart();
		// A forced ping is granted once; the next check is false again.
		assertTrue(PingManager.shouldSendPing(c));
		assertFalse(PingManager.shouldSendPing(c));
		// pingTimeout is in seconds, so one second past it makes the stored time old enough to
		// ping.
		long past = System.currentTimeMillis() - (Settings.Intervals.pingTimeout + 1) * 1000L;
		c.getSharedPreferences("Mint", Context.MODE_PRIVATE).edit().putLong("LASTPINGTIME", past).apply();
		assertTrue(PingManager.shouldSendPing(c));
	}

	@Test
	public void requestEventPayloadCarriesStatusReasonAndDuration() throws Exception {
		TransactionEvent parent = new DefaultTransactionEvent();
		// Backdating the parent by 500 makes tr_duration at least 500.
		parent.timestamp -= 500;
		String payload = new RequestEvent(parent, (byte) 1, "", null).buildPayload();
		JSONObject json = json(payload);
		assertEquals("FAIL", json.getString("status"));
		assertEquals("NA", json.getString("reason"));
		assertTrue(json.getLong("tr_duration") >= 500);
		assertEquals(1, json.getJSONArray("transactions").length());
		assertTrue(payload.contains("}{^1^trstop^"));
	}
}
