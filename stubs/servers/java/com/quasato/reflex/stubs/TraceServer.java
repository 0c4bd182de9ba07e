package com.quasato.reflex.stubs;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.NodeBuilder;

/**
 * Stand-in for the Reflex Elasticsearch trace server: a real Elasticsearch 2.4 node, embedded,
 * with its data in a scratch folder, the transport protocol on 9300 and HTTP on 9200, loopback
 * only, default cluster name.
 */
public class TraceServer {

	static void start(String home) {
		NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
				.put("path.home", home)
				.put("network.host", "127.0.0.1")
				.put("transport.tcp.port", 9300)
				.put("http.port", 9200)).node();
	}
}
