package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.search.SearchHit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TraceAnalyzerTest {

	/**
	 * now and anHourAgo bound the search window; a trace dated two hours ago falls outside it.
	 */
	private final Date now = new Date();
	private final Date anHourAgo = SysUtils.updateDate(Calendar.HOUR, -1, now);
	/**
	 * A random UUID without hyphens gives a 32-character session id unique to this test instance.
	 */
	private final String session = UUID.randomUUID().toString().replace("-", "");
	private TraceAnalyzer analyzer;

	@Before
	public void openTraceAnalyzer() {
		TestManager.getInstance().addEnvironment();
		TestManager.getInstance().openReflexTraceAnalyzer();
		analyzer = TestManager.getInstance().getTraceAnalyzer();
	}

	@After
	public void closeTraceAnalyzer() {
		TestManager.getInstance().getEnvironment().closeReflexTraceAnalyzer();
	}

	@Test
	public void pagesComeBackCompleteAndNewestFirst() throws Exception {
		List<String> traces = new ArrayList<>();
		// 150 traces from 10 to 159 seconds before now, all inside the window; getTraces must
		// return every one, however the server pages them.
		for (int i = 0; i < 150; i++) {
			traces.add(trace(SysUtils.updateDate(Calendar.SECOND, -10 - i, now), "info", session, null));
		}
		index(traces);
		SearchHit[] hits = analyzer.getTraces("wagon", sessionFilter(session), anHourAgo, now);
		assertEquals(150, hits.length);
		for (int i = 1; i < hits.length; i++) {
			// The traces lie one second apart, so newest first means strictly decreasing
			// timestamps.
			assertTrue(timestamp(hits[i - 1]).compareTo(timestamp(hits[i])) > 0);
		}
	}

	@Test
	public void errorsAreCountedListedAndPrintedInTheTimeWindow() throws Exception {
		// Two errors fall inside the window, one info trace is inside, and one error is two hours
		// old; only the two recent errors count, and only one of them has an errorMsg, so the
		// message list is just "disk full".
		index(Arrays.asList(trace(SysUtils.updateDate(Calendar.SECOND, -20, now), "error", session, "disk full"),
				trace(SysUtils.updateDate(Calendar.SECOND, -30, now), "error", session, null),
				trace(SysUtils.updateDate(Calendar.SECOND, -40, now), "info", session, "no error"),
				trace(SysUtils.updateDate(Calendar.HOUR, -2, now), "error", session, "too old")));
		assertEquals(2, analyzer.getErrorTraceNumber("wagon", sessionFilter(session), anHourAgo, now));
		assertEquals(Arrays.asList("disk full"), analyzer.getErrorMessages("wagon", sessionFilter(session), anHourAgo, now));

		File printed = new File("target/" + session + "_printed.log");
		Map<String, String> errors = sessionFilter(session);
		// The level filter is added to the session filter, so only this session's error traces in
		// the window are printed.
		errors.put("level", "error");
		analyzer.printTraces("wagon", errors, anHourAgo, now, printed.getPath());
		String content = new String(Files.readAllBytes(printed.toPath()));
		assertTrue(content.contains("disk full"));
		assertFalse(content.contains("too old"));

		File nothing = new File("target/" + session + "_nothing.log");
		analyzer.printTraces("wagon", sessionFilter("unknown" + session), anHourAgo, now, nothing.getPath());
		// When no trace matches, printTraces creates no file.
		assertFalse(nothing.exists());
	}

	private static Map<String, String> sessionFilter(String session) {
		Map<String, String> filters = new HashMap<>();
		filters.put("sessionId", session);
		return filters;
	}

	private static String timestamp(SearchHit hit) {
		return hit.getSource().get("@timestamp").toString();
	}

	/**
	 * The timestamp is kept to the second with no zone, and errorMsg is added only when not null;
	 * values go in unescaped, so they must not contain quotes.
	 */
	static String trace(Date date, String level, String session, String errorMsg) {
		return "{\"@timestamp\":\"" + SysUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss") + "\",\"level\":\"" + level
				+ "\",\"sessionId\":\"" + session + "\"" + (errorMsg == null ? "" : ",\"errorMsg\":\"" + errorMsg + "\"") + "}";
	}

	/**
	 * Indexes wagon traces into the stand-in trace server through its HTTP port, then refreshes.
	 */
	static void index(List<String> traces) throws Exception {
		StringBuilder bulk = new StringBuilder();
		for (String trace : traces) {
			// Each document follows an action line naming its index and type; the bulk body is
			// newline-delimited and must end with a newline.
			bulk.append("{\"index\":{\"_index\":\"traces\",\"_type\":\"wagon\"}}\n").append(trace).append('\n');
		}
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		String answer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200/_bulk"))
				.POST(BodyPublishers.ofString(bulk.toString())).build(), BodyHandlers.ofString()).body();
		// The bulk reply marks per-item failures in "errors", so false means every trace was
		// indexed; on failure the whole reply is the message.
		assertTrue(answer, answer.contains("\"errors\":false"));
		// The refresh makes the new documents visible to searches straight away.
		http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200/traces/_refresh")).POST(BodyPublishers.noBody()).build(),
				BodyHandlers.ofString());
	}
}
