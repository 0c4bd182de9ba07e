/*
 * Tests first use of the kit. A child JVM with an empty temporary home directory and neither
 * configuration-file environment variable creates an environment, reads its answers from standard
 * input and prints the URLs and language it derives. The parent checks that output and the two
 * property files written under .reflexWebTDK in that home, then deletes the home.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FirstUseTest {

	/** The child JVM: creates the environment the way TestManager does and prints what it derives. */
	public static void main(String[] args) {
		TestManager.getInstance().addEnvironment();
		Environment env = TestManager.getInstance().getEnvironment();
		System.out.println("derived: " + env.getReflexUrl() + " " + env.getEReflexUrl() + " " + env.getLanguage());
	}

	@Test
	public void firstUseAsksAndWritesBothFiles() throws Exception {
		// A new home directory means no earlier configuration can be found there.
		File home = Files.createTempDirectory("reflexHome").toFile();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + home, FirstUseTest.class.getName());
		// Both variables are removed so the child has no configuration files to read and must ask
		// for its settings.
		builder.environment().remove("REFLEXWEBTEST_ENV_FILE");
		builder.environment().remove("REFLEXWEBTEST_REFLEX_CONF_FILE");
		// Merging the error stream into standard output lets one read drain everything, so the
		// child cannot block on a full error pipe, and a failure shows all it printed.
		builder.redirectErrorStream(true);
		Process child = builder.start();
		// All answers go in one write and the stream is then closed, so the child sees the end of
		// input after the last one.
		try (OutputStream answers = child.getOutputStream()) {
			answers.write(("grid localhost 4444 prod http://localhost:8080/reflex/env/prod sqlserver localhost 1433 reflex "
					+ "reflex secret french n\n").getBytes(StandardCharsets.UTF_8));
		}
		String output = IOUtils.toString(child.getInputStream(), StandardCharsets.UTF_8);
		// The child's output is the assertion message, so a non-zero exit shows what it printed.
		assertEquals(output, 0, child.waitFor());
		assertTrue(output, output.contains("derived: http://localhost:8080/reflex/env/prod http://localhost:8080/ereflex/prod french"));

		Properties environment = load(new File(home, ".reflexWebTDK/environment.properties"));
		assertEquals("grid", environment.getProperty("seleniumType"));
		assertEquals("4444", environment.getProperty("seleniumServerPort"));
		// The Reflex configuration file is named after the answered environment name, prod, and
		// lies beside environment.properties.
		assertEquals("prod.properties", environment.getProperty("reflexConfFile"));
		assertEquals("1", environment.getProperty("waitingFactor"));
		assertEquals("false", environment.getProperty("proxyUsage"));

		Properties reflex = load(new File(home, ".reflexWebTDK/prod.properties"));
		assertEquals("secret", reflex.getProperty("dbPassword"));
		assertEquals("french", reflex.getProperty("language"));
		// With these answers, ftpServer and traceServer are written as empty strings.
		assertEquals("", reflex.getProperty("ftpServer"));
		assertEquals("", reflex.getProperty("traceServer"));
		FileUtils.deleteDirectory(home);
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
