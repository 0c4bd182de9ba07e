package com.quasato.reflex.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.h2.tools.Server;

/**
 * Starts, in one JVM and on loopback, the stand-ins for the Reflex servers that the kit talks to,
 * as stubs/conf/standin.properties names them, and stays up: the web server and its web
 * services, the database (H2 behind StandinJdbcDriver), the JMX of the web and batch servers
 * (this JVM's own MBean server), the trace server (Elasticsearch) and the FTP server.
 */
public class StandinServers {

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream("stubs/conf/standin.properties")) {
			conf.load(in);
		}
		URL reflexUrl = new URL(conf.getProperty("Url"));
		ReflexWebServer.start(reflexUrl.getPort(), reflexUrl.getPath().replaceAll("^.+/env/", ""));

		Server.createTcpServer("-tcpPort", conf.getProperty("dbPort"), "-ifNotExists").start();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost:" + conf.getProperty("dbPort")
				+ ";DatabaseName=" + conf.getProperty("dbName"), conf.getProperty("dbUser"), conf.getProperty("dbPassword"))) {
			connection.createStatement().executeUpdate(
					"CREATE TABLE IF NOT EXISTS Measure (Session VARCHAR(64), Name VARCHAR(128), Value DOUBLE PRECISION, Unit VARCHAR(32))");
		}

		// JMX of the web server and of the batch server, on the ports JMXConnection uses
		startJmx(83);
		startJmx(3503);

		TraceServer.start("target/standin-traces");
		ReflexFtpServer.start(Integer.parseInt(conf.getProperty("ftpPort")), conf.getProperty("ftpUser"),
				conf.getProperty("ftpPassword"), "target/standin-ftp");

		System.out.println("Stand-in Reflex servers started");
		Thread.currentThread().join();
	}

	private static void startJmx(int port) throws Exception {
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		LocateRegistry.createRegistry(port, null, loopback);
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"),
				Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), ManagementFactory.getPlatformMBeanServer()).start();
	}
}
