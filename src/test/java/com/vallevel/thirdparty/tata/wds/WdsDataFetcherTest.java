package com.vallevel.thirdparty.tata.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs the fetcher against a small WDS server on the port that the test wdsProps.properties names. */
public class WdsDataFetcherTest {

	private static HttpServer server;

	/** Answers the request's method and body; a body that ends in "slow" is answered after a second. */
	@BeforeClass
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
		server.createContext("/wds", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			if (body.endsWith("slow")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] answer = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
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
			fetcher.changeConnectionPoolParams(5, 5, 2000, 200);
			assertThrows(java.net.SocketTimeoutException.class, () -> fetcher.getWdsData("slow"));
		} finally {
			fetcher.changeConnectionPoolParams(40, 40, 2000, 2000);
		}
		assertEquals("POST msisdn=slow", fetcher.getWdsData("slow"));
	}
}
