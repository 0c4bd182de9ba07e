package com.quasato.reflex.test.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;

/**
 * Opens one JDBC connection per instance in the constructor. A failure to connect fails the test
 * through a JUnit assertion, not through an exception the caller can handle.
 */
public class DBHandler {

	private final static Logger logger = LogManager.getLogger();
	protected Connection connection = null;
	
	public DBHandler(String driver, String host, String port, String dbName, String user, String password, String schema) {
	
		if(connection == null) {
			String connectionUrl = null;
			
			// set connection URL depending on chosen db driver
			if( driver.equals("sqlserver") ) {
				connectionUrl= "jdbc:" + driver + "://" + host + ":" + port + ";DatabaseName=" + dbName + ";encrypt=false";
			} else if( driver.equals("oracle") ){
				// Uses the Oracle thin SID form, for example jdbc:oracle:thin:@db1:1521:APP.
				connectionUrl= "jdbc:" + driver + ":thin:@" + host + ":" + port + ":" + dbName;
			} else {
				// connectionUrl is still null here, so any driver value other than sqlserver or
				// oracle always fails the test.
				Assert.assertNotNull("Database driver '" + driver + "' not supported", connectionUrl);
			}
			logger.debug("Database connection URL : " + connectionUrl);
	        
			// attempt 3 times to connect to DB
	        int attempt = 0;
	        // Makes up to 3 immediate attempts with no delay between them. The loop ends at the
	        // first non-null connection.
	        do {
				attempt = attempt + 1;
	        	try {
	        		// Establish connection
	        		connection = DriverManager.getConnection(connectionUrl, user, password);
	            }catch(Exception e) {
	            	logger.debug("Database connection error : " + e);
	        		connection = null;
	            }
	        	if(connection != null) {
	            	logger.debug("Connection succeeds after " + attempt + " attempts");
	        		break;
	        	}
	        }while(attempt < 3);
	        Assert.assertNotNull("Unable to connect to db '" + connectionUrl + "' after 3 attempts", connection);
	        // The schema is applied only for Oracle. For sqlserver it is ignored.
	        if (schema != null) {
	        	if( driver.equals("oracle") ){
		        	// schema is concatenated into the SQL text, so it must be a plain identifier.
		        	this.executeUpdate("ALTER SESSION SET CURRENT_SCHEMA=" + schema);
	        	}
	        }
		}
    }
	
	/**
     * Get connection object
     *
     * @return the connection object
     */
    public Connection getConnection() {
        return connection;
    }
	
	/**
     * Close the connection
     */
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
        	logger.warn("Unable to close the connection : " + e);
        }
    }
	
    /**
     * Execute a sql query and store result in ResultSet object
     *
     * @param query Query to execute
     * @return ResultSet object containing the result of the query
     */  
    public ResultSet executeQuery(String query) {
    	logger.entry(query);

        Statement stmt = null;
        ResultSet result = null;
        
        try {
        	// execute query
            stmt = connection.createStatement();
            
            // The Statement is left open because closing it would also close the returned
            // ResultSet. The method returns null if the query fails.
            result = stmt.executeQuery(query);
        } catch (SQLException e) {
            logger.error("Unable to execute query '" + query + "' : " + e);
        }
        logger.exit(result);
        return result;
    }
    
    /**
     * Execute a sql query and log its result
     *
     * @param query Query to execute
     */  
    public void printQueryResult(String query) {
    	logger.entry(query);
        ResultSet result = null;
        
        try (Statement stmt = connection.createStatement()) {
        	// execute query
            result = stmt.executeQuery(query);
            
            // Get result objects
            ResultSetMetaData rsmd = result.getMetaData();
            logger.info("Display results of query '" + query + "' : ");
            
            // Get the number of columns
            int columnsNumber = rsmd.getColumnCount();
            
            // Display the column headers            
            String line = "\t";
            // JDBC columns are 1-based. Header names are joined with " | ", while row values are
            // joined with ",  ".
            for (int i = 1; i <=	columnsNumber; i++) {
            	if (i > 1) line = line + " | ";
            	
            	// Retrieve the column name and display it in the headers
                line = line + rsmd.getColumnName(i);
            }
            logger.info(line);
            
            // Display the results
    		while (result.next()) {
    			
    			// initialize the line to display
				line = "\t";
				
				// Display line by line
		    	for (int i = 1; i <= columnsNumber; i++) {
		            if (i > 1) line = line + ",  ";
		            // SQL NULL values come back as null and are printed as "null".
		            String columnValue = result.getString(i);
		            line = line + columnValue;
		        }
		        logger.info(line);
        	}
            
        } catch (SQLException e) {
            logger.error("Unable to execute query '" + query + "' : " + e);
        }
        logger.exit();
    }
    
    /**
     * Execute count query and return count
     *
     * @param query Query to execute
     * @return query result (count), -1 if error
     */
    public int executeRowCount(String query) {
        logger.entry(query);
        ResultSet result = null;
        
        int rowCount = 0;
        
        try (Statement stmt = connection.createStatement()) {
        	// execute the query
            result = stmt.executeQuery(query);

            // Retrieve first column (count)
            result.next();
            // If the query returns no rows, next() is false and getInt throws SQLException, so the
            // method returns -1, just as it does for query errors.
            rowCount = result.getInt(1);
            
        } catch (SQLException e) {
            logger.error("Unable to execute count query '" + query + "' : " + e);
            return logger.exit(-1);
        }
        return logger.exit(rowCount);
    }
    
    /**
     * Execute an update query
     *
     * @param query Query to execute
     * @return the number of rows affected, null if error
     */
    public Integer executeUpdate(String query) {
        logger.entry(query);
        // Uses Integer rather than int so a failed update can be reported as null, distinct from 0
        // rows affected.
        Integer result = null;
        
        try (Statement stmt = connection.createStatement()) {
        	// execute the query
            result = stmt.executeUpdate(query);
            
        } catch (SQLException e) {
            logger.error("Unable to execute update '" + query + "' : " + e);
        }
        
        return logger.exit(result);
    }
}
