/*
 * Static helpers that open JMX connectors over RMI to a web server or batch server on fixed ports.
 * They then use a connector to trigger a garbage collection, read used heap memory, or write a
 * heap dump through platform MBeans. A connector from getWebServerJMXConnection or
 * getBatchServerJMXConnection is passed to the other calls and released with closeJMXConnection.
 * Errors are logged; the connection and heap getters return null on failure.
 */
package com.quasato.reflex.test.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXConnection {
	
	private static final Logger logger = LogManager.getLogger();
    
    /**
     * Connects to the registry at webServerUrl on port 83, passing a two-element credentials array
     * under the standard jmx.remote.credentials key. Returns a connected connector, or null if
     * creation or connect fails.
     */
    public static JMXConnector getWebServerJMXConnection(String webServerUrl){
    	int webServerJMXPort = 83;
    	 
    	HashMap map = new HashMap();
        String[] credentials = new String[] {"", ""};
        map.put("jmx.remote.credentials", credentials);
        
        JMXConnector c;
        try {
 
                c = JMXConnectorFactory.newJMXConnector(createConnectionURL(webServerUrl, webServerJMXPort), map);
 
                c.connect();
                
                return logger.exit(c);
        } catch (Exception e) {
        	logger.error("Failed to connect to web server JMX : " + e);
        }
    	return null;
    }
    
    /**
     * Same as the web server variant, but uses port 3503.
     */
    public static JMXConnector getBatchServerJMXConnection(String batchServerUrl){
    	int batchServerJMXPort = 3503;
    	 
    	HashMap map = new HashMap();
        String[] credentials = new String[] {"", ""};
        map.put("jmx.remote.credentials", credentials);
        
        JMXConnector c;
        try {
 
                c = JMXConnectorFactory.newJMXConnector(createConnectionURL(batchServerUrl, batchServerJMXPort), map);
 
                c.connect();
                
                return logger.exit(c);
        } catch (Exception e) {
        	logger.error("Failed to connect to batch server JMX : " + e);
        }
    	return null;
    }
    
    /**
     * Only IOException is caught, so a null connector throws NullPointerException to the caller.
     */
    public static void closeJMXConnection(JMXConnector connector){
    	try {
			connector.close();
		} catch (IOException e) {
			logger.error("Unable to close JMX connection : " + e);
		}
    }
    
    /**
     * Perform a java GC
     * 
     * @param connector the JMX connector
     */
    public static void performGC(JMXConnector connector){
            
            // Invokes the parameterless gc operation of the platform Memory MBean in the remote
            // JVM.
            MBeanServerConnection mbsc;
			try {
				mbsc = connector.getMBeanServerConnection();
                mbsc.invoke(new ObjectName("java.lang:type=Memory"), "gc", null, null);
			} catch (Exception e) {
				logger.error("Unable to perform garbage collection operation : " + e);
			}
    }
   
    /**
     * Get the heap memory used
     * 
     * @param connector the JMX connector
     * @return the heap memory used in MB
     */
    public static Long getHeapMemUsed(JMXConnector connector) {
            
    	// Reads the "used" byte count from the HeapMemoryUsage composite and integer-divides it by
    	// 1024 twice, truncating toward zero. For example, 157286400 bytes gives 150, and 1572863
    	// bytes gives 1. Returns null on any error.
    	Long usedHeapMem;
    	MBeanServerConnection mbsc;
		try {
			mbsc = connector.getMBeanServerConnection();
            Set<ObjectInstance> set = mbsc.queryMBeans(new ObjectName("java.lang:type=Memory"), null);
            ObjectInstance oi = set.iterator().next();
            Object attrValue = mbsc.getAttribute(oi.getObjectName(), "HeapMemoryUsage");
            usedHeapMem = Long.parseLong(((CompositeData)attrValue).get("used").toString()) / 1024 / 1024;
            return logger.exit(usedHeapMem);
		} catch (Exception e) {
			logger.error("Unable to get heap memory used : " + e);
			return null;
		}
    }
    
	/**
	 * The signature array lets the server match the dumpHeap(String, boolean) operation. TRUE
	 * limits the dump to live objects, and the path is resolved on the remote JVM's file system.
	 */
	public static void dumpHeap(JMXConnector connector, String dumpFilePath){
		MBeanServerConnection mbsc;
		try {
			mbsc = connector.getMBeanServerConnection();
			mbsc.invoke(new ObjectName("com.sun.management:type=HotSpotDiagnostic"), "dumpHeap",
		               new Object[]{dumpFilePath, Boolean.TRUE},
		               new String[]{String.class.getName(), boolean.class.getName()});
		} catch (Exception e) {
			logger.error("Unable to get heap memory used : " + e);
		}
	}
    
    private static JMXServiceURL createConnectionURL(String host, int port) throws MalformedURLException {
        return new JMXServiceURL("rmi", "",
                0, "/jndi/rmi://"+host+":"+port+"/jmxrmi");
    }
}
