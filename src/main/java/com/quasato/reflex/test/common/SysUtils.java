/*
 * Small static helpers for the test code: the JVM's process id, a monotonic clock reading in a
 * chosen unit, and creating, formatting, parsing, shifting and SQL-converting java.util.Date
 * values.
 */
package com.quasato.reflex.test.common;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysUtils {

	private static final Logger logger=LogManager.getLogger();

    /***
     * Get Java Program current PID
     * 
     * @return the pid
     * 
     */
    public static long getPID() {
    	RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    	String jvmName = runtimeBean.getName();   	
    	// The runtime name is split at '@' and the first piece is parsed; on common JVMs that
    	// piece is the pid, and otherwise Long.valueOf throws NumberFormatException.
    	return Long.valueOf(jvmName.split("@")[0]);    	
    }
    
    /***
     * Get current system timestamp in the given unit
     * @param unit the timeunit of the timestamp
     * 
     * @return timestamp the current timestamp in the unit given
     * 
     */
    public static double getCurrentTimestamp(TimeUnit unit) {
    	   	
    	// Values come from System.nanoTime, whose origin is arbitrary, so only the difference
    	// between two readings means anything; each branch divides by the nanoseconds in one unit
    	// as a double, e.g. 1.5e9 ns gives 1.5 seconds.
    	if (unit == TimeUnit.NANOSECONDS) {
    		
    		return System.nanoTime();
    	}
    	
    	if (unit == TimeUnit.MICROSECONDS){
    	
    		return System.nanoTime()/1e3;
    	}  
    	
    	if (unit == TimeUnit.MILLISECONDS){
        	
    		return System.nanoTime()/1e6;
    	} 
    	
    	if (unit == TimeUnit.SECONDS){
            	
    		return System.nanoTime()/1e9;
    	} 
    	
    	if (unit == TimeUnit.MINUTES){
            	
    		return System.nanoTime()/6e10;
    	}
    	
    	if (unit == TimeUnit.HOURS){
            	
    		return System.nanoTime()/3.6e12;
    	}  
    	
    	// DAYS is the only unit left.
    	return (double) System.nanoTime()/unit.toNanos(1);
    }
    
    public static Date getCurrentDate() {
    	return new Date();
    }
    
    public static String formatDate(Date date, String format) {
    	
    	// A new formatter is built on each call because SimpleDateFormat instances are not
    	// thread-safe.
    	DateFormat df = new SimpleDateFormat(format);
    	return df.format(date);
    }
    
    public static Date getDate(String format, String date) {
    	SimpleDateFormat formatter = new SimpleDateFormat(format);
    	try {
    		return formatter.parse(date);
    	} catch (Exception e) {
    		logger.error("Unable to parse the date : " + e);
    		// Callers get null, not an exception, when the text does not match the pattern, so
    		// they must check the result.
    		return null;
    	}    	
    }
    
    /**
     * unit is a Calendar field constant such as Calendar.MINUTE and amount may be negative; e.g.
     * MINUTE with -90 moves the date back one and a half hours, carrying into the hour field.
     */
    public static Date updateDate(int unit, int amount, Date initialDate) {
		Calendar cal = java.util.Calendar.getInstance();  
        cal.setTime(initialDate);  
        cal.add(unit, amount);
        return cal.getTime();
	}

    public static Timestamp getSQLTimestamp(Date date) {
    	// The timestamp keeps the same millisecond instant as the Date.
    	return new Timestamp(date.getTime());
    }
	
}
