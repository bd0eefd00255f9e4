/*
 * Runs the shared fetcher singleton against an in-process HTTP server on localhost:18089 that
 * echoes the request method and body, sending the first half of each answer before the rest.
 * Bodies ending in "slow" or "stall" make the server pause, which lets the tests drive read
 * timeouts and waits for a pooled connection, and two latches pass the server's progress to the
 * test threads. The singleton is shared by every test here, so each test that changes pool
 * settings puts them back in a finally block.
 */
package com.vallevel.thirdparty.tata.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs the fetcher against a small WDS server on the port that the test wdsProps.properties names. */
public class WdsDataFetcherTest {

	/**
	 * Created once for the class in startServer and stopped in stopServer.
	 */
	private static HttpServer server;
	/**
	 * Counted down only after the handler has closed a stalled exchange, and it is never reset, so
	 * only one "stall" request can use it.
	 */
	private static final CountDownLatch stallEnded = new CountDownLatch(1);
	/**
	 * This is volatile because handler threads read it while a test swaps in a new latch; a latch
	 * cannot be re-armed, and earlier "slow" requests have already released the first one.
	 */
	private static volatile CountDownLatch slowArrived = new CountDownLatch(1);

	/**
	 * Answers the request's method and body, the second half a second late for a body that ends in
	 * "slow"; for one that ends in "stall" the connection is closed instead of the second half.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		// The port must match WDS_URL in the test wdsProps.properties and in the isolated case
		// below.
		server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
		server.createContext("/wds", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] answer = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
			boolean stall = body.endsWith("stall");
			exchange.sendResponseHeaders(200, answer.length);
			// Writing half the answer before any pause means the client has already started on the
			// body when the delay begins.
			exchange.getResponseBody().write(answer, 0, answer.length / 2);
			exchange.getResponseBody().flush();
			if (stall || body.endsWith("slow")) {
				// This counts down before the sleep, so a waiting test knows the request is
				// already holding its connection.
				slowArrived.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// For "stall" the declared length is never reached, so closing the exchange leaves the
			// client with a short body.
			if (!stall) {
				exchange.getResponseBody().write(answer, answer.length / 2, answer.length - answer.length / 2);
			}
			exchange.close();
			if (stall) {
				stallEnded.countDown();
			}
		});
		// A cached pool lets the server answer a new request while another handler is still
		// sleeping.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getInstanceBuildsTheFetcherOnce() throws IOException {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		assertSame(fetcher, WdsDataFetcher.getInstance());
	}

	@Test
	public void getWdsDataPostsEachMsisdnAndReturnsItsBody() throws IOException {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		// The test properties name the parameter "msisdn"; the isolated case below shows "mdn"
		// when MDN_PARAM is absent.
		assertEquals("POST msisdn=919800000001", fetcher.getWdsData("919800000001"));
		assertEquals("POST msisdn=919800000002", fetcher.getWdsData("919800000002"));
	}

	@Test
	public void msisdnGoesUnderMdnWithoutMdnParam() throws Throwable {
		Class<?> cls = WdsEnvironmentTest.isolated("WDS_URL=http://localhost:18089/wds\n", "WdsDataFetcher");
		Object fetcher = WdsEnvironmentTest.call(cls, null, "getInstance");
		assertEquals("POST mdn=919800000003", WdsEnvironmentTest.call(cls, fetcher, "getWdsData", "919800000003"));
	}

	@Test
	public void changeConnectionPoolParamsAppliesToLaterCalls() throws IOException {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		try {
			// The last value, 200, is shorter than the server's 1000 ms pause, so the read is
			// expected to time out.
			fetcher.changeConnectionPoolParams(5, 5, 2000, 200);
			assertThrows(java.net.SocketTimeoutException.class, () -> fetcher.getWdsData("slow"));
		} finally {
			fetcher.changeConnectionPoolParams(40, 40, 2000, 2000);
		}
		// With the value back at 2000, the same one-second pause now completes.
		assertEquals("POST msisdn=slow", fetcher.getWdsData("slow"));
	}

	@Test
	public void aCallWaitsWhileThePoolIsInUse() throws Exception {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		try {
			fetcher.changeConnectionPoolParams(1, 1, 2000, 2000);
			// A fresh latch, because earlier "slow" requests may already have released the old
			// one.
			slowArrived = new CountDownLatch(1);
			FutureTask<String> slow = new FutureTask<>(() -> fetcher.getWdsData("slow"));
			new Thread(slow).start();
			// Waiting here makes sure the slow request holds the only connection before the second
			// call starts.
			slowArrived.await();
			assertEquals("POST msisdn=919800000005", fetcher.getWdsData("919800000005"));
			assertTrue("the second call waits for the pool's one connection", slow.isDone());
		} finally {
			fetcher.changeConnectionPoolParams(40, 40, 2000, 2000);
		}
	}

	/**
	 * The timeout fails the test if a connection that was never given back makes the last call
	 * wait forever.
	 */
	@Test(timeout = 5000)
	public void aBodyThatTimesOutGivesItsConnectionBack() throws Exception {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		try {
			fetcher.changeConnectionPoolParams(1, 1, 2000, 200);
			assertThrows(java.net.SocketTimeoutException.class, () -> fetcher.getWdsData("stall"));
			// This waits until the server has closed the stalled exchange, so the next call cannot
			// pick up its leftovers.
			stallEnded.await();
			assertEquals("POST msisdn=919800000004", fetcher.getWdsData("919800000004"));
		} finally {
			fetcher.changeConnectionPoolParams(40, 40, 2000, 2000);
		}
	}
}
