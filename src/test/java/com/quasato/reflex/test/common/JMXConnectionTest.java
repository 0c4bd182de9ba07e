/*
 * Tests JMXConnection against the JVMs of the web and batch servers on localhost. A web connection
 * can force a garbage collection and read heap use, and a batch connection can dump the heap to a
 * file. A host with no server yields null rather than an exception.
 */
package com.quasato.reflex.test.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.Test;

public class JMXConnectionTest {

	@Test
	public void managesTheWebServerJvm() throws Exception {
		JMXConnector web = JMXConnection.getWebServerJMXConnection("localhost");
		assertNotNull(web);
		// collectionCount sums CollectionCount over every garbage collector MXBean, a total that
		// must grow once performGC has run.
		long collections = collectionCount(web.getMBeanServerConnection());
		JMXConnection.performGC(web);
		assertTrue(collectionCount(web.getMBeanServerConnection()) > collections);
		assertTrue(JMXConnection.getHeapMemUsed(web) > 0);
		JMXConnection.closeJMXConnection(web);
	}

	@Test
	public void dumpsTheBatchServerHeap() {
		JMXConnector batch = JMXConnection.getBatchServerJMXConnection("localhost");
		File dump = new File("target/batch_" + System.nanoTime() + ".hprof");
		// The nanosecond time in the name keeps it apart from earlier dumps, and delete returns
		// true only if the dump file was written.
		JMXConnection.dumpHeap(batch, dump.getAbsolutePath());
		assertTrue(dump.delete());
		JMXConnection.closeJMXConnection(batch);
	}

	@Test
	public void noServerGivesNoConnection() {
		assertNull(JMXConnection.getWebServerJMXConnection("127.0.0.2"));
		assertNull(JMXConnection.getBatchServerJMXConnection("127.0.0.2"));
	}

	private static long collectionCount(MBeanServerConnection mbsc) throws Exception {
		long count = 0;
		for (ObjectName gc : mbsc.queryNames(new ObjectName("java.lang:type=GarbageCollector,*"), null)) {
			count += (Long) mbsc.getAttribute(gc, "CollectionCount");
		}
		return count;
	}
}
