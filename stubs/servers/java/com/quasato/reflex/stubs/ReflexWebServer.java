/*
 * Builds every path from the environment name: the page at /reflex/env/<name>, and the two SOAP
 * endpoints under /reflexWS/<name>/servaxis2/. Each endpoint's ping only echoes its text after the
 * service's name, and nothing listens beyond loopback.
 */
package com.quasato.reflex.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.quasato.reflex.webservices.reflexInterfacesWS.ReflexInterfacesWS;
import com.quasato.reflex.webservices.reflexInterfacesWS.ReflexInterfacesWSPortType;
import com.quasato.reflex.webservices.reflexWS.ReflexWS;
import com.quasato.reflex.webservices.reflexWS.ReflexWSPortType;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Reflex web server: the environment's page, whose theme link carries a fresh
 * session id on each request, and the two Reflex web services, published with the JAX-WS runtime
 * on the same JDK HttpServer.
 */
public class ReflexWebServer {

	static void start(int port, String envName) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/reflex/env/" + envName, exchange -> {
			String sessionId = UUID.randomUUID().toString().replace("-", "");
			byte[] page = ("<html><head><title>Reflex " + envName + "</title>"
					+ "<link id=\"adelia-theme\" rel=\"stylesheet\" href=\"/reflex/theme.css?sessionId=" + sessionId + "\"></head>"
					+ "<body><h1>Reflex</h1><iframe name=\"reflexFrame\" src=\"about:blank\"></iframe></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		String servicesPath = "/reflexWS/" + envName + "/servaxis2/";
		Endpoint.create(new InterfacesService()).publish(server.createContext(servicesPath + "reflexInterfacesWS"));
		Endpoint.create(new Service()).publish(server.createContext(servicesPath + "reflexWS"));
		server.start();
	}

	@WebService(serviceName = "ReflexInterfacesWS", portName = "ReflexInterfacesWSHttpSoap11Endpoint",
			targetNamespace = ReflexInterfacesWS.NAMESPACE,
			endpointInterface = "com.quasato.reflex.webservices.reflexInterfacesWS.ReflexInterfacesWSPortType")
	public static class InterfacesService implements ReflexInterfacesWSPortType {
		@Override
		public String ping(String text) {
			return "reflexInterfacesWS: " + text;
		}
	}

	@WebService(serviceName = "ReflexWS", portName = "ReflexWSHttpSoap11Endpoint", targetNamespace = ReflexWS.NAMESPACE,
			endpointInterface = "com.quasato.reflex.webservices.reflexWS.ReflexWSPortType")
	public static class Service implements ReflexWSPortType {
		@Override
		public String ping(String text) {
			return "reflexWS: " + text;
		}
	}
}
