/*
 * Checks the data engines through their LoadDataListener callbacks. await installs a Result as
 * delegate, starts one load and polls until a code arrives, so every check sees exactly one
 * finished load. One test follows SearchDataEngine across two pages and confirms the single-page
 * lists report no further page. The other points every catalogue engine first at a closed port and
 * then at a server answering HTML, expecting ERROR_NETWORK and ERROR_JSON_FORMAT in turn.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.MarketTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the lists and pages rest on: paging and the error codes of the data engines. */
public class DataEngineTest extends MarketTestBase {

	/** What an engine reported: null until it answers, then 0 for success or the error code. */
	private static class Result implements DataEngine.LoadDataListener {
		/**
		 * volatile because the engine may answer on another thread while waitFor polls it.
		 */
		volatile Integer code;

		public void loadDataSuccess(DataEngine sender) {
			code = 0;
		}

		public void loadDataFailure(DataEngine sender, int errorCode) {
			code = errorCode;
		}
	}

	private static HashMap<String, String> request(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Arguments pair up as key, value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	/** Runs the load and waits for the engine's answer. */
	private static int await(DataEngine engine, Runnable load) throws Exception {
		final Result result = new Result();
		// The delegate is set before the load starts, so an early answer is not missed.
		engine.setDelegate(result);
		load.run();
		waitFor(() -> result.code != null);
		return result.code;
	}

	private static int load(DataEngine engine, HashMap<String, String> request) throws Exception {
		return await(engine, () -> engine.loadData(request));
	}

	/** The catalogue screens' engines, each with a request it is given. */
	private static Map<DataEngine, HashMap<String, String>> engines() {
		// LinkedHashMap keeps the engines in insertion order, so failures report the same engine
		// first on every run.
		Map<DataEngine, HashMap<String, String>> m = new LinkedHashMap<DataEngine, HashMap<String, String>>();
		m.put(new SearchDataEngine(null), request("key", "", "pageno", "1"));
		m.put(new SoftListDE(null), request("category", "2", "subcategory", "21", "sort", "new", "pageno", "1"));
		m.put(new HotSoftDE(null), request("category", "1", "sort", "week", "pageno", "1"));
		// SubjectDE is loaded with a null request, here and in the paging test.
		m.put(new SubjectDE(null), null);
		m.put(new SubjectListDE(null), request("id", "1", "pageno", "1"));
		m.put(new ViewCommentDE(null), request("id", "1002", "pageno", "1"));
		m.put(new SubCategoryDE(null), request("id", "2"));
		m.put(new AppDetailDE(null), request("id", "1002"));
		m.put(new SearchPkNameDE(null), request("packagename", "com.example.torch"));
		m.put(new PostCommentDE(null), request("id", "1002", "text", "x", "userid", "0"));
		m.put(new RatingDE(null), request("id", "1002", "score", "6", "userid", "0"));
		return m;
	}

	@Test
	public void hasMorePageUntilTheLastPageIsLoaded() throws Exception {
		// 26 apps: a first page of 20, then the last 6
		final SearchDataEngine search = new SearchDataEngine(null);
		// Page 1 at pagesize 20 returns 20 of the 26 apps, so hasMorePage is true.
		assertEquals(0, load(search, request("key", "", "pageno", "1")));
		assertTrue(search.hasMorePage());
		// loadNextPage asks for pageno=2 with the same key and appends the last 6, 20 + 6 = 26.
		assertEquals(0, await(search, search::loadNextPage));
		assertEquals(26, search.mDataList.size());
		assertTrue(server.getRequests().contains("command=search&key=&pageno=2&pagesize=20"));
		assertFalse(search.hasMorePage());

		// one page holds all: no more after it
		SoftListDE soft = new SoftListDE(null);
		assertEquals(0, load(soft, request("category", "2", "subcategory", "21", "sort", "new", "pageno", "1")));
		assertFalse(soft.hasMorePage());
		HotSoftDE hot = new HotSoftDE(null);
		assertEquals(0, load(hot, request("category", "1", "sort", "week", "pageno", "1")));
		assertFalse(hot.hasMorePage());
		SubjectDE subjects = new SubjectDE(null);
		assertEquals(0, load(subjects, null));
		assertFalse(subjects.hasMorePage());
		SubjectListDE subject = new SubjectListDE(null);
		assertEquals(0, load(subject, request("id", "1", "pageno", "1")));
		assertFalse(subject.hasMorePage());
		ViewCommentDE comments = new ViewCommentDE(null);
		assertEquals(0, load(comments, request("id", "1002", "pageno", "1")));
		assertFalse(comments.hasMorePage());
	}

	@Test
	public void networkFailureAndBadJsonGiveTheirErrorCodes() throws Exception {
		// Binding port 0 and closing at once leaves a free port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Requests go through the proxy port, so each engine's request fails to connect.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		for (Map.Entry<DataEngine, HashMap<String, String>> e : engines().entrySet()) {
			// The engine's class name labels a failing assertion.
			assertEquals(e.getKey().getClass().getSimpleName(), DataEngine.ERROR_NETWORK, load(e.getKey(), e.getValue()));
		}

		HttpServer html = HttpServer.create(new InetSocketAddress(0), 0);
		html.createContext("/", ex -> {
			// A 200 answer with an HTML body: the transfer succeeds and only the JSON parse fails,
			// which keeps this case apart from network errors.
			byte[] body = "<html>维护中</html>".getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 encoding, not the character count, since
			// the body holds multi-byte characters.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		html.start();
		try {
			System.setProperty("http.proxyPort", String.valueOf(html.getAddress().getPort()));
			for (Map.Entry<DataEngine, HashMap<String, String>> e : engines().entrySet()) {
				assertEquals(e.getKey().getClass().getSimpleName(), DataEngine.ERROR_JSON_FORMAT, load(e.getKey(), e.getValue()));
			}
		} finally {
			// Stopped in finally, so the server is shut down even when an assertion fails.
			html.stop(0);
		}
	}
}
